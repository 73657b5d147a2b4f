/*
 * Works with the backup endpoint through RCHttpRequestNew and reports each outcome to a listener.
 * listSaves fetches this terminal's backups and sorts them newest first. deleteSave and
 * downloadSave address one backup by appending its id to the endpoint path. downloadSave writes
 * the response bytes to a zip in the save folder, then runs prepare and restaure, each started
 * only after the previous step succeeds; a failure at any step ends in onFailed.
 */
package fr.zalritia.core.sending;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appHealth.archives.backup.Sauvegardes;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.esb2.event.PendingESBEventManager;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.RCHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.process.restauration.SauvegardeRestoreProcess;
import fr.zalritia.core.storage.AppFileStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/**
 * Sauvegardes déposées sur le serveur de comptes : liste, suppression, et téléchargement suivi de
 * la restauration.
 */
public class LMBDeportedSave {

	public interface ListSaveListener {
		void onEndListed(List<Sauvegardes.LMBSave> saves);

		void onFailed();
	}

	public interface DeleteSaveListener {
		void onSuccess();

		void onError();
	}

	public interface RestoreSaveListener {
		void onDownloadedEnded();

		void onDatasRestored(boolean needRestart);

		void onFailed();
	}

	/** Sauvegardes du terminal, de la plus récente à la plus ancienne. */
	public static void listSaves(final ListSaveListener listener) {
		RCHttpRequestNew request = new RCHttpRequestNew(ApiUtil.APIs.SAVES_CENTRE_LICENCE.toString(), new httpResponseListenerNew() {
			@Override
			public void onFailed(int code, String message) {
				Log_Dev.sauvegarde.w(LMBDeportedSave.class, "listSaves", code + " " + message);
				listener.onFailed();
			}

			@Override
			public void onSuccess(HttpResponseNew response) {
				List<Sauvegardes.LMBSave> saves = new ArrayList<>();
				JSONArray data = response.getDataArray();
				// A null data array gives an empty list, and entries that are not JSON objects are
				// skipped.
				for (int i = 0; data != null && i < data.length(); i++) {
					if (data.optJSONObject(i) != null) {
						saves.add(new Sauvegardes.LMBSave(data.optJSONObject(i)));
					}
				}
				// The comparison is reversed so the latest date comes first; a pair where either
				// date is null compares as equal.
				Collections.sort(saves, (a, b) -> b.getDate() == null || a.getDate() == null ? 0 : b.getDate().compareTo(a.getDate()));
				listener.onEndListed(saves);
			}
		});
		// The terminal id is sent as a request parameter.
		request.addParams("id_terminal", String.valueOf(RoverCashVariableInstance.ID_TERMINAL.get()));
		request.responseInBackground();
		request.executeGet();
	}

	public static void deleteSave(long id, final DeleteSaveListener listener) {
		new RCHttpRequestNew(ApiUtil.APIs.SAVES_CENTRE_LICENCE + "/" + id, new httpResponseListenerNew() {
			@Override
			public void onFailed(int code, String message) {
				// The failure code and message are not passed to the listener.
				listener.onError();
			}

			@Override
			public void onSuccess(HttpResponseNew response) {
				listener.onSuccess();
			}
		}).executeDelete();
	}

	/** Télécharge le zip de la sauvegarde puis la restaure. */
	public static void downloadSave(final Sauvegardes.LMBSave save, final RestoreSaveListener listener) {
		new RCHttpRequestNew(ApiUtil.APIs.SAVES_CENTRE_LICENCE + "/" + save.getId(), new httpResponseListenerNew() {
			@Override
			public void onFailed(int code, String message) {
				Log_Dev.sauvegarde.w(LMBDeportedSave.class, "downloadSave", code + " " + message);
				listener.onFailed();
			}

			@Override
			public void onSuccess(HttpResponseNew response) {
				// The name comes from the backup id, so downloading the same backup again
				// overwrites the earlier zip.
				File zip = new File(AppFileStorage.getSaveFolderPath(), "deported_" + save.getId() + ".zip");
				try (FileOutputStream out = new FileOutputStream(zip)) {
					// A null body is written as an empty file instead of failing here.
					out.write(response.bytes == null ? new byte[0] : response.bytes);
				} catch (Exception e) {
					// A write failure ends the flow before onDownloadedEnded is called.
					listener.onFailed();
					return;
				}
				listener.onDownloadedEnded();
				// prepare is given the zip path, and restaure works from restoreFolder; restaure
				// is started only from prepare's onDone.
				SauvegardeRestoreProcess.prepare(CommonsCore.getContext(), zip.getPath(), new PendingESBEventManager.PendingEventListener() {
					@Override
					public void onDone() {
						SauvegardeRestoreProcess.restaure(CommonsCore.getContext(), SauvegardeRestoreProcess.restoreFolder, new PendingESBEventManager.PendingEventListener() {
							@Override
							public void onDone() {
								// A finished restore always reports that a restart is needed.
								listener.onDatasRestored(true);
							}

							@Override
							public void onFail(String workingTask) {
								listener.onFailed();
							}
						});
					}

					@Override
					public void onFail(String workingTask) {
						listener.onFailed();
					}
				});
			}
		}).executeGet();
	}
}
