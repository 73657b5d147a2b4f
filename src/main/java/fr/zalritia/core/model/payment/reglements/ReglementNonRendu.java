package fr.zalritia.core.model.payment.reglements;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.model.payment.ReglementMode;


import org.json.JSONObject;

public class ReglementNonRendu extends Reglement {

    public ReglementNonRendu(ReglementMode reglementMode, JSONObject jsonObject) {
        super(reglementMode, jsonObject);
    }


    ////////////////////////////////////////////////////////////////////////
    // Opérations sur les parcels
    ////////////////////////////////////////////////////////////////////////

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected ReglementNonRendu(Parcel in) {
        super(in);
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
