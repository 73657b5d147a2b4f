package fr.zalritia.rovercash.tablet.ui.activity.accueil;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import fr.zalritia.commons.activities.devis.DocumentHeaderCompoundView;
import fr.zalritia.commons.activities.encaissement.EncaissementReglementComponent;
import fr.zalritia.commons.activities.encaissement.paymentPopup.PopupAbstractPayActivity;
import fr.zalritia.commons.activities.panier.Panier;
import fr.zalritia.commons.graphics.spinners.LMBAbstractSpinnerAdapter;
import fr.zalritia.commons.graphics.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.commons.graphics.typeface.HorizontalSelectorCompoundView;
import fr.zalritia.commons.graphics.view.SignatureView;
import fr.zalritia.commons.graphics.view.blocViewContent.BlocLine;
import fr.zalritia.commons.graphics.view.blocViewContent.FillFieldBloc;
import fr.zalritia.commons.graphics.view.blocViewContent.LineItem;
import fr.zalritia.commons.graphics.view.fillField.AutocompleteFillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.FillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.SpinnerFillFieldLine;
import fr.zalritia.commons.graphics.view.fillField.TextFillFieldLine;
import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.commons.popup.AskFieldsPopup;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.popup.payments.PaymentAddedListener;
import fr.zalritia.commons.popup.print.PrintTicketPopupActivity;
import fr.zalritia.commons.popup.ticket.PopupSendMailTicket;
import fr.zalritia.commons.process.CycleDeCommande;
import fr.zalritia.commons.process.amProcess.AMInterraction.AMPopupsManager;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.LMBMagasin;
import fr.zalritia.core.model.LMBVille;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBStock;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBDocLineWithCarac;
import fr.zalritia.core.model.document.LMBModeLivraison;
import fr.zalritia.core.model.document.OnResultAddDocLine;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.StringsUtils;
import fr.zalritia.core.utils.activity.ActivityListener;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.LMBTabletActivity;
import fr.zalritia.tpe.utils.LockableObject;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Activity hosting the order cycle; it implements the UI callbacks that CycleDeCommande uses to
 * ask for each screen.
 */
public class CycleDeCommandeActivity extends LMBTabletActivity implements CycleDeCommande.UICycleDeCommande {

    /**
     * Order being processed, taken from DocHolder in onCreate and shared by every page.
     */
    private LMBCommande commande;
    /**
     * Process object that decides the flow; created once the order is known, so it stays null if
     * onCreate finished early.
     */
    private CycleDeCommande cycleDeCommande;
    /**
     * Empty layout returned by getContentLayout; every page swap clears it and adds one page view.
     */
    private ViewGroup container;
    /**
     * Page that currently receives back presses; null before the first page and on the final
     * screen.
     */
    private Page currentPage;

    /**
     * Handler on the main looper, used to move page swaps back onto the UI thread from worker
     * threads.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Builds a title prefix from the order label and reference, for example "Order 123 - "; with
     * no order it is just " - ".
     */
    @Override
    public String getPageTitle() {
        String pre = commande != null ? commande.getDisplayableLabel() : "";
        if (commande != null)
            pre += " " + commande.getReferenceWithoutPrefix();
        return pre + " - ";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order must be read before super.onCreate so that any title built during setup
        // already sees it.
        commande = (LMBCommande) DocHolder.getInstance().getCurrentDoc();
        // With no current document there is nothing to process. super.onCreate is still called
        // first because Android requires it before finish.
        if (commande == null) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        super.onCreate(savedInstanceState);
        // The back arrow is hidden; going back is handled by each page's Precedent button and by
        // executeOnBackPressed.
        hideBackButton();
        showAppIcon();
        DocumentHeaderCompoundView headerCompoundView = findViewById(R.id.layout_title_devis);
        if (headerCompoundView != null) {
            headerCompoundView.setVisibility(View.VISIBLE);
            // The header shows the order status label in upper case, with its options menu hidden.
            headerCompoundView.setText(commande.getStatut().getDisplayableLib(this).toUpperCase());
            headerCompoundView.setOptionsVisible(false);
        }
        // Starting the cycle is what produces the first afficher callback; setCurrentPage depends
        // on container, which getContentLayout has already set during super.onCreate.
        cycleDeCommande = new CycleDeCommande(commande, this);
        cycleDeCommande.start();
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup contentContainer) {
        // Inflated without attaching so the caller adds it; it is kept as the parent for every
        // page view.
        container = (ViewGroup) inflater.inflate(R.layout.empty, contentContainer, false);
        return container;
    }

    /**
     * Actions queued by a page to run before the next page appears, such as asking whether to
     * update the client record. They are run and cleared by setCurrentPage.
     */
    private List<Runnable> todoBeforeNextPage = new ArrayList<>();

    /**
     * Swaps pages in three hops: a main-thread post, then a worker thread that runs and clears the
     * queued tasks in order, then another main-thread post that replaces the container content.
     * The worker hop lets queued tasks wait on popups without blocking the UI thread. The view is
     * replaced only after every queued task has returned.
     */
    private void setCurrentPage(Page toSet) {
        Log_Dev.commande.i(CycleDeCommande.class, "setCurrentPage", toSet.getClass().getSimpleName() + " - TodoBeforeNextPage : " + todoBeforeNextPage.size());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Utils.ThreadUtils.createAndStart(CycleDeCommandeActivity.class, "setCurrentPage", new Runnable() {
                    @Override
                    public void run() {
                        for (Runnable runnable : todoBeforeNextPage) {
                            runnable.run();
                        }
                        // Cleared after the run so each task runs only once, before the first page
                        // shown after it was queued.
                        todoBeforeNextPage.clear();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the main thread because views may only be touched there;
                                // currentPage changes at the same moment as the view so back
                                // presses reach the visible page.
                                container.removeAllViews();
                                currentPage = toSet;
                                container.addView(toSet.getView());
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * If the process reports that the cycle is already running, the screen closes.
     */
    @Override
    public void onErrorDejaEnCours() {
        finish();
    }

    /**
     * An order without a client cannot go through the cycle, so the screen closes.
     */
    @Override
    public void onClientNull() {
        finish();
    }

    /**
     * Each afficher callback builds a new Page, so returning to a screen rebuilds its view and
     * re-reads its defaults instead of keeping earlier widget state.
     */
    @Override
    public void afficherModeLivraison() {
        setCurrentPage(new ModeLivraison());
    }

    @Override
    public void afficherStockDepart() {
        setCurrentPage(new StockDepart());
    }

    @Override
    public void afficherSignature() {
        setCurrentPage(new Signature());
    }

    @Override
    public void afficherAcompte() {
        setCurrentPage(new Acompte());
    }

    /**
     * The final screen skips setCurrentPage and its task queue and swaps directly. Setting
     * currentPage to null makes executeOnBackPressed return false, so back is left to the default
     * handling.
     */
    @Override
    public void afficherFin() {
        currentPage = null;
        container.removeAllViews();
        container.addView(new Fin().getView());
    }

    /**
     * Adds a delivery article line to the given order while a progress overlay is shown. The
     * overlay is dismissed and the new line key passed to the listener only from ADDED; other
     * outcomes of OnResultAddDocLine are not overridden here.
     */
    @Override
    public void addArticleLivraison(LMBCommande commande, LMBArticle article, Panier.RCResultAddArticleListener listener) {
        LMBSVProgressHUD progressHUD = new LMBSVProgressHUD(getActivity()).showInView(400);
        commande.addDocLineStdImpl(article, new OnResultAddDocLine("CycleDeCommandeActivity") {
            @Override
            public void ADDED(LMBDocLineWithCarac linePDV) {
                progressHUD.dismiss();
                listener.onDone(linePDV.getKeyValue());
            }
        });
    }

    /**
     * Returns true when a page handled the back press, so each page's own onBackPressed decides
     * where back goes.
     */
    @Override
    protected boolean executeOnBackPressed() {
        if (currentPage != null) {
            currentPage.onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * One step of the cycle. getView inflates lazily and caches its layout for the life of the
     * instance, and onBackPressed chooses the previous step.
     */
    private abstract class Page {

        protected abstract View getView();

        protected abstract void onBackPressed();
    }

    /**
     * Delivery screen with two tabs, home delivery on the left and store pickup on the right. Each
     * tab rebuilds a form block that writes into holder, which Suivant sends to
     * cycleDeCommande.setModeLivraison.
     */
    private class ModeLivraison extends Page {
        private View layout;
        /**
         * Collects the chosen mode, store, address, phone, note and shipping fee; the save
         * overrides of the form lines fill it.
         */
        private CycleDeCommande.ModeLivraisonHolder holder;
        private ViewGroup blocsContainer;
        private View fraisPort;
        private TextView txtFraisPort;
        /**
         * Delivery modes allowed by the process, refilled by initLivraisonSelector; they decide
         * which tab is enabled.
         */
        private List<LMBModeLivraison> livraisonDomiciles = new ArrayList<>();
        private List<LMBModeLivraison> livraisonMagasins = new ArrayList<>();
        /**
         * Blocks currently shown, replaced on each tab switch and validated together when Suivant
         * is pressed.
         */
        private List<FillFieldBloc> blocs;

        private ModeLivraison() {
            holder = new CycleDeCommande.ModeLivraisonHolder();
        }

        @Override
        protected View getView() {
            // The layout and listeners are built once per instance; later calls return the cached
            // view.
            if (layout == null) {
                layout = getLayoutInflater().inflate(R.layout.layout_commande_mode_de_livraison, container, false);
                blocsContainer = layout.findViewById(R.id.commande_livraison_details_container);
                fraisPort = layout.findViewById(R.id.txt_label_frais_port);
                txtFraisPort = layout.findViewById(R.id.edit_label_frais_port);
                // Enter in the fee field parses the typed price into holder and reformats the
                // field. Returning false lets the default editor action also run.
                txtFraisPort.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (KeyboardUtils.pressedEnter(actionId, event)) {
                            BigDecimal inputFrais = LMBPriceDisplay.getPriceValueFrom(v.getText().toString());
                            holder.fraisPort = inputFrais;
                            updateFraisPort();
                        }
                        return false;
                    }
                });
                // Focus is cleared before the fee is shown so the field does not open the keyboard
                // when the screen appears.
                txtFraisPort.clearFocus();
                updateFraisPort();
                // The selector fills blocsContainer by selecting a tab, which builds that tab's
                // block.
                initLivraisonSelector();
                TextView txtNbArticles = layout.findViewById(R.id.txt_nb_articles);
                txtNbArticles.setText(RoverCashVariable.BigDecimalUtils.getSimpleStr(commande.getNbArticles()));
                TextView txtPoidsTotal = layout.findViewById(R.id.txt_poids_total);
                // Total weight is the sum of quantity times article weight, for example 2 × 1.5 kg
                // plus 1 × 0.25 kg gives 3.25 kg.
                BigDecimal poidsTotal = BigDecimal.ZERO;
                for (LMBDocLineStandard ligne : commande.getContentList()) {
                    poidsTotal = poidsTotal.add(ligne.getQuantity().multiply(ligne.getArticle().getPoids()));
                }
                txtPoidsTotal.setText(LMBPriceDisplay.getDisplayablePrice(poidsTotal, false) + " kg");

                View btnSuivant = layout.findViewById(R.id.btn_suivant);
                btnSuivant.setOnClickListener(new PerformedClickListener(Log_User.Element.CYCLE_DE_COMMANDE_CLICK_SUIVANT) {
                    @Override
                    public void performClick(View v) {
                        // The fee is read again from the text field, so a value typed without
                        // pressing Enter is still used.
                        holder.fraisPort = LMBPriceDisplay.getPriceValueFrom(txtFraisPort.getText().toString());
                        KeyboardUtils.hideKeyboard(getActivity());
                        // The previous address, postal code, city and phone are captured before
                        // the blocks are validated, so they hold the values from before this
                        // click's edits are saved into holder.
                        String oldAdresse = holder.adresse;
                        String oldCodePostal = holder.codePostal;
                        String oldVille = holder.ville;
                        String oldTel = holder.telephone;
                        FillFieldBloc.validateBlocs(blocs);
                        // Only the first error is shown. On success this page does not move on
                        // itself; the next screen comes from the process.
                        List<String> errorList = cycleDeCommande.setModeLivraison(getActivity(), holder);
                        if (errorList.isEmpty()) {
                            if (holder.modeLivraison.isLivraison()) {
                                // The address counts as changed unless all three old values were
                                // non-null and equal to the new ones, so an address that was blank
                                // before also triggers the question.
                                boolean adressChanged = !(oldAdresse != null && oldAdresse.equals(holder.adresse) && oldCodePostal != null && oldCodePostal.equals(holder.codePostal) && oldVille != null && oldVille.equals(holder.ville));
                                // The questions are queued rather than shown now so that they run
                                // in setCurrentPage before the next page appears.
                                if (adressChanged) {
                                    todoBeforeNextPage.add(askAdresse());
                                }
                                // The phone question is asked only when an earlier phone existed
                                // and was changed, not when a phone is entered for the first time.
                                if (!StringUtils.isBlank(oldTel) && !oldTel.equals(holder.telephone)) {
                                    todoBeforeNextPage.add(askTelephone());
                                }
                            }
                        } else {
                            RCToast.makeText(getActivity(), errorList.get(0));
                        }
                    }
                });
                DisplayUtils.addRippleEffect(btnSuivant);
                View btnPrecedent = layout.findViewById(R.id.btn_precedent);
                btnPrecedent.setOnClickListener(new PerformedClickListener(Log_User.Element.CYCLE_DE_COMMANDE_CLICK_PRECEDENT) {
                    @Override
                    public void performClick(View v) {
                        onBackPressed();
                    }
                });
                DisplayUtils.addRippleEffect(btnPrecedent);
            }
            return layout;
        }

        /**
         * Takes the fee from the chosen mode, or zero when none is chosen, and shows it; this
         * overwrites any fee typed by hand.
         */
        private void updateFraisPort(LMBModeLivraison modeLivraisonSelected) {
            holder.fraisPort = modeLivraisonSelected != null ? modeLivraisonSelected.getFraisPort() : BigDecimal.ZERO;
            updateFraisPort();
        }

        /**
         * The null check covers calls made before getView has bound the fee field.
         */
        private void updateFraisPort() {
            if (txtFraisPort != null) {
                txtFraisPort.setText(LMBPriceDisplay.getDisplayablePrice(holder.fraisPort, true));
            }
        }

        /**
         * Loads the allowed modes and sets up the two tabs; selecting a tab builds its form. With
         * no mode at all it shows an error and closes the activity when the popup is dismissed,
         * leaving the selector hidden.
         */
        private void initLivraisonSelector() {
            livraisonDomiciles = cycleDeCommande.getLivraisonDomicilesAutorisees();
            livraisonMagasins = cycleDeCommande.getLivraisonMagasinsAutorisees();
            if (livraisonMagasins.isEmpty() && livraisonDomiciles.isEmpty()) {
                MessagePopupNice.show(getActivity(), CommonsCore.getResourceString(getActivity(), R.string.no_transport_mode), CommonsCore.getResourceString(getActivity(), R.string.error)).setOnDismissListener(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
                return;
            }
            HorizontalSelectorCompoundView selectorCompoundView = layout.findViewById(R.id.layout_select_livraison);
            selectorCompoundView.setVisibility(View.VISIBLE);
            selectorCompoundView.setOnSelectorChangedListener((left, selectedKey) -> {
                if (left) {
                    initLivraisonDomicile();
                } else {
                    initLivraisonMagasin();
                }
            });
            // A side with no allowed mode is disabled, and tapping it shows an explanatory toast
            // instead of switching.
            selectorCompoundView.setLeftEnabled(!livraisonDomiciles.isEmpty());
            selectorCompoundView.setOnClickLeftDisabled(new PerformedClickListener(Log_User.Element.CYCLE_DE_COMMANDE_CLICK_ENLEVEMENT_A_DOMICILE) {
                @Override
                public void performClick(View v) {
                    RCToast.makeText(getActivity(), CommonsCore.getResourceString(getActivity(), R.string.livraison_domicile_error));
                }
            });
            selectorCompoundView.setRightEnabled(!livraisonMagasins.isEmpty());
            selectorCompoundView.setOnClickRightDisabled(new PerformedClickListener(Log_User.Element.CYCLE_DE_COMMANDE_CLICK_ENLEVEMENT_MAGASIN) {
                @Override
                public void performClick(View v) {
                    RCToast.makeText(getActivity(), CommonsCore.getResourceString(getActivity(), R.string.enlevement_magasin_error));
                }
            });
            LMBModeLivraison modeLivraison = cycleDeCommande.getModeLivraison();
            // Home delivery is chosen when it has modes and either no pickup mode exists, no mode
            // is set yet, or the current mode is not a pickup. For example, an order already set
            // to a pickup mode opens on the store tab. Because of the early return, the store tab
            // is only chosen when pickup modes exist.
            if (!livraisonDomiciles.isEmpty() && (livraisonMagasins.isEmpty() || modeLivraison == null || !modeLivraison.isEnlevement())) {
                selectorCompoundView.selectLeftSelector();
            } else {
                selectorCompoundView.selectRightSelector();
            }
        }

        /**
         * Builds the home delivery form: a mode spinner, address, postal code with city, phone and
         * note. Each call starts from new blocks and resets the holder fields from the order.
         */
        private void initLivraisonDomicile() {
            fraisPort.setVisibility(View.VISIBLE);
            blocs = new ArrayList<>();
            String title = null;
            FillFieldBloc fillFieldBloc = FillFieldBloc.getBasicBloc(title);
            // Starts from the process's current mode so the spinner shows it preselected.
            holder.modeLivraison = cycleDeCommande.getModeLivraison();
            SpinnerFillFieldLine spinnerLine = new SpinnerFillFieldLine.Basic<LMBModeLivraison>(LINE_STYLE.BASIC, getResources().getString(R.string.choix_mode_transport), livraisonDomiciles, holder.modeLivraison, Log_User.Element.FICHE_COMMANDE_MODE_TRANSPORT) {
                @Override
                public void onSelectedItem(LMBModeLivraison data) {
                    updateFraisPort(data);
                }

                @Override
                public void save(LMBModeLivraison key) {
                    holder.modeLivraison = key;
                }
            };
            fillFieldBloc.addFieldFillLine(spinnerLine);
            Client client = commande.getClient();
            if (client != null) {
                // Delivery fields already on the order take priority over the client's record;
                // each value falls back to the client's one when the order's is blank.
                String adresse = StringsUtils.getFirstNotBlank(commande.getLivraisonAdresse(), client.getAdresse());
                // Line breaks are removed so the stored address fits a single text value.
                holder.adresse = adresse != null ? adresse.replaceAll("\n", "") : null;
                holder.codePostal = StringsUtils.getFirstNotBlank(commande.getLivraisonCp(), client.getCp());
                holder.ville = StringsUtils.getFirstNotBlank(commande.getLivraisonVille(), client.getVille());
                holder.telephone = StringsUtils.getFirstNotBlank(commande.getTelephoneClient(), client.getTel1());
            }
            TextFillFieldLine adresseLine = new TextFillFieldLine.DoubleLine(LINE_STYLE.BASIC, holder.adresse, Log_User.Element.FICHE_COMMANDE_ADRESSE) {
                @Override
                public void save(String key) {
                    holder.adresse = key;
                }
            };
            adresseLine.setHint(CommonsCore.getResourceString(getActivity(), R.string.address));
            fillFieldBloc.addFieldFillLine(adresseLine);
            TextFillFieldLine cp = new TextFillFieldLine.Basic(LINE_STYLE.COMMANDE_CP_VILLE, holder.codePostal, Log_User.Element.FICHE_COMMANDE_CODE_POSTAL) {
                @Override
                public void save(String key) {
                    holder.codePostal = key;
                }

                @Override
                protected int getResLayoutId() {
                    return R.layout.field_style_code_postal;
                }
            };
            cp.setInputType(InputType.TYPE_CLASS_NUMBER);
            cp.setHint(CommonsCore.getResourceString(getActivity(), R.string.postal_code));
            // City field with suggestions shown on focus.
            AutocompleteFillFieldLine villeLine = new AutocompleteFillFieldLine(AutocompleteFillFieldLine.When.focused, null, LINE_STYLE.COMMANDE_CP_VILLE, holder.ville, Log_User.Element.FICHE_COMMANDE_VILLE) {
                @Override
                public void onTrigger() {
                    // Cities are looked up only when a postal code is entered, using an exact
                    // match on code_postal; sqlEscapeString quotes the value before it goes into
                    // the SQL condition. Suggestions are shown only when at least one city
                    // matches.
                    if (StringUtils.isNotBlank(cp.getValue())) {
                        String escapeCP = DatabaseUtils.sqlEscapeString(cp.getValue());
                        LMBSimpleSelect<LMBVille> selectVilles = new LMBSimpleSelect<>(LMBVille.class, "code_postal = " + escapeCP);
                        List<LMBVille> suggestions = UIFront.getListOf(selectVilles);
                        if (!suggestions.isEmpty()) {
                            displaySuggestions(getActivity(), suggestions);
                        }
                    }
                }

                @Override
                public void save(String key) {
                    holder.ville = key;
                }

                @Override
                protected int getResLayoutId() {
                    return R.layout.autocomplete_fill_field_line_basic;
                }
            };
            villeLine.setHint(CommonsCore.getResourceString(getActivity(), R.string.city));
            // Postal code and city share one row of the block.
            BlocLine blocCpVille = new BlocLine();
            blocCpVille.addItemLine(new LineItem(cp, 0));
            blocCpVille.addItemLine(new LineItem(villeLine, 100));
            fillFieldBloc.addBlocLine(blocCpVille);

            TextFillFieldLine telephone = new TextFillFieldLine.Basic(LINE_STYLE.BASIC, holder.telephone, Log_User.Element.FICHE_COMMANDE_TELEPHONE) {
                @Override
                public void save(String key) {
                    holder.telephone = key;
                }
            };
            telephone.setHint(CommonsCore.getResourceString(getActivity(), R.string.phone));
            telephone.setInputType(InputType.TYPE_CLASS_PHONE);
            fillFieldBloc.addFieldFillLine(telephone);
            fillFieldBloc.addFieldFillLine(getInfoComplementaireBloc());
            // The fee is reset to the preselected mode's fee each time this tab is built.
            updateFraisPort(holder.modeLivraison);
            blocs.add(fillFieldBloc);
            displayBlocs(blocs);
        }

        /**
         * Builds the store pickup form: a pickup mode spinner when there are several modes, a
         * store spinner, and the note. The shipping fee is hidden because pickup carries none on
         * this screen, and INVISIBLE keeps its space so the layout does not shift.
         */
        private void initLivraisonMagasin() {
            fraisPort.setVisibility(View.INVISIBLE);
            blocs = new ArrayList<>();
            String title = null;
            // With only one pickup mode its label becomes the block title instead of a spinner.
            if (livraisonMagasins.size() == 1) {
                title = livraisonMagasins.get(0).getLibelle();
            }
            FillFieldBloc fillFieldBloc = FillFieldBloc.getBasicBloc(title);
            // The store spinner starts empty; updateMagasin fills it with the stores of the chosen
            // pickup mode.
            SpinnerFillFieldLine.Basic<LMBMagasin> spinnerMagasins = new SpinnerFillFieldLine.Basic<LMBMagasin>(LINE_STYLE.BASIC, getResources().getString(R.string.choix_magasin), new ArrayList<>(), Log_User.Element.FICHE_COMMANDE_MODE_ENLEVEMENT) {
                @Override
                public void save(LMBMagasin key) {
                    holder.magasin = key;
                }
            };
            holder.modeLivraison = cycleDeCommande.getModeLivraison();
            // The order's existing pickup store is kept so updateMagasin can reselect it.
            holder.magasin = commande.getMagasinLivraison();
            // With several modes the store spinner stays hidden until a mode is chosen, and then
            // lists that mode's stores. With one mode that mode is forced and its stores are
            // listed at once.
            if (livraisonMagasins.size() > 1) {
                spinnerMagasins.setVisible(false);
                SpinnerFillFieldLine spinnerLine = new SpinnerFillFieldLine.Basic<LMBModeLivraison>(LINE_STYLE.BASIC, getResources().getString(R.string.choix_enlevement), livraisonMagasins, holder.modeLivraison, Log_User.Element.FICHE_COMMANDE_MODE_ENLEVEMENT) {
                    @Override
                    public void save(LMBModeLivraison key) {
                        holder.modeLivraison = key;
                    }

                    @Override
                    public void onSelectedItem(LMBModeLivraison data) {
                        if (data != null) {
                            spinnerMagasins.setVisible(true);
                            updateMagasin(spinnerMagasins, data.getMagasins());
                        } else {
                            spinnerMagasins.setVisible(false);
                        }
                    }
                };
                fillFieldBloc.addFieldFillLine(spinnerLine);
            } else {
                holder.modeLivraison = livraisonMagasins.get(0);
                updateMagasin(spinnerMagasins, livraisonMagasins.get(0).getMagasins());
            }
            fillFieldBloc.addFieldFillLine(spinnerMagasins);
            fillFieldBloc.addFieldFillLine(getInfoComplementaireBloc());
            blocs.add(fillFieldBloc);
            displayBlocs(blocs);
        }

        private FillFieldLine getInfoComplementaireBloc() {
            // The note is reloaded from the order each time a tab is built, so switching tabs
            // shows the stored note again.
            holder.commentaire = commande.getLivraisonNote();
            TextFillFieldLine note = new TextFillFieldLine.DoubleLine(LINE_STYLE.BASIC, holder.commentaire, Log_User.Element.FICHE_COMMANDE_NOTE) {
                @Override
                public void save(String key) {
                    holder.commentaire = key;
                }
            };
            note.setHint(CommonsCore.getResourceString(getActivity(), R.string.fiche_client_infos_compl));
            return note;
        }

        /**
         * Replaces the shown blocks with the given ones; 15 is passed to initBloc for each block.
         */
        private void displayBlocs(List<FillFieldBloc> blocs) {
            blocsContainer.removeAllViews();
            for (FillFieldBloc bloc : blocs) {
                blocsContainer.addView(bloc.initBloc(CycleDeCommandeActivity.this, 15));
            }
        }

        /**
         * Loads the stores into the spinner and reselects the one whose key matches
         * holder.magasin. If nothing matches, the spinner keeps whatever selection setValues gives
         * it.
         */
        private void updateMagasin(SpinnerFillFieldLine.Basic<LMBMagasin> spinnerMagasins, List<LMBMagasin> magasins) {
            spinnerMagasins.setValues(magasins);
            if (holder.magasin != null) {
                for (LMBMagasin magasin : magasins) {
                    if (holder.magasin.getKeyValue() == magasin.getKeyValue()) {
                        spinnerMagasins.setValue(magasin);
                    }
                }
            }
        }

        /**
         * This is the first step, so going back leaves the whole cycle.
         */
        @Override
        protected void onBackPressed() {
            finish();
        }

        /**
         * Returns a task, run by setCurrentPage on its worker thread, that asks whether the new
         * delivery address should also be written to the client record. The lock is released after
         * either answer, and the popup cannot be cancelled, so the task always ends through a
         * choice.
         */
        private Runnable askAdresse() {
            Log_Dev.commande.i(CycleDeCommande.class, "askAdresse");
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    LockableObject.start(new LockableObject.ILocked() {
                        @Override
                        public void run(LockableObject lockableObjectTask) {
                            Log_Dev.commande.i(CycleDeCommande.class, "run askAdresse");
                            YesNoPopupNice popupNice = new YesNoPopupNice(CommonsCore.getResourceString(getActivity(), R.string.ask_update_adress), CommonsCore.getResourceString(getActivity(), R.string.fiche_client_modif));
                            popupNice.setCancellable(false);
                            popupNice.setYesButtonText(CommonsCore.getResourceString(getActivity(), R.string.yes).toUpperCase());
                            popupNice.setNoButtonText(CommonsCore.getResourceString(getActivity(), R.string.no).toUpperCase());
                            popupNice.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                                @Override
                                public void onPopupValidated(boolean yes) {
                                    if (yes) {
                                        // Yes copies address, postal code and city from holder
                                        // into the client and saves it.
                                        Client client = commande.getClient();
                                        client.setAdresse(holder.adresse);
                                        client.setCp(holder.codePostal);
                                        client.setVille(holder.ville);
                                        client.saveAndSend();
                                    }
                                    lockableObjectTask.release();
                                }
                            });
                            popupNice.show(getActivity());
                        }
                    });
                }
            };
            return r;
        }

        /**
         * Same pattern as askAdresse for the phone; a yes copies holder.telephone into the
         * client's first phone and saves it.
         */
        private Runnable askTelephone() {
            Log_Dev.commande.i(CycleDeCommande.class, "askTelephone");
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    LockableObject.start(new LockableObject.ILocked() {
                        @Override
                        public void run(LockableObject lockableObjectTask) {
                            Log_Dev.commande.i(CycleDeCommande.class, "run askTelephone");
                            YesNoPopupNice popupNice = new YesNoPopupNice(CommonsCore.getResourceString(getActivity(), R.string.ask_update_phone), CommonsCore.getResourceString(getActivity(), R.string.fiche_client_modif));
                            popupNice.setCancellable(false);
                            popupNice.setYesButtonText(CommonsCore.getResourceString(getActivity(), R.string.yes).toUpperCase());
                            popupNice.setNoButtonText(CommonsCore.getResourceString(getActivity(), R.string.no).toUpperCase());
                            popupNice.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                                @Override
                                public void onPopupValidated(boolean yes) {
                                    if (yes) {
                                        Client client = commande.getClient();
                                        client.setTel1(holder.telephone);
                                        client.saveAndSend();
                                    }
                                    lockableObjectTask.release();
                                }
                            });
                            popupNice.show(getActivity());
                        }
                    });
                }
            };
            return r;
        }
    }

    /**
     * Screen for choosing the stock the goods leave from.
     */
    private class StockDepart extends Page {
        private View layout;

        @Override
        protected View getView() {
            if (layout == null) {
                layout = getLayoutInflater().inflate(R.layout.layout_stock_depart_marchandises, container, false);

                // The spinner starts on the stock matching the configured default key; with no
                // default, or when no stock matches, it starts on the first entry. For example, if
                // the default key is 7 and the list holds stocks 3, 7 and 9, index 1 is selected.
                List<LMBStock> stocksDepart = cycleDeCommande.getStocksDepart();
                int selectedStockId = 0;
                long defaultKeyStockDepart = RoverCashVariableInstance.DEFAULT_STOCKS_DEPART_COMMANDES_CLIENTS.get();
                if (defaultKeyStockDepart > 0){
                    for (LMBStock st : stocksDepart){
                        if(st.getKeyValue() == defaultKeyStockDepart){
                            selectedStockId = stocksDepart.indexOf(st);
                            break;
                        }
                    }
                }

                Spinner spinner = layout.findViewById(R.id.spinner_stock_depart);
                LMBAdvancedSpinnerAdapter adapter = new LMBAdvancedSpinnerAdapter<>(stocksDepart);
                adapter.setBaseLayoutID(R.layout.spinner_base_border_black);
                spinner.setAdapter(adapter);
                // Passing false selects without animation.
                spinner.setSelection(selectedStockId, false);

                View btnSuivant = layout.findViewById(R.id.btn_suivant);
                btnSuivant.setOnClickListener(new PerformedClickListener(Log_User.Element.CYCLE_DE_COMMANDE_CLICK_SUIVANT) {
                    @Override
                    public void performClick(View v) {
                        // The selected stock's key is sent to the process; a non-blank return is
                        // an error shown as a toast, otherwise the process moves on.
                        LMBStock toSet = (LMBStock) spinner.getSelectedItem();
                        String error = cycleDeCommande.setStockDepart(toSet.getKeyValue());
                        if (StringUtils.isNotBlank(error)) {
                            RCToast.makeText(getActivity(), error);
                        }
                    }
                });
                DisplayUtils.addRippleEffect(btnSuivant);

                View btnPrecedent = layout.findViewById(R.id.btn_precedent);
                btnPrecedent.setOnClickListener(new PerformedClickListener(Log_User.Element.CYCLE_DE_COMMANDE_CLICK_PRECEDENT) {
                    @Override
                    public void performClick(View v) {
                        onBackPressed();
                    }
                });
                DisplayUtils.addRippleEffect(btnPrecedent);
            }
            return layout;
        }

        @Override
        protected void onBackPressed() {
            // Going back clears the chosen stock with key 0 before returning to the delivery
            // screen.
            cycleDeCommande.setStockDepart(0L);
            afficherModeLivraison();
        }
    }

    /**
     * Screen where the customer signs.
     */
    private class Signature extends Page {
        private View layout;

        @Override
        protected View getView() {
            if (layout == null) {
                layout = getLayoutInflater().inflate(R.layout.layout_validation_signature, container, false);

                SignatureView signatureView = layout.findViewById(R.id.signature_view);

                View btnSuivant = layout.findViewById(R.id.btn_suivant);
                btnSuivant.setOnClickListener(new PerformedClickListener(Log_User.Element.CYCLE_DE_COMMANDE_CLICK_SUIVANT) {
                    @Override
                    public void performClick(View v) {
                        // The overlay covers the asynchronous bitmap creation and is dismissed
                        // before the bitmap is passed to the process.
                        LMBSVProgressHUD progressHUD = new LMBSVProgressHUD(getActivity()).showInView(400);
                        signatureView.getBitmap(true, new SignatureView.OnBitmapCreatedListener() {
                            @Override
                            public void onBitmapCreated(Bitmap bitmap) {
                                progressHUD.dismiss();
                                // A non-blank return from setSignature is an error shown to the
                                // user; otherwise the process decides what comes next.
                                String error = cycleDeCommande.setSignature(bitmap);
                                if (StringUtils.isNotBlank(error)) {
                                    RCToast.makeText(getActivity(), error);
                                }
                            }
                        });
                    }
                });
                DisplayUtils.addRippleEffect(btnSuivant);

                View btnEffacer = layout.findViewById(R.id.btn_effacer);
                btnEffacer.setOnClickListener(new PerformedClickListener(Log_User.Element.CYCLE_DE_COMMANDE_CLICK_EFFACER) {
                    @Override
                    public void performClick(View v) {
                        signatureView.ClearCanvas();
                    }
                });
                DisplayUtils.addRippleEffect(btnEffacer);

                View btnPrecedent = layout.findViewById(R.id.btn_precedent);
                btnPrecedent.setOnClickListener(new PerformedClickListener(Log_User.Element.CYCLE_DE_COMMANDE_CLICK_PRECEDENT) {
                    @Override
                    public void performClick(View v) {
                        onBackPressed();
                    }
                });
                DisplayUtils.addRippleEffect(btnPrecedent);
            }
            return layout;
        }

        /**
         * Back from the signature returns to the delivery screen, not to the stock screen.
         */
        @Override
        protected void onBackPressed() {
            afficherModeLivraison();
        }
    }

    /**
     * Payment screen for a deposit amount chosen on the Acompte page. It hosts an
     * EncaissementReglementComponent and forwards activity results to it while the screen is
     * active.
     */
    private class Encaissement extends Page {
        private View layout;
        private final BigDecimal montant;
        /**
         * Registered on the activity while this page is active so payment popup results reach it;
         * removed when payment ends or when leaving.
         */
        private final ActivityListener activityListener = new ActivityListener();
        private EncaissementReglementComponent encaissement;

        private Encaissement(BigDecimal montant) {
            this.montant = montant;
        }

        @Override
        protected View getView() {
            if (layout == null) {
                layout = getLayoutInflater().inflate(R.layout.layout_reglement_commande, container, false);
                // The deposit amount is stored on the order under "montant_acompte" before the
                // component is built from that order.
                commande.setDataVolatile("montant_acompte", montant);
                NestedScrollView reglementContainer = layout.findViewById(R.id.container_moyens_payment);
                encaissement = new EncaissementReglementComponent(getActivity(), reglementContainer, commande, new Runnable() {
                    @Override
                    public void run() {
                        // When the component reports completion, the result listener is detached
                        // and the process rechecks the deposit.
                        removeActivityListener(activityListener);
                        cycleDeCommande.checkAcompte();
                    }
                });
                activityListener.setOnActivityResultListener(new ActivityListener.OnActivityResultListener() {
                    @Override
                    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                        // Results that the payment popup helper recognises refresh the component
                        // and are consumed by returning true; other results are left to other
                        // listeners.
                        if (PopupAbstractPayActivity.manageActivityResult(getActivity(), commande, requestCode, resultCode, data, new PaymentAddedListener() {

                        })) {
                            encaissement.refresh();
                            return true;
                        }
                        return false;
                    }
                });
                addActivityListener(activityListener);
            }
            return layout;
        }

        @Override
        protected void onBackPressed() {
            // The component may consume the back press itself. Otherwise the page releases its
            // listener and component and returns to the deposit amount screen.
            if (!encaissement.onBackPressed()) {
                removeActivityListener(activityListener);
                encaissement.onDestroy();
                afficherAcompte();
            }
        }
    }

    /**
     * Screen for choosing the deposit amount, either typed or picked as a percentage of the
     * order's total including tax.
     */
    private class Acompte extends Page {
        private View layout;
        private BigDecimal montant;
        private int nbDecimals;

        private Acompte() {
            // The deposit is measured against the order total; the currency's decimal count sets
            // the precision of the percent calculation.
            montant = commande.getMontantTTC();
            nbDecimals = LMBDevise.getCurrentDevise().getNbDecimals();
        }

        @Override
        protected View getView() {
            if (layout == null) {
                layout = getLayoutInflater().inflate(R.layout.layout_montant_commande, container, false);

                TextView txtTitle = layout.findViewById(R.id.txt_title_montant_commande);
                txtTitle.setText(CommonsCore.getResourceString(getActivity(), R.string.montant_de_la_commande_value, LMBPriceDisplay.getDisplayablePrice(montant, true)));
                // When a deposit is imposed, the configured percentage becomes both the minimum
                // and the first spinner entry; otherwise both start at 0.
                BigDecimal defaultPercentMontantVerse = RoverCashVariableInstance.IMPOSER_PAIEMENT_ACOMPTE.get() ? RoverCashVariableInstance.IMPOSER_PAIEMENT_ACOMPTE_VALUE.get() : BigDecimal.ZERO;
                // Minimum deposit equals total times percent divided by 100; for example 250.00
                // with 30 percent gives 75.00.
                BigDecimal init = montant.multiply(defaultPercentMontantVerse).movePointLeft(2);
                EditText inputPrice = layout.findViewById(R.id.edt_montant_commande);
                inputPrice.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(init));
                BigDecimal percentBase = defaultPercentMontantVerse;

                inputPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            BigDecimal inputValue = LMBPriceDisplay.getPriceValueFrom(inputPrice.getText().toString());
                            // A typed amount below the minimum is raised to the minimum before the
                            // spinner is rebuilt; the same rule applies on focus loss and on
                            // Enter.
                            BigDecimal priceToSet = inputValue.compareTo(init) < 0 ? init : inputValue;
                            updateSpinnerPercent(percentBase, priceToSet, inputPrice);
                        }
                    }
                });
                inputPrice.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (KeyboardUtils.pressedEnter(actionId, event)) {
                            BigDecimal inputValue = LMBPriceDisplay.getPriceValueFrom(inputPrice.getText().toString());
                            BigDecimal priceToSet = inputValue.compareTo(init) < 0 ? init : inputValue;
                            updateSpinnerPercent(percentBase, priceToSet, inputPrice);
                            return true;
                        }
                        return false;
                    }
                });
                // The first build passes no amount, so the spinner starts on the base percentage.
                updateSpinnerPercent(defaultPercentMontantVerse, null, inputPrice);

                View btnEnccaisser = layout.findViewById(R.id.btn_encaisser_acompte);
                btnEnccaisser.setOnClickListener(new PerformedClickListener(Log_User.Element.CYCLE_DE_COMMANDE_CLICK_ENCAISSER_ACOMPTE) {
                    @Override
                    public void performClick(View v) {
                        // The amount currently in the field is what gets paid; the Encaissement
                        // page takes it as its deposit.
                        BigDecimal toEncaisse = LMBPriceDisplay.getPriceValueFrom(inputPrice.getText().toString());
                        setCurrentPage(new Encaissement(toEncaisse));
                    }
                });

                View btnSuivant = layout.findViewById(R.id.btn_suivant);
                btnSuivant.setOnClickListener(new PerformedClickListener(Log_User.Element.CYCLE_DE_COMMANDE_CLICK_SUIVANT) {
                    @Override
                    public void performClick(View v) {
                        // Checks the deposit without paying; a non-blank return is shown as a
                        // warning.
                        String error = cycleDeCommande.checkAcompte();
                        if (StringUtils.isNotBlank(error)) {
                            MessagePopupNice.show(getActivity(), error, CommonsCore.getResourceString(getActivity(), R.string.warning));
                        }
                    }
                });
                // When a deposit is imposed, Suivant is hidden, so the user must go through the
                // payment button.
                btnSuivant.setVisibility(RoverCashVariableInstance.IMPOSER_PAIEMENT_ACOMPTE.get() ? View.GONE : View.VISIBLE);
                DisplayUtils.addRippleEffect(btnSuivant);

                View btnPrecedent = layout.findViewById(R.id.btn_precedent);
                btnPrecedent.setOnClickListener(new PerformedClickListener(Log_User.Element.CYCLE_DE_COMMANDE_CLICK_PRECEDENT) {
                    @Override
                    public void performClick(View v) {
                        onBackPressed();
                    }
                });
                DisplayUtils.addRippleEffect(btnPrecedent);
            }
            return layout;
        }

        /**
         * Back from the deposit returns to the stock screen.
         */
        @Override
        protected void onBackPressed() {
            afficherStockDepart();
        }

        /**
         * Rebuilds the percent spinner starting at percentGap in steps of 10 up to 100, adding the
         * percent matching montantVerse in sorted position and selecting it. The amount is first
         * capped at the order total. With a total of 250, a base of 30 and an amount of 90, the
         * percent is 36: 30 is added, the next step is 40, 36 is below it and is inserted, giving
         * 30, 36, 40 and so on with 36 selected. With an amount of 100 the percent is exactly 40,
         * so the existing 40 entry is selected.
         */
        private void updateSpinnerPercent(BigDecimal percentGap, BigDecimal montantVerse, TextView inputPrice) {
            if (montantVerse != null && montantVerse.compareTo(montant) > 0) {
                montantVerse = montant;
            }
            KeyboardUtils.hideKeyboard(getActivity(), inputPrice);
            // The percent is amount divided by total at nbDecimals × 2 decimals, rounded half up,
            // then times 100. A zero total divides by one instead to avoid an ArithmeticException.
            BigDecimal defaultPercentMontantVerse = montantVerse != null ?
                    montantVerse.divide(montant.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : montant, nbDecimals * 2, RoundingMode.HALF_UP).movePointRight(2)
                    : null;
            BigDecimal percentLimit = new BigDecimal(100);
            BigDecimal percentGapBd = new BigDecimal(10);
            List<BigDecimal> percents = new ArrayList<>();
            int select = 0;
            int index = 0;
            boolean indexFinded = false;
            while (percentGap.compareTo(percentLimit) <= 0) {
                percents.add(percentGap);
                percentGap = percentGap.add(percentGapBd);
                index++;
                // Checked after the step is added, so index points to the slot just after the
                // previous entries; that is where the inserted percent, or the matching next step,
                // ends up.
                if (!indexFinded && defaultPercentMontantVerse != null && defaultPercentMontantVerse.compareTo(percentGap) <= 0) {
                    if (defaultPercentMontantVerse.compareTo(percentGap) < 0) {
                        percents.add(defaultPercentMontantVerse);
                    }
                    select = index;
                    indexFinded = true;
                }
            }
            Spinner spinnerPercent = layout.findViewById(R.id.spinner_pourcentage_montant_commande);
            LMBAdvancedSpinnerAdapter<BigDecimal> spinnerPercentAdapter = new LMBAdvancedSpinnerAdapter<>(percents);
            spinnerPercentAdapter.setBaseLayoutID(R.layout.spinner_base_border_black);
            spinnerPercentAdapter.setDropDownLayoutID(R.layout.spinner_dropdown2_text_21);
            spinnerPercentAdapter.setSpinnerDataDisplayer(new LMBAbstractSpinnerAdapter.StdSpinnerDataDisplayer() {
                @Override
                public String dataToString(Object data) {
                    return RoverCashVariable.BigDecimalUtils.getSimpleStr((BigDecimal) data) + "%";
                }
            });
            spinnerPercent.setAdapter(spinnerPercentAdapter);
            spinnerPercent.setSelection(select, false);
            // The amount is copied to a final variable so the listener can use it.
            final BigDecimal finalMontantVerse = montantVerse;
            spinnerPercent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // When an amount was typed, any selected percentage writes that same amount
                    // back. Only when no amount was given does the field take total × percent /
                    // 100, for example 250.00 at 40 gives 100.00.
                    BigDecimal fromInput = finalMontantVerse;
                    if(finalMontantVerse == null) {
                        fromInput = montant.multiply(percents.get(position)).movePointLeft(2);
                    }
                    inputPrice.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(fromInput));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * Final screen after the order is saved, offering email, print and finish. It is not a Page,
     * so back presses are not routed to it.
     */
    private class Fin {
        private View layout;

        private View getView() {
            if (layout == null) {
                layout = getLayoutInflater().inflate(R.layout.layout_commande_enregistree, container, false);

                View btnEnvoyer = layout.findViewById(R.id.btn_envoyer);
                btnEnvoyer.setOnClickListener(new PerformedClickListener(Log_User.Element.CYCLE_DE_COMMANDE_CLICK_ENVOYER) {
                    @Override
                    public void performClick(View v) {
                        // Sends directly when the client has an email address; otherwise the
                        // address is asked for first.
                        String mail = commande.getClient().getMail();
                        if (!StringUtils.isBlank(mail)) {
                            PopupSendMailTicket.send(getActivity(), commande, mail, false);
                        } else {
                            askEmail();
                        }
                    }
                });

                View btnImprimer = layout.findViewById(R.id.btn_imprimer);
                btnImprimer.setOnClickListener(new PerformedClickListener(Log_User.Element.CYCLE_DE_COMMANDE_CLICK_PRINT) {
                    @Override
                    public void performClick(View v) {
                        PrintTicketPopupActivity.open(CycleDeCommandeActivity.this, commande);
                    }
                });

                View btnTerminer = layout.findViewById(R.id.btn_terminer);
                btnTerminer.setOnClickListener(new PerformedClickListener(Log_User.Element.CYCLE_DE_COMMANDE_CLICK_TERMINER) {
                    @Override
                    public void performClick(View v) {
                        // The process is closed before the activity finishes.
                        cycleDeCommande.end();
                        finish();
                    }
                });
            }
            return layout;
        }

        /**
         * Shows a popup with the client's email fields, then on validation re-reads the client's
         * email and sends only if it is now non-blank.
         */
        private void askEmail() {
            List<FillFieldLine> lines = new ArrayList<>();
            lines.addAll(AMPopupsManager.generateMailLines(getActivity(), commande.getClient(), null));
            AskFieldsPopup.ClientAskFieldsPopup popup = new AskFieldsPopup.ClientAskFieldsPopup(commande.getClient(), lines);
            popup.setOnValidateListener(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.hideKeyboard(getActivity());
                    String mail = commande.getClient().getMail();
                    if (!StringUtils.isBlank(mail)) {
                        PopupSendMailTicket.send(getActivity(), commande, mail, false);
                    }
                }
            });
            popup.show(getActivity());
        }
    }
}
