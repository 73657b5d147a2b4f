package fr.zalritia.core.display;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Numbers shown to the user with the separators of the current language (initSeparator), and the
 * text typed back read as a plain number (unformat).
 */
public class LMBNumberDisplay {

    /**
     * Decimal and grouping separators of a language.
     */
    public enum NUMBER_SEPARATOR {
        french(',', '\u00a0'),
        english('.', ',');

        public final char decimal;
        public final char grouping;

        NUMBER_SEPARATOR(char decimal, char grouping) {
            this.decimal = decimal;
            this.grouping = grouping;
        }
    }

    private static NUMBER_SEPARATOR separator = NUMBER_SEPARATOR.french;

    public static void initSeparator(NUMBER_SEPARATOR numberSeparator) {
        if (numberSeparator != null) {
            separator = numberSeparator;
        }
    }

    public static NUMBER_SEPARATOR getSeparator() {
        return separator;
    }

    private static DecimalFormat format(int minDecimals, int maxDecimals) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.FRANCE);
        symbols.setDecimalSeparator(separator.decimal);
        symbols.setGroupingSeparator(separator.grouping);
        symbols.setMinusSign('-');
        DecimalFormat df = new DecimalFormat("#,##0", symbols);
        df.setMinimumFractionDigits(minDecimals);
        df.setMaximumFractionDigits(maxDecimals);
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df;
    }

    /**
     * The number with exactly nbDecimals decimals (rounded half up): 1234.5 with 2 gives
     * "1 234,50" in French.
     */
    public static String getDisplayableNumber(BigDecimal value, int nbDecimals) {
        if (value == null) {
            value = BigDecimal.ZERO;
        }
        int n = Math.max(0, nbDecimals);
        return format(n, n).format(value.setScale(n, RoundingMode.HALF_UP));
    }

    public static String getDisplayableNumber(String value, int nbDecimals) {
        return getDisplayableNumber(toBigDecimal(value), nbDecimals);
    }

    /**
     * The number with its significant decimals only: 2.500 gives "2,5".
     */
    public static String getDisplayableNumber(BigDecimal value) {
        if (value == null) {
            value = BigDecimal.ZERO;
        }
        BigDecimal stripped = value.stripTrailingZeros();
        return format(0, Math.max(0, stripped.scale())).format(stripped);
    }

    public static String getDisplayableNumber(String value) {
        return getDisplayableNumber(toBigDecimal(value));
    }

    public static String getDisplayableNumber(double value, int nbDecimals) {
        return getDisplayableNumber(BigDecimal.valueOf(value), nbDecimals);
    }

    /** A quantity with up to 3 decimals, trailing zeros left out. */
    public static String displayQte(BigDecimal qte) {
        if (qte == null) {
            qte = BigDecimal.ZERO;
        }
        return getDisplayableNumber(qte.setScale(3, RoundingMode.HALF_UP));
    }

    /** A quantity with up to nbDecimals decimals, trailing zeros left out. */
    public static String displayQte(double qte, int nbDecimals) {
        return getDisplayableNumber(BigDecimal.valueOf(qte).setScale(Math.max(0, nbDecimals), RoundingMode.HALF_UP));
    }

    /**
     * A displayed or typed number back as a plain one ("1 234,50" gives "1234.50"): spaces and
     * grouping separators removed, the decimal separator made a dot.
     */
    public static String unformat(String value) {
        if (value == null) {
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : value.trim().toCharArray()) {
            if (Character.isDigit(c) || c == '-') {
                sb.append(c);
            } else if (c == separator.decimal || c == '.' || c == ',') {
                if (c == separator.grouping) {
                    continue;
                }
                sb.append('.');
            }
        }
        String str = sb.toString();
        int first = str.indexOf('.');
        if (first >= 0 && first != str.lastIndexOf('.')) {
            str = str.substring(0, str.lastIndexOf('.')).replace(".", "") + str.substring(str.lastIndexOf('.'));
        }
        if (str.isEmpty() || str.equals("-") || str.equals(".")) {
            return "0";
        }
        return str;
    }

    private static BigDecimal toBigDecimal(String value) {
        try {
            return new BigDecimal(unformat(value));
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
