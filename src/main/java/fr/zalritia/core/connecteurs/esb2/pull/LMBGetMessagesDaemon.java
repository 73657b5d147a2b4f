/*
 * Pulls pending messages for a profile from the server, stores them in the local database, saves
 * the three last-message ids and updates the app sync mode. work first checks connectivity. When
 * online it records the current sync date; when offline it flags whether the configured day limit
 * since the last sync has been reached, then stops. When online it builds a MessagesListener and
 * runs LMBGetMessagesProcess with it. The listener then either stores the result and reports the
 * message count to the WorkCallback, or reports failure and forces blocking sync mode for the
 * active profile.
 */
package fr.zalritia.core.connecteurs.esb2.pull;

import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.datas.ConfigAPK;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.esb2.LMBDaemon;
import fr.zalritia.core.connecteurs.esb2.LMBMessage;
import fr.zalritia.core.connecteurs.esb2.process.LMBGetMessagesProcess;
import fr.zalritia.core.connecteurs.esb2.push.LMBPushMessagesDaemon;
import fr.zalritia.core.connecteurs.esb2.state.LMBSynchronisator;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.internet.utils.HttpUtils;
import fr.zalritia.core.json.APIJsonResponseParser;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class LMBGetMessagesDaemon extends LMBDaemon {

	private final String NAME = this.getClass().getSimpleName();


	@Override
	protected synchronized void work(RoverCashProfile profile, WorkCallback workCallback) {
		// When offline the fetch process is never started: the daemon reports zero messages worked
		// and only the day-limit check runs.
		if (!HttpUtils.isConnected()) {
			manageSynchroDate(false);
			workCallback.worked(0);
			return;
		} else {
			manageSynchroDate(true);
		}

		// Callbacks handed to the process; the profile and workCallback captured here are the ones
		// passed to this call of work.
		MessagesListener listenner = new MessagesListener() {
			@Override
			public void onError() {
				Log_Dev.edi.d(LMBPushMessagesDaemon.class, "work.onError", "Erreur à la réception des messages");
				workCallback.echec();

				/*
                 * En cas d'erreur lors de la récupération des messages du profil actif, on force le mode de synchro bloquant
                 */
				if (ProfileHolder.getInstance().getActiveProfile() != null && ProfileHolder.getInstance().getActiveProfile().isSameAs(profile)) {
					MappingManager.getInstance().setVariableValue(RoverCashVariableInstance.APP_SYNC_MODE, "app_sync_mode_synchronising_blocking");
				}
			}

			@Override
			public void withResult(APIJsonResponseParser responseParser) {
				// A null parser is treated as an empty result, so the active profile's sync mode
				// is set to synchronised and zero is reported.
				if (responseParser != null) {
					// getDatas() supplies the inserted rows, the count used for the sync state and
					// the count reported to the callback, so all three agree.
					insertNewMessages(responseParser.getDatas());
					manageNewLastIdMessage(responseParser);
					manageSyncState(profile, responseParser.getDatas().size());

					workCallback.worked(responseParser.getDatas().size());
				} else {
					manageSyncState(profile, 0);
					workCallback.worked(0);
				}
			}
		};

		LMBGetMessagesProcess process = new LMBGetMessagesProcess(profile, listenner);
		process.process();
	}

	/**
	 * Copies the three last-message ids from the response into their mapped variables, overwriting
	 * the previous values.
	 */
	private void manageNewLastIdMessage(APIJsonResponseParser responseParser) {
		MappingManager.getInstance().setVariableValue(RoverCashVariableInstance.LAST_ID_MESSAGE_1, responseParser.getLast_id_message_1());
		MappingManager.getInstance().setVariableValue(RoverCashVariableInstance.LAST_ID_MESSAGE_2, responseParser.getLast_id_message_2());
		MappingManager.getInstance().setVariableValue(RoverCashVariableInstance.LAST_ID_MESSAGE_3, responseParser.getLast_id_message_3());
	}

	/**
	 * Wraps each received JSON object in an LMBMessage and inserts the whole list in one call.
	 */
	private void insertNewMessages(List<JSONObject> messages) {
		List<LMBMessage> lmbMessages = new ArrayList<>();
		for (int i = 0; i < messages.size(); i++) {
			LMBMessage lmbMessage = new LMBMessage(messages.get(i), false);
			lmbMessages.add(lmbMessage);
		}

		// CONFLICT_IGNORE skips any row that conflicts with one already stored, so a message
		// received twice keeps its first stored copy instead of being replaced.
		QueryExecutor.insertList(new ArrayList(lmbMessages), SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Online, it stores the current date as Date.toString() text. Offline, it parses that stored
	 * text back and counts whole days elapsed. For example, with a limit of 3 and a last sync 3
	 * days 5 hours ago, toDays gives 3, and 3 >= 3 sets the reached flag. Math.abs makes a last
	 * date in the future count as well. This method only ever sets the flag to true.
	 */
	private void manageSynchroDate(boolean connected) {
		MappingManager mappingManager = MappingManager.getInstance();

		Date currentDate = Calendar.getInstance().getTime();

		if (connected) {
			mappingManager.setVariableValue(RoverCashVariableInstance.SYNCHRO_LAST_DATE, currentDate.toString());
		} else {
			int maxDifferenceDayWithLastSync = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.SYNCHRO_LIMITE_DAY).intValue();
			// A limit of zero or below turns the offline day check off entirely.
			if (maxDifferenceDayWithLastSync > 0) {
				String synchroLastDateCached = mappingManager.getVariableValue(RoverCashVariableInstance.SYNCHRO_LAST_DATE);
				Date synchroLastDate = LMBDateDisplay.StringToDate(synchroLastDateCached);
				// Nombre de jours écoulés depuis la dernière synchro
				long differenceBetweenDate = TimeUnit.MILLISECONDS.toDays(Math.abs(currentDate.getTime() - synchroLastDate.getTime()));

				if (differenceBetweenDate >= maxDifferenceDayWithLastSync) {
					mappingManager.setVariableValue(RoverCashVariableInstance.SYNCHRO_LIMITE_DAY_REACHED, true);
				}
			}
		}
	}

	/**
	 * Only acts when the profile is the active one. If any messages arrived, updateLastTimeSynchro
	 * stamps the time and switches to non-blocking synchronising mode. If none arrived, the mode
	 * becomes synchronised.
	 */
	private void manageSyncState(RoverCashProfile profile, int nbrMessages) {
		if (ProfileHolder.getInstance().getActiveProfile() != null && ProfileHolder.getInstance().getActiveProfile().isSameAs(profile)) {
			MappingManager mappingManager = MappingManager.getInstance();
			String currentSyncMode = mappingManager.getVariableValue(RoverCashVariableInstance.APP_SYNC_MODE);


			if (nbrMessages > 0) {
				LMBSynchronisator.getInstance().updateLastTimeSynchro();
			} else {
				mappingManager.setVariableValue(RoverCashVariableInstance.APP_SYNC_MODE, "app_sync_mode_synchronised");
			}
		}
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected ConfigAPK.DaemonConfig.DaemonKey getKey() {
		return ConfigAPK.DaemonConfig.DaemonKey.getMessages;
	}


	/**
	 * Result channel for LMBGetMessagesProcess: withResult for a response (null handled as empty),
	 * onError for a failed fetch.
	 */
	public interface MessagesListener {
		void withResult(APIJsonResponseParser responseParser);

		void onError();
	}

}
