/*
 * Keeps a line's quantity detail as an opaque copy of its JSON. While DetailObject's constructor
 * reads the JSON, every key except codec_version is copied into datas. toJson writes the current
 * version and then puts those keys back. For example, {"codec_version":0,"a":2} becomes
 * {"codec_version":1,"a":2}.
 */
package fr.zalritia.core.model.document;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Quantity detail of a line (details_qte) as kept with the line when it is parcelled: the JSON
 * read is written back unchanged, with the current codec version.
 */
public class DetailQteObject extends DetailObject {
    public static final int VERSION = 1;

    private JSONObject datas;

    public DetailQteObject(JSONObject from) {
        super(from);
        // datas is filled by initDatasForVersion while super(from) runs. Because the field has no
        // initializer, that value is not reset afterwards, and this check only guarantees a
        // non-null object.
        if (datas == null) {
            datas = new JSONObject();
        }
    }

    @Override
    protected void initDatasForVersion(JSONObject json, int version) {
        datas = new JSONObject();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // The old version is dropped so that the version written by toJson is the only one.
            if (!CODEC_VERSION.equals(key)) {
                try {
                    datas.put(key, json.get(key));
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    protected int getCurrentVersion() {
        return VERSION;
    }

    /**
     * Returns the live object, so changes made to it appear in the next toJson.
     */
    public JSONObject getDatas() {
        return datas;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        Iterator<String> keys = datas.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                json.put(key, datas.get(key));
            } catch (Exception ignored) {
            }
        }
        return json;
    }
}
