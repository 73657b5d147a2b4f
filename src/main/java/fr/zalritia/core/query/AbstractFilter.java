package fr.zalritia.core.query;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One condition of a search (SearchEngine), written as a piece of WHERE clause.
 */
public abstract class AbstractFilter implements Parcelable {

    public AbstractFilter() {
    }

    protected AbstractFilter(Parcel in) {
    }

    public abstract String generateSqlitePart();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
