/*
 * Records change left by the customer as a Reglement subclass that adds no fields. Its three
 * constructors defer to Reglement, and the creator restores this exact class from a Parcel.
 */
package fr.zalritia.core.model.payment.reglements;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import java.math.BigDecimal;

import fr.zalritia.core.model.payment.ReglementMode;

/**
 * The change the customer leaves (not given back): recorded so the document balances.
 */
public class ReglementNonRendu extends Reglement {

    public ReglementNonRendu(ReglementMode reglementMode, JSONObject jsonObject) {
        super(reglementMode, jsonObject);
    }

    public ReglementNonRendu(ReglementMode reglementMode, BigDecimal amount) {
        // The amount goes to Reglement as given; no check of sign or scale happens here.
        super(reglementMode, amount);
    }

    protected ReglementNonRendu(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Delegates entirely, so the written layout matches the base class read by the Parcel
        // constructor.
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<ReglementNonRendu> CREATOR = new Parcelable.Creator<ReglementNonRendu>() {
        @Override
        public ReglementNonRendu createFromParcel(Parcel in) {
            return new ReglementNonRendu(in);
        }

        @Override
        public ReglementNonRendu[] newArray(int size) {
            return new ReglementNonRendu[size];
        }
    };
}
