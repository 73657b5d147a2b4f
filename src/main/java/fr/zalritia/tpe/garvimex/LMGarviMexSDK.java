/*
 * A single instance binds to the external SDK service and passes cards, read over NFC or from a
 * USB reader, to registered callbacks. init creates the instance once on the application context,
 * registering a receiver for USB tag broadcasts, then binds the service and waits until
 * onServiceConnected fills sdkService. Tags from NFC (through onTagFound), parseIntent or the
 * receiver end in registerTag, which asks the service for a handle, wraps it in a CashlessTag and
 * gives it to cashlessCallback. connected and sdkService together make up isConnected, and every
 * disconnection path clears both.
 */
package fr.zalritia.tpe.garvimex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;

import fr.zalritia.tpe.utils.logging.Log_Dev;

import io.garvimex.android.sdk.ISDKService;
import io.garvimex.android.sdk.ISDKService_Proxy;
import io.garvimex.android.sdk.UploadResultOrders;
import io.garvimex.android.sdk.exceptions.SDKException;
import io.garvimex.android.sdk.nfc.NfcCallback;
import io.garvimex.android.sdk.tag.CashlessTag;
import io.garvimex.android.sdk.util.UploadResultOrdersCallback;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Gestion de la connexion avec le SdK GarviMex et de la lecture NFC.
 */
public class LMGarviMexSDK {
	/**
	 * Set to true as soon as bindService accepts the request, before the service is actually
	 * connected.
	 */
	private final AtomicBoolean connected = new AtomicBoolean(false);
	/**
	 * The same value is passed to LMNfcHelper when enabling and when disabling NFC.
	 */
	private final Boolean allowReaderMode = false;
	/**
	 * Created by the first init call; getInstance returns null before that.
	 */
	private static LMGarviMexSDK instance;

	private final Context appContext;

	private NfcCallback.TagCallback tagCallback;
	private NfcCallback.CashlessTag cashlessCallback;
	// Written by the service connection on the main thread while connectSDKService waits for it.
	private volatile ISDKService_Proxy sdkService;

	private LMGarviMexSDK(Context context) {
		this.appContext = context;

		// The receiver is registered once per instance. From API 33 an export flag is required,
		// and RECEIVER_EXPORTED lets broadcasts from other apps reach it.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_USB_TAG_DISCOVERED);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.appContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			this.appContext.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Initialise le SDK
	 * @param context Context applicatif ou d'activité
	 */
	public static LMGarviMexSDK init(Context context) {
		// The context is used for construction only on the first call; later calls reuse the
		// instance but still need a non-null context for sendBroadcast.
		if (instance == null) {
			if (context == null) throw new IllegalArgumentException("Context must not be null");
			instance = new LMGarviMexSDK(context.getApplicationContext());
		}
		instance.connectSDKService();
		context.sendBroadcast(new Intent("io.garvimex.android.nftech.checkusb"));
		return instance;
	}

	public boolean isConnected() {
		return connected.get() && sdkService != null;
	}

	public static LMGarviMexSDK getInstance() {
		return instance;
	}
// --- Getters / setters -------------------------------------------------------------------------

	/**
	 * Défini le callback à utiliser lorsqu'un tag non géré par le SDK est lu
	 *
	 * @param callback Callback à appeler
	 */
	public <T extends NfcCallback.TagCallback> void setTagCallback(T callback) {
		tagCallback = callback;
	}

	/**
	 * Défini le callback à utiliser lorsqu'un tag géré par le SDK est lu
	 *
	 * @param callback Callback à appeler
	 */
	public <T extends NfcCallback.CashlessTag> void setCashlessCallback(T callback) {
		cashlessCallback = callback;
	}

// --- Lifecycle ---------------------------------------------------------------------------------

	/**
	 * Connexion au service SDK GarviMex
	 */
	private boolean connectSDKService() {
		System.err.println("LMGarviMexSDK :: connectSDKService");
		// Binds only when not already connected, so repeated init or enableNfc calls do not bind
		// twice.
		if (!connected.get() || sdkService == null) {
			Intent intent = new Intent("garvimex.intent.action.BIND_SDK").setPackage("io.garvimex.daemon");
			try {
				System.err.println("LMGarviMexSDK :: bindService");
				// sdkService is assigned later in onServiceConnected on the main thread, and the
				// loop spins on that volatile field until then. Callers must therefore not be on
				// the main thread, which is why GarviMexActivity runs init on a worker thread.
				if (appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
					connected.set(true);
					// Attente active de la connexion au service
					while (sdkService == null);
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				connected.set(false);
				sdkService = null;
			}
		}
		// Reached when already connected, or when the bind was refused or threw; it returns the
		// current flag.
		return connected.get();
	}

	/**
	 * Déconnecte le service SDK et désactive la lecture NFC
	 */
	public static void disconnectSDKService(Activity activity) {
		// Throws when there is no Activity or init never ran; GarviMexDevice.tryStopTransaction
		// catches this case.
		if (activity == null || instance == null) throw new IllegalArgumentException("Context must not be null");

		// Unbinds only if a bind was requested; NFC is disabled in every case.
		if (instance.connected.get()) {
			if (instance.appContext != null && instance.connection != null) {
				instance.appContext.unbindService(instance.connection);
			}
			instance.sdkService = null;
			instance.connected.set(false);
		}

		instance.disableNfc(activity);
	}

	/**
	 * Active la lecture NFC
	 */
	public final void enableNfc(Activity activity) throws SDKException {
		if (activity == null) throw new IllegalArgumentException("Activity must not be null");
		if (!connected.get() || sdkService == null) connectSDKService();
		// An Activity that implements the callback interfaces replaces the stored callbacks;
		// otherwise the ones set earlier stay.
		if (activity instanceof NfcCallback.TagCallback) setTagCallback((NfcCallback.TagCallback) activity);
		if (activity instanceof NfcCallback.CashlessTag) setCashlessCallback((NfcCallback.CashlessTag) activity);

		LMNfcHelper.enableNfc(activity, allowReaderMode, this::onTagFound);
	}

	/**
	 * Désactive la lecture NFC
	 */
	public final void disableNfc(Activity activity) throws SDKException {
		if (activity == null) throw new IllegalArgumentException("Activity must not be null");

		LMNfcHelper.disableNfc(activity, allowReaderMode);
	}

// --- Communication SDK -------------------------------------------------------------------------

	/**
	 * Parcourt l'intent reçu à la recherche d'un tag
	 *
	 * @param intent L'intent reçu
	 * @return {@code true} si un tag a été trouvé, sinon {@code false}
	 */
	public boolean parseIntent(Intent intent) throws SDKException {
		if (!connected.get() || sdkService == null) {
			return false;
		}
		// The version packs the major number in the high 16 bits and the minor number in the low
		// 16 bits, so 0x00010003 gives major 1 and minor 3. Any major other than 1 throws, and a
		// minor other than 3 is only logged.
		int implVersion = (int) sdkService.getSdkImplVersion();
		int minor = implVersion & 0xffff;
		int major = implVersion >> 16;
		if (major != 1) throw new SDKException(SDKException.ErrorCode.OUTDATED_MAJOR_SDK_API);
		if (minor > 3) {
			Log_Dev.i(LMGarviMexSDK.class, "Please update your Garvimex SDK version!");
		} else if (minor < 3) {
			Log_Dev.i(LMGarviMexSDK.class, "Please update your Daemon SDK version, some methods might not be implemented and throw an exception!");
		}

		// An NFC tag takes priority; otherwise the USB action registers with a null tag, leaving
		// the service to read the card from the intent.
		Tag tag = LMNfcHelper.getTag(intent);

		if (tag != null) {
			onTagFound(tag);
			return true;
		} else if (ACTION_USB_TAG_DISCOVERED.equalsIgnoreCase(intent.getAction())) {
			registerTag(null, intent);
			return true;
		}
		return false;
	}

	private void registerTag(Tag tag, Intent intent) throws SDKException {
		try {
			ParcelUuid hd;
			// The service returns a handle for the card, and CashlessTag uses it with the service
			// for balance, debit, credit and commit; with no cashless callback the card is
			// ignored.
			hd = sdkService.provideTag(tag, intent);
			CashlessTag cToken = new CashlessTag(sdkService, hd);
			if (cashlessCallback != null) {
				cashlessCallback.onCashlessTag(cToken);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// SDKException is rethrown to the caller, while any other exception is only printed.
			if (e instanceof SDKException) throw e;
		}
	}

	/**
	 * Appelé lors de la lecture d'un tag
	 *
	 * @param tag Le tag qui vient d'être lu
	 */
	public void onTagFound(Tag tag) throws SDKException {
		// tagCallback is checked first, and a true return means it has handled the tag; otherwise
		// the tag goes to the SDK as a cashless card.
		if (tagCallback == null || !tagCallback.onTagFound(tag)) registerTag(tag, null);
	}

	/**
	 * Force une synchronisation manuelle des transactions
	 */
	public void forceSynchronization(UploadResultOrdersCallback callback) throws SDKException {
		// The callback is called on the AsyncTask's background thread, not on the caller's thread.
		new waitForOrdersSync(sdkService).execute(callback);
	}

	private static class waitForOrdersSync extends AsyncTask<UploadResultOrdersCallback, Void, Void> {
		final ISDKService sdkService;

		public waitForOrdersSync(ISDKService sdkService) {
			this.sdkService = sdkService;
		}

		@Override
		protected Void doInBackground(UploadResultOrdersCallback... args) {
			sdkService.forceSynchronization();
			UploadResultOrders result;
			boolean hasFinished = false;

			// The task polls every 200 ms while the result is UPLOAD_STARTED and stops on any
			// other result; an interrupt only cuts one sleep short.
			do {
				result = sdkService.getForceSynchronizationResult();
				if (result == UploadResultOrders.UPLOAD_STARTED) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException ignored) {

					}
				} else {
					hasFinished = true;
				}

			} while (!hasFinished);
			// Only the first callback passed to execute is called.
			args[0].callback(result);

			return null;
		}
	}

	public static final String ACTION_USB_TAG_DISCOVERED = "io.garvimex.android.nfctech.tagdiscovered";

// --- Service connection ------------------------------------------------------------------------

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The proxy listener clears the state when the proxy reports that the service was
			// lost, in the same way as onServiceDisconnected.
			sdkService = new ISDKService_Proxy(service);
			sdkService.registerProxyListener(() -> {
				connected.set(false);
				sdkService = null;
			});
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			connected.set(false);
			sdkService = null;
		}
	};

// --- Broadcast receiver ------------------------------------------------------------------------

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		// Handle USB device detection
		@Override
		public void onReceive(Context context, Intent intent) {

			// Runs on the main thread, so a cashless callback started from here also runs there;
			// SDK errors are only printed.
			if (ACTION_USB_TAG_DISCOVERED.equals(intent.getAction())) {
				try {
					parseIntent(intent);
				} catch (SDKException e) {
					e.printStackTrace();
				}
			}
		}
	};

}
