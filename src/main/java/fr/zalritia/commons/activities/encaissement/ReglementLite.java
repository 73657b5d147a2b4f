/*
 * Carries a voucher's number and amount through a Parcel. Both are written as strings and read
 * back in the same order by the Parcel constructor. Null inputs become "" and zero at
 * construction, so neither getter returns null.
 */
package fr.zalritia.commons.activities.encaissement;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.model.payment.reglements.ReglementTicket;

import java.math.BigDecimal;

/**
 * A scanned meal or gift ticket reduced to what travels back from the ticket popup: its number
 * (barcode) and amount. The caller rebuilds the ReglementTicket from them.
 */
public class ReglementLite implements Parcelable {

    private final String numero;
    private final BigDecimal amount;

    public ReglementLite(ReglementTicket reglementTicket) {
        this(reglementTicket.getCodeBarreTicket(), reglementTicket.getAmount());
    }

    public ReglementLite(String numero, BigDecimal amount) {
        // Because of this fallback, a null barcode from the ticket or the parcel is stored as "".
        this.numero = numero == null ? "" : numero;
        this.amount = amount == null ? BigDecimal.ZERO : amount;
    }

    protected ReglementLite(Parcel in) {
        // This must read the values in the order writeToParcel writes them: the number first, then
        // the amount.
        this(in.readString(), new BigDecimal(in.readString()));
    }

    public String getNumero() {
        return numero;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(numero);
        // Writing the plain string keeps the scale, so 12.50 is parsed back as 12.50, not 12.5.
        dest.writeString(amount.toPlainString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ReglementLite> CREATOR = new Creator<ReglementLite>() {
        @Override
        public ReglementLite createFromParcel(Parcel in) {
            return new ReglementLite(in);
        }

        @Override
        public ReglementLite[] newArray(int size) {
            return new ReglementLite[size];
        }
    };
}
