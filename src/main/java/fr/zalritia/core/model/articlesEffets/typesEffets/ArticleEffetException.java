package fr.zalritia.core.model.articlesEffets.typesEffets;

import android.content.Context;

/**
 * Why an article effect (e.g. loading a card) cannot be checked or triggered: a message, or a
 * string resource resolved when shown.
 */
public class ArticleEffetException extends Exception {
    private final int messageId;

    public ArticleEffetException(String message) {
        super(message);
        this.messageId = 0;
    }

    public ArticleEffetException(int messageId) {
        super();
        this.messageId = messageId;
    }

    public String getMessage(Context context) {
        if (messageId != 0 && context != null) {
            return context.getString(messageId);
        }
        String message = getMessage();
        return message == null ? "" : message;
    }
}
