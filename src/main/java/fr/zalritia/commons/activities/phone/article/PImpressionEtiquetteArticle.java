/*
 * Opens the label printing of one article on the phone. open passes the article in the intent as a
 * Parcelable extra, and getContentLayout reads it back and builds LayoutImpressionEtiquetteArticle
 * from it. The header is reduced to a back arrow, and finish is given to the layout as its end
 * callback so the screen closes.
 */
package fr.zalritia.commons.activities.phone.article;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.article.LayoutImpressionEtiquetteArticle;
import fr.zalritia.commons.activities.phone.LMBPhoneActivity;
import fr.zalritia.core.model.articles.LMBArticle;

/**
 * Label printing of an article on the phone (LayoutImpressionEtiquetteArticle); the screen
 * closes once printing starts.
 */
public class PImpressionEtiquetteArticle extends LMBPhoneActivity {

    static final String EXTRA_ARTICLE = "article";

    public static void open(Activity activity, LMBArticle article) {
        // Callers must use this method or the same extra key, since getContentLayout reads the
        // article only under EXTRA_ARTICLE.
        activity.startActivity(new Intent(activity, PImpressionEtiquetteArticle.class).putExtra(EXTRA_ARTICLE, article));
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.impression_etiquette);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        hideMenu();
        hideHeaderImgRight();
        hideFooter();
        setHeaderOnBackArrow();
        LMBArticle article = getIntent().getParcelableExtra(EXTRA_ARTICLE);
        // this::finish is the callback the layout calls to close this screen.
        return new LayoutImpressionEtiquetteArticle(this, article, this::finish).getView();
    }
}
