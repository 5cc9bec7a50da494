/*
 * A click listener that cancels the dialog passed at construction each time the view it is set on
 * is clicked.
 */
package com.selnovio.lib.ui;

import android.content.DialogInterface;
import android.view.View;

public class CancelOnClickListener implements View.OnClickListener {

    private DialogInterface dialog;

    public CancelOnClickListener(DialogInterface dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.cancel();
    }
}
