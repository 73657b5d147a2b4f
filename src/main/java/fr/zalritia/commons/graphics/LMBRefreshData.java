package fr.zalritia.commons.graphics;

/**
 * What a screen part asks its owner (or another part) to refresh: a code and an optional object.
 */
public class LMBRefreshData {
    public int code;
    public Object obj;

    /** A plain refresh: code -1, no object (as {@code OnDataRefresh.onDataRefresh()}). */
    public LMBRefreshData() {
        this(-1);
    }

    public LMBRefreshData(int code) {
        this(code, null);
    }

    public LMBRefreshData(int code, Object obj) {
        this.code = code;
        this.obj = obj;
    }

    /** One refresh per code, in the order given. */
    public static LMBRefreshData[] multiCodes(int... codes) {
        LMBRefreshData[] datas = new LMBRefreshData[codes.length];
        for (int i = 0; i < codes.length; i++) {
            datas[i] = new LMBRefreshData(codes[i]);
        }
        return datas;
    }
}
