/*
 * Static helpers for an Android app: formatting a phone number, logging RAM and memory use against
 * fixed thresholds, detecting the main thread or a tun0 interface, and turning the current stack
 * into text. Nested types add reusable mechanics. Committer runs a batch of Committable steps in
 * order and rolls back the steps already started when one fails, judging that rollback by a
 * Descriptable snapshot. Stacker executes queued values one at a time on a single drain, and
 * CachedValue and CachedValueExterne keep a loaded value for a set duration. Diagnostic subclasses
 * collect report lines, often through dumpTable, dumpFolder and the JSON pretty-printers, and
 * Diagnostic.Type sends them from a background thread.
 */
package fr.zalritia.core.utils;

import android.app.ActivityManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.view.View;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CrashlyticsUtils;
import fr.zalritia.core.appHealth.archives.archiveNF.NFLastArchiveInfos;
import fr.zalritia.core.bluetooth.BluetoothUtils;
import fr.zalritia.core.config.variable.datas.UniversalSearchEncaissementFunction;
import fr.zalritia.core.config.variable.datas.UniversalSearchFunction;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.display.LMBNumberDisplay;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.nf525.ModelNF;
import fr.zalritia.core.storage.AppFileStorage;
import fr.zalritia.tpe.utils.Utils.JSONUtils;
import fr.zalritia.tpe.utils.Utils.ThreadUtils;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {
	/**
	 * Splits the input into pairs separated by single spaces, leaving any odd last digit alone:
	 * "0612345678" gives "06 12 34 56 78" and "12345" gives "12 34 5". The loop stops when i
	 * reaches the length, and the final substring takes whatever remains, so strings of two
	 * characters or fewer come back unchanged.
	 */
	public static String formatPhoneNum(String num) {
		StringBuilder sb = new StringBuilder();
		int i;
		for (i = 2; i < num.length(); i += 2) {
			sb.append(num.substring(i - 2, i)).append(" ");
		}
		sb.append(num.substring(i - 2));
		return sb.toString();
	}

	/**
	 * Reads system-wide memory figures from ActivityManager and returns a readable "used / total"
	 * line with the low-memory flag, or null when anything in the lookup throws.
	 */
	public static String getLogRamUsed(Context context) {
		try {
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		    activityManager.getMemoryInfo(mi);
		    // Holds used bytes: the total minus what the system reports as available.
		    long availableMegs = mi.totalMem - mi.availMem;
			long total = mi.totalMem;
			boolean lowMem = mi.lowMemory;


			return "RAM utilisé : " + InfosDeviceUtils.bytesToHuman(availableMegs) + " / " + InfosDeviceUtils.bytesToHuman(total) + " - LowMemory : "+lowMem;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Logs used RAM at debug level and adds a warning once usage passes 75 percent; exceptions
	 * from the InfosDeviceUtils lookups are swallowed, so logging never interrupts the caller.
	 */
	public static void logRamUsed(Context context, Log_Dev log) {
		try {
			long ramPercent = InfosDeviceUtils.getPercentUsedRam(context);
			long ram = InfosDeviceUtils.getUsedRam(context);
			long total = InfosDeviceUtils.getTotalRAM(context);
			log.d(context.getClass(), "logRamUsed", "RAM utilisé : " + InfosDeviceUtils.bytesToHuman(ram) + " / " + InfosDeviceUtils.bytesToHuman(total));

			// Strictly greater, so exactly 75 percent logs only the debug line.
			if (ramPercent > 75) {
				log.w(context.getClass(), "LogRamUsed", "Attention, la RAM disponible est faible : " + ramPercent + "% de la RAM utilisé : " + InfosDeviceUtils.bytesToHuman(ram) + " / " + InfosDeviceUtils.bytesToHuman(total));
			}
		} catch (Exception e) {

		}
	}

	public static void logRamUsed(Context context) {
		logRamUsed(context, Log_Dev.general);
	}

	/**
	 * Same pattern as logRamUsed but for the figures from busyMemory and totalMemory, warning when
	 * the used share exceeds 0.75; for example, 800 of 1000 gives 0.8 and warns.
	 */
	public static void logMemoryUsed(Context context, Log_Dev log) {
		try {
			long memory = InfosDeviceUtils.busyMemory();
			long total = InfosDeviceUtils.totalMemory();
			log.d(context.getClass(), "logMemoryUsed", "Mémoire utilisé : " + InfosDeviceUtils.bytesToHuman(memory) + " / " + InfosDeviceUtils.bytesToHuman(total));

			// Cast to double so the ratio is not truncated to 0 by long division.
			if (((double)memory / total) > 0.75) {
				log.w(context.getClass(), "logMemoryUsed", "Attention, la mémoire disponible est faible : " + InfosDeviceUtils.bytesToHuman(memory) + " / " + InfosDeviceUtils.bytesToHuman(total));
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Calls the callback only when more than 90 percent of memory is busy, for example 950 of
	 * 1000; unlike the logging methods, failures here are logged as errors.
	 */
	public static void warnLowMemory(Utils.IWarnMemory iWarnMemory) {
		try {
			long memory = InfosDeviceUtils.busyMemory();
			long total = InfosDeviceUtils.totalMemory();
			// The float literal 0.9f is widened to double for the comparison.
			if (((double)memory / total) > 0.9f) {
				iWarnMemory.showWarning(memory, total);
			}
		} catch (Exception e) {
			Log_Dev.general.e(Utils.class, "warnLowMemory", e);
		}
	}

	public static void logMemoryUsed(Context context) {
		logMemoryUsed(context, Log_Dev.general);
	}

	public static void crash(String message) {
		throw new RuntimeException(message);
	}

	/**
	 * True only on the thread whose Looper is the main one; a thread with no Looper gets null from
	 * myLooper and so counts as not main.
	 */
	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * Returns the object's text form; a null argument makes toString throw, and that exception is
	 * caught so "" is returned.
	 */
	public static Serializable getSerializable(Object object) {
		try {
			return object.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Gathers the names of interfaces that are up and returns true only when one of them is named
	 * "tun0". If enumeration fails partway, the error is printed and the names gathered so far are
	 * still checked.
	 */
	public static boolean isUsingVPN() {
		List<String> interfaceList = new ArrayList<String>();
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (intf.isUp()) {
					interfaceList.add(intf.getName());
				}
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		return interfaceList.contains("tun0");
	}

	public static String getLogStack() {
		return getLogStack(false);
	}

	/**
	 * Builds one line per stack frame as "class.method - ligne N". By default it keeps only frames
	 * whose class name starts with the package prefix tested below and skips frames from this
	 * Utils class and its nested classes. findAll keeps every frame, including the getStackTrace
	 * call itself.
	 */
	public static String getLogStack(boolean findAll) {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		String text = "";
		for (StackTraceElement e : stack) {
			String className = e.getClassName();
			if(findAll || (className.startsWith("fr.zalritia") && !className.startsWith("fr.zalritia.core.utils.Utils")))
				text += e.getClassName() + "." + e.getMethodName() + " - ligne " + e.getLineNumber() + "\n";
		}
		return text;
	}

	/**
	 * Supplies a text snapshot of state; Committer compares it before the run and after a rollback
	 * to judge whether the rollback restored everything.
	 */
	public static interface Descriptable {
		public String getDescriptor();
	}

	/**
	 * A step for Committer: process returns false to signal failure, and rollback must undo what
	 * process did.
	 */
	public static interface Committable {
		public boolean process();
		public void rollback();
	}

	/**
	 * Runs its committables in insertion order as one batch. A step that fails or throws triggers
	 * rollback of every step started so far, and the Committer then records whether the descriptor
	 * returned to its pre-run value.
	 */
	public static class Committer {

		private final Descriptable descriptable;
		private final List<Committable> liste = new ArrayList<Committable>();

		/**
		 * The two outcome flags start true, so getSuccess and getSuccessRollback only carry
		 * meaning once isFinished returns true.
		 */
		private boolean success = true, successRollback = true, finished = false;

		public Committer(Descriptable descriptable) {
			this.descriptable = descriptable;
		}

		/**
		 * Duplicates are detected through equals, so the same step is never queued twice.
		 */
		public void add(Committable committable) {
			if(!liste.contains(committable)) {
				liste.add(committable);
			}
		}

		public void add(Committable... committables) {
			for (Committable committable : committables) {
				add(committable);
			}
		}

		/**
		 * Snapshots the descriptor first; a blank one (null, empty or whitespace) aborts before
		 * any step runs and marks both outcomes as failed.
		 */
		public void process() {
			String descriptorAvant = descriptable.getDescriptor();
			if (StringUtils.isBlank(descriptorAvant)) {
				success = false;
				successRollback = false;
				finished = true;
				return;
			}

			// Works on a copy, so steps added while the batch is running do not join it.
			List<Committable> toProcess = new ArrayList<Committable>(liste);
			List<Committable> processedList = new ArrayList<Committable>();
			while(!toProcess.isEmpty()) {
				Committable committable = toProcess.remove(0);
				try {
					// Recorded before process runs, so a step that fails or throws is itself
					// rolled back too.
					processedList.add(committable);
					boolean result = committable.process();
					if(!result) {
						rollback(descriptorAvant, processedList);
						finished = true;
						return;
					}
				} catch (Exception e) {
					rollback(descriptorAvant, processedList);
					finished = true;
					return;
				}
			}
			finished = true;
		}

		/**
		 * Rolls back in the same order the steps ran. successRollback stays false if any rollback
		 * throws; otherwise it is true only when the descriptor equals the snapshot, for example
		 * "0.0" before and "0.0" after.
		 */
		private void rollback(String descriptorAvant, List<Committable> processedList) {
			success = false;
			successRollback = false;
			try {
				for (Committable committable : processedList) {
					committable.rollback();
				}
				successRollback = descriptorAvant.equals(descriptable.getDescriptor());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public boolean getSuccess() {
			return success;
		}

		public boolean getSuccessRollback() {
			return successRollback;
		}

		public boolean isFinished() {
			return finished;
		}

		public static void Test() {
			final TestObject testObject = new TestObject();
			new Committer(testObject).add(testObject.a, testObject.b, testObject.c);
		}

		/**
		 * Test fixture whose descriptor concatenates, and whose progress sums, those of its three
		 * parts, so it changes whenever any part's value changes.
		 */
		public static class TestObject implements Descriptable, Progressable {

			public TestObject.TestSmallObject a = new TestObject.TestSmallObject();
			public TestObject.TestSmallObject b = new TestObject.TestSmallObject();
			public TestObject.TestSmallObject c = new TestObject.TestSmallObject();

			@Override
			public String getDescriptor() {
				return a.getDescriptor()
						+ b.getDescriptor()
						+ c.getDescriptor();
			}

			@Override
			public float getProgress() {
				return a.getProgress()
						+ b.getProgress()
						+ c.getProgress();
			}

			@Override
			public float getMaxProgress() {
				return a.getMaxProgress()
						+ b.getMaxProgress()
						+ c.getMaxProgress();
			}

			/**
			 * Each instance targets a random maximum from 1000 up to just below 3000. process
			 * blocks, adding up to 200 per step with a 150 ms sleep until the maximum is reached,
			 * and rollback resets the value to 0.
			 */
			public static class TestSmallObject implements Committable, Progressable, Descriptable {
				private float value = 0;
				private float max = (float)(Math.random() * 2000) + 1000;

				@Override
				public boolean process() {
					while(value < max) {
						value += Math.random() * 200;
						// Clamps the value so the last step lands exactly on max and the loop
						// ends.
						value = Math.min(value, max);
						AndroidUtils.sleep(150);
					}
					return true;
				}

				@Override
				public void rollback() {
					value = 0;
				}

				@Override
				public float getProgress() {
					return value;
				}

				@Override
				public float getMaxProgress() {
					return max;
				}

				@Override
				public String getDescriptor() {
					return String.valueOf(value);
				}
			}
		}
	}


	/**
	 * Values added from any thread are executed one at a time, in order, by a single draining run.
	 * The first add made while no drain is active starts one; later adds only enqueue and return.
	 */
	public static abstract class Stacker<T> {

		private List<T> values = new ArrayList<T>();
		private List<T> toAdd = new ArrayList<T>();

		private Thread thread;

		public void add(T value) {
			// thread marks an active drain. The drain clears it under this same lock when it finds
			// nothing left, so an add either joins the running drain or starts a new one.
			synchronized (toAdd) {
				toAdd.add(value);
				if(thread != null)
					return;
				thread = Thread.currentThread();
			}

			// Each pass moves pending values into values under the lock, then executes the head
			// outside it, so add is not blocked during execute; exceptions from execute are
			// dropped and the next value follows.
			Runnable process = new Runnable() {
				@Override
				public void run() {
					while(true) {
						synchronized (toAdd) {
							values.addAll(new ArrayList<T>(toAdd));
							toAdd.clear();
							if(values.isEmpty()) {
								thread = null;
								return;
							}
						}
						try {
							T value = values.remove(0);
							execute(value);
						} catch (Exception e) {}
					}
				}
			};
			//Sur le thread principal, on doit lancer async nous même.
			if(Looper.myLooper() == Looper.getMainLooper()){
				// Replaces the caller thread stored above with the newly started drain thread.
				synchronized (toAdd) {
					thread = ThreadUtils.createAndStart(Stacker.class, "add", process);
				}
			}else{
				// Off the main thread the drain runs inline, so this add returns only once the
				// queue is empty, including values other threads add in the meantime.
				process.run();
			}
		}

		protected abstract void execute(T value);
	}

	public static interface Progressable {
		public float getProgress();
		public float getMaxProgress();

		/**
		 * Divides in float: 250 of 1000 gives 25. A max of 0 gives infinity or NaN, which the int
		 * cast turns into Integer.MAX_VALUE, Integer.MIN_VALUE or 0.
		 */
		default public int getPercentProgress() {
			return (int)(getProgress() * 100 / getMaxProgress());
		}
	}

	public static interface IWarnMemory {
		void showWarning(long busy, long total);
	}

	public static interface BooleanListener {
		public void run(boolean b);
	}

	public static interface BigDecimalListener {
		void run(BigDecimal amount);
	}

	public static interface BitmapListener {
		void run(Bitmap bitmap);
	}

	public static interface ViewListener {
		void run(View view);
	}

	/**
	 * Caches a value that arrives asynchronously. While the value is fresh, get answers at once.
	 * Once it has expired, callers queue up and only the first triggers inject, whose callback
	 * stores the value, restarts the expiry and answers everyone queued.
	 */
	public static abstract class CachedValueExterne<T> {

		public static interface ValueListener<T>{
			void onResult(T t);
		}

		protected T value;
		/**
		 * expiration starts at 0, so the first get always loads; the duration defaults to 1000 ms.
		 */
		protected long durationMillis = 1000, expiration = 0;

		public CachedValueExterne() {}

		public CachedValueExterne(long durationMillis) {
			this.durationMillis = durationMillis;
		}

		private List<ValueListener> listeners = new ArrayList<>();

		public void get(ValueListener<T> listener) {
			if(!isExpired()) {
				listener.onResult(value);
			}else{
				synchronized (listeners){
					// The same listener asked twice while a load is pending is answered once.
					if(listeners.contains(listener))
						return;
					else
						listeners.add(listener);
					// Only the call that makes the queue non-empty starts inject; later callers
					// wait for that load.
					if(listeners.size() == 1){
						inject(new ValueListener<T>() {
							@Override
							public void onResult(T t) {
								CachedValueExterne.this.value = t;
								expiration = System.currentTimeMillis() + durationMillis;
								synchronized (listeners) {
									for (ValueListener listener : listeners) {
										listener.onResult(t);
									}
									// Cleared after notifying, so the next expiry starts a fresh
									// load.
									listeners.clear();
								}
							}
						});
					}
				}

			}
		}

		public boolean isExpired() {
			return System.currentTimeMillis() > expiration;
		}

		/**
		 * Subclasses must eventually call onResult on the given listener; until they do, queued
		 * callers are not answered and no new load starts.
		 */
		protected abstract void inject(ValueListener listener);
	}

	/**
	 * Synchronous counterpart: get reloads through inject when no value is held or the value has
	 * expired, and set stores a value with a fresh expiry.
	 */
	public static abstract class CachedValue<T> {
		/**
		 * When true before construction, the duration constructor sets the duration to -1, which
		 * disables expiry so a loaded value is kept; the no-argument constructor ignores this
		 * flag.
		 */
		public static boolean IS_TEST_UNITAIRE = false;

		protected T value;
		protected long durationMillis = 1000, expiration = 0;

		public CachedValue() {}

		public CachedValue(long durationMillis) {
			this.durationMillis = durationMillis;
			if(IS_TEST_UNITAIRE){
				this.durationMillis = -1;
			}
		}

		public T get() {
			// With a duration of -1, only a null value triggers a reload, so an inject that
			// returns null is retried on every call.
			if (value == null || (durationMillis != -1 && isExpired())) {
				value = inject();
				expiration = System.currentTimeMillis() + durationMillis;
			}
			return value;
		}

		public void set(T t) {
			expiration = System.currentTimeMillis() + durationMillis;
			value = t;
		}

		public boolean isExpired() {
			return System.currentTimeMillis() > expiration;
		}

		public abstract T inject();
	}

	/**
	 * Each subclass gathers diagnostic lines for one area; a Type constant maps to a fresh
	 * subclass and sends its report through CrashlyticsUtils.
	 */
	public static abstract class Diagnostic {

		public enum Type {
			RechercheUniverselle,
			MsrManager,
			ArchivageNF,
			Files,
			PaymentDevice;

			/**
			 * Runs the diagnostic on a new thread, prefixes a header naming the type, and joins
			 * all lines with "<br/>\n\r". The joined text is recorded as the message of a new
			 * Exception before sending, and any failure along the way is recorded instead.
			 */
			public void start(){
				Diagnostic finalDiag = get();
				if(finalDiag != null) {
					ThreadUtils.createAndStart(finalDiag.getClass(), "start", new Runnable() {
						@Override
						public void run() {
							try {
								List<String> liste = new ArrayList<>();
								liste.add("DIAGNOSTIC : " + Type.this.name());
								liste.addAll(finalDiag.start());
								String logMessage = StringUtils.join(liste, "<br/>\n\r");

								CrashlyticsUtils.recordException(new Exception(logMessage));
								CrashlyticsUtils.send();
							} catch (Exception e) {
								CrashlyticsUtils.recordException(e);
							}
						}
					});

				}
			}

			/**
			 * Builds a new instance on each call; a constant with no case in the switch yields
			 * null, and start then does nothing.
			 */
			public Diagnostic get() {
				switch (this) {
					case RechercheUniverselle:
						return new RechercheUniverselle();
					case PaymentDevice:
						return new PaymentDevice();
					case ArchivageNF:
						return new ArchivageNF();
					case Files:
						return new Files();
				}
				return null;
			}
		}

		/**
		 * Matches the exact constant name, case included; unknown or null names return null
		 * because valueOf's exception is caught.
		 */
		public static Type get(String name) {
			try {
				return Type.valueOf(name);
			} catch (Exception e) {
				return null;
			}
		}

		public static void start(String name) {
			Type type = get(name);
			if (type != null) {
				type.start();
			}
		}

		/**
		 * Display label passed up by the subclass; the private constructor means only classes
		 * declared inside Utils can extend Diagnostic.
		 */
		public String name;

		private Diagnostic(String str) {
			name = str;
		}

		abstract public List<String> start();

		/**
		 * Adds one bracketed line per USB device with its product name, device name, vendor id and
		 * product id, between separator lines.
		 */
		private static void traceUsbDevices(List<String> logs) {
			List<UsbDevice> usbDevices = UsbUtils.getPairedDevices();
			logs.add("========= Liste des devices USB =============");
			for (UsbDevice usbDevice : usbDevices) {
				logs.add("[" + usbDevice.getProductName() + ", " + usbDevice.getDeviceName() + ", " + usbDevice.getVendorId() + ", " + usbDevice.getProductId() + "]");
			}
			logs.add("=============================================\n");
		}

		public static class PaymentDevice extends Diagnostic {
			public PaymentDevice() {
				super("Payment Device");
			}

			/**
			 * Reports USB devices, then paired Bluetooth devices by name and address, then each
			 * payment device's JSON, with each block framed by separator lines.
			 */
			public List<String> start() {
				List<String> list = new ArrayList<>();
				traceUsbDevices(list);

				List<BluetoothDevice> btDevices = BluetoothUtils.getPairedDevices();
				list.add("========= Liste des devices BT =============");
				for (BluetoothDevice btDevice : btDevices) {
					list.add("[" + btDevice.getName() + ", " + btDevice.getAddress() + "]");
				}
				list.add("=============================================\n");

				List<RCPaymentDevice> paimentDevices = RCPaymentDevice.Utils.getPaymentDevices();
				for (RCPaymentDevice paimentDevice : paimentDevices) {
					list.add("======================");
					list.add(Utils.prettyJSON(paimentDevice.toJSONObject(), 0));
					list.add("======================\n");
				}

				return list;
			}
		}

		public static class RechercheUniverselle extends Diagnostic {
			public RechercheUniverselle() {
				super("Recherche Universelle");
			}

			/**
			 * With a non-empty rapid-scan config, it dumps the array and the loader's comments and
			 * errors; with an empty one, it looks for the value in the last received messages
			 * instead.
			 */
			public List<String> start() {
				List<String> liste = new ArrayList<>();
				JSONArray jsonArray = RoverCashVariableInstance.PANIER_SCAN_RAPIDE.get();
				if (jsonArray.length() > 0) {
					liste.add("\n======================");
					liste.add("JsonArray dans la config : \n" +Utils.prettyJSONArray(jsonArray));
					liste.add("======================");

					UniversalSearchFunction.ResultLoad resultLoad = UniversalSearchFunction.completeLoad();
					liste.add("\n======================");
					liste.add("Commentaires :");
					liste.addAll(resultLoad.getCommentaires());
					liste.add("======================");
					liste.add("\n======================");
					liste.add("Erreurs :");
					liste.addAll(resultLoad.getErrors());
					liste.add("======================");
				} else {
					liste.add("Le jsonArray est vide dans la config");
					checkMessage("panier_scan_rapide", liste);
					checkMessage("configuration.update", liste);
				}
				return liste;
			}

			private void checkMessage(String refMsg, List<String> log){
				log.add("\n======================");
				log.add("Recherche de message "+DatabaseUtils.sqlEscapeString(refMsg)+ " reçus depuis l'ESB");
				// Takes only the newest row of the given type; sqlEscapeString wraps the value in
				// quotes so it forms a SQL string literal.
				HashMap<String, Object> line = QueryExecutor.rawSelectOne("SELECT * FROM esb_reception_queue WHERE ref_msg_type = "+DatabaseUtils.sqlEscapeString(refMsg)+" ORDER BY id DESC LIMIT 1");
				if(line != null){
					JSONObject jsonLine = GetterUtil.getJson(GetterUtil.getString(line.get("message")));
					JSONArray msg = (JSONArray)JSONUtils.search(jsonLine, "panier_scan_rapide");
					if(msg == null){
						// Fallback: the key is taken from the configurations entry whose "cle"
						// matches, and its "valeur" text is parsed as a JSON array.
						JSONArray configs = (JSONArray)JSONUtils.search(jsonLine, "configurations");
						if(configs != null){
							for (int i = 0; i < configs.length(); i++) {
								JSONObject jObjCurr = JSONUtils.getJSONObject(configs, i);
								if ("panier_scan_rapide".equals(JSONUtils.getString(jObjCurr, "cle"))) {
									msg = GetterUtil.getJsonArray(GetterUtil.getString(jObjCurr, "valeur"));
									break;
								}
							}
						}
					}
					if(msg != null){
						log.add("Message : "+msg.toString());
					}else{
						// sqlEscapeString here only adds quotes around the key for display.
						log.add("La clé "+DatabaseUtils.sqlEscapeString("panier_scan_rapide")+" est introuvable");
					}
				}else{
					log.add("Aucun message.");
				}
				log.add("======================");
			}
		}

		/**
		 * Same flow as RechercheUniverselle, applied to the payment rapid-scan setting with
		 * "paiement_scan_rapide" as the key.
		 */
		public static class RechercheUniverselleEncaissement extends Diagnostic {
			public RechercheUniverselleEncaissement() { super("Recherche Universelle Encaissement"); }

			public List<String> start() {
				List<String> liste = new ArrayList<>();
				JSONArray jsonArray = RoverCashVariableInstance.PAIMENT_SCAN_RAPIDE.get();
				if (jsonArray.length() > 0) {
					liste.add("\n======================");
					liste.add("JsonArray dans la config : \n" +Utils.prettyJSONArray(jsonArray));
					liste.add("======================");

					UniversalSearchEncaissementFunction.ResultLoad resultLoad = UniversalSearchEncaissementFunction.completeLoad();
					liste.add("\n======================");
					liste.add("Commentaires :");
					liste.addAll(resultLoad.getCommentaires());
					liste.add("======================");
					liste.add("\n======================");
					liste.add("Erreurs :");
					liste.addAll(resultLoad.getErrors());
					liste.add("======================");
				} else {
					liste.add("Le jsonArray est vide dans la config");
					checkMessage("paiement_scan_rapide", liste);
					checkMessage("configuration.update", liste);
				}
				return liste;
			}

			/**
			 * Identical to RechercheUniverselle.checkMessage except for the searched key.
			 */
			private void checkMessage(String refMsg, List<String> log){
				log.add("\n======================");
				log.add("Recherche de message "+DatabaseUtils.sqlEscapeString(refMsg)+ " reçus depuis l'ESB");
				HashMap<String, Object> line = QueryExecutor.rawSelectOne("SELECT * FROM esb_reception_queue WHERE ref_msg_type = "+DatabaseUtils.sqlEscapeString(refMsg)+" ORDER BY id DESC LIMIT 1");
				if(line != null){
					JSONObject jsonLine = GetterUtil.getJson(GetterUtil.getString(line.get("message")));
					JSONArray msg = (JSONArray)JSONUtils.search(jsonLine, "paiement_scan_rapide");
					if(msg == null){
						JSONArray configs = (JSONArray)JSONUtils.search(jsonLine, "configurations");
						if(configs != null){
							for (int i = 0; i < configs.length(); i++) {
								JSONObject jObjCurr = JSONUtils.getJSONObject(configs, i);
								if ("paiement_scan_rapide".equals(JSONUtils.getString(jObjCurr, "cle"))) {
									msg = GetterUtil.getJsonArray(GetterUtil.getString(jObjCurr, "valeur"));
									break;
								}
							}
						}
					}
					if(msg != null){
						log.add("Message : "+msg.toString());
					}else{
						log.add("La clé "+DatabaseUtils.sqlEscapeString("paiement_scan_rapide")+" est introuvable");
					}
				}else{
					log.add("Aucun message.");
				}
				log.add("======================");

			}
		}

		public static class ArchivageNF extends Diagnostic {

			private ArchivageNF() {
				super("Archivage NF");
			}

			/**
			 * Combines a text dump of archives_nf, the trees of the two NF folders and the last
			 * archive info as indented JSON.
			 */
			public List<String> start() {
				List<String> logs = new ArrayList<>();
				logs.add(dumpTable("archives_nf"));
				logs.add("");
				logs.add("");
				logs.add("=========== FICHIERS ===========");
				logs.add(dumpFolder(ModelNF.NF_LEGISLATION_FOLDER));
				logs.add(dumpFolder(ModelNF.NF_PATH));
				logs.add("");
				logs.add("========== JSON ===========");
				logs.add(prettyJSON(NFLastArchiveInfos.get()));
				return logs;
			}

		}

		public static class Files extends Diagnostic {

			private Files() {
				super("Contenu des fichiers");
			}

			/**
			 * Lists the external and then the internal app storage trees, separated by an empty
			 * line.
			 */
			public List<String> start() {
				List<String> list = new ArrayList<>();
				list.add(dumpFolder(AppFileStorage.getAppExternalFolderPath()));
				list.add("");
				list.add(dumpFolder(AppFileStorage.getAppInternalFolderPath()));
				return list;

			}

		}
	}

	/**
	 * Renders every row of the table as a text grid. A first pass sizes each column as 2 plus the
	 * longer of its name and its widest value: a column "id" holding "1" and "12345" gets max(2+2,
	 * 2+5) = 7. An empty table yields "".
	 */
	public static String dumpTable(String tableName) {
		List<HashMap<String, Object>> list = QueryExecutor.rawSelect("SELECT * FROM " + tableName);
		Map<String, Integer> colSize = new HashMap<>();

		for (HashMap<String, Object> mapCurrent : list) {
			for (Map.Entry<String, Object> entry : mapCurrent.entrySet()) {
				String key = entry.getKey();
				String value = GetterUtil.getString(entry.getValue());
				colSize.put(key, Math.max(colSize.containsKey(key) ? colSize.get(key) : 0, 2 + Math.max(key.length(), value.length())));
			}
		}

		String txt = "";
		String line = "";

		for (HashMap<String, Object> mapCurrent : list) {
			// The header is written before the first row only, detected by txt still being empty;
			// column order follows each row map's key set.
			if (txt.length() == 0) {
				line = "=";
				for (String key : mapCurrent.keySet()) {
					line += fr.zalritia.tpe.utils.Utils.StringUtils.leftPad("", colSize.get(key) + 3, "=");
				}

				txt += line + "\n|";

				for (String key : mapCurrent.keySet()) {
					int nb = colSize.get(key);
					txt += StringsUtils.centerText(key, nb + 2) + "|";
				}
				txt += "\n";
				txt += line;

				txt += "\n";

			}

			txt += "|";

			for (String key : mapCurrent.keySet()) {
				int maxColl = colSize.get(key);
				String value = GetterUtil.getString(mapCurrent.get(key));
				// Each cell prints as a space, the padded value and " |", which is width + 3
				// characters, the same run per column that the border uses after its leading "=".
				txt += " " + value + fr.zalritia.tpe.utils.Utils.StringUtils.leftPad("", maxColl - value.length(), " ") + " |";
			}

			txt += "\n";
			// The border is repeated after every row, so rows are separated by lines of "=".
			txt += line + "\n";
		}

		return txt;
	}

	public static String dumpFolder(String path) {
		return dumpFolder(new File(path), 0);
	}

	public static String dumpFolder(File file) {
		return dumpFolder(file, 0);
	}

	/**
	 * Recursively prints a tree. Each level is indented by 3 spaces per depth, and because Apache
	 * leftPad never shortens its input, depth 0 still gets one space. Directories show "> " and
	 * files "- ", and only the root shows its absolute path.
	 */
	public static String dumpFolder(File file, int deep) {
		String txt = "";
		String prefix = StringUtils.leftPad(" ", 3 * deep);

		if (file != null && file.exists()) {
			txt = prefix + (file.isDirectory() ? "> " : "- ") + (deep == 0 ? file.getAbsolutePath() : file.getName());
			if (file.isDirectory()) {
				txt += "\n";
				for (File f : file.listFiles()) {
					txt += dumpFolder(f, deep + 1) + "\n";
				}
			} else {
				// The size column is aligned against the longest sibling name: the pad width is
				// that length minus this file's name length, plus 10.
				String[] files = file.getParentFile().list();
				int maxLength = 0;
				for (String name : files) {
					if (name.length() > maxLength) {
						maxLength = name.length();
					}
				}

				// Integer division picks the unit: 5,000,000 bytes is above 1048576 and shows as 4
				// Mo, 2048 shows as 2 Ko, and 1024 or less stays in bytes; only the Go case keeps
				// one decimal through displayQte.
				String size = file.length() + " o";
				if (file.length() > 1073741824) {
					size = LMBNumberDisplay.displayQte(file.length() / 1073741824f, 1) + " Go";
				} else if (file.length() > 1048576) {
					size = (file.length() / 1048576) + " Mo";
				} else if (file.length() > 1024) {
					size = (file.length() / 1024) + " Ko";
				}

				txt += fr.zalritia.tpe.utils.Utils.StringUtils.leftPad(size, maxLength - file.getName().length() + 10, " ");
			}
		}

		return txt;
	}

	private static String prettyJSON(JSONObject jObj) {
		return prettyJSON(jObj, 0);
	}

	/**
	 * A null object gives "{}". Each key goes on its own line, indented deep + 2 levels, and
	 * nested objects or arrays are expanded by prettyString three levels deeper than deep.
	 */
	private static String prettyJSON(JSONObject jObj, int deep) {
		if (jObj == null) {
			return "{}";
		}

		String s = getDeep(deep) + "{\n";
		for (Iterator<String> keys = jObj.keys(); keys.hasNext(); ) {
			String key = keys.next();
			s += getDeep(deep + 2) + "'" + key + "' : ";
			s += prettyString(JSONUtils.get(jObj, key), deep) + "\n";
		}
		s += getDeep(deep) + "}";
		return s;
	}

	private static String prettyJSONArray(JSONArray jArr) {
		return prettyJSONArray(jArr, 0);
	}

	/**
	 * Same layout for arrays: one element per line, indented deep + 2 levels.
	 */
	private static String prettyJSONArray(JSONArray jArr, int deep) {
		String s = getDeep(deep) + "[\n";

		for (int i = 0; i < jArr.length(); i++) {
			Object obj = JSONUtils.get(jArr, i);
			s += getDeep(deep + 2) + prettyString(obj, deep) + "\n";
		}

		s += getDeep(deep) + "]";

		return s;
	}

	/**
	 * Decides by re-parsing the value's text, so a string holding JSON text is expanded like a
	 * real object or array; anything else, including null, is printed in single quotes, such as
	 * 'null'.
	 */
	public static String prettyString(Object obj, int deep) {
		String s = "";
		if (isJSONObject(obj)) {
			s += prettyJSON(GetterUtil.getJson(obj), deep + 3);
		} else if (isJSONArray(obj)) {
			s += prettyJSONArray(GetterUtil.getJsonArray(obj), deep + 3);
		} else {
			s += "'" + obj + "'";
		}
		return s;
	}

	/**
	 * Two spaces per level, so deep 3 gives six spaces.
	 */
	private static String getDeep(int deep) {
		String s = "";
		for (int i = 0; i < deep; i++) {
			s += "  ";
		}
		return s;
	}


	/**
	 * True when the value's toString parses as a JSON object; any exception, including the
	 * NullPointerException from a null argument, means false.
	 */
	public static boolean isJSONObject(Object obj) {
		try {
			new JSONObject(obj.toString());
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	/**
	 * Same parse test for a JSON array.
	 */
	public static boolean isJSONArray(Object obj) {
		try {
			new JSONArray(obj.toString());
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

}
