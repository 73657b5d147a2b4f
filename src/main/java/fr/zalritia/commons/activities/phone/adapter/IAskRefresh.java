package fr.zalritia.commons.activities.phone.adapter;

/**
 * What the phone basket list asks of its screen when a line changes.
 */
public interface IAskRefresh {
    void askRefreshAll();

    void onAmountChanged();
}
