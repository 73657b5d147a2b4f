package fr.zalritia.core.model.document;

import fr.zalritia.core.model.articles.LMBArticle;

import java.math.BigDecimal;
import java.util.List;

/**
 * An article to add as a component of a menu: its characteristic values, its own options, its
 * preparation order and the quantity already delivered.
 */
public class ArticleCaracsCompositions {
    public final LMBArticle article;
    public final List<DocLineCarac> docLineCaracs;
    public final List<DocLineOptionCompo> compositions;
    public final int ordrePreparation;
    public final BigDecimal qtyLivree;

    public ArticleCaracsCompositions(LMBArticle article, List<DocLineCarac> docLineCaracs, List<DocLineOptionCompo> compositions, int ordrePreparation, BigDecimal qtyLivree) {
        this.article = article;
        this.docLineCaracs = docLineCaracs;
        this.compositions = compositions;
        this.ordrePreparation = ordrePreparation;
        this.qtyLivree = qtyLivree;
    }
}
