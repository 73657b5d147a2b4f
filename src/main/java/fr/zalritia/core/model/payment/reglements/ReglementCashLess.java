/*
 * Represents a cashless card payment as a ReglementCard subclass with no extra fields. It is built
 * from a mode and its JSON or from a Parcel, and the creator keeps the concrete type across
 * parcelling.
 */
package fr.zalritia.core.model.payment.reglements;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import fr.zalritia.core.model.payment.ReglementMode;

/**
 * A payment with a cashless card (event wallet card) through its reader, or the loading of such a card.
 */
public class ReglementCashLess extends ReglementCard {

    /**
     * This class has no amount constructor, unlike the Reglement subclasses beside it, so
     * instances come only from JSON or a Parcel.
     */
    public ReglementCashLess(ReglementMode reglementMode, JSONObject jsonObject) {
        super(reglementMode, jsonObject);
    }

    protected ReglementCashLess(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<ReglementCashLess> CREATOR = new Parcelable.Creator<ReglementCashLess>() {
        @Override
        public ReglementCashLess createFromParcel(Parcel in) {
            return new ReglementCashLess(in);
        }

        @Override
        public ReglementCashLess[] newArray(int size) {
            return new ReglementCashLess[size];
        }
    };
}
