package fr.zalritia.core.utils;

import android.content.Context;

import fr.zalritia.core.remises.Remise;

/**
 * How a discount of a line is shown on screen and on the receipt.
 * <ul>
 * <li>Tariff and promotion prices are folded into the displayed price of the line: they are
 * enabled and their amount is not shown on its own; their label (and rate) still is.</li>
 * <li>Every other discount (codes, marketing, loyalty, quotes) is a line of its own with label and
 * amount; the rate is added when the discount is a percentage.</li>
 * </ul>
 */
public class TypePromo {
    private final boolean enabled;
    private final boolean displayLibelle;
    private final boolean displayMontant;
    private final boolean displayPourcent;

    public TypePromo(boolean enabled, boolean displayLibelle, boolean displayMontant, boolean displayPourcent) {
        this.enabled = enabled;
        this.displayLibelle = displayLibelle;
        this.displayMontant = displayMontant;
        this.displayPourcent = displayPourcent;
    }

    public static TypePromo getTypeOfRemise(Context context, Remise remise) {
        if (remise == null) {
            return new TypePromo(false, false, false, false);
        }
        boolean percent = remise.isRemisePercent();
        Remise.Origine origine = remise.getRaison();
        if (origine == Remise.Origine.REMISE_PROMO || origine == Remise.Origine.REMISE_TARIF) {
            return new TypePromo(true, true, false, percent);
        }
        return new TypePromo(true, true, true, percent);
    }

    /** Whether the discount is taken into account in the displayed amounts. */
    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDisplayLibelle() {
        return displayLibelle;
    }

    /** Whether the amount of the discount is shown on its own (otherwise it is in the price). */
    public boolean isDisplayMontant() {
        return displayMontant;
    }

    public boolean isDisplayPourcent() {
        return displayPourcent;
    }
}
