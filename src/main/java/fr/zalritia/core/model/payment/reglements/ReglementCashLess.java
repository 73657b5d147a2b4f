package fr.zalritia.core.model.payment.reglements;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.model.payment.ReglementMode;

import java.math.BigDecimal;

import org.json.JSONObject;

public class ReglementCashLess extends Reglement {

    public ReglementCashLess(ReglementMode reglementMode, JSONObject jsonObject) {
        super(reglementMode, jsonObject);
    }

    public ReglementCashLess(ReglementMode reglementMode, BigDecimal amount) {
        super(reglementMode, amount);
    }

    ////////////////////////////////////////////////////////////////////////
    // Opérations sur les parcels
    ////////////////////////////////////////////////////////////////////////

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected ReglementCashLess(Parcel in) {
        super(in);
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
