/*
 * Binds one tile of the home article grid. The constructor finds every child view once and applies
 * the config switches for the cart button and the image area, and loadDatasFor fills the views for
 * one article on each bind. A click on the tile or on its cart button adds the article to the open
 * sale, plays a short press effect, and sends two refresh codes through the shared OnDataRefresh.
 * A long click opens the article's detail sheet instead.
 */
package fr.zalritia.rovercash.tablet.ui.activity.accueil;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.activities.article.FicheArticle;
import fr.zalritia.commons.activities.catalogue.CatalogueAffichageParams;
import fr.zalritia.commons.activities.panier.Panier;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.graphics.componants.PriceTextView;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.ViewUtils;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.catalogue.AbstractArticleHolder;

public class ArticleAccueilVignetteHolder extends AbstractArticleHolder {

    /**
     * Public so that code outside the holder can reach the tile's drag handle; it also carries the
     * cell test id.
     */
    public View viewToDrag;
    OnDataRefresh onDataRefresh;

    public ArticleAccueilVignetteHolder(View convertView, OnDataRefresh onDataRefresh) {
        super(convertView);
        this.onDataRefresh = onDataRefresh;
        imageContainer = convertView.findViewById(R.id.layout_image_container);
        categColor = convertView.findViewById(R.id.catalogue_categ_color);
        photo = convertView.findViewById(R.id.catalogue_img_article);
        ref = convertView.findViewById(R.id.catalogue_reference_article);
        lib = convertView.findViewById(R.id.catalogue_libelle_article);
        entireLignStock = convertView.findViewById(R.id.catalogue_stock_article);
        halfLignStock = convertView.findViewById(R.id.catalogue_stock_article_bis);
        layoutRefStock = convertView.findViewById(R.id.catalogue_reference_stock);
        price = convertView.findViewById(R.id.catalogue_prix_article);
        priceBarre = convertView.findViewById(R.id.catalogue_prix_barre_article);
        cart = convertView.findViewById(R.id.catalogue_cart);
        promoIcon = convertView.findViewById(R.id.article_promo_icon);
        starLayout = convertView.findViewById(R.id.catalogue_note_stars_layout);
        index = convertView.findViewById(R.id.hidden_pid);
        viewToDrag = convertView.findViewById(R.id.view_to_drag);
        txtValorisation = convertView.findViewById(R.id.catalogue_valorisation_article);

        // The cart button appears only when the add-to-cart display option is on, and the image
        // container is hidden when the catalogue item size is NO_IMAGE.
        cart.setVisibility((MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_ARTICLE_DISPLAY_ADD_TO_CART_ACTIVE) ? View.VISIBLE : View.GONE));
        ViewUtils.setViewsVisibleOnCondition(CatalogueAffichageParams.getCatalogueItemSize() == CatalogueAffichageParams.CatalogueItemSize.NO_IMAGE, View.GONE, View.VISIBLE, imageContainer);
    }

    /**
     * Must be called on every bind, because the holder is recycled across articles. The photo is
     * loaded only when the item size shows images; the position goes into a hidden text view; the
     * reference shown depends on the configured reference mode; the label's line count comes from
     * config; and the listeners are replaced so they point at this article.
     */
    public void loadDatasFor(final Activity activity, LMDocument.SourceAddArticle source, final LMBArticle mArticle, final int index) {
        idArticle = mArticle.getKeyValue();
        initPrefCategColor(mArticle.getIdCateg());

        if (CatalogueAffichageParams.getCatalogueItemSize() != CatalogueAffichageParams.CatalogueItemSize.NO_IMAGE) {
            initArticlePhotoPreview(activity, mArticle);
        }

        this.index.setText(String.valueOf(index));
        ref.setText(mArticle.getRefDependingOnConfig(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_AFFICHAGE_REFERENCE_MODE)));
        lib.setText(mArticle.getDataAsString("lib"));
        initLibArticle(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_ARTICLE_LIBELLE_NUM_LIGN));
        setPrice(mArticle, activity);
        setStarLayout(mArticle, activity);
        setStock(mArticle, activity);
        refreshListener(source, mArticle, activity);
        setAppiumIds(mArticle, index);
    }

    public void refreshListener(final LMDocument.SourceAddArticle source, final LMBArticle article, final Activity activity) {
        // One listener instance serves both the cart button and the whole tile, so either one adds
        // the article; the logged label is the article's label at bind time.
        PerformedClickListener performclickListener = new PerformedClickListener(Log_User.Element.ACCUEIL_CATALOGUE_CLICK_ARTICLE, article.getLibelle()) {
            @Override
            public void performClick(View v) {
                onClickBtnCart(source, article, activity, onDataRefresh);
                effectClickBtnCart(itemView);
            }
        };

        cart.setOnClickListener(performclickListener);
        DisplayUtils.addRippleEffect(R.color.gris_clair_fonce, cart);
        itemView.setOnClickListener(performclickListener);

        // Returning true marks the long click as consumed, so the click listener does not also
        // fire and add the article to the cart.
        itemView.setOnLongClickListener(v -> {
            Log_User.logClick(Log_User.Element.ACCUEIL_CATALOGUE_LONG_CLICK_ARTICLE, article.getLibelle());
            FicheArticle.open(activity, article);
            return true;
        });
    }

    /**
     * The stock test id goes on both the full-width and half-width stock lines. The cart button is
     * tagged twice, once by position and once by the article label.
     */
    private void setAppiumIds(LMBArticle article, int index) {
        Appium.setId(viewToDrag, Appium.AppiumId.CATALOGUE_CELL_ARTICLE, index);
        Appium.setId(price, Appium.AppiumId.CATALOGUE_CELL_ARTICLE_PRICE, index);
        Appium.setId(entireLignStock, Appium.AppiumId.CATALOGUE_CELL_ARTICLE_STOCK, index);
        Appium.setId(cart, Appium.AppiumId.CATALOGUE_CELL_ARTICLE_CADDIE, index);
        Appium.setId(halfLignStock, Appium.AppiumId.CATALOGUE_CELL_ARTICLE_STOCK, index);
        Appium.setId(imageContainer, Appium.AppiumId.CATALOGUE_CELL_ARTICLE_IMAGE, article.getLibelle());
        Appium.setId(lib, Appium.AppiumId.CATALOGUE_CELL_ARTICLE_LIBELLE, article.getLibelle());
        Appium.setId(cart, Appium.AppiumId.CATALOGUE_CELL_ARTICLE_BUTTON_AJOUT, article.getLibelle());
    }

    /**
     * The coloured band is shown only when the colour option is on and both the article's category
     * and that category's root parent are found. The band's background is then tinted with the
     * root's colour using MULTIPLY, so every article under the same top category shares one
     * colour.
     */
    private void initPrefCategColor(long idCateg) {
        if (MappingManager.getInstance().getVariableValue(fr.zalritia.core.config.variable.instance.RoverCashVariableInstance.ACTIVE_COULEURS)) {
            LMBCategArticle categArticle = (LMBCategArticle) UIFront.getById(new LMBSimpleSelectById(LMBCategArticle.class, idCateg));
            LMBCategArticle categArticleRacine = categArticle != null ? categArticle.getParentRacine() : null;
            if (categArticle != null && categArticleRacine != null) {
                categColor.setVisibility(View.VISIBLE);
                categColor.getBackground().setColorFilter(categArticleRacine.getColor(), PorterDuff.Mode.MULTIPLY);
            } else {
                categColor.setVisibility(View.GONE);
            }
        } else {
            categColor.setVisibility(View.GONE);
        }
    }

    /**
     * On the home grid, stock always uses the full-width line and hides the half-width one,
     * whatever layout the base holder would choose.
     */
    @Override
    public void setRefStock(Context context, LMBArticle article) {
        entireLignStock.setVisibility(View.VISIBLE);
        halfLignStock.setVisibility(View.GONE);
        setStockColor(context, entireLignStock, article);
    }

    /**
     * After the article is added, the host is notified twice with the resulting sale id, first
     * with code 52 and then with code 213.
     */
    private void onClickBtnCart(LMDocument.SourceAddArticle source, final LMBArticle article, final Activity activity, final OnDataRefresh onDataRefresh) {
        Panier.addArticleToCart(activity, source, article, new Panier.RCResultAddArticleListener() {
            @Override
            public void onDone(long idVente) {
                onDataRefresh.onDataRefresh(new LMBRefreshData(52, idVente));
                onDataRefresh.onDataRefresh(new LMBRefreshData(213, idVente));
            }
        }, 0);
    }

    /**
     * Gives press feedback by shrinking the tile to 98% of its size, then restoring it to full
     * size when the DisplayUtils.Callback created with 30 invokes call().
     */
    private void effectClickBtnCart(final View itemView) {
        itemView.setScaleX(0.98f);
        itemView.setScaleY(0.98f);
        new DisplayUtils.Callback(30) {
            @Override
            public void call() {
                itemView.setScaleX(1.0f);
                itemView.setScaleY(1.0f);
            }
        };
    }
}
