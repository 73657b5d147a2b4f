package fr.zalritia.commons.graphics.componants;

import android.content.Context;
import android.util.AttributeSet;

import java.math.BigDecimal;
import java.math.RoundingMode;

import fr.zalritia.core.utils.GetterUtil;

/**
 * A LessOrMoreCase for quantities with a number of decimals: the value is kept at that scale and
 * every change (buttons or typing) is handed to onEdited.
 */
public class LessOrMoreCaseBigDecimal extends LessOrMoreCase {

    public interface OnValueEditedListener extends LessOrMoreCase.OnValueEditedListener {
        void onEdited(BigDecimal value);

        @Override
        default void onIncremented(BigDecimal newBigValue) {
            onEdited(newBigValue);
        }

        @Override
        default void onDecremented(BigDecimal newBigValue) {
            onEdited(newBigValue);
        }
    }

    private int nbDecimales;

    public LessOrMoreCaseBigDecimal(Context context) {
        super(context);
    }

    public LessOrMoreCaseBigDecimal(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnValueEditedListener(OnValueEditedListener listener) {
        super.setOnValueEditedListener(listener);
    }

    public void setNbDecimales(int nbDecimales) {
        this.nbDecimales = Math.max(0, nbDecimales);
        setValue(getCurrentNb());
    }

    public void setValue(BigDecimal value) {
        setNb(value.setScale(nbDecimales, RoundingMode.HALF_UP));
    }

    public BigDecimal getValue() {
        return getCurrentNb();
    }

    /** Takes the typed number as the value (within min and max), as validating the field would. */
    public void refreshCurrentValue() {
        String typed = nb.getText().toString().trim().replace(',', '.');
        if (!typed.isEmpty()) {
            setValue(GetterUtil.getBigDecimal(typed));
        }
    }
}
