/*
 * Applies animation-marketing messages to the local database. update stores the AM row, deletes
 * its existing condition groups, conditions, effect groups and effects, then rebuilds them.
 * Condition groups and their conditions are collected through a chain of callbacks, and a
 * condition carrying a CSV filename waits for BulkManager before the chain moves on. The final
 * callback adds the effect groups, writes the collected models with insertOrReplace and ends the
 * KPI. delete and the static deleteAM remove the children first and then the AM rows, and both
 * paths reset AMAttributConfig after changing data.
 */
package fr.zalritia.core.connecteurs.esb2.factory.animation_marketing;

import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.core.GetResponse;
import fr.zalritia.core.connecteurs.esb2.LMBMessageResult;
import fr.zalritia.core.connecteurs.esb2.bulk.BulkManager;
import fr.zalritia.core.connecteurs.esb2.bulk.BulkParams;
import fr.zalritia.core.connecteurs.esb2.bulk.BulkProcessListener;
import fr.zalritia.core.connecteurs.esb2.bulk.BulkResult;
import fr.zalritia.core.connecteurs.esb2.factory.FactoryUtils;
import fr.zalritia.core.connecteurs.esb2.factory.LMBFactory;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.animationMarketing.AMAttributConfig;
import fr.zalritia.core.model.animationMarketing.AMCondition;
import fr.zalritia.core.model.animationMarketing.AMConditionGroupe;
import fr.zalritia.core.model.animationMarketing.AMEffet;
import fr.zalritia.core.model.animationMarketing.AMEffetGroupe;
import fr.zalritia.core.model.animationMarketing.AnimationMarketing;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.SQLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnimationMarketingFactory implements LMBFactory<AnimationMarketing> {

    /**
     * These are the JSON keys of the nested arrays: condition groups hold conditions, and effect
     * groups hold effects.
     */
    private static final String CONDITION_GROUPES = "conditions_groupes";
    private static final String CONDITIONS = "conditions";
    private static final String EFFETS_GROUPES = "effets_groupes";
    private static final String EFFETS = "effets";

    @Override
    public LMBMessageResult update(JSONObject jsonObject) {
        String lib = GetterUtil.getString(jsonObject, "lib");
        // The KPI is ended only in the last callback of manageContent, after every condition group
        // has been handled, including any CSV bulk processing.
        final Log_Kpi.KpiAM kpi = new Log_Kpi.KpiAM(Log_Kpi.KpiMetrics.UPDATE_AM, lib);

        AnimationMarketing animationMarketing = new AnimationMarketing();
        // Every JSON field becomes model data; only activation_trigger is rewritten afterwards.
        animationMarketing.setDatas(FactoryUtils.jsonToMap(jsonObject));

        updateTriggerValue(animationMarketing, jsonObject);

        manageContent(GetterUtil.getLong(jsonObject, "id_message"), animationMarketing, jsonObject, kpi);

        // Returns null; completion is signalled only at the end of the callback chain in
        // manageContent.
        return null;
    }

    @Override
    public LMBMessageResult delete(JSONObject jsonObject) {
        String id = GetterUtil.getString(jsonObject, "id_am");

        deleteAM(Arrays.asList(id));

        Log_Dev.am.d(AnimationMarketingFactory.class, "delete", "Delete de l'am : " + id + " recu.");

        return null;
    }

    /**
     * Children go first because doDeletes finds condition and effect groups through their id_am.
     * The AM rows are removed afterwards, and AMAttributConfig is reset as it is after an update.
     */
    public static void deleteAM(List<String> ids){
        doDeletes(ids);

        QueryExecutor.rawQuery("DELETE FROM animations_marketing WHERE id_am in " + SQLUtils.format(ids));
        AMAttributConfig.getInstance().resetConfig();
    }

    private void updateTriggerValue(AnimationMarketing animationMarketing, JSONObject jsonObject) {
        String trigger = GetterUtil.getString(jsonObject, "activation_trigger");

        // Square brackets become parentheses, so "[3,5]" is stored as "(3,5)".
        animationMarketing.setData("activation_trigger", trigger.replace("[", "(").replace("]", ")"));
    }

    private void manageContent(final Long id_message, final AnimationMarketing animationMarketing, final JSONObject jsonObject, final Log_Kpi log){
        final JSONArray effetGroupes = GetterUtil.getJsonArray(jsonObject, EFFETS_GROUPES);
        final JSONArray conditionGroupes = GetterUtil.getJsonArray(jsonObject, CONDITION_GROUPES);

        // CONFLICT_REPLACE overwrites an AM already stored under the same key, so an update
        // replaces the row rather than adding a second one.
        DatabaseMaster.getInstance().insert("animations_marketing", null, animationMarketing.getContentValuesWithPrimaryKey(), SQLiteDatabase.CONFLICT_REPLACE);

        final Long idAm = (Long) animationMarketing.getKeyValue();

        // Removes the old condition and effect rows of this AM before rebuilding, so a group
        // dropped from the message does not survive locally.
        doDeletes(Arrays.asList(idAm.toString()));

        insertConditionsGroupes(id_message, idAm, conditionGroupes, new GetResponse<List<LMBMetaModel>>() {
            @Override
            public void onResponse(List<LMBMetaModel> elements) {
                // At this point the list holds condition groups, each followed by its conditions,
                // in message order. Effect groups are appended here, while their effects were
                // already written one by one inside insertEffectsGroupes.
                elements.addAll(insertEffectsGroupes(idAm, effetGroupes));

                // A single insertOrReplace writes all collected groups and conditions, and only
                // once the whole chain has finished.
                QueryExecutor.insertOrReplace(elements);

                log.end();

                Log_Dev.am.d(AnimationMarketingFactory.class, "update", "Update de l'am : " + animationMarketing.getDataAsString("lib") + " recu.");
                AMAttributConfig.getInstance().resetConfig();
            }
        });
    }

    private static void doDeletes(List<String> amIds) {
        String whereClause = SQLUtils.format(amIds);
        // The selected id list is turned into text and its brackets replaced, so [4, 9] becomes
        // (4, 9) for the IN clauses below.
        String amGroupesCons = QueryExecutor.rawSelectValues("SELECT id_am_condition_groupe FROM am_conditions_groupes WHERE id_am IN " + whereClause).toString().replace("[", "(").replace("]", ")");
        // Conditions are selected through the group ids gathered above rather than by id_am, and
        // each is deleted as a model before their groups are removed.
        for (AMCondition condition : UIFront.<AMCondition>getListOf(new LMBSimpleSelect(AMCondition.class, "id_am_condition_groupe IN " + amGroupesCons))) {
            QueryExecutor.delete(condition);
        }
        QueryExecutor.rawQuery("DELETE FROM am_conditions_groupes WHERE id_am_condition_groupe IN " + amGroupesCons);

        String amEffetsGroupes = QueryExecutor.rawSelectValues("SELECT id_am_effet_groupe FROM am_effets_groupes WHERE id_am IN " + whereClause).toString().replace("[", "(").replace("]", ")");
        // Effects are likewise removed through their group ids before the effect groups themselves
        // are deleted by id_am.
        QueryExecutor.rawQuery("DELETE FROM am_effets WHERE id_am_effet_groupe IN " + amEffetsGroupes);
        QueryExecutor.rawQuery("DELETE FROM am_effets_groupes WHERE id_am IN " + whereClause);
    }

    private void insertConditionsGroupes(Long id_message, Long idAm, JSONArray conditionGroupesArray, GetResponse<List<LMBMetaModel>> onResponse){
        insertConditionsGroupes(id_message, idAm, conditionGroupesArray, new ArrayList<LMBMetaModel>(), onResponse);
    }

    /**
     * Consumes conditionGroupesArray from the front with remove(0), which changes the array taken
     * from the message. Each step handles one group and recurses, and onResponse fires once, with
     * everything gathered, when the array is empty. For example, groups A with 2 conditions, B
     * with none and C with 1 give [A, a1, a2, C, c1].
     */
    private void insertConditionsGroupes(Long id_message, Long idAm, JSONArray conditionGroupesArray, List<LMBMetaModel> modeleToInsert, GetResponse<List<LMBMetaModel>> onResponse){
        if(conditionGroupesArray.length() == 0){
            onResponse.onResponse(modeleToInsert);
        } else {
            JSONObject conditionGroupe = GetterUtil.getJson(conditionGroupesArray.remove(0));
            JSONArray conditions = GetterUtil.getJsonArray(conditionGroupe, CONDITIONS);

            if(conditions.length() > 0){
                AMConditionGroupe cgToInsert = new AMConditionGroupe();
                cgToInsert.setDatas(FactoryUtils.jsonToMap(conditionGroupe));
                cgToInsert.setData("uuid", GetterUtil.getString(conditionGroupe, "uuid_am_condition_groupe"));
                // Set after setDatas so the parent id from the factory overrides any id_am in the
                // group JSON.
                cgToInsert.setData("id_am", idAm);

                modeleToInsert.add(cgToInsert);

                final JSONArray finalConditionGroupesArray = conditionGroupesArray;
                final List<LMBMetaModel> finalModeleToInsert = modeleToInsert;
                // The next group starts only after this group's conditions are done, which keeps
                // each group ahead of its conditions even when a condition waits on a CSV.
                insertConditions(id_message, conditions, new GetResponse<List<LMBMetaModel>>() {
                    @Override
                    public void onResponse(List<LMBMetaModel> result) {
                        finalModeleToInsert.addAll(result);

                        insertConditionsGroupes(id_message, idAm, finalConditionGroupesArray, finalModeleToInsert, onResponse);
                    }
                });
            } else {
                // A group without conditions is skipped, the remaining groups are still processed
                insertConditionsGroupes(id_message, idAm, conditionGroupesArray, modeleToInsert, onResponse);
            }
        }
    }

    private void insertConditions(Long id_message, JSONArray conditionsArray, GetResponse<List<LMBMetaModel>> onResponse){
        insertConditions(id_message, conditionsArray, new ArrayList<LMBMetaModel>(), onResponse);
    }

    /**
     * Uses the same front-consuming recursion over conditions. A condition whose params contain a
     * filename is added, and the next condition started, only once BulkManager reports back for
     * that file.
     */
    private void insertConditions(final Long id_message, final JSONArray conditionsArray, final List<LMBMetaModel> modeleToInsert, final GetResponse<List<LMBMetaModel>> onResponse){
        if(conditionsArray.length() == 0){
            onResponse.onResponse(modeleToInsert);
        } else {
            JSONObject conditionObject = GetterUtil.getJson(conditionsArray.remove(0));

            final AMCondition condition = new AMCondition();
            condition.setDatas(FactoryUtils.jsonToMap(conditionObject));
            condition.setData("uuid", GetterUtil.getString(conditionObject, "uuid_am_condition"));

            JSONObject params = GetterUtil.getJson(condition.getData("params"));

            if(params.has("filename")){
                Log_Dev.am.d(AnimationMarketingFactory.class, "insertCsv", "Debut du traitement du csv");

                BulkManager.getInstance().post(params, BulkParams.getBackground(id_message), new BulkProcessListener() {
                    @Override
                    public void onResponse(BulkResult result) {
                        if(result == BulkResult.SUCCESS){
                            Log_Dev.am.d(AnimationMarketingFactory.class, "insertCsv", "Fin du traitement du csv");
                        } else {
                            Log_Dev.am.w(AnimationMarketingFactory.class, "insertCsv", "Fin du traitement du csv");
                        }

                        // The condition is kept whatever the BulkResult; a failure only raises the
                        // log level to a warning.
                        modeleToInsert.add(condition);

                        insertConditions(id_message, conditionsArray, modeleToInsert, onResponse);
                    }
                });
            } else {
                modeleToInsert.add(condition);

                insertConditions(id_message, conditionsArray, modeleToInsert, onResponse);
            }
        }
    }

    /**
     * Returns the effect groups for the caller to insert in its batch, but writes each group's
     * effects immediately, so effect rows reach the database before their group rows.
     */
    private List<LMBMetaModel> insertEffectsGroupes(Long idAm, JSONArray effetsGroupesArray){
        List<LMBMetaModel> modelToInsert = new ArrayList<>();

        for (int i = 0; i < effetsGroupesArray.length(); i++) {
            AMEffetGroupe effetGroupe = new AMEffetGroupe();

            try {
                JSONObject grp = effetsGroupesArray.getJSONObject(i);

                effetGroupe.setDatas(FactoryUtils.jsonToMap(grp));
                effetGroupe.setData("id_am", idAm);
                effetGroupe.setData("uuid", GetterUtil.getString(grp, "uuid_am_effet_groupe"));
                effetGroupe.setData("conditions_groupe", GetterUtil.getString(grp , "id_condition_groupe"));
                modelToInsert.add(effetGroupe);

                // Each effect receives the group's ordre, read back from the data copied out of
                // the group JSON.
                insertEffects(effetGroupe.getDataAsInt("ordre"), GetterUtil.getJsonArray(grp, EFFETS));
            } catch (JSONException e) {
                // A group that cannot be read as an object is logged and skipped, and the
                // remaining groups are still processed.
                Log_Dev.edi.w(AnimationMarketingFactory.class, "insertEffectsGroupes", GetterUtil.defaultIfNull(e.getMessage(), e.getCause() != null ? e.getCause().getMessage() : null), e);
            }
        }
        return modelToInsert;
    }

    private void insertEffects(int ordre, JSONArray effetsArray){
        for (int i = 0; i < effetsArray.length(); i++) {
            try {
                // Each effect is built from its JSON plus the group's ordre and inserted on its
                // own; an unreadable entry is logged and skipped.
                AMEffet effet = new AMEffet(effetsArray.getJSONObject(i), ordre);
                effet.insertRowInDatabase();
            } catch (JSONException e) {
                Log_Dev.edi.w(AnimationMarketingFactory.class, "insertEffects", GetterUtil.defaultIfNull(e.getMessage(), e.getCause() != null ? e.getCause().getMessage() : null), e);
            }
        }
    }
}
