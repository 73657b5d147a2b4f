package fr.zalritia.core.model.payment.reglements;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.model.payment.ReglementMode;


import org.json.JSONObject;

public class ReglementBonFidelite extends Reglement {

    public ReglementBonFidelite(ReglementMode reglementMode, JSONObject jsonObject) {
        super(reglementMode, jsonObject);
    }


    ////////////////////////////////////////////////////////////////////////
    // Opérations sur les parcels
    ////////////////////////////////////////////////////////////////////////

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected ReglementBonFidelite(Parcel in) {
        super(in);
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
