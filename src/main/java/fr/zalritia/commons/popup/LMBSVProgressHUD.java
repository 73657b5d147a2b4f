/*
 * Shows a full-screen loading overlay with an optional message, comment, tinted indeterminate
 * progress bar and button, then removes it again. The overlay is inflated from a shared layout and
 * shown either as a window added through the WindowManager or inside a Dialog. Each instance keeps
 * one overlay view and one dialog: create() fills the view, show() attaches it, and dismiss()
 * detaches it and sets a canceled flag so delayed or retried shows stop. A separate path puts
 * overlays into caller-given RelativeLayouts, tracked per parent, and dismiss(ViewGroup) fades
 * them out. The static show and dismiss wrap the dialog path on the main looper.
 */
package fr.zalritia.commons.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.utils.DialogUtils;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.Utils;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class LMBSVProgressHUD {

    /**
     * Inflated once by create() and reused by later shows; the window branch of dismiss() sets it
     * to null, so the next create() inflates a fresh one.
     */
    private View waitLoadingView = null;
    private Context context;

    /**
     * Set only on the dialog paths (asDialog or showTest); while it is non-null, dismiss() closes
     * it instead of removing the window view.
     */
    private Dialog dialog = null;

    /**
     * Runs after the overlay's first layout on the window path, or from the dialog's
     * OnShowListener on the dialog paths.
     */
    private Runnable onShowListener;

    /**
     * Set by dismiss() and never reset, so a show that is still pending when dismiss() runs
     * (delayed, posted or retried) does nothing.
     */
    private boolean canceled = false;

    private String message;
    private String comment;
    /**
     * When false, create() hides the progress bar and collapses its height to 0.
     */
    private final boolean networkIndicator;
    /**
     * When false, create() makes the overlay swallow every touch; it is also passed to
     * DialogUtils.create and gates the dismiss callback.
     */
    private boolean cancellable;

    /**
     * Chooses between the window branch and the dialog branch of show(); set it before showing.
     */
    private boolean asDialog = false;
    private Runnable onDismiss = null;

    /**
     * Maps each RelativeLayout given to showInView(String, RelativeLayout) to the overlay
     * currently inside it, so a second show replaces the first and dismiss(ViewGroup) can find it.
     */
    private HashMap<RelativeLayout, View> progressWithParents = new HashMap<>();

    /**
     * Each shorter constructor delegates down to the five-argument one, which fills in these
     * defaults: empty message, progress bar shown, not cancellable, no show listener.
     */
    public LMBSVProgressHUD(Context context) {
        this(context, "");
    }

    public LMBSVProgressHUD(Context context, String message) {
        this(context, message, true);
    }

    public LMBSVProgressHUD(Context context, String message, Runnable onShowListener) {
        this(context, message, true, onShowListener);
    }

    public LMBSVProgressHUD(Context context, String message, boolean networkIndicator) {
        this(context, message, networkIndicator, false);
    }

    public LMBSVProgressHUD(Context context, String message, boolean networkIndicator, Runnable onShowListener) {
        this(context, message, networkIndicator, false, onShowListener);
    }

    public LMBSVProgressHUD(Context context, String message, boolean networkIndicator, boolean cancellable){
        this(context, message, networkIndicator, cancellable, null);
    }

    public LMBSVProgressHUD(Context context, String message, boolean networkIndicator, boolean cancellable, Runnable onShowListener) {
        this.context = context;
        this.message = message;
        this.networkIndicator = networkIndicator;
        this.cancellable = cancellable;
        this.onShowListener = onShowListener;
    }

    /**
     * Fills the overlay and attaches it right away unless dismiss() already ran; the success flag
     * from show() is dropped.
     */
    public LMBSVProgressHUD showInView() {
        if (!canceled) {
            create();
            show(context);
        }

        return this;
    }

    /**
     * Posts showInView() to the main looper after delay milliseconds; because that call rechecks
     * canceled, showInView(500) followed by dismiss() at 200 ms shows nothing.
     */
    public LMBSVProgressHUD showInView(int delay) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run() {
                showInView();
            }
        }, delay);

        return this;
    }

    private void cancelDelayed(){
        canceled = true;
    }

    /**
     * Has effect only after create() has inflated the overlay; it replaces the touch-swallowing
     * listener with one returning false so taps reach the click listener.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        if (waitLoadingView != null) {
            this.cancellable = true;
            waitLoadingView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            waitLoadingView.setOnClickListener(listener);
        }
    }

    private void create() {
        // The value is used as a color resource id and resolved through getResources().getColor
        // below.
        int colorId = RCCommons.getColor();
        if (waitLoadingView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            waitLoadingView = inflater.inflate(R.layout.lmb_svprogresshud, null);

            // The touch swallower is installed only when the view is inflated, so changing
            // cancellable later does not remove it.
            if(!this.cancellable){
                waitLoadingView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
            }
        }

        // A blank message is GONE and takes no space, while a blank comment below is INVISIBLE and
        // keeps its space.
        if (StringUtils.isNotBlank(message)) {
            TextView txtMessage = getTxtMessage();
            txtMessage.setVisibility(View.VISIBLE);
            txtMessage.setText(message);
        } else {
            getTxtMessage().setVisibility(View.GONE);
        }

        if (StringUtils.isNotBlank(comment)) {
            TextView txtComment = getTxtComment();
            txtComment.setVisibility(View.VISIBLE);
            txtComment.setText(comment);
        } else {
            getTxtComment().setVisibility(View.INVISIBLE);
        }

        ProgressBar progressBar = (ProgressBar) waitLoadingView.findViewById(R.id.progressBar1);
        // SRC_IN tints the spinner's indeterminate drawable with the resolved color.
        progressBar.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(colorId), PorterDuff.Mode.SRC_IN);
        // The cast requires the bar's parent in the layout to be a LinearLayout.
        LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) progressBar.getLayoutParams();
        progressBar.setVisibility(networkIndicator ? View.VISIBLE : View.INVISIBLE);
        // Height 0 keeps a hidden bar from reserving room, since INVISIBLE alone still takes
        // space.
        layoutParam.height = networkIndicator ? LinearLayout.LayoutParams.WRAP_CONTENT : 0;
        progressBar.setLayoutParams(layoutParam);
    }

    /**
     * Returns null before create(); otherwise it returns the button at once, but the text,
     * visibility and listener are applied later on the main looper, even when called from the main
     * thread.
     */
    public View setButton(final String text, final View.OnClickListener onClick, final boolean isVisible) {
        if ( waitLoadingView == null)
            return null;

        final Button button = (Button) waitLoadingView.findViewById(R.id.progresssButton);
        Handler hd = new Handler(Looper.getMainLooper());
        hd.post(new Runnable() {
            @Override
            public void run() {
                button.setVisibility( isVisible ? View.VISIBLE : View.GONE);
                button.setText(text);
                button.setOnClickListener(onClick);
            }
        });
        return button;
    }

    /**
     * Returns true on the window branch only when addView succeeded; it returns false when
     * canceled, when the view is null or already has a parent, or when addView throws. The dialog
     * branch returns true as soon as the work is posted.
     */
    private boolean show(Context context) {
        if(canceled)
            return false;

        Log_Dev.popup.i(this.getClass(),"show", "Affichage du message "+message);
        if(!asDialog){
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            // FLAG_NOT_FOCUSABLE leaves key input to the window underneath, and
            // FLAG_KEEP_SCREEN_ON keeps the display awake while the overlay is attached.
            lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            lp.gravity = Gravity.CENTER;
            lp.format = PixelFormat.TRANSLUCENT;
            lp.windowAnimations = android.R.style.Animation_Toast;
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
            lp.setTitle("Toast");

            if(cancellable){
                lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            }

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // The parent check keeps a repeated show from adding the same view twice.
            if(waitLoadingView != null && waitLoadingView.getParent() == null){
                try {
                    wm.addView(waitLoadingView, lp);
                    if(onShowListener != null){
                        waitLoadingView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The listener removes itself on the first layout pass, so
                                // onShowListener runs once per add.
                                waitLoadingView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                onShowListener.run();
                            }
                        });
                    }
                    return true;
                } catch (Exception e) {
                    Log_Dev.general.w(this.getClass(),"show", e.getMessage());
                }
            }
            return false;
        } else {
            // The posted task rechecks canceled because dismiss() may run between the post and its
            // execution.
            Handler hd = new Handler(Looper.getMainLooper());
            hd.post(new Runnable() {
                @Override
                public void run() {
                    if(canceled)
                        return;
                    // The dialog is built once; later shows reuse it through DialogUtils.show.
                    if(dialog == null) {
                        dialog = DialogUtils.create(context, waitLoadingView, cancellable, cancellable);
                        if (onShowListener != null) {
                            dialog.setOnShowListener(di -> onShowListener.run());
                        }
                        dialog.show();
                    } else {
                        DialogUtils.show(dialog);
                    }

                    // The dismiss callback is attached only for cancellable overlays with a
                    // callback set.
                    if(cancellable && onDismiss  != null){
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                onDismiss.run();
                            }
                        });
                    }
                }
            });

            return true;
        }
    }

    public void setAsDialog(boolean asDialog){
        this.asDialog = asDialog;
    }

    /**
     * Read only by the dialog branch of show(), and only when cancellable is true.
     */
    public void setOnDismissListener(Runnable onDismiss){
        this.onDismiss = onDismiss;
    }
    /**
     * Creates the view if needed, then posts show() on the calling thread's looper, so the caller
     * must be on a thread with a looper. Each failed attempt reposts itself with one fewer retry;
     * for nbRetry = 2, attempts run with 2, 1 and 0, which makes three at most.
     */
    public LMBSVProgressHUD postShowWithRetry(final int nbRetry) {
        if(waitLoadingView == null)
            create();

        Handler hd = new Handler();
        hd.post(new Runnable() {
            @Override
            public void run() {
                if(!show(context)){
                    if(nbRetry > 0)
                        postShowWithRetry(nbRetry -1);
                }
            }
        });
        return this;
    }

    /**
     * Stores the message for the next create() and updates the visible text on the main thread;
     * errors from the view are ignored.
     */
    public void setMessage(final String message){
        this.message = message;
        post(new Runnable() {
            @Override
            public void run() {
                if(waitLoadingView != null) {
                    try {
                        TextView txtMessage = getTxtMessage();
                        if (StringUtils.isNotBlank(message)) {
                            txtMessage.setVisibility(View.VISIBLE);
                            txtMessage.setText(message);
                        } else {
                            txtMessage.setVisibility(View.GONE);
                        }
                    }catch (Exception e){

                    }
                }
            }
        });
    }

    private TextView getTxtMessage(){
        return (TextView) waitLoadingView.findViewById(R.id.waitloadingtextview);
    }

    /**
     * Unlike create(), this always makes the comment visible, even when it is blank.
     */
    public void setComment(final String comment){
        this.comment = comment;
        post(new Runnable() {
            @Override
            public void run() {
                if(waitLoadingView != null) {
                    try {
                        TextView txtComment = getTxtComment();
                        txtComment.setVisibility(View.VISIBLE);
                        txtComment.setText(comment);
                    }catch (Exception e){
                    }
                }
            }});
    }

    private TextView getTxtComment(){
        return (TextView) waitLoadingView.findViewById(R.id.svprogresshud_comment);
    }

    /**
     * Runs the task directly on the main thread, and otherwise posts it to the main looper.
     */
    private void post(Runnable run){
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            new Handler(Looper.getMainLooper()).post(run);
        }
    }

    /**
     * Touches the view directly, so it must be called on the main thread after create() and before
     * dismiss() clears the view.
     */
    public void dismissComment() {
        waitLoadingView.findViewById(R.id.svprogresshud_comment).setVisibility(View.GONE);
    }

    /**
     * With a dialog, this closes it unless the owner activity is finishing or destroyed, then
     * drops it; on that branch the overlay view is kept. Without a dialog, it removes the window
     * view and drops it.
     */
    public void dismiss() {
        Log_Dev.popup.i(this.getClass(),"dismiss", "Fermeture du message "+message);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                Dialog lDialog = dialog;

                if(lDialog != null){
                    try {
                        // Reads the field rather than the local copy taken just above.
                        if (dialog.getOwnerActivity() != null && (dialog.getOwnerActivity().isFinishing() || dialog.getOwnerActivity().isDestroyed())) {
                            //La dialog est deja mort, normalement on ne peut pas dismiss une dialog déjà mort
                        } else {
                            dialog.dismiss();
                        }
                        dialog = null;
                    }catch (Exception e){}
                } else {
                    if (waitLoadingView != null) {
                        if (waitLoadingView.getParent() != null) {
                            try {
                                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                                windowManager.removeView(waitLoadingView);
                            } catch (Exception e) {
                                e.getMessage();
                            }
                        }
                        waitLoadingView.setOnClickListener(null);
                        waitLoadingView = null;
                    }
                }
            }
        };

        if(Utils.isMainThread()){
            run.run();
        } else {
            Handler hn = new Handler(Looper.getMainLooper());
            hn.post(run);
        }
        // Runs on the calling thread, even when the removal is posted, so any show still pending
        // sees canceled.
        cancelDelayed();
    }

    /**
     * Does not use waitLoadingView; it inflates a new overlay on each call, always shows the
     * spinner, and sets the text only for a non-null message.
     */
    public void showInView(String message, RelativeLayout layout) {
        Log_Dev.popup.i(this.getClass(),"showInView", "Affichage du message "+message);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View waitLoadingView = inflater.inflate(R.layout.lmb_svprogresshud, null);

        if (message != null) {
            TextView txtMessage = (TextView) waitLoadingView.findViewById(R.id.waitloadingtextview);
            txtMessage.setText(message);
        }
        ProgressBar clockImage = (ProgressBar) waitLoadingView.findViewById(R.id.progressBar1);
        clockImage.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) clockImage.getLayoutParams();
        layoutParam.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        clockImage.setLayoutParams(layoutParam);

        // These params are passed to RelativeLayout.addView; their MATCH_PARENT width and height
        // make the overlay fill the layout.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        lp.gravity = Gravity.CENTER;
        lp.format = PixelFormat.TRANSLUCENT;
        lp.windowAnimations = android.R.style.Animation_Toast;
        lp.type = WindowManager.LayoutParams.TYPE_TOAST;
        lp.setTitle("Toast");

        // Fades the overlay in over 500 ms.
        AlphaAnimation fadeIn = new AlphaAnimation( 0f, 1f );
        fadeIn.setDuration( 500 );
        waitLoadingView.startAnimation( fadeIn );

        layout.addView(waitLoadingView, lp);
        // put returns the overlay already registered for this layout, which is removed so each
        // parent holds one overlay at most.
        View previous = progressWithParents.put(layout, waitLoadingView);
        if (previous != null)
            layout.removeView(previous);

    }

    /**
     * Does nothing for parents that have no registered overlay; removing the map entry first makes
     * a second call a no-op.
     */
    public void dismiss(final ViewGroup parent) {
        Log_Dev.popup.i(this.getClass(),"dismiss", "Fermeture du message "+message);
        if(!progressWithParents.containsKey(parent))
            return;

        View progress = progressWithParents.remove(parent);
        AlphaAnimation fadeOut = new AlphaAnimation( 1f, 0f );
        fadeOut.setDuration( 500 );
        progress.startAnimation(fadeOut);

        // Removal is handed to DisplayUtils.Callback with the same 500 used for the fade.
        new DisplayUtils.Callback( 500 ) {
            public void call(){
                parent.removeView(progress);
            }
        };
    }

    /**
     * Defaults to not cancellable.
     */
    public void showTest(Activity context, String message) {
        showTest(context, false, message);
    }

    /**
     * Defaults to no message.
     */
    public void showTest(Activity context, boolean canCancel) {
        showTest(context, canCancel, null);
    }

    /**
     * Si le loading n'a pas encore été init, show appelle cette fonction pour être sur le Thread principal
     */
    public void showTest(Activity context, boolean canCancel, String message) {
        // Replaces the stored context with the activity, then builds a fresh overlay on the UI
        // thread; that overlay is not stored in waitLoadingView, so dismiss() goes through the
        // dialog branch.
        this.context = context;
        context.runOnUiThread(() -> {
            Log_Dev.popup.i(this.getClass(),"showTest", "Affichage du message "+message);
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View waitLoadingView = inflater.inflate(R.layout.lmb_svprogresshud, null);

            //PROGRESS BAR
            ProgressBar progressBar = (ProgressBar) waitLoadingView.findViewById(R.id.progressBar1);
            progressBar.getIndeterminateDrawable().setColorFilter(this.context.getResources().getColor(
                    RCCommons.getColor()), PorterDuff.Mode.SRC_IN);

            //MESSAGE
            if(message != null && message.length() > 0) {
                TextView txtMessage = (TextView) waitLoadingView.findViewById(R.id.waitloadingtextview);
                txtMessage.setText(message);
            }

            if(canCancel){
                // A tap dismisses the dialog but leaves the field set.
                waitLoadingView.setOnClickListener(listener -> dialog.dismiss());
            }

            // An existing dialog just gets the new overlay as its content; otherwise a dialog is
            // created with canCancel and false for the second flag.
            if(dialog != null){
                dialog.setContentView(waitLoadingView);
            } else {
                dialog = DialogUtils.create(this.context, waitLoadingView, canCancel, false);
                if(this.onShowListener != null)
                    this.dialog.setOnShowListener(dialog -> this.onShowListener.run());

                this.dialog.show();
            }
        });
    }

    /**
     * Returns at once with a default instance and posts showTest; if dismiss() runs before that
     * task, no dialog is shown.
     */
    public static LMBSVProgressHUD show(final Activity context, final boolean canCancelOnTouchOutside, final String message) {
        Log_Dev.popup.i(LMBSVProgressHUD.class, "show", "Affichage du progress en static "+message);
        final LMBSVProgressHUD progress = new LMBSVProgressHUD(context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!progress.canceled)
                    progress.showTest(context, canCancelOnTouchOutside, message);
            }
        });
        return progress;
    }

    /**
     * Posts dismiss() to the main looper, so it runs after tasks already queued there, such as the
     * one posted by the static show.
     */
    public static void dismiss(final LMBSVProgressHUD progress) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log_Dev.popup.i(LMBSVProgressHUD.class, "dismiss", "Fermeture du progress en static "+progress.message);
                progress.dismiss();
            }
        });
    }
}
