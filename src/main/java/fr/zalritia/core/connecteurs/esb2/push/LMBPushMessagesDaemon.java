/*
 * Posts pending outgoing events to the back office. LMBLoadNewEventsProcess gives a batch of
 * messages and the ids of their rows; these are sent as one JSON body with the connector id. On
 * success those rows get a send date; on failure the callback is told and the rows are left
 * unchanged. The callback receives 0 when offline or when there is nothing to send.
 */
package fr.zalritia.core.connecteurs.esb2.push;

import android.content.ContentValues;
import android.util.Pair;

import fr.zalritia.core.config.variable.datas.ConfigAPK;
import fr.zalritia.core.connecteurs.esb2.LMBDaemon;
import fr.zalritia.core.connecteurs.esb2.process.LMBLoadNewEventsProcess;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.LMBHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.internet.utils.HttpUtils;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.profile.RoverCashProfile;

import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Envoie au back office les événements de la file d'émission (ventes, clôtures, clients...) pas
 * encore envoyés, par lots : {"id_connecteur", "messages": [{type_message, id_message, contenu}]}.
 * Un envoi accepté date les lignes envoyées, qui ne repartent plus.
 */
public class LMBPushMessagesDaemon extends LMBDaemon {

	private final String NAME = getClass().getSimpleName();

	@Override
	protected synchronized void work(RoverCashProfile profile, final WorkCallback workCallback) {
		// Offline, the run ends as no work without loading any event.
		if (!HttpUtils.isConnected()) {
			workCallback.worked(0);
			return;
		}
		// first holds the messages to post, second the ids of the event rows they came from.
		Pair<JSONArray, List<Long>> batch = new LMBLoadNewEventsProcess().process();
		final JSONArray messages = batch.first;
		final List<Long> ids = batch.second;
		// An empty batch sends no request.
		if (messages.length() == 0) {
			workCallback.worked(0);
			return;
		}
		JSONObject body = new JSONObject();
		try {
			// The connector id is sent as text, e.g. channel 12 becomes "12".
			body.put("id_connecteur", String.valueOf(profile.getIdCanal()));
			body.put("messages", messages);
		} catch (Exception e) {
			// A body that cannot be built counts as a failed run, with no row flagged.
			workCallback.echec();
			return;
		}
		new LMBHttpRequestNew(profile, ApiUtil.PrefixApi.WS, ApiUtil.APIs.PUSHMESSV2.toString(), new httpResponseListenerNew() {
			@Override
			public void onFailed(int code, String message) {
				Log_Dev.edi.w(LMBPushMessagesDaemon.class, "work.onFailed", "Echec d'envoi des messages code " + code + " : " + message);
				// Failed rows get no send date, so they stay pending.
				workCallback.echec();
			}

			@Override
			public void onSuccess(HttpResponseNew response) {
				// Only the ids loaded for this batch are flagged, so events queued during the
				// request are left for a later run.
				flagAsSent(ids);
				Log_Dev.edi.i(LMBPushMessagesDaemon.class, "work.onSuccess", ids.size() + " messages envoyés");
				workCallback.worked(ids.size());
			}
		}).responseInBackground(true).executePost(body.toString(), false);
	}

	private void flagAsSent(List<Long> ids) {
		ContentValues values = new ContentValues();
		// The send date is the current time, formatted as for requests.
		values.put(LMBEvent.DATE_SENT, LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime()));
		// The ids form an IN list, e.g. [3, 7] gives PRIMARY IN (3,7) on the event table.
		DatabaseMaster.getInstance().update(LMBEvent.SQL_TABLE, values, LMBEvent.PRIMARY + " IN (" + StringUtils.join(ids, ",") + ")");
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected ConfigAPK.DaemonConfig.DaemonKey getKey() {
		// Ties this daemon to the pushMessages entry of the daemon configuration.
		return ConfigAPK.DaemonConfig.DaemonKey.pushMessages;
	}
}
