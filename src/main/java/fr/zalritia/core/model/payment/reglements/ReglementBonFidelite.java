/*
 * Represents a payment made with a loyalty voucher as a Reglement subclass that adds no state.
 * Each constructor passes straight to Reglement. The creator rebuilds this exact class, so the
 * subtype survives being passed through a Parcel.
 */
package fr.zalritia.core.model.payment.reglements;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import java.math.BigDecimal;

import fr.zalritia.core.model.payment.ReglementMode;

/**
 * A payment with a loyalty voucher (bon de fidélité) given by the loyalty programme.
 */
public class ReglementBonFidelite extends Reglement {

    public ReglementBonFidelite(ReglementMode reglementMode, JSONObject jsonObject) {
        super(reglementMode, jsonObject);
    }

    public ReglementBonFidelite(ReglementMode reglementMode, BigDecimal amount) {
        super(reglementMode, amount);
    }

    protected ReglementBonFidelite(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the base fields are written, matching the Parcel constructor that reads them back
        // through super.
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<ReglementBonFidelite> CREATOR = new Parcelable.Creator<ReglementBonFidelite>() {
        @Override
        public ReglementBonFidelite createFromParcel(Parcel in) {
            return new ReglementBonFidelite(in);
        }

        @Override
        public ReglementBonFidelite[] newArray(int size) {
            return new ReglementBonFidelite[size];
        }
    };
}
