package fr.zalritia.core.model.payment.reglements;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.model.payment.ReglementMode;

import java.math.BigDecimal;

import org.json.JSONObject;

public class ReglementTitreVacances extends ReglementTicket {

    public ReglementTitreVacances(ReglementMode reglementMode, JSONObject jsonObject) {
        super(reglementMode, jsonObject);
    }

    public ReglementTitreVacances(ReglementMode reglementMode, BigDecimal amount) {
        super(reglementMode, amount);
    }

    ////////////////////////////////////////////////////////////////////////
    // Opérations sur les parcels
    ////////////////////////////////////////////////////////////////////////

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected ReglementTitreVacances(Parcel in) {
        super(in);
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
