/*
 * RecyclerView adapter that lists articles with their label and TTC price. Each row's voir view
 * reports its article to the OnOpenAssociatedArticle callback given to the constructor.
 */
package fr.zalritia.commons.activities.phone.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import fr.zalritia.commons.R;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.articles.LMBArticle;

import java.util.List;

public class PAssociatedArticlesAdapter extends RecyclerView.Adapter<PAssociatedArticlesAdapter.ViewHolder> {

    private static final String ARTICLE = "article";

    private final Activity activity;

    private final List<LMBArticle> articles;

    private OnOpenAssociatedArticle onOpenAssociatedArticle;

    public PAssociatedArticlesAdapter(Activity activity, List<LMBArticle> articles, OnOpenAssociatedArticle onOpenAssociatedArticle) {
        this.activity = activity;
        this.articles = articles;
        this.onOpenAssociatedArticle = onOpenAssociatedArticle;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {
        View articleView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.p_associated_article, parent, false);
        TextView lib = articleView.findViewById(R.id.p_name_associated_article);
        TextView price = articleView.findViewById(R.id.p_price_ttc_associated_article);
        TextView voir = articleView.findViewById(R.id.view_voir);
        return new ViewHolder(articleView, lib, price, voir);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final LMBArticle a = articles.get(position);
        holder.lib.setText(a.getLibelle());
        holder.pu.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(a.getPuTTC()));
        // The listener is replaced on each bind so it captures the article at the current
        // position. The callback is called without a null check, so it must not be null.
        holder.voir.setOnClickListener(view -> onOpenAssociatedArticle.onAssociatedArticleOpened(a));
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    /**
     * Holds the three row views. The price view is stored as pu.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView lib;
        private final TextView pu;
        private final TextView voir;

        private ViewHolder(View itemView, TextView lib, TextView price, TextView voir) {
            super(itemView);
            this.lib = lib;
            this.pu = price;
            this.voir = voir;
        }
    }

    /**
     * Receives the article whose voir view was tapped.
     */
    public interface OnOpenAssociatedArticle {
        void onAssociatedArticleOpened(LMBArticle article);
    }
}
