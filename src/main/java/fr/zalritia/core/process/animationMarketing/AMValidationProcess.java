/*
 * Background task for a validated document. It reads the active, applied rows of the document's AM
 * table joined to their effect type and calls each effect's onValidate with the row's params.
 * While doing so it collects the condition group ids listed in each params' "conditions_groupe".
 * It then loads every condition of those groups and calls its condition type's onValidate once per
 * condition row. Unknown effect or condition refs are logged and skipped.
 */
package fr.zalritia.core.process.animationMarketing;

import fr.zalritia.core.animationMarketing.AMConditionsEnum;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.animationMarketing.AMEffetType;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.task.RCAsyncTask;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * À la validation d'un document, fait valoir les animations marketing qui y sont appliquées :
 * chaque effet appliqué passe son onValidate, puis chaque condition des groupes qui ont déclenché
 * ces effets (compteurs de déclenchement, compteurs clients...), une fois par condition.
 */
public class AMValidationProcess extends RCAsyncTask<Void, Void, Void> {

    private final LMDocument document;

    public AMValidationProcess(LMDocument document) {
        super("Validation des AM");
        this.document = document;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // No document, or a document type without an AM table, means there is nothing to validate.
        if (document == null || document.getAMTableName() == null) {
            return null;
        }
        // Table and key names come from the document; only the key value is a bound argument.
        String sql = "SELECT amet.ref_am_effet_type, amv.params FROM " + document.getAMTableName() + " amv"
                + " JOIN am_effets_types amet ON amv.id_am_effet_type = amet.id_am_effet_type"
                + " WHERE amv." + document.getKeyName() + " = ?"
                + " AND amv.actif = 1 AND amv.applied = 1";
        List<Long> groupes = new ArrayList<>();
        for (HashMap<String, Object> row : QueryExecutor.rawSelect(sql, new String[]{String.valueOf(document.getKeyValue())})) {
            JSONObject effetParams = GetterUtil.getJson(row.get("params"));
            String ref = GetterUtil.getString(row.get("ref_am_effet_type"));
            try {
                // valueOf throws IllegalArgumentException for an unknown ref; catching it lets the
                // remaining effects still be validated.
                AMEffetType.EFFETS.valueOf(ref).effetApplication.onValidate(document, effetParams);
            } catch (IllegalArgumentException e) {
                Log_Dev.am.w(AMValidationProcess.class, "doInBackground", "Effet inconnu : " + ref);
            }
            JSONArray conditionsGroupe = GetterUtil.getJsonArray(effetParams, "conditions_groupe");
            if (conditionsGroupe != null) {
                for (Long groupe : GetterUtil.arrayAsLongs(conditionsGroupe)) {
                    // Removes duplicates so a group shared by several effects is validated once:
                    // effects with groups [3, 5] and [5] give [3, 5].
                    if (!groupes.contains(groupe)) {
                        groupes.add(groupe);
                    }
                }
            }
        }
        // With no group, the query with an empty IN list is skipped.
        if (groupes.isEmpty()) {
            return null;
        }
        String[] ids = new String[groupes.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = String.valueOf(groupes.get(i));
        }
        String conditions = "SELECT amc.id_am_condition, amct.ref_am_condition_type FROM am_conditions amc"
                + " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type"
                + " WHERE amc.id_am_condition_groupe IN (" + String.join(", ", Collections.nCopies(ids.length, "?")) + ")";
        for (HashMap<String, Object> row : QueryExecutor.rawSelect(conditions, ids)) {
            String ref = GetterUtil.getString(row.get("ref_am_condition_type"));
            try {
                // The condition type receives its own ref and the condition id along with the
                // document.
                AMConditionsEnum.valueOf(ref).conditionsCheck.onValidate(document, ref, GetterUtil.getLong(row.get("id_am_condition")));
            } catch (IllegalArgumentException e) {
                Log_Dev.am.w(AMValidationProcess.class, "doInBackground", "Condition inconnue : " + ref);
            }
        }
        return null;
    }
}
