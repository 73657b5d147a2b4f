/*
 * Hosts a payment popup for one payment mode on the current document: onCreate picks a phone or
 * tablet frame, then waits for the marketing-advantage check before building the content.
 * initPopup lets a subclass supply a content view holder, fills it, wires the validate and close
 * buttons, and may validate at once in SCO mode. Validation disables the validate button until
 * onCompleteNeedingListener reports back, either closing the popup or unlocking the button again.
 * The amount field is formatted and capped against the payment mode's maximum, and a lock icon
 * shows when the typed price exceeds that maximum.
 */
package fr.zalritia.commons.activities.encaissement.paymentPopup;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.componants.PriceEditText;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.payments.PopupAbstractPayBehavior;
import fr.zalritia.commons.process.amProcess.AnimationMarketingVenteEffect;
import fr.zalritia.commons.process.reglement.CompleteNeedingAfterReglementProcess;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.ActionAccess;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.interfaces.SimpleTextWatcher;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.ReglementIdentity;
import fr.zalritia.core.process.animationMarketing.AMApplicationListener;
import fr.zalritia.core.process.animationMarketing.AMApplicationResult;
import fr.zalritia.core.reglementations.ReglementationFR;
import fr.zalritia.core.utils.DisplayUtils;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

/**
 * CONTENT_VIEW_HOLDER is the subclass-specific view holder inflated into the frame's content area;
 * it is null when initContentViewHolder is not overridden, so every use of contentViewHolder is
 * null-checked.
 */
public abstract class PopupAbstractPayActivity<CONTENT_VIEW_HOLDER extends PaymentContentViewHolder> extends PopupAbstractPayBehavior {

    /**
     * The inflated content layout; replaced each time initContent(int) runs.
     */
    protected View viewContenu;
    protected LMDocument document;
    protected LMBSVProgressHUD progressHUD;
	protected ViewGroup viewContainer;
    /**
     * Log entries collected during creation; sent once the popup is built, or right away when
     * there is no current document.
     */
    protected Log_Dev.LogStack popupInfos;
    /**
     * Created once per activity by initInputPrice; later calls only reset it.
     */
    private InputPriceTextWatcher inputPriceTextWatcher;

    protected AbstractPayViewHolder frameViewHolder;
    protected CONTENT_VIEW_HOLDER contentViewHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Built before super.onCreate so the log stack exists for anything that runs during the
        // parent's creation.
        popupInfos = new Log_Dev.LogStack(Log_Dev.popup, getClass(), "Infos");
        super.onCreate(savedInstanceState);
        document = DocHolder.getInstance().getCurrentDoc();
        // Without a current document nothing can be paid, so the activity closes before any layout
        // is set.
        if(document == null){
            popupInfos.add("onCreate", "Document null");
            popupInfos.send();
            finish();
            return;
        }
        popupInfos.add("onCreate", "Document : "+document.getKeyValue());
        // The frame holder must be chosen before setContentView because it supplies the layout
        // resource.
        frameViewHolder = CommonsCore.isTabMode() ? new TabletAbstractPayViewHolder() : new PhoneAbstractPayViewHolder();
        setContentView(frameViewHolder.getLayoutResId());

        if(isLarge()){
            ViewGroup view = findViewById(R.id.layout_content);
            if(view != null){
                // 730 dp converted to pixels for this screen's density; applied only when a
                // subclass returns true from isLarge.
                int width = DisplayUtils.convertDpToPixelInt(730, this);
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                if(lp != null){
                    lp.width = width;
                }
            }
        }

        // Must follow setContentView, since init looks up the frame's views in the layout just
        // set.
        frameViewHolder.init();

        initTitle();

        launchAmApplication();
	}

    protected void launchAmApplication() {
        // Amount due captured before the advantage check, so a change made by the check can be
        // detected in onDone.
        BigDecimal oldAmtVente = document.getReglements().getToPayValue();
        Log_Dev.am.i(getClass(), "launchAmApplication", "checkPaymentTypeEffets");
        AnimationMarketingVenteEffect.checkPaymentTypeEffets(this, reglementMode.getKeyValue(), new AMApplicationListener(6L) {
            @Override
            public void onDone(AMApplicationResult amApplicationResult) {
                Log_Dev.am.i(getClass(), "launchAmApplication", "checkPaymentTypeEffets.onDone");

                // toPayAmt is updated whenever an advantage was applied, but the message only
                // shows if the amount due actually changed.
                if (amApplicationResult.advantageApplied) {
                    BigDecimal newAmtVente = document.getReglements().getToPayValue();
                    if(!oldAmtVente.equals(newAmtVente)) {
                        new MessagePopupNice(getResources().getString(R.string.avantage_applique), "").show(PopupAbstractPayActivity.this);
                    }
                    toPayAmt = newAmtVente;
                }
                // Runs whether or not an advantage applied, so the popup content is only built
                // after the check calls back.
                initPopup();
            }
        });
    }

    protected void initPopup() {
        try {
            // The content layout is inflated before the holder's init, so the holder can find its
            // views inside it.
            contentViewHolder = initContentViewHolder();
            if(contentViewHolder != null){
                initContent(contentViewHolder.getLayoutResId());
                contentViewHolder.init();
            }
            // Subclass hooks run in this order: extras, content setup, filling, then listeners; a
            // PayException from filling skips the rest and closes the popup.
            handleExtras();
            initContent();
            fillContent();
            initListeners();

            // Payment types flagged horsCaisse show a regulatory alert, but only when that alert
            // text is not blank.
            if(reglementMode.getReglementTypes().horsCaisse){
                String msg = ReglementationFR.getAlertDemat(this);
                if(StringUtils.isNotBlank(msg)){
                    setAlertMsg(msg);
                }
            }
            popupInfos.send();

            // In SCO mode the payment is validated immediately, without waiting for a click.
            if(ApplicationTemplate.isSCO()){
                validate();
            }

        } catch (PayException e) {
            e.printStackTrace();
            close();
        }
    }


    /*************************************************
     *                                               *
     *                   INITS                       *
     *                                               *
     ************************************************/
    protected boolean isLarge() {
        return false;
    }

	protected void initTitle(){
        frameViewHolder.title.setText(reglementMode.getLibelle());
    }

    /**
     * Clears the container first, so calling this again replaces the previous content instead of
     * stacking it; inflating with attachToRoot false and then adding keeps the container's layout
     * params.
     */
    protected void initContent(int layoutId){
        initTitle();
        viewContainer = findViewById(R.id.layout_content);
        viewContainer.removeAllViews();
        LayoutInflater layoutInflater = getLayoutInflater();
        viewContenu = layoutInflater.inflate(layoutId, viewContainer, false);
        viewContainer.addView(viewContenu);
    }

    protected void fillContent() throws PayException{
        if(contentViewHolder != null) contentViewHolder.fillContent() ;
    }

    /*************************************************
     * initListeners
     ************************************************/
    protected void initListeners() {
        // Both listeners log the click with the payment mode's label through
        // PerformedClickListener.
        frameViewHolder.valider.setOnClickListener(new PerformedClickListener(Log_User.Element.POPUP_PAYMENT_VALIDER, reglementMode.getLibelle()) {
            @Override
            public void performClick(View v) {
                validate();
            }
        });
        frameViewHolder.cross.setOnClickListener(new PerformedClickListener(Log_User.Element.POPUP_PAYMENT_CROSS, reglementMode.getLibelle()) {
            @Override
            public void performClick(View v) {
                close();
            }
        });
    }

    /*************************************************
     * Validation
     ************************************************/
    protected void validate() {
        lockValidate();
    }

    /**
     * The listener is removed as well as hiding and disabling the button, so no queued click can
     * trigger a second validation.
     */
    protected void lockValidate() {
        Log_Dev.general.i(getClass(), "mytest", "lockvalidate");
        frameViewHolder.valider.setVisibility(View.GONE);
        frameViewHolder.valider.setAlpha(0.5f);
        frameViewHolder.valider.setOnClickListener(null);
        frameViewHolder.valider.setClickable(false);
        frameViewHolder.valider.setEnabled(false);
    }

    /**
     * The listener is reinstalled because lockValidate cleared it.
     */
    protected void unlockValidate() {
        frameViewHolder.valider.setVisibility(View.VISIBLE);
        frameViewHolder.valider.setAlpha(1f);
        frameViewHolder.valider.setOnClickListener(new PerformedClickListener(Log_User.Element.POPUP_PAYMENT_VALIDER, reglementMode.getLibelle()) {
            @Override
            public void performClick(View v) {
                validate();
            }
        });
        frameViewHolder.valider.setClickable(true);
        frameViewHolder.valider.setEnabled(true);
    }

	/*************************************************
     * Accesseurs graphiques
     ************************************************/
	protected void setAlertMsg(String message) {
	    frameViewHolder.msgAlert.setVisibility(View.VISIBLE);
        frameViewHolder.msgAlert.setText(message);
    }

    /**
     * Posted to the UI thread so it can be called from background callbacks.
     */
    protected void loading(final boolean value){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.loading).setVisibility(value ? View.VISIBLE : View.GONE);
            }
        });
    }

	protected void setSubTitle(String toDisplay) {
        frameViewHolder.subtitle.setText(toDisplay);
    }

    protected void setHeaderLibelle(String libelle){
        frameViewHolder.headerAction.setText(libelle);
    }

    protected void setHeaderAction(String libelle, View.OnClickListener onClicker){
        frameViewHolder.headerAction.setText(libelle);
        frameViewHolder.headerAction.setOnClickListener(onClicker);
    }

    protected void updateHeaderActionLib(String libelle){
        frameViewHolder.headerAction.setText(libelle);
    }

    protected View getHeaderActionView(){
        return  frameViewHolder.headerAction;
    }

    protected void setValidateText(String libelle){
        frameViewHolder.txtValider.setText(libelle);
    }

    protected void showValidateButton(boolean show){
        frameViewHolder.valider.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    protected void showCloseButton(boolean show){
        frameViewHolder.cross.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Trims the text and posts it to the UI thread, so it can be called from any thread.
     */
    protected void setTitle(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                frameViewHolder.title.setText(msg.trim());
            }
        });
    }

    protected void setValidateAppiumId(Appium.AppiumId appiumId) {
        Appium.setId(frameViewHolder.valider, appiumId);
    }

    /**
     * The watcher is attached only on the first call; later calls just clear its inited flag so
     * the same listener is not added twice.
     */
    protected void initInputPrice(PriceEditText inputPrice){
        if(inputPriceTextWatcher != null){
            inputPriceTextWatcher.reset();
            return;//Si le textWatcher a déjà été initialisé, le reset plutôt que le recréer.
        }
        inputPrice.setClearedOnFocus();
        inputPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        inputPriceTextWatcher = getInputPriceTextWatcher(inputPrice);
        if(inputPriceTextWatcher != null) {
            inputPrice.addTextChangedListener(inputPriceTextWatcher);
        }
    }

    protected InputPriceTextWatcher getInputPriceTextWatcher(PriceEditText inputPrice) {
        return new InputPriceTextWatcher(inputPrice);
    }

    protected void updateInputPrice(PriceEditText inputPrice, BigDecimal montant){
        // Formats with the terminal's current currency.
        updateInputPrice(inputPrice, montant, DeviseHolder.getInstance().getCurrentTerminalDevise());
    }

	protected void updateInputPrice(PriceEditText inputPrice, BigDecimal montant, LMBDevise devise){
        Log_Dev.reglement.i(getClass(), "updateInputPrice", "Maj du montant "+montant);
        initInputPrice(inputPrice);
        // The maximum is taken as an absolute value, so a negative maximum caps refunds and sales
        // alike.
        BigDecimal montantMax = getMontantMaxFromReglementMode();
        if(montantMax != null) montantMax = montantMax.abs();
        // A zero maximum caps nothing unless isMontantMaxZeroChecked returns true. Example: max
        // 50, amount -80 gives abs 80 > 50, amount negative, so -50 is shown; amount 30 is shown
        // unchanged.
        if (montantMax != null
                && montant != null
                && (isMontantMaxZeroChecked() || montantMax.compareTo(BigDecimal.ZERO) != 0)
                && montant.abs().compareTo(montantMax) > 0) {
            BigDecimal montantUtilise;
            if(montant.compareTo(BigDecimal.ZERO)>0){
                montantUtilise = montantMax;
            }
            else{
                montantUtilise = montantMax.negate();
            }
        	Log_Dev.reglement.i(this.getClass(), "updateInputPrice", "Montant MAX utilisé " + montantUtilise);
            inputPrice.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(montantUtilise, devise));
        }
        else{
            inputPrice.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(montant, devise));
        }
        // The lock icon appears only when the access right limiting the maximum is on and the
        // displayed price exceeds the absolute maximum.
        frameViewHolder.cadenasValider.setVisibility(ActionAccess.getInstance().limiterMontantMaxReglement() && montantMax != null && montantMax.compareTo(inputPrice.getPrice()) < 0 ? View.VISIBLE : View.GONE);
	}

    /**
     * Subclasses may override this to cap against another amount; a null result disables the cap
     * and the lock icon.
     */
    protected BigDecimal getMontantMaxFromReglementMode() {
        return reglementMode.getMontantMaxForCurrentVente();
    }

    /**
     * Returning true makes a zero maximum cap every non-zero amount down to zero.
     */
    protected boolean isMontantMaxZeroChecked(){
        return false;
    }

    /*************************************************
     * Méthodes à redéfinir
     ************************************************/
    protected void handleExtras() {}

    protected void initContent() {}

    /**
     * Returning null keeps the frame's content area as is and skips fillContent on the holder.
     */
    protected CONTENT_VIEW_HOLDER initContentViewHolder(){
        return null;
    }

    /**
     * On each text change, recomputes the lock icon from the current price and the mode's maximum;
     * unlike updateInputPrice, the maximum is not made absolute here.
     */
    protected class InputPriceTextWatcher implements SimpleTextWatcher{
        protected PriceEditText inputPrice;
        protected boolean inited = false;

        protected InputPriceTextWatcher(PriceEditText inputPrice){
            this.inputPrice = inputPrice;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Set by the first change after creation or reset; subclasses can read it to treat
            // that first change differently.
            if(!inited){
                inited = true;
            }
            BigDecimal montantMax = getMontantMaxFromReglementMode();
            frameViewHolder.cadenasValider.setVisibility(ActionAccess.getInstance().limiterMontantMaxReglement() && montantMax != null && montantMax.compareTo(inputPrice.getPrice()) < 0 ? View.VISIBLE : View.GONE);
        }

        public void reset() {
            inited = false;
        }
    }

    /**
     * Holds the frame views shared by every payment popup; each subclass only maps them to
     * resource ids, and init must run after setContentView.
     */
    public abstract class AbstractPayViewHolder {
        public TextView title;
        public TextView subtitle;
        public TextView headerAction;
        public TextView msgAlert;
        public View cadenasValider;
        public TextView txtValider;
        public View cross;
        public View valider;
        public LinearLayout container;

        void init(){
            title = findViewById(getTitleResId());
            subtitle = findViewById(getSubTitleResId());
            headerAction = findViewById(getHeaderActionResId());
            cross = findViewById(getCrossResId());
            msgAlert = findViewById(getMsgAlertResId());
            valider = findViewById(getValiderResId());
            txtValider = findViewById(getTxtValiderResId());
            cadenasValider = findViewById(getCadenasResId());
            container = findViewById(getContainerResId());
        }

        protected abstract int getLayoutResId();
        protected abstract int getTitleResId();
        protected abstract int getSubTitleResId();
        protected abstract int getHeaderActionResId();
        protected abstract int getCrossResId();
        protected abstract int getMsgAlertResId();
        protected abstract int getValiderResId();
        protected abstract int getTxtValiderResId();
        protected abstract int getCadenasResId();
        protected abstract int getContainerResId();
    }

    /**
     * Phone frame; uses the same view ids as the tablet frame and differs only in layout.
     */
    class PhoneAbstractPayViewHolder extends AbstractPayViewHolder {
        @Override
        protected int getLayoutResId() {
            return  R.layout.p_popup_abstract_pay;
        }

        @Override
        protected int getTitleResId() {
            return R.id.popup_pay_title;
        }

        @Override
        protected int getSubTitleResId() {
            return R.id.popup_pay_sub_title;
        }

        @Override
        protected int getHeaderActionResId() {
            return R.id.popup_pay_action;
        }

        @Override
        protected int getCrossResId() {
            return R.id.popup_pay_cross;
        }

        @Override
        protected int getMsgAlertResId() {
            return R.id.alert_reglementation;
        }

        @Override
        protected int getValiderResId() {
            return R.id.popup_pay_valider;
        }

        @Override
        protected int getTxtValiderResId() {
            return R.id.txt_valider;
        }

        @Override
        protected int getCadenasResId() {
            return R.id.img_lock;
        }

        @Override
        protected int getContainerResId() {
            return R.id.layout_content;
        }
    }

    class TabletAbstractPayViewHolder extends AbstractPayViewHolder {
        @Override
        protected int getLayoutResId() {
            // Tablet frame picks the SCO layout when the template is SCO.
            return ApplicationTemplate.isSCO() ? R.layout.popup_abstract_pay_sco : R.layout.popup_abstract_pay;
        }

        @Override
        protected int getTitleResId() {
            return R.id.popup_pay_title;
        }

        @Override
        protected int getSubTitleResId() {
            return R.id.popup_pay_sub_title;
        }

        @Override
        protected int getHeaderActionResId() {
            return R.id.popup_pay_action;
        }

        @Override
        protected int getCrossResId() {
            return R.id.popup_pay_cross;
        }

        @Override
        protected int getMsgAlertResId() {
            return R.id.alert_reglementation;
        }

        @Override
        protected int getValiderResId() {
            return R.id.popup_pay_valider;
        }

        @Override
        protected int getTxtValiderResId() {
            return R.id.txt_valider;
        }

        @Override
        protected int getCadenasResId() {
            return R.id.img_lock;
        }

        @Override
        protected int getContainerResId() {
            return R.id.layout_content;
        }
    }

    /**
     * Receives the result of the follow-up steps after validation and decides whether the popup
     * closes, adds a payment, or becomes usable again.
     */
    protected CompleteNeedingAfterReglementProcess.OnCompleteNeedingListener onCompleteNeedingListener = new CompleteNeedingAfterReglementProcess.OnCompleteNeedingListener() {
        @Override
        public void onFinishWithNothingToAdd() {
            // Closes only when a content holder exists and does not handle the unadded payment
            // itself; with no content holder the popup stays open.
            if(contentViewHolder != null && !contentViewHolder.onReglementNotAdded()) {
                close();
            }
        }

        @Override
        public void onFinishWithReglementToAdd() {
            // Adding the payment is left entirely to the content holder; without one this does
            // nothing.
            if(contentViewHolder != null){
                contentViewHolder.onFinishWithReglementToAdd();
            }
        }

        @Override
        public void onNotFinished() {
            unlockValidate();//Pour débloquer le bouton après une validation
            // unlockValidate already shows the button; this also goes through the overridable
            // visibility setter.
            showValidateButton(true);
        }

        @Override
        public void onAddReglementIdentity(ReglementIdentity identity) {
            // Stores the identity in the inherited field for later use by the popup.
            reglementIdentity = identity;
        }
    };

    /**
     * Checked exception raised while filling content; initPopup catches it and closes the popup.
     */
    public static class PayException extends Exception {
    }
}
