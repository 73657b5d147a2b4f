/*
 * Binds one catalogue article into a RecyclerView cell. Subclasses assign the public view fields
 * from their own layout, then call these helpers to fill the photo, label, price, star rating and
 * stock. The helpers read display settings from MappingManager and licence state from
 * RoverCashLicense on every call, so each bind follows the current configuration. Only
 * txtValorisation is null-checked; every other field a helper touches must have been assigned by
 * the subclass calling it. Views that a previous article may have changed are reset before being
 * set, because the holder is reused for other articles.
 */
package fr.zalritia.rovercash.tablet.ui.activity.catalogue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.activities.catalogue.CatalogueAffichageParams;
import fr.zalritia.commons.graphics.componants.PriceTextView;
import fr.zalritia.commons.ui.adapter.ArticlePagingListAdapter;
import fr.zalritia.commons.utils.RCPicasso;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBNumberDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBArticlePhoto;
import fr.zalritia.core.model.articles.LMBArticlesValorisations;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.ViewUtils;
import fr.zalritia.rovercash.R;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractArticleHolder extends RecyclerView.ViewHolder {

    public ImageView photo;
    public TextView ref;
    public View categColor;
    public TextView lib;
    public TextView entireLignStock;
    public TextView halfLignStock;
    public View layoutRefStock;
    public PriceTextView priceBarre;
    public PriceTextView price;
    public TextView txtValorisation;
    public View cart;

    public View imageContainer;
    public View promoIcon;
    public View starLayout;

    /**
     * Key of the bound article; it is set by the subclass bind from article.getKeyValue().
     */
    public long idArticle;

    /**
     * Read once when the class loads, so a later change to the setting is not seen. It is the
     * reference length below which setRefStock keeps the reference and stock on half lines.
     */
    static int catgSize = CatalogueAffichageParams.getSizeRef();
    public TextView index;

    public AbstractArticleHolder(View itemView) {
        super(itemView);
    }

    public void initArticlePhotoPreview(Context context, LMBArticle article) {
        // Clears the recycled cell's previous image before the new one is loaded.
        photo.setImageResource(0);
        // In this mode the photo is built from the article's "fichier" field instead of calling
        // getPhoto().
        if (ArticlePagingListAdapter.BETTER_PERFS) {
            if(!article.getDataAsString("fichier").isEmpty()){
                LMBArticlePhoto photo = new LMBArticlePhoto();
                photo.setData("fichier", article.getDataAsString("fichier"));
                // Padding and border are reset here because this cell may have shown the
                // placeholder for an earlier article.
                this.photo.setPadding(0,0,0,0);
                imageContainer.setBackground(null);
                RCPicasso.get().display(photo, this.photo);
            } else {
                RCPicasso.get().display(R.drawable.photo_camera_grey_258, this.photo);
                // The placeholder icon is inset by 15 px and framed with a grey border; a real
                // photo fills the container with no background.
                this.photo.setPadding(15,15,15,15);
                imageContainer.setBackground(ContextCompat.getDrawable(context, R.drawable.dr_border_grey_solid_white));
            }
        } else {
            LMBArticlePhoto photo = article.getPhoto();
            if (photo != null) {
                this.photo.setPadding(0,0,0,0);
                imageContainer.setBackground(null);
                RCPicasso.get().display(photo, this.photo);
            } else {
                RCPicasso.get().display(R.drawable.photo_camera_grey_258, this.photo);
                this.photo.setPadding(15,15,15,15);
                imageContainer.setBackground(ContextCompat.getDrawable(context, R.drawable.dr_border_grey_solid_white));
            }
        }
        this.photo.setDrawingCacheEnabled(true);
    }


    public void initLibArticle(int nbLines) {
        // Fixes the height to line height times nbLines, so cells line up even when a label is
        // shorter. For example, a 40 px line and 2 lines give 80 px.
        lib.setHeight(lib.getLineHeight() * nbLines);
        lib.setMaxLines(nbLines);
        // Only this exact setting value, compared case-insensitively, gives middle ellipsis; any
        // other value truncates at the end.
        if (StringUtils.equalsIgnoreCase(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_ARTICLE_LIBELLE_TRUNCATE), "rovercash_article_libelle_truncate_middle")) {
            lib.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        } else {
            lib.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    public void setPrice(LMBArticle article, Activity activity) {
        // Resets the promo look first, since a recycled cell may still show the struck-through
        // price, red colour and promo icon.
        this.priceBarre.setVisibility(View.GONE);
        this.price.setPriceArticle(article);
        this.price.setTextColor(ContextCompat.getColor(activity, R.color.gris_anthracite));
        this.promoIcon.setVisibility(View.GONE);
        // Appends the unit abbreviation after a slash, so an abbreviation "kg" gives "/kg";
        // otherwise the text is cleared so a recycled cell drops the old unit.
        if (this.txtValorisation != null && article.getValorisation().isShown()) {
            this.txtValorisation.setText("/" + article.getValorisation().getAbrev());
        } else if (this.txtValorisation != null) {
            this.txtValorisation.setText("");
        }
        if (article.getPromo() != null) {
            this.priceBarre.setVisibility(View.VISIBLE);
            this.priceBarre.setText(LMBPriceDisplay.getDisplayablePrice(article.getNativePuProm()), TextView.BufferType.NORMAL);
            this.priceBarre.setTextColor(ContextCompat.getColor(activity, R.color.gris));
            this.price.setTextColor(ContextCompat.getColor(activity, R.color.red));
            // Copies the paint flags of price, not priceBarre, and adds strike-through. The flag
            // is not removed later, but priceBarre is hidden whenever there is no promo.
            this.priceBarre.setPaintFlags(this.price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            this.promoIcon.setVisibility(View.VISIBLE);
        }
    }

    public void setStarLayout(LMBArticle article, Context context) {
        // Stars show only when the setting is on and the licence is not découverte; in every other
        // case the layout is hidden.
        if (MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_ARTICLE_DISPLAY_STAR_ACTIVE) && !RoverCashLicense.getInstance().isDecouverte()) {
            int note = 0;
            if (RoverCashLicense.getInstance().isRoverCashPro()) {
                // Pro licences average the notes stored in avis_articles for this article. The int
                // cast truncates, so an average of 4.7 gives 4 stars.
                note = (int) QueryExecutor.getAvg("note", " FROM avis_articles WHERE id_article=" + article.getKeyValue());
            } else {
                note = article.getNoteArticle();
            }
            // Clamps the note to 0..5 because it is appended to the layout resource name, and only
            // those suffixes are asked for.
            if (note < 0) {
                note = 0;
            }
            if (note > 5) {
                note = 5;
            }
            starLayout.setVisibility(View.VISIBLE);
            CommonsCore.inflateLayoutByStringResource(context, RCCommons.LAYOUT_RESOURCES.STARS_COLORED.name + note, (ViewGroup) starLayout);
        } else {
            starLayout.setVisibility(View.GONE);
        }
    }

    public void setStock(LMBArticle article, Context context) {
        // References count as hidden only when the reference mode is exactly the "none" value.
        boolean hideRef = StringUtils.equals(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_AFFICHAGE_REFERENCE_MODE), "rovercash_affichage_reference_none");
        //Stock désactivé
        if (!RoverCashVariableInstance.ROVERCASH_ARTICLE_DISPLAY_STOCK_ACTIVE.get()) {
            // With stock off, the ref/stock row stays visible only to show the reference. It is
            // hidden when references are hidden too.
            ViewUtils.setViewsVisibleOnCondition(hideRef, View.GONE, View.VISIBLE, this.layoutRefStock /*cette view contient le stock*/);
            this.entireLignStock.setVisibility(View.GONE);
            this.halfLignStock.setText("");
            return;
        }

        //Stock activé
        if (article.haveGestionStock()) {
            //Si on affiche les réf et qu'il y a une réf à afficher, on check la taille max pr décider si le stock s'affiche sur une ligne, ou sur la moitié
            if (!hideRef && !ref.getText().toString().isEmpty()) {
                //On a une réf et on affiche les réf
                setRefStock(context, article);
            } else {
                //Pas de réf, mais on affiche quand même le stock
                entireLignStock.setVisibility(View.INVISIBLE);
                halfLignStock.setVisibility(View.VISIBLE);
                setStockColor(context, halfLignStock, article);
            }
        } else {
            // Articles without stock management but with components show the composition stock in
            // grey, whatever its sign.
            if (article.haveListeComposant()) {
                entireLignStock.setVisibility(View.INVISIBLE);
                halfLignStock.setVisibility(View.VISIBLE);
                halfLignStock.setTextColor(ContextCompat.getColor(context, R.color.gris));
                halfLignStock.setText(context.getResources().getString(R.string.stock) + " : " + GetterUtil.getString(article.getStockArticleComposition()));
            } else {
                //on nettoie le stock (pas de stock à montrer)
                this.halfLignStock.setText("");
                this.entireLignStock.setText("");
            }
        }
    }

    public void setRefStock(Context context, LMBArticle article) {
        //On a une réf à afficher, on check la longueur max.
        //Si la réf est petite, on a la réf seule qui s'affiche sur une demi ligne, et le stock juste en dessous
        if (ref.getText().toString().length() < catgSize) {
            // Wraps the raw reference in the reference_and_separtion string. Calling this twice
            // without resetting ref would wrap it twice.
            ref.setText(context.getResources().getString(R.string.reference_and_separtion, ref.getText()));
            entireLignStock.setVisibility(View.INVISIBLE);
            this.halfLignStock.setVisibility(View.VISIBLE);
            setStockColor(context, halfLignStock, article);
        }
        //Si la réf est trop longue, on l'affiche seule sur une ligne entière
        else {
            entireLignStock.setVisibility(View.VISIBLE);
            this.halfLignStock.setVisibility(View.GONE);
            setStockColor(context, entireLignStock, article);
        }
    }

    public void setStockColor(Context context, TextView txtStock, LMBArticle article) {
        BigDecimal stock = article.getStock();
        LMBArticlesValorisations valorisation = article.getValorisation();
        // Builds "<stock label> : <number>", with the article's own number of decimals and the
        // unit abbreviation appended when the valorisation is shown.
        txtStock.setText(CommonsCore.getResourceString(context, R.string.stock) + " : " + LMBNumberDisplay.getDisplayableNumber(stock, article.getQteNbDecimales()) + (valorisation.isShown() ? " " + valorisation.getAbrev() : "") );
        // Negative stock is shown in red; zero or positive stock is grey. For example, -2 gives
        // red and 0 gives grey.
        txtStock.setTextColor(ContextCompat.getColor(context, stock.compareTo(BigDecimal.ZERO) < 0 ? R.color.red : R.color.gris));
    }
}
