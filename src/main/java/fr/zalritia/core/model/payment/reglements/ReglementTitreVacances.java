/*
 * Represents a holiday voucher payment as a ReglementTicket subclass, inheriting its voucher
 * handling and adding no fields. Instances come from JSON, from an amount or from a Parcel. The
 * creator keeps the subclass through parcelling.
 */
package fr.zalritia.core.model.payment.reglements;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import java.math.BigDecimal;

import fr.zalritia.core.model.payment.ReglementMode;

/**
 * A payment with holiday vouchers (chèques vacances), counted like other paper vouchers.
 */
public class ReglementTitreVacances extends ReglementTicket {

    public ReglementTitreVacances(ReglementMode reglementMode, JSONObject jsonObject) {
        super(reglementMode, jsonObject);
    }

    public ReglementTitreVacances(ReglementMode reglementMode, BigDecimal amount) {
        super(reglementMode, amount);
    }

    protected ReglementTitreVacances(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nothing extra is written, so the Parcel constructor, reading through ReglementTicket,
        // stays in step with this method.
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<ReglementTitreVacances> CREATOR = new Parcelable.Creator<ReglementTitreVacances>() {
        @Override
        public ReglementTitreVacances createFromParcel(Parcel in) {
            return new ReglementTitreVacances(in);
        }

        @Override
        public ReglementTitreVacances[] newArray(int size) {
            return new ReglementTitreVacances[size];
        }
    };
}
