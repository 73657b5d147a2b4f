package fr.zalritia.commons.graphics;

/** Receives the refresh requests of a screen part. */
public interface OnDataRefresh {
    void onDataRefresh(LMBRefreshData refreshData);
}
