/*
 * Lets the user pick an hours-and-minutes countdown on a 24-hour TimePicker preset to 0 h 10 min.
 * OK closes through a DismissOnClickListener, whose dismissed flag isConfirmed reports; Cancel
 * closes through a CancelOnClickListener. Callers check isConfirmed, then read getHour and
 * getMinute.
 */
package com.RenneBex.vespec.v_igm;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TimePicker;

import com.veex.vespec.R;
import com.selnovio.lib.ui.CancelOnClickListener;
import com.selnovio.lib.ui.DismissOnClickListener;

/**
 * 频谱倒计时对话
 */
public class SpectrumTimerDialog extends Dialog {
	
	//控件
	private TimePicker timePicker;
	private Button okButton;
	private Button cancelButton;
	
	//监听器
	private DismissOnClickListener okListener;

	public SpectrumTimerDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.spectrum_timer);
		
		//获取控件
        timePicker = (TimePicker) this.findViewById(R.id.timePicker1);
        // The 24-hour view gives hours 0 to 23 with no AM/PM, so getHour needs no conversion.
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(0);
        timePicker.setCurrentMinute(10);
        okButton = (Button) this.findViewById(R.id.dialog_btOK);
        cancelButton = (Button) this.findViewById(R.id.dialog_btCancel);
		
		//新建监听器
        okListener = new DismissOnClickListener(this);
		
		//绑定监听器
		bindListeners();
	}
	
	//绑定监听器
	private void bindListeners() {
		okButton.setOnClickListener(okListener);	
		cancelButton.setOnClickListener(new CancelOnClickListener(this));
	}
	
	public int getHour(){
		// getCurrentHour returns an Integer, which is unboxed here into the int result.
		return timePicker.getCurrentHour();
	}
	
	public int getMinute(){
		return timePicker.getCurrentMinute();
	}
	
	public boolean isConfirmed() {
		return okListener.dismissed;
	}

}
