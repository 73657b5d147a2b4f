/*
 * Wraps the view a subclass builds in initView in a borderless alert dialog. The constructor
 * stores the cancellable flag, and each createAlertDialog call applies it to both the back button
 * and touches outside the dialog.
 */
package fr.zalritia.commons.popup.abstraction;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import fr.zalritia.commons.popup.communication.IPopup;

/** A popup made of the view that initView builds; cancellable lets it be closed without answering. */
public abstract class SoftPopup extends IPopup {

    public SoftPopup(boolean cancellable) {
        setCancellable(cancellable);
    }

    protected abstract View initView(Context context);

    @Override
    public AlertDialog createAlertDialog(Context context) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setView(initView(context), 0, 0, 0, 0);
        dialog.setCancelable(cancellable);
        dialog.setCanceledOnTouchOutside(cancellable);
        // The transparent window background leaves only the view from initView visible, without
        // the default dialog frame around it.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }
}
