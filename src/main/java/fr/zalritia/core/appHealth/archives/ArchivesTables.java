/*
 * Maps one archive record between an in-memory object and a SQL table row, with subclasses naming
 * the table, key column, type enum and manager. An instance is built either new, from a status and
 * type, or from a row map read from the database. update writes all columns back by id, and
 * setOnSuccess marks the row ok with its final size after an upload. ArchiveStatut lists the
 * stages an archive row can hold, each with a display string.
 */
package fr.zalritia.core.appHealth.archives;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Cette classe se charge de gérer de tracer les différentes statut des archives (en DB sql) à partir de l'application
 *
 */
public abstract class ArchivesTables<ARCHIVE_TYPE extends Enum & AppArchiveManager.InfoSup> {

    public static final String POIDS = "poids";
    public static final String DATE = "date";
    public static final String TYPE = "type";
    public static final String STATUT = "statut";
    public static final String FILE = "fichier";
    /**
     * Stays -1 until setId is called, so calling update on a new record targets the row whose key
     * equals -1.
     */
    protected Long id = -1L;
    protected Date date;
    protected ARCHIVE_TYPE type;
    protected ArchiveStatut statut;
    protected long poids = (long) 0.0;
    private String path;
    private boolean isForce;
    private UploadArchiveError error;

    public ArchivesTables(ArchiveStatut statut, ARCHIVE_TYPE type) {
        this(statut, type, "");
    }


    public ArchivesTables(ArchiveStatut statut, ARCHIVE_TYPE type, String path) {
        this.type = type;
        this.statut = statut;
        this.path = path;
        this.date = new Date();
    }

    /**
     * getKeyName and getTypeValueOf are called from this constructor, before subclass fields are
     * initialised, so their implementations must not read subclass instance fields.
     */
    public ArchivesTables(HashMap<String, Object> archiveMapping) {
        id = GetterUtil.getLong(archiveMapping.get(getKeyName()));
        path = GetterUtil.getString(archiveMapping.get(FILE));
        poids = GetterUtil.getLong(archiveMapping.get(POIDS));
        date = GetterUtil.getDate(archiveMapping.get(DATE));
        // A missing or unrecognised status name falls back to unknown instead of failing
        // construction.
        try{
            statut = ArchiveStatut.valueOf(GetterUtil.getString(archiveMapping.get(STATUT)));
        }catch (Exception e){
            Log_Dev.sauvegarde.d(getClass(), "ArchivesTables", e.getMessage());
            statut = ArchiveStatut.unknown;
        }

        type = getTypeValueOf(GetterUtil.getString(archiveMapping.get(TYPE)));
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setArchiveError(UploadArchiveError error) {
        this.error = error;
    }

    public UploadArchiveError getError() {
        return error;
    }

    public ArchiveStatut getStatus() {
        return statut;
    }

    public ARCHIVE_TYPE getType() {
        return type;
    }

    public ArchiveStatut getOkStatut() {
        return ArchiveStatut.ok;
    }

    public void setArchiveStatut(ArchiveStatut n_ArchiveStatut) {
        statut = n_ArchiveStatut;
    }

    public String getPath() {
        return path;
    }

    public void update() {
        QueryExecutor.rawUpdate(getSqlTable(), getContentValues(), getKeyName() + " = " + getId().longValue());
    }

    public Date getDate() {
        return date;
    }

    /**
     * The id column is left out here and appears only in the WHERE clause of update.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(DATE, LMBDateFormatters.getFormatterForRequest().format(date));
        cv.put(STATUT, statut.name());
        cv.put(TYPE, type.name());
        cv.put(FILE, path);
        cv.put(POIDS, poids);
        return cv;
    }


    public void setId(Long n_id) {
        id = n_id;
    }

    public Long getId() {
        return id;
    }

    public final boolean isForce() {
        return isForce;
    }

    /**
     * The flag can only be set, never cleared, so a forced archive stays forced for the life of
     * the object.
     */
    public final void setForce() {
        this.isForce = true;
    }

    public abstract AppArchiveManager getArchiveManager();

    public abstract ARCHIVE_TYPE getTypeValueOf(String name);

    public abstract String getKeyName();

    public abstract String getSqlTable();

    public abstract String getUploadType();

    public long getPoids() {
        return poids;
    }

    public void setPoids(long n_poids) {
        poids = n_poids;
    }

    /**
     * The status written to the database comes from getOkStatut, which a subclass can override,
     * while the in-memory status is set to ok directly. The size is the value passed in, which is
     * -1 when the server gave none.
     */
    public void setOnSuccess(long fileSize) {
        error = null;
        setArchiveStatut(ArchiveStatut.ok);
        poids = fileSize;
        QueryExecutor.rawQuery("UPDATE " + getSqlTable() +
                " SET " + STATUT + " = " + DatabaseUtils.sqlEscapeString(getOkStatut().name()) +
                ", " + POIDS + " = " + getPoids() +
                " WHERE " + getKeyName() + " = " + this.id);;
    }

    /**
     * id, path and poids are always written, while date, status, type and error are written only
     * when non-null. The date uses Date.toString rather than the request formatter used for the
     * database.
     */
    public JSONObject toJSON(){
        JSONObject returnV = new JSONObject();
        Utils.JSONUtils.put(returnV, "id", id);
        Utils.JSONUtils.put(returnV, "path", path);
        Utils.JSONUtils.put(returnV, "poids", poids);

        if(date != null) Utils.JSONUtils.put(returnV, "date", date.toString());
        if(statut != null) Utils.JSONUtils.put(returnV, "statut", statut.name());
        if(type != null) Utils.JSONUtils.put(returnV, "type", type.name());

        if(error != null) Utils.JSONUtils.put(returnV, "error", error.name());

        return returnV;
    }

    public enum ArchiveStatut {
        unknown  (R.string.statut_unknown),
        archivage(R.string.statut_archivage),
        echec(R.string.statut_echec),
        transfert(R.string.statut_transfert),
        echec_transfert(R.string.statut_echec_transfert),
        ok (R.string.statut_ok);

        int idLib;

        ArchiveStatut(int id) {
            this.idLib = id;
        }

        public String getLibelle(Context context) {
            return CommonsCore.getResourceString(context, idLib);
        }

        /**
         * valueOf throws on a null or unknown name, and both cases return unknown.
         */
        public static ArchiveStatut get(String statutName){
            try{
                return (ArchiveStatut.valueOf(statutName));
            }catch (Exception e){
                return unknown;
            }
        }
    }
}
