/*
 * Runs the master side of the network. Paired pads are kept by uuid, loaded from shared
 * preferences at creation and saved again after each change. A ListenerThread accepts sockets,
 * each one read by its own ReaderThread, and every message goes to handle, which rejects unknown
 * senders except for Connect and returns the exchange's reply to the sender. Pairing goes through
 * refreshPadAvailable, which fills padsDispo, then enableConnexion, which opens the window;
 * onConnectRequest registers one pad and closes it again. Listener callbacks are posted to the
 * main thread.
 */
package fr.zalritia.core.clientServeur.services;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.clientServeur.devices.PadInfos;
import fr.zalritia.core.clientServeur.devices.TabletDevice;
import fr.zalritia.core.clientServeur.devices.TabletDeviceHolder;
import fr.zalritia.core.clientServeur.exchange.CSE_Actions;
import fr.zalritia.core.clientServeur.exchange.ClientServerExchange;
import fr.zalritia.core.clientServeur.exchange.SocketMsg;
import fr.zalritia.core.clientServeur.sockets.RCSocket;
import fr.zalritia.core.clientServeur.threads.ListenerThread;
import fr.zalritia.core.clientServeur.threads.ReaderThread;
import fr.zalritia.core.clientServeur.threads.SenderThread;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.LMBHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.tpe.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Côté caisse maître : écoute les caisses appairées, traite leurs messages et leur répond sur le
 * port qu'elles indiquent. Un message d'une caisse inconnue est refusé, sauf la demande
 * d'appairage pendant que l'appairage est ouvert.
 */
public class PadMasterService {

	public interface ConnectionListener {
		void onPending();

		void onSuccess(TabletDevice device);

		void onWrongId();

		void onFailed();
	}

	private static final String PREF_PADS = "client_serveur_pads";
	private static PadMasterService INSTANCE;

	/**
	 * Insertion order is kept, so getPads and the saved array list pads in pairing order; access
	 * is guarded by this.
	 */
	private final Map<String, TabletDevice> pads = new LinkedHashMap<>();
	/**
	 * Replaced as a whole after each refresh instead of being modified.
	 */
	private List<PadInfos> padsDispo = new ArrayList<>();
	private ListenerThread listenerThread;
	private ConnectionListener connectionListener;
	private TabletDevice.DeviceType expectedType;
	/**
	 * Volatile because reader threads read it while the UI sets it; it is checked again under the
	 * lock before registering.
	 */
	private volatile boolean accepting = false;

	public static synchronized PadMasterService getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new PadMasterService();
		}
		return INSTANCE;
	}

	private PadMasterService() {
		try {
			// A missing preference parses as an empty array; an unreadable entry stops loading
			// there, keeping the pads read before it.
			JSONArray array = new JSONArray(CommonsCore.getSharedPreferences().getString(PREF_PADS, "[]"));
			for (int i = 0; i < array.length(); i++) {
				TabletDevice device = TabletDevice.fromJSON(array.getJSONObject(i));
				pads.put(device.getUuid(), device);
			}
		} catch (Exception e) {
			Log_Dev.pad.w(PadMasterService.class, "init", e.getMessage(), e);
		}
	}

	private void savePads() {
		JSONArray array = new JSONArray();
		for (TabletDevice device : pads.values()) {
			array.put(device.toJSON());
		}
		CommonsCore.getSharedPreferences().edit().putString(PREF_PADS, array.toString()).apply();
	}

	public synchronized List<TabletDevice> getPads() {
		// A copy, so callers can iterate while pads change.
		return new ArrayList<>(pads.values());
	}

	public synchronized boolean isRegistered(String uuid) {
		return uuid != null && pads.containsKey(uuid);
	}

	/** Terminaux déclarés sur le back office et pas encore appairés. */
	public List<PadInfos> getPadsDispo() {
		return padsDispo;
	}

	public void refreshPadAvailable(final GetResponse<List<PadInfos>> response) {
		new LMBHttpRequestNew(ApiUtil.PrefixApi.WS, ApiUtil.APIs.PADS.toString(), new httpResponseListenerNew() {
			@Override
			public void onFailed(int code, String message) {
				response.onFailed(message);
			}

			@Override
			public void onSuccess(HttpResponseNew hrn) {
				List<PadInfos> dispo = new ArrayList<>();
				JSONArray data = hrn.getDataArray();
				for (int i = 0; data != null && i < data.length(); i++) {
					PadInfos infos = PadInfos.fromJSON(data.optJSONObject(i));
					// Uuids that are already registered are left out of the available list.
					if (!isRegistered(infos.uuid)) {
						dispo.add(infos);
					}
				}
				padsDispo = dispo;
				response.onResponse(dispo);
			}
		}).executeGet();
	}

	/** Ouvre l'appairage : la prochaine demande d'un terminal disponible est acceptée. */
	public void enableConnexion(Activity activity, ConnectionListener listener, TabletDevice.DeviceType type) {
		this.connectionListener = listener;
		this.expectedType = type;
		this.accepting = true;
		// Also starts listening, which does nothing if the listener is already running.
		startListening();
	}

	public void disableConnection() {
		accepting = false;
		connectionListener = null;
	}

	/** Demande d'appairage reçue d'un terminal ; rend true quand il est enregistré. */
	public boolean onConnectRequest(final TabletDevice device) {
		// Captured first, so callbacks reach the listener that was active when the request
		// arrived, even if disableConnection clears it meanwhile.
		final ConnectionListener listener = connectionListener;
		if (!accepting) {
			return false;
		}
		boolean known = false;
		for (PadInfos infos : padsDispo) {
			// The uuid must be among the pads from the last refresh; with an empty padsDispo,
			// every request gets onWrongId.
			known |= infos.uuid.equals(device.getUuid());
		}
		if (!known) {
			post(() -> {
				if (listener != null) listener.onWrongId();
			});
			return false;
		}
		// The type passed to enableConnexion overrides the one the pad reported; the pad is stored
		// as non-master, with the ip that handle wrote into its body.
		TabletDevice registered = new TabletDevice(device.getUuid(), device.getLib(),
				expectedType != null ? expectedType : device.getType(), false, device.getIp(), device.getPort());
		synchronized (this) {
			// Reader threads run concurrently; since accepting is cleared in this same block, only
			// the first of two requests registers.
			if (!accepting) {
				return false;
			}
			pads.put(registered.getUuid(), registered);
			savePads();
			accepting = false;
		}
		post(() -> {
			if (listener != null) listener.onSuccess(registered);
		});
		return true;
	}

	public synchronized void removePad(String uuid) {
		if (pads.remove(uuid) != null) {
			savePads();
		}
	}

	public synchronized void updatePad(String uuid, String lib) {
		TabletDevice device = pads.get(uuid);
		if (device != null) {
			device.setLib(lib);
			savePads();
		}
	}

	private void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/** Écoute sur le port de cette caisse. */
	public void startListening() {
		startListening(TabletDeviceHolder.getInstance().getPort());
	}

	public synchronized void startListening(int port) {
		// Only one listener runs; a call while it is running ignores the port argument even if it
		// differs.
		if (listenerThread != null && listenerThread.isRunning()) {
			return;
		}
		listenerThread = new ListenerThread(new ListenerThread.SocketListener() {
			@Override
			public void onSocketAccept(final RCSocket rcSocket) {
				// Captured per connection, so replies go back to the address the message came
				// from.
				final String remoteIp = ((RCSocket.IpSocket) rcSocket.getLink()).getRemoteIp();
				Utils.ThreadUtils.createAndStart(PadMasterService.class, "read", new ReaderThread(rcSocket, new ReaderThread.ReaderListener() {
					@Override
					public void onMessageRead(SocketMsg socketMsg) {
						handle(socketMsg, remoteIp);
					}

					@Override
					public void onError(ConnexionError connexionError, String s) {
						Log_Dev.pad.w(PadMasterService.class, "read", connexionError + " " + s);
					}
				}));
			}

			@Override
			public void onRunning() {
				Log_Dev.pad.i(PadMasterService.class, "startListening", "Ecoute des caisses");
			}

			@Override
			public void onError(ConnexionError connexionError, Exception e) {
				Log_Dev.pad.w(PadMasterService.class, "startListening", connexionError + " " + e);
			}
		}, port);
		Utils.ThreadUtils.createAndStart(PadMasterService.class, "listen", listenerThread);
	}

	public synchronized void stopListening() {
		if (listenerThread != null) {
			listenerThread.stopListening();
			listenerThread = null;
		}
	}

	/** Traite un message reçu et répond à l'émetteur sur son port de réponse. */
	void handle(SocketMsg msg, String remoteIp) {
		SocketMsg reply;
		// Connect is recognised by its class name, which is the message type.
		boolean connect = CSE_Actions.Connect.class.getName().equals(msg.getType());
		if (!connect && !isRegistered(msg.getUuidDevice())) {
			// Refusal reply with endPoint -1, which the sender reads as an unregistered pad.
			reply = SocketMsg.ko(msg.getType(), SocketMsg.UnregisteredMsg.CODE, SocketMsg.UnregisteredMsg.REF);
		} else {
			ClientServerExchange cse = ClientServerExchange.fromMessage(msg);
			if (cse == null) {
				reply = SocketMsg.ko(msg.getType(), "KO", "unknown_exchange");
			} else {
				try {
					if (connect) {
						// L'adresse du terminal est celle d'où vient sa demande.
						JSONObject body = new JSONObject(msg.getBody());
						// Overwrites whatever ip the pad put in its identity with the socket's
						// remote address.
						body.put("ip", remoteIp);
						msg = new SocketMsg(msg.getType(), msg.getEndPoint(), msg.getUuidDevice(), body.toString());
					}
					reply = cse.recepteurReply(msg);
				} catch (Exception e) {
					Log_Dev.pad.w(PadMasterService.class, "handle", e.getMessage(), e);
					// Any failure while processing still produces a generic KO reply, so the
					// sender gets an answer rather than a timeout.
					reply = SocketMsg.ko(msg.getType(), "KO", "error");
				}
			}
		}
		// run is called directly, so the reply is sent on this reader's thread, to the sender's ip
		// on the endPoint taken from its message.
		new SenderThread(remoteIp, msg.getEndPoint(), reply, null).run();
	}
}
