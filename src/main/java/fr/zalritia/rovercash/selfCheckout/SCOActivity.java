/*
 * Runs a self-checkout screen that shows one fragment at a time (country choice, basket, payment,
 * print, end of sale) in a single container. Scanner, back-button and activity-result events are
 * routed to whichever fragment is current. onCreate picks the first fragment from the chosen
 * language and the state of the document held by DocHolder; onResume and deconnection can send the
 * customer back to the country screen. Scanned codes go through onBarCodeScanned to a replaceable
 * barCodeListener, which fragments set and which the fidelity-card flow overwrites to identify a
 * client. The header is redrawn from a HeaderMode whenever a fragment is shown, and seller calls
 * come both from the UI and from the message service through SCOHandler.
 */
package fr.zalritia.rovercash.selfCheckout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import fr.zalritia.commons.SCOFonctionnalities;
import fr.zalritia.commons.activities.Accueil;
import fr.zalritia.commons.activities.encaissement.paymentPopup.PopupPayDeviceActivity;
import fr.zalritia.commons.activities.panier.Panier;
import fr.zalritia.commons.activities.panier.PanierOptionsManager;
import fr.zalritia.commons.graphics.animation.AnimationUtils;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.PopupIdentifyClient;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.payments.PopupAbstractPayBehavior;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.commons.utils.ListenerUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.display.RoverCashLanguage;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.internal.MSHandler;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.internet.httpRequest.LMBHttpRequestNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.msr.MSRManager;
import fr.zalritia.core.process.GLClientByCarte;
import fr.zalritia.core.process.document.DocCancellationProcess;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.Utils;
import fr.zalritia.core.utils.ViewUtils;
import fr.zalritia.rovercash.R;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.operationResult.OperationResult;

import org.apache.commons.lang3.StringUtils;

public class SCOActivity extends RCFragmentActivity implements BarCodeListener {

    /**
     * Static, so the customer's language survives recreation of the activity; null means no
     * language has been chosen yet, and onCreate then shows the country screen when no document
     * exists.
     */
    private static RoverCashLanguage.ROVERCASH_LANGUAGES selectedLocale;
    /**
     * Last language actually loaded by setCurrentLocale; comparing against it avoids reloading
     * language data when the same language is picked again.
     */
    private static RoverCashLanguage.ROVERCASH_LANGUAGES lastLocale;

    private ViewGroup fragmentContainer;
    private SCOFragment fragmentCountry;
    private SCOFragment fragmentPanier;
    private SCOPaiement fragmentPaiement;
    private SCOPrint fragmentPrint;
    private SCOFragment fragmentEndVente;
    /**
     * Fragment whose view sits in fragmentContainer; back presses, refreshes and the scan gate in
     * onBarCodeScanned all go to it, so most callers assume it is non-null once onCreate has run.
     */
    private SCOFragment currentFragment;
    private ScannerUtils scannerUtils;

    private EditText focusEditText;
    private SCOHandler scoHandler;
    private TextView txtContacterVendeurLibelle;

    private View contacterVendeur;
    private Spinner countrySelect;
    private View clientDatas;
    private TextView clientTxt;
    private TextView caisseInfo;
    private TextView fidPoints;
    private View separator1;
    private View separator2;

    /**
     * Receives scans that pass the gate in onBarCodeScanned; null turns scan handling off, which
     * is what showCountry and showEndPage set.
     */
    private BarCodeListener barCodeListener;


    /**
     * Header layout last applied by refreshHeader, reused when the header is redrawn without
     * switching fragment.
     */
    private HeaderMode currentMode;
    enum HeaderMode {
        empty, simple, full;
    }

    @Override
    protected boolean beforeOnBackPressed() {
        // Back is handed to the current fragment and consumed, so the base class behaviour only
        // runs before any fragment has been shown.
        if(currentFragment != null) {
            currentFragment.onBackPressed();
            return true;
        }
        return super.beforeOnBackPressed();
    }

    @Override
    protected boolean isSCOActivity() {
        return true;
    }

    /**
     * Drops the held document when it has no content and no client, so an empty sale does not keep
     * the customer on the basket screen; a document with only a client attached is kept.
     */
    private static void clearDocIfEmpty() {
        if (DocHolder.getInstance().isNotNull()) {
            if (DocHolder.getInstance().getCurrentDoc().isEmpty() && !DocHolder.getInstance().hasClient()) {
                DocHolder.getInstance().clearCurrentDoc();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sco_main_activity);

        CommonsCore.keedAlive(this);

        fragmentContainer = findViewById(R.id.sco_activity_content);

        scannerUtils = new ScannerUtils(this);

        // The static locale outlives the activity, so a recreated activity reloads that language's
        // data when the current language differs.
        if(selectedLocale != null && !RoverCashLanguage.isCurrentLanguage(selectedLocale)) {
            RoverCashLanguage.loadLanguageDatas(this, selectedLocale);
        }

        // The seller popup opened by this listener ends, through its Runnable, by leaving
        // self-checkout and opening the regular basket screen.
        if(scoHandler == null){
            scoHandler = new SCOHandler(new SCOHandlerListener() {
                @Override
                public void callVendeur(){
                    String content = CommonsCore.getResourceString(SCOActivity.this, ApplicationTemplate.isGL()?R.string.please_contact_seller_gl:R.string.please_contact_seller);
                    SCOFonctionnalities.callVendeur(SCOActivity.this, content, false, new Runnable() {
                        @Override
                        public void run() {
                            SCOFonctionnalities.leaveSCO(SCOActivity.this);
                            Panier.open(SCOActivity.this);
                        }
                    });
                }
            });
        }


        initHeaderContent();
        initInfosAndListeners();
        // Hidden numeric field kept focused so scanner keystrokes land in it; scannerUtils listens
        // for its editor action.
        focusEditText = findViewById(R.id.test);
        focusEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        focusEditText.setOnEditorActionListener(scannerUtils);

        // Routing relies on clearDocIfEmpty having run first. With no language and no document,
        // the country screen opens; a paid document that still has a client resumes on the print
        // screen; anything else opens the basket. Example: language chosen, paid sale with a
        // client gives showPrint.
        clearDocIfEmpty();
        if(selectedLocale == null && DocHolder.getInstance().isNull()) {
            showCountry();
        } else if (!DocHolder.getInstance().isEmpty() && DocHolder.getInstance().getCurrentDoc().isPaid() && DocHolder.getInstance().hasClient()){
            showPrint();
        } else {
            showPanier();
        }
    }

    @Override
    public void deconnection(){
        // Nothing is abandoned while the country screen is shown. Elsewhere the language is
        // forgotten, the current sale is cancelled, and once cancellation ends the document is
        // cleared and the country screen is shown.
        if(!(currentFragment instanceof SCOFragment.SCOSelectCountry)){
            selectedLocale = null;
            Panier.abandonVente(getActivity(), DocHolder.getInstance().getCurrentDoc(), true, new DocCancellationProcess.CancellationListener() {

                @Override
                public void onDocHasReglements() {
                }

                @Override
                public void onEnd(long docId) {
                    DocHolder.getInstance().clearCurrentDoc();
                    Log_Dev.vente.i(PanierOptionsManager.OptionAbandonVente.class, "onClick", CommonsCore.getResourceString(SCOActivity.this, R.string.sale_cancelled));
                    showCountry();
                }

                @Override
                public void askRemboursement() {
                }
            });
        }
    }

    private final View.OnClickListener onClickCallVendeur = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            callVendeur(true);
        }
    };

    private final View.OnClickListener onClickFidelity = new View.OnClickListener() {
        // Opens the identification popup after first replacing barCodeListener, so the next
        // accepted scan is read as a fidelity card. On success the popup closes, the header shows
        // the client's details and the fragment is told of the identification.
        @Override
        public void onClick(View v) {
            final SCOIdentificationClientPopup builder = new SCOIdentificationClientPopup(getActivity(), getString(R.string.identification));
            setOnFidelityCardListener(new Runnable() {
                @Override
                public void run() {
                    builder.dismiss();
                    refreshHeader(currentMode);
                    currentFragment.onResume();
                    currentFragment.onSuccessIdentificationClient();
                }
            });
            builder.setOnDismissListener(new Runnable() {
                @Override
                public void run() {
                    currentFragment.onResume();
                }
            });
            builder.show(getActivity());

            // Key events reaching the popup are forwarded to the scanner; otherwise the popup
            // would keep them from the activity's dispatchKeyEvent.
            builder.surchargeKeyEvent(new GetResponse<KeyEvent>() {
                @Override
                public void onResponse(KeyEvent keyEvent) {
                    scannerUtils.dispatchKeyEvent(keyEvent);
                }
            });

        }
    };

    private void initHeaderContent() {
        contacterVendeur = findViewById(R.id.sco_contacter_vendeur);
        txtContacterVendeurLibelle = findViewById(R.id.sco_contacter_vendeur_libelle);
        countrySelect = findViewById(R.id.sco_heade_select_country);
        clientDatas = findViewById(R.id.sco_header_client);
        clientTxt = findViewById(R.id.sco_header_client_txt);
        caisseInfo = findViewById(R.id.sco_header_caisse);
        fidPoints = findViewById(R.id.sco_header_fidelity_points);
        separator1 = findViewById(R.id.sco_header_separator_1);
        separator2 = findViewById(R.id.sco_header_separator_2);
    }

    private void initInfosAndListeners(){
        contacterVendeur.setOnClickListener(onClickCallVendeur);
        clientDatas.setOnClickListener(onClickFidelity);
        initCountrySelect();
    }

    @Override
    protected void amRefresh() {
        currentFragment.refreshView();
    }

    /**
     * Every key event is consumed here (return true) and counts as user activity for the
     * disconnection timeout; events MSRManager reports as its own are kept out of the barcode
     * scanner.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Accueil.DeconnectionTimeOutManager.onUserInteraction(this);
        if(!MSRManager.isFromMSR(event)) {
            scannerUtils.dispatchKeyEvent(event);
        }
        return true;
    }

    /**
     * A Spinner reports a selection when its adapter is first laid out. This flag swallows that
     * first callback, so the programmatic setSelection in initCountrySelect does not trigger a
     * language switch.
     */
    boolean refreshSelection = false;

    private void initCountrySelect() {
        refreshSelection = false;
        countrySelect.setAdapter(new SCOUtils.SCOSpinnerCountryAdapter());
        // Preselects the row whose language matches selectedLocale; with no match (for example
        // null) the spinner keeps its default row.
        for (int i = 0; i < SCOUtils.countries.length; i++) {
            if(selectedLocale == SCOUtils.countries[i].languages){
                countrySelect.setSelection(i);
                break;
            }
        }
        countrySelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(refreshSelection){
                    SCOUtils.ManageCountries mc = SCOUtils.countries[i];
                    // Only a real change calls setCurrentLocale, so reselecting the current
                    // country reloads nothing.
                    if(selectedLocale != mc.languages) {
                        setCurrentLocale(mc.languages);
                    }
                } else {
                    refreshSelection = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    protected void onResume() {
        // Scanner start and handler registration here pair with unregister and destroy in onPause,
        // so scans and seller-call messages are only handled while this screen is in front.
        scannerUtils.start(this);
        focusEditText.requestFocus();
        RoverCashMessageService.getInstance().register(scoHandler);

        boolean docIsNull = DocHolder.getInstance().isNull();
        boolean docIsEmpty = !DocHolder.getInstance().notEmptyOrClient();
        Log_Dev.sco.i(SCOActivity.class, getFragmentAndMethod("onResume"), "LeaveFlag : " + SCOFonctionnalities.leaveFlag + " - docIsNull : " + docIsNull + " - docIsEmpty : "+docIsEmpty);
        // leaveFlag marks that self-checkout was left. Coming back with no sale, or an empty sale
        // without a client, restarts at the country screen; otherwise the current fragment only
        // redraws. The flag is cleared every time, so it affects a single resume.
        if(SCOFonctionnalities.leaveFlag && (docIsNull || docIsEmpty)){
            showCountry();
        } else {
            currentFragment.refreshView();
        }
        SCOFonctionnalities.leaveFlag = false;
        super.onResume();
    }

    @Override
    protected boolean isAvailableForFirstInitOfTpe() {
        // First initialisation of the payment terminal is allowed only while the country or basket
        // screen is shown, not during payment, print or end of sale.
        return currentFragment == fragmentCountry || currentFragment instanceof SCOPanier;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A payment popup that closed on error calls the seller without leaving self-checkout.
        // Other results go to the payment behaviour with the payment fragment's listener, and to
        // the base class when no payment fragment exists or the result was not handled.
        if(requestCode == PopupAbstractPayBehavior.REQUEST_CODE_PAYMENT && resultCode == PopupPayDeviceActivity.RESULT_CODE_CLOSE_ON_ERROR) {
            callVendeur(false);
        } else if (fragmentPaiement == null || !PopupAbstractPayBehavior.manageActivityResult(this, DocHolder.getInstance().getCurrentDoc(), requestCode, resultCode, data, fragmentPaiement.getPaymentAddedListener())) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        RoverCashMessageService.getInstance().unregister(scoHandler);
        scannerUtils.destroy();
    }

    public void refreshHeader() {
        refreshHeader(currentMode);
    }

    /**
     * empty hides the whole header. simple shows seller contact, country, till number and both
     * separators, but no client area. full also shows the client area: greeting and fidelity
     * points when the held document has a client, or a scan-your-card hint otherwise. Till number
     * and seller label are rewritten in every mode, so they follow a language switch.
     */
    private void refreshHeader(HeaderMode mode) {
        currentMode = mode;

        caisseInfo.setText(CommonsCore.getResourceString(this, R.string.caisse_no, RoverCashProfile.getRefCaisse()));

        txtContacterVendeurLibelle.setText(CommonsCore.getResourceString(this, ApplicationTemplate.isGL()?R.string.seller_contact_gl:R.string.seller_contact));
        // OR-ing in the underline flag keeps the text's other paint flags.
        txtContacterVendeurLibelle.setPaintFlags(txtContacterVendeurLibelle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        switch (currentMode){
            case empty:
                ViewUtils.setViewsVisibility(View.INVISIBLE, contacterVendeur, countrySelect, clientDatas, caisseInfo, separator1, separator2, fidPoints);
                break;
            case simple:
                ViewUtils.setViewsVisibility(View.VISIBLE, contacterVendeur, countrySelect, caisseInfo, separator1, separator2);
                ViewUtils.setViewsVisibility(View.INVISIBLE, clientDatas, fidPoints);
                break;
            case full:
                boolean hasDoc = DocHolder.getInstance().isNotNull();
                Client currentClient = DocHolder.getInstance().getCurrentClient();
                if(hasDoc && currentClient != null){
                    ViewUtils.setViewsVisibility(View.VISIBLE, contacterVendeur, countrySelect, clientDatas, caisseInfo, separator1, fidPoints);
                    // With a client shown, the second separator is removed from layout (GONE)
                    // rather than just hidden, unlike the INVISIBLE used by the other modes.
                    separator2.setVisibility(View.GONE);
                    String displayableName = currentClient.getDisplayableName(true);
                    clientTxt.setText(getString(R.string.hello_sbd, displayableName));
                    fidPoints.setText(getString(R.string.you_have_points, currentClient.getNbFidelityPoints()));

                } else {
                    ViewUtils.setViewsVisibility(View.VISIBLE, contacterVendeur, countrySelect, clientDatas, caisseInfo, separator1, separator2);
                    fidPoints.setVisibility(View.GONE);
                    clientTxt.setText(getString(R.string.scan_fidelity_card_sco));
                }

                break;
        }

    }

    public void callVendeur(boolean leaveSco){
        callVendeur("", leaveSco);
    }

    /**
     * Puts an optional reason before the standard seller message. A blank msg gives only the
     * standard sentence, while "No network" gives "No network", a line break, then the standard
     * sentence. leaveSco is passed through to SCOFonctionnalities.
     */
    public void callVendeur(String msg, boolean leaveSco){

        if(StringUtils.isNotBlank(msg)){
            msg += "\n";
        }

        msg += getString(ApplicationTemplate.isGL()?R.string.please_contact_seller_gl:R.string.please_contact_seller);
        SCOFonctionnalities.callVendeur(getActivity(), msg, leaveSco);
    }

    /**
     * Subscribes to the message service under the SCO_CALL_VENDEUR mask; while registered (between
     * onResume and onPause), each such message calls the listener.
     */
    private class SCOHandler extends MSHandler {

        private SCOHandlerListener handlerListener;

        public SCOHandler(SCOHandlerListener handlerListener) {
            super(SCOActivity.class, MSMasks.SCO_CALL_VENDEUR);
            this.handlerListener = handlerListener;
        }

        @Override
        public void handle(Message msg) {
            switch (msg.what) {
                case MSMasks.SCO_CALL_VENDEUR:
                    handlerListener.callVendeur();
                    break;
            }
        }
    }

    interface SCOHandlerListener{
        void callVendeur();
    }

    /**
     * Static, so the identification popup can wire its card button against this activity. When the
     * template is not GL and READ_CLIENT_CARD_COFINOGA is off, the block is hidden and no listener
     * is set.
     */
    public static void startCOF(final SCOActivity activity, View panierFidCof, View startCOF, final Runnable runOnSuccess){
        if (!ApplicationTemplate.isGL() && !RoverCashVariableInstance.READ_CLIENT_CARD_COFINOGA.get()) {
            panierFidCof.setVisibility(View.GONE);
        } else {
            startCOF.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RCPaymentDevice favori = RCPaymentDevice.Utils.getFavori();
                    // Card pre-reading needs a favourite payment device whose hasCofinoga() is
                    // true; otherwise the seller is called, leaving self-checkout only in debug
                    // mode.
                    if (favori != null && favori.hasCofinoga()) {

                        PopupIdentifyClient.SearchClientFidelite.startPrelecture(
                                activity,
                                favori,
                                false,
                                PaymentDevice.TenderType.COFINOGA,
                                new PopupIdentifyClient.SelectClientAfterIdentify(activity, new ListenerUtils.SelectClientListener() {

                                    @Override
                                    public void onSuccess(Client client) {
                                        // A client returned by the card read goes through the same
                                        // success popup as a scanned fidelity card.
                                        activity.popupIdentificationSuccess(client, runOnSuccess);
                                    }

                                    @Override
                                    public void onError(LMDocument.ResultSetClient resultSet) {
                                        Log_Dev.popup.i(SCOActivity.class, "runCofinoga.onError");
                                        activity.callVendeur(resultSet.getMessage(activity), false);
                                    }
                                }) {
                                    @Override
                                    public void onDummyFound(Client c, int code, LMBHttpRequestNew.Origine origine) {
                                        Log_Dev.sco.i(SCOActivity.class, "startCOF", "onDummyFound : " + code + " - " + origine);
                                        // A dummy client is checked with onClientToAdd before it
                                        // is passed on to onClient.
                                        activity.onClientToAdd(c, new Runnable() {
                                            @Override
                                            public void run() {
                                                onClient(c);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onNotFound(String fault) {
                                        super.onNotFound(fault);
                                        // The terminal transaction is stopped before the seller is
                                        // called, so the device is not left waiting on the card.
                                        favori.tryStopTransaction(true);
                                        activity.callVendeur(fault, false);
                                    }
                                }, new PopupIdentifyClient.SearchClientFidelite.OnTpeError() {
                                    @Override
                                    public void run(OperationResult result) {
                                        Log_Dev.popup.i(SCOActivity.class, activity.getFragmentAndMethod("runCofinoga.onTpeError"), result.errorLabel + " - " + favori.getStatutConnexion());
                                        // Terminal errors call the seller with only the standard
                                        // message; self-checkout is left only in debug mode.
                                        activity.callVendeur("", DebugHolder.isDebug());
                                    }
                                });
                    } else {
                        activity.callVendeur("", DebugHolder.isDebug());
                    }
                }
            });
            DisplayUtils.clickEffect(startCOF, 1.01f);
        }
    }

    /**
     * Builds the log tag, e.g. "SCOPanier.onResume" with the basket fragment shown, or just
     * "onResume" before any fragment exists.
     */
    private String getFragmentAndMethod(String method){
        return (currentFragment != null?currentFragment.getClass().getSimpleName() + "." : "") + method;
    }

    @Override
    public void onBarCodeScanned(String codeBarre) {
        // A scan is handled only when a listener is set, the cooldown is over and the current
        // fragment accepts scans. enable is cleared before dispatch, so a second code read during
        // handling is dropped.
        if(barCodeListener != null && enable && currentFragment.scanActif()){
            enable = false;
            try {
                Log_Dev.sco.i(SCOActivity.class, getFragmentAndMethod("onBarCodeScanned"), "Code scanné : " + codeBarre);
                barCodeListener.onBarCodeScanned(codeBarre);
            } catch (Exception e) {
                e.printStackTrace();
                Log_Dev.sco.w(SCOActivity.class, getFragmentAndMethod("onBarCodeScanned"), "Un scanner actif pause probleme : " + e.getMessage());
            }
            // The timer runs on the main looper, so enable is set back on the UI thread 500 ms
            // after the scan.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    enable = true;
                }
            }, 500);
        } else {
            Log_Dev.sco.w(getClass(), getFragmentAndMethod("onBarCodeScanned"), "Listener null ? " + (barCodeListener == null) + " enable " + enable + " scan actif " + currentFragment.scanActif());
        }
    }

    /*
     * Ignore les scans reçus pendant les 500 ms qui suivent un scan traité.
     */
    private boolean enable = true;

    /**
     * Fragments call this to take over scan handling; it replaces any listener, including one set
     * by setOnFidelityCardListener.
     */
    void setCurrentBarcodeListener(BarCodeListener barCodeListener){
        this.barCodeListener = barCodeListener;
    }

    //Vérifie le client ; en cas d'erreur, appelle un vendeur avec un message spécifique
    //(pas de connexion, service client indisponible, client d'une autre enseigne).
    void onClientToAdd(Client c, final Runnable runOnSuccess){
        // The stack trace is built only when client-level info logging is on.
        if(Log_Dev.client.i()) {
            Log_Dev.client.i(SCOActivity.class, getFragmentAndMethod("onClientToAdd"), c + "\n" + Utils.getLogStack());
        }
        GetClientResult res = new GetClientResult(c);
        if(!res.isOK){
            callVendeur(res.messageCallVendeur, false);
        }

        // The callback then runs whether or not the check passed, after any seller call has been
        // started.
        run(runOnSuccess);
    }

    /**
     * Classifies a client. Dummy clients with dummy code 7 or 8, or error code 8, give the
     * no-connection message; error code 9 gives the not-responding message. Other dummy errors
     * fall through to the isFromThisEnseigne check, and a false result gives the scan-error
     * message. isOK stays true only when none of these apply.
     */
    private class GetClientResult {

        public boolean isOK = true;
        public String messageCallVendeur;

        private GetClientResult(Client c){
            if (c.isDummy()) {
                if (c.getDummyCode() == 7 || c.getDummyCode() == 8 || c.getErrorSocleCode() == 8) {
                    messageCallVendeur = SCOActivity.this.getString(R.string.no_internet_connexion);
                    isOK = false;
                    return;
                } else if (c.getErrorSocleCode() == 9) {
                    messageCallVendeur = SCOActivity.this.getString(R.string.service_client_not_responding);
                    isOK = false;
                    return;
                }
                //erreur autre
            }
            if (!c.isFromThisEnseigne()) {
                messageCallVendeur = SCOActivity.this.getString(R.string.client_error_scan);
                isOK = false;
            }
        }
    }

    /**
     * Appelle un vendeur si le client n'est pas trouvé.
     */
    void onClientNotFound(int errorCode, String fault) {
        String vendeurMsg = fault;
        // 404 is replaced by the client-not-found text; for other codes the fault text is passed
        // to the seller as is.
        if(errorCode == 404){
            vendeurMsg = getString(R.string.client_not_found);
        }
        callVendeur(vendeurMsg, false);
    }

    /**
     * A client that fails GetClientResult skips the success popup and runs the callback at once; a
     * valid one shows the popup and runs the callback when it is dismissed.
     */
    void popupIdentificationSuccess(Client c, Runnable runOnSuccess){
        GetClientResult res = new GetClientResult(c);
        if(!res.isOK){
            run(runOnSuccess);
            return;
        }

        MessagePopupNice msgPopup = new MessagePopupNice(CommonsCore.getResourceString(this, R.string.identification_succes),
                CommonsCore.getResourceString(this, R.string.success));
        msgPopup.setOnDismissListener(runOnSuccess);
        msgPopup.show(this);
    }

    /**
     * Null-tolerant runner used for every optional success callback.
     */
    void run(Runnable runOnSuccess){
        if(runOnSuccess != null){
            runOnSuccess.run();
        }
    }

    /**
     * Replaces barCodeListener, so each later accepted scan is treated as a fidelity card until
     * another listener is set or showCountry or showEndPage clears it.
     */
    void setOnFidelityCardListener(final Runnable runOnSuccess) {

        barCodeListener = new BarCodeListener() {

            @Override
            public void onBarCodeScanned(String codeBarre) {
                final LMBSVProgressHUD isLoading = new LMBSVProgressHUD(SCOActivity.this);
                isLoading.setAsDialog(true);
                isLoading.showInView();

                // Only digits are sent to the lookup, e.g. "FID 0012-34" becomes "001234".
                codeBarre = codeBarre.replaceAll("[^0-9]", "");
                GLClientByCarte.get(SCOActivity.this, codeBarre, null, new LMBHttpRequestNew.SearchClientListener() {

                    // Dummy clients are checked first. The loading indicator is closed before any
                    // seller popup, and addClient then attaches the client.
                    @Override
                    public void onDummyClient(Client c, int dummyCode, LMBHttpRequestNew.Origine origine) {
                        Log_Dev.sco.i(SCOActivity.class, getFragmentAndMethod("startCOF"), "onDummyFound : " + dummyCode + " - " + origine);
                        isLoading.dismiss();
                        onClientToAdd(c, new Runnable() {
                            @Override
                            public void run() {
                                addClient(c);
                            }
                        });

                    }

                    @Override
                    public void onNotFound(int errorCode, final String fault) {
                        isLoading.dismiss();
                        onClientNotFound(errorCode, fault);
                    }

                    // The loading indicator stays visible here until attaching the client to the
                    // sale succeeds or fails.
                    @Override
                    public void onClientFound(Client c, boolean newClient) {
                        addClient(c);
                    }

                    @Override
                    public void onAfficheMessage(String message) {
                        isLoading.dismiss();
                    }

                    private void addClient (Client c){
                        // Attaches the client to the current sale. Success goes through the
                        // identification popup; failure calls the seller with the result's
                        // message.
                        ListenerUtils.setClientForCurrentVente(SCOActivity.this, c, new ListenerUtils.SelectClientListener() {
                            @Override
                            public void onSuccess(Client client) {
                                isLoading.dismiss();
                                popupIdentificationSuccess(client, runOnSuccess);
                            }

                            @Override
                            public void onError(LMDocument.ResultSetClient resultSet) {
                                isLoading.dismiss();
                                callVendeur(resultSet.getMessage(SCOActivity.this), false);
                            }
                        });
                    }
                });
            }
        };
    }

    /**
     * The static selection is updated every time, but language data is loaded and screens rebuilt
     * only when it differs from the last loaded language.
     */
    void setCurrentLocale(RoverCashLanguage.ROVERCASH_LANGUAGES selectedLocale) {
        SCOActivity.selectedLocale = selectedLocale;
        if( lastLocale != selectedLocale) {
            lastLocale = selectedLocale;
            RoverCashLanguage.loadLanguageDatas(this, selectedLocale);
            onLangueSwitched();
        }
    }

    /**
     * Identification popup whose buttons are hidden and replaced by the scan-fidelity layout. The
     * no-card button is made invisible, and the card block is wired through startCOF, whose
     * success refreshes the header and closes the popup.
     */
    private class SCOIdentificationClientPopup extends MessagePopupNice {

        private final Activity activity;
        private View layoutPanierFidelityCof;

        public SCOIdentificationClientPopup(Activity activity, String title) {
            super("", title);
            this.activity = activity;
        }

        @Override
        protected void addAdditionalContent(Context context) {
            containerButtons.setVisibility(View.GONE);
            View scanFidelity = inflater.inflate(R.layout.include_sco_scan_fidelity, null, false);
            scanFidelity.findViewById(R.id.btn_sco_panier_pas_de_carte).setVisibility(View.INVISIBLE);
            layoutPanierFidelityCof = scanFidelity.findViewById(R.id.layout_sco_panier_fid_cof);
            startCOF(SCOActivity.this, layoutPanierFidelityCof, layoutPanierFidelityCof.findViewById(R.id.btnStartCOF), new Runnable() {
                @Override
                public void run() {
                    refreshHeader();
                    dismiss();
                }
            });
            ((TextView)scanFidelity.findViewById(R.id.sco_panier_any_fidelity_card)).setText(SCOUtils.getSpanLibFidelity(activity), TextView.BufferType.SPANNABLE);
            ((TextView)scanFidelity.findViewById(R.id.txt_cof_insert_card)).setText(SCOUtils.getSpanLibCofinoga(activity), TextView.BufferType.SPANNABLE);

            additionalContent.addView(scanFidelity);
            // Transparent window background, so only the inflated layout's own background shows.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * The current fragment redraws in place. Cached basket, payment and end-of-sale fragments are
     * dropped, so the show methods rebuild them with the new language, while the country and print
     * fragments are kept. Header and spinner are rebuilt too, which re-arms the spinner's
     * first-callback guard.
     */
    private void onLangueSwitched() {
        currentFragment.refreshView();
        fragmentPanier = null;
        fragmentPaiement = null;
        fragmentEndVente = null;
        refreshHeader(currentMode);
        initCountrySelect();
    }

    private void setCurrentFragment(final SCOFragment fragment){
        // The header is switched before the content, so it matches the incoming fragment.
        refreshHeader(fragment.headerMode);
        if(currentFragment != null) {
            // With a fragment already shown, the container fades over 250 ms and swaps views in
            // the out callback; the first fragment is added directly. currentFragment is assigned
            // right after this call returns.
            AnimationUtils.fadeInAndOut(fragmentContainer, 250, new AnimationUtils.FadeInOutListener() {
                @Override
                public void out() {
                    fragmentContainer.removeAllViews();
                    fragmentContainer.addView(fragment.getView(fragmentContainer));
                    fragment.refreshView();
                }

            });
        } else {
            fragmentContainer.addView(fragment.getView(fragmentContainer));
            fragment.refreshView();
        }
        currentFragment = fragment;
        // Refocuses the hidden field so scanner input keeps landing there after the swap.
        focusEditText.requestFocus();
    }

    void showCountry(){
        // Scans are ignored on the country screen until a fragment sets a new listener.
        barCodeListener = null;
        // Fragments are created lazily and reused, so their state persists between visits unless
        // onLangueSwitched dropped them.
        if(fragmentCountry == null) {
            fragmentCountry = new SCOFragment.SCOSelectCountry(this);
        }
        setCurrentFragment(fragmentCountry);
    }

    void showPanier(){
        if(fragmentPanier == null) {
            fragmentPanier = new SCOPanier(this);
        }
        setCurrentFragment(fragmentPanier);
    }

    void showPaiement(){
        if(fragmentPaiement == null) {
            fragmentPaiement = new SCOPaiement(this);
        }
        setCurrentFragment(fragmentPaiement);
    }

    void showPrint(){
        if(fragmentPrint == null) {
            fragmentPrint = new SCOPrint(this);
        }
        setCurrentFragment(fragmentPrint);
    }

    public SCOFragment.SCOEndVente showEndPage(){
        // Scans are ignored on the end page; the cached fragment is returned so the caller can
        // drive it.
        barCodeListener = null;
        if(fragmentEndVente == null) {
            fragmentEndVente = new SCOFragment.SCOEndVente(this);
        }
        setCurrentFragment(fragmentEndVente);
        return (SCOFragment.SCOEndVente) fragmentEndVente;
    }

    @Override
    public boolean vendeurHasToBeLogged() {
        return false;
    }
}
