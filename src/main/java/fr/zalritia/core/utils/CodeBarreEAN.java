package fr.zalritia.core.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBArticlesValorisations;

/**
 * A scanned EAN code. EAN-13 codes starting with 2 are in-store codes with a value inside:
 * 2 + article code (6 digits) + value (5 digits) + check digit, the reference being the first 7
 * digits. The value is a weight in grams for articles sold by weight, a price in cents otherwise.
 */
public class CodeBarreEAN {
    /** Format a search accepts. */
    public enum CodeBarreType { none, ean13, ean8 }

    private static final int REF_LENGTH = 7;

    private final String code;

    private CodeBarreEAN(String code) {
        this.code = code == null ? "" : code.trim();
    }

    public static CodeBarreEAN get(String code) {
        return new CodeBarreEAN(code);
    }

    public int length() {
        return code.length();
    }

    private boolean isDigits() {
        return !code.isEmpty() && code.matches("\\d+");
    }

    public boolean isEan13() {
        return code.length() == 13 && isDigits();
    }

    public boolean isEan8() {
        return code.length() == 8 && isDigits();
    }

    /** An in-store EAN-13 carrying a weight or a price. */
    public boolean isFormatted() {
        return isEan13() && code.charAt(0) == '2';
    }

    /** The reference part: the first 7 digits of an EAN-13, the whole code otherwise. */
    public String getCodeBarreRef() {
        return isEan13() ? code.substring(0, REF_LENGTH) : code;
    }

    /** The 5-digit value of an in-store code (0 otherwise). */
    public BigDecimal getValue() {
        if (!isFormatted()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(code.substring(REF_LENGTH, 12));
    }

    /**
     * Quantity of the article the code stands for: 1 for a plain code; for an in-store code, the
     * weight (in the article's unit: kilograms, grams, tons) or the price divided by the unit price.
     */
    public BigDecimal execute(LMBArticle article) {
        if (!isFormatted() || article == null) {
            return BigDecimal.ONE;
        }
        BigDecimal value = getValue();
        int decimals = Math.max(article.getQteNbDecimales(), 3);
        LMBArticlesValorisations valorisation = article.getValorisation();
        if (valorisation != null && valorisation.getGroupe() == LMBArticlesValorisations.Groupe.Poids) {
            switch (valorisation.getRef()) {
                case "gramme":
                    return value;
                case "tonne":
                    return value.divide(new BigDecimal(1000000), 6, RoundingMode.HALF_UP).stripTrailingZeros();
                default:
                    return value.divide(new BigDecimal(1000), decimals, RoundingMode.HALF_UP).stripTrailingZeros();
            }
        }
        BigDecimal pu = article.getPuTTC();
        if (pu == null || pu.signum() == 0) {
            return BigDecimal.ONE;
        }
        BigDecimal price = value.divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
        return price.divide(pu, decimals, RoundingMode.HALF_UP).stripTrailingZeros();
    }
}
