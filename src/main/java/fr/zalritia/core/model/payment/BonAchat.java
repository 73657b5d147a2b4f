/*
 * Holds a voucher's number, BigDecimal amount and datePeremption date as final fields that can be
 * passed between Android components in a Parcel. Equality and hash code use the number alone, so
 * two instances with the same number but different amounts or dates compare equal. writeToParcel
 * writes the number, the amount as a Serializable and the date as epoch milliseconds, and the
 * Parcel constructor reads them back in that same order.
 */
package fr.zalritia.core.model.payment;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.Date;

public class BonAchat implements Parcelable {
    private final String num;
    private final BigDecimal value;
    private final Date datePeremption;

    public BonAchat(String num, BigDecimal value){
        // datePeremption defaults to the moment of construction, not to some later date.
        this(num, value, new Date());
    }

    public BonAchat(String num, BigDecimal value, Date datePeremption){
        this.num = num;
        this.value = value;
        this.datePeremption = datePeremption;
    }

    public String getNum() {
        return num;
    }

    public BigDecimal getValue() {
        return value;
    }

    public Date getDatePeremption() {
        return datePeremption;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.num);
        dest.writeSerializable(this.value);
        // datePeremption must be non-null here, because getTime() is called on it directly.
        dest.writeLong(this.datePeremption.getTime());
    }

    @Override
    public boolean equals(Object obj) {
        // Only the numbers are compared, with null equal to null, so new BonAchat("A1", 10) equals
        // new BonAchat("A1", 50).
        if(obj instanceof BonAchat){
            String other = ((BonAchat) obj).getNum();
            return num == null ? other == null : num.equals(other);
        }
        // For any argument that is not a BonAchat, this is Object identity, which is false because
        // obj cannot be this.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals by hashing only the number, with a null number giving 0.
        return num == null ? 0 : num.hashCode();
    }

    /**
     * Fields must be read in the order writeToParcel writes them: number, then amount, then the
     * date as milliseconds.
     */
    protected BonAchat(Parcel in) {
        this.num = in.readString();
        this.value = (BigDecimal) in.readSerializable();
        this.datePeremption = new Date(in.readLong());
    }

    public static final Creator<BonAchat> CREATOR = new Creator<BonAchat>() {
        @Override
        public BonAchat createFromParcel(Parcel source) {
            return new BonAchat(source);
        }

        @Override
        public BonAchat[] newArray(int size) {
            return new BonAchat[size];
        }
    };
}
