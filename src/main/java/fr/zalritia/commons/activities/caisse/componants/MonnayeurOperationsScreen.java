/*
 * Runs a cash drawer deposit (apport) or withdrawal (prélèvement) through the cash machine and
 * records the result as cash-control entries on the parent OperationDeCaisseScreen. initView
 * builds the layout and, for a deposit, the type chooser; initDisplay sets up the validate button;
 * a click goes through startOperation to startApport or startPrelevement. Each of these creates a
 * MonnayeurOperation.Payment wired to operationListener, whose callbacks drive the buttons, the
 * loader and the error area. When the machine reports its settlements, finishWithReglementsToAdd
 * adds controls to operationDeCaisseScreen.controleDeCaisse, then either validates the operation
 * or closes the screen. The operation field and maxPrelevement are shared between the user actions
 * and these asynchronous callbacks.
 */
package fr.zalritia.commons.activities.caisse.componants;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.glory.fcc.helper.DenominationDetail;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.encaissement.especes.MonnayeurOperation;
import fr.zalritia.commons.graphics.componants.CustomCheckbox;
import fr.zalritia.commons.graphics.componants.PriceEditText;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.caisse.ControleReglementElement;
import fr.zalritia.core.caisse.ControleReglementType;
import fr.zalritia.core.caisse.OperationsDeCaisse;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.payment.ReglementsTypes;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseApport;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseOperation;
import fr.zalritia.core.monnayeur.MonnayeurModel;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonnayeurOperationsScreen extends OperationDeCaisseScreen.ReglementTypeScreen {

    /**
     * Shows the amount: a deposit fills it from updateReceiveAmt with the field disabled, while a
     * withdrawal lets the user type the amount to take out.
     */
    private PriceEditText priceEdt;
    private TextView btnValidate, btnCancel, communicationInfos, errorMsg;
    private View communicationLoader, containerError;
    private ImageView imageGif;
    private CustomCheckbox checkboxImpression;
    private OperationDeCaisseScreen operationDeCaisseScreen;
    private OperationsDeCaisse.OperationType operationType;
    private LMBVendeur vendeur;
    /**
     * Created eagerly but only given a view in initApportSelectType, which runs for deposits only;
     * startApport hides that view.
     */
    private OperationDeCaisseScreen.ViewChoixTypeApportPrelevement viewChoixTypeApportPrelevement = new OperationDeCaisseScreen.ViewChoixTypeApportPrelevement();
    /**
     * Payment in progress, set by startApport or startPrelevement and set back to null in
     * finishWithReglementsToAdd; cancelOperation and validateOperation call into it.
     */
    private MonnayeurOperation.Payment operation;
    /**
     * Stays null until the machine inventory response arrives, and startPrelevement only checks
     * the limit once it is set.
     */
    private BigDecimal maxPrelevement = null;

    private MonnayeurOperation.PaymentListener operationListener = new MonnayeurOperation.PaymentListener() {

        @Override
        public void updateReceiveAmt(BigDecimal receiveAmt) {
            // toPlainString keeps the amount out of exponent form, so a value held as 1E+2 is
            // shown as "100".
            priceEdt.setText(receiveAmt.toPlainString());
        }

        @Override
        public void onFailedToConnect() {
            // A failed connection shows a toast and closes the whole screen, so no control is
            // recorded.
            RCToast.makeText(operationDeCaisseScreen.getActivity(), operationDeCaisseScreen.getActivity().getString(R.string.monnayeur_error_connection));
            operationDeCaisseScreen.finish();
        }

        @Override
        public void displayGIF(String gifUrl) {
            // The error container is shown too, because the GIF view sits inside it.
            containerError.setVisibility(View.VISIBLE);
            imageGif.setVisibility(View.VISIBLE);
            Glide.with(operationDeCaisseScreen.getActivity()).asGif().load(gifUrl).into(imageGif);
        }

        @Override
        public void closeOperation() {
            operationDeCaisseScreen.finish();
        }

        @Override
        public void enableActions(boolean enable, String message) {
            // enable false shows the progress loader and disables both buttons; enable true hides
            // the loader and enables them again, and the message is shown either way.
            communicationLoader.setVisibility(enable ? View.GONE : View.VISIBLE);
            communicationInfos.setText(message);
            enableActionButons(enable);
        }

        @Override
        public void onIncompletChange() {
            // Insufficient change: clears the loader and message, shows the error, and turns
            // validate into a "new entry" button that reruns initDisplay, which hides the error
            // and puts back the original label and handler.
            communicationLoader.setVisibility(View.GONE);
            communicationInfos.setText("");
            enableActionButons(true);
            errorMsg.setText(CommonsCore.getResourceString(operationDeCaisseScreen.getActivity(), R.string.monnaie_insuffisante));
            containerError.setVisibility(View.VISIBLE);
            btnValidate.setVisibility(View.VISIBLE);
            btnValidate.setText(CommonsCore.getResourceString(operationDeCaisseScreen.getActivity(), R.string.nouvelle_saisie));
            btnValidate.setOnClickListener(v-> initDisplay());
        }

        @Override
        public void finishWithReglementsToAdd(List<Reglement> reglementList) {
            // Deposit path: the amounts are summed first, and a zero total closes the screen
            // without validating anything.
            if (isApport()) {
                BigDecimal totalMonnayeur = BigDecimal.ZERO;
                for (Reglement reglement : reglementList) {
                    totalMonnayeur = totalMonnayeur.add(reglement.getAmount());
                }
                if (totalMonnayeur.compareTo(BigDecimal.ZERO) == 0) {
                    operationDeCaisseScreen.finish();
                } else {
                    if (!reglementList.isEmpty()) {
                        // The control uses the type of the first settlement only, and its lines
                        // come from the machine's denomination details in the machine currency;
                        // for example two notes of 10 give add(devise, 10, 2).
                        ControleReglementType controleReglementType = new ControleReglementType(reglementList.get(0).getReglementType().getKeyValue());
                        List<DenominationDetail> details = operation.getDetails();
                        LMBDevise devise = MonnayeurModel.get().getDevise();
                        for (DenominationDetail detail : details) {
                            controleReglementType.add(devise.getKeyValue(), new BigDecimal(detail.denominationValue), detail.quantity);
                        }
                        operationDeCaisseScreen.controleDeCaisse.addControle(controleReglementType);
                    }
                    // Cleared before validateOperationCaisse so the finished payment is no longer
                    // referenced by this screen.
                    operation = null;
                    operationDeCaisseScreen.validateOperationCaisse();
                }
            } else {
                // Withdrawal path: each settlement becomes its own control holding its amount with
                // quantity 1, and the amounts are summed at the same time.
                operation = null;
                //On a un controle de caisse par type de règlement dans le cas de prelevement
                BigDecimal totalMonnayeur = BigDecimal.ZERO;
                for (Reglement reglement : reglementList) {
                    ControleReglementType controleReglementType = new ControleReglementType(reglement.getReglementType().getKeyValue());
                    controleReglementType.add(reglement.getDevise().getKeyValue(),reglement.getAmount() , 1);
                    totalMonnayeur = totalMonnayeur.add(reglement.getAmount());
                    operationDeCaisseScreen.controleDeCaisse.addControle(controleReglementType);
                }
                // Any nonzero total, negative included, leads to validation; only an exact zero
                // closes the screen.
                if (totalMonnayeur.compareTo(BigDecimal.ZERO) != 0) {
                    operationDeCaisseScreen.validateOperationCaisse();
                } else {
                    operationDeCaisseScreen.finish();
                }
            }
        }

        @Override
        public void onOperationStarted() {}
    };

    /**
     * Only stores its arguments; the view and all widgets are created later in initView.
     */
    public MonnayeurOperationsScreen(OperationDeCaisseScreen screen, LMBVendeur vendeur, OperationsDeCaisse.OperationType type) {
        super(screen.getLayoutInflater());
        this.operationDeCaisseScreen = screen;
        this.vendeur = vendeur;
        this.operationType = type;
    }

    @Override
    public void initView() {
        // Inflated without a parent, so the layout is attached by whoever displays this screen.
        view = inflater.inflate(R.layout.monnayeur_operation_view, null, false);
        if (operationType == OperationsDeCaisse.OperationType.apport) {
            initApportSelectType();
        }
        // The report-printing flag on the parent screen is set for both operation types.
        operationDeCaisseScreen.setImprimeRapport(true);
        ((TextView) view.findViewById(R.id.operation_title)).setText(isApport() ? "Apport actuel" : "Montant à prélever");
        priceEdt = view.findViewById(R.id.montant_line_amt);
        btnValidate = view.findViewById(R.id.btn_validate);
        btnCancel = view.findViewById(R.id.btn_cancel);
        containerError = view.findViewById(R.id.container_error);
        imageGif = view.findViewById(R.id.error_gif);
        errorMsg = view.findViewById(R.id.error_message);
        ((TextView) view.findViewById(R.id.montant_line_devise)).setText(MonnayeurModel.get().getDevise().getSymbole());
        communicationInfos = view.findViewById(R.id.details_infos);
        communicationLoader = view.findViewById(R.id.details_progress);

        initDisplay();
    }

    /**
     * Also called again from onIncompletChange, so it must reset everything a failed attempt
     * changed: the error area, the field state and the validate handler.
     */
    private void initDisplay(){
        containerError.setVisibility(View.GONE);
        priceEdt.setEnabled(!isApport());
        btnValidate.setText(isApport() ? "Démarrer apport" : "Valider");
        btnValidate.setOnClickListener(v -> {
            startOperation();
        });
        if(!isApport()){
            // For a withdrawal the limit is the sum of the machine inventory totals; elements with
            // totals 50 and 120.30 give maxPrelevement 170.30.
            MonnayeurModel.get().getMonnayeurInventaire(new GetResponse<List<ControleReglementElement>>() {
                @Override
                public void onResponse(List<ControleReglementElement> result) {
                    BigDecimal totalMonnayeur = BigDecimal.ZERO;
                    for (ControleReglementElement inventaireMonnayeur : result) {
                        totalMonnayeur = totalMonnayeur.add(inventaireMonnayeur.getTotal());
                    }
                    maxPrelevement = totalMonnayeur;
                }
            });
        }
    }

    private boolean isApport(){
       return operationType == OperationsDeCaisse.OperationType.apport;
    }

    private void startOperation() {
        // The loading view is shown before either path runs.
        view.findViewById(R.id.details_loading).setVisibility(View.VISIBLE);
        if (isApport()) {
            startApport();
        } else {
            startPrelevement();
        }
    }

    private void startApport() {
        if (checkApportType()) {
            // Once the type has been accepted, the chooser is hidden for the rest of the
            // operation.
            viewChoixTypeApportPrelevement.view.setVisibility(View.GONE);
            BigDecimal startAmt = new BigDecimal(10000);
            btnValidate.setText(CommonsCore.getResourceString(operationDeCaisseScreen.getActivity(), R.string.val));
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
            DisplayUtils.addRippleEffect(btnCancel, btnValidate);
            // Both buttons stay disabled until the listener calls enableActions(true); from here
            // on validate and cancel act on the running payment instead of starting one.
            enableActionButons(false);
            btnValidate.setOnClickListener(v-> validateOperation());
            btnCancel.setOnClickListener(v-> cancelOperation());
            operation = new MonnayeurOperation.Payment(startAmt, ReglementMode.getEspecesEntrant(), operationListener);
            operation.startOperation(operationDeCaisseScreen.getActivity());
        }
    }

    private boolean checkApportType() {
        // The chosen type and infos are copied onto the parent screen before any check, so they
        // are stored there even when the check fails.
        operationDeCaisseScreen.tiroirCaisseOperationType = viewChoixTypeApportPrelevement.getType();
        operationDeCaisseScreen.tiroirCaisseOperationInfos = viewChoixTypeApportPrelevement.getInfos();
        if (operationDeCaisseScreen.tiroirCaisseOperationType == null) {
            MessagePopupNice.create(operationDeCaisseScreen.getString(OperationsDeCaisse.ResultType.MISSING_TYPE.messageID), "Erreur").show(operationDeCaisseScreen.getActivity());
            return false;
        }
        // With a type chosen, TiroirCaisseApport.addInfos judges the infos, and a failure shows
        // the message of its result type and returns false.
        TiroirCaisseApport op = new TiroirCaisseApport(operationDeCaisseScreen.tiroirCaisseOperationType);
        TiroirCaisseOperation.TiroirCaisseOperationType.ResultEvaluate evaluate = op.addInfos(operationDeCaisseScreen.tiroirCaisseOperationType, operationDeCaisseScreen.tiroirCaisseOperationInfos);
        if (!evaluate.success) {
            MessagePopupNice.create(operationDeCaisseScreen.getString(evaluate.type.messageID), "Erreur").show(operationDeCaisseScreen.getActivity());
            return false;
        }
        return true;
    }

    private void startPrelevement() {
        // The typed price is negated before it goes to Payment: typing 30 sends -30. The limit
        // check compares against the positive amount, so with a limit of 25 typing 30 shows the
        // popup and returns with nothing changed, while typing exactly 25 passes.
        BigDecimal totalPrelevement = priceEdt.getPrice().negate();
        if(maxPrelevement != null && maxPrelevement.compareTo(totalPrelevement.negate()) < 0){
            MessagePopupNice.create("Veuillez saisir un montant inférieur à "+ LMBPriceDisplay.getDisplayablePrice(maxPrelevement, true)
                    , "Attention").show(operationDeCaisseScreen.getActivity());
            return;
        }

        // The field is locked and validate hidden while the machine works; onIncompletChange shows
        // validate again.
        priceEdt.setEnabled(false);
        btnValidate.setVisibility(View.GONE);
        operation = new MonnayeurOperation.Payment(totalPrelevement, ReglementMode.getEspecesEntrant(), operationListener);
        operation.startOperation(operationDeCaisseScreen.getActivity());
    }

    @Override
    public ControleReglementType getControle() {
        // Returns a new control for the incoming-cash type with no lines added.
        return new ControleReglementType(ReglementType.getEspeceEntrantID());
    }

    private void enableActionButons(boolean enable){
        // A disabled button is dimmed to 0.45 alpha, and both buttons always share the same
        // enabled state.
        btnValidate.setAlpha(enable ? 1f : 0.45f);
        btnValidate.setEnabled(enable);
        btnCancel.setAlpha(!enable ? 0.45f : 1f);
        btnCancel.setEnabled(enable);
    }

    private void cancelOperation(){
        // Buttons are disabled before the call into the payment, so repeated taps have no effect
        // until the listener enables them again.
        enableActionButons(false);
        operation.cancelOperation();
    }

    private void validateOperation(){
        enableActionButons(false);
        operation.validateOperation();
    }

    private void initApportSelectType() {
        // Container in the inflated layout that receives the type chooser and is made visible at
        // the end.
        ViewGroup parent = view.findViewById(R.id.layoutApportPrelevement);
        viewChoixTypeApportPrelevement.createView(operationDeCaisseScreen.getActivity(), operationType, vendeur);
        viewChoixTypeApportPrelevement.setOnSelectedApportCaisse(new OperationDeCaisseScreen.ViewChoixTypeApportPrelevement.OnSelectedApportCaisse() {
            // Holds one list of denomination elements per currency ID, and is replaced with an
            // empty map on each run.
            private Map<Long, List<ControleReglementElement>> details = new HashMap<>();

            @Override
            public void run(JSONObject result) {
                // The result is read as data.contenu, an array whose entries carry
                // id_reglement_type, id_devise and a details array; each detail is handled
                // according to the settlement type ID.
                details = new HashMap<>();
                JSONObject data = Utils.JSONUtils.getJSONObject(result, "data");
                JSONArray contenu = Utils.JSONUtils.getJSONArray(data, "contenu");
                for (int i = 0; i < contenu.length(); i++) {
                    JSONObject object = Utils.JSONUtils.getJSONObject(contenu, i);
                    long reglementTypeID = Utils.JSONUtils.getLong(object, "id_reglement_type");
                    long deviseID = Utils.JSONUtils.getLong(object, "id_devise");
                    JSONArray apports = Utils.JSONUtils.getJSONArray(object, "details");
                    for (int i1 = 0; i1 < apports.length(); i1++) {
                        JSONObject apport = Utils.JSONUtils.getJSONObject(apports, i1);
                        LMBDevise devise = LMBDevise.getByID(deviseID);
                        // The montant string is rounded to the currency's decimal count with
                        // HALF_UP: with 2 decimals, "10.005" becomes 10.01.
                        BigDecimal infoApportMontant = GetterUtil.getBigDecimal(Utils.JSONUtils.getString(apport, "montant"))
                                .setScale(devise.getNbDecimals(), RoundingMode.HALF_UP);
                        // The cash branch reads its own "monnaie" and "qte" fields instead of this
                        // rounded montant; type IDs matching none of the branches are skipped.
                        if (reglementTypeID == ReglementType.getEspeceEntrantID()) {
                            ajouterDetailEspeces(reglementTypeID, apport, deviseID);
                        } else if (reglementTypeID == ReglementType.get(ReglementsTypes.chq_entrant).getKeyValue()) {
                            ajouterDetailCheque(deviseID, reglementTypeID, apport, infoApportMontant);
                        } else if (reglementTypeID == ReglementType.get(ReglementsTypes.tr_entrant).getKeyValue()) {
                            ajouterDetailTicketRestaurant(deviseID, reglementTypeID, apport, infoApportMontant);
                        } else if (reglementTypeID == ReglementType.get(ReglementsTypes.tv_entrant).getKeyValue()) {
                            ajouterDetailtTitreVacance(deviseID, reglementTypeID, apport, infoApportMontant);
                        } else if (reglementTypeID == ReglementType.get(ReglementsTypes.kdo_chq_entrant).getKeyValue()) {
                            ajouterDetailChequeCadeau(deviseID, reglementTypeID, apport, infoApportMontant);
                        }
                    }
                }
            }

            // Adds the quantity to the element for that denomination and currency, so entries
            // monnaie 5 qte 3 and monnaie 5 qte 2 give one element of 5 with quantity 5.
            private void ajouterDetailEspeces(long reglementTypeID, JSONObject apport, long deviseID) {
                LMBDevise devise = LMBDevise.getByID(deviseID);
                BigDecimal montant = GetterUtil.getBigDecimal(Utils.JSONUtils.getString(apport, "monnaie"))
                        .setScale(devise.getNbDecimals(), RoundingMode.HALF_UP);
                int quantite = Utils.JSONUtils.getInt(apport, "qte");

                if (!details.containsKey(deviseID)) {
                    details.put(deviseID, new ArrayList<>());
                }
                List<ControleReglementElement> listDetails = details.get(deviseID);
                // A missing denomination is first put with quantity 0, so the get on the next line
                // finds an element to add to.
                if (!ControleReglementElement.contains(listDetails, montant)) {
                    ControleReglementElement.put(listDetails, montant, 0);
                }
                ControleReglementElement.put(listDetails, montant, ControleReglementElement.get(listDetails, montant).getQuantite().intValue() + quantite);
                details.put(deviseID, listDetails);
            }

            private void ajouterDetailCheque(long deviseID, long reglementTypeID, JSONObject apport, BigDecimal infoApportMontant) {
            }

            private void ajouterDetailTicketRestaurant(long deviseID, long reglementTypeID, JSONObject apport, BigDecimal infoApportMontant) {
            }

            private void ajouterDetailtTitreVacance(long deviseID, long reglementTypeID, JSONObject apport, BigDecimal infoApportMontant) {
            }

            private void ajouterDetailChequeCadeau(long deviseID, long reglementTypeID, JSONObject apport, BigDecimal infoApportMontant) {
            }


        });
        // Shown only after the chooser view has been created and filled, and the chooser is
        // appended to this container.
        parent.setVisibility(View.VISIBLE);
        parent.addView(viewChoixTypeApportPrelevement.view);
    }

}
