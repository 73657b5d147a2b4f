package fr.zalritia.core.model.fidelity.fideliteConsoAdvantage;

import android.os.Parcel;

import java.math.BigDecimal;

/**
 * Points spent for an amount (a voucher or a discount).
 */
public class ConsoAmtAdvantage extends ConsoAdvantage {

    public ConsoAmtAdvantage(BigDecimal qteMove, BigDecimal amount) {
        super(qteMove, amount);
    }

    ConsoAmtAdvantage(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(0);
        super.writeToParcel(dest, flags);
    }
}
