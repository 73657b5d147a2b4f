/*
 * Keeps the single RFID reader and its reading session in static state. getDevice loads the reader
 * from shared preferences on the first call only. start connects it on a background thread and
 * reports the result on the main thread. stop disconnects, clears the basket listener and runs the
 * registered stop actions when a session was active. Each tag goes through onTag, which drops
 * repeats within a session, looks up the article from the EAN derived from the EPC, and posts its
 * row to the basket listener on the main thread.
 */
package fr.zalritia.core.rfid;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.utils.EpcUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Le lecteur RFID de la caisse (un seul, gardé dans les préférences) : démarrage, arrêt, et ajout
 * au panier des articles dont l'étiquette est lue (une fois par étiquette tant que la lecture dure).
 */
public class RFID {

	private static final String PREF_DEVICE = "rfid_device";

	public interface OnConnection {
		void run(boolean connected);
	}

	/** Action lancée à l'arrêt de la lecture ; une seule par nom. */
	public abstract static class OnStop implements Runnable {
		/**
		 * This is the key in onStops, so a later action with the same name replaces the earlier
		 * one.
		 */
		private final String name;

		public OnStop(String name) {
			this.name = name;
		}
	}

	public interface IAddToPanier<T> {
		void onArticleScanned(T values, String epc);
	}

	private static RFIDDevice device;
	private static boolean loaded = false;
	/**
	 * Volatile because start writes it on its own thread while isActive and stop read it from
	 * other threads.
	 */
	private static volatile boolean active = false;
	private static final Map<String, OnStop> onStops = new LinkedHashMap<>();
	/**
	 * EPCs handled since the last start. Access is synchronized on the set, because start clears
	 * it on its worker thread while onTag adds to it.
	 */
	private static final Set<String> seen = new HashSet<>();
	private static volatile IAddToPanier<HashMap<String, Object>> addToPanier;

	public static void log(String message) {
		Log_Dev.general.d(RFID.class, "rfid", message);
	}

	public static synchronized RFIDDevice getDevice() {
		if (!loaded) {
			// loaded is set before parsing, so an absent or unreadable preference is not retried;
			// device then stays null until addDevice.
			loaded = true;
			try {
				String json = CommonsCore.getSharedPreferences().getString(PREF_DEVICE, null);
				device = json == null ? null : RFIDDevice.fromJSON(new JSONObject(json));
			} catch (Exception e) {
				device = null;
			}
		}
		return device;
	}

	public static boolean hasDevice(RFIDDevice other) {
		RFIDDevice current = getDevice();
		return current != null && current.isSame(other);
	}

	public static synchronized void addDevice(RFIDDevice newDevice) {
		// The current reader is stopped before it is replaced, and the new one is saved so a later
		// load from preferences finds it.
		stop();
		device = newDevice;
		loaded = true;
		CommonsCore.getSharedPreferences().edit().putString(PREF_DEVICE, newDevice.toJSON().toString()).apply();
	}

	public static boolean isActive() {
		return active;
	}

	public static void start(final OnConnection onConnection) {
		final RFIDDevice current = getDevice();
		final Handler main = new Handler(Looper.getMainLooper());
		if (current == null) {
			// The callback is posted to the main thread here too, so callers always receive it
			// there, even without a reader.
			main.post(() -> onConnection.run(false));
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (seen) {
					// Clearing the set lets every tag be handled again in the new session.
					seen.clear();
				}
				final boolean connected = current.connect(RFID::onTag);
				// active follows the connect result, so a failed connection leaves the session
				// inactive.
				active = connected;
				log("RFID :: start " + current.getName() + " : " + connected);
				main.post(() -> onConnection.run(connected));
			}
		}, "RFID.start").start();
	}

	public static void stop() {
		RFIDDevice current = device;
		if (current != null) {
			current.disconnect();
		}
		boolean wasActive = active;
		active = false;
		addToPanier = null;
		// Stop actions run only when a session was active, so a second stop in a row does not run
		// them again.
		if (wasActive) {
			// The loop iterates a copy, so an action may add or replace actions without disturbing
			// it.
			for (OnStop onStop : new java.util.ArrayList<>(onStops.values())) {
				onStop.run();
			}
		}
	}

	public static void addOnStop(OnStop onStop) {
		onStops.put(onStop.name, onStop);
	}

	/** Les articles lus sont passés au listener, chacun avec la valeur de sa ligne d'articles. */
	public static void addToPanier(IAddToPanier<HashMap<String, Object>> listener) {
		addToPanier = listener;
	}

	private static void onTag(final String epc) {
		synchronized (seen) {
			// add returns false for an EPC already seen. The EPC is recorded even when no listener
			// or article follows, so a tag is handled at most once per session.
			if (!seen.add(epc)) {
				return;
			}
		}
		// The field is read once into a local because stop may null it meanwhile.
		final IAddToPanier<HashMap<String, Object>> listener = addToPanier;
		if (listener == null) {
			return;
		}
		// The lookup runs on the calling thread; only the listener call is posted to the main
		// thread.
		final HashMap<String, Object> values = findArticle(EpcUtils.getEAN(epc));
		if (values == null) {
			log("RFID :: aucun article pour " + epc);
			return;
		}
		new Handler(Looper.getMainLooper()).post(() -> listener.onArticleScanned(values, epc));
	}

	private static HashMap<String, Object> findArticle(String ean) {
		SQLiteDatabase db = DatabaseMaster.getInstance().getDatabase();
		if (db == null || ean == null || ean.isEmpty()) {
			return null;
		}
		// The EAN may match any of the three barcode columns; only the first row is used.
		String sql = "SELECT * FROM " + LMBArticle.SQL_TABLE + " WHERE " + LMBArticle.CODE_BARRE1 + " = ? OR "
				+ LMBArticle.CODE_BARRE2 + " = ? OR " + LMBArticle.CODE_BARRE3 + " = ? LIMIT 1";
		try (Cursor cursor = db.rawQuery(sql, new String[]{ean, ean, ean})) {
			if (!cursor.moveToFirst()) {
				return null;
			}
			HashMap<String, Object> values = new HashMap<>();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				// Values follow the SQLite storage class: INTEGER as Long, FLOAT as Double, NULL
				// as null, anything else through getString.
				switch (cursor.getType(i)) {
					case Cursor.FIELD_TYPE_INTEGER:
						values.put(cursor.getColumnName(i), cursor.getLong(i));
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						values.put(cursor.getColumnName(i), cursor.getDouble(i));
						break;
					case Cursor.FIELD_TYPE_NULL:
						values.put(cursor.getColumnName(i), null);
						break;
					default:
						values.put(cursor.getColumnName(i), cursor.getString(i));
				}
			}
			return values;
		}
	}
}
