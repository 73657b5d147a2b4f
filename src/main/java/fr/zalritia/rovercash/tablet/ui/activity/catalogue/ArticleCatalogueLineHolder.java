/*
 * Draws a catalogue article as a table row. The constructor looks up the row's views and saves the
 * default text colours of the HT and TTC prices. loadDatasFor then fills the photo, the column
 * header (first row only), reference, brand, label, stock and prices, and finally wires the
 * clicks. Stock and prices are written here directly rather than through the base helpers.
 * halfLignStock, imageContainer, promoIcon, starLayout, layoutRefStock and the dividers are left
 * unassigned, so base helpers that use them must not be called from this class.
 */
package fr.zalritia.rovercash.tablet.ui.activity.catalogue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.activities.catalogue.CatalogueAffichageParams;
import fr.zalritia.commons.graphics.componants.PriceTextView;
import fr.zalritia.commons.utils.RCPicasso;
import fr.zalritia.core.compta.Maths;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.model.MetaFilter.LMBConstructeur;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBArticlePhoto;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.rovercash.R;

import java.math.BigDecimal;

public class ArticleCatalogueLineHolder extends ArticleCatalogueHolderAbs {


    /**
     * Saved from the inflated layout so non-promo rows can go back to the original colours after a
     * recycled row was turned red.
     */
    private final ColorStateList defaultPriceHtColors;
    private final ColorStateList defaultPriceColors;

    public ArticleCatalogueLineHolder(View itemView) {
        super(itemView);

        this.photo = (ImageView) itemView.findViewById(R.id.liste_photo);
        this.ref = (TextView) itemView.findViewById(R.id.liste_ref);
        this.marque = (TextView) itemView.findViewById(R.id.liste_marque);
        this.lib = (TextView) itemView.findViewById(R.id.liste_libelle);
        this.entireLignStock = (TextView) itemView.findViewById(R.id.liste_stock);
        this.price_ht = (PriceTextView) itemView.findViewById(R.id.liste_ht);
        this.priceBarre = (PriceTextView) itemView.findViewById(R.id.liste_promo_amt);
        this.txtValorisation = (TextView) itemView.findViewById(R.id.liste_valorisation);
        this.price = (PriceTextView) itemView.findViewById(R.id.liste_ttc);
        this.cart = itemView.findViewById(R.id.liste_add);
        this.defaultPriceHtColors = this.price_ht.getTextColors();
        this.defaultPriceColors = this.price.getTextColors();
    }

    @Override
    public void loadDatasFor(Activity activity, final LMBArticle article, int position) {
        super.loadDatasFor(activity, article, position);

        /// PHOTO GESTION ///

        if (CatalogueAffichageParams.getCatalogueItemSize() != CatalogueAffichageParams.CatalogueItemSize.NO_IMAGE) {
            // The view is updated only when the article has a photo; the NO_IMAGE display mode
            // skips photos entirely.
            LMBArticlePhoto photo = article.getPhoto();
            if (photo != null) {
                RCPicasso.get().display(photo, this.photo);
            }
        }

        // Only the first row shows the column header and its separators. Every other row hides
        // them, because a recycled header row may land at another position.
        if(position == 0){
            itemView.findViewById(R.id.liste_header).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.liste_header_separator).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.liste_header_separator_top).setVisibility(View.VISIBLE);

        } else {
            itemView.findViewById(R.id.liste_header).setVisibility(View.GONE);
            itemView.findViewById(R.id.liste_header_separator).setVisibility(View.GONE);
            itemView.findViewById(R.id.liste_header_separator_top).setVisibility(View.GONE);
        }

        /// REF SPE///

        this.ref.setText(article.getRefDependingOnConfig());

        LMBConstructeur marqueArt = article.getMarque();
        // Without a brand the text is cleared, so a recycled row does not show the previous
        // article's brand.
        if(marqueArt != null){
            this.marque.setText(marqueArt.getLibelle());
        } else {
            this.marque.setText("");
        }

        /// LIB SPE///
        this.lib.setText(article.getDataAsString("lib"));

        if(article.haveGestionStock()){
            BigDecimal stock = article.getStock();
            // Shows the raw stock with toPlainString (for example -3 gives "-3"), plus the unit
            // abbreviation when the valorisation is shown. Negative values are red.
            entireLignStock.setText(stock.toPlainString() + (article.getValorisation().isShown() ? " " + article.getValorisation().getAbrev() : ""));
            entireLignStock.setTextColor(ContextCompat.getColor(activity, stock.compareTo(BigDecimal.ZERO) < 0 ? R.color.red : R.color.gris));
        } else {
            // For articles without stock management, the composition stock is shown instead. It is
            // also red when negative.
            BigDecimal stockComposition = article.getStockArticleComposition();
            entireLignStock.setText(GetterUtil.getString(stockComposition));
            entireLignStock.setTextColor(ContextCompat.getColor(activity, stockComposition.compareTo(BigDecimal.ZERO) < 0 ? R.color.red : R.color.gris));
        }

        // Called after lib's text is set; it only changes the label view's height, line count and
        // ellipsis.
        initLibArticle(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_ARTICLE_LIBELLE_NUM_LIGN));

        if(article.hasPromo()){
            // With a promo, the HT price is derived from the TTC price and the VAT rate through
            // Maths.getHTOf, not read from getPuHT.
            this.price_ht.setText(Maths.getHTOf(article.getPuTTC(), article.getTVA()).toPlainString());
            this.price_ht.setTextColor(ContextCompat.getColor(activity, R.color.red));

            this.priceBarre.setText(article);
            this.priceBarre.setVisibility(View.VISIBLE);
            this.priceBarre.setTextColor(ContextCompat.getColor(activity, R.color.gris));

            this.price.setText(article, true, true);
            this.price.setTextColor(ContextCompat.getColor(activity, R.color.red));
        } else {
            // Without a promo, the prices come straight from the article and the saved default
            // colours are restored.
            this.price_ht.setText(article.getPuHT().toPlainString());
            this.price_ht.setTextColor(defaultPriceHtColors);
            this.priceBarre.setVisibility(View.GONE);
            this.price.setText(article.getPuTTC().toPlainString());
            this.price.setTextColor(defaultPriceColors);
        }

        // Rewires the clicks for the article just bound.
        this.refreshListener(article, activity);
    }

}
