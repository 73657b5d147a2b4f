/*
 * Card payment popup built on PopupPayDeviceActivity. open packs the card type and an optional
 * title into the intent, and handleExtras restores the card type. fillContent requires a selected
 * device, lists the usable devices, decides whether the manual button shows, and gathers the
 * extras sent to the terminal. For any non-debit operation it copies terminal references from the
 * source sales' earlier payments, and for credits it also adds their CMC7 values. When the payment
 * mode accepts only disconnected payment, the device and the device list are forced empty.
 * createReglement turns the terminal result into a ReglementCard carrying ticket and device
 * details.
 */
package fr.zalritia.commons.activities.encaissement.paymentPopup;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.ui.LMOnClickListener;
import fr.zalritia.commons.utils.GenerositeClientUtils;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.payment.reglements.ReglementCard;
import fr.zalritia.tpe.CardType;
import fr.zalritia.tpe.PayCodes;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.PaymentDeviceType;
import fr.zalritia.tpe.operationResult.OperationResult;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PopupPayCardActivityOld extends PopupPayDeviceActivity {

    /**
     * TYPE_CARTE and LIB_TITLE are intent extra keys; ORDER_CODE, SHORT_ORDER_CODE and
     * PARENT_SESSION_ID are the names of extras passed to the payment device.
     */
    public static final String TYPE_CARTE = "type_carte";
    public static final String LIB_TITLE = "lib_title";
    public static final String PARENT_SESSION_ID = "parentSessionId";
    public static final String ORDER_CODE = "orderCode";
    public static final String SHORT_ORDER_CODE = "shortOrderCode";
    public static final String SESSION_ID = "sessionId";

    public static void open(Activity activity, BigDecimal montant, ReglementMode reglementMode,
                            CardType cardType, RCPaymentDevice selectedPaymentDevice) {
        // Passes an empty title, so initTitle keeps the parent's default title.
        open(activity, montant, reglementMode, cardType, selectedPaymentDevice, false, "");
    }
    public static void open(Activity activity, BigDecimal montant, ReglementMode reglementMode,
                            CardType cardType, RCPaymentDevice selectedPaymentDevice, boolean recopierDevis, String titleCardPaiement) {
        Intent intent = createIntent(activity, PopupPayCardActivityOld.class, reglementMode, montant);
        // The card type travels as its enum name and handleExtras parses it back with
        // CardType.valueOf.
        intent.putExtra(TYPE_CARTE, cardType.name());
        intent.putExtra(LIB_TITLE, titleCardPaiement);
        PopupPayDeviceActivity.open(activity, intent, montant, selectedPaymentDevice);
    }

    @Override
    protected void initTitle() {

        String libTitle = getIntent().getStringExtra(LIB_TITLE);
        // Both open overloads always store a title string; an empty one falls back to the
        // inherited title.
        if(libTitle.isEmpty()) {
            super.initTitle();
        } else {
            frameViewHolder.title.setText(libTitle);
        }

    }

    @Override
    protected void handleExtras() {
        cardType = CardType.valueOf(getIntent().getStringExtra(TYPE_CARTE));
    }

    @Override
    protected void fillContent() throws PayException {
        super.fillContent();

        // Filling stops with PayException when no payment device has been selected.
        if(paymentDevice == null) throw new PayException();

        List<RCPaymentDevice> lstPaymentDevices = RCPaymentDevice.Utils.getPaymentDevicesUtilisables();

        affichePaymentDevices(lstPaymentDevices);

        btnManuel = findViewById(R.id.manuel);
        // The manual button is hidden if the device is not physical, manual mode is already on, or
        // the mode refuses disconnected payment. A physical terminal in connected mode whose
        // payment mode accepts disconnected payment shows it.
        btnManuel.setVisibility((paymentDevice == null || !paymentDevice.isPhysique() || isManuel() || !reglementMode.getAcceptDeconnecte()) ? TextView.GONE : TextView.VISIBLE);

        // Every operation other than DEBIT, such as a credit, gets references from the earlier
        // terminal payments of the source sales.
        if(paymentOperation != PayCodes.PaymentOperation.DEBIT){
            addInfoSuppIntoPOperation();
        }

        //Récupération du CMC7 pour un remboursement
        if (paymentOperation == PayCodes.PaymentOperation.CREDIT && document instanceof LMBVente) {
            // Builds one debug message listing every source sale and its payments. Each card
            // payment with a non-blank CMC7 adds its own cmc7 extra, so two source sales paid by
            // card can yield two cmc7 extras.
            List<LMBVente> ventesSources = ((LMBVente)document).getVentesSources();
            String msg = "";
            if (!ventesSources.isEmpty()) {
                msg += "Check les règlements pour obtenir un CMC7\r\nIl y a " + ventesSources.size() + " vente source.\r\n";
                for (LMBVente vente : ventesSources) {
                    List<Reglement> reglements = vente.getReglements().getList();
                    msg += "-- Vente " + vente.getCodeBarre() + " : " + reglements.size() + " reglements :\r\n";
                    for (Reglement reglement : reglements) {
                        msg += "---- " + reglement.getClass().getSimpleName() + " :\r\n";
                        if (reglement instanceof ReglementCard) {
                            String cmc7 = ReglementCard.getCMC7((ReglementCard) reglement);
                            if(StringUtils.isNotBlank(cmc7)){
                                extras.add(new PaymentDevice.Extra("cmc7", cmc7));
                            }
                            msg += "------ CMC7 : [" + cmc7 + "]\r\n";
                        }
                    }
                }
            } else {
                msg += "Check les règlements pour obtenir un CMC7\r\nIl n'y a pas de vente source";
            }
            Log_Dev.tpe.d(PopupPayCardActivityOld.class, "fillContent", msg);
        }

        // When the donation feature is active, a microdon extra of "1" is added after all the
        // others.
        if(GenerositeClientUtils.isDonActif()) extras.add(new PaymentDevice.Extra("microdon","1"));
    }

    /**
     * Walks every payment of every source sale. A payment whose tpe_type extra names VIVAWALLET
     * contributes its orderCode, shortOrderCode and, as parentSessionId, its sessionId; other
     * device types add nothing. Any exception, such as an unknown type name in valueOf, is logged
     * and skips only that payment.
     */
    private void addInfoSuppIntoPOperation(){

        if(document instanceof LMBVente){

            List<LMBVente> ventesSources = ((LMBVente)document).getVentesSources();
            for (LMBVente lmbVente : ventesSources){
                List<Reglement> reglements = lmbVente.getReglements().getList();
                for(Reglement reglement : reglements){
                     try{
                         String tpe_type = (String) reglement.getExtras().get("tpe_type");
                         if(tpe_type != null){

                             Log_Dev.tpe.d(PopupPayCardActivityOld.class, "addInfoSuppIntoPOperation","Ajout d'infos supp de la transaction réalisé avec le tpe " + tpe_type);

                             PaymentDeviceType type = PaymentDeviceType.valueOf(tpe_type);
                             switch (type){
                                 case VIVAWALLET:
                                     extras.add(new PaymentDevice.Extra(ORDER_CODE,reglement.getExtras().get("orderCode")));
                                     extras.add(new PaymentDevice.Extra(SHORT_ORDER_CODE,reglement.getExtras().get("shortOrderCode")));
                                     extras.add(new PaymentDevice.Extra(PARENT_SESSION_ID,reglement.getExtras().get("sessionId")));
                                     break;
                             }
                         }
                     }catch (Exception e){
                         Log_Dev.tpe.d(PopupPayCardActivityOld.class, "addInfoSuppIntoPOperation", "No orderCode and shortOrderCode available " + e.getMessage());
                     }
                 }
            }
        }
    }

    /**
     * Set in fillContent. initListeners, hideButtonsManuelOuAnnuler and startExecuteUI all
     * dereference it, so they rely on fillContent having run first.
     */
    private TextView btnManuel;

    @Override
    protected void initListeners() {
        super.initListeners();

        btnManuel.setOnClickListener(new LMOnClickListener(Log_User.Element.POPUP_PAYMENT_DEVICE_CLICK_MANUEL) {

            @Override
            public void onClickDone(View clickedButton) {
                // Switching to manual hides the button, clears the device and then redraws the
                // device list.
                btnManuel.setVisibility(TextView.GONE);

                updatePaymentDevice(null);
                List<RCPaymentDevice> lstPaymentDevices = RCPaymentDevice.Utils.getPaymentDevicesUtilisables();

                affichePaymentDevices(lstPaymentDevices);
            }
        });
    }

    @Override
    protected void hideButtonsManuelOuAnnuler() {
        super.hideButtonsManuelOuAnnuler();

        // INVISIBLE keeps the button's space in the layout, while startExecuteUI uses GONE.
        btnManuel.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void updatePaymentDevice(RCPaymentDevice newPaymentDevice) {
        // With a mode that accepts only disconnected payment, any requested device is replaced by
        // null.
        if (reglementMode.getAcceptDeconnecte() && !reglementMode.getAcceptConnecte()) {
            super.updatePaymentDevice(null);
        } else {
            super.updatePaymentDevice(newPaymentDevice);
        }
    }

    @Override
    protected void affichePaymentDevices(List<RCPaymentDevice> lstPaymentDevices) {
        // Same rule as updatePaymentDevice: a disconnected-only mode shows an empty device list.
        if (reglementMode.getAcceptDeconnecte() && !reglementMode.getAcceptConnecte()) {
            super.affichePaymentDevices(new ArrayList<>());
        } else {
            super.affichePaymentDevices(lstPaymentDevices);
        }
    }

    @Override
    protected void startExecuteUI() {
        super.startExecuteUI();

        btnManuel.setVisibility(View.GONE);
    }

    @Override
    protected Reglement createReglement(OperationResult operationResult, BigDecimal montantPaye) {
        // A card type reported by the terminal replaces the one chosen at open; a null result
        // keeps the original.
        if (operationResult.getCardType() != null) {
            cardType = operationResult.getCardType();
        }
        // Converts the paid amount from the current currency of DeviseHolder into the popup's
        // currentDevise.
        BigDecimal montantDeviseDevise = DeviseHolder.getInstance().getCurrentDevise().convertir(montantPaye, currentDevise);
        ReglementCard reglementCard = new ReglementCard(reglementMode, cardType, montantPaye, montantDeviseDevise, currentDevise);
        // tpe_type, stored below, is what addInfoSuppIntoPOperation reads back when a later
        // non-debit operation uses this sale as its source.
        reglementCard.setExtra("uuid_lm", paymentDevice.getUuid());
        reglementCard.setExtra("ticket_operation_amt", montantPaye);
        reglementCard.setExtra("ticket_currency", currentDevise.getCode() + "");
        reglementCard.setExtra("ticket_ticketnbr", ticketNbr);
        reglementCard.setExtra("tpe_type", paymentDevice.getType().name());
        reglementCard.setExtra("ticket_transac_id", operationResult.getNumeroOperation());
        reglementCard.setExtra("manuel", isManuel());
        // Parses the "params" entry of the mode parameters as JSON and copies its gestion_libelle
        // value and libelles object into the payment.
        JSONObject reglementParams = Utils.JSONUtils.getJSONObject(reglementMode.getParams().get("params").toString());
        reglementCard.setExtra("gestion_libelle", Utils.JSONUtils.get(reglementParams,"gestion_libelle"));
        reglementCard.setExtra("libelles", Utils.JSONUtils.getJSONObject(reglementParams,"libelles").toString());
        return reglementCard;
    }

    @Override
    protected Log_User.Element getElementOnClickValidate() {
        return Log_User.Element.POPUP_PAYMENT_CARTE_BANCAIRE_CLICK_VALIDER;
    }

    /**
     * Set by handleExtras and possibly overwritten by createReglement.
     */
    private CardType cardType;
}
