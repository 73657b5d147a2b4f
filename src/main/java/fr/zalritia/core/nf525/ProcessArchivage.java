/*
 * Runs the NF525 archiving pass for one given day. execute first checks the stored last-run date
 * and module version; when either is incoherent, it closes and sends the last recorded day, wipes
 * the NF data and traces a new start. It then closes every day from the stored date up to the
 * given day, building monthly totals and exercise totals along the way, and registers archive rows
 * for each year's last non-empty period and for each exercise. Finally it purges old archive
 * files, generates and uploads the new archives, and retries failed uploads and files left in the
 * backup folder. The instance fields carry results from one step to the next, so the steps must
 * run in the order execute calls them.
 */
package fr.zalritia.core.nf525;

import android.database.DatabaseUtils;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appHealth.archives.AppArchiveManager;
import fr.zalritia.core.appHealth.archives.ArchiveGenerator;
import fr.zalritia.core.appHealth.archives.ArchivesTables;
import fr.zalritia.core.appHealth.archives.UploadArchiveError;
import fr.zalritia.core.appHealth.archives.archiveNF.ArchiveNFManager;
import fr.zalritia.core.appHealth.archives.archiveNF.ArchivesNF;
import fr.zalritia.core.appHealth.archives.archiveNF.NFLastArchiveInfos;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.nf525.modele.fr.archive.ArchiveInfoNF;
import fr.zalritia.core.nf525.modele.fr.grandsTotaux.GrandTotalExercice;
import fr.zalritia.core.nf525.modele.fr.grandsTotaux.GrandTotalJournalier;
import fr.zalritia.core.nf525.modele.fr.grandsTotaux.GrandTotalMensuel;
import fr.zalritia.core.nf525.modele.fr.jet.JetNF;
import fr.zalritia.core.nf525.modele.fr.jet.NFEvenement;
import fr.zalritia.core.utils.DateUtils;
import fr.zalritia.core.utils.FileUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.LockableObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

/**
 * Process d'archivage pour la NF525
 */
public class ProcessArchivage {
    /**
     * Archiving module version. A stored version lower than this one triggers the reset in
     * checkDateIntegrity, and execute then writes this value back as the stored version.
     */
    public static int VERSION = 2;

    /**
     * Day being processed. execute sets it before any other step, and every later comparison,
     * closure bound and stored date uses it.
     */
    private Date dateDuJour;
    /**
     * Last non-empty daily total found for each year while closing days, keyed by year. Because
     * put overwrites, the latest day closed in a year replaces the earlier ones.
     */
    private Map<Integer, GrandTotalJournalier> lastPeriodesOfExercice = new HashMap<>();
    /**
     * Exercise totals created when a closed day was the last day of its year;
     * archivePeriodesAndExercices archives each one.
     */
    private List<GrandTotalExercice> exercices = new ArrayList<>();
    /**
     * Archive rows inserted in step 3, which sauvegardePeriodesAndExercices generates and uploads
     * in step 5.
     */
    private List<ArchivesNF> archives = new ArrayList<>();

    /**
     * Execution du process d'archivage :
     * 1 - Verification de l'intégrité des dates (si on peut archiver, si oui : est-ce qu'on a une version d'archivage qui a changée depuis la derniere fois ?)
     * 2 - Clôture des périodes+exercices (en cours ET passé(s))
     * 3 - Création des archives PÉRIODES+EXERCICES
     * 4 - Purge des archives (les exercices et la dernière archive de chaque année sont conservés)
     * 5 - Les archives créées sont uploadées
     * 6 - On relance les archives qui ont eu une erreur lors de leur upload
     *
     * @param dateDuJour la date du jour
     */
    public void execute(Date dateDuJour) {
        // Must be set first, because checkDateIntegrity, cloturePeriodes and retrySendSauvegardes
        // all read the field.
        this.dateDuJour = dateDuJour;

        // Opens the top-level log block; the matching dec at the end of execute brings the depth
        // back to zero and flushes the whole run as one log entry.
        LogArchivage.log("execute " + CommonsCore.getRoverCashVersionWithoutBuildNumber().replaceAll("\\.", "-") + " - Version " + NFLastArchiveInfos.getVersion());
        LogArchivage.inc();

        //1
        checkDateIntegrity();

        //2
        if(NFLastArchiveInfos.getVersion()!=VERSION){
            // This runs after checkDateIntegrity, so a stored version lower than VERSION has
            // already caused the reset there. Any other mismatch, such as a higher stored version,
            // is simply overwritten here.
            LogArchivage.log("", "setVersion : " +VERSION);
            NFLastArchiveInfos.setVersion(VERSION);
        }
        // Fills lastPeriodesOfExercice and exercices, which step 3 reads.
        cloturePeriodes();

        //3
        archivePeriodesAndExercices();

        //4
        purgeArchives();

        //5
        sauvegardePeriodesAndExercices();

        //6
        retrySendSauvegardes();

        // Must balance the inc above; LogArchivage only flushes its buffer when the depth returns
        // to zero.
        LogArchivage.dec();
    }

    /**
     * Logique pour vérifier l'intégrité des dates.
     * Vérifie :
     *      1) Si la date du dernier passage du module d'archivage est plus récente que la date que nous avons aujourd'hui
     *      2) Si la version du module a changé depuis la derniere utilisation
     *  .. et après ces vérifications faites :
     *      3bis) Cloturer cette période ( à partir des données enregistrées du dernier archivage jusqu'à la date du dernier archivage)
     *      4bis) Envoi de la sauvegarde (si possible)
     */
    private void checkDateIntegrity() {
        LogArchivage.log("checkDateIntegrity");
        LogArchivage.inc();

        // Date the previous run stored through NFLastArchiveInfos.setDate in retrySendSauvegardes.
        Date archivesLastActionDate = NFLastArchiveInfos.getDate();

        // Defaults to the date-incoherence start event. The version branch below replaces it, and
        // the chosen event is traced again once the data has been wiped.
        NFEvenement evenement = NFEvenement.INCOHERENCE_DATE_NEW_START;
        String coherence = archivesLastActionDate + " - " + dateDuJour;

        //On vérifie la première condition : date aujourd'hui qui est inférieur à la derniere date
        if(dateDuJour.before(archivesLastActionDate)){
            //On tracer l'erreur
            JetNF.tracer(NFEvenement.INCOHERENCE_DATE, coherence);
        }else{
            // Reached only when today is not before the stored date. A stored version of 1 against
            // VERSION 2 gives the text "1 < 2" and the reset path; an equal or higher version
            // returns early with nothing changed.
            int version = NFLastArchiveInfos.getVersion();
            if(version< VERSION){
                //On change la version + on trace une erreur
                evenement = NFEvenement.CHANGEMENT_VERSION_NEW_START;
                coherence = version + " < " + VERSION;
                //On tracer l'erreur
                JetNF.tracer(NFEvenement.CHANGEMENT_VERSION, coherence);
            }else{
                //Pas d'incohérence et même pas de changement de version :)
                LogArchivage.dec();
                // The dec before this return keeps the log depth balanced on the early exit.
                return;
            }
        }

        DateUtils.getDateAtFirstHourOfDay(archivesLastActionDate);
        DateUtils.getDateAtLastSecondOfDay(archivesLastActionDate);

        LogArchivage.log("","Clôture du dernier jour : " + new DateUtils.MyDate(archivesLastActionDate));
        // Closes the last recorded day before the data is wiped, so its totals still get archived
        // and sent.
        GrandTotalJournalier journalier = Legislation.getInstance().cloturePeriode(archivesLastActionDate);
        // An empty or null day total produces no archive and nothing to send.
        if(journalier!=null && !journalier.isEmpty() ) {
            ArchiveInfoNF archiveInfoNF = Legislation.getInstance().archiveJournalier(journalier);
            ArchivesNF archivesNF = ArchiveNFManager.getInstance().insertRow(archiveInfoNF);
            boolean success = generateAndSendSauvegarde(archivesNF);
            if(!success){
                //Déplacement de l'archive de force
                LogArchivage.log("", "Erreur lors de la save de la période", Level.ERROR);
                // When generation or upload fails, the zip is moved into the backup folder, which
                // a later retrySendSauvegardes scans for files to resend.
                FileUtils.moveFileTo(new File(archiveInfoNF.getZipFileName()), ModelNF.NF_PATH_ARCHIVE_BACKUP);
            }
        }else{
            LogArchivage.log("", "La période est vide : Pas d'envoi de la sauvegarde");
        }

        //Cloture de date du terminal
        Date firstDateOfYear = DateUtils.getFirstDayOfYear(archivesLastActionDate);
        // The terminal-closure archive covers the first day of the stored date's year up to the
        // stored date itself.
        LogArchivage.log("", "Execute une clôture de terminal et envoi l'archive : " + new DateUtils.MyDate(firstDateOfYear) + " - " + new DateUtils.MyDate(archivesLastActionDate));
        // Unlike the daily archive, this one is built even when the day was empty.
        ArchiveInfoNF archiveCloturePeriode = Legislation.getInstance().archiveClotureTerminal(firstDateOfYear, archivesLastActionDate);
        ArchivesNF archivesNF = ArchiveNFManager.getInstance().insertRow(archiveCloturePeriode);
        // On failure, the path recorded on the inserted row is moved to the backup folder for the
        // same reason as the daily archive above.
        boolean success = generateAndSendSauvegarde(archivesNF);
        if(!success){
            //save le zip si le fichier existe bel et bien
            String fichier = archivesNF.getPath();
            LogArchivage.log("", "Erreur lors de la save de la cloture. Move file '"+fichier+"' to backup.", Level.ERROR);
            // The backup move has to happen before the wipe below, which removes the NF folders.
            FileUtils.moveFileTo(new File(fichier), ModelNF.NF_PATH_ARCHIVE_BACKUP);
        }

        //Tentative de renvoi
        retrySendSauvegardes(true);

        //Clear BDD + fichiers
        LogArchivage.log("", "Suppression des données..");

        // The retry just above runs with moveToBackupOnError true, so rows still failing are
        // pushed into the backup folder before the wipe. Each wipe step has its own try so that
        // one failure does not stop the next one.
        try {
            ModelNF.purgeAllTables();
        } catch (Exception e) {
            LogArchivage.log("", "Suppression des données 1. Erreur : " + e.getMessage(), e);
        }
        try {
            // The backup path is passed along with the legislation folder being removed.
            FileUtils.removeFolderAndContent(ModelNF.NF_LEGISLATION_FOLDER, new String[]{ModelNF.NF_PATH_ARCHIVE_BACKUP});
        } catch (Exception e) {
            LogArchivage.log("", "Suppression des données 2. Erreur : " + e.getMessage(), e);
        }
        try {
            FileUtils.removeFolderAndContent(ModelNF.NF_PATH);
        } catch (Exception e) {
            LogArchivage.log("", "Suppression des données 3. Erreur : " + e.getMessage(), e);
        }
        try {
            // Clears the stored archive infos last, after the files and tables are gone.
            NFLastArchiveInfos.clear();
        } catch (Exception e) {
            LogArchivage.log("", "Suppression des données 4. Erreur : " + e.getMessage(), e);
        }

        // The event traced next is either the date-incoherence start or the version-change start,
        // chosen above.
        LogArchivage.log("", "Données supprimées");

        //On tracer l'erreur
        JetNF.tracer(evenement, coherence);

        LogArchivage.dec();
    }

    /**
     * Cloture les périodes (elles seront stockées dans la propriété "lastPeriodesOfExercice"). Afin de pouvoir les traiter plus facilement par la suite.
     * Et vérifie si on peut créer un exercice (fin de mois et/ou fin de d'année)
     *
     * @return true si on peut générer des grands totaux
     */
    private boolean cloturePeriodes(){
        LogArchivage.log("cloturePeriodes");
        LogArchivage.inc();

        // Day closing starts from the previous run's stored date, so the last day already seen is
        // closed again.
        Date date = NFLastArchiveInfos.getDate();
        if(dateDuJour.before(date)){
            //La date d'aujourd'hui est plus vieille que nos dernieres archives. On peut pas traiter !!!
            LogArchivage.dec();
            return false;
        }
        // checkDate returns false once day, month and year all match dateDuJour, so the current
        // day is never closed here. With a stored date of 30 Dec and today 2 Jan, the loop closes
        // 30 Dec, 31 Dec and 1 Jan, then stops.
        while(checkDate(date,dateDuJour)) {
            int year = DateUtils.getYear(date);

            //Grand Totaux Journalier
            LogArchivage.log("", "Création GrandTotalJournalier : " + new DateUtils.MyDate(date));
            // Each closed day's total is kept only if non-empty; a later non-empty day of the same
            // year replaces the stored one.
            GrandTotalJournalier grandTotalJournalier = Legislation.getInstance().cloturePeriode(date);
            if (grandTotalJournalier != null) {
                if(!grandTotalJournalier.isEmpty()) {
                    lastPeriodesOfExercice.put(year, grandTotalJournalier);
                }
            }

            //Grand Totaux mensuel
            if (DateUtils.isLastDayOfMonth(date)) {
                // Only on the last day of a month. In the 30 Dec to 2 Jan example, that is 31 Dec,
                // which traces a monthly total for December.
                int month = DateUtils.getMonth(date);
                LogArchivage.log("", "Création GrandTotalMensuel > Month : " + month + " Year : " + year);

                // Times the monthly-total trace as a KPI metric; end closes the measurement.
                Log_Kpi kpi_gtm = new Log_Kpi(Log_Kpi.KpiMetrics.NF_TRACE_GRAND_TOTAL_MENSUEL);
                Legislation.getInstance().tracer(new GrandTotalMensuel(month, year));
                kpi_gtm.end();
            }

            //Exercice
            if (DateUtils.isLastDayOfYear(date)) {
                LogArchivage.log("", "Création GrandTotalExercice > Year : " + year);
                // A null exercise total is skipped, so it is not archived.
                GrandTotalExercice exercice = Legislation.getInstance().clotureExercice(year);
                if (exercice != null) {
                    exercices.add(exercice);
                }
            }

            // Moves one day forward; the loop condition then compares the new date with dateDuJour
            // again.
            date = DateUtils.addDayToDate(date, 1);
        }

        LogArchivage.dec();
        // true means the loop ran from a stored date that was not after today.
        return true;
    }

    /**
     * Archive des cloturations (périodiques et d'exercices)
     */
    private void archivePeriodesAndExercices(){
        LogArchivage.log("archivePeriodesAndExercices");
        LogArchivage.inc();

        // Only logs the counts when at least one period or exercise is waiting.
        if(lastPeriodesOfExercice.size() > 0 || exercices.size() > 0){
            LogArchivage.log("archivePeriodesAndExercices", "Périodes : "+lastPeriodesOfExercice.size() + " - Exercices : "+exercices.size());
        }

        // At most one period archive per year, because the map is keyed by year.
        for(GrandTotalJournalier grandTotalJournalier :  lastPeriodesOfExercice.values()){
            if(!grandTotalJournalier.isEmpty()) {
                LogArchivage.log("", "Création Archive Période : " + grandTotalJournalier.getArchiveName());
                ArchiveInfoNF archiveInfoNF = Legislation.getInstance().archiveJournalier(grandTotalJournalier);
                ArchivesNF archivesNF = ArchiveNFManager.getInstance().insertRow(archiveInfoNF);
                archives.add(archivesNF);
                // Records the new row id against the period's end year. archiveMustBeDeleted later
                // keeps every file whose path matches a recorded id, which keeps the last archive
                // of each year.
                NFLastArchiveInfos.addID(archivesNF.getId(), DateUtils.getYear(grandTotalJournalier.getDateFin()));
            }else{
                LogArchivage.log("", "La Période "+grandTotalJournalier.getArchiveName()+" est vide");
            }
        }

        for(GrandTotalExercice grandTotalExercice : exercices){
            LogArchivage.log("", "Création Archive Exercie : " + grandTotalExercice.getArchiveName());
            // Exercise archives are not recorded through addID. The purge keeps them because their
            // file names contain "exercice".
            ArchiveInfoNF archiveInfoNF = Legislation.getInstance().archiveExercice(grandTotalExercice);
            ArchivesNF archivesNF = ArchiveNFManager.getInstance().insertRow(archiveInfoNF);
            archives.add(archivesNF);
        }

        LogArchivage.dec();
    }

    /**
     * Gere la suppression des archives
     */
    private void purgeArchives(){
        LogArchivage.log("purgeArchives");
        LogArchivage.inc();

        // A missing folder or a path that is not a directory is only logged; nothing is deleted.
        File folder_archive = new File(ModelNF.NF_PATH_ARCHIVE);
        if (!folder_archive.exists()) {
            LogArchivage.log("", "Folder does not exists");
        } else if (!folder_archive.isDirectory()) {
            LogArchivage.log("", "Folder is not a directory");
        } else {
            // archiveMustBeDeleted decides file by file; directories always return false there, so
            // they stay.
            File[] archives = folder_archive.listFiles();
            if (archives != null && archives.length > 0) {
                for (File file : archives) {
                    if(archiveMustBeDeleted(file)) {
                        LogArchivage.log("", "Delete file : " + file.getAbsolutePath());
                        file.delete();
                    }
                }

                // The folder is listed again after deletion only to log which plain files remain.
                File[] restArchives = folder_archive.listFiles();
                if (restArchives != null && restArchives.length > 0) {
                    int nb = 0;
                    for (File f : restArchives) {
                        if (f != null && f.exists() && !f.isDirectory()) {
                            nb++;
                        }
                    }
                    if (nb > 0) {
                        LogArchivage.log("", "Archives restantes dans le dossier : ");
                        for (File f : restArchives) {
                            if (f != null && f.exists() && !f.isDirectory()) {
                                LogArchivage.log("> " + f.getAbsolutePath());
                            }
                        }
                    }
                }else{
                    LogArchivage.log("", "Plus aucune archive restante dans le dossier");
                }
            }
        }

        LogArchivage.dec();
    }

    /**
     * Sauvegarde les périodes et exercices (du jours)
     */
    private void sauvegardePeriodesAndExercices(){
        LogArchivage.log("sauvegardePeriodesAndExercices");
        LogArchivage.inc();

        // The boolean result of each send is not checked here; step 6 retries rows whose statut is
        // echec_transfert.
        if(archives.size()>0){
            LogArchivage.log("", "Archives : " + archives.size());
            for (ArchivesNF archivesNF : archives) {
                generateAndSendSauvegarde(archivesNF);
            }
        }

        LogArchivage.dec();
    }

    /**
     * Default used at the end of execute: failed resends stay where they are rather than being
     * moved to backup.
     */
    private void retrySendSauvegardes(){
        retrySendSauvegardes(false);
    }
    /**
     * Renvoi les sauvegardes qui n'ont pas réussi leur process et on aussi testé les sauvegardes qui sont restées dans le dossier backup
     */
    private void retrySendSauvegardes(boolean moveToBackupOnError){
        // Stores today as the last-run date before anything else. The next run's integrity check
        // and day closing start from this value.
        NFLastArchiveInfos.setDate(dateDuJour);
        LogArchivage.log("retrySendSauvegardes");
        LogArchivage.inc();

        /*
            ARCHIVES TABLE
         */
        List<HashMap<String, Object>> echecArchives = QueryExecutor.rawSelect("SELECT * FROM archives_nf WHERE statut = " + DatabaseUtils.sqlEscapeString(ArchivesTables.ArchiveStatut.echec_transfert.name()));
        // Each row in echec_transfert is resent when its file is still on disk, and deleted from
        // the table when it is not.
        if(echecArchives.size()>0){
            LogArchivage.log("", "Archives en echec_transfert : " + echecArchives.size());
            LogArchivage.inc();
            for(HashMap<String, Object> data : echecArchives){
                ArchivesNF archivesNF = new ArchivesNF(data);
                LogArchivage.log("", "Archive : " + archivesNF.getPath());
                LogArchivage.inc();

                // The row's fichier column gives the local path of the zip to resend.
                File archive = new File(GetterUtil.getString(data.get("fichier")));
                if(archive.exists()){
                    // fromBackup is false because the file is still in its original place.
                    boolean success = sendArchive(archivesNF, archive, false);
                    if(!success && moveToBackupOnError){
                        LogArchivage.log("", "Send archive error. Put '"+archive+"' to backup.", Level.ERROR);
                        FileUtils.moveFileTo(archive, ModelNF.NF_PATH_ARCHIVE_BACKUP);
                    }
                }else{
                    LogArchivage.log("", "Le fichier n'existe pas en local > Suppression dans la BDD");
                    // Drops the row so a file that no longer exists is not retried on every run.
                    QueryExecutor.rawQuery("DELETE FROM archives_nf WHERE id_archive_nf = "+archivesNF.getId());
                }

                LogArchivage.dec();
            }

            LogArchivage.dec();
        }

        /*
            BACKUP FOLDER
         */
        File folder_backups = new File(ModelNF.NF_PATH_ARCHIVE_BACKUP);
        // A missing backup folder skips this part silently.
        if (folder_backups.exists()) {
            if (!folder_backups.isDirectory()) {
                LogArchivage.log("", "Backup folder is not a directory");
            } else {
                File[] backups = folder_backups.listFiles();
                if (backups != null && backups.length > 0) {
                    LogArchivage.log("", "Archives dans le dossier /backup : " + backups.length);
                    LogArchivage.inc();
                    for (File backup : backups) {
                        if (backup!=null && backup.exists()) {
                            LogArchivage.log("", "Try to send backup : " + backup.getAbsolutePath());
                            LogArchivage.inc();

                            ArchivesNF archivesNF;

                            // Matches any row whose fichier contains the backup file's name.
                            // Ordering by id descending makes data.get(0) the most recently
                            // inserted match.
                            List<HashMap<String, Object>> data = QueryExecutor.rawSelect("SELECT * FROM archives_nf WHERE fichier LIKE "+DatabaseUtils.sqlEscapeString("%"+backup.getName()+"%")+" ORDER BY id_archive_nf DESC");
                            if(!data.isEmpty()){
                                HashMap<String, Object> map = data.get(0);
                                archivesNF = new ArchivesNF(map);
                            }else{
                                LogArchivage.log("", "No archive found with that name in the DB > Création");
                                HashMap<String, Object> map = new HashMap<>();
                                // With no matching row, a new one is built with id -1, status
                                // echec_transfert, today's date formatted for queries, and the
                                // backup path, then inserted.
                                map.put("id_archive_nf", -1);
                                map.put("statut", ArchivesTables.ArchiveStatut.echec_transfert);
                                map.put("date", LMBDateFormatters.getFormatterForRequest().format(dateDuJour));
                                map.put("fichier", backup.getAbsolutePath());
                                // The type comes from the file name: a name containing "periode"
                                // in any case gives periode, and anything else gives annual.
                                map.put("type", backup.getName().toLowerCase().contains("periode") ? ArchivesNF.ArchiveType.periode : ArchivesNF.ArchiveType.annual);

                                archivesNF = new ArchivesNF(map);
                                ArchiveNFManager.getInstance().insertRow(archivesNF);
                            }

                            // The result is not checked; the file stays in the folder unless the
                            // send removes it, so it is tried again on the next run.
                            sendArchive(archivesNF, backup, true);

                            LogArchivage.dec();
                        }
                    }
                    LogArchivage.dec();

                    // The folder is listed again after all sends; an empty folder is deleted.
                    if(folder_backups.listFiles().length == 0){
                        LogArchivage.log("", "Delete backup folder because empty");
                        folder_backups.delete();
                    }
                }else{
                    LogArchivage.log("", "Backup folder is empty");
                }
            }
        }

        LogArchivage.dec();
    }

    //region UTILS
    /**
     * générer et envoyer l'archive
     * @param archivesNF
     * @return Si le fichier a été transféré correctement on return true
     */
    private boolean generateAndSendSauvegarde(ArchivesNF archivesNF){
        LogArchivage.log("generateAndSendSauvegarde");
        LogArchivage.inc();

        LogArchivage.log("", "Archive : " + archivesNF.getPath());
        LogArchivage.inc();
        // Generation finishes before sending starts; result.archiveFile is null when generation
        // reported an error.
        AppArchiveManager.GenerateArchiveResult result = generateArchive(archivesNF);
        boolean success = false;
        // With no generated file the upload is skipped and success stays false.
        if (result.archiveFile != null) {
            success = sendArchive(archivesNF, result.archiveFile, false);
        }
        LogArchivage.log("", "Success : " + success);

        // Two decs match the two incs above, so the depth is back where it was before this call.
        LogArchivage.dec();
        LogArchivage.dec();

        return success;
    }

    /**
     * Collects log lines in one static buffer shared by every call. Each inc must be paired with a
     * dec on every path, because the buffer is only flushed, as a single info entry, when dec
     * brings the depth back to zero.
     */
    private static class LogArchivage{
        /**
         * Nesting level: it sets the indentation of each line and decides when the buffer is
         * flushed.
         */
        private static int deep = 0;
        /**
         * Lines gathered since the last flush, each ending with a newline.
         */
        private static String logs = "";

        public static void inc(){
            deep++;
        }
        /**
         * At zero, the whole run's text goes out in one Log_Dev entry and the buffer is reset for
         * the next block.
         */
        public static void dec(){
            deep--;
            // A dec without a matching inc would take the depth below zero, so this flush and
            // reset would not happen.
            if(deep==0){
                Log_Dev.nf.i(LegislationFR.class, "Archivage", logs);
                logs = "";
            }
        }

        public static void log(String prefixe) {
            log(prefixe, "", Level.DEBUG, null);
        }
        public static void log(String prefixe, String text) {
            log(prefixe, text, Level.INFO, null);
        }
        public static void log(String prefixe, String text, Exception e) {
            log(prefixe, text, Level.ERROR, e);
        }
        public static void log(String prefixe, String text, Level level) {
            log(prefixe, text, level, null);
        }
        public static void log(String prefixe, String text, Level level, Exception e){
            // Indents by four spaces per depth level. At depth 2 with an empty prefix and the text
            // "Success : true", the line is the marker, eight spaces, then "Success : true".
            String s = "LOG_ARCHIVAGE ";
            for(int i=0; i<deep; i++){
                s += "    ";
            }

            // WARN and ERROR lines are also sent at once to Log_Dev, with the exception when one
            // is given, in addition to the buffered copy.
            if(level == Level.WARN){
                Log_Dev.nf.w(LegislationFR.class, s+prefixe, text);
            }
            if(level == Level.ERROR) {
                if (e != null) {
                    Log_Dev.nf.e(LegislationFR.class, s + prefixe, text, e);
                }else{
                    Log_Dev.nf.e(LegislationFR.class, s + prefixe, text);
                }
            }
            // " : " is placed only between a non-blank prefix and a non-blank text. The prefix
            // "sendArchive" with the text "File : a.zip" gives "sendArchive : File : a.zip".
            if(StringUtils.isNotBlank(prefixe)) {
                s += prefixe;
                if (StringUtils.isNotBlank(text)) {
                    s += " : ";
                }
            }
            if(StringUtils.isNotBlank(text)) {
                s += text;
            }
            // Every line, whatever its level, is printed to standard error and appended to the
            // buffer.
            System.err.println(s);
            logs+=s+"\n";
        }
    }

    /**
     * Génération de l'archive
     * @param archiveNF
     */
    private AppArchiveManager.GenerateArchiveResult generateArchive(final ArchivesNF archiveNF){
        LogArchivage.log("generateArchive");
        LogArchivage.inc();
        LogArchivage.log("generateArchive", "Archive : " + archiveNF.getPath());
        // Holder that the callbacks fill in; the caller reads it only after LockableObject.start
        // returns.
        final AppArchiveManager.GenerateArchiveResult result = new AppArchiveManager.GenerateArchiveResult();
        // The callbacks below release the lock after filling the result, so the read that follows
        // depends on start waiting for that release.
        LockableObject.start(new LockableObject.ILocked() {
            private ArchiveGenerator.ProgressListener progressListener;
            @Override
            public void run(LockableObject lockTask) {
                ArchiveNFManager.getInstance().generateArchiveFile(archiveNF, new ArchiveGenerator.ArchiveGeneratorListener() {
                    @Override
                    public void onSuccess(File f) {
                        LogArchivage.log("", "onSuccess");
                        // The result is set before release, so the file is in place when the
                        // waiting code reads it.
                        result.archiveFile = f;
                        lockTask.release();
                    }

                    @Override
                    public void onArchiveError(UploadArchiveError archiveError) {
                        LogArchivage.log("", "onArchiveError : " + archiveError.getDisplayMessage(CommonsCore.getContext()));
                        result.error = archiveError;
                        lockTask.release();
                    }

                    @Override
                    public void onProgress(int progress) {
                        if (progressListener != null) {
                            progressListener.onProgress(progress);
                        }
                    }
                });
            }
        });
        // Generation succeeded only when a file was produced; an error leaves archiveFile null and
        // sets error.
        LogArchivage.log("", "Success : " + (result.archiveFile!=null));
        LogArchivage.dec();
        return result;
    }

    /**
     * Envoi de l'archive
     * @param archivesNF
     * @param archive
     * @param fromBackup si la tentative de renvoi d'un fichier qui est dans le dossier backup->error
     */
    private boolean sendArchive(final ArchivesNF archivesNF, final File archive, final boolean fromBackup) {
        LogArchivage.log("sendArchive");
        LogArchivage.inc();

        LogArchivage.log("sendArchive", "File : " + archive.getName());
        // The boolean passed to release in onSuccess or onFail becomes the return value of start,
        // which is cast here.
        boolean success = (boolean) LockableObject.start(new LockableObject.ILocked() {
            @Override
            public void run(LockableObject lockTask) {
                AppArchiveManager.ArchiveSendingListener listener = new AppArchiveManager.ArchiveSendingListener() {
                    @Override
                    public void onStart() {
                        LogArchivage.log("", "onStart");
                    }

                    @Override
                    public void onProgressUpload(long progress, long totalSize) {
                        LogArchivage.log("", "onProgressUpload : " + progress + " / " + totalSize);
                    }

                    @Override
                    public void onSuccess() {
                        LogArchivage.log("", "onSuccess");
                        // A successful upload releases the lock with true.
                        lockTask.release(true);
                    }

                    @Override
                    public void onFail(ArchivesTables archivesTables, String errorMessage) {
                        LogArchivage.log("", "onFail : " + errorMessage);
                        // A failed upload releases the lock with false; the error message is only
                        // logged.
                        lockTask.release(false);
                    }
                };
                ArchiveNFManager.getInstance().sendArchive(archivesNF, archive, listener);
            }
        });
        LogArchivage.log("", "Success : " + success);
        LogArchivage.dec();
        return success;
    }

    /**
     * Vérifie si on peut supprimer l'archive en fonction de la liste des archives (les exercices ne sont pas supprimés)
     * @param file archive a verifier
     * @return true si l'archive doit être supprimée
     */
    private boolean archiveMustBeDeleted(File file){
        // Null paths, missing files and directories fall through with false, so they are never
        // deleted.
        boolean delete = false;
        if(file!=null && file.exists() && !file.isDirectory()){
            LogArchivage.log("archiveMustBeDeleted", file.getName());
            LogArchivage.inc();
            // The name check ignores case; any file whose name contains "exercice" is kept.
            if(file.getName().toLowerCase().contains("exercice")){
                LogArchivage.log("", "L'archive est un exercice");
            }else{
                delete = true;
                // One query per recorded id: the file is kept when its absolute path equals the
                // fichier value stored for any of the years' last archive ids.
                for(Long id : NFLastArchiveInfos.getIDs()){
                    String absolutePath = QueryExecutor.rawSelectValue("SELECT fichier FROM archives_nf WHERE id_archive_nf = "+id);
                    // The comparison is exact string equality, so the stored fichier value must be
                    // the same absolute path.
                    if(file.getAbsolutePath().equals(absolutePath)){
                        LogArchivage.log("", "Dernière archive de l'année (id = "+id+")");
                        delete = false;
                    }
                }
            }
            LogArchivage.log("", "Result : "+delete);
            LogArchivage.dec();
        }
        return delete;
    }

    /**
     * Retourne vrai si date1 (lastUpdate) est plus vieux que date2 (dateDuJour) (mois, jours et annnées sont utilisés )
     * @param date1
     * @param date2
     * @return
     */
    private boolean checkDate(Date date1, Date date2){
        // Compares day, month and year separately and returns true when any field of date2 is
        // greater. For 31 Jan against 1 Feb the day test fails but the month test passes, giving
        // true; identical dates give false.
        return DateUtils.getDay(date2) > DateUtils.getDay(date1) || DateUtils.getMonth(date2) > DateUtils.getMonth(date1) || DateUtils.getYear(date2) > DateUtils.getYear(date1);
    }
    //endregion
}
