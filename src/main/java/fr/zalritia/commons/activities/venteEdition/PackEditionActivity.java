package fr.zalritia.commons.activities.venteEdition;

import android.app.Activity;

import fr.zalritia.commons.R;
import fr.zalritia.commons.objects.VenteMenuEditionActivity;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.document.LMBDocLineStandard;

/**
 * Composition of a pack (menu) article: the choice of its components, for a new line of the
 * basket or to edit a menu line already in it.
 */
public class PackEditionActivity extends VenteMenuEditionActivity {

    public static void start(Activity activity, LMBArticle article) {
        start(PackEditionActivity.class, activity, article, false);
    }

    public static void start(Activity activity, LMBDocLineStandard menuLine) {
        start(PackEditionActivity.class, activity, menuLine.getArticle(), true);
    }

    @Override
    protected int getArticleLineEditionLayout() {
        return R.layout.pack_edition_article_line;
    }
}
