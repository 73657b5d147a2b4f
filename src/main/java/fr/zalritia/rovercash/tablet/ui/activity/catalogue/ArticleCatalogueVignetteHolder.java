/*
 * Draws a catalogue article as a grid tile. The constructor binds the views, sets the tile width,
 * shows the cart button according to configuration, and hides the image area in NO_IMAGE mode.
 * loadDatasFor fills the tile through the base helpers. The reference text is set before setStock,
 * because setStock and setRefStock read the reference from the view.
 */
package fr.zalritia.rovercash.tablet.ui.activity.catalogue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.activities.catalogue.CatalogueAffichageParams;
import fr.zalritia.commons.graphics.componants.PriceTextView;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.utils.ViewUtils;
import fr.zalritia.rovercash.R;

public class ArticleCatalogueVignetteHolder extends ArticleCatalogueHolderAbs {

    public ArticleCatalogueVignetteHolder(Context context, View itemView) {
        super(itemView);

        dividerBottom = itemView.findViewById(R.id.divider_bottom);
        dividerTop = itemView.findViewById(R.id.divider_top);
        dividerLeft = itemView.findViewById(R.id.divider_left);
        dividerRight = itemView.findViewById(R.id.divider_right);

        this.imageContainer = itemView.findViewById(R.id.layout_image_container);
        this.categColor = itemView.findViewById(R.id.catalogue_categ_color);
        this.photo = (ImageView) itemView.findViewById(R.id.catalogue_img_article);
        this.ref = (TextView) itemView.findViewById(R.id.catalogue_reference_article);
        this.lib = (TextView) itemView.findViewById(R.id.catalogue_libelle_article);
        this.entireLignStock = (TextView) itemView.findViewById(R.id.catalogue_stock_article);
        this.halfLignStock = (TextView) itemView.findViewById(R.id.catalogue_stock_article_bis);
        this.layoutRefStock = itemView.findViewById(R.id.catalogue_reference_stock);
        this.price = (PriceTextView) itemView.findViewById(R.id.catalogue_prix_article);
        this.priceBarre = (PriceTextView) itemView.findViewById(R.id.catalogue_prix_barre_article);
        this.txtValorisation = (TextView) itemView.findViewById(R.id.catalogue_valorisation_article);
        this.cart = itemView.findViewById(R.id.catalogue_cart);
        this.promoIcon = itemView.findViewById(R.id.article_promo_icon);
        this.starLayout = itemView.findViewById(R.id.catalogue_note_stars_layout);
        index = (TextView) itemView.findViewById(R.id.hidden_pid);
        // The width is computed once per holder, with the factor 3f/4 passed to getItemViewSize.
        itemView.getLayoutParams().width = CatalogueAffichageParams.getItemViewSize(context, 3f/4);

        // The add-to-cart setting is read only here, so tiles created before a change keep their
        // old visibility.
        this.cart.setVisibility(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_ARTICLE_DISPLAY_ADD_TO_CART_ACTIVE) ? View.VISIBLE : View.GONE);

        // The NO_IMAGE mode is also checked only at construction; loadDatasFor checks it again
        // before loading a photo.
        ViewUtils.setViewsVisibleOnCondition(CatalogueAffichageParams.getCatalogueItemSize() == CatalogueAffichageParams.CatalogueItemSize.NO_IMAGE, View.GONE, View.VISIBLE, imageContainer);
    }

    @Override
    public void loadDatasFor(Activity activity, final LMBArticle article, int position) {
        super.loadDatasFor(activity, article, position);

        // Makes all four dividers visible and light grey on every bind.
        setDividersColor(ContextCompat.getColor(activity, R.color.gris_clair_clair));

        if (CatalogueAffichageParams.getCatalogueItemSize() != CatalogueAffichageParams.CatalogueItemSize.NO_IMAGE) {
            initArticlePhotoPreview(activity, article);
        }

        // Writes the adapter position into a hidden text view.
        index.setText(String.valueOf(position));

        /// REF SPE///
        if(article.getRefDependingOnConfig().isEmpty()){
            ref.setVisibility(View.GONE);
        } else {
            ref.setVisibility(View.VISIBLE);
            this.ref.setText(article.getRefDependingOnConfig());
        }

        /// LIB SPE///
        this.lib.setText(article.getDataAsString("lib"));

        initLibArticle(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_ARTICLE_LIBELLE_NUM_LIGN));

        //Quelques setters
        this.setPrice(article, activity);
        this.setStarLayout(article, activity);
        this.setStock(article, activity);
        this.refreshListener(article, activity);

        // Tags the tile with the article label so Appium UI tests can find it.
        Appium.setId(itemView, Appium.AppiumId.CATALOGUE_CELL_ARTICLE_LIBELLE, article.getLibelle());
    }

}
