/*
 * Edits a spectrum sweep's start and end frequency, dwell, attenuation and RBW, and closes through
 * OK only once the values pass range checks. setSettings fills the fields and remembers the unit.
 * getSettings builds a new SpectrumSettings from the current fields, mapping each spinner position
 * through the SpectrumSettings value tables. On OK, SpectrumOkListener takes one getSettings
 * snapshot and checks in order: frequencies against limits from the SpectrumManager singleton, the
 * span when the RBW value is 0, then dwell. It shows an error alert and leaves the dialog open on
 * the first failure. Callers check isConfirmed after dismissal before using getSettings.
 */
package com.RenneBex.vespec.v_igm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.RenneBex.vespec.v_igm.model.SpectrumSettings;
import com.RenneBex.vespec.v_igm.connection.SpectrumManager;
import com.veex.vespec.R;
import com.selnovio.lib.ui.CancelOnClickListener;
import com.selnovio.lib.ui.Dialogs;

/**
 * 频谱设置对话框
 */
public class SpectrumSettingDialog extends Dialog {

    //控件
    private EditText startEdit;
    private EditText endEdit;
    private EditText dwellEdit;
    private Spinner attenSpinner;
    private Spinner rbwSpinner;
    private Button okButton;
    private Button cancelButton;

    //监听器
    private SpectrumOkListener okListener;

    // The unit (dBmV/dBuV) is not edited here; getSettings hands back the one setSettings got.
    private int unitFlag = 0;

    public SpectrumSettingDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.spectrum_setting);

        //获取控件
        startEdit = (EditText) findViewById(R.id.spectrum_setting_tbStart);
        endEdit = (EditText) findViewById(R.id.spectrum_setting_tbEnd);
        dwellEdit = (EditText) findViewById(R.id.spectrum_setting_tbDwell);
        attenSpinner = (Spinner) findViewById(R.id.spectrum_setting_cbAtten);
        rbwSpinner = (Spinner) findViewById(R.id.spectrum_setting_cbRBW);
        okButton = (Button) findViewById(R.id.dialog_btOK);
        cancelButton = (Button) findViewById(R.id.dialog_btCancel);

        //新建监听器
        okListener = new SpectrumOkListener(this);

        //绑定监听器
        bindListeners();
    }


    /**
     * 绑定监听器
     */
    private void bindListeners() {
        okButton.setOnClickListener(okListener);
        cancelButton.setOnClickListener(new CancelOnClickListener(this));
        // When the keyboard action fires on an empty frequency or dwell field, the field gets
        // "0.0" so later parsing sees a number. Returning false lets the default action, such as
        // moving focus, still happen.
        TextView.OnEditorActionListener editActionListener = new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                CharSequence text = v.getText();
                if (text == null || text.length() == 0){
                    v.setText("0.0");
                }
                return false;
            }
        };

        startEdit.setOnEditorActionListener(editActionListener);
        endEdit.setOnEditorActionListener(editActionListener);
        dwellEdit.setOnEditorActionListener(editActionListener);
    }

    /**
     * 获取频谱参数设置
     */
    public SpectrumSettings getSettings() {
        SpectrumSettings settings = new SpectrumSettings();
        settings.startFrequency = Dialogs.parseField(startEdit);
        settings.endFrequency = Dialogs.parseField(endEdit);
        settings.dwell = Dialogs.parseField(dwellEdit);
        // The spinner position indexes the table, so the order of the spinner entries must match
        // attenValues (and rbwValues below). The stored field is the table value, not the
        // position.
        settings.attenIndex = SpectrumSettings.attenValues[attenSpinner.getSelectedItemPosition()];
        settings.rbwIndex = SpectrumSettings.rbwValues[rbwSpinner.getSelectedItemPosition()];
        // Carried through unchanged from setSettings, so a caller that never called setSettings
        // gets unit 0.
        settings.unit = unitFlag;
        return settings;
    }

    /**
     * 设置频谱参数设置
     */
    public void setSettings(SpectrumSettings settings) {
        startEdit.setText(String.valueOf(settings.startFrequency));
        endEdit.setText(String.valueOf(settings.endFrequency));
        dwellEdit.setText(String.valueOf(settings.dwell));
        // The stored index goes straight to setSelection, so it must be a valid spinner position.
        attenSpinner.setSelection(settings.attenIndex);
        rbwSpinner.setSelection(settings.rbwIndex);
        unitFlag = settings.unit;
    }

    /**
     * 是否点击了OK按钮关闭对话框
     */
    public boolean isConfirmed() {
        return okListener.confirmed;
    }

    /**
     * OK按钮被点击监听器
     */
    private class SpectrumOkListener implements View.OnClickListener {

        public boolean confirmed = false;
        private SpectrumSettingDialog owner;

        public SpectrumOkListener(SpectrumSettingDialog owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(View view) {

            SpectrumSettings settings = owner.getSettings();
            // 检查起始、结束频率是否合法
            float minFreq = SpectrumManager.getInstance().getMinFrequency();
            float maxFreq = SpectrumManager.getInstance().getMaxFrequency();
            // Both ends must lie within minFreq to maxFreq inclusive, and end must be strictly
            // greater than start, so equal values fail. The message appends the limits as floats;
            // for example, limits of 5 and 1002 show "...5.0MHz~1002.0MHz".
            if (!(settings.endFrequency > settings.startFrequency
                    && settings.endFrequency >= minFreq
                    && settings.endFrequency <= maxFreq
                    && settings.startFrequency >= minFreq
                    && settings.startFrequency <= maxFreq)) {
                String errorMsg = view.getContext().getString(R.string.spectrum_setting_invalid_freq);
                new AlertDialog.Builder(owner.getContext()).setTitle(R.string.alert_dialog_title_error)
                        .setMessage(errorMsg + minFreq + "MHz~" + maxFreq + "MHz")
                        .setPositiveButton(R.string.dialog_button_OK, null).show();
            } else {
                // 检查频宽是否合法
                if (settings.rbwIndex == 0) {
                    // 频宽上限（MHz），取决于当前频谱模式
                    float maxSpan = 30;
                    // The span limit depends on the mode: modes 0 and 2 keep 30 MHz, 1 and 3 allow
                    // 60, 4 and 5 allow 241, and any other mode keeps 30. Example: in mode 1, 100
                    // to 170 MHz is a span of 70, which is above 60, so the span error shows.
                    int spectrumMode = SpectrumManager.getInstance().spectrumMode;
                    if (spectrumMode != 0 && SpectrumManager.getInstance().spectrumMode != 2) {
                        if (SpectrumManager.getInstance().spectrumMode != 1
                                && SpectrumManager.getInstance().spectrumMode != 3) {
                            if (SpectrumManager.getInstance().spectrumMode == 4
                                    || SpectrumManager.getInstance().spectrumMode == 5) {
                                maxSpan = 241;
                            }
                        } else {
                            maxSpan = 60;
                        }
                    }
                    if (settings.endFrequency - settings.startFrequency > maxSpan) {
                        String errorMsg = view.getContext().getString(R.string.spectrum_setting_invalid_freq_span);
                        new AlertDialog.Builder(owner.getContext()).setTitle(R.string.alert_dialog_title_error)
                                .setMessage(errorMsg + maxSpan + "MHz")
                                .setPositiveButton(R.string.dialog_button_OK, null).show();
                        // Returning here skips the dwell check, so each click shows at most one
                        // error alert.
                        return;
                    }
                }

                // 检查Dwell值是否合法
                if (settings.dwell < 0.01f || settings.dwell > 2.56f) {
                    // Dwell outside 0.01 to 2.56 inclusive lands here; for example, 0.005 and 3
                    // fail, while 0.01 and 2.56 pass.
                    new AlertDialog.Builder(owner.getContext()).setTitle(R.string.alert_dialog_title_error)
                            .setMessage(R.string.spectrum_setting_invalid_dwell)
                            .setPositiveButton(R.string.dialog_button_OK, null).show();
                } else {
                    // Reached only when all checks pass; confirmed is set before dismiss so
                    // isConfirmed is already true as the dialog closes.
                    confirmed = true;
                    dismiss();
                }

            }

        }

    }
}
