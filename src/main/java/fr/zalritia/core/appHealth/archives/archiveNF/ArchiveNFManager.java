/*
 * Manages NF legislation archives through the generic archive manager. One shared instance binds
 * it to the archives_nf table, builds ArchivesNF records in the archivage status, and hands out a
 * new generator and uploader on each request. manageAction is the entry point: GENERATE builds the
 * zip file and, once the generator reports success, sends that file; SEND sends an archive that is
 * already built; INSERT_ROW passes the action to the base insertRow. Checks run only while the
 * legislation is active, and the manager never proposes an action of its own, because
 * checkArchiveActionToDo always answers NOTHING.
 */
package fr.zalritia.core.appHealth.archives.archiveNF;

import fr.zalritia.core.appHealth.AppHealthState;
import fr.zalritia.core.appHealth.archives.AppArchiveManager;
import fr.zalritia.core.appHealth.archives.ArchiveGenerator;
import fr.zalritia.core.appHealth.archives.ArchiveUploader;
import fr.zalritia.core.appHealth.archives.ArchivesTables;
import fr.zalritia.core.appHealth.archives.UploadArchiveError;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.nf525.modele.fr.archive.ArchiveInfoNF;

import java.io.File;
import java.util.HashMap;

public class ArchiveNFManager extends AppArchiveManager<ArchivesNF, ArchiveNFGenerator, ArchiveUploader.ArchiveNFUploader> {

    private static final int ALERT_HEALTH = 45;
    private static final int MEDIUM_HEALTH = 30;
    private static ArchiveNFManager INSTANCE;

    /**
     * Creates the instance on the first call, and later calls return that same object; the private
     * constructor keeps other code from making a second one.
     */
    public static ArchiveNFManager getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new ArchiveNFManager();
        }
        return INSTANCE;
    }

    private ArchiveNFManager() {}

    @Override
    protected String getArchiveTableName() {
        return "archives_nf";
    }

    @Override
    protected String getArchiveKeyName() {
        return "id_archive_nf";
    }

    /**
     * Builds the record from the archive infos, stores it, and returns it with its database id
     * already set.
     */
    public ArchivesNF insertRow(ArchiveInfoNF infos){
        ArchivesNF ct = instanciateArchive(infos);
        insertRow(ct);
        return ct;
    }

    public void insertRow(ArchivesNF ct) {
        // The id returned by rawInsert is written back onto the record, so after this call ct
        // carries its row id.
        ct.setId(QueryExecutor.rawInsert(ct.getSqlTable(),  ct.getContentValues()));
    }

    protected ArchivesNF instanciateArchive(ArchiveInfoNF infos){
        ArchivesNF.ArchiveType type = infos.getType();
        String zipPath = infos.getZipFile().getPath();
        // New records always start in the archivage status, with the type and the zip file path
        // taken from the infos.
        return new ArchivesNF(ArchivesTables.ArchiveStatut.archivage, type, zipPath);
    }

    @Override
    protected ArchivesNF instanciateArchive(AppArchiveManager.SendingMode sendingMode, AppArchiveManager.ArchiveActionToDo aatd) {
        // sendingMode is not used. When the action or its extra info is missing, the type falls
        // back to periode, and when there is no action the path is null.
        ArchivesNF.ArchiveType type = aatd != null && aatd.getInfoSup() != null ? (ArchivesNF.ArchiveType) aatd.getInfoSup().getType() : ArchivesNF.ArchiveType.periode;
        String zipPath = aatd != null ? aatd.getZipPath() : null;
        return new ArchivesNF(ArchivesTables.ArchiveStatut.archivage, type, zipPath);
    }

    @Override
    public ArchivesNF instanciateArchiveFromMap(HashMap<String, Object> map) {
        return new ArchivesNF(map);
    }

    @Override
    protected ArchiveNFGenerator getArchiveGenerator() {
        return new ArchiveNFGenerator();
    }

    @Override
    protected ArchiveUploader.ArchiveNFUploader getArchiveUploader() {
        return new ArchiveUploader.ArchiveNFUploader();
    }

    @Override
    protected AppHealthState getAppHealthStateFor(int i) {
        // Both comparisons are strict: 46 and above gives ALERT, 31 to 45 gives MEDIUM, and 30 or
        // below, negatives included, gives OK.
        if(i > ALERT_HEALTH){
            return AppHealthState.ALERT;
        } else if (i > MEDIUM_HEALTH){
            return AppHealthState.MEDIUM;
        } else {
            return AppHealthState.OK;
        }
    }

    @Override
    public boolean needToBeCheck() {
        return Legislation.isActive() && !DebugHolder.AF.isMyTablette();
    }


    @Override
    protected void sendToLmb(ArchivesNF archive) {
    }

    @Override
    protected ArchiveActionToDo checkArchiveActionToDo() {
        return new ArchiveActionToDo(Action.NOTHING);
    }

    @Override
    public void manageAction(ArchiveActionToDo actionToDo) {
        Log_Dev.nf.i(getClass(), "manageAction", actionToDo.getAction().name());
        switch (actionToDo.getAction()){
            case GENERATE:
                // Only onSuccess moves the flow on, by sending the zip file that was just
                // produced; error and progress callbacks lead to no further step.
                generateArchiveFile((ArchivesNF) actionToDo.getArchive(), new ArchiveGenerator.ArchiveGeneratorListener() {
                    @Override
                    public void onSuccess(File zippedFile) {
                        sendArchive((ArchivesNF) actionToDo.getArchive(), zippedFile, null);
                    }

                    @Override
                    public void onArchiveError(UploadArchiveError uploadArchiveError) {

                    }

                    @Override
                    public void onProgress(int pourcent) {

                    }
                });
                break;
            case SEND:
                sendArchive((ArchivesNF) actionToDo.getArchive());
                break;
            case INSERT_ROW:
                insertRow(actionToDo);
                break;
            case NOTHING:
            default:
                break;
        }
    }
}
