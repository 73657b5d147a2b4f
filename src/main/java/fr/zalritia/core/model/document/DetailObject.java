package fr.zalritia.core.model.document;

import fr.zalritia.core.utils.GetterUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail kept as JSON in a column (discounts, payments, loyalty, till contents), written with its
 * version ("codec_version") so that older JSON is still read by the right layout.
 */
public abstract class DetailObject {

    public static final String CODEC_VERSION = "codec_version";

    public DetailObject() {
    }

    /**
     * Reads the JSON with the layout of its version (0 when it has none).
     */
    public DetailObject(JSONObject from) {
        JSONObject json = from != null ? from : new JSONObject();
        initDatasForVersion(json, GetterUtil.getInt(json, CODEC_VERSION, 0));
    }

    /** Reads the fields from JSON of the given version. */
    protected void initDatasForVersion(JSONObject datas, int version) {
    }

    /** Version written by toJson. */
    protected abstract int getCurrentVersion();

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(CODEC_VERSION, getCurrentVersion());
        } catch (JSONException ignored) {
        }
        return json;
    }
}
