/*
 * Rebuilds the text as it would read after the edit, and refuses the edit when that text is not a
 * signed number within the allowed decimals.
 */
package fr.zalritia.commons.utils;

import android.text.InputFilter;
import android.text.Spanned;

/** Lets a number be typed with at most nbDecimales digits after its separator (point or comma). */
public class DecimalValueFilter implements InputFilter {

    private final int nbDecimales;

    public DecimalValueFilter(int nbDecimales) {
        this.nbDecimales = Math.max(0, nbDecimales);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
        // An empty text and a lone minus are let through, so the field can be cleared or a
        // negative number started.
        if (result.isEmpty() || result.equals("-")) {
            return null;
        }
        String pattern = nbDecimales == 0 ? "-?\\d*" : "-?\\d*([.,]\\d{0," + nbDecimales + "})?";
        // With 2 decimals, "12,3" then "4" gives "12,34", which is kept (null); one more digit
        // returns "" and drops the edit.
        return result.matches(pattern) ? null : "";
    }
}
