/*
 * Applies AM effects to a document on a background task. It first undoes effects stored for the
 * document that no longer qualify, then adds, keeps, replays or deactivates effects for the AMs
 * that match. doInBackground calls generateAllDetails twice: once limited to the AMs flagged OK in
 * newAMs, which feeds removeUnvalidatedEffects, and once widened to AMs already stored on the
 * document, which feeds applyDetailEffects. Each effect row becomes a DetailForAMAndEffect that
 * carries its amount and coupon conditions and its stored AMDocLine. Effects are handled in
 * ascending AM priority, so the compatibility lists built along the way let earlier AMs exclude
 * later ones. The shared applicationResult gathers flags that go to the listener in onPostExecute.
 */
package fr.zalritia.core.process.animationMarketing;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.LongSparseArray;

import fr.zalritia.core.animationMarketing.AMConditionsCheck;
import fr.zalritia.core.animationMarketing.AMConditionsEnum;
import fr.zalritia.core.animationMarketing.ConditionsCheckEnsembles;
import fr.zalritia.core.animationMarketing.IConditions;
import fr.zalritia.core.connecteurs.esb2.factory.FactoryUtils;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.model.animationMarketing.AMCondition;
import fr.zalritia.core.model.animationMarketing.AMDocLine;
import fr.zalritia.core.model.animationMarketing.AMEffetType;
import fr.zalritia.core.model.animationMarketing.AMLineDetailObject;
import fr.zalritia.core.model.animationMarketing.AnimationMarketing;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.task.RCAsyncTask;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.ListUtils;
import fr.zalritia.core.utils.SQLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as an RCAsyncTask with no inputs or outputs. All data comes in through the constructor, and
 * the outcome goes to the listener.
 */
public class ApplyAMProcess extends RCAsyncTask<Void, Void, Void> {

    private LMDocument document;
    private AnimationMarketing.ActivationMode mode;
    /**
     * When non-empty, removeUnvalidatedEffects only looks at stored effects whose AM
     * activation_trigger text contains one of these trigger names. Null or empty means no trigger
     * filter.
     */
    private List<AnimationMarketing.Declencheur> declencheurs;
    /**
     * Condition type refs are quoted for SQL up front, so they can go straight into an IN list.
     * selectConditionsMontant uses them to find the amount-like conditions of a group, and
     * checkConditionMontant re-evaluates those before an effect is applied.
     */
    private List<String> conditionMontantList = Arrays.asList(SQLUtils.sqlEscapeString(AMConditionsEnum.ARTICLES_MONTANT.name()),
            SQLUtils.sqlEscapeString(AMConditionsEnum.ARTICLE_PU_HT.name()),
            SQLUtils.sqlEscapeString(AMConditionsEnum.ARTICLE_PU_TTC.name()),
            SQLUtils.sqlEscapeString(AMConditionsEnum.PANIER_MONTANT_HT.name()),
            SQLUtils.sqlEscapeString(AMConditionsEnum.PANIER_MONTANT_TTC.name()),
            SQLUtils.sqlEscapeString(AMConditionsEnum.ENSEMBLE_ARTICLE.name()),
            SQLUtils.sqlEscapeString(AMConditionsEnum.ENSEMBLE_CATEGORIE.name()),
            SQLUtils.sqlEscapeString(AMConditionsEnum.ENSEMBLE_MARQUE.name()));
    /**
     * Coupon-type condition refs, also pre-quoted. selectConditionWithCoupon uses them to find the
     * condition whose code generateEffetDetails stamps on the effect detail.
     */
    private List<String> conditionCouponList = Arrays.asList(SQLUtils.sqlEscapeString(AMConditionsEnum.COUPON.name()),
            SQLUtils.sqlEscapeString(AMConditionsEnum.CODE_PROMO_MULTIPLE.name()));
    /**
     * Mutated on the background thread by applyAmEffet, removeAmEffet and removeEffectsFrom, then
     * handed to the listener in onPostExecute.
     */
    private AMApplicationResult applicationResult = new AMApplicationResult();
    /**
     * Supplies the OK and KO AM id lists and the satisfied condition groups per AM. Both detail
     * generation and removal read it.
     */
    private AMApplicationResume newAMs;

    private AMApplicationListener listener;
    /**
     * Started in onPreExecute and ended in onPostExecute, so it times the whole task, including
     * both UI-thread callbacks.
     */
    Log_Kpi logKpi;

    /**
     * @param declencheurs Source du déclencheur (A remplir uniquement en cas de changement)
     */
    public ApplyAMProcess(LMDocument document, AnimationMarketing.ActivationMode mode, List<AnimationMarketing.Declencheur> declencheurs, AMApplicationResume newAMs, AMApplicationListener listener) {
        super("Application des AM");
        this.document = document;
        this.mode = mode;

        this.declencheurs = declencheurs;

        this.newAMs = newAMs;
        this.listener = listener;

        // A null document is only reported here. doInBackground then does no work, and the
        // listener still receives the initial result object.
        if (document == null) {
            DocHolder.sendDocNullToCrashlytics("ApplyAMProcess.init");
        }
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        logKpi = new Log_Kpi(Log_Kpi.KpiMetrics.PROCESS_AM_APPLY);
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (document != null) {
            // Times the disabling of save under the VENTE_SAUVEGARDE metric. A second timer below
            // covers re-enabling.
            Log_Kpi logKpi_am = new Log_Kpi(Log_Kpi.KpiMetrics.VENTE_SAUVEGARDE);
            // Saving on the document is switched off before any effect is removed or applied, and
            // switched back on only after both passes finish.
            document.enableSave(false);
            logKpi_am.end();
            Log_Dev.am.i(ApplyAMProcess.class, "doInBackground", "start");

            //D'abord les anciens qu'il faut peut etre supprimer
            removeUnvalidatedEffects(generateAllDetails(true));
            //ensuite l'ajout et la mise a jour des effets
            List<DetailForAMAndEffect> details = generateAllDetails(false);// Si pas de changement, l'effet n'est pas rejoué, peu importe s'il est déjà existant ou non
            // The second pass (false) also includes AMs already stored on the document, so their
            // stored effects can be kept, recomputed or deactivated. An empty list means there is
            // nothing to apply.
            if (!details.isEmpty()) {
                applyDetailEffects(details);
            }
            Log_Kpi.KpiForAm logKpi_save = new Log_Kpi.KpiForAm(Log_Kpi.KpiMetrics.VENTE_SAUVEGARDE);
            document.enableSave(true);
            logKpi_save.end();
            Log_Dev.am.i(ApplyAMProcess.class, "doInBackground", "end");
        } else
            Log_Dev.am.w(ApplyAMProcess.class, "onPreExecute", "Pas de document dans le process d'AMs");
        return null;
    }

    /**
     * Liste l'ensemble de tous les détails nécessaire à l'application
     */
    private List<DetailForAMAndEffect> generateAllDetails(boolean onDocSans1er) {
        // Builds one query listing candidate AM ids. Each id is then expanded into effect details
        // in query order: priority ascending, then any extra AM ordering columns.
        List<DetailForAMAndEffect> details = new ArrayList<>();

        String sqlCommon = "SELECT am.id_am"
                + " FROM animations_marketing as am ";
        // With onDocSans1er false, the LEFT JOIN on the document's AM table plus the OR keeps AMs
        // stored on this document as well as those flagged OK, while still excluding any flagged
        // KO. With true, only OK AMs of the current activation mode are listed. GROUP BY removes
        // the duplicates the join yields when the document has several stored rows.
        String sql = !onDocSans1er ? sqlCommon
                + " LEFT JOIN " + document.getAMTableName() + " as amd ON amd." + document.getKeyName() + " = " + document.getKeyValue()
                + " WHERE (amd.id_am = am.id_am OR am.id_am IN " + SQLUtils.format(newAMs.getIdAmsOk()) + ") "
                + " AND am.id_am NOT IN " + SQLUtils.format(newAMs.getIdAmsKo())
                + " AND am.activation_mode = " + SQLUtils.sqlEscapeString(mode.name())
                + " GROUP BY am.id_am"
                + " ORDER BY am.priorite ASC" :
                sqlCommon +
                        " WHERE am.id_am IN " + SQLUtils.format(newAMs.getIdAmsOk()) + " AND am.activation_mode = " + SQLUtils.sqlEscapeString(mode.name()) +
                        " GROUP BY am.id_am" +
                        " ORDER BY am.priorite ASC";

        List<String> extraColonne = AnimationMarketing.getAMOColonneOrderClause();
        // The extra columns are appended after ORDER BY am.priorite, so they only break ties
        // between AMs of equal priority.
        if (!extraColonne.isEmpty()) {
            sql = sql + ", " + StringUtils.join(extraColonne, ", ");
        }
        List<Long> ams = QueryExecutor.rawSelectLongs(sql);

        Log_Dev.am.i(getClass(), "generateAllDetails", "Liste des AMs a bouclé dans la génération : " + ams + " avec les am déjà sur la vente : " + onDocSans1er);
        for (Long idAm : ams) {
            // Groups come from newAMs for this AM and decide which effect groups count as
            // satisfied in generateDetailsFor.
            List<Long> groupes = newAMs.getGroupes(idAm);
            details.addAll(generateDetailsFor(idAm, groupes, document, onDocSans1er));

        }

        return details;
    }

    /**
     * Renvoi l'ensemble des effets à appliquer pour l'AM en fonction des groupes courant.
     *
     * @param onDocSans1er : Méthode appliqué sur les documents ?
     */
    public List<DetailForAMAndEffect> generateDetailsFor(Long idAm, List<Long> groupes, LMDocument document, boolean onDocSans1er) {

        // Resolves the effect groups tied to the given condition groups. It then selects each
        // effect row to consider, together with the line already stored for the document, if any,
        // through the amd.* columns.
        List<HashMap<String, Object>> hashMaps = QueryExecutor.rawSelect(selectEffectsAndParams(document, selectGroupesEffects(idAm, groupes), idAm, onDocSans1er));

        List<DetailForAMAndEffect> details = new ArrayList<>();

        // No rows only logs a warning, and an empty list is returned.
        if (hashMaps.isEmpty()) {
            Log_Dev.am.w(ApplyAMProcess.class, "generateDetailsFor", "Attention, l'AM " + idAm + " n'a d'effet associé");
        }

        for (HashMap<String, Object> hashMap : hashMaps) {
            String effetRef = GetterUtil.getString(hashMap.get("effet_ref_am_effet_type"));

            long idType = GetterUtil.getLong(hashMap.get("effet_id_am_effet_type"));

            JSONObject parseJsonParams = GetterUtil.getJson(hashMap.get("effet_params"));
            long idAmEffet = GetterUtil.getLong(hashMap.get("effet_id_am_effet"));
            // -1 is the fallback when the column gives no value. In that case conditions_groupe is
            // not written into params.
            Long idGroupe = GetterUtil.getLong(hashMap, "effet_id_am_condition_groupe", -1L);
            boolean isReplayed = GetterUtil.getBoolean(hashMap, "isReplayed");
            try {
                // Example: with groups [4, 7], an effect row tied to group 7 gets
                // conditions_groupe [7], while a row tied to group 9 (kept because it is stored)
                // gets the full [4, 7]. A JSONException from put is swallowed, leaving params as
                // parsed.
                if (!idGroupe.equals(-1L)) {
                    if (groupes.contains(idGroupe)) {
                        parseJsonParams.put("conditions_groupe", Arrays.asList(idGroupe));
                    } else {
                        parseJsonParams.put("conditions_groupe", groupes);
                    }
                }
            } catch (JSONException e) {
            }

            // Looked up per effect row from its condition group: one coupon condition id, and a
            // list of amount-type condition ids that checkConditionMontant later re-evaluates.
            Long conditionWithCoupon = selectConditionWithCoupon(idGroupe);
            List<Long> conditionsMontant = selectConditionsMontant(idGroupe);

            try {
                // valueOf throws IllegalArgumentException for a ref with no enum constant, and
                // such rows are logged and skipped. Inactive effects are dropped without building
                // an AMDocLine.
                AMEffetType.EFFETS effet = AMEffetType.EFFETS.valueOf(effetRef);
                if (effet.isActive()) {
                    // The whole row, including the amd.* columns of any stored line, goes to the
                    // document to rebuild the AMDocLine for this effect. applyDetailEffects reads
                    // it as oldAmDocLine.
                    AMDocLine amDocLine = document.createAMLine(FactoryUtils.mapToJSON(hashMap));
                    DetailForAMAndEffect detailForAMAndEffet = new DetailForAMAndEffect(idAm, idAmEffet, conditionsMontant, conditionWithCoupon, idType, effet, parseJsonParams, amDocLine, isReplayed);
                    Log_Dev.am.d(ApplyAMProcess.class, "generateDetailsFor", detailForAMAndEffet.toString());
                    details.add(detailForAMAndEffet);
                }
            } catch (IllegalArgumentException e) {
                Log_Dev.am.e(ApplyAMProcess.class, "generateDetailsFor", "Erreur sur l'effet " + effetRef);
            }
        }

        return details;
    }

    /**
     * Maps the satisfied condition groups of one AM to its effect group ids. SQLUtils.format
     * renders the list for the IN clause.
     */
    private List<Long> selectGroupesEffects(Long idAm, List<Long> groupes) {
        String sql = "SELECT id_am_effet_groupe FROM am_effets_groupes"
                + " WHERE conditions_groupe IN " + SQLUtils.format(groupes);
        String sqlLastCond = sql + " AND id_am = " + idAm;
        return QueryExecutor.rawSelectLongs(sqlLastCond);
    }

    /**
     * Returns the coupon or multiple-promo-code condition of the given condition group, as a
     * single id.
     */
    private Long selectConditionWithCoupon(Long idGroupe) {
        String sql = "SELECT id_am_condition"
                + " FROM am_conditions as amc "
                + " JOIN am_conditions_types as amct ON amct.id_am_condition_type = amc.id_am_condition_type"
                + " WHERE id_am_condition_groupe = " + idGroupe
                + " AND ref_am_condition_type IN " + SQLUtils.format(conditionCouponList);

        return QueryExecutor.rawSelectLong(sql);
    }

    /**
     * idCondition is compared with id_am_condition_groupe, so callers pass a group id. It returns
     * every amount, unit price, basket total or ensemble condition of that group.
     */
    private List<Long> selectConditionsMontant(Long idCondition) {
        String sql = "SELECT id_am_condition"
                + " FROM am_conditions as amc "
                + " JOIN am_conditions_types as amct ON amct.id_am_condition_type = amc.id_am_condition_type"
                + " WHERE id_am_condition_groupe = " + idCondition
                + " AND ref_am_condition_type IN " + SQLUtils.format(conditionMontantList);
        return QueryExecutor.rawSelectLongs(sql);
    }

    /**
     * Fonction qui renvoi la requete sql utiliser pour déterminer les effets du document et leur paramètre.
     *
     * @param document        - {@link LMDocument} : Document à appliquer les AMs.
     * @param groupes         - {@link List<Long>} : Listes des id groupes correspondant au résultat des conditions.
     * @return {@link String} - Requête SQL.
     */
    private String selectEffectsAndParams(LMDocument document, List<Long> groupes, Long idAM, boolean onDocSans1er) {
        // isReplayed is computed in SQL. It is true when the effect belongs to one of the effect
        // groups just resolved, and false when the row is present only because it is stored on the
        // document. With onDocSans1er true, it is always true.
        String sql = "SELECT amet.ref_am_effet_type as effet_ref_am_effet_type, ame.params as effet_params"
                + ", ameg.conditions_groupe as effet_id_am_condition_groupe"
                + ", ame.id_am_effet as effet_id_am_effet"
                + ", ame.id_am_effet_type as effet_id_am_effet_type"
                + ",ame.id_am_effet_groupe IN " + SQLUtils.format(groupes) + " AS isReplayed"
                + ", amd.*";

        sql += " FROM am_effets ame";
        sql += " JOIN am_effets_types amet ON ame.id_am_effet_type = amet.id_am_effet_type";
        sql += " JOIN am_effets_groupes ameg ON ameg.id_am_effet_groupe = ame.id_am_effet_groupe";
        // The LEFT JOIN keeps effects with no stored line; their amd.* columns are then null.
        sql += " LEFT JOIN " + document.getAMTableName() + " amd ON amd." + document.getKeyName() + " = " + document.getKeyValue() + " AND amd.id_am_effet = ame.id_am_effet";
        // With onDocSans1er true, only effects of the resolved groups are returned. With false,
        // effects already stored on the document are added even when their group is no longer
        // satisfied.
        sql += (!onDocSans1er ? " WHERE (ame.id_am_effet_groupe IN " + SQLUtils.format(groupes) + " OR amd.id_am_effet IS NOT NULL)" :
                " WHERE ame.id_am_effet_groupe IN " + SQLUtils.format(groupes));
        sql += " AND ameg.id_am = " + idAM;

        return sql;
    }


    /**
     * Supprime les effets qui avait été précédemment appliqué, ce qui nécessite un changement de déclencheur
     */
    private void removeUnvalidatedEffects(List<DetailForAMAndEffect> details) {
        // Lists the distinct effects stored on the document for AMs of the current activation
        // mode, optionally narrowed to AMs whose activation_trigger mentions one of the given
        // triggers.
        String sql = "SELECT aml.id_am_effet, aml.params"
                + " FROM " + document.getAMTableName() + " aml";

        sql += " JOIN animations_marketing am ON aml.id_am = am.id_am";
        sql += " AND activation_mode = " + DatabaseUtils.sqlEscapeString(mode.toString());
        if (this.declencheurs != null && !this.declencheurs.isEmpty()) {
            List<String> activationTriggers = new ArrayList<>();
            for (AnimationMarketing.Declencheur trigger : this.declencheurs) {
                // LIKE with wildcards on both sides matches any activation_trigger text that
                // contains the trigger name. The conditions are OR-ed together, so one matching
                // trigger is enough.
                activationTriggers.add(" activation_trigger LIKE '%" + trigger.name() + "%'");
            }
            sql += " AND (" + StringUtils.join(activationTriggers, " OR ") + ")";
        }

        // The mode and trigger filters sit in the inner JOIN's ON clause, which filters rows the
        // same way a WHERE would. Only the document key test is in WHERE.
        sql += " WHERE " + document.getKeyName() + " = " + document.getKeyValue();
        sql += " GROUP BY aml.id_am_effet";

        List<HashMap<String, Object>> hashMaps = QueryExecutor.rawSelect(sql);
        // Nothing stored for this document and mode means there is nothing to undo.
        if (hashMaps.isEmpty()) {
            return;
        }

        // Holds the KO AM ids. A stored effect is kept only if some first-pass detail has the same
        // effect id and an AM outside this list.
        List<Long> newIdOk = newAMs.getIdAmsKo();
        Log_Dev.am.i(ApplyAMProcess.class, "removeUnvalidatedEffects", "Details : " + details + "\nAM actives : " + newIdOk + "\n" + sql);

        // Example: stored effects 10 and 11, and details containing effect 10 for AM 3, which is
        // not KO. Effect 10 is kept, and effect 11 is undone through removeEffectsFrom.
        for (HashMap<String, Object> hashMap : hashMaps) {
            long idAmEffet = GetterUtil.getLong(hashMap.get("id_am_effet"));
            boolean appliquer = false;
            for (DetailForAMAndEffect detail : details) {
                if (detail.idAmEffet == idAmEffet && !newIdOk.contains(detail.idAm)) {
                    appliquer = true;
                    break;
                }
            }

            if (!appliquer) {
                removeEffectsFrom(idAmEffet);
            }
        }
    }

    private void removeEffectsFrom(long idAmEffet) {

        // Fetches each stored line of this effect for the document, with its effect type and line
        // key, so each can be undone by the effect's own removeEffect.
        String selectJsonParams = "SELECT amet.ref_am_effet_type, amv.id_am, amv.params, amv." + document.getAMKeyName();
        selectJsonParams += " FROM " + document.getAMTableName() + " amv";
        selectJsonParams += " JOIN am_effets_types amet ON amv.id_am_effet_type = amet.id_am_effet_type";
        selectJsonParams += " WHERE amv." + document.getKeyName() + " = " + document.getKeyValue();
        selectJsonParams += " AND amv.id_am_effet = " + idAmEffet;

        List<HashMap<String, Object>> hashMaps = QueryExecutor.rawSelect(selectJsonParams);
        for (HashMap<String, Object> hashMap : hashMaps) {
            String effetRef = GetterUtil.getString(hashMap.get("ref_am_effet_type"));
            JSONObject parseJsonParams = GetterUtil.getJson(hashMap.get("params"));
            long idAm = GetterUtil.getLong(hashMap.get("id_am"));
            try {
                AMEffetType.EFFETS effet = AMEffetType.EFFETS.valueOf(effetRef);
                if (Log_Dev.am.i()) {
                    Log_Dev.am.i(ApplyAMProcess.class, "removeEffectsFrom", "Suppression de l'effet [" + idAmEffet + "] " + parseJsonParams);
                }
                // The details sub-object of the stored params becomes the line detail passed to
                // removeEffect. The stored line is deleted only when removeEffect reports success;
                // on false it stays, and only a warning is logged.
                if (effet.effetApplication.removeEffect(idAm, document, new AMLineDetailObject(idAmEffet, GetterUtil.getJson(parseJsonParams, "details")), parseJsonParams)) {
                    long amDetailIdValue = GetterUtil.getLong(hashMap.get(document.getAMKeyName()));
                    // Deletes by the line's own key, so only this stored line goes, not other
                    // lines of the same effect.
                    String deleteSql = "DELETE FROM " + document.getAMTableName() + " WHERE " + document.getAMKeyName() + " = " + amDetailIdValue;
                    QueryExecutor.rawSelect(deleteSql);
                    applicationResult.somethingApplied = true;
                } else {
                    Log_Dev.am.w(ApplyAMProcess.class, "removeEffectsFrom", "Erreur sur la suppression de l'effet " + parseJsonParams);
                }
            } catch (IllegalArgumentException e) {
                // An unknown effect ref leaves the stored line in place.
                Log_Dev.am.w(ApplyAMProcess.class, "removeEffectsFrom", "Erreur sur la suppression de l'effet " + parseJsonParams);
            }
        }

    }

    /**
     * @param details -{@link List< DetailForAMAndEffect>} : Details a appliquer
     */
    public void applyDetailEffects(List<DetailForAMAndEffect> details) {
        // cumulNonCompatible gathers the AM ids declared non-concurrent by each AM applied or kept
        // so far, and amPrioritesAppliquees lists those AMs. Because details arrive in priority
        // order, an earlier AM blocks a later one it excludes, and a later AM that excludes an
        // earlier one is blocked too.
        ArrayList<Long> cumulNonCompatible = new ArrayList<>();
        ArrayList<Long> amPrioritesAppliquees = new ArrayList<>();

        for (DetailForAMAndEffect detail : details) {
            List<Long> idAmNonCompatibles;

            String addLibStr = GetterUtil.getString(detail.params, "ligne_add_lib", "");
            String infoEffect = detail.effet.effetType.name() + " : " + StringUtils.defaultIfBlank(addLibStr, "Pas de lib");
            Log_Kpi.KpiAMEffet logKpi = new Log_Kpi.KpiAMEffet(Log_Kpi.KpiMetrics.PROCESS_APPLY_EFFET, infoEffect);
            try {
                // Skipped without touching the document or its stored lines; the KPI timer is not
                // ended on this path.
                if (!detail.effet.isActive()) {
                    Log_Dev.am.w(ApplyAMProcess.class, "applyDetailEffects", "Effet : " + infoEffect + " non applicable en mode SCO");
                    continue;
                }

                AMDocLine oldDetail = detail.oldAmDocLine;

                AMEffetType.EFFETS effet = detail.effet;
                idAmNonCompatibles = AnimationMarketing.getAllIdAMNonConcurrente(detail.idAm);
                // Passed as the applied flag when a line is inserted, so a popup line is stored
                // with applied false.
                boolean isNotPopup = !detail.effet.effetType.equals(AMEffetType.EffetType.popup);

                // Case one: an active stored line exists. If the effect is still compatible and
                // its amount conditions hold, it is kept, and an advantage effect is recomputed
                // and replaced only when its detail changed. Otherwise the effect is undone, and
                // the line is set inactive and unapplied.
                if (oldDetail != null && oldDetail.isActif()) {// Priorité de l'AM est déjà appliquée
                    if (isCompatible(cumulNonCompatible, amPrioritesAppliquees, idAmNonCompatibles, detail.idAm) && checkConditionMontant(detail, infoEffect)) {
                        // Only effects whose group was satisfied again this run may be recomputed.
                        // A line kept only because it was stored stays as it is.
                        if (detail.isReplayed) {//On applique pas le changement de paramètres si on ne peut pas le rejouer.
                            if (effet.effetType.equals(AMEffetType.EffetType.advantage)) {
                                //Uniquement adapter à l'avantage . C'est la méthode qui me permet de voir si j'ai un changement.
                                AMLineDetailObject detailObject = generateEffetDetails(detail, effet, infoEffect);
                                // Order matters: the old detail is removed from the document
                                // before the new one is applied, and then the line is rewritten.
                                // Insert uses CONFLICT_REPLACE, so a row clashing on a unique key
                                // replaces the stored one.
                                if (!isSameDetailJSON(detailObject, detail)) {
                                    removeAmEffet(detail, oldDetail, oldDetail.getDetails(), effet, infoEffect);
                                    applyAmEffet(detail, detailObject.toJson(), effet, infoEffect, oldDetail);
                                    insertAMDocLine(detail, detail.params, detailObject.toJson(), true, isNotPopup, infoEffect);
                                } else {
                                    Log_Dev.am.d(ApplyAMProcess.class, "applyDetailEffects", "Effet (avantage) déjà appliqué et pas de changement : " + infoEffect);
                                    //On ne rejoue pas l'effet
                                }
                            } else {
                                Log_Dev.am.d(ApplyAMProcess.class, "applyDetailEffects", "Effet déjà appliqué et pas de changement : " + infoEffect);
                                //Pas d'action
                            }
                        } else {
                            Log_Dev.am.d(ApplyAMProcess.class, "applyDetailEffects", "Effet déjà appliqué et pas rejouée, pas de changement : " + infoEffect);
                            //On ne rejoue pas l'effet
                        }
                        //Dans tous les cas on le remet en top
                        majListCumulPrio(cumulNonCompatible, amPrioritesAppliquees, detail, idAmNonCompatibles);
                    } else {// L'AM n'est plus compatible, je l'enleve
                        Log_Dev.am.d(ApplyAMProcess.class, "applyDetailEffects", "Effet non compatible : " + infoEffect);
                        // The undo uses the details stored on the old line, which match what was
                        // applied to the document.
                        removeAmEffet(detail, oldDetail, oldDetail.getDetails(), effet, infoEffect);
                        //Désactive l'effet
                        majAMDocLine(oldDetail, infoEffect, false, false);
                    }
                } else {//L'effet n'est pas appliqué actuellement
                    // Case two: no active stored line. A compatible effect whose amount conditions
                    // hold gets fresh details, a stored line and then its application. Otherwise a
                    // line is still stored with empty details and with actif and applied false,
                    // and the AM does not enter the compatibility lists.
                    boolean isCompatible = isCompatible(cumulNonCompatible, amPrioritesAppliquees, idAmNonCompatibles, detail.idAm);
                    if (isCompatible && checkConditionMontant(detail, infoEffect)) {
                        AMLineDetailObject detailObject = generateEffetDetails(detail, effet, infoEffect);
                        // The line is inserted before applyAmEffet because applyAmEffet updates
                        // that same line's flags by its key.
                        AMDocLine amDocLine = insertAMDocLine(detail, detail.params, detailObject.toJson(), true, isNotPopup, infoEffect);
                        applyAmEffet(detail, detailObject.toJson(), effet, infoEffect, amDocLine);
                        majListCumulPrio(cumulNonCompatible, amPrioritesAppliquees, detail, idAmNonCompatibles);
                    } else {
                        Log_Dev.am.d(ApplyAMProcess.class, "applyDetailEffects", "Effet non compatible : " + infoEffect);
                        insertAMDocLine(detail, detail.params, new JSONObject(), false, false, infoEffect);
                    }
                }
            } catch (Exception e) {
                // Any failure only skips this effect. The loop goes on to the next one, and the
                // KPI timer still ends.
                Log_Dev.am.e(getClass(), "applyDetailEffects", "Echec d'application de l'effet : " + infoEffect + " erreur : " + e.getMessage());
            }
            logKpi.end();
        }
        // Clears the ensemble condition caches once the whole list has been processed.
        resetCach();
    }

    private void resetCach() {
        // Any exception here is ignored, including a cast failure if a check is not a
        // ConditionsCheckEnsembles.
        try{
            ((ConditionsCheckEnsembles)AMConditionsEnum.ENSEMBLE_ARTICLE.conditionsCheck).resetEnsembleManagerCache();
            ((ConditionsCheckEnsembles)AMConditionsEnum.ENSEMBLE_CATEGORIE.conditionsCheck).resetEnsembleManagerCache();
            ((ConditionsCheckEnsembles)AMConditionsEnum.ENSEMBLE_MARQUE.conditionsCheck).resetEnsembleManagerCache();
        }catch (Exception ignored) {
        }
    }

    //On check si le détail appliqué sur la vente est identique à celui existant
    protected boolean isSameDetailJSON(AMLineDetailObject detailObject, DetailForAMAndEffect detail) {
        // Compares the quantity first, then the per-line amounts. Because LongSparseArray keys are
        // sorted, an index-by-index walk suffices. BigDecimal compareTo ignores scale: new {qte 2,
        // lines {5: 1}} equals old {qte 2, lines {5: 1.0}}, but a changed qte or an extra line id
        // does not.
        JSONObject paramsNew = detailObject.toJson();
        JSONObject paramsOld = detail.oldAmDocLine.getDetails();
        Long qteAmNew = GetterUtil.getLong(paramsNew, "qte");
        Long qteAmOld = GetterUtil.getLong(paramsOld, "qte");
        if (!qteAmNew.equals(qteAmOld)) {
            return false;
        }

        JSONObject jsonArticlesNew = GetterUtil.getJson(paramsNew, "lines");
        LongSparseArray<BigDecimal> articlesNew = AMLineDetailObject.fromJson(jsonArticlesNew);
        JSONObject jsonArticlesOld = GetterUtil.getJson(paramsOld, "lines");
        LongSparseArray<BigDecimal> articlesOld = AMLineDetailObject.fromJson(jsonArticlesOld);

        // Same lines with the same quantities (the keys of a LongSparseArray are sorted).
        if (articlesNew.size() != articlesOld.size()) {
            return false;
        }
        for (int i = 0; i < articlesNew.size(); i++) {
            if (articlesNew.keyAt(i) != articlesOld.keyAt(i) || articlesNew.valueAt(i).compareTo(articlesOld.valueAt(i)) != 0) {
                return false;
            }
        }
        return true;
    }

    protected AMLineDetailObject generateEffetDetails(DetailForAMAndEffect detail, AMEffetType.EFFETS effet, String infoEffect) {
        Log_Kpi.KpiAMEffet logKpi = new Log_Kpi.KpiAMEffet(Log_Kpi.KpiMetrics.GENERATE_DETAIL_EFFET, infoEffect);
        // Tells the effect how many times it may apply; see getNbApplication.
        BigDecimal nbApp = getNbApplication(effet);
        //Génération du détail de la ligne.
        AMLineDetailObject detailObject = effet.effetApplication.getAMDetail(detail.idAm, detail.idAmEffet, document, detail.params, nbApp);

        //Mise à jour des détails concernant le coupon si besoins.
        Long idCoupon = detail.conditionWithCouponId;
        // The condition's type is reloaded to pick its check. Only coupon-capable checks supply a
        // code; with other checks, or no coupon condition, the detail gets no code.
        if (idCoupon != null && idCoupon > 0) {
            Long type = QueryExecutor.rawSelectLong("SELECT id_am_condition_type FROM am_conditions WHERE id_am_condition = " + idCoupon);
            AMConditionsCheck conditionsCheck = AMCondition.get(type).conditionsCheck;
            if (conditionsCheck instanceof IConditions.ConditionWithCoupon) {
                String code = ((IConditions.ConditionWithCoupon) conditionsCheck).getCoupon(document, idCoupon);
                detailObject.setCoupon(code);
            }
        }
        logKpi.end();
        Log_Dev.am.i(ApplyAMProcess.class, "generateEffetDetails", "Génération des détails de l'effet : " + infoEffect);

        return detailObject;
    }

    /**
     * Applies the effect to the document with the given details, then sets result flags and
     * updates the stored line by its key. Popups get applied false and actif true and raise
     * somethingToPop. Other effects get applied and actif true.
     */
    protected void applyAmEffet(DetailForAMAndEffect detail, JSONObject oldParamDetail, AMEffetType.EFFETS effectType, String infoEffet, AMDocLine oldAmDetail) {
        Log_Dev.am.i(ApplyAMProcess.class, "applyAmEffet", "Application de l'effet : " + infoEffet + " json details : " + oldParamDetail);

        Log_Kpi.KpiAMEffet logKpi = new Log_Kpi.KpiAMEffet(Log_Kpi.KpiMetrics.APPLY_EFFETS_AM, infoEffet);
        effectType.effetApplication.applyEffet(detail.idAm, document, detail.params, new AMLineDetailObject(detail.idAmEffet, oldParamDetail));
        logKpi.end();

        applicationResult.somethingApplied = true;
        boolean rejouable;

        AMEffetType.EffetType effet = detail.effet.effetType;
        if (effet.equals(AMEffetType.EffetType.popup)) {
            applicationResult.somethingToPop = true;
            rejouable = false;
            majAMDocLine(oldAmDetail, infoEffet, rejouable, true);
        } else {
            // Assigned rather than combined, so it ends up reflecting the last non-popup effect
            // applied in the run.
            applicationResult.advantageApplied = effet.equals(AMEffetType.EffetType.advantage) || effet.equals(AMEffetType.EffetType.advantage_fixe);
            rejouable = true;
            // Changes the in-memory line; the UPDATE that follows writes both flags to the table.
            oldAmDetail.setApplied(true);
            //Met à True l'effet si appliqué et rejouable
            majAMDocLine(oldAmDetail, infoEffet, true, rejouable);
        }
        Log_Dev.am.i(ApplyAMProcess.class, "applyAmEffet", "ApplicationResult : " + applicationResult);
    }

    /**
     * Undoes the effect on the document using the given old details and the stored line's params.
     * The stored line itself is left for the caller to rewrite or deactivate.
     */
    protected void removeAmEffet(DetailForAMAndEffect detail, AMDocLine amDocLine, JSONObject detailsOld, AMEffetType.EFFETS effectType, String infoEffet) {
        Log_Dev.am.d(ApplyAMProcess.class, "removeAmEffet", "Suppression de l'effet : " + infoEffet + " json details : " + detailsOld);

        Log_Kpi.KpiAMEffet logKpi = new Log_Kpi.KpiAMEffet(Log_Kpi.KpiMetrics.REMOVE_EFFETS_AM, infoEffet);
        effectType.effetApplication.removeEffect(detail.idAm, document, new AMLineDetailObject(detail.idAmEffet, detailsOld), amDocLine.getJsonParams());
        logKpi.end();

        applicationResult.somethingApplied = true;
    }

    /**
     * rejouable becomes the line's actif flag and active becomes its applied flag.
     */
    protected AMDocLine insertAMDocLine(DetailForAMAndEffect detail, JSONObject paramsOld, JSONObject detailsNew, boolean rejouable, boolean active, String infoEffet) {
        AMDocLine amDocLine = document.createAMLine(detail.idAmEffet, detail.idAm, detail.idEffetType, paramsOld);
        amDocLine.setDetails(detailsNew);
        amDocLine.setActif(rejouable);
        amDocLine.setApplied(active);

        Log_Dev.am.d(ApplyAMProcess.class, "insertAMDocLine", "Insertion de la ligne d'effet  : " + infoEffet + " actif : " + rejouable + " applied : " + active);

        // CONFLICT_REPLACE makes the insert overwrite any row clashing on a unique key instead of
        // failing.
        DatabaseMaster.getInstance().insert(amDocLine.getSqlTableName(), null, amDocLine.getContentValues(), SQLiteDatabase.CONFLICT_REPLACE);

        return amDocLine;
    }

    /**
     * Parameter order is applied then actif. The update targets the line by its own key within the
     * document's AM table.
     */
    protected void majAMDocLine(AMDocLine amDocLine, String infoEffet, boolean applied, boolean actif) {
        Log_Dev.am.d(ApplyAMProcess.class, "majAMDocLine", "Insertion de la ligne d'effet  : " + infoEffet + " actif : " + actif + " applied : " + applied);
        DatabaseMaster.getInstance().execSQL("UPDATE " + document.getAMTableName() + " SET applied = " + (applied ? 1 : 0) + ", actif = " + (actif ? 1 : 0) + " WHERE " + amDocLine.getKeyName() + " = " + amDocLine.getKeyValue());
    }

    //Ajout des  ids d'AM non compatible et ajout de l'am en cours dans la liste des am prioritaire appliqué.
    protected void majListCumulPrio(List<Long> cumulNonCompatible, List<Long> amPrioritesAppliquees, DetailForAMAndEffect detail, List<Long> idAmNonCompatibles) {
        // Duplicates are allowed, since the lists are only read with contains and a shared-element
        // test.
        cumulNonCompatible.addAll(idAmNonCompatibles);
        amPrioritesAppliquees.add(detail.idAm);

    }

    /**
     * Vérifie la compatibilité d'une AM par rapport au cumul et la liste prioritaire appliqué.
     *
     * @param cumulNonCompatible    - {@link List< Long>} : Liste des ids d'AMs non compatible cumulé.
     * @param amPrioritesAppliquees - {@link List< Long>} : Liste des ids d'AMs avec la priorité la plus haute.
     * @return - {@link Boolean} : AM compatible ?
     */
    protected boolean isCompatible(List<Long> cumulNonCompatible, List<Long> amPrioritesAppliquees, List<Long> idAmNonCompatibles, Long idAm) {
        // Example: AM 8 lists AM 3 as non-concurrent and AM 3 was applied earlier, so AM 8 is
        // incompatible. Likewise, if an earlier AM listed 8, then 8 is in cumulNonCompatible and
        // is refused.
        return !cumulNonCompatible.contains(idAm) && !ListUtils.hastSameElement(idAmNonCompatibles, amPrioritesAppliquees);
    }

    /**
     * Each amount condition of the effect's group must pass. Null or non-positive ids and checks
     * that are not ConditionMontant are skipped, so an empty list passes.
     */
    private boolean checkConditionMontant(DetailForAMAndEffect detail, String infoEffect) {
        for (Long idCond : detail.conditionsMontant) {
            if (idCond != null && idCond > 0) {
                AMConditionsCheck conditionsCheck = AMCondition.get(QueryExecutor.rawSelectLong("SELECT id_am_condition_type FROM am_conditions WHERE id_am_condition = " + idCond)).conditionsCheck;
                if (conditionsCheck instanceof IConditions.ConditionMontant) {
                    Log_Kpi.KpiAMEffet logKpi = new Log_Kpi.KpiAMEffet(Log_Kpi.KpiMetrics.CHECK_MONTANT, infoEffect);
                    boolean ok = ((IConditions.ConditionMontant) conditionsCheck).isOk(document, detail.idAm, idCond);
                    logKpi.end();
                    if (!ok) {
                        return false;
                    }
                }
            }
        }
        return true;
    }


    private BigDecimal getNbApplication(AMEffetType.EFFETS effet) {
        if (effet.multiApplication) {
            // The document's count of articles with positive quantity, converted to BigDecimal,
            // lets a multi-application effect apply once per such article.
            return GetterUtil.getBigDecimal(document.selectNbArticlesPositiveQte());
        } else {
            return BigDecimal.ONE;
        }
    }


    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (logKpi != null) {
            logKpi.end();
        }

        // Runs on the UI thread after the background pass, with the flags set along the way.
        listener.onDone(applicationResult);
    }

    /**
     * One effect of one AM to process: the amount and coupon condition ids of its group, its
     * params (possibly with conditions_groupe), the stored line rebuilt from the query, and
     * whether its group was satisfied again this run.
     */
    public static class DetailForAMAndEffect {
        long idAm;
        long idAmEffet;
        List<Long> conditionsMontant;
        Long conditionWithCouponId;
        long idEffetType;
        AMEffetType.EFFETS effet;
        JSONObject params;
        /**
         * Rebuilt from the amd.* columns; applyDetailEffects treats the effect as already applied
         * when this line is actif.
         */
        AMDocLine oldAmDocLine;
        boolean isReplayed;

        public DetailForAMAndEffect(long idAm, long idAmEffet, List<Long> conditionsMontant, Long conditionWithCouponId,
                                    long idEffetType, AMEffetType.EFFETS effet, JSONObject params, AMDocLine oldAmDocLine, boolean isReplayed) {
            this.idAm = idAm;
            this.idAmEffet = idAmEffet;
            this.conditionsMontant = conditionsMontant;
            this.conditionWithCouponId = conditionWithCouponId;
            this.idEffetType = idEffetType;
            this.effet = effet;
            this.params = params;
            this.oldAmDocLine = oldAmDocLine;
            this.isReplayed = isReplayed;
        }

        @Override
        public String toString() {
            return effet.name() + " AM " + idAm + " AM EFFET " + idAmEffet;
        }
    }
}
