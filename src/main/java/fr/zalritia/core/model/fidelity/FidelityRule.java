package fr.zalritia.core.model.fidelity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;

/**
 * A rule of a loyalty programme (how points are earned or spent), sent with it as JSON.
 */
public abstract class FidelityRule implements Parcelable {

    public FidelityRule() {
    }

    protected FidelityRule(Parcel in) {
    }

    /** Name of the rule in the programme's settings. */
    protected abstract String getRefKey();

    /** The rule as sent with its programme. */
    public abstract JSONArray toJsonArray();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
