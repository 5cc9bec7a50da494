/*
 * Collects an IGM device name and an IPv4 address, and closes through OK only when both pass
 * validation. The OK button's ServerOkListener checks the trimmed name first, then runs the
 * trimmed address through IpAddress.normalizeIpv4. On the first failure it shows an error alert
 * and keeps the dialog open. Callers prefill with setValues, then after dismissal check
 * isConfirmed and read getServerName and getServerIp.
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
import app.update.discovery.IpAddress;

/**
 * IGM设备连接对话类
 */
public class ServerInfoDialog extends Dialog {

    //控件

    private Button okButton;
    private Button cancelButton;
    private EditText nameEdit;
    private EditText ipEdit;

    //监听器
    private ServerOkListener okListener;

    public ServerInfoDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.server_info_input);

        //获取控件
        okButton = (Button) findViewById(R.id.dialog_btOK);
        cancelButton = (Button) findViewById(R.id.dialog_btCancel);
        nameEdit = (EditText) findViewById(R.id.server_info_input_tbServerName);
        ipEdit = (EditText) findViewById(R.id.server_info_input_tbServerIP);

        //新建监听器
        this.okListener = new ServerOkListener(this);

        //绑定监听器
        bindListeners();
    }


    /**
     * 绑定监听器
     */
    private void bindListeners() {
        okButton.setOnClickListener(okListener);
        cancelButton.setOnClickListener(new CancelOnClickListener(this));
    }

    /**
     * 设置初始设备名和IP
     */
    public void setValues(String serverName, String address) {
        nameEdit.setText(serverName);
        ipEdit.setText(address);
    }

    //是否点击了OK按钮
    public boolean isConfirmed() {
        return okListener.confirmed;
    }

    //获取IP
    public String getServerIp() {
        // Trimming before normalizing means surrounding spaces don't cause a rejection; a null
        // result is what the OK handler treats as a bad address.
        String rawAddress = ipEdit.getText().toString().trim();
        return IpAddress.normalizeIpv4(rawAddress);
    }

    public String getServerName() {
        return nameEdit.getText().toString().trim();
    }

    /**
     * OK按钮点击事件
     *
     */
    private class ServerOkListener implements View.OnClickListener {

        /**
         * Stays false when the dialog closes by Cancel or any other path, because only a fully
         * validated OK click sets it.
         */
        public boolean confirmed = false;
        private ServerInfoDialog owner;

        public ServerOkListener(ServerInfoDialog owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(View v) {
            // 检查服务器名是否为空
            if (TextUtils.isEmpty(owner.getServerName())) {
                new AlertDialog.Builder(owner.getContext())
                        .setTitle(R.string.alert_dialog_title_error)
                        .setMessage(R.string.server_info_error_name_empty)
                        .setPositiveButton(R.string.dialog_button_OK, null)
                        .show();
                return;
            }

            //IP格式错误
            if (getServerIp() == null) {
                new AlertDialog.Builder(owner.getContext())
                        .setTitle(R.string.alert_dialog_title_error)
                        .setMessage(R.string.server_info_error_ip_error)
                        .setPositiveButton(R.string.dialog_button_OK, null)
                        .show();
                return;
            }

            // Set before dismiss, so anything that reads isConfirmed while the dialog closes
            // already sees true.
            confirmed = true;
            dismiss();
        }

    }
}
