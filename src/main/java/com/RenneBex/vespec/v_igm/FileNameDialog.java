/*
 * Dialog that asks for a file name and records whether the user accepted it. Pressing OK checks
 * the trimmed text from getFileName: empty input shows an info alert and leaves the dialog open,
 * while any other text sets the confirmed flag and dismisses. Read isConfirmed after the dialog
 * closes to tell an accepted name from a cancel, since the flag stays false unless OK succeeded.
 */
package com.RenneBex.vespec.v_igm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.veex.vespec.R;
import com.selnovio.lib.ui.CancelOnClickListener;

public class FileNameDialog extends Dialog {
    private Button okButton;
    private Button cancelButton;
    private EditText fileNameInput;

    /**
     * Kept as a field so isConfirmed can still read its flag after the dialog has closed.
     */
    private OkListener okListener;
    
    private class OkListener implements android.view.View.OnClickListener {
        /**
         * Set only when a non-empty name is accepted and never reset, so it stays true after the
         * first accepted OK.
         */
        public boolean confirmed = false;
        private FileNameDialog dialog;
        
        public OkListener(FileNameDialog dialog) {
            this.dialog = dialog;
        }
        
        @Override
        public void onClick(View v) {
            // check user input
            if (TextUtils.isEmpty(dialog.getFileName())) {
                // Whitespace-only input counts as empty because getFileName trims; the dialog
                // stays open for another try.
                new AlertDialog.Builder(dialog.getContext())
                    .setTitle(R.string.alert_dialog_title_info)
                    .setMessage(R.string.file_name_input)
                    .setPositiveButton(R.string.dialog_button_OK, null)
                    .show();
            } else {
                confirmed = true;
                // The flag is set before dismiss, so any dismiss listener already sees confirmed
                // as true.
                dialog.dismiss();
            }
        }
    }
    
    public FileNameDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.file_name_input);
        
        // get controls
        this.okButton = (Button) findViewById(R.id.dialog_btOK);
        this.cancelButton = (Button) findViewById(R.id.dialog_btCancel);
        this.fileNameInput = (EditText) findViewById(R.id.file_name_tbName);
        
        // initialize controls and listeners
        this.okListener = new OkListener(this);
        // Must follow the findViewById calls, because it attaches listeners to the buttons they
        // return.
        setupListeners();
    }
    
    private void setupListeners() {
        this.okButton.setOnClickListener(okListener);
        this.cancelButton.setOnClickListener(new CancelOnClickListener(this));
    }
    
    public String getFileName() {
        // Leading and trailing spaces are dropped, e.g. "  log1 " returns "log1".
        return this.fileNameInput.getText().toString().trim();
    }
    
    public boolean isConfirmed() {
        return okListener.confirmed;
    }
}
