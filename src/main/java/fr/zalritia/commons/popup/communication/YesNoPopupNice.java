/*
 * A yes/no confirmation dialog built on IPopup. Callers set texts, buttons, explanation zones, a
 * countdown and listeners either before or after showing, and createAlertDialog inflates a layout,
 * binds its views and applies whatever was stored. Setters keep the value in a field and, once the
 * matching view exists, also update that view, some of them through a main-looper Handler post.
 * Yes and no clicks stop the countdown, notify OnPopupValidatedListener, log the optional Log_User
 * element and dismiss when dismissOnValidate is set. An optional countdown ticks once per second
 * and fires yes or no at zero unless stopCompteur is set first.
 */
package fr.zalritia.commons.popup.communication;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.utils.ViewUtils;

import org.apache.commons.lang3.StringUtils;

public class YesNoPopupNice extends IPopup {

    /**
     * Root of the inflated layout, null until createAlertDialog runs, so hideTitle must only be
     * called after the dialog is created.
     */
    private LinearLayout view;
    private String title, message, boldMessage;
    /**
     * Null means the layout's own gravity is kept; a value is applied only when one was set.
     */
    private Integer gravityMessage;

    /**
     * Optional user-log event recorded with the yes or no result in onClickYes and onClickNo;
     * params is passed along only when it is non-null.
     */
    private Log_User.Element element;
    private Object[] params;

    /**
     * A no-op default lets the click handlers call the listener without checking whether a caller
     * registered one.
     */
    private OnPopupValidatedListener onPopupValidated = new OnPopupValidatedListener() {
        @Override
        public void onPopupValidated(boolean validated) {
        }
    };

    private TextView txtTitle, txtMessage, txtBoldMessage, compteurView;
    /**
     * Holds a color resource id, resolved with ContextCompat.getColor; -1 means no custom color,
     * and createAlertDialog applies it only when it is greater than zero.
     */
    private int titleColor = -1;

    private Button btnYes, btnNo, btnOther;
    private View additionalView;
    private Context context;

    private boolean noHtml = false;
    /**
     * Button text states: empty keeps the layout's label, null hides the button or its zone, and
     * any non-blank string replaces the label.
     */
    private String yesButtonText = "", noButtonText = "", otherButtonText = "";
    /**
     * A non-blank noTitle is what shows both explanation zones; yes texts alone display nothing.
     */
    private String noTitle = "", noExplanation = "",
                   yesTitle = "", yesExplanation = "";

    /**
     * Seconds left; createAlertDialog starts counting only when the value is above zero, so -1 or
     * null disables it.
     */
    private Integer compteur = -1;
    private boolean clickYesAfterCompteur = true;
    /**
     * Set by clicks and by dismissal; each pending tick checks it and ends the chain.
     * createAlertDialog resets it when it starts a countdown.
     */
    private boolean stopCompteur = false;

    private View cross;

    /**
     * When false, the button handlers only notify and never dismiss, so the dialog stays open
     * until the caller closes it.
     */
    private boolean dismissOnValidate = true;

    public void setElementForValidate(Log_User.Element element, Object... params) {
        this.element = element;
        this.params = params;
    }

    public void setOnValidateListener(OnPopupValidatedListener onPopupValidated) {
        this.onPopupValidated = onPopupValidated;
    }

    /**
     * The constructor takes the message first and the title second, so the arguments are swapped
     * here on purpose to match that order.
     */
    public static YesNoPopupNice open(Context context, String title, String message) {
        YesNoPopupNice inputPopup = new YesNoPopupNice(message, title);
        inputPopup.show(context);
        return inputPopup;
    }

    /**
     * The single argument is the title; the message starts empty, which createAlertDialog treats
     * as blank and hides.
     */
    public YesNoPopupNice(String title) {
        this("", title);
    }

    public YesNoPopupNice(String message, String title) {
        this.message = message;
        this.title = title;
    }

    public YesNoPopupNice setContext(Context context) {
        this.context = context;
        return this;
    }

    public void addYesExplanation(String yesTitle, String yesExplanation) {
        this.yesTitle = yesTitle;
        this.yesExplanation = yesExplanation;
    }

    public void addNoExplanation(String noTitle, String noExplanation) {
        this.noTitle = noTitle;
        this.noExplanation = noExplanation;
    }

    /**
     * Only createAlertDialog starts the countdown, so calling this after the dialog is built has
     * no visible effect.
     */
    public void setCompteur(Integer compteur, boolean clickYesAfterCompteur) {
        this.compteur = compteur;
        this.clickYesAfterCompteur = clickYesAfterCompteur;
    }

    /**
     * Before showing, only the field changes and createAlertDialog reads it. Afterwards the change
     * is posted to the main thread: null hides the button itself, and an empty string is applied
     * as is, leaving a visible blank button.
     */
    public void setYesButtonText(final String yesButtonText) {
        this.yesButtonText = yesButtonText;
        if (this.btnYes != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if(yesButtonText != null) {
                        YesNoPopupNice.this.btnYes.setText(yesButtonText);
                        YesNoPopupNice.this.btnYes.setVisibility(View.VISIBLE);
                    }else{
                        YesNoPopupNice.this.btnYes.setVisibility(View.GONE);
                    }
                }
            });

        }
    }


    /**
     * Same rules as setYesButtonText, for the no button.
     */
    public void setNoButtonText(final String noButtonText) {
        this.noButtonText = noButtonText;
        if (this.btnNo != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if(noButtonText != null) {
                        YesNoPopupNice.this.btnNo.setText(noButtonText);
                        YesNoPopupNice.this.btnNo.setVisibility(View.VISIBLE);
                    }else{
                        YesNoPopupNice.this.btnNo.setVisibility(View.GONE);
                    }
                }
            });
        }
    }
    /**
     * Same rules for the other button. Before showing, a blank non-null text leaves the button
     * with its layout visibility.
     */
    public void setOtherButtonText(final String otherButtonText) {
        this.otherButtonText = otherButtonText;
        if(this.btnOther != null){
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if(otherButtonText != null) {
                        YesNoPopupNice.this.btnOther.setText(otherButtonText);
                        YesNoPopupNice.this.btnOther.setVisibility(View.VISIBLE);
                    }else{
                        YesNoPopupNice.this.btnOther.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * A null text makes a later createAlertDialog hide the whole yes zone. If the button is
     * already bound, it is hidden directly with no post, so this runs on the calling thread.
     */
    public void hideYesButton(){
        yesButtonText = null;
        if(this.btnYes != null){
            this.btnYes.setVisibility(View.GONE);
        }
    }

    public void hideNoButton(){
        noButtonText = null;
        if(this.btnNo != null){
            this.btnNo.setVisibility(View.GONE);
        }
    }

    @Override
    public void setDismissOnValidate(boolean dismissOnValidate){
        this.dismissOnValidate = dismissOnValidate;
    }

    /**
     * Read inside the posted runnable, noHtml decides between plain text and Html.fromHtml at run
     * time. A message view hidden at creation because the message was blank stays hidden.
     */
    public void setMessage(final String message) {
        this.message = message;
        if (this.txtMessage != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    YesNoPopupNice.this.txtMessage.setText(noHtml ? message : Html.fromHtml(message));
                }
            });
        }
    }

    /**
     * Unlike setMessage, this sets the text directly on the calling thread, and a view hidden at
     * creation is not shown again.
     */
    public void setBoldMessage(String boldMessage) {
        this.boldMessage = boldMessage;
        if (this.txtBoldMessage != null) {
            this.txtBoldMessage.setText(boldMessage);
        }
    }

    public void setGravityMessage(int gravity){
        this.gravityMessage = gravity;
        if (this.txtMessage != null){
            this.txtMessage.setGravity(gravity);
        }
    }
    /**
     * Acts only on the current view and is not stored, so a dialog created later shows its title
     * again.
     */
    public void hideTitle() {
        View container_alerte_title = view.findViewById(R.id.layout_popup_title);
        if (container_alerte_title != null) {
            container_alerte_title.setVisibility(View.GONE);
        }
    }

    public void setTitle(String title) {
        this.title = title;
        if (this.txtTitle != null) {
            this.txtTitle.setText(title);
        }
    }

    public void setTitleColor(int color_id) {
        this.titleColor = color_id;
        if (this.txtTitle != null) {
            this.txtTitle.setTextColor(ContextCompat.getColor(context, color_id));
        }
    }

    /**
     * Safe to call before or after creation; addAdditionalView replaces any previously attached
     * child.
     */
    public void setAdditionalView(View additionalView) {
        this.additionalView = additionalView;
        addAdditionalView();
    }

    @Override
    public AlertDialog createAlertDialog(Context context) {

        // Kept so later setTitleColor calls can resolve colors with this context.
        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and set with zero spacing, so the dialog adds no padding around
        // the layout.
        view = (LinearLayout) layoutInflater.inflate(getResLayout(), null, false);
        alertDialog = new AlertDialog.Builder(this.context).create();
        alertDialog.setView(view, 0, 0, 0, 0);

        txtTitle = (TextView) view.findViewById(R.id.popup_title);
        txtMessage = (TextView) view.findViewById(R.id.popup_msg);
        txtBoldMessage = (TextView) view.findViewById(R.id.popup_bold_msg);
        this.compteurView = (TextView) view.findViewById(R.id.compteur);

        btnYes = (Button) view.findViewById(R.id.yes_button);
        btnYes.setContentDescription("popup_btn_oui");
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the current title and button label before the yes handling runs.
                Log_User.logClick(Log_User.Element.POPUP_YES_NO_VALIDATE, txtTitle.getText().toString(), btnYes.getText().toString());
                onClickYes();
            }
        });

        if(StringUtils.isNotBlank(yesButtonText)){
            btnYes.setText(yesButtonText);
        }else if(yesButtonText == null){
            view.findViewById(R.id.yes_zone).setVisibility(View.GONE);
        }

        btnNo = (Button) view.findViewById(R.id.no_button);
        btnNo.setContentDescription("popup_btn_non");
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log_User.logClick(Log_User.Element.POPUP_YES_NO_CANCEL, txtTitle.getText().toString(), btnNo.getText().toString());
                onClickNo();
            }
        });

        if(StringUtils.isNotBlank(noButtonText)){
            btnNo.setText(noButtonText);
        }else if(noButtonText == null){
            view.findViewById(R.id.no_zone).setVisibility(View.GONE);
        }

        // The counter view is optional in the chosen layout; without it, no countdown runs even if
        // one was requested.
        if(compteur != null && compteur > 0 && this.compteurView != null) {
            stopCompteur = false;
            this.compteurView.setText(String.valueOf(compteur));
            this.compteurView.setVisibility(View.VISIBLE);
            decompte(compteur);
        }

        btnOther = (Button) view.findViewById(R.id.other_button);
        btnOther.setContentDescription("popup_btn_other");
        btnOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike yes and no, this path neither sets stopCompteur nor logs the element; it
                // only calls onClickOther and may dismiss.
                YesNoPopupNice.this.onPopupValidated.onClickOther();
                if(dismissOnValidate) {
                    dismiss();
                }
            }
        });

        if(StringUtils.isNotBlank(otherButtonText)){
            btnOther.setText(otherButtonText);
            btnOther.setVisibility(View.VISIBLE);
        }else if(otherButtonText == null){
            btnOther.setVisibility(View.GONE);
        }

        // A blank message hides the view, so a later setMessage updates text that is not visible.
        if(StringUtils.isNotBlank(message)) {
            txtMessage.setText(noHtml ? message : Html.fromHtml(message));
        }else{
            txtMessage.setVisibility(View.GONE);
        }

        if(gravityMessage != null){
            txtMessage.setGravity(gravityMessage);
        }

        if(StringUtils.isNotBlank(boldMessage)) {
            txtBoldMessage.setText(boldMessage);
        }else{
            txtBoldMessage.setVisibility(View.GONE);
        }

        // A blank title leaves the layout's default text, and the title color is applied only
        // together with a title.
        if (StringUtils.isNotBlank(title)) {
            txtTitle.setText(title);
            if(titleColor > 0) {
                txtTitle.setTextColor(ContextCompat.getColor(context, titleColor));
            }
        }

        cross = view.findViewById(R.id.cross);
        // cancellable comes from IPopup. The cross dismisses first and then runs onCloseListener,
        // if one is set.
        if(cancellable){
            cross.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log_User.logClick(Log_User.Element.POPUP_INPUT_NICE_CROSS, txtTitle.getText());
                    dismiss();
                    if(onCloseListener != null){
                        onCloseListener.run();
                    }
                }
            });
        }else{
            cross.setVisibility(View.GONE);
        }

        // Attaches an additional view that was set before the layout existed.
        addAdditionalView();

        //Yes and no explanation zones, shown with the same height
        if(StringUtils.isNotBlank(noTitle)){
            LinearLayout no_zone = view.findViewById(R.id.no_explanation_zone);
            no_zone.setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.no_title)).setText(noTitle);
            ((TextView)view.findViewById(R.id.no_explanation)).setText(noExplanation);

            LinearLayout yes_zone = view.findViewById(R.id.yes_explanation_zone);
            yes_zone.setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.yes_title)).setText(yesTitle);
            ((TextView)view.findViewById(R.id.yes_explanation)).setText(yesExplanation);

            ViewUtils.setViewSameHeight(view, no_zone, yes_zone);
        }

        // Back presses and touches outside do nothing, so the dialog closes only through the
        // buttons, the cross, the countdown or a direct dismiss.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        // The dialog is new each time, so the listener stored by setOnDismissListener is attached
        // again here.
        alertDialog.setOnDismissListener(dismissListener);

        return alertDialog;
    }

    /**
     * Chooses between two layouts by ApplicationTemplate.isSCO() when CommonsCore.isTabMode() is
     * true, and uses p_yes_no_popup_nice otherwise. An overriding layout must hold every id
     * createAlertDialog looks up without a null check.
     */
    protected int getResLayout(){
        if (CommonsCore.isTabMode()) {
            return ApplicationTemplate.isSCO() ?
                    R.layout.yes_no_popup_sco : R.layout.yes_no_popup_nice;
        } else {
            return R.layout.p_yes_no_popup_nice;
        }
    }

    @Override
    protected void doSomethingAfterShowing() {
        txtMessage.setFocusable(true);
        txtMessage.requestFocus();
    }

    @Override
    public void onDismiss() {
        // Stops any pending tick so the countdown cannot fire yes or no after the dialog has
        // closed.
        stopCompteur = true;
        super.onDismiss();
    }

    /**
     * The no path notifies the listener before dismissing, whereas onClickYes dismisses first and
     * then notifies.
     */
    private void onClickNo(){
        Log_Dev.popup.i(YesNoPopupNice.class, "onClickNo");
        stopCompteur = true;
        onPopupValidated.onPopupValidated(false);
        if (element != null && params != null) {
            Log_User.logClick(element, false, params);
        } else if (element != null) {
            Log_User.logClick(element, false);
        }
        if(dismissOnValidate) {
            dismiss();
        }
    }

    private void onClickYes(){
        Log_Dev.popup.i(YesNoPopupNice.class, "onClickYes");
        stopCompteur = true;
        if(dismissOnValidate) {
            dismiss();
        }
        onPopupValidated.onPopupValidated(true);
        if (element != null && params != null) {
            Log_User.logClick(element, true, params);
        } else if (element != null) {
            Log_User.logClick(element, true);
        }
    }

    /**
     * Each call posts one tick after 1000 ms on the Handler of the calling thread. With compteur
     * 3, the counter shows 3, then 2, 1 and 0 at one-second steps, and the zero tick calls
     * onClickYes or onClickNo, about three seconds after creation.
     */
    private void decompte(final Integer value) {
        new Handler().postDelayed( ()->{
            if(stopCompteur){
                return;
            }
            Integer new_compteur = value - 1;
            compteurView.setText(String.valueOf(new_compteur));
            if(new_compteur > 0){
                decompte(new_compteur);
            }else{
                if(clickYesAfterCompteur){
                    onClickYes();
                }else{
                    onClickNo();
                }
            }
        }, 1000);
    }

    private void addAdditionalView() {
        if (view == null) {
            return;
        }

        ViewGroup container = view.findViewById(R.id.containerAdditional);
        // Clearing first keeps repeated calls from stacking views and lets a null additionalView
        // remove the previous one.
        container.removeAllViews();

        if (additionalView == null) {
            return;
        }

        container.addView(additionalView);
    }

    /**
     * Updates IPopup's stored listener and also the live dialog, because createAlertDialog reads
     * the listener only once.
     */
    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        super.setOnDismissListener(dismissListener);
        if(alertDialog != null){
            alertDialog.setOnDismissListener(dismissListener);
        }
    }

    /**
     * Wraps a Runnable so callers can ignore the DialogInterface argument.
     */
    public void setOnDismissListener(final Runnable onDismiss) {
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDismiss.run();
            }
        });
    }

    /**
     * Affects later setMessage calls and the next createAlertDialog; nothing switches HTML parsing
     * back on.
     */
    public void setNoHtml(){
        noHtml = true;
    }

    /**
     * onClickOther has an empty default, so an implementation only has to handle the yes/no
     * result.
     */
    public interface OnPopupValidatedListener {
        void onPopupValidated(boolean yes);
        default void onClickOther(){};
    }

    /** OnPopupValidatedListener under the name onValidate. */
    public interface OnValidateListener extends OnPopupValidatedListener {
        void onValidate(boolean yes);

        @Override
        default void onPopupValidated(boolean yes) {
            onValidate(yes);
        }
    }

    /** OnPopupValidatedListener under the name onResult. */
    public interface Listener extends OnPopupValidatedListener {
        void onResult(boolean result);

        @Override
        default void onPopupValidated(boolean yes) {
            onResult(yes);
        }
    }

    @Override
    public String toString() {
        // A null title or message appears as "null" in the result.
        return title + " / " + message;
    }
}
