/*
 * Provides Android helpers for this API. They pick a writable home directory, report device and
 * firmware details, set up Log4j logging, write default C3 configuration files, copy bundled
 * assets and show dialogs. Logging runs through the getAndroidLogger overloads: the shorter ones
 * choose a directory and level and then call the three-argument form. That form either injects
 * Log4j2 plugins once and starts the context with XML from getLog4j2Config, or configures Log4j1
 * through LogConfigurator. Both paths read the one shared AndroidLoggerConfig, so its setters must
 * be called before a logger is obtained for the changes to take effect.
 */
package com.alnolix.fr.jc3api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.view.WindowManager;

import com.alnolix.de.jutils.ByteBuffer;
import com.alnolix.fr.jc3api.log4j.LogConfigurator;
import com.alnolix.fr.jc3api.log4j2.PluginsInjector;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.xml.XmlConfigurationFactory;

public class JC3ApiUtilsAndroid implements JC3ApiConstants {

    // Android Logger Configuration
    private static final String ANDROID_LOGGER_FILE_PATTERN = "[%d{dd/MM/yyyy HH:mm:ss.SSSZ}{TZ}] %-5p [%-9t] - %m%n";

    /**
     * Holds the log file name, line pattern, time zone and rollover limits that both logger setups
     * read. The constructor is private, so the only instance is the static one handed out by
     * getAndroidLoggerConfig. The file name and pattern setters are also private, so callers can
     * change only the time zone and the two sizes.
     */
    public static class AndroidLoggerConfig {
        private String fileName_;
        private String filePattern_;
        private TimeZone timeZone_;
        private int maxBackupSize_;
        private long maxFileSize_;

        /**
         * The defaults are jc3api.log, the device zone, 5 backups and 2097152 bytes per file.
         * setTimeZone must run here because it is the only place that fills filePattern_; without
         * that call the pattern would stay null.
         */
        private AndroidLoggerConfig() {
            setFileName("jc3api.log");
            setTimeZone(TimeZone.getDefault());
            setMaxBackupSize(5);
            setMaxFileSize(2 * 1024 * 1024);    // 2 MB max per log file
        }

        public String getFileName() {
            return fileName_;
        }

        private void setFileName(String fileName) {
            fileName_ = fileName;
        }

        public String getFilePattern() {
            return filePattern_;
        }

        private void setFilePattern(String filePattern) {
            filePattern_ = filePattern;
        }

        public TimeZone getTimeZone() {
            return timeZone_;
        }

        /**
         * Rebuilds the pattern on every call, so it always follows the current zone. A null zone
         * throws NullPointerException at getID.
         */
        public void setTimeZone(TimeZone timeZone) {
            timeZone_ = timeZone;
            // Only the {TZ} placeholder contains "TZ". For example, zone "Europe/Paris" gives
            // "%d{dd/MM/yyyy HH:mm:ss.SSSZ}{Europe/Paris}" in the date part.
            setFilePattern(ANDROID_LOGGER_FILE_PATTERN.replace("TZ", timeZone_.getID()));
        }

        public int getMaxBackupSize() {
            return maxBackupSize_;
        }

        /**
         * No range check is made; the value goes as given into the Log4j2 XML or into
         * LogConfigurator.
         */
        public void setMaxBackupSize(int maxBackupSize) {
            maxBackupSize_ = maxBackupSize;
        }

        public long getMaxFileSize() {
            return maxFileSize_;
        }

        public void setMaxFileSize(long maxFileSize) {
            maxFileSize_ = maxFileSize;
        }
    }

    /**
     * Mutable state shared by every caller; each getAndroidLogger call reads its current values.
     */
    private static AndroidLoggerConfig ANDROID_LOGGER_CONFIG = new AndroidLoggerConfig();
    /**
     * Set only after PluginsInjector.initialise succeeds, so a failed injection is retried on the
     * next Log4j2 logger request.
     */
    private static boolean LOG4J2_PLUGINS_INJECTED = false;

    /**
     * Only a MEDIA_MOUNTED state counts; a read-only mount or missing media returns false.
     */
    public static boolean isExternalStorageWritable() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when the platform gives no external files directory.
     */
    public static String getExternalHomeDirectory(Context context) {
        File externalDir = context.getExternalFilesDir(null);
        return (externalDir != null) ? externalDir.getAbsolutePath() : null;
    }

    public static String getInternalHomeDirectory(Context context) {
        File filesDir = context.getFilesDir();
        return (filesDir != null) ? filesDir.getAbsolutePath() : null;
    }

    public static List<String> getDeviceInfoList() {
        List<String> info = new ArrayList<String>();
        info.add("Brand: " + Build.BRAND);
        info.add("Device: " + Build.DEVICE);
        info.add("Model: " + Build.MODEL);
        info.add("Id: " + Build.ID);
        info.add("Product: " + Build.PRODUCT);
        info.add("CPU_ABI: " + Build.CPU_ABI);
        return info;
    }

    /**
     * Joins the device entries with ", ", for example "Brand: X, Device: Y, ...". The separator is
     * added only once the builder already holds text, so there is no leading comma.
     */
    public static String getDeviceInfoStr() {
        List<String> infos = getDeviceInfoList();
        StringBuilder infoStr = new StringBuilder();
        for (String info : infos) {
            if (infoStr.length() > 0)
                infoStr.append(", ");
            infoStr.append(info);
        }
        return infoStr.toString();
    }

    public static List<String> getFirmwareInfoList() {
        List<String> firmwareInfo = new ArrayList<String>();
        firmwareInfo.add("SDK: " + Build.VERSION.SDK);
        firmwareInfo.add("Release: " + Build.VERSION.RELEASE);
        firmwareInfo.add("Incremental: " + Build.VERSION.INCREMENTAL);
        return firmwareInfo;
    }

    /**
     * Same join as getDeviceInfoStr, giving for example "SDK: 30, Release: 11, Incremental: ...".
     */
    public static String getFirmwareInfoStr() {
        List<String> infos = getFirmwareInfoList();
        StringBuilder infoStr = new StringBuilder();
        for (String info : infos) {
            if (infoStr.length() > 0)
                infoStr.append(", ");
            infoStr.append(info);
        }
        return infoStr.toString();
    }

    //
    // Android Log4j loggers
    //
    public static boolean updateAndroidLoggerLevel(String newLevel, Logger logger) {
        return JC3ApiUtils.updateLog4jLevel(newLevel, logger);
    }

    public static String getAndroidLoggerHomeDir(Logger logger) {
        // A null directory is still returned to the caller after the warning.
        String homeDir = JC3ApiUtils.getLog4jHomeDir();
        if (homeDir == null) {
            logger.warn("Failed to get Log4j Home directory !");
        }
        return homeDir;
    }

    public static AndroidLoggerConfig getAndroidLoggerConfig() {
        return ANDROID_LOGGER_CONFIG;
    }

    /**
     * Builds a Log4j2 XML configuration with two appenders. The Logcat appender writes the bare
     * message, and the RollingFile appender "R" writes to homeDir + FS + file name. Both are
     * attached to the root logger at the given level.
     */
    private static String getLog4j2Config(Level level, String homeDir) {
        String fullFileName = homeDir + FS + ANDROID_LOGGER_CONFIG.getFileName();
        StringBuilder config = new StringBuilder();
        config.append(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Configuration>\n    <Appenders>\n");
        // Logcat appender
        config.append("        <Logcat name=\"Logcat\">\n");
        config.append("            <PatternLayout pattern=\"%m%n\" />\n");
        config.append("        </Logcat>\n");
        // RollingFile appender
        config.append("        <RollingFile name=\"R\" fileName=\"").append(fullFileName)
                .append("\" filePattern=\"").append(fullFileName).append(".%i\">\n");
        config.append("            <PatternLayout>\n");
        config.append("                <Pattern>").append(ANDROID_LOGGER_CONFIG.getFilePattern())
                .append("</Pattern>\n");
        config.append("            </PatternLayout>\n");
        config.append("            <Policies>\n");
        // Size is written in bytes, for example size="2097152" with the default settings.
        config.append("                <SizeBasedTriggeringPolicy size=\"")
                .append(ANDROID_LOGGER_CONFIG.getMaxFileSize()).append("\" />\n");
        config.append("            </Policies>\n");
        // The backup count becomes the rollover max, so with the default 5 at most jc3api.log.1 to
        // jc3api.log.5 are kept.
        config.append("            <DefaultRolloverStrategy max=\"")
                .append(ANDROID_LOGGER_CONFIG.getMaxBackupSize()).append("\" />\n");
        config.append("        </RollingFile>\n");
        config.append("    </Appenders>\n");
        config.append("    <Loggers>\n");
        config.append("        <Root level=\"").append(level.toString()).append("\">\n");
        config.append("            <AppenderRef ref=\"Logcat\"/>\n");
        config.append("            <AppenderRef ref=\"R\"/>\n");
        config.append("        </Root>\n");
        config.append("    </Loggers>\n</Configuration>");
        return config.toString();
    }

    /**
     * Returns null if Log4j2 plugin injection fails or the Log4j2 configuration throws
     * IOException. In every other case it returns the Log4j1-API logger for this class after
     * logging one summary line.
     */
    public static Logger getAndroidLogger(Context context, Level level,
                                          String homeDir) throws IOException {
        if (JC3ApiUtils.isLog4j2()) {
            // Log4j2
            if (LOG4J2_PLUGINS_INJECTED == false) {
                // On failure the flag stays false and no configuration is applied.
                if (PluginsInjector.initialise() == false) {
                    return null;
                }
                LOG4J2_PLUGINS_INJECTED = true;
            }
            // Get the configuration factory instance
            ConfigurationFactory configFactory = XmlConfigurationFactory.getInstance();
            // Get the LoggerContext instance
            LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
            // Generate the XML configuration
            InputStream confStream = null;
            try {
                // The XML is turned into an in-memory stream because ConfigurationSource reads the
                // configuration from a stream.
                confStream = new ByteArrayInputStream(getLog4j2Config(level, homeDir).getBytes());
                ConfigurationSource source = new ConfigurationSource(confStream);
                // Initialize logger with new configuration
                loggerContext.start(configFactory.getConfiguration(loggerContext, source));
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Closing happens in finally so the stream is released on both the success and the
                // error path; a failure to close is ignored.
                if (confStream != null) {
                    try {
                        confStream.close();
                    } catch (IOException e) {
                    }
                }
            }

        } else {
            // Log4j1
            LogConfigurator logConfig = new LogConfigurator();
            logConfig.setRootLevel(level);
            logConfig.setFileName(homeDir + FS + ANDROID_LOGGER_CONFIG.getFileName());
            logConfig.setMaxBackupSize(ANDROID_LOGGER_CONFIG.getMaxBackupSize());
            logConfig.setMaxFileSize(ANDROID_LOGGER_CONFIG.getMaxFileSize());
            logConfig.setFilePattern(ANDROID_LOGGER_CONFIG.getFilePattern());
            logConfig.setLogCatPattern("%m%n");
            // The Logcat tag carries the library version, e.g. "JC3Api_" followed by the
            // JC3ApiVersionAndroid.getVersion() value.
            logConfig.setLogCatTagPattern("JC3Api_" + JC3ApiVersionAndroid.getVersion());
            // Loggers under org.apache are capped at ERROR whatever the root level is.
            logConfig.setLevel("org.apache", Level.ERROR);
            logConfig.configure();
        }

        Logger logger = Logger.getLogger(JC3ApiUtilsAndroid.class);
        // Produces for example "Android Log4j1 logger initialized (/dir/jc3api.log) - Root Logger
        // level (INFO) - Time Zone (UTC)".
        logger.info("Android " + (JC3ApiUtils.isLog4j2() ? "Log4j2" : "Log4j1").concat(" logger")
                + " initialized (" + homeDir + FS + ANDROID_LOGGER_CONFIG.getFileName() + ") - "
                + "Root Logger level (" + level.toString() + ")" + " - "
                + "Time Zone (" + ANDROID_LOGGER_CONFIG.getTimeZone().getID() + ")");
        return logger;
    }

    /**
     * Prefers external storage when it is mounted. If it is mounted but getExternalFilesDir
     * returns null, internal storage is not tried and IOException is thrown.
     */
    public static Logger getAndroidLogger(Context context, Level level) throws IOException {
        String homeDir = null;
        if (isExternalStorageWritable()) {
            homeDir = getExternalHomeDirectory(context);
        } else {
            homeDir = getInternalHomeDirectory(context);
        }
        if (homeDir == null) {
            throw new IOException("Unable to initialize logger, no directory available!");
        }
        return getAndroidLogger(context, level, homeDir);
    }

    public static Logger getAndroidLogger(Context context, JC3ApiParams apiParams)
            throws IOException {
        // An unknown or null level string falls back to INFO; "DEBUG" gives DEBUG and "VERBOSE"
        // gives INFO.
        Level level = Level.toLevel(apiParams.getLog4jLevel(), Level.INFO);
        return getAndroidLogger(context, level);
    }

    public static Logger getAndroidLogger(Context context) throws IOException {
        return getAndroidLogger(context, Level.INFO);
    }

    //
    // Create C3 configuration
    //
    public static boolean createAndroidDefaultC3Config(String configName, String c3AgentType,
                                                       Logger logger) {
        // An existing file is never overwritten and returns true for any agent type, even an
        // unknown one.
        File testFile = JC3ApiUtils.getC3ConfigFile(configName);
        if (testFile.exists()) {
            return true;
        }
        List<String> cfg = new ArrayList<String>();
        // Agent types must match "c3driver" or "c3i-uk" exactly, with case counted.
        if (c3AgentType.equals("c3driver")) {
            // C3Driver
            cfg.add("# Communication parameters");
            cfg.add("AXIS_COM=socket 203.0.113.10 9710");
            cfg.add("SSL_MODE=1");
            cfg.add("TYPE_LINK_IP=0");
            cfg.add("AXIS_OFF=0");
            cfg.add("TIME_OUT_IP=7");
            cfg.add("TIME_OUT_CNX=20");
            cfg.add("TCP_COM=socket localhost 9599");
            cfg.add("TPE_SSL_MODE=1");
            cfg.add("TPE_TIMEOUT_CONNECT=7");
            cfg.add("TIMEOUT_P9_INTER_FRAME=5000");
            cfg.add("# Download parameters");
            cfg.add("TELIUM_TELECH_DIR=package.zip");
            cfg.add("CHGT_CAL_AXIS=1");
            cfg.add("# Card parameters");
            cfg.add("CARTES=ADM EMV SSC AME AMS");
            cfg.add("8208=ADM 0 q # 0001");
            cfg.add("0193=EMV T E # 0107");
            cfg.add("0196=EMV T E # 0107");
            cfg.add("0195=SSC J Z # 0107");
            cfg.add("0197=SSC J Z # 0107");
            cfg.add("0293=AME 6 2 # 0107");
            cfg.add("0295=AMS ) ) # 0107");
            cfg.add("1113=JCE D 9 # 0107");
            cfg.add("0581=CPA c c # 0407");
            cfg.add("0498=VAS H H # 0367");
            cfg.add("CARTE_TEST=1");
            cfg.add("CHECK_INSERT=0");
            cfg.add("WAIT_REMOVE_CARD=1");
            cfg.add("TIMEOUT_CARTE=60");
            cfg.add("MODE_PAIEMENT=10");
            cfg.add("# Printing parameters");
            cfg.add("LPR_COM=receipt");
            cfg.add("LPR_LINE=1");
            cfg.add("PRINTER_MODE=0");
            cfg.add("TICKET_COMM=0");
            cfg.add("TICKET_TNA=1");
            cfg.add("TICKET_TNA_OFF=1");
            cfg.add("# Idle message parameters");
            cfg.add("REPOS_1=   C3Driver");
            cfg.add("REPOS_2=   NORVALIS");
            cfg.add("# Callback parameters");
            cfg.add("AUTOMATE=0");
            cfg.add("DISPLAY_MODE=0");
            cfg.add("ICL_MODE=2");
            cfg.add("P9_DISPLAY_DELAY=1");
            cfg.add("SECURE_OP_BY_MERCHANT_CARD=1");
            cfg.add("CALLBACK_PRINT_SUPPORT=1");
            cfg.add("CALLBACK_GET_SALES_CONFIRM=0");
            cfg.add("EXTENDED_C3API_SUPPORT=1");
            cfg.add("CODE_LANGUE=fr");
            cfg.add("# Logging parameters");
            cfg.add("TRACE=5");
            cfg.add("TRACE_PURGE=10");
            cfg.add("TRACE_CRYPT=1");
        } else if (c3AgentType.equals("c3i-uk")) {
            // C3i UK
            cfg.add("# Communication parameters");
            cfg.add("AXIS_COM=socket 203.0.113.10 9751");
            cfg.add("SSL_MODE=1");
            cfg.add("TIME_OUT_IP=7");
            cfg.add("TIME_OUT_CNX=20");
            cfg.add("AXIS_OFF=3");
            cfg.add("OFF_FILE=5");
            cfg.add("L10_COM=socket localhost 1087");
            cfg.add("RAM_PROTOCOL=ETHERNET");
            cfg.add("LENT_INIT=5");
            cfg.add("# Download parameters");
            cfg.add("NOM_FIC_TELE=APP_LIST.c3apps FILE_LIST.c3files");
            cfg.add("# Card parameters");
            cfg.add("CARTES=ADM CLS");
            cfg.add("MODE_PAIEMENT=10");
            cfg.add("CHECK_INSERT=0");
            cfg.add("LECTEUR_CB=RPM");
            cfg.add("OFF_BNC_TYPE=B0");
            cfg.add("PIN_CODE=1");
            cfg.add("NOM_PORTEUR=0");
            cfg.add("# Printing parameters");
            cfg.add("LPR_COM=receipt");
            cfg.add("LPR_LINE=1");
            cfg.add("PRINTER_MODE=0");
            cfg.add("TICKET_COMM=0");
            cfg.add("TICKET_TNA=1");
            cfg.add("# Idle message parameters");
            cfg.add("REPOS_1=    C3I UK");
            cfg.add("REPOS_2=   NORVALIS");
            cfg.add("IDLE_BACKLIGHT=1");
            cfg.add("SCREENSAVER=0");
            cfg.add("PED_POWER=0");
            cfg.add("# Callback parameters");
            cfg.add("AUTOMATE=0");
            cfg.add("CODE_LANGUE=en");
            cfg.add("POSDISPLAY_MODE=2");
            cfg.add("EXTENDED_CALLBACK=1");
            cfg.add("# Logging parameters");
            cfg.add("TRACE_L1000=1");
            cfg.add("C3_LOG_LEVEL=6");
            cfg.add("C3_LOG_SWITCH=1");
            cfg.add("C3_LOG_FILELIMIT=5242880");
            cfg.add("C3NET_TRACE=1");
        } else {
            // Unlike most methods here, the logger may be null in this method and is checked
            // before use.
            if (logger != null) {
                logger.warn("C3 Type `" + c3AgentType + "' unknown (cannot create default c3config)");
            }
            return false;
        }
        return JC3ApiUtils.saveC3Config(configName, cfg, logger);
    }

    /**
     * Extra entries are applied only when the default step succeeded and cfg is non-empty. If the
     * file already existed, the entries are merged into that existing file.
     */
    public static boolean createAndroidUserC3Config(String configName, String c3AgentType,
                                                    Hashtable<String, String> cfg, Logger logger) {
        boolean result = createAndroidDefaultC3Config(configName, c3AgentType, logger);
        if (result && cfg != null && !cfg.isEmpty()) {
            result = JC3ApiUtils.updateC3Config(configName, cfg, logger);
        }
        return result;
    }

    //
    // Android asset management
    //
    public static void copyAsset(Context context, Logger logger, String fileName,
                                 String destDir) throws IOException {
        // Any null argument makes the method return quietly, with no copy and no log.
        if (context == null)
            return;
        if (logger == null)
            return;
        if (fileName == null)
            return;
        if (destDir == null)
            return;
        AssetManager assetManager = context.getAssets();
        // Only the top level of the assets is listed, so a name containing a subfolder path is
        // reported as missing.
        String assetsList[] = assetManager.list("");
        boolean isPresent = assetsList != null && Arrays.asList(assetsList).contains(fileName);
        if (isPresent) {
            InputStream in = null;
            OutputStream out = null;
            // Missing parent folders are created too; a path that exists as a file throws
            // IOException.
            File destDirFile = new File(destDir);
            if (!destDirFile.exists()) {
                boolean success = destDirFile.mkdirs();
                if (!success) {
                    throw new IOException("Failed to create destination directory " + destDir);
                }
                logger.info("Dir " + destDir + " created !");
            } else {
                if (!destDirFile.isDirectory()) {
                    throw new IOException(destDir + " is not a directory, cannot copy asset");
                }
            }
            try {
                in = assetManager.open(fileName);
                // Reads the whole asset into memory in 4096-byte chunks so its CRC can be compared
                // before anything is written.
                byte[] inputBuffer = new byte[4096];
                ByteBuffer buffer = new ByteBuffer();
                int inputLength = 0;
                while ((inputLength = in.read(inputBuffer)) > 0) {
                    buffer.append(inputBuffer, 0, inputLength);
                }
                File outFile = new File(destDirFile, fileName);
                if (outFile.exists()) {
                    // A file CRC of -1 never counts as a match, so the asset is written over the
                    // file. The early return on a match still runs the finally block, which closes
                    // the input.
                    int saveCrc = JC3ApiUtils.computeCrc16(outFile);
                    int assetCrc = JC3ApiUtils.computeCrc16(buffer);
                    if ((saveCrc != -1) && (saveCrc == assetCrc)) {
                        logger.info(
                                "Android asset `" + fileName + "' already present in dir " +
                                        destDir);
                        return;    // Do not overwrite existing file
                    }
                }
                out = new FileOutputStream(outFile);
                out.write(buffer.getArray());
                logger.info("Android asset `" + fileName + "' copied to dir " + destDir);
            } finally {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
        } else {
            // A missing asset is only logged; the caller gets no exception.
            logger.warn("Android asset `" + fileName + "' does not exist ! Cannot copy");
        }
    }

    //
    // Dialog display
    //
    public static AlertDialog showDialog(Activity activity, AlertDialog.Builder builder,
                                         Logger logger) {
        // Any null argument returns null without building a dialog.
        if (activity == null)
            return null;
        if (builder == null)
            return null;
        if (logger == null)
            return null;
        AlertDialog dialog = null;
        // A finishing activity is only warned about; the show attempt still goes ahead.
        if (activity.isFinishing()) {
            logger.warn(
                    "Trying to show dialog in finishing activity `" + activity.getClass().getSimpleName() +
                            "' ...");
        }
        dialog = builder.create();
        try {
            // BadTokenException is caught and turned into a null return, so callers must check for
            // null before using the dialog.
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            logger.error("Failed to show dialog " + e);
            dialog = null;
        }
        return dialog;
    }
}
