/*
 * Static helpers that round a float product to an int, read a float from a text field, and show a
 * ProgressDialog while a Runnable runs on a new thread. Each progress helper shows the dialog on
 * the calling thread before starting the worker, and most of them dismiss it from the worker once
 * the task returns.
 */
package com.selnovio.lib.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

public final class Dialogs {

    /**
     * Adds 0.5 and truncates, so 2.5 × 3 = 7.5 becomes 8. Truncation goes toward zero, so a
     * product of -1.2 gives 0, not -1.
     */
    public static int roundedProduct(float multiplicand, float multiplier) {
        return (int)(multiplicand * multiplier + 0.5f);
    }

    /**
     * A settings dialog's number field: an empty one reads as 0.0, as their editor actions set it,
     * and so does one that holds no number yet, such as ".".
     */
    public static float parseField(EditText field) {
        CharSequence text = field.getText();
        try {
            // Float.parseFloat also accepts surrounding whitespace and forms such as "1e2" or
            // "NaN".
            return Float.parseFloat(text.length() == 0 ? "0.0" : text.toString());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /**
     * The worker only runs the task and never dismisses. The dialog is not cancelable and stays up
     * until the caller dismisses the returned instance.
     */
    public static ProgressDialog showProgress(final Context context, final CharSequence title, final CharSequence message, final Runnable task) {
        final ProgressDialog dialog = ProgressDialog.show(context, title, message, false, false);

        new Thread(new Runnable() {
            public void run() {
                task.run();
            }
        }).start();
        return dialog;
    }

    public static void showCancelableProgress(final Context context, final CharSequence title, final CharSequence message, final Runnable task, final DialogInterface.OnCancelListener cancelListener) {
        // Cancelling closes the dialog and calls cancelListener but does not stop the task. The
        // worker still calls dismiss when the task returns.
        final ProgressDialog dialog = ProgressDialog.show(context, title, message, false, true, cancelListener);

        new Thread(new Runnable() {
            public void run() {
                task.run();
                dialog.dismiss();
            }
        }).start();
    }

    public static void showProgressWithDismiss(final Context context, final CharSequence title, final CharSequence message, final Runnable task, final DialogInterface.OnDismissListener dismissListener) {
        // The dialog is built by hand so the dismiss listener is attached before show. The
        // listener then fires when the worker dismisses it.
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(dismissListener);
        dialog.show();

        new Thread(new Runnable() {
            public void run() {
                task.run();
                dialog.dismiss();
            }
        }).start();
    }

    /**
     * Same computation as roundedProduct.
     */
    public static int roundedProductAlt(float multiplicand, float multiplier) {
        return (int)(multiplicand * multiplier + 0.5f);
    }

    public static void runWithProgress(final Context context, final CharSequence title, final CharSequence message, final Runnable task) {
        final ProgressDialog dialog = ProgressDialog.show(context, title, message, false, false);

        new Thread(new Runnable() {
            public void run() {
                // If the task throws, the next line is not reached and the dialog stays shown.
                task.run();
                dialog.dismiss();
            }
        }).start();
    }
}
