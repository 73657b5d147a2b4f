/*
 * Turns one discount (Remise) into receipt columns: a left-aligned label column, a right-aligned
 * amount column, or both, depending on what the discount's TypePromo says to show. The overloads
 * all lead to the four-argument version, which defaults clientTTC to true and espaceAtEnd to
 * false.
 */
package fr.zalritia.core.printer.utils;

import android.content.Context;

import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.remises.Remise;
import fr.zalritia.core.utils.TypePromo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class DisplayPromos {
    public static List<ColLine> addLines(Context ctx, Remise remise) {
        return addLines(ctx, remise, false);
    }

    public static List<ColLine> addLines(Context ctx, Remise remise, boolean espaceAtEnd) {
        return addLines(ctx, true, remise, espaceAtEnd);
    }

    public static List<ColLine> addLines(final Context ctx, final boolean clientTTC, final Remise remise) {
        return addLines(ctx, clientTTC, remise, false);
    }

    public static List<ColLine> addLines(final Context ctx, final boolean clientTTC, final Remise remise, boolean espaceAtEnd) {
        TypePromo typePromo = TypePromo.getTypeOfRemise(ctx, remise);
        List<ColLine> colLines = new ArrayList<>();
        StringBuilder libBuilder = new StringBuilder();

        // Each part gets a leading space, so the label and the percentage end up separated by one
        // space and the text is never empty once either part is shown.
        if (typePromo.isDisplayLibelle()) {
            libBuilder.append(" ").append(remise.getLib(ctx));
        }

        if (typePromo.isDisplayPourcent()) {
            libBuilder.append(" ").append(remise.getDisplayableValue());
        }

        // A column is added only if some label text was built. Its width leaves room for the
        // amount: 70 when an amount follows, so with the amount's 30 the row totals 100.
        if (!libBuilder.toString().isEmpty()) {
            ColLine colLibelle = new ColLine(libBuilder.toString(), JsonWrapperReader.TextAlign.LEFT, typePromo.isDisplayMontant() ? 70f : 100f, ApplicationTemplate.isGL());
            colLines.add(colLibelle);
        }


        if (typePromo.isDisplayMontant()) {
            // The amount is negated so the discount prints as a deduction. For example, getMontant
            // returning 2.50 becomes -2.50 before the currency conversion for display.
            BigDecimal unitAmount = DeviseHolder.convertAmtForShowing(remise.getMontant(clientTTC).negate());

            // With no label the amount takes the full width of 100. espaceAtEnd appends three
            // spaces after the formatted price.
            ColLine colAmount = new ColLine((LMBPriceDisplay.getDisplayablePriceWithDevise(unitAmount, false)) + (espaceAtEnd ? "   " : ""), JsonWrapperReader.TextAlign.RIGHT,
                    libBuilder.toString().isEmpty() ? 100f : 30f);
            colLines.add(colAmount);
        }

        return colLines;
    }
}
