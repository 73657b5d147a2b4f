/*
 * Provides named loggers, one static Log_Dev per category, that write each message to Android
 * logcat and, through the inherited trace method, as a JSON record for the rc_logs_dev index. All
 * instances share one static map from category name to an integer level, read lazily from a
 * mapping variable. Errors and warnings are always written, while info and debug depend on each
 * instance's level. updatePriorityLevel changes one category and saves the whole map back.
 * resetLogPriorities reloads the map and refreshes every instance, which it finds by reflection,
 * and LogStack batches lines into one info message.
 */
package fr.zalritia.core.logger;

import android.util.Log;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.utils.GetterUtil;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Level;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * La classe permettant de logger les informations de l'application.
 */

public class Log_Dev extends ELKLogger implements fr.zalritia.tpe.utils.logging.Log_Dev.ILog_Dev {

    /**
     * Instances are built in declaration order during class initialisation, and each constructor
     * calls getLogPriorities, so the first one loads the shared level map from MappingManager.
     */
    public static final Log_Dev api = new Log_Dev(LogType.API);
    public static final Log_Dev start = new Log_Dev(LogType.START);
    public static final Log_Dev general = new Log_Dev(LogType.GENERAL);
    public static final Log_Dev article = new Log_Dev(LogType.ARTICLE);
    public static final Log_Dev printers = new Log_Dev(LogType.PRINTERS);
    public static final Log_Dev ticket = new Log_Dev(LogType.TICKET);
    public static final Log_Dev afficheur = new Log_Dev(LogType.AFFICHEUR);
    public static final Log_Dev afficheur_screen = new Log_Dev(LogType.AFFICHEUR_SCREEN);
    public static final Log_Dev vente = new Log_Dev(LogType.VENTE);
    public static final Log_Dev client = new Log_Dev(LogType.CLIENT);
    public static final Log_Dev am = new Log_Dev(LogType.ANIMATIONS_MARKETING);
    public static final Log_Dev edi = new Log_Dev(LogType.EDI);
    public static final Log_Dev retourArticle = new Log_Dev(LogType.RETOUR_ARTICLE);
    public static final Log_Dev serviceMessage = new Log_Dev(LogType.SERVICE_MESSAGE);
    public static final Log_Dev remise = new Log_Dev(LogType.REMISE);
    public static final Log_Dev files = new Log_Dev(LogType.FILES);
    public static final Log_Dev init = new Log_Dev(LogType.INITIALISATION);
    public static final Log_Dev model = new Log_Dev(LogType.MODEL);
    public static final Log_Dev request = new Log_Dev(LogType.REQUEST);
    public static final Log_Dev vendeur = new Log_Dev(LogType.VENDEUR);
    public static final Log_Dev sql = new Log_Dev(LogType.SQL);
    public static final Log_Dev demos = new Log_Dev(LogType.DEMOS);
    public static final Log_Dev tpe = new Log_Dev(LogType.TPE);
    public static final Log_Dev activity = new Log_Dev(LogType.ACTIVITY);
    public static final Log_Dev nf = new Log_Dev(LogType.NF);
    public static final Log_Dev msr = new Log_Dev(LogType.MSR);
    public static final Log_Dev tuleap = new Log_Dev(LogType.TULEAP);
    public static final Log_Dev popup = new Log_Dev(LogType.POPUP);
    public static final Log_Dev porteMonnaie = new Log_Dev(LogType.PORTE_MONNAIE);
    public static final Log_Dev pad = new Log_Dev(LogType.PAD);
    public static final Log_Dev partage = new Log_Dev(LogType.PARTAGE);
    public static final Log_Dev caisse = new Log_Dev(LogType.TIROIR_CAISSE);
    public static final Log_Dev configuration = new Log_Dev(LogType.CONFIGURATION);
    public static final Log_Dev commande = new Log_Dev(LogType.COMMANDE);
    public static final Log_Dev sequenceNumber = new Log_Dev(LogType.SEQUENCE_NUMBER);
    public static final Log_Dev reglement = new Log_Dev(LogType.REGLEMENT);
    public static final Log_Dev alma = new Log_Dev(LogType.ALMA);
    public static final Log_Dev pledg = new Log_Dev(LogType.PLEDG);
    public static final Log_Dev licencesFonctionnalites = new Log_Dev(LogType.LICENCES_FONTIONNALITES);
    public static final Log_Dev process = new Log_Dev(LogType.PROCESS);
    public static final Log_Dev inventaire = new Log_Dev(LogType.INVENTAIRES);
    public static final Log_Dev cap = new Log_Dev(LogType.CAP);
    public static final Log_Dev effetArticle = new Log_Dev(LogType.EFFET_ARTICLE);
    public static final Log_Dev ccm = new Log_Dev(LogType.CCM);
    public static final Log_Dev nfc = new Log_Dev(LogType.NFC);
    public static final Log_Dev sauvegarde = new Log_Dev(LogType.SAUVEGARDE);
    public static final Log_Dev synchro_bulk = new Log_Dev(LogType.SYNCHRO_BULK);
    public static final Log_Dev thread = new Log_Dev(LogType.THREAD);
    public static final Log_Dev archive = new Log_Dev(LogType.ARCHIVE);
    public static final Log_Dev maintenance = new Log_Dev(LogType.MAINTENANCE);
    public static final Log_Dev historique = new Log_Dev(LogType.HISTORIQUE);
    public static final Log_Dev sso = new Log_Dev(LogType.SSO);

    public static final Log_Dev monnayeur = new Log_Dev(LogType.MONNAYEUR);
    public static final Log_Dev afficheur_client = new Log_Dev(LogType.AFFICHEUR_CLIENT);
    public static final Log_Dev noteFrais = new Log_Dev(LogType.NOTE_FRAIS);
    public static final Log_Dev sco = new Log_Dev(LogType.SCO);

    public static final Log_Dev bonPreparation = new Log_Dev(LogType.BON_PREPARATION);
    public static final Log_Dev universalSearch = new Log_Dev(LogType.UNIVERSAL_SEARCH);

    public static final Log_Dev imprimante_etiquette = new Log_Dev(LogType.IMPRIMANTE_ETIQUETTE);


    /**
     * Index name returned by getIndex for every category, so all records go to the same index and
     * are told apart by the log_type key.
     */
    public static final String LOG_DEV_INDEX = "rc_logs_dev";


    /**
     * Prefix for logcat tags, combined with the enum name in LogType.toString.
     */
    private static final String LOG_LM = "LM_LOG";

    /**
     * Keys of the JSON record filled by generateFileLogTrace; level holds the log4j level name and
     * log_type holds the enum name without the prefix.
     */
    private static final String LEVEL = "level";
    private static final String TYPE = "log_type";
    private static final String CLASS = "class_path";
    private static final String MESSAGE = "message";
    public enum LogType {
        API,
        START,
        GENERAL,
        ARTICLE,
        INITIALISATION,
        VENTE,
        CLIENT,
        ANIMATIONS_MARKETING,
        RETOUR_ARTICLE,
        DEMOS,
        REMISE,
        EDI,
        VENDEUR,
        REQUEST,
        PRINTERS,
        TICKET,
        AFFICHEUR,
        AFFICHEUR_SCREEN,
        PAD,
        PARTAGE,
        MODEL,
        TPE,
        FILES,
        ACTIVITY,
        TULEAP,
        POPUP,
        PORTE_MONNAIE,
        CONFIGURATION,
        COMMANDE,
        SQL,
        TIROIR_CAISSE,
        REGLEMENT,
        ALMA,
        PLEDG,
        NF,
        NF_ARCHIVE,
        MSR,
        SEQUENCE_NUMBER,
        LICENCES_FONTIONNALITES,
        PROCESS,
        INVENTAIRES,
        CAP,
        EFFET_ARTICLE,
        CCM,
        NFC,
        SAUVEGARDE,
        SYNCHRO_BULK,
        SERVICE_MESSAGE,
        ARCHIVE,
        MAINTENANCE,
        HISTORIQUE,
        THREAD,
        MONNAYEUR,
        SSO,
        AFFICHEUR_CLIENT,
        NOTE_FRAIS,
        SCO,
        BON_PREPARATION,
        UNIVERSAL_SEARCH,
        IMPRIMANTE_ETIQUETTE;

        Priorities defautLevel;

        /**
         * Every constant is declared without arguments, so each gets HIGH on debug or staging
         * builds and NORMAL otherwise.
         */
        LogType() {
            this(DebugHolder.isDebugOrStaging() ? Priorities.HIGH : Priorities.NORMAL);
        }

        LogType(Priorities priority) {
            this.defautLevel = priority;
        }

        @Override
        public String toString() {
            // For example VENTE gives "LM_LOG_VENTE", which is the tag every logcat call of that
            // instance uses.
            return LOG_LM +"_" + name();
        }

    }

    /**
     * priority is the current threshold and changes through updatePriorityLevel or refresh, while
     * logType stays fixed for the instance.
     */
    private Priorities priority;
    private LogType logType;

    /**
     * Maps the integer stored in configuration to a log4j threshold, where 0 is the least verbose
     * and 2 the most.
     */
    public enum Priorities  {

        LOW(0, Level.WARN), NORMAL(1, Level.INFO), HIGH(2, Level.ALL);

        public int value;
        public Level lvl;

        Priorities(int v, Level l){
            this.value = v;
            this.lvl = l;
        }

        /**
         * Only 1 and 2 are recognised, so 0, negative values or 3 all fall back to LOW.
         */
        static Priorities get(int value){
            switch (value){
                case 1 : return NORMAL;
                case 2 : return HIGH;
                default : return LOW;
            }
        }
    }

    /**
     * The level comes from the shared map entry for this type's name, with LOW if the name is
     * absent.
     */
    private Log_Dev(LogType logType) {
        this.logType = logType;
        this.priority = getLogPriorities().containsKey(logType.name())
                ? Priorities.get(getLogPriorities().get(logType.name()))
                : Priorities.LOW;
    }

    @Override
    public String getIndex() {
        return LOG_DEV_INDEX;
    }

    /**
     * Static, so the record template from super.logIndex is computed on the first call and then
     * reused by every category.
     */
    private static JSONObject index;
    @Override
    protected JSONObject logIndex() {
        if(index == null){
            index = super.logIndex();
        }
        return index;
    }

    public String getLogTypeName() {
        return logType.name();
    }

    /**
     * Writes straight into logPriorities, which the constructors have already filled, and then
     * saves the whole map, not just this entry. For example, passing 5 stores 5 but sets the
     * priority to LOW.
     */
    public void updatePriorityLevel(int lvl) {
        this.priority = Priorities.get(lvl);
        logPriorities.put(logType.name(), lvl);
        savePriorities();
    }

    /**
     * Re-reads the level from the shared map after resetLogPriorities has rebuilt it.
     */
    private void refresh(){
        this.priority = getLogPriorities().containsKey(logType.name())
                ? Priorities.get(getLogPriorities().get(logType.name()))
                : Priorities.LOW;
    }

    /**
     * Collects the static instances by reflection instead of from a hand-kept list, so a new
     * public static Log_Dev field is picked up automatically.
     */
    public static List<Log_Dev> getLogs(){
        Field[] classFields = Log_Dev.class.getDeclaredFields();
        List<Log_Dev> logs = new ArrayList<>();
        for(Field logDevField : classFields){
            // Only fields typed exactly Log_Dev qualify, which excludes the priority and logType
            // fields. The argument to get is ignored for static fields.
            if(logDevField.getType() == Log_Dev.class)
            try {
                logs.add((Log_Dev) logDevField.get(Log_Dev.class));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        // Sorted by enum name, so the order is alphabetical (API, ARCHIVE, ...) rather than the
        // declaration order.
        Collections.sort(logs, new Comparator<Log_Dev>() {
            @Override
            public int compare(Log_Dev logDev1, Log_Dev logDev2) {
                return logDev1.logType.name().compareTo(logDev2.logType.name());
            }
        });
        return logs;
    }
    public int getPriority() {
        return this.priority.value;
    }

    /**
     * In log4j, WARN ranks above INFO, which ranks above ALL. INFO is greater or equal to the
     * priority's level for NORMAL (INFO) and HIGH (ALL), but not for LOW (WARN).
     */
    private boolean normal() {
        return Priorities.NORMAL.lvl.isGreaterOrEqual(this.priority.lvl);
    }

    /**
     * ALL is greater or equal only to ALL, so this holds for HIGH, or when
     * DebugHolder.AF.allowLogType returns true for this type.
     */
    private boolean high() {
        return Priorities.HIGH.lvl.isGreaterOrEqual(this.priority.lvl) || DebugHolder.AF.allowLogType(logType);
    }


    /**
     * Errors print a stack trace by default, unlike the warning overloads, which default to false.
     */
    @Override
    public void e(Class classzz, String method, String msg) {
        e(classzz, method, msg, true);
    }

    /**
     * Errors are never filtered by priority. After the logcat line and the file record, the
     * console text is also passed to DebugHolder.DebugNotifier.addError.
     */
    public void e(Class classzz, String method, String msg, boolean stacktrace) {
        String consoleLogTrace = generateConsoleLogTrace(classzz, method, msg);
        Log.e(logType.toString(), consoleLogTrace);
        trace(generateFileLogTrace(Level.ERROR, classzz, method, msg));
        if(stacktrace){
            printStackTrace(Level.ERROR, classzz, method, msg, null);
        }
        DebugHolder.DebugNotifier.addError(true, consoleLogTrace);
    }
    /**
     * The stack block is written only when the flag is set and a throwable is given, so a null t
     * means no block even with the flag on.
     */
    public void e(Class classzz, String method, String msg, Throwable t, boolean stacktrace) {
        String consoleLogTrace = generateConsoleLogTrace(classzz, method, msg);
        Log.e(logType.toString(), consoleLogTrace);
        trace(generateFileLogTrace(Level.ERROR, classzz, method, msg));
        if(stacktrace && t != null){
            printStackTrace(Level.ERROR, classzz, method, msg, t);
        }
        DebugHolder.DebugNotifier.addError(true, consoleLogTrace);
    }

    /**
     * With a null throwable, the message is empty and the two-argument e prints the current
     * thread's stack.
     */
    public void e(Class classzz, String method, Throwable t) {
        if(t != null) {
            e(classzz, method, t.getMessage(), t);
        } else {
            e(classzz, method, "");
        }
    }

    /**
     * Always writes the stack block; with t null, printStackTrace falls back to the current
     * thread's frames.
     */
    public void e(Class classzz, String method, String msg, Throwable t){
        String consoleLogTrace = generateConsoleLogTrace(classzz, method, msg);
        Log.e(logType.toString(), consoleLogTrace);
        trace(generateFileLogTrace(Level.ERROR, classzz, method, msg));
        printStackTrace(Level.ERROR, classzz, method, msg, t);
        DebugHolder.DebugNotifier.addError(true, consoleLogTrace);
    }
    /**
     * Same path as e, but the file records carry FATAL while logcat still uses Log.e.
     */
    public void f(Class classzz, String method, String msg, Throwable t){
        String consoleLogTrace = generateConsoleLogTrace(classzz, method, msg);
        Log.e(logType.toString(), consoleLogTrace);
        trace(generateFileLogTrace(Level.FATAL, classzz, method, msg));
        printStackTrace(Level.FATAL, classzz, method, msg, t);
        DebugHolder.DebugNotifier.addError(true, consoleLogTrace);
    }

    /**
     * Builds one text block framed by START and END lines, echoing each part to logcat with the
     * tag "<type> / <method>", and ends by writing the whole block as a single file record, which
     * generateFileLogTrace caps at 5000 characters.
     */
    private void printStackTrace(Level level, Class classzz, String method, String msg, Throwable t) {
        String prefixConsole = logType.toString();
        String trace = "<<<<<<<<<<<<<<<<<<<<<<<<< START "+classzz+"."+method+">>>>>>>>>>>>>>>>>>>>>>>>>\n";

        trace += msg + "\n";

        if (t != null) {
            // Only one level of cause is unwrapped: a throwable with a cause prints the cause's
            // trace, not its own.
            trace += Log.getStackTraceString(t.getCause() == null ? t : t.getCause());
        }

        Log.e(prefixConsole + " / " + method, trace);

        // The frames listed come from t itself, not its cause, or from the current thread when no
        // throwable is given.
        StackTraceElement[] elems = t != null ? t.getStackTrace() : Thread.currentThread().getStackTrace();
        for (StackTraceElement elem : elems) {
            // Drops every frame whose text contains "Log_Dev", which removes this logger's own
            // calls from the listing.
            if (!elem.toString().contains(Log_Dev.class.getSimpleName())) {
                Log.e(prefixConsole + " / " + method, elem.toString());
                trace += elem.toString() + "\n";
            }
        }
        Log.e(prefixConsole + " / " + method, "<<<<<<<<<<<<<<<<<<<<<<<<< END "+classzz+"."+method+">>>>>>>>>>>>>>>>>>>>>>>>>");
        trace += "<<<<<<<<<<<<<<<<<<<<<<<<< END "+classzz+"."+method+">>>>>>>>>>>>>>>>>>>>>>>>>";
        trace(generateFileLogTrace(level, classzz, method, trace));
    }

    /**
     * Warnings default to no stack trace, unlike errors.
     */
    @Override
    public void w(Class classzz, String method, String msg) {
        w(classzz, method, msg, false);
    }

    /**
     * Warnings are never filtered by priority and, unlike errors, are not passed to DebugNotifier.
     */
    public void w(Class classzz, String method, String msg, boolean stacktrace) {
        String consoleLogTrace = generateConsoleLogTrace(classzz, method, msg);
        Log.w(logType.toString(), consoleLogTrace);
        trace(generateFileLogTrace(Level.WARN, classzz, method, msg));
        if(stacktrace){
            printStackTrace(Level.WARN, classzz, method, msg, null);
        }
    }

    public void w(Class classzz, String method, String msg, Throwable t, boolean stacktrace) {
        String consoleLogTrace = generateConsoleLogTrace(classzz, method, msg);
        Log.w(logType.toString(), consoleLogTrace);
        trace(generateFileLogTrace(Level.WARN, classzz, method, msg));
        if(stacktrace && t != null){
            printStackTrace(Level.WARN, classzz, method, msg, t);
        }
    }

    /**
     * With a null throwable, only an empty warning line is written, with no stack block.
     */
    public void w(Class classzz, String method, Throwable t) {
        if(t != null) {
            w(classzz, method, t.getMessage(), t);
        } else {
            w(classzz, method, "");
        }
    }

    /**
     * Always writes the stack block, using the current thread's frames when t is null.
     */
    public void w(Class classzz, String method, String msg, Throwable t) {
        String consoleLogTrace = generateConsoleLogTrace(classzz, method, msg);
        Log.w(logType.toString(), consoleLogTrace);
        trace(generateFileLogTrace(Level.WARN, classzz, method, msg));
        printStackTrace(Level.WARN, classzz, method, msg, t);
    }

    /**
     * True for NORMAL and HIGH.
     */
    @Override
    public boolean i() {
        return normal();
    }

    public void i(Class classzz, String method) {
        i(classzz, method, "");
    }
    @Override
    public void i(Class classzz, String method, String msg) {
        i(classzz, method, msg, false);
    }
    /**
     * When info is filtered out, a logcat line is still written if DebugHolder.GT.isMyTablette()
     * returns true, but no file record is made.
     */
    public void i(Class classzz, String method, String msg, boolean stacktrace) {
        if (i()) {
            Log.i(logType.toString(), generateConsoleLogTrace(classzz, method, msg));
            trace(generateFileLogTrace(Level.INFO, classzz, method, msg));
            if(stacktrace){
                printStackTrace(Level.INFO, classzz, method, msg, null);
            }
        } else {
            if (DebugHolder.GT.isMyTablette()) {
                Log.i(logType.toString(), generateConsoleLogTrace(classzz, method, msg));
            }
        }
    }

    /**
     * True only for HIGH or when the allowLogType check accepts this type.
     */
    @Override
    public boolean d() {
        return high();
    }

    public void d(Class classzz, String method) {
        d(classzz, method, "");
    }

    /**
     * Same fallback as info: when filtered out, only logcat is written, and only if one of the two
     * isMyTablette checks returns true.
     */
    @Override
    public void d(Class classzz, String method, String msg) {
        if (d()) {
            Log.d(logType.toString(), generateConsoleLogTrace(classzz, method, msg));
            trace(generateFileLogTrace(Level.DEBUG, classzz, method, msg));
        } else {
            if (DebugHolder.GT.isMyTablette() || DebugHolder.AF.isMyTablette()){
                Log.d(logType.toString(), generateConsoleLogTrace(classzz, method, msg));
            }
        }
    }

    /**
     * Pads the simple class name with spaces to 20 characters so method names line up. For
     * example, "Vente" gets 15 spaces, and names of 20 or more characters get none. Debug builds
     * add a millisecond timestamp in front.
     */
    private String generateConsoleLogTrace(Class classzz, String method, String msg){
        String className = classzz.getSimpleName();
        String trace = "";

        for (int cpt = 0; cpt < 20 - className.length(); cpt++) {
            trace += " ";
        }
        className += trace;
        trace = className
                + "." + method
                + ": " + msg;
        if(DebugHolder.isDebug()){
            trace = "[" + LMBDateFormatters.getFullTimeMillisFormatter().format(Calendar.getInstance().getTime()) + "] " + trace;
        }
        return trace;
    }

    /**
     * Shared by all categories, so the numbers in the records show the global order of writes.
     */
    private static int log_cpt = 0;
    private JSONObject generateFileLogTrace(Level level, Class classzz, String method, String msg){
        JSONObject logTrace = getLogJson();
        try {
            // Increments before the modulo, so the sequence is 1 to 999 and then wraps to 0.
            log_cpt = (++log_cpt)%1000;
            logTrace.put(LEVEL, level.toString());
            logTrace.put(TYPE, logType.name());
            logTrace.put(CLASS, classzz.getCanonicalName() + "." + method);
            // A null message becomes empty, and longer messages keep their first 5000 characters
            // after the "N/ " counter prefix.
            logTrace.put(MESSAGE, log_cpt + "/ " + (msg != null
                    ? msg.substring(0, Math.min(5000, msg.length()))
                    : ""));
        } catch (Exception e) {
            // Any exception while filling the record is printed, and the partly filled record is
            // still returned and traced.
            e.printStackTrace();
        }
        return logTrace;
    }


    /**
     * Has no initialiser, so the map that the constructors fill during class initialisation is not
     * cleared afterwards. Keys are LogType names and values are the integer levels.
     */
    private static HashMap<String, Integer> logPriorities;
    /**
     * Rebuilds the map from the mapping variable: each type takes its entry in log_types_levels,
     * or default_level (2 when absent) if missing or if the JSON read fails. Each instance is then
     * refreshed.
     */
    public static void resetLogPriorities(){
        logPriorities = new HashMap<>();

        JSONObject oLog = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.LOG_DEV_PRIORITY_LEVEL);
        int defaultLevel = GetterUtil.getInt(oLog, "default_level", 2);
        JSONObject oLogType = GetterUtil.getJson(oLog, "log_types_levels");
        for (LogType l : LogType.values()){
            try {
                logPriorities.put(l.name(), oLogType.has(l.name())
                        ? GetterUtil.getInt(oLogType.get(l.name()))
                        : defaultLevel);
            } catch (JSONException e) {
                logPriorities.put(l.name(), defaultLevel);
                e.printStackTrace();
            }
        }
        for(Log_Dev tempLog : getLogs()){
            tempLog.refresh();
        }
    }

    /**
     * Same loading logic as resetLogPriorities, but done once and without refreshing the
     * instances, since it is called from their constructors.
     */
    private static HashMap<String, Integer> getLogPriorities(){
        if(logPriorities == null){
            logPriorities = new HashMap<>();

            JSONObject oLog = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.LOG_DEV_PRIORITY_LEVEL);
            int defaultLevel = GetterUtil.getInt(oLog, "default_level", 2);
            JSONObject oLogType = GetterUtil.getJson(oLog, "log_types_levels");
            for (LogType l : LogType.values()){
                try {
                    logPriorities.put(l.name(), oLogType.has(l.name())
                            ? GetterUtil.getInt(oLogType.get(l.name()))
                            : defaultLevel);
                } catch (JSONException e) {
                    logPriorities.put(l.name(), defaultLevel);
                    e.printStackTrace();
                }
            }
        }
        return logPriorities;
    }

    /**
     * The object saved contains only log_types_levels, built from the whole shared map, which
     * holds an entry for every LogType name.
     */
    private static void savePriorities(){
        JSONObject config = new JSONObject();
        try {
            config.put("log_types_levels", new JSONObject(logPriorities));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MappingManager.getInstance().setVariableValue(RoverCashVariableInstance.LOG_DEV_PRIORITY_LEVEL, config);

    }

    /**
     * Collects timestamped lines for one class and method, and send emits them as a single info
     * message, so they follow that instance's info filter.
     */
    public static class LogStack{

        private static SimpleDateFormat dateFormatter = LMBDateFormatters.getFullTimeMillisFormatter();

        private List<String> logs = new ArrayList<>();
        private Log_Dev type;
        private Class clzz;
        private String method;

        public LogStack(Log_Dev log, Class c, String m){
            this.type = log;
            this.clzz = c;
            this.method = m;
        }

        /**
         * Each line reads "<time> <logLevel> : <msg>", with the time taken when add is called, not
         * when send runs.
         */
        public void add(String logLevel, String msg){
            String log = dateFormatter.format(new Date()) + " " + logLevel +" : " + msg;
            logs.add(log);
        }

        /**
         * An empty stack sends nothing. The list is not cleared, so a second send repeats the
         * earlier lines.
         */
        public void send(){
            if (!logs.isEmpty()){
                String msg = "";
                for(String s : logs){
                    msg += s + "\r\n";
                }
                type.i(clzz, method, msg);
            }
        }
    }
}
