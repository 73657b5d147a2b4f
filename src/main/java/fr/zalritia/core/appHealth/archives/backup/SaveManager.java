/*
 * Singleton manager that plugs Sauvegardes into the AppArchiveManager flow by supplying its table,
 * key, record factory, generator and uploader. checkArchiveActionToDo asks for a new row when no
 * backup is dated inside the recent window, and otherwise defers to the base class. manageAction
 * dispatches the chosen insert, generate or send step. Partial backups are generated as soon as
 * their row is inserted and sent as soon as the file exists, while other content types follow base
 * class handling. sendToLmb queues records to the connector only for LMB profiles, and successful
 * sends are traced as NF events when French legislation is active.
 */
package fr.zalritia.core.appHealth.archives.backup;

import fr.zalritia.core.ActionAccess;
import fr.zalritia.core.appHealth.AppHealthState;
import fr.zalritia.core.appHealth.archives.AppArchiveManager;
import fr.zalritia.core.appHealth.archives.ArchiveGenerator;
import fr.zalritia.core.appHealth.archives.ArchiveUploader;
import fr.zalritia.core.appHealth.archives.ArchivesTables;
import fr.zalritia.core.connecteurs.ConnecteurManager;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.HistoriqueAction;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.nf525.LegislationFR;
import fr.zalritia.core.nf525.modele.fr.jet.JetNF;
import fr.zalritia.core.nf525.modele.fr.jet.NFEvenement;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.utils.DateUtils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

public class SaveManager extends AppArchiveManager<Sauvegardes, SauvegardeGenerator, ArchiveUploader.SaveUploader> {

    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static SaveManager INSTANCE;

    /**
     * Health values above 10 give ALERT, 4 to 10 give MEDIUM, and 3 or less give OK. For example,
     * 3 gives OK and 11 gives ALERT.
     */
    private static final int ALERT_HEALTH = 10;
    private static final int MEDIUM_HEALTH = 3;

    public static SaveManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SaveManager();
        }
        return INSTANCE;
    }

    private SaveManager() {
        super();
    }

    @Override
    protected String getArchiveTableName() {
        return Sauvegardes.SQL_TABLE;
    }

    @Override
    protected String getArchiveKeyName() {
        return Sauvegardes.PRIMARY;
    }

    @Override
    protected Sauvegardes instanciateArchive(SendingMode mode, ArchiveActionToDo aatd) {
        // New records start in archivage status. AUTO mode gives an automatic save and any other
        // mode a manual one, with content type and destination taken from the configured defaults.
        return new Sauvegardes(ArchivesTables.ArchiveStatut.archivage,
                mode == SendingMode.AUTO ? Sauvegardes.SaveType.automatic : Sauvegardes.SaveType.manual,
                Sauvegardes.ContentType.getDefaut(), Sauvegardes.Destination.getDefaut());
    }

    @Override
    protected Sauvegardes instanciateArchiveFromMap(HashMap<String, Object> map) {
        return new Sauvegardes(map);
    }

    @Override
    protected SauvegardeGenerator getArchiveGenerator() {
        return new SauvegardeGenerator();
    }

    @Override
    protected ArchiveUploader.SaveUploader getArchiveUploader() {
        return new ArchiveUploader.SaveUploader();
    }

    @Override
    protected void sendToLmb(Sauvegardes archive) {
        // Only LMB profiles queue the record. Failed or failed-transfer records are logged as
        // warnings and others as info, but all are queued alike.
        if (ProfileHolder.isActiveProfileLMB()) {
            if (archive.getStatus().equals(ArchivesTables.ArchiveStatut.echec) || archive.getStatus().equals(ArchivesTables.ArchiveStatut.echec_transfert)) {
                Log_Dev.sauvegarde.w(Sauvegardes.class, "sendToLmb", archive.getInfosLog());
            } else {
                Log_Dev.sauvegarde.i(Sauvegardes.class, "sendToLmb", archive.getInfosLog());
            }
            ConnecteurManager.queueIn(archive, LMBEvent.Type.CREATE);
        }
    }

    @Override
    public AppArchiveManager.ArchiveActionToDo checkArchiveActionToDo() {
        if (needToBeCheck()) {
            // Threshold is the value getDateAtLastHourOfDay returns for now, moved back one day.
            // Any row dated at or after it counts as a recent backup.
            Date yesterday = DateUtils.addDayToDate(DateUtils.getDateAtLastHourOfDay(new Date()), -1);
            String req = "SELECT * FROM " + Sauvegardes.SQL_TABLE
                    + " WHERE DATETIME(date)"
                    + " >= DATETIME('" + LMBDateFormatters.getFormatterForRequest().format(yesterday) + "')"
                    + " LIMIT 1";
            HashMap<String, Object> map = QueryExecutor.rawSelectById(req);
            // A null map is taken as no recent backup, which asks for a new row without consulting
            // the base class.
            if (map == null) {
                Log_Dev.archive.i(SaveManager.class, "checkArchiveActionToDo", "La map est nulle: insersion d'une nouvelle ligne");
                return new AppArchiveManager.ArchiveActionToDo(Action.INSERT_ROW);
            } else {
                return super.checkArchiveActionToDo();
            }
        }
        return new ArchiveActionToDo(Action.NOTHING);
    }

    @Override
    public void manageAction(AppArchiveManager.ArchiveActionToDo action) {
        switch (action.getAction()) {
            case INSERT_ROW:
                insertRow(action);
                break;
            case GENERATE:
                // Generated without a listener, so onArchiveFileGenerated receives null when it
                // falls back to the base class.
                generateArchiveFile((Sauvegardes) action.getArchive(), null);
                break;
            case SEND:
                sendArchive((Sauvegardes) action.getArchive(), new AppArchiveManager.BasicArchiveSendingListener() {
                    @Override
                    public void onSuccess() {
                        // The NF backup event is traced only after a successful send and only when
                        // French legislation is active.
                        if (LegislationFR.isActive()) {
                            JetNF.tracer(NFEvenement.SAUVEGARDE);
                        }
                    }
                });
                break;
        }
    }

    @Override
    public Sauvegardes insertRow(AppArchiveManager.ArchiveActionToDo aatd) {
        // A partial save is generated right after its row is inserted, which in turn leads to an
        // immediate send.
        Sauvegardes sauvegardes = super.insertRow(aatd);
        if (sauvegardes.contentType == Sauvegardes.ContentType.partial) {
            generateArchiveFile(sauvegardes, null);
        }
        return sauvegardes;
    }

    @Override
    protected void onArchiveFileGenerated(final Sauvegardes save, File archiveGenerated, ArchiveGenerator.ArchiveGeneratorListener listener) {
        // History is traced for every generated file, before the branch on content type.
        new HistoriqueAction.SAVE_GENERATED().trace();
        if (save.contentType == Sauvegardes.ContentType.partial) {
            // A partial save is sent with the file just produced. Success traces SAVE_SENT with
            // its content type, then the NF event.
            sendArchive(save, archiveGenerated, new AppArchiveManager.BasicArchiveSendingListener() {
                @Override
                public void onSuccess() {
                    new HistoriqueAction.SAVE_SENT(save.contentType).trace();
                    if (LegislationFR.isActive()) {
                        JetNF.tracer(NFEvenement.SAUVEGARDE);
                    }
                }
            });
        } else {
            // Other content types keep the base class handling and the listener passed in.
            super.onArchiveFileGenerated(save, archiveGenerated, listener);
        }
    }

    @Override
    protected AppHealthState getAppHealthStateFor(int health) {
        if (health > ALERT_HEALTH) {
            return AppHealthState.ALERT;
        } else if (health > MEDIUM_HEALTH) {
            return AppHealthState.MEDIUM;
        } else {
            return AppHealthState.OK;
        }
    }

    @Override
    public boolean needToBeCheck() {
        // Checks run only when save management is allowed and DebugHolder.AF.isMyTablette() is
        // false.
        return ActionAccess.getInstance().manageSaveManager() && !DebugHolder.AF.isMyTablette();
    }

}
