/*
 * Handles files in a SOTI folder under the app's external storage: it checks for and deletes two
 * order files and writes save and restore results to an INI-style status file. saveAction builds
 * one section holding an OK or KO result and a formatted date. writeInSotiFile then rewrites the
 * whole file, replacing that section where it already exists or appending it otherwise, and copies
 * the other sections unchanged.
 */
package fr.zalritia.core.process.restauration;

import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.storage.AppFileStorage;
import fr.zalritia.core.utils.FileUtils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SotiUtils {

    private final static String SOTI_FOLDER_PATH = AppFileStorage.getAppExternalFolderPath() + File.separator + "SOTI";
    private final static String SOTI_SAVE_FILE_PATH = SOTI_FOLDER_PATH + File.separator + "ordre_save.txt";
    private final static String SOTI_RESTORE_FILE_PATH = SOTI_FOLDER_PATH + File.separator + "ordre_restore.txt";
    private final static String SOTI_INFO_PATH = SOTI_FOLDER_PATH + File.separator + "etat_sauvegarde.ini";

    public static boolean checkSotiSaveFile(){
        return new File(SOTI_SAVE_FILE_PATH).exists();
    }

    public static void clearSotiSaveFile(){
        FileUtils.deleteFile(new File(SOTI_SAVE_FILE_PATH));
    }

    public static boolean checkSotiRestore(){
        return new File(SOTI_RESTORE_FILE_PATH).exists();
    }


    public static void clearSotiRestoreFile(){
        FileUtils.deleteFile(new File(SOTI_RESTORE_FILE_PATH));
    }

    public static void saveSaveAction(boolean success, Date date){
        saveAction(Action.save, success, date);
    }

    public static void saveRestoreAction(boolean success, Date date){
        saveAction(Action.restore, success, date);
    }

    private static final String RestoBackupDate = "RestoBackupDate";

    private static void saveAction(Action action, boolean success, Date date){

        /* Structure
        [SaveDataRC]
        SaveDataRC=OK
        SaveDataDate=<date>
         */
        String section = "[" + action.header + "]";
        HashMap<String, String> dataAction = new HashMap<String, String>();
        dataAction.put(action.header , success ? "OK" : "KO");
        // For a restore, the action date is the current time and the backup date passed in goes to
        // RestoBackupDate, if it is not null; for a save, the passed date is used as is.
        dataAction.put(action.date, LMBDateFormatters.getFormatterForRequest().format(action== Action.restore ? new Date() : date));

        if(action == Action.restore && date != null) {
            dataAction.put(RestoBackupDate, LMBDateFormatters.getFormatterForRequest().format(date));
        }
        writeInSotiFile(section, dataAction);
    }

    /**
     * The file is created if absent, read, split on newlines and rebuilt line by line. Blank lines
     * are dropped, and keys inside a section follow HashMap order.
     */
    private static void writeInSotiFile(String section, HashMap<String, String> action){
        FileUtils.createDir(SOTI_FOLDER_PATH);
        File soti = FileUtils.createFile(SOTI_INFO_PATH, false);
        String content = FileUtils.getFileContent(soti);
        String[] datas = content.split("\n");

        String toWrite = "";
        boolean writeNewDatas = true;
        boolean writeDatas = true;

        for(String data : datas){
            // When the target header is reached, the new key lines are written and copying stops
            // until the next line starting with a bracket. For example, the old RestoDataRC and
            // RestoDataDate lines under [RestoDataRC] are dropped, while a following [SaveDataRC]
            // block is copied as it was.
            if(data.equals(section)){
                //Ecriture dans la section
                toWrite = toWrite + section + "\n";
                for(Map.Entry<String, String> vals : action.entrySet()){
                    toWrite = toWrite + vals.getKey() + "=" + vals.getValue() + "\n";
                }
                writeNewDatas = false;
                writeDatas = false;
            }else if(data.startsWith("[")){
                writeDatas = true;
            }

            if(writeDatas && StringUtils.isNotBlank(data)){
                toWrite = toWrite + data + "\n";
            }
        }

        // Without a matching header, the section is added at the end of the file.
        if(writeNewDatas){
            //Ecriture dans la section
            toWrite = toWrite + section + "\n";
            for(Map.Entry<String, String> vals : action.entrySet()){
                toWrite = toWrite + vals.getKey() + "=" + vals.getValue() + "\n";
            }
        }

        Log_Dev.sauvegarde.i(SotiUtils.class, "writeInSotiFile", toWrite);
        FileUtils.putContent(soti, toWrite, false);
    }

    /**
     * header is both the section name and the key of the OK or KO result; date is the key of the
     * formatted date.
     */
    public static enum Action{
        save("SaveDataRC", "SaveDataDate"),
        restore("RestoDataRC", "RestoDataDate");

        String header;
        String date;

        Action(String header, String date){
            this.header = header;
            this.date = date;
        }
    }

}
