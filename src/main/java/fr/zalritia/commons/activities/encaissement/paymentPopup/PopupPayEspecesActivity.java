/*
 * Drives the cash step of a payment popup, either taking cash from the customer or handing cash
 * back, depending on whether the payment mode is incoming. initContent reads the terminal currency
 * and the document's amount due, then seeds montantPercu, capping it at the mode's maximum when
 * the limit applies. The chosen view holder edits the shared fields devise, remboursementDevise
 * and montantPercu through suggestions, typed input and currency menus. validate first has the
 * holder re-read its input, then hands the amount, converted into the current currency, to
 * CheckBeforeAdding. The holder's onFinishWithReglementToAdd builds the ReglementEspeces passed to
 * finishWithPaymentAdded, and onReglementNotAdded resets the amount.
 */
package fr.zalritia.commons.activities.encaissement.paymentPopup;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.encaissement.paymentPopup.components.DeviseContent;
import fr.zalritia.commons.activities.encaissement.paymentPopup.components.EspecesLayout;
import fr.zalritia.commons.graphics.componants.CustomCheckbox;
import fr.zalritia.commons.process.reglement.CheckBeforeAdding;
import fr.zalritia.commons.ui.LMOnClickListener;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.ActionAccess;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.compta.Maths;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.model.payment.reglements.ReglementEspeces;
import fr.zalritia.core.utils.DisplayUtils;

import java.math.BigDecimal;
import java.util.List;

public class PopupPayEspecesActivity extends PopupAbstractPayActivity {


    /**
     * Set only when the incoming holder is built, so it stays null in change-giving mode.
     */
    private PayEspecesViewHolder content;
    /**
     * Currency the received amount is typed in; montantPercu is always expressed in it, so
     * switching currency converts montantPercu first.
     */
    private LMBDevise devise;
    /**
     * Currency in which any overpayment is handed back; starts equal to devise and is then
     * realigned by onSelectedDevise or the second currency menu.
     */
    private LMBDevise remboursementDevise;

    /**
     * Amount due, read from the document in initContent; never edited by the holders.
     */
    protected BigDecimal montant = BigDecimal.ZERO;

    /**
     * Amount received, in devise; the change-giving holder stores it as a negative value.
     */
    protected BigDecimal montantPercu = BigDecimal.ZERO;

    @Override
    protected PaymentContentViewHolder initContentViewHolder() {
        // Incoming modes get the receive-cash screen with suggestions and overpayment; other modes
        // get the change-giving screen.
        return reglementMode.isEntrant() ? getPayEspecesViewHolder() : getRenduMonnaieViewHolder();
    }

    private PayEspecesViewHolder getPayEspecesViewHolder(){
        // The phone holder extends the tablet one and only swaps the layout, so both need the same
        // view ids.
        content = CommonsCore.isTabMode() ?  new TabletPayEspecesViewHolder() : new PhonePayEspecesViewHolder();
        return content;
    }

    private PayRenduMonnaieViewHolder getRenduMonnaieViewHolder(){
        return CommonsCore.isTabMode() ?  new TabletPayRenduMonnaieViewHolder() : new PhonePayRenduMonnaieViewHolder();
    }

    @Override
    protected void initContent() {
        this.devise = DeviseHolder.getInstance().getCurrentTerminalDevise();
        this.remboursementDevise = this.devise;
        this.popupInfos.add("initContent", "Devise : " + this.devise.getLib(this));

        this.montant = this.document.getToPayValue();
        this.popupInfos.add("initContent", "Montant : " + this.montant.toPlainString());

        // Must run after montant is set above, because the initial received amount is derived from
        // it.
        this.setInitialMontantPercu();
    }

    /**
     * Starts from the amount due, made displayable by convertAmtForShowing. If the mode has a
     * maximum, the absolute amount due exceeds it, and the refund or payment limit (chosen by
     * document type) is active, the maximum is used instead. Example: due 150, maximum 100, limit
     * on gives montantPercu 100; limit off gives the displayable 150.
     */
    private void setInitialMontantPercu(){
        BigDecimal montantMaxForCurrentVente = this.reglementMode.getMontantMaxForCurrentVente();
        if(montantMaxForCurrentVente != null){
            this.popupInfos.add("setInitialMontantPercu", "montantMax : " + montantMaxForCurrentVente.toPlainString());

            boolean isSuperieur = this.montant.abs().compareTo(montantMaxForCurrentVente) > 0;
            this.popupInfos.add("setInitialMontantPercu", "isSuperieur : " + isSuperieur);
            if(isSuperieur){

                boolean limiterMontantMax = this.document.isRefund() ? ActionAccess.getInstance().limiterMontantMaxRemboursement() : ActionAccess.getInstance().limiterMontantMaxReglement();
                // The bracketed flag in this log line is the inverse of the seller's override
                // permission; it is logged only and does not affect limiterMontantMax.
                this.popupInfos.add("setInitialMontantPercu", "limiterMontantMax : " + limiterMontantMax + " (" + Fonctionnalites.encaissement.paiementSecurite.get() + " - " +((document.isRefund() ? VendeurHolder.getCurrentVendeur().canAdminDepasserMontantMaxRemboursement() : VendeurHolder.getCurrentVendeur().canAdminDepasserMontantMaxReglement()) ? false : true) + ")");
                if(limiterMontantMax){
                    this.montantPercu = montantMaxForCurrentVente.abs();
                    this.popupInfos.add("setInitialMontantPercu", "montantPercu : " + this.montantPercu);
                    return;
                }
            }
        } else {
            this.popupInfos.add("setInitialMontantPercu", "montantMax null");
        }
        // Reached when there is no maximum, the amount is within it, or the limit is not enforced.
        this.montantPercu = DeviseHolder.convertAmtForShowing(this.montant);
        this.popupInfos.add("setInitialMontantPercu", "montantPercu : " + this.montantPercu);
    }

    @Override
    public void validate() {
        // onValidate runs before the check so text typed but not yet confirmed is parsed into
        // montantPercu; skipping it would check a stale amount.
        super.validate();
        KeyboardUtils.hideKeyboardAll(getActivity());

        this.contentViewHolder.onValidate();
        // The check works in the current currency, so the received amount is converted out of
        // devise here.
        CheckBeforeAdding.checkAddReglement(this, document, reglementMode, this.devise.convertir(montantPercu, DeviseHolder.getInstance().getCurrentDevise()), onCompleteNeedingListener);
    }

    /**
     * Returns null when the popup was opened for a non-incoming mode.
     */
    public PayEspecesViewHolder getContent() {
        return content;
    }



    /**
     * Affichage pour paiement en espèces
     */

    public abstract class PayEspecesViewHolder extends PaymentContentViewHolder{

        //region ref_views
        protected abstract int getSuggestionContainerResId();
        /**
         * Subclasses supply these view ids so the phone and tablet layouts share the same logic.
         */
        protected abstract int getEdtMontantResId();
        protected abstract int getTvMontantCurrencyResId();

        protected abstract int getLayoutTropPercuResId();
        protected abstract int getTvTropPercuResId();
        protected abstract int getChkTropPercuResId();
        protected abstract int getTvConvertedMontantResId();
        protected abstract int getTvConvertedTropPercuResId();
        protected abstract int getSelectDeviseChevronId();

        private LinearLayout suggestionsContainer;
        private EditText edtMontant;
        private View layoutTropPercu;
        private TextView tvTropPercu;
        private CustomCheckbox chkTropPercu;
        private TextView tvConvertedMontant;
        private TextView tvConvertedTropPercu;
        private ViewGroup deviseViewContainer;
        private ViewGroup deviseViewContainerTropPercu;
        //endregion

        //region vars
        private boolean confirmationRenduRapide;
        /**
         * Overpayment handling needs both permission for it and a configured return mode; when
         * false the return-currency menu, checkbox and overpayment record are skipped.
         */
        private boolean manageTropPercu;
        //endregion

        @Override
        protected abstract int getLayoutResId();

        @Override
        protected void init() {

            this.suggestionsContainer = findViewById(getSuggestionContainerResId());
            this.edtMontant = findViewById(getEdtMontantResId());

            this.layoutTropPercu = findViewById(getLayoutTropPercuResId());
            this.tvTropPercu = findViewById(getTvTropPercuResId());
            this.chkTropPercu = findViewById(getChkTropPercuResId());
            this.tvConvertedMontant = findViewById(getTvConvertedMontantResId());
            this.tvConvertedTropPercu = findViewById(getTvConvertedTropPercuResId());

            // remboursementMode must be read before manageTropPercu, which depends on it being
            // non-null.
            remboursementMode = reglementMode.getRenduRapideTropPercu();

            this.confirmationRenduRapide = reglementMode.getConfirmationRenduRapide();
            this.manageTropPercu = reglementMode.getAutoriserTropPercu() && remboursementMode != null;

            // These two containers use fixed ids rather than subclass getters, so every layout
            // must define them.
            this.deviseViewContainer = findViewById(R.id.layout_devise);
            this.deviseViewContainerTropPercu = findViewById(R.id.layout_devise_trop_percu);

            ((EspecesLayout)viewContenu).setOnBackPressed(PayEspecesViewHolder.this::onValidate);

        }

        @Override
        protected void fillContent() {
            // Kept because opening a currency menu replaces viewContenu with a list; both
            // selection callbacks put this view back.
            View viewMontant = viewContenu;
            setSubTitle(getString(R.string.amt_to_pay, LMBPriceDisplay.getDisplayablePrice(DeviseHolder.convertAmtForShowing(montant), true)));

            // Aligns the return currency with the received currency before refreshSelectedMontant
            // computes the overpayment in it.
            onSelectedDevise();
            initMontantTv();
            refreshSelectedMontant();

            refreshSuggestions();

            // Menu for the received currency. Picking one converts the amount, restores the amount
            // view and rebuilds everything via fillContent, which recreates both menus.
            DeviseContent deviseContent = new DeviseContent(getActivity(), deviseViewContainer, reglementMode, devise, new DeviseContent.DeviseViewHolder() {
                @Override
                public int getSelectDeviseChevron() {
                    return PayEspecesViewHolder.this.getSelectDeviseChevronId();
                }

                @Override
                public int getMontantDevise() {
                    return PayEspecesViewHolder.this.getTvMontantCurrencyResId();
                }
            }, new DeviseContent.OnDeviseSelectedListener() {
                @Override
                public void onOpenDeviseMenu() {
                    setSubTitle(getString(R.string.choix_devise));
                    lockValidate();
                    initContent(R.layout.basic_list_view);
                }

                @Override
                public void onDeviseSelected(LMBDevise selectedDevise) {
                    // Conversion must happen before devise is reassigned, since convertir uses the
                    // old currency as the source.
                    montantPercu = devise.convertir(montantPercu, selectedDevise);
                    devise = selectedDevise;
                    viewContenu = viewMontant;
                    viewContainer.removeAllViews();
                    viewContainer.addView(viewMontant);
                    onSelectedDevise();
                    unlockValidate();
                    fillContent();
                }
            });

            // Menu for the return currency. Picking one only changes remboursementDevise and
            // redraws amounts; montantPercu and devise stay as they are.
            DeviseContent remboursementDeviseContent = new DeviseContent(getActivity(), deviseViewContainerTropPercu, reglementMode, remboursementDevise,
                    new DeviseContent.DeviseViewHolder() {
                        @Override
                        public int getSelectDeviseChevron() {
                            return PayEspecesViewHolder.this.getSelectDeviseChevronId();
                        }

                        @Override
                        public int getMontantDevise() {
                            return PayEspecesViewHolder.this.getTvMontantCurrencyResId();
                        }
                    },
                    new DeviseContent.OnDeviseSelectedListener() {
                        @Override
                        public void onOpenDeviseMenu() {
                            setSubTitle(getString(R.string.choix_devise));
                            lockValidate();
                            initContent(R.layout.basic_list_view);
                        }

                        @Override
                        public void onDeviseSelected(LMBDevise selectedDevise) {
                            remboursementDevise = selectedDevise;
                            setSubTitle(getString(R.string.amt_to_pay, LMBPriceDisplay.getDisplayablePrice(DeviseHolder.convertAmtForShowing(montant), true)));
                            viewContenu = viewMontant;
                            viewContainer.removeAllViews();
                            viewContainer.addView(viewMontant);
                            unlockValidate();
                            refreshSelectedMontant();
                        }
                    });

            // Without overpayment handling the return-currency selector has no use, so it is
            // hidden.
            if(!manageTropPercu){
                this.deviseViewContainerTropPercu.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onFinishWithReglementToAdd() {
            // The payment records the amount both in the current currency and as typed in devise.
            BigDecimal montantConverti = devise.convertir(montantPercu, DeviseHolder.getInstance().getCurrentDevise());
            ReglementEspeces reglementEspeces = new ReglementEspeces(reglementMode, montantConverti, montantPercu, devise);

            // Overpayment is attached only when handled, ticked and strictly positive. Example: 20
            // due, 50 received in the same currency gives 30, converted into remboursementDevise
            // and stored as -30, plus its negated equivalent in the current currency.
            if(manageTropPercu && chkTropPercu.isChecked()){
                BigDecimal montantTropPercuDevise = getMontantTropPercuDevise();
                if(montantTropPercuDevise.compareTo(BigDecimal.ZERO) > 0){
                    BigDecimal montantTropPercu = LMBDevise.Convertir(montantTropPercuDevise, devise, remboursementDevise);
                    reglementEspeces.setTropPercu(montantTropPercu.negate(), LMBDevise.Convertir(montantTropPercu, remboursementDevise, LMBDevise.getCurrentDevise()).negate(),remboursementDevise, confirmationRenduRapide);
                }

            }
            finishWithPaymentAdded(reglementEspeces);
        }

        @Override
        protected boolean onReglementNotAdded() {
            // Puts the received amount back to its initial value, runs it through Convertir with
            // the selected devise, then re-enables validation and rebuilds the screen; returning
            // true reports the failure as handled here.
            setInitialMontantPercu();
            montantPercu = LMBDevise.Convertir(montantPercu, devise);
            unlockValidate();
            fillContent();
            return true;
        }

        /**
         * Converts the amount due from the current currency into devise and subtracts it from the
         * received amount; positive means surplus, negative means still owed. Example: due 20,
         * received 50, result 30.
         */
        private BigDecimal getMontantTropPercuDevise(){
            BigDecimal reste = DeviseHolder.getInstance().getCurrentDevise().convertir(montant, devise);

            return montantPercu.subtract(reste);
        }

        /**
         * When the return mode allows several currencies, returns change in the received currency
         * if it is among them; otherwise remboursementDevise is left unchanged.
         */
        private void onSelectedDevise(){

            if(!manageTropPercu) return;


            List<LMBDevise> listDevisesRembourssables = remboursementMode.getDevisesAutorisees();
            if(listDevisesRembourssables.size() > 1){
                for(LMBDevise devise : listDevisesRembourssables){
                    // The loop variable shadows the field, hence the explicit outer-class
                    // reference for the received currency.
                    if(devise.getKeyValue() == PopupPayEspecesActivity.this.devise.getKeyValue()){
                        remboursementDevise = devise;
                        break;
                    }
                }
            }
        }

        /**
         * The field stays non-focusable so a tap goes through the click listener to
         * onClickCalculette instead of opening the keyboard directly.
         */
        private void initMontantTv() {

            edtMontant.setEnabled(true);
            edtMontant.setFocusable(false);
            edtMontant.setFocusableInTouchMode(false);
            edtMontant.setOnClickListener(new PerformedClickListener(Log_User.Element.POPUP_PAYMENT_ESPECES_SAISI_MONTANT) {
                @Override
                public void performClick(View view) {
                    onClickCalculette();
                }
            });

            // The overpayment box starts ticked whenever overpayment is handled.
            chkTropPercu.setChecked(manageTropPercu);
        }

        /**
         * Redraws every amount derived from montantPercu. Callers change montantPercu or a
         * currency first and then call this.
         */
        private void refreshSelectedMontant(){

            edtMontant.setText(LMBPriceDisplay.getDisplayablePrice(montantPercu));
            BigDecimal montantconverti = devise.convertir(montantPercu, DeviseHolder.getInstance().getCurrentTerminalDevise());

            // The converted line shows only when the received currency differs from the current
            // one.
            this.tvConvertedMontant.setVisibility(devise.getKeyValue() != DeviseHolder.getCurrentId() ? View.VISIBLE : View.GONE);
            this.tvConvertedMontant.setText(getString(R.string.converti_montant_, LMBPriceDisplay.getDisplayablePrice(montantconverti, true)));

            BigDecimal montantTropPercuDevise = getMontantTropPercuDevise();
            BigDecimal montantTropPercu = LMBDevise.Convertir(montantTropPercuDevise, devise, remboursementDevise);
            // The overpayment panel and checkbox appear only for a strictly positive surplus once
            // converted into the return currency; an exact or short payment hides both.
            if(montantTropPercu.compareTo(BigDecimal.ZERO) > 0){
                this.chkTropPercu.setVisibility(manageTropPercu ? View.VISIBLE : View.GONE);
                if(manageTropPercu){
                    this.chkTropPercu.setText(getString(R.string.pay_trop_percu_rendu_especes, remboursementMode.getLibelle()));
                }
                this.layoutTropPercu.setVisibility(View.VISIBLE);
                this.tvTropPercu.setText(LMBPriceDisplay.getDisplayablePrice(montantTropPercu));
                this.tvConvertedTropPercu.setVisibility(remboursementDevise.getKeyValue() != DeviseHolder.getCurrentId() ? View.VISIBLE : View.GONE);
                this.tvConvertedTropPercu.setText(getString(R.string.converti_montant_, LMBPriceDisplay.getDisplayablePrice(LMBDevise.Convertir(montantTropPercu, remboursementDevise, DeviseHolder.getInstance().getCurrentTerminalDevise()), true)));
            } else {
                this.layoutTropPercu.setVisibility(View.GONE);
                this.chkTropPercu.setVisibility(View.GONE);
            }

            // The padlock on the validate button appears when the payment limit is active, a
            // maximum exists and the converted received amount exceeds it. Example: maximum 100,
            // received 120 converted gives a visible padlock.
            frameViewHolder.cadenasValider.setVisibility(ActionAccess.getInstance().limiterMontantMaxReglement() && reglementMode.getMontantMaxForCurrentVente() != null && reglementMode.getMontantMaxForCurrentVente().compareTo(devise.convertir(montantPercu, DeviseHolder.getInstance().getCurrentDevise())) < 0 ? View.VISIBLE : View.GONE);
        }

        private void refreshSuggestions(){

            // Suggestions come from the amount due converted into devise. Up to 4 are shown, or 3
            // on a phone when the amount due exceeds 1000, and the row is hidden when fewer than 2
            // remain. Example: phone, due 1500, 5 candidates gives 3 buttons.
            final List<BigDecimal> payments = Maths.getUsefullPaymentAmountsFor(LMBDevise.Convertir(DeviseHolder.convertAmtForShowing(montant),devise), devise);
            int nbSuggestions = Math.min(payments.size(), !CommonsCore.isTabMode() && montant.compareTo(new BigDecimal(1000)) > 0 ? 3 : 4);

            if(nbSuggestions > 1){
                suggestionsContainer.setVisibility(View.VISIBLE);
                suggestionsContainer.removeAllViews();

                for(int i =0; i<nbSuggestions; i++){
                    TextView tvSuggestion = (TextView) getLayoutInflater().inflate(R.layout.text_view_suggestion_espece, suggestionsContainer, false);
                    tvSuggestion.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(payments.get(i), devise));
                    // Copied into a final local so the click listener can capture the current
                    // index.
                    final int finalI = i;
                    LMOnClickListener clickListener = new LMOnClickListener(Log_User.Element.POPUP_PAYMENT_ESPECES_MONTANT_SUGGERER, tvSuggestion.getText().toString()) {
                        @Override
                        public void onClickDone(View v) {
                            // The suggested value is already in devise, so it is stored as is and
                            // the display is redrawn.
                            montantPercu = payments.get(finalI);
                            refreshSelectedMontant();
                        }
                    };

                    tvSuggestion.setOnClickListener(clickListener);
                    DisplayUtils.addRippleEffect(tvSuggestion);
                    suggestionsContainer.addView(tvSuggestion);
                }

            } else {
                suggestionsContainer.setVisibility(View.GONE);
            }
        }
        /**
         * Makes the field editable, clears it and opens the keyboard. On Enter, editing is locked
         * again: a physical Enter runs the full validate, while the soft keyboard only re-reads
         * the amount via onValidate. Returning false leaves the event unconsumed.
         */
        private void onClickCalculette(){

            edtMontant.setFocusable(true);
            edtMontant.setFocusableInTouchMode(true);
            edtMontant.setText("");
            edtMontant.requestFocus();

            edtMontant.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    if(KeyboardUtils.pressedEnter(actionId, event)){
                        KeyboardUtils.hideKeyboard(getActivity(), edtMontant);
                        edtMontant.setFocusable(false);
                        edtMontant.setFocusableInTouchMode(false);
                        if(KeyboardUtils.pressedEnterPhysical(event)){
                            validate();
                        } else {
                            onValidate();
                        }
                    }
                    return false;
                }
            });
            KeyboardUtils.showKeyboard(getActivity(), edtMontant);
        }

        @Override
        protected void onValidate() {
            // The typed text is parsed in devise, so the value stays consistent with the selected
            // currency.
            montantPercu = LMBPriceDisplay.getPriceValueFrom(edtMontant.getText().toString(), devise);
            refreshSelectedMontant();
        }

        /**
         * Lets outside code set the amount; going through the text field means it is parsed like
         * typed input.
         */
        public void setMontant(BigDecimal montantEspeces){
            edtMontant.setText(montantEspeces.toPlainString());
            onValidate();
        }
    }

    private class TabletPayEspecesViewHolder extends PayEspecesViewHolder{

        @Override
        protected int getLayoutResId() {
            return R.layout.contenu_reglement_tablette_especes;
        }

        @Override
        protected int getSuggestionContainerResId() {
            return R.id.layout_montants_especes;
        }

        @Override
        protected int getEdtMontantResId() {
            return R.id.edt_montant_recu;
        }

        @Override
        protected int getTvMontantCurrencyResId() {
            return R.id.txt_devise_montant_recu;
        }

        @Override
        protected int getLayoutTropPercuResId() {
            return R.id.group_trop_percu;
        }

        @Override
        protected int getTvTropPercuResId() {
            return R.id.txt_trop_percu;
        }

        @Override
        protected int getChkTropPercuResId() {
            return R.id.check_box_trop_percu;
        }

        @Override
        protected int getTvConvertedMontantResId() {
            return R.id.txt_devise_conversion_montant_recu;
        }

        @Override
        protected int getSelectDeviseChevronId() {
            return R.id.chevron_select_devise;
        }

        @Override
        protected int getTvConvertedTropPercuResId() {
            return R.id.txt_devise_conversion_trop_percu;

        }
    }

    /**
     * Inherits every view id from the tablet holder; the phone layout must define them all.
     */
    private class PhonePayEspecesViewHolder extends TabletPayEspecesViewHolder{

        @Override
        protected int getLayoutResId() {
            return R.layout.contenu_reglement_phone_especes;
        }

    }

    /**
     * Screen for handing cash back. The amount is kept negative in montantPercu and no suggestions
     * or overpayment apply.
     */
    private abstract class PayRenduMonnaieViewHolder extends PaymentContentViewHolder{

        protected abstract int getTxtDeviseResId() ;
        protected abstract int getEdtRenduMonnaieResId();
        protected abstract int getTxtDeviseConversionResId();
        protected abstract int getSelectDeviseChevronId();
        protected abstract int getLibResId();

        private TextView txtDeviseConversion;
        private TextView txtMontant;

        @Override
        protected void init() {
            TextView txtLib = findViewById(getLibResId());
            txtLib.setText(reglementMode.getLibelle());
            txtMontant = findViewById(getEdtRenduMonnaieResId());
            txtDeviseConversion = findViewById(getTxtDeviseConversionResId());
        }


        @Override
        protected void fillContent() {
            View viewMontant = viewContenu;
            updateMontant();
            // Each editor action re-parses the field and negates it, and a parse failure keeps the
            // previous value. Only Enter hides the keyboard, redraws the amount and consumes the
            // event.
            txtMontant.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    try {
                        montantPercu = LMBPriceDisplay.getPriceValueFrom(txtMontant.getText().toString()).negate();
                    } catch (Exception e) {
                    }
                    if (KeyboardUtils.pressedEnter(actionId, event)) {
                        txtMontant.clearFocus();
                        KeyboardUtils.hideKeyboard(getActivity(), txtMontant);
                        updateMontant();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            // Picking a currency converts montantPercu from the old to the new devise before
            // reassigning it, then redraws, without rebuilding the screen.
            DeviseContent deviseContent = new DeviseContent(getActivity(),
                    findViewById(R.id.layout_devise),
                    reglementMode, devise, new DeviseContent.DeviseViewHolder() {
                @Override
                public int getSelectDeviseChevron() {
                    return getSelectDeviseChevronId();
                }

                @Override
                public int getMontantDevise() {
                    return getTxtDeviseResId();
                }
            }, new DeviseContent.OnDeviseSelectedListener() {
                @Override
                public void onOpenDeviseMenu() {
                    setSubTitle(getString(R.string.choix_devise));
                    lockValidate();
                    initContent(R.layout.basic_list_view);
                }

                @Override
                public void onDeviseSelected(LMBDevise selectedDevise) {
                    setSubTitle("");
                    unlockValidate();
                    viewContenu.setVisibility(View.VISIBLE);
                    viewContenu = viewMontant;
                    viewContainer.removeAllViews();
                    viewContainer.addView(viewMontant);
                    montantPercu = LMBDevise.Convertir(montantPercu, devise, selectedDevise);
                    devise = selectedDevise;
                    updateMontant();
                }
            });
        }

        /**
         * Shows the amount without currency symbol and, when devise differs from the current
         * currency, its converted value.
         */
        private void updateMontant() {
            popupInfos.add("updateMontant", "montantPercu : " + montantPercu.toPlainString());
            BigDecimal montant = montantPercu;
            txtMontant.setText(LMBPriceDisplay.getDisplayablePrice(montant, false));
            txtDeviseConversion.setVisibility(devise.getKeyValue() != LMBDevise.getCurrentDevise().getKeyValue() ? View.VISIBLE : View.GONE);
            txtDeviseConversion.setText(getString(R.string.converti_montant_, LMBPriceDisplay.getDisplayablePrice(LMBDevise.Convertir(montant, devise, LMBDevise.getCurrentDevise()), true)));
        }

        @Override
        protected void onValidate() {
            // abs then negate forces a negative amount whatever sign was typed: 5 or -5 both
            // become -5.
            montantPercu = LMBPriceDisplay.getPriceValueFrom(txtMontant.getText().toString()).abs().negate();
        }

        @Override
        protected void onFinishWithReglementToAdd() {
            // Records the negative amount in the current currency and as typed in devise; no
            // overpayment is attached in this mode.
            ReglementEspeces reglementEspeces = new ReglementEspeces(reglementMode,
                    devise.convertir(montantPercu, DeviseHolder.getInstance().getCurrentDevise()), montantPercu, devise);

            finishWithPaymentAdded(reglementEspeces);
        }

    }// FIN abstract PayRenduMonnaieViewHolder

    private class TabletPayRenduMonnaieViewHolder extends PayRenduMonnaieViewHolder{
        @Override
        protected int getLayoutResId() {
            return R.layout.contenu_reglement_tablette_rendu_monnaie;
        }

        @Override
        protected int getTxtDeviseResId() {
            return R.id.txt_devise_montant_recu;
        }

        @Override
        protected int getEdtRenduMonnaieResId() {
            return R.id.edt_rendu_monnaie;
        }

        @Override
        protected int getTxtDeviseConversionResId() {
            return R.id.txt_devise_conversion_rendu_monnaie;
        }




        @Override
        protected int getLibResId() {
            return R.id.txt_rendu_monnaie;
        }

        @Override
        protected int getSelectDeviseChevronId() {
            return R.id.chevron_select_devise;
        }
    }
    /**
     * Overrides nothing, so phones use the tablet change-giving layout and ids.
     */
    private class PhonePayRenduMonnaieViewHolder extends TabletPayRenduMonnaieViewHolder{

    }

    private interface OnDeviseSlectedListener {
        void deviseSelected(LMBDevise devise);
    }

}
