/*
 * Defines database-backed sales statistics. Each one is a subclass that turns a date range into a
 * single-value SQLite query over the sales tables. refreshPage hands the stat to
 * StatRequestExecutor, and executeForDates runs the queries and wraps each value in a StatResultDb
 * rounded to two decimals. StatistiquesVentes splits a list of dates into consecutive intervals
 * and runs one query per interval. StatistiquesOther instead runs one query over the whole span
 * for each id in idObjects, which a subclass fills from the database while it is being
 * constructed. The shared clause builders keep only validated or to-be-settled sales in the range,
 * and every concrete stat checks the current vendor's permission in manageStat.
 */
package fr.zalritia.commons.activities.statistiques;

import android.database.DatabaseUtils;

import fr.zalritia.commons.R;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.model.LMBPermission;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.codeBarre.LMBCodeBarreIndex;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.query.DateFilter;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public abstract class StatistiqueDataDb extends StatistiqueData {

    /**
     * Goal variables supplied by subclasses that have objectives; they stay null when the
     * three-argument constructor is used, as with StatPanier and every StatistiquesOther subclass.
     */
    public RoverCashVariable dayObjective, monthObjective;
    /**
     * Whether the value is an amount or a count; the subclasses here pass AMT or COUNT.
     */
    public StatTools.DataType dataType;



    public StatistiqueDataDb(StatTools.DataType dataType, StatTools.StatDisplayType statDisplayType, int iTitre) {
        super(iTitre, statDisplayType);
        this.dataType = dataType;
    }

    /**
     * The mounthObjective argument is stored in monthObjective.
     */
    public StatistiqueDataDb(StatTools.DataType dataType, StatTools.StatDisplayType statDisplayType, int iTitre, RoverCashVariable dayObjective, RoverCashVariable mounthObjective) {
        super(iTitre, statDisplayType);
        this.dataType = dataType;
        this.dayObjective = dayObjective;
        this.monthObjective = mounthObjective;
    }

    /**
     * Default availability; each concrete subclass here overrides it with a permission check on
     * the current vendor.
     */
    @Override
    public StatTools.StatDispo manageStat() {
        return StatTools.StatDispo.OK;
    }


    /**
     * Returns a complete clause beginning with " WHERE ", so it must follow the FROM and JOIN
     * parts, and callers may append further " AND ..." conditions after it, as the per-object
     * stats do. The two status tests are wrapped in parentheses so the OR cannot escape the AND
     * with the date filter.
     */
    protected String generateVenteClause(String venteAlias, Date begin, Date end){
        String out = " WHERE ";
        out += new DateFilter(venteAlias, "date_validation", begin, end).generateSqlitePart(true);
        out += " AND ( "+venteAlias + ".vente_statut ='" + LMBVente.VenteStatus.validee+"'";
        out += " OR "+venteAlias + ".vente_statut ='" + LMBVente.VenteStatus.aregler+"')";

        // String.matches is a whole-string regex match, so only a value of exactly "quantieme"
        // skips the terminal filter, and so does a null terminal id. Otherwise SQLite substr takes
        // five characters from 1-based position 4: for a code_barre of "ABC12345", that is
        // "12345", compared with the escaped terminal id.
        if(!MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.INFO_REGLE_NUMEROTATION).matches("quantieme") && LMBCodeBarreIndex.getIdTerminal() != null){
            out += "AND substr("+venteAlias + ".code_barre,4,5) = " +DatabaseUtils.sqlEscapeString(LMBCodeBarreIndex.getIdTerminal());
        }

        return out;
    }
    /**
     * Every condition sits in the ON part of a LEFT JOIN and no WHERE is produced. Each sale row
     * is kept, but only the revenue lines of qualifying sales get non-null vc columns, so SUM over
     * vc columns counts just those and yields NULL when none match. This must come directly after
     * "FROM ventes" plus the same alias.
     */
    protected String generateVenteContenuClause(String venteAlias, String venteContenuAlias, Date begin, Date end){
        String out = " LEFT JOIN ventes_contenu "+venteContenuAlias+" ON "+venteAlias+".id_vente = "+venteContenuAlias+".id_vente";
        out += " AND "+venteContenuAlias+".is_chiffre_affaires = 1";
        out += " AND ";
        out += new DateFilter(venteAlias, "date_validation", begin, end).generateSqlitePart(true);
        out += " AND ( "+venteAlias + ".vente_statut ='" + LMBVente.VenteStatus.validee+"'";
        out += " OR "+venteAlias + ".vente_statut ='" + LMBVente.VenteStatus.aregler+"')";


        if(!MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.INFO_REGLE_NUMEROTATION).matches("quantieme") && LMBCodeBarreIndex.getIdTerminal() != null){
            out += "AND substr("+venteAlias + ".code_barre,4,5) = " +DatabaseUtils.sqlEscapeString(LMBCodeBarreIndex.getIdTerminal());
        }

        return out;
    }

    /**
     * Passes this stat, the search mode, the selected date and the listener to a
     * StatRequestExecutor and starts it.
     */
    @Override
    public void refreshPage(StatTools.SearchMode refSearch, Date dateSelection, ResultListener resultListener) {
        new StatRequestExecutor(this, refSearch, dateSelection, resultListener).execute();
    }

    /**
     * Returns one StatResultDb per date interval or per object id, depending on the subclass.
     */
    public abstract List<StatResultDb> executeForDates(List<Date> dates);


    /**
     * Sums the HT amount of revenue lines across qualifying sales, with daily and monthly HT
     * goals.
     */
    public static class StatCA_HT extends StatistiquesVentes{

        public StatCA_HT() {
            super(StatTools.DataType.AMT, StatTools.StatDisplayType.CHART, R.string.stat_activity_ca_ht, RoverCashVariableInstance.GOAL_CA_HT_DAYLY, RoverCashVariableInstance.GOAL_CA_HT_MENSUAL);

        }

        @Override
        public StatTools.StatDispo manageStat() {
            if (!VendeurHolder.getCurrentVendeur().isAllowedTo(LMBPermission.Permission.perm_statistiques_ca)) {
                return StatTools.StatDispo.NO_PERMISSION;
            } else {
                return StatTools.StatDispo.OK;
            }
        }

        @Override
        public String generateRequest(Date begin, Date end) {
            String out = "SELECT SUM(vc.montant_ht) AS result FROM ventes v";
            out += generateVenteContenuClause("v", "vc", begin, end);
            return out;
        }

    }

    /**
     * Same shape as StatCA_HT, but it sums the TTC amount and uses the TTC goals.
     */
    public static class StatCA_TTC extends StatistiquesVentes{

        public StatCA_TTC() {
            super(StatTools.DataType.AMT, StatTools.StatDisplayType.CHART, R.string.stat_activity_ca_ttc, RoverCashVariableInstance.GOAL_CA_TTC_DAYLY, RoverCashVariableInstance.GOAL_CA_TTC_MENSUAL);

        }

        @Override
        public StatTools.StatDispo manageStat() {
            if (!VendeurHolder.getCurrentVendeur().isAllowedTo(LMBPermission.Permission.perm_statistiques_ca)) {
                return StatTools.StatDispo.NO_PERMISSION;
            } else {
                return StatTools.StatDispo.OK;
            }
        }


        @Override
        public String generateRequest(Date begin, Date end) {
            String out = "SELECT SUM(vc.montant_ttc) AS result FROM ventes v";
            out += generateVenteContenuClause("v", "vc", begin, end);
            return out;
        }

    }

    /**
     * Margin per line is its HT amount minus quantity times the article's pa_pmp_ht. A line of 30
     * HT with qte 2 and pa_pmp_ht 10 adds 10. The inner joins drop lines whose article has no row
     * in articles.
     */
    public static class StatMarges extends StatistiquesVentes{

        public StatMarges() {
            super(StatTools.DataType.AMT, StatTools.StatDisplayType.CHART, R.string.stat_activity_marges, RoverCashVariableInstance.GOAL_MARGES_DAYLY, RoverCashVariableInstance.GOAL_MARGES_MENSUAL);

        }
        @Override
        public StatTools.StatDispo manageStat() {
            if (!VendeurHolder.getCurrentVendeur().isAllowedTo(LMBPermission.Permission.perm_statistiques_marges)) {
                return StatTools.StatDispo.NO_PERMISSION;
            } else {
                return StatTools.StatDispo.OK;
            }
        }

        @Override
        public String generateRequest(Date begin, Date end) {
            String out = "SELECT SUM(vc.montant_ht - vc.qte * a.pa_pmp_ht) AS result";
            out += " FROM ventes v JOIN ventes_contenu vc ON v.id_vente = vc.id_vente";
            out += " JOIN articles a ON vc.id_article = a.id_article";
            out += generateVenteClause("v", begin, end);

            return out;
        }
    }

    /**
     * Counts qualifying sale rows; COUNT(*) gives 0 rather than NULL when none match.
     */
    public static class StatNbTic extends StatistiquesVentes{

        public StatNbTic() {
            super(StatTools.DataType.COUNT, StatTools.StatDisplayType.CHART, R.string.stat_activity_nb_tic, RoverCashVariableInstance.GOAL_NB_TIC_DAYLY, RoverCashVariableInstance.GOAL_NB_TIC_MENSUAL);

        }

        @Override
        public StatTools.StatDispo manageStat() {
            if (!VendeurHolder.getCurrentVendeur().isAllowedTo(LMBPermission.Permission.perm_statistiques_ventes)) {
                return StatTools.StatDispo.NO_PERMISSION;
            } else {
                return StatTools.StatDispo.OK;
            }
        }

        @Override
        public String generateRequest(Date begin, Date end) {
            String out = "SELECT COUNT(*) FROM ventes v";
            out += generateVenteClause("v", begin, end);

            return out;

        }
    }

    /**
     * Averages the header HT amount of qualifying sales, not their lines, and has no goals. AVG
     * returns NULL when no sale matches.
     */
    public static class StatPanier extends StatistiquesVentes{

        public StatPanier() {
            super(StatTools.DataType.AMT, StatTools.StatDisplayType.CHART, R.string.stat_activity_panier);

        }

        @Override
        public StatTools.StatDispo manageStat() {
            if (!VendeurHolder.getCurrentVendeur().isAllowedTo(LMBPermission.Permission.perm_statistiques_ventes)) {
                return StatTools.StatDispo.NO_PERMISSION;
            } else {
                return StatTools.StatDispo.OK;
            }
        }

        @Override
        public String generateRequest(Date begin, Date end) {
            String out = "SELECT AVG(v.montant_ht) AS result FROM ventes v";
            out += generateVenteClause("v", begin, end);

            return out;

        }
    }

    /**
     * Counts clients whose creation date falls in the range. Sale status and terminal rules do not
     * apply here, and clients without a creation date are excluded.
     */
    public static class StatClients extends StatistiquesVentes{

        public StatClients() {
            super(StatTools.DataType.COUNT, StatTools.StatDisplayType.CHART, R.string.stat_activity_clients, RoverCashVariableInstance.GOAL_NB_CLIENTS_DAYLY, RoverCashVariableInstance.GOAL_NB_CLIENTS_MENSUAL);

        }

        @Override
        public StatTools.StatDispo manageStat() {
            if (!VendeurHolder.getCurrentVendeur().isAllowedTo(LMBPermission.Permission.perm_statistiques_ventes)) {
                return StatTools.StatDispo.NO_PERMISSION;
            } else {
                return StatTools.StatDispo.OK;
            }
        }

        @Override
        public String generateRequest(Date begin, Date end) {
            String out = " SELECT COUNT(*) FROM clients c WHERE c.date_creation IS NOT NULL AND " ;
            out += new DateFilter("c", "date_creation", begin, end).generateSqlitePart(true);

            return out;

        }
    }



    /**
     * Stat par catégories
     */
    public static abstract class StatistiquesOther extends StatistiqueDataDb{

        /**
         * Sentinel id for the catch-all slice; only StatCAClients appends it after its real
         * category ids.
         */
        public static final Long ID_UNDEFINED_CATEGORY = -1L;

        /**
         * Ids queried by executeForDates, one result per id in list order; set by initListIds
         * during construction or replaced by setObjects.
         */
        protected List<Long> idObjects;

        public StatistiquesOther(StatTools.DataType dataType, StatTools.StatDisplayType statDisplayType, int iTitre){
            super(dataType, statDisplayType, iTitre);
            // initListIds runs inside this constructor, before any subclass field initializer or
            // constructor body, so implementations may only rely on what exists at that point; the
            // ones here just query the database and assign idObjects.
            initListIds();
        }

        protected abstract void initListIds();

        /**
         * Replaces the list reference, so later executeForDates calls query the given ids.
         */
        public void setObjects(List<Long> objects){
            idObjects = objects;
        }

        @Override
        public List<StatResultDb> executeForDates(List<Date> dateSteps) {
            String request;
            List<StatResultDb> list = new ArrayList<>();
            Date begin = dateSteps.get(0);
            Date end = dateSteps.get(dateSteps.size()-1);
            float value;
            for (Long id : idObjects) {
                request = generateRequest(begin, end, id);
                value = GetterUtil.getFloat(QueryExecutor.rawSelectValue(request));
                list.add(new StatResultDb(value, id));
            }
            return list;
        }

        public abstract String generateRequest(Date begin, Date end, Long idObject);

    }

    public static class StatCAClients extends StatistiquesOther{

        public StatCAClients() {
            super(StatTools.DataType.AMT, StatTools.StatDisplayType.PIE, R.string.stat_activity_categ_client);

        }

        @Override
        public StatTools.StatDispo manageStat() {
            if (!VendeurHolder.getCurrentVendeur().isAllowedTo(LMBPermission.Permission.perm_statistiques_ca)) {
                return StatTools.StatDispo.NO_PERMISSION;
            } else {
                return StatTools.StatDispo.OK;
            }
        }

        @Override
        public String generateRequest(Date begin, Date end, Long idCategory) {
            String out;
            // For ID_UNDEFINED_CATEGORY the client join is a LEFT JOIN, and the sum covers the
            // qualifying sale lines whose client has no category or one not charted in another slice.
            if (!idCategory.equals(ID_UNDEFINED_CATEGORY)) {
            out = "SELECT SUM(vc.montant_ht) AS result FROM ventes_contenu vc JOIN ventes v ON vc.id_vente = v.id_vente JOIN clients c ON v.id_client = c.id_client AND c.id_client_categorie = "+ idCategory;
            } else {
                out = "SELECT SUM(vc.montant_ht) AS result FROM ventes_contenu vc JOIN ventes v ON vc.id_vente = v.id_vente LEFT JOIN clients c ON v.id_client = c.id_client";
            }
            out += generateVenteClause("v", begin, end);
            out += " AND vc.is_chiffre_affaires = 1";
            if (idCategory.equals(ID_UNDEFINED_CATEGORY)) {
                // This subquery must stay identical to the one in initListIds, with the same order
                // and limit, so the catch-all excludes exactly the charted categories. With 12
                // categories, the two that fall after the first ten by lib land in the -1 slice.
                out += " AND (c.id_client_categorie IS NULL OR c.id_client_categorie NOT IN (SELECT id_client_categorie FROM clients_categories ORDER BY lib ASC LIMIT 10))";
            }

            return out;
        }

        @Override
        protected void initListIds() {
            idObjects = new ArrayList<>();
            JSONObject param;
            // Takes up to ten categories by label, then appends the sentinel last, giving up to
            // eleven slices.
            List<HashMap<String, Object>> listCateg = QueryExecutor.rawSelect("SELECT id_client_categorie AS id FROM clients_categories ORDER BY lib ASC LIMIT 10");
            for (HashMap<String, Object> categ : listCateg) {
                param = new JSONObject(categ);
                idObjects.add(GetterUtil.getLong(param, "id"));
            }
            idObjects.add(ID_UNDEFINED_CATEGORY);
        }

    }

    public static class StatCACateg extends StatistiquesOther{

        public StatCACateg() {
            super(StatTools.DataType.AMT, StatTools.StatDisplayType.PIE, R.string.stat_activity_categ_article);

        }

        @Override
        public StatTools.StatDispo manageStat() {
            if (!VendeurHolder.getCurrentVendeur().isAllowedTo(LMBPermission.Permission.perm_statistiques_ca)) {
                return StatTools.StatDispo.NO_PERMISSION;
            } else {
                return StatTools.StatDispo.OK;
            }
        }

        @Override
        public String generateRequest(Date begin, Date end, Long idCateg) {
            // Loads the category only to read its nested-set bounds.
            LMBCategArticle categArticle = (LMBCategArticle) UIFront.getById(new LMBSimpleSelectById(LMBCategArticle.class, idCateg.longValue()));


            String out = "SELECT SUM(vc.montant_ht) AS result FROM ventes_contenu vc";
            out += " JOIN ventes v ON vc.id_vente = v.id_vente JOIN articles a ON vc.id_article = a.id_article";
            out += " JOIN articles_categories ac ON a.id_article = ac.id_article AND ac.principal = 1";
            out += " JOIN catalogue_categories c ON ac.id_catalogue_categorie = c.id_catalogue_categorie";
            out += generateVenteClause("v", begin, end);
            out += " AND vc.is_chiffre_affaires = 1";
            // Keeps lines whose article's principal category lies inside the selected category's
            // subtree. With bounds 2 and 9, a category with bounds 3 and 4 counts, while one with
            // 10 and 11 does not.
            out += " AND c.arbre_gauche >= " + categArticle.getArbreGauche();
            out += " AND c.arbre_droit <= " + categArticle.getArbreDroit();


            return out;
        }

        @Override
        protected void initListIds() {
            idObjects = new ArrayList<>();
            JSONObject param;
            // Up to ten top-level categories (profondeur 0) in ordre_general order. There is no
            // catch-all slice, so sales outside these subtrees are not charted.
            List<HashMap<String, Object>> listCateg = QueryExecutor.rawSelect("SELECT id_catalogue_categorie AS id FROM catalogue_categories WHERE profondeur = 0 ORDER BY ordre_general ASC LIMIT 10");
            for (HashMap<String, Object> categ : listCateg) {
                param = new JSONObject(categ);
                idObjects.add(GetterUtil.getLong(param, "id"));
            }
        }

    }

    public static class StatCAMarques extends StatistiquesOther{

        public StatCAMarques() {
            super(StatTools.DataType.AMT, StatTools.StatDisplayType.PIE, R.string.stat_activity_marques);

        }

        @Override
        public StatTools.StatDispo manageStat() {
            if (!VendeurHolder.getCurrentVendeur().isAllowedTo(LMBPermission.Permission.perm_statistiques_ca)) {
                return StatTools.StatDispo.NO_PERMISSION;
            } else {
                return StatTools.StatDispo.OK;
            }
        }

        @Override
        public String generateRequest(Date begin, Date end, Long id) {

            // One query per brand id, summing revenue lines of qualifying sales whose article
            // carries that brand.
            String out = "SELECT SUM(vc.montant_ht) AS result FROM ventes_contenu vc";
            out += " JOIN ventes v ON vc.id_vente = v.id_vente JOIN articles a ON vc.id_article = a.id_article";
            out += generateVenteClause("v", begin, end);
            out += " AND a.id_marque = "+id;
            out += " AND vc.is_chiffre_affaires = 1";

            return out;
        }

        @Override
        protected void initListIds() {
            idObjects = new ArrayList<>();
            JSONObject param;
            // Up to ten brands ordered by lib_marque, with no catch-all slice.
            List<HashMap<String, Object>> listCateg = QueryExecutor.rawSelect("SELECT id_marque AS id FROM catalogue_marques ORDER BY lib_marque ASC LIMIT 10");
            for (HashMap<String, Object> categ : listCateg) {
                param = new JSONObject(categ);
                idObjects.add(GetterUtil.getLong(param, "id"));
            }
        }

    }



    /**
     * A value paired with an id: the interval index for StatistiquesVentes, the object id for
     * StatistiquesOther.
     */
    public static class StatResultDb {
        private BigDecimal result;
        long id;

        public StatResultDb(float result, long id) {
            // new BigDecimal(float) starts from the float's exact binary value and then rounds
            // half-up to two decimals; 7.5f becomes 7.50.
            this.result = new BigDecimal(result).setScale(2, BigDecimal.ROUND_HALF_UP);
            this.id = id;
        }

        public float getResult(){
            return getResult(true);
        }

        /**
         * With virg false, the value is rounded half-up to a whole number and stored back, so the
         * rounding persists. 2.5 becomes 3, and a later getResult() also returns 3.0.
         */
        public float getResult(boolean virg){
            if(!virg){
                this.result = this.result.setScale(0, BigDecimal.ROUND_HALF_UP);
            }

            return result.floatValue();
        }
    }

    /**
     * Wraps a result list as a StatResult and returns that same list.
     */
    public static class ListStatResultDb extends StatResult<List<StatResultDb>>{

        private List<StatResultDb> resultList;

        public ListStatResultDb(List<StatResultDb> resultList) {
            this.resultList = resultList;

        }

        @Override
        public List<StatResultDb> getResult() {
            return resultList;
        }
    }



    /**
     * Stat classique (une valeur par intervalle de dates)
     */
    public static abstract class StatistiquesVentes extends StatistiqueDataDb{

        /**
         * The int argument is forwarded as the title resource id.
         */
        public StatistiquesVentes(StatTools.DataType dataType, StatTools.StatDisplayType statDisplayType, int stat_activity_ca_ht, RoverCashVariable dayObjective, RoverCashVariable mounthObjective) {
            super(dataType, statDisplayType, stat_activity_ca_ht, dayObjective, mounthObjective);
        }

        public StatistiquesVentes(StatTools.DataType dataType, StatTools.StatDisplayType statDisplayType, int stat_activity_ca_ht) {
            super(dataType, statDisplayType, stat_activity_ca_ht);
        }
        public abstract String generateRequest(Date begin, Date end);
        @Override
        public List<StatResultDb> executeForDates(List<Date> dateSteps) {
            String request;

            List<StatResultDb> list = new ArrayList<>();

            for (int i = 0; i < dateSteps.size() -1 ; i++) {
                request = generateRequest(dateSteps.get(i), dateSteps.get(i + 1));
                float value = GetterUtil.getFloat(QueryExecutor.rawSelectValue(request));
                list.add(new StatResultDb(value, i));
            }
            return list;
        }
    }
}
