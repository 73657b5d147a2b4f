/*
 * Renders one counted element of a withdrawal as a single TextView reading quantity x unit amount
 * = total, with each amount formatted in the given currency.
 */
package fr.zalritia.commons.activities.caisse.views;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import fr.zalritia.core.caisse.ControleReglementElement;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.LMBDevise;

import org.apache.commons.lang3.StringUtils;

/**
 * One element of a withdrawal: its quantity, unit amount and total (a cheque also shows its
 * barcode).
 */
public class SousPrelevementView {

    private final TextView view;

    public SousPrelevementView(Activity activity, ControleReglementElement element, LMBDevise devise) {
        view = new TextView(activity);
        String text = element.getQuantite() + " x " + LMBPriceDisplay.getDisplayablePriceWithDevise(element.getMontant(), devise)
                + " = " + LMBPriceDisplay.getDisplayablePriceWithDevise(element.getTotal(), devise);
        // A null or blank barcode is left out, so only elements that carry one get the bracketed
        // suffix.
        if (StringUtils.isNotBlank(element.getCodeBarre())) {
            text += " (" + element.getCodeBarre() + ")";
        }
        view.setText(text);
    }

    public View getView() {
        return view;
    }
}
