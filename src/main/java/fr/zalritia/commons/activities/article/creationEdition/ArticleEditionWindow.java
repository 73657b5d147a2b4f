package fr.zalritia.commons.activities.article.creationEdition;

/**
 * The article creation and edition page: whether an article is being created or edited.
 */
public class ArticleEditionWindow {

    public enum ArticleEvent {
        CREATION, EDITION
    }
}
