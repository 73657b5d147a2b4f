package fr.zalritia.core.model.articlesEffets.typesEffets;

import android.content.Context;

/**
 * Error of an article effect, found when it is checked or triggered.
 */
public class ArticleEffetException extends Exception {

    public ArticleEffetException(String message) {
        super(message);
    }

    public String getMessage(Context context) {
        return getMessage();
    }
}
