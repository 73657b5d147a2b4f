/*
 * Runs a cash-drawer check inside a multi-screen activity. The header holds one button per payment
 * type and a final synthesis button, and each payment-type button opens a counting screen. Every
 * screen writes its counted result into the shared ControleDeCaisse, and the ignored and controled
 * ID lists record which types were skipped or touched. For a shared drawer, the theoretical
 * content is fetched from the server before the buttons are built, because the button list depends
 * on it. Moving between screens saves the current one first. Validating from the synthesis checks
 * the mandatory types, then validates, prints or saves the report, and leaves the screen.
 */
package fr.zalritia.commons.activities.caisse;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.MultiScreenActivity;
import fr.zalritia.commons.activities.ScreenActivity;
import fr.zalritia.commons.activities.caisse.activity.OperationCaisseActivity;
import fr.zalritia.commons.activities.caisse.componants.OperationDeCaisseScreen;
import fr.zalritia.commons.activities.caisse.componants.Tmp_ControleEspecesView;
import fr.zalritia.commons.activities.caisse.componants.cheques.BaseChequeScreen;
import fr.zalritia.commons.activities.caisse.componants.cheques.ChequeCadeauLayout;
import fr.zalritia.commons.activities.caisse.views.ControleView;
import fr.zalritia.commons.graphics.componants.ToggleButonRC;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.caisse.ControleDeCaisse;
import fr.zalritia.core.caisse.ControleReglement;
import fr.zalritia.core.caisse.ControleReglementType;
import fr.zalritia.core.caisse.TiroirCaisseFromLMB;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.LMBCaisseHttpRequest;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBImpression;
import fr.zalritia.core.model.LMBReglements;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.payment.ReglementsTypes;
import fr.zalritia.core.model.payment.reglements.ReglementChequeCadeau;
import fr.zalritia.core.model.terminalCaisse.LMBTiroirCaisse;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseControle;
import fr.zalritia.core.monnayeur.MonnayeurModel;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.wrappers.RCCaisseControleWrapper;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ControleDeCaisseScreen extends ScreenActivity {

    /**
     * State shown for each row of the synthesis: counted, skipped, or still to do. Each value
     * holds a string resource ID that getLib resolves for display.
     */
    public enum Etat {
        controle(R.string.etat_controlle),
        ignore(R.string.etat_ignore),
        aRealiser(R.string.etat_a_realiser);

        private int idLibEtat;


        Etat(int idLibEtat) {
            this.idLibEtat = idLibEtat;
        }

        public String getLib(Context context){
            return CommonsCore.getResourceString(context, idLibEtat);
        }
    }


    /**
     * Accumulates theoretical and counted amounts for the whole check. Every sub-screen writes
     * into it through addControle, and the synthesis reads from it.
     */
    protected ControleDeCaisse controleCaisse;
    private BoutonOperationDeCaisse boutonSynthese;
    /**
     * Payment-type button whose content is displayed. next() uses its position in boutons to find
     * the following button, and openSynthese leaves it unchanged.
     */
    private BoutonOperationDeCaisse boutonSelected;
    /**
     * Null while the synthesis is displayed. Saving and lifecycle forwarding act only when it is
     * set.
     */
    protected OperationDeCaisseScreen.ReglementTypeScreen currentContent;
    private ViewGroup containerControleReglementType;

    /**
     * Payment type IDs the user chose to skip. An edit on the type's screen removes its ID again.
     * populateViews hands the list to controleCaisse.
     */
    private List<Long> ignored = new ArrayList<>();
    /**
     * Payment type IDs the user has actually edited or validated. They get Etat.controle in the
     * synthesis and are excluded from the mandatory-check warning.
     */
    private List<Long> controled = new ArrayList<>();

    protected LMBVendeur currentVendeur;
    /**
     * Refreshed from the synthesis checkbox on validation. It is read when validation finishes,
     * including on the forced-zero path of the warning popup.
     */
    protected boolean imprimerRapport = true;
    /**
     * Cache of content screens keyed by ReglementsTypes value. Reopening a type's button reuses
     * the same screen and the values already entered in it.
     */
    protected Map<ReglementsTypes, OperationDeCaisseScreen.ReglementTypeScreen> contentByType = new HashMap<>();
    /**
     * Payment-type buttons in header order, with the synthesis button appended last by initHeader.
     * next() relies on this order.
     */
    protected List<BoutonOperationDeCaisse> boutons = new ArrayList<>();

    public ControleDeCaisseScreen(MultiScreenActivity multiScreenActivity, LMBVendeur vendeur) {
        super(multiScreenActivity);
        this.currentVendeur = vendeur;
        createControleDeCaisse();
    }

    @Override
    public String getTitle() {
        return CommonsCore.getResourceString(getActivity(), R.string.caisse_controle);
    }

    @Override
    protected int getResLayoutId() {
        return R.layout.tmp_controle_caisse_screen;
    }

    /**
     * Replaces the check created in the constructor with a fresh one before any theoretical data
     * is loaded. For a shared drawer, buttons are built only once the server answers, since
     * getListReglementTypes filters on the theoretical amounts held in controleCaisse.
     */
    @Override
    protected void initContent(View v) {
        createControleDeCaisse();
        this.containerControleReglementType = (ViewGroup) findViewById(R.id.containerControle);

        if(TerminalCaisseHolder.getInstance().isCaissePartage()){
            getContenuFromLMB();
        } else {
            createBoutons();
            initHeader();
        }

    }

    /**
     * Sends a GET to CAISSE_CONTENU for the current drawer ID. A body with a "contenu" array loads
     * the theoretical content, then builds the buttons and header. A failed request or a missing
     * key shows a popup whose dismissal leaves the screen. Having no drawer leaves the screen at
     * once.
     */
    private void getContenuFromLMB(){
        try {

            new LMBCaisseHttpRequest(ApiUtil.APIs.CAISSE_CONTENU.toString(), TerminalCaisseHolder.getInstance().getTiroirId(), new httpResponseListenerNew() {
                @Override
                public void onFailed(int errorCode, String message) {
                    Log_Dev.caisse.w(ControleDeCaisse.class, "getContenuFromLMB", "Impossible de récupérer le contenu de la caisse code : "+errorCode+" message "+message);
                    // Turns the error code and raw message into the text shown to the user.
                    final String finalMessage = LMBCaisseHttpRequest.getMessage(getActivity(), errorCode, message);
                    MessagePopupNice.show(multiScreenActivity.getActivity(), finalMessage, getActivity().getString(R.string.impossible_acceder_contenu_caisse), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            multiScreenActivity.onBackPressed();
                        }
                    });
                }

                @Override
                public void onSuccess(HttpResponseNew response) {
                    manageResponse(response.body);
                }



                private void manageResponse(JSONObject body) {
                    // A successful response without "contenu" is handled as an error, like a
                    // failed request.
                    if(body.has("contenu")){
                        TiroirCaisseFromLMB tiroirCaisseFromLMB = TiroirCaisseFromLMB.fromJSON(GetterUtil.getJsonArray(body, "contenu"));
                        addControleTheoriqueFromLMB(tiroirCaisseFromLMB);
                        createBoutons();
                        initHeader();
                    } else {
                        Log_Dev.caisse.w(OperationCaisseActivity.class, "createContentFromLMB#onSuccess", "Pas de contenu dans le body : "+body.toString());
                        MessagePopupNice.show(multiScreenActivity.getActivity(), multiScreenActivity.getActivity().getString(R.string.impossible_charger_contenu_caisse), multiScreenActivity.getActivity().getString(R.string.error), new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                multiScreenActivity.onBackPressed();
                            }
                        });
                    }
                }
            }).executeGet();
        } catch (TerminalCaisseHolder.NoTiroirCaisseException e) {
            e.printStackTrace();
            Log_Dev.caisse.w(ControleDeCaisse.class, "getContenuFromLMB", "Pas de tiroir caisse lors du controle");
            multiScreenActivity.onBackPressed();
        }
    }

    /**
     * Creates only the button objects; their views are inflated in initHeader.
     */
    private void createBoutons() {
        for(ReglementType type : getListReglementTypes()){
            boutons.add(new BoutonReglementType(type));
        }
    }

    /**
     * Clears the header, adds the payment-type buttons, opens the first one, then appends the
     * synthesis button. Because that button is added to boutons after the types, it is the last
     * entry.
     */
    protected void initHeader() {
        ViewGroup container_types = (ViewGroup) findViewById(R.id.container_types);
        container_types.removeAllViews();
        for(BoutonOperationDeCaisse bouton : boutons){
            if(bouton instanceof BoutonReglementType){
                bouton.initView();
                container_types.addView(bouton.getView());
            }
        }
        // Requires at least one listed payment type, since get(0) on an empty list throws.
        BoutonOperationDeCaisse boutonDeDebut = boutons.get(0);
        if(boutonDeDebut instanceof BoutonReglementType) {
            updateContent((BoutonReglementType) boutonDeDebut);
        }
        boutonSynthese = new BoutonOperationDeCaisse(CommonsCore.getResourceString(getActivity(), R.string.synthese).toUpperCase());
        boutonSynthese.initView();
        boutonSynthese.setOnClickListener(new PerformedClickListener(Log_User.Element.CAISSE_CONTROLE_CLICK_SYNTESE) {
            @Override
            public void performClick(View v) {
                openSynthese();
            }
        });
        container_types.addView(boutonSynthese.getView());
        // Placed last so that next() from the final payment type reaches it and opens the
        // synthesis.
        boutons.add(boutonSynthese);

    }

    /**
     * Starts from the active incoming payment type IDs and drops cash when a MonnayeurModel
     * exists. A type is kept if it has an active mobile mode or an entry among the theoretical
     * amounts, and if its enum passes isDisplayableInSynthese. For example, a cheque type with no
     * mobile mode but with a theoretical entry is kept; the same type with neither is dropped.
     */
    public List<ReglementType> getListReglementTypes(){
        List<ReglementType> reglements = new ArrayList<>();
        List<Long> entrantsActifID = ReglementType.getEntrantsActifID();
        MonnayeurModel monnayeur = MonnayeurModel.get();
        if(monnayeur != null){
            // Long.valueOf makes this call remove(Object) rather than remove(int index), so the ID
            // itself is removed and not a position.
            entrantsActifID.remove(Long.valueOf(ReglementType.getEspeceEntrantID()));
        }
        for(long id : entrantsActifID){
            ReglementType reglementType = ReglementType.get(id);
            boolean aModeReglementActifMobile = reglementType != null && reglementType.hasReglementModeActivated();
            boolean isControle = reglementType != null && isReglementTypeInControle(id);
            // A null type has both flags false, so short-circuiting keeps it from reaching
            // isDisplayableInSynthese.
            if((aModeReglementActifMobile || isControle) && isDisplayableInSynthese(reglementType)){
                reglements.add(reglementType);
            }
        }
        return reglements;
    }

    /**
     * Linear scan of the theoretical entries loaded into controleCaisse, for example from the
     * server content.
     */
    private boolean isReglementTypeInControle(long reglementTypeID){
        for(ControleReglementType reglementType : controleCaisse.getTheoriquesReglementType()){
            if(reglementTypeID == reglementType.getReglementTypeID()){
                return true;
            }
        }
        return false;
    }

    /**
     * Refuses to leave when the current screen's check fails. Otherwise it saves that screen,
     * clears currentContent and builds a new synthesis screen, so the synthesis reflects the
     * latest saved values each time it opens.
     */
    private void openSynthese() {
        if(currentContent != null && !currentContent.checkControle()){
            return;
        }
        // Must run before currentContent is cleared, or the values entered on the last screen
        // would not reach controleCaisse.
        saveCurrentControle();
        this.currentContent = null;
        containerControleReglementType.removeAllViews();
        ControleSyntheseScreen synthese = new ControleSyntheseScreen(getActivity());
        containerControleReglementType.addView(synthese.getView());
        for(BoutonOperationDeCaisse bouton : boutons){
            bouton.setSelected(false);
        }
        boutonSynthese.setSelected(true);
    }

    /**
     * Protected hook so a subclass can supply its own ControleDeCaisse instance.
     */
    protected void createControleDeCaisse(){
        this.controleCaisse = new ControleDeCaisse();
    }

    protected void addControleTheoriqueFromLMB(TiroirCaisseFromLMB tiroirCaisseFromLMB) {
        controleCaisse.addControleTheoriqueFromLMB(tiroirCaisseFromLMB);
    }

    /**
     * Opens the button after the selected one, or the synthesis when that button is not a payment
     * type. For example, with boutons [cash, cheque, synthesis] and cheque selected at index 1,
     * index 2 holds the synthesis, so openSynthese runs.
     */
    private void next() {
        int index = boutons.indexOf(boutonSelected);
        BoutonOperationDeCaisse next = boutons.get(index+1);
        if(next instanceof BoutonReglementType){
            updateContent((BoutonReglementType) next);
        } else {
            openSynthese();
        }
    }

    /**
     * Returns true when no displayed mandatory type is left uncounted with a non-zero theoretical
     * total. Otherwise it shows a warning popup and returns false, and validation continues only
     * through the popup's force-to-zero button.
     */
    protected boolean isNoControleARealiser() {
        List<Long> idReglementsTypesObligatoires = getIdReglementsTypesObligatoires();
        List<Long> idReglementsNonRealises = new ArrayList<>();
        StringBuilder libReglementsNonRealises = new StringBuilder();
        boolean first = true;
        for(ReglementType typeAffiche : getListReglementTypes()){
            long reglementTypeID = typeAffiche.getKeyValue();
            if(idReglementsTypesObligatoires.contains(reglementTypeID) && !controled.contains(reglementTypeID)){
                ReglementType reglementType = ReglementType.get(reglementTypeID);
                BigDecimal theoriqueReglementType = BigDecimal.ZERO;
                // Sums the theoretical total over every currency of the type. For example, 50 in
                // one currency and 0 in another gives 50, so the type is listed.
                for(long deviseId : controleCaisse.getAllDevisesID(reglementTypeID)) {
                    theoriqueReglementType = theoriqueReglementType.add(controleCaisse.getTheoriqueReglementType(reglementTypeID).getTotalByDevise(deviseId));
                }
                if(reglementType != null && theoriqueReglementType.compareTo(BigDecimal.ZERO) != 0) {
                    idReglementsNonRealises.add(reglementTypeID);
                    // Builds a comma-separated, lower-cased list such as "cash, cheques", and a
                    // final period is appended when the message is formatted.
                    if(!first){
                        libReglementsNonRealises.append(", ");
                    } else {
                        first = false;
                    }
                    libReglementsNonRealises.append(reglementType.getLibelle().toLowerCase());
                }
            }
        }

        if(idReglementsNonRealises.size() > 0){
            String message = CommonsCore.getResourceString(getActivity(), R.string.message_controles_obligatoires, libReglementsNonRealises.append(".").toString());
            String title = CommonsCore.getResourceString(getActivity(), R.string.warning);
            YesNoPopupNice popup = new YesNoPopupNice(message, title);
            // The "no" button is relabelled as forcing the check to a zero amount, formatted with
            // the currency symbol.
            popup.setNoButtonText(CommonsCore.getResourceString(getActivity(), R.string.forcer_controle_zero, LMBPriceDisplay.getDisplayablePriceWithSymboleDevise(BigDecimal.ZERO)));
            popup.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                @Override
                public void onPopupValidated(boolean validate) {
                    // A false answer is the force-to-zero choice. Each pending type gets an empty
                    // control and is marked controled, then validation runs. A true answer leaves
                    // the user on the synthesis.
                    if (!validate) {
                        for(long reglementTypeID : idReglementsNonRealises){
                            controleCaisse.addControle(new ControleReglementType(reglementTypeID));
                            controled.add(reglementTypeID);
                        }
                        onClickValiderControle(controleCaisse, imprimerRapport);
                    }
                }
            });
            popup.show(getActivity());
            return false;
        }
        return true;

    }

    /**
     * Delegates to ControleDeCaisse.valider. On success it either queues and prints the report, or
     * builds the wrapper JSON and saves it as a preview for the seller. It then shows a
     * non-cancellable popup whose validation leaves the screen. On error only the message is shown
     * and the screen stays.
     */
    protected void onClickValiderControle(ControleDeCaisse controleDeCaisse, boolean imprimerRapport) {
        controleDeCaisse.valider(getActivity(), currentVendeur, new ControleDeCaisse.ControleListener() {
            @Override
            public void onFinished(TiroirCaisseControle tiroirCaisseControle) {
                RCCaisseControleWrapper wrapper = new RCCaisseControleWrapper(tiroirCaisseControle);
                if(imprimerRapport){
                    RCSinglePrinterManager.Queue(wrapper);
                    RCSinglePrinterManager.Print();
                } else {
                    wrapper.initJsonWrapper(ControleDeCaisseScreen.this.getActivity());
                    LMBImpression.saveInfosImpression(wrapper, LMBImpression.TypeImpressions.preview, currentVendeur);
                }
                MessagePopupNice popup = new MessagePopupNice(getActivity().getString(R.string.controle_valide),
                        CommonsCore.getResourceString(ControleDeCaisseScreen.this.getActivity(), R.string.caisse_controle));
                popup.setCancellable(false);
                popup.showCloseButton(false);
                popup.setOnValidateListener(new Runnable() {
                    @Override
                    public void run() {
                        multiScreenActivity.onBackPressed();
                    }
                });
                popup.show(getActivity());
            }

            @Override
            public void onError(TiroirCaisseControle tiroirCaisseControle, String message) {
                MessagePopupNice popup = new MessagePopupNice(message, CommonsCore.getResourceString(getActivity(), R.string.error));
                popup.showCloseButton(false);
                popup.show(getActivity());
            }
        });
    }

    /**
     * Whitelist of the seven enum values that createContent can build a screen for; any other
     * value returns false. This keeps every listed button backed by a screen.
     */
    private boolean isDisplayableInSynthese(ReglementType reglementType){
        switch (reglementType.getReglementTypes()){
            case kdo_chq_entrant:
                return true;
            case tr:
            case tr_entrant:
                return true;
            case tv:
            case tv_entrant:
                return true;
            case esp_entrant:
                return true;
            case chq_entrant:
                return true;
        }
        return false;
    }

    /**
     * Order matters here. The outgoing screen is saved and paused before currentContent is
     * switched, then the new screen is resumed and its view replaces the old one.
     */
    protected void setContent(OperationDeCaisseScreen.ReglementTypeScreen content) {
        saveCurrentControle();
        if(currentContent != null){
            currentContent.onPause();
        }
        currentContent = content;
        currentContent.onResume();
        containerControleReglementType.removeAllViews();
        containerControleReglementType.addView(content.getView());
    }

    /**
     * Stores the current screen's result; ignored screens return their theoretical amounts as the
     * counted result.
     */
    protected void saveCurrentControle() {
        if (currentContent != null){
            controleCaisse.addControle(currentContent.getControle());
        }
    }

    /**
     * Stays on the current screen when its check fails. Otherwise it marks this button alone as
     * selected and shows its cached or newly created content.
     */
    private void updateContent(BoutonReglementType bouton) {
        if (currentContent != null && !currentContent.checkControle()) {
            return;
        }
        this.boutonSelected = bouton;
        for(BoutonOperationDeCaisse b : boutons){
            b.setSelected(false);
        }
        bouton.setSelected(true);
        OperationDeCaisseScreen.ReglementTypeScreen content = bouton.createContent();
        setContent(content);
    }

    /**
     * Synthesis bound to controleCaisse, with the validation button relabelled for a check.
     */
    private class ControleSyntheseScreen extends OperationDeCaisseScreen.SyntheseScreen{

        private ControleSyntheseScreen(Activity activity) {
            super(activity, controleCaisse);
            TextView btnValiderControle = (TextView) view.findViewById(R.id.btnValidateControle);
            btnValiderControle.setText(CommonsCore.getResourceString(activity, R.string.valider_controle));
        }

        @Override
        protected int getLayoutID() {
            // Tablet and phone layouts differ.
            return CommonsCore.isTabMode()?R.layout.fermeture_caisse_controle_synthese:R.layout.p_fermeture_caisse_controle_synthese;
        }

        @Override
        protected void onClickValider() {
            Log_User.logClick(Log_User.Element.CAISSE_VALIDATE_CONTROLE);
            // Read before the mandatory check, because the popup's forced path validates later
            // using this field.
            imprimerRapport = getImprimerRapport();
            boolean terminer = isNoControleARealiser();
            if(terminer){
                onClickValiderControle(controleDeCaisse, imprimerRapport);
            }
        }

        /**
         * Adds rows for each displayed type. A type known to the check gets one row per currency.
         * A skipped type shows its theoretical amount against 0. Otherwise, edited gives controle,
         * a non-zero theoretical amount gives aRealiser, and zero gives ignore. A type with no
         * currency, or unknown to the check, gets an ignored zero row in the current currency. For
         * example, untouched cheques of 120 show aRealiser.
         */
        @Override
        protected void populateViews(ViewGroup container) {
            List<Long> allReglementsTypesID = controleDeCaisse.getAllReglementsTypesID();
            for(ReglementType reglementType : getListReglementTypes()){
                long reglementTypeID = reglementType.getKeyValue();
                if(allReglementsTypesID.contains(reglementTypeID)) {
                    List<Long> allDevisesID = controleDeCaisse.getAllDevisesID(reglementTypeID);
                    // Passes the current skipped list to controleCaisse before the rows are built.
                    controleCaisse.setIgnored(ignored);
                    if (allDevisesID.size() > 0) {
                        for (long idDevise : allDevisesID) {
                            BigDecimal theorique = controleDeCaisse.getTheoriqueReglementType(reglementTypeID).getTotalByDevise(idDevise);
                            //Si dans la liste des ignorées
                            if (ignored.contains(reglementTypeID)) {
                                container.addView(createControleViewIgnored(reglementTypeID, theorique).getView());

                            } else {
                                BigDecimal controle = controleDeCaisse.getControleReglementType(reglementTypeID).getTotalByDevise(idDevise);
                                Etat etat = controled.contains(reglementTypeID) ? Etat.controle
                                        : theorique.compareTo(BigDecimal.ZERO) != 0 ? Etat.aRealiser : Etat.ignore;
                                container.addView(new ControleView(getActivity(), controleDeCaisse, reglementTypeID, idDevise, theorique, controle, etat).getView());
                            }
                        }
                    } else {
                        container.addView(new ControleView(getActivity(), controleDeCaisse, reglementTypeID, DeviseHolder.getCurrentId(), BigDecimal.ZERO, BigDecimal.ZERO, Etat.ignore).getView());
                    }
                } else {
                    container.addView(createControleViewIgnored(reglementType.getKeyValue(), BigDecimal.ZERO).getView());
                }
            }
        }

        /**
         * Ignored rows always show a counted amount of zero in the current currency.
         */
        private ControleView createControleViewIgnored(long reglementTypeID, BigDecimal theorique){
            return new ControleView(getActivity(), controleDeCaisse, reglementTypeID, DeviseHolder.getCurrentId(), theorique, BigDecimal.ZERO, Etat.ignore);
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        if(currentContent != null){
            currentContent.onPause();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        if(currentContent != null){
            currentContent.onResume();
        }
    }

    /**
     * Forwards the back press to the current screen and always returns false, whatever that screen
     * did.
     */
    @Override
    public boolean onBackPressed() {
        if(currentContent != null){
            currentContent.onBackPressed();
        }
        return false;
    }

    /**
     * Header tab with a label and an underline. initView must run before setSelected,
     * setOnClickListener or getView, since they use the inflated views.
     */
    private class BoutonOperationDeCaisse {

        private String label;
        private View view;
        private TextView txtLabel;
        private View underline;

        protected BoutonOperationDeCaisse(String label) {
            this.label = label;
        }

        protected void initView(){
            view = getLayoutInflater().inflate(R.layout.bouton_controle_reglement_type, null);
            // The content description is derived from the label, so each header button can be told
            // apart by its label.
            view.setContentDescription("bouton_header_"+DisplayUtils.formatStrToContentDescription(label));
            txtLabel = (TextView) view.findViewById(R.id.txt);
            txtLabel.setText(label);
            underline = view.findViewById(R.id.underline);
            DisplayUtils.addRippleEffect(view);
        }

        protected void setSelected(boolean bool){
            // Bold keeps the current typeface family. Normal passes a null typeface, which falls
            // back to the default family.
            txtLabel.setTypeface(bool?txtLabel.getTypeface():null, bool?Typeface.BOLD:Typeface.NORMAL);
            underline.setVisibility(bool?View.VISIBLE:View.INVISIBLE);
        }

        /**
         * Wraps the given listener in one logged as CAISSE_CONTROLE_BUTTON with this label, then
         * delegates the click to it.
         */
        public void setOnClickListener(final PerformedClickListener listener){
            view.setOnClickListener(new PerformedClickListener(Log_User.Element.CAISSE_CONTROLE_BUTTON, label) {
                @Override
                public void performClick(View v) {
                    listener.performClick(v);
                }
            });
        }

        public View getView() {
            return view;
        }
    }

    /**
     * Header button for one payment type; a click opens that type's content through updateContent.
     */
    private class BoutonReglementType extends BoutonOperationDeCaisse {

        private ReglementType type;

        private BoutonReglementType(ReglementType type) {
            super(type.getLibelle());
            this.type = type;
        }

        @Override
        protected void initView(){
            super.initView();
            setOnClickListener(new PerformedClickListener(Log_User.Element.CAISSE_CONTROLE_CLICK_TYPE_REGLEMENT, type.getLibelle()) {
                @Override
                public void performClick(View v) {
                    updateContent(BoutonReglementType.this);
                }
            });
        }

        /**
         * Returns the cached screen for the enum value when one exists. For a shared drawer it
         * picks the FromLMB variants, which take their cheques from the theoretical content. Cash
         * always gets ControleEspecesScreen. Any other enum value would leave screen null, but
         * getListReglementTypes only admits the handled values.
         */
        private OperationDeCaisseScreen.ReglementTypeScreen createContent() {
            OperationDeCaisseScreen.ReglementTypeScreen screen = null;
            ReglementsTypes reglementTypes = type.getReglementTypes();
            if(contentByType.containsKey(reglementTypes)){
                return contentByType.get(reglementTypes);
            }
            switch (reglementTypes){
                case tr:case tr_entrant:
                    screen = TerminalCaisseHolder.getInstance().isCaissePartage() ? new ControleChequeRestaurantFromLMBScreen(type.getKeyValue()) : new ControleChequeRestaurantScreen(type.getKeyValue());
                    break;
                case tv: case tv_entrant: case chq_entrant:
                    screen = TerminalCaisseHolder.getInstance().isCaissePartage() ? new ControleChequeBancaireFromLMBScreen(type.getKeyValue()) : new ControleChequeBancaireScreen(type.getKeyValue());
                    break;
                case kdo_chq_entrant:
                    screen = TerminalCaisseHolder.getInstance().isCaissePartage() ? new ControleChequeCadeauFromLMBScreen(type.getKeyValue()) : new ControleChequeCadeauScreen(type.getKeyValue());
                    break;
                case esp_entrant:
                    screen = new ControleEspecesScreen();
                    break;
            }
            contentByType.put(reglementTypes, screen);
            return screen;
        }
    }

    /**
     * Cash counting screen wrapping Tmp_ControleEspecesView. Validating stores the control and
     * moves on. Any edit marks cash as controled and un-skips it. Ignoring marks it skipped and
     * moves on. The mandatory type list comes from the outer screen.
     */
    private class ControleEspecesScreen extends OperationDeCaisseScreen.ReglementTypeScreen{

        private Tmp_ControleEspecesView controleEspecesView;
        private boolean isIgnored;

        private ControleEspecesScreen(){
            super(ControleDeCaisseScreen.this.multiScreenActivity.getLayoutInflater());
            view = controleEspecesView = new Tmp_ControleEspecesView(getActivity(), new Tmp_ControleEspecesView.ControleEspecesListener() {
                @Override
                public void onValidate(ControleReglementType controle) {
                    isIgnored = false;
                    controleCaisse.addControle(controle);
                    next();
                }

                @Override
                public void onUpdated() {
                    long espeEntrantID = ReglementType.getEspeceEntrantID();
                    if(!controled.contains(espeEntrantID)){
                        controled.add(espeEntrantID);
                    }
                    isIgnored = false;
                    // The Long cast selects remove(Object), so the ID is removed rather than an
                    // index.
                    ignored.remove((Long)espeEntrantID);
                }

                @Override
                public void onIgnore() {
                    isIgnored = true;
                    ignored.add(ReglementType.getEspeceEntrantID());
                    next();
                }
            }){
                @Override
                protected List<Long> getIdReglementsTypesObligatoires() {
                    return ControleDeCaisseScreen.this.getIdReglementsTypesObligatoires();
                }
            };
            // The print checkbox is hidden here; printing follows the synthesis screen's choice.
            controleEspecesView.findViewById(R.id.checkbox_impression).setVisibility(View.GONE);
            controleEspecesView.setControleDeCaisse(controleCaisse);
        }

        /**
         * When cash is skipped, the theoretical amounts are returned as the counted result, so
         * counted equals expected.
         */
        @Override
        public ControleReglementType getControle() {
            return isIgnored ? controleCaisse.getTheoriqueReglementType(ReglementType.getEspeceEntrantID()) : controleEspecesView.getControle();
        }

    }

    /**
     * Shared counting screen for cheque-like types. Skip buttons are hidden for mandatory types,
     * and skipping marks the type and moves on. isIgnored is reset on resume, so a reopened screen
     * counts again.
     */
    public abstract class ControleChequeScreen extends BaseChequeScreen{
        protected boolean isIgnored;

        private ControleChequeScreen(long reglementTypeID) {
            super(multiScreenActivity.getActivity(), multiScreenActivity.getLayoutInflater(), reglementTypeID);
        }

        @Override
        public void initView() {
            super.initView();
            view.findViewById(R.id.txtTitre).setVisibility(View.VISIBLE);
            // The theoretical block is shown only to sellers allowed to see drawer amounts.
            view.findViewById(R.id.layoutTheorique).setVisibility(VendeurHolder.getCurrentVendeur().canVisualiserMontantsCaisse() ? View.VISIBLE : View.GONE);
            // Both layout variants are filled; updateTheorique does nothing when a variant's views
            // are absent.
            updateTheorique((TextView) view.findViewById(R.id.txtMontantTheorique), (TextView) view.findViewById(R.id.txtNombreTheorique));
            updateTheorique((TextView) view.findViewById(R.id.txtMontantTheorique2), (TextView) view.findViewById(R.id.txtNombreTheorique2));
            List<Long> idReglementsTypesObligatoires = ControleDeCaisseScreen.this.getIdReglementsTypesObligatoires();
            View ignore = view.findViewById(R.id.btnIgnorerCheques);
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            ignore.setVisibility(idReglementsTypesObligatoires.contains(idReglementType) ? View.INVISIBLE : View.VISIBLE);
            ignore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log_User.logClick(Log_User.Element.CAISSE_CLICK_IGNORER);
                    isIgnored = true;
                    ignored.add(idReglementType);
                    next();
                }
            });
            View ignore2 = view.findViewById(R.id.btnIgnorerCheques2);
            if(ignore2 != null){
                ignore2.setVisibility(idReglementsTypesObligatoires.contains(idReglementType) ? View.INVISIBLE : View.VISIBLE);
                ignore2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log_User.logClick(Log_User.Element.CAISSE_CLICK_IGNORER);
                        isIgnored = true;
                        ignored.add(idReglementType);
                        next();
                    }
                });
            }
            txtTitreMontantControle.setText(CommonsCore.getResourceString(ControleDeCaisseScreen.this.getActivity(), R.string.montant_controled));
        }

        @Override
        public ControleReglementType getControle() {
            // Uses the theoretical amounts when this screen's own skip flag or the base class's
            // isIgnored() is set.
            return isIgnored || isIgnored() ? controleCaisse.getTheoriqueReglementType(idReglementType) : super.getControle();
        }

        private void updateTheorique(final TextView montant, final TextView nombre){

            if(montant != null && nombre != null){
                update(cheques, montant, nombre);
            }
        }

        /**
         * While isInit is set, the call only clears it, so the initial fill does not count as a
         * user edit. Later calls mark the type controled and un-skip it.
         */
        @Override
        public void updateControle() {
            super.updateControle();
            if(isInit){
                isInit = false;
            }else {
                if (!controled.contains(idReglementType)) {
                    controled.add(idReglementType);
                }
                ignored.remove((Long) idReglementType);
                isIgnored = false;
            }
        }

        /**
         * Builds a control from the selected cheques only. A cheque whose addReglement throws
         * NoEspecesException is logged and left out. The control is then stored and the next
         * button opened.
         */
        @Override
        protected void onClickValidate() {
            ControleReglementType controle = new ControleReglementType(idReglementType);
            for (ChequeView ch : cheques) {
                if (ch.isSelected()) {
                    try {
                        Log_Dev.caisse.d(ControleChequeScreen.this.getClass(), "onClickValider", "Ajout d'un reglement dans le controle de cheque : uuid reglement "+ch.getUuidReglement());
                        controle.addReglement(ch.getUuidReglement(), ch.getReglementID(), idReglementType, ch.getMontant(), ch.getDeviseID());
                    } catch (ControleDeCaisse.NoEspecesException e) {
                        Log_Dev.caisse.w(ControleChequeScreen.this.getClass(), "onClickValider", "Erreur :  "+e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
            controleCaisse.addControle(controle);
            next();
        }

        @Override
        public void onResume() {
            isIgnored = false;
            super.onResume();
        }

        /**
         * A skipped screen passes the check whatever its contents, so leaving it is never blocked.
         */
        @Override
        public boolean checkControle() {
            return isIgnored || super.checkControle();
        }
    }

    public class ControleChequeBancaireScreen extends ControleChequeScreen {
        private ControleChequeBancaireScreen(long idReglementType) {
            super(idReglementType);
        }

        @Override
        protected void initCheques(){
            initChequesBancaire();
        }
    }

    /**
     * Builds one cheque view per theoretical payment, with content descriptions cheque_item_0,
     * cheque_item_1, and so on in order.
     */
    public class ControleChequeBancaireFromLMBScreen extends ControleChequeBancaireScreen {
        private ControleChequeBancaireFromLMBScreen(long idReglementType) {
            super(idReglementType);
        }

        @Override
        protected void initChequesBancaire(){
            List<ControleReglement> reglements = controleCaisse.getTheoriqueReglementType(idReglementType).getReglements();
            int i = 0;
            for(ControleReglement reglement : reglements){
                ChequeView view = new ChequeView(reglement);
                view.getView().setContentDescription("cheque_item_"+i);
                containerCheques.addView(view.getView());
                cheques.add(view);
                i++;
            }
        }
    }

    public class ControleChequeCadeauScreen extends ControleChequeScreen {
        private ControleChequeCadeauScreen(long idReglementType) {
            super(idReglementType);
        }

        @Override
        protected void initCheques(){
            initChequesCadeau();
        }

        /**
         * Reads the barcode to find the operator. Null or "autre" goes to the miscellaneous group.
         * Otherwise the cheque goes into its operator's group, whose layout is created on first
         * use. The cheque is then selected and its group's select-all state refreshed.
         */
        @Override
        protected void onAddCheque(LMBReglements reglements) {
            ChequeView chequeView = createChequeView(reglements);
            String codeBarre = getCodeBarreChequeCadeau(reglements);
            chequeView.setBarCode(codeBarre);
            ReglementChequeCadeau.Operateurs operateur = ReglementChequeCadeau.getOperateur(codeBarre);
            if(operateur == null || operateur == ReglementChequeCadeau.Operateurs.autre){
                divers.add(chequeView);
                diversLayout.updateLayout();
                diversLayout.checkAllSelected();
            } else {
                chequeView.setLibOperator(operateur.getLib());
                if(!chequesMap.containsKey(operateur)){
                    chequesMap.put(operateur, new ArrayList<ChequeView>());
                }
                chequesMap.get(operateur).add(chequeView);
                if(!layouts.containsKey(operateur)){
                    ChequeCadeauLayout chequeCadeauLayout = new ChequeCadeauLayout(operateur.getLib(), chequesMap.get(operateur), inflater);
                    chequeLayouts.add(chequeCadeauLayout);
                    // Inserted before the container's last two children, so new operator groups
                    // stay above them.
                    containerCheques.addView(chequeCadeauLayout.getView(), containerCheques.getChildCount() - 2);
                    layouts.put(operateur, chequeCadeauLayout);
                } else {
                    layouts.get(operateur).updateLayout();
                }
            }
            cheques.add(chequeView);
            chequeView.setSelectedWithUpdate(true);
            if(operateur == null || operateur == ReglementChequeCadeau.Operateurs.autre) {
                diversLayout.checkAllSelected();
            }else {
                layouts.get(operateur).checkAllSelected();
            }
        }

        /**
         * A toggle exists only when both entry modes are allowed. Detailed entry is shown when it
         * is allowed and either quick entry is not, or detailed is the favourite. For example,
         * both modes with quick favoured gives the toggle off and quick entry. Detailed only gives
         * no toggle and detailed entry. Neither mode falls to quick entry.
         */
        @Override
        protected ToggleButonRC initToggle() {
            ToggleButonRC toggle = null;

            LMBTiroirCaisse.PreferencesComptage preferencesComptage = TerminalCaisseHolder.getInstance().getTiroirCaisse().getPreferencesComptageChequeCadeau();
            boolean hasSaisieDetaille = preferencesComptage.hasSaisieDetaille();
            boolean hasSaisieRapide = preferencesComptage.hasSaisieRapide();
            boolean isSaisieDetailleFavori = preferencesComptage.isSaisieDetailleFavori();
            Log_Dev.caisse.i(ControleChequeCadeauScreen.class, "initToggle", "Detaillee : "+hasSaisieDetaille+"\nRapide : "+hasSaisieRapide+"\nFavori : "+preferencesComptage.getMethodeFavorie());
            if(hasSaisieDetaille && hasSaisieRapide) {
                 toggle = super.initToggle();
            }
            if(hasSaisieDetaille && (!hasSaisieRapide || isSaisieDetailleFavori)){
                Log_Dev.caisse.i(ControleChequeCadeauScreen.class, "initToggle", "Affichage saisie détaillé");
                if(toggle != null){
                    Log_Dev.caisse.i(ControleChequeCadeauScreen.class, "initToggle", "Toggle : true");
                    toggle.setToggle(true);
                }
                saisieDetaillee();
            } else {
                Log_Dev.caisse.i(ControleChequeCadeauScreen.class, "initToggle", "Affichage saisie rapide");
                if(toggle != null) {
                    Log_Dev.caisse.i(ControleChequeCadeauScreen.class, "initToggle", "Toggle : false");
                    toggle.setToggle(false);
                }
                saisieRapide();
            }

            return toggle;
        }

        /**
         * Without detailed entry, a plain warning replaces the base class popup.
         */
        @Override
        protected void popupInformationsNonConformes() {
            boolean hasSaisieDetaille = TerminalCaisseHolder.getInstance().getTiroirCaisse().getPreferencesComptageChequeCadeau().hasSaisieDetaille();
            if(hasSaisieDetaille) {
                super.popupInformationsNonConformes();
            } else {
                MessagePopupNice.show(activity.get(), CommonsCore.getResourceString(activity.get(), R.string.infos_non_conforme_caisse), CommonsCore.getResourceString(activity.get(), R.string.warning));
            }
        }
    }

    public class ControleChequeCadeauFromLMBScreen extends ControleChequeCadeauScreen {

        private ControleChequeCadeauFromLMBScreen(long idReglementType) {
            super(idReglementType);
        }

        /**
         * Shared drawer: gift cheques come from the theoretical content loaded from the server.
         */
        @Override
        protected List getChequesCadeau(){
            return controleCaisse.getTheoriqueReglementType(idReglementType).getReglements();
        }
    }

    public class ControleChequeRestaurantScreen extends ControleChequeScreen {

        private ControleChequeRestaurantScreen(long idReglementType) {
            super(idReglementType);
        }

        @Override
        protected void initCheques(){
            initChequesRestaurant();
        }

        /**
         * Restaurant tickets are not grouped; each goes to the miscellaneous group with its
         * "code_barre_ticket" barcode and is selected.
         */
        @Override
        protected void onAddCheque(LMBReglements reglements) {
            ChequeView chequeView = createChequeView(reglements);
            chequeView.setBarCode(GetterUtil.getString(reglements.getInfosSupp(), "code_barre_ticket"));
            divers.add(chequeView);
            diversLayout.updateLayout();
            cheques.add(chequeView);
            chequeView.setSelectedWithUpdate(true);
            diversLayout.checkAllSelected();
        }

    }

    public class ControleChequeRestaurantFromLMBScreen extends ControleChequeRestaurantScreen {

        private ControleChequeRestaurantFromLMBScreen(long idReglementType) {
            super(idReglementType);
        }

        @Override
        protected List getChequesRestaurant() {
            // Shared drawer: restaurant tickets come from the theoretical content loaded from the
            // server.
            return controleCaisse.getTheoriqueReglementType(idReglementType).getReglements();
        }
    }

    /**
     * Mandatory type IDs come from the drawer's control preferences. They hide skip buttons and
     * drive the warning in isNoControleARealiser.
     */
    protected List<Long> getIdReglementsTypesObligatoires() {
        return TerminalCaisseHolder.getInstance().getTiroirCaisse().getPreferencesControle().getIdReglementsTypesObligatoireControleLibre();
    }

    public boolean isImprimerRapport() {
        return imprimerRapport;
    }
}
