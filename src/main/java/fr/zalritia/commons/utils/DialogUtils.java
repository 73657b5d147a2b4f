/*
 * Each create variant takes the view out of any parent and puts it in a title-less Dialog or an
 * AlertDialog; configure then sets the cancel rules and a transparent window background. The
 * AndShow variants pass the result to show. show and safeDismiss walk the context's wrapper chain
 * to find its Activity, and skip the call once that activity is finishing or destroyed.
 */
package fr.zalritia.commons.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Builds the app's dialogs around a view (no title, transparent frame so the view's own shape
 * shows), and shows or dismisses them only while their activity is alive.
 */
public class DialogUtils {

    public static Dialog create(Context context, View view, boolean cancelable, boolean canceledOnTouchOutside) {
        return create(context, view, cancelable, canceledOnTouchOutside, 0);
    }

    public static Dialog create(Context context, View view, boolean cancelable, boolean canceledOnTouchOutside, int style) {
        // A style of 0 means no style: the one-argument constructor and its default theme are
        // used.
        Dialog dialog = style == 0 ? new Dialog(context) : new Dialog(context, style);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A view can have only one parent, so a view still attached elsewhere would make
        // setContentView throw.
        detach(view);
        dialog.setContentView(view);
        return configure(dialog, cancelable, canceledOnTouchOutside);
    }

    public static Dialog createAndShow(Context context, View view, boolean cancelable, boolean canceledOnTouchOutside) {
        Dialog dialog = create(context, view, cancelable, canceledOnTouchOutside);
        show(dialog);
        return dialog;
    }

    public static Dialog createAndShow(Context context, View view, boolean cancelable, boolean canceledOnTouchOutside, int style) {
        Dialog dialog = create(context, view, cancelable, canceledOnTouchOutside, style);
        show(dialog);
        return dialog;
    }

    public static AlertDialog createAlert(Context context, View view, boolean cancelable, boolean canceledOnTouchOutside) {
        detach(view);
        AlertDialog dialog = new AlertDialog.Builder(context).setView(view).create();
        configure(dialog, cancelable, canceledOnTouchOutside);
        return dialog;
    }

    public static AlertDialog createAlertAndShow(Context context, View view, boolean cancelable, boolean canceledOnTouchOutside) {
        AlertDialog dialog = createAlert(context, view, cancelable, canceledOnTouchOutside);
        show(dialog);
        return dialog;
    }

    /** Shows the dialog unless its activity is finishing; true when shown. */
    public static boolean show(Dialog dialog) {
        // A null dialog returns false rather than throwing.
        if (dialog == null) {
            return false;
        }
        // A context that wraps no Activity, such as the application, gives null, and the dialog is
        // shown anyway.
        Activity activity = getActivity(dialog.getContext());
        if (activity != null && activity.isFinishing()) {
            return false;
        }
        dialog.show();
        return true;
    }

    /** Dismisses the dialog when it is showing and its activity still alive. */
    public static void safeDismiss(Dialog dialog) {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        Activity activity = getActivity(dialog.getContext());
        // This checks isDestroyed, where show checks isFinishing.
        if (activity != null && activity.isDestroyed()) {
            return;
        }
        dialog.dismiss();
    }

    /**
     * Generic, so create and createAlert each get back their own dialog type.
     */
    private static <D extends Dialog> D configure(D dialog, boolean cancelable, boolean canceledOnTouchOutside) {
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private static Activity getActivity(Context context) {
        // Follows getBaseContext until an Activity turns up; reaching a context that is not a
        // ContextWrapper ends the walk with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
