/*
 * Advantage where spent points give a money amount, stored as the base advantage value. It adds no
 * fields, so its parcels and JSON hold only the two base values, and its Creator rebuilds it
 * through the base Parcel constructor.
 */
package fr.zalritia.core.model.fidelity.fideliteConsoAdvantage;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

/**
 * Des points échangés contre un montant de remise.
 */
public class ConsoAmtAdvantage extends ConsoAdvantage {

    public ConsoAmtAdvantage(BigDecimal qteMove, BigDecimal montant) {
        super(qteMove, montant);
    }

    protected ConsoAmtAdvantage(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ConsoAmtAdvantage> CREATOR = new Parcelable.Creator<ConsoAmtAdvantage>() {
        @Override
        public ConsoAmtAdvantage createFromParcel(Parcel source) {
            return new ConsoAmtAdvantage(source);
        }

        @Override
        public ConsoAmtAdvantage[] newArray(int size) {
            return new ConsoAmtAdvantage[size];
        }
    };
}
