package fr.zalritia.core.compta;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Opérations sur les montants. Les résultats intermédiaires gardent toute leur précision
 * (34 chiffres significatifs pour une division) ; l'arrondi à la devise se fait par l'appelant,
 * ou ici quand il donne le nombre de décimales.
 */
public class Arrondis {

    private static final BigDecimal CENT = new BigDecimal(100);

    public static BigDecimal add(BigDecimal a, BigDecimal b) {
        return a.add(b);
    }

    public static BigDecimal substract(BigDecimal a, BigDecimal b) {
        return a.subtract(b);
    }

    public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
        return a.multiply(b);
    }

    public static BigDecimal divide(BigDecimal a, BigDecimal b) {
        return a.divide(b, MathContext.DECIMAL128);
    }

    public static BigDecimal divide(BigDecimal a, BigDecimal b, int scale) {
        return a.divide(b, scale, RoundingMode.HALF_UP);
    }

    public static BigDecimal getCorrectScaledValue(BigDecimal value, int scale) {
        return value.setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * Montant restant après une remise : en pourcentage, le taux porte sur le montant ; sinon le
     * montant fixe est retiré, pondéré par ratio (la part de ce montant dans le total remisé).
     */
    public static BigDecimal amtAfterRemise(BigDecimal amt, BigDecimal remiseAmt, float ratio, boolean remisePercent, int scale) {
        BigDecimal remise = remisePercent ? amt.multiply(remiseAmt).divide(CENT, MathContext.DECIMAL128) : remiseAmt;
        if (!remisePercent) {
            remise = remise.multiply(new BigDecimal(Float.toString(ratio)));
        }
        return amt.subtract(remise).setScale(scale, RoundingMode.HALF_UP);
    }
}
