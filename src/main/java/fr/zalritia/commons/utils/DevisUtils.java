package fr.zalritia.commons.utils;

import android.content.Context;

import fr.zalritia.commons.R;
import fr.zalritia.core.model.document.LMBDevis;

/** The next action on a quote, by its status. */
public class DevisUtils {

    /** "Devis prêt" while it is typed, "Accepter le devis" once ready; empty when nothing is left to do. */
    public static String getLabelButtonDevis(Context context, LMBDevis.DevisStatut statut) {
        if (statut == null) {
            return "";
        }
        switch (statut) {
            case ensaisie:
                return context.getString(R.string.devis_action_pret);
            case encours:
            case valide:
                return context.getString(R.string.devis_action_accepter);
            default:
                return "";
        }
    }
}
