package fr.zalritia.core.model.document;

import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.liaisons.ArticleLinkedObject;

import java.math.BigDecimal;

/**
 * Outcome of adding an article to a document, reported to the screen that asked: added, updated,
 * or why it was not. Each answer does nothing (or lets the addition go on) unless overridden.
 */
public abstract class OnResultAddDocLine {

    private final String name;

    public OnResultAddDocLine(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void ADDED(LMBDocLineWithCarac newLine) {
        Log_Dev.vente.d(OnResultAddDocLine.class, "ADDED", name);
    }

    public void UPDATED(LMBDocLineWithCarac line) {
        Log_Dev.vente.d(OnResultAddDocLine.class, "UPDATED", name);
    }

    /** The articles linked to the added one were handled. */
    public void DONE_MANAGE_ASSOCIATED_ARTICLES(ArticleLinkedObject linkedArticle, BigDecimal associatedQty, LMBDocLineWithCarac docLine) {
    }

    /** The line needs its characteristics filled; true when the screen adds it itself. */
    public boolean NOT_ADDED_PERSONNALISATION(LMBDocLineWithCarac line) {
        return false;
    }

    /** The article must be edited before being added; true when the screen handles it. */
    public boolean NOT_ADDED_MUST_BE_EDITED(LMBArticle article) {
        return false;
    }

    /** The article is a menu; true lets the addition go on. */
    public boolean NOT_ADDED_IS_MENU(LMBDocLineWithCarac line) {
        return true;
    }

    /** The article has options or components; true lets the addition go on. */
    public boolean ADDED_HAS_OPTIONS(LMBDocLineWithCarac line) {
        return true;
    }

    public void ASK_SERIAL(LMBDocLineWithCarac line) {
    }

    public void NOT_ADDED_CONFLICT() {
    }

    public void NOT_ADDED_PARENT_ARTICLE() {
    }

    public void NOT_ADDED_QTE_NOT_UPDATABLE() {
    }

    /** True adds the line even when a same line is already in the document. */
    public boolean forceAdd() {
        return false;
    }
}
