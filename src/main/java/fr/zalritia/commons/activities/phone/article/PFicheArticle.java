/*
 * Shows a phone screen with the details of one article: label, description, price with promo
 * styling, reference and barcodes, characteristics, category, brand, stock, photos, variant
 * spinners, associated articles and, under a Pro license, per-tarif prices and customer reviews.
 * getContentLayout binds every view, then loads the article from the intent extras and calls
 * initContent, which fills the screen from the shared `article` field. initContent runs again when
 * a variant search picks another article and when the edit screen returns, so each step it calls
 * must handle being repeated. Between onResume and onPause a message handler is registered that
 * reloads the photos when an image message arrives. Subclasses supply the edit screen and the two
 * background resources used by the add-to-cart button.
 */
package fr.zalritia.commons.activities.phone.article;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import fr.zalritia.commons.R;
import fr.zalritia.commons.StarDisplayer;
import fr.zalritia.commons.activities.article.ArticleDeclinaisonSpinner;
import fr.zalritia.commons.activities.article.FicheArticle;
import fr.zalritia.commons.activities.article.PhotoSlidePageFragment;
import fr.zalritia.commons.activities.panier.Panier;
import fr.zalritia.commons.activities.phone.LMBPhoneActivity;
import fr.zalritia.commons.activities.phone.adapter.PAssociatedArticlesAdapter;
import fr.zalritia.commons.activities.phone.adapter.PAvisArticlesAdapter;
import fr.zalritia.commons.graphics.typeface.ImageViewColored;
import fr.zalritia.commons.graphics.typeface.TypefaceTextView;
import fr.zalritia.commons.stock.StockUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.ActionAccess;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.LMBNumberDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.ListFavorisHolder;
import fr.zalritia.core.images.LMBImageLoader;
import fr.zalritia.core.internal.MSHandler;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBArticlePhoto;
import fr.zalritia.core.model.articles.LMBArticlesValorisations;
import fr.zalritia.core.model.articles.LMBAvisArticle;
import fr.zalritia.core.model.articles.LMBTarifs;
import fr.zalritia.core.model.articlesDeclinaisons.LMBDeclinaisonGroupe;
import fr.zalritia.core.model.caracteristique.ArticleCarac;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.model.utils.ArticleUtils;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class PFicheArticle extends LMBPhoneActivity {

    /**
     * Per-instance simple class name, so a subclass reports its own name rather than this abstract
     * class.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Built lazily on the first onResume and reused afterwards, so onPause always unregisters the
     * same instance that onResume registered.
     */
    private MSHandler mRCHandler;

    /**
     * Lets the static handler class reach back into the activity without being an inner class
     * itself.
     */
    private interface IFicheArticleHandlerListener {
        void doRefreshPhotos();
    }

    /**
     * Forwards handler callbacks to refreshPhotos; it is the only link the handler has to this
     * activity.
     */
    private IFicheArticleHandlerListener IFicheArticleHandlerListener = new IFicheArticleHandlerListener() {
        @Override
        public void doRefreshPhotos() {
            refreshPhotos();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the register call in onResume, so image messages are handled only while the
        // screen is in the foreground.
        RoverCashMessageService.getInstance().unregister(mRCHandler);
    }

    /**
     * Subscribes to the message service under the IMAGE_ARTICLE mask and reacts only to messages
     * whose `what` equals that same mask; other messages are ignored.
     */
    private static class FicheArticleHandler extends MSHandler {

        private IFicheArticleHandlerListener IFicheArticleHandlerListener;

        public FicheArticleHandler(IFicheArticleHandlerListener IFicheArticleHandlerListener) {
            super(FicheArticle.class, MSMasks.IMAGE_ARTICLE);
            this.IFicheArticleHandlerListener = IFicheArticleHandlerListener;
        }

        @Override
        public void handle(Message msg) {
            // 31 : rafraîchissement des photos
            if (msg.what == MSMasks.IMAGE_ARTICLE) {
                IFicheArticleHandlerListener.doRefreshPhotos();
            }
        }
    }

    /**
     * Implemented by subclasses to open their own article edit screen; triggered by the edit
     * button when the user has the right to edit articles.
     */
    protected abstract void openEditerArticle(Activity act, LMBArticle article);

    /**
     * Background resource restored on the add-to-cart button after its short flash.
     */
    protected abstract int getContourValider();

    /**
     * Background resource shown briefly on the add-to-cart button right after an article is added.
     */
    protected abstract int getContourDarkValider();

    /**
     * The article currently displayed; replaced by variant selection and by a reload after
     * editing, and read by nearly every method.
     */
    private LMBArticle article;
    /**
     * The parent of a variant article, or the article itself when it is not a child; it is what
     * the screen falls back to when a variant search does not narrow to exactly one article.
     */
    private LMBArticle parent;

    private ScrollView mainLayout;

    private ViewPager imageArticle;
    private ImageViewColored imageArticleVide;
    private TextView priceArticle;
    private TextView priceArticlePromo;
    /**
     * Captured from the layout at inflation so the non-promo branch of initViews can undo the
     * grey, struck-through promo styling.
     */
    private ColorStateList priceArticleDefaultColors;
    /**
     * Stored in pixels, because getTextSize returns pixels; it must be restored with
     * COMPLEX_UNIT_PX rather than the default sp unit.
     */
    private float priceArticleDefaultSize;
    private TextView valorisationArticle;
    private View addArticleToCart;

    private TextView nbOpinionsCustomer;
    private ListView listOpinionCustomer;
    private View associatedArticlesContainer;
    private RecyclerView associatedArticlesView;
    private LinearLayout starsAverageContainer;
    private View photoLayout;
    private LinearLayout categorieLayout;
    private TextView categorieArticle;
    private TextView referenceArticle;
    private LinearLayout brandLayout;
    private TextView brandArticle;
    private ImageView promoIcon;
    private View imageImpressionEtiquette;
    private View modifierArticle;

    private TextView libelleArticle;
    private TypefaceTextView infoCodeBarre;
    private TypefaceTextView descriptionArticle;
    private LinearLayout descriptionLayout;
    private View codeBarreSuppLayout;
    private TextView codeBarreSuppText;
    private View caracteristiquesLayout;
    private ViewGroup layoutArticleCaracs;
    private ViewGroup tarifsContainer;

    @Override
    protected String getActivityTitle() {
        // Returns null until the article has been loaded from the intent extras.
        if (article != null) {
            return article.getLibelle();
        }
        return null;
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        // Binds every view before any data is read, so initContent can run whenever an article is
        // found.
        hideMenu();
        mainLayout = (ScrollView) inflater.inflate(R.layout.p_fiche_article_activity, container, false);
        imageArticle = mainLayout.findViewById(R.id.image_article);
        imageArticleVide = mainLayout.findViewById(R.id.image_article_empty);
        priceArticle = (TextView) mainLayout.findViewById(R.id.price_article);
        priceArticleDefaultColors = priceArticle.getTextColors();
        priceArticleDefaultSize = priceArticle.getTextSize();
        priceArticlePromo = (TextView) mainLayout.findViewById(R.id.price_article_promo);
        valorisationArticle = (TextView) mainLayout.findViewById(R.id.valorisation_article);
        addArticleToCart = mainLayout.findViewById(R.id.ajout_article_panier);
        nbOpinionsCustomer = (TextView) mainLayout.findViewById(R.id.nb_opinion_customer);
        tarifsContainer = mainLayout.findViewById(R.id.tarifs_container);
        listOpinionCustomer = (ListView) mainLayout.findViewById(R.id.list_avis_client);
        associatedArticlesContainer = mainLayout.findViewById(R.id.associated_articles_container);
        associatedArticlesView = (RecyclerView) mainLayout.findViewById(R.id.p_associated_article_list);
        starsAverageContainer = (LinearLayout) mainLayout.findViewById(R.id.p_stars_average_container);
        photoLayout = mainLayout.findViewById(R.id.p_layout_photo_article);
        LinearLayout infosLayout = (LinearLayout) mainLayout.findViewById(R.id.layout_infos_article);
        categorieLayout = (LinearLayout) infosLayout.findViewById(R.id.p_categorie_article_layout);
        categorieArticle = (TextView) infosLayout.findViewById(R.id.categorie_article);
        referenceArticle = (TextView) infosLayout.findViewById(R.id.reference_article);
        brandLayout = (LinearLayout) infosLayout.findViewById(R.id.p_brand_article_layout);
        brandArticle = (TextView) infosLayout.findViewById(R.id.brand_article);
        promoIcon = (ImageView) mainLayout.findViewById(R.id.p_article_promo_icon);
        imageImpressionEtiquette = mainLayout.findViewById(R.id.image_impression_etiquette);
        modifierArticle = mainLayout.findViewById(R.id.modifier_article);

        libelleArticle = (TextView) mainLayout.findViewById(R.id.libelle_fiche_article);
        infoCodeBarre = (TypefaceTextView) infosLayout.findViewById(R.id.info_code_barre);
        descriptionArticle = (TypefaceTextView) infosLayout.findViewById(R.id.info_description);
        descriptionLayout = (LinearLayout) infosLayout.findViewById(R.id.info_description_layout);
        codeBarreSuppLayout = infosLayout.findViewById(R.id.info_code_barre_supp_layout);
        codeBarreSuppText = (TextView) infosLayout.findViewById(R.id.info_code_barre_supp);
        caracteristiquesLayout = infosLayout.findViewById(R.id.info_caracteristiques_layout);
        layoutArticleCaracs = (ViewGroup) infosLayout.findViewById(R.id.layout_list_carac);

        setHeaderOnBackArrow();
        hideFooter();

        // Extras carry either a full parcelable article under "result_extra_article" or only an id
        // under "selected_article"; the parcelable is preferred and the database lookup by id is
        // used otherwise.
        Bundle intent = getIntent().getExtras();
        if (intent != null) {
            long id_article = intent.getLong("selected_article");
            if (intent.getParcelable("result_extra_article") != null) {
                article = (LMBArticle) intent.getParcelable("result_extra_article");
            } else {
                article = (LMBArticle) UIFront.getById(new LMBSimpleSelectById(LMBArticle.class, id_article));
            }

            // With no extras or no article found, the layout is returned with its views unfilled
            // and no listeners attached.
            if (article != null) {
                // A null isChild result counts as false, so such an article is its own parent.
                parent = GetterUtil.getBoolean(article.isChild(), false) ? article.getArticleParent() : article;
                initContent();

                // Called only here and not from initContent, so variant spinners are built once
                // and are not rebuilt when the selected variant changes.
                initSpinnerDeclinaisons();
            }
        }

        return mainLayout;
    }

    /**
     * Rebuilds the whole screen from `article`; it runs on first load, after a variant search, and
     * after returning from the edit screen.
     */
    private void initContent() {
        initViews();
        refreshPhotos();

        getCategorieArticle();
        getBrandArticle();

        initStock();
        initListeners();
        initAssociatedArticleView();

        // Tarifs and reviews are shown only with a Pro license; otherwise the review count, the
        // review list and their container are hidden.
        if (RoverCashLicense.getInstance().isRoverCashPro()) {
            // Cleared first because initContent can run several times; without it each rerun would
            // append another tarif block.
            tarifsContainer.removeAllViews();
            View tarifsView = getTarifView();
            // getTarifView returns null when there is at most one active tarif, in which case no
            // block is added.
            if (tarifsView != null){
                tarifsContainer.addView(tarifsView);
            }
            loadOpinionCustomer(article);
        } else {
            //On cache les infos 'Pro'
            nbOpinionsCustomer.setVisibility(View.GONE);
            listOpinionCustomer.setVisibility(View.GONE);
            mainLayout.findViewById(R.id.p_avis_container).setVisibility(View.GONE);
        }

        // Replaces the article label that getActivityTitle returns with the fixed article-sheet
        // title.
        setActivityTitle(getResources().getString(R.string.fiche_article));
        // The header star reflects the favourite state now; the click listener from initListeners
        // then toggles it.
        if (ListFavorisHolder.getInstance().isFavoris(article)) {
            setHeaderRightTheme(IMAGE_RIGHT_HEADER_THEME.FAVORIS_STAR_FULL, true);
        } else {
            setHeaderRightTheme(IMAGE_RIGHT_HEADER_THEME.FAVORIS_STAR_EMPTY, true);
        }
    }

    private void initViews() {
        if (article != null) {
            //Préremplissage des informations
            if (!article.getLibelle().isEmpty()) {
                libelleArticle.setText(article.getLibelle());
            }

            if (article.getDescription().isEmpty()) {
                descriptionLayout.setVisibility(View.GONE);
            } else {
                descriptionLayout.setVisibility(View.VISIBLE);
                descriptionArticle.setText(article.getDescription());
            }

            // Formats the unit TTC price with the article's own number of decimals before adding
            // the currency; the promo branch below may overwrite this text.
            priceArticle.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(LMBNumberDisplay.getDisplayableNumber(article.getPuTTC(), article.getPriceNbDecimales())));
            if (article.getValorisation().isShown()) {
                valorisationArticle.setVisibility(View.VISIBLE);
                // Appends the abbreviation of the article's valorisation unit, so a price reads as
                // the amount followed by "/" and that abbreviation.
                valorisationArticle.setText("/" + LMBArticlesValorisations.Liste.getByID(article.getIdValorisationRefresh()).getAbrev());
            } else {
                valorisationArticle.setVisibility(View.GONE);
            }

            if (this.article.getReference1().isEmpty()) {
                referenceArticle.setText(getResources().getString(R.string.non_renseigne_fem));
            } else {
                referenceArticle.setText(article.getReference1());
            }

            if (!article.getCodeBarre1().isEmpty()) {
                infoCodeBarre.setText(article.getCodeBarre1());
            } else {
                infoCodeBarre.setText(getResources().getString(R.string.non_renseigne_masc));
            }

            // Extra barcodes are joined with a comma and space, for example ["111", "222"] becomes
            // "111, 222".
            List<String> codeBarresSupp = article.getCodeBarresSupp();
            if (!codeBarresSupp.isEmpty()) {
                codeBarreSuppLayout.setVisibility(View.VISIBLE);
                codeBarreSuppText.setText(StringUtils.join(codeBarresSupp, ", "));
            }

            // Characteristics are loaded by article id and each one gets its own inflated row; the
            // old rows are removed first so reruns do not duplicate them.
            List<ArticleCarac> allCaracs = LMBArticle.getAllCaracs(article.getKeyValue());
            layoutArticleCaracs.removeAllViews();
            if (allCaracs.size() > 0) {
                caracteristiquesLayout.setVisibility(View.VISIBLE);
                for (ArticleCarac carac : allCaracs) {
                    View cv = getViewFromCarac(carac);
                    layoutArticleCaracs.addView(cv);
                }
            } else {
                caracteristiquesLayout.setVisibility(View.GONE);
            }


            // With a promo, the main price view shows the getNativePuProm() amount in parentheses,
            // struck through, grey and at 13sp. The current price then goes in the separate promo
            // view. Without a promo, this styling is undone.
            if (article.hasPromo()) {
                String pu_avant_promo = "(" + LMBPriceDisplay.getDisplayablePriceWithDevise(LMBNumberDisplay.getDisplayableNumber(article.getNativePuProm(), article.getPriceNbDecimales())) + ")";
                priceArticle.setText(pu_avant_promo);
                priceArticle.setPaintFlags(priceArticle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                priceArticle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grey_metal));
                // The single-argument setTextSize uses sp, while the restore in the other branch
                // must use pixels to match the stored default.
                priceArticle.setTextSize(13);
                priceArticlePromo.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(LMBNumberDisplay.getDisplayableNumber(article.getCurrentPrice(), article.getPriceNbDecimales())));
                priceArticlePromo.setVisibility(View.VISIBLE);
                promoIcon.setVisibility(View.VISIBLE);
            } else {
                // Clears only the strike-through bit and keeps any other paint flags, so a price
                // that was struck out for a previous promo article shows normally again.
                priceArticle.setPaintFlags(priceArticle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                priceArticle.setTextColor(priceArticleDefaultColors);
                priceArticle.setTextSize(TypedValue.COMPLEX_UNIT_PX, priceArticleDefaultSize);
                priceArticlePromo.setVisibility(View.GONE);
                promoIcon.setVisibility(View.GONE);
            }
        }
    }

    private void initSpinnerDeclinaisons() {
        // With no variant group the spinner container is hidden; otherwise
        // ArticleDeclinaisonSpinner builds spinners in it preselected from the current article and
        // reports searches to articleSpinnerListener.
        LinearLayout container = mainLayout.findViewById(R.id.article_declinaison_spinner_container);
        LMBDeclinaisonGroupe groupe = article.getDeclinaisonGroupe();
        if(groupe == null){
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
            ArticleDeclinaisonSpinner spinner = new ArticleDeclinaisonSpinner(this, getLayoutInflater(), container, groupe, articleSpinnerListener);
            spinner.initSpinners(article);
        }
    }

    /**
     * Receives the articles that match the chosen variant values and resets the screen onto one of
     * them.
     */
    private final ArticleDeclinaisonSpinner.OnResearchExecuted articleSpinnerListener = new ArticleDeclinaisonSpinner.OnResearchExecuted(){
        @Override
        public void onDeclinaisonSearchExecuted(List<? extends LMBArticle> rawDeclinaisons) {
            // The parent is taken from the first result; with an empty list the previous parent is
            // kept.
            if(!rawDeclinaisons.isEmpty()){
                parent = rawDeclinaisons.get(0).getArticleParent();
            }
            // Exactly one match selects that variant; zero or several matches show the parent
            // instead, for example two matching variants leave the parent displayed.
            if(rawDeclinaisons.size() == 1){
                article = rawDeclinaisons.get(0);
            } else {
                article = parent;
            }

            // Redraws everything for the newly chosen article, including stock, photos, tarifs and
            // reviews.
            initContent();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The handler is created once per activity instance and re-registered on each resume.
        if (mRCHandler == null) {
            mRCHandler = new FicheArticleHandler(IFicheArticleHandlerListener);
        }
        RoverCashMessageService.getInstance().register(mRCHandler);
    }

    /**
     * Builds a block with one line per active tarif, or returns null when there are fewer than
     * two, since a single tarif adds nothing beyond the main price.
     */
    private View getTarifView(){
        LinearLayout mainView = (LinearLayout) getLayoutInflater().inflate(R.layout.fiche_article_activity_tarifs, null, false);
        LinearLayout containerTarifs = mainView.findViewById(R.id.container);
        containerTarifs.removeAllViews();

        List<LMBTarifs> listTarifsActifs = LMBTarifs.getListTarifsActifs();
        if(listTarifsActifs.size() > 1) {
            for (LMBTarifs tarif : listTarifsActifs) {
                View lineView = addTarifLine(tarif);
                containerTarifs.addView(lineView);
            }
            return mainView;
        }
        return null;
    }

    private View addTarifLine(LMBTarifs tarif) {
        // The current document's calculation mode decides the displayed amount: TTC mode reads the
        // price for this tarif's id, HT mode shows getPuHT.
        boolean ttc = DocHolder.getInstance().getCurrentModeCalcul() == LMDocument.MODE_CALCUL.TTC;

        LinearLayout main = (LinearLayout) getLayoutInflater().inflate(R.layout.fiche_article_activity_tarif_line, null, false);
        BigDecimal price;
        if(ttc){
            price = article.getPuTTC(Long.valueOf(tarif.getKeyValue()));
        } else {
            price = article.getPuHT();
        }

        TextView amtTv = main.findViewById(R.id.tarif_amt);
        // Always rounded to two decimals half-up, whatever the article's own decimal setting; for
        // example 12.345 becomes 12.35.
        String displayablePriceWithDevise = LMBPriceDisplay.getDisplayablePriceWithDevise(price.setScale(2, RoundingMode.HALF_UP));
        amtTv.setText(displayablePriceWithDevise);
        TextView libTv = main.findViewById(R.id.tarif_lib);
        libTv.setText(tarif.getDataAsString("lib_tarif"));
        return main;
    }

    /**
     * Loads the reviews of the given article by id; with none, the count text says there are no
     * reviews and the list is hidden.
     */
    private void loadOpinionCustomer(LMBArticle article) {
        long idArticle = article.getKeyValue();
        List<LMBAvisArticle> listOpinionCustomer = UIFront.getListOf(LMBAvisArticle.class, "avis_articles.id_article=" + idArticle);
        if (listOpinionCustomer.isEmpty()) {
            nbOpinionsCustomer.setText(getResources().getString(R.string.p_aucun_avis_client));
            this.listOpinionCustomer.setVisibility(View.GONE);
        } else {
            this.listOpinionCustomer.setAdapter(new PAvisArticlesAdapter(this, getLayoutInflater(), listOpinionCustomer));
            // Scrolls to the last review once the adapter is set.
            this.listOpinionCustomer.smoothScrollToPosition(this.listOpinionCustomer.getAdapter().getCount() - 1);
            // The count text combines the number of reviews and the review label, for example "3"
            // and the label formatted by the text_space_text resource.
            nbOpinionsCustomer.setText(
                    getResources().getString(R.string.text_space_text,
                            GetterUtil.getString(listOpinionCustomer.size()),
                            getResources().getString(R.string.p_avis_client)
                    )
            );
            // The average drives how many stars StarDisplayer fills in the average container.
            int mediumValue = computeAverageOpinions(listOpinionCustomer);

            Drawable emptyStarDrawable = ContextCompat.getDrawable(this, R.drawable.star_empty);
            Drawable fullStarDrawable = ContextCompat.getDrawable(this, R.drawable.star_full);
            StarDisplayer starDisplayer = new StarDisplayer(this, starsAverageContainer, emptyStarDrawable, fullStarDrawable, mediumValue);
            starDisplayer.createView();
        }
    }

    /**
     * Sums the integer "note" of each review and divides by the count, truncating toward zero; for
     * example notes 4, 5 and 5 give 14 / 3 = 4.67 and return 4. It is only called with a non-empty
     * list, so the division never uses a zero count.
     */
    private int computeAverageOpinions(List<LMBAvisArticle> listOpinionCustomer) {
        int resultat = 0;
        int taille = listOpinionCustomer.size();
        for (int i = 0; i < taille; i++) {
            resultat += listOpinionCustomer.get(i).getDataAsInt("note");
        }
        return (int) ((float) resultat / listOpinionCustomer.size());
    }

    private void initListeners() {
        // Listeners are set again on each initContent, replacing the earlier ones, and they read
        // `article` when clicked, so they act on the article shown at that moment.
        addArticleToCart.setOnClickListener(OnClickAddArticle);
        // The logged element carries the favourite state as it was when the listener was built,
        // while the click itself re-checks the current state to decide between removing and
        // adding.
        setHeaderRightImgListener(new PerformedClickListener(Log_User.Element.FICHE_ARTICLE_FAVORIS,
                new Object[]{ListFavorisHolder.getInstance().isFavoris(article)}) {
            @Override
            public void performClick(View view) {
                if (ListFavorisHolder.getInstance().isFavoris(article)) {
                    RoverCashConfig.deleteFavoris(article);
                    setHeaderRightTheme(IMAGE_RIGHT_HEADER_THEME.FAVORIS_STAR_EMPTY, true);
                    Toast.makeText(PFicheArticle.this.getActivity(), getResources().getString(R.string.product_removed_favorite), Toast.LENGTH_SHORT).show();
                } else {
                    RoverCashConfig.addFavoris(article);
                    setHeaderRightTheme(IMAGE_RIGHT_HEADER_THEME.FAVORIS_STAR_FULL, true);
                    Toast.makeText(PFicheArticle.this.getActivity(), PFicheArticle.this.getResources().getString(R.string.product_added_favorite), Toast.LENGTH_SHORT).show();
                }
            }
        });
        imageImpressionEtiquette.setOnClickListener(onClickImpressionEtiquette);
        // Without the right to edit articles the edit button is hidden and gets no listener.
        if (ActionAccess.getInstance().editArticle()) {
            modifierArticle.setOnClickListener(OnClickEditerArticle);
        } else {
            modifierArticle.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the whole photo block when the configured image size is "rovercash_no_article_image";
     * otherwise shows either the empty placeholder or the photo pager depending on whether the
     * article has photos.
     */
    private void refreshPhotos() {
        if (!"rovercash_no_article_image".equals(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_ARTICLE_IMAGE_SIZE))) {
            photoLayout.setVisibility(View.VISIBLE);
            List<LMBArticlePhoto> articlesPhotos = article.getArticlePhotos();
            if (articlesPhotos.isEmpty()) {
                initForEmptyPhotos();
            } else {
                initPhotos(articlesPhotos);
            }
        } else {
            photoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The placeholder and the pager are mutually exclusive: one is visible and the other is gone.
     */
    private void initForEmptyPhotos() {
        imageArticleVide.setVisibility(View.VISIBLE);
        imageArticle.setVisibility(View.GONE);
    }

    private void initPhotos(List<LMBArticlePhoto> articlesPhotos) {
        imageArticleVide.setVisibility(View.GONE);
        imageArticle.setVisibility(View.VISIBLE);
        // The pager only gets an adapter when the photo display mode is not
        // "fiche_article_display_square"; in square mode it stays visible with whatever adapter it
        // already had.
        if (!StringUtils.equals(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_FICHE_ARTICLE_PHOTO_DISPLAY), "fiche_article_display_square")) {
            initModePortrait(articlesPhotos);
        }
    }

    /**
     * Gives the pager a new adapter over the article's photos and asks the options menu to rebuild
     * on every page change.
     */
    private void initModePortrait(List<LMBArticlePhoto> articlePhotos){
        imageArticle.setVisibility(View.VISIBLE);
        PhotoSlidePagerAdapter photoSlidePagerAdapter = new PhotoSlidePagerAdapter(getSupportFragmentManager(), articlePhotos);
        imageArticle.setAdapter(photoSlidePagerAdapter);
        imageArticle.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidateOptionsMenu();
            }
        });
    }

    /**
     * FragmentStatePagerAdapter creates a page fragment on demand for each position, passing the
     * photo count, the position and the full-size image path.
     */
    private class PhotoSlidePagerAdapter extends FragmentStatePagerAdapter {

        private final List<LMBArticlePhoto> articlePhotos;

        PhotoSlidePagerAdapter(FragmentManager fm, List<LMBArticlePhoto> articlePhotos) {
            super(fm);
            this.articlePhotos = articlePhotos;
        }

        @Override
        public Fragment getItem(int pos) {
            return PhotoSlidePageFragment.create(articlePhotos.size(), pos, articlePhotos.get(pos).getFullSizeImgPath());
        }

        @Override
        public int getCount() {
            return articlePhotos.size();
        }
    }

    /**
     * Does nothing unless both the photo and the view are given. When the flag is true, the image
     * loads with a callback that sets the same margin on all four sides, which requires the view
     * to sit in a RelativeLayout; otherwise it loads without that callback. The click listener is
     * attached in both cases.
     */
    private void getImg(ImageView imageView, LMBArticlePhoto articlePhoto, int marge, boolean LMBArticlePhotosVide, View.OnClickListener listener) {
        if (articlePhoto != null && imageView != null) {
            RoverCashProfile profile = ProfileHolder.getInstance().getActiveProfile();
            if (LMBArticlePhotosVide) {
                LMBImageLoader.getInstance().loadImage(profile, articlePhoto, imageView, () -> {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                    params.setMargins(marge, marge, marge, marge);
                    imageView.setLayoutParams(params);
                }, false);
            } else {
                LMBImageLoader.getInstance().loadImage(profile, articlePhoto, imageView, true);
            }
            imageView.setOnClickListener(listener);
        }
    }

    /**
     * Stock display is delegated to StockUtils, which fills the stock layout for the current
     * article.
     */
    private void initStock() {
        LinearLayout layoutStock = (LinearLayout) mainLayout.findViewById(R.id.layout_stock);
        StockUtils.initStock(getActivity(), layoutStock, article, false);
    }

    /**
     * An "id_marque" of -1 means no brand, and the brand row is hidden; otherwise the brand label
     * is read from catalogue_marques by that id.
     */
    private void getBrandArticle() {
        long idBrand = article.getDataAsLong("id_marque");
        if (idBrand != -1) {
            String libBrand = QueryExecutor.rawSelectValue("SELECT lib_marque FROM catalogue_marques WHERE id_marque = " + idBrand);
            brandArticle.setText(libBrand);
            brandLayout.setVisibility(View.VISIBLE);
        } else {
            brandLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Uses "id_catalogue_categorie" when set; when it is -1, the category is found from two
     * parallel comma-separated lists of category ids and principal markers.
     */
    private void getCategorieArticle() {
        long idCategorie = article.getDataAsInt("id_catalogue_categorie");
        if (idCategorie == -1) {
            //Repli sur les champs id_catalogue_categories et principals
            String idCategoriesListe = article.getDataAsString("id_catalogue_categories");
            String principalisationListe = article.getDataAsString("principals");
            String[] idCategories = idCategoriesListe.split(",");
            String[] principals = principalisationListe.split(",");
            // Walks both lists up to the shorter length and does not stop at the first match, so
            // the last principal entry wins; for example ids "12,34,56" with markers "0,1,1" give
            // 56.
            for (int iterator = 0; iterator < idCategories.length && iterator < principals.length; iterator++) {
                // The marker is used as a regular expression matched against "1", so a marker of
                // exactly "1" matches and "0" does not.
                if ("1".matches(principals[iterator])) {
                    try {
                        idCategorie = GetterUtil.getLong(idCategories[iterator]);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
        // Runs even when no category was found, in which case the query looks up id -1.
        String libCategorie = QueryExecutor.rawSelectValue("SELECT lib FROM catalogue_categories WHERE id_catalogue_categorie = " + idCategorie);
        categorieArticle.setText(libCategorie);
    }

    /**
     * Label printing needs at least one barcode on the article and at least one paired printer;
     * each missing condition shows its own toast instead of opening the print screen.
     */
    private final View.OnClickListener onClickImpressionEtiquette = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (article.getCodeBarreList().size() > 0) {
                if (LMBPrinterUtils.getPairedPrinterDevices().size() > 0) {
                    PImpressionEtiquetteArticle.open(PFicheArticle.this, article);
                } else {
                    Toast.makeText(PFicheArticle.this, getResources().getString(R.string.no_printer_added), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(PFicheArticle.this, getResources().getString(R.string.impression_code_barre_erreur), Toast.LENGTH_SHORT).show();
            }
        }
    };

    private final View.OnClickListener OnClickEditerArticle = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openEditerArticle(getActivity(), article);
        }
    };

    /**
     * Inflates one row per characteristic with its label and values; the values are rendered as
     * HTML, and the separator view is hidden when the characteristic has no values.
     */
    private View getViewFromCarac(ArticleCarac carac) {
        View convertView = getLayoutInflater().inflate(R.layout.fiche_article_carac_object, null, false);
        TextView libCarac = (TextView) convertView.findViewById(R.id.txt_lib_carac);
        TextView valuesCarac = (TextView) convertView.findViewById(R.id.txt_value_carac);

        libCarac.setText(carac.getLib());
        if (carac.getValues().isEmpty()) {
            convertView.findViewById(R.id.two_points_carac).setVisibility(View.GONE);
        }
        valuesCarac.setText(Html.fromHtml(carac.getDisplayableValues()));
        return convertView;
    }

    /**
     * Adds the article to the current document, creating one if none exists, with an empty string
     * and 0 as the extra arguments.
     */
    private final View.OnClickListener OnClickAddArticle = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LMDocument doc = DocHolder.getInstance().getNonNullCurrentDoc();
            Panier.addArticleToCart(getActivity(), doc, article, "", new Panier.RCResultAddArticleListener() {
                @Override
                public void onDone(long idLigne) {
                    // Flashes the button with the dark background, then restores the normal one 35
                    // ms later; the Handler is created on the UI thread during the click, so the
                    // restore also runs there.
                    addArticleToCart.setBackgroundResource(getContourDarkValider());
                    Handler handler = new Handler();
                    handler.postDelayed(() -> addArticleToCart.setBackgroundResource(getContourValider()), 35);
                }
            }, 0);
        }
    };

    /**
     * The associated-articles section is hidden when the catalogue link feature is off or when no
     * where-clause can be built for the article; otherwise the matching articles are listed
     * vertically.
     */
    private void initAssociatedArticleView() {
        String clausierArticle = ArticleUtils.getAssociatedArticleWhereClauseFor(article);
        if (!Fonctionnalites.catalogue.liaisons.get() || StringUtils.isBlank(clausierArticle)) {
            associatedArticlesContainer.setVisibility(View.GONE);
        } else {
            List<LMBArticle> associatedArticles = UIFront.getListOf(new LMBSimpleSelect(LMBArticle.class, clausierArticle));
            associatedArticlesView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
            associatedArticlesView.setAdapter(new PAssociatedArticlesAdapter(this, associatedArticles, onOpenedAssociatedArticleListener));
        }
    }

    /**
     * Opening an associated article starts a new article screen for it and closes this one, so the
     * back stack does not grow with each hop.
     */
    private PAssociatedArticlesAdapter.OnOpenAssociatedArticle onOpenedAssociatedArticleListener = new PAssociatedArticlesAdapter.OnOpenAssociatedArticle() {
        @Override
        public void onAssociatedArticleOpened(LMBArticle articleClicked) {
            FicheArticle.open(getActivity(), articleClicked);
            getActivity().finish();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a request code of 100 together with a result code of 100 triggers a reload; every
        // other result leaves the screen unchanged.
        if (requestCode == 100) {
            switch (resultCode) {
                case 100:
                    // The article is re-read from the database only when it has an id; otherwise
                    // the in-memory article is redrawn as is.
                    if (article.getKeyValue() != -1) {
                        article = (LMBArticle) UIFront.getById(new LMBSimpleSelectById(LMBArticle.class, article.getKeyValue()));
                    }
                    initContent();
                    break;
            }
        }
    }

    @Override
    protected boolean executeOnBackPressed() {
        // Back simply closes the screen, and returning true marks the press as handled.
        finish();
        return true;
    }

}
