/*
 * Shows three check boxes (peak, normal and min) with OK and Cancel, and forces the normal box on
 * and disabled whenever neither peak nor min is checked. The constructor inflates the layout and
 * binds one shared CheckBoxListener to the peak and min boxes. It also gives OK a
 * DismissOnClickListener, whose dismissed flag isConfirmed reports. Callers call setState before
 * showing the dialog, then read the three is...Checked getters and isConfirmed once it closes.
 */
package com.RenneBex.vespec.v_igm;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.veex.vespec.R;
import com.selnovio.lib.ui.CancelOnClickListener;
import com.selnovio.lib.ui.DismissOnClickListener;

public class PeakMinDialog extends Dialog{

    //控件
    private CheckBox peakBox;
    private CheckBox normalBox;
    private CheckBox minBox;
    private Button okButton;
    private Button cancelButton;

    //监听器
    private CheckBoxListener checkListener;
    /**
     * Kept as a field because isConfirmed reads its dismissed flag after the dialog closes; Cancel
     * gets its own listener, so only the OK click sets this flag.
     */
    private DismissOnClickListener okListener;




    public PeakMinDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.peak_min_setting);

        //获取控件
        peakBox = (CheckBox) findViewById(R.id.peak_min_chbPeak);
        normalBox = (CheckBox) findViewById(R.id.peak_min_chbNormal);
        minBox = (CheckBox) findViewById(R.id.peak_min_chbMin);
        okButton = (Button) findViewById(R.id.dialog_btOK);
        cancelButton = (Button) findViewById(R.id.dialog_btCancel);

        //新建监听器
        checkListener = new CheckBoxListener();
        // The listener keeps its own references to the three boxes, so they are assigned here,
        // before any check change can fire.
        checkListener.minBox = minBox;
        checkListener.peakBox = peakBox;
        checkListener.normalBox = normalBox;
        okListener = new DismissOnClickListener(this);

        //绑定监听器
        bindListeners();
    }


    /**
     * 绑定监听器
     */
    private void bindListeners() {
        okButton.setOnClickListener(okListener);
        cancelButton.setOnClickListener(new CancelOnClickListener(this));
        // Only peak and min get the listener; normal's state is derived from them, so clicking
        // normal itself never triggers the rule.
        peakBox.setOnCheckedChangeListener(checkListener);
        minBox.setOnCheckedChangeListener(checkListener);
    }

    /**
     * 设置初始选中项目
     */
    public void setState(boolean peakChecked, boolean normalChecked, boolean minChecked) {
        // The peak and min listeners are already bound, so these setChecked calls can run the
        // rule; the branch below then sets normal explicitly, so the passed normalChecked wins
        // whenever normal is allowed to change. Example: (false, false, false) leaves normal
        // checked and disabled.
        peakBox.setChecked(peakChecked);
        minBox.setChecked(minChecked);
        if (!peakChecked && !minChecked){
            normalBox.setChecked(true);
            normalBox.setEnabled(false);
        }else{
            normalBox.setChecked(normalChecked);
            normalBox.setEnabled(true);
        }
    }

    public boolean isMinChecked(){
        return minBox.isChecked();
    }

    public boolean isNormalChecked(){
        return normalBox.isChecked();
    }

    public boolean isPeakChecked(){
        return peakBox.isChecked();
    }

    //是否点击了OK按钮
    public boolean isConfirmed() {
        return okListener.dismissed;
    }


    /**
     * Peak checkbox、normal checkbox、min checkbox的选择状态监听器
     *
     */
    private class CheckBoxListener implements CompoundButton.OnCheckedChangeListener{

        public CheckBox normalBox;
        public CheckBox peakBox;
        public CheckBox minBox;

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // isChecked is the new state of whichever of peak or min changed. Example: peak on,
            // min off, the user unchecks peak; all three tests are false, so normal is checked and
            // locked. Checking either box again only re-enables normal and leaves its check as it
            // was.
            boolean enableNormal = false;
            if (isChecked || peakBox.isChecked() || minBox.isChecked()){
                enableNormal = true;
            }

            if (enableNormal){
                normalBox.setEnabled(true);
            }else{
                normalBox.setChecked(true);
                normalBox.setEnabled(false);
            }
        }

    }

}
