/*
 * Records the part of a refund the customer does not take back, as a Reglement subclass with no
 * state of its own. It is built from a mode and JSON, from a mode and an amount, or from a Parcel,
 * and relies on Reglement for every field. The creator makes unparcelling return this type.
 */
package fr.zalritia.core.model.payment.reglements;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import java.math.BigDecimal;

import fr.zalritia.core.model.payment.ReglementMode;

/**
 * The part of a refund the customer gives up (not paid back): recorded so the document balances.
 */
public class ReglementNonRemboursement extends Reglement {

    public ReglementNonRemboursement(ReglementMode reglementMode, JSONObject jsonObject) {
        super(reglementMode, jsonObject);
    }

    public ReglementNonRemboursement(ReglementMode reglementMode, BigDecimal amount) {
        super(reglementMode, amount);
    }

    protected ReglementNonRemboursement(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nothing beyond the base class is written, so the order read by the Parcel constructor
        // stays that of Reglement.
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<ReglementNonRemboursement> CREATOR = new Parcelable.Creator<ReglementNonRemboursement>() {
        @Override
        public ReglementNonRemboursement createFromParcel(Parcel in) {
            return new ReglementNonRemboursement(in);
        }

        @Override
        public ReglementNonRemboursement[] newArray(int size) {
            return new ReglementNonRemboursement[size];
        }
    };
}
