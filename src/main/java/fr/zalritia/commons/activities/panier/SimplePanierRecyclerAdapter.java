/*
 * Lists the current document's contents for a RecyclerView as rows of quantity, label and price.
 * updateArticleDisplays rebuilds the whole list from the document held by DocHolder. Identical
 * article lines are merged into one row with summed quantities, unit and line discounts become
 * negative one-unit rows after their article, and document-level discounts come last. The list is
 * built in the constructor and again by updateDatas, which then refreshes every row; binding only
 * reads it.
 */
package fr.zalritia.commons.activities.panier;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import fr.zalritia.commons.R;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.remises.Remise;
import fr.zalritia.core.remises.RemiseInstanceType;

import java.util.Objects;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class SimplePanierRecyclerAdapter extends RecyclerView.Adapter<SimplePanierRecyclerAdapter.PanierItemViewHolder> {

    private final Context context;
    /**
     * Replaced by a new list on each update; empty when there is no current document.
     */
    private List<ArticleDisplay> articleDisplays;

    public SimplePanierRecyclerAdapter(Context context) {
        this.context = context;
        updateArticleDisplays();
    }

    @NonNull
    @Override
    public PanierItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.view_panier_item, parent, false);
        return new PanierItemViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull PanierItemViewHolder holder, int position) {
        ArticleDisplay articleDisplay = articleDisplays.get(position);
        // Trailing zeros are dropped and plain notation kept, e.g. 2.000 shows as "2 x" and 10 as
        // "10 x" rather than 1E+1.
        String qty = String.format("%s x", articleDisplay.qty.stripTrailingZeros().toPlainString());
        holder.qtyTextView.setText(qty);
        holder.libTextView.setText(articleDisplay.articleLib);
        holder.priceTextView.setText(LMBPriceDisplay.getDisplayablePrice(articleDisplay.articlePrice));
    }

    @Override
    public int getItemCount() {
        return articleDisplays.size();
    }

    private void updateArticleDisplays() {
        Log_Dev.afficheur.d(getClass(), "updateArticleDisplays()", "start method");
        articleDisplays = new ArrayList<>();
        LMDocument currentDoc = DocHolder.getInstance().getCurrentDoc();
        if (currentDoc != null) {
            // Iterates over a separate list built from the document's content copy.
            List<LMBDocLineStandard> docLineStandards = new ArrayList<>(currentDoc.getContentListCopy());
            for (LMBDocLineStandard docLineStandard : docLineStandards) {
                LMBArticle article = docLineStandard.getArticle();
                // Rows carry the article key, so equal labels and prices from different articles
                // stay apart; the price is the line's getMontantSansRemises value.
                ArticleDisplay articleDisplay = new ArticleDisplay(
                        article.getLibelle(),
                        docLineStandard.getQuantity(),
                        docLineStandard.getMontantSansRemises(),
                        docLineStandard.getArticle().getKeyValue()
                );
                // Checked before add, since add would insert or merge this row and make every
                // article look listed.
                boolean alreadyListed = contains(articleDisplay);
                add(articleDisplay);
                // Unit discounts are listed for every line, line discounts only for a line whose
                // row was not yet listed. Example: two lines of article 7, each qty 1 at 1.50 with
                // a line discount, give one row 2 x 1.50 followed by the first line's discount row
                // only.
                if (docLineStandard.haveRemiseUnitaire() || (docLineStandard.haveRemiseLigne() && !alreadyListed)) {
                    for (Remise remise : docLineStandard.getRemises(RemiseInstanceType.unitaire, RemiseInstanceType.ligne)) {
                        // Discount rows are appended directly, not through add, so they are never
                        // merged; their articleId stays 0.
                        articleDisplays.add(new ArticleDisplay(
                                remise.getLib(context),
                                BigDecimal.ONE,
                                remise.getMontantTTC().negate()));
                    }
                }
            }

            // Document-wide discounts follow all article rows, each as one negative row.
            List<Remise> remises = currentDoc.getRemises();
            for (Remise remise : remises) {
                articleDisplays.add(new ArticleDisplay(
                        remise.getLib(context),
                        BigDecimal.ONE,
                        remise.getMontantTTC().negate()));
            }
        }
    }

    public void updateDatas() {
        updateArticleDisplays();
        // The full notify matches the wholesale rebuild: positions in the new list are not matched
        // against the old one.
        notifyDataSetChanged();
    }

    /**
     * Equality is ArticleDisplay.equals: same article key, label and numeric price.
     */
    private boolean contains(ArticleDisplay articleDisplay) {
        for (ArticleDisplay display : articleDisplays) {
            if (display.equals(articleDisplay)) return true;
        }
        return false;
    }

    private void add(ArticleDisplay articleDisplay) {
        if (contains(articleDisplay)) {
            // indexOf uses the same equals, so it finds the row that contains matched and the
            // quantities are summed there.
            ArticleDisplay c = articleDisplays.get(articleDisplays.indexOf(articleDisplay));
            c.qty = c.qty.add(articleDisplay.qty);
        } else {
            articleDisplays.add(articleDisplay);
        }
    }

    private ArticleDisplay get(long id) {
        for (ArticleDisplay articleDisplay : articleDisplays) {
            if (articleDisplay.articleId == id) return articleDisplay;
        }
        return null;
    }

    static class PanierItemViewHolder extends RecyclerView.ViewHolder {
        TextView qtyTextView;
        TextView libTextView;
        TextView priceTextView;

        PanierItemViewHolder(@NonNull View itemView) {
            super(itemView);
            qtyTextView = itemView.findViewById(R.id.view_panier_item_qty);
            libTextView = itemView.findViewById(R.id.view_panier_item_lib);
            priceTextView = itemView.findViewById(R.id.view_panier_item_price);
        }
    }

    /**
     * One displayed row; qty is mutable so merged lines can add to it.
     */
    private static class ArticleDisplay {
        String articleLib;
        BigDecimal qty;
        BigDecimal articlePrice;
        long articleId;

        ArticleDisplay(String articleLib, BigDecimal qty, BigDecimal articlePrice, long id) {
            this.articleLib = articleLib;
            this.qty = qty;
            this.articlePrice = articlePrice;
            this.articleId = id;
        }

        /**
         * Used for discount rows; articleId keeps its default of 0.
         */
        ArticleDisplay(String articleLib, BigDecimal qty, BigDecimal articlePrice) {
            this.articleLib = articleLib;
            this.qty = qty;
            this.articlePrice = articlePrice;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ArticleDisplay that = (ArticleDisplay) o;

            // Prices are compared with compareTo, so 1.5 and 1.50 count as equal.
            return articleId == that.articleId && articleLib.equals(that.articleLib) && articlePrice.compareTo(that.articlePrice) == 0;
        }

        @Override
        public int hashCode() {
            return Objects.hash(articleLib, articlePrice, articleId);
        }
    }
}
