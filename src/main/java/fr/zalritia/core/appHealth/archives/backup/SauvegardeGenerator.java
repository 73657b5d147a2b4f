/*
 * Produces the zip file for a backup. A restore backup is handed to LocalSave. Any other backup is
 * assembled in a save folder under the app's external storage, zipped to the same path with .zip
 * added, and the folder is then removed. A full backup gathers the database file, the C3
 * configuration folder, the internal logs and a JSON dump of the global variables; a partial one
 * exports a fixed list of tables as text files, and manual backups also add the NF legislation
 * folder. Progress goes to the listener in steps from 0 to 100.
 */
package fr.zalritia.core.appHealth.archives.backup;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RCCore;
import fr.zalritia.core.appHealth.archives.ArchiveGenerator;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Interne;
import fr.zalritia.core.model.LMBHistoVendeur;
import fr.zalritia.core.nf525.ModelNF;
import fr.zalritia.core.process.restauration.LocalSave;
import fr.zalritia.core.storage.AppFileStorage;
import fr.zalritia.core.utils.CSVUtils;
import fr.zalritia.core.utils.DateUtils;
import fr.zalritia.core.utils.FileUtils;
import fr.zalritia.tpe.ingenico.IngenicoC3;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SauvegardeGenerator extends ArchiveGenerator<Sauvegardes> {

    public static final String tmp_bdd = "tmp_bdd.db";
    public static final String tmp_globalPref = "tmp_globalPref.txt";
    private static final String tmp_c3 = "tmp_c3";
    private static final String tmp_logs = "tmp_logs";
    private static final String tmp_archive_nf = "tmp_legislation";
    /**
     * Working folder for the backup; the final zip is this path with .zip added, which is where an
     * automatic run looks for the previous zip.
     */
    private static final String saveFolder = AppFileStorage.getAppExternalFolderPath() + File.separator + "save";
    private static final String partialSave = "partielSave";
    private static final String PARTIAL_SAVE_FOLDER_PATH = AppFileStorage.getAppExternalFolderPath() + File.separator + "partial_save";

    /**
     * The tables that a partial backup exports, one file each.
     */
    private static final List<String> tables = Arrays.asList("ventes", "ventes_contenu",
            "am_ventes", "am_commandes", "ventes_caracs", "historique_events_actions",
            LMBHistoVendeur.SQL_TABLE, "reglements", "commandes", "commandes_contenu", "clients",
            "entreprise_configurations");

    @Override
    public File generateZipFile(Sauvegardes sauvegardes, ProgressListener progressListener) {
        if(sauvegardes.contentType == Sauvegardes.ContentType.restore){
            return LocalSave.generate();
        } else {
            return generateExternalSave(sauvegardes, progressListener);
        }
    }

    private File generateExternalSave(Sauvegardes sauvegardes, ProgressListener progressListener) {
        // A full backup is built only while the database is closed; if a full backup is requested
        // while the database is open, nothing is built and null is returned.
        if  (sauvegardes.contentType == Sauvegardes.ContentType.partial || ! DatabaseMaster.getInstance().isOpen()) {

            long t = System.currentTimeMillis();
            onProgress(progressListener, 0);

            boolean fullSave = sauvegardes.contentType != Sauvegardes.ContentType.partial;

            File completeFile = new File(saveFolder + ".zip");
            // An automatic backup reuses the existing zip when that file was last modified on the
            // current day, while a manual backup is always rebuilt. For example, if the zip was
            // modified at 09:00, an automatic run at 18:00 the same day returns it as it is.
            if (completeFile.exists() && sauvegardes.getType() == Sauvegardes.SaveType.automatic) {
                Date modifiedDate = new Date(completeFile.lastModified());
                Date today = Calendar.getInstance().getTime();
                Log_Dev.sauvegarde.i(getClass(), "generateZipFile", "Last modifiy = " + LMBDateDisplay.getDisplayableDateAndTime(modifiedDate, true));
                Log_Dev.sauvegarde.i(getClass(), "generateZipFile", "Date d'aujourd'hui = " + LMBDateDisplay.getDisplayableDateAndTime(today, true));
                if (DateUtils.isSameDay(modifiedDate, today)) {
                    Log_Dev.sauvegarde.i(getClass(), "generateZipFile", "La dernier zip généré date du jour, on ne regénere pas de nouveau fichier");
                    return completeFile;
                }
            }

            File tmpSaveFolder = FileUtils.createDir(saveFolder);
            onProgress(progressListener, 12);

            // Each trace prints the stage number, a dot, and the whole seconds since the start, so
            // stage 1 after 2500 ms prints 1.2, which is not a decimal time.
            System.err.println("1." + (System.currentTimeMillis() - t) / 1000);

            if (fullSave) {
                // The database file goes into the working folder as tmp_bdd.db; a partial backup
                // skips this step and uses the table export instead.
                FileUtils.moveFileTo(DatabaseMaster.getInstance().getPath(), saveFolder + File.separator + tmp_bdd);
                Log_Dev.sauvegarde.i(getClass(), "generateZipFile", "Copie du fichier bdd");
            } else {
                // tableToCsv fills the partial_save folder first, and only then is that folder
                // moved under partielSave inside the working folder.
                tableToCsv();
                FileUtils.moveFolderAndContent(PARTIAL_SAVE_FOLDER_PATH, saveFolder + File.separator + partialSave);
                Log_Dev.sauvegarde.i(getClass(), "generateZipFile", "BDD au format csv");
            }

            onProgress(progressListener, 25);

            System.err.println("2." + (System.currentTimeMillis() - t) / 1000);

            if (fullSave) {
                FileUtils.moveFolderAndContent(IngenicoC3.getC3ConfigDir(), saveFolder + File.separator + tmp_c3, RCCore.getAppKeyName());
                onProgress(progressListener, 37);

                System.err.println("3." + (System.currentTimeMillis() - t) / 1000);

                FileUtils.moveFolderAndContent(Log_Interne.Writter.LOG_INTERNE_FILE_STORAGE, saveFolder + File.separator + tmp_logs);
                // The internal log folder is removed once its content is taken, so the next full
                // backup carries only the logs written after this one.
                FileUtils.removeFolderAndContent(Log_Interne.Writter.LOG_INTERNE_FILE_STORAGE);
                onProgress(progressListener, 50);

                System.err.println("4." + (System.currentTimeMillis() - t) / 1000);

                generateGlobalPrefFile();
                onProgress(progressListener, 62);

                System.err.println("5." + (System.currentTimeMillis() - t) / 1000);

                Log_Dev.sauvegarde.i(getClass(), "generateZipFile", "Ajoutdossier ingenico, logs internes et préférences");
            }

            //Ajout seulement si sauvegarde manuelle
            if (sauvegardes.getType() == Sauvegardes.SaveType.manual) {
                FileUtils.moveFolderAndContent(ModelNF.NF_LEGISLATION_FOLDER, saveFolder + File.separator + tmp_archive_nf);
            }
            onProgress(progressListener, 75);

            System.err.println("6." + (System.currentTimeMillis() - t) / 1000);

            Log_Dev.sauvegarde.i(getClass(), "generateZipFile", "Archive NF ajoutés");


            // The zip is written as the working folder's path plus .zip, the same file that the
            // automatic reuse test checks.
            File f = FileUtils.zipFolderAndContent(tmpSaveFolder.getAbsolutePath(), tmpSaveFolder.getAbsolutePath() + ".zip");
            onProgress(progressListener, 87);

            System.err.println("7." + (System.currentTimeMillis() - t) / 1000);


            Log_Dev.sauvegarde.i(getClass(), "generateZipFile", "Zip effectué");

            // Removing the working folder leaves only the zip, so the next run starts without
            // leftover files.
            FileUtils.removeFolderAndContent(tmpSaveFolder.getPath());
            onProgress(progressListener, 100);

            System.err.println("8." + (System.currentTimeMillis() - t) / 1000);


            Log_Dev.sauvegarde.i(getClass(), "generateZipFile", "La dossier de sauvegarde est pret");
            return f;
        }
        return null;
    }

    /**
     * Writes each global variable, as its key and current value, into tmp_globalPref.txt, together
     * with the stored rovercash_profiles string, which is empty when absent.
     */
    private static File generateGlobalPrefFile() {
        File f = FileUtils.createFile(saveFolder + File.separator + tmp_globalPref, true);
        JSONObject jsonObject = new JSONObject();

        for (RoverCashVariable var : RoverCashVariableInstance.getRoverCashGlobalVariables()) {
            try {
                // A value that JSONObject rejects is printed and skipped, so one bad variable does
                // not stop the others from being saved.
                jsonObject.put(var.getKey(), MappingManager.getInstance().getVariableValue(var));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            // If reading the profiles fails, the error is printed and the file is still written
            // without them.
            jsonObject.put("rovercash_profiles", CommonsCore.getSharedPreferencesProfile().getString("rovercash_profiles", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }

        FileUtils.putContent(f, jsonObject.toString());
        return f;
    }

    /**
     * Rebuilds partial_save from scratch, removing any earlier content first so no stale table
     * file is left, then writes each listed table to <table>.txt through CSVUtils.
     */
    public static void tableToCsv() {
        File file = new File(PARTIAL_SAVE_FOLDER_PATH);

        if (file.exists()) {
            FileUtils.removeFolderAndContent(PARTIAL_SAVE_FOLDER_PATH);
        }

        // mkdir creates only this last folder level, so the external app folder must already
        // exist.
        file.mkdir();

        for (String table : tables) {
            File fileTXT = new File(PARTIAL_SAVE_FOLDER_PATH, table + ".txt");
            CSVUtils.tableContentToCSVFile(fileTXT, table);
            Log_Dev.sauvegarde.i(SauvegardeGenerator.class, "tableToCsv", "OK pour " + table);
        }
    }
}
