package fr.zalritia.commons.activities.phone;

import fr.zalritia.core.model.articles.LMBArticle;

/**
 * Told by the phone home screen's message handler that an article was added to the basket.
 */
public interface PhoneAccueilHandlerListener {
    void articleAdded(LMBArticle article);
}
