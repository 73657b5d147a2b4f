/*
 * A JSONObject that is written to a Parcel as its JSON text and rebuilt from that text by CREATOR.
 * create builds one from alternating keys and values.
 */
package fr.zalritia.core.json.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject that can travel in an Intent or a Parcel (written as its JSON text).
 */
public class JSONObjectParcelable extends JSONObject implements Parcelable {

    public JSONObjectParcelable() {
        super();
    }

    public JSONObjectParcelable(String json) throws JSONException {
        super(json);
    }

    /**
     * Copies key by key, so a null source gives an empty object. Nested values are shared, not
     * deep-copied.
     */
    public JSONObjectParcelable(JSONObject json) {
        super();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // A value that put rejects is skipped, and the copy goes on with the next key.
                    put(key, json.opt(key));
                } catch (JSONException ignored) {
                }
            }
        }
    }

    public JSONObjectParcelable(Map<?, ?> map) {
        super(map);
    }

    /**
     * An object of the given keys and values, in pairs: create("a", 1, "b", 2).
     */
    public static JSONObjectParcelable create(Object... keysAndValues) {
        JSONObjectParcelable json = new JSONObjectParcelable();
        // Keys sit at even indexes and values at the next index. With an odd count the last key is
        // dropped, e.g. create("a", 1, "b") gives {"a":1}.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            try {
                // Keys are turned into strings. A null value becomes JSONObject.NULL so the key is
                // kept, since put with a plain null removes the key.
                json.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1] == null ? JSONObject.NULL : keysAndValues[i + 1]);
            } catch (JSONException ignored) {
            }
        }
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toString());
    }

    public static final Creator<JSONObjectParcelable> CREATOR = new Creator<JSONObjectParcelable>() {
        @Override
        public JSONObjectParcelable createFromParcel(Parcel in) {
            try {
                return new JSONObjectParcelable(in.readString());
            } catch (JSONException e) {
                // Unparsable text gives an empty object instead of failing the read.
                return new JSONObjectParcelable();
            }
        }

        @Override
        public JSONObjectParcelable[] newArray(int size) {
            return new JSONObjectParcelable[size];
        }
    };
}
