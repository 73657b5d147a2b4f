/*
 * Adds blank lines to the ticket, as many as nb_line gives and at least one.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;

import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.core.printer.wrappers.JsonWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lignes vides (une par defaut).
 */
public class SautLigneTicketWrapperBloc extends TicketWrapperBloc {

    private static final String NB_LINE = "nb_line";

    private int nbLine = 1;

    @Override
    public void manageParams() {
        // Values below 1 become 1, and a missing key or null params also gives 1. For example, 0
        // or -2 prints one line, while 3 prints three.
        nbLine = params == null ? 1 : Math.max(1, params.optInt(NB_LINE, 1));
    }

    @Override
    public JSONObject toJson() {
        // Writes the clamped count, so a saved 0 comes back as 1.
        JSONObject json = new JSONObject();
        try {
            json.put(NB_LINE, nbLine);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public BlocType getType() {
        return BlocType.SautLigne;
    }

    @Override
    public JsonWrapper manageJSONWrapper(Context context, JsonWrapper wrapper, LMDocument document, LMBModelParam modelParam) {
        wrapper.jumpLine(nbLine);
        return wrapper;
    }
}
