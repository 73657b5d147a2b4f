/*
 * Shows a list of articles in a RecyclerView, one row each, with the name, an optional photo, the
 * current price, a struck-through pre-promo price and an optional stock count. The adapter reads
 * two display settings once at construction and hands them to every holder it creates. setArticles
 * replaces the add source and the list, then refreshes every row. Each bind turns the row object
 * into an LMBArticle, fills the views and installs listeners. Tapping the photo or the line opens
 * the article sheet; tapping the price or the bag adds the article to the current document, asking
 * for a seller permission first when stock is exhausted.
 */
package fr.zalritia.commons.activities.phone.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import fr.zalritia.commons.PermissionsManager;
import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.article.FicheArticle;
import fr.zalritia.commons.activities.panier.Panier;
import fr.zalritia.commons.graphics.typeface.TypefaceTextView;
import fr.zalritia.commons.ui.ArticleTarifPromoLoader;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.commons.utils.RCPicasso;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.LMBNumberDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBPermission;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.articles.ArticleExterne;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBArticlePhoto;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class RecyclerArticleAdapter extends RecyclerView.Adapter<RecyclerArticleAdapter.ArticleHolder> {
    private List<HashMap<String, Object>> listArticleModel;
    private Activity activity;
    private LMDocument.SourceAddArticle source;
    private boolean photoMode;
    private boolean stockMode;

    public RecyclerArticleAdapter(Activity activity) {
        this.activity = activity;
        // True only when the image-size variable equals this exact string; any other value,
        // including null, leaves photo mode off. Both flags are read once here, so a later
        // settings change is not seen until a new adapter is built.
        photoMode = "rovercash_article_image_size_small".equals(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_ARTICLE_IMAGE_SIZE));
        stockMode = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_ARTICLE_DISPLAY_STOCK_ACTIVE);
    }

    /**
     * The list is stored as given, not copied, and the source is passed to every add-to-cart made
     * from these rows; notifyDataSetChanged rebinds every visible row.
     */
    public void setArticles(LMDocument.SourceAddArticle source, List<HashMap<String, Object>> list) {
        this.source = source;
        this.listArticleModel = list;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ArticleHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is ignored.
        return new ArticleHolder(activity, photoMode, stockMode, LayoutInflater.from(activity).inflate(R.layout.p_ticket_line_categ, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ArticleHolder holder, int position) {
        // Skips positions past the end of the list, which can happen if the list shrank without a
        // matching notification.
        if (position < listArticleModel.size() && holder != null) {
            holder.onBindViewHolder(source, listArticleModel.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // Before setArticles is called the list is null, which gives zero rows, so
        // onBindViewHolder is never reached with a null list.
        return listArticleModel != null ? listArticleModel.size() : 0;
    }

    /**
     * Holds the view lookups for one inflated row, done once so that recycled rows only need
     * rebinding.
     */
    public static class ArticleHolder extends RecyclerView.ViewHolder{
        private final View ticketLine;
        private final Activity activity;
        private final TextView libTextView;
        private final TextView txtMontant;
        private final TextView txtMontantBarre;
        private final TypefaceTextView qte;
        private final View soldeView;
        private final boolean photoMode;
        private final boolean stockMode;
        private final ImageView photoArticle;
        private final View layoutTotal;
        private final View shoppingBagView;
        public ArticleHolder(Activity activity, boolean photomode, boolean stockMode, @NonNull View itemView) {
            super(itemView);
            this.activity = activity;
            this.photoMode = photomode;
            this.stockMode = stockMode;
            shoppingBagView = itemView.findViewById(R.id.ticket_shopping_bag);
            libTextView = itemView.findViewById(R.id.libelle);
            photoArticle = itemView.findViewById(R.id.p_article_line_photo);
            soldeView = itemView.findViewById(R.id.p_article_solde);
            qte = itemView.findViewById(R.id.qte);
            layoutTotal = itemView.findViewById(R.id.layout_tot);
            txtMontant = itemView.findViewById(R.id.tot);

            txtMontantBarre = itemView.findViewById(R.id.tot_barre);
            // The strike-through is set once here because the holder is reused; OR-ing keeps the
            // paint flags already present.
            txtMontantBarre.setPaintFlags(txtMontantBarre.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            ticketLine = itemView.findViewById(R.id.p_ticket_line_info_articles);
        }

        /**
         * Holders are recycled, so each branch below sets visibility and listeners explicitly to
         * avoid showing state left over from the previous article.
         */
        public void onBindViewHolder(final LMDocument.SourceAddArticle source, Object object) {
            final LMBArticle article = getArticle(object);
            shoppingBagView.setVisibility(View.VISIBLE);
            libTextView.setText(article.getDataAsString("lib"));
            if(photoMode){
                photoArticle.setVisibility(View.VISIBLE);
                LMBArticlePhoto photo = article.getPhoto();
                if (photo != null) {
                    RCPicasso.get().display(photo,photoArticle);
                    photoArticle.setPadding(5,5,5,5);
                } else {
                    // When there is no photo, an article whose key value is -1 gets its own
                    // drawable instead of the generic grey placeholder.
                    if (article.getKeyValue() == -1) {
                        photoArticle.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.encaissement_rapide));
                    }else {
                        photoArticle.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.no_picture_grey));
                    }
                }
                photoArticle.setOnClickListener(new PerformedClickListener(Log_User.Element.ARTICLE_PHOTO) {
                    @Override
                    public void performClick(View v) {
                        FicheArticle.open(activity, article);

                    }
                });
            }else{
                photoArticle.setVisibility(View.GONE);
            }

            boolean hasPromo = article.hasPromo();
            soldeView.setVisibility(View.GONE);
            // The struck price is always filled but only shown when the article has a promo.
            txtMontantBarre.setVisibility(hasPromo ? View.VISIBLE : View.GONE);

            // Formats the pre-promo price with the article's own number of decimals and wraps it
            // with the between_parenthesis string.
            txtMontantBarre.setText(CommonsCore.getResourceString(activity, R.string.between_parenthesis, LMBNumberDisplay.getDisplayableNumber(article.getPriceWithoutPromo(), article.getPriceNbDecimales())));
            // The main price uses the current price with the same decimals plus the currency.
            txtMontant.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(LMBNumberDisplay.getDisplayableNumber(article.getCurrentPrice(), article.getPriceNbDecimales())));
            txtMontant.setOnClickListener(new PerformedClickListener(Log_User.Element.ARTICLE_PRIX) {
                @Override
                public void performClick(View v) {
                    onClickAddToCart(source, article);
                }
            });

            layoutTotal.invalidate();

            // Stock is shown only when the article manages stock and the stock setting is on.
            // Otherwise the view is made INVISIBLE rather than GONE, so it keeps its space and the
            // row layout does not shift.
            if(article.haveGestionStock() && stockMode){
                BigDecimal nStock = article.getStock();
                final Resources res = activity.getResources();
                // toPlainString avoids exponent notation, so a stock of 1E+1 prints as "10".
                String stock = res.getString(R.string.p_line_nb_stock_format, GetterUtil.getString(nStock.toPlainString()));
                qte.setText(stock);
                qte.setVisibility(View.VISIBLE);
            } else {
                qte.setVisibility(View.INVISIBLE);
            }


            ticketLine.setOnClickListener(new PerformedClickListener(Log_User.Element.ARTICLE_LINE) {
                @Override
                public void performClick(View v) {
                    FicheArticle.open(activity, article);
                }
            });

            shoppingBagView.setOnClickListener(new PerformedClickListener(Log_User.Element.ARTICLE_BAG) {
                @Override
                public void performClick(View v) {
                    onClickAddToCart(source, article);
                }
            });
        }

        /**
         * An ArticleExterne is used as is, and a HashMap is built into an article through
         * ArticleTarifPromoLoader. Any other type, or null, gives null.
         */
        private LMBArticle getArticle(Object obj){
            LMBArticle article = null;
            if(obj != null){
                if(obj instanceof ArticleExterne){
                    article = (ArticleExterne) obj;
                }else if(obj instanceof HashMap){
                    article = ArticleTarifPromoLoader.loadArticle((HashMap<String,Object>) obj);
                }
            }
            return article;
        }

        /**
         * The sale is held back only when all three hold: stock is managed, the whole part of the
         * stock is zero or less, and the current seller lacks the force-sale right. For example, a
         * stock of 0.5 has intValue 0 and is treated as out of stock.
         */
        private void onClickAddToCart(final LMDocument.SourceAddArticle source, final LMBArticle article){
            if (article.haveGestionStock() && article.getStock().intValue() <= 0
                    && !VendeurHolder.getInstance().getCurrent().canForceVenteWhenNoStock()) {
                // Asks a seller for the no-stock force-sale permission, showing the
                // article-unavailable message.
                PermissionsManager.getInstance().askVendeurPermissions(activity,
                        new ArrayList<>(Arrays.asList(LMBPermission.Permission.perm_nostock_forcer_vente.get())),
                        activity.getResources().getString(R.string.article_non_dispo_stock),
                        new PermissionsManager.OnPermissionAccepted() {
                            @Override
                            public void accepted(boolean accept, LMBVendeur vendeur) {
                                if (accept) {
                                    // The article is added only if the request is accepted. The
                                    // current document is fetched at acceptance time, not at the
                                    // moment of the click.
                                    Panier.addArticleToCart(activity, DocHolder.getInstance().getNonNullCurrentDoc(), source, article, 0);
                                }
                            }
                        });
            } else {
                // Same call as the accepted path, made directly when no permission is required.
                Panier.addArticleToCart(activity, DocHolder.getInstance().getNonNullCurrentDoc(), source, article, 0);
            }
        }
    }
}
