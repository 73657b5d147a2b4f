/*
 * Concrete ReglementTicket that adds no state or behaviour of its own. Barcode handling, amount
 * syncing and the usage checks all come from the parent. writeToParcel only delegates, so the
 * parcel layout is exactly the parent's, and the Parcel constructor and CREATOR read it back in
 * that form.
 */
package fr.zalritia.core.model.payment.reglements;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.model.payment.ReglementMode;

import java.math.BigDecimal;

import org.json.JSONObject;

public class ReglementTitreRestau extends ReglementTicket {

    public ReglementTitreRestau(ReglementMode reglementMode, JSONObject jsonObject) {
        super(reglementMode, jsonObject);
    }

    public ReglementTitreRestau(ReglementMode reglementMode, BigDecimal amount) {
        super(reglementMode, amount);
    }

    ////////////////////////////////////////////////////////////////////////
    // Opérations sur les parcels
    ////////////////////////////////////////////////////////////////////////

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected ReglementTitreRestau(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ReglementTitreRestau> CREATOR = new Parcelable.Creator<ReglementTitreRestau>() {
        @Override
        public ReglementTitreRestau createFromParcel(Parcel in) {
            return new ReglementTitreRestau(in);
        }

        @Override
        public ReglementTitreRestau[] newArray(int size) {
            return new ReglementTitreRestau[size];
        }
    };

}
