/*
 * Runs the cash-drawer closing as a chain of sub-screens hosted by MultiScreenActivity. The chain
 * is an optional closing count, then an optional float entry or withdrawal selection, then a
 * validation step that submits everything through FermetureDeCaisse.valider, queues tickets,
 * prints and disconnects. The outer instance holds the state that all sub-screens share: one
 * FermetureDeCaisse whose ControleDeCaisse is filled by the count and read by the later screens,
 * the fondDeCaisse and prelevements built along the way, and the print and ignore flags that
 * ValidationScreen reads at the end. Each screen moves on by calling setCurrentScreen.
 * getScreenAfterControle picks the step after the count from the drawer's preferences, so it must
 * run only once the count screen has recorded the user's report choice.
 */
package fr.zalritia.commons.activities.caisse;

import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.MultiScreenActivity;
import fr.zalritia.commons.activities.ScreenActivity;
import fr.zalritia.commons.activities.caisse.activity.Caisse;
import fr.zalritia.commons.activities.caisse.componants.ControleEspecesFondCaisseView;
import fr.zalritia.commons.activities.caisse.componants.ControleEspecesView;
import fr.zalritia.commons.graphics.animation.ToggleButtonAnimation;
import fr.zalritia.commons.graphics.componants.CustomCheckbox;
import fr.zalritia.commons.graphics.componants.ToggleButonRC;
import fr.zalritia.commons.graphics.view.caisse.ControleEspecesMontantsView;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.caisse.ControleDeCaisse;
import fr.zalritia.core.caisse.ControleReglementElement;
import fr.zalritia.core.caisse.ControleReglementType;
import fr.zalritia.core.caisse.FermetureDeCaisse;
import fr.zalritia.core.caisse.OperationsDeCaisse;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.display.LMBNumberDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.LMBReglements;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.caisseControle.CaisseDetails;
import fr.zalritia.core.model.caisseControle.ControleCaisseManager;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.terminalCaisse.LMBTiroirCaisse;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseControle;
import fr.zalritia.core.model.utils.CaisseControleUtils;
import fr.zalritia.core.printer.DrawerManager;
import fr.zalritia.core.printer.LMBDisplayerManager;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.printers.LMBEmulatorTicketPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.printer.wrappers.RCCaisseControleWrapper;
import fr.zalritia.core.printer.wrappers.RCCaisseMovesWrapper;
import fr.zalritia.core.printer.wrappers.SyntheseVentesWrapper;
import fr.zalritia.core.utils.DisplayUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FermetureDeCaisseScreen extends MultiScreenActivity {

    /**
     * Created once per closing. Its ControleDeCaisse becomes the count screen's controleCaisse,
     * provides the per-type and per-currency totals for the withdrawal and float screens, and is
     * handed to the withdrawal ticket wrapper at validation.
     */
    private FermetureDeCaisse fermetureDeCaisse = new FermetureDeCaisse();
    /**
     * Stays null unless FondDeCaisseScreen sets it, either to an empty CaisseDetails when the user
     * skips or to the validated counts. It is passed to valider as it stands.
     */
    private CaisseDetails fondDeCaisse;
    /**
     * Stays null unless PrelevementScreen.onClickValider finds at least one line with a positive
     * amount to take. In that case it is created lazily on the first such line.
     */
    private ControleDeCaisse prelevements;
    /**
     * Default true. The withdrawal and float screens overwrite it from their print checkbox, and
     * ValidationScreen uses it to decide whether withdrawal tickets are queued.
     */
    private boolean printPrelevements = true;
    /**
     * Set to true on the no-count path, then overwritten from the count screen's report choice in
     * getScreenAfterControle. ValidationScreen combines it with ignoreControle before using it.
     */
    private boolean printControle = false;
    /**
     * Set only when the user skips an optional count. It is what keeps the count report from
     * printing, because getScreenAfterControle rewrites printControle after the skip.
     */
    private boolean ignoreControle = false;
    private boolean printControleDetails = true;
    private LMBVendeur currentVendeur;
    /**
     * Non-null only when the drawer's closing count mode is not "non". getScreenAfterControle
     * reads the report choice from it.
     */
    private ControleDeCaisseFermetureScreen controleDeCaisseFermetureScreen;
    /**
     * Told whether the host should show a back button. Both the count screen and the float screen
     * report true only in "optionnelle" mode.
     */
    private Caisse.CaisseActivity.OnChangeScreenBackButtonListener onChangeScreenBackButtonListener;

    /**
     * Only stores the seller and listener. The first screen is built later by getMainScreen.
     */
    public FermetureDeCaisseScreen(RCFragmentActivity activity, LMBVendeur currentVendeur, Caisse.CaisseActivity.OnChangeScreenBackButtonListener onChangeScreenBackButtonListener) {
        super(activity);
        this.currentVendeur = currentVendeur;
        this.onChangeScreenBackButtonListener = onChangeScreenBackButtonListener;
    }

    @Override
    protected ScreenActivity getMainScreen() {
        // On a shared drawer the count is marked ignored and the flow goes straight to validation
        // with no float or withdrawal. printControle keeps its default false, so no count report
        // is printed.
        if (TerminalCaisseHolder.getInstance().isCaissePartage()) {
            fermetureDeCaisse.ignoreControle();
            return new ValidationScreen();
        } else if (TerminalCaisseHolder.getInstance().getTiroirCaisse().getFermetureControleMode() != LMBTiroirCaisse.CaisseControleMode.non) {
            // Keeps a reference so getScreenAfterControle can later read isImprimerRapport from
            // this screen.
            return controleDeCaisseFermetureScreen = new ControleDeCaisseFermetureScreen(currentVendeur);
        } else {
            // With no count configured, printControle is turned on and stays on, since the count
            // screen field is null. At validation the report is queued only if the returned
            // TiroirCaisseControle is not empty.
            printControle = true;
            printControleDetails = false;
            fermetureDeCaisse.ignoreControle();
            return getScreenAfterControle();
        }
    }

    /**
     * Example: if the withdrawal mode is "obligatoire" and the preference is
     * "saisie_fonds_laisse", this returns FondDeCaisseScreen; with any other preference it returns
     * PrelevementScreen. With mode "non" it returns ValidationScreen whatever the preference.
     * printControle is re-read here on every call.
     */
    private ScreenActivity getScreenAfterControle() {
        if(controleDeCaisseFermetureScreen != null){
            printControle = controleDeCaisseFermetureScreen.isImprimerRapport();
        }
        if (TerminalCaisseHolder.getInstance().getTiroirCaisse().getFermeturePrelevementMode() != LMBTiroirCaisse.CaisseControleMode.non) {
            if (TerminalCaisseHolder.getInstance().getTiroirCaisse().getFermeturePrelevementPreferences() == LMBTiroirCaisse.PrelevementPreferences.saisie_fonds_laisse) {
                return new FondDeCaisseScreen();
            }
            return new PrelevementScreen();
        } else {
            return new ValidationScreen();
        }
    }

    /**
     * The current sub-screen handles back first. When it returns false, the whole activity is
     * finished. Returns true in every case, so the host never applies its own back handling.
     */
    @Override
    public boolean onBackPressed() {
        if(!getCurrentScreen().onBackPressed()){
            getActivity().finish();
        }
        return true;
    }

    /**
     * Reuses the generic count screen, but binds it to this closing's ControleDeCaisse, adds the
     * ignore-or-count choice in optional mode, and moves on through getScreenAfterControle.
     */
    private class ControleDeCaisseFermetureScreen extends ControleDeCaisseScreen {
        private View layoutChoix;

        public ControleDeCaisseFermetureScreen(LMBVendeur vendeur) {
            super(FermetureDeCaisseScreen.this, vendeur);
        }

        @Override
        protected void initOrientation() {
            // Tablets get sensor landscape and phones sensor portrait. The counting and drawer
            // steps switch to landscape themselves, so this resets the orientation when the user
            // backs out.
            multiScreenActivity.getActivity().setRequestedOrientation(CommonsCore.isTabMode() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        @Override
        protected void initHeader() {
            // When the inherited boutons list is empty, no header is built. The closing is
            // completed with FermetureDeCaisse.fermer and the session is disconnected at once.
            if(boutons.isEmpty()){
                FermetureDeCaisse.fermer();
                ((RCFragmentActivity)getActivity()).deconnection();
            } else {
                super.initHeader();
            }
        }

        @Override
        public boolean onBackPressed() {
            // Runs the base back handling and restores the default orientation first. Returns true
            // only when the optional choice panel exists and is hidden, and re-shows that panel.
            // Otherwise it returns false and the outer onBackPressed finishes the activity.
            super.onBackPressed();
            initOrientation();
            if(layoutChoix != null && layoutChoix.getVisibility() != View.VISIBLE) {
                layoutChoix.setVisibility(View.VISIBLE);
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void initContent(View contentView) {
            super.initContent(contentView);
            LMBTiroirCaisse.CaisseControleMode fermetureControleMode = TerminalCaisseHolder.getInstance().getTiroirCaisse().getFermetureControleMode();
            // The back button is shown only when the count is optional.
            onChangeScreenBackButtonListener.onChangeScreenBackButton(fermetureControleMode == LMBTiroirCaisse.CaisseControleMode.optionnelle);
            if (fermetureControleMode == LMBTiroirCaisse.CaisseControleMode.optionnelle) {
                // Inflates the tablet or phone variant of the choice panel and adds it on top of
                // the inherited layout. This lets the user skip the count or start it.
                layoutChoix = getLayoutInflater().inflate(CommonsCore.isTabMode() ? R.layout.tmp_controle_caisse_fermeture_screen : R.layout.p_tmp_controle_caisse_fermeture_screen, null);
                ((ViewGroup) findViewById(R.id.layout)).addView(layoutChoix);
                View btn_ignoer = findViewById(R.id.btn_ignorer);
                btn_ignoer.setOnClickListener(new PerformedClickListener(Log_User.Element.POPUP_CHECK_CAISSE_IGNORER, "Contrôle de fermeture de caisse") {
                    @Override
                    public void performClick(View v) {
                        Log_Dev.caisse.i(PrelevementScreen.class, "initContent", "Controle de fermeture de caisse ignoré");

                        // Skipping clears the print flags and marks the count ignored.
                        // getScreenAfterControle then rewrites printControle from
                        // isImprimerRapport, so ignoreControle is what suppresses the report at
                        // validation.
                        printControle = false;
                        ignoreControle = true;
                        printControleDetails = false;
                        controleCaisse.ignore();
                        setCurrentScreen(getScreenAfterControle());
                    }
                });
                DisplayUtils.addRippleEffect(btn_ignoer);
                View btn_controler = findViewById(R.id.btn_valider);
                btn_controler.setOnClickListener(new PerformedClickListener(Log_User.Element.POPUP_CHECK_CAISSE_CONTROLER, "Controle de fermeture de caisse") {
                    @Override
                    public void performClick(View v) {
                        Log_Dev.caisse.i(PrelevementScreen.class, "initContent", "Controle de fermeture de caisse en cours");

                        // Starting the count forces landscape, calls DrawerManager.openDrawer with
                        // the "CONTROL" tag and hides the panel. Pressing back afterwards brings
                        // the panel back.
                        multiScreenActivity.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        DrawerManager.openDrawer("CONTROL");
                        layoutChoix.setVisibility(View.GONE);
                    }
                });
                DisplayUtils.addRippleEffect(btn_controler);
            } else {
                // In any mode other than "optionnelle" there is no choice panel, so layoutChoix
                // stays null and back returns false. The drawer is opened immediately.
                multiScreenActivity.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                DrawerManager.openDrawer("CONTROL");
            }
        }

        @Override
        protected void createControleDeCaisse() {
            // The count is written straight into the closing's own ControleDeCaisse, so the
            // amounts entered here are the ones the later screens read.
            this.controleCaisse = fermetureDeCaisse.getControleDeCaisse();
        }

        @Override
        protected void onClickValiderControle(ControleDeCaisse controleDeCaisse, boolean b) {
            // Moves on only when the inherited isNoControleARealiser check is true. Otherwise the
            // screen stays where it is.
            if (isNoControleARealiser()) {
                setCurrentScreen(getScreenAfterControle());
            }
        }

        @Override
        protected List<Long> getIdReglementsTypesObligatoires() {
            // The payment types that must be counted at closing come from the drawer's control
            // preferences.
            return TerminalCaisseHolder.getInstance().getTiroirCaisse().getPreferencesControle().getIdReglementsTypesObligatoireControleFermeture();

        }
    }

    /**
     * Shows one line per pair of payment type and currency whose counted total is positive. It
     * turns the selected lines, or all lines in "total" mode, into the prelevements
     * ControleDeCaisse, then opens ValidationScreen.
     */
    private class PrelevementScreen extends ScreenActivity {

        private View layoutChoix;
        /**
         * True when the drawer's withdrawal preference is "total". onClickValider then takes every
         * positive line whatever its toggle.
         */
        private boolean isTotal;
        private List<PrelevementView> prelevementViews = new ArrayList<>();

        public PrelevementScreen() {
            super(FermetureDeCaisseScreen.this);
        }

        @Override
        protected int getResLayoutId() {
            return R.layout.fermeture_caisse_prelevement;
        }

        @Override
        public boolean onBackPressed() {
            initOrientation();
            // In "obligatoire" mode this returns false and the activity finishes. In other modes,
            // after the user chose to withdraw, it re-shows the choice panel and keeps the screen.
            if (layoutChoix.getVisibility() != View.VISIBLE && TerminalCaisseHolder.getInstance().getTiroirCaisse().getFermeturePrelevementMode() != LMBTiroirCaisse.CaisseControleMode.obligatoire) {
                layoutChoix.setVisibility(View.VISIBLE);
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void initOrientation() {
            multiScreenActivity.getActivity().setRequestedOrientation(CommonsCore.isTabMode() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        @Override
        protected void initContent(View contentView) {
            layoutChoix = findViewById(R.id.layout_choix);
            // The mandatory path opens the drawer with the "PRELVMNT" tag and builds the lines at
            // once.
            if (TerminalCaisseHolder.getInstance().getTiroirCaisse().getFermeturePrelevementMode() == LMBTiroirCaisse.CaisseControleMode.obligatoire) {
                multiScreenActivity.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                DrawerManager.openDrawer("PRELVMNT");

                setLoadingText(CommonsCore.getResourceString(activity, R.string.fermeture_terminal_en_cours));
                initPrelevements();
                // With the "total" preference both panels are hidden and onClickValider runs
                // straight away, so every positive line is withdrawn at its counted amount with no
                // user input.
                this.isTotal = TerminalCaisseHolder.getInstance().getTiroirCaisse().getFermeturePrelevementPreferences() == LMBTiroirCaisse.PrelevementPreferences.total;
                if (isTotal) {
                    layoutChoix.setVisibility(View.INVISIBLE);
                    findViewById(R.id.layoutPrelevements).setVisibility(View.INVISIBLE);
                    onClickValider();
                }
            } else {
                // Optional mode: skipping leads to validation with prelevements still null.
                // Choosing to withdraw opens the drawer and builds the lines.
                View btn_ignoer = findViewById(R.id.btn_ignorer);
                btn_ignoer.setOnClickListener(new PerformedClickListener(Log_User.Element.CHECK_CAISSE_IGNORER, "Prélèvement de fermeture de caisse") {
                    @Override
                    public void performClick(View v) {
                        Log_Dev.caisse.i(PrelevementScreen.class, "initContent", "Prélèvement de fermeture de caisse ignoré");
                        setCurrentScreen(new ValidationScreen());
                    }
                });
                DisplayUtils.addRippleEffect(btn_ignoer);
                View btn_controler = findViewById(R.id.btnControler);
                btn_controler.setOnClickListener(new PerformedClickListener(Log_User.Element.CHECK_CAISSE_CONTROLER, "Prélèvement de fermeture de caisse") {
                    @Override
                    public void performClick(View v) {
                        Log_Dev.caisse.i(PrelevementScreen.class, "initContent", "Prélèvement de fermeture de caisse en cours");

                        multiScreenActivity.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        DrawerManager.openDrawer("PRELVMNT");
                        initPrelevements();
                    }
                });
                DisplayUtils.addRippleEffect(btn_controler);
            }
        }

        /**
         * Empties the container and prelevementViews on each call, so building again does not
         * duplicate lines. Example: counted totals of cash EUR 120.50 and card EUR 0 produce a
         * single cash line, because only totals above zero get a view.
         */
        private void initPrelevements() {
            findViewById(R.id.layout_choix).setVisibility(View.GONE);
            CustomCheckbox checkboxImpression = (CustomCheckbox) findViewById(R.id.checkbox_impression);
            checkboxImpression.setChecked(true);
            ViewGroup container = (ViewGroup) findViewById(R.id.containerPrelevements);
            container.removeAllViews();
            prelevementViews.clear();
            PrelevementView prelevementView = null;
            for (ControleReglementType controleReglementType : fermetureDeCaisse.getControleDeCaisse().getControlesReglementType()) {
                for (Map.Entry<Long, BigDecimal> entry : controleReglementType.getTotalsByDevises().entrySet()) {
                    long idDevise = entry.getKey();
                    long idReglementType = controleReglementType.getReglementTypeID();
                    BigDecimal montantControle = entry.getValue();
                    if (montantControle.compareTo(BigDecimal.ZERO) > 0) {
                        prelevementView = new PrelevementView(idReglementType, idDevise, montantControle);
                        container.addView(prelevementView.view);
                        prelevementViews.add(prelevementView);
                    }
                }
            }
            // Only the last line added gets its separator made visible.
            if (prelevementView != null) {
                prelevementView.view.findViewById(R.id.separator).setVisibility(View.VISIBLE);
            }
            View btnValidate = findViewById(R.id.btnValidate);
            // The validation is posted 150 ms later on the main looper. The checkbox state is read
            // at that moment and then onClickValider runs.
            btnValidate.setOnClickListener(new PerformedClickListener(Log_User.Element.CHECK_CAISSE_CONTROLER) {
                @Override
                public void performClick(View v) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            printPrelevements = checkboxImpression.isChecked();
                            onClickValider();
                        }
                    }, 150);
                }
            });
            DisplayUtils.addRippleEffect(btnValidate);
        }

        /**
         * Loads the payments of the given type that sit in the current drawer, in two queries: ids
         * from tiroir_caisses_contenu, then the matching rows from reglements. When no ids are
         * found it returns an empty list without running the second query, which would otherwise
         * need an empty IN clause.
         */
        public List<LMBReglements> getReglements(long idReglementType) {
            List<Long> idReglements = QueryExecutor.rawSelectLongs("SELECT id_reglement FROM tiroir_caisses_contenu WHERE id_tiroir_caisse = " + TerminalCaisseHolder.getInstance().getTiroirCaisse().getKeyValue() + " AND id_reglement_type = " + idReglementType);
            if (!idReglements.isEmpty()) {
                String idReglementsString = StringUtils.join(idReglements, ",");
                return UIFront.getListOf(LMBReglements.class, "SELECT * FROM reglements WHERE id_reglement IN (" + idReglementsString + ")");
            } else {
                return new ArrayList<>();
            }
        }

        /**
         * Example: a selected cash line whose input reads "80" gives add(idDevise, 80, 1) on the
         * cash ControleReglementType of prelevements, plus the theoretical payment list for that
         * type. Lines that are unselected (outside "total" mode), or whose input parses to zero or
         * less, are skipped. If no line qualifies, prelevements stays null.
         */
        private void onClickValider() {
            for (PrelevementView prelevementView : prelevementViews) {
                if ((isTotal || prelevementView.isSelected()) && prelevementView.getMontant().compareTo(BigDecimal.ZERO) > 0) {
                    if (prelevements == null) {
                        prelevements = new ControleDeCaisse();
                    }
                    ControleReglementType prelevemnet = prelevements.getControleReglementType(prelevementView.idReglementType);
                    prelevemnet.add(prelevementView.idDevise, prelevementView.getMontant(), 1);
                    prelevemnet.addReglementList(fermetureDeCaisse.getControleDeCaisse().getTheoriqueReglementType(prelevementView.idReglementType).getReglements());
                    prelevements.addControle(prelevemnet);
                }
            }
            setCurrentScreen(new ValidationScreen());
        }

        /**
         * One withdrawal line. It holds its type and currency ids, an editable amount pre-filled
         * with the counted total, and a selection toggle.
         */
        private class PrelevementView {

            private View view;
            private long idDevise, idReglementType;
            private TextView txtInputMontant;
            private ToggleButonRC toggleSelected;

            /**
             * The input starts as the counted total in plain decimal form. The toggle starts at
             * the current value of isTotal, while the read-only amount label shows the same total
             * formatted with its currency.
             */
            private PrelevementView(long idReglementType, long idDevise, BigDecimal montantControle) {
                this.idDevise = idDevise;
                this.idReglementType = idReglementType;
                this.view = getLayoutInflater().inflate(R.layout.fermeture_caisse_prelevement_item, null);
                this.txtInputMontant = view.findViewById(R.id.txtInputMontant);
                this.txtInputMontant.setText(montantControle.toPlainString());
                this.toggleSelected = (ToggleButonRC) view.findViewById(R.id.toggleSelected);
                this.toggleSelected.setToggle(isTotal);
                toggleSelected.setOnToggleListener(new ToggleButtonAnimation.OnButtonToggledListener() {
                    @Override
                    public void OnButtonToggled(ToggleButtonAnimation toggle, boolean toggled) {
                        // For cash lines, turning the toggle on shows the detail layout and resets
                        // the input to the counted total. Turning it off hides the detail but
                        // leaves the typed text in place.
                        if (idReglementType != ReglementType.getEspeceEntrantID())
                            return; // seul le type espèces affiche le détail
                        view.findViewById(R.id.layoutEspeces).setVisibility(toggled ? View.VISIBLE : View.GONE);
                        if (toggled) { // on remet le montant théorique
                            txtInputMontant.setText(montantControle.toPlainString());
                        }
                    }
                });
                ((TextView) view.findViewById(R.id.txt_valeur)).setText(ReglementType.get(idReglementType).getLibelle());
                ((TextView) view.findViewById(R.id.txtMontant)).setText(LMBPriceDisplay.getDisplayablePriceWithDevise(montantControle, LMBDevise.getByID(idDevise)));
            }

            public boolean isSelected() {
                return this.toggleSelected.isToggle();
            }

            public BigDecimal getMontant() {
                // The display format is removed before parsing. Empty or non-numeric text counts
                // as zero.
                String montantUnformat = LMBNumberDisplay.unformat(this.txtInputMontant.getText().toString());
                try {
                    return new BigDecimal(montantUnformat);
                } catch (NumberFormatException e) {
                    return BigDecimal.ZERO;
                }
            }
        }
    }

    /**
     * Lets the user enter the float left in the drawer. The result is stored in fondDeCaisse, then
     * the flow opens ValidationScreen, so no withdrawal lines are built on this path.
     */
    private class FondDeCaisseScreen extends ScreenActivity {
        private View layoutChoix;
        private View layoutFondDeCaisse;
        private ControleEspecesFondCaisseView controleView;
        private ToggleButonRC toggleDetaille;

        /**
         * When the optional choice panel exists and is hidden, this hides the float panel, shows
         * the choice again and keeps the screen. Otherwise it returns false.
         */
        @Override
        public boolean onBackPressed() {
            initOrientation();
            if (layoutChoix != null && layoutChoix.getVisibility() != View.VISIBLE) {
                layoutFondDeCaisse.setVisibility(View.GONE);
                layoutChoix.setVisibility(View.VISIBLE);
                return true;
            } else {
                return false;
            }
        }

        public FondDeCaisseScreen() {
            super(FermetureDeCaisseScreen.this);
        }


        @Override
        protected int getResLayoutId() {
            return R.layout.fermeture_caisse_fond_de_caisse;
        }

        @Override
        protected void initOrientation() {
            multiScreenActivity.getActivity().setRequestedOrientation(CommonsCore.isTabMode() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        @Override
        protected void initContent(View contentView) {
            // This screen is reached only when the withdrawal mode is not "non". "optionnelle"
            // gets the skip-or-enter choice; any other mode goes straight to the float entry.
            LMBTiroirCaisse.CaisseControleMode fermeturePrelevementMode = TerminalCaisseHolder.getInstance().getTiroirCaisse().getFermeturePrelevementMode();
            onChangeScreenBackButtonListener.onChangeScreenBackButton(fermeturePrelevementMode == LMBTiroirCaisse.CaisseControleMode.optionnelle);
            layoutFondDeCaisse = findViewById(R.id.layout_fond_de_caisse);
            if (fermeturePrelevementMode == LMBTiroirCaisse.CaisseControleMode.optionnelle) {
                layoutChoix = getLayoutInflater().inflate(CommonsCore.isTabMode() ? R.layout.tmp_controle_caisse_fond_screen : R.layout.p_tmp_controle_caisse_fond_screen, null);
                ((ViewGroup) findViewById(R.id.layout)).addView(layoutChoix);
                initChoix();
            } else {
                initFondCaisse();
            }
        }

        private void initChoix() {
            View btn_ignoer = findViewById(R.id.btn_ignorer);
            btn_ignoer.setOnClickListener(new PerformedClickListener(Log_User.Element.POPUP_CHECK_CAISSE_IGNORER, "Ajout de fond de caisse") {
                @Override
                public void performClick(View v) {
                    Log_Dev.caisse.i(FondDeCaisseScreen.class, "initChoix", "Ajout de fond de caisse ignoré");
                    // Skipping still records an empty CaisseDetails rather than null and opens the
                    // drawer. printPrelevements keeps whatever value it already had.
                    fondDeCaisse = new CaisseDetails();
                    DrawerManager.openDrawer("APPORT");
                    setCurrentScreen(new ValidationScreen());
                }
            });
            DisplayUtils.addRippleEffect(btn_ignoer);
            View btn_controler = findViewById(R.id.btnControler);
            btn_controler.setOnClickListener(new PerformedClickListener(Log_User.Element.POPUP_CHECK_CAISSE_CONTROLER, "Fond de caisse") {
                @Override
                public void performClick(View v) {
                    Log_Dev.caisse.i(FondDeCaisseScreen.class, "initChoix", "Fond de caisse en cours");

                    layoutChoix.setVisibility(View.GONE);
                    initFondCaisse();
                }
            });
            DisplayUtils.addRippleEffect(btn_controler);
        }

        private void initFondCaisse() {
            layoutFondDeCaisse.setVisibility(View.VISIBLE);
            multiScreenActivity.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            DrawerManager.openDrawer("APPORT");
            // The toggle is set up before the control view, but its listener only dereferences
            // controleView once the user toggles, by which time initControleView has assigned it.
            initToggle();
            initControleView();
        }

        private void initToggle() {
            toggleDetaille = (ToggleButonRC) findViewById(R.id.toggle_controle_detaille);
            LMBTiroirCaisse.PreferencesComptage preferencesComptageEspeces = TerminalCaisseHolder.getInstance().getTiroirCaisse().getPreferencesComptageEspeces();
            // Starts in detailed mode if the global detailed-count variable is set, the drawer
            // prefers detailed entry, or it has no quick entry. This must match the condition in
            // initControleView so the toggle agrees with the view shown.
            toggleDetaille.setToggle(RoverCashVariableInstance.ENCAISSEMENT_CONTROLE_ESPECES_DETAILLE.get() || preferencesComptageEspeces.isSaisieDetailleFavori() || !preferencesComptageEspeces.hasSaisieRapide());

            toggleDetaille.setOnToggleListener(new ToggleButtonAnimation.OnButtonToggledListener() {
                @Override
                public void OnButtonToggled(ToggleButtonAnimation toggle, boolean toggled) {
                    if (toggled) {
                        controleView.showFondDeCaisseDetaille();
                    } else {
                        controleView.showFondDeCaisseSimplifie();
                    }
                }
            });
        }

        private void initControleView() {
            CustomCheckbox checkboxImpression = (CustomCheckbox) findViewById(R.id.checkbox_impression);
            checkboxImpression.setChecked(true);
            // Seeds the manager with the counted cash total of each currency, with quantity 1,
            // taken from the closing count's cash ControleReglementType.
            ControleCaisseManager manager = new ControleCaisseManager();
            ControleReglementType controleReglementType = fermetureDeCaisse.getControleDeCaisse().getControleReglementType(ReglementType.getEspeceEntrantID());
            for (Map.Entry<Long, List<ControleReglementElement>> controleDevise : controleReglementType.get().entrySet()) {
                long idDevise = controleDevise.getKey();
                BigDecimal total = controleReglementType.getTotalByDevise(idDevise);
                manager.setDetailsControledEspeces(idDevise, total, 1);
            }
            controleView = (ControleEspecesFondCaisseView) findViewById(R.id.controlle_fond_view);
            controleView.setMode(manager, ControleEspecesMontantsView.ControlleMode.fondDeCaisse);
            controleView.setListener(new ControleEspecesView.ControleEspecesListener() {
                @Override
                public void onValidate(Map<Long, List<ControleReglementElement>> controledEspeces) {
                    // A new CaisseDetails is built on each validation. Any element with a zero
                    // quantity or a zero or negative amount is dropped, so an all-zero entry
                    // leaves fondDeCaisse empty but not null.
                    fondDeCaisse = new CaisseDetails();
                    Log_User.logClick(Log_User.Element.CAISSE_FERMETURE_VALIDATE_FOND_CAISSE, controleView.getJsonDetails().toString());
                    for (Map.Entry<Long, List<ControleReglementElement>> arrayEspeces : controledEspeces.entrySet()) {
                        long idDevise = arrayEspeces.getKey();
                        for (ControleReglementElement especes : arrayEspeces.getValue()) {
                            int quantite = especes.getQuantite();
                            BigDecimal montantSaisie = especes.getMontant();
                            if (quantite > 0 && montantSaisie.compareTo(BigDecimal.ZERO) > 0) {
                                fondDeCaisse.addEspeceMouv(idDevise, montantSaisie, quantite);
                            }
                        }
                    }
                    // The same printPrelevements flag carries the float screen's print choice to
                    // ValidationScreen.
                    printPrelevements = checkboxImpression.isChecked();
                    setCurrentScreen(new ValidationScreen());
                }
            });


            LMBTiroirCaisse.PreferencesComptage preferencesComptageEspeces = TerminalCaisseHolder.getInstance().getTiroirCaisse().getPreferencesComptageEspeces();
            if (RoverCashVariableInstance.ENCAISSEMENT_CONTROLE_ESPECES_DETAILLE.get() || preferencesComptageEspeces.isSaisieDetailleFavori() || !preferencesComptageEspeces.hasSaisieRapide()) {
                controleView.showFondDeCaisseDetaille();
            } else {
                controleView.showFondDeCaisseSimplifie();
            }
        }
    }

    /**
     * Has an empty layout and only shows loading text. It submits the closing with whatever
     * fondDeCaisse and prelevements the earlier screens produced; either may be null.
     */
    private class ValidationScreen extends ScreenActivity {

        public ValidationScreen() {
            super(FermetureDeCaisseScreen.this);
        }

        @Override
        protected int getResLayoutId() {
            return R.layout.empty;
        }

        @Override
        protected void initOrientation() {
            multiScreenActivity.getActivity().setRequestedOrientation(CommonsCore.isTabMode() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        @Override
        protected void initContent(View contentView) {
            Log_Dev.caisse.i(PrelevementScreen.class, "initContent", "Validation de la fermeture de caisse en cours");

            setLoading(true);
            // Both outcomes come back through this listener. UI changes made inside it are posted
            // with runOnUiThread.
            fermetureDeCaisse.valider(getActivity(), currentVendeur, fondDeCaisse, prelevements, new FermetureDeCaisse.FermetureValidationListener() {
                @Override
                public void onFinished(FermetureDeCaisse.ResultValidationControle resultCaisse) {
                    Log_Dev.caisse.i(ValidationScreen.class, "initContent", "Fermeture de caisse validée");

                    TiroirCaisseControle caisseControle = resultCaisse.getTiroirCaisseControle();
                    // The sales summary covers the period from the last opening date to this
                    // closing's date. Its JSON is built before it is queued.
                    LMBDisplayerManager.refreshStateCaisse();

                    // ticket de synthèse des ventes
                    if (TerminalCaisseHolder.getInstance().getTiroirCaisse().isImpressionTicketSynthese()) {
                        Log_Dev.caisse.i(FermetureDeCaisseScreen.class, "onFinished", "Date dernière fermeture : " + CaisseControleUtils.getLastCaisseOpeningDate() + " / Date fermeture actuelle : " + caisseControle.getDate());
                        SyntheseVentesWrapper syntheseVentesWrapper = ActivityBridge.getInstance().getSyntheseVenteWrapper(CaisseControleUtils.getLastCaisseOpeningDate(), caisseControle.getDate());
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setLoadingText(activity.getString(R.string.synthese_encours, syntheseVentesWrapper.getNbVentes()));
                            }
                        });
                        syntheseVentesWrapper.initJsonWrapper(activity);
                        RCSinglePrinterManager.Queue(syntheseVentesWrapper);
                    }

                    // After this line printControle is true only if the report was wanted and the
                    // count was not skipped.
                    printControle = printControle && !ignoreControle;
                    if (printControle || printPrelevements) {
                        // The count report is queued only when the returned TiroirCaisseControle
                        // is not empty.
                        if (printControle && !caisseControle.isEmpty()) {
                            RCCaisseControleWrapper rcCaisseControleWrapper = new RCCaisseControleWrapper(caisseControle);
                            RCSinglePrinterManager.Queue(rcCaisseControleWrapper);
                        }

                        OperationsDeCaisse.ResultValidateProcess resultat = resultCaisse.getResultValidateProcess();
                        // Requires a non-null result with at least one move. A wrapper is built
                        // for each move, but only the one at index 0 is queued.
                        if (printPrelevements && resultat != null && resultat.moves != null && resultat.moves.size() > 0) {
                            for(int i = 0; i < resultat.moves.size(); i++) {
                                RCCaisseMovesWrapper rcCaisseMovesWrapper = new RCCaisseMovesWrapper(fermetureDeCaisse.getControleDeCaisse(), OperationsDeCaisse.OperationType.prelevement, new ArrayList<>(), resultat.moves, resultat.moves.get(i), true, resultat.operation);
                                if (i == 0) { // seul le premier ticket de prélèvement est imprimé
                                    RCSinglePrinterManager.Queue(rcCaisseMovesWrapper);
                                }
                            }
                        }
                    }
                    // The loading text switches to "printing" before the queued jobs are sent.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setLoadingText(activity.getString(R.string.printing));
                        }
                    });
                    // Printing failure and success both end in close, so the terminal is marked
                    // closed and the session ends even if the tickets do not print.
                    RCSinglePrinterManager.Print(new LMBPrintingCallback() {
                        @Override
                        public void onFailed(String message) {
                            close();
                        }

                        @Override
                        public void onDone() {
                            // In debug or staging builds with the emulator as favourite printer,
                            // close is delayed by 3000 ms.
                            if (DebugHolder.isDebugOrStaging() && LMBPrinterUtils.getFavoriPrinter() instanceof LMBEmulatorTicketPrinter) {
                                // Avec l'imprimante "emulateur", on attend 3 secondes de plus avant de fermer
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        close();
                                    }
                                }, 3000);
                            } else {
                                close();
                            }
                        }
                    });
                }

                @Override
                public void onFailed(FermetureDeCaisse.ResultValidationControle resultCaisse, String message) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setLoading(false);
                            String message1 = message;
                            if(resultCaisse != null && resultCaisse.getResultValidateProcess() != null) {
                                message1 = resultCaisse.getResultValidateProcess().getMessage(activity);
                            }
                            Log_Dev.caisse.i(PrelevementScreen.class, "initContent", "Fermeture de caisse non validée " + message1);
                            MessagePopupNice.show(activity, message1, activity.getString(R.string.error), di -> activity.finish());
                        }
                    });
                }

                // Marks the terminal closed first, then on the UI thread clears loading, finishes
                // the activity and disconnects.
                private void close() {
                    TerminalCaisseHolder.getInstance().setTerminalOpen(false);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setLoading(false);
                            getActivity().finish();
                            ((RCFragmentActivity) getActivity()).deconnection();
                        }
                    });
                }
            });
        }
    }
}
