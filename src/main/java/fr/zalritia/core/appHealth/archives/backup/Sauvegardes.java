/*
 * Models a backup record kept in the "sauvegardes" table, adding an app version, a content type
 * and a destination to the fields of ArchivesTables, and turns it into database columns or request
 * parameters. The nested enums map stored strings back to constants and fall back to configured
 * defaults, while LMBSave builds a record from a JSON object. generateArchive drives file
 * generation. For a full save it stops the connector and closes the database first, then reopens
 * it and makes it active once generation ends. On success or failure it updates the record and
 * reports to the listener.
 */
package fr.zalritia.core.appHealth.archives.backup;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.appHealth.archives.AppArchiveManager;
import fr.zalritia.core.appHealth.archives.ArchiveGenerator;
import fr.zalritia.core.appHealth.archives.ArchivesTables;
import fr.zalritia.core.appHealth.archives.UploadArchiveError;
import fr.zalritia.core.config.cache.EntrepriseCache;
import fr.zalritia.core.config.variable.datas.ConfigAPK;
import fr.zalritia.core.connecteurs.ConnecteurManager;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.OpenDatabaseProcess;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.HistoriqueAction;
import fr.zalritia.core.model.LMBEventMaker;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.utils.GetterUtil;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class Sauvegardes extends ArchivesTables<Sauvegardes.SaveType> implements LMBEventMaker {

    /**
     * Set once per instance: the running app version for new records, or the stored column value
     * when loaded from a map. getParams and getContentValues read this field, so for an LMBSave
     * they give the running app version, while LMBSave.getVersion returns the JSON value.
     */
    private final String version;
    public ContentType contentType;
    public Destination destination;

    public Sauvegardes(ArchiveStatut statut, SaveType type, ContentType contentType, Destination destination) {
        super(statut, type);
        this.version = AndroidUtils.getAppVersionName();
        this.contentType = contentType;
        this.destination = destination;
    }

    /**
     * Rebuilds a record from a row map. Content type and destination strings that are not constant
     * names fall back to the configured defaults through get.
     */
    public Sauvegardes(HashMap<String, Object> map) {
        super(map);
        this.version = GetterUtil.getString(map.get(VERSION));
        this.contentType = ContentType.get(GetterUtil.getString(map.get(CONTENT_TYPE)));
        this.destination = Destination.get(GetterUtil.getString(map.get(DESTINATION)));

    }

    /**
     * These names serve both as SQL identifiers and as ContentValues and parameter keys, so
     * renaming one changes the stored column or the request field.
     */
    public static final String SQL_TABLE = "sauvegardes";
    public static final String PRIMARY = "id_sauvegarde";
    public static final String VERSION = "version";
    public static final String CONTENT_TYPE = "content_type";
    public static final String DESTINATION = "destination";

    //region Getters

    @Override
    public String getSqlTable() {
        return SQL_TABLE;
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public String getUploadType() {
        // Returns the save type constant name, for example "manual" for a manual save.
        return type.name();
    }

    @Override
    public Sauvegardes.SaveType getTypeValueOf(String s) {
        return SaveType.valueOf(s);
    }

    @Override
    public AppArchiveManager getArchiveManager() {
        return SaveManager.getInstance();
    }
    //endregion

    @Override
    public ContentValues getContentValues() {
        // Adds the three extra columns to the base class values. contentType and destination must
        // not be null here, or name() throws NullPointerException.
        ContentValues cv = super.getContentValues();
        cv.put(VERSION, version);
        cv.put(CONTENT_TYPE, contentType.name());
        cv.put(DESTINATION, destination.name());
        return cv;
    }

    @Override
    public String getRefLmb() {
        return "";
    }

    private static final String EVT_SAUVEGARDE = "sauvegarde";

    @Override
    public String getEvtModelName() {
        return EVT_SAUVEGARDE;
    }

    public static final String ID_RC_SAUVEGARDE_EXTERNE = "id_rc_sauvegarde_externe";
    public static final String VERSION_RC = "version_rc";
    public static final String NOM_SAUVEGARDE = "nom_sauvegarde";
    public static final String NORME = "norme";
    public static final String SAVE_TYPE = "save_type";

    @Override
    public Map<String, Object> getParams() {
        // The record id goes out under id_rc_sauvegarde_externe and the version under version_rc.
        // The date is formatted with the request formatter and the status uses toString, while the
        // three enums send their constant names.
        HashMap<String, Object> map = new HashMap<>();
        map.put(ID_RC_SAUVEGARDE_EXTERNE, getId());
        map.put("date", LMBDateFormatters.getFormatterForRequest(true).format(getDate()));
        map.put("statut", statut.toString());
        map.put(VERSION_RC, version);
        map.put(CONTENT_TYPE, contentType.name());
        map.put(DESTINATION, destination.name());
        map.put("poids", poids);
        map.put("type", type.name());
        return map;
    }

    @Override
    public Map<String, Object> getMapForEDI() {
        return getParams();
    }

    public String getNomForce() {
        // Builds a label of the form "yyyyMMdd HH:mm - <profile label> - rcv3" from the record
        // date and the active profile's displayable label.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm", Locale.FRANCE);
        return format.format(date) + " - " + RoverCashProfile.getActiveProfile().getDisplayableLabel() + " - rcv3";
    }

    public String getInfosLog() {
        return "ID = " + getId() +
                " DATE = " + LMBDateFormatters.getFormatterForRequest(true).format(getDate()) +
                " STATUT = " + statut.toString() +
                " VERSION_RC = " + version;
    }

    @Override
    public int getIdRefType() {
        // Returns -1, with no reference type tied to backups.
        return -1;
    }

    public enum ContentType {
        full,
        partial,
        restore;

        /**
         * Uses the configured content type when it names a constant, otherwise the fixed default
         * from ConfigAPK.
         */
        static ContentType getDefaut() {
            try {
                return ContentType.valueOf(ConfigAPK.Sauvegardes.getContentType());
            } catch (IllegalArgumentException e) {
            }
            return ConfigAPK.Sauvegardes.DEFAULT_CONTENT_TYPE;
        }

        /**
         * Any string that is not an exact constant name, for example "Full", resolves to getDefaut
         * rather than throwing.
         */
        public static ContentType get(String s) {
            try {
                return ContentType.valueOf(s);
            } catch (IllegalArgumentException e) {
            }
            return getDefaut();
        }
    }

    public enum Destination {
        clients_rc,
        lmb,
        local;

        /**
         * Same fallback order as ContentType: configured destination first, then the fixed
         * default.
         */
        static Destination getDefaut() {
            try {
                return Destination.valueOf(ConfigAPK.Sauvegardes.getDestination());
            } catch (IllegalArgumentException e) {
            }
            return ConfigAPK.Sauvegardes.DEFAULT_DESTINATION;
        }

        public static Destination get(String s) {
            try {
                return Destination.valueOf(s);
            } catch (IllegalArgumentException e) {
            }
            return getDefaut();
        }
    }

    public enum SaveType implements AppArchiveManager.InfoSup {
        automatic,
        manual,
        cloture,
        live;

        /**
         * Unknown names map to automatic, so a bad stored value reads as an automatic save.
         */
        public static SaveType get(String s){
            try {
                return valueOf(s);
            } catch (IllegalArgumentException e) {
            }
            return automatic;
        }

        @Override
        public SaveType getType() {
            return this;
        }
    }

    /**
     * onEnd receives the database that is active after generation, and the file is null when
     * success is false.
     */
    public interface SauvegardeGenerationListener {
        void onEnd(SQLiteDatabase db, Sauvegardes sauvegarde, File file, boolean success);

        void onProgress(int progress);
    }

    public static class LMBSave extends Sauvegardes {

        private final String version;
        private final Integer controle;

        public boolean isAuto() {
            return type.equals(Sauvegardes.SaveType.automatic);
        }

        public boolean isManuelle() {
            return type.equals(Sauvegardes.SaveType.manual);
        }

        public LMBSave(JSONObject jsonObject) {
            // Status and type start as null and are assigned from the JSON below. Content type and
            // destination are fixed to full and clients_rc.
            super(null, null, ContentType.full, Destination.clients_rc);
            id = GetterUtil.getLong(jsonObject, "id_sauvegarde");
            try {
                // On a parse failure the stack trace is printed and construction goes on without a
                // date taken from the JSON.
                date = LMBDateFormatters.getFormatterForRequest().parse(GetterUtil.getString(jsonObject, "date"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // A record with no statut key is taken as ok.
            if (jsonObject.has("statut")) {
                statut = ArchiveStatut.get(GetterUtil.getString(jsonObject, "statut"));
            } else {
                statut = ArchiveStatut.ok;
            }
            version = GetterUtil.getString(jsonObject, "app_version");
            // An absent type defaults to automatic. A present but unknown type also maps to
            // automatic.
            type = SaveType.get(GetterUtil.getString(jsonObject, "type", SaveType.automatic.toString()));
            // The JSON filesize becomes the record's poids, which getParams sends.
            poids = GetterUtil.getLong(jsonObject, "filesize");
            controle = GetterUtil.getInt(jsonObject, "controle");
        }

        public Integer getControle() {
            return controle;
        }

        public String getVersion() {
            return version;
        }
    }

    public static void generateArchive(final Sauvegardes save, final Sauvegardes.SauvegardeGenerationListener saveListener){
        // The path is read while the database is open so that endProcess can reopen the same file
        // after a full save closed it.
        SQLiteDatabase db = DatabaseMaster.getInstance().getDatabase();
        final String path = db.getPath();

        // Captured as a final local so the anonymous listener's endProcess sees the same decision
        // made before generation.
        final boolean isFull = save.contentType == ContentType.full;

        // Loaded while the database is still open, before a full save closes it.
        EntrepriseCache.load();
        if (isFull) {
            Log_Dev.sauvegarde.i(Sauvegardes.class, "generateArchive", "Save full: on stopple connecteur et on ferme la db");
            // The connector is stopped before the close so that it is not left running against a
            // closed database.
            ConnecteurManager.getInstance().stop();
            db.close();
        }

        Log_Dev.sauvegarde.i(OpenDatabaseProcess.class, "generateArchive", "Fermeture de la base de donnée");


        ArchiveGenerator.generateArchiveFile(save, new SauvegardeGenerator(), new ArchiveGenerator.ArchiveGeneratorListener() {
            @Override
            public void onSuccess(File f) {
                Log_Dev.sauvegarde.i(Sauvegardes.class, "generateArchive#onSuccess", "Succés de l'archive");
                // Path and date are set only on success, so the record date marks when generation
                // finished.
                save.setPath(f.getPath());
                save.setDate(new Date());
                endProcess(save, f, true);
            }

            @Override
            public void onArchiveError(UploadArchiveError archiveError) {
                Log_Dev.sauvegarde.i(Sauvegardes.class, "generateArchive#onArchiveError", "Echec de l'archive");
                save.setArchiveError(archiveError);
                endProcess(save, null, false);
            }

            // newSave is the success flag: it gates the history trace and is passed on as success.
            private void endProcess(Sauvegardes save, File f, boolean newSave){
                SQLiteDatabase db;
                if (isFull) {
                    // The database was closed for a full save: reopen it and make it active again
                    db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
                    DatabaseMaster.getInstance().setActiveDatabase(db);
                } else {
                    db = DatabaseMaster.getInstance().getDatabase();
                }

                // Runs after the reopen so the record is written through the database that is
                // active again. It persists either the path and date or the archive error.
                save.update();

                if(newSave) {
                    new HistoriqueAction.SAVE_GENERATED().trace();
                }

                // f is null on the error path.
                saveListener.onEnd(db, save, f, newSave);
            }

            @Override
            public void onProgress(int val) {
                saveListener.onProgress(val);
            }
        });
    }
}
