package fr.zalritia.core.model.MetaFilter;

import fr.zalritia.core.query.ColumnFilter;
import fr.zalritia.core.query.UniqueValuable;

/**
 * The filters offered by the article search.
 */
public class ArticleFilters {

    /** Archived articles (statut_dispo 0), which the search leaves out otherwise. */
    public static final LMBArticleFilter archiveFilter = new LMBArticleFilter(1, "Archives", new ColumnFilter("articles", "statut_dispo", new UniqueValuable(0L)));

    /** Articles whose stock is managed. */
    public static final LMBArticleFilter stockFilter = new LMBArticleFilter(2, "Stock", new ColumnFilter("articles", "gestion_stock", new UniqueValuable(1L)));
}
