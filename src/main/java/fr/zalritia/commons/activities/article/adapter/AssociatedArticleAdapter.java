/*
 * Fills a plain LinearLayout rather than backing an Android list: notifyDataSetChanged rebuilds
 * the container's children by hand, one TextView per article in list order. Each row passes its
 * own article to the listener when tapped. The list is kept as the given reference, so changes the
 * caller makes to it show on the next notifyDataSetChanged call.
 */
package fr.zalritia.commons.activities.article.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.model.articles.LMBArticle;

import java.util.List;

/**
 * The articles associated with an article on its card, one row each in the given container; a
 * tap opens the article.
 */
public class AssociatedArticleAdapter {

    public interface OnClickArticleListener {
        void onClickArticle(LMBArticle article);
    }

    private final LinearLayout container;
    private final List<LMBArticle> articles;
    private final OnClickArticleListener listener;

    public AssociatedArticleAdapter(LinearLayout container, List<LMBArticle> articles, OnClickArticleListener listener) {
        this.container = container;
        this.articles = articles;
        this.listener = listener;
    }

    public void notifyDataSetChanged() {
        // Old rows are removed first so that repeated calls do not stack duplicate rows.
        container.removeAllViews();
        for (final LMBArticle article : articles) {
            TextView row = new TextView(container.getContext());
            row.setText(article.getLibelle());
            row.setPadding(8, 16, 8, 16);
            row.setOnClickListener(v -> listener.onClickArticle(article));
            container.addView(row);
        }
        // An empty list hides the whole container instead of leaving an empty area.
        container.setVisibility(articles.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
