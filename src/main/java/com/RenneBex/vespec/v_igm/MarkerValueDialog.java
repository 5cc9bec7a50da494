/*
 * Shows a dialog for editing two frequency markers and two level markers, with the frequency
 * labels fixed to MHz when it is built. Callers fill the fields with setValues and choose the
 * level unit with setUnit before showing it. After dismissal they check isConfirmed, then read the
 * getters, each of which parses the current field text. The H labels keep their layout text until
 * setUnit is called.
 */
package com.RenneBex.vespec.v_igm;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.veex.vespec.R;
import com.selnovio.lib.ui.CancelOnClickListener;
import com.selnovio.lib.ui.DismissOnClickListener;

import java.util.Locale;

/**
 * Edits two frequency markers (V, in MHz) and two level markers (H), whose unit label depends on
 * setUnit.
 */
public class MarkerValueDialog extends Dialog {
    /**
     * These controls are looked up by id in the constructor, after the layout is set, and are not
     * reassigned afterwards.
     */
    private Button okButton;
    private Button cancelButton;
    private EditText v1Input;
    private EditText v2Input;
    private EditText h1Input;
    private EditText h2Input;
    private TextView v1TextView;
    private TextView v2TextView;
    private TextView h1TextView;
    private TextView h2TextView;
    
    /**
     * Field initializers run after super(context, theme) returns, so getContext() is already
     * available here.
     */
    private final String v1Label = "V1(" + getContext().getString(R.string.spectrum_show_MHz) + ")";
    private final String v2Label = "V2(" + getContext().getString(R.string.spectrum_show_MHz) + ")";
    /**
     * Both the dBmV and the dBuV label pairs are built up front, so setUnit only swaps label text
     * and makes no resource lookups.
     */
    private final String h1dBmVLabel = "H1(" + getContext().getString(R.string.spectrum_show_dBmV) + ")";
    private final String h2dBmVLabel = "H2(" + getContext().getString(R.string.spectrum_show_dBmV) + ")";
    private final String h1dBuVLabel = "H1(" + getContext().getString(R.string.spectrum_show_dBuV) + ")";
    private final String h2dBuVLabel = "H2(" + getContext().getString(R.string.spectrum_show_dBuV) + ")";
    
    /**
     * Only the OK button gets this listener, so its flag reports confirmation. Cancel gets its own
     * listener object.
     */
    private DismissOnClickListener confirmListener;
    
    public MarkerValueDialog(Context context, int theme) {
        super(context, theme);
        // This must run before the findViewById calls, or they find no views in this dialog.
        setContentView(R.layout.marker_value);
        
        // get controls
        this.okButton = (Button) findViewById(R.id.dialog_btOK);
        this.cancelButton = (Button) findViewById(R.id.dialog_btCancel);
        this.v1Input = (EditText) findViewById(R.id.marker_value_tbV1);
        this.v2Input = (EditText) findViewById(R.id.marker_value_tbV2);
        this.h1Input = (EditText) findViewById(R.id.marker_value_tbH1);
        this.h2Input = (EditText) findViewById(R.id.marker_value_tbH2);
        this.v1TextView = (TextView) findViewById(R.id.marker_value_lbV1);
        this.v2TextView = (TextView) findViewById(R.id.marker_value_lbV2);
        this.h1TextView = (TextView) findViewById(R.id.marker_value_lbH1);
        this.h2TextView = (TextView) findViewById(R.id.marker_value_lbH2);
        
        // initialize controls
        this.v1TextView.setText(v1Label);
        this.v2TextView.setText(v2Label);
        
        // initialize listeners
        this.confirmListener = new DismissOnClickListener(this);
        // This runs after confirmListener is created, because setupListeners hands that object to
        // the OK button.
        setupListeners();
    }
    
    private void setupListeners() {
        this.okButton.setOnClickListener(this.confirmListener);
        this.cancelButton.setOnClickListener(new CancelOnClickListener(this));
    }
    
    public float getH1Value() {
        // Float.parseFloat throws NumberFormatException on empty or non-numeric text, so callers
        // must handle bad input.
        return Float.parseFloat(this.h1Input.getText().toString());
    }
    
    /**
     * This overwrites all four fields, discarding any text the user typed earlier.
     */
    public void setValues(float v1, float v2, float h1, float h2, int focusIndex) {
        // V values get three decimals and H values get two. For example, 12.5 becomes "12.500" and
        // -3 becomes "-3.00".
        this.v1Input.setText(String.format(Locale.US, "%.3f", v1));
        this.v2Input.setText(String.format(Locale.US, "%.3f", v2));
        this.h1Input.setText(String.format(Locale.US, "%.2f", h1));
        this.h2Input.setText(String.format(Locale.US, "%.2f", h2));
        
        EditText needFocus;
        // focusIndex 0 to 3 selects V1, V2, H1 or H2. Any other value leaves the focus where it
        // is.
        switch (focusIndex) {
        case 0:
            needFocus = this.v1Input;
            break;
        case 1:
            needFocus = this.v2Input;
            break;
        case 2:
            needFocus = this.h1Input;
            break;
        case 3:
            needFocus = this.h2Input;
            break;
        default:
            needFocus = null;
            break;
        }
        
        // A focusIndex outside 0 to 3 leaves needFocus null, and this check skips the requestFocus
        // call.
        if (needFocus != null) {
            needFocus.requestFocus();
        }
    }
    
    public void setUnit(int unit) {
        // 0 selects the dBmV labels. Any other value selects dBuV.
        if (0 == unit) {
            this.h1TextView.setText(this.h1dBmVLabel);
            this.h2TextView.setText(this.h2dBmVLabel);
        } else {
            this.h1TextView.setText(this.h1dBuVLabel);
            this.h2TextView.setText(this.h2dBuVLabel);
        }
    }
    
    /**
     * The getters return whatever the field holds now, including edits made after setValues, not
     * the values that were passed in.
     */
    public float getH2Value() {
        return Float.parseFloat(this.h2Input.getText().toString());
    }
    
    /**
     * This is false until the OK button has dismissed the dialog.
     */
    public boolean isConfirmed() {
        return this.confirmListener.dismissed;
    }
    
    /**
     * The V values are returned in MHz, the unit shown on their labels. Three decimals are shown,
     * but any typed precision is parsed.
     */
    public float getV1Value() {
        return Float.parseFloat(this.v1Input.getText().toString());
    }
    
    public float getV2Value() {
        return Float.parseFloat(this.v2Input.getText().toString());
    }
}
