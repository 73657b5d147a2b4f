/*
 * Builds and drives a backup settings screen: it inflates a tablet or phone layout, shows the
 * backup health icon and the date of the last successful archive, and lists backups fetched
 * through LMBDeportedSave followed by failed ones read from the local sauvegardes table. It also
 * offers terminal closing, reinstall, file restore, manual save, per-backup restore and delete
 * actions, and most of them end in a confirmation popup. The widget fields imgSaveState,
 * txtDateLastSave and txtSaveTxtMsg are bound by initBlockSave and then written by the refresh
 * methods. progressHUD is shared: loadContent and delete replace it, and getSave reuses whichever
 * one exists. The owner places getView() in its hierarchy and calls onDestroy to unregister the
 * listeners.
 */
package fr.zalritia.commons.activities;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.PopUpDeportedSave;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.ui.LMOnClickListener;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.ThreadPoolsManager;
import fr.zalritia.core.appHealth.AppHealthState;
import fr.zalritia.core.appHealth.archives.ArchivesTables;
import fr.zalritia.core.appHealth.archives.backup.Sauvegardes;
import fr.zalritia.core.appHealth.archives.backup.SaveManager;
import fr.zalritia.core.connecteurs.esb2.event.PendingESBEventManager;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.display.LMBNumberDisplay;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.process.restauration.LocalSave;
import fr.zalritia.core.process.restauration.SauvegardeRestoreProcess;
import fr.zalritia.core.process.restauration.SotiUtils;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.sending.AutoSave24h;
import fr.zalritia.core.sending.LMBDeportedSave;
import fr.zalritia.core.task.RCAsyncTask;
import fr.zalritia.core.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Plain holder class rather than an Android Fragment, so it has no lifecycle of its own;
 * everything is built in the constructor and torn down only through onDestroy.
 */
public class SauvegardesFragment {
    private final Activity activity;
    private final View layout;
    /**
     * Status widgets of the last-save block; they are reassigned on every initBlockSave call, so
     * the refresh methods write into whichever block was bound last.
     */
    private ImageView imgSaveState;
    private TextView txtDateLastSave;
    private TextView txtSaveTxtMsg;
    private ListView lstViewSaves;
    /**
     * Current loading overlay; getSave reuses it without creating one, so it relies on loadContent
     * having run first, which the constructor guarantees.
     */
    private LMBSVProgressHUD progressHUD;

    public SauvegardesFragment(Activity activity) {
        this.activity = activity;
        // Inflated with a null parent and attachToRoot false, so the caller must add the returned
        // view to a container itself.
        layout = activity.getLayoutInflater().inflate((CommonsCore.isTabMode() ? R.layout.sauvegarde_activity : R.layout.p_sauvegarde_activity), null, false);
        // Order matters: the status widgets must be bound before loadContent starts the background
        // listing whose callback writes into them.
        initLastSaveOk();
        initContent();
        loadContent();

        // Registers loadContent as the AutoSave24h listener so that AutoSave24h can trigger a list
        // reload; onDestroy clears it again.
        AutoSave24h.setListener(this::loadContent);
    }

    public View getView() {
        return layout;
    }

    private void initContent() {
        afficheBlockCloture();
        afficheBlockSauvegardeEnCours();
        lstViewSaves = layout.findViewById(R.id.imported_saves_list);
        View btnSave = layout.findViewById(R.id.btnSave);
        // findViewById returns null when the inflated layout has no such id, so the extra save
        // button is only wired when that layout provides it; it shares onClickSave with the block
        // button.
        if (btnSave != null) {
            btnSave.setOnClickListener(onClickSave);
        }
    }

    private void afficheBlockCloture() {
        // Returns early when the layout has no closing block, which also skips the reinstall and
        // restore setup.
        if (layout == null || layout.findViewById(R.id.block_config_cloture_caisse) == null) {
            return;
        }
        // The closing, reinstall and restore actions need both the CLOTURE license case and an
        // active LMB profile; otherwise only the closing and reinstall blocks are hidden and the
        // restore block is left as inflated.
        if (RoverCashLicense.getInstance().hasToHandle(RoverCashLicense.Cas.CLOTURE) && ProfileHolder.isActiveProfileLMB()) {
            layout.findViewById(R.id.block_cloture_txt_btn).setOnClickListener(onCloture);
            initBlocReinstall();
            initBlocRestore();
        } else {
            layout.findViewById(R.id.block_config_cloture_caisse).setVisibility(View.GONE);
            layout.findViewById(R.id.block_config_reinstall_caisse).setVisibility(View.GONE);
        }
    }

    private void initBlocReinstall() {
        // The reinstall block reuses the closing block's inner ids (title, message, button), so
        // each lookup must be scoped to blocReinstall rather than layout, or it would hit the
        // closing block's widgets.
        View blocReinstall = layout.findViewById(R.id.block_config_reinstall_caisse);
        ((TextView) blocReinstall.findViewById(R.id.block_cloture_txt_title)).setText(CommonsCore.getResourceString(activity, R.string.reinstallation_terminal));
        ((TextView) blocReinstall.findViewById(R.id.block_cloture_txt_msg)).setText(CommonsCore.getResourceString(activity, R.string.proceed_reinstallation_terminal));
        ((TextView) blocReinstall.findViewById(R.id.block_cloture_txt_btn)).setText(CommonsCore.getResourceString(activity, R.string.reinstall));
        blocReinstall.findViewById(R.id.block_cloture_txt_btn).setOnClickListener(onClickReinstall);
    }


    /**
     * Closing flow: refused while a sale document is open, then a confirmation whose bold line
     * explains the reinitialisation, and on yes a cloture event is queued and the app is closed
     * with the database erased.
     */
    private final View.OnClickListener onCloture = new LMOnClickListener(Log_User.Element.CONFIGURATION_MENU_CLICK_ENCLOSE) {
        @Override
        public void onClickDone(View v) {
            checkCurrentVente(new Runnable() {
                @Override
                public void run() {
                    String message = CommonsCore.getResourceString(activity, R.string.cloture_terminal_message);
                    YesNoPopupNice popup = new YesNoPopupNice(message, CommonsCore.getResourceString(activity, R.string.cloture_terminal_confirmation));
                    popup.setNoHtml();
                    popup.setYesButtonText(CommonsCore.getResourceString(activity, R.string.yes_confirmer));
                    popup.setBoldMessage("     - " + CommonsCore.getResourceString(activity, R.string.cloture_terminal_message_reinit));
                    popup.setGravityMessage(Gravity.START);
                    popup.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                        @Override
                        public void onPopupValidated(boolean ok) {
                            if (ok) {
                                // The event is saved through PendingESBEventManager before
                                // closeApp is called, so the queueing happens while the app is
                                // still running.
                                new PendingESBEventManager.cloture(-1L).save();
                                boolean dbErase = true;
                                CommonsCore.closeApp(activity, dbErase);
                            }
                        }
                    });
                    popup.show(activity);
                }
            });
        }
    };

    /**
     * Same gate and flow as closing, but it queues a reinstall event tagged with origin RC and
     * uses the popup's default button text and HTML handling.
     */
    private final View.OnClickListener onClickReinstall = new LMOnClickListener(Log_User.Element.CONFIGURATION_MENU_CLICK_REINSTAL) {
        @Override
        public void onClickDone(View v) {
            checkCurrentVente(new Runnable() {
                @Override
                public void run() {
                    YesNoPopupNice popup = new YesNoPopupNice(CommonsCore.getResourceString(activity, R.string.proceed_reinstallation_terminal),
                            CommonsCore.getResourceString(activity, R.string.reinstallation_terminal));
                    popup.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                        @Override
                        public void onPopupValidated(boolean ok) {
                            if (ok) {
                                new PendingESBEventManager.reinstall(Long.valueOf(-1L), PendingESBEventManager.reinstall.Origine.RC).save();
                                CommonsCore.closeApp(activity, true);
                            }
                        }
                    });
                    popup.show(activity);
                }
            });
        }
    };

    private void initBlocRestore() {
        // The block starts hidden; its labels and click handler are still set, so showing it later
        // needs no extra setup.
        View blocRestore = layout.findViewById(R.id.block_config_restaure_save);
        blocRestore.setVisibility(View.GONE);

        // déclaration de l'ui
        ((TextView) blocRestore.findViewById(R.id.block_cloture_txt_title)).setText(CommonsCore.getResourceString(activity, R.string.restauration_sauvegarde));
        ((TextView) blocRestore.findViewById(R.id.block_cloture_txt_msg)).setText(CommonsCore.getResourceString(activity, R.string.launch_restauration_sauvegarde));
        ((TextView) blocRestore.findViewById(R.id.block_cloture_txt_btn)).setText(CommonsCore.getResourceString(activity, R.string.save_restore));
        blocRestore.findViewById(R.id.block_cloture_txt_btn).setOnClickListener(onClickRestore);
    }

    /**
     * Plain View.OnClickListener, unlike the closing and reinstall handlers, so it logs no user
     * element and does not check for an open sale.
     */
    private final View.OnClickListener onClickRestore = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When a local restore file passes the check, the Soti return file is cleared and the
            // zip at RESTORE_FILE_PATH plus ".zip" is prepared; only after prepare reports success
            // is the restore run on the prepared folder.
            if (LocalSave.checkRestoreFile()) {
                // Effacement du fichier de retour de soti mobile
                SotiUtils.clearSotiRestoreFile();
                // Tout est ok, on lance la restauration
                SauvegardeRestoreProcess.prepare(activity, LocalSave.RESTORE_FILE_PATH + ".zip", new PendingESBEventManager.PendingEventListener() {
                    @Override
                    public void onDone() {
                        new SauvegardeRestoreProcess(activity, SauvegardeRestoreProcess.restoreFolder, restoreListener).restaure(true);
                    }

                    @Override
                    public void onFail(String message) {
                        restoreListener.onFail(message);
                    }
                });
            } else {
                // Sinon on propose de chercher le fichier de restauration
                MessagePopupNice messagePopupNice = new MessagePopupNice(CommonsCore.getResourceString(activity, R.string.select_file_restauration), CommonsCore.getResourceString(activity, R.string.restore_save));
                messagePopupNice.setOnValidateListener(new Runnable() {
                    @Override
                    public void run() {
                        LocalSave.startFindFile(activity);
                    }
                });
                messagePopupNice.show(activity);
            }
        }
    };

    /**
     * Shared by prepare and restore: success needs no action here, and any failure message from
     * either step is shown in a popup.
     */
    private final PendingESBEventManager.PendingEventListener restoreListener = new PendingESBEventManager.PendingEventListener() {
        @Override
        public void onDone() {
        }

        @Override
        public void onFail(String message) {
            MessagePopupNice.show(activity, message);
        }
    };

    /**
     * The callback runs synchronously only when DocHolder holds no document; otherwise the user is
     * asked to close the ticket and the callback is dropped, so the action has to be started
     * again.
     */
    private void checkCurrentVente(Runnable callback) {
        if (DocHolder.getInstance().isNull()) {
            callback.run();
        } else {
            MessagePopupNice popUp = new MessagePopupNice(CommonsCore.getResourceString(activity, R.string.please_close_ticket), CommonsCore.getResourceString(activity, R.string.vente_en_cours));
            popUp.show(activity);
        }
    }

    /**
     * Two-step manual save: the confirmation shows the current date and time, a yes queues a full,
     * manual save for the clients_rc destination, and a second popup offers a restart that closes
     * the app with database erase.
     */
    private final PerformedClickListener onClickSave = new PerformedClickListener(Log_User.Element.CONFIG_SAUVEGARDE_GENERER) {
        @Override
        public void performClick(View v) {
            Date date = new Date();
            String message = CommonsCore.getResourceString(activity, R.string.deported_saves_ask_save,
                    LMBDateDisplay.getDisplayableDate(date), LMBDateDisplay.getDisplayableTime(date));
            String title = activity.getString(R.string.deported_saves_save);
            YesNoPopupNice popup = new YesNoPopupNice(message, title);
            popup.setOnValidateListener(validate -> {
                if (!validate)
                    return;
                new PendingESBEventManager.save(Sauvegardes.ContentType.full, Sauvegardes.Destination.clients_rc, Sauvegardes.SaveType.manual).save();
                YesNoPopupNice popupRestart = new YesNoPopupNice(CommonsCore.getResourceString(activity, R.string.deported_saves_restart),
                        CommonsCore.getResourceString(activity, R.string.warning));
                // Declining the restart leaves the save event queued without closing the app.
                popupRestart.setOnValidateListener(restart -> {
                    if (restart) {
                        boolean dbErase = true;
                        CommonsCore.closeApp(activity, dbErase);
                    }
                });
                popupRestart.show(activity);
            });
            popup.show(activity);
        }
    };

    // ===============================================
    // =============| FONCTIONS ACTIVITE |============
    // ===============================================

    private void launchSave() {
        // Opens the deported-save popup with the closing-launch text as its message.
        PopUpDeportedSave.open(activity, CommonsCore.getResourceString(activity, R.string.deported_save_launch_cloture));
    }


    private void initLastSaveOk() {
        // Passing false restyles the block's button as a green perform-save button; delete calls
        // this again so the status block is rebuilt from SaveManager after a removal.
        View blockLastSave = layout.findViewById(R.id.block_config_sauvegardes);
        initBlockSave(blockLastSave, false, onClickSave);
    }

    private void afficheBlockSauvegardeEnCours() {
        Sauvegardes lastSave = SaveManager.getInstance().getLastArchive();
        // The in-progress block shows for any status of the last archive other than ok and
        // echec_transfert, including echec; with no archive at all it stays as inflated.
        if (lastSave == null || lastSave.getStatus() == ArchivesTables.ArchiveStatut.ok || lastSave.getStatus() == ArchivesTables.ArchiveStatut.echec_transfert) {
            return;
        }
        layout.findViewById(R.id.block_sauvegarde_en_cours).setVisibility(View.VISIBLE);
        ((TextView) layout.findViewById(R.id.txt_statut_sauvegarde_en_cours)).setText(lastSave.getStatus().getLibelle(activity));
    }

    private void loadContent() {
        // A new overlay is created on every call, replacing the previous reference, so an earlier
        // overlay is no longer reachable through progressHUD.
        progressHUD = new LMBSVProgressHUD(activity, activity.getResources().getString(R.string.loading));
        progressHUD.showTest(activity, activity.getResources().getString(R.string.loading));
        new RCAsyncTask("Page de sauvegarde") {
            @Override
            protected Object doInBackground(Object[] params) {
                // The listener field is read when the background task runs, so after onDestroy has
                // cleared it, listSaves receives null.
                LMBDeportedSave.listSaves(onListLoadedListener);
                return null;
            }
        }.executeOnExecutor(ThreadPoolsManager.SAFE_THREAD_POOL_EXECUTOR);
    }

    private LMBDeportedSave.ListSaveListener onListLoadedListener = new LMBDeportedSave.ListSaveListener() {
        @Override
        public void onEndListed(List<Sauvegardes.LMBSave> saves) {
            // Exceptions are caught and printed so that a failure while updating the UI stays
            // inside this callback instead of reaching LMBDeportedSave.
            try {

                if (saves.size() > 0) {
                    // saves.get(0) is taken as the newest backup and drives the health icon; with
                    // an empty list the state bound by initBlockSave stays in place.
                    refreshHealthState(SaveManager.getInstance().getHealthState(saves.get(0)));
                    refreshLastSave(saves.get(0));
                }
                progressHUD.dismiss();
                // Local failures are appended to the fetched list itself, so they appear after the
                // remote entries, each group in its own order.
                saves.addAll(loadSavesEchec());
                displaySaves(saves);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailed() {
            try {
                Log_Dev.general.w(SauvegardesFragment.class, "ListSaveListener#onFailed", "onFailed load saves");
                // When the remote listing fails, only the locally recorded failed saves are shown.
                displaySaves(loadSavesEchec());
                progressHUD.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void restore(final Sauvegardes.LMBSave save) {
        String title = activity.getResources().getString(R.string.deported_saves_restore_save);
        // The date goes into the message through Date.toString(), so it uses the JVM default
        // format, not the LMBDate formatters used elsewhere on this screen.
        String message = activity.getResources().getString(R.string.deported_saves_ask_restore_save, save.getDate().toString());
        YesNoPopupNice popup = YesNoPopupNice.open(activity, title, message);
        popup.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
            @Override
            public void onPopupValidated(boolean yes) {
                if (!yes)
                    return;
                // Download and restore start only after an explicit yes.
                getSave(save);
            }
        });
    }

    private void delete(Sauvegardes.LMBSave save) {
        String title = activity.getResources().getString(R.string.deported_saves_delete_save);
        String message = activity.getResources().getString(R.string.deported_saves_ask_delete_save, save.getDate().toString());
        YesNoPopupNice popup = YesNoPopupNice.open(activity, title, message);
        popup.setOnValidateListener(yes -> {
            if (!yes)
                return;
            // A fresh overlay titled with the delete text replaces the shared one.
            progressHUD = new LMBSVProgressHUD(activity, activity.getResources().getString(R.string.delete));
            progressHUD.showTest(activity, activity.getResources().getString(R.string.delete));

            // The local row is removed synchronously before the remote deletion is requested, so
            // it is gone even when the remote call reports an error.
            QueryExecutor.rawQuery("DELETE FROM sauvegardes WHERE id_sauvegarde = " + save.getId());
            LMBDeportedSave.deleteSave(save.getId(), new LMBDeportedSave.DeleteSaveListener() {
                @Override
                public void onSuccess() {
                    // Success and error are handled alike: the overlay closes, the list reloads
                    // and the status block is rebuilt, so the screen always reflects the current
                    // local and remote state.
                    progressHUD.dismiss();
                    loadContent();
                    initLastSaveOk();
                }

                @Override
                public void onError() {
                    progressHUD.dismiss();
                    loadContent();
                    initLastSaveOk();
                }
            });
        });
    }

    private void getSave(Sauvegardes.LMBSave save) {
        // Reuses the shared overlay; the message then moves from downloading to restoration once
        // the download ends, and to restoring once the data is back.
        progressHUD.showInView();
        progressHUD.setMessage(activity.getResources().getString(R.string.new_version_downloading));
        LMBDeportedSave.downloadSave(save, new LMBDeportedSave.RestoreSaveListener() {
            @Override
            public void onDownloadedEnded() {
                progressHUD.setMessage(activity.getResources().getString(R.string.deported_saves_restauration));
            }

            @Override
            public void onDatasRestored(boolean needRestart) {
                progressHUD.setMessage(activity.getResources().getString(R.string.deported_saves_restoring));
                // The overlay is dismissed and the app restarted only when the restore reports
                // that a restart is needed.
                if (needRestart) {
                    progressHUD.dismiss();
                    CommonsCore.restartApp(activity);
                }
            }

            @Override
            public void onFailed() {
                // On failure the overlay closes and a short toast reports the error.
                progressHUD.dismiss();
                Toast.makeText(activity, activity.getResources().getString(R.string.error_occured), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onDestroy() {
        // Unregisters the AutoSave24h reload and drops the list listener so later callbacks do not
        // reach this instance.
        AutoSave24h.setListener(null);
        onListLoadedListener = null;
    }

    // ===============================
    // =============| INIT UI |=======
    // ===============================

    public void initBlockSave(View blockSave, boolean titleSaveTerminal, final View.OnClickListener clickListener) {
        // Binds the shared status widgets, then fills them from SaveManager's overall health state
        // and its last successful archive; the button appears only when the current vendeur can
        // administer backups.
        imgSaveState = (ImageView) blockSave.findViewById(R.id.img_save);
        refreshHealthState(SaveManager.getInstance().getHealthState());
        txtDateLastSave = (TextView) blockSave.findViewById(R.id.block_save_txt_date);
        txtSaveTxtMsg = (TextView) blockSave.findViewById(R.id.block_save_txt_msg);
        refreshLastSave(SaveManager.getInstance().getLastArchiveOk());

        TextView btnSave = (TextView) blockSave.findViewById(R.id.block_save_txt_btn);

        // With titleSaveTerminal false, the button text, white text color and green rounded
        // background are set; with true the layout's own styling is kept.
        if (!titleSaveTerminal) {
            btnSave.setText(blockSave.getContext().getResources().getString(R.string.effectuer_sauvegarde));
            btnSave.setTextColor(Color.WHITE);
            btnSave.setBackground(RCCommons.getColoredDrawable(blockSave.getContext(), R.drawable.dr_contour_rounded_green));
        }
        if (VendeurHolder.getInstance().getCurrent().canAdminSauvegardes()) {
            btnSave.setVisibility(View.VISIBLE);
            btnSave.setOnClickListener(clickListener);
        } else {
            btnSave.setVisibility(View.GONE);
        }
    }

    private void refreshHealthState(AppHealthState healthState) {
        // A null state, or a value other than OK, MEDIUM and ALERT, leaves the current icon
        // unchanged.
        if (healthState != null) {
            switch (healthState) {
                case OK:
                    imgSaveState.setImageResource(R.drawable.security_ok_full);
                    break;
                case MEDIUM:
                    imgSaveState.setImageResource(R.drawable.security_transfert_full);
                    break;
                case ALERT:
                    imgSaveState.setImageResource(R.drawable.security_echec_full);
                    break;
                default:
                    break;

            }
        }
    }

    private void refreshLastSave(Sauvegardes lastSave) {
        if (lastSave != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastSave.getDate());
            int jour = calendar.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH is zero-based, so March gives 2, and the +1 passes 3 to
            // DateUtils.getStringMonth for the month name.
            int moisIndex = calendar.get(Calendar.MONTH) + 1;
            int annee = calendar.get(Calendar.YEAR);
            String heure = LMBDateFormatters.getTimeFormatter().format(lastSave.getDate());

            // phrase_date_1 receives the day, the month name, the year and the time formatted by
            // LMBDateFormatters, in that order.
            String dateLastSave = activity.getResources().getString(R.string.phrase_date_1, String.valueOf(jour), DateUtils.getStringMonth(activity, moisIndex), String.valueOf(annee), heure);
            txtDateLastSave.setText(dateLastSave);
            txtSaveTxtMsg.setVisibility(View.VISIBLE);
        } else {
            // With no archive, the explanatory message is hidden and the date field shows the
            // no-backup text instead.
            txtSaveTxtMsg.setVisibility(View.GONE);
            txtDateLastSave.setText(activity.getResources().getString(R.string.aucune_sauvegarde));
        }
    }

    private void refreshLastSave(Sauvegardes.LMBSave lastSave) {
    }

    private List<Sauvegardes.LMBSave> loadSavesEchec() {
        // Selects local rows whose status is echec or echec_transfert, newest first, using the
        // enum names as the stored values.
        String requete = "SELECT * FROM sauvegardes WHERE " +
                "statut = '" + ArchivesTables.ArchiveStatut.echec.name() + "' OR " +
                "statut = '" + ArchivesTables.ArchiveStatut.echec_transfert.name() + "' ORDER BY date DESC";
        List<HashMap<String, Object>> datas = QueryExecutor.rawSelect(requete);
        List<Sauvegardes.LMBSave> saves = new ArrayList<>();

        if (!datas.isEmpty()) {
            for (HashMap<String, Object> save : datas) {
                // Each row map is wrapped in a JSONObject so that LMBSave can parse it the same
                // way as a remote entry.
                saves.add(new Sauvegardes.LMBSave(new JSONObject(save)));
            }
        }
        // An empty result still returns an empty list, so callers can append it or display it
        // without a null check.
        return saves;
    }

    private void displaySaves(List<Sauvegardes.LMBSave> saves) {
        // An empty list hides the ListView; otherwise a new adapter is set on every call, with no
        // diffing.
        if (!saves.isEmpty()) {
            lstViewSaves.setVisibility(View.VISIBLE);
            lstViewSaves.setAdapter(new SavesAdapter(saves));
        } else {
            lstViewSaves.setVisibility(View.GONE);
        }
    }

    /**
     * Adapter over the list passed to it, not a copy, so later changes to that list appear on the
     * next redraw.
     */
    private class SavesAdapter extends BaseAdapter {

        private final List<Sauvegardes.LMBSave> items;

        private SavesAdapter(List<Sauvegardes.LMBSave> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Sauvegardes.LMBSave getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SaveHolder saveHolder;
            View view = convertView;
            // A recycled view without a tag is inflated again, so the cast below only ever sees a
            // SaveHolder.
            if (view == null || view.getTag() == null) {
                view = CommonsCore.isTabMode() ? activity.getLayoutInflater().inflate(R.layout.sauvegarde_item, parent, false) : activity.getLayoutInflater().inflate(R.layout.p_sauvegarde_item, parent, false);
                saveHolder = new SaveHolder(view);
                view.setTag(saveHolder);
            } else {
                saveHolder = (SaveHolder) view.getTag();
            }

            Sauvegardes.LMBSave item = getItem(position);
            saveHolder.txtDate.setText(LMBDateFormatters.getDateAndTimeFormatter(false).format(item.getDate()));
            // Success means the status equals the item's own ok status; a failure is then either
            // echec_transfert, with the transfer icon and text, or any other status, with the
            // failure icon and text.
            boolean sauvegardeOk = item.getStatus() == item.getOkStatut();
            int imgSaveOk = sauvegardeOk ? R.drawable.security_ok_full :
                    item.getStatus() == ArchivesTables.ArchiveStatut.echec_transfert ? R.drawable.security_transfert_full : R.drawable.security_echec_full;
            saveHolder.imgSave.setImageResource(imgSaveOk);
            int statutString = sauvegardeOk ? R.string.sauvegarde_success : (item.getStatus() == ArchivesTables.ArchiveStatut.echec_transfert ? R.string.sauvegarde_erreur_transfert : R.string.sauvegarde_echec);
            saveHolder.txtStatut.setText(activity.getResources().getString(statutString));
            if (sauvegardeOk) {
                long nbBytes = item.getPoids();
                String poids = nbBytes + " o";
                // The thresholds are strict: exactly 1048576 bytes gives 1024Ko, 5000000 bytes
                // gives 4Mo after integer division, 2147483648 bytes gives 2.0 passed to
                // displayQte plus "Go", and 1024 bytes or less stays as the raw count followed by
                // "o".
                if (nbBytes > 1073741824) {
                    float go = (float) nbBytes / (float) 1073741824;
                    poids = LMBNumberDisplay.displayQte(go, 1) + "Go";
                } else if (nbBytes > 1048576) {
                    poids = (nbBytes / 1048576) + "Mo";
                } else if (nbBytes > 1024) {
                    poids = (nbBytes / 1024) + "Ko";
                }
                saveHolder.txtSize.setText(activity.getResources().getString(R.string.sauvegarde_taille, poids));
                saveHolder.txtSize.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the size slot's space, so rows of failed saves
                // keep the same layout.
                saveHolder.txtSize.setVisibility(View.INVISIBLE);
            }
            saveHolder.txtVersion.setText(activity.getResources().getString(R.string.sauvegarde_version, item.getVersion()));
            if (item.isAuto()) {
                saveHolder.txtType.setText(activity.getResources().getString(R.string.sauvegarde_auto));
            } else if (item.isManuelle()) {
                saveHolder.txtType.setText(activity.getResources().getString(R.string.sauvegarde_manuelle));
            } else {
                // Types that are neither auto nor manual show the raw enum name.
                saveHolder.txtType.setText(item.getType().name());
            }
            RoverCashProfile profileActif = ProfileHolder.getInstance().getActiveProfile();
            boolean lmbActif = profileActif != null && profileActif.isLMBProfile();
            // Restore is offered only for successful saves while the active profile is not LMB; a
            // null profile counts as not LMB.
            saveHolder.btnRestore.setVisibility(sauvegardeOk && !lmbActif ? View.VISIBLE : View.GONE);
            if (saveHolder.btnRestore.getVisibility() == View.VISIBLE) {
                // The click handler is attached only when the button is visible; a recycled row
                // whose button is hidden keeps its earlier handler, but it cannot be clicked while
                // hidden.
                saveHolder.btnRestore.setOnClickListener(v -> SauvegardesFragment.this.restore(item));
            }
            // Delete is offered only for successful, non-automatic saves while the profile is not
            // LMB; its handler is set on every row, including hidden ones.
            saveHolder.btnDelete.setVisibility(!sauvegardeOk || item.isAuto() || lmbActif ? View.GONE : View.VISIBLE);
            saveHolder.btnDelete.setOnClickListener(v -> SauvegardesFragment.this.delete(item));
            return view;
        }

        /**
         * Caches the row's child views once per inflated row so getView skips repeated lookups on
         * recycled views.
         */
        private class SaveHolder {
            ImageView imgSave;
            TextView txtDate;
            TextView txtStatut;
            TextView txtSize;
            TextView txtType;
            TextView txtVersion;
            View btnRestore;
            View btnDelete;

            SaveHolder(View layout) {
                imgSave = layout.findViewById(R.id.save_item_img);
                txtDate = layout.findViewById(R.id.save_item_date);
                txtStatut = layout.findViewById(R.id.save_item_statut);
                txtSize = layout.findViewById(R.id.save_item_size);
                txtType = layout.findViewById(R.id.save_item_type);
                txtVersion = layout.findViewById(R.id.save_item_version);
                btnRestore = layout.findViewById(R.id.save_item_restore);
                btnDelete = layout.findViewById(R.id.save_item_delete);
            }
        }
    }
}
