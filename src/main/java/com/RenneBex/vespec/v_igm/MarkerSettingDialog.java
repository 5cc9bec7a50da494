/*
 * Dialog that edits two flags, horizontal and vertical, shown as check boxes. Seed the boxes with
 * setChecks before showing the dialog. After it closes, read isConfirmed to learn whether OK was
 * pressed, then read the two getters for the chosen values. isConfirmed returns the dismissed flag
 * of the DismissOnClickListener attached to OK, while Cancel has its own CancelOnClickListener.
 */
package com.RenneBex.vespec.v_igm;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.CheckBox;

import com.veex.vespec.R;
import com.selnovio.lib.ui.CancelOnClickListener;
import com.selnovio.lib.ui.DismissOnClickListener;

public class MarkerSettingDialog extends Dialog {
    private Button okButton;
    private Button cancelButton;
    private CheckBox horizontalCheckBox;
    private CheckBox verticalCheckBox;
    
    /**
     * Held in a field so isConfirmed can read its dismissed flag after the dialog closes.
     */
    private DismissOnClickListener confirmListener;
    
    public MarkerSettingDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.marker_setting);
        
        // get controls
        this.okButton = (Button) findViewById(R.id.dialog_btOK);
        this.cancelButton = (Button) findViewById(R.id.dialog_btCancel);
        this.horizontalCheckBox = (CheckBox) findViewById(R.id.marker_chbH);
        this.verticalCheckBox = (CheckBox) findViewById(R.id.marker_chbV);
        
        // initialize controls and listeners
        this.confirmListener = new DismissOnClickListener(this);
        setupListeners();
    }
    
    private void setupListeners() {
        this.okButton.setOnClickListener(this.confirmListener);
        this.cancelButton.setOnClickListener(new CancelOnClickListener(this));
    }
    
    /**
     * h sets the horizontal box and v the vertical one; this only sets the starting state that the
     * getters later report.
     */
    public void setChecks(boolean h, boolean v) {
        this.horizontalCheckBox.setChecked(h);
        this.verticalCheckBox.setChecked(v);
    }
    
    public boolean isHorizontalChecked() {
        return this.horizontalCheckBox.isChecked();
    }
    
    public boolean isConfirmed() {
        return this.confirmListener.dismissed;
    }
    
    public boolean isVerticalChecked() {
        return this.verticalCheckBox.isChecked();
    }
}
