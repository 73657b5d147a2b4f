package fr.zalritia.commons.activities.article.creationEdition;

import android.app.Activity;
import android.view.View;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.view.blocViewContent.FillFieldBloc;
import fr.zalritia.core.model.articles.LMBArticle;

/**
 * A bloc of the article creation or edition page: its lines (initArticleEditionLines) are built
 * for the article when the bloc is shown. With isForcedEtatFull every line is shown, even those a
 * creation would hide.
 */
public abstract class ArticleEditionBloc<ARTICLE extends LMBArticle> extends FillFieldBloc {

    protected final ARTICLE article;
    protected final ArticleEditionWindow.ArticleEvent event;
    protected final boolean isForcedEtatFull;
    protected Activity activity;

    public ArticleEditionBloc(ARTICLE article, ArticleEditionWindow.ArticleEvent event, boolean isForcedEtatFull) {
        super("");
        this.article = article;
        this.event = event;
        this.isForcedEtatFull = isForcedEtatFull;
    }

    protected abstract void initArticleEditionLines();

    @Override
    public View initBloc(Activity activity, int indentation) {
        this.activity = activity;
        setFieldFillLines(new java.util.ArrayList<>());
        initArticleEditionLines();
        return super.initBloc(activity, indentation);
    }

    @Override
    protected int getBlocViewResId() {
        return R.layout.field_fill_bloc_layout;
    }

    @Override
    public int getTitleResId() {
        return R.id.field_fill_bloc_title;
    }

    @Override
    public int getContainerResId() {
        return R.id.field_fill_bloc_container;
    }
}
