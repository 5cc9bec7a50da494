/*
 * A click listener that dismisses the dialog given at construction and records that this click
 * closed it.
 */
package com.selnovio.lib.ui;

import android.content.DialogInterface;
import android.view.View;

public class DismissOnClickListener implements View.OnClickListener {

    private DialogInterface dialog;

    /**
     * Starts false and is set before dismiss. Nothing here resets it.
     */
    public boolean dismissed = false;

    public DismissOnClickListener(DialogInterface dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dismissed = true;
        dialog.dismiss();
    }
}
