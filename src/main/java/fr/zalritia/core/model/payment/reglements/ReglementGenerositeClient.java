/*
 * Models a donation payment tagged with an operator, for which microdon is the only value. The
 * amount constructor sets the operator; the JSON constructor leaves it null. It travels through
 * parcels as a Serializable written after the superclass data.
 */
package fr.zalritia.core.model.payment.reglements;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.model.payment.ReglementMode;

import java.math.BigDecimal;

import org.json.JSONObject;

public class ReglementGenerositeClient extends Reglement {

    public enum Operateur {
        microdon
    }

    private Operateur operateur;

    public ReglementGenerositeClient(ReglementMode reglementMode, JSONObject jsonObject) {
        super(reglementMode, jsonObject);
    }

    public ReglementGenerositeClient(ReglementMode reglementMode, BigDecimal amount, Operateur operateur) {
        super(reglementMode, amount);
        this.operateur = operateur;
    }

    public Operateur getOperateur() {
        return operateur;
    }

    protected ReglementGenerositeClient(Parcel in) {
        super(in);
        // Must be read at the same position that writeToParcel writes it, right after the
        // superclass data.
        operateur = (Operateur) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeSerializable(operateur);
    }
    public static final Parcelable.Creator<ReglementGenerositeClient> CREATOR = new Parcelable.Creator<ReglementGenerositeClient>() {
        @Override
        public ReglementGenerositeClient createFromParcel(Parcel in) {
            return new ReglementGenerositeClient(in);
        }

        @Override
        public ReglementGenerositeClient[] newArray(int size) {
            return new ReglementGenerositeClient[size];
        }
    };
}
