/*
 * Runs one cheque payment inside a payment popup. It picks a phone or tablet layout and pre-fills
 * the amount due, capped by the mode's maximum. The user can switch the entry currency, and on
 * validation the inner ReglementProcess runs CheckBeforeAdding. If a favourite printer can read
 * cheques and entry is not manual, LectureChequeProcess opens a CheckControlManager session that
 * reads the CMC7 line, can control the cheque on a payment terminal, prints on it and ejects it,
 * reporting through ILectureCheque callbacks. Otherwise ReglementProcess.finish builds a
 * ReglementCheque from the typed fields. The manuel flag and currentDevise are state shared by the
 * view holder, the reading callbacks and finish.
 */
package fr.zalritia.commons.activities.encaissement.paymentPopup;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.encaissement.paymentPopup.components.DeviseContent;
import fr.zalritia.commons.graphics.componants.PriceEditText;
import fr.zalritia.commons.graphics.componants.RCDatePicker;
import fr.zalritia.commons.graphics.typeface.TypefaceTextView;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.process.reglement.CheckBeforeAdding;
import fr.zalritia.commons.process.reglement.CompleteNeedingAfterReglementProcess;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.ActionAccess;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.interfaces.SimpleTextWatcher;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.model.payment.ReglementIdentity;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.reglements.ReglementCheque;
import fr.zalritia.core.printer.CheckControlManager;
import fr.zalritia.core.printer.printerServices.LMBPrinterService;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.Utils;
import fr.zalritia.tpe.Currency;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.operationResult.OnControleChequeResult;
import fr.zalritia.tpe.operationResult.OperationResult;
import fr.zalritia.tpe.ui.UIBuiltIn;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Popup specialisation of PopupAbstractPayActivity for cheques; the parent calls initContent,
 * initTitle and fillContent, and this class adds reading, currency switching and the
 * cheque-specific finish.
 */
public class PopupPayChequeActivity extends PopupAbstractPayActivity {

    /**
     * Set once in initContent to the phone or tablet holder; every later step reads the amount and
     * cheque fields through it, so nothing may use it before initContent has run.
     */
    PayChequeViewHolder viewHolder;
    /**
     * True means the typed fields are used as they are and handleLectureCheque returns false at
     * once; init sets it from the printer, mode and feature flags, and the reading onError
     * callback can later switch it on so the next validation skips reading.
     */
    private boolean manuel = false;
    /**
     * Currency in which edtMontant is typed; it starts as the terminal currency and is replaced
     * only in onDeviseSelected, and finish converts from it to DeviseHolder's current currency.
     */
    private LMBDevise currentDevise = DeviseHolder.getInstance().getCurrentTerminalDevise();
    /**
     * Single instance shared by validate and by the reading onEnd callback, so both paths end in
     * the same finish method.
     */
    private final ReglementProcess reglementProcess = new ReglementProcess();

    /**
     * Delegates to the parent's generic open, passing this class so the parent launches this popup
     * with the given mode and amount.
     */
    public static void open(Activity caller,  ReglementMode reglementMode, BigDecimal toPayAmt){
        open(caller, reglementMode, toPayAmt, PopupPayChequeActivity.class);
    }

    /**
     * Order matters: the holder must exist to supply the layout id, initContent(int) must inflate
     * that layout before init looks views up with findViewById, and initDevise runs last so it can
     * keep viewContenu as the amount screen to restore later.
     */
    @Override
    protected void initContent() {

        if (CommonsCore.isTabMode()) {
            viewHolder = new TabletPayChequeViewHolder();
        } else {
            viewHolder = new PhonePayChequeViewHolder();
        }

        initContent(viewHolder.getLayoutResId());
        viewHolder.init();

        // viewContenu is the amount screen at this point; onDeviseSelected puts this same view
        // back after the currency list has replaced it.
        initDevise(viewContenu);
    }

    @Override
    protected void initTitle() {
        frameViewHolder.title.setText(R.string.header_popup_reglement_cheque);
    }

    /**
     * Also called again from the reading onError callback, which refills the amount and reapplies
     * field visibility before validation is unlocked.
     */
    @Override
    protected void fillContent() throws PayException {
        super.fillContent();

        // The amount due is capped by the mode's maximum for the current sale: with 150 due and a
        // maximum of 100 the field shows 100, with 80 due it shows 80, and a null maximum leaves
        // the amount unchanged.
        BigDecimal fill_amount = toPayAmt;
        BigDecimal toPayMax = reglementMode.getMontantMaxForCurrentVente();
        if(toPayMax != null && toPayAmt.abs().compareTo(toPayMax) > 0){
            fill_amount = toPayMax;
        }
        // Converted to the display currency before formatting, so the field shows what the user
        // would type rather than the internal amount.
        fill_amount = DeviseHolder.convertAmtForShowing(fill_amount);
        // The flag passed is the same condition that hides the cheque-info block in showOtherInfos
        // and drives setShowDevise in init, so formatting follows whether the amount field stands
        // alone.
        viewHolder.edtMontant.setText(LMBPriceDisplay.getDisplayablePrice(fill_amount, reglementMode.getControleValiditeCheque() || !reglementMode.getDemanderInfosCheque()));
        showOtherInfos();
    }

    /**
     * Permet d'afficher ou non certaines informations à saisir lors d'un paiement par chèque
     *  -Numéro de chèque / Banque
     *  -Nom du porteur
     *  -Date écheance (si le mode de réglement la demande)
     * Ces informations ne sont à saisir que si le mode de réglement le demande et
     * n'impose pas le contrôle de validité du chèque
     */
    private void showOtherInfos() {
        // Typed cheque details are hidden when the mode requires validity control (the details
        // then come from the reader through onInfos) or when the mode does not ask for them.
        if(reglementMode.getControleValiditeCheque() || !reglementMode.getDemanderInfosCheque()){
            findViewById(R.id.group_infos_cheque).setVisibility(View.GONE);
            findViewById(R.id.txt_date_echeance).setVisibility(View.GONE);
            viewHolder.edtMontant.setGravity(Gravity.CENTER);
            // Rebuilds the amount field's constraints so it sits alone and centred: clone copies
            // the current layout, LEFT and TOP are cleared so no anchor to the hidden views
            // remains, then the field gets 16dp side margins and 60dp top and bottom margins.
            // viewContenu must be a ConstraintLayout or the cast throws ClassCastException.
            ConstraintSet constraintSet = new ConstraintSet();
            ConstraintLayout layout = (ConstraintLayout)viewContenu;
            constraintSet.clone(layout);
            constraintSet.clear(R.id.edt_montant_cheque, ConstraintSet.LEFT);
            constraintSet.clear(R.id.edt_montant_cheque, ConstraintSet.TOP);
            constraintSet.connect(R.id.edt_montant_cheque, ConstraintSet.LEFT, layout.getId(), ConstraintSet.LEFT, DisplayUtils.convertDpToPixelInt(16, getActivity()));
            constraintSet.connect(R.id.edt_montant_cheque, ConstraintSet.RIGHT, layout.getId(), ConstraintSet.RIGHT, DisplayUtils.convertDpToPixelInt(16, getActivity()));
            constraintSet.connect(R.id.edt_montant_cheque, ConstraintSet.TOP, layout.getId(), ConstraintSet.TOP, DisplayUtils.convertDpToPixelInt(60, getActivity()));
            constraintSet.connect(R.id.edt_montant_cheque, ConstraintSet.BOTTOM, layout.getId(), ConstraintSet.BOTTOM, DisplayUtils.convertDpToPixelInt(60, getActivity()));
            constraintSet.applyTo(layout);
        } else {
            findViewById(R.id.group_infos_cheque).setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the due-date field's space, so the rest of the
            // block does not shift when the mode asks for no due date.
            findViewById(R.id.txt_date_echeance).setVisibility(reglementMode.getDemanderEcheance() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Tente de chercher si une imprimante connecté à l'application est capable de lire un chèque
     * @return true si la lecteur a pu démarrer.
     * */
    private boolean handleLectureCheque(){
        // Returns true only when reading has been started; in that case the payment is finished
        // later by the onEnd callback, and on false the caller finishes directly with the typed
        // fields.
        if(manuel){
            return false;
        }

        // Reading needs a favourite printer that reports cheque reading; without one this returns
        // false and no progress is shown.
        LMBAbstractTicketPrinter printer = LMBPrinterUtils.getFavoriPrinter();
        if(printer != null && printer.isLectureCheque()){
            //Notre imprimante gère la lecture de chèque
            LMBSVProgressHUD progressHUD = new LMBSVProgressHUD(this, getResources().getString(R.string.loading)).postShowWithRetry(5);
            Handler handler = new Handler(Looper.getMainLooper());
            // Waits 500 ms on the main looper before starting; the loading HUD is dismissed when
            // the delay ends, and LectureChequeProcess then shows its own progress.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressHUD.dismiss();
                    // Shop name and city are passed as company and city, which the session later
                    // hands to printCheque.
                    final String magasinName = RoverCashVariableInstance.MAGASIN_NAME.get();
                    final String magasinCity = RoverCashVariableInstance.MAGASIN_CITY.get();

                    // The amount read here is the one given to the terminal control and to the
                    // printed cheque.
                    LectureChequeProcess.start(PopupPayChequeActivity.this, viewHolder.edtMontant.getPrice(), magasinName, magasinCity, reglementMode, new LectureChequeProcess.ILectureCheque() {
                        // Reading callbacks may arrive off the main thread, so the work is posted
                        // to the UI thread. Storing the flag makes the next validation skip
                        // reading, refilling resets the form, and unlocking validation lets the
                        // user type the details and validate again.
                        @Override
                        public void onError(boolean manuel) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    PopupPayChequeActivity.this.manuel = manuel;
                                    try {
                                        fillContent();
                                        unlockValidate();
                                    } catch (PayException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        // accepterChequeManuel is true only when a failed read is cancelled and
                        // the printer error was not ERROR_PRINTER_NOT_COMPATIBLE; then a warning
                        // popup is shown first and the popup closes on validation, otherwise it
                        // closes at once.
                        @Override
                        public void onAnnuler(boolean accepterChequeManuel) {
                            if(accepterChequeManuel){
                                MessagePopupNice popupNice = new MessagePopupNice(CommonsCore.getResourceString(getActivity(), R.string.control_cheque_rappel_remove), CommonsCore.getResourceString(getActivity(), R.string.warning));
                                popupNice.setOnValidateListener((MessagePopupNice.OnMessagePopupValidatedListener) PopupPayChequeActivity.this::close);
                                popupNice.show(getActivity());
                            } else {
                                close();
                            }
                        }

                        // Writes the parsed CMC7 parts into the typed fields so finish picks them
                        // up as if they had been entered by hand.
                        @Override
                        public void onInfos(String numero, String banque, String porteur) {
                            viewHolder.edtNumeroCheque.setText(numero);
                            viewHolder.edtBanque.setText(banque);
                            viewHolder.edtPorteur.setText(porteur);
                        }

                        // Only an accepted cheque is added, with the terminal extras, which are
                        // null when no terminal control ran; for a refused cheque nothing is done
                        // here.
                        @Override
                        public void onEnd(boolean accepterCheque, Map<String, String> infos) {
                            if(accepterCheque){
                                reglementProcess.finish(infos);
                            }
                        }
                    });
                }
            }, 500);
            return true;
        }
        return false;
    }

    /**
     * Initialise la vue permettant de changer la devise
     * @param viewMontant vue permettant de rentrer le montant donné par le client
     * */
    private void initDevise(View viewMontant){
        // The conversion label is visible only when the selected currency differs from
        // DeviseHolder's current one; the same test is repeated after each currency change.
        ViewGroup group_conversion = findViewById(R.id.layout_devise);
        TypefaceTextView txt_conversion = findViewById(R.id.txt_devise_conversion_montant_recu);
        txt_conversion.setVisibility((currentDevise.getKeyValue() != DeviseHolder.getCurrentId() ? View.VISIBLE : View.GONE));

        // DeviseContent receives the ids of the chevron and the received-amount label it works on,
        // plus the listener that swaps between the list and the amount screen.
        new DeviseContent(getActivity(), group_conversion, reglementMode, currentDevise, new DeviseContent.DeviseViewHolder() {
            @Override
            public int getSelectDeviseChevron() {
                return R.id.chevron_select_devise;
            }

            @Override
            public int getMontantDevise() {
                return R.id.txt_devise_montant_recu;
            }
        }, new DeviseContent.OnDeviseSelectedListener() {
            // Replaces the content with a list layout and locks validation, so the payment cannot
            // be validated while the currency list is on screen.
            @Override
            public void onOpenDeviseMenu() {
                setSubTitle(getString(R.string.choix_devise));
                lockValidate();
                initContent(R.layout.basic_list_view);
            }

            // The amount is converted with the old currency still in currentDevise; reassigning
            // first would make the conversion a no-op from the new currency to itself.
            @Override
            public void onDeviseSelected(LMBDevise new_devise) {
                BigDecimal montant_to_convert = LMBDevise.Convertir(viewHolder.edtMontant.getPrice(currentDevise), currentDevise, new_devise);
                currentDevise = new_devise;
                viewHolder.edtMontant.setDevise(currentDevise);

                // initContent(list) replaced the amount view, so the view kept in initDevise is
                // put back into the container and made the current content again.
                viewContenu = viewMontant;
                viewContainer.removeAllViews();
                viewContainer.addView(viewMontant);

                unlockValidate();
                setSubTitle("");

                txt_conversion.setVisibility((currentDevise.getKeyValue() != DeviseHolder.getCurrentId() ? View.VISIBLE : View.GONE));
                // Shows the converted amount turned back into the terminal currency, so the user
                // sees what the cheque is worth in that currency.
                txt_conversion.setText(getString(R.string.converti_montant_, LMBPriceDisplay.getDisplayablePrice(LMBDevise.Convertir(montant_to_convert, currentDevise, DeviseHolder.getInstance().getCurrentTerminalDevise()), true)));
                // The parent's updateInputPrice receives the converted amount and the new currency
                // for the amount field.
                updateInputPrice(viewHolder.edtMontant, montant_to_convert, currentDevise);
            }
        });
    }

    /**
     * The parent's validate runs first; the outcome then arrives asynchronously through the
     * ReglementProcess callbacks rather than from this method.
     */
    @Override
    public void validate() {
        super.validate();
        Log_User.logClick(Log_User.Element.PAIEMENT_CHEQUE_CLICK_VALIDATE, viewHolder.edtMontant.getPrice(currentDevise));
        reglementProcess.process();
    }

    /**
     * The keyboard attached to the amount field is hidden before the parent closes the popup.
     */
    @Override
    protected void close() {
        KeyboardUtils.hideKeyboard(this, viewHolder.edtMontant);
        super.close();
    }

    /**
     * Listener for CheckBeforeAdding and CompleteNeedingAfterReglementProcess; its callbacks
     * decide whether the popup closes, adds a cheque or lets the user retry.
     */
    public class ReglementProcess implements CompleteNeedingAfterReglementProcess.OnCompleteNeedingListener {

        public void process(){
            // The amount is read in the selected currency and this object receives the result
            // callbacks.
            CheckBeforeAdding.checkAddReglement(PopupPayChequeActivity.this, document, reglementMode, viewHolder.edtMontant.getPrice(currentDevise), this);
        }

        @Override
        public void onFinishWithNothingToAdd() {
            close();
        }

        /**
         * Hides the keyboard, then tries printer reading; only when reading was not started is the
         * cheque built at once from the typed fields, with no extras.
         */
        @Override
        public void onFinishWithReglementToAdd() {
            KeyboardUtils.hideKeyboard(getActivity(), viewHolder.edtBanque);
            if (!handleLectureCheque()) {
                finish(null);
            }
        }

        /**
         * Validation is unlocked so the user can correct the entry and validate again.
         */
        @Override
        public void onNotFinished() {
            unlockValidate();
        }

        /**
         * The identity is kept in the parent's reglementIdentity field.
         */
        @Override
        public void onAddReglementIdentity(ReglementIdentity identity) {
            reglementIdentity = identity;
        }

        /**
         * infos_supp is null for typed entry and when the user accepted the cheque after the
         * printer could not connect; otherwise it holds the terminal control extras.
         */
        public void finish(Map<String, String> infos_supp){
            KeyboardUtils.hideKeyboard(getActivity(), viewHolder.edtMontant);
            BigDecimal amount = viewHolder.edtMontant.getPrice(currentDevise);
            // The stored amount is converted from the entry currency to DeviseHolder's current
            // currency, while setAmountDevise below keeps the amount as typed with its currency.
            amount = currentDevise.convertir(amount, DeviseHolder.getInstance().getCurrentDevise());
            String numero_cheque = viewHolder.edtNumeroCheque.getText().toString();
            String banque = viewHolder.edtBanque.getText().toString();
            String porteur = viewHolder.edtPorteur.getText().toString();
            // The due date is parsed from the display format and reformatted for the request; an
            // empty label (init clears it) or text that fails to parse leaves the request value
            // empty.
            String echeance = ((TextView) findViewById(R.id.txt_date_echeance)).getText().toString();
            String str_echeance_for_request = "";
            try{
                Date dt_echeance = LMBDateFormatters.getDateFormatter().parse(echeance);
                str_echeance_for_request = LMBDateFormatters.getFormatterForRequest().format(dt_echeance);
            } catch (ParseException e){
                e.getMessage();
            }

            ReglementCheque cheque = new ReglementCheque(reglementMode, amount, numero_cheque, banque, porteur, str_echeance_for_request);
            cheque.setAmountDevise(viewHolder.edtMontant.getPrice(currentDevise));
            cheque.setDevise(currentDevise);

            // Each extra with a non-null value is copied onto the cheque under its own key; null
            // values are skipped.
            if(infos_supp != null) {
                for (Map.Entry<String, String> entry : infos_supp.entrySet()) {
                    if (entry.getValue() != null) {
                        cheque.setExtra(entry.getKey(), entry.getValue());
                    }
                }
            }
            // The parent takes the built cheque and completes the payment.
            finishWithPaymentAdded(cheque);
        }
    }

    /**
     * Extends the tablet holder and overrides only the layout, so the phone layout must use the
     * same view ids.
     */
    private class PhonePayChequeViewHolder extends TabletPayChequeViewHolder{
        @Override
        protected int getLayoutResId() {
            return R.layout.p_popup_encaissement_cheque;
        }
    }

    /**
     * Supplies the tablet layout and the ids of the typed fields; the amount field and due-date
     * label use fixed ids in init instead.
     */
    private class TabletPayChequeViewHolder extends PayChequeViewHolder{
        @Override
        protected int getLayoutResId() {
            return R.layout.contenu_reglement_tablette_cheque;
        }

        @Override
        protected int getEdtNumeroCheque() {
            return R.id.edt_numero_cheque;
        }

        @Override
        protected int getEdtBanque() {
            return R.id.edt_banque;
        }

        @Override
        protected int getTxtDevise() {
            return R.id.txt_devise_montant_recu;
        }

        @Override
        protected int getEdtPorteur() {
            return R.id.edt_porteur;
        }
    }

    /**
     * Non-static inner class, so findViewById, reglementMode and manuel refer to the enclosing
     * popup; subclasses supply only the layout and view ids.
     */
    abstract class PayChequeViewHolder{
        PriceEditText edtMontant;
        EditText edtNumeroCheque;
        EditText edtPorteur;
        EditText edtBanque;
        TextView txtDevise;

        protected abstract int getLayoutResId();
        protected abstract int getEdtNumeroCheque();
        protected abstract int getEdtBanque();
        protected abstract int getEdtPorteur();
        protected abstract int getTxtDevise();

        /**
         * Must run after the layout has been inflated, since every field is found with
         * findViewById on the current content.
         */
        void init(){
            TextView txt_date_echeance = findViewById(R.id.txt_date_echeance);
            edtMontant = findViewById(R.id.edt_montant_cheque);
            // The currency symbol is shown inside the amount field exactly when the separate info
            // fields are hidden.
            edtMontant.setShowDevise(reglementMode.getControleValiditeCheque() || !reglementMode.getDemanderInfosCheque());
            edtMontant.setClearedOnFocus();
            edtMontant.addTextChangedListener(new SimpleTextWatcher() {
                // On every change the padlock on the validate button is shown when the limit
                // action is active and the typed amount exceeds the mode's maximum: with a maximum
                // of 100, typing 120 shows it and typing 90 hides it. The null check covers frames
                // without a padlock.
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if(frameViewHolder.cadenasValider != null){
                        frameViewHolder.cadenasValider.setVisibility(ActionAccess.getInstance().limiterMontantMaxReglement() && reglementMode.getMontantMaxForCurrentVente() != null && reglementMode.getMontantMaxForCurrentVente().compareTo(edtMontant.getPrice()) < 0 ? View.VISIBLE : View.GONE);
                    }
                }
            });
            edtNumeroCheque = findViewById(getEdtNumeroCheque());
            edtBanque = findViewById(getEdtBanque());
            edtPorteur = findViewById(getEdtPorteur());
            txtDevise = findViewById(getTxtDevise());

            txtDevise.setText(currentDevise.getSymbole());

            LMBAbstractTicketPrinter favoriPrinter = LMBPrinterUtils.getFavoriPrinter();
            // Manual entry unless all four hold: a favourite printer exists, it reads cheques, the
            // mode requires validity control and the cheque-printer feature is enabled.
            manuel = favoriPrinter == null || !favoriPrinter.isLectureCheque() || !reglementMode.getControleValiditeCheque() || !Fonctionnalites.materiel.imprimanteCheque.get();
            // Hidden at first; fillContent's showOtherInfos sets the final visibility from the
            // mode.
            findViewById(R.id.group_infos_cheque).setVisibility(View.GONE);
            // The picker is attached to the due-date label with an empty callback; finish reads
            // the label's text rather than a stored date.
            new RCDatePicker(getActivity(), txt_date_echeance, date -> {

            });
            // Starts empty so a cheque carries no due date unless one is picked.
            txt_date_echeance.setText("");

            // Tags the validate button with the test automation id for cheque payments.
            setValidateAppiumId(Appium.AppiumId.REGLEMENT_CHEQUE_BUTTON_VALIDER);
        }
    }
    /**
     * Drives one printer session through read, optional terminal control, print and eject,
     * entirely through callbacks; each outcome reaches the caller only through ILectureCheque.
     */
    public static class LectureChequeProcess {

        /**
         * Callbacks may be invoked from the main thread or a printer thread, so implementations
         * that touch views must switch to the UI thread themselves.
         */
        public interface ILectureCheque {
            /**
             * Passage en saisie manuelle du chèque
             * */
            void onError(boolean accepterChequeManuel);
            /**
             * Annulation de la lecture
             * */
            void onAnnuler(boolean accepterChequeManuel);
            /**
             * Les informations sur le cheque récupérées
             * */
            void onInfos(String numero, String banque, String porteur);
            /**
             * La lecture a été complétée ; infos contient les extras du contrôle (peut être null)
             * */
            void onEnd(boolean accepterCheque, Map<String, String> infos);
        }

        /**
         * Démare le process de la lecture et du controle du chèque
         * @param amount : montant du chèque
         * @param company : le nom de la société
         * @param city : la ville de la société
         * @param mode : le mode de réglement
         * @param listener : notifié des étapes de la lecture
         * */
        public static void start(final Activity activity, BigDecimal amount, String company, String city, final ReglementMode mode, final ILectureCheque listener){

            // Returns silently, with no listener call, when the favourite printer is missing or
            // cannot read cheques; otherwise it shows a connecting HUD that every later step
            // updates and finally dismisses.
            Log_Dev.printers.i(LectureChequeProcess.class, "star");

            final LMBAbstractTicketPrinter printer = LMBPrinterUtils.getFavoriPrinter();

            if(printer == null || !printer.isLectureCheque()){
                return;
            }

            // This single HUD is shared by every nested step: displayMessage changes its text and
            // hideProgress dismisses it.
            final LMBSVProgressHUD progress = new LMBSVProgressHUD(activity, activity.getResources().getString(R.string.connecting_to), true, true).showInView();
            CheckControlManager.startSession(new CheckControlManager.ChequeSession.ICreateSession() {

                // Dismisses the HUD directly on the main thread, or posts the dismissal to the UI
                // thread from any other thread.
                private void hideProgress(){
                    Log_Dev.printers.i(SessionManager.class, "hideProgress");
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                        }
                    };
                    if(Utils.isMainThread()) {
                        runnable.run();
                    }else {
                        activity.runOnUiThread(runnable);
                    }
                }

                // A null session means the printer could not connect; the user can then accept the
                // cheque without control, which ends with onEnd(true, null), or refuse it, which
                // ends with onAnnuler(false).
                @Override
                public void onCreated(CheckControlManager.ChequeSession session) {
                    if(session == null){
                        hideProgress();
                        popupYesNo(R.string.warning, activity.getResources().getString(R.string.printer_cant_connect), R.string.control_cheque_accepter_cheque, R.string.control_cheque_refuser_cheque, new YesNoPopupNice.OnPopupValidatedListener() {
                            @Override
                            public void onPopupValidated(boolean yes) {
                                if(yes){
                                    listener.onEnd(true, null);
                                } else {
                                    listener.onAnnuler(false);
                                }
                            }
                        });
                    } else {
                        // Building the manager starts reading immediately; the pending printer
                        // callbacks keep it reachable.
                        new SessionManager(session);
                    }
                }

                // Any end of session reported by CheckControlManager is forwarded as a
                // cancellation without manual entry.
                @Override
                public void onEnd(boolean hasEjected) {
                    listener.onAnnuler(false);
                }

                // Overload that resolves a message resource id before building the popup.
                private YesNoPopupNice popupYesNo(int idTitre, int idMessage, int idYesButton, int idNoButton, YesNoPopupNice.OnPopupValidatedListener listener){
                    return popupYesNo(idTitre, activity.getResources().getString(idMessage), idYesButton, idNoButton, listener);
                }

                // The popup is built on the calling thread but configured and shown on the UI
                // thread, and it cannot be dismissed without a choice. It is returned before it is
                // shown, so callers changing it later post to the main handler, as addButtonManuel
                // does.
                private YesNoPopupNice popupYesNo(int idTitre, String message, int idYesButton, int idNoButton, YesNoPopupNice.OnPopupValidatedListener listener){
                    Log_Dev.printers.i(LectureChequeProcess.class, "popupYesNo", "Message : "+message);
                    final YesNoPopupNice popup = new YesNoPopupNice(message, activity.getResources().getString(idTitre));
                    popup.setCancellable(false);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            popup.setYesButtonText(activity.getResources().getString(idYesButton));
                            popup.setNoButtonText(activity.getResources().getString(idNoButton));
                            popup.setOnValidateListener(listener);
                            popup.show(activity);
                        }
                    });
                    return popup;
                }

                // Printer messages replace the HUD text.
                @Override
                public void onMessage(String message) {
                    displayMessage(message);
                }

                // HUD text changes always go through the UI thread, since printer callbacks can
                // come from other threads.
                private void displayMessage(final String message){
                    Log_Dev.printers.i(SessionManager.class, "displayMessage", message);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.setMessage(message);
                        }
                    });
                }

                // Strips '=', '*' and '/' and trims the result, so "=12345*" becomes "12345".
                private String formatInfo(String info){
                    return info.replaceAll("=", "").replaceAll("\\*", "").replaceAll("/", "").replaceAll("//", "").trim();
                }

                // Holds the state of one reading session: the raw line, the decision, the terminal
                // extras and the eject and cancel flags used to avoid a second eject.
                class SessionManager{

                    /**
                     * Raw CMC7 line stored by onRead; a blank value tells the cancel button that
                     * no cheque has been read yet.
                     */
                    private String cmc7 = null;
                    /**
                     * Authorisation number from the terminal extras, added to the printed text
                     * when present.
                     */
                    private String numAuto = null;
                    /**
                     * Final accept or refuse decision, passed to onEnd once the cheque has been
                     * ejected.
                     */
                    private boolean accepterCheque = false;
                    /**
                     * Terminal control extras, null when no terminal control ran.
                     */
                    private Map<String, String> infosSupp;
                    private CheckControlManager.ChequeSession session;
                    /**
                     * Main-looper handler used to move printer callbacks onto the UI thread.
                     */
                    private Handler handler;
                    /**
                     * Set once any eject has completed, so cancel and retry paths do not eject a
                     * second time.
                     */
                    private boolean ejected = false;
                    /**
                     * Indicateur d'annulation via l'affichage d'annulation ou non
                     * */
                    private boolean canceled = false;
                    /**
                     * Contient le bouton Annuler. Attention les appels sont à utiliser dans le thread principal.
                     * */
                    private View btnAnnuler;

                    /**
                     * Adds a Cancel button to the shared HUD and starts reading right away.
                     */
                    private SessionManager(CheckControlManager.ChequeSession session){
                        Log_Dev.printers.i(SessionManager.class, "<init>");
                        this.session = session;
                        this.handler = new Handler(Looper.getMainLooper());
                        // The available flag ignores repeated clicks until an eject has finished.
                        // If nothing has been read yet or the cheque is already out, the session
                        // is closed; otherwise the cheque is ejected first and the cancellation is
                        // reported when the eject ends.
                        btnAnnuler = progress.setButton(activity.getResources().getString(R.string.cancel), new PerformedClickListener(Log_User.Element.POPUP_CHECK_CAISSE_CANCEL) {
                            private boolean available = true;
                            @Override
                            public void performClick(View v) {
                                Log_Dev.printers.i(SessionManager.class, "onClickAnnuler", "Available : "+available);
                                if(available) {
                                    hideAnnuler();
                                    canceled = true;
                                    available = false;
                                    if(StringUtils.isBlank(cmc7) || ejected){
                                        session.close();
                                    } else {
                                        session.ejectCheque(new LMBPrinterService.IEjectCheck() {
                                            @Override
                                            public void onEnd(boolean hasEjected) {
                                                Log_Dev.printers.i(SessionManager.class, "onClickAnnuler", "eject.onEnd : "+hasEjected);
                                                ejected = true;
                                                available = true;
                                                listener.onAnnuler(false);
                                            }
                                        }, true);
                                    }
                                }
                            }
                        }, false);
                        read();
                    }

                    /**
                     * Affiche le bouton Annuler
                     * */
                    private void showAnnuler(){
                        // btnAnnuler may only be touched on the main thread, so the change is
                        // posted to the main handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                btnAnnuler.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    /**
                     * Cache le bouton Annuler
                     * */
                    private void hideAnnuler(){
                        // Posted to the main handler for the same reason as showAnnuler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                btnAnnuler.setVisibility(View.GONE);
                            }
                        });
                    }

                    /**
                     * Tente de lire le chèque
                     * Autrement dit récupérer les informations du chèque (Numéro de chèque, Banque ...)
                     * -> si erreur d'interprétation du cmc7, on redemande une lecture (via popup)
                     * Sinon, les infos sont extraites (via onInfos) et on procède au controle du cheque lancée
                     * -> si erreur de lecture, on possibilité de relancer une lecture (via popup)
                     * Sinon, on lance la vérification
                     * */
                    private void read(){
                        // The Cancel button is shown only while the printer reads; it is hidden
                        // again before the control step and on read errors.
                        Log_Dev.printers.i(SessionManager.class, "read");
                        showAnnuler();
                        session.readCheque(new LMBPrinterService.IReadCheck() {
                            // The parameter shadows the field: a null line is first turned into an
                            // empty string and then stored, so cmc7 stays null only if onRead
                            // never ran.
                            @Override
                            public void onRead(String cmc7) {
                                Log_Dev.printers.i(SessionManager.class, "read", "onRead : "+cmc7);
                                cmc7 = cmc7 == null?"":cmc7;
                                SessionManager.this.cmc7 = cmc7;
                            }

                            // When the user cancelled, the result is ignored, because the cancel
                            // button has already closed the session or is ejecting the cheque.
                            @Override
                            public void onEnd(final LMBAbstractTicketPrinter.Result resultReadCheck) {
                                if(resultReadCheck.error != null){
                                    Log_Dev.printers.i(SessionManager.class, "read", "onEnd : "+resultReadCheck.error.name()+"\nCanceled : "+canceled+"\nCmc7 : "+cmc7);
                                } else {
                                    Log_Dev.printers.i(SessionManager.class, "read", "onEnd\nCanceled : "+canceled+"\nCmc7 : "+cmc7);
                                }

                                if(!canceled) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A failed read, or a missing line, goes to the retry
                                            // popup; a read line is parsed on the main thread.
                                            if (!resultReadCheck.isSuccess() || cmc7 == null) {
                                                lectureImpossible(resultReadCheck);
                                            } else {
                                                // Expects exactly three space-separated parts, taken
                                                // as number, bank and holder: "A B C" gives those
                                                // three values, while an empty line (one part) or
                                                // four parts lead to lectureErronee.
                                                String[] split = cmc7.split(" ");
                                                if (split == null || split.length != 3) {
                                                    lectureErronee();
                                                } else {
                                                    String numero = "";
                                                    try {
                                                        numero = split[0];
                                                    } catch (Exception e) {}
                                                    String banque = "";
                                                    try {
                                                        banque = split[1];
                                                    } catch (Exception e) {}
                                                    String porteur = "";
                                                    try {
                                                        porteur = split[2];
                                                    } catch (Exception e) {}
                                                    // The cleaned parts are sent to the popup's fields
                                                    // before the control step starts.
                                                    listener.onInfos(formatInfo(numero), formatInfo(banque), formatInfo(porteur));
                                                    controle();
                                                }
                                            }
                                        }
                                    });
                                }
                            }

                            // The message is HTML, with the printer's error detail appended after
                            // a <br/>. The popup offers retry or cancel, plus Manuel when the mode
                            // allows it.
                            private void lectureImpossible(LMBAbstractTicketPrinter.Result resultReadCheck){
                                hideAnnuler();
                                String message = activity.getString(R.string.control_cheque_error_read);
                                if(resultReadCheck.error != null){
                                    message = message+"<br/>"+resultReadCheck.getMessage(activity);
                                }
                                YesNoPopupNice popup = popupYesNo(R.string.error, message, R.string.retry, R.string.cancel, new YesNoPopupNice.OnPopupValidatedListener() {
                                    // A retry dismisses the current HUD and restarts from start,
                                    // which opens a new session and a new HUD. A cancel reports
                                    // onAnnuler(true) unless the printer is not compatible.
                                    private void next(boolean retry){
                                        hideProgress();
                                        if(retry){
                                            LectureChequeProcess.start(activity, amount, company, city, mode, listener);
                                        } else {
                                            listener.onAnnuler(resultReadCheck.error != LMBAbstractTicketPrinter.Error.ERROR_PRINTER_NOT_COMPATIBLE);
                                        }
                                    }
                                    // The cheque is ejected before the choice takes effect unless
                                    // it is already out; next is posted to the main thread once
                                    // the eject ends.
                                    @Override
                                    public void onPopupValidated(final boolean yes) {
                                        if(ejected){
                                            next(yes);
                                        } else {
                                            displayMessage("Veuillez retirer le chèque");
                                            session.ejectCheque(new LMBPrinterService.IEjectCheck() {
                                                @Override
                                                public void onEnd(boolean hasEjected) {
                                                    ejected = true;
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            next(yes);
                                                        }
                                                    });
                                                }
                                            }, true);
                                        }
                                    }

                                    // The third button switches to manual entry.
                                    @Override
                                    public void onClickOther() {
                                        onClickManuel();
                                    }
                                });

                                addButtonManuel(popup);
                            }

                            // Unlike lectureImpossible, a retry here stays in the same session:
                            // the cheque is ejected and read is called again, while cancel ejects
                            // it and reports onAnnuler(false).
                            private void lectureErronee(){
                                YesNoPopupNice popup = popupYesNo(R.string.warning, R.string.control_cheque_failed_read, R.string.retry, R.string.cancel, new YesNoPopupNice.OnPopupValidatedListener() {
                                    @Override
                                    public void onPopupValidated(boolean yes) {
                                        if(yes){
                                            session.ejectCheque(new LMBPrinterService.IEjectCheck() {
                                                @Override
                                                public void onEnd(boolean hasEjected) {
                                                    ejected = true;
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            read();
                                                        }
                                                    });
                                                }
                                            }, false);
                                        } else {
                                            session.ejectCheque(new LMBPrinterService.IEjectCheck() {
                                                @Override
                                                public void onEnd(boolean hasEjected) {
                                                    ejected = true;
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            hideProgress();
                                                            listener.onAnnuler(false);
                                                        }
                                                    });
                                                }
                                            }, true);
                                        }
                                    }

                                    @Override
                                    public void onClickOther() {
                                        onClickManuel();
                                    }
                                });

                                addButtonManuel(popup);
                            }

                            // Adds the Manuel button only when mode.getAcceptDeconnecte() is true;
                            // it is posted to the main handler so it runs after the popup has been
                            // shown.
                            private void addButtonManuel(final YesNoPopupNice popup){
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mode.getAcceptDeconnecte()) {
                                            popup.setOtherButtonText("Manuel");
                                        }
                                    }
                                });
                            }

                            // Dismisses the HUD and reports onError(true), which switches the
                            // payment popup to manual entry.
                            private void onClickManuel(){
                                hideProgress();
                                listener.onError(true);
                            }
                        });
                    }

                    /**
                     * Lance la procédure de controle du chèque
                     * Si le mode de réglement ne demande pas de controle, le chèque est accepté automatiquement
                     * @see #popupAccepterRefuser
                     * */
                    private void controle() {
                        // Three outcomes: with no control required the cheque is accepted and
                        // printed; with a usable terminal the control runs there; otherwise the
                        // user is asked to accept or refuse. Cancel is hidden first, so it is not
                        // available during control.
                        Log_Dev.printers.i(SessionManager.class, "controle\nModeControleCheque : "+mode.getControleValiditeCheque());
                        hideAnnuler();
                        if (mode.getControleValiditeCheque()) {
                            // A favourite payment device must exist, support cheque control and be
                            // allowed to control cheques; otherwise the no-terminal message plus
                            // the mode's forcing message is shown.
                            final RCPaymentDevice rcPaymentDevice = RCPaymentDevice.Utils.getFavori();
                            if(rcPaymentDevice != null && rcPaymentDevice.hasControleCheque() && rcPaymentDevice.getAutoriserControleCheque()) {
                                OnControleChequeResult callback = new OnControleChequeResult(rcPaymentDevice.get()) {


                                    // Extras are kept for finish and cNumAuto for the printed
                                    // text; only OK accepts directly, and any other status asks
                                    // the user whether to force acceptance.
                                    @Override
                                    public void onControleChequeResult(OperationResult result, ControleCheque statut) {
                                        infosSupp = result.getExtras();
                                        accepterCheque = statut == ControleCheque.OK;
                                        numAuto = result.getExtras().get("cNumAuto");

                                        Log_Dev.printers.i(SessionManager.class, "controle", "onControleChequeResult : "+statut.name()+" - AccepterCheque : "+accepterCheque);
                                        if(accepterCheque){
                                            print();
                                        } else {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    String message = "";
                                                    // KO adds the mode's forcing message, DEGRADE adds
                                                    // the mode's control-impossible message and the
                                                    // terminal's error label when it is not blank, and
                                                    // any other status shows an empty message.
                                                    if(statut == ControleCheque.KO){
                                                        message = activity.getResources().getString(R.string.control_cheque_failure_control)+" "+mode.getMessageForcageCheque();
                                                    } else if(statut == ControleCheque.DEGRADE){
                                                        message = activity.getResources().getString(R.string.control_cheque_error_control)+" "+mode.getMessageControleImpossible();
                                                        if(StringUtils.isNotBlank(result.errorLabel)){
                                                            message +="<br/>"+ result.errorLabel;
                                                        }
                                                    } //sinon message vide, on demande quand même le forcage

                                                    popupYesNo(R.string.warning, message, R.string.control_cheque_accepter_cheque, R.string.control_cheque_refuser_cheque, new YesNoPopupNice.OnPopupValidatedListener() {
                                                        // Accepting goes to print; refusing ejects the
                                                        // cheque and reports a cancellation instead of
                                                        // onEnd.
                                                        @Override
                                                        public void onPopupValidated(boolean yes) {
                                                            accepterCheque = yes;
                                                            if(accepterCheque){
                                                                print();
                                                            } else {
                                                                displayMessage(activity.getResources().getString(R.string.control_cheque_eject_cheque));
                                                                session.ejectCheque(new LMBPrinterService.IEjectCheck() {
                                                                    @Override
                                                                    public void onEnd(boolean hasEjected) {
                                                                        ejected = true;
                                                                        handler.post(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                hideProgress();
                                                                                listener.onAnnuler(false);
                                                                            }
                                                                        });
                                                                    }
                                                                }, true);
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    }
                                };

                                // The same text is shown in the HUD and in the terminal UI, with
                                // error display without validation turned off.
                                String text = activity.getApplicationContext().getResources().getString(R.string.control_cheque_controlling);
                                displayMessage(text);
                                UIBuiltIn uiListener = new UIBuiltIn(activity, text);
                                uiListener.setDisplayErrorWithValidation(false);
                                rcPaymentDevice.setUIListener(uiListener);
                                // The control uses the raw CMC7 line, the amount converted to the
                                // terminal's format always in EUR, and the current seller id; the
                                // result comes back through callback.
                                rcPaymentDevice.executeOperation(activity, callback, null, PaymentDevice.Operation.ControleCheque(cmc7, PaymentDevice.montantC3FromMontant(amount, Currency.EUR), Currency.EUR, VendeurHolder.getCurrentID()));
                            } else {
                                popupAccepterRefuser(activity.getResources().getString(R.string.control_cheque_no_terminal)+" "+mode.getMessageForcageCheque());
                            }
                        } else {
                            accepterCheque = true;
                            print();
                        }
                    }

                    /**
                     * Permet avec une popup d'accepter ou refuser un chèque. Cette popup intervient lorsque le terminal n'a pas pu controler un chèque.
                     * Cette popup se ferme obligatoirement et retourne un boolean
                     * @param message précise l'erreur de controle
                     * */
                    private void popupAccepterRefuser(String message){
                        // Either answer goes to print, which ejects without printing when the
                        // cheque is refused, so a refusal here ends with onEnd(false, ...) rather
                        // than onAnnuler.
                        YesNoPopupNice.OnPopupValidatedListener listener = new YesNoPopupNice.OnPopupValidatedListener() {
                            @Override
                            public void onPopupValidated(boolean yes) {
                                accepterCheque = yes;
                                print();
                            }
                        };

                        popupYesNo(R.string.warning, message, R.string.control_cheque_accepter_cheque, R.string.control_cheque_refuser_cheque, listener);
                    }

                    /**
                     * Imprime le chèque si l'imprimante le permet et que le chèque est accepté, puis l'éjecte
                     * Le texte imprimé contient :
                     * -la référence de la caisse
                     * -la date du jour
                     * -la référence interne du vendeur
                     * -le numéro d'autorisation du controle
                     * */
                    private void print(){
                        // Printing is skipped when the printer cannot print cheques or the cheque
                        // was refused. The text joins, with spaces, the register reference (left
                        // out if null, empty or the literal "null"), today's date in the cheque
                        // format, the seller's internal reference if any, and the authorisation
                        // number if any.
                        Log_Dev.printers.i(SessionManager.class, "print");
                        if(!printer.isImpressionCheque() || !accepterCheque){
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    eject();
                                }
                            });
                        } else {
                            String text = activity.getResources().getString(R.string.control_cheque_print_cheque);
                            displayMessage(text);
                            String cp = RoverCashProfile.getRefCaisse();
                            StringBuilder builder = new StringBuilder();
                            if(cp != null && !cp.isEmpty() && !cp.equals("null")) {
                                builder.append(cp);
                                builder.append(" ");
                            }
                            Date date = new Date();
                            builder.append(LMBDateDisplay.getDisplayableDate(LMBDateFormatters.getCheckDateFormatter(), date.toString()));
                            builder.append(" ");
                            String refInt = VendeurHolder.getCurrentVendeur().getRefInterne();
                            if(refInt != null && !refInt.isEmpty()) {
                                builder.append(refInt);
                                builder.append(" ");
                            }
                            if(numAuto != null) {
                                builder.append(numAuto);
                            }
                            // Whether or not printing succeeds, the cheque is ejected; a failure
                            // first shows an error popup, and the eject runs when that popup is
                            // validated.
                            session.printCheque(amount, company, city, date, builder.toString(), new LMBPrinterService.IPrintCheck() {
                                @Override
                                public void onEnd(final boolean success) {
                                    Log_Dev.printers.i(SessionManager.class, "print", "onEnd : "+success);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (success) {
                                                eject();
                                            } else {
                                                MessagePopupNice.show(activity, activity.getResources().getString(R.string.control_cheque_error_print), activity.getResources().getString(R.string.error)).setOnValidateListener(new MessagePopupNice.OnMessagePopupValidatedListener() {
                                                    @Override
                                                    public void onValidated() {
                                                        eject();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }

                    /**
                     * Final step of every successful path: it marks the cheque as ejected,
                     * dismisses the HUD and reports the decision and extras, which stay null when
                     * no terminal control ran.
                     */
                    private void eject(){
                        Log_Dev.printers.i(SessionManager.class, "eject");
                        session.ejectCheque(new LMBPrinterService.IEjectCheck() {
                            @Override
                            public void onEnd(boolean hasEjected) {
                                Log_Dev.printers.i(SessionManager.class, "eject", "onEnd : "+hasEjected);
                                ejected = true;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgress();
                                        listener.onEnd(accepterCheque, infosSupp);
                                    }
                                });
                            }
                        }, true);
                    }
                }
            });
        }
    }
}
