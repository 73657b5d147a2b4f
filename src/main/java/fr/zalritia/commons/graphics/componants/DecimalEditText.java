/*
 * An EditText limited to signed decimal input, whose getValue turns the text into a BigDecimal
 * through GetterUtil.
 */
package fr.zalritia.commons.graphics.componants;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.math.BigDecimal;

import fr.zalritia.core.utils.GetterUtil;

/** A field for a decimal number (comma or point), read back by getValue (0 when empty). */
public class DecimalEditText extends AppCompatEditText {

    public DecimalEditText(Context context) {
        this(context, null);
    }

    public DecimalEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Numeric input that allows a sign and a decimal separator.
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }

    public BigDecimal getValue() {
        // Trimmed, with commas turned into points, so "3,5" is read as "3.5".
        String text = getText() == null ? "" : getText().toString().trim().replace(',', '.');
        if (text.isEmpty()) {
            // Empty or blank text gives zero without going to the parser.
            return BigDecimal.ZERO;
        }
        return GetterUtil.getBigDecimal(text);
    }
}
