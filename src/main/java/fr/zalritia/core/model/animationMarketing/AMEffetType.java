/*
 * Models the marketing-animation effect types table and turns each effect reference into behaviour
 * applied to a sales document. The EFFETS enum binds each reference to an effect kind, an
 * AMEffetApplication strategy and two flags, and the static get overloads map between database ids
 * and enum constants through lazily filled caches. Each strategy works in two steps: getAMDetail
 * builds an AMLineDetailObject naming the document lines and quantities the effect covers, then
 * applyEffet turns that detail into discounts, added lines, info lines or other document changes,
 * and removeEffect undoes them. Line-based strategies pick lines by reading condition rows from
 * am_conditions and keeping the line ids that every line condition accepts. Discount values, caps,
 * tiers and rules all come from the effect's JSON params.
 */
package fr.zalritia.core.model.animationMarketing;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.LongSparseArray;

import fr.zalritia.core.animationMarketing.AMConditionsCheck;
import fr.zalritia.core.animationMarketing.AMConditionsEnum;
import fr.zalritia.core.animationMarketing.EnsembleManager;
import fr.zalritia.core.animationMarketing.IConditions;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.articles.ArticleExterne;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.document.LMBDocLineInfo;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBDocLineWithCarac;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.LMDocumentWithCarac;
import fr.zalritia.core.model.document.OnResultAddDocLine;
import fr.zalritia.core.process.RechercheExterne;
import fr.zalritia.core.remises.Remise;
import fr.zalritia.core.remises.RemiseInstanceType;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.JsonUtils;
import fr.zalritia.core.utils.ListUtils;
import fr.zalritia.tpe.utils.LockableObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the four columns returned by getDBModel are stored for this model; QUANTIF, NB_FOIS, PALIER
 * and LIMITE below are keys read from an effect's JSON params by the strategies, not columns of
 * am_effets_types.
 */
public class AMEffetType extends LMBMetaModel {

    public static final String SQL_TABLE       = "am_effets_types";

    public static final String PRIMARY         = "id_am_effet_type";
    public static final String REF_AM_EFFET_TYPE = "ref_am_effet_type";
    public static final String LIB             = "lib";
    public static final String ACTIF           = "actif";
    /**
     * Key in effect params naming a Quantif constant; strategies that read it fall back to
     * qteArticle when it is absent or does not match a constant name.
     */
    public static final String QUANTIF         = "quantif";
    public static final String NB_FOIS         = "nbFois";
    public static final String PALIER          = "palier";
    public static final String LIMITE          = "limite";

    /**
     * Ceiling used when an effect's params give no limite or a limite of zero, so that the
     * limite-times-nbFois bound effectively never wins the min against the palier-based count.
     */
    public static BigDecimal MAX_NUMBER = new BigDecimal("100000000");

    /**
     * Parcel handling defers entirely to LMBMetaModel: the Parcel constructor calls super and
     * writeToParcel adds nothing, so everything that survives parceling is whatever the superclass
     * writes and reads back.
     */
    public static final Parcelable.Creator<AMEffetType> CREATOR = new Parcelable.Creator<AMEffetType>() {
        @Override
        public AMEffetType createFromParcel(Parcel parcel) {
            return new AMEffetType(parcel);
        }

        @Override
        public AMEffetType[] newArray(int size) {
            return new AMEffetType[size];
        }
    };

    public AMEffetType() {}

    protected AMEffetType(Parcel parcel) {
        super(parcel);
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public String[] getDBModel() {
        return new String[]{PRIMARY, REF_AM_EFFET_TYPE, LIB, ACTIF};
    }

    @Override
    public String getEvtModelName() {
        return "am_effet_type";
    }

    @Override
    public int getIdRefType() {return 67;}

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Chooses how the count compared against palier is measured: qteArticle sums line quantities,
     * article counts lines, and euros uses the amount of the matched lines (see getCountDoc and
     * ApplicationAjoutArticle.getAMDetail).
     */
    public enum Quantif {
        qteArticle,
        article,
        euros;
    }

    /**
     * Category attached to each EFFETS constant; advantage marks discounts and price edits, popup
     * the seller prompts, other the remaining effects.
     */
    public enum EffetType {
        advantage,
        advantage_fixe,
        popup,
        other
    }

    /**
     * Two caches filled lazily by the get overloads: mappedEffets maps a table id to its constant,
     * mappedIds maps a constant back to its id; nothing in this class removes entries once added.
     */
    private static HashMap<Long, EFFETS> mappedEffets = new HashMap<>();
    private static HashMap<EFFETS, Long> mappedIds = new HashMap<>();

    /**
     * On a cache miss, reads ref_am_effet_type for the id and resolves it by exact enum name; an
     * unknown ref is logged and returns null without being cached, so each later call for that id
     * queries the table again.
     */
    public static EFFETS get(Long value){
        if(!mappedEffets.containsKey(value)){
            String req = "SELECT "+REF_AM_EFFET_TYPE+" FROM "+SQL_TABLE+" WHERE "+PRIMARY+" = "+value;
            String fromBase = QueryExecutor.rawSelectValue(req);
            try{
                EFFETS eff = EFFETS.valueOf(fromBase);
                mappedEffets.put(value, eff);
                return eff;
            }catch(IllegalArgumentException e){
                Log_Dev.am.e(EFFETS.class, "get", "Ref effet inconnue : "+fromBase);
                return null;
            }

        }else{
            return mappedEffets.get(value);
        }
    }

    /**
     * Looks up the id whose ref_am_effet_type equals the constant's name, escaped as a SQL string
     * literal. Only ids above zero are cached; a zero or negative result is returned to the caller
     * as is and will be queried again on the next call.
     */
    public static Long get(EFFETS value){
        if(!mappedIds.containsKey(value)){
            String req = "SELECT "+PRIMARY+" FROM "+SQL_TABLE+" WHERE "+REF_AM_EFFET_TYPE+" = "+ DatabaseUtils.sqlEscapeString(value.name());
            Long fromBase = QueryExecutor.rawSelectLong(req);
            if(fromBase > 0){
                mappedIds.put(value, fromBase);
            }
            return fromBase;
        }else{
            return mappedIds.get(value);
        }
    }

    /**
     * Constant names must equal the ref_am_effet_type values in the table, since get(Long)
     * resolves them with valueOf. Each constant holds one strategy instance created with the enum
     * and shared by every document, so strategies carry no per-document state; the only instance
     * field among them is the final isListe flag. Constructors chain: two arguments give
     * multiApplication false and modeSCO false, three arguments give modeSCO false.
     */
    public enum EFFETS{

        REMISE_PRODUIT_REPARTIE         (EffetType.advantage, new ApplicationRemiseProduitRepartie(), true, true),
        REMISE_PRODUIT                  (EffetType.advantage, new ApplicationRemiseProduit(), true, true),
        REMISE_UN_PRODUIT               (EffetType.advantage, new ApplicationRemiseUnArticle(), true, true),
        REMISE_UN_IDENTIQUE             (EffetType.advantage, new ApplicationRemiseUnArticleIdentique(), true, true),
        REMISE_PRODUIT_PALIER           (EffetType.advantage, new ApplicationRemisePalier(), true, true),
        REMISE_GLOBALE                  (EffetType.advantage, new ApplicationRemiseGlobal(), true, true),
        REMISE_ENSEMBLE                 (EffetType.advantage, new ApplicationRemiseEnsemble(), true, true),
        REMISE_UN_ENSEMBLE              (EffetType.advantage, new ApplicationRemiseUnEnsemble(), true, true),
        REMISE_ENSEMBLE_PALIER          (EffetType.advantage, new ApplicationRemiseEnsemblePalier(), true, true),
        REMISE_PAR_PRODUIT              (EffetType.advantage, new ApplicationRemiseParProduit(), true, true),
        /**
         * The same strategy class serves both constants: true matches each article's reference1
         * against the params array "articles", false matches its category ERP ref against the
         * array "refs".
         */
        REMISE_PRODUIT_LISTE            (EffetType.advantage, new ApplicationRemiseArticleListeCategorie(true), true, true),
        REMISE_PRODUIT_CATEG            (EffetType.advantage, new ApplicationRemiseArticleListeCategorie(false), true, true),
        EDIT_PV                         (EffetType.advantage, new ApplicationPrixVente(), true, true),
        EDIT_PV_PAR_PRODUIT             (EffetType.advantage, new ApplicationEditPVParProduit(), true, true),
        AJOUT_ARTICLE                   (EffetType.advantage, new ApplicationAjoutArticle(), true),
        /**
         * Built with the two-argument constructor, so multiApplication and modeSCO are both false
         * and the effect is inactive in SCO mode.
         */
        LIGNE_INFORMATION               (EffetType.other, new ApplicationLigneInformation()),
        IMPRESSION_MESSAGE              (EffetType.other, new ApplicationImpressionMessage(), false, true),
        /**
         * MESSAGE_VENDEUR and both QUESTION_VENDEUR constants share ApplicationMessageVendeur,
         * whose detail is always tagged MESSAGE_VENDEUR whichever of the three triggered it.
         */
        MESSAGE_VENDEUR                 (EffetType.popup, new ApplicationMessageVendeur()),
        QUESTION_VENDEUR                (EffetType.popup, new ApplicationMessageVendeur()),
        QUESTION_VENDEUR_ANCIEN         (EffetType.popup, new ApplicationMessageVendeur()),
        ASK_ADRESSE                     (EffetType.popup, new ApplicationAskAdress()),
        ASK_EMAIL                       (EffetType.popup, new ApplicationAskMail()),
        ASK_TELEPHONE                   (EffetType.popup, new ApplicationAskTel()),
        POINTS_FIDELITE                 (EffetType.other, new ApplicationPointsFidelite()),
        COUPON                          (EffetType.other, new ApplicationCodePromo(), false, true),
        AJOUT_CLIENT_LISTE              (EffetType.other, new ApplicationAjoutClientListe(), true, true),
        CLIENT_COMPTEUR                 (EffetType.other, new ApplicationClientCompteur(), true, true),
        ACTIVATION_CODE_REMISE          (EffetType.advantage, new ApplicationActiverCodeRemise(), false, true),
        DESACTIVATION_CODE_REMISE       (EffetType.advantage, new ApplicationDesactiverCodeRemise(), false, true),
        CHOIX_CODE_CREDIT               (EffetType.popup, new ApplicationCodeCredit()),
        SET_VENTE_CARAC                 (EffetType.other, new ApplicationSetVenteCarac()),
        AUTORISER_MODE_TRANSPORT        (EffetType.other, new ApplicationAutoriserModeTransport()),
        ;

        public EffetType effetType;
        public AMEffetApplication effetApplication;
        /**
         * Set through the constructors; true for the discount and price-edit effects,
         * AJOUT_ARTICLE and the client list and counter effects.
         */
        public boolean multiApplication;

        /**
         * Only read by isActive to decide whether the effect may run when the application is in
         * SCO mode.
         */
        private boolean modeSCO;

        EFFETS(EffetType effetType, AMEffetApplication effetApplication) {
            this(effetType, effetApplication, false);
        }

        EFFETS(EffetType effetType, AMEffetApplication effetApplication, boolean multiApplication) {
            this(effetType, effetApplication, multiApplication, false);
        }

        EFFETS(EffetType effetType, AMEffetApplication effetApplication, boolean multiApplication, boolean modeSCO) {
            this.effetType = effetType;
            this.effetApplication = effetApplication;
            this.multiApplication = multiApplication;
            this.modeSCO = modeSCO;
        }

        /**
         * Outside SCO mode every constant is active; in SCO mode only constants built with modeSCO
         * true. Example: COUPON was built with modeSCO true and stays active under SCO, while
         * MESSAGE_VENDEUR uses the two-argument constructor and is inactive there.
         */
        public boolean isActive() {
            return !ApplicationTemplate.isSCO() || this.modeSCO;
        }

    }

    /**
     * Builds the single RemiseAM that several strategies apply to lines or to the document. A
     * "type" of "pourcent" gives TAUX and anything else MONTANT, so "fixe" also yields an amount
     * discount. plafond defaults to 100. regle_application is upper-cased before valueOf and any
     * failure falls back to CASCADE. The AM's ref_interne and priorite are read from
     * animations_marketing on each call.
     */
    public static Remise getRemise(long idAM, long idEffet, JSONObject params){
        boolean isPourcent = GetterUtil.getString(params, "type").equals("pourcent");
        BigDecimal valeur = GetterUtil.getBigDecimal(params, "valeur");
        BigDecimal plafond = GetterUtil.getBigDecimal(params, "plafond", new BigDecimal(100));
        Remise.RegleApplication _regleapplication;
        try{
            _regleapplication = Remise.RegleApplication.valueOf(GetterUtil.getString(params, "regle_application").toUpperCase());
        }catch (Exception e){
            e.printStackTrace();
            _regleapplication = Remise.RegleApplication.CASCADE;
        }
        HashMap<String, Object> amInfo = QueryExecutor.rawSelectById("SELECT ref_interne, priorite FROM animations_marketing WHERE id_am = "+idAM);
        String refAM = GetterUtil.getString(amInfo, "ref_interne");
        int priorite = GetterUtil.getInt(amInfo, "priorite");
        Remise.RemiseAM remise = new Remise.RemiseAM(
            isPourcent?Remise.Type.TAUX:Remise.Type.MONTANT, valeur, idAM, idEffet, refAM, GetterUtil.getString(params, "ligne_add_lib"),
            GetterUtil.getString(params, "code_remise"), _regleapplication, plafond, priorite);
        return remise;
    }

    /**
     * Keeps the elements of first that also appear in second, in first's order and with first's
     * duplicates. Example: first [3, 5, 7], second [7, 3] gives [3, 7]. Uses List.contains, so the
     * cost grows with the product of both sizes.
     */
    private static List<Long> intersect(List<Long> first, List<Long> second) {
        List<Long> common = new ArrayList<>();
        for (Long id : first) {
            if (second.contains(id)) {
                common.add(id);
            }
        }
        return common;
    }

    /**
     * Strategy contract for one effect type. Callers obtain a detail from getAMDetail, pass it to
     * applyEffet to change the document, and later pass the same detail to removeEffect to undo
     * it. onSave and onValidate are optional hooks that do nothing unless overridden.
     */
    public static abstract class AMEffetApplication {

        /**
         * Returns the document lines whose id has a strictly positive quantity in the detail, in
         * document content order; lines absent from the detail count as zero and are left out.
         */
        public List<LMBDocLineStandard> getSelectedLines(LMDocument document, AMLineDetailObject lineDetailObject){
            List<LMBDocLineStandard> selected = new ArrayList<>();
            List<LMBDocLineStandard> promo_buffer = document.getContentList();
            LongSparseArray<BigDecimal> lines = lineDetailObject.getLines();
            for (LMBDocLineStandard line : promo_buffer) {
                BigDecimal qte_pour_ligne = lines.get(line.getKeyValue(), BigDecimal.ZERO);
                if(qte_pour_ligne.compareTo(BigDecimal.ZERO)>0){
                    selected.add(line);
                }
            }
            return selected;
        }

        /**
         * Computes which lines the effect covers and with what quantity, without changing the
         * document.
         */
        public abstract AMLineDetailObject getAMDetail(long idAm, Long idEffet, LMDocument document, JSONObject params, BigDecimal qte);

        /**
         * Applies the effect described by lineDetailObject to the document and returns the detail,
         * which some strategies update along the way.
         */
        public abstract AMLineDetailObject applyEffet(long idAm, LMDocument document, JSONObject params, AMLineDetailObject lineDetailObject);

        public void onSave(Long idEffet, JSONObject params) {}

        public void onValidate(LMDocument document, JSONObject effetParams) {}

        /**
         * Undoes applyEffet using the same detail and params; the boolean reports whether
         * something was removed or the removal is considered done.
         */
        public abstract boolean removeEffect(long idAm, LMDocument document, AMLineDetailObject lineDetailObject, JSONObject params);

        /**
         * Spreads qteTotal over the lines matched by any condition, in the order the query returns
         * rows: each line receives its full qte while the remainder covers it, then the last one
         * receives only the remainder and the loop stops. Example: qteTotal 5 and line quantities
         * 2, 2, 3 give 2, 2 and 1; qteTotal 10 with the same lines gives 2, 2 and 3 and leaves 3
         * unassigned. Lines never reached keep no entry.
         */
        protected LongSparseArray<BigDecimal> preManageQtes(LMDocument document, HashMap<Long, List<Long>> matchingIds, JSONObject params, BigDecimal qteTotal){
            List<Long> allIds = new ArrayList<>();
            BigDecimal qteFinale = qteTotal;
            LongSparseArray<BigDecimal> lineQte = new LongSparseArray<>();
            for(Map.Entry<Long, List<Long>> entry : matchingIds.entrySet()){
                allIds.addAll(entry.getValue());
            }
            //prendre en compte les quantités dans les docLines
            String query = "SELECT "+document.getContentKeyName()+", qte FROM "+document.getContentTableName();
            // List.toString gives "[4, 9]", which becomes "(4, 9)" for the SQL IN clause; ids
            // matched by several conditions appear more than once, which IN tolerates.
            query+=" WHERE "+document.getContentKeyName()+" IN "+allIds.toString().replace("[", "(").replace("]", ")");
            BigDecimal qte_otal = BigDecimal.ZERO;
            List<HashMap<String, Object>> lines = QueryExecutor.rawSelect(query);
            for(HashMap<String, Object> line : lines){
                Long idLine = GetterUtil.getLong(line.get(document.getContentKeyName()));
                BigDecimal qte = GetterUtil.getBigDecimal(line.get("qte"));
                // A line whose whole quantity fits in the remaining budget is taken in full.
                if(qte.compareTo(qteFinale)<=0){
                    qte_otal = qte_otal.add(qte);
                    qteFinale = qteFinale.subtract(qte);
                    lineQte.put(idLine, qte);
                }else{
                    // Otherwise the line is capped at what is left, and the budget drops to zero.
                    lineQte.put(idLine, qteFinale);
                    qte_otal = qte_otal.add(qteFinale);
                    qteFinale = BigDecimal.ZERO;
                }
                // Stop once the assigned total reaches qteTotal or nothing is left to hand out;
                // both tests express the same end state.
                if(qte_otal.compareTo(qteTotal)>=0 || qteFinale.compareTo(BigDecimal.ZERO) == 0){
                    break;
                }
            }

            return lineQte;
        }

        /**
         * Returns an empty array without querying when no condition matched anything, otherwise
         * defers to preManageQtes with qte as the budget.
         */
        public LongSparseArray<BigDecimal> getLinesAndNbEffet(LMDocument document, Long idEffet, HashMap<Long, List<Long>> matchingIds, JSONObject jsonObject, BigDecimal qte){
            LongSparseArray<BigDecimal> array = new LongSparseArray<>();
            if(matchingIds.size()>0){
               return preManageQtes(document, matchingIds, jsonObject, qte);
            }
            return array;
        }
    }

    /**
     * Base for effects that put discounts on individual lines. Subclasses find their lines through
     * getMatchingIds, and removal strips this effect's AM discount from every line the detail
     * covers.
     */
    public static abstract class AMEffectOnLinesApplication extends AMEffetApplication{

        @Override
        public boolean removeEffect(long idAm, LMDocument document, AMLineDetailObject lineDetailObject, JSONObject params) {
            List<LMBDocLineStandard> selectedLines = getSelectedLines(document, lineDetailObject);
            for (LMBDocLineStandard standard : selectedLines){
                // Only discounts tied to this effect id are removed, so other effects on the same
                // line stay in place.
                standard.removeRemiseAMEffet(lineDetailObject.getIdEffet());
            }
            // Prices are recomputed once after all removals so the document totals reflect the
            // stripped discounts.
            document.updatePrices();
            return true;
        }

        /**
         * Reads the effect's conditions from params in a fixed order of precedence: the non-blank
         * entries of uuid_am_condition, otherwise the non-blank entries of id_am_condition,
         * otherwise each group id in conditions_groupe. The first source with content wins and the
         * others are ignored. Condition rows not found in the database are dropped silently, and
         * array entries that cannot be read are logged and skipped. The result maps a condition id
         * to the line ids it matched.
         */
        HashMap<Long, List<Long>> getMatchingIds(Long idEffet, LMDocument document, JSONObject params){
            JSONArray uuids = GetterUtil.getJsonArray(params, "uuid_am_condition");
            List<String> refs = new ArrayList<>();
            for(int i = 0; i<uuids.length(); i++){
                try {
                    String uuid = uuids.getString(i);
                    if(StringUtils.isNotBlank(uuid)){
                        refs.add(uuid);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(refs.size()>0){
                Log_Dev.am.d(AMEffetType.class, "getMatchingIds", "Conditions trouvé dans l'effet : "+refs.toString());
                List<HashMap<String, Object>> amConditions = new ArrayList<>();
                for(String ref : refs){
                    // Each uuid is looked up on its own, joining the condition to its type so that
                    // the type ref can select the AMConditionsEnum check.
                    HashMap<String, Object> condition_params = QueryExecutor.rawSelectById("SELECT amc.id_am_condition, amct.ref_am_condition_type " +
                            "FROM am_conditions_types amct " +
                            "JOIN am_conditions amc ON amct.id_am_condition_type = amc.id_am_condition_type " +
                            "WHERE uuid =  "+ DatabaseUtils.sqlEscapeString(ref));
                    if(condition_params!=null){
                        amConditions.add(condition_params);
                    }
                }
                // All uuid conditions are evaluated together, so a line must satisfy all of them
                // to be kept.
                return getMatchingLineInConditions(document, amConditions);
            }else{
                // Reached only when no usable uuid was found; the ids are escaped as string
                // literals before being compared with id_am_condition.
                JSONArray ids = GetterUtil.getJsonArray(params, "id_am_condition");
                List<String> idCondition = new ArrayList<>();
                for(int i = 0; i< ids.length(); i++){
                    try {
                        String id = ids.getString(i);
                        if(StringUtils.isNotBlank(id)){
                            idCondition.add(id);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if(idCondition.size()>0){
                    Log_Dev.am.d(AMEffetType.class, "getMatchingIds", "Conditions trouvé dans l'effet : "+idCondition.toString());
                    List<HashMap<String, Object>> amConditions = new ArrayList<>();
                    for(String id : idCondition){
                        HashMap<String, Object> condition_params = QueryExecutor.rawSelectById("SELECT amc.id_am_condition, amct.ref_am_condition_type " +
                                "FROM am_conditions_types amct " +
                                "JOIN am_conditions amc ON amct.id_am_condition_type = amc.id_am_condition_type " +
                                "WHERE id_am_condition =  "+DatabaseUtils.sqlEscapeString(id));
                        if(condition_params!=null){
                            amConditions.add(condition_params);
                        }
                    }
                    return getMatchingLineInConditions(document, amConditions);
                }else{
                    // Reached only when neither uuids nor ids gave a condition. Each group is
                    // evaluated on its own and the results are merged into one map, so a condition
                    // id present in two groups keeps the list from the later group.
                    JSONArray groupeIdconditions = GetterUtil.getJsonArray(params, "conditions_groupe");
                    HashMap<Long, List<Long>> uuidsMatchingIds = new HashMap<>();
                    Log_Dev.am.d(AMEffetType.class, "getMatchingIds", "Groupe de condition trouvé dans l'effet : "+groupeIdconditions.toString());
                    for(int i = 0; i<groupeIdconditions.length(); i++){
                        try {
                            Long idConditionGroupe = GetterUtil.getLong(groupeIdconditions.getLong(i));
                            HashMap<Long, List<Long>> matchinIds = getMatchingLinesInGroupe(idConditionGroupe, document);
                            for(Map.Entry<Long, List<Long>> entry : matchinIds.entrySet()){
                                uuidsMatchingIds.put(entry.getKey(), entry.getValue());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return uuidsMatchingIds;
                }
            }
        }

        /**
         * Evaluates every condition of one group together against the document.
         */
        public static HashMap<Long, List<Long>> getMatchingLinesInGroupe(Long idGroupe, LMDocument document){
            String query = "SELECT amct.ref_am_condition_type, amc.id_am_condition " +
                    "FROM am_conditions_types amct " +
                    "JOIN am_conditions amc ON amct.id_am_condition_type = amc.id_am_condition_type " +
                    "WHERE amc.id_am_condition_groupe = "+idGroupe;
            List<HashMap<String, Object>> amConditions = QueryExecutor.rawSelect(query);
            return getMatchingLineInConditions(document, amConditions);
        }

        /**
         * For each condition whose check implements IConditions.effectOnLines, asks the check for
         * the matching line ids. Refs that are not AMConditionsEnum names are skipped, and so are
         * conditions that do not judge lines. If any line condition matches nothing, the result is
         * empty and the effect applies to no line. When there is no line condition at all, every
         * document line is returned under key 0. Otherwise each condition's list is narrowed to
         * the ids common to all of them, and conditions left with nothing are dropped.
         */
        private static HashMap<Long, List<Long>> getMatchingLineInConditions(LMDocument document, List<HashMap<String, Object>> amConditions){
            List<List<Long>> allIdsStack = new ArrayList<>();
            HashMap<Long, List<Long>> idsMatchingForEachConditions = new HashMap<>();
            for (int i=0; i< amConditions.size(); i++) {
                HashMap<String, Object> condition = amConditions.get(i);
                String refCondition = GetterUtil.getString(condition.get("ref_am_condition_type"));
                Long idCondition = GetterUtil.getLong(condition.get("id_am_condition"));
                // Unboxed copy used for the condition check call and the log; both variables hold
                // the same id.
                long id_condition = idCondition;
                try {
                    AMConditionsEnum conditionEnum = AMConditionsEnum.valueOf(refCondition);
                    if(conditionEnum.conditionsCheck instanceof IConditions.effectOnLines){
                        List<Long> ids = ((IConditions.effectOnLines) conditionEnum.conditionsCheck).getMatchinLineIds(document, id_condition);
                        Log_Dev.am.d(AMEffetType.class, "getMatchingLineInConditions", "Liste d'id respectant la condition "+id_condition+" : "+ids.toString());
                        // A single line condition with no match cancels the whole selection, since
                        // no line could satisfy every condition.
                        if(ids.isEmpty()){
                            return new HashMap<>();
                        }
                        idsMatchingForEachConditions.put(idCondition, ids);
                        allIdsStack.add(ids);
                    }
                } catch (IllegalArgumentException e) {}
            }
            if(allIdsStack.isEmpty()){
                //Sans condition portant sur les lignes, l'effet s'applique à toutes les lignes
                List<Long> allLine = new ArrayList<>();
                for(LMBDocLineStandard line : (List<LMBDocLineStandard>) document.getContentList()){
                    allLine.add(line.getKeyValue());
                }
                // Key 0 stands for no condition, because no condition id exists to use as the key.
                idsMatchingForEachConditions.put(0l, allLine);
                return idsMatchingForEachConditions;
            }else{
                // Combined list over all line conditions, which the log below reports as the ids
                // that respect every condition.
                List<Long> ids = ListUtils.intersect(allIdsStack);
                Log_Dev.am.d(AMEffetType.class, "getMatchingLineInConditions", "Liste d'id respectant TOUTE les conditions liées à l'effet "+String.valueOf(ids));
                HashMap<Long, List<Long>> finalConditionForEachEffet = new HashMap<>();
                for(Map.Entry<Long, List<Long>> entry : idsMatchingForEachConditions.entrySet()){
                    // Example: if condition A matched [1, 2, 3] and the combined list is [2, 3], A
                    // maps to [2, 3]; a condition that shares no id with the combined list is left
                    // out of the result.
                    List<Long> filteredList = intersect(entry.getValue(), ids);
                    if(!filteredList.isEmpty()){
                        finalConditionForEachEffet.put(entry.getKey(), filteredList);
                    }
                }
                return finalConditionForEachEffet;
            }
        }

        /**
         * Shared getAMDetail body for effects that spend a quantity over their matched lines. It
         * goes through totype's strategy rather than this one, then wraps the per-line quantities
         * in a detail that keeps the qte it was given, not the total actually assigned to lines.
         */
        AMLineDetailObject generateDetailAccordingQteFor(LMDocument doc, Long idEffet, EFFETS totype, JSONObject params, BigDecimal qte){
            HashMap<Long, List<Long>> ids = getMatchingIds(idEffet, doc, params);
            LongSparseArray<BigDecimal> lines = totype.effetApplication.getLinesAndNbEffet(doc, idEffet, ids, params, qte);
            return new AMLineDetailObject(idEffet, totype, qte, lines);
        }

    }

    /**
     * Base for effects driven by one "ensemble" condition. getAMDetail finds the condition row
     * from the first non-blank uuid, or failing that from id_am_condition, and hands it to the
     * subclass with an empty line array, so a subclass that cannot resolve the condition returns a
     * detail with no lines.
     */
    static abstract class AMEffectOnEnsemblesApplication extends AMEffectOnLinesApplication {

        @Override
        public AMLineDetailObject getAMDetail(long idAm, Long idEffet, LMDocument document, JSONObject params, BigDecimal qte) {
            LongSparseArray<BigDecimal> lines = new LongSparseArray<>();

            String query = getQueryFromUuidCondition(params);
            if (query == null) {
                query = getQueryFromIdCondition(params);
            }

            return getLineAndQte(document, params, lines, QueryExecutor.rawSelectById(query), qte, idEffet);
        }

        /**
         * Subclasses receive the condition row, which may be null when no row matched, and must
         * return a detail for their own EFFETS constant.
         */
        protected abstract AMLineDetailObject getLineAndQte(LMDocument document, JSONObject params, LongSparseArray<BigDecimal> lines, HashMap<String, Object> rawSelectById, BigDecimal qte, Long idEffet);

        /**
         * Returns null when params hold no non-blank uuid so the caller can fall back to the id;
         * when several are given only the first one is queried.
         */
        protected String getQueryFromUuidCondition(JSONObject params) {
            JSONArray uuids = GetterUtil.getJsonArray(params, "uuid_am_condition");
            List<String> refs = new ArrayList<>();
            for(int i = 0; i<uuids.length(); i++){
                try {
                    String uuid = uuids.getString(i);
                    if(StringUtils.isNotBlank(uuid)){
                        refs.add(uuid);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(refs.size()>0) {
                return "SELECT id_am_condition, id_am_condition_type FROM am_conditions WHERE uuid =  "+ DatabaseUtils.sqlEscapeString(refs.get(0));
            }
            return null;
        }

        /**
         * The condition id is read from params as a long and inserted directly into the query.
         */
        protected String getQueryFromIdCondition(JSONObject params){
            LongSparseArray<BigDecimal> lines = new LongSparseArray<>();
            return "SELECT id_am_condition, id_am_condition_type FROM am_conditions WHERE id_am_condition = "+GetterUtil.getLong(params, "id_am_condition");
        }

    }

    /**
     * Base for effects with nothing to change in the document: applyEffet hands the detail back
     * untouched and removeEffect always reports success, so subclasses only build a tagged detail.
     */
    abstract static class DummyEffet extends AMEffetApplication {

        @Override
        public AMLineDetailObject applyEffet(long idAm, LMDocument document, JSONObject params, AMLineDetailObject lineDetailObject) {
            return lineDetailObject;
        }

        @Override
        public boolean removeEffect(long idAm, LMDocument document, AMLineDetailObject lineDetailObject, JSONObject params) {
            return true;
        }
    }

    //--------------------------  Liste des effets application  ---------------------------------------------

    //--------------------------  Remise
    static class ApplicationRemiseArticleListeCategorie extends AMEffectOnLinesApplication{

        /**
         * Chooses both the params array to read and the article field compared against it, and the
         * EFFETS constant used to tag the detail.
         */
        private final boolean isListe;

        public ApplicationRemiseArticleListeCategorie(boolean isListe) {
            this.isListe = isListe;
        }

        @Override
        public AMLineDetailObject getAMDetail(long idAM, Long idEffet, LMDocument doc, JSONObject params, BigDecimal qte) {
            LongSparseArray<BigDecimal> lines = new LongSparseArray<>();
            for(LMBDocLineStandard line : (List<LMBDocLineStandard>) doc.getContentList()){
                  lines.put(line.getKeyValue(), GetterUtil.getBigDecimal(line.getQuantity()));
            }
            return new AMLineDetailObject(idEffet, isListe?EFFETS.REMISE_PRODUIT_LISTE:EFFETS.REMISE_PRODUIT_CATEG, qte, lines);
        }

        /**
         * Builds its own RemiseAM rather than using getRemise. plafond defaults to 100 as well,
         * but regle_application is not upper-cased here, so it must already match a
         * RegleApplication name exactly or CASCADE is used.
         */
        @Override
        public AMLineDetailObject applyEffet(long idAM, LMDocument document, JSONObject params, AMLineDetailObject lineDetailObject) {

            JSONObject json_params = params;
            String ligneLib = GetterUtil.getString(json_params, "ligne_add_lib");
            String codeRemise = GetterUtil.getString(json_params, "code_remise");
            BigDecimal valeur = GetterUtil.getBigDecimal(json_params, "valeur");
            String type = GetterUtil.getString(json_params, "type");
            String regle = GetterUtil.getString(json_params, "regle_application");
            BigDecimal plafond = GetterUtil.getBigDecimal(json_params, "plafond", BigDecimal.TEN.multiply(BigDecimal.TEN));
            Remise.RegleApplication _regleapplication;
            try{
                _regleapplication = Remise.RegleApplication.valueOf(regle);
            }catch (Exception e){
                _regleapplication = Remise.RegleApplication.CASCADE;
            }
            HashMap<String, Object> amInfo = QueryExecutor.rawSelectById("SELECT ref_interne, priorite FROM animations_marketing WHERE id_am = "+idAM);
            String refAM = GetterUtil.getString(amInfo, "ref_interne");
            int priorite = GetterUtil.getInt(amInfo, "priorite");

            // Membership below uses List.contains, that is equals on the elements converted from
            // the JSON array, against the article's reference1 or its category's ERP ref.
            List<?> referencedList = JsonUtils.jsonArrayToList(GetterUtil.getJsonArray(params, isListe?"articles":"refs"));

            List<LMBDocLineStandard> content = document.getContentList();
            LongSparseArray<BigDecimal> lineAndQte = lineDetailObject.getLines();
            HashMap<LMBDocLineStandard, Remise> remises = new HashMap<>();

            for (int i = 0; i < content.size(); i++) {
                LMBDocLineStandard ligne = content.get(i);
                BigDecimal qteAppliquee = lineAndQte.get(ligne.getKeyValue(), BigDecimal.ZERO);
                LMBArticle article = ligne.getArticle();
                // Lines with no positive quantity in the detail are skipped before the article is
                // even checked.
                if(qteAppliquee.compareTo(BigDecimal.ZERO)>0){
                    if(article != null){
                        boolean isRemisable;
                        if(isListe){
                            isRemisable = referencedList.contains(article.getReference1());
                        }else{
                            LMBCategArticle categ = article.getCateg();
                            if(categ != null){
                                isRemisable = referencedList.contains(categ.getRefErp());
                            }else {
                                Log_Dev.am.w(ApplicationRemiseArticleListeCategorie.class, "applyEffet", EFFETS.REMISE_PRODUIT_CATEG +":categ null, article "+article.getRefErp());
                                // A line whose article has no category cannot be matched against
                                // the category refs, so it is logged and skipped.
                                continue;
                            }
                        }
                        if(isRemisable){
                            // Each eligible line gets its own RemiseAM carrying the line's applied
                            // quantity; a type other than "pourcent" gives an amount discount.
                            Remise r = new Remise.RemiseAM(type.equals("pourcent")?Remise.Type.TAUX:Remise.Type.MONTANT, valeur, idAM, lineDetailObject.getIdEffet(), refAM, ligneLib, codeRemise, _regleapplication, plafond, priorite);
                            r.setQte(qteAppliquee);
                            remises.put(ligne, r);
                        }
                    }else{
                        Log_Dev.am.w(ApplicationRemiseArticleListeCategorie.class, "applyEffet", (isListe?EFFETS.REMISE_PRODUIT_LISTE:EFFETS.REMISE_PRODUIT_CATEG)+":article null ");
                    }
                }
            }

            // All discounts are handed to the document in one call after the loop.
            document.addRemisesToLines(remises);
            return lineDetailObject;
        }
    }

    /**
     * Discounts every line matched by the effect's conditions, on that line's full quantity.
     */
    static class ApplicationRemiseProduit extends AMEffectOnLinesApplication{

        @Override
        public AMLineDetailObject getAMDetail(long idAm, Long idEffet, LMDocument document, JSONObject params, BigDecimal qte) {
            // The per-condition lists are flattened, so a line matched by any condition in the map
            // is covered.
            HashMap<Long, List<Long>> matchingIds = getMatchingIds(idEffet, document, params);
            List<Long> allLines = new ArrayList<>();
            LongSparseArray<BigDecimal> lines = new LongSparseArray<>();
            for(Map.Entry<Long, List<Long>> entry : matchingIds.entrySet()){
                allLines.addAll(entry.getValue());
            }
            List<LMBDocLineStandard> content = document.getContentList();
            for (LMBDocLineStandard ligne : content){
                if(allLines.contains(ligne.getKeyValue())){
                    lines.put(ligne.getKeyValue(), GetterUtil.getBigDecimal(ligne.getQuantity()));
                }
            }
            return new AMLineDetailObject(idEffet, EFFETS.REMISE_PRODUIT, qte, lines);

        }

        /**
         * Puts a discount built by getRemise on every line with a positive quantity in the detail,
         * with that quantity.
         */
        @Override
        public AMLineDetailObject applyEffet(long idAM, LMDocument document, JSONObject params, AMLineDetailObject lineDetailObject) {
            Remise remise = AMEffetType.getRemise(idAM, lineDetailObject.getIdEffet(), params);
            boolean isFixed = false;
            try {
                isFixed = GetterUtil.getString(params, "type").equals("fixe");
            }catch (Exception e){}
            List<LMBDocLineStandard> content = document.getContentList();
            LongSparseArray<BigDecimal> lineAndQte = lineDetailObject.getLines();
            HashMap<LMBDocLineStandard, Remise> remises = new HashMap<>();
            for (int i = 0; i < content.size(); i++) {
                LMBDocLineStandard ligne = content.get(i);
                BigDecimal qteAppliquee = lineAndQte.get(ligne.getKeyValue(), BigDecimal.ZERO);
                if(qteAppliquee.compareTo(BigDecimal.ZERO)>0){
                    remise = remise.getCopie();
                    remise.setQte(qteAppliquee);
                    // With type "fixe", getRemise has already produced an amount discount; its
                    // value is replaced by the line's unit price TTC minus valeur. Example: unit
                    // price 12.50 and valeur 9.99 give 2.51.
                    if(isFixed){
                        BigDecimal fixedValue = GetterUtil.getBigDecimal(params, "valeur");
                        remise.setValue(ligne.getPuTtc().subtract(fixedValue));
                    }
                    remises.put(ligne, remise);
                }
            }
            document.addRemisesToLines(remises);
            return lineDetailObject;
        }
    }

    /**
     * Spreads one discount over the matched lines: a percentage is applied unchanged to each line,
     * while an amount is split in proportion to each line's amount.
     */
    static class ApplicationRemiseProduitRepartie extends AMEffectOnLinesApplication{

        @Override
        public AMLineDetailObject getAMDetail(long idAm, Long idEffet, LMDocument doc, JSONObject params, BigDecimal qte) {
            // Line selection works exactly as in ApplicationRemiseProduit: every matched line with
            // its full quantity.
            HashMap<Long, List<Long>> matchingIds = getMatchingIds(idEffet, doc, params);
            List<Long> allLines = new ArrayList<>();
            LongSparseArray<BigDecimal> lines = new LongSparseArray<>();
            for(Map.Entry<Long, List<Long>> entry : matchingIds.entrySet()){
                allLines.addAll(entry.getValue());
            }
            List<LMBDocLineStandard> content = doc.getContentList();
            for (LMBDocLineStandard ligne : content){
                if(allLines.contains(ligne.getKeyValue())){
                    lines.put(ligne.getKeyValue(), GetterUtil.getBigDecimal(ligne.getQuantity()));
                }
            }
            return new AMLineDetailObject(idEffet, EFFETS.REMISE_PRODUIT_REPARTIE, qte, lines);

        }

        @Override
        public AMLineDetailObject applyEffet(long idAM, LMDocument document, JSONObject params, AMLineDetailObject lineDetailObject) {
            Remise remise = AMEffetType.getRemise(idAM, lineDetailObject.getIdEffet(), params);
            List<LMBDocLineStandard> content = document.getContentList();
            LongSparseArray<BigDecimal> lineAndQte = lineDetailObject.getLines();
            HashMap<LMBDocLineStandard, Remise> remises = new HashMap<>();
            if(remise.isRemisePercent()){
                for (int i = 0; i < content.size(); i++) {
                    LMBDocLineStandard ligne = content.get(i);
                    BigDecimal qteAppliquee = lineAndQte.get(ligne.getKeyValue(), BigDecimal.ZERO);
                    if(qteAppliquee.compareTo(BigDecimal.ZERO)>0){
                        remise = remise.getCopie();
                        remise.setQte(qteAppliquee);
                        remises.put(ligne, remise);
                    }
                }
            }else{
                // For an amount, the total of all triggered lines becomes the base of the
                // proportional split.
                LongSparseArray<LMBDocLineStandard> declenchedLines = getArticlesDeclenche(content, lineAndQte);
                BigDecimal montantTotalDeclenche = getMontantTotalFor(declenchedLines, idAM);
                remises = dispatchRemise(remise, montantTotalDeclenche, declenchedLines, lineAndQte, idAM);
            }

            document.addRemisesToLines(remises);
            return lineDetailObject;
        }

        /**
         * Walks the detail's entries in key order. dernierIndex is found first so that the last
         * entry with a positive quantity can take the remainder. Example: a discount of 10 over
         * line amounts 30 and 70 gives the first floor(10 × 30 / 100) = 3.00 and the last 10 −
         * 3.00 = 7.00; over three lines of 10 each, the first two get 3.33 and the last 3.34. Each
         * share is marked as split with setRepartie.
         */
        private HashMap<LMBDocLineStandard, Remise> dispatchRemise(Remise r, BigDecimal montantTotalDeclenche, LongSparseArray<LMBDocLineStandard> declenchedLines, LongSparseArray<BigDecimal> lineAndQte, long idAM) {
            HashMap<LMBDocLineStandard, Remise> remises = new HashMap<>();
            BigDecimal totalDecompte = BigDecimal.ZERO;
            int dernierIndex = -1;
            for (int i = 0; i< lineAndQte.size(); i++){
                if(lineAndQte.valueAt(i).compareTo(BigDecimal.ZERO) > 0){
                    dernierIndex = i;
                }
            }
            for (int i = 0; i< lineAndQte.size(); i++){
                long idLigne = lineAndQte.keyAt(i);
                BigDecimal qteAppliqueeSurLigne = lineAndQte.valueAt(i);
                LMBDocLineStandard ligne = declenchedLines.get(idLigne);
                if(qteAppliqueeSurLigne.compareTo(BigDecimal.ZERO) > 0 ){

                    BigDecimal remisePartiel;
                    // The last position with a positive quantity takes the remainder rather than
                    // its own share, which absorbs the cents lost to FLOOR. With a single line no
                    // division happens.
                    // With several lines and a zero total, divide throws ArithmeticException.
                    if(i==dernierIndex){
                        //La dernière ligne reçoit le reste non encore réparti
                        remisePartiel = r.getValue().subtract(totalDecompte);
                    }else{
                        BigDecimal montantLigne = getMontantLine(idAM, ligne);
                        remisePartiel = r.getValue().multiply(montantLigne).divide(montantTotalDeclenche, 2, RoundingMode.FLOOR);
                    }
                    Remise remise = r.getCopie();
                    remise.setRepartie();
                    remise.setValue(remisePartiel);
                    totalDecompte = totalDecompte.add(remisePartiel);
                    remises.put(ligne, remise);
                }
            }
            return remises;
        }

        /**
         * Sums getMontantLine over the triggered lines; this total is the denominator of every
         * proportional share.
         */
        private BigDecimal getMontantTotalFor(LongSparseArray<LMBDocLineStandard> declenchedLines, long idAM) {
            BigDecimal toReturn = BigDecimal.ZERO;
            for(int i = 0; i<declenchedLines.size(); i++){
                toReturn = toReturn.add(getMontantLine(idAM, declenchedLines.valueAt(i)));
            }
            return toReturn;
        }

        /**
         * A line's weight is its TTC amount plus the value of getTotalRemiseAmForLigne for this
         * AM, so the split and the total are measured the same way.
         */
        private BigDecimal getMontantLine(long idAM, LMBDocLineStandard ligne) {
            BigDecimal toReturn;
            toReturn = ligne.getMontantTtc();
            toReturn = toReturn.add(ligne.getTotalRemiseAmForLigne(true, true, idAM));
            return toReturn;
        }

        /**
         * Keeps, by line id, only the document lines whose detail quantity is present and
         * positive.
         */
        private LongSparseArray<LMBDocLineStandard> getArticlesDeclenche(List<LMBDocLineStandard> content, LongSparseArray<BigDecimal> lineAndQte) {
            LongSparseArray<LMBDocLineStandard> toReturn = new LongSparseArray<>();
            for(LMBDocLineStandard line : content){
                BigDecimal qte = lineAndQte.get(line.getKeyValue());
                if(qte != null && qte.compareTo(BigDecimal.ZERO)>0){
                    toReturn.put(line.getKeyValue(), line);
                }
            }
            return toReturn;
        }

        private BigDecimal getQteArticleDeclenche(LongSparseArray<BigDecimal> lineAndQte){
            BigDecimal toReturn = BigDecimal.ZERO;
            for(int i = 0; i<lineAndQte.size(); i++){
                toReturn = toReturn.add(lineAndQte.valueAt(i));
            }
            return toReturn;
        }
    }

    /**
     * Discounts a number of units chosen from the matched lines, starting with the cheapest, or
     * the most expensive when type_article is "plus".
     */
    static class ApplicationRemiseUnArticle extends AMEffectOnLinesApplication{

        @Override
        public AMLineDetailObject getAMDetail(long idAM, Long idEffet, LMDocument doc, JSONObject params, BigDecimal qte) {
            HashMap<Long, List<Long>> matchingIds = getMatchingIds(idEffet, doc, params);
            List<Long> allLines = new ArrayList<>();
            LongSparseArray<BigDecimal> lines = new LongSparseArray<>();
            for(Map.Entry<Long, List<Long>> entry : matchingIds.entrySet()){
                allLines.addAll(entry.getValue());
            }
            // String.matches tests the whole string, so only exactly "plus" selects the most
            // expensive units first.
            boolean isMax = GetterUtil.getString(params, "type_article").matches("plus");
            BigDecimal nbFois = GetterUtil.getBigDecimal(params, NB_FOIS, BigDecimal.ONE);
            BigDecimal palier = GetterUtil.getBigDecimal(params, PALIER, BigDecimal.ONE);
            BigDecimal limite = GetterUtil.getBigDecimal(params, LIMITE, MAX_NUMBER);

            Quantif quantif;
            try{
                quantif = Quantif.valueOf(GetterUtil.getString(params, QUANTIF, Quantif.qteArticle.toString()));
            }catch(Exception e){
                e.printStackTrace();
                quantif = Quantif.qteArticle;
            }
            // A zero limite means no limit and is replaced by MAX_NUMBER.
            if(limite.compareTo(BigDecimal.ZERO) == 0){
                limite = MAX_NUMBER;
            }
            //quantité maximale autorisée par la limite
            BigDecimal qteFinale = limite.multiply(nbFois);
            AMConditionsCheck.ConditionMontant.TarifCalcul finalTarif_calcul;
            try{
                // tarif_calcul names which existing discounts are added back when valuing a line;
                // a missing or unknown name falls back to remise.
                finalTarif_calcul = AMConditionsCheck.ConditionMontant.TarifCalcul.valueOf(GetterUtil.getString(params, "tarif_calcul"));
            }catch (Exception e){
                finalTarif_calcul = AMConditionsCheck.ConditionMontant.TarifCalcul.remise;
            }
            final AMConditionsCheck.ConditionMontant.TarifCalcul __tarif_calcul = finalTarif_calcul;
            final Boolean withAm = GetterUtil.getBoolean(params, "calcul_avec_remises_am", false);
            String idsSql = allLines.toString().replace("[", "(").replace("]", ")");
            List<LMBDocLineStandard> linesMatching = doc.getContentLines(allLines);
            // The count compared against palier comes from the Quantif chosen above: summed
            // quantities, number of lines, or amount.
            BigDecimal nbReferences = getCountDoc(idAM, doc, quantif, idsSql, linesMatching, __tarif_calcul, withAm);
            // Each full palier reached earns nbFois units, capped by limite × nbFois. Example:
            // nbFois 1, palier 3, no limite and 7 units counted give min(100000000, floor(7 / 3) ×
            // 1) = 2.
            qteFinale = qteFinale.min(nbReferences.divide(palier, RoundingMode.FLOOR).multiply(nbFois));
            // Sorting by unit price makes the loop below spend the quantity on the cheapest lines
            // first, or the dearest when isMax.
            Collections.sort(linesMatching, new Comparator<LMBDocLineStandard>() {
                @Override
                public int compare(LMBDocLineStandard o1, LMBDocLineStandard o2) {
                    return compareDocLine(o1, o2, isMax, __tarif_calcul, withAm, idAM);
                }
            });
            // Truncates to whole units; this matters with euros, where the count keeps decimals.
            // Example: 25.50 with palier 10 gives 2.55, which becomes 2.
            qteFinale = qteFinale.setScale(0, RoundingMode.FLOOR);
            BigDecimal qteRemisee = BigDecimal.ZERO;
            // Lines are filled in sorted order: each takes its full quantity until the remaining
            // quantity is smaller, then the last one takes only the remainder. Example: 2 units
            // over sorted line quantities 1 and 4 give 1 and 1.
            for (LMBDocLineStandard line : linesMatching){
                long idLine = line.getKeyValue();
                BigDecimal qteIn = line.getQuantity();
                if(qteFinale.compareTo(qteIn) < 0 ){
                    lines.put(idLine, qteFinale);
                    qteRemisee = qteRemisee.add(qteFinale);
                    break;
                }
                lines.put(idLine, qteIn);
                qteRemisee = qteRemisee.add(qteIn);
                qteFinale = qteFinale.subtract(qteIn);
                if(qteFinale.compareTo(BigDecimal.ZERO) == 0){
                    break;
                }
            }
            // Unlike the other line effects, the detail's qte is the quantity actually assigned to
            // lines, not the qte passed in.
            return new AMLineDetailObject(idEffet, EFFETS.REMISE_UN_PRODUIT, qteRemisee, lines);
        }

        /**
         * Ascending by unit price, or descending when isMax, as valued by getMontantLine.
         */
        public int compareDocLine(LMBDocLineStandard lineStandard1, LMBDocLineStandard lineStandard2, boolean isMax, AMConditionsCheck.ConditionMontant.TarifCalcul final_tarif_calcul, Boolean _withAm, Long _idAM) {
            BigDecimal pu1 = getMontantLine(final_tarif_calcul, _withAm, _idAM, lineStandard1);
            BigDecimal pu2 = getMontantLine(final_tarif_calcul, _withAm, _idAM, lineStandard2);
            return (isMax?pu2.compareTo(pu1):pu1.compareTo(pu2));
        }

        /**
         * Unit price rounded up to 4 decimals: (line TTC + discounts added back) / quantity. fort
         * adds back promo and discount-code discounts, promo adds back discount-code discounts,
         * and every case then adds AM discounts, either through getTotalRemiseAm for this AM when
         * withAm is set or as all REMISE_AM discounts otherwise. Example: TTC 18 with 2 added back
         * over 3 units gives 20 / 3 = 6.6667.
         */
        protected BigDecimal getMontantLine(AMConditionsCheck.ConditionMontant.TarifCalcul final_tarif_calcul, Boolean _withAm, Long _idAM, LMBDocLineStandard line) {
            RemiseInstanceType[] instanceTypes = new RemiseInstanceType[]{RemiseInstanceType.ligne, RemiseInstanceType.multilignes, RemiseInstanceType.unitaire, RemiseInstanceType.globale};
            BigDecimal montantTtc;
            BigDecimal tarifTotalRemise = BigDecimal.ZERO;
            montantTtc = line.getMontantTtc();
            switch (final_tarif_calcul){
                case fort:      tarifTotalRemise = tarifTotalRemise.add(line.getTotalRemises(true, Arrays.asList(Remise.Origine.REMISE_PROMO, Remise.Origine.CODE_REMISE), instanceTypes));
                                if(_withAm){
                                    tarifTotalRemise = tarifTotalRemise.add(line.getTotalRemiseAm(true, true, _idAM));
                                }else{
                                    tarifTotalRemise = tarifTotalRemise.add(line.getTotalRemises(true, Arrays.asList(Remise.Origine.REMISE_AM), instanceTypes));
                                }break;
                case promo:     tarifTotalRemise = tarifTotalRemise.add(line.getTotalRemises(true, Arrays.asList(Remise.Origine.CODE_REMISE), instanceTypes));
                                if(_withAm){
                                    tarifTotalRemise = tarifTotalRemise.add(line.getTotalRemiseAm(true, true, _idAM));
                                }else{
                                    tarifTotalRemise = tarifTotalRemise.add(line.getTotalRemises(true, Arrays.asList(Remise.Origine.REMISE_AM), instanceTypes));
                                }break;
                default:        if(_withAm){
                                    tarifTotalRemise = tarifTotalRemise.add(line.getTotalRemiseAm(true, true, _idAM));
                                }else{
                                    tarifTotalRemise = tarifTotalRemise.add(line.getTotalRemises(true, Arrays.asList(Remise.Origine.REMISE_AM), instanceTypes));
                                }break;
            }
            return montantTtc.add(tarifTotalRemise).divide(line.getQuantity(), 4, RoundingMode.CEILING);
        }

        /**
         * euros values the matched lines through getMontantDoc. Otherwise one SQL query over the
         * matched line ids runs: article counts rows with a non-null id_article, and the default,
         * qteArticle, sums qte.
         */
        protected BigDecimal getCountDoc(long idAM, LMDocument document, Quantif quantif, String idsSql, List<LMBDocLineStandard> linesMatching, AMConditionsCheck.ConditionMontant.TarifCalcul finalTarif_calcul, Boolean withAm) {
            String requete;
            BigDecimal nbReferences;
            if(quantif.equals(Quantif.euros)){
                nbReferences = getMontantDoc(document, linesMatching, finalTarif_calcul, withAm, idAM);
            }else{
                switch (quantif){
                    case article:
                        requete = "SELECT count(id_article) FROM "+document.getContentTableName()+" ";
                        requete+= "WHERE "+document.getContentKeyName()+" IN "+idsSql;
                        break;
                    default :
                        requete = "SELECT sum(qte) FROM "+document.getContentTableName()+" ";
                        requete+= "WHERE "+document.getContentKeyName()+" IN "+idsSql;
                        break;
                }
                nbReferences = QueryExecutor.rawSelectBigDecimal(requete);
            }
            return nbReferences;
        }

        /**
         * Prices are forced up to date before reading the total so the amount is not stale. The
         * result is the TTC of the eligible lines plus the discounts added back, following the
         * same tarif_calcul rules as getMontantLine but summed over whole lines.
         */
        private BigDecimal getMontantDoc(LMDocument document, List<LMBDocLineStandard> linesElligible, AMConditionsCheck.ConditionMontant.TarifCalcul tarifCalcul, Boolean withAm, long idAm){
            document.forceUpdatePrice();
            BigDecimal total = document.getMontantTTC(linesElligible, true);
            BigDecimal totalRemise = BigDecimal.ZERO;
            // On ajoute les remises selon le tarif de calcul demandé
            RemiseInstanceType[] instanceTypeToConsider = new RemiseInstanceType[]{RemiseInstanceType.ligne, RemiseInstanceType.multilignes, RemiseInstanceType.unitaire, RemiseInstanceType.globale};
            for(LMBDocLineStandard line : linesElligible){
                // A line with a quantity of zero or less is skipped and adds no discount to the
                // total.
                if(line.getQuantity().compareTo(BigDecimal.ZERO)<=0){
                    continue;
                }
                switch (tarifCalcul){
                    case fort:      totalRemise = totalRemise.add(line.getTotalRemises(true, Arrays.asList(Remise.Origine.REMISE_PROMO, Remise.Origine.CODE_REMISE), instanceTypeToConsider));
                                    if(withAm){
                                        totalRemise = totalRemise.add(line.getTotalRemiseAm(true, true, idAm));
                                    }else{
                                        totalRemise = totalRemise.add(line.getTotalRemises(true, Arrays.asList(Remise.Origine.REMISE_AM), instanceTypeToConsider));
                                    }break;
                    case promo:     totalRemise = totalRemise.add(line.getTotalRemises(true, Arrays.asList(Remise.Origine.CODE_REMISE), instanceTypeToConsider));
                                    if(withAm){
                                        totalRemise = totalRemise.add(line.getTotalRemiseAm(true, true, idAm));
                                    }else{
                                        totalRemise = totalRemise.add(line.getTotalRemises(true, Arrays.asList(Remise.Origine.REMISE_AM), instanceTypeToConsider));
                                    }break;
                    default:        if(withAm){
                                        totalRemise = totalRemise.add(line.getTotalRemiseAm(true, true, idAm));
                                    }else{
                                        totalRemise = totalRemise.add(line.getTotalRemises(true, Arrays.asList(Remise.Origine.REMISE_AM), instanceTypeToConsider));
                                    }break;
                }
            }
            BigDecimal montantChecked = total.add(totalRemise);
            Log_Dev.am.d(getClass(), "getMontantDoc", "Montant de la vente "+total+"\n "
                    +"Tarif prix en compte pour la condition "+tarifCalcul.name()+"\n "
                    +"Avec AM ? "+withAm+"\n "
                    +"Montant des remises a supprimer "+totalRemise+"\n "
                    +"Montant utilisé pour l'effet  "+montantChecked+"\n");
            return montantChecked;
        }

        /**
         * Same application as ApplicationRemiseProduit: one discount per covered line with its
         * assigned quantity, and the "fixe" type turned into unit price TTC minus valeur.
         */
        @Override
        public AMLineDetailObject applyEffet(long idAM, LMDocument document, JSONObject params, AMLineDetailObject lineDetailObject) {
            Remise remise = AMEffetType.getRemise(idAM, lineDetailObject.getIdEffet(), params);
            boolean isFixed = false;
            try {
                isFixed = GetterUtil.getString(params, "type").equals("fixe");
            }catch (Exception e){}
            List<LMBDocLineStandard> content = document.getContentList();
            LongSparseArray<BigDecimal> lineAndQte = lineDetailObject.getLines();
            HashMap<LMBDocLineStandard, Remise> remises = new HashMap<>();
            for (int i = 0; i < content.size(); i++) {
                LMBDocLineStandard ligne = content.get(i);
                BigDecimal qteAppliquee = lineAndQte.get(ligne.getKeyValue(), BigDecimal.ZERO);
                if(qteAppliquee.compareTo(BigDecimal.ZERO)>0){
                    remise = remise.getCopie();
                    remise.setQte(qteAppliquee);
                    if(isFixed){
                        BigDecimal fixedValue = GetterUtil.getBigDecimal(params, "valeur");
                        remise.setValue(ligne.getPuTtc().subtract(fixedValue));
                    }
                    remises.put(ligne, remise);
                }
            }

            document.addRemisesToLines(remises);
            return lineDetailObject;
        }
    }

    /**
     * Discounts units of each matched line separately, with the palier counted within that line
     * rather than across lines.
     */
    static class ApplicationRemiseUnArticleIdentique extends AMEffectOnLinesApplication{
        @Override
        public AMLineDetailObject getAMDetail(long idAm, Long idEffet, LMDocument document, JSONObject params, BigDecimal qte) {
            HashMap<Long, List<Long>> matchingIds = getMatchingIds(idEffet, document, params);
            List<Long> allLines = new ArrayList<>();
            LongSparseArray<BigDecimal> lines = new LongSparseArray<>();
            for(Map.Entry<Long, List<Long>> entry : matchingIds.entrySet()){
                allLines.addAll(entry.getValue());
            }
            BigDecimal nbFois = GetterUtil.getBigDecimal(params, NB_FOIS, BigDecimal.ONE);
            BigDecimal palier = GetterUtil.getBigDecimal(params, PALIER, BigDecimal.ONE);
            BigDecimal limite = GetterUtil.getBigDecimal(params, LIMITE, MAX_NUMBER);
            if(limite.compareTo(BigDecimal.ZERO) == 0){
                limite = MAX_NUMBER;
            }
            String idsSql = allLines.toString().replace("[", "(").replace("]", ")");
            String requete = "SELECT "+document.getContentKeyName()+", qte FROM "+document.getContentTableName();
            requete+= " WHERE "+document.getContentKeyName()+" IN "+idsSql;
            List<HashMap<String, Object>> quantiteIni = QueryExecutor.rawSelect(requete);
            for(HashMap<String, Object> line : quantiteIni){
                Long idLine = GetterUtil.getLong(line.get(document.getContentKeyName()));
                BigDecimal qteInitial = GetterUtil.getBigDecimal(line.get("qte"));
                // Per line: min(limite × nbFois, floor(qte / palier) × nbFois). Example: palier 2,
                // nbFois 1 and a line of 5 give 2 units; a line of 1 gives 0 and is skipped later
                // by applyEffet.
                BigDecimal qteFinale = limite.multiply(nbFois);
                qteFinale = qteFinale.min(qteInitial.divide(palier, RoundingMode.FLOOR).multiply(nbFois));
                lines.put(idLine, qteFinale);
            }
            // The detail keeps the qte passed in; the per-line quantities live only in the line
            // array.
            return new AMLineDetailObject(idEffet, EFFETS.REMISE_UN_IDENTIQUE, qte, lines);
        }

        @Override
        public AMLineDetailObject applyEffet(long idAM, LMDocument document, JSONObject params, AMLineDetailObject lineDetailObject) {
            // Same application as ApplicationRemiseProduit, including the "fixe" handling.
            Remise remise = AMEffetType.getRemise(idAM, lineDetailObject.getIdEffet(), params);
            boolean isFixed = false;
            try {
                isFixed = GetterUtil.getString(params, "type").equals("fixe");
            }catch (Exception e){}
            List<LMBDocLineStandard> content = document.getContentList();
            LongSparseArray<BigDecimal> lineAndQte = lineDetailObject.getLines();
            HashMap<LMBDocLineStandard, Remise> remises = new HashMap<>();
            for (int i = 0; i < content.size(); i++) {
                LMBDocLineStandard ligne = content.get(i);
                BigDecimal qteAppliquee = lineAndQte.get(ligne.getKeyValue(), BigDecimal.ZERO);
                if(qteAppliquee.compareTo(BigDecimal.ZERO)>0){
                    remise = remise.getCopie();
                    remise.setQte(qteAppliquee);
                    if(isFixed){
                        BigDecimal fixedValue = GetterUtil.getBigDecimal(params, "valeur");
                        remise.setValue(ligne.getPuTtc().subtract(fixedValue));
                    }
                    remises.put(ligne, remise);
                }
            }

            document.addRemisesToLines(remises);
            return lineDetailObject;
        }
    }

    /**
     * Tiered discount: the lines come from preManageQtes, and the tier is chosen from their total
     * quantity.
     */
    static class ApplicationRemisePalier extends AMEffectOnLinesApplication{

        @Override
        public AMLineDetailObject getAMDetail(long idAm, Long idEffet, LMDocument doc, JSONObject params, BigDecimal qte) {
            return generateDetailAccordingQteFor(doc, idEffet, EFFETS.REMISE_PRODUIT_PALIER,  params, qte);
        }

        @Override
        public AMLineDetailObject applyEffet(long idAM, LMDocument document, JSONObject params, AMLineDetailObject lineDetailObject) {
            // The tier is picked from the sum of the detail's line quantities, not from the
            // detail's qte.
            List<LMBDocLineStandard> content = document.getContentList();
            LongSparseArray<BigDecimal> lineAndQte = lineDetailObject.getLines();
            boolean isFixed = false;
            try {
                isFixed = GetterUtil.getString(params, "type").equals("fixe");
            }catch (Exception e){}

            HashMap<String, Object> amInfo = QueryExecutor.rawSelectById("SELECT ref_interne, priorite FROM animations_marketing WHERE id_am = "+idAM);
            String refAM = GetterUtil.getString(amInfo, "ref_interne");
            int priorite = GetterUtil.getInt(amInfo, "priorite");

            JSONArray paliers;
            paliers = GetterUtil.getJsonArray(params, "paliers");
            BigDecimal qteTotal = BigDecimal.ZERO;
            for(int i = 0; i< lineAndQte.size(); i++){
                Long key = lineAndQte.keyAt(i);
                qteTotal = qteTotal.add(lineAndQte.get(key));
            }
            HashMap<LMBDocLineStandard, Remise> remises = new HashMap<>();
            // Tiers are tried in array order and the first whose inclusive range [from, to]
            // contains the total applies. Example: tiers 0–2 at 5% and 3–5 at 10% with a total of
            // 4 apply 10%. A tier that cannot be parsed is logged and the next one is tried.
            loop_paliers:for(int i = 0; i<paliers.length(); i++){
                try {
                    JSONObject params_palier = GetterUtil.getJson(paliers.get(i));
                    Palier pall = new Palier(params_palier);

                    if(pall.from.compareTo(qteTotal) > 0 || pall.to.compareTo(qteTotal) < 0){
                        continue loop_paliers;
                    }
                    for (int j = 0; j < content.size(); j++) {
                        LMBDocLineStandard ligne = content.get(j);
                        long idLigne = ligne.getKeyValue();
                        BigDecimal qteAppliqueeSurLigne = lineAndQte.get(idLigne, BigDecimal.ZERO);
                        if(qteAppliqueeSurLigne.compareTo(BigDecimal.ZERO)>0){
                            // Each covered line receives a discount built from the chosen tier's
                            // own type, value, label, code, rule and cap, with the line's applied
                            // quantity.
                            Remise remise = new Remise.RemiseAM(pall.isPercent?Remise.Type.TAUX:Remise.Type.MONTANT, pall.value,
                                    idAM, lineDetailObject.getIdEffet(), refAM, pall.lib, pall.code, pall.regleApplication, pall.plafond, qteAppliqueeSurLigne, priorite);
                            // "fixe" is read from the effect-level params, and its valeur replaces
                            // the tier value with unit price TTC minus valeur.
                            if(isFixed){
                                BigDecimal fixedValue = GetterUtil.getBigDecimal(params, "valeur");
                                remise.setValue(ligne.getPuTtc().subtract(fixedValue));
                            }
                            remises.put(ligne, remise);
                        }
                    }
                    //Seul le premier palier correspondant est appliqué
                    break loop_paliers;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            document.addRemisesToLines(remises);
            return lineDetailObject;
        }

        /**
         * Parsed form of one tier. A blank qte_de means 0 and a blank qte_a means 999; "type" must
         * be exactly "pourcent" for a rate; plafond defaults to 100; regle_application is
         * upper-cased and falls back to CASCADE.
         */
        static class Palier{

            private static final String QTE_A = "qte_a";
            private static final String QTE_DE = "qte_de";
            BigDecimal from, to, value;
            boolean isPercent;
            String lib, code;
            Remise.RegleApplication regleApplication;
            BigDecimal plafond;

            Palier(JSONObject palierParams){
                from = StringUtils.isBlank(GetterUtil.getString(palierParams, QTE_DE))?BigDecimal.ZERO:GetterUtil.getBigDecimal(palierParams, QTE_DE);
                to = StringUtils.isBlank(GetterUtil.getString(palierParams, QTE_A))?new BigDecimal("999"):GetterUtil.getBigDecimal(palierParams, QTE_A);
                isPercent = GetterUtil.getString(palierParams, "type").matches("pourcent");
                value = GetterUtil.getBigDecimal(palierParams, "valeur");
                lib = GetterUtil.getString(palierParams, "ligne_add_lib");
                code = GetterUtil.getString(palierParams, "code_remise");
                plafond = GetterUtil.getBigDecimal(palierParams, "plafond", new BigDecimal(100));
                try{
                    regleApplication = Remise.RegleApplication.valueOf(GetterUtil.getString(palierParams, "regle_application").toUpperCase());
                }catch (Exception e){
                    e.printStackTrace();
                    regleApplication = Remise.RegleApplication.CASCADE;
                }
            }
        }
    }

    /**
     * Discounts the units picked from complete "ensembles". The condition row gives the condition
     * type, whose check must implement manageEffetEnsembles to produce an EnsembleManager.
     */
    static class ApplicationRemiseUnEnsemble extends AMEffectOnEnsemblesApplication{

        @Override
        protected AMLineDetailObject getLineAndQte(LMDocument doc, JSONObject params, LongSparseArray<BigDecimal> lines, HashMap<String, Object> rawSelectById, BigDecimal qte, Long idEffet) {
            if(rawSelectById != null){
                Long idModule = GetterUtil.getLong(rawSelectById.get("id_am_condition_type"));
                Long idCondition = GetterUtil.getLong(rawSelectById.get("id_am_condition"));
                // Any failure here, including a condition type whose check is not a
                // manageEffetEnsembles, is swallowed, and the detail is returned with the empty
                // line array.
                try {
                    AMConditionsEnum ref = AMCondition.get(idModule);
                    final IConditions.manageEffetEnsembles conditionCheker = ((IConditions.manageEffetEnsembles) ref.conditionsCheck);
                    EnsembleManager ens = conditionCheker.getManagedEnsemble(doc, idCondition);
                    if(ens != null){
                        lines = generateLines(ens, params);
                    }
                } catch (Exception e) {
                }
            }

            return new AMLineDetailObject(idEffet, EFFETS.REMISE_UN_ENSEMBLE, qte, lines);
        }

        /**
         * nbFois, palier and limite are read without defaults. The number of sets kept is min(sets
         * complete, limite × nbFois, floor(sets / palier) × nbFois); example: 5 complete sets,
         * palier 2, nbFois 1 and limite 0 give min(5, 100000000, 2) = 2. A type_article other than
         * "spec" picks one line per set, dearest first when "plus"; "spec" reads a nested "spec"
         * object giving a group id (default -1) and its own type_article.
         */
        public LongSparseArray<BigDecimal> generateLines(EnsembleManager em, JSONObject params) {
            BigDecimal nbFois = GetterUtil.getBigDecimal(params, AMEffetType.NB_FOIS);
            BigDecimal palier = GetterUtil.getBigDecimal(params, AMEffetType.PALIER);
            BigDecimal limite = GetterUtil.getBigDecimal(params, AMEffetType.LIMITE);

            BigDecimal nbrEnsembleOk = em.getNbrEnsembleOk();
            if(limite.compareTo(BigDecimal.ZERO) == 0){
                limite = AMEffetType.MAX_NUMBER;
            }
            //nombre d'ensembles retenus : borné par la limite et par le palier
            BigDecimal nbrApplique = nbrEnsembleOk.min(limite.multiply(nbFois))
                    .min(nbrEnsembleOk.divide(palier, RoundingMode.FLOOR).multiply(nbFois));

            LongSparseArray<BigDecimal> lines;
            String typeArticle = GetterUtil.getString(params, "type_article");
            if(!typeArticle.equals("spec")){
                lines = em.getOneMatchingsLinesForElement(nbrApplique.intValue(), typeArticle.equals("plus"));
            }else{
                JSONObject spec = GetterUtil.getJson(params, "spec");
                Long idGr = GetterUtil.getLong(spec, "id_groupe", -1l);
                String type = GetterUtil.getString(spec, "type_article");
                lines = em.getOneMatchingsLinesForElement(nbrApplique.intValue(), type.equals("plus"), idGr);
            }

            return lines;
        }

        @Override
        public AMLineDetailObject applyEffet(long idAM, LMDocument document, JSONObject params, AMLineDetailObject lineDetailObject) {
            // Each covered line gets a copy of the getRemise discount with its assigned quantity.
            Remise remise = AMEffetType.getRemise(idAM, lineDetailObject.getIdEffet(), params);
            List<LMBDocLineStandard> content = document.getContentList();
            LongSparseArray<BigDecimal> lineAndQte = lineDetailObject.getLines();
            HashMap<LMBDocLineStandard, Remise> remises = new HashMap<>();
            for (int i = 0; i < content.size(); i++) {
                LMBDocLineStandard ligne = content.get(i);
                BigDecimal qteAppliquee = lineAndQte.get(ligne.getKeyValue(), BigDecimal.ZERO);
                if(qteAppliquee.compareTo(BigDecimal.ZERO)>0){
                    remise = remise.getCopie();
                    remise.setQte(qteAppliquee);
                    remises.put(ligne, remise);
                }
            }

            document.addRemisesToLines(remises);
            return lineDetailObject;
        }
    }

    /**
     * Tiered discount over complete "ensembles": the tier is chosen from the number of complete
     * sets rather than from line quantities.
     */
    static class ApplicationRemiseEnsemblePalier extends AMEffectOnEnsemblesApplication{

        @Override
        protected AMLineDetailObject getLineAndQte(LMDocument document, JSONObject params, LongSparseArray<BigDecimal> linesQte, HashMap<String, Object> rawSelectById, BigDecimal qte, Long idEffet) {

            if(rawSelectById != null){
                try{
                    Long idModule = GetterUtil.getLong(rawSelectById.get("id_am_condition_type"));
                    Long idCondition = GetterUtil.getLong(rawSelectById.get("id_am_condition"));
                    AMConditionsEnum ref = AMCondition.get(idModule);
                    final IConditions.manageEffetEnsembles conditionCheker = ((IConditions.manageEffetEnsembles) ref.conditionsCheck);
                    EnsembleManager ens = conditionCheker.getManagedEnsemble(document, idCondition);
                    if(ens != null){
                        //je regarde ensuite dans quel palier on se situe
                        BigDecimal nbrEnsembleOk = ens.getNbrEnsembleOk();
                        try{
                            JSONArray paliers;
                            paliers = GetterUtil.getJsonArray(params, "paliers");
                            // Every tier whose range contains the set count assigns the lines of
                            // all complete sets; the assignment does not depend on which tier
                            // matched.
                            for(int i = 0; i<paliers.length(); i++){
                                try {
                                    JSONObject params_palier = GetterUtil.getJson(paliers.get(i));
                                    Palier pall = new Palier(params_palier);
                                    if(pall.from.compareTo(nbrEnsembleOk) <=0 && pall.to.compareTo(nbrEnsembleOk) >= 0){
                                        linesQte = ens.getAllMatchingsLinesForElement(nbrEnsembleOk.intValue());
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }catch (Exception e){}
                        // The detail's qte becomes the number of complete sets, which applyEffet
                        // then uses to pick the tier.
                        qte = nbrEnsembleOk;
                    }
                } catch (Exception e) {
                }
            }
            return new AMLineDetailObject(idEffet, EFFETS.REMISE_ENSEMBLE_PALIER, qte, linesQte);
        }

        @Override
        public AMLineDetailObject applyEffet(long idAM, LMDocument document, JSONObject params, AMLineDetailObject lineDetailObject) {
            List<LMBDocLineStandard> content = document.getContentList();
            LongSparseArray<BigDecimal> lineAndQte = lineDetailObject.getLines();
            // Unlike ApplicationRemisePalier, the total compared against the tiers is the detail's
            // qte, the set count stored by getLineAndQte.
            BigDecimal qteTotal = lineDetailObject.getQte();

            HashMap<String, Object> amInfo = QueryExecutor.rawSelectById("SELECT ref_interne, priorite FROM animations_marketing WHERE id_am = "+idAM);
            String refAM = GetterUtil.getString(amInfo, "ref_interne");
            int priorite = GetterUtil.getInt(amInfo, "priorite");

            JSONArray paliers;
            paliers = GetterUtil.getJsonArray(params, "paliers");
            HashMap<LMBDocLineStandard, Remise> remises = new HashMap<>();
            // First tier whose inclusive range contains the set count wins; each covered line gets
            // a discount built from that tier's fields.
            loop_paliers:for(int i = 0; i<paliers.length(); i++){
                try {
                    JSONObject params_palier = GetterUtil.getJson(paliers.get(i));
                    Palier pall = new Palier(params_palier);
                    if(pall.from.compareTo(qteTotal) > 0 || pall.to.compareTo(qteTotal) < 0){
                        continue loop_paliers;
                    }
                    for (int j = 0; j < content.size(); j++) {
                        LMBDocLineStandard ligne = content.get(j);
                        long idLigne = ligne.getKeyValue();
                        BigDecimal qteAppliqueeSurLigne = lineAndQte.get(idLigne, BigDecimal.ZERO);
                        if(qteAppliqueeSurLigne.compareTo(BigDecimal.ZERO)>0){
                            Remise remise = new Remise.RemiseAM(pall.isPercent?Remise.Type.TAUX:Remise.Type.MONTANT, pall.value,
                                    idAM, lineDetailObject.getIdEffet(), refAM, pall.lib, pall.code, pall.regleApplication, pall.plafond, qteAppliqueeSurLigne, priorite);
                            remises.put(ligne, remise);
                        }
                    }
                    //Seul le premier palier correspondant est appliqué
                    break loop_paliers;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            document.addRemisesToLines(remises);
            return lineDetailObject;
        }

        /**
         * Same parsing and defaults as ApplicationRemisePalier.Palier: 0 and 999 for blank bounds,
         * 100 for plafond, CASCADE on an unknown rule.
         */
        static class Palier{

            private static final String QTE_A = "qte_a";
            private static final String QTE_DE = "qte_de";
            BigDecimal from, to, value;
            boolean isPercent;
            String lib, code;
            Remise.RegleApplication regleApplication;
            BigDecimal plafond;

            Palier(JSONObject palierParams){
                from = StringUtils.isBlank(GetterUtil.getString(palierParams, QTE_DE))?BigDecimal.ZERO:GetterUtil.getBigDecimal(palierParams, QTE_DE);
                to = StringUtils.isBlank(GetterUtil.getString(palierParams, QTE_A))?new BigDecimal("999"):GetterUtil.getBigDecimal(palierParams, QTE_A);
                isPercent = GetterUtil.getString(palierParams, "type").matches("pourcent");
                value = GetterUtil.getBigDecimal(palierParams, "valeur");
                lib = GetterUtil.getString(palierParams, "ligne_add_lib");
                code = GetterUtil.getString(palierParams, "code_remise");
                plafond = GetterUtil.getBigDecimal(palierParams, "plafond", new BigDecimal(100));
                try{
                    regleApplication = Remise.RegleApplication.valueOf(GetterUtil.getString(palierParams, "regle_application").toUpperCase());
                }catch (Exception e){
                    e.printStackTrace();
                    regleApplication = Remise.RegleApplication.CASCADE;
                }
            }
        }

    }

    /**
     * Discounts every line of the complete "ensembles" kept after the limite and palier caps.
     */
    static class ApplicationRemiseEnsemble extends AMEffectOnEnsemblesApplication{

        @Override
        protected AMLineDetailObject getLineAndQte(LMDocument document, JSONObject params, LongSparseArray<BigDecimal> lines, HashMap<String, Object> rawSelectById, BigDecimal qte, Long idEffet) {

            if(rawSelectById != null){
                try{
                    Long idModule = GetterUtil.getLong(rawSelectById.get("id_am_condition_type"));
                    Long idCondition = GetterUtil.getLong(rawSelectById.get("id_am_condition"));
                    AMConditionsEnum ref = AMCondition.get(idModule);
                    final IConditions.manageEffetEnsembles conditionCheker = ((IConditions.manageEffetEnsembles) ref.conditionsCheck);
                    EnsembleManager ens = conditionCheker.getManagedEnsemble(document, idCondition);
                    if(ens != null){
                        BigDecimal nbFois = GetterUtil.getBigDecimal(params, AMEffetType.NB_FOIS);
                        BigDecimal palier = GetterUtil.getBigDecimal(params, AMEffetType.PALIER);
                        BigDecimal limite = GetterUtil.getBigDecimal(params, AMEffetType.LIMITE);

                        BigDecimal nbrEnsembleOk = ens.getNbrEnsembleOk();
                        // qte is first set to the set count so that it is meaningful even if a
                        // later step fails.
                        qte = nbrEnsembleOk;
                        if(limite.compareTo(BigDecimal.ZERO) == 0){
                            limite = AMEffetType.MAX_NUMBER;
                        }
                        //nombre d'ensembles retenus : borné par la limite et par le palier
                        BigDecimal nbrApplique = nbrEnsembleOk.min(limite.multiply(nbFois))
                                .min(nbrEnsembleOk.divide(palier, RoundingMode.FLOOR).multiply(nbFois));
                        try{
                            lines = ens.getAllMatchingsLinesForElement(nbrApplique.intValue());
                        }catch (Exception e){}
                        // Then replaced by the number of sets kept; if fetching their lines
                        // failed, qte still holds this number while the line array stays empty.
                        qte = nbrApplique;
                    }
                } catch (Exception e) {
                }
            }
            return new AMLineDetailObject(idEffet, EFFETS.REMISE_ENSEMBLE, qte, lines);
        }

        @Override
        public AMLineDetailObject applyEffet(long idAM, LMDocument document, JSONObject params, AMLineDetailObject lineDetailObject) {
            // Each covered line gets a copy of the getRemise discount with its assigned quantity.
            Remise remise = AMEffetType.getRemise(idAM, lineDetailObject.getIdEffet(), params);
            List<LMBDocLineStandard> content = document.getContentList();
            LongSparseArray<BigDecimal> lineAndQte = lineDetailObject.getLines();

            HashMap<LMBDocLineStandard, Remise> remises = new HashMap<>();
            for (int i = 0; i < content.size(); i++) {
                LMBDocLineStandard ligne = content.get(i);
                BigDecimal qteAppliquee = lineAndQte.get(ligne.getKeyValue(), BigDecimal.ZERO);
                if(qteAppliquee.compareTo(BigDecimal.ZERO)>0){
                    remise = remise.getCopie();
                    remise.setQte(qteAppliquee);
                    remises.put(ligne, remise);
                }
            }
            document.addRemisesToLines(remises);
            return lineDetailObject;
        }
    }

    /**
     * Discount on the whole document rather than on lines, so the detail carries no lines.
     */
    static class ApplicationRemiseGlobal extends AMEffetApplication{

        @Override
        public AMLineDetailObject getAMDetail(long idAM, Long idEffet, LMDocument document, JSONObject params, BigDecimal qte) {
            return new AMLineDetailObject(idEffet, EFFETS.REMISE_GLOBALE, qte);

        }

        @Override
        public AMLineDetailObject applyEffet(long idAM, LMDocument document, JSONObject params, AMLineDetailObject lineDetailObject) {
            Remise remise = AMEffetType.getRemise(idAM, lineDetailObject.getIdEffet(), params);
            // The discount is added at document level; line quantities are not involved.
            document.addRemise(remise);
            return lineDetailObject;
        }

        @Override
        public boolean removeEffect(long idAm, LMDocument document, AMLineDetailObject lineDetailObject, JSONObject params) {
            // Removes only the first document-level AM discount whose effect id matches this
            // detail's, then stops.
            List<Remise.RemiseAM> remises = document.getRemises(Remise.Origine.REMISE_AM);
            for(Remise.RemiseAM remise : remises){
                if(lineDetailObject.getIdEffet() == remise.getIdAmEffet()){
                    document.removeRemise(remise);
                    break;
                }
            }
            return true;
        }
    }

    /**
     * Per-article discounts: params "articles" holds one entry per article with its own value,
     * type, rule and cap, while the label and code are shared by all entries.
     */
    static class ApplicationRemiseParProduit extends AMEffectOnLinesApplication{

        @Override
        public AMLineDetailObject getAMDetail(long idAm, Long idEffet, LMDocument doc, JSONObject params, BigDecimal qte) {
            // Lines are selected as in ApplicationRemiseProduit; whether an article has its own
            // entry is checked in applyEffet.
            HashMap<Long, List<Long>> matchingIds = getMatchingIds(idEffet, doc, params);
            List<Long> allLines = new ArrayList<>();
            LongSparseArray<BigDecimal> lines = new LongSparseArray<>();
            for(Map.Entry<Long, List<Long>> entry : matchingIds.entrySet()){
                allLines.addAll(entry.getValue());
            }
            List<LMBDocLineStandard> content = doc.getContentList();
            for (LMBDocLineStandard ligne : content){
                if(allLines.contains(ligne.getKeyValue())){
                    lines.put(ligne.getKeyValue(), GetterUtil.getBigDecimal(ligne.getQuantity()));
                }
            }
            return new AMLineDetailObject(idEffet, EFFETS.REMISE_PAR_PRODUIT, qte, lines);
        }

        @Override
        public AMLineDetailObject applyEffet(long idAM, LMDocument document, JSONObject params, AMLineDetailObject lineDetailObject) {
            JSONObject json_params = params;
            String ligneLib = GetterUtil.getString(json_params, "ligne_add_lib");
            String codeRemise = GetterUtil.getString(json_params, "code_remise");

            HashMap<Long, Remise> mappedRemise = new HashMap<>();

            JSONArray remises = GetterUtil.getJsonArray(json_params, "articles");
            HashMap<String, Object> amInfo = QueryExecutor.rawSelectById("SELECT ref_interne, priorite FROM animations_marketing WHERE id_am = "+idAM);
            String refAM = GetterUtil.getString(amInfo, "ref_interne");
            int priorite = GetterUtil.getInt(amInfo, "priorite");
            // Builds one template discount per id_article; a later entry for the same article
            // replaces an earlier one, and entries that cannot be read are logged and skipped.
            // regle_application is used without upper-casing.
            for (int i = 0; i < remises.length(); i++) {
                try {
                    JSONObject remiseJson = remises.getJSONObject(i);
                    Long idArticle = GetterUtil.getLong(remiseJson, "id_article");
                    BigDecimal valeur = GetterUtil.getBigDecimal(remiseJson, "valeur");
                    String type = GetterUtil.getString(remiseJson, "type");
                    String regle = GetterUtil.getString(remiseJson, "regle_application");
                    BigDecimal plafond = GetterUtil.getBigDecimal(remiseJson, "plafond", BigDecimal.TEN.multiply(BigDecimal.TEN));
                    Remise.RegleApplication _regleapplication;
                    try{
                        _regleapplication = Remise.RegleApplication.valueOf(regle);
                    }catch (Exception e){
                        _regleapplication = Remise.RegleApplication.CASCADE;
                    }
                    Remise remise = new Remise.RemiseAM(type.equals("pourcent")?Remise.Type.TAUX:Remise.Type.MONTANT, valeur, idAM,
                            lineDetailObject.getIdEffet(), refAM, ligneLib, codeRemise, _regleapplication, plafond, priorite);
                    mappedRemise.put(idArticle, remise);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            List<LMBDocLineStandard> content = document.getContentList();
            LongSparseArray<BigDecimal> lineAndQte = lineDetailObject.getLines();
            HashMap<LMBDocLineStandard, Remise> remisesList = new HashMap<>();
            for (int i = 0; i < content.size(); i++) {
                LMBDocLineStandard ligne = content.get(i);
                BigDecimal qteAppliquee = lineAndQte.get(ligne.getKeyValue(), BigDecimal.ZERO);
                LMBArticle article = ligne.getArticle();
                // A line is discounted only if it has a positive quantity, an article, and an
                // entry for that article's id.
                if(qteAppliquee.compareTo(BigDecimal.ZERO)>0 && article != null && mappedRemise.containsKey(article.getKeyValue())){
                    Remise.RemiseAM remise = (Remise.RemiseAM) mappedRemise.get(article.getKeyValue()).getCopie();
                    remise.setQte(qteAppliquee);
                    remisesList.put(ligne, remise);
                }
            }
            document.addRemisesToLines(remisesList);
            return lineDetailObject;
        }
    }

    //--------------------------  Edit de PV

    static class ApplicationPrixVente extends AMEffectOnLinesApplication{

        /**
         * Line quantities come from preManageQtes via generateDetailAccordingQteFor.
         */
        @Override
        public AMLineDetailObject getAMDetail(long idAM, Long idEffet, LMDocument document, JSONObject params, BigDecimal qte) {
            return generateDetailAccordingQteFor(document, idEffet, EFFETS.EDIT_PV, params, qte);
        }

        /**
         * Imposes a new unit sale price: each covered line gets an amount discount equal to its
         * current unit price minus new_pv.
         */
        @Override
        public AMLineDetailObject applyEffet(long idAM, LMDocument document, JSONObject params, AMLineDetailObject lineDetailObject) {
            JSONObject json_params = params;
            String ligneLib = GetterUtil.getString(json_params, "ligne_add_lib");
            String codeRemise = GetterUtil.getString(json_params, "code_remise");

            BigDecimal newPV = GetterUtil.getBigDecimal(json_params, "new_pv");

            List<LMBDocLineStandard> content = document.getContentList();
            LongSparseArray<BigDecimal> lineAndQte = lineDetailObject.getLines();

            HashMap<String, Object> amInfo = QueryExecutor.rawSelectById("SELECT ref_interne, priorite FROM animations_marketing WHERE id_am = "+idAM);
            String refAM = GetterUtil.getString(amInfo, "ref_interne");
            int priorite = GetterUtil.getInt(amInfo, "priorite");

            HashMap<LMBDocLineStandard, Remise> remisesList = new HashMap<>();
            for (int i = 0; i < content.size(); i++) {
                LMBDocLineStandard ligne = content.get(i);
                // Every line is enabled, whether or not the effect covers it.
                ligne.setEnable(true);
                BigDecimal qteAppliquee = lineAndQte.get(ligne.getKeyValue(), BigDecimal.ZERO);
                if(qteAppliquee.compareTo(BigDecimal.ZERO)>0){
                    Remise remise;
                    // Current unit price = (TTC + this AM's unit discounts) / quantity, rounded up
                    // to 4 decimals. Example: TTC 30 over 2 units with no AM discount gives
                    // 15.0000; with new_pv 12 the discount is 3.0000 per unit.
                    BigDecimal montantLine = ligne.getMontantTtc();
                    BigDecimal amountRemiseAm = ligne.getTotalRemiseAm(true, true, idAM, RemiseInstanceType.unitaire);
                    montantLine = montantLine.add(amountRemiseAm);
                    montantLine = montantLine.divide(ligne.getQuantity(), 4, RoundingMode.CEILING);
                    BigDecimal remiseValue = montantLine.subtract(newPV);
                    remise = new Remise.RemiseAM(Remise.Type.MONTANT, remiseValue, idAM, lineDetailObject.getIdEffet(), refAM, ligneLib, codeRemise, priorite);
                    remise.setQte(qteAppliquee);
                    Log_Dev.am.d(getClass(), "isOk", "Montant de la ligne "+ligne.getLibelle()+" : "+ligne.getMontantTtc()+"\n "
                            +"Montant des remises a supprimer "+amountRemiseAm+"\n "
                            +"Montant utilisé pour la condition "+montantLine);

                    remisesList.put(ligne, remise);
                }
            }

            document.addRemisesToLines(remisesList);
            return lineDetailObject;
        }
    }

    /**
     * Imposes a target unit price per article, taken from params "articles"; lines come from
     * preManageQtes.
     */
    static class ApplicationEditPVParProduit extends AMEffectOnLinesApplication{

        @Override
        public AMLineDetailObject getAMDetail(long idAM, Long idEffet, LMDocument document, JSONObject params, BigDecimal qte) {
            return generateDetailAccordingQteFor(document, idEffet, EFFETS.EDIT_PV_PAR_PRODUIT,  params, qte);
        }

        /**
         * Maps id_article to its target value; entries that cannot be read are logged and skipped,
         * and a repeated article keeps its last value.
         */
        static HashMap<Long, BigDecimal> getArticleAndValue(JSONObject params){
            HashMap<Long, BigDecimal> datas = new HashMap<>();
            JSONArray remises = GetterUtil.getJsonArray(params, "articles");
            for (int i = 0; i < remises.length(); i++) {
                try {
                    JSONObject remiseJson = remises.getJSONObject(i);
                    Long idArticle = GetterUtil.getLong(remiseJson, "id_article");
                    BigDecimal valeur = GetterUtil.getBigDecimal(remiseJson, "valeur");
                    datas.put(idArticle, valeur);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return datas;
        }

        @Override
        public AMLineDetailObject applyEffet(long idAM, LMDocument document, JSONObject params, AMLineDetailObject lineDetailObject) {
            JSONObject json_params = params;
            String ligneLib = GetterUtil.getString(json_params, "ligne_add_lib");
            String codeRemise = GetterUtil.getString(json_params, "code_remise");

            HashMap<Long, BigDecimal> remises = getArticleAndValue(params);

            List<LMBDocLineStandard> content = document.getContentList();

            HashMap<String, Object> amInfo = QueryExecutor.rawSelectById("SELECT ref_interne, priorite FROM animations_marketing WHERE id_am = "+idAM);
            String refAM = GetterUtil.getString(amInfo, "ref_interne");
            int priorite = GetterUtil.getInt(amInfo, "priorite");

            HashMap<LMBDocLineStandard, Remise> remisesList = new HashMap<>();
            LongSparseArray<BigDecimal> lineAndQte = lineDetailObject.getLines();
            for (int i = 0; i < content.size(); i++) {
                LMBDocLineStandard ligne = content.get(i);
                BigDecimal qteAppliquee = lineAndQte.get(ligne.getKeyValue(), BigDecimal.ZERO);
                LMBArticle article = ligne.getArticle();
                // Covered lines whose article has a target get an amount discount of unit price
                // TTC minus that target. Example: unit price 8 and target 5 give 3.
                if(qteAppliquee.compareTo(BigDecimal.ZERO)>0 && article != null && remises.containsKey(article.getKeyValue())){
                    Remise remise;
                    BigDecimal remiseValue = ligne.getPuTtc().subtract(remises.get(article.getKeyValue()));
                    remise = new Remise.RemiseAM(Remise.Type.MONTANT, remiseValue, idAM, lineDetailObject.getIdEffet(), refAM, ligneLib, codeRemise, priorite);
                    remise.setQte(qteAppliquee);
                    remisesList.put(ligne, remise);
                    // The line's quantity is written back into the detail under the line's own id.
                    lineDetailObject.getLines().put(ligne.getKeyValue(), qteAppliquee);
                }
            }
            document.addRemisesToLines(remisesList);
            return lineDetailObject;
        }
    }

    //--------------------------  Autres

    public static class ApplicationCodePromo extends DummyEffet{

        /**
         * Coupon effect: only produces a tagged detail; the document is left unchanged.
         */
        @Override
        public AMLineDetailObject getAMDetail(long idAM, Long idEffet, LMDocument document, JSONObject params, BigDecimal qte) {
            return new AMLineDetailObject(idEffet, EFFETS.COUPON, qte);
        }
    }

    /**
     * Credit-code choice: only produces a tagged detail; the document is left unchanged.
     */
    static class ApplicationCodeCredit extends DummyEffet{

        @Override
        public AMLineDetailObject getAMDetail(long idAM, Long idEffet, LMDocument document, JSONObject params, BigDecimal qte) {
            return new AMLineDetailObject(idEffet, EFFETS.CHOIX_CODE_CREDIT, qte);
        }
    }

    /**
     * Message printing: the document is left unchanged, and removal always succeeds.
     */
    static class ApplicationImpressionMessage extends AMEffetApplication{

        @Override
        public AMLineDetailObject getAMDetail(long idAM, Long idEffet, LMDocument document, JSONObject params, BigDecimal qte) {
            return new AMLineDetailObject(idEffet, EFFETS.IMPRESSION_MESSAGE, qte);
        }

        @Override
        public AMLineDetailObject applyEffet(long idAM, LMDocument document, JSONObject params, AMLineDetailObject lineDetailObject) {
            return lineDetailObject;
        }

        @Override
        public boolean removeEffect(long idAm, LMDocument document, AMLineDetailObject lineDetailObject, JSONObject params) {
            return true;
        }
    }

    /**
     * Shared by the three seller message and question constants; the detail is always tagged
     * MESSAGE_VENDEUR.
     */
    static class ApplicationMessageVendeur extends AMEffetApplication{

        @Override
        public AMLineDetailObject getAMDetail(long idAM, Long idEffet, LMDocument document, JSONObject params, BigDecimal qte) {
            return new AMLineDetailObject(idEffet, EFFETS.MESSAGE_VENDEUR, qte);
        }

        @Override
        public AMLineDetailObject applyEffet(long idAM, LMDocument document, JSONObject params, AMLineDetailObject lineDetailObject) {
            return lineDetailObject;
        }

        @Override
        public boolean removeEffect(long idAm, LMDocument document, AMLineDetailObject lineDetailObject, JSONObject params) {
            return true;
        }
    }

    /**
     * Adds an information line built from params "title" and "desc".
     */
    static class ApplicationLigneInformation extends AMEffetApplication{
        @Override
        public AMLineDetailObject getAMDetail(long idAM, Long idEffet, LMDocument document, JSONObject params, BigDecimal qte) {
            return new AMLineDetailObject(idEffet, EFFETS.LIGNE_INFORMATION, qte);
        }

        @Override
        public AMLineDetailObject applyEffet(long idAM, LMDocument document, JSONObject params, AMLineDetailObject lineDetailObject) {
            String title = GetterUtil.getString(params, "title");
            String desc = GetterUtil.getString(params, "desc");
            document.addDocLineInfo(new LMBDocLineInfo(document, title, desc));
            return lineDetailObject;
        }

        /**
         * Removes the first information line of the document, whichever effect added it, and
         * returns true; returns false when the document has none.
         */
        @Override
        public boolean removeEffect(long idAm, LMDocument document, AMLineDetailObject lineDetailObject, JSONObject params) {
            List<LMBDocLineInfo> infoLines = document.getInfoLines();
            for(LMBDocLineInfo line : infoLines){
                document.removeDocLine(line);
                return true;
            }
            return false;
        }
    }

    /**
     * Credits the client's loyalty account with params "points", labelled with the AM's lib.
     * Nothing happens unless the document's client is an LMBClient, and a NullPointerException
     * along the way is swallowed.
     */
    static class ApplicationPointsFidelite extends AMEffetApplication{

        @Override
        public AMLineDetailObject getAMDetail(long idAM, Long idEffet, LMDocument document, JSONObject params, BigDecimal qte) {
            return new AMLineDetailObject(idEffet, EFFETS.POINTS_FIDELITE, qte);
        }

        @Override
        public AMLineDetailObject applyEffet(long idAM, LMDocument document, JSONObject params, AMLineDetailObject lineDetailObject) {
            try{
                String lib;
                if(document.getClient() instanceof LMBClient){
                    lib = QueryExecutor.rawSelectValue("SELECT lib FROM animations_marketing WHERE id_am = "+idAM);
                    ((LMBClient) document.getClient()).getCompteFidelite().addFidelityPointsManuallyTo(GetterUtil.getBigDecimal(params, "points"), lib);
                }
            }catch (NullPointerException e){
            }
            return lineDetailObject;
        }

        /**
         * Withdraws the same number of points; returns false when the client is not an LMBClient
         * or when any exception occurs.
         */
        @Override
        public boolean removeEffect(long idAm, LMDocument document, AMLineDetailObject lineDetailObject, JSONObject params) {
            try {
                if(document.getClient() instanceof LMBClient){
                    ((LMBClient) document.getClient()).getCompteFidelite().removeFidelityPoints(GetterUtil.getBigDecimal(params, "points"));
                    return true;
                }
            }catch(Exception e){}
            return false;
        }
    }

    /**
     * Sets a characteristic value on the document. The document must be an LMDocumentWithCarac,
     * since it is cast without a check.
     */
    static class ApplicationSetVenteCarac extends AMEffetApplication{

        @Override
        public AMLineDetailObject getAMDetail(long idAM, Long idEffet, LMDocument document, JSONObject params, BigDecimal qte) {
            return new AMLineDetailObject(idEffet, EFFETS.SET_VENTE_CARAC, qte);
        }

        @Override
        public AMLineDetailObject applyEffet(long idAM, LMDocument document, JSONObject params, AMLineDetailObject lineDetailObject) {
            long id_carac = GetterUtil.getLong(params, "id_carac");
            String value = GetterUtil.getString(params, "value");
            // The characteristic is loaded by id_carac; when none is found only a warning is
            // logged and the document is unchanged.
            final LMBCaracteristique carac = UIFront.getById(LMBCaracteristique.class, id_carac);
            if(carac != null){
                ((LMDocumentWithCarac) document).setCaracValue(carac, value);
            }else{
                Log_Dev.am.w(ApplicationSetVenteCarac.class, "applyEffet", "Aucune carac correspondant à id "+id_carac+" pour l'am "+idAM);
            }
            return lineDetailObject;
        }

        @Override
        public boolean removeEffect(long idAm, LMDocument document, AMLineDetailObject lineDetailObject, JSONObject params) {
            // Removal clears the same characteristic, if it exists, and always reports success.
            final LMBCaracteristique carac = UIFront.getById(LMBCaracteristique.class, GetterUtil.getLong(params, "id_carac"));
            if(carac != null){
                ((LMDocumentWithCarac) document).removeCarac(carac);
            }
            return true;
        }
    }

    /**
     * The effect acts only when the sale is validated; applyEffet and removeEffect leave the
     * document untouched.
     */
    static class ApplicationAjoutClientListe extends AMEffetApplication{

        @Override
        public AMLineDetailObject getAMDetail(long idAM, Long idEffet, LMDocument document, JSONObject params, BigDecimal qte) {
            return new AMLineDetailObject(idEffet, EFFETS.AJOUT_CLIENT_LISTE, qte);
        }

        /**
         * Looks up the condition given by id_am_condition together with its type ref, then calls
         * that condition check's onValidate with the document, the condition uuid and its id. A
         * non-positive id, a missing row and an unknown type ref each only log an error.
         */
        @Override
        public void onValidate(LMDocument document, JSONObject params) {
            super.onValidate(document, params);
            Log_Dev.am.d(ApplicationAjoutClientListe.class, "onValidate", "Debut validation de l'effet avec params : "+params);
            Long id_am_condition = GetterUtil.getLong(params, "id_am_condition");
            if(id_am_condition>0){
                String query = "SELECT amc.uuid, amct.ref_am_condition_type FROM am_conditions amc JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type WHERE amc.id_am_condition = "+id_am_condition;
                HashMap<String, Object> raw = QueryExecutor.rawSelectById(query);
                if(raw != null){
                    try{
                        String typeCondition = GetterUtil.getString(raw, "ref_am_condition_type");
                        String uuid = GetterUtil.getString(raw, "uuid");
                        AMConditionsEnum.valueOf(typeCondition).conditionsCheck.onValidate(document, uuid, id_am_condition);
                    }catch(IllegalArgumentException e){
                        Log_Dev.am.e(ApplicationAjoutClientListe.class, "onValidate", "La condition n'as pas été trouvée dans l'effet, erreur avec : "+raw);
                    }
                }else{
                    Log_Dev.am.e(ApplicationAjoutClientListe.class, "onValidate", "La condition n'as pas été trouvée dans l'effet. Impossible de la trouvé en bdd. id condition "+id_am_condition);
                }
            }else{
                Log_Dev.am.e(ApplicationAjoutClientListe.class, "onValidate", "La condition n'as pas été trouvée dans l'effet, effet param avec : "+params);
            }
        }

        @Override
        public AMLineDetailObject applyEffet(long idAM, LMDocument document, JSONObject params, AMLineDetailObject lineDetailObject) {
            return lineDetailObject;
        }

        @Override
        public boolean removeEffect(long idAm, LMDocument document, AMLineDetailObject lineDetailObject, JSONObject params) {
            return true;
        }

    }

    /**
     * Same validation-time behaviour as ApplicationAjoutClientListe: the work is delegated to the
     * linked condition's check in onValidate.
     */
    static class ApplicationClientCompteur extends AMEffetApplication{

        @Override
        public AMLineDetailObject getAMDetail(long idAM, Long idEffet, LMDocument document, JSONObject params, BigDecimal qte) {
            return new AMLineDetailObject(idEffet, EFFETS.CLIENT_COMPTEUR, qte);
        }

        /**
         * Identical lookup and error handling to ApplicationAjoutClientListe.onValidate.
         */
        @Override
        public void onValidate(LMDocument document, JSONObject params) {
            super.onValidate(document, params);
            Log_Dev.am.d(ApplicationClientCompteur.class, "onValidate", "Debut validation de l'effet avec params : "+params);
            Long id_am_condition = GetterUtil.getLong(params, "id_am_condition");
            if(id_am_condition>0){
                String query = "SELECT amc.uuid, amct.ref_am_condition_type FROM am_conditions amc JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type WHERE amc.id_am_condition = "+id_am_condition;
                HashMap<String, Object> raw = QueryExecutor.rawSelectById(query);
                if(raw != null){
                    try{
                        String typeCondition = GetterUtil.getString(raw, "ref_am_condition_type");
                        String uuid = GetterUtil.getString(raw, "uuid");
                        AMConditionsEnum.valueOf(typeCondition).conditionsCheck.onValidate(document, uuid, id_am_condition);
                    }catch(IllegalArgumentException e){
                        Log_Dev.am.e(ApplicationClientCompteur.class, "onValidate", "La condition n'as pas été trouvée dans l'effet, erreur avec : "+raw);
                    }
                }else{
                    Log_Dev.am.e(ApplicationClientCompteur.class, "onValidate", "La condition n'as pas été trouvée dans l'effet. Impossible de la trouvé en bdd. id condition "+id_am_condition);
                }
            }else{
                Log_Dev.am.e(ApplicationClientCompteur.class, "onValidate", "La condition n'as pas été trouvée dans l'effet, effet param avec : "+params);
            }
        }

        @Override
        public AMLineDetailObject applyEffet(long idAM, LMDocument document, JSONObject params, AMLineDetailObject lineDetailObject) {
            return lineDetailObject;

        }

        @Override
        public boolean removeEffect(long idAm, LMDocument document, AMLineDetailObject lineDetailObject, JSONObject params) {
            return true;
        }
    }

    /**
     * Computes covered lines from preManageQtes but changes nothing in the document and always
     * reports a successful removal.
     */
    static class ApplicationDesactiverCodeRemise extends AMEffectOnLinesApplication{

        @Override
        public AMLineDetailObject getAMDetail(long idAM, Long idEffet, LMDocument document, JSONObject params, BigDecimal qte) {
            return generateDetailAccordingQteFor(document, idEffet, EFFETS.DESACTIVATION_CODE_REMISE,params, qte);
        }

        @Override
        public AMLineDetailObject applyEffet(long idAM, LMDocument document, JSONObject params, AMLineDetailObject lineDetailObject) {
            return lineDetailObject;
        }

        @Override
        public boolean removeEffect(long idAm, LMDocument document, AMLineDetailObject lineDetailObject, JSONObject params) {
            return true;
        }
    }

    /**
     * Adds an article to the document, the number of units depending on how many matched units or
     * lines were counted.
     */
    static class ApplicationAjoutArticle extends AMEffectOnLinesApplication{

        @Override
        public AMLineDetailObject getAMDetail(long idAM, Long idEffet, LMDocument document, JSONObject params, BigDecimal qte) {
            HashMap<Long, List<Long>> matchingIds = getMatchingIds(idEffet, document, params);
            LongSparseArray<BigDecimal> linesAndNbEffet = getLinesAndNbEffet(document, idEffet, matchingIds, params, qte);
            BigDecimal nbFois = GetterUtil.getBigDecimal(params, NB_FOIS, BigDecimal.ONE);
            BigDecimal palier = GetterUtil.getBigDecimal(params, PALIER, BigDecimal.ONE);
            BigDecimal limite = GetterUtil.getBigDecimal(params, LIMITE, MAX_NUMBER);
            Quantif quantif;
            try{
                quantif = Quantif.valueOf(GetterUtil.getString(params, QUANTIF, Quantif.qteArticle.toString()));
            }catch(Exception e){
                e.printStackTrace();
                quantif = Quantif.qteArticle;
            }
            if(limite.compareTo(BigDecimal.ZERO) == 0){
                limite = MAX_NUMBER;
            }
            //   Comptage du nombre d'article
            BigDecimal count = BigDecimal.ZERO;
            // article counts the lines that received a quantity; any other Quantif, euros
            // included, sums the quantities that preManageQtes assigned.
            switch (quantif){
                case article:
                    count = new BigDecimal(linesAndNbEffet.size());break;
                default:    for(int i = 0; i<linesAndNbEffet.size(); i++){
                                count = count.add(linesAndNbEffet.valueAt(i));
                            }break;
            }
            // Units to add = min(limite × nbFois, floor(count / palier) × nbFois). Example: 5
            // units counted, palier 2, nbFois 1 give 2. The detail carries this as qte with an
            // empty line array, which applyEffet fills in.
            BigDecimal qteFinale = limite.multiply(nbFois);
            qteFinale = qteFinale.min(count.divide(palier, RoundingMode.FLOOR).multiply(nbFois));

            return new AMLineDetailObject(idEffet, EFFETS.AJOUT_ARTICLE, qteFinale, new LongSparseArray<BigDecimal>());
        }

        @Override
        public AMLineDetailObject applyEffet(long idAM, final LMDocument doc, JSONObject params, final AMLineDetailObject lineDetailObject) {
            // The article is looked up locally first; if it is not found, an external search by
            // the same id runs and its callback releases the first result, or null when nothing is
            // found. Any exception leaves the article null.
            final long idArticle = GetterUtil.getLong(params, "id_article");
            LMBArticle article = UIFront.getById(new LMBSimpleSelectById<>(LMBArticle.class, idArticle));
            if(article == null){
                article = null;
                try {
                    article = LockableObject.start(new LockableObject.ILocked<LMBArticle>() {
                        @Override
                        public void run(final LockableObject<LMBArticle> end) {
                            RechercheExterne.getArticleExterneById(idArticle, new RechercheExterne.OnArticlesFound() {
                                @Override
                                public void onArticlesFound(List<ArticleExterne> externes) {
                                    if(externes.size()>0){
                                        Log_Dev.am.d(ApplicationAjoutArticle.class, "applyEffet", "Article récupéré en externe : "+externes.get(0).getLibelle());
                                        end.release(externes.get(0));
                                    }else{
                                        Log_Dev.am.w(ApplicationAjoutArticle.class, "applyEffet", "Pas d'article trouvé sur LMB avec l'id article : "+idArticle);
                                        end.release(null);
                                    }
                                }
                            });
                        }
                    });
                } catch (Exception e) {}
            }
            // At least one unit is always added, even when the computed qte is zero.
            BigDecimal qteAdded = lineDetailObject.getQte().max(BigDecimal.ONE);
            LongSparseArray<BigDecimal> lineQte = new LongSparseArray<>();
            if(article != null){
                // Once the line is added, the callback tags it with a source whose search motif is
                // "AM" and attaches a getRemise discount for the added quantity.
                long docLineInserted = doc.addDocLineStdImpl(article, qteAdded, new OnResultAddDocLine("ApplicationAjoutArticle") {
                    @Override
                    public void ADDED(LMBDocLineWithCarac newLine) {
                        LMDocument.SourceAddArticle s = new LMDocument.SourceAddArticle();
                        s.setMotifRecherche("AM");
                        newLine.addSource(s);
                        Remise remise = AMEffetType.getRemise(idAM, lineDetailObject.getIdEffet(), params);
                        remise.setQte(qteAdded);
                        if(newLine instanceof LMBDocLineStandard){
                            doc.addRemiseToLine((LMBDocLineStandard) newLine, remise);
                        }
                    }
                });

                // The detail then points at the new line, so removeEffect, through
                // getSelectedLines, removes exactly this line.
                lineQte.put(docLineInserted, qteAdded);

            }
            // When no article was found, the detail's lines become empty and a later removal
            // removes nothing.
            lineDetailObject.setLines(lineQte);
            //Ajout du détail dans la base
            AMDocLine detailInDB = doc.getAMLine(idAM, EFFETS.AJOUT_ARTICLE);
            // If the document already has an AM row for this effect type, its details are
            // rewritten with the new detail and the row is stored again, replacing it on a key
            // conflict.
            if(detailInDB != null){
                detailInDB.setDetails(lineDetailObject.toJson());
                DatabaseMaster.getInstance().insert(doc.getAMTableName(), null, detailInDB.getContentValuesWithPrimaryKeys(), SQLiteDatabase.CONFLICT_REPLACE);
            }
            return lineDetailObject;
        }

        @Override
        public boolean removeEffect(long idAm, LMDocument document, AMLineDetailObject lineDetailObject, JSONObject params) {
            // Removes every line the detail covers, which is the line added by applyEffet.
            List<LMBDocLineStandard> lignes = getSelectedLines(document, lineDetailObject);
            for(LMBDocLineStandard line : lignes){
                document.removeDocLine(line);
            }
            return true;
        }
    }

    /**
     * Activation of a discount code: the detail is computed, but the document is not changed here.
     */
    static class ApplicationActiverCodeRemise extends AMEffectOnLinesApplication{

        @Override
        public AMLineDetailObject getAMDetail(long idAM, Long idEffet, LMDocument document, JSONObject params, BigDecimal qte) {
            // The qte received is ignored and replaced by the document's count of articles with a
            // positive quantity, which then becomes the budget preManageQtes spreads over the
            // matched lines.
            qte = document.selectNbArticlesPositiveQte();
            return generateDetailAccordingQteFor(document, idEffet, EFFETS.ACTIVATION_CODE_REMISE, params, qte);
        }

        @Override
        public AMLineDetailObject applyEffet(long idAM, LMDocument document, JSONObject params, AMLineDetailObject lineDetailObject) {
            return lineDetailObject;
        }

        @Override
        public boolean removeEffect(long idAm, LMDocument document, AMLineDetailObject lineDetailObject, JSONObject params) {
            return true;
        }
    }

    /**
     * Builds a detail with no EFFETS constant, applies nothing, and reports removal as not done.
     */
    static class ApplicationLibAM extends AMEffetApplication{

        @Override
        public AMLineDetailObject getAMDetail(long idAM, Long idEffet, LMDocument document, JSONObject params, BigDecimal qte) {
            return new AMLineDetailObject(idEffet, null, qte);
        }

        @Override
        public AMLineDetailObject applyEffet(long idAM, LMDocument document, JSONObject params, AMLineDetailObject lineDetailObject) {
            return lineDetailObject;
        }

        @Override
        public boolean removeEffect(long idAm, LMDocument document, AMLineDetailObject lineDetailObject, JSONObject params) {
            return false;
        }
    }

    /**
     * Builds a detail with no EFFETS constant, applies nothing, and reports removal as not done.
     */
    static class ApplicationBonAchat extends AMEffetApplication{

        @Override
        public AMLineDetailObject getAMDetail(long idAM, Long idEffet, LMDocument document, JSONObject params, BigDecimal qte) {
            return new AMLineDetailObject(idEffet, null, qte);
        }

        @Override
        public AMLineDetailObject applyEffet(long idAM, LMDocument document, JSONObject params, AMLineDetailObject lineDetailObject) {
            return lineDetailObject;
        }

        @Override
        public boolean removeEffect(long idAm, LMDocument document, AMLineDetailObject lineDetailObject, JSONObject params) {
            return false;
        }
    }

    /**
     * Email request popup: only produces a tagged detail.
     */
    static class ApplicationAskMail extends DummyEffet{

        @Override
        public AMLineDetailObject getAMDetail(long idAM, Long idEffet, LMDocument document, JSONObject params, BigDecimal qte) {
            return new AMLineDetailObject(idEffet, EFFETS.ASK_EMAIL, qte);
        }
    }

    /**
     * Phone request popup: only produces a tagged detail.
     */
    static class ApplicationAskTel extends DummyEffet{

        @Override
        public AMLineDetailObject getAMDetail(long idAM, Long idEffet, LMDocument document, JSONObject params, BigDecimal qte) {
            return new AMLineDetailObject(idEffet, EFFETS.ASK_TELEPHONE, qte);
        }
    }

    /**
     * Address request popup: only produces a tagged detail.
     */
    static class ApplicationAskAdress extends DummyEffet{

        @Override
        public AMLineDetailObject getAMDetail(long idAM, Long idEffet, LMDocument document, JSONObject params, BigDecimal qte) {
            return new AMLineDetailObject(idEffet, EFFETS.ASK_ADRESSE, qte);
        }
    }

    /**
     * Authorises delivery modes; apply and remove change nothing in the document.
     */
    public static class ApplicationAutoriserModeTransport extends AMEffetApplication{

        /**
         * Params key holding the ids of the delivery modes this effect allows.
         */
        public static final String ID_MODE_LIVRAISONS = "id_livraisons_modes";

        @Override
        public AMLineDetailObject getAMDetail(long idAM, Long idEffet, LMDocument document, JSONObject params, BigDecimal qte) {
            return new AMLineDetailObject(idEffet, EFFETS.AUTORISER_MODE_TRANSPORT, qte);
        }

        @Override
        public AMLineDetailObject applyEffet(long idAM, LMDocument document, JSONObject params, AMLineDetailObject lineDetailObject) {
            return lineDetailObject;
        }

        @Override
        public boolean removeEffect(long idAm, LMDocument document, AMLineDetailObject lineDetailObject, JSONObject params) {
            return true;
        }
    }
}
