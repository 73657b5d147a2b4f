/*
 * Lets the user choose how many copies of a composed menu to order and which articles fill each
 * composition bloc, then writes those choices into the current document. A caller opens it through
 * start, which passes the composition id, the parcelled article and an edition flag. onCreate
 * loads the ArticleComposition, and initArticlesDetails builds one EditionBlocArticle per bloc,
 * each holding an ArticleEditionDetails per candidate article and one OptionPreparation per chosen
 * unit. Quantity counters and the option popup result keep each bloc's currentCount and selections
 * in step, and validation merges them into ArticleCompoEditionDetails on a background executor.
 * Subclasses only supply the row layout for an article line.
 */
package fr.zalritia.commons.objects;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.PopupResizableActivity;
import fr.zalritia.commons.activities.popup.VenteOptionEditionActivity;
import fr.zalritia.commons.graphics.componants.LessOrMoreCase;
import fr.zalritia.commons.graphics.componants.LessOrMoreColor;
import fr.zalritia.commons.objects.CommandeController.ArticleCompoEditionDetails;
import fr.zalritia.commons.objects.CommandeController.ArticleCompoEditionDetails.CompositionAdded;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.ThreadPoolsManager;
import fr.zalritia.core.appBridge.ModelBridge;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.compositions.ArticleComposition;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.LMBDisplayerManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class VenteMenuEditionActivity extends PopupResizableActivity{

    /**
     * Extra keys carried from start to onCreate; INTENT_ID_ARTICLE is public because the result
     * intent uses it to return the composition key to the caller.
     */
    private static final String SELECTED_ARTICLE_COMPOSITION_MENU_ID = "selected_menu_id";
    private static final String SELECTED_ARTICLE = "selected_article";
    public static final String INTENT_ID_ARTICLE = "intent_id_article";
    private static final String DOC_LINE_EDITION = "doc_line_edition";

    /**
     * Request code passed to startActivityForResult, so the calling activity can recognise this
     * popup's result.
     */
    public static final int REQUEST_MENU = 0xDF2E;
    private ListView menuListView;
    /**
     * One entry per composition bloc, in the order returned by getCompositionBlocs; list positions
     * are used both as adapter positions and as indexEditionBlocClicked.
     */
    private List<EditionBlocArticle> editionBlocArticles;
    private ArticleComposition menu;

    /**
     * Number of menus being ordered, which is also the upper bound for each bloc's total quantity;
     * in edition mode it starts at the number of matching menu lines already in the document.
     */
    private int nbMenu = 1;
    private View validate;
    private boolean valEnable;
    private LMDocument document;
    private boolean editionMode;

    /**
     * Both lists are filled only in edition mode and stay null otherwise; validateMenu consumes
     * existingMenuLine from the front as it replaces lines.
     */
    private List<LMBDocLineStandard> existingMenuLine;
    private List<LMBDocLineStandard> existingChildLines;
    /**
     * Position of the bloc whose options button was tapped last; while it is still -1,
     * onActivityResult ignores option results.
     */
    private int indexEditionBlocClicked = -1;


    /**
     * Resolves the composition id first, letting MenuObject.fixCompositionNull try to repair an
     * article that has none; if no positive id comes back, the popup is not opened.
     */
    public static void start(Class<? extends VenteMenuEditionActivity> popupClass, Activity context, LMBArticle composition, boolean editionMode){
        long idArtCompo = composition.getIdArticleComposition();
        if(idArtCompo <= 0){
            idArtCompo = MenuObject.fixCompositionNull(composition);

            if(idArtCompo <= 0){
                return;
            }
        }

        // The result comes back to the caller's onActivityResult under REQUEST_MENU, carrying
        // INTENT_ID_ARTICLE on success.
        Intent intent = new Intent(context, popupClass);
        intent.putExtra(SELECTED_ARTICLE_COMPOSITION_MENU_ID, idArtCompo);
        intent.putExtra(SELECTED_ARTICLE, composition);
        intent.putExtra(DOC_LINE_EDITION, editionMode);
        context.startActivityForResult(intent, REQUEST_MENU);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(CommonsCore.isTabMode() ? R.layout.menu_edition_activity : R.layout.p_menu_edition_activity);
        // The document is captured once; every read of existing lines and every write on
        // validation goes through this instance.
        document = DocHolder.getInstance().getNonNullCurrentDoc();
        menuListView = findViewById(R.id.menu_edition_list_view);
        validate = findViewById(R.id.menu_edition_validate);
        validate.setOnClickListener(onValidateMenu);

        long idComposition = getIntent().getLongExtra(SELECTED_ARTICLE_COMPOSITION_MENU_ID, -1);
        LMBArticle composedArticle = getIntent().getParcelableExtra(SELECTED_ARTICLE);
        editionMode = getIntent().getBooleanExtra(DOC_LINE_EDITION, false);

        ArticleComposition result = (ArticleComposition) UIFront.getById(new LMBSimpleSelectById(ArticleComposition.class, idComposition));
        menu = result;
        // When no composition row exists for the id, articles pointing at it are reset to -1, so a
        // later start call sees idArtCompo <= 0 and goes through fixCompositionNull instead.
        if(menu == null){
            QueryExecutor.rawQuery("UPDATE articles SET id_article_composition = -1 WHERE id_article_composition = "+idComposition);
            finish();
            return;
        }
        // Attaches the parcelled article so that menu.getArticle() is available when validateMenu
        // posts it to the displayer manager.
        menu.setArticle(composedArticle);
        initArticlesDetails();
    }


    /**
     * A disabled button is dimmed to 45% opacity as well as made unclickable.
     */
    private void setValidationEnable(boolean enable){
        validate.setEnabled(enable);
        validate.setAlpha(enable?1:0.45f);
    }


    private void initArticlesDetails(){
        TextView title = findViewById(R.id.menu_edition_title);
        title.setText(menu.getLibelle());

        // In edition mode, every document line whose full article points to this composition
        // counts as one existing menu, and its child lines are gathered as well; for example, two
        // such lines give nbMenu = 2.
        if(editionMode){
            existingMenuLine = new ArrayList<>();
            existingChildLines = new ArrayList<>();
            List<LMBDocLineStandard> contents = (List<LMBDocLineStandard>) document.getContentList();
            for (LMBDocLineStandard line : contents){
                if(line.loadFullArticle().getIdArticleComposition() == menu.getKeyValue()){
                    existingMenuLine.add(line);
                    existingChildLines.addAll(document.getAllChildrenLines(line));
                }
            }
            nbMenu = existingMenuLine.size();
        }
        // Blocs are built only after the existing lines are gathered, because their constructors
        // read editionMode and existingChildLines.
        editionBlocArticles = new ArrayList<>();
        List<ArticleComposition.ArticleCompositionBloc> blocs = menu.getCompositionBlocs();
        for (ArticleComposition.ArticleCompositionBloc bloc : blocs) {
            EditionBlocArticle editionBlocArticle = new EditionBlocArticle(bloc);
            editionBlocArticles.add(editionBlocArticle);
        }

        initLessMoreButton();
        menuListView.setAdapter(new MenuEditionAdapter());
    }

    private void initLessMoreButton(){
        LessOrMoreCase viewById = findViewById(R.id.menu_edition_less_more);
        viewById.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The minimum is the starting nbMenu, so in edition mode the counter cannot drop below the
        // number of menus already in the document; for a new order the minimum is 1.
        viewById.setMin(nbMenu);
        viewById.setOnValueEditedListener(new LessOrMoreCase.OnValueEditedListener() {
            @Override
            public void onIncremented(BigDecimal newVal) {
                nbMenu = newVal.intValue();
                refreshMenuList();
            }

            @Override
            public void onDecremented(BigDecimal newVal) {
                nbMenu = newVal.intValue();
                refreshMenuList();
            }
        });
        viewById.setOnMinValueReachedListener(new LessOrMoreCase.OnMinValueReachedListener() {
            @Override
            public void onMinValueReached() {
                // The toast only appears when the minimum is above one, which can only happen in
                // edition mode with several existing menus.
                if(nbMenu > 1) {
                    RCToast.makeText(VenteMenuEditionActivity.this, CommonsCore.getResourceString(VenteMenuEditionActivity.this, R.string.minimum_amount_menu));
                }
            }
        });
    }

    /**
     * notifyDataSetChanged makes the adapter regenerate every bloc row, which redraws the bloc
     * titles with the new nbMenu.
     */
    private void refreshMenuList() {
        ((BaseAdapter)menuListView.getAdapter()).notifyDataSetChanged();
        checkValEnable();
    }

    /**
     * Validation is blocked only when a bloc holds more units than there are menus; a bloc below
     * nbMenu does not block it. For example, with nbMenu 2 and bloc counts 1 and 3, the button is
     * disabled.
     */
    private void checkValEnable(){
        valEnable = true;

        for (EditionBlocArticle editionBlocArticle : editionBlocArticles) {
            if(editionBlocArticle.currentCount > nbMenu){
                valEnable = false;
            }
        }
        setValidationEnable(valEnable);
    }

    private void validateMenu(){
        final LMBSVProgressHUD progressHUD = new LMBSVProgressHUD(VenteMenuEditionActivity.this, getString(R.string.enregistrement));
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                progressHUD.showInView();
            }

            @Override
            protected Void doInBackground(Void... params) {
                ArticleCompoEditionDetails merged = new ArticleCompoEditionDetails(menu.getKeyValue());
                // Each iteration builds one menu; in edition mode it first removes one existing
                // menu line, so old menus are replaced. For example, with 2 existing lines and
                // nbMenu 3, two lines are removed and three composition sets are added.
                for (int i = 0; i < nbMenu; i++) {
                    if(editionMode && !existingMenuLine.isEmpty()){
                        LMBDocLineStandard remove = existingMenuLine.remove(0);

                        document.removeDocLine(remove);
                        addNewMenu(merged);
                    }
                    else{
                        addNewMenu(merged);
                    }
                }
                // Posts the menu article with the menu count to LMBDisplayerManager, then hands
                // every merged composition set to CommandeController to write into the document.
                LMBDisplayerManager.getInstance().post(menu.getArticle(), nbMenu);
                CommandeController.addOrUpdateMenu(document, menu, merged);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the UI thread after the background writes, returns the composition key
                // to the caller, and sends the document after the popup is finished.
                progressHUD.dismiss();
                Intent data = new Intent();
                data.putExtra(INTENT_ID_ARTICLE, menu.getKeyValue());
                setResult(Activity.RESULT_OK, data);
                finish();
                document.sendToLMB();
            }
        }.executeOnExecutor(ThreadPoolsManager.ROVERCASH_EXECUTOR);
    }


    /**
     * Takes the first remaining selection of each bloc, so each menu gets at most one article per
     * bloc, and a bloc with no selections left adds nothing. For example, a bloc with selections
     * [A, B] and nbMenu 2 gives A to the first menu and B to the second. The selections are
     * consumed in the process.
     */
    private void addNewMenu(ArticleCompoEditionDetails merged){
        List<CompositionAdded> compositions =  new ArrayList<>();
        for (EditionBlocArticle editionBlocArticle : editionBlocArticles) {
            if(editionBlocArticle.articlesSelected.isEmpty()){
                continue;
            }
            OptionPreparation remove = editionBlocArticle.articlesSelected.remove(0);
            compositions.add(new CompositionAdded(remove));
        }
        merged.addCompositions(compositions);
    }

    private View.OnClickListener onValidateMenu = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The button is disabled before the task starts, so a second tap cannot launch another
            // task that would consume the already emptied selection lists.
            validate.setEnabled(false);
            validateMenu();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only handles option popup results that come back with data for a known bloc; anything
        // else goes to the parent class.
        if(requestCode == VenteOptionEditionActivity.REQUEST_CODE_MENU
                && resultCode == VenteOptionEditionActivity.RESULT_CODE_MENU
                && data != null
                && indexEditionBlocClicked != -1){

            //List of options that correspond to qte
            ArrayList<OptionPreparation> parcelableArrayListExtra = data.getParcelableArrayListExtra("objects_list");

            ArticleEditionDetails currentArticleEdition = null;
            List<ArticleEditionDetails> articleDetailsList = editionBlocArticles.get(indexEditionBlocClicked).articleDetailsList;
            // For each returned option, every existing selection of the same article is dropped
            // from the bloc, and the whole returned list is appended afterwards. For example, two
            // selections of article X followed by three returned options give three X selections
            // and qte 3. An empty list changes nothing but the recount.
            for (OptionPreparation optionPreparation : parcelableArrayListExtra) {
                for (Iterator<OptionPreparation> iterator = editionBlocArticles.get(indexEditionBlocClicked).articlesSelected.iterator(); iterator.hasNext(); ) {
                    OptionPreparation optionPreparation1 = iterator.next();
                    if(optionPreparation1.getArticle().getKeyValue() == optionPreparation.getArticle().getKeyValue()){
                        iterator.remove();
                    }
                }
                // The article whose quantity gets updated is looked up from the first returned
                // option only.
                if(currentArticleEdition == null) {
                    for (int i = 0; i < articleDetailsList.size(); i++) {
                        if (articleDetailsList.get(i).article.getKeyValue() == optionPreparation.getArticle().getKeyValue()) {
                            currentArticleEdition = articleDetailsList.get(i);
                            break;
                        }
                    }
                }
            }

            if(currentArticleEdition != null){
                currentArticleEdition.qte = parcelableArrayListExtra.size();
            }
            editionBlocArticles.get(indexEditionBlocClicked).articlesSelected.addAll(parcelableArrayListExtra);
            // The count is recomputed from the selection list rather than adjusted by a
            // difference, so it always matches the number of selections after an option result.
            editionBlocArticles.get(indexEditionBlocClicked).currentCount = editionBlocArticles.get(indexEditionBlocClicked).articlesSelected.size();
            refreshMenuList();
        }
        else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows one row per bloc; getView ignores the recycled view and inflates a fresh row each
     * time, so each bloc's title and container fields always point at its latest row.
     */
    private class MenuEditionAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return editionBlocArticles.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            return editionBlocArticles.get(position).generateView(viewGroup, position);
        }
    }

    /**
     * Holds the state of one bloc: the candidate articles, one OptionPreparation per chosen unit,
     * and currentCount, which is the sum of the candidates' quantities.
     */
    private class EditionBlocArticle{

        private LinearLayout regleContainer;
        private TextView title;
        private List<OptionPreparation> articlesSelected = new ArrayList<>();
        private String lib;
        private int currentCount;
        private List<ArticleEditionDetails> articleDetailsList;
        private int index;

        private EditionBlocArticle(ArticleComposition.ArticleCompositionBloc bloc){
            lib = bloc.getLibelle();
            currentCount = 0;

            articleDetailsList = new ArrayList<>();

            // A bloc without a component rule stays empty, with a count of 0.
            ArticleComposition.ArticleCompositionRegleComposants composants = menu.getCompositionRegleComposantsForBloc(bloc.getKeyValue());
            if(composants == null) return;

            List<Long> alreadyAdded = new ArrayList<>();
            // Preselection applies only to a new order with a simple-choice rule: each candidate
            // starts at quantity 1 with one fresh selection.
            boolean preselect = !editionMode && composants.isSimpleChoice();
            List<LMBArticle> articles = composants.getArticles();
            for (LMBArticle article : articles) {
                // A parent article is replaced by its children; the parent itself never becomes a
                // candidate.
                if(article.isParent()){
                    List<LMBArticle> children = article.getChildren();
                    for (LMBArticle art : children) {
                        ArticleEditionDetails aed = new ArticleEditionDetails(art);
                        if (preselect) {
                            aed.qte = 1;
                            articlesSelected.add(OptionPreparation.initFor(art));
                        }
                        currentCount = currentCount + aed.qte;
                        articleDetailsList.add(aed);
                        alreadyAdded.add(art.getKeyValue());
                        initSelectedArticles(art);
                    }
                }
                else{
                    ArticleEditionDetails art = new ArticleEditionDetails(article);
                    if (preselect){
                        art.qte = 1;
                        articlesSelected.add(OptionPreparation.initFor(article));
                    }
                    currentCount = currentCount + art.qte;
                    articleDetailsList.add(art);
                    alreadyAdded.add(article.getKeyValue());
                    initSelectedArticles(article);
                }
            }
            // Category articles are added only if they are not archived, not child articles and
            // not already listed; alreadyAdded removes duplicates across explicit articles and
            // categories.
            List<LMBCategArticle> categories = composants.getCategories();
            for (LMBCategArticle categArticle : categories) {
                List<Long> articlesForCateg = MenuObject.getArticlesForCateg(categArticle);
                List<LMBArticle> articles1 = UIFront.getByIds(ModelBridge.getInstance().getArticle(), articlesForCateg);
                for (LMBArticle article : articles1) {
                    if(article.isArchived()) continue;
                    if(!alreadyAdded.contains(article.getKeyValue()) && !article.isChild()) {
                        ArticleEditionDetails art = new ArticleEditionDetails(article);
                        currentCount = currentCount + art.qte;
                        articleDetailsList.add(art);
                        alreadyAdded.add(article.getKeyValue());
                        initSelectedArticles(article);
                    }
                }
            }
        }

        @Override
        public String toString() {
            return "Bloc "+lib;
        }

        /**
         * In edition mode, each existing child line whose article matches adds one selection
         * loaded from that line, so it keeps its stored options.
         */
        private void initSelectedArticles(LMBArticle article) {
            if(existingChildLines == null || existingChildLines.isEmpty()){
                return;
            }
            else{
                for (LMBDocLineStandard existingChildLine : existingChildLines) {
                    if(article.getKeyValue() == existingChildLine.getArticle().getKeyValue()){
                        articlesSelected.add(OptionPreparation.loadFrom(document, existingChildLine));
                    }
                }
            }
        }

        /**
         * Stores the current position and the new row's views, because refreshView and the options
         * button use them later.
         */
        private View generateView(ViewGroup viewGroup, int i) {
            View view = getLayoutInflater().inflate(R.layout.menu_edition_adapter_line, viewGroup, false);
            index = i;
            title = view.findViewById(R.id.menu_regle_title);
            regleContainer =  view.findViewById(R.id.menu_regle_container);
            refreshView();
            return view;
        }

        private void refreshView(){
            // The title shows the chosen units against the menu count, for example "Entrées
            // (1/2)".
            title.setText(lib +" ("+ currentCount +"/"+nbMenu+")");

            this.regleContainer.removeAllViews();

            for (ArticleEditionDetails aed : articleDetailsList) {
                regleContainer.addView(generateLineFor(regleContainer, aed));
            }

            // Rechecked on every refresh, so a typed quantity that pushes the bloc above nbMenu
            // disables validation and a decrement that brings it back re-enables it.
            checkValEnable();
        }

        /**
         * The label shows the supplement price when the plus value is non-zero. Increments are
         * allowed only while the bloc total is below nbMenu, so once the bloc is full no line can
         * go up. The options button is shown only for a chosen article that has characteristics or
         * options.
         */
        private View generateLineFor(LinearLayout parent, ArticleEditionDetails aed){
            View addLine = getLayoutInflater().inflate(getArticleLineEditionLayout(), parent, false);

            ((TextView)addLine.findViewById(R.id.regle_article_lib)).setText(
                    (aed.plusValue != null && aed.plusValue.compareTo(BigDecimal.ZERO) != 0)
                            ?
                            getResources().getString(R.string.prix_tarif_and_abrev, aed.article.getLibelle(),
                                    LMBPriceDisplay.getDisplayablePrice(aed.plusValue, true))
                            :
                            aed.article.getLibelle()
            );

            LessOrMoreColor viewById = addLine.findViewById(R.id.regle_article_less_more);
            viewById.setInputType(InputType.TYPE_CLASS_NUMBER);
            viewById.setOnValueEditedListener(new EditedQteArticleListener(aed));
            viewById.setNb(aed.qte);
            viewById.enableMax(currentCount < nbMenu);
            viewById.setAppiumId(String.valueOf(aed.article.getKeyValue()));

            View viewById1 = addLine.findViewById(R.id.btn_options);
            if(aed.qte > 0 && (!aed.article.getArticleCaracs().isEmpty() || !aed.article.getLstOptions().isEmpty())) {
                viewById1.setVisibility(View.VISIBLE);
                // Remembers which bloc opened the popup and passes only this article's selections,
                // which onActivityResult later replaces.
                viewById1.setOnClickListener(v -> {
                    indexEditionBlocClicked = index;
                    VenteOptionEditionActivity.startForMenu(getActivity(), aed.qte, getListForSelectOptions(aed));
                });
            }
            else{
                viewById1.setVisibility(View.GONE);
            }

            return addLine;
        }

        /**
         * Returns this article's selections in their current list order.
         */
        private ArrayList<OptionPreparation> getListForSelectOptions(ArticleEditionDetails aed){
            ArrayList<OptionPreparation> articlesSel = new ArrayList<>();
            for (OptionPreparation optionPreparation : articlesSelected) {
                if(optionPreparation.getArticle().getKeyValue() == aed.article.getKeyValue()){
                    articlesSel.add(optionPreparation);
                }
            }
            return articlesSel;
        }

        private class EditedQteArticleListener implements LessOrMoreCase.OnValueEditedListener {

            private final ArticleEditionDetails articleDetails;

            private EditedQteArticleListener(ArticleEditionDetails article){
                articleDetails = article;
            }

            /**
             * After the quantity is updated, the article's existing selections are subtracted from
             * the new value, and one fresh selection is appended for each missing unit. For
             * example, with a new value of 2 and one existing selection, one selection is added.
             */
            @Override
            public void onIncremented(BigDecimal newVal) {
                int repere = newVal.intValue();

                refreshCount(repere);

                for (int i = articlesSelected.size()-1; i >= 0; i--) {
                    OptionPreparation articlesSel = articlesSelected.get(i);
                    if(articleDetails.article.getKeyValue() == articlesSel.getArticle().getKeyValue()){
                        repere--;
                    }
                }
                for (int i = 0; i < repere; i++) {
                    articlesSelected.add(OptionPreparation.initFor(articleDetails.article));
                }

                refreshView();

                // Scrolls to this bloc when the article has characteristics.
                if(articleDetails.article.getListOfCaracs().size() > 0){
                    menuListView.smoothScrollToPosition(index);
                }
            }

            /**
             * Caps the value at nbMenu and shifts currentCount by the change. For example, with
             * qte 1, currentCount 2, a new value of 3 and nbMenu 2, the value becomes 2 and the
             * count becomes 2 - 1 + 2 = 3.
             */
            private void refreshCount(int repere) {
                if(repere > nbMenu){
                    repere = nbMenu;
                }
                currentCount = currentCount - articleDetails.qte;
                currentCount = currentCount + repere;
                articleDetails.qte = repere;
            }

            /**
             * A decrement removes only the last selection of this article, searching from the end
             * of the list.
             */
            @Override
            public void onDecremented(BigDecimal newVal) {
                int repere = newVal.intValue();
                refreshCount(repere);


                for (int i = articlesSelected.size()-1; i >= 0; i--) {
                    OptionPreparation articlesSel = articlesSelected.get(i);
                    if(articleDetails.article.getKeyValue() == articlesSel.getArticle().getKeyValue()){
                        articlesSelected.remove(articlesSel);
                        break;
                    }
                }

                refreshView();
            }
        }

    }

    /**
     * The returned layout must contain regle_article_lib, a LessOrMoreColor with the id
     * regle_article_less_more, and btn_options, since generateLineFor looks these up.
     */
    protected abstract int getArticleLineEditionLayout();



    /**
     * One candidate article in a bloc: qte is the number of units chosen, and plusValue is the
     * menu's supplement for that article.
     */
    private class ArticleEditionDetails{

        private LMBArticle article;
        private int qte;
        private BigDecimal plusValue;

        private ArticleEditionDetails(LMBArticle article){
            this.article = article;
            plusValue = menu.getPlusValue(article.getKeyValue());
            selectCorrespondingLines();
        }

        /**
         * In edition mode, qte starts as the number of existing child lines that have a parent
         * line and the same article; for a new order it starts at 0.
         */
        private void selectCorrespondingLines() {
            qte = 0;
            if(!editionMode) return;

            for (LMBDocLineStandard line : existingChildLines) {
                if(line.getIdParentLine() > 0 && line.getArticle().getKeyValue() == article.getKeyValue()){
                    qte++;
                }
            }
        }
    }



}
