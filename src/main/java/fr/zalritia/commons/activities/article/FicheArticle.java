/*
 * Drives an article detail screen for a host FragmentActivity. getContentLayout inflates a drawer
 * layout and loads the article whose id is in the launching intent. It then fills photos, the
 * category path, the favourite star, brand and stock, variant pickers, price and quantity, and
 * expandable information blocks. All of these read the shared `article` field; choosing a variant
 * or returning from an edit replaces that field and runs the same init steps again. Adding to the
 * cart passes through effect processing and DocHolder, and FicheArticleOnResultAddDocLine decides
 * when the activity finishes and with which result. The host must forward onResume, onPause and
 * onActivityResult, because the photo-refresh message handler is registered and unregistered
 * there.
 */
package fr.zalritia.commons.activities.article;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.activities.article.adapter.AssociatedArticleAdapter;
import fr.zalritia.commons.activities.article.adapter.PiecesJointesAdapter;
import fr.zalritia.commons.activities.popup.AssociatedArticleProcess;
import fr.zalritia.commons.activities.popup.serial.PopupEditSerials;
import fr.zalritia.commons.graphics.componants.ExpandableItem;
import fr.zalritia.commons.graphics.componants.LoadingLayout;
import fr.zalritia.commons.graphics.componants.PriceTextView;
import fr.zalritia.commons.graphics.typeface.HorizontalSelectorCompoundView;
import fr.zalritia.commons.graphics.typeface.ImageViewColored;
import fr.zalritia.commons.graphics.view.ZoomInZoomOut;
import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.commons.graphics.view.input.InputGenerator;
import fr.zalritia.commons.popup.PopUpAddArticleDecline;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.popup.lineEdition.PopUpEncaissementLibre;
import fr.zalritia.commons.stock.StockUtils;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.ui.utils.UiUtils;
import fr.zalritia.commons.utils.ListenerUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.appBridge.ModelBridge;
import fr.zalritia.core.compta.Maths;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.LMBNumberDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.etiquettePrinter.EtiquettePrinterModel;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.ListFavorisHolder;
import fr.zalritia.core.holder.StocksHolder;
import fr.zalritia.core.images.LMBImageLoader;
import fr.zalritia.core.internal.MSDataMessageWrapper;
import fr.zalritia.core.internal.MSHandler;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.MetaFilter.LMBConstructeur;
import fr.zalritia.core.model.animationMarketing.AnimationMarketing;
import fr.zalritia.core.model.articlePiecesJointes.LMBPieces;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBArticlePhoto;
import fr.zalritia.core.model.articles.LMBAvisArticle;
import fr.zalritia.core.model.articles.LMBTarifs;
import fr.zalritia.core.model.articles.liaisons.ArticleLinkedObject;
import fr.zalritia.core.model.caracteristique.ArticleCarac;
import fr.zalritia.core.model.caracteristique.ModelArticleCarac;
import fr.zalritia.core.model.caracteristique.OptionPersonnalisationVente;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.model.document.LMBDocLineWithCarac;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.OnResultAddDocLine;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.model.utils.ArticleUtils;
import fr.zalritia.core.printer.LMBDisplayerManager;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.process.animationMarketing.CheckAnimationMarketingAuto;
import fr.zalritia.core.process.effetArticle.ArticleEffetsProcess_AjoutPanier;
import fr.zalritia.core.process.effetArticle.effects.DefaultQuantity;
import fr.zalritia.core.process.effetArticle.effects.EffectDatas;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.SQLUtils;
import fr.zalritia.core.utils.ViewUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Plain controller rather than an Activity: the host activity builds it with itself and delegates
 * layout creation, lifecycle calls and activity results to it.
 */
public class FicheArticle {
    public static final int REQUEST_EDIT_ARTICLE = 182;
    public static final int REQUEST_MUST_EDIT_ARTICLE = 183;
    /**
     * Request code used by both open overloads, so the caller's onActivityResult receives the
     * result codes this screen sets, such as ARTICLE_ADDED_TO_CART or REFRESH_CATALOGUE.
     */
    public static final int REQUEST_VIEW_ARTICLE = 874;
    public static final int REFRESH_CATALOGUE = 222;
    /**
     * Result set on the host activity before it finishes after a successful add, an update, a
     * serial entry or a redirect to free-entry editing.
     */
    public static final int ARTICLE_ADDED_TO_CART = 224;
    /**
     * Request code handled by manageResult; the data intent must carry the two extras named just
     * below.
     */
    public static final int ARTICLE_ADDED_TO_CART_ASSOCIATED = 225;
    public static final String ASSOCIATED_ARTICLE_LINE_ID = "associated_article_id";
    public static final String ASSOCIATED_ARTICLE_QTE = "associated_article_qte";

    /**
     * Intent extra key holding the article id as a long; open writes it and getContentLayout reads
     * it.
     */
    public static final String SELECTED_ARTICLE = "selected_article";

    /**
     * Root view; its END drawer holds either the attachments list or the label printing panel, and
     * openCloseDrawer toggles it.
     */
    protected DrawerLayout mainLayout;
    protected FragmentActivity activity;
    protected HorizontalSelectorCompoundView selectorTarifs;
    /**
     * Article currently shown; replaced when the variant pickers narrow to one article and when an
     * edit returns a new copy, so every init method reads it at call time.
     */
    protected LMBArticle article;

    private ImageView imgMain;
    private PriceTextView price, priceBarre;
    private TextView txtPromoValue, txtValorisation;
    /**
     * Stays null while no pager has had more than one photo, which makes onImageSelected do
     * nothing.
     */
    private ImageView[] indicators = null;
    /**
     * Index of the indicator currently drawn at the large size, so the next page change can shrink
     * it back.
     */
    int lastIndex = 0;
    private LinearLayout mainInfosContainer, basicInfosContainer, layoutNoPhoto, layoutPhotos, photoCarre, extraImgContainer;
    private ViewPager pagerPhotos;
    private ViewGroup containerLayoutImpressionEtiquette;
    private List<LoadingLayout> listLoadingLayoutReappro;

    private EditText edtQte;
    private ListView lstViewPiecesJointes;
    /**
     * Parent of a variant, or the article itself when it has no parent; shown instead of a variant
     * when the pickers match zero or several articles.
     */
    private LMBArticle parent;
    /**
     * Created lazily on the first onResume and reused for each register/unregister pair.
     */
    private MSHandler mRCHandler;
    /**
     * Built only inside the first global layout pass of initSpinnerDeclinaisons, so it can still
     * be null when addDocLine runs; addDocLine treats null as no carac lines.
     */
    private ArticleCaracsFieldsManager manager;
    /**
     * Set by getAvisView before refreshAvisList is first called; refreshAvisList returns early
     * while it is null.
     */
    private ExpandableItem avisItem;

    public static void open(Activity activity, LMBArticle article) {
        // A null article is ignored. An external article only shows a toast, because the screen
        // can load only local articles by id.
        if (article == null) return;
        if (article.isExterne()) {
            RCToast.makeText(activity, activity.getResources().getString(R.string.article_not_local));
            return;
        }
        open(activity, article.getKeyValue());
    }

    public static void open(Activity activity, long idArticle) {
        // The concrete activity class comes from ActivityBridge, so this shared code can open
        // whichever activity hosts this controller.
        Intent intent = new Intent(activity, ActivityBridge.getInstance().getFicheArticleActivity());
        Bundle myBundle = new Bundle();
        myBundle.putLong(SELECTED_ARTICLE, idArticle);
        intent.putExtras(myBundle);
        activity.startActivityForResult(intent, REQUEST_VIEW_ARTICLE);
    }

    public String getPageTitle() {
        // Returns the string form of the resource id constant rather than looking the text up.
        return String.valueOf(R.string.titre_fiche_article);
    }

    public FicheArticle(FragmentActivity activity) {
        // Only stores the activity; no view exists until getContentLayout runs.
        this.activity = activity;
    }

    public View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        mainLayout = (DrawerLayout) inflater.inflate(R.layout.fiche_article_activity, container, false);
        // Expects the extras that open puts in the intent; if the key is missing, getLong falls
        // back to 0.
        long articleId = activity.getIntent().getExtras().getLong(SELECTED_ARTICLE);

        // Loads the article by primary key through UIFront, using the article model supplied by
        // ModelBridge.
        article = (LMBArticle) UIFront.getById(new LMBSimpleSelectById(ModelBridge.getInstance().getArticle(), articleId));
        // When no article matches, a popup is shown and the activity finishes once it is
        // dismissed. The bare layout is returned with no init, and onResume then skips
        // initFavorite because article is null.
        if(article == null){
            MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.article_introuvable))
                    .setOnDismissListener(new Runnable() {
                        @Override
                        public void run() {
                            activity.finish();
                        }
                    });
            return mainLayout;
        }
        // A variant starts with its parent as fallback; any other article is its own parent.
        parent = article.isChild() ? article.getArticleParent() : article;
        initContent();
        // Runs after initContent because it tags views that initContent looks up.
        initAppiumIds();
        return mainLayout;
    }

    /**
     * Also called again from onActivityResult after an edit, so every step must be safe to repeat
     * on views that already hold content.
     */
    private void initContent() {
        //ImpretionEtiquette
        containerLayoutImpressionEtiquette = (ViewGroup) mainLayout.findViewById(R.id.container_layout_impression_barcode);
        //piece jointe
        lstViewPiecesJointes = (ListView) mainLayout.findViewById(R.id.list_fichiers_article);
        // Header
        initHeaderButtons();
        // Photos
        layoutPhotos = (LinearLayout) mainLayout.findViewById(R.id.fiche_activity_photos);
        imgMain = (ImageView) mainLayout.findViewById(R.id.noImage1);
        extraImgContainer = (LinearLayout) mainLayout.findViewById(R.id.extra_images_container);
        layoutNoPhoto = (LinearLayout) mainLayout.findViewById(R.id.fiche_article_no_photo);
        photoCarre = (LinearLayout) mainLayout.findViewById(R.id.fiche_activity_mode_carre);
        pagerPhotos = (ViewPager) mainLayout.findViewById(R.id.fiche_article_photos_pager);
        // Diverse
        basicInfosContainer = (LinearLayout) mainLayout.findViewById(R.id.basic_info_container);
        mainInfosContainer = (LinearLayout) mainLayout.findViewById(R.id.main_info_container);
        edtQte = (EditText) mainLayout.findViewById(R.id.edt_nb_article);

        // Every view field above must be assigned before initInfos, since initInfos and the
        // methods it calls write straight into them.
        initInfos();
        initPieceJointe();
    }

    private void initPriceAndQte(){
        // Must run first, because updatePriceAndQte below writes into the price views that
        // initPrices looks up.
        initPrices();

        //Gestion quantité
        updatePriceAndQte(BigDecimal.ONE);
        mainLayout.findViewById(R.id.article_qte_less).setOnClickListener(new OnClickQte(false));
        mainLayout.findViewById(R.id.article_qte_more).setOnClickListener(new OnClickQte(true));
        // Per-article default-quantity data from the effect rules; when it is null the +/- buttons
        // stay active and no editor-action listener is installed.
        DefaultQuantity.DefautQteDatas data = DefaultQuantity.get(article.getKeyValue());
        if(data != null){
            // A locked quantity removes both button listeners, so the buttons stop changing the
            // value.
            if(data.lockQte){
                mainLayout.findViewById(R.id.article_qte_less).setOnClickListener(null);
                mainLayout.findViewById(R.id.article_qte_more).setOnClickListener(null);
            }
            edtQte.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done on the soft keyboard, or an Enter key-down from a hardware keyboard,
                    // commits the typed quantity; returning false lets the default editor handling
                    // continue.
                    if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        edtQte.clearFocus();
                        updatePriceAndQte(getQteFromEdt());
                    }
                    return false;
                }
            });
            // Applied last so it overrides the initial 1; a default of zero or less is ignored by
            // updatePriceAndQte and leaves 1.
            updatePriceAndQte(data.defautQte);

        }
    }

    private void updatePriceAndQte(BigDecimal qte){
        // Quantities of zero or below are dropped without touching the field. For example,
        // pressing minus at 1 gives 0, which is ignored, so the field stays at 1 and the price is
        // unchanged.
        if(qte.compareTo(BigDecimal.ZERO) > 0){
            int nbDec = article.getQteNbDecimales();
            // Formats the quantity with the article's own number of decimals, so the field always
            // shows the article's precision.
            String qteDisplayable = LMBNumberDisplay.getDisplayableNumber(qte, nbDec);
            edtQte.setText(qteDisplayable);
            // Decimal input is switched on only when the article allows decimals; this method
            // never switches it back to integers only.
            if(nbDec > 0){
                edtQte.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
            updatePrice(qte);
        }
    }

    protected View initHeaderImpressionEtiquette() {
        LinearLayout layoutImgPrint = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.layout_image_impression_etiquette, null, false);
        // The click is wrapped in PerformedClickListener, which is given the log element, the
        // article label and the SQL-formatted barcode list along with the first argument.
        layoutImgPrint.setOnClickListener(new PerformedClickListener(2000, Log_User.Element.FICHE_ARTICLE_PRINT, article.getLibelle(), SQLUtils.format(article.getCodeBarreList())) {
            @Override
            public void performClick(View v) {
                // An article with no barcode cannot be printed, so only an error toast is shown.
                if (article.getCodeBarreList().size() > 0) {
                    // Stops only when there is no paired printer device, no available label
                    // printer and no favourite label printer at all.
                    if (LMBPrinterUtils.getPairedPrinterDevices().size() <= 0 && EtiquettePrinterModel.getAvailablePrinters().size() <= 0 && EtiquettePrinterModel.getFavoriPrinter() == null) {
                        Toast.makeText(activity, activity.getResources().getString(R.string.no_printer_added), Toast.LENGTH_SHORT).show();
                    } else {
                        // The panel is rebuilt only when this click opened the drawer; if the
                        // drawer was already open, the click just closes it.
                        if (openCloseDrawer()) {
                            containerLayoutImpressionEtiquette.removeAllViews();
                            LayoutImpressionEtiquetteArticle layoutImpressionEtiquetteArticle = new LayoutImpressionEtiquetteArticle(activity, article, new LayoutImpressionEtiquetteArticle.OnPrintListener() {
                                @Override
                                public void onPrintStart() {
                                    // Printing starts while the drawer is open, so this toggle
                                    // closes it.
                                    openCloseDrawer();
                                }
                            });
                            ViewGroup layout = layoutImpressionEtiquetteArticle.getView();
                            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            containerLayoutImpressionEtiquette.addView(layout);
                            // The two drawer contents share one drawer, so the attachments list is
                            // hidden while the print panel is shown.
                            lstViewPiecesJointes.setVisibility(View.GONE);
                            containerLayoutImpressionEtiquette.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.impression_code_barre_erreur), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return layoutImgPrint;
    }

    protected View initHeaderPieceJointe() {
        LinearLayout layoutImgPrint = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.layout_image_fichier_joint, null, false);
        layoutImgPrint.setOnClickListener(v -> {
            // With no attachments only a toast is shown; otherwise the same drawer toggle is used
            // and, when it opens, the list is shown in place of the print panel.
            if (article.getListPieceArticle().size() != 0) {
                if (openCloseDrawer()) {
                    lstViewPiecesJointes.setVisibility(View.VISIBLE);
                    containerLayoutImpressionEtiquette.setVisibility(View.GONE);
                }
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.piece_jointe_erreur), Toast.LENGTH_SHORT).show();
            }
        });
        return layoutImgPrint;
    }

    private boolean openCloseDrawer(){
        // Returns true only when this call opened the drawer. Callers fill the drawer only in that
        // case, so a second click closes it without rebuilding anything.
        if (mainLayout.isDrawerOpen(Gravity.END)) {
            mainLayout.closeDrawer(Gravity.END);
            return false;
        }else {
            mainLayout.openDrawer(Gravity.END);
            return true;
        }
    }

    /**
     * Empty hook, called once per initContent before the photo views are assigned.
     */
    protected void initHeaderButtons() {
    }

    private void refreshPhotos() {
        // Also called by the message handler when an image-update message arrives, and after a
        // variant change, so it redraws the photo area from the current article.
        List<LMBArticlePhoto> photos = article.getArticlePhotos();
        if (photos.isEmpty()) {
            initForEmptyPhotos();
        } else {
            initPhotos(photos);
        }
    }

    /**
     * Si 0 photo
     */
    private void initForEmptyPhotos() {
        // Shows the no-photo placeholder in place of the photo area.
        layoutNoPhoto.setVisibility(View.VISIBLE);
        layoutPhotos.setVisibility(View.GONE);
    }

    /**
     * Cas standard avec des photos
     */
    private void initPhotos(List<LMBArticlePhoto> photos) {
        layoutNoPhoto.setVisibility(View.GONE);
        layoutPhotos.setVisibility(View.VISIBLE);
        // Thumbnails are cleared first because this runs again on refresh and after a variant
        // change.
        extraImgContainer.removeAllViews();

        // The square layout is chosen only when the configuration variable equals this exact
        // value; any other value, including none, gives the swipeable pager.
        if (StringUtils.equals(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_FICHE_ARTICLE_PHOTO_DISPLAY), "fiche_article_display_square")) {
            initModeCarre(photos);
        } else {
            initModePortrait(photos);
        }
    }

    private void initModeCarre(List<LMBArticlePhoto> photos) {
        // Square mode: the first photo fills the main image with a 25 dp margin and opens the zoom
        // view when clicked. A thumbnail row follows with one entry per photo, the first photo
        // included.
        photoCarre.setVisibility(View.VISIBLE);
        pagerPhotos.setVisibility(View.GONE);
        int marginPhoto = (int) DisplayUtils.convertDpToPixel(25, activity);
        getImg(imgMain, photos.get(0), marginPhoto, true, new ZoomInZoomOut.OnImageClickedListener(activity, photos.get(0)));
        for (int i = 0; i < photos.size(); i++) {
            final LinearLayout layoutImage = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.object_image, extraImgContainer, false);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutImage.getLayoutParams();
            params.setMargins(0, 0, (int) DisplayUtils.convertDpToPixel(10, activity), 0);
            // The height is only known after layout, so the width is set equal to it then, which
            // makes each thumbnail square. The listener removes itself so this runs only once per
            // thumbnail.
            layoutImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    layoutImage.getLayoutParams().width = layoutImage.getHeight();
                    layoutImage.invalidate();
                    layoutImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
            // Thumbnails load without the margin callback, and a click swaps the main image to
            // that photo through OnClickMiniPhoto.
            getImg((ImageView) layoutImage.findViewById(R.id.image), photos.get(i), marginPhoto, false, new OnClickMiniPhoto(photos.get(i)));
            extraImgContainer.addView(layoutImage);
        }
    }

    /**
     * On affiche les images dans un ViewPager
     */
    private void initModePortrait(List<LMBArticlePhoto> photos) {
        photoCarre.setVisibility(View.GONE);
        // The pager is shown through its container, and the square block is hidden.
        mainLayout.findViewById(R.id.fiche_article_pager_container).setVisibility(View.VISIBLE);

        // Builds the page indicators before the adapter is attached; with one photo none are
        // built.
        initBottomIndicator(photos.size());

        PhotoSlidePagerAdapter mPagerAdapter = new PhotoSlidePagerAdapter(activity.getSupportFragmentManager(), photos);
        pagerPhotos.setAdapter(mPagerAdapter);
        // Each call adds one more page listener to the same pager; each selection refreshes the
        // options menu and resizes the indicators.
        pagerPhotos.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                activity.invalidateOptionsMenu();
                onImageSelected(position);
            }
        });
    }

    private void initBottomIndicator(int nbPhotos) {
        // Indicators appear only with at least two photos. The first starts at 16 dp to mark page
        // 0 as selected, and the others are 11 dp.
        if (nbPhotos > 1) {
            LinearLayout bottomIndicatorLayout = (LinearLayout) mainLayout.findViewById(R.id.page_indicator);
            bottomIndicatorLayout.removeAllViews();
            indicators = new ImageView[nbPhotos];
            for (int i = 0; i < nbPhotos; i++) {
                ImageViewColored capsule = new ImageViewColored(activity);
                int px = (int) DisplayUtils.convertDpToPixel(i == 0 ? 16 : 11, activity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px, px);
                // The 5 px right margin is in raw pixels, unlike the sizes, which are converted
                // from dp.
                params.setMargins(0, 0, 5, 0);
                capsule.setLayoutParams(params);
                capsule.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.circle_green));
                bottomIndicatorLayout.addView(capsule);
                indicators[i] = capsule;
            }
        }
    }

    private void onImageSelected(int selectedItem) {
        // Without indicators there is nothing to resize.
        if (indicators == null) return;
        // For example, swiping from page 0 to 1 shrinks indicator 0 back to 11 dp, grows indicator
        // 1 to 16 dp with 2 px side margins, and stores 1 in lastIndex.
        if (lastIndex != selectedItem) {
            int px = (int) DisplayUtils.convertDpToPixel(11, activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px, px);
            params.setMargins(0, 0, 5, 0);
            indicators[lastIndex].setLayoutParams(params);
        }
        int px = (int) DisplayUtils.convertDpToPixel(16, activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px, px);
        params.setMargins(2, 0, 2, 0);
        indicators[selectedItem].setLayoutParams(params);
        lastIndex = selectedItem;
    }

    private void getImg(ImageView imgView, LMBArticlePhoto photo, int marginPhoto, boolean margin, View.OnClickListener onClickListener) {
        // A missing photo or image view does nothing, which also skips setting the click listener.
        if (photo == null || imgView == null) {
            return;
        }

        RoverCashProfile profile = ProfileHolder.getInstance().getActiveProfile();
        // In margin mode the margin is applied in the loader's completion callback, once the image
        // has loaded; it casts to RelativeLayout params, so the image view must sit in a
        // RelativeLayout.
        if (margin) {
            LMBImageLoader.getInstance().loadImage(profile, photo, imgView, () -> {
                final RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) imgView.getLayoutParams();
                parms.setMargins(marginPhoto, marginPhoto, marginPhoto, marginPhoto);
                imgView.setLayoutParams(parms);
            }, false);
        } else {
            LMBImageLoader.getInstance().loadImage(profile, photo, imgView, true);
        }
        // The click listener is set right away, whether or not the image has finished loading.
        imgView.setOnClickListener(onClickListener);
    }

    protected void initInfos() {
        // The order matters: initPriceAndQte needs the article's quantity settings, and
        // initMainInfos rebuilds the lower blocks. initSpinnerDeclinaisons runs only here, so the
        // variant pickers are built once and not again on variant change.
        refreshPhotos();
        initArticleCategList();
        initFavorite();
        TextView textView = (TextView) mainLayout.findViewById(R.id.article_libelle);
        textView.setText(article.getLibelle());
        initBasicInfos();
        initSpinnerDeclinaisons();
        initAddButton();
        initPriceAndQte();
        initMainInfos();

    }

    private void initArticleCategList() {
        LMBCategArticle categArticle = article.getCateg();
        // A null category gives an empty path. Otherwise the chain from getAllParents(true) is
        // joined with "  >  "; for example, categories A, B, C give "A  >  B  >  C".
        List<LMBCategArticle> list = categArticle == null ? new ArrayList<>(0) : categArticle.getAllParents(true);
        String categs = "";
        for (int i = 0; i < list.size(); i++) {
            categs += (i > 0 ? "  >" + "  " : "") + list.get(i).getLibelle(activity);
        }
        ((TextView) mainLayout.findViewById(R.id.article_categs)).setText(categs);
    }

    private void initFavorite() {
        ImageViewColored star = (ImageViewColored) mainLayout.findViewById(R.id.article_favori);
        // Archived articles hide the star with INVISIBLE, which keeps its space in the layout.
        if (article.isArchived()) {
            star.setVisibility(View.INVISIBLE);
        } else {
            star.setVisibility(View.VISIBLE);
            star.setImageResource(ListFavorisHolder.getInstance().isFavoris(article) ? R.drawable.star_full : R.drawable.star_empty);
            star.setOnClickListener(v -> {
                // An UPDATE_ARTICLE message is posted on the main looper before the favourite is
                // toggled, so other screens listening to the message service can refresh.
                Message message = Message.obtain(new Handler(Looper.getMainLooper()), MSMasks.UPDATE_ARTICLE);
                RoverCashMessageService.getInstance().post(message);
                // The state is read again at click time rather than captured, so repeated clicks
                // toggle correctly even if favourites changed elsewhere.
                if (ListFavorisHolder.getInstance().isFavoris(article)) {
                    RoverCashConfig.deleteFavoris(article);
                    star.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.star_empty));
                } else {
                    RoverCashConfig.addFavoris(article);
                    star.setImageResource(R.drawable.star_full);
                }
            });
        }
    }

    private void initBasicInfos() {
        // Cleared because this runs again after each variant change and each edit.
        basicInfosContainer.removeAllViews();
        // Defaults to the "not defined" text when the article has no brand.
        String marque = activity.getResources().getString(R.string.non_defini);
        LMBConstructeur constructeur = article.getMarque();
        if (constructeur != null) {
            marque = constructeur.getLibelle();
        }
        basicInfosContainer.addView(addBasicInfo(R.drawable.price_tag_black, activity.getResources().getString(R.string.brand), marque));

        initStock();
    }

    private void initStock() {
        // A fresh container is filled by StockUtils and appended under the brand line.
        LinearLayout layout_stocks = new LinearLayout(activity);
        StockUtils.initStock(activity, layout_stocks, article, true);
        basicInfosContainer.addView(layout_stocks);
    }

    public View addBasicInfo(int iconID, String title, String value) {
        ViewGroup layoutInfo = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.fiche_article_activity_basic_info_line, null, false);
        // A negative icon id leaves the layout's default icon in place.
        if (iconID > -1) {
            ((ImageView) layoutInfo.findViewById(R.id.article_info_icone)).setImageDrawable(ContextCompat.getDrawable(activity, iconID));
        }
        ((TextView) layoutInfo.findViewById(R.id.article_info_label)).setText(CommonsCore.getResourceString(activity, R.string.label_two_points, title));
        ((TextView) layoutInfo.findViewById(R.id.article_info_value)).setText(value);
        return layoutInfo;
    }

    private void initSpinnerDeclinaisons() {
        // A 10 dp margin, converted to pixels, used both to size and to space the picker fields.
        final int marge = (int) DisplayUtils.convertDpToPixel(10, activity);
        final LinearLayout spinnersContainer = (LinearLayout) mainLayout.findViewById(R.id.article_declinaison_spinner_container);

        // Waits for the first layout pass because the field width depends on the container's
        // measured width.
        basicInfosContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Three fields fit per row. For example, a 900 px container with a 20 px margin
                // gives 900 / 3 - 40 = 260 px per field.
                int width = (basicInfosContainer.getWidth() / 3) - marge * 2;
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, marge, marge);

                manager = new ArticleCaracsFieldsManager(activity, article, spinnersContainer, spinnersContainer, layoutParams, LINE_STYLE.SEMIBIG, InputGenerator.STYLE.BASIC, false,
                        new ArticleCaracsFieldsManager.ArticlesCaracsListener() {
                            @Override
                            public void onFound(List<LMBArticle> filterResult) {
                                // The parent is taken from the first match, so every match is
                                // assumed to share one parent.
                                if (!filterResult.isEmpty()) {
                                    parent = filterResult.get(0).getArticleParent();
                                }
                                // Exactly one match shows that variant; zero or several matches
                                // fall back to the parent. The same init chain as initInfos then
                                // runs again, without the pickers.
                                if (filterResult.size() == 1) {
                                    article = filterResult.get(0);
                                } else {
                                    article = parent;
                                }
                                refreshPhotos();
                                initArticleCategList();
                                initFavorite();
                                TextView textView = (TextView) mainLayout.findViewById(R.id.article_libelle);
                                textView.setText(article.getLibelle());
                                initBasicInfos();
                                initAddButton();
                                initPriceAndQte();
                                initMainInfos();
                            }

                            @Override
                            public void onCaracSelected(ModelArticleCarac carac) {

                            }
                        });
                manager.generateFields(activity);
                // Passes the opened article's declinaison options to the manager once the fields
                // exist.
                manager.notifyOnCaracSelected(article.getAllCaracsOptionsDeclinaisons());
                // Removing the listener keeps the manager from being rebuilt on later layouts,
                // which would discard the user's selections.
                basicInfosContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * One shared listener, so initAddButton can be called again without creating new listeners.
     */
    private final View.OnClickListener onClickAdd = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addArticle();
        }
    };

    private void initAddButton() {
        Button btnAjout = (Button) mainLayout.findViewById(R.id.add_article);
        // Resets alpha and label each time, because this runs again after each variant change.
        btnAjout.setAlpha(1f);
        btnAjout.setOnClickListener(onClickAdd);

        btnAjout.setText(R.string.ajouter_panier);
    }

    private void initPieceJointe() {
        // Without attachments the drawer is locked closed; the header buttons still check the list
        // size before toggling it.
        List<LMBPieces> listePics = article.getListPieceArticle();
        if (listePics.size() > 0) {
            PiecesJointesAdapter piecesJointesAdapter = new PiecesJointesAdapter(activity, listePics);
            lstViewPiecesJointes.setAdapter(piecesJointesAdapter);
        } else {
            // on desactive juste la manoeuvre
            mainLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

    }

    protected void addArticle() {
        // An empty field or a quantity equal to zero shows a toast and adds nothing.
        if (edtQte.getText().length() <= 0 || BigDecimal.ZERO.compareTo(getQteFromEdt()) == 0) {
            RCToast.makeText(activity, CommonsCore.getResourceString(activity, R.string.quantite_article_zero));
        } else {
            // addDocLine runs through ListenerUtils.initListener, and the keyboard is hidden after
            // it.
            ListenerUtils.initListener(activity, () -> {
                addDocLine();
                KeyboardUtils.hideKeyboard(activity, edtQte);
            });
        }
    }

    protected void addDocLine() {
        final List<fr.zalritia.core.model.document.DocLineCarac> docLineCaracs;
        try {
            // Variant and personalisation fields are validated first. A required field left empty
            // shows a toast and stops; a failed carac check stops without any message.
            docLineCaracs = manager == null ? new ArrayList<>() : manager.getLinesCaracs();
        } catch (ArticleCaracsFieldsManager.FieldEmptyException e) {
            e.printStackTrace();
            RCToast.makeText(activity, activity.getString(R.string.champ_option_obligatoire_pas_saisie), Toast.LENGTH_SHORT);
            return;
        } catch ( ArticleCaracsFieldsManager.CaracCheckException e) {
            e.printStackTrace();
            return;
        }
        final BigDecimal qte = getQteFromEdt();
        // Effect rules for adding to the cart run against the current document. Only a successful
        // result adds the line, and it uses result.qte, which can differ from the typed quantity,
        // for both the line and the callbacks.
        ArticleEffetsProcess_AjoutPanier.post(activity, DocHolder.getInstance().getCurrentDoc(), article, qte, new GetResponse<EffectDatas.Result>() {
            @Override
            public void onResponse(EffectDatas.Result result) {
                if (result.success) {
                    DocHolder.getInstance().addDocLineStdImpl(article, result.qte, getSelectedTarif(), docLineCaracs, getOnResultAddDocLine(result.qte));
                }
            }
        });
    }

    protected long getSelectedTarif() {
        // Hook returning the current document's tariff. The two-tariff selector changes only the
        // displayed price, not this value.
        return DocHolder.getInstance().getCurrentIdTarif();
    }

    protected OnResultAddDocLine getOnResultAddDocLine(BigDecimal qte) {
        // Hook so subclasses can supply their own callbacks; the quantity passed is the one
        // returned by the effect process.
        return new FicheArticleOnResultAddDocLine(qte);
    }

    protected class FicheArticleOnResultAddDocLine extends OnResultAddDocLine {
        protected final BigDecimal qty;
        /**
         * Set by ASK_SERIAL so that an ADDED or UPDATED call arriving after it does not finish the
         * activity; the serial popup finishes it instead.
         */
        protected boolean askSerial = false;

        public FicheArticleOnResultAddDocLine(BigDecimal qty) {
            super("FicheArticleOnResultAddDocLine");
            this.qty = qty;
        }

        /**
         * A new line was added; the toast and customer-display post are made, and the screen
         * closes with ARTICLE_ADDED_TO_CART unless a serial entry is pending.
         */
        @Override
        public void ADDED(LMBDocLineWithCarac docLine) {
            onArticleAddedOrUpdated(qty, "ADDED");
            if (!askSerial) {
                activity.setResult(ARTICLE_ADDED_TO_CART);
                activity.finish();
            }
        }

        @Override
        public void DONE_MANAGE_ASSOCIATED_ARTICLES(ArticleLinkedObject associatedObject, BigDecimal qty, LMBDocLineWithCarac docLine) {
            onArticleAddedOrUpdated(this.qty, "DONE_MANAGE_ASSOCIATED_ARTICLES");
            AssociatedArticleProcess.start(activity, docLine, qty == null ? BigDecimal.ONE : qty, ArticleLinkedObject.get(docLine.getArticle().getKeyValue()), new AssociatedArticleProcess.OnPopupAssociatedArticleValidatedListener() {
                @Override
                public void onValidated() {
                    activity.finish();
                }
            });
        }

        /**
         * Same handling as ADDED for a line whose quantity was increased instead of a new line
         * being created.
         */
        @Override
        public void UPDATED(LMBDocLineWithCarac docLine) {
            onArticleAddedOrUpdated(qty, "UPDATED");
            if (!askSerial) {
                activity.setResult(ARTICLE_ADDED_TO_CART);
                activity.finish();
            }
        }

        /**
         * Hands the article to the free-entry line popup, then sets ARTICLE_ADDED_TO_CART and
         * finishes right away; returning true reports the case as handled.
         */
        @Override
        public boolean NOT_ADDED_MUST_BE_EDITED(LMBArticle article) {
            PopUpEncaissementLibre.open(activity, new LMDocument.SourceAddArticle(), article, 0);
            activity.setResult(ARTICLE_ADDED_TO_CART);
            activity.finish();
            return true;
        }

        /**
         * Only a toast; the screen stays open so the user can keep going.
         */
        @Override
        public void NOT_ADDED_QTE_NOT_UPDATABLE() {
            RCToast.makeText(activity, CommonsCore.getResourceString(activity, R.string.not_added_qte_not_updatable));
        }

        /**
         * A parent article cannot be added directly, so the declinaison popup opens for the field
         * `article`, and the screen closes when it is dismissed.
         */
        @Override
        public void NOT_ADDED_PARENT_ARTICLE() {
            PopUpAddArticleDecline.open(activity, article, d -> activity.finish());
        }

        /**
         * Handled like a parent article: the declinaison popup opens, the screen closes on
         * dismissal, and true is returned.
         */
        @Override
        public boolean NOT_ADDED_PERSONNALISATION(LMBDocLineWithCarac docLine) {
            PopUpAddArticleDecline.open(activity, article, d -> activity.finish());
            return true;
        }

        @Override
        public void ASK_SERIAL(LMBDocLineWithCarac docLine) {
            // Serials are asked for only on sale documents, where the line can be cast to
            // LMBDocLineVente; on other documents nothing happens and ADDED or UPDATED finish as
            // usual.
            if (DocHolder.getInstance().isVente()) {
                askSerial = true;
                PopupEditSerials popupEditSerials = new PopupEditSerials(activity, (LMBDocLineVente) docLine, article, new PopupEditSerials.OnSerialFinish() {
                    @Override
                    public void onFinish() {
                        activity.setResult(ARTICLE_ADDED_TO_CART);
                        activity.finish();
                    }
                });
                popupEditSerials.show();
            }
        }
    }

    protected final BigDecimal getQteFromEdt() {
        // Strips the display formatting before parsing, so a value shown by updatePriceAndQte
        // reads back as the same number.
        return GetterUtil.getBigDecimal(LMBNumberDisplay.unformat(edtQte.getText().toString()));
    }

    private void initPrices() {
        price = (PriceTextView) mainLayout.findViewById(R.id.article_price);
        txtPromoValue = (TextView) mainLayout.findViewById(R.id.article_promo_value);
        txtValorisation = (TextView) mainLayout.findViewById(R.id.article_valorisation);
        priceBarre = (PriceTextView) mainLayout.findViewById(R.id.article_promo_price);
        // OR keeps the existing paint flags and adds the strike-through used for the pre-promotion
        // price.
        priceBarre.setPaintFlags(priceBarre.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    private void updatePrice(BigDecimal qty) {
        // With special tariff management the active tariffs decide which price is shown; otherwise
        // the current document's tariff is used.
        if (LMBTarifs.isGestionTarifSpecial()) {
            List<LMBTarifs> allTarifs = LMBTarifs.getListTarifsActifs();
            displayMultiTarifs(qty, allTarifs);
        } else {
            setPriceForTarif(DocHolder.getInstance().getCurrentIdTarif(), qty);
        }
    }

    protected void displayMultiTarifs(BigDecimal qty, List<LMBTarifs> tarifs) {
        // The selector is used only when the total tariff count is exactly 2; it indexes the
        // active list at 0 and 1.
        long nbr_tarifs = LMBTarifs.getCountListTarifs();
        if(nbr_tarifs == 2) {
            if(selectorTarifs == null){
                selectorTarifs = (HorizontalSelectorCompoundView) mainLayout.findViewById(R.id.selector_tarif);
            }
            selectorTarifs.setSelectorsText(tarifs.get(0).toString().toUpperCase(), tarifs.get(1).toString().toUpperCase());
            // The left option is preselected when its id matches the document's current tariff;
            // any other case selects the right one.
            if (tarifs.get(0).getKeyValue() == DocHolder.getInstance().getCurrentIdTarif()) {
                selectorTarifs.selectLeftSelector();
                setPriceForTarif(tarifs.get(0).getKeyValue(), qty);
            } else {
                selectorTarifs.selectRightSelector();
                setPriceForTarif(tarifs.get(1).getKeyValue(), qty);
            }
            selectorTarifs.setVisibility(View.VISIBLE);

            // The listener captures this call's quantity. Each quantity change calls this method
            // again and installs a new listener with the new quantity.
            selectorTarifs.setOnSelectorChangedListener((selectedLeft, selectedRight) -> {
                if (selectedLeft) {
                    setPriceForTarif(tarifs.get(0).getKeyValue(), qty);
                } else {
                    setPriceForTarif(tarifs.get(1).getKeyValue(), qty);
                }
            });
        } else {
            // With any other count, the first active tariff is shown.
            setPriceForTarif(tarifs.get(0).getKeyValue(), qty);
        }
    }

    private void displayPrixBarre(boolean isDisplayed, long idTarif) {
        if (isDisplayed) {
            txtPromoValue.setVisibility(View.VISIBLE);
            priceBarre.setVisibility(View.VISIBLE);

            // A tariff id of zero or below falls back to the document's current tariff.
            if (idTarif <= 0) idTarif = DocHolder.getInstance().getCurrentIdTarif();
            BigDecimal articlePU = article.getCurrentPrice(idTarif);
            BigDecimal articlePUWithoutPromo = article.getNativePuProm(idTarif);

            // The base price and the discount (base minus current) go to Maths.getPromoPercentOf,
            // and the result is truncated with intValue. For example, a base of 20 and a current
            // price of 15 pass 20 and 5.
            int promoAmtPercent = Maths.getPromoPercentOf(articlePUWithoutPromo, articlePUWithoutPromo.subtract(articlePU)).intValue();
            String promoAmtPercentStr = Integer.valueOf(promoAmtPercent).toString();
            txtPromoValue.setText(activity.getResources().getString(R.string.percent_promo, promoAmtPercentStr));
            priceBarre.setText(articlePUWithoutPromo.toPlainString());
            // The price turns red only when the current unit price is below the base price; it
            // goes back to the default colour only in the no-promotion branch.
            if (articlePU.compareTo(articlePUWithoutPromo) < 0) {
                price.setTextColor(ContextCompat.getColor(activity, R.color.red));
            }
        } else {
            txtPromoValue.setVisibility(View.GONE);
            priceBarre.setVisibility(View.GONE);
            price.setTextColor(ContextCompat.getColor(activity, R.color.black_metal));
        }
    }


    protected void setPriceForTarif(long idTarif, BigDecimal qty) {
        // Whether a promotion applies decides if the struck-through base price and the percentage
        // are shown.
        boolean promo = article.hasPromo(idTarif);
        displayPrixBarre(promo, idTarif);
        // The main price takes the quantity into account, while the struck-through base in
        // displayPrixBarre uses unit prices.
        BigDecimal prix = article.getCurrentPrice(idTarif, qty);
        int nbDec = article.getPriceNbDecimales();
        String priceDisplayable = LMBNumberDisplay.getDisplayableNumber(prix, nbDec);
        price.setText(priceDisplayable, true);
        // Appends "/" and the valorisation abbreviation only when the valorisation is shown;
        // otherwise the label keeps its earlier text.
        if(article.getValorisation().isShown()) {
            txtValorisation.setText("/" + article.getValorisation().getAbrev());
        }
    }

    protected void initMainInfos(){
        // Rebuilt from scratch on each call. The order is: associated articles (behind a feature
        // flag), the description (always), characteristics when the article has any, then tariffs
        // and reviews only with the Pro licence, with reviews also behind their own feature flag.
        mainInfosContainer.removeAllViews();
        if (Fonctionnalites.catalogue.liaisons.get()) {
            addViewToContainer(getAssociatedArticleView());
        }
        addViewToContainer(getDescriptionView());
        if (article.getArticleCaracs(false).size() > 0) {
            addViewToContainer(getCaracteristiquesView());
        }
        if (RoverCashLicense.getInstance().isRoverCashPro()) {
            addViewToContainer(getTarifView());
            if (Fonctionnalites.catalogue.avisClient.get()) {
                addViewToContainer(getAvisView());
            }
        }
    }

    protected void addViewToContainer(View view){
        // Builders that return null, such as a tariff block with a single tariff, are skipped.
        if (view != null) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The 20 px bottom spacing between blocks is in raw pixels.
            layoutParams.setMargins(0, 0, 0, 20);
            view.setLayoutParams(layoutParams);
            mainInfosContainer.addView(view);
        }
    }

    private View getDescriptionView() {
        View description = activity.getLayoutInflater().inflate(R.layout.fiche_article_activity_description, null, false);

        String ficheArticleReferenceValue = article.getRefErp();
        String ficheArticleReferenceIntern = article.getReference1();
        String ficheArticleReferenceConstructeur = article.getReference2();
        String ficheArticleCodeBarre1 = article.getCodeBarre1();
        String ficheArticleCodeBarre2 = article.getCodeBarre2();
        String ficheArticleCodeBarre3 = article.getCodeBarre3();
        List<String> codesBarres = new ArrayList<>();
        // Only non-blank barcodes among the three main ones are kept. For example, values "111",
        // blank and "333" show as "111, 333".
        if (StringUtils.isNotBlank(ficheArticleCodeBarre1)) {
            codesBarres.add(ficheArticleCodeBarre1);
        }
        if (StringUtils.isNotBlank(ficheArticleCodeBarre2)) {
            codesBarres.add(ficheArticleCodeBarre2);
        }
        if (StringUtils.isNotBlank(ficheArticleCodeBarre3)) {
            codesBarres.add(ficheArticleCodeBarre3);
        }
        List<String> codesBarresSupp = article.getCodeBarresSupp();
        Resources resources = activity.getResources();
        String codeBarreText = "<b>" + resources.getString(R.string.article_code_barres) + "</b> ";
        // With no main barcode the line shows the "not filled in" text; extra barcodes add a
        // second bold-labelled line only when there is at least one.
        codeBarreText += codesBarres.isEmpty() ? resources.getString(R.string.non_renseigne_masc) : StringUtils.join(codesBarres, ", ");
        if (!codesBarresSupp.isEmpty()){
            codeBarreText += "<br/><b>" + resources.getString(R.string.article_code_barres_supp) + "</b> ";
            codeBarreText += StringUtils.join(codesBarresSupp, ", ");
        }

        TextView article_ref = (TextView) description.findViewById(R.id.article_ref);
        TextView article_ref_interne = (TextView) description.findViewById(R.id.article_ref_interne);
        TextView article_code_barre = (TextView) description.findViewById(R.id.article_code_barre);
        TextView article_ref_constructeur = (TextView) description.findViewById(R.id.article_ref_fabricant);
        article_ref.setText(getText(R.string.article_ref, ficheArticleReferenceValue));
        article_ref_interne.setText(getText(R.string.article_ref_interne, ficheArticleReferenceIntern));
        // Parsed as HTML so the <b> labels and the <br/> between barcode lines render.
        article_code_barre.setText(Html.fromHtml(codeBarreText));
        article_ref_constructeur.setText(getText(R.string.article_ref_fabricant, ficheArticleReferenceConstructeur));

        String ficheArticleDescription = article.getDescription();
        TextView article_description = (TextView) description.findViewById(R.id.article_description);
        // Chooses GONE or VISIBLE depending on whether the description is blank.
        ViewUtils.setViewsVisibleOnCondition(StringUtils.isBlank(ficheArticleDescription), View.GONE, View.VISIBLE, article_description);
        article_description.setText(ficheArticleDescription);

        return new ExpandableItem(activity.getLayoutInflater(), activity.getResources().getString(R.string.description_du_produit), description).createView();
    }

    private Spanned getText(Integer value, String attribut) {
        // Builds "<b>label</b> value", using the "not filled in" text when the value is blank, and
        // parses it as HTML.
        return Html.fromHtml("<b>" + activity.getResources().getString(value) + "</b> " + (StringUtils.isBlank(attribut) ? activity.getResources().getString(R.string.non_renseigne_fem) : attribut));
    }

    private View addStockLine(StocksHolder.LMBStockArticle stock) {
        // One stock row, with the location label and the quantity in plain notation.
        ViewGroup layoutStock = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.fiche_article_activity_stock_line, null, false);
        ((TextView) layoutStock.findViewById(R.id.stock_lib)).setText(stock.getLib());
        ((TextView) layoutStock.findViewById(R.id.stock_qte)).setText(stock.getQte().toPlainString());
        return layoutStock;
    }

    private View getTarifView() {
        View layoutTarifs = activity.getLayoutInflater().inflate(R.layout.fiche_article_activity_tarifs, null, false);
        LinearLayout container = (LinearLayout) layoutTarifs.findViewById(R.id.container);
        container.removeAllViews();
        Appium.setId(container, Appium.AppiumId.ARTICLE_FICHE_GRILLE_TARIFAIRE);
        List<LMBTarifs> tarifs = LMBTarifs.getListTarifsActifs();
        // The block appears only with two or more active tariffs; otherwise null is returned and
        // addViewToContainer skips it.
        if (tarifs.size() > 1) {
            for (LMBTarifs tarif : tarifs) {
                container.addView(addTarifLine(tarif));
            }
            return new ExpandableItem(activity.getLayoutInflater(), activity.getResources().getString(R.string.tarifs_info), layoutTarifs).createView();
        }
        return null;
    }

    private View addTarifLine(LMBTarifs lmbTarif) {
        // In TTC mode the tariff-specific TTC unit price is shown; otherwise getPuHT is read
        // without a tariff id.
        boolean modeTTC = DocHolder.getInstance().getCurrentModeCalcul() == LMDocument.MODE_CALCUL.TTC;
        LinearLayout layoutTarif = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.fiche_article_activity_tarif_line, null, false);
        // Rounded to two decimals with HALF_UP before display, so 12.345 shows as 12.35 with the
        // currency.
        BigDecimal puArticle = modeTTC ? article.getPuTTC(lmbTarif.getKeyValue()) : article.getPuHT();
        ((TextView) layoutTarif.findViewById(R.id.tarif_amt))
                .setText(LMBPriceDisplay.getDisplayablePriceWithDevise(puArticle.setScale(2, RoundingMode.HALF_UP)));
        ((TextView) layoutTarif.findViewById(R.id.tarif_lib)).setText(lmbTarif.getDataAsString("lib_tarif"));
        return layoutTarif;
    }

    private View getAvisView() {
        View layoutAvis = activity.getLayoutInflater().inflate(R.layout.fiche_article_activity_avis, null, false);
        final RecyclerView avisList = (RecyclerView) layoutAvis.findViewById(R.id.list_avis);
        // A new review is linked to this article by id, saved and sent, and then the list is
        // rebuilt so it appears at once.
        layoutAvis.findViewById(R.id.add_avis).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AvisArticleUtil.addAvisArticle(activity, new AvisArticleUtil.OnAvisCreatedListener() {
                    @Override
                    public void avisCreated(LMBAvisArticle newAvis) {
                        newAvis.setData("id_article", article.getKeyValue());
                        newAvis.saveAndSend();
                        refreshAvisList(avisList);
                    }
                });
            }
        });
        Appium.setId(layoutAvis, Appium.AppiumId.ARTICLE_FICHE_AVIS);
        // Assigned before refreshAvisList below, because that method returns early while avisItem
        // is null.
        avisItem = new ExpandableItem(activity.getLayoutInflater(), activity.getResources().getString(R.string.avis_article), layoutAvis, false);
        View itemView = avisItem.createView();
        refreshAvisList(avisList);
        return itemView;
    }

    private void refreshAvisList(RecyclerView avisList) {
        if(avisItem == null){
            return;
        }
        avisList.setHasFixedSize(true);
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(activity, RecyclerView.VERTICAL, true);
        avisList.setLayoutManager(layoutManager);
        List<LMBAvisArticle> avis = article.getAvis();
        AvisArticleAdapter avisArticleAdapter = new AvisArticleAdapter(activity, avis);
        avisList.setAdapter(avisArticleAdapter);
        avisList.scrollToPosition(avisArticleAdapter.getItemCount() - 1);
        // Averages the note over this article's reviews and truncates to int, so an average of 3.8
        // becomes 3.
        final int avgNote = (int) QueryExecutor.getAvg("note", " FROM avis_articles WHERE id_article="+article.getKeyValue());
        // Inflates the coloured-stars layout whose resource name is the base name followed by the
        // average, into the expandable header line.
        CommonsCore.inflateLayoutByStringResource(activity, RCCommons.LAYOUT_RESOURCES.STARS_COLORED.name + (avgNote), avisItem.getLineContainer());
    }

    protected List<ArticleCarac> getCaracsForCaracteristiqueBloc(){
        // Hook returning every characteristic of the current article by id.
        return LMBArticle.getAllCaracs(article.getKeyValue());
    }
    /**
     * Hook for the personalisation options; may throw, so callers must handle the exception.
     */
    protected List<OptionPersonnalisationVente> getCaracsPersonnalisationBloc() throws Exception {
        return LMBArticle.getAllCaracsPersonnalisation(article.getKeyValue());
    }
    private View getCaracteristiquesView() {
        // Adds one row per characteristic under an expandable title.
        View layoutAvis = activity.getLayoutInflater().inflate(R.layout.fiche_article_activity_caracteristique_article, null, false);
        LinearLayout layoutListCaracs = (LinearLayout) layoutAvis.findViewById(R.id.layout_list_carac);
        List<ArticleCarac> listCaracs = getCaracsForCaracteristiqueBloc();
        for (ArticleCarac carac : listCaracs) {
            layoutListCaracs.addView(getViewFromCarac(carac));
        }
        return new ExpandableItem(activity.getLayoutInflater(), activity.getResources().getString(R.string.caracteristiques), layoutAvis).createView();

    }

    private View getViewFromCarac(ArticleCarac carac) {
        final View caracLayout = activity.getLayoutInflater().inflate(R.layout.fiche_article_carac_object, null, false);
        TextView libCarac = (TextView) caracLayout.findViewById(R.id.txt_lib_carac);
        TextView txtValeur = (TextView) caracLayout.findViewById(R.id.txt_value_carac);
        libCarac.setText(carac.getLib());
        // With no values the separator is hidden, so only the label remains.
        if(carac.getValues().isEmpty()){
            caracLayout.findViewById(R.id.two_points_carac).setVisibility(View.GONE);
        }
        // Values come as HTML from the carac and are rendered as such.
        txtValeur.setText(Html.fromHtml(carac.getDisplayableValues()));
        return caracLayout;
    }

    private View getAssociatedArticleView() {
        View layoutAvis = null;
        // A blank where-clause means the article has no associations, and null is returned.
        String whereClause = ArticleUtils.getAssociatedArticleWhereClauseFor(article);
        if (StringUtils.isNotBlank(whereClause)) {
            // Associated articles are loaded with that where-clause. An empty result also returns
            // null; otherwise the list is wrapped in an expandable block without borders.
            List<LMBArticle> articles = UIFront.getListOf(new LMBSimpleSelect(ModelBridge.getInstance().getArticle(), whereClause));
            if (!articles.isEmpty()) {
                layoutAvis = activity.getLayoutInflater().inflate(R.layout.fiche_article_activity_associated_article, null, false);
                AssociatedArticleAdapter associatedArticleAdapter = new AssociatedArticleAdapter((LinearLayout) layoutAvis.findViewById(R.id.associated_article_list), articles, onClickArticle);
                associatedArticleAdapter.notifyDataSetChanged();
                ExpandableItem item = new ExpandableItem(activity.getLayoutInflater(), activity.getResources().getString(R.string.associated_articles), layoutAvis);
                item.setBordsVisible(false);
                layoutAvis = item.createView();
            }
        }
        return layoutAvis;
    }

    private AssociatedArticleAdapter.OnClickArticleListener onClickArticle = new AssociatedArticleAdapter.OnClickArticleListener() {
        @Override
        public void onClickArticle(LMBArticle article) {
            // The current screen finishes before the associated article is opened through open,
            // which also checks for external articles.
            activity.finish();
            open(activity, article);
        }
    };

    protected void onArticleAddedOrUpdated(BigDecimal qty, String msg) {
        // Each add or update runs the automatic marketing-animation check with the article
        // trigger, then shows the add toast and posts the article and quantity to the customer
        // display.
        CheckAnimationMarketingAuto.getInstance().checkAMs(AnimationMarketing.Declencheur.article, "onArticleAddedOrUpdated " + msg);

        // The displays take an integer quantity, so the BigDecimal is converted with
        // GetterUtil.getInt.
        int qte_int = GetterUtil.getInt(qty);
        UiUtils.displayToastAddArticle(activity, article, qte_int);
        LMBDisplayerManager.getInstance().post(article, qte_int);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the article edit request are handled; any other request code is
        // ignored.
        if (requestCode == REQUEST_EDIT_ARTICLE) {
            if (resultCode == EditOrCreateAbstract.RESULT_EDITED) {
                // When the edit returns an article it replaces the field; the update is broadcast
                // and the screen is rebuilt with initContent, and the caller is asked to refresh
                // its catalogue.
                if (null != data) {
                    article = data.getParcelableExtra("result_extra_article");
                }
                Message msg = new MSDataMessageWrapper(MSDataMessageWrapper.UPDATED, article).getMessage();
                RoverCashMessageService.getInstance().post(msg);
                initContent();
                activity.setResult(REFRESH_CATALOGUE);
            } else if (resultCode == EditOrCreateAbstract.RESULT_DELETED) {
                activity.setResult(REFRESH_CATALOGUE);
                activity.finish();
            } else if (resultCode == 245) {
                activity.setResult(REFRESH_CATALOGUE);
            } else if (resultCode == 362) {
                activity.setResult(REFRESH_CATALOGUE);
            } else if(resultCode == EditOrCreateAbstract.RESULT_ABORTED){
                activity.setResult(EditOrCreateAbstract.RESULT_ABORTED);
            }
        }
    }

    public void onResume() {
        // The star is read again because favourites may have changed while the screen was in the
        // background.
        if (article != null) {
            initFavorite();
        }

        if (mRCHandler == null) {
            mRCHandler = new FicheArticleHandler(IFicheArticleHandlerListener);
        }
        // Registered on each resume and unregistered in onPause, so image-update messages are
        // handled only while the screen is in the foreground.
        RoverCashMessageService.getInstance().register(mRCHandler);
    }

    /**
     * Connects the static handler to this instance; the field has the same name as its interface
     * type.
     */
    private IFicheArticleHandlerListener IFicheArticleHandlerListener = new IFicheArticleHandlerListener() {
        @Override
        public void doRefreshPhotos() {
            refreshPhotos();
        }
    };

    public void onPause() {
        // Must match the register in onResume; calling this before any onResume passes a null
        // handler.
        RoverCashMessageService.getInstance().unregister(mRCHandler);
    }

    public Class getPreviousClassActivity() {
        // Hook returning no previous activity class.
        return null;
    }

    private class PhotoSlidePagerAdapter extends FragmentStatePagerAdapter {
        private List<LMBArticlePhoto> articlePhotos;

        PhotoSlidePagerAdapter(FragmentManager fm, List<LMBArticlePhoto> photos) {
            super(fm);
            articlePhotos = photos;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is a fragment built from the photo count, its position and the full-size
            // image path.
            return PhotoSlidePageFragment.create(articlePhotos.size(), position, articlePhotos.get(position).getFullSizeImgPath());
        }

        @Override
        public int getCount() {
            return articlePhotos.size();
        }
    }

    private class OnClickMiniPhoto implements View.OnClickListener {

        private LMBArticlePhoto photo;

        OnClickMiniPhoto(LMBArticlePhoto press) {
            photo = press;
        }

        @Override
        public void onClick(View v) {
            // Uses the same 25 dp margin and zoom listener as the main image in initModeCarre, so
            // a thumbnail click swaps the main image in place.
            int marginPhoto = (int) DisplayUtils.convertDpToPixel(25, activity);
            getImg(imgMain, photo, marginPhoto, true, new ZoomInZoomOut.OnImageClickedListener(activity, photo));
        }
    }

    private class OnClickQte implements View.OnClickListener, TextView.OnEditorActionListener {
        private final boolean add;

        private OnClickQte(boolean add) {
            this.add = add;
        }

        @Override
        public void onClick(View v) {
            // Adds or removes exactly 1 from the parsed field value. For example, 2.5 becomes 3.5
            // with plus; at 1, minus gives 0, which updatePriceAndQte ignores.
            BigDecimal qte = getQteFromEdt().add(new BigDecimal(add ? 1 : -1));
            updatePriceAndQte(qte);
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // On Done or Enter, clears focus and hides the keyboard; returning false lets the
            // default handling continue.
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                v.clearFocus();
                KeyboardUtils.hideKeyboard(activity, v);
            }
            return false;
        }
    }

    private void initAppiumIds() {
        // Tags the main image, the quantity field, both quantity buttons and the add button with
        // fixed ids from Appium.AppiumId.
        Appium.setId(imgMain, Appium.AppiumId.ARTICLE_FICHE_IMAGE);
        Appium.setId(edtQte, Appium.AppiumId.ARTICLE_FICHE_CHAMP_QUANTITE);
        Appium.setId(mainLayout.findViewById(R.id.article_qte_less), Appium.AppiumId.ARTICLE_FICHE_BUTTON_MOINS);
        Appium.setId(mainLayout.findViewById(R.id.article_qte_more), Appium.AppiumId.ARTICLE_FICHE_BUTTON_PLUS);
        Appium.setId(mainLayout.findViewById(R.id.add_article), Appium.AppiumId.ARTICLE_FICHE_BTN_AJOUTER);
    }

    /**
     * Callback the static handler uses to reach this instance.
     */
    private interface IFicheArticleHandlerListener {
        void doRefreshPhotos();
    }

    /**
     * Registers for the IMAGE_ARTICLE mask under the FicheArticle class and forwards matching
     * messages to the listener.
     */
    private static class FicheArticleHandler extends MSHandler {

        private IFicheArticleHandlerListener IFicheArticleHandlerListener;

        public FicheArticleHandler(IFicheArticleHandlerListener IFicheArticleHandlerListener) {
            super(FicheArticle.class, MSMasks.IMAGE_ARTICLE);
            this.IFicheArticleHandlerListener = IFicheArticleHandlerListener;
        }

        @Override
        public void handle(Message msg) {
            // 31: photo refresh message
            if (msg.what == MSMasks.IMAGE_ARTICLE) {
                // Other message codes are ignored.
                IFicheArticleHandlerListener.doRefreshPhotos();
            }
        }
    }

    /**
     * @return true if request code has been managed
     */
    public static boolean manageResult(Activity activity, int requestCode, Intent data, AssociatedArticleProcess.OnPopupAssociatedArticleValidatedListener listener) {
        // Static so the caller's onActivityResult can use it. It handles only
        // ARTICLE_ADDED_TO_CART_ASSOCIATED, and only while the linking feature is on. It finds the
        // line in the current document by the id extra (0 when absent), uses the quantity extra or
        // 1, and restarts the associated-articles process; data must be non-null and the line must
        // exist.
        switch (requestCode) {
            case ARTICLE_ADDED_TO_CART_ASSOCIATED:
                if (Fonctionnalites.catalogue.liaisons.get()) {
                    long id = data.getLongExtra(ASSOCIATED_ARTICLE_LINE_ID, 0);
                    LMBDocLineWithCarac docLine = DocHolder.getInstance().getCurrentDoc().getDocLineByID(id);
                    BigDecimal qte = (BigDecimal) data.getSerializableExtra(ASSOCIATED_ARTICLE_QTE);
                    AssociatedArticleProcess.start(activity, docLine, qte == null ? BigDecimal.ONE : qte, ArticleLinkedObject.get(docLine.getArticle().getKeyValue()), listener);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }
}
