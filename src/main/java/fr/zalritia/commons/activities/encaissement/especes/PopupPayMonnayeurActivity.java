/*
 * Runs a payment through a MonnayeurOperation inside the shared payment popup and mirrors its
 * progress on screen. initContent reads the amount still to pay and the current currency, and
 * fillContent starts the operation. The operation then reports back through operationListener,
 * whose callbacks drive the loader, the button states, the received and remaining amounts and the
 * errors shown by PayMonnayeurViewHolder. Validate and cancel are forwarded to the operation, and
 * the popup ends either with the reglements it produced or with no payment added. Each retry
 * replaces the operation field, and afterFinish calls finish on the latest one.
 */
package fr.zalritia.commons.activities.encaissement.especes;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.encaissement.paymentPopup.PaymentContentViewHolder;
import fr.zalritia.commons.activities.encaissement.paymentPopup.PopupAbstractPayActivity;
import fr.zalritia.commons.graphics.typeface.TypefaceTextView;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.List;

public class PopupPayMonnayeurActivity extends PopupAbstractPayActivity {

    /**
     * Amount still to pay, read from the document in initContent; it starts at zero so it is never
     * null before that.
     */
    private BigDecimal montantARegler = BigDecimal.ZERO;
    /**
     * Currency of the operation, taken from DeviseHolder in initContent; used for the symbols and
     * conversions shown.
     */
    private LMBDevise devise;
    /**
     * Root of the popup content, kept invisible from onCreate until the operation reports a
     * connection.
     */
    private View fullContent;

    private PayMonnayeurViewHolder holder;
    /**
     * The running operation; each startOperation call replaces it, so a retry drops the reference
     * to the previous one.
     */
    private MonnayeurOperation operation;

    private Button buttonCancel;

    /**
     * Receives each event of the operation and turns it into screen state or into the way the
     * popup ends.
     */
    private MonnayeurOperation.PaymentListener operationListener = new MonnayeurOperation.PaymentListener() {
        @Override
        public void onConnected() {
            if (fullContent != null) {
                // Posted with runOnUiThread so the visibility change runs on the main thread,
                // whatever thread reports the connection.
                runOnUiThread(() -> fullContent.setVisibility(View.VISIBLE));
            }
        }

        @Override
        public void onOperationStarted() {
            // Removes the spinner but leaves both buttons disabled; later enableActions or
            // onIncompletChange calls turn them back on.
            hideLoader();
            // The field is reset to montantARegler, the amount the operation was started with, so
            // the remaining amount shown matches what is charged.
            holder.edtARegler.setText(LMBPriceDisplay.getDisplayablePrice(montantARegler));
            // Zero received so far, so the remaining amount starts at the full amount to pay.
            holder.refreshDisplayedAmt(BigDecimal.ZERO);
            // Cancel gets its action only here, once there is a started operation to cancel.
            buttonCancel.setOnClickListener(cancelPaymentListener);
        }

        @Override
        public void onFailedToConnect() {
            hideLoader();
            // Asks whether to retry the connection or switch to manual mode.
            YesNoPopupNice confirmPopupNice = new YesNoPopupNice(getString(R.string.monnayeur_non_connecte_question), getString(R.string.monnayeur_non_connecte));
            confirmPopupNice.setYesButtonText(getString(R.string.retry));
            confirmPopupNice.setNoButtonText(getString(R.string.ticket_mode_manuel));

            confirmPopupNice.setOnValidateListener(reponse -> {
                if (reponse) {
                    confirmPopupNice.dismiss();
                    // Builds a fresh operation with the same amount, currency and payment mode.
                    startOperation();
                } else {
                    Log_Dev.reglement.i(getClass(), "finishWithStartNewPayment", reglementMode.getLibelle());
                    // The payment mode goes back to the caller through the launch intent and a
                    // dedicated result code, so the caller can carry on in manual mode.
                    Intent intent = getIntent();
                    intent.putExtra("id_reglement_mode", reglementMode.getKeyValue());
                    setResult(RESULT_CODE_START_ESPECES_NO_MONNAYEUR, intent);

                    finishNoPaymentAdded();
                }
            });

            // The popup stays open on validate; choosing retry closes it itself before starting
            // again, and only the cross below finishes the activity.
            confirmPopupNice.setDismissOnValidate(false);

            confirmPopupNice.setOnCloseListener(() -> {
                // Closing with the cross ends the popup without adding a payment.
                finishNoPaymentAdded();
            });

            confirmPopupNice.show(getActivity());
        }

        @Override
        public void updateReceiveAmt(BigDecimal montantAjoute) {
            // refreshDisplayedAmt treats this value as the whole amount received and subtracts it
            // from the full amount to pay.
            holder.refreshDisplayedAmt(montantAjoute);
        }

        @Override
        public void enableActions(boolean enable, String message) {
            // Buttons follow the flag, and the progress spinner shows exactly while actions are
            // disabled, beside the operation's message.
            setEnable(enable);
            holder.displayInfos(!enable, message);
        }

        @Override
        public void onIncompletChange() {
            // Buttons come back so the user can validate again or cancel, with the shortage shown
            // as an error.
            setEnable(true);
            holder.showErrorMessage("Monnaie insuffisante pour finaliser l\'opération");
        }

        @Override
        public void displayGIF(String gifUrl) {
            holder.showErrorGif(gifUrl);
        }

        @Override
        public void finishWithReglementsToAdd(List<Reglement> reglements) {
            // Ends the popup with the reglements produced by the operation.
            finishWithListPaymentAdded(reglements);
        }

        @Override
        public void closeOperation() {
            close();
        }
    };
    /**
     * Logs the click under its own element, disables the buttons and asks the operation to cancel;
     * the outcome arrives later through the listener.
     */
    private final PerformedClickListener cancelPaymentListener = new PerformedClickListener(Log_User.Element.ENCAISSEMENT_MONNAYEUR_ANNULER) {
        @Override
        public void performClick(View v) {
            showLoader();
            operation.cancelOperation();
        }
    };

    @Override
    protected PaymentContentViewHolder initContentViewHolder() {
        // Supplies the view holder the base class builds; initContent casts it back to
        // PayMonnayeurViewHolder.
        return new PayMonnayeurViewHolder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fullContent = findViewById(R.id.popup_pay_full_content);
        if (fullContent != null) {
            // INVISIBLE rather than GONE, so the layout keeps its size while waiting for the
            // connection.
            fullContent.setVisibility(View.INVISIBLE);
        }

        // Lifts every StrictMode check for the main thread from here on, so disk or network calls
        // made on it are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    @Override
    protected void afterFinish() {
        // Null when the popup finishes before fillContent has started an operation.
        if (operation != null)
            operation.finish();
    }


    @Override
    protected void initContent() {
        // Read before any operation is built, since startOperation passes this value in.
        montantARegler = document.getReglements().getToPayValue();
        devise = DeviseHolder.getInstance().getCurrentDevise();

        // Hidden for this popup; leaving goes through the cancel button or the operation's
        // callbacks.
        frameViewHolder.cross.setVisibility(View.GONE);
        buttonCancel = findViewById(R.id.annuler);

        holder = (PayMonnayeurViewHolder) contentViewHolder;
        // Buttons stay disabled and the spinner shows until the operation reports that it has
        // started or failed.
        showLoader();
    }

    @Override
    protected void fillContent() throws PayException {
        super.fillContent();

        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(0.1f);
        shape.setColor(getResources().getColor(R.color.green));

        // Zero width with weight 2 gives the button a share of the row's free width in proportion
        // to the other weights.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f);
        buttonCancel.setLayoutParams(lp);
        buttonCancel.setVisibility(View.VISIBLE);
        buttonCancel.setText(R.string.cancel);

        // Started last, once the cancel button is set up.
        startOperation();
    }

    private void startOperation() {
        // Each call builds a new Payment, so a retry never reuses the one that failed to connect.
        operation = new MonnayeurOperation.Payment(montantARegler, devise, reglementMode, operationListener);
        operation.startOperation(this);
    }

    @Override
    protected void validate() {
        Log_User.logClick(Log_User.Element.ENCAISSEMENT_MONNAYEUR_VALIDER);
        showLoader();
        // The answer arrives later through operationListener, not from this call.
        operation.validateOperation();
    }

    /**
     * Disabled buttons are also dimmed to 45% opacity.
     */
    private void setEnable(boolean enable) {
        buttonCancel.setEnabled(enable);
        buttonCancel.setAlpha(enable ? 1f : 0.45f);

        frameViewHolder.valider.setEnabled(enable);
        frameViewHolder.valider.setAlpha(enable ? 1f : 0.45f);
    }

    private void showLoader() {
        setEnable(false);
        holder.showLoader();
    }

    private void hideLoader() {
        setEnable(false);
        holder.hideLoader();
    }

    @Override
    protected boolean executeOnBackPressed() {
        return true;
    }

    /**
     * Holds the amount views, the loader and the info and error areas; it reads the activity's
     * amount and currency fields directly.
     */
    public class PayMonnayeurViewHolder extends PaymentContentViewHolder {

        private FrameLayout loading;
        private TextView communicationInfos;
        private View communicationLoader;
        private LinearLayout containerError;
        private ImageView gifView;
        private TypefaceTextView errorMessage;

        //Montant text
        private TextView edtARegler;
        private TypefaceTextView txtDeviseConversionARegler;
        private TypefaceTextView txtDeviseARegler;

        //Montant ajouté
        private ConstraintLayout containerMontantAjoute;
        private TypefaceTextView txtMontantAjoute;
        private TypefaceTextView txtDeviseConversionMontantAjoute;
        private TypefaceTextView txtDeviseMontantAjoute;

        //montant restant
        private TextView libMontantRestant;
        private ConstraintLayout containerMontantRestant;
        private TypefaceTextView txtMontantRestant;

        @Override
        protected int getLayoutResId() {
            // Picks one of two layouts depending on CommonsCore.isTabMode(); both must define
            // every id looked up in init.
            return CommonsCore.isTabMode() ? R.layout.contenu_reglement_monnayeur : R.layout.p_contenu_reglement_monnayeur;
        }

        @Override
        protected void init() {
            edtARegler = findViewById(R.id.edt_a_regler);
            txtDeviseConversionARegler = findViewById(R.id.txt_devise_conversion_a_regler);
            txtDeviseARegler = findViewById(R.id.txt_devise_a_regler);

            containerMontantAjoute = findViewById(R.id.container_montant_ajoute);
            txtMontantAjoute = findViewById(R.id.txt_montant_ajoute);
            txtDeviseConversionMontantAjoute = findViewById(R.id.txt_devise_conversion_montant_ajoute);
            txtDeviseMontantAjoute = findViewById(R.id.txt_devise_montant_ajoute);

            libMontantRestant = findViewById(R.id.txt_label_montant_restant);
            containerMontantRestant = findViewById(R.id.container_montant_restant);
            txtMontantRestant = findViewById(R.id.txt_montant_restant);

            loading = findViewById(R.id.loadingMonnayeur);

            containerError = findViewById(R.id.container_error);
            gifView = findViewById(R.id.error_gif);
            errorMessage = findViewById(R.id.error_message);

            communicationInfos = findViewById(R.id.details_infos);
            communicationLoader = findViewById(R.id.details_progress);
        }

        @Override
        protected void onFinishWithReglementToAdd() {
            //not used
        }

        @Override
        protected void fillContent() {
            containerError.setVisibility(View.GONE);

            initEditText();
            refreshMontants();
        }

        /**
         * Clears any error first, then shows the spinner only while an operation step is in
         * progress.
         */
        public void displayInfos(boolean operationInProgress, String infos) {
            hideError();
            communicationLoader.setVisibility(operationInProgress ? View.VISIBLE : View.GONE);
            communicationInfos.setText(infos);
        }

        public void showErrorMessage(String errorMessage) {
            communicationLoader.setVisibility(View.GONE);
            communicationInfos.setText("");
            containerError.setVisibility(View.VISIBLE);
            // holder.errorMessage is the view field; the plain name here is the String parameter
            // that shadows it.
            holder.errorMessage.setText(errorMessage);
        }

        private void initEditText() {
            edtARegler.setEnabled(true);

            // Enabled but not focusable, so a tap reaches the click listener instead of opening
            // the keyboard.
            edtARegler.setFocusable(false);
            edtARegler.setFocusableInTouchMode(false);

            edtARegler.setOnClickListener(v -> onClickEditText());
        }

        private void refreshMontants() {
            edtARegler.setText(LMBPriceDisplay.getDisplayablePrice(montantARegler));
            txtDeviseARegler.setText(devise.getSymbole());

            txtDeviseConversionARegler.setText(getStringConversion(montantARegler));
            // The conversion line appears only when the operation currency is not the one
            // DeviseHolder reports as current.
            txtDeviseConversionARegler.setVisibility(devise.getKeyValue() != DeviseHolder.getCurrentId() ? View.VISIBLE : View.GONE);

            txtDeviseMontantAjoute.setText(devise.getSymbole());
            txtDeviseConversionMontantAjoute.setVisibility(devise.getKeyValue() == DeviseHolder.getCurrentId() ? View.GONE : View.VISIBLE);
        }

        private void onClickEditText() {
            edtARegler.setFocusable(true);
            edtARegler.setFocusableInTouchMode(true);

            // Cleared so the user types a new amount from scratch.
            edtARegler.setText("");
            edtARegler.requestFocus();
            edtARegler.setOnEditorActionListener((v, actionId, event) -> {
                // On enter, the typed text is logged, the keyboard is hidden and the field is
                // locked again; returning false leaves the action to the default handling too.
                if (KeyboardUtils.pressedEnter(actionId, event)) {
                    Log_User.logSaisie(Log_User.Element.ENCAISSEMENT_MONNAYEUR_MONTANT_PAIEMENT, edtARegler.getText().toString());
                    KeyboardUtils.hideKeyboard(getActivity(), edtARegler);
                    edtARegler.setFocusable(false);
                    edtARegler.setFocusableInTouchMode(false);
                }
                return false;
            });

            KeyboardUtils.showKeyboard(getActivity(), edtARegler);
        }

        private String getStringConversion(BigDecimal montantARegler) {
            // Prefixes "Soit " to the amount converted from the operation currency into the
            // current one.
            return "Soit " + LMBPriceDisplay.getDisplayablePrice(LMBDevise.Convertir(montantARegler,
                            devise, DeviseHolder.getInstance().getCurrentDevise())
                    , true);
        }

        /**
         * The remainder is the full amount to pay, converted with LMBDevise.Convertir, minus the
         * received amount. For example, 20 to pay and 25 received gives -5, so the label switches
         * to the give-back text and 5 is shown.
         */
        private void refreshDisplayedAmt(BigDecimal montantAjoute) {
            // affichage en temps réel du montant ajouté.
            txtMontantAjoute.setText(LMBPriceDisplay.getDisplayablePrice(montantAjoute));


            //calcul dans la devise de base
            BigDecimal restant = LMBDevise.Convertir(montantARegler, devise).subtract(montantAjoute);

            //si le montant ajouté dépasse le montant réglé
            if (restant.compareTo(BigDecimal.ZERO) < 0) {
                libMontantRestant.setText(getString(R.string.string_to_give_back));
            }

            // On affiche toujours un montant restant positif
            txtMontantRestant.setText(LMBPriceDisplay.getDisplayablePrice(restant.abs()));
        }

        public void showErrorGif(String gifUrl) {
            containerError.setVisibility(View.VISIBLE);
            gifView.setVisibility(View.VISIBLE);
            // Glide is bound to the activity, so the load is dropped when the activity is
            // destroyed; the GIF plays in gifView inside the error container.
            Glide.with(PopupPayMonnayeurActivity.this).asGif().load(gifUrl).into(gifView);
        }

        public void hideError() {
            containerError.setVisibility(View.GONE);
        }

        public void showLoader() {
            loading.setVisibility(View.VISIBLE);
        }

        public void hideLoader() {
            loading.setVisibility(View.GONE);
        }
    }
}
