/*
 * Background task that undoes the animations of a document. For each applied row of the document's
 * AM table it calls the effect type's removeEffect with the AM id, the document, a detail object
 * built from the effect id and the params' "details", and the params. It then deletes all of the
 * document's AM rows, applied or not, and onPostExecute runs onEnd.
 */
package fr.zalritia.core.process.animationMarketing;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.animationMarketing.AMEffetType;
import fr.zalritia.core.model.animationMarketing.AMLineDetailObject;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.task.RCAsyncTask;
import fr.zalritia.core.utils.GetterUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Retire d'un document les effets des animations marketing appliquées, supprime ses lignes
 * d'animation, puis lance onEnd.
 */
public class DeleteAMProcess extends RCAsyncTask<Void, Void, Void> {

    private final LMDocument document;
    private final Runnable onEnd;

    public DeleteAMProcess(LMDocument document, Runnable onEnd) {
        super("Suppression des AM");
        this.document = document;
        this.onEnd = onEnd;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // No document, or no AM table, means there is nothing to remove, and no delete is run.
        if (document == null || document.getAMTableName() == null) {
            return null;
        }
        String sql = "SELECT amet.ref_am_effet_type, amv.id_am, amv.id_am_effet, amv.params, amv.applied"
                + " FROM " + document.getAMTableName() + " amv"
                + " JOIN am_effets_types amet ON amv.id_am_effet_type = amet.id_am_effet_type"
                + " WHERE amv." + document.getKeyName() + " = ?";
        String[] args = new String[]{String.valueOf(document.getKeyValue())};
        for (HashMap<String, Object> row : QueryExecutor.rawSelect(sql, args)) {
            // Unapplied rows have no effect to undo, but they are still deleted below.
            if (!GetterUtil.getBoolean(row.get("applied"))) {
                continue;
            }
            String ref = GetterUtil.getString(row.get("ref_am_effet_type"));
            JSONObject effetParams = GetterUtil.getJson(row.get("params"));
            long idAmEffet = GetterUtil.getLong(row.get("id_am_effet"));
            try {
                // An unknown ref is logged and skipped; its row is still deleted with the others.
                AMEffetType.EFFETS.valueOf(ref).effetApplication.removeEffect(GetterUtil.getLong(row.get("id_am")), document,
                        new AMLineDetailObject(idAmEffet, GetterUtil.getJson(effetParams, "details")), effetParams);
            } catch (IllegalArgumentException e) {
                Log_Dev.am.w(DeleteAMProcess.class, "doInBackground", "Effet inconnu : " + ref);
            }
        }
        // The delete runs after the loop, so every row read above has been handled before the
        // table is cleared for this document.
        QueryExecutor.rawQuery("DELETE FROM " + document.getAMTableName() + " WHERE " + document.getKeyName() + " = ?", args);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // onEnd is optional; a null callback is skipped.
        if (onEnd != null) {
            onEnd.run();
        }
    }
}
