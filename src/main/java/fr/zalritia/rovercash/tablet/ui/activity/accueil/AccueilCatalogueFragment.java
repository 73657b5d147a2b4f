/*
 * Runs the catalogue panel of the tablet home screen: an article thumbnail grid, a search bar with
 * camera and RFID buttons, and a left navigation column that shows top-level categories, shortcut
 * icons, or nothing in favourites mode. Typed or scanned text enters through onBarcodeScanned,
 * which hands it either to UniversalSearch (whose callbacks come back through
 * universalSearchListener) or to the local chain searchAll → initArticleList → setListOnConditions
 * → doSearch → setAdapters. When a new search yields exactly one article, it is added to the
 * current document and onDataRefresh is notified with code 213. The isNewSearch flag, the selected
 * categories and the breadcrumb list are shared between these paths. initView must run before
 * refresh, since refresh uses the views it binds.
 */
package fr.zalritia.rovercash.tablet.ui.activity.accueil;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.activities.catalogue.CatalogueAffichageParams;
import fr.zalritia.commons.activities.panier.Panier;
import fr.zalritia.commons.activities.panier.shortcuts.ShortCutsDisplayer;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.LMBRefreshFragments;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.graphics.adapter.UIRecherche;
import fr.zalritia.commons.graphics.typeface.ScannerBoutonCompoundView;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.scanner.CameraScanner;
import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.commons.ui.RFIDButton;
import fr.zalritia.commons.ui.adapter.UnlimitedBaseAdapter;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.universalSearch.UniversalSearch;
import fr.zalritia.commons.utils.ListenerUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.commons.utils.RCPicasso;
import fr.zalritia.commons.utils.SearchRequestGenerator;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.datas.ConfigAPK;
import fr.zalritia.core.config.variable.datas.UniversalSearchFunction;
import fr.zalritia.core.config.variable.datas.UniversalSearchListener;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.holder.ListFavorisHolder;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.articles.ArticleExterne;
import fr.zalritia.core.model.articles.ArticleSocle;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.peripherique.PeripheriquesDeviceInitialisor;
import fr.zalritia.core.process.RechercheExterne;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.query.ColumnFilter;
import fr.zalritia.core.query.MultiAbstractFilter;
import fr.zalritia.core.query.SearchEngine;
import fr.zalritia.core.query.UniqueValuable;
import fr.zalritia.core.utils.CodeBarreEAN;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.ViewUtils;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.RCDocHolder;
import fr.zalritia.rovercash.tablet.ui.adapter.accueil.AccueilCategListAdapter;
import fr.zalritia.rovercash.tablet.ui.adapter.accueil.AccueilIconeListAdapter;
import fr.zalritia.rovercash.tablet.ui.adapter.accueil.ClientVignettesAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves as the catalogue fragment and also as the category-click callback that
 * AccueilCategListAdapter calls when the user picks a top-level category.
 */
public class AccueilCatalogueFragment extends LMBRefreshFragments implements AccueilCategListAdapter.OnClickCateg {

    public static final int MAX_CLIENT_RESULT_SIZE = 3;
    public static final int MAX_DOC_RESULT_SIZE = 5;
    /**
     * Codes compared with LMBRefreshData.code in refresh(). Any code other than these three and
     * 777 triggers the full rebuild branch.
     */
    public static final int REFRESH_LISTENERS = 50;
    public static final int REFRESH_FOCUS = 51;
    public static final int CLEAR_SEARCH = 52;

    /**
     * Null until the first search. setAdapters then creates it once and later only swaps its
     * request through refreshRequest.
     */
    private AccueilVignettesAdapter accueilVignettesAdapter;

    /**
     * Set by every searchAll call. The search-bar click listener clears it and empties the field
     * once.
     */
    private boolean searched = false;
    /**
     * Set true by each user submission (editor action or onBarcodeScanned). The result callbacks
     * auto-add a single hit only while it is true, then reset it, so one submission adds at most
     * one article.
     */
    private boolean isNewSearch = false;

    private ConstraintLayout layout;

    private ListView listViewCategs;
    private LinearLayout filArianeContainer, subCategsContainer;
    /**
     * categSelected feeds the category condition of the article query. categArianeSelected decides
     * whose sub-categories are drawn under the breadcrumb.
     */
    private LMBCategArticle categSelected, categArianeSelected;
    private View layoutIconesCategs, separatorIconesCategs;
    /**
     * Breadcrumb path, root first. It is appended by sub-category clicks, trimmed by breadcrumb
     * clicks, and replaced by a fresh list on top-level category clicks.
     */
    private List<LMBCategArticle> listCategsAriane = new ArrayList<>();

    private GridView lstMiniatures;
    private ImageView imgPresentation;
    private View txtArticles;
    private View noResult;
    private View clearSearch;

    private ScannerBoutonCompoundView barcode;
    private EditText searchBar;
    private RFIDButton btnRFID;
    private LMBSVProgressHUD progressHUD;
    private UIRecherche uiRecherche;

    private LinearLayout searchBarTool;
    private final ClientVignettesAdapter.OnClientUpdate onClientUpdate;


    /**
     * Only stores the client-update callback. Views are created later by initView.
     */
    public AccueilCatalogueFragment(AccueilActivity activity, ViewGroup container, OnDataRefresh odr, ClientVignettesAdapter.OnClientUpdate onClientUpdate) {
        super(activity, container, odr);
        this.onClientUpdate = onClientUpdate;
    }

    /**
     * Java runs field initializers after the super(...) call, so this already sees what the parent
     * constructor stored. It is the default categSelected and the first entry of the category list
     * when favourites are enabled.
     */
    private LMBCategArticle categFavoris = LMBCategArticle.getCategFavoris(getActivity());

    /**
     * Called at the end of refresh and of each list-load callback. Because of
     * searchBarFocusChangeListener, gaining focus also empties the field.
     */
    private void focusSearchBar(){
        searchBar.requestFocus();
    }

    /**
     * Dispatches on data.code. The four named codes do targeted updates; every other code rebuilds
     * layout, hint, presentation image and navigation mode. Whatever the code, the RFID button is
     * updated and restarted afterwards, then hidden when the terminal is closed.
     */
    @Override
    public void refresh(LMBRefreshData data) {
        if(data.code == REFRESH_LISTENERS){
            accueilVignettesAdapter.notifyDataSetChanged();
            // The navigation list holds an AccueilIconeListAdapter in icons mode; this cast
            // assumes the category adapter is installed.
            if(listViewCategs.getAdapter() != null) ((AccueilCategListAdapter)listViewCategs.getAdapter()).notifyDataSetChanged();
        } else if(data.code == 777){
            // Rebuilds the shortcut icon adapter, but only when the icons navigation mode is
            // active.
            if(CatalogueAffichageParams.NavigationMode.currentModeIs(CatalogueAffichageParams.NavigationMode.ICONES)) setNavigationIconesMode();
        } else if(data.code == REFRESH_FOCUS) {
            focusSearchBar();
        } else if(data.code == CLEAR_SEARCH) {
            searchBar.setText("");
        } else {
            displaySearchBar();
            initSearchBarHint();
            initImagePresentation();

            searchBar.clearFocus();

            boolean isNavigModeCateg = CatalogueAffichageParams.NavigationMode.currentModeIs(CatalogueAffichageParams.NavigationMode.BARRE_CATEGORIE);
            boolean isNavigModeIcones = CatalogueAffichageParams.NavigationMode.currentModeIs(CatalogueAffichageParams.NavigationMode.ICONES);
            boolean isNavigModeFavoris = CatalogueAffichageParams.NavigationMode.currentModeIs(CatalogueAffichageParams.NavigationMode.FAVORIS);

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)layoutIconesCategs.getLayoutParams();

            // Category-bar mode pins the column's right edge to the vertical guideline. Width 0
            // means match-constraints, so the column fills the space up to the guideline.
            if(isNavigModeCateg) {
                ConstraintSet set = new ConstraintSet();
                set.clone(layout);
                set.connect(R.id.layout_icones_categs, ConstraintSet.RIGHT, R.id.guideline_separator_vertical, ConstraintSet.LEFT, 0);
                set.applyTo(layout);

                layoutParams.width = 0;
                setNavigationCategsMode();
            } else {
                // -1 drops the right-to-left constraint. In icons mode the column then gets a
                // fixed 100 dp width; in favourites mode it is hidden just below.
                layoutParams.rightToLeft = -1;
                if(isNavigModeIcones) {
                    layoutParams.width = DisplayUtils.convertDpToPixelInt(100, activity);
                    setNavigationIconesMode();
                }
            }
            layoutIconesCategs.setLayoutParams(layoutParams);
            // In favourites mode the whole navigation column, its separator, the breadcrumb and
            // the sub-category row are GONE; in the other modes they are VISIBLE.
            ViewUtils.setViewsVisibleOnCondition(!isNavigModeFavoris, View.VISIBLE, View.GONE, layoutIconesCategs, separatorIconesCategs, listViewCategs, filArianeContainer, subCategsContainer);

            focusSearchBar();

        }

        btnRFID.updateView();
        btnRFID.start();

        // Applied after start(), so with a closed terminal the button stays hidden even though it
        // was started.
        if(!TerminalCaisseHolder.getInstance().isTerminalOpen()) {
            btnRFID.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the configured background image only when the feature flag is on and the path is
     * non-empty. In every other case it shows the grid and runs a full blank-term search.
     */
    private void initImagePresentation() {
        if(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.PANIER_IMAGE_ACTIVATED)) {
            String path = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.PANIER_IMAGE_FOND);
            if(path != null && !path.isEmpty()) {
                RCPicasso
                        .get()
                        .load("file://"+path)
                        .noCache()
                        .into(imgPresentation);
                displayImgPresentation();
            } else {
                displayMiniatures();
            }
        } else {
            displayMiniatures();
        }
    }

    /**
     * Hides the grid, the clear button, the label, the breadcrumb, the sub-category row and the
     * no-result view. Emptying the text does not start the search timer, because the watcher
     * ignores blank text.
     */
    private void displayImgPresentation(){
        imgPresentation.setVisibility(View.VISIBLE);
        ViewUtils.setViewsVisibility(View.GONE, lstMiniatures, clearSearch, txtArticles, filArianeContainer, subCategsContainer, noResult);
        searchBar.setText("");
    }

    private void displayMiniatures(){
        imgPresentation.setVisibility(View.GONE);
        lstMiniatures.setVisibility(View.VISIBLE);
        // A null term takes the blank branch of searchAll, which lists favourites or the default
        // catalogue depending on mode and category.
        searchAll(new LMDocument.SourceAddArticle(), null, false);
    }

    @Override
    public View initView() {
        LayoutInflater mInflater = getLayoutInflater();
        layout = (ConstraintLayout) mInflater.inflate(R.layout.layout_accueil_catalogue, container, false);

        displaySearchBar();
        searchBar = (EditText) layout.findViewById(R.id.filter_search);
        uiRecherche = new UIRecherche(searchBar, layout.findViewById(R.id.catalogue_loading_view), layout.findViewById(R.id.txt_loading), !PeripheriquesDeviceInitialisor.isPAX());
        initSearchBarHint();

        clearSearch = layout.findViewById(R.id.clearSearch);
        barcode = (ScannerBoutonCompoundView) layout.findViewById(R.id.search_bar_code_scan);
        // Articles read by RFID go straight into the cart. Completion is reported upward with
        // refresh code 213.
        btnRFID = RFIDButton.createForPanier(activity, layout.findViewById(R.id.search_rfid_scan), new Panier.RCResultAddArticleListener() {
            @Override
            public void onDone(long idArt) {
                onDataRefresh.onDataRefresh(new LMBRefreshData(213));
            }
        });

        searchBarTool = layout.findViewById(R.id.search_bar_tool);

        layoutIconesCategs = layout.findViewById(R.id.layout_icones_categs);
        separatorIconesCategs = layout.findViewById(R.id.separator_categs_icones);
        listViewCategs = (ListView) layout.findViewById(R.id.list_view_categs_icones);
        filArianeContainer = (LinearLayout) layout.findViewById(R.id.chemin_categ_container);
        subCategsContainer = (LinearLayout) layout.findViewById(R.id.subcategs_container);

        // setListOnConditions calls categSelected.getKeyValue() without a null check, so the
        // favourites pseudo-category is the fallback.
        if(categSelected == null) {
            categSelected = categFavoris;
        }

        imgPresentation = layout.findViewById(R.id.accueil_img_presentation);
        lstMiniatures = layout.findViewById(R.id.accueil_liste_miniatures);
        // Scrolling and drawing caches are enabled on the thumbnail grid.
        lstMiniatures.setScrollingCacheEnabled(true);
        lstMiniatures.setDrawingCacheEnabled(true);
        lstMiniatures.setDrawingCacheQuality(GridView.DRAWING_CACHE_QUALITY_AUTO);
        txtArticles = layout.findViewById(R.id.accueil_lib_articles);
        noResult = layout.findViewById(R.id.catalogue_no_result);

        initListener();
        setAppiumIds();
        return layout;
    }

    @Override
    public Integer getIdFragment() {
        return ACCUEIL_CATALOGUE_FRAGMENT_ID;
    }

    private void initSearchBarHint(){
        searchBar.setHint(activity.getString(R.string.rechercher));
    }

    /**
     * Fills the column with the top-level categories, passing the current category key, then marks
     * the configured default category id as selected. The breadcrumb is rebuilt with false, so an
     * empty path stays empty here.
     */
    private void setNavigationCategsMode() {
        AccueilCategListAdapter categListAdapter = new AccueilCategListAdapter(getActivity(), initCategs(), getLayoutInflater(), categSelected.getKeyValue(), this);
        long idCategDefault = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.PANIER_DEFAULT_CATEG);
        categListAdapter.setSelectedCategId(idCategDefault);
        listViewCategs.setAdapter(categListAdapter);

        initFilArianeAndSubCateg(false);
    }

    private void setNavigationIconesMode() {
        // Shortcut icons delegate back to this fragment: home refreshes it, adding goes to the
        // cart, searches run as local queries, and cart changes are reported with code 213.
        AccueilIconeListAdapter iconeListAdapter = new AccueilIconeListAdapter(activity, new ShortCutsDisplayer((RCFragmentActivity) activity) {
            @Override
            public void onClickAccueil() {
                // Code -1 matches none of the named codes, so refresh takes its full rebuild
                // branch.
                AccueilCatalogueFragment.this.refresh(new LMBRefreshData(-1));
                onDataRefresh.onDataRefresh(new LMBRefreshData(213));
            }

            @Override
            public void onClickAddArticle(LMBArticle article) {
                Panier.addArticleToCart(AccueilCatalogueFragment.this.activity, new LMDocument.SourceAddArticle(), article, new Panier.RCResultAddArticleListener() {
                    @Override
                    public void onDone(long idArt) {
                        onDataRefresh.onDataRefresh(new LMBRefreshData(213));
                    }
                },0);
            }
            @Override
            public void executeSearch(String term, String codeValue) {
                // term is used as a column name and codeValue is appended as given. codeValue must
                // therefore already be a parenthesised SQL list, for example ('A1','B2').
                String request = "SELECT DISTINCT articles.* FROM articles " +
                        " WHERE articles." + term + " IN " + codeValue;
                // An empty term means the non-scanned callback never auto-adds an article, because
                // articleExiste is false.
                doSearch(new LMDocument.SourceAddArticle(), "", request, false, null);
            }

            @Override
            public void onRefreshPanier() {
                onDataRefresh.onDataRefresh(new LMBRefreshData(213));
            }
        });
        listViewCategs.setAdapter(iconeListAdapter);
    }

    private void displaySearchBar(){
        // Shows or hides the search area from the ACCUEIL_DISPLAY_SEARCH setting.
        boolean displaySearch = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ACCUEIL_DISPLAY_SEARCH);
        ViewUtils.setViewsVisibleOnCondition(displaySearch, layout.findViewById(R.id.layout_accueil_search));

    }

    /**
     * Rebuild variant that seeds an empty breadcrumb with categSelected.
     */
    private void initFilArianeAndSubCateg() {
        initFilArianeAndSubCateg(true);
    }

    /**
     * Clears both containers and redraws them from listCategsAriane. When initListCategsAriane is
     * true and the path is empty, categSelected becomes its first element, so the path always has
     * a root to display.
     */
    private void initFilArianeAndSubCateg(boolean initListCategsAriane) {
        filArianeContainer.removeAllViews();
        subCategsContainer.removeAllViews();

        if(listCategsAriane.isEmpty() && initListCategsAriane) {
            listCategsAriane.add(categSelected);
        }

        for(LMBCategArticle categ : listCategsAriane) {

            // Compared by reference with the first element, so only the root gets no " > "
            // separator before it.
            if(categ != listCategsAriane.get(0)) {  //on n'ajoute pas le signe d'arianne pour la premiere categ d'arianne
                TextView arianeSign = initTextView(" > ", 19, Gravity.CENTER, Color.DKGRAY, Typeface.NORMAL, null, 0);
                arianeSign.setPadding(0, 0, 10, 0);
                filArianeContainer.addView(arianeSign);
            }

            TextView arianeCateg = initTextView(categ.getLibelle(activity), 17, Gravity.CENTER, Color.DKGRAY, Typeface.NORMAL, null, 0);
            arianeCateg.setPadding(0, 0, 10, 0);
            filArianeContainer.addView(arianeCateg);

            arianeCateg.setOnClickListener(new OnClickCategAriane(categ));

            // The test id uses indexOf, so the same category appearing twice in the path gets the
            // index of its first occurrence.
            Appium.setId(arianeCateg, Appium.AppiumId.ENCAISSEMENT_ITEM_FIL_ARIANE, listCategsAriane.indexOf(categ));
        }

        // Sub-category chips are drawn only when a breadcrumb category is selected and its key is
        // not 0.
        if(categArianeSelected != null && categArianeSelected.getKeyValue() != 0) {
            List<LMBCategArticle> listSubCategs = initListSubCategs();
            for(LMBCategArticle subCateg : listSubCategs) {
                TextView subCategText = initTextView(subCateg.getLibelle(activity), 17, Gravity.CENTER, Color.DKGRAY, Typeface.BOLD, ContextCompat.getDrawable(activity, R.drawable.dr_border_grey_solid_white), 15);
                subCategText.setPadding(10, 10, 10, 10);
                subCategsContainer.addView(subCategText);
                subCategText.setOnClickListener(new OnClickSubCateg(subCateg));

                Appium.setId(subCategText, Appium.AppiumId.ENCAISSEMENT_ITEM_SOUS_CATEGORIE, listSubCategs.indexOf(subCateg));
            }
        }
    }

    /**
     * Builds a single-line label ending in an ellipsis when too long. sideMargin is applied as a
     * right margin only, and background may be null for plain breadcrumb labels.
     */
    private TextView initTextView(String text, float size, int gravity, int color, int textTypeface, Drawable background, int sideMargin) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextSize(size);
        tv.setGravity(gravity);
        tv.setTextColor(color);
        tv.setTypeface(null, textTypeface);
        tv.setBackground(background);
        tv.setMaxLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(10)});
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0,0,sideMargin,0);
        tv.setLayoutParams(layoutParams);

        return tv;
    }

    /**
     * Returns the active direct children of categArianeSelected, sorted by ordre_general. The id
     * is a long, so it is concatenated as a plain number.
     */
    private List<LMBCategArticle> initListSubCategs() {
        long idCategPere = categArianeSelected.getKeyValue();
        return UIFront.getListOf(new LMBSimpleSelect(LMBCategArticle.class, "parent_id_catalogue_categorie=" + idCategPere + " AND actif != 0 ORDER BY ordre_general"));
    }

    /**
     * Wires the search bar and clear button. The barcode button is hidden entirely when the device
     * has no camera.
     */
    private void initListener(){
        searchBar.addTextChangedListener(searchTextWatcher);
        searchBar.setOnEditorActionListener(searchBarEditorActionListener);
        searchBar.setOnFocusChangeListener(searchBarFocusChangeListener);
        searchBar.setOnClickListener(searchBarClickListener);
        clearSearch.setOnClickListener(clearSearchListener);
        if(CameraScanner.hasCamera(activity)) {
            barcode.setOnClickListener(barcodeListener);
        } else {
            barcode.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the column content: the favourites pseudo-category first when enabled, then depth-0
     * categories sorted by ordre_general. The OR group accepts actif stored either as the text
     * "true" or as 1.
     */
    private List<LMBCategArticle> initCategs() {
        List<LMBCategArticle> categs = new ArrayList<>();

        if (MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.PANIER_FAVORIS_ACTIVATED)) {
            categs.add(categFavoris);
        }

        SearchEngine searchEngine = new SearchEngine();
        searchEngine.addFilter(new ColumnFilter("catalogue_categories", "profondeur", new UniqueValuable(0L)));

        MultiAbstractFilter multiAbstractFilter = new MultiAbstractFilter()
                .addFilter(new ColumnFilter("catalogue_categories", "actif", new UniqueValuable("true")))
                .addFilter(new ColumnFilter("catalogue_categories", "actif", new UniqueValuable(1L)));
        multiAbstractFilter.setSqliteSeparator(SearchEngine.SqliteSeparator.OR);
        searchEngine.addFilter(multiAbstractFilter);

        categs.addAll(UIFront.getListOf(new LMBSimpleSelect(LMBCategArticle.class, searchEngine.generateWhereClause(), "ordre_general ASC ", "")));

        return categs;
    }

    /**
     * Same search without a UniversalSearch listener to notify.
     */
    private void searchAll(LMDocument.SourceAddArticle sourceAdd, String term, boolean scanned){
        searchAll(sourceAdd, term, scanned, null);
    }

    /**
     * Always shows the grid and sets searched. A blank term lists everything for the current mode,
     * showing the breadcrumb only in category-bar mode. A non-blank term hides the breadcrumb,
     * shows the articles label unless the background image is enabled, and doubles quotes for SQL,
     * e.g. l'eau becomes l''eau.
     */
    private void searchAll(LMDocument.SourceAddArticle sourceAdd, String term, boolean scanned, UniversalSearchFunction.InternListener listener){
        imgPresentation.setVisibility(View.GONE);
        lstMiniatures.setVisibility(View.VISIBLE);

        searched = true;

        ViewUtils.setViewsVisibility(View.GONE, txtArticles);

        if(StringUtils.isBlank(term)) {
            ViewUtils.setViewsVisibleOnCondition(CatalogueAffichageParams.NavigationMode.currentModeIs(CatalogueAffichageParams.NavigationMode.BARRE_CATEGORIE),
                    View.VISIBLE, View.GONE, filArianeContainer, subCategsContainer);
            initArticleList(sourceAdd, "", scanned, listener);
        } else {
            ViewUtils.setViewsVisibility(View.GONE, filArianeContainer, subCategsContainer);
            txtArticles.setVisibility((RoverCashVariableInstance.PANIER_IMAGE_ACTIVATED.get())?View.GONE:View.VISIBLE);
            initArticleList(sourceAdd, term.replaceAll("'","''"), scanned, listener);
        }
    }

    /**
     * For an EAN-13 input, barcode matching uses the reference CodeBarreEAN extracts instead of
     * the raw term. Typed searches always use the raw term. The resulting WHERE fragment is then
     * combined by setListOnConditions.
     */
    private void initArticleList(LMDocument.SourceAddArticle sourceAdd, String term, boolean scanned, UniversalSearchFunction.InternListener listener){
        noResult.setVisibility(View.GONE);

        CodeBarreEAN ean = CodeBarreEAN.get(term);
        String codeBarreStr = (ean.isEan13())?ean.getCodeBarreRef():term;
        String where = (scanned)? generateWhereClauseBarCode(codeBarreStr) : generateWhereClause(term);
        setListOnConditions(sourceAdd, term, where, scanned, listener);
    }

    private String generateWhereClauseBarCode(String codeBarre){
        return SearchRequestGenerator.generateWhereClauseBarCode(codeBarre);
    }

    private String generateWhereClause(String term){
        return SearchRequestGenerator.generateWhereClause(term, StringUtils.isBlank(term));
    }

    /**
     * Picks one of three queries. With a blank search and either category-bar mode on a key-0
     * category or favourites mode with favourites, it lists favourites, or available non-system
     * articles when the favourites holder is empty. With a category key above 0 in category-bar
     * mode, it filters on that category plus where. Otherwise it uses where alone.
     */
    private void setListOnConditions(LMDocument.SourceAddArticle sourceAdd, String search, String where, boolean scanned, UniversalSearchFunction.InternListener listener){
        int size = CatalogueAffichageParams.getItemSize(getActivity());
        lstMiniatures.setColumnWidth(size);

        boolean isSearchBarEmpty = StringUtils.isBlank(search);
        boolean isModeCateg = CatalogueAffichageParams.NavigationMode.currentModeIs(CatalogueAffichageParams.NavigationMode.BARRE_CATEGORIE);
        boolean noCategSelected = categSelected.getKeyValue() == 0;

        boolean isModeFavoris = CatalogueAffichageParams.NavigationMode.currentModeIs(CatalogueAffichageParams.NavigationMode.FAVORIS);
        boolean emptyListFavoris = ListFavorisHolder.getInstance().getList().isEmpty();

        String requete;
        // && binds tighter than ||, so this reads: blank search AND ((category mode AND key 0) OR
        // (favourites mode AND favourites non-empty)).
        if(isSearchBarEmpty && (isModeCateg && noCategSelected || isModeFavoris && !emptyListFavoris)) {

            // The holder list decides the branch, but the query is built only if the
            // articles_favoris table also returns rows; otherwise requete stays null.
            if(!ListFavorisHolder.getInstance().getList().isEmpty()) {

                String requeteIdsFavoris = "SELECT DISTINCT articles.* FROM articles ";

                List<String[]> listIdsFavoris = QueryExecutor.rawSelectValues("SELECT id_article FROM articles_favoris ORDER BY ordre");

                if(!listIdsFavoris.isEmpty()){
                    // CAST sorts favourites by numeric ordre, so 2 comes before 10 even when ordre
                    // is stored as text.
                    requeteIdsFavoris +=" JOIN articles_favoris a_f " +
                            " ON articles.id_article = a_f.id_article " +
                            " GROUP BY articles.id_article ORDER BY CAST(a_f.ordre AS INTEGER) ";
                    requete = requeteIdsFavoris;
                } else  {
                    requete = null;
                }

            } else {
                // Without a declension condition, "1" keeps the ANDs below after a condition.
                requete = "SELECT DISTINCT articles.* FROM articles " +
                        " WHERE " + StringUtils.defaultIfEmpty(SearchRequestGenerator.setWhereDeclinaison(), "1");

                // This branch is reached only in category-bar mode with a key-0 category and an
                // empty favourites holder, so it lists only available, non-system articles.
                requete += " AND statut_dispo != 0";
                //Exclusion systeme
                requete += " AND systeme != 1";
            }

        } else {

            // Joins only principal category links to active categories. actif is tested against
            // both 'false' and 0, matching the two storage forms accepted in initCategs.
            requete = (isModeCateg && categSelected.getKeyValue() > 0) ?
                    "SELECT DISTINCT articles.* FROM articles " +
                            " INNER JOIN articles_categories ON articles.id_article = articles_categories.id_article AND articles_categories.principal != 0 " +
                            " INNER JOIN catalogue_categories ON articles_categories.id_catalogue_categorie = catalogue_categories.id_catalogue_categorie AND ( catalogue_categories.actif != 'false' AND catalogue_categories.actif != 0) "
                            + SearchRequestGenerator.getCategoryCondition(categSelected) + where
                    :
                    "SELECT DISTINCT articles.* FROM articles " + where;

        }
        doSearch(sourceAdd, search, requete, scanned, listener);
    }

    /**
     * Result rows arrive as maps of column values, so the full article is reloaded by its
     * id_article before it is added.
     */
    private void loadArticleFromMapAndAdd(HashMap<String, Object> values, String term, LMDocument.SourceAddArticle sourceAdd) {
        long idArt = GetterUtil.getLong(values, "id_article");
        LMBArticle article = (LMBArticle) UIFront.getById(LMBArticle.class, idArt);
        addArticleToDoc(sourceAdd, article, term);
    }

    /**
     * Installs the callback for the coming list load, then starts loading. For typed searches,
     * RechercheExterne.isUsed may hand the term on to the external search. Otherwise a single hit
     * on a new, non-blank search is added and the listener hears done or nothing found. For scans,
     * exactly one hit is added; any other count reruns the term as a typed search.
     */
    private void doSearch(LMDocument.SourceAddArticle sourceAdd, String term, String requete, boolean scanned, UniversalSearchFunction.InternListener listener) {
        final UnlimitedBaseAdapter.onListLoadedListener onListLoadedListener;
        if(!scanned) {
            onListLoadedListener = new UnlimitedBaseAdapter.onListLoadedListener() {
                @Override
                public <T> void onListLoaded(int size, List<T> list) {
                    uiRecherche.onEnd();
                    boolean articleExiste = StringUtils.isNotBlank(term);

                    boolean isUsed = RechercheExterne.isUsed(list, term);

                    if(isUsed) {
                        doSearchLMB(sourceAdd, term, listener);
                    } else {
                        Log_Dev.article.i(AccueilCatalogueFragment.class, "doSearch", size + " articles trouvé en interne : " + term);
                        // articleExiste only means the term is not blank. Together with
                        // isNewSearch and a single row, it triggers the automatic add.
                        if (articleExiste && isNewSearch && size == 1) {
                            loadArticleFromMapAndAdd((HashMap<String, Object>) list.get(0), term, sourceAdd);
                            isNewSearch = false;
                        }

                        if (listener != null) {
                            if (size > 0) {
                                listener.onDone();
                            } else {
                                listener.onNothingFound();
                            }
                        }
                    }

                    focusSearchBar();
                }
            };
        } else {
            onListLoadedListener = new UnlimitedBaseAdapter.onListLoadedListener() {
                @Override
                public <T> void onListLoaded(int size, List<T> list) {
                    uiRecherche.onEnd();
                    if(size == 1) {
                        loadArticleFromMapAndAdd((HashMap<String, Object>) list.get(0), term, sourceAdd);
                        isNewSearch = false;
                        if(listener != null) listener.onDone();
                    } else {
                        // The term was quote-doubled by searchAll; undoing it here avoids doubling
                        // twice, e.g. l''eau goes back to l'eau and becomes l''eau again in
                        // searchAll.
                        searchAll(sourceAdd, term.replace("''", "'"), false, listener);
                    }
                    focusSearchBar();
                }
            };
        }
        imgPresentation.setVisibility(View.GONE);
        lstMiniatures.setVisibility(View.VISIBLE);

        // The loading indicator stays until one of the callbacks above calls uiRecherche.onEnd().
        uiRecherche.setLoading(activity.getString(R.string.recherche_encours));
        setAdapters(sourceAdd, requete, onListLoadedListener);
    }

    /**
     * Replaces the grid adapter with the external-article adapter. Its callback adds a single
     * result when the search is new, then tells the listener: one result means done, several go to
     * onArticlesFound, and none means nothing found.
     */
    protected void doSearchLMB(LMDocument.SourceAddArticle sourceAdd, String term, UniversalSearchFunction.InternListener listener) {
        noResult.setVisibility(View.GONE);
        uiRecherche.setLoading(activity.getString(R.string.recherche_externe_encours));
        lstMiniatures.setAdapter(new AccueilArticlesExternesAdapter(getActivity(), lstMiniatures, noResult, uiRecherche.loadingView, sourceAdd, onDataRefresh, new RechercheExterne.Result() {
            @Override
            public void run(List<ArticleExterne> actualResult) {
                uiRecherche.onEnd();
                Log_Dev.article.i(AccueilCatalogueFragment.class, "doSearchLMB", actualResult.size() + " articles trouvé en externe : " + term + " isNewSearch " + isNewSearch + " listener null ? " + (listener == null));
                if(isNewSearch) {
                    if(actualResult.size() == 1) {
                        addArticleToDoc(sourceAdd, actualResult.get(0), term);
                    }
                    // Cleared whatever the result count, so a later callback adds nothing until a
                    // new submission sets the flag again.
                    isNewSearch = false;
                }
                if (listener != null) {
                    if (actualResult.size() == 1) {
                        listener.onDone();
                    } else if(actualResult.size() > 1){
                        listener.onArticlesFound(new UniversalSearchFunction.Search(term, sourceAdd), actualResult);
                    } else {
                        listener.onNothingFound();
                    }
                }
            }
        }));
    }

    /**
     * The where parameter actually carries the full SELECT request. The existing adapter is reused
     * with a new request, and the loaded-listener is replaced for each search.
     */
    private void setAdapters(LMDocument.SourceAddArticle sourceAdd, String where, UnlimitedBaseAdapter.onListLoadedListener onListLoadedListener) {

        if (accueilVignettesAdapter == null) {
            accueilVignettesAdapter = new AccueilVignettesAdapter(activity, lstMiniatures, noResult, sourceAdd, where, onDataRefresh);
        } else {
            accueilVignettesAdapter.refreshRequest(sourceAdd, where);
        }
        lstMiniatures.setAdapter(accueilVignettesAdapter);
        accueilVignettesAdapter.setOnListLoadedListener(onListLoadedListener);
    }

    /**
     * Adds to the current document, which getNonNullCurrentDoc guarantees exists, passing the
     * value CodeBarreEAN derives from the term for this article. On completion it sends code 213
     * together with the added article id.
     */
    private void addArticleToDoc(final LMDocument.SourceAddArticle sourceAdd, LMBArticle article, String term) {
        Panier.addArticleToCartNoDefaultQty(activity, RCDocHolder.getInstance().getNonNullCurrentDoc(), sourceAdd, article, CodeBarreEAN.get(term).execute(article), new Panier.RCResultAddArticleListener() {
            @Override
            public void onDone(long idArt) {
                onDataRefresh.onDataRefresh(new LMBRefreshData(213, Long.valueOf(idArt)));
            }
        }, 0);
    }

    /**
     * Entry point for every submission, keyboard or scanner. A blank scan falls back to the search
     * bar text. When ProfileHolder.isActiveProfileLMB() is true, non-blank input goes to
     * UniversalSearch with the loading HUD shown. Otherwise, or with blank input, a local scanned
     * search runs, with the source recording the value and entry mode.
     */
    public void onBarcodeScanned(final String scanResult, LMDocument.SourceAddArticle.ModeSaisie modeSaisie) {

        //si la barre de recherche n'est pas active on empêche les événements
        if(!searchBar.isEnabled()) return;

        // Marks the submission as new so that exactly one auto-add can follow from its results.
        isNewSearch = true;

        String newScanResult = StringUtils.isBlank(scanResult) && StringUtils.isNotBlank(searchBar.getText().toString())?searchBar.getText().toString():scanResult;

        if(StringUtils.isNotBlank(newScanResult) && ProfileHolder.isActiveProfileLMB()) {
            searchBar.setText(newScanResult);
            showLoading();
            UniversalSearch.executeSearch(activity, new UniversalSearchFunction.Search(newScanResult), modeSaisie, universalSearchListener);
        } else if(ProfileHolder.isActiveProfileLMB() && StringUtils.isNotBlank(searchBar.getText().toString())) {
            showLoading();
            UniversalSearch.executeSearch(activity, new UniversalSearchFunction.Search(newScanResult), modeSaisie, universalSearchListener);
        } else {
            LMDocument.SourceAddArticle sourceAdd = new LMDocument.SourceAddArticle();
            sourceAdd.setValeurSaisie(newScanResult);
            sourceAdd.setModeSaisie(modeSaisie);
            searchAll(sourceAdd, newScanResult, true);
        }
    }

    /**
     * Outside PAX devices, disabling the bar also makes onBarcodeScanned drop further input until
     * hideLoading re-enables it. The HUD is created once and reused until hideLoading dismisses
     * it.
     */
    private void showLoading(){
        if(!PeripheriquesDeviceInitialisor.isPAX()) {
            searchBar.setEnabled(false);
        }
        if(progressHUD == null) {
            progressHUD = new LMBSVProgressHUD(activity).showInView(300);
        }
    }

    /**
     * Undoes showLoading. clearText empties the field after a successful add and keeps it when
     * nothing was found.
     */
    private void hideLoading(boolean clearText){
        if(progressHUD != null) {
            progressHUD.dismiss();
            progressHUD = null;
        }
        if(!PeripheriquesDeviceInitialisor.isPAX()) {
            searchBar.setEnabled(true);
        }
        if(clearText && searchBar != null) searchBar.getText().clear();

    }

    /**
     * Receives the outcomes of UniversalSearch.executeSearch. Every terminal outcome ends in
     * hideLoading, either directly or through onDone. Popups are posted to the UI thread.
     */
    private UniversalSearchListener universalSearchListener = new UniversalSearchListener() {
        @Override
        public void onClientToAdd(Client client) {
            // A failed client selection is treated like an empty search, which only hides the
            // loading state.
            UniversalSearch.selectClientForVente(getActivity(), client, new ListenerUtils.SelectClientListener() {
                @Override
                public void onSuccess(Client client) {
                    onClientAdded(client);
                }

                @Override
                public void onError(LMDocument.ResultSetClient resultSetClient) {
                    onNothingFound();
                }
            });
        }

        @Override
        public void onCouponApplied() {
            activity.runOnUiThread(() -> {
                new MessagePopupNice("", activity.getString(R.string.coupon_applique)).show(activity);
            });
            onDataRefresh.onDataRefresh(new LMBRefreshData(213));
        }

        @Override
        public void executeClassicSearch(UniversalSearchFunction.Search search, UniversalSearchFunction.InternListener listener) {
            // ConfigAPK chooses between the local chain, which can still fall back to the external
            // search in doSearch, and going straight to the external search.
            if(ConfigAPK.searchLocalArticle()) {
                searchAll(search.source, search.term, false, listener);
            } else {
                doSearchLMB(search.source, search.term, listener);
            }
        }

        @Override
        public void onArticleAdded(long idArticle) {
            hideLoading(true);
            onDataRefresh.onDataRefresh(new LMBRefreshData(213, Long.valueOf(idArticle)));
        }

        @Override
        public void onArticlesFound(UniversalSearchFunction.Search search, List list) {
            hideLoading(false);
            // An empty result only hides the loading state and keeps the typed text.
            if(list.isEmpty()) return;
            imgPresentation.setVisibility(View.GONE);
            if(list.get(0) instanceof ArticleSocle) {
                noResult.setVisibility(View.GONE);
                lstMiniatures.setAdapter(new AccueilArticlesSoclesAdapter(getActivity(), lstMiniatures, noResult, uiRecherche.loadingView, list, search.source, onDataRefresh, new RechercheExterne.Result() {
                    @Override
                    public void run(List<ArticleExterne> actualResult) {
                        uiRecherche.onEnd();
                        if(isNewSearch) {
                            if (actualResult.size() == 1) {
                                addArticleToDoc(search.source, actualResult.get(0), search.term);
                            }
                            isNewSearch = false;
                        }
                    }
                }));
            } else if(list.get(0) instanceof ArticleExterne) {
                noResult.setVisibility(View.GONE);
                uiRecherche.setLoading("Recherche externe en cours...");
                lstMiniatures.setAdapter(new AccueilArticlesExternesAdapter(getActivity(), lstMiniatures, noResult, uiRecherche.loadingView, search.source, onDataRefresh, new RechercheExterne.Result() {
                    @Override
                    public void run(List<ArticleExterne> actualResult) {
                        uiRecherche.onEnd();
                        if(isNewSearch) {
                            if (actualResult.size() == 1) {
                                addArticleToDoc(search.source, actualResult.get(0), search.term);
                            }
                            isNewSearch = false;
                        }
                    }
                }));
            } else {
                // Ids of 0 or below come from getArticleID failures or unknown types and are left
                // out of the query.
                List<Long> idsArticles = new ArrayList<>();
                for(Object resultat : list) {
                    long idArt = getArticleID(resultat);
                    if(idArt > 0) {
                        idsArticles.add(idArt);
                    }
                }
                String request = "SELECT DISTINCT articles.* FROM articles "+
                        " WHERE articles.id_article IN "+ idsArticles.toString().replace("[","(").replace("]",")");
                // doSearch touches views and adapters, so it is posted to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        doSearch(search.source, "", request, false, null);
                    }
                });
            }
        }

        // Accepts LMBArticle objects or maps with an id_article entry. Any other type, or an
        // exception, gives 0.
        private long getArticleID(Object objet) {
            try {
                if (objet instanceof LMBArticle) {
                    return ((LMBArticle) objet).getKeyValue();
                } else if (objet instanceof Map) {
                    return GetterUtil.getLong(((Map) objet).get("id_article"), 0L);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public void onClientAdded(Client client) {
            hideLoading(true);
            activity.runOnUiThread(() -> {
                new MessagePopupNice(client.getDisplayableName(), activity.getString(R.string.client_added_to_vente)).show(activity);
            });
            onDataRefresh.onDataRefresh(new LMBRefreshData(213));
        }

        @Override
        public void onNothingFound() {
            // Keeps the entered text so the user can correct it.
            activity.runOnUiThread(() -> {
                hideLoading(false);
            });
        }

        @Override
        public void afficheMessage(int idStringPattern, Object... args) {
            activity.runOnUiThread(() -> {
                new MessagePopupNice(activity.getString(idStringPattern, args), activity.getString(R.string.information)).show(activity);
            });
        }

        @Override
        public void onDoneRefresh() {
            onDone();
            onDataRefresh.onDataRefresh(new LMBRefreshData(213));
        }

        @Override
        public void onDone() {
            hideLoading(true);
        }
    };

    //RECHERCHE TEXTE
    private KeyEvent keyEvent = null;
    /**
     * Debounce timer for text input. It is replaced on every restart, because a cancelled
     * java.util.Timer cannot schedule new tasks.
     */
    private Timer timer = new Timer();

    /**
     * Non-blank edits restart the debounce. The clear button is INVISIBLE rather than GONE, so the
     * bar keeps its size when text is emptied.
     */
    private final TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(StringUtils.isNotBlank(s)) {
                refreshTimerForSearch();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            ViewUtils.setViewsVisibleOnCondition(StringUtils.isNotBlank(searchBar.getText().toString()), View.VISIBLE, View.INVISIBLE, clearSearch);
        }
    };

    /**
     * Cancels the pending timer and schedules a new one, so the task runs only 500 ms after the
     * last edit. If an editor key event is still stored, that event is replayed on the UI thread,
     * e.g. a scanner typing a code with short gaps triggers a single replay 500 ms after its last
     * character.
     */
    private void refreshTimerForSearch(){
        timer.purge();
        timer.cancel();
        timer = new Timer();
        final Timer taskTimer = timer;

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancels this task's own timer through the captured reference, because the field
                // may already point to a newer timer.
                taskTimer.cancel();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(keyEvent != null){
                            searchBarEditorActionListener.onEditorAction(searchBar, EditorInfo.IME_ACTION_UNSPECIFIED, keyEvent);
                        }
                    }
                });
            }
        }, 500);
    }

    /**
     * Asks the hosting AccueilActivity to start a camera barcode scan.
     */
    private final View.OnClickListener barcodeListener = new PerformedClickListener(Log_User.Element.ACCUEIL_CATALOGUE_CLICK_CODE_BARRE_SCANNER) {
        @Override
        public void performClick(View v) {
            ((AccueilActivity) getActivity()).requestBarcodeScan();
        }
    };
    /**
     * Handles editor actions from the soft keyboard and from hardware scanners that send key
     * events. lastCall and lastText drop rapid duplicates; downTime identifies the key press
     * already handled.
     */
    private final TextView.OnEditorActionListener searchBarEditorActionListener = new TextView.OnEditorActionListener() {
        long lastCall = 0;
        String lastText = "";
        long downTime;

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            isNewSearch = true;

            //Gestion déplacement scan zebra
            keyEvent = event;
            // A DOWN or UP event with the same down time as the last handled press is the second
            // half of that press and is ignored. Any other key action is ignored too. A null
            // event, as sent by the soft keyboard action, goes straight on.
            if(event != null) {
                boolean downEquals = downTime == event.getDownTime();
                //Si on a une touche lambdaGUI
                if(event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_UP){
                    //On attends la deuxieme
                    if(downEquals) {
                        return true;
                    }
                } else {
                    //On attends une touche entree
                    return true;
                }
            }

            String text = searchBar.getText().toString();
            long currentTimme = System.currentTimeMillis();

            //Protection duplication event
            if(text.equals(lastText) && currentTimme - lastCall < 100) {
                // The same text submitted again within 100 ms is dropped, e.g. "123" at 0 ms and
                // again at 40 ms triggers one search.
                return true;
            }
            // Clearing the stored event stops the debounce timer from replaying an action that is
            // now handled.
            keyEvent = null;
            lastCall = currentTimme;
            lastText = text;

            KeyboardUtils.hideKeyboard(getActivity(), searchBar);
            // A null event means the soft keyboard's action key, so input counts as keyed; any key
            // event counts as scanned.
            LMDocument.SourceAddArticle.ModeSaisie modeSaisie = (event == null) ? LMDocument.SourceAddArticle.ModeSaisie.keyed : LMDocument.SourceAddArticle.ModeSaisie.scanned;

            //Log
            Log_User.logSaisie(
                    Log_User.Element.ACCUEIL_CATALOGUE_SAISIE_SEARCH_BAR,
                    searchBar.getText().toString(),
                    modeSaisie.name()
            );

            onBarcodeScanned(searchBar.getText().toString(), modeSaisie);

            if(event != null && (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_UP)){
                // Stores this press's down time so its matching DOWN or UP event is ignored above.
                downTime = event.getDownTime();
            }

            return true;
        }
    };
    /**
     * Hides the keyboard, empties and unfocuses the bar, then reruns the blank listing for the
     * current mode.
     */
    private final View.OnClickListener clearSearchListener = new PerformedClickListener(Log_User.Element.ACCUEIL_CATALOGUE_CLICK_CLEAR_SEARCH_BAR) {
        @Override
        public void performClick(View v) {
            KeyboardUtils.hideKeyboard(getActivity(), searchBar);
            searchBar.setText("");
            searchBar.clearFocus();
            clearSearch.setVisibility(View.GONE);
            searchAll(new LMDocument.SourceAddArticle(), null, false);
        }
    };
    private final View.OnFocusChangeListener searchBarFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            // Gaining focus empties the field, so each search starts from blank text.
            if (view == searchBar) {
                if (b) {
                    searchBar.setText("");
                }
            }
        }
    };
    private final View.OnClickListener searchBarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Log_User.logClick(Log_User.Element.ACCUEIL_CATALOGUE_CLICK_SEARCH_BAR);

            // Only the first click after a search empties the field; later clicks keep text typed
            // since.
            if (searched) {
                searchBar.setText("");
                searched = false;
            }
        }
    };

    /**
     * Clicking the already-selected category with an empty bar does nothing. Otherwise the bar is
     * cleared, both selections move to the category, and the breadcrumb restarts from a fresh
     * empty list, which the rebuild then seeds with this category.
     */
    @Override
    public void onClickCateg(LMBCategArticle categ) {

        if(categ != categSelected || !searchBar.getText().toString().isEmpty()) {
            searchBar.setText("");
            categSelected = categ;
            categArianeSelected = categ;
            listCategsAriane = new ArrayList<>();
            initFilArianeAndSubCateg();
            searchAll(new LMDocument.SourceAddArticle(), null, false);
        }
    }

    /**
     * Breadcrumb label click. The label's text is compared with the favourites title, so the
     * favourites entry never becomes the selected category.
     */
    private class OnClickCategAriane extends PerformedClickListener {
        private final LMBCategArticle arianeCategClicked;

        public OnClickCategAriane(LMBCategArticle categ) {
            super(Log_User.Element.ACCUEIL_CATALOGUE_CLICK_ARIANE_CATEGORIE, categ.getLibelle(activity));
            arianeCategClicked = categ;
        }

        @Override
        public void performClick(View v) {
            //PAS POUR FAVORIS
            if(!StringUtils.equals(GetterUtil.getString(((TextView) v).getText()), getActivity().getString(R.string.articles_favoris))) {
                categArianeSelected = arianeCategClicked;
                categSelected = arianeCategClicked;
            }

            // A clicked entry already in the path cuts off everything after it, e.g. path [A, B,
            // C] clicked on B: size 3, position 2, one removal leaves [A, B].
            if(!listCategsAriane.contains(arianeCategClicked)){
                listCategsAriane.add(arianeCategClicked);
            } else {
                int size = listCategsAriane.size();
                int position = listCategsAriane.indexOf(arianeCategClicked)+1;
                for (int i = position; i < size; i++) {
                    // Always removes at the same index, because each removal shifts the following
                    // entries left.
                    listCategsAriane.remove(position);
                }
            }

            initFilArianeAndSubCateg();
            searchAll(new LMDocument.SourceAddArticle(), null, false);
        }
    }

    /**
     * Sub-category chip click. It extends the path by one level and selects that level, so the
     * rebuild shows its own children.
     */
    private class OnClickSubCateg extends PerformedClickListener {
        private final LMBCategArticle subCategClicked;

        public OnClickSubCateg(LMBCategArticle categ) {
            super(Log_User.Element.ACCUEIL_CATALOGUE_CLICK_ARIANE_SOUS_CATEGORIE, categ.getLibelle(activity));
            subCategClicked = categ;
        }

        @Override
        public void performClick(View v) {
            listCategsAriane.add(subCategClicked);
            categArianeSelected = subCategClicked;
            categSelected = subCategClicked;
            initFilArianeAndSubCateg();
            searchAll(new LMDocument.SourceAddArticle(), null, false);
        }
    }

    private void setAppiumIds(){
        // Tags the search toolbar with a test id for UI automation.
        Appium.setId(searchBarTool, Appium.AppiumId.ENCAISSEMENT_BTN_PARAMETRES);
    }

}
