package fr.zalritia.core.reglementations;

import android.content.Context;

import fr.zalritia.core.R;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.nf525.LegislationFR;

/**
 * Messages imposés par la réglementation française (loi anti-fraude, NF525).
 */
public class ReglementationFR {

    /**
     * Rappel affiché sur un règlement hors caisse quand la législation française est active ;
     * vide sinon.
     */
    public static String getAlertDemat(Context context) {
        if (Legislation.getInstance() instanceof LegislationFR) {
            return context.getString(R.string.alerte_reglement_hors_caisse);
        }
        return "";
    }
}
