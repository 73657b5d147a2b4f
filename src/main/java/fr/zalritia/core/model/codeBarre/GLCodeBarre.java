package fr.zalritia.core.model.codeBarre;

import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.caracteristique.MagasinCarac;
import fr.zalritia.core.model.document.LMBVente;

import java.util.Calendar;
import java.util.Locale;

public class GLCodeBarre {

    /**
     * Code barres composé de :
     * référence interne de la caisse
     * + dernier chiffre de l'année
     * + jour de l'année (3 chiffres)
     * + numéro de séquence (3 chiffres)
     * + référence Cylande du magasin
     */
    public static String generateCodeBarre(long pk){
        // For a four-digit year this keeps only the last digit.
        String annee = Integer.toString(Calendar.getInstance().get(Calendar.YEAR)).substring(3);
        // Day of year runs from 1 to 366 and is padded to three digits, so 45 gives "045".
        int numJour = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        LMBVente NegativeVente = new LMBVente();
        int numSequence = NegativeVente.getSequenceNumberMode().onSaved(new LMBVente(), pk);

        // Each numeric part is padded to a minimum width only. A sequence number above 999 makes
        // the whole code longer.
        String codeBarres = RoverCashVariableInstance.CAISSE_REF_INTERNE.get() + annee
                + String.format(Locale.FRANCE, "%03d", numJour)
                + String.format(Locale.FRANCE, "%03d", numSequence)
                + MagasinCarac.getRefCylande();
        Log_Dev.vente.i(GLCodeBarre.class,"generateCodeBarre", "Numéro de sequence " + numSequence + " Generation du code barre GL : "+codeBarres);
        return codeBarres;
    }

    /**
     * Returns "" instead of throwing when the code is null or too short to drop the prefix and the
     * last two characters.
     */
    public static String getCodeBarreNumber(String prefix, String codeBarres) {
        try {
            // code barres sans le prefix ni les 2 derniers caractères
            return codeBarres.substring(prefix.length(), codeBarres.length() - 2);
        } catch (Exception e) {
            return "";
        }
    }
}
