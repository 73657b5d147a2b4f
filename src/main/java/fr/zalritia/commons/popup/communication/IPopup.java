/*
 * Base of the popups: a subclass supplies createAlertDialog, and this class chooses the thread,
 * decides whether to show, retries a failed show once and guards dismissal. show moves to the main
 * thread before start builds and shows the dialog. dismiss closes it at most once per show, and an
 * RCFragmentActivity host is told of both events. The protected fields are set through the setters
 * and read by subclasses such as CheckPopupNice while building, so set them before show.
 */
package fr.zalritia.commons.popup.communication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;

import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.commons.utils.DialogUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.CrashlyticsUtils;
import fr.zalritia.core.logger.Log_Dev;

public abstract class IPopup {
    protected AlertDialog alertDialog;
    protected Context context;
    protected Runnable onValidateListener, onCloseListener;
    protected DialogInterface.OnDismissListener dismissListener;
    /**
     * Both default to true; cancellable is read when a subclass builds its dialog.
     */
    protected boolean cancellable = true, dismissOnValidate = true;

    /**
     * Makes the dialog close and host callback happen once; show resets it so a reused instance
     * can be dismissed again.
     */
    private boolean alreadyDismiss = false;


    public final void show(final Context context){
        Log_Dev.popup.i(getClass(), "show", "Affichage de la popup [" + this + "]");
        alreadyDismiss = false;
        // start must run on the main thread: directly if already there, through runOnUiThread for
        // an Activity, and otherwise posted to a main-looper Handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            start(context);
        } else if(context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    start(context);
                }
            });
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    start(context);
                }
            });
        }
    }

    public void setDismissOnValidate(boolean dismissOnValidate) {
        this.dismissOnValidate = dismissOnValidate;
    }

    /**
     * onDismiss runs on every call, including repeats; the rest runs only on the first call after
     * show.
     */
    public final void dismiss(){
        onDismiss();
        if(!alreadyDismiss){
            alreadyDismiss = true;
            Log_Dev.popup.i(getClass(), "dismiss", "Fermeture de la popup");
            // The dialog is not closed when the context is a finishing or destroyed Activity; any
            // other non-null context is accepted.
            if (context != null && (!(context instanceof Activity) || !((Activity) context).isFinishing() && !((Activity) context).isDestroyed())) {
                DialogUtils.safeDismiss(alertDialog);
            }
            if (context instanceof RCFragmentActivity) {
                ((RCFragmentActivity) context).onDismiss(this);
            }
        }

    }

    //TODO --> A mon avis on peut atteindre cette méthode après avoir atteint la dernière ligne de la méthode dismiss();
    protected void onDismiss(){    }

    private void start(Context context){
        this.context = context;

        alertDialog = createAlertDialog(context);
        if (context instanceof RCFragmentActivity) {
            ((RCFragmentActivity) context).onPop(IPopup.this);
        }

        if(context == null){
            Log_Dev.general.e(getClass(), "start", "La popup ne peut être affichée");
        } else if(!(context instanceof Activity) || !((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
            // The dismiss listener is attached only here, so setOnDismissListener must be called
            // before show to take effect.
            if(dismissListener != null){
                alertDialog.setOnDismissListener(dismissListener);
            }
            boolean show = DialogUtils.show(alertDialog);
            // One more try is posted to the next main-loop pass, and only if it also fails is the
            // exception recorded and logged; doSomethingAfterShowing runs only after a successful
            // show.
            if (!show) {
                Exception exception = new Exception("IPopup : La popup ne peut être affichée");
                // Nouvel essai d'affichage au prochain passage du thread principal
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        boolean show = DialogUtils.show(alertDialog);
                        if (show) {
                            doSomethingAfterShowing();
                        } else {
                            CrashlyticsUtils.recordException(exception);
                            Log_Dev.general.e(this.getClass(), "start", "La popup " + IPopup.this.getClass().getSimpleName() + " ne peut être affichée");
                        }
                    }
                });
            } else {
                doSomethingAfterShowing();
            }
        } else {
            Log_Dev.general.e(this.getClass(), "start", "La popup ne peut être affichée");
        }
    }

    protected void doSomethingAfterShowing() {}

    public abstract AlertDialog createAlertDialog(Context context);

    public final void setCancellable(boolean cancellable){
        this.cancellable = cancellable;
    }

    public void setOnValidateListener(Runnable listener) {
        this.onValidateListener = listener;
    }

    public final void setOnCloseListener(Runnable listener) {
        this.onCloseListener = listener;
    }

    public static IPopup create(String libelleHTML, String title){
        return create(Html.fromHtml(libelleHTML), title);
    }

    /**
     * Tab mode gets MessagePopupNice and phone mode gets PhoneMessagePopup; their constructors
     * take title and text in opposite order.
     */
    public static IPopup create(Spanned libelleHTML, String title){
        IPopup res;
        if(CommonsCore.isTabMode()){
            res = new MessagePopupNice(libelleHTML, title);
        } else {
            res = new PhoneMessagePopup(title, libelleHTML);
        }
        return res;
    }


    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.dismissListener = onDismissListener;
    }

}
