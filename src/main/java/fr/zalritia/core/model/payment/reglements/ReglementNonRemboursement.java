package fr.zalritia.core.model.payment.reglements;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.model.payment.ReglementMode;


import org.json.JSONObject;

public class ReglementNonRemboursement extends Reglement {

    public ReglementNonRemboursement(ReglementMode reglementMode, JSONObject jsonObject) {
        super(reglementMode, jsonObject);
    }


    ////////////////////////////////////////////////////////////////////////
    // Opérations sur les parcels
    ////////////////////////////////////////////////////////////////////////

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected ReglementNonRemboursement(Parcel in) {
        super(in);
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
