/*
 * Builds one EditPreparation per preparation, with a text made of the quantity, " x", then each
 * option's values joined by ", " and separated by spaces, such as "20 x Rouge, Vert L".
 * stripTrailingZeros turns 2.50 into 2.5, and toPlainString keeps 20 from printing as 2E+1. The
 * context is cast to Activity, so any other context throws ClassCastException.
 */
package fr.zalritia.commons.objects;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import fr.zalritia.core.model.document.DocLineCarac;

/** The summary of an article's preparations: one line per preparation, its quantity and option values. */
public class ResumePreparation {

    public static List<EditPreparation> getResumeFromList(Context context, List<? extends OptionPreparation> options) {
        List<EditPreparation> resume = new ArrayList<>();
        for (OptionPreparation option : options) {
            StringBuilder text = new StringBuilder(option.qty.stripTrailingZeros().toPlainString()).append(" x");
            for (DocLineCarac carac : option.getDocLineCaracs()) {
                text.append(' ').append(String.join(", ", carac.getValues()));
            }
            resume.add(new EditPreparation((Activity) context, text.toString()));
        }
        return resume;
    }
}
