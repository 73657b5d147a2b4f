/*
 * Measures how long a named operation takes and emits one timing record per measurement. Each
 * record goes to the Android log and, through the inherited trace method, as a JSON document for
 * the rc_logs_kpi index. Timing works on an instance, where construction starts the clock and
 * end() stops it, or through the static start/end pair, which keeps one pending start time per
 * KpiMetrics in a shared map. Each metric belongs to a LogType whose on/off state is read lazily
 * from the LOG_KPI_STATE configuration variable and can be changed and saved back with setState.
 * At end(), subclasses add context through the setInfosSupp hook, and the record is traced as WARN
 * past the metric's warning delay, otherwise as INFO.
 */
package fr.zalritia.core.logger;

import android.os.Build;
import android.util.Log;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.log4j.Level;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Log_Kpi extends ELKLogger {

    /**
     * Prefix of every LogType's toString, which serves as the Android log tag.
     */
    private static final String LOG_LM = "LM_KPI_LOG";

    /**
     * Returned by getIndex for every KPI record, subclasses included, since none of them override
     * it.
     */
    public static final String LOG_KPI_INDEX = "rc_logs_kpi";

    /**
     * Pending start times for the static start/end pair, keyed by metric, so only one measurement
     * per metric can be open at a time; a second start for the same metric overwrites the first
     * timestamp.
     */
    private static HashMap<KpiMetrics, Long> logKpiList = new HashMap<>();

    /**
     * start holds epoch milliseconds, set at construction or replaced by setStart; duration is
     * filled only by end(), as now minus start.
     */
    protected long start;
    protected long duration;
    protected KpiMetrics kpiMetrics;
    protected String msg;


    /**
     * Keys of the JSON record built by generateFileLogTrace; CONTEXT holds the infosSupp object,
     * and KPIMETRICS is read back by the JSON constructor.
     */
    private static final String TYPE = "log_type";
    private static final String MESSAGE = "message";
    private static final String TIME = "time";
    private static final String LEVEL = "level";
    private static final String CONTEXT = "context";
    private static final String ANDROID_VERSION = "android_version";
    private static final String DEVICE_BRAND = "device_brand";
    private static final String DEVICE_MODEL = "device_model";
    private static final String KPIMETRICS = "kpi_metrics";


    /**
     * resultJSON is built on the first trace and then reused; infosSupp collects device and caller
     * context and is nested under "context".
     */
    protected JSONObject resultJSON;
    protected JSONObject infosSupp;

    public Log_Kpi(KpiMetrics kpiMetrics) {
        this(kpiMetrics, "");
    }

    public Log_Kpi(KpiMetrics kpiMetrics, String msg) {
        this.kpiMetrics = kpiMetrics;
        // A null metric falls back to UNKNOW, so later reads of kpiMetrics.logType and message
        // still have a value.
        if (this.kpiMetrics == null) {
            this.kpiMetrics = KpiMetrics.UNKNOW;
        }
        this.msg = msg;

        //Cela déclenche la création des infos supplémentaires
        getInfosSupp();
        // The clock starts last, after the context JSON is built, so that setup is not part of the
        // measured duration.
        start = System.currentTimeMillis();
    }

    public void setMessage(String msg) {
        this.msg = msg;
    }

    @Override
    public String getIndex() {
        return LOG_KPI_INDEX;
    }


    public void setStart(Long start) {
        this.start = start;
    }

    private String getMessage() {
        // The metric's fixed label plus the free message; with the default empty msg the result
        // ends in a space, e.g. "API ".
        return kpiMetrics.message + " " + msg;
    }

    public JSONObject getInfosSupp() {
        // Created once; the constructor calls this first, so subclass constructors that call
        // addInfoSupp add to an object already holding brand, model, Android version and metric
        // name.
        if (infosSupp == null) {
            infosSupp = new JSONObject();
            Utils.JSONUtils.put(infosSupp, DEVICE_BRAND, android.os.Build.BRAND);
            Utils.JSONUtils.put(infosSupp, DEVICE_MODEL, android.os.Build.MODEL);
            Utils.JSONUtils.put(infosSupp, ANDROID_VERSION, android.os.Build.VERSION.RELEASE);
            Utils.JSONUtils.put(infosSupp, KPIMETRICS, kpiMetrics.name());
        }
        return infosSupp;
    }

    public Log_Kpi addInfoSupp(String key, Object o) {
        if (o == null) {
            // Null values are stored as empty strings so the key still appears in the context.
            o = "";
        }
        Utils.JSONUtils.put(getInfosSupp(), key, o);

        return this;
    }

    private static boolean isActive(LogType logType) {
        // A null type counts as inactive; otherwise the configured state decides, see getState.
        if (logType == null) {
            return false;
        }
        return getState(logType);
    }


    public static void start(KpiMetrics kpiMetrics) {
        // Does nothing when the metric's type is switched off, so the matching end() finds no
        // start and logs nothing.
        if (isActive(kpiMetrics.getType())) {
            logKpiList.put(kpiMetrics, System.currentTimeMillis());
        }
    }

    public static void end(KpiMetrics kpiMetrics) {
        if (isActive(kpiMetrics.getType())) {
            // Without a matching start() the call is silently ignored.
            Long start = logKpiList.get(kpiMetrics);
            if (start != null) {
                // A temporary instance is created to reuse the instance end(); its own start is
                // replaced by the stored one, and the entry is removed afterwards so each start
                // yields at most one record.
                Log_Kpi log_kpi = new Log_Kpi(kpiMetrics);
                log_kpi.setStart(start);
                log_kpi.end();
                logKpiList.remove(kpiMetrics);
            }
        }
    }


    public void end() {
        // The type is checked again here, so a type switched off between construction and end()
        // produces no record.
        if (isActive(kpiMetrics.logType)) {
            // For example, started at 10000 and ended at 10250 gives 250 ms.
            duration = System.currentTimeMillis() - start;
            // Subclass hook runs just before the record is built, so values it adds are taken at
            // end time and land in the context JSON.
            setInfosSupp();
            // Warns only when a positive delay is set and strictly exceeded: with SQL's 100 ms,
            // 100 logs INFO and 101 logs WARN; a delay of 0, as for SYNCHRO_INITIALE, never warns.
            if (kpiMetrics.delayBeforeWarning > 0 && duration > kpiMetrics.delayBeforeWarning) {
                traceWarning();
            } else {
                traceInfo();
            }
        }
    }

    public long getDuration() {
        return duration;
    }

    //A override. On doit pouvoir utilliser des attributs de la classe marche pas comme point d'entre.
    protected void setInfosSupp() {

    }

    private void traceWarning() {
        // The warning console line does not include getPrefix, unlike traceInfo.
        Log.w(kpiMetrics.logType.toString(), generateConsoleLogTrace(duration));
        trace(generateFileLogTrace(Level.WARN, duration));
    }

    private void traceInfo() {
        Log.i(kpiMetrics.logType.toString(), getPrefix() + generateConsoleLogTrace(duration));
        trace(generateFileLogTrace(Level.INFO, duration));
    }

    //A overrider si besoin d'ajouter des infos avant la durée (par exemple le type de requete SQL).
    protected String getPrefix() {
        // Default is no prefix; subclasses may return text that traceInfo puts before the time.
        return "";
    }

    protected String getType() {
        return kpiMetrics.logType.toString();
    }

    protected String generateConsoleLogTrace(long duration) {
        // With 250 ms, the label "API" and an empty msg this gives " Time : 250ms: API ".
        return " Time : " + getDisplayableDuration(duration) + ": " + getMessage();
    }

    protected String generateLogNotifier(long duration) {
        return "[" + getMessage() + "] [Time = " + getDisplayableDuration(duration) + "]";
    }

    public static String getDisplayableDuration(Long duration) {
        // Peels off hours, minutes and seconds with strict comparisons, then adds the leftover
        // milliseconds only when no hour or minute part was written. 3723500 gives 1h, 2min, 3s
        // with 500 left and returns "1h2min3s"; 2500 gives "2s500ms"; exactly 1000 stays "1000ms";
        // exactly 60000 gives "60s0ms".
        String result = "";

        if (duration > 3600000) {
            long hours = duration / 3600000;
            result += hours + "h";
            duration -= hours * 3600000;
        }

        if (duration > 60000) {
            long min = duration / 60000;
            result += min + "min";
            duration -= min * 60000;
        }

        if (duration > 1000) {
            long s = duration / 1000;
            result += s + "s";
            duration -= s * 1000;
        }
        if (!result.contains("min") && !result.contains("h")) {
            return result + duration + "ms";
        }
        return result;
    }


    private final JSONObject generateFileLogTrace(Level level, Long duration) {
        // Built on the first call only: a later call with another level or duration returns the
        // same object unchanged, and a record rebuilt by the JSON constructor is returned as
        // stored.
        if (resultJSON == null) {
            resultJSON = getLogJson();
            Utils.JSONUtils.put(resultJSON, LEVEL, level.toString());
            // Duration is stored as raw milliseconds, not as the displayable text.
            Utils.JSONUtils.put(resultJSON, TIME, duration);
            Utils.JSONUtils.put(resultJSON, TYPE, kpiMetrics.logType.name());
            Utils.JSONUtils.put(resultJSON, MESSAGE, getMessage());
            Utils.JSONUtils.put(resultJSON, CONTEXT, getInfosSupp());
        }
        return resultJSON;
    }

    public final JSONObject getResultJSON() {
        // Null until the first trace, unless the instance was built by the JSON constructor.
        return resultJSON;
    }

    /**
     * Rebuilds an instance from a stored record: duration from "time", context from "context",
     * metric from the kpi_metrics name inside the context; start and msg stay unset. A name
     * matching no KpiMetrics constant makes valueOf throw.
     */
    private Log_Kpi(JSONObject jsonObject) {
        resultJSON = jsonObject;
        duration = Utils.JSONUtils.getLong(jsonObject, TIME);
        infosSupp = Utils.JSONUtils.getJSONObject(jsonObject, CONTEXT);
        kpiMetrics = KpiMetrics.valueOf(Utils.JSONUtils.getString(infosSupp, KPIMETRICS));
    }

    ///////////////////////////////////PARAMETRAGE DES LOG///////////////////////////////////

    private static HashMap<String, Integer> logState;

    /**
     * Rebuilds the state map from configuration, discarding states set in memory; each LogType
     * takes its value from log_types_levels when present, else default_level, which itself falls
     * back to 1, meaning enabled.
     */
    public static void resetLogState() {
        logState = new HashMap<>();
        JSONObject log_kpi_state = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.LOG_KPI_STATE);
        int defaultLevel = GetterUtil.getInt(log_kpi_state, "default_level", 1);
        JSONObject logTypes = GetterUtil.getJson(log_kpi_state, "log_types_levels");
        for (LogType logType : LogType.values()) {
            try {
                logState.put(logType.name(), (logTypes.has(logType.name()) ? GetterUtil.getInt(logTypes.get(logType.name())) : defaultLevel));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private static HashMap<String, Integer> getLogState() {
        // Lazy first load with the same reading as resetLogState; after that the configuration is
        // not read again until resetLogState is called.
        if (logState == null) {
            logState = new HashMap<>();
            JSONObject log_kpi_state = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.LOG_KPI_STATE);
            int defaultLevel = GetterUtil.getInt(log_kpi_state, "default_level", 1);
            JSONObject logTypes = GetterUtil.getJson(log_kpi_state, "log_types_levels");
            for (LogType logType : LogType.values()) {
                try {
                    logState.put(logType.name(), (logTypes.has(logType.name()) ? GetterUtil.getInt(logTypes.get(logType.name())) : defaultLevel));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return logState;
    }

    public static boolean getState(@Nonnull LogType logType) {
        HashMap<String, Integer> stringIntegerHashMap = getLogState();
        if (stringIntegerHashMap != null && stringIntegerHashMap.containsKey(logType.name())) {
            Integer state = stringIntegerHashMap.get(logType.name());
            // Only the exact value 1 enables a type; 0, 2 or any other level disables it, as does
            // a missing key.
            return state == 1;
        }

        return false;
    }

    public static void setState(@Nonnull LogType logType, boolean state) {
        // Goes through getLogState so the map is loaded before one entry changes, then the whole
        // map is persisted.
        getLogState().put(logType.name(), state ? 1 : 0);
        saveLogState();
    }

    /**
     * Saves the whole map under log_types_levels, as one JSON object of type name to 1 or 0.
     */
    private static void saveLogState() {
        JSONObject config = new JSONObject();
        try {
            config.put("log_types_levels", new JSONObject(logState));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MappingManager.getInstance().setVariableValue(RoverCashVariableInstance.LOG_KPI_STATE, config);
    }


    public static List<LogType> getLogs() {
        // Fixed-size list view of the enum constants in declaration order.
        return Arrays.asList(LogType.values());
    }

    ///////////////////////////////////ENUM///////////////////////////////////

    public enum LogType {
        /**
         * name() is the key in the state map and the record's log_type value; toString gives the
         * Android log tag, e.g. LM_KPI_LOG_SQL.
         */
        UNKNOW,
        START,
        VENTE,
        ANIMATIONS_MARKETING,
        SQL,
        SSO,
        DEBUG,
        API,
        NF;


        boolean isActif;

        LogType() {
            // Every constant uses this constructor, so isActif reflects
            // DebugHolder.isDebugOrStaging when the enum is initialised.
            this.isActif = DebugHolder.isDebugOrStaging();;
        }

        LogType(boolean actif) {
            isActif = actif;
        }

        public boolean isActif() {
            return isActif;
        }

        @Override
        public String toString() {
            return LOG_LM + "_" + this.name();
        }
    }

    /**
     * Each metric ties together a LogType, a label used in messages and a warning threshold in
     * milliseconds.
     */
    public enum KpiMetrics {
        UNKNOW(LogType.UNKNOW, "Unknow", 2000),


        PROCESS_AM(LogType.ANIMATIONS_MARKETING, "AM", 2000),
        PROCESS_AM_CHECKER(LogType.ANIMATIONS_MARKETING, "AM.Checker", 1500),
        GET_AM_AND_CONDITION(LogType.ANIMATIONS_MARKETING, "AM.Checker.GetAMAndCondition", 200),
        CONDITION_AM(LogType.ANIMATIONS_MARKETING, "AM.Checker.Condition", 200),
        CHECK_CONDITION_AM(LogType.ANIMATIONS_MARKETING, "AM.Checker.Condition.CheckSQL", 200),
        PROCESS_AM_APPLY(LogType.ANIMATIONS_MARKETING, "AM.ApplyProcess", 500),
        PROCESS_APPLY_EFFET(LogType.ANIMATIONS_MARKETING, "AM.ApplyProcess.Effet", 200),
        GENERATE_DETAIL_EFFET(LogType.ANIMATIONS_MARKETING, "AM.ApplyProcess.Effet.GenerateDetail", 200),
        APPLY_EFFETS_AM(LogType.ANIMATIONS_MARKETING, "AM.ApplyProcess.Effet.ApplyEffet", 200),
        REMOVE_EFFETS_AM(LogType.ANIMATIONS_MARKETING, "AM.ApplyProcess.Effet.RemoveEffet", 200),
        CHECK_MONTANT(LogType.ANIMATIONS_MARKETING, "AM.Apply.CheckMontant", 200),
        UPDATE_AM(LogType.ANIMATIONS_MARKETING, "AMUpdate", 500),
        FILL_TABLE(LogType.ANIMATIONS_MARKETING, "Attribut.FillTable", 200),
        CLEAN_TABLE(LogType.ANIMATIONS_MARKETING, "Attribut.CleanTable", 200),
        ADD_LINE(LogType.ANIMATIONS_MARKETING, "Attribut.AddLine", 200),
        UPDATE_LINE(LogType.ANIMATIONS_MARKETING, "Attribut.UpdateLine", 200),
        REMOVE_LINE(LogType.ANIMATIONS_MARKETING, "Attribut.RemoveLine", 200),
        INIT_CONFIG(LogType.ANIMATIONS_MARKETING, "Attribut.InitConfig", 200),

        VENTE_SAUVEGARDE(LogType.VENTE, "Vente.Sauvegarde", 1000),
        VENTE_VALIDATION(LogType.VENTE, "Vente.Validation", 1000),
        VENTE_VALIDATION_IMPRESSION(LogType.VENTE, "Vente.Validation.Impression", 3000),
        VENTE_VALIDATION_IMPRESSION_GENERATE_JSON(LogType.VENTE, "Vente.Validation.Impression.GenerateJson", 1000),
        VENTE_VALIDATION_IMPRESSION_CONNECT_PRINTER(LogType.VENTE, "Vente.Validation.Impression.ConnectPrinter", 1000),
        VENTE_ABANDON(LogType.VENTE, "Vente.Abandon", 300),

        PANIER_AJOUT_ARTICLE(LogType.VENTE, "Cart.Article.Add", 100),
        DOCUMENT_AJOUT_REGLEMENT(LogType.VENTE, "Reglement.Add", 30),

        DOCUMENT_REGROUPEMENT_LIGNE(LogType.VENTE, "Vente.RegroupementLigne", 200),

        SQL(LogType.SQL, "Query", 100),
        API(LogType.API, "API", 2000),
        DEMARRAGE_APPLI(LogType.START, "Application.Start", 180000),
        GENERATION_ARCHIVE(LogType.START, "Archive.Generate", 180000),
        ENVOI_ARCHIVE(LogType.START, "Archive.Send", 180000),

        NF_INIT_NORME_LINE(LogType.NF, "NF.Line.Init", 1000),
        NF_INIT_NORME_DOCUMENT(LogType.NF, "NF.Doc.Init ", 1000),
        NF_VALIDATE_NORME_DOCUMENT(LogType.NF, "NF.Doc.Validate", 1000),
        NF_INIT_NORME_CAISSE_MOVE(LogType.NF, "NF.Move.Init", 1000),
        NF_TRACE_GRAND_TOTAL_JOURNALIER(LogType.NF, "NF.GrandTotalJournalier.Trace", 2000),
        NF_TRACE_GRAND_TOTAL_MENSUEL(LogType.NF, "NF.GrandTotalMensuel.Trace", 2000),
        NF_TRACE_GRAND_TOTAL_EXERCICE(LogType.NF, "NF.GrandTotalExercice.Trace", 2000),
        NF_ARCHIVE(LogType.NF, "NF.Archive", 3000),
        NF_TRACE_TICKET(LogType.NF, "NF.Ticket.Trace", 1000),
        NF_TRACE_FACTURE(LogType.NF, "NF.Facture.Trace", 1000),

        NF_TRACE(LogType.NF, "NF.Trace", 1000),

        IMPRESSION(LogType.VENTE, "Print", 3000),
        TPE(LogType.VENTE, "TPE", 3000),

        RECHERCHE_DOCUMENT_ACCUEIL(LogType.VENTE, "Accueil.Search.Document", 200),

        RECHERCHE_CLIENT_ACCUEIL(LogType.VENTE, "Accueil.Search.Client", 200),
        RECHERCHE_CLIENT_ANNUAIRE(LogType.VENTE, "Annuaire.Search.Client", 200),
        RECHERCHE_CLIENT_ANNUAIRE_EXTERNE(LogType.VENTE, "Annuaire.Search.ClientExterne", 200),

        RECHERCHE_ARTICLE_ACCUEIL(LogType.VENTE, "Accueil.Search.Article", 200),
        RECHERCHE_ARTICLE_EXTERNE(LogType.VENTE, "ArticleExterne", 200),
        RECHERCHE_ARTICLE_EXTERNE_ACCUEIL(LogType.VENTE, "Accueil.Search.ArticleExterne", 200),
        RECHERCHE_ARTICLE_EXTERNE_GL_LR(LogType.VENTE, "UniversalSearch.GL.LR", 200),
        RECHERCHE_ARTICLE_CATALOGUE(LogType.VENTE, "Catalogue.Search.Article", 200),
        RECHERCHE_ARTICLE_EXTERNE_CATALOGUE(LogType.VENTE, "Catalogue.Search.ArticleExterne", 200),
        /**
         * Grouped under SQL, so this search follows the SQL type's switch rather than VENTE's.
         */
        RECHERCHE_ARTICLE_CODE_BARRE(LogType.SQL, "Search.ArticleCodeBarre", 50),

        PANIER_VERS_ENCAISSEMENT(LogType.VENTE, "Panier.Transition.Encaissement", 3000),

        /**
         * A 0 threshold disables the warning just like the documented -1, since only positive
         * delays are compared.
         */
        SYNCHRO_INITIALE(LogType.START, "Synchronisation", 0),

        MIGRATION(LogType.START, "Migration", 60000),
        SSO(LogType.SSO, "GL SSO", 500),

        TEST(LogType.DEBUG, "TEST", 500),
        TEST_AK(LogType.DEBUG, "TEST_AK", 500),

        ;


        private LogType logType;
        private String message;
        //-1 = Ne pas afficher de warning.
        private long delayBeforeWarning;

        KpiMetrics(LogType logType, String message, long delayBeforeWarning) {
            this.logType = logType;
            this.message = message;
            this.delayBeforeWarning = delayBeforeWarning;
        }

        public LogType getType() {
            return logType;
        }

    }


    // ********************************    CLASSES DE LOG SPECIFIQUES  ********************************//


    public static class KpiAjoutArticle extends Log_Kpi {

        /**
         * The line is read only at end(), so the article id reflects the line at that moment; the
         * line and its article must be set by then.
         */
        private LMBDocLineStandard docLine;

        public KpiAjoutArticle(LMBDocLineStandard lineStandard) {
            super(KpiMetrics.PANIER_AJOUT_ARTICLE);
            docLine = lineStandard;
        }

        @Override
        protected void setInfosSupp() {
            addInfoSupp("id_article", docLine.getArticle().getKeyValue());
        }
    }

    public static class KpiTPE extends Log_Kpi {

        private String nameTPE;

        public KpiTPE(String nameTPE) {
            super(KpiMetrics.TPE);
            this.nameTPE = nameTPE;
        }

        @Override
        protected void setInfosSupp() {
            addInfoSupp("nameTPE", nameTPE);
        }
    }

    public static class KpiPrint extends Log_Kpi {

        private String brand, model;

        /**
         * Stored as a number in the context under "ordres".
         */
        private int ordres;

        public KpiPrint(String brand, String model, int i) {
            super(KpiMetrics.IMPRESSION);
            this.brand = brand;
            this.model = model;
            this.ordres = i;
        }

        @Override
        protected void setInfosSupp() {
            addInfoSupp("brand", brand);
            addInfoSupp("model", model);
            addInfoSupp("ordres", ordres);
        }
    }

    public static class KpiApi extends Log_Kpi {

        private String url;
        private String prefixApi;
        private String api;

        public KpiApi(String url, String prefixApi, String api) {
            super(KpiMetrics.API);
            this.url = url;
            this.prefixApi = prefixApi;
            this.api = api;
        }

        @Override
        protected void setInfosSupp() {
            addInfoSupp("url", url);
            addInfoSupp("prefixApi", prefixApi);
            addInfoSupp("api", api);
        }

        @Override
        protected String generateLogNotifier(long duration) {
            // Appends the prefix and API name joined with no separator, e.g. "v1/" and "ticket"
            // give " [API : 'v1/ticket']".
            return super.generateLogNotifier(duration) + " [API : '" + prefixApi + api + "']";
        }

        @Override
        protected String generateConsoleLogTrace(long duration) {
            return super.generateConsoleLogTrace(duration) + " [API : '" + prefixApi + api + "']";
        }
    }


    public static class KpiSQL extends Log_Kpi {

        private String sql;

        /**
         * Always uses the SQL metric, so these records follow the SQL type's switch and its 100 ms
         * warning threshold.
         */
        public KpiSQL(String sql) {
            super(KpiMetrics.SQL);
            this.sql = sql;
        }

        @Override
        protected void setInfosSupp() {
            addInfoSupp("sql", sql);
        }

        @Override
        protected String generateLogNotifier(long duration) {
            return super.generateLogNotifier(duration) + " [SQL : '" + sql + "']";
        }

        @Override
        protected String generateConsoleLogTrace(long duration) {
            // The console line shows the SQL text in brackets without the "SQL :" label that
            // generateLogNotifier adds.
            return super.generateConsoleLogTrace(duration) + " ['" + sql + "']";
        }
    }


    /**
     * Replaces the console line with the metric label, two tabs and the time, leaving out msg;
     * subclasses append their reference after it.
     */
    public static class KpiForAm extends Log_Kpi {
        public KpiForAm(KpiMetrics kpiMetrics) {
            super(kpiMetrics);
        }

        @Override
        protected String generateConsoleLogTrace(long duration) {
            return kpiMetrics.message + "\t\tTime : " + getDisplayableDuration(duration);
        }
    }

    public static class KpiAMCondition extends KpiForAm {
        private String refCondition;

        public KpiAMCondition(KpiMetrics kpiMetrics, String refCondition) {
            super(kpiMetrics);
            // Added in the constructor rather than in setInfosSupp, which works because the base
            // constructor has already created infosSupp; KpiAMEffet and KpiAM do the same.
            addInfoSupp("refCondition", refCondition);
            this.refCondition = refCondition;
        }

        @Override
        protected String generateConsoleLogTrace(long duration) {
            return super.generateConsoleLogTrace(duration) + "\t" + refCondition;
        }
    }

    public static class KpiAMEffet extends KpiForAm {
        private String refEffet;

        public KpiAMEffet(KpiMetrics kpiMetrics, String refEffet) {
            super(kpiMetrics);
            addInfoSupp("libAmEffet", refEffet);
            this.refEffet = refEffet;
        }

        @Override
        protected String generateConsoleLogTrace(long duration) {
            return super.generateConsoleLogTrace(duration) + "\t\t" + refEffet;
        }
    }

    public static class KpiAM extends KpiForAm {
        private String lib;

        public KpiAM(KpiMetrics kpiMetrics, String lib) {
            super(kpiMetrics);
            addInfoSupp("libelle", lib);
            this.lib = lib;
        }

        @Override
        protected String generateConsoleLogTrace(long duration) {
            return super.generateConsoleLogTrace(duration) + "\t\t" + lib;
        }
    }
}
