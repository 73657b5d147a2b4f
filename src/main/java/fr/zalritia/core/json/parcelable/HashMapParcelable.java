/*
 * Lets a HashMap be put in a Parcel. writeToParcel writes the entry count, then each key followed
 * by its value. The Parcel constructor reads the same count and the pairs back in that order.
 */
package fr.zalritia.core.json.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * A HashMap that can travel in a Parcel; keys and values are written with Parcel.writeValue.
 */
public class HashMapParcelable<K, V> extends HashMap<K, V> implements Parcelable {

    public HashMapParcelable() {
        super();
    }

    public HashMapParcelable(Map<? extends K, ? extends V> map) {
        super(map);
    }

    @SuppressWarnings("unchecked")
    protected HashMapParcelable(Parcel in) {
        int size = in.readInt();
        // Keys and values are read with this class's loader. They must be types that
        // Parcel.writeValue accepts, or writing them throws.
        ClassLoader loader = HashMapParcelable.class.getClassLoader();
        for (int i = 0; i < size; i++) {
            K key = (K) in.readValue(loader);
            V value = (V) in.readValue(loader);
            put(key, value);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count must come first, because the reading constructor loops exactly this many
        // times, reading a key and then a value.
        dest.writeInt(size());
        for (Map.Entry<K, V> entry : entrySet()) {
            dest.writeValue(entry.getKey());
            dest.writeValue(entry.getValue());
        }
    }

    @SuppressWarnings("rawtypes")
    public static final Creator<HashMapParcelable> CREATOR = new Creator<HashMapParcelable>() {
        @Override
        public HashMapParcelable createFromParcel(Parcel in) {
            // The map comes back raw-typed, and the caller chooses the key and value types.
            return new HashMapParcelable(in);
        }

        @Override
        public HashMapParcelable[] newArray(int size) {
            return new HashMapParcelable[size];
        }
    };
}
