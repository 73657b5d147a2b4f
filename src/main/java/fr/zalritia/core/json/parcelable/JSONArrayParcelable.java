/*
 * A JSONArray that is written to a Parcel as its JSON text and parsed back from that text by
 * CREATOR.
 */
package fr.zalritia.core.json.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A JSONArray that can travel in an Intent or a Parcel (written as its JSON text).
 */
public class JSONArrayParcelable extends JSONArray implements Parcelable {

    public JSONArrayParcelable() {
        super();
    }

    public JSONArrayParcelable(String json) throws JSONException {
        super(json);
    }

    /**
     * Copies element by element with opt, so a null array gives an empty one. Nested objects and
     * arrays are added by reference, not copied.
     */
    public JSONArrayParcelable(JSONArray array) {
        super();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                put(array.opt(i));
            }
        }
    }

    public JSONArrayParcelable(Collection<?> values) {
        super(values);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toString());
    }

    public static final Creator<JSONArrayParcelable> CREATOR = new Creator<JSONArrayParcelable>() {
        @Override
        public JSONArrayParcelable createFromParcel(Parcel in) {
            try {
                return new JSONArrayParcelable(in.readString());
            } catch (JSONException e) {
                // Text that does not parse as an array gives an empty array instead of an
                // exception.
                return new JSONArrayParcelable();
            }
        }

        @Override
        public JSONArrayParcelable[] newArray(int size) {
            return new JSONArrayParcelable[size];
        }
    };
}
