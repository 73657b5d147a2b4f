package fr.zalritia.rovercash.tablet.ui.activity.articleEdition;

import fr.zalritia.commons.activities.phone.article.PEditOrCreateArticle;

/**
 * Creation and edition of an article: the shared edition screen, the same on tablet and phone.
 */
public class RCArticleEditionActivity extends PEditOrCreateArticle {
}
