/*
 * Builds the cash-register control screen for one cheque payment type. It lists the payments held
 * in the current terminal's drawer for that type and lets the user tick each one by tapping it, by
 * scanning it, or by typing its barcode. Subclasses choose the listing style in initCheques: a
 * flat bank list, or gift and restaurant lists grouped into ChequeCadeauLayout sections with a
 * detail toggle and a scanner. Every selection change ends in updateControle, which recounts the
 * ticked rows in the terminal currency and refreshes the per-operator detail totals. checkControle
 * validates the quick-entry totals, and getControle turns the ticked rows into a
 * ControleReglementType.
 */
package fr.zalritia.commons.activities.caisse.componants.cheques;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.caisse.componants.OperationDeCaisseScreen;
import fr.zalritia.commons.graphics.animation.ToggleButtonAnimation;
import fr.zalritia.commons.graphics.componants.ToggleButonRC;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.scanner.CameraScanner;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.caisse.ControleDeCaisse;
import fr.zalritia.core.caisse.ControleReglement;
import fr.zalritia.core.caisse.ControleReglementType;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.LMBPermission;
import fr.zalritia.core.model.LMBReglements;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.payment.reglements.ReglementChequeCadeau;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public abstract class BaseChequeScreen extends OperationDeCaisseScreen.ReglementTypeScreen {

    public enum ChequeType{BANCAIRE, CADEAU, RESTAURANT }

    /**
     * One row of the list. It holds the inflated item view, the amount and its currency id, the
     * stored payment id and uuid, the barcode used for scan matching and the operator label sent
     * to the control. It is an inner class so it can use the screen's inflater and call
     * updateControle when tapped.
     */
    public class ChequeView {
        /**
         * Drives which selection icon is shown, and whether the row counts in updateControle and
         * appears in getControle.
         */
        private boolean selected = false;
        private BigDecimal montant;
        private View view;
        /**
         * idReglement is -1 only until a public constructor overwrites it with the source
         * payment's key.
         */
        private long idDevise, idReglement;
        private String uuidReglement;

        /**
         * Empty unless an init method sets it; passed unchanged into the control record by
         * getControle.
         */
        private String libOperator = "";

        /**
         * Compared with String.equals against scanned codes, so matching is exact and
         * case-sensitive.
         */
        private String barCode = "";

        /**
         * Shared base for both public constructors. The view is inflated with no parent and not
         * attached, so the caller must add it to a container itself. The designation first shows
         * the float label and is overwritten by the caller.
         */
        private ChequeView(long idDevise, BigDecimal montant) {
            this.montant = montant;
            this.idDevise = idDevise;
            this.idReglement = -1;

            this.view = inflater.inflate(R.layout.fermeture_caisse_controle_cheques_item, null, false);

            TextView txtMontant = (TextView) view.findViewById(R.id.txtMontant);
            txtMontant.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(montant, LMBDevise.getByID(idDevise)));

            TextView txtDesignation = (TextView) view.findViewById(R.id.txtDesignation);
            txtDesignation.setText(R.string.fond_caisse);

            // Uses setSelected instead of setSelectedWithUpdate so that building many rows does
            // not trigger a full recount for each one; the row is not in cheques yet anyway.
            setSelected(false);

            // A tap flips the selection state. The log entry (add or remove) is chosen from the
            // state before the flip. updateControle then recomputes the totals from every row in
            // cheques.
            view.setOnClickListener(new PerformedClickListener.TodoPerformedClick() {
                @Override
                public void performClick(View v) {
                    if(!selected){
                        Log_User.logClick(Log_User.Element.CAISSE_CLICK_ADD_CHEQUE, montant, txtDesignation.getText() );
                    } else {
                        Log_User.logClick(Log_User.Element.CAISSE_CLICK_REMOVE_CHEQUE, montant, txtDesignation.getText() );
                    }
                    txtDesignation.setSelected(!selected);
                    setSelected(!selected);
                    updateControle();
                }
            });

            DisplayUtils.addRippleEffect(R.color.gris_clair, view);
        }


        /**
         * Builds a row from a stored drawer payment, using its amount in its own currency. The
         * barcode is read from "code_barre_ticket", falls back to "code_barre_reglement", and then
         * to an empty string.
         */
        public ChequeView(LMBReglements reglement) {
            this(reglement.getIdDevise(), reglement.getMontantDevise());
            this.uuidReglement = reglement.getUUID();
            this.idReglement = reglement.getKeyValue();

            JSONObject infosSupp = reglement.getInfosSupp();
            barCode = GetterUtil.getString(infosSupp, "code_barre_ticket", GetterUtil.getString(infosSupp, "code_barre_reglement", ""));
            // A blank barcode is replaced by the localized "not filled in" text, which is also
            // what the row displays.
            if(StringUtils.isBlank(barCode)) {
                barCode = CommonsCore.getResourceString(view.getContext(), R.string.non_renseigne_masc);
            }

            TextView txtDesignation = (TextView) view.findViewById(R.id.txtDesignation);
            txtDesignation.setText(barCode);

        }

        /**
         * Builds a row from an existing control record, taking the payment uuid, id and barcode
         * from it.
         */
        public ChequeView(ControleReglement reglement) {
            this(reglement.getDeviseID(), reglement.getMontant());
            this.uuidReglement = reglement.getUuidReglement();
            this.idReglement = reglement.getIdReglement();

            TextView txtDesignation = (TextView) view.findViewById(R.id.txtDesignation);

            barCode = reglement.getCodeBarreReglement();
            // Same placeholder rule as the other constructor: a blank barcode shows the localized
            // "not filled in" text.
            if(StringUtils.isBlank(barCode)) {
                barCode = CommonsCore.getResourceString(view.getContext(), R.string.non_renseigne_masc);
            }

            txtDesignation.setText(barCode);
        }

        /**
         * Updates the state and icons, then recounts the whole screen. Use it for single changes;
         * loops over many rows pay for one recount per row.
         */
        public void setSelectedWithUpdate(boolean selected) {
            this.selected = selected;

            view.findViewById(R.id.imgSelected).setVisibility(this.selected ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.imgNotSelected).setVisibility(this.selected ? View.GONE : View.VISIBLE);

            updateControle();
        }


        /**
         * Changes only the state and icons; callers must call updateControle afterwards, as
         * onClickToutSelectionner does.
         */
        public void setSelected(boolean selected) {
            this.selected = selected;

            view.findViewById(R.id.imgSelected).setVisibility(this.selected ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.imgNotSelected).setVisibility(this.selected ? View.GONE : View.VISIBLE);

        }

        public boolean isSelected() {
            return selected;
        }

        public BigDecimal getMontant() {
            return montant;
        }

        public View getView() {
            return view;
        }

        public long getDeviseID() {
            return idDevise;
        }

        public long getReglementID() {
            return idReglement;
        }

        public String getUuidReglement() {
            return uuidReglement;
        }

        public String getBarCode() {
            return barCode;
        }

        /**
         * The init methods call this after construction, so the code set here replaces the one
         * derived by the constructor for scan matching and for the control record.
         */
        public void setBarCode(String barCode) {
            this.barCode = barCode;
        }

        public void setLibOperator(String libOperator) {
            this.libOperator = libOperator;
        }

        public String getLibOperator() {
            return libOperator;
        }
    }

    protected TextView txtTitreMontantControle;

    protected ViewGroup containerCheques;
    protected ViewGroup containerChequesDetails;

    protected TextView btnToutSelectionner;
    /**
     * Every row regardless of its section; this list is the only source for totals, select-all,
     * scan matching and getControle.
     */
    protected List<ChequeView> cheques = new ArrayList<>();
    /**
     * Rows grouped by recognized operator; only initChequesCadeau fills it, so it stays empty for
     * bank and restaurant screens.
     */
    protected HashMap<ReglementChequeCadeau.Operateurs, ArrayList<ChequeView>> chequesMap = new HashMap<>();
    /**
     * Rows shown in the miscellaneous section: unrecognized gift cheques, or every restaurant
     * cheque.
     */
    protected List<ChequeView> divers = new ArrayList<>();

    protected ChequeCadeauLayout diversLayout;
    protected TotalChequeCadeauDetailsLayout diversLayoutTotal;
    /**
     * Per-operator detail totals, refreshed by updateControle from the matching chequesMap list.
     */
    protected HashMap<ReglementChequeCadeau.Operateurs, TotalChequeCadeauDetailsLayout> chequeLayoutDetails = new HashMap<>();

    protected List<ChequeCadeauLayout> chequeLayouts = new ArrayList<>();
    /**
     * Stays null until initChequesCadeau creates it; onBarCodeScanned checks for null before using
     * it.
     */
    protected Map<ReglementChequeCadeau.Operateurs, ChequeCadeauLayout> layouts;
    /**
     * Null unless initScanner ran, which is why the lifecycle methods test it first.
     */
    protected ScannerUtils scanner;
    protected boolean isInit = true;
    /**
     * Held weakly; each use goes through activity.get(), which returns null once the activity has
     * been collected.
     */
    protected WeakReference<Activity> activity;
    /**
     * Only stores its arguments; the view is built later in initView.
     */
    public BaseChequeScreen(Activity activity, LayoutInflater inflater, long idReglementType) {
        super(inflater);
        this.idReglementType = idReglementType;
        this.activity = new WeakReference<>(activity);
        this.chequeLayoutDetails = new HashMap<>();
        this.chequeLayouts = new ArrayList<>();
        this.diversLayoutTotal = null;
    }

    /**
     * The payment type used both to query the drawer contents and to tag every line written by
     * getControle.
     */
    protected long idReglementType;

    @Override
    public void initView() {
        view = inflater.inflate(R.layout.fermeture_caisse_controle_cheques, null, false );

        txtTitreMontantControle = (TextView) view.findViewById(R.id.txtTitreMontantControle);
        txtTitreMontantControle = (TextView) view.findViewById(R.id.txtTitreMontantControle);
        btnToutSelectionner = (TextView) view.findViewById(R.id.txt_tout_selectionner);
        btnToutSelectionner.setOnClickListener(new PerformedClickListener(Log_User.Element.CAISSE_CONTROLE_CHEQUE_SELECT_ALL) {
            @Override
            public void performClick(View v) {
                onClickToutSelectionner();
            }
        });
        DisplayUtils.addRippleEffect(btnToutSelectionner);

        containerCheques = (ViewGroup) view.findViewById(R.id.containerCheques);
        containerCheques.removeAllViews();

        containerChequesDetails = (ViewGroup) view.findViewById(R.id.controle_cheque_details_contenu);
        containerChequesDetails.removeAllViews();

        initCheques();

        updateControle();
    }

    /**
     * Sorts the gift cheques by operator, which is found from each barcode. For example, with rows
     * a and b recognized as operator X and row c unrecognized, chequesMap becomes {X:[a,b]},
     * divers becomes [c] and cheques becomes [a,b,c]. This yields one list section and one detail
     * total for X, a miscellaneous section, a miscellaneous detail total and, last, the add-cheque
     * template.
     */
    protected void initChequesCadeau() {
        layouts = new HashMap<>();
        initToggle();
        initScanner();
        int index = 0;
        for (Object reglement : getChequesCadeau()) {
            ChequeView chequeView = createChequeView(reglement);
            // Indices follow the source order across every row, giving cheque_item_0,
            // cheque_item_1 and so on, whatever section the row ends up in.
            chequeView.getView().setContentDescription("cheque_item_"+index++);
            String codeBarre = getCodeBarreChequeCadeau(reglement);
            ReglementChequeCadeau.Operateurs operateur = ReglementChequeCadeau.getOperateur(codeBarre);
            // Both a null lookup and the explicit "autre" operator send the row to the
            // miscellaneous group.
            if(operateur != null && operateur != ReglementChequeCadeau.Operateurs.autre){
                chequeView.setLibOperator(operateur.getLib());
                chequeView.setBarCode(codeBarre);
                ArrayList<ChequeView> chequesOperateur = chequesMap.get(operateur);
                if(chequesOperateur == null){
                    chequesOperateur = new ArrayList<>();
                    chequesOperateur.add(chequeView);
                    chequesMap.put(operateur, chequesOperateur);
                } else {
                    chequesOperateur.add(chequeView);
                }
            } else {
                divers.add(chequeView);
            }
            cheques.add(chequeView);
        }

        // HashMap iteration order is unspecified, so operator sections are not laid out in the
        // order the cheques were read.
        for (Map.Entry<ReglementChequeCadeau.Operateurs, ArrayList<ChequeView>> entry : chequesMap.entrySet()) {
            ChequeCadeauLayout chequeCadeauLayout = new ChequeCadeauLayout(entry.getKey().getLib(), entry.getValue(), inflater);
            chequeLayouts.add(chequeCadeauLayout);
            containerCheques.addView(chequeCadeauLayout.getView());
            layouts.put(entry.getKey(), chequeCadeauLayout);

            TotalChequeCadeauDetailsLayout chequeCadeauDetailsLayout = new TotalChequeCadeauDetailsLayout(entry.getKey().getLib(), entry.getValue(), inflater);
            chequeLayoutDetails.put(entry.getKey(), chequeCadeauDetailsLayout);
            containerChequesDetails.addView(chequeCadeauDetailsLayout.getView());
        }
        // The miscellaneous detail total is only created here when it has rows; updateControle
        // creates it later if rows are added.
        if(divers.size() > 0){
            diversLayoutTotal = new TotalChequeCadeauDetailsLayout(CommonsCore.getResourceString(inflater.getContext(), R.string.config_pref_divers), divers, inflater);
            containerChequesDetails.addView(diversLayoutTotal.getView());
        }
        // Unlike its detail total, the miscellaneous list section is always added, even when it is
        // empty.
        diversLayout = new ChequeCadeauLayout(CommonsCore.getResourceString(inflater.getContext(), R.string.config_pref_divers), divers, inflater);
        chequeLayouts.add(diversLayout);
        containerCheques.addView(diversLayout.getView());
        addLayoutAjouterCheque();
    }

    /**
     * Gives the barcode used for operator lookup. For stored payments only "code_barre_ticket" is
     * read, with no fallback key. Objects of any other type give an empty string.
     */
    protected String getCodeBarreChequeCadeau(Object reglement){
        if(reglement instanceof LMBReglements){
           return GetterUtil.getString(((LMBReglements)reglement).getInfosSupp(), "code_barre_ticket");
        } else if(reglement instanceof ControleReglement){
            return ((ControleReglement)reglement).getCodeBarreReglement();
        }
        return "";
    }

    /**
     * Overridable source of gift cheques; it may return stored payments or control records, since
     * createChequeView accepts both.
     */
    protected List getChequesCadeau() {
        return getReglements(idReglementType);
    }

    /**
     * Bank cheques form a flat list with no sections, toggle or scanner, so scanner stays null on
     * these screens.
     */
    protected void initChequesBancaire(){
        int index = 0;
        for (LMBReglements reglement : getReglements(idReglementType)) {
            ChequeView chequeView = new ChequeView(reglement);
            chequeView.getView().setContentDescription("cheque_item_"+index++);
            containerCheques.addView(chequeView.getView());
            cheques.add(chequeView);
        }
    }


    /**
     * Every restaurant cheque goes into the single miscellaneous section, labelled with the
     * "divers" string. Its barcode is "code_barre_ticket" or the placeholder text.
     */
    protected void initChequesRestaurant() {
        initToggle();
        initScanner();
        int index = 0;
        // The list is cast to LMBReglements, so an override of getChequesRestaurant must return
        // stored payments or iteration fails with a ClassCastException.
        for (LMBReglements cheque : (List<LMBReglements>) getChequesRestaurant()) {
            ChequeView chequeView = new ChequeView(cheque);
            chequeView.getView().setContentDescription("cheque_item_"+index++);
            String codeBarre = GetterUtil.getString(cheque.getInfosSupp(), "code_barre_ticket", chequeView.getView().getContext().getString(R.string.non_renseigne_masc));
            chequeView.setLibOperator(chequeView.getView().getContext().getString(R.string.divers));
            chequeView.setBarCode(codeBarre);
            divers.add(chequeView);
            cheques.add(chequeView);
        }
        diversLayout = new ChequeCadeauLayout(CommonsCore.getResourceString(inflater.getContext(), R.string.config_pref_divers), divers, inflater);
        chequeLayouts.add(diversLayout);
        containerCheques.addView(diversLayout.getView());
        addLayoutAjouterCheque();
    }

    protected List getChequesRestaurant() {
        return getReglements(idReglementType);
    }

    /**
     * Subclasses must add their rows to containerCheques and to cheques; initView calls this after
     * the containers are emptied.
     */
    protected abstract void initCheques();

    /**
     * Shows the toggle in the on (detailed) position. Turning it off calls saisieRapide and
     * turning it back on calls saisieDetaillee. The toggle is returned for subclasses that need
     * it.
     */
    protected ToggleButonRC initToggle() {
        ToggleButonRC toggle = view.findViewById(R.id.toggle_controle_detaille_cheques);
        toggle.setToggle(true);
        toggle.setVisibility(View.VISIBLE);
        toggle.setOnToggleListener(new ToggleButtonAnimation.OnButtonToggledListener() {
            @Override
            public void OnButtonToggled(ToggleButtonAnimation button, boolean isOn) {
                if (isOn) {
                    saisieDetaillee();
                } else {
                    saisieRapide();
                }
            }
        });
        return toggle;
    }

    /**
     * Wires three input routes that all lead to onBarCodeScanned: a hardware scanner (started in
     * onResume), a camera button shown only when the device has a camera, and the text field when
     * Enter is pressed.
     */
    protected void initScanner(){
        scanner = new ScannerUtils(new BarCodeListener() {
            @Override
            public void onBarCodeScanned(String code) {
                BaseChequeScreen.this.onBarCodeScanned(code);
            }
        });
        View scanViewCheque = view.findViewById(R.id.scanCheque);
        scanViewCheque.setVisibility(View.VISIBLE);
        EditText inputScanCheque = (EditText) view.findViewById(R.id.inputScanCheque);
        scanViewCheque.findViewById(R.id.btnScanCheque).setVisibility(CameraScanner.hasCamera(activity.get()) ? View.VISIBLE : View.GONE);
        scanViewCheque.findViewById(R.id.btnScanCheque).setOnClickListener(new PerformedClickListener(Log_User.Element.CAISSE_CLICK_SCAN_CHEQUE) {
            @Override
            public void performClick(View view) {
                ScannerUtils.startCamera(activity.get(), new BarCodeListener() {
                    @Override
                    public void onBarCodeScanned(String code) {
                        BaseChequeScreen.this.onBarCodeScanned(code);
                    }
                });
            }
        });

        // On Enter the code is processed and the field is cleared. Refocusing is posted to the
        // main looper so it runs after the current editor event finishes, leaving the field ready
        // for the next scan. Returning false leaves the event unconsumed.
        inputScanCheque.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if(KeyboardUtils.pressedEnter(actionId, event)){
                    KeyboardUtils.hideKeyboard(view.getContext(), view);

                    BaseChequeScreen.this.onBarCodeScanned(view.getText().toString());
                    view.setText("");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            inputScanCheque.requestFocus();
                        }
                    });
                }
                return false;
            }
        });

        // Gives the input initial focus so the first keyboard-wedge scan lands in it.
        inputScanCheque.requestFocus();
    }

    /**
     * The add-cheque template is appended after the sections so it stays at the bottom of the
     * list. Its callback goes to onAddCheque.
     */
    protected void addLayoutAjouterCheque() {
        ChequeCadeauLayout.AjouterChequeCadeauLayout templateCheque = new ChequeCadeauLayout.AjouterChequeCadeauLayout(inflater, new ChequeCadeauLayout.AjouterChequeCadeauLayout.OnAjouterCheque() {
            @Override
            public void addCheque(LMBReglements reglement) {
                BaseChequeScreen.this.onAddCheque(reglement);
            }
        });
        containerCheques.addView(templateCheque.getView());
    }

    /**
     * Empty hook for subclasses; manual additions and the "add it?" popup after an unknown scan
     * both end here.
     */
    protected void onAddCheque(LMBReglements reglement) {

    }

    /**
     * Switches to detailed mode by setting the toggle on and hiding the quick-entry block. Any
     * exception is caught, so a missing view leaves the screen as it was.
     */
    protected void saisieDetaillee(){
        try {
            ToggleButonRC toggle = (ToggleButonRC) view.findViewById(R.id.toggle_controle_detaille_cheques);
            toggle.setToggle(true);
            view.findViewById(R.id.layoutRapide).setVisibility(View.GONE);
        }catch (Exception e){

        }
    }

    /**
     * Quick mode shows the quick-entry block. The theoretical figures are shown only when the
     * current seller has the permission to view cash amounts.
     */
    protected void saisieRapide(){
        try {
            view.findViewById(R.id.layoutRapide).setVisibility(View.VISIBLE);
            boolean visualisationMontants = LMBVendeur.isAllowedTo(VendeurHolder.getCurrentVendeur(), LMBPermission.Permission.perm_visualiser_montants_caisse);
            view.findViewById(R.id.layoutRapideTheorique).setVisibility(visualisationMontants ? View.VISIBLE : View.GONE);


            // Deselects every row; each call recounts the whole screen, so n rows cause n
            // recounts.
            for (ChequeView chequeView : cheques) {
                chequeView.setSelectedWithUpdate(false);
            }
        }catch (Exception e){

        }
    }


    /**
     * A blank code is ignored. Otherwise the first row whose barcode equals the code is selected,
     * even if it was already selected, and the search stops there.
     */
    private void onBarCodeScanned(final String code) {
        if (StringUtils.isBlank(code)) {
            return;
        }

        boolean found = false;
        for (ChequeView chequeView : cheques) {
            if (chequeView.getBarCode().equals(code)) {
                chequeView.setSelectedWithUpdate(true);
                found = true;
                break;
            }
        }

        // After a match, each section recomputes its own select-all state. diversLayout must exist
        // here; both gift and restaurant init create it before the scanner can fire.
        if(found){
            diversLayout.checkAllSelected();
            if(layouts != null){
                for (ChequeCadeauLayout chcl: layouts.values()) {
                    chcl.checkAllSelected();
                }
            }
        } else {
            // For an unknown code, a confirmation popup offers to add it. The amount is read from
            // the barcode, a zero amount aborts, and otherwise a new payment with a fixed currency
            // id and the code under "code_barre_ticket" is handed to onAddCheque.
            YesNoPopupNice popup = new YesNoPopupNice("Ce chèque n'est pas présent en caisse. Souhaitez-vous l'ajouter au contrôle ?", "Nouveau chèque");
            popup.setNoButtonText("Non");
            popup.setYesButtonText("Oui");
            popup.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                @Override
                public void onPopupValidated(boolean ok) {
                    if(ok){
                        BigDecimal montant = ReglementChequeCadeau.getMontantFromBarcode(code);
                        if(montant.compareTo(BigDecimal.ZERO) == 0){
                            return;
                        }
                        String codeBar = code;
                        if(StringUtils.isBlank(codeBar)){
                            return;
                        }

                        LMBReglements newReglement = new LMBReglements();
                        newReglement.setIdDevise(1L);
                        newReglement.setMontantDevise(montant);
                        newReglement.addInfoSupp("code_barre_ticket", codeBar);

                        onAddCheque(newReglement);
                    }
                }
            });
            popup.show(activity.get());
        }
    }

    @Override
    public boolean checkControle() {
        if(view.findViewById(R.id.layoutRapide) != null && view.findViewById(R.id.layoutRapide).getVisibility() == View.VISIBLE){ //Si saisie rapide
            BigDecimal montantTheorique = LMBPriceDisplay.getPriceValueFrom(((TextView) view.findViewById(R.id.txtMontantTheorique2)).getText().toString());
            int nombreCheque = GetterUtil.getInt(((TextView) view.findViewById(R.id.txtNombreTheorique2)).getText().toString());

            BigDecimal montantControle = LMBPriceDisplay.getPriceValueFrom(((TextView) view.findViewById(R.id.txtMontantControle2)).getText().toString());
            int nombreControle = GetterUtil.getInt(((TextView) view.findViewById(R.id.txtNombreControle2)).getText().toString());

            if(montantTheorique.compareTo(montantControle) != 0 || nombreCheque != nombreControle){
                popupInformationsNonConformes();
                return false;
            }
        }
        return true;
    }

    /**
     * The "no" button, labelled edit, just closes the popup so the user can correct the quick
     * figures. The "yes" button switches to detailed entry.
     */
    protected void popupInformationsNonConformes() {
        YesNoPopupNice popupNice = new YesNoPopupNice(CommonsCore.getResourceString(activity.get(), R.string.infos_non_conforme_caisse), CommonsCore.getResourceString(activity.get(), R.string.warning));
        popupNice.setNoButtonText(CommonsCore.getResourceString(activity.get(), R.string.edit));
        popupNice.setYesButtonText(CommonsCore.getResourceString(activity.get(), R.string.saisie_detaillee));
        popupNice.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
            @Override
            public void onPopupValidated(boolean validated) {
                if (validated) {
                    saisieDetaillee();
                }
            }
        });
        popupNice.show(activity.get());
    }

    @Override
    public void onPause() {
        super.onPause();
        if(scanner != null){
            scanner.destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The scanner is restarted only while the activity is still reachable and neither
        // destroyed nor finishing.
        if(scanner != null && activity != null){
            if(activity.get() != null){
                if (!activity.get().isDestroyed() && !activity.get().isFinishing()) {
                    scanner.start(activity.get());
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(scanner != null){
            scanner.destroy();
        }
    }

    /**
     * Recounts from cheques alone: the selected rows feed the main counted amount and count
     * fields. Then each operator's detail total is refreshed, and a details layout is created for
     * an operator not seen yet.
     */
    public void updateControle() {
        List<ChequeView> chequeViewsSelected = new ArrayList<>();
        for (ChequeView cheque : cheques) {
            if (cheque.isSelected()) {
                chequeViewsSelected.add(cheque);
            }
        }
        update(chequeViewsSelected,
                ((TextView) view.findViewById(R.id.txtMontantControle)),
                ((TextView) view.findViewById(R.id.txtNombreControle))
        );

        for (Map.Entry<ReglementChequeCadeau.Operateurs, ArrayList<ChequeView>> entry : chequesMap.entrySet()) {
            if(chequeLayoutDetails.containsKey(entry.getKey())){
                chequeLayoutDetails.get(entry.getKey()).majMontant(entry.getValue());
            } else {
                chequeLayoutDetails.put(entry.getKey(), new TotalChequeCadeauDetailsLayout(entry.getKey().getLib(), entry.getValue(), inflater));
            }
        }
        // The miscellaneous detail total is created and added lazily the first time divers has
        // rows, for example after a row is added to it, and refreshed after that.
        if(divers.size() > 0){
            if(diversLayoutTotal == null){
                diversLayoutTotal = new TotalChequeCadeauDetailsLayout(CommonsCore.getResourceString(inflater.getContext(), R.string.config_pref_divers), divers, inflater);
                containerChequesDetails.addView(diversLayoutTotal.getView());
            } else {
                diversLayoutTotal.majMontant(divers);
            }
        }

    }

    /**
     * Writes the row count, then sums the amounts in the terminal's currency. Rows in another
     * currency are converted after that currency is loaded by id. For example, 20 in the terminal
     * currency plus a foreign cheque converting to 11 shows a count of 2 and a total of 31.
     */
    public void update(List<ChequeView> toUpdate, TextView txtMontant, TextView txtNombre) {
        txtNombre.setText(String.valueOf(toUpdate.size()));

        BigDecimal montant = BigDecimal.ZERO;
        LMBDevise deviseCaisse = DeviseHolder.getInstance().getCurrentTerminalDevise();
        for (ChequeView cheque : toUpdate) {
            BigDecimal m = cheque.getMontant();
            if(cheque.getDeviseID() != deviseCaisse.getKeyValue()){
                LMBDevise maDevise = (LMBDevise) UIFront.get(new LMBSimpleSelectById(LMBDevise.class, cheque.getDeviseID()), false);
                m = maDevise.convertir(m, deviseCaisse);
            }
            montant = montant.add(m);
        }
        txtMontant.setText(LMBPriceDisplay.getDisplayablePrice(montant, true));
    }

    /**
     * Selects rows and sections without a recount per row, then recounts once at the end.
     */
    protected void onClickToutSelectionner() {
        for (ChequeView cheque : cheques) {
            cheque.setSelected(true);
        }
        for (ChequeCadeauLayout chequeLayout : chequeLayouts) {
            chequeLayout.setSelected(true);
        }
        updateControle();
    }

    protected void onClickValidate() {

    }

    /**
     * True while quick entry is shown, using the same test as checkControle.
     */
    protected boolean isIgnored(){
        return view.findViewById(R.id.layoutRapide) != null && view.findViewById(R.id.layoutRapide).getVisibility() == View.VISIBLE;
    }

    @Override
    public ControleReglementType getControle() {
        ControleReglementType controleReglementType = new ControleReglementType(idReglementType);
        for (ChequeView cheque : cheques) {
            if (cheque.isSelected()) {
                try {
                    Log_Dev.caisse.d(getClass(), "onClickValider", "Ajout d'un reglement dans le controle de cheque : uuid reglement "+cheque.getUuidReglement() );
                    controleReglementType.addReglement(
                            cheque.getUuidReglement(),
                            cheque.getReglementID(),
                            idReglementType,
                            cheque.getMontant(),
                            cheque.getDeviseID(),
                            cheque.barCode,
                            cheque.getLibOperator()
                    );
                } catch (ControleDeCaisse.NoEspecesException e) {
                    Log_Dev.caisse.w(getClass(),"onClickValider", "Erreur :  "+e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        return controleReglementType;
    }

    /**
     * Anything that is not a stored payment is cast to ControleReglement, so any other type throws
     * a ClassCastException.
     */
    public ChequeView createChequeView(Object reglement) {
        if(reglement instanceof LMBReglements){
            return new ChequeView((LMBReglements) reglement);
        } else {
            return new ChequeView((ControleReglement)reglement);
        }
    }

    /**
     * Runs two queries. The first reads the payment ids in the current terminal's drawer for this
     * type; the second loads those payments through an IN list, for example ids 4 and 9 give "IN
     * (4,9)". With no ids it returns an empty list instead of running a query with an empty IN
     * clause. No ORDER BY is given, so row order is whatever the database returns.
     */
    public static List<LMBReglements> getReglements(long idReglementType) {
        List<Long> idReglements = QueryExecutor.rawSelectLongs("SELECT id_reglement FROM tiroir_caisses_contenu" +
                " WHERE id_tiroir_caisse = " + TerminalCaisseHolder.getInstance().getTiroirCaisse().getKeyValue()+
                " AND id_reglement_type = " + idReglementType);
        if (!idReglements.isEmpty()) {
            String idR = StringUtils.join(idReglements, ",");
            return UIFront.getListOf(LMBReglements.class, "SELECT * FROM reglements WHERE id_reglement IN (" + idR + ")");
        } else {
            return new ArrayList<>();
        }
    }
}
