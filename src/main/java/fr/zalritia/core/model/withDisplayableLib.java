package fr.zalritia.core.model;

import android.content.Context;

/**
 * Value shown by its label (document statuses).
 */
public interface withDisplayableLib {
    int getIdentifiant();

    String getDisplayableLib(Context context);
}
