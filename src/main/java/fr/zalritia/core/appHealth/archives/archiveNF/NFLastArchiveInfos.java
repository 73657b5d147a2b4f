/*
 * Reads and updates the record of the last period archive. The record is one JSON object kept in
 * the persisted LAST_ARCHIVE_PERIODE variable, holding a version number, a date string, and an
 * id_archive object that maps each box number to an archive id. Each setter reads the whole
 * object, changes one key, writes it back and logs the change. clear erases the variable through
 * MappingManager.
 */
package fr.zalritia.core.appHealth.archives.archiveNF;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class NFLastArchiveInfos {


    public static String DATE = "date";
    public static String VERSION = "version";
    public static String ID_ARCHIVE = "id_archive";


    public static int getVersion(){
        JSONObject value = RoverCashVariableInstance.LAST_ARCHIVE_PERIODE.get();
        // Returns 0 when the version key is absent.
        return GetterUtil.getInt(value, VERSION, 0);
    }

    public static void setVersion(int version){
        JSONObject value = RoverCashVariableInstance.LAST_ARCHIVE_PERIODE.get();
        Utils.JSONUtils.put(value, VERSION, version);
        RoverCashVariableInstance.LAST_ARCHIVE_PERIODE.set(value);
        Log_Dev.nf.i(NFLastArchiveInfos.class, "setVersion", String.valueOf(version));
    }

    public static Date getDate(){
        JSONObject value = RoverCashVariableInstance.LAST_ARCHIVE_PERIODE.get();
        return LMBDateDisplay.StringToDate(GetterUtil.getString(value, DATE));
    }

    public static void setDate(Date date){
        // The date is stored as text in the request format, and getDate parses that text back with
        // LMBDateDisplay.StringToDate.
        DateFormat dateFormat = LMBDateFormatters.getFormatterForRequest();
        String dateStr = dateFormat.format(date);
        JSONObject value = RoverCashVariableInstance.LAST_ARCHIVE_PERIODE.get();
        Utils.JSONUtils.put(value, DATE, dateStr);
        RoverCashVariableInstance.LAST_ARCHIVE_PERIODE.set(value);
        Log_Dev.nf.i(NFLastArchiveInfos.class, "setDate", dateStr);
    }

    public static List<Long> getIDs(){
        JSONObject value = RoverCashVariableInstance.LAST_ARCHIVE_PERIODE.get();
        JSONObject jsonObjectIds = GetterUtil.getJson(value, ID_ARCHIVE);

        List<Long> ids = new ArrayList<>();
        // Adds one id per stored box number, in the iteration order of the JSON keys; the box
        // numbers themselves are not returned.
        Iterator<String> keys = jsonObjectIds.keys();
        while (keys.hasNext()){
            ids.add(GetterUtil.getLong(jsonObjectIds, keys.next()));
        }
        return ids;
    }

    public static void addID(long id_archive, int boite){
        JSONObject value = RoverCashVariableInstance.LAST_ARCHIVE_PERIODE.get();
        JSONObject jsonObjectIds = GetterUtil.getJson(value, ID_ARCHIVE);
        // The key is the box number as text, so a second id for the same box replaces the first:
        // addID(12, 3) then addID(15, 3) leaves {"3": 15}.
        Utils.JSONUtils.put(jsonObjectIds, String.valueOf(boite), id_archive);
        // The updated id map is put back into the main object before saving, so the change is
        // stored even if getJson returned a separate object.
        Utils.JSONUtils.put(value, ID_ARCHIVE, jsonObjectIds);
        RoverCashVariableInstance.LAST_ARCHIVE_PERIODE.set(value);
        Log_Dev.nf.i(NFLastArchiveInfos.class, "addID", id_archive+" : "+value.toString());
    }

    public static void clear(){
        MappingManager.getInstance().eraseVariableValue(RoverCashVariableInstance.LAST_ARCHIVE_PERIODE);
    }

    public static JSONObject get(){
        return RoverCashVariableInstance.LAST_ARCHIVE_PERIODE.get();
    }
}
