/*
 * Background task that decides which AMs apply to a document. It loads the AMs active now for a
 * given activation mode and triggers, then walks one database row per condition. A group is
 * recorded once all its conditions pass, so conditions within a group must all hold while any one
 * group is enough for its AM. Conditions are evaluated per type through AMConditionsEnum and their
 * OK and KO ids are cached for later rows. onPreExecute creates the shared state, doInBackground
 * fills an AMApplicationResume, and onPostExecute hands it to the GetAnimationsListener.
 */
package fr.zalritia.core.process.animationMarketing;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.util.LongSparseArray;

import fr.zalritia.core.animationMarketing.AMConditionsCheck;
import fr.zalritia.core.animationMarketing.AMConditionsEnum;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.model.animationMarketing.AnimationMarketing;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CheckActiveAMProcess extends AsyncTask<Void, Void, AMApplicationResume> {

    /**
     * ID_CONDITION, RESULT_COLUMN and RESULT_OK are the columns and value endConditionCheck reads
     * from a condition query; NB_CONDITIONS and NB_CONDITIONS_GROUPE name the per-group condition
     * count and per-AM group count selected by selectAMAndCondition.
     */
    private static final String ID_CONDITION = "id_am_condition";
    public static final String RESULT_COLUMN = "result";
    public static final String RESULT_KO = "ko";
    public static final String RESULT_OK = "ok";
    private static final String NB_CONDITIONS = "nb_conditions";
    private static final String NB_CONDITIONS_GROUPE = "nb_conditions_groupes";
    private static final String ID_AM = "id_am";
    private static final String REF_CONDITION = "ref_am_condition_type";
    private GetAnimationsListener listener;
    private LMDocument doc;

    private LongSparseArray<Long> AMToPostTraite;
    private List<Long> amKO;

    //Nombre de conditions déjà validées par groupe
    private LongSparseArray<Integer> nbConditionsGroupeOK;

    //Nombre de conditions KO par groupe
    private LongSparseArray<Integer> nbConditionGroupKO;

    //Liste des ids des conditions déjà KO du document
    private List<Long> conditionsKO;

    //Liste des ids des conditions déjà OK
    private List<Long> conditionsOK;

    //Liste des groupes des conditions invalides
    private List<Long> conditionsGroupeKO;

    private AMApplicationResume amApplicationResume;
    private AnimationMarketing.ActivationMode mode;
    private List<AnimationMarketing.Declencheur> declencheurs;

    /**
     * Only stores its arguments; the working collections are created in onPreExecute, which
     * AsyncTask runs before doInBackground, so the task must be started with execute, and as an
     * AsyncTask it runs once.
     */
    public CheckActiveAMProcess(LMDocument lmDocument, AnimationMarketing.ActivationMode mode, List<AnimationMarketing.Declencheur> declencheurs, GetAnimationsListener listener) {
        this.doc = lmDocument;
        this.mode = mode;
        this.listener = listener;
        this.declencheurs = declencheurs;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        conditionsKO = new ArrayList<>();
        conditionsOK = new ArrayList<>();
        conditionsGroupeKO = new ArrayList<>();
        amApplicationResume = new AMApplicationResume();

        amKO = new ArrayList<>();
        AMToPostTraite = new LongSparseArray<>();
        nbConditionsGroupeOK = new LongSparseArray<>();
        nbConditionGroupKO = new LongSparseArray<>();

    }

    @Override
    protected AMApplicationResume doInBackground(Void... params) {
        Log_Kpi.KpiForAm kpi = new Log_Kpi.KpiForAm(Log_Kpi.KpiMetrics.PROCESS_AM_CHECKER);
        //si un type de condition est KO => le groupe est KO
        checkAMs();
        kpi.end();
        return amApplicationResume;
    }

    private AMApplicationResume checkAMs() {
        Log_Kpi.KpiForAm kpi2 = new Log_Kpi.KpiForAm(Log_Kpi.KpiMetrics.GET_AM_AND_CONDITION);
        //ON trie par la priorité afin de traiter les AM les plus prio en premier
        List<Long> amsToActivate = getActiveAMIds(mode, declencheurs);
        // Copy taken before the loop because amsToActivate shrinks as AMs go KO, while manageAmKo
        // needs every AM that was tested.
        List<Long> amsToActivateClone = new ArrayList<>(amsToActivate);
        // One row per condition of the candidate AMs, carrying among others its AM, group,
        // condition type ref, the group's condition count and the AM's group count.
        List<HashMap<String, Object>> rawSelect = selectAMAndCondition(amsToActivate);
        kpi2.end();

        for (HashMap<String, Object> current : rawSelect) {
            String amIdByAmLib = GetterUtil.getString(current.get("lib"));
            // Stops early once every candidate AM has been invalidated; the list only shrinks in
            // the cached-KO branch below.
            if (amsToActivate.isEmpty()) {
                Log_Dev.am.d(getClass(), "doInBackground", "Fin car toutes les AM ont étaient testées");
                break;
            }

            long idAM = GetterUtil.getLong(current.get(ID_AM));
            long idGroupe = GetterUtil.getLong(current.get("id_am_condition_groupe"));
            long idCondition = GetterUtil.getLong(current.get("id_am_condition"));

            if (amKO.contains(idAM)) {
                Log_Dev.am.d(CheckActiveAMProcess.class, "doInBackground", "L'animation marketing " + StringUtils.defaultIfBlank(amIdByAmLib, "PAS DE LIB, id :" + idAM) + " est KO");
                continue;
            }

            // One KO condition rules out the whole group, so its remaining rows are skipped.
            if (conditionsGroupeKO.contains(idGroupe)) {
                Log_Dev.am.d(CheckActiveAMProcess.class, "doInBackground", "Le groupe de condition " + idGroupe + " de l'AM " + StringUtils.defaultIfBlank(amIdByAmLib, "PAS DE LIB, id :" + idAM) + " est KO");
                continue;
            }

            Boolean conditionEstValide = null;

            // Condition already evaluated OK by an earlier type check: count it for this group,
            // and when the count reaches nb_conditions, for example the third OK of a
            // three-condition group, record the group as activated for the AM. Execution then
            // falls through to the checks below.
            if (conditionsOK.contains(idCondition)) {
                conditionEstValide = true;
                int countConditionTmp = nbConditionsGroupeOK.get(idGroupe, 0);
                nbConditionsGroupeOK.put(idGroupe, ++countConditionTmp);
                if (nbConditionsGroupeOK.get(idGroupe) == GetterUtil.getInt(current.get(NB_CONDITIONS))) {
                    amApplicationResume.put(idAM, idGroupe);
                }

            } else if (conditionsKO.contains(idCondition)) {
                int countCondtiontmp = nbConditionGroupKO.get(idGroupe, 0);
                nbConditionGroupKO.put(idGroupe, ++countCondtiontmp);
                conditionsGroupeKO.add(idGroupe);
                if (nbConditionGroupKO.get(idGroupe) == GetterUtil.getInt(current.get(NB_CONDITIONS_GROUPE))) {
                    amKO.add(idAM);
                    amsToActivate.remove(idAM);
                }
                continue;
            }

            int realNbConditions = GetterUtil.getInt(current.get(NB_CONDITIONS));

            // The default of -1 never equals a real condition count, so this only fires for a
            // group whose count is already complete.
            if (nbConditionsGroupeOK.get(idGroupe, -1) == realNbConditions) {
                amApplicationResume.put(idAM, idGroupe);
                Log_Dev.am.d(CheckActiveAMProcess.class, "doInBackground", "Toutes les conditions de l'AM " + idAM + " sont déjà validés: on valide l'AM");
            } else if(conditionEstValide == null){
                String refConditionCourrante = GetterUtil.getString(current.get(REF_CONDITION));
                // Evaluates the whole condition type, passing the AMs still to test; the OK and KO
                // ids it returns are cached so later rows of the same type reuse them without
                // another check.
                ConditionResult conditionResult = checkCondition(amsToActivate, refConditionCourrante, doc);

                // A null result, as for an unknown ref, caches nothing, so later rows of this
                // condition are evaluated again.
                if (conditionResult != null) {
                    conditionsOK.addAll(conditionResult.ok);
                    conditionsKO.addAll(conditionResult.ko);

                    if (conditionsOK.contains(idCondition)) {
                        int countConditionTmp = nbConditionsGroupeOK.get(idGroupe, 0);
                        nbConditionsGroupeOK.put(idGroupe, ++countConditionTmp);
                    } else if (conditionsKO.contains(idCondition)) {
                        int countCondtiontmp = nbConditionGroupKO.get(idGroupe, 0);
                        nbConditionGroupKO.put(idGroupe, ++countCondtiontmp);
                        conditionsGroupeKO.add(idGroupe);
                        Log_Dev.am.d(CheckActiveAMProcess.class, "doInBackground", "Invalidation de l'AM " + idAM);
                        continue;
                    }
                }

                // Example: in a two-condition group whose first condition was counted earlier, the
                // count reaches 2 here and the group is recorded as activated.
                if (nbConditionsGroupeOK.get(idGroupe, 0) == realNbConditions) {
                    amApplicationResume.put(idAM, idGroupe);
                    Log_Dev.am.d(CheckActiveAMProcess.class, "doInBackground", "Toutes les conditions de l'AM " + idAM + " sont validés");
                    String lib = GetterUtil.getString(current.get("lib"));

                    Log_Dev.am.i(CheckActiveAMProcess.class, "doInBackground",
                            "L'animation marketing [" + idAM + "]" + StringUtils.defaultIfBlank(lib, "") + " est validée");
                }
            }
        }


        // Every tested AM that never got an activated group is listed as KO.
        amApplicationResume.manageAmKo(amsToActivateClone);

        return amApplicationResume;
    }

    @Override
    protected void onPostExecute(AMApplicationResume amApplicationResume) {
        // Runs on the main thread per AsyncTask; the listener receives the resume built in the
        // background.
        Log_Dev.am.d(CheckActiveAMProcess.class, "onPostExecute", "AMs à appliquer : " + amApplicationResume.getIdAmsOk() + " => Groupes : " + amApplicationResume.getAllGroupes() + " AMs KO : " + amApplicationResume.getIdAmsKo());
        listener.activeAnimations(amApplicationResume);
    }


    /**
     * Builds the shared filter: AM flagged active, local current time within its start and end
     * dates, and matching activation mode escaped as an SQL string. With a non-null trigger list
     * each trigger name becomes a substring LIKE test, so triggers X and Y add AND (
     * activation_trigger LIKE '%X%' OR activation_trigger LIKE '%Y%').
     */
    private static String generateWhereClause(AnimationMarketing.ActivationMode activationMode, List<AnimationMarketing.Declencheur> declencheurs) {
        String toReturn = " am.actif = 1 " +
                "AND Datetime('now','localtime') BETWEEN Datetime(am.date_debut) AND Datetime(am.date_fin) " +
                " AND activation_mode = " + DatabaseUtils.sqlEscapeString(activationMode.name());

        if (declencheurs != null) {
            List<String> decl = new ArrayList<>();
            for (AnimationMarketing.Declencheur d : declencheurs) {
                decl.add(" activation_trigger LIKE '%" + d.name() + "%'");
            }
            toReturn += " AND (" + StringUtils.join(decl, " OR ") + ")";
        }
        return toReturn;
    }

    /**
     * Retourne la liste des ids des AM actives
     */
    public static List<Long> getActiveAMIds(AnimationMarketing.ActivationMode activationMode, List<AnimationMarketing.Declencheur> declencheurs) {
        // The join to am_conditions_groupes keeps only AMs with at least one condition group, and
        // GROUP BY returns each id once.
        String toReturn = "SELECT am.id_am FROM animations_marketing am JOIN am_conditions_groupes cg ON am.id_am = cg.id_am WHERE ";
        toReturn += generateWhereClause(activationMode, declencheurs);
        toReturn += " GROUP BY am.id_am";
        List<HashMap<String, Object>> rawSelect = QueryExecutor.rawSelect(toReturn);

        List<Long> amActive = new ArrayList<>();
        for (HashMap current : rawSelect) {
            amActive.add(GetterUtil.getLong(current.get(ID_AM)));
        }
        Log_Dev.am.d(CheckActiveAMProcess.class, "getActiveAMIds", "Animations à tester : " + amActive.toString());
        return amActive;
    }

    /**
     * The inner query yields, per AM and group, the group's condition count and the AM's distinct
     * group count; the outer query lists every condition with its type ref and joins those counts
     * onto each row.
     */
    private static List<HashMap<String, Object>> selectAMAndCondition(List<Long> ids){
        //Liste des animations marketings éligibles et leurs conditions.
        String select = "SELECT id_am"+
                        ", id_am_condition_groupe" +
                        ", (SELECT COUNT(DISTINCT id_am_condition_groupe) FROM am_conditions_groupes WHERE id_am = animations_marketing.id_am) nb_conditions_groupes" +
                        ", COUNT(id_am_condition) nb_conditions" +
                        " FROM animations_marketing";

        select += " JOIN am_conditions_groupes USING(id_am)";
        select += " JOIN am_conditions USING(id_am_condition_groupe)";
        select += " GROUP BY id_am, id_am_condition_groupe";

        String amCond = "SELECT " + StringUtils.join(new String[] {"am.id_am",
                                                        "am.priorite",
                                                        "amcg.id_am_condition_groupe",
                                                        "am.cumulable",
                                                        "amct.ref_am_condition_type",
                                                        "amc.id_am_condition",
                                                        NB_CONDITIONS,
                                                        NB_CONDITIONS_GROUPE},
                ", ") + ", am.lib";

        // The id list is inlined by turning its toString form into an SQL list, for example [3, 7]
        // into (3, 7).
        amCond += " FROM am_conditions amc"+
                " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type" +
                " JOIN am_conditions_groupes amcg ON amc.id_am_condition_groupe = amcg.id_am_condition_groupe" +
                " JOIN animations_marketing am ON amcg.id_am = am.id_am" +
                " JOIN ("+select+") tmp ON am.id_am = tmp.id_am" +
                " AND tmp.id_am_condition_groupe = amcg.id_am_condition_groupe" +
                " WHERE am.id_am IN "+ids.toString().replace("[", "(").replace("]", ")");

        // Rows come lowest priorite first, then by the columns AnimationMarketing supplies, which
        // fixes the order in which checkAMs evaluates and records AMs.
        amCond += " ORDER BY am.priorite ASC";
        List<String> amoColumns = AnimationMarketing.getAMOColonneOrderClause();
        if(!amoColumns.isEmpty()){
            amCond += ", "+StringUtils.join(amoColumns,", ");
        }
        return  QueryExecutor.rawSelect(amCond);
    }

    /**
     * Resolves the ref to an AMConditionsEnum constant; an unknown ref logs an error and returns
     * null. When the check reports no need for this document, an empty result is returned and no
     * condition is counted either way; otherwise writeCondition produces the OK and KO ids.
     */
    public static ConditionResult checkCondition(List<Long> amsToActivate, String refConditionType, LMDocument doc) {
        Log_Kpi.KpiAMCondition kpiCondition = new Log_Kpi.KpiAMCondition(Log_Kpi.KpiMetrics.CONDITION_AM, refConditionType);

        AMConditionsEnum type = null;
        try {
            type = AMConditionsEnum.valueOf(refConditionType);
        } catch (Exception e) {
            Log_Dev.am.e(CheckActiveAMProcess.class, "checkCondition", "Ref condition inconnue : " + refConditionType);
            return null;
        }

        AMConditionsCheck conditionCheck = type.conditionsCheck;
        if (!conditionCheck.needCheck(doc)) {
            kpiCondition.end();
            return new ConditionResult();
        }

        ConditionResult conditionResult = conditionCheck.writeCondition(doc, refConditionType, amsToActivate);

        if (conditionResult != null) {
            Log_Dev.am.d(CheckActiveAMProcess.class, "checkCondition", "Check du type de condition " + refConditionType + " resultat : " + conditionResult.toString());
        }
        kpiCondition.end();
        return conditionResult;
    }

    /**
     * Runs a condition query whose rows carry a result column and an id_am_condition column. Since
     * matches tests the whole string, only a result of exactly ok counts as OK and any other value
     * is KO; ids of zero or less are dropped. A null or empty cursor yields a result with only the
     * query set.
     */
    public static ConditionResult endConditionCheck(String query, String refCondition) {
        ConditionResult toReturn = new ConditionResult();
        toReturn.query = query;
        Log_Kpi.KpiAMCondition kpiCondition = null;
        if (refCondition != null) {
            kpiCondition = new Log_Kpi.KpiAMCondition(Log_Kpi.KpiMetrics.CHECK_CONDITION_AM, refCondition);
        }
        Cursor cursor = DatabaseMaster.getInstance().rawQuery(query);
        if (cursor == null) {
            return toReturn;
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            return toReturn;
        }
        while (cursor.moveToNext()) {
            boolean isOk = cursor.getString(cursor.getColumnIndex(RESULT_COLUMN)).matches(RESULT_OK);
            long idCondition = cursor.getLong(cursor.getColumnIndex(ID_CONDITION));
            if (idCondition > 0) {
                toReturn.add(idCondition, isOk);
            }
        }

        cursor.close();
        if (kpiCondition != null)
            kpiCondition.end();
        return toReturn;
    }

    /**
     * Condition ids split into OK and KO, plus the query text, which toString shows when both
     * lists are empty.
     */
    public static class ConditionResult {
        public String         query;
        public List<Long>     ok = new ArrayList<>();
        public List<Long>     ko = new ArrayList<>();

        ConditionResult(){}

        void add(long id, boolean add){
            if(add){
                ok.add(id);
            }else{
                ko.add(id);
            }
        }

        @Override
        public String toString() {
            if(ok.isEmpty() && ko.isEmpty()){
                return "Erreur dans la requête : " + query;
            }
            return "OK = "+ok+" | KO =  "+ko;
        }
    }


    /**
     * Receives the finished resume from onPostExecute.
     */
    public interface GetAnimationsListener {
        void activeAnimations(AMApplicationResume amApplicationResume);
    }
}
