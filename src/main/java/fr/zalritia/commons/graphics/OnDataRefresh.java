package fr.zalritia.commons.graphics;

/** Receives the refresh requests of a screen part. */
public interface OnDataRefresh {
    void onDataRefresh(LMBRefreshData refreshData);

    /** A refresh with a code only. */
    default void onDataRefresh(int code) {
        onDataRefresh(new LMBRefreshData(code));
    }

    /** A refresh with a code and its object. */
    default void onDataRefresh(int code, Object obj) {
        onDataRefresh(new LMBRefreshData(code, obj));
    }

    /** A plain refresh (code -1). */
    default void onDataRefresh() {
        onDataRefresh(new LMBRefreshData(-1));
    }
}
