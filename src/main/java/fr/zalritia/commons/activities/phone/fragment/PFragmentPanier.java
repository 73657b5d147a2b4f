/*
 * Shows the sale document held by DocHolder on a phone screen: its cart lines, item count, total,
 * attached client, a search bar, a camera scan button and a footer with options and shortcut
 * icons. createView inflates the layout and wires the widgets, then refreshDatas and its helpers
 * re-read DocHolder and push its state into the views. Most actions end in refreshPanier, which
 * calls onAmountChanged to save the document and update the total and checkout label. Article
 * searches go through UniversalSearch, querying the local database or the external search
 * depending on configuration. One hit is added directly and several go to the subclass's research
 * screen, while subclasses also supply navigation and the scan handler through abstract methods.
 */
package fr.zalritia.commons.activities.phone.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.encaissement.displayDatas.Encaissement;
import fr.zalritia.commons.activities.panier.OptionLine;
import fr.zalritia.commons.activities.panier.Panier;
import fr.zalritia.commons.activities.panier.PanierOptionsManager;
import fr.zalritia.commons.activities.panier.shortcuts.ShortCutsDisplayer;
import fr.zalritia.commons.activities.phone.LMBPhoneActivity;
import fr.zalritia.commons.activities.phone.adapter.IAskRefresh;
import fr.zalritia.commons.activities.phone.adapter.PTicketListAdapter;
import fr.zalritia.commons.activities.phone.ficheClient.PFicheClientActivity;
import fr.zalritia.commons.activities.phone.popup.PhoneListPopup;
import fr.zalritia.commons.afficheur.AfficheurManager;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.graphics.componants.PriceTextView;
import fr.zalritia.commons.graphics.typeface.FideliteImagesCompoundView;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.PopupIdentifyClient;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.scanner.CameraScanner;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.universalSearch.UniversalSearch;
import fr.zalritia.commons.utils.ListenerUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.commons.utils.SearchRequestGenerator;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.datas.ConfigAPK;
import fr.zalritia.core.config.variable.datas.UniversalSearchFunction;
import fr.zalritia.core.config.variable.datas.UniversalSearchListener;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.articles.ArticleExterne;
import fr.zalritia.core.model.articles.ArticleSocle;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.GLClient;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.LMDocumentWithCarac;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.process.RechercheExterne;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract cart fragment. As a focus listener it sends focus back to the search bar from any view
 * it is registered on, and as IAskRefresh it lets the list adapter ask for a full refresh.
 */
public abstract class PFragmentPanier extends PhoneAccueilFragment implements View.OnFocusChangeListener, IAskRefresh {

    /**
     * Codes read by the onDataRefresh switch: REFRESH_CLIENT redraws only the client area,
     * REFRESH_AMT only the count and total, and SHOW_PANIER the whole screen plus the activity.
     * CHANGE_PRICE_DISPLAY has no case there, so passing it only saves the document and updates
     * the customer display.
     */
    public static final int REFRESH_CLIENT = 745231;
    public static final int REFRESH_AMT = 325;
    public static final int SHOW_PANIER = 213;
    public static final int CHANGE_PRICE_DISPLAY = 415;

    private ListView lstViewPanier;
    private TextView boutonEncaisser;
    private TextView currentClientName;
    private TextView currentClientNameSupp;
    private PriceTextView amt;
    private FideliteImagesCompoundView imgFidelite;
    private EditText clientSearchBar;
    private TextView txtNbArticles;
    private View venteEmpty;
    private View layoutClientName;
    /**
     * Set by instatiateAdapter, which subclasses may override; it must exist before initContent
     * attaches it to lstViewPanier.
     */
    protected PTicketListAdapter panierAdapter;
    /**
     * Recreated each time the options popup opens; every option callback closes whichever popup is
     * current through this field.
     */
    protected PhoneListPopup popupOptionsPanier;
    /**
     * Root of the inflated layout and the base of every findViewById here; it stays null until
     * createView runs, and refreshDatas returns early until then.
     */
    private LinearLayout layout_2;
    private RecyclerView recyclerViewIcones;
    private View layoutSearchBar;
    private View searchBarLoading;

    @Override
    public int getIndex() {
        return 2;
    }

    @Override
    public boolean needRefresh() {
        return true;
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        // layout_2 must be assigned before initContent, because every view lookup goes through it;
        // initContent itself ends with refreshDatas, which also runs initFooter.
        layout_2 = (LinearLayout) inflater.inflate(R.layout.p_fragment_vente, null, false);
        initContent();
        initFooter();
        return layout_2;
    }

    private void initContent() {
        layoutSearchBar = layout_2.findViewById(R.id.layout_search_bar);
        clientSearchBar = layout_2.findViewById(R.id.p_search_bar);
        searchBarLoading = layout_2.findViewById(R.id.search_bar_loading);
        lstViewPanier = layout_2.findViewById(R.id.p_panier);
        View scanBarcode = layout_2.findViewById(R.id.p_client_carte);
        venteEmpty = layout_2.findViewById(R.id.panier_empty);
        layoutClientName = layout_2.findViewById(R.id.p_client_search_bar_layout);
        imgFidelite = layout_2.findViewById(R.id.p_client_loyalty);
        currentClientName = layout_2.findViewById(R.id.p_client_search_bar);
        currentClientNameSupp = layout_2.findViewById(R.id.p_client_search_bar_supp);
        // The card icon opens client identification; on success the client area and cart are
        // redrawn, and an error leaves the screen as it was.
        scanBarcode.setOnClickListener(view -> new PopupIdentifyClient(getActivity(), new PopupIdentifyClient.SelectClientAfterIdentify(getActivity(), new ListenerUtils.SelectClientListener() {
            @Override
            public void onSuccess(Client client) {
                refreshClient();
                refreshPanier();
            }

            @Override
            public void onError(LMDocument.ResultSetClient result) {

            }
        })).show());

        //Les icones de recherche
        //Les icones permettent de rechercher des articles selon leur rubrique ou une mise en avant facilement.
        recyclerViewIcones = layout_2.findViewById(R.id.recycler_view_icones);
        // Shortcut icons: home reloads every view, adding an article goes straight to the cart
        // with an empty string and 0, and a field search is turned into a WHERE clause for the
        // local query.
        recyclerViewIcones.setAdapter(new IconeRecyclerViewAdapter(getActivity(), new ShortCutsDisplayer((RCFragmentActivity) getActivity()) {

            @Override
            public void onClickAccueil() {
                refreshDatas();
            }

            @Override
            public void onClickAddArticle(LMBArticle father) {
                Panier.addArticleToCart(getActivity(), father, "", new Panier.RCResultAddArticleListener() {
                    @Override
                    public void onDone(long id_doc_line) {
                        refreshPanier();
                    }
                }, 0);
            }

            @Override
            public void executeSearch(String field, String values) {
                // values is inserted as is, so it must already be a bracketed SQL list: field f
                // with values (3,5) gives " WHERE articles.f IN (3,5)". The term passed on is
                // empty, so the local query uses this clause instead of one built from a term.
                String req = " WHERE articles."+field+" IN "+values;
                executeArticleSearch("", req, false, LMDocument.SourceAddArticle.ModeSaisie.keyed);
            }

            @Override
            public void onRefreshPanier() {
                refreshPanier();
            }
        }));
        // Icons scroll in a single horizontal row.
        recyclerViewIcones.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        //Le panier en lui même
        txtNbArticles = layout_2.findViewById(R.id.txt_nb_articles);
        amt = layout_2.findViewById(R.id.phone_txt_panier_montant);

        ImageView btnScan = layout_2.findViewById(R.id.background_image_scan);

        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling and greying the button first makes further taps do nothing while the
                // camera is being opened.
                displayBtnScan(false);
                Handler handler = new Handler(Looper.getMainLooper());
                // The camera starts 50 ms later on the main looper, after the disabled state has
                // been applied to the button.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ScannerUtils.startCamera(getActivity(), CameraScanner.SCAN_MODE.Popup, new BarCodeListener() {
                            @Override
                            public void onBarCodeScanned(String barcodeResult) {
                                // Blank scan results are dropped; any other value is handed to the
                                // subclass through getOnDisplayScan.
                                if (StringUtils.isNotBlank(barcodeResult)) {
                                    getOnDisplayScan().onDisplayScan(barcodeResult);
                                }
                            }
                        });
                        // The button is re-enabled one second later only when the host is an
                        // LMBPhoneActivity; in any other activity it stays disabled and the
                        // spinner stays visible.
                        if(getActivity() instanceof LMBPhoneActivity){
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    displayBtnScan(true);
                                }
                            }, 1000);
                        }
                    }
                }, 50);
            }

            // Looked up on first use and then kept in this listener instance.
            private View scanLoading;
            private void displayBtnScan(boolean b){
                btnScan.setEnabled(b);
                btnScan.setClickable(b);
                btnScan.setImageResource(b
                        ? R.drawable.background_double_circle_colored
                        : R.drawable.background_double_circle_grey);
                btnScan.invalidate();
                btnScan.refreshDrawableState();

                if(scanLoading == null){
                    scanLoading = layout_2.findViewById(R.id.scanLoading);
                }
                // The loading spinner is shown exactly while the button is disabled.
                scanLoading.setVisibility(b ? View.GONE : View.VISIBLE);
            }
        });

        DisplayUtils.clickEffect(btnScan);

        boutonEncaisser = layout_2.findViewById(R.id.phone_fragment_panier_encaisser);
        // The checkout listener comes from an overridable factory, so subclasses can change what
        // checkout does.
        boutonEncaisser.setOnClickListener(setClickEncaisserListener());
        DisplayUtils.clickEffect(boutonEncaisser);
        // The adapter must be built before it is attached; refreshDatas then fills every view from
        // the current document.
        instatiateAdapter();
        lstViewPanier.setAdapter(panierAdapter);
        refreshDatas();
    }

    protected Encaissement.OnClickEncaisser setClickEncaisserListener() {
        return new Encaissement.OnClickEncaisser(getActivity());
    }

    //Garde le focus sur la barre de recherche
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Any view registered with this listener sends focus to the search bar, whether it gained
        // or lost focus, since hasFocus is not checked.
        if (!v.equals(clientSearchBar)) {
            clientSearchBar.requestFocus();
        }
    }


    @Override
    public void refreshDatas() {
        // The host may ask for a refresh before createView has run; without this guard the view
        // fields would be null.
        if (layout_2 == null) {
            return;
        }
        refreshNbArticles();
        // DeviseHolder converts the document total for display, and toPlainString keeps it out of
        // exponent form, so 1E+1 prints as 10.
        amt.setText(DeviseHolder.convertAmtForShowing(DocHolder.getInstance().getMontant()).toPlainString()); //Affiche le montant du ticket
        refreshClient();
        refreshPanier();
        refreshSearch();

        // Footer listeners are wired again on each refresh, and initFooter ends by hiding the
        // footer.
        initFooter();
    }

    private void refreshNbArticles() {
        LMDocument currentDoc = DocHolder.getInstance().getCurrentDoc();

        if(currentDoc != null) {
            // When the second value of the pair is non-zero both values are shown with the
            // two-value string; otherwise only the first. stripTrailingZeros turns 3.000 into 3
            // while 1.5 stays 1.5.
            Pair<BigDecimal, BigDecimal> nbArticlesDetails = currentDoc.getNbArticlesDetails();
            if(nbArticlesDetails.second.compareTo(BigDecimal.ZERO) != 0){
                txtNbArticles.setText(CommonsCore.getResourceString(getActivity(), R.string.nb_articles_positif_negatif, nbArticlesDetails.first.stripTrailingZeros().toPlainString(), nbArticlesDetails.second.stripTrailingZeros().toPlainString()));
            } else {
                txtNbArticles.setText(CommonsCore.getResourceString(getActivity(), R.string.nb_articles_value,nbArticlesDetails.first.stripTrailingZeros().toPlainString()));
            }
        } else {
            // With no current document the count reads as zero.
            txtNbArticles.setText(CommonsCore.getResourceString(getActivity(), R.string.nb_articles_value,"0"));
        }
    }

    private void refreshSearch(){
        // The search bar is shown or hidden from a configuration variable, checked again on every
        // refresh.
        Boolean display = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ACCUEIL_DISPLAY_SEARCH).booleanValue();

        if(display){
            layoutSearchBar.setVisibility(View.VISIBLE);

            // The editor listener is replaced on each refresh, so only one is active at a time.
            clientSearchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                    // Enter or the Done action runs a keyed search on the raw text with no extra
                    // WHERE clause; returning true consumes the event.
                    if(KeyboardUtils.pressedEnter(actionId, keyEvent) || actionId == EditorInfo.IME_ACTION_DONE) {
                        String articleSearch = v.getText().toString();
                        executeArticleSearch(articleSearch, LMDocument.SourceAddArticle.ModeSaisie.keyed);
                        return true;
                    }
                    return false;
                }
            });
        } else {
            layoutSearchBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAmountChanged(){
        // Saving comes first, so every path through refreshPanier also persists the document.
        DocHolder.getInstance().doSaveOrUpdate();
        refreshNbArticles();
        amt.setText(DeviseHolder.convertAmtForShowing(DocHolder.getInstance().getMontant()).toPlainString());
        // A total of zero or more shows the checkout label; a negative total such as -5 shows the
        // refund label instead.
        boutonEncaisser.setText(CommonsCore.getResourceString(getActivity(),(DocHolder.getInstance().getMontant().compareTo(BigDecimal.ZERO) >= 0?R.string.encaisser:R.string.bouton_rembourser)));
    }

    @Override
    public void askRefreshAll() {
        // Entry point for the adapter: redraws this fragment, then lets the subclass refresh the
        // activity around it.
        refreshDatas();
        refreshActivityContent(getActivity());
    }

    //Affiche le nom du client dans son champs correspondant. Le nom peut être celui du client. Ou "Selectionner un client."
    private void refreshClient() {
        Client currentClient = DocHolder.getInstance().getCurrentClient();
        // Loyalty images are drawn only for a GLClient; for any other client, or none, the view is
        // hidden.
        if(currentClient instanceof GLClient) {
            imgFidelite.display((GLClient) currentClient);
        } else {
            imgFidelite.setVisibility(View.GONE);
        }
        String nomClient = DocHolder.getInstance().getNomClient(getActivity());
        // A blank name is replaced by the prompt asking to select a client.
        currentClientName.setText(!StringUtils.isNotBlank(nomClient) ? CommonsCore.getResourceString(getContext(), R.string.select_client) : nomClient);

        // With a client, tapping the name opens the client sheet if the current seller may
        // administer the client directory, and shows a toast otherwise; with no client, it opens
        // the directory.
        if (currentClient != null) {
            // The listener keeps the client read during this refresh; it is replaced the next time
            // refreshClient runs.
            final Client client = currentClient;
            layoutClientName.setOnClickListener(new PerformedClickListener(Log_User.Element.PANIER_CLICK_CLIENT, client.getNom_complet()) {
                @Override
                public void performClick(View v) {
                    if (VendeurHolder.getCurrentVendeur().canAdminAnnuaireClients()) {
                        logCurrentClient();
                        PFicheClientActivity.open(getActivity(), client);
                    } else {
                        Toast.makeText(getContext(), getResources().getString(R.string.autorisation_requise), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            layoutClientName.setOnClickListener(goToAnnuaire);
        }
        addEncartCategoriel(DocHolder.getInstance().getCurrentDoc(), currentClientNameSupp);
    }

    /**
     * Static helper shared with other screens. It cuts any earlier "\n(" suffix before appending
     * the new one, so repeated calls do not stack: "Ali\n(12)" becomes "Ali" and then "Ali\n(34)".
     * When the lookup returns null the text is left as is; when the document is null or not a
     * LMDocumentWithCarac the view is hidden.
     */
    public static void addEncartCategoriel(LMDocument document, TextView encartCategoriel){
        if(document != null && document instanceof  LMDocumentWithCarac){
            Pair<String, String> vapCategoriel = GLClient.getNumeroCategoriel(encartCategoriel.getContext(), (LMDocumentWithCarac) document, true);
            if(vapCategoriel != null){
                String texteEncart = encartCategoriel.getText().toString();
                int indexCategoriel = texteEncart.indexOf("\n(");
                if(indexCategoriel >= 0){
                    texteEncart = texteEncart.substring(0, indexCategoriel);
                }
                encartCategoriel.setText(texteEncart+"\n("+vapCategoriel.second+")");
            }
        } else {
            encartCategoriel.setVisibility(View.GONE);
        }
    }

    /**
     * Only writes a log line describing whether a client is already attached; it does not change
     * state.
     */
    private void logCurrentClient(){
        Client currentClient = DocHolder.getInstance().getCurrentClient();
        if (currentClient != null) {
            Log_Dev.vente.i(PFragmentPanier.class, "refreshClient", "Un client est déjà associé à la vente : "+currentClient.getDisplayableName());
        } else {
            Log_Dev.vente.i(PFragmentPanier.class, "refreshClient", "Aucun client n'est encore associé à la vente");
        }
    }

    //Initialise les boutons options et favoris du pied de page.
    private void initFooter() {
        // The options icon and its label share one listener, so both open the same popup and log
        // the same element.
        PerformedClickListener innerclick = new PerformedClickListener(Log_User.Element.PANIER_CLICK_OPTIONS) {
            @Override
            public void performClick(View v) {
                launchPopupOptions();
            }
        };
        View panierOptions = layout_2.findViewById(R.id.phone_fragment_panier_options);
        panierOptions.setOnClickListener(innerclick);
        DisplayUtils.clickEffect(panierOptions);
        layout_2.findViewById(R.id.phone_fragment_panier_options_libelle).setOnClickListener(innerclick);

        innerclick = new PerformedClickListener(Log_User.Element.PANIER_CLICK_FAVORIS) {
            @Override
            public void performClick(View v) {
                displayIcones();
            }
        };
        View panierFavoris = layout_2.findViewById(R.id.phone_fragment_panier_favoris);
        panierFavoris.setOnClickListener(innerclick);
        DisplayUtils.clickEffect(panierFavoris);
        layout_2.findViewById(R.id.phone_fragment_panier_favoris_libelle).setOnClickListener(innerclick);
        // The buttons are wired first and the footer is then hidden through the inherited
        // hideFooter.
        hideFooter();
    }

    private void launchPopupOptions() {
        List<OptionLine> options = getOptionLines();
        // A new popup is built on every tap and kept in popupOptionsPanier so the option callbacks
        // can close it.
        popupOptionsPanier = new PhoneListPopup();
        popupOptionsPanier.show(getActivity(), options);
    }


    private void displayIcones() {
        // Each tap on favourites toggles the shortcut icon row between visible and gone.
        recyclerViewIcones.setVisibility(recyclerViewIcones.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    }

    //Permet d'afficher le panier
    private void refreshPanier() {

        LMDocument doc = DocHolder.getInstance().getCurrentDoc();
        // With no document or no lines, the list is hidden and the empty-cart view becomes a link
        // to the catalogue.
        if (doc == null || doc.getDocLines().isEmpty()) {
            lstViewPanier.setVisibility(View.GONE);
            venteEmpty.setVisibility(View.VISIBLE);
            venteEmpty.setOnClickListener(goToCatalogue);
        } else {
            venteEmpty.setVisibility(View.GONE);
            panierAdapter.refresh();
            lstViewPanier.setVisibility(View.VISIBLE);
        }
        // Runs in both branches, so each cart redraw also saves the document and updates the
        // total, followed by the customer display.
        onAmountChanged();
        AfficheurManager.getINSTANCE().AfficherPanier(getActivity());
    }


    protected void instatiateAdapter() {
        // Starts with an empty list; the adapter's refresh fills it, and this fragment is passed
        // as its IAskRefresh.
        panierAdapter = new PTicketListAdapter(getActivity(), new ArrayList<>(), this);
    }

    /**
     * Used by refreshPanier on the empty-cart view; it delegates to the abstract goToCatalogue.
     */
    private final View.OnClickListener goToCatalogue = new PerformedClickListener(Log_User.Element.PANIER_CLICK_PANIER_VIDE) {
        @Override
        public void performClick(View v) {
            goToCatalogue();
        }
    };

    /**
     * Used by refreshClient when no client is attached; it delegates to the abstract goToAnnuaire.
     */
    private final View.OnClickListener goToAnnuaire = new PerformedClickListener(Log_User.Element.PANIER_CLICK_CLIENT) {
        @Override
        public void performClick(View v) {
            goToAnnuaire();
        }
    };


    /**
     * Opens the subclass's article research screen; the second form receives the keys of the
     * matches found locally.
     */
    public abstract void goToResearchActivity(LMDocument.SourceAddArticle source);

    public abstract void goToResearchActivity(LMDocument.SourceAddArticle source, List<String> articleKeys);

    @Override
    public void executeArticleSearch(String mResultsValues, LMDocument.SourceAddArticle.ModeSaisie source){
        executeArticleSearch(mResultsValues, false, source);
    }

    public void executeArticleSearch(String mResultsValues, boolean ifEmptyQueryByBarcode, LMDocument.SourceAddArticle.ModeSaisie source){
        executeArticleSearch(mResultsValues, "", ifEmptyQueryByBarcode, source);
    }
    //source par la saisie
    public void executeArticleSearch(String mResultsValues, String mWhereClause, boolean ifEmptyQueryByBarcode, LMDocument.SourceAddArticle.ModeSaisie source){
        // The screen is locked for the search with a progress HUD, a spinner and a disabled, faded
        // search bar; onDone and onArticlesFound undo all of this.
        LMBSVProgressHUD progressHUD = new LMBSVProgressHUD(getActivity(), getString(R.string.recherche_en_cours));
        progressHUD.showInView();
        searchBarLoading.setVisibility(View.VISIBLE);
        clientSearchBar.setEnabled(false);
        clientSearchBar.setAlpha(0.4f);
        UniversalSearch.executeSearch(getActivity(), new UniversalSearchFunction.Search(mResultsValues), source, new UniversalSearchListener() {

            // Recorded by each search entry point so onNothingFound can pass it on; it stays null
            // if onNothingFound runs before any of them.
            private LMDocument.SourceAddArticle source;

            @Override
            public void onArticleAdded(long idLigne) {
                onDone();
                refreshPanier();
                refreshClient();
            }

            @Override
            public void executeClassicSearch(UniversalSearchFunction.Search search, final UniversalSearchFunction.InternListener listener) {
                this.source = search.source;
                // Configuration chooses between the local article table and the external search.
                if (ConfigAPK.searchLocalArticle()) {
                    searchArticleInterne(search, listener);
                } else {
                    doSearchLMB(search, listener);
                }
            }

            protected void searchArticleInterne(final UniversalSearchFunction.Search search, final UniversalSearchFunction.InternListener listener) {
                this.source = search.source;
                // The database query runs on a new thread; its result is handled back on the UI
                // thread.
                Utils.ThreadUtils.createAndStart(this.getClass(), "executeArticleSearch", new Runnable() {
                    @Override
                    public void run() {
                        // With neither a term nor a clause there is nothing to query, so the
                        // search ends at once.
                        if (StringUtils.isBlank(search.term) && StringUtils.isBlank(mWhereClause)) {
                            listener.onDone();
                            return;
                        }
                        // An explicit clause takes precedence over one generated from the term,
                        // and at most 50 distinct articles are read; a shortcut search therefore
                        // never uses the typed term.
                        final List<LMBArticle> foundArticle = UIFront.getListOf(LMBArticle.class, "SELECT DISTINCT articles.* FROM articles " + (mWhereClause.isEmpty() ? SearchRequestGenerator.generateWhereClause(search.term, false) : mWhereClause) + " LIMIT 0,50 ");

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // No local match falls back to the external search when
                                // RechercheExterne.isUsed allows it, otherwise reports nothing
                                // found; one match is added with quantity one; several matches
                                // pass their keys to the research screen.
                                if (foundArticle.isEmpty()) {
                                    if (RechercheExterne.isUsed(foundArticle, search.term)) {
                                        doSearchLMB(search, listener);
                                    } else {
                                        progressHUD.dismiss();
                                        if (listener != null) {
                                            listener.onNothingFound();
                                        }
                                    }
                                } else if (foundArticle.size() == 1) {
                                    addArticle(search.source, foundArticle.get(0));
                                    progressHUD.dismiss();
                                    if (listener != null) {
                                        listener.onDone();
                                    }
                                }else{
                                    List<String> keys = new ArrayList<>();
                                    for (LMBArticle article : foundArticle) {
                                        keys.add(String.valueOf(article.getKeyValue()));
                                    }
                                    goToResearchActivity(search.source, keys);
                                    progressHUD.dismiss();
                                    if (listener != null) {
                                        listener.onDone();
                                    }
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onArticlesFound(UniversalSearchFunction.Search search, List returnedDatas) {
                this.source = search.source;
                progressHUD.dismiss();
                searchBarLoading.setVisibility(View.GONE);
                clientSearchBar.setText("");
                clientSearchBar.setEnabled(true);
                clientSearchBar.setAlpha(1f);
                clientSearchBar.requestFocus();
                if (returnedDatas != null && !returnedDatas.isEmpty()) {
                    Object first = returnedDatas.get(0);

                    if (first instanceof ArticleSocle) {
                        onDone();
                        if (returnedDatas.size() == 1) {
                            addArticle(search.source, (ArticleSocle) returnedDatas.get(0));
                        } else {
                            goToResearchActivity(search.source);
                        }
                    } else if (first instanceof ArticleExterne) {
                        onDone();
                        if (returnedDatas.size() == 1) {
                            refreshPanier();
                        } else {
                            goToResearchActivity(search.source);
                        }
                    } else {
                        goToResearchActivity(search.source);
                    }
                } else {
                    // A null or empty list is handled as nothing found, which opens the research
                    // screen with the recorded source.
                    onNothingFound();
                }
            }

            @Override
            public void onClientAdded(Client client) {
                onDone();
                refreshClient();
                refreshPanier();

                new MessagePopupNice(client.getDisplayableName(), getString(R.string.client_added_to_vente)).show(getActivity());
            }

            @Override
            public void onClientToAdd(Client client) {
                // The client is attached through UniversalSearch; success reuses onClientAdded and
                // failure is treated as nothing found.
                UniversalSearch.selectClientForVente(getActivity(), client, new ListenerUtils.SelectClientListener() {
                    @Override
                    public void onSuccess(Client client) {
                        onClientAdded(client);
                    }

                    @Override
                    public void onError(LMDocument.ResultSetClient result) {
                        onNothingFound();
                    }
                });
            }

            @Override
            public void onCouponApplied() {
                onDone();
                refreshPanier();
                new MessagePopupNice("", getString(R.string.coupon_applique)).show(getActivity());
            }

            @Override
            public void onNothingFound() {
                onDone();
                goToResearchActivity(source);
            }

            @Override
            public void afficheMessage(int messID, Object... args){
                // The message resource is formatted with args and shown with the information
                // title.
                new MessagePopupNice(getActivity().getString(messID, args), getString(R.string.information)).show(getActivity());
            }

            @Override
            public void onDoneRefresh() {
                onDone();
                refreshPanier();
            }

            @Override
            public void onDone() {
                searchBarLoading.setVisibility(View.GONE);
                clientSearchBar.setText("");
                clientSearchBar.setEnabled(true);
                clientSearchBar.setAlpha(1f);
                clientSearchBar.requestFocus();
                progressHUD.dismiss();
            }
        });
    }

    /**
     * Runs when local search is disabled, or when the local query finds nothing and
     * RechercheExterne.isUsed allows it.
     */
    protected void doSearchLMB(final UniversalSearchFunction.Search search, final UniversalSearchFunction.InternListener listener) {
        RechercheExterne.getArticleExterne(search.term, new RechercheExterne.OnArticlesFound() {
            @Override
            public void onArticlesFound(List<ArticleExterne> foundArticle) {
                Log_Dev.article.i(PFragmentPanier.class, "doSearchLMB", "" + foundArticle.size() + " articles trouvé en externe : " + search.term + " listener null ? " + (listener == null));
                // A single external match is added to the cart here and is still reported to the
                // listener; an empty list is reported as nothing found.
                if (foundArticle.size() == 1) {
                    addArticle(search.source, foundArticle.get(0));
                }
                if (listener != null) {
                    if (foundArticle.size() > 0) {
                        listener.onArticlesFound(search, foundArticle);
                    } else {
                        listener.onNothingFound();
                    }
                }
            }
        }, Log_Kpi.KpiMetrics.RECHERCHE_ARTICLE_EXTERNE_ACCUEIL);
    }


    //Ajoute l'article en paramètre au panier
    private void addArticle(LMDocument.SourceAddArticle src, LMBArticle article) {
        // Adding from a search always uses a quantity of one.
        addArticle(src, article, BigDecimal.ONE);
    }

    private void addArticle(LMDocument.SourceAddArticle src, LMBArticle article, BigDecimal qte) {
        // The cart is redrawn once the line has been added.
        Panier.addArticleToCart(getActivity(), src, article, qte, new Panier.RCResultAddArticleListener() {
            @Override
            public void onDone(long idLigne) {
                refreshPanier();
            }
        }, 0);
    }

    /**
     * Options appear in this order. The global discount depends on its feature flag, and the line
     * discount also needs a current document. Each callback closes the popup before acting, and
     * most end with a SHOW_PANIER refresh.
     */
    protected List<OptionLine> getOptionLines() {
        List<OptionLine> options = new ArrayList<>();
        options.add(new PanierOptionsManager.OptionTarif() {
            @Override
            protected void onTarifChanged() {
                popupOptionsPanier.close();
                onDataRefresh(SHOW_PANIER);
            }
        });
        options.add(new PanierOptionsManager.OptionCreationRapide() {
            @Override
            protected void onClientCreated() {
                popupOptionsPanier.close();
                onDataRefresh(SHOW_PANIER);
            }
        });
        options.add(new PanierOptionsManager.OptionCreateClient() {
            @Override
            protected void goToAnnuaire() {
                popupOptionsPanier.close();
                PFragmentPanier.this.goToAnnuaire();
            }
        });
        options.add(new PanierOptionsManager.OptionRetirerClient(getActivity()) {
            @Override
            protected void onClientRemoved() {
                popupOptionsPanier.close();
                onDataRefresh(SHOW_PANIER);
            }
        });
        options.add(new PanierOptionsManager.OptionAddInfoLine() {
            @Override
            protected void onInfoLineAdded() {
                popupOptionsPanier.close();
                onDataRefresh(SHOW_PANIER);
            }
        });

        if (Fonctionnalites.vente.gestionRemiseGlobale.get()) {
            options.add(new PanierOptionsManager.OptionRemiseGlobale() {
                @Override
                protected void onOpenRemiseGlobale(LMBVendeur vendeur) {
                    popupOptionsPanier.close();
                    openRemise(vendeur, true);
                }
            });
        }
        if (Fonctionnalites.vente.gestionRemiseLigne.get() && DocHolder.getInstance().isNotNull()) {
            options.add(new PanierOptionsManager.OptionRemiserLignes() {
                @Override
                protected void onOpenRemiseLignes(LMBVendeur vendeur) {
                    popupOptionsPanier.close();
                    openRemise(vendeur, false);
                }
            });
        }

        // The last option comes from an overridable factory.
        options.add(getOptionAM());

        return options;
    }

    /**
     * Opens the activity class that the subclass returns from getClassAMActivity.
     */
    protected PanierOptionsManager.OptionAM getOptionAM(){
        return new PanierOptionsManager.OptionAM() {
            @Override
            public void goToAM() {
                popupOptionsPanier.close();
                PFragmentPanier.this.startActivity(new Intent(getActivity(), getClassAMActivity()));
            }
        };
    }

    /**
     * Routes through the onDataRefresh field, so a code passed here behaves exactly as one
     * delivered to the listener.
     */
    protected void onDataRefresh(int code) {
        onDataRefresh.onDataRefresh(code);
    }

    /**
     * Every code first saves the document and updates the customer display; codes without a case
     * stop there.
     */
    protected final OnDataRefresh onDataRefresh = data -> {
        DocHolder.getInstance().doSaveOrUpdate();
        AfficheurManager.getINSTANCE().AfficherPanier(getActivity());
        switch (data.code) {
            case REFRESH_CLIENT:
                refreshClient();
                break;
            case SHOW_PANIER:
                refreshDatas();
                refreshActivityContent(getActivity());
                break;
            case REFRESH_AMT:
                refreshNbArticles();
                amt.setText(DeviseHolder.convertAmtForShowing(DocHolder.getInstance().getMontant()).toPlainString());
                break;
            // The two Panier codes open their views inside the inherited accueilFragmentContent
            // container.
            case Panier.SHOW_ATTRIBUTION:
                goToAttribution(accueilFragmentContent);
                break;
            case Panier.SHOW_ZONES:
                goToZones(accueilFragmentContent);
                break;
        }
    };

    protected abstract void goToCatalogue();

    protected abstract void goToAnnuaire();

    protected abstract void openRemise(LMBVendeur vendeur, boolean complete);

    protected abstract void refreshActivityContent(Activity activity);

    protected abstract void goToZones(ViewGroup layout);

    protected abstract void goToAttribution(ViewGroup layout);

    protected abstract Class getClassAMActivity();

    /**
     * Receives every non-blank barcode read by the camera scan button.
     */
    protected abstract OnDisplayScan getOnDisplayScan();

    public interface OnDisplayScan{
        void onDisplayScan(String barcode);
    }

}
