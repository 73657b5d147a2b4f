/*
 * Static helpers for an Android app, grouped into nested classes: date formats, resources and
 * screen metrics, stack-trace text, USB and Bluetooth device lookup, USB permission requests, JSON
 * access with fallbacks, file copying and writing, bitmaps, network addresses and timed threads.
 * Methods that need a Context but take none use RCTpe.getContext(). The USB permission path runs
 * from askPermission, which registers a UsbReceiver and sends a PendingIntent through
 * UsbManager.requestPermission, to UsbReceiver.onReceive, which unregisters itself and calls the
 * USBPermissionListener. Most JSON getters catch org.json exceptions and return null, an empty
 * object or array, or a caller default, so callers must check results instead of catching.
 */
package fr.zalritia.tpe.utils;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.alnolix.pclutilities.PclUtilities;

import fr.zalritia.tpe.RCTpe;
import fr.zalritia.tpe.utils.logging.Log_Dev;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	/**
	 * These formatters are shared static instances, and SimpleDateFormat is not thread-safe, so
	 * concurrent callers need their own synchronization; this one gives text such as
	 * "14:05:09.123".
	 */
	public static SimpleDateFormat timeMillisFormatter = new SimpleDateFormat("HH:mm:ss.SSS", Locale.FRANCE);
	public static SimpleDateFormat dateAndTimeFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.FRANCE);
	/**
	 * Unlike dateAndTimeFormatter, the year here has two digits and milliseconds are added, e.g.
	 * "03/07/24 14:05:09.123".
	 */
	public static SimpleDateFormat dateAndTimeMillisFormatter = new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSS", Locale.FRANCE);

	/**
	 * Uses the application context from RCTpe, so it reflects that context's configuration.
	 */
	public static Pair<Integer, Integer> getDimensions(){
		return getDimensions(RCTpe.getContext());
	}

	public static Pair<Integer, Integer> getDimensions(Context context){
		Configuration config = context.getResources().getConfiguration();
		// Both values are in dp, taken from the current Configuration, not pixels.
		return new Pair<>(config.screenWidthDp, config.screenHeightDp);
	}

	/**
	 * Returns the first member of the pair, the width in dp.
	 */
	public static int getLargeur(){
		return getDimensions().first;
	}

	/**
	 * An interrupt only ends the sleep early; the InterruptedException is swallowed and not passed
	 * on.
	 */
	public static void sleep(int millis){
		try { Thread.sleep(millis); } catch (InterruptedException ignored) { }
	}

	public static String getString(int id, String... args) throws Resources.NotFoundException{
		return getString(RCTpe.getContext(), id, args);
	}

	/**
	 * A null context falls back to the application context. The args fill the resource's format
	 * placeholders, and a missing resource id yields "" because the NotFoundException is caught
	 * here, so the declared throws never reaches callers.
	 */
	public static String getString(Context context, int id, String... args) throws Resources.NotFoundException{
		if(context == null){
			context = RCTpe.getContext();
		}
		try {
			return context.getString(id, (Object[]) args);
		} catch (Resources.NotFoundException e){
			return "";
		}
	}

	/**
	 * Only null and "" count as blank; a string of spaces does not.
	 */
	public static boolean isBlank(String s){
		return s == null || s.isEmpty();
	}

	public static boolean isDebugOrStagingOrStagingTest(){
		return isStagingTest() || isStaging();
	}

	/**
	 * The literal "releaseStore" lowercases to "releasestore", which contains neither "staging"
	 * nor "test", so this, isStaging, isStagingTest and isDebugOrStagingOrStagingTest all return
	 * false.
	 */
	public static boolean isDebugOrStaging(){
		return "releaseStore".toLowerCase().contains("staging");
	}

	public static boolean isStaging(){
		return "releaseStore".toLowerCase().contains("staging") && !isStagingTest();
	}

	public static boolean isStagingTest(){
		return "releaseStore".toLowerCase().contains("test");
	}

	public static boolean isDebug(){
		return false;
	}

	/**
	 * Prints to stderr only when isDebug() is true, which as written returns false; a null message
	 * prints as "null".
	 */
	public static void debug(Class origin, String debug){
		if(Utils.isDebug()){
			if(debug == null)
				debug = "null";
			System.err.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.FRANCE).format(new Date())+" :: "+origin.getSimpleName()+" > "+debug);
		}
	}

	/**
	 * A null view makes this a no-op; the view's window token tells the input method which
	 * window's keyboard to hide.
	 */
	public static void hideKeyboard(Context context, View view){
		if(view == null)
			return;

		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		if(imm != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}


	public static boolean isPortrait(){
		return RCTpe.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Scales by densityDpi over the 160 dpi baseline, e.g. 10 dp on a 480 dpi screen gives 10 * 3
	 * = 30 px.
	 */
	public static float convertDpToPixel(float dp){
		return dp * ((float) RCTpe.getContext().getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT );
	}

	/**
	 * Success is judged only by getPackageInfo not throwing NameNotFoundException.
	 */
	public static boolean isPackageInstalled(PackageManager manager, String packageId){
		try {
			manager.getPackageInfo(packageId, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Same test as isPackageInstalled but on the application's PackageManager, with GET_ACTIVITIES
	 * set.
	 */
	public static boolean appInstalledOnDevice(String packageId){
		try {
			PackageManager  manager = RCTpe.getContext().getPackageManager();
			manager.getPackageInfo( packageId, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/* debug */

	public static void printStackTrace(){
		System.err.println("==============================");
		System.err.println("==============================");
		// The dump also holds the Thread.getStackTrace and printStackTrace frames themselves,
		// since they are on the current stack.
		for (StackTraceElement trace : Thread.currentThread().getStackTrace()) {
			System.err.println(trace.getClassName()+"."+trace.getMethodName()+" l."+trace.getLineNumber());
		}
		System.err.println("==============================");
		System.err.println("==============================");
	}

	public static String getLogStack(){
		return getLogStack(false);
	}

	/**
	 * With all=false, only frames whose class starts with fr.zalritia are kept, minus the
	 * fr.zalritia.core.utils.Utils prefix. With all=true, platform frames and
	 * Thread.getStackTrace itself are included.
	 */
	public static String getLogStack(boolean all){
		String log = "";
		for (StackTraceElement trace : Thread.currentThread().getStackTrace()) {
			String className = trace.getClassName();
			// This class is fr.zalritia.tpe.utils.Utils, so its frames pass the filter and
			// getLogStack shows up in the filtered result too.
			if(all ||
					(className.startsWith("fr.zalritia") && !className.startsWith("fr.zalritia.core.utils.Utils"))){
				log += trace.getClassName()+"."+trace.getMethodName()+" - ligne "+trace.getLineNumber()+"\n";
			}
		}
		return log;
	}

	/**
	 * Keeps fr.zalritia frames outside fr.zalritia.tpe, so frames of this class are left out.
	 */
	public static String logStackTrace(){
		StringBuilder res = new StringBuilder();
		for (StackTraceElement trace : Thread.currentThread().getStackTrace()) {
			String className = trace.getClassName();
			if(className.contains("fr.zalritia") && !className.contains("fr.zalritia.tpe")){
				String msg = trace.getClassName()+"."+trace.getMethodName()+" l."+trace.getLineNumber()+"\n";
				res.append(msg);
			}
		}

		return res.toString();
	}

	/* ArrayUtils */

	public static class ArrayUtils {
		/**
		 * Result length is the sum of both lengths; with 2 and 3 elements, the first array fills
		 * indices 0 and 1 and the second fills 2 to 4.
		 */
		public static <T> T[] concat(T[] first, T[] second) {
			// Arrays.copyOf keeps the runtime component type of first, so elements of second must
			// fit that type or an ArrayStoreException is thrown.
			T[] result = Arrays.copyOf(first, first.length + second.length);
			int varIndex = first.length;
			for(T varargs : second) {
				result[varIndex] = varargs;
				varIndex++;
			}
			return result;
		}
	}

	/* USBUTILS */

	public static class USBUtils {
		/**
		 * One action string shared by the PendingIntent in askPermission and by the filters of
		 * askPermission and listenDetach, so the result broadcast reaches the receiver.
		 */
		private static final String ACTION_USB_PERMISSION = "com.android.USB_PERMISSION";

		public static UsbManager getManager(){
			return getManager(RCTpe.getContext());
		}
		public static UsbManager getManager(Context context) {
			return (UsbManager) context.getSystemService(Context.USB_SERVICE);
		}

		public static List<UsbDevice> getPairedDevices(){
			return getPairedDevices(RCTpe.getContext());
		}

		/**
		 * Returns the devices UsbManager lists now; any failure, such as no USB service, is logged
		 * and gives an empty list, never null.
		 */
		public static List<UsbDevice> getPairedDevices(Context context){

			try {
				UsbManager manager = getManager(context);
				// getDeviceList is keyed by device name; only the UsbDevice values are kept.
				HashMap<String, UsbDevice> devices = manager.getDeviceList();
				return new ArrayList<>(devices.values());
			} catch (Exception e){
				e.printStackTrace();
				Log_Dev.e(USBUtils.class, "getPairedDevices", e.getMessage());
			}

			return new ArrayList<>();
		}

		/**
		 * Returns "Ingénico" only when PclUtilities recognises the device; null or any other
		 * device gives "".
		 */
		public static String getVendorName(UsbDevice usbDevice) {
		    if(usbDevice == null)
		        return "";

		    if(PclUtilities.isIngenicoUsbDevice(usbDevice))
		        return "Ingénico";

		    return "";
        }


		/**
		 * Compares product names case-insensitively and returns the first match; blank name or no
		 * match gives null, and devices with no product name are skipped.
		 */
		public static UsbDevice getPairedDeviceByName(String name){

			if(isBlank(name))
				return null;

			List<UsbDevice> pairedDevices = getPairedDevices();

			for(UsbDevice pairedDevice : pairedDevices){
			    if(pairedDevice == null)
			        continue;
				String pairedName = pairedDevice.getProductName();
				if(!isBlank(pairedName) && name.toLowerCase().equals(pairedName.toLowerCase())){
					return pairedDevice;
				}
			}

			return null;
		}

		/**
		 * The address is matched case-insensitively against getDeviceName, the system's USB device
		 * path, not a hardware address.
		 */
		public static UsbDevice getPairedDeviceByAddress(String address){
			if(isBlank(address))
				return null;

			List<UsbDevice> pairedDevices = getPairedDevices();

			for(UsbDevice pairedDevice : pairedDevices ){
			    if(pairedDevice == null)
			        continue;
				String deviceName = pairedDevice.getDeviceName();
				if(!isBlank(deviceName) && address.toLowerCase().equals(deviceName.toLowerCase())){
					return pairedDevice;
				}
			}

			return null;
		}

		/**
		 * A null context falls back to the application context, and a null device is reported as
		 * not permitted without logging.
		 */
		public static boolean hasPermission(Context context, UsbDevice device){
			if(context == null)
				context = RCTpe.getContext();

			if(device == null)
			    return false;

			// The result is logged with the device's name, product, vendor and device ids before
			// being returned.
			boolean hasPermission = getManager(context).hasPermission(device);
				String permissionGranted = String.valueOf(hasPermission).toUpperCase();
				String deviceLogName = device.getDeviceName();
				int deviceLogPId = device.getProductId();
				int deviceLogVId = device.getVendorId();
				int deviceLogDId = device.getDeviceId();
			Log_Dev.i(USBUtils.class, "hasPermission", "Result : " + permissionGranted +
					"{DeviceName : " + deviceLogName + " - ProductID : " + deviceLogPId + " - VendorID : " + deviceLogVId + " - DeviceID : " + deviceLogDId + "}");
			return hasPermission;
		}

		public static void askPermission(UsbDevice device, Log_Dev.ILog_Dev log, UsbReceiver.USBPermissionListener callback){
			askPermission(RCTpe.getContext(), device, log, callback);
		}



		/**
		 * With a callback, a receiver is registered before requestPermission so the result broadcast
		 * cannot arrive unheard. If the request throws, the receiver is removed and the callback gets
		 * onPermissionDenied. When permission is already held, onPermissionGranted runs
		 * synchronously and nothing is registered. A null manager gives onPermissionDenied. device
		 * must not be null.
		 */
		public static void askPermission(Context context, UsbDevice device, Log_Dev.ILog_Dev log, UsbReceiver.USBPermissionListener callback){

			UsbManager usbManager = getManager(context);
			if(usbManager != null){
				if(!usbManager.hasPermission(device)){
					final String deviceLogName = device.getDeviceName();
					final int deviceLogPId = device.getProductId();
					final int deviceLogVId = device.getVendorId();
					final int deviceLogDId = device.getDeviceId();

					log.i(USBUtils.class, "askPermission", "DeviceName : " + deviceLogName +
							" - ProductID : " + deviceLogPId + " - VendorID : " + deviceLogVId + " - DeviceID : " + deviceLogDId);

					IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
					filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
					filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
					filter.addAction("permission");
					filter.addAction(ACTION_USB_PERMISSION);

					// A receiver exists only when there is a callback to notify; without one the
					// request is still sent but its result is not observed here.
					UsbReceiver usbReceiver = callback == null ? null : new UsbReceiver(usbManager, callback);
					// From API 33 an export flag can be passed, and this receiver is registered as
					// not exported.
					if (usbReceiver != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
					} else if (usbReceiver != null) {
						context.registerReceiver(usbReceiver, filter);
					}

					try {
						// setPackage makes the intent explicit, so the permission result broadcast
						// is delivered only inside this app's package.
						Intent permissionIntent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
						// FLAG_MUTABLE from API 31 lets the system add its extras, such as
						// EXTRA_DEVICE, to the intent; FLAG_ONE_SHOT lets the PendingIntent be
						// used once.
						int flags = PendingIntent.FLAG_ONE_SHOT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
						PendingIntent pending = PendingIntent.getBroadcast(context.getApplicationContext(), 0, permissionIntent, flags);
						usbManager.requestPermission(device, pending);
					} catch (Exception e){
						e.printStackTrace();
						// The receiver is removed before the callback so a failed request leaves
						// no registration behind.
						if (usbReceiver != null)
							context.unregisterReceiver(usbReceiver);
						if (callback != null)
							callback.onPermissionDenied();
					}

				} else {
					if(callback != null)
						callback.onPermissionGranted();
				}
			} else {
				if(callback != null)
				    callback.onPermissionDenied();
			}
		}

		/**
		 * Steps through every attached device in turn, asking permission for each through a dialog
		 * and toasts.
		 */
		public static void TEST(Context context){
			TEST(context, getPairedDevices(context));
		}

		private static void TEST(final Context context, final List<UsbDevice> devices){
			if(devices.isEmpty()){
				Toast.makeText(context, "FIN", Toast.LENGTH_LONG).show();
			} else {
				// Removing the head mutates the list, which is what moves the recursion forward;
				// it ends with a "FIN" toast once the list is empty.
				final UsbDevice device = devices.remove(0);

				// Lists the devices still waiting, shown as the dialog message only when some
				// remain.
				String next = "Restants :\r\n";
				for(UsbDevice ud : devices){
					next += "- "+ud.getProductName()+"\r\n";
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						askPermission(context, device, Log_Dev.getInstance(), new UsbReceiver.USBPermissionListener() {
								@Override public void onPermissionGranted() {next(true);}
								@Override public void onPermissionDenied() {next(false);}

							private void next(final boolean granted){
								// The result is posted to the main looper so the toast and the
								// next dialog are built on the UI thread, whichever thread ran the
								// callback.
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(context, "Permission "+(granted?"granted":"denied")+" for "+device.getProductName(), Toast.LENGTH_SHORT).show();
										TEST(context, devices);
									}
								});
							}
					    });
					}
				});
				builder.setTitle("Demande de permission sur le device : "+device.getProductName());

				if(!devices.isEmpty())
					builder.setMessage(next);
				builder.show();
			}

		}


		/**
		 * Receives the USB permission result plus attach and detach broadcasts; subclasses react
		 * to detach by overriding onDetached.
		 */
		public static class UsbReceiver extends BroadcastReceiver {

			private UsbManager usbManager;
			private USBPermissionListener listener;

			public UsbReceiver(){
				Log_Dev.i(USBUtils.class,"UsbReceiver.<init>");
			}

			public UsbReceiver(UsbManager usbManager, USBPermissionListener listener){
				this();
				this.usbManager = usbManager;
				this.listener = listener;
			}

			@Override
			public final void onReceive(Context context, Intent intent) {

				String action = intent.getAction();

				// Without a listener, as with the no-arg constructor, permission results are
				// ignored and only attach and detach are handled.
				if (action.equals(ACTION_USB_PERMISSION)) {
					if(listener != null){
						synchronized (this) {

							// Unregistering first makes the receiver one-shot for permission
							// results; a receiver registered through listenDetach with a listener
							// is unregistered here too.
							context.unregisterReceiver(this);

							final UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
							// With no device extra, the receiver is already gone and neither
							// callback runs.
							if (usbDevice == null) {
								return;
							}
							// The outcome is read back from UsbManager.hasPermission rather than
							// from the broadcast's own extras.
							if (usbManager.hasPermission(usbDevice)) {
								listener.onPermissionGranted();
							} else{
								listener.onPermissionDenied();
							}
						}
					}
				}

				// The attach and detach checks are separate ifs, independent of the permission
				// branch above.
				if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
					final String logDevice = logDevice(intent);
					Log_Dev.w(USBUtils.class, "UsbReceiver.onReceive", "ACTION_USB_DEVICE_ATTACHED : " + logDevice);
					onDeviceAttached(intent);
				}

				if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
					final String logDevice = logDevice(intent);
					Log_Dev.w(USBUtils.class, "UsbReceiver.onReceive", "ACTION_USB_DEVICE_DETACHED : " + logDevice);
					onDeviceDetached(intent);
				}

			}

			/**
			 * Builds a log description from the intent's device extra, or "" when there is none.
			 */
			private String logDevice(Intent intent){
				UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

				return (usbDevice == null ?
						""
						: "DeviceName : " + usbDevice.getDeviceName() + " - ProductID : "
							+ usbDevice.getProductId() + " - VendorID : " +
							usbDevice.getVendorId() + " - DeviceID : " + usbDevice.getDeviceId());
			}

			/**
			 * Attach only gets the log line in onReceive; this hook does nothing.
			 */
			private void onDeviceAttached(Intent intent){
			}

			/**
			 * Only a detach intent that carries a device reaches onDetached.
			 */
			private void onDeviceDetached(Intent intent){
				synchronized (this) {
					UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (device != null) {
						onDetached(device);
					}
				}
			}

			/**
			 * Subclasses override this to react when a USB device is detached; the device is never
			 * null here.
			 */
			protected void onDetached(UsbDevice device){

			}

			/**
			 * Callback pair used by askPermission and UsbReceiver; exactly one of the two methods
			 * runs per completed request.
			 */
			public static abstract class USBPermissionListener {
				private boolean unregisterAfterPermission = true;

				public USBPermissionListener(){}

				public USBPermissionListener(boolean unregisterAfterPermission){
					this.unregisterAfterPermission = unregisterAfterPermission;
				}
				public abstract void onPermissionGranted();
				public abstract void onPermissionDenied();

			}
		}

		/**
		 * Registers on the application context, so the caller must later unregister the same
		 * receiver instance. Detach broadcasts come from the system, which still delivers them to
		 * a not-exported receiver on API 33 and up.
		 */
		public static void listenDetach(UsbReceiver usbReceiver){
			Context context = RCTpe.getContext();
			IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(usbReceiver, filter);
			}
		}

	}

	/* Formatter */

	public static class StringUtils {

		/**
		 * Prepends the whole pad until the length is at least len, so leftPad("7", 3, "0") gives
		 * "007" but leftPad("7", 4, "ab") gives "abab7", longer than len.
		 */
		public static String leftPad(String itemId, int len, String pad) {
			while(itemId.length() < len){
				itemId = pad + itemId;
			}
			return itemId;
		}

		/**
		 * Converts the list to an array and joins it with the varargs overload.
		 */
		public static String join(String separator, List strings){
			return join(separator, strings.toArray(new Object[strings.size()]));
		}

		/**
		 * Adds the separator before every element, then cuts the first one off: join(", ", "a",
		 * "b") builds ", a, b" and returns "a, b". No elements gives "", and a null element throws
		 * because of toString.
		 */
		public static String join( String separator, Object... strings) {
			StringBuilder sb = new StringBuilder();
			for(int i = 0 ; i < strings.length ; i++) {
				sb.append(separator);
				sb.append(strings[i].toString());
			}
			sb.delete(0, separator.length());
			return sb.toString();
		}

		/**
		 * Each byte takes three characters, two hex digits and a space; a zero byte becomes three
		 * spaces, so {0x1F, 0x00} gives "1F " followed by three spaces.
		 */
		public static String bytesToHex(byte[] bytes) {
			char[] hexChars = new char[bytes.length * 3];
			final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
			for ( int j = 0; j < bytes.length; j++ ) {
				int v = bytes[j] & 0xFF;

				if(bytes[j] == 0){
					hexChars[j * 3] = ' ';
					hexChars[j * 3 + 1] = ' ';
					hexChars[j * 3 + 2] = ' ';
				} else{
					hexChars[j * 3] = HEX_ARRAY[v >>> 4];
					hexChars[j * 3 + 1] = HEX_ARRAY[v & 0x0F];
					hexChars[j * 3 + 2] = ' ';
				}
			}
			return new String(hexChars);
		}
	}

	public static class ParcelableUtils {

		/**
		 * Reads a map written with Parcel.writeMap, resolving its values with aclass's class
		 * loader.
		 */
		public static HashMap readMap(Parcel parcel, Class aclass){
			HashMap hashmap = new HashMap();
			parcel.readMap(hashmap, aclass.getClassLoader());
			return hashmap;
		}

		/**
		 * Expects a Parcelable array as written by writeParcelableArray; a null array gives an
		 * empty list, and an element not of type aclass throws ClassCastException.
		 */
		public static List readList(Parcel parcel, Class aclass){
			List objects = new ArrayList();
			Parcelable[] parcables = parcel.readParcelableArray(aclass.getClassLoader());
			if(parcables != null){
				for (Parcelable parcable : parcables)
					objects.add(aclass.cast(parcable));
			}
			return objects;
		}

		/**
		 * Every element must be Parcelable, otherwise toArray throws ArrayStoreException.
		 */
		public static Parcelable[] listToParcelableArray(List parcelables){
			return (Parcelable[]) parcelables.<Parcelable>toArray(new Parcelable[parcelables.size()]);
		}
	}

	public static class JSONUtils {

		/**
		 * Skips null values and empty strings, so the key stays absent rather than holding "".
		 */
		public static void putIfNotNull(JSONObject json, String key, Object value) {
			if(value == null)
				return;

			if(value instanceof String && value.toString().length() == 0)
				return;

			put(json, key, value);
		}

		/**
		 * Any JSONException from org.json, such as for a null key or a non-finite number, is
		 * dropped and the object is left unchanged.
		 */
		public static void put(JSONObject json, String key, Object value) {
			try {
				json.put(key, value);
			} catch (Exception ignored) {}
		}

		public static void put(JSONArray array, Object object) {
			try {
				array.put(object);
			} catch (Exception ignored) {}
		}

		public static void set(JSONArray array, int i, Object object) {
			try {
				array.put(i, object);
			} catch (Exception ignored) {}
		}

		/**
		 * A missing key gives null, but a key holding JSONObject.NULL returns that sentinel, not
		 * null.
		 */
		public static Object get(JSONObject from, String key) {
			try {
				if(from.has(key))
					return from.get(key);
			} catch (Exception ignored) {}
			return null;
		}

		/**
		 * An index outside the array gives null.
		 */
		public static Object get(JSONArray from, int pos) {
			try {
				return from.get(pos);
			} catch (Exception ignored) {}
			return null;
		}

		/**
		 * An element that is not a JSONObject gives an empty object, but an index out of range
		 * returns null, because get returns null and casting null succeeds.
		 */
		public static JSONObject getJSONObject(JSONArray from, int pos) {
			try {
				return (JSONObject) get(from, pos);
			} catch (Exception ignored) {}
			return new JSONObject();
		}

		/**
		 * Unparsable text gives null.
		 */
		public static JSONObject getJSONObject(String object) {
			try {
				return new JSONObject(object);
			} catch (Exception ignored) {}
			return null;
		}

		/**
		 * A missing key gives an empty object, a string value is parsed (null if that fails), a
		 * JSONObject is returned as is, and anything else gives an empty object.
		 */
		public static JSONObject getJSONObject(JSONObject from, String key) {
			Object value = get(from, key);
			if (value == null)
				return new JSONObject();

			if (value instanceof String) {
				return getJSONObject((String) value);
			}

			try {
				return (JSONObject) value;
			} catch (Exception ignored) {}
			return new JSONObject();
		}

		/**
		 * Missing keys and values of any other type give an empty array; unlike getJSONObject,
		 * string values are not parsed.
		 */
		public static JSONArray getJSONArray(JSONObject from, String key){
			try {
				JSONArray array = (JSONArray) get(from, key);
				if(array == null) {
					array = new JSONArray();
				}
				return array;
			} catch (Exception ignored) {}
			return new JSONArray();
		}

		/**
		 * Unparsable text gives an empty array, whereas getJSONObject(String) gives null.
		 */
		public static JSONArray getJSONArray(String array) {
			try {
				return new JSONArray(array);
			} catch (Exception ignored) {}
			return new JSONArray();
		}

		/**
		 * A plain cast: null for a missing index, and a ClassCastException for non-Integer values
		 * such as a Long or a String.
		 */
		public static Integer getInt(JSONArray from, int pos) {
			return (Integer) get(from, pos);
		}

		public static int getInt(JSONObject from, String key) {
			return getInt(from, key, -1);
		}

		/**
		 * Integers are returned directly; anything else is parsed from its text, so "42" gives 42,
		 * while a missing key ("null") or 3.5 fails to parse and gives defaultValue.
		 */
		public static int getInt(JSONObject from, String key, int defaultValue) {
			Object value = get(from, key);
			if (value instanceof Integer)
				return (int) value;

			try {
				return Integer.parseInt(String.valueOf(value));
			} catch (Exception ignored) {}
			return defaultValue;
		}

		/**
		 * A Long is returned as is; other values are parsed from their text, so Integer 5 gives
		 * 5L; a missing or unparsable element gives -1L.
		 */
		public static Long getLong(JSONArray from, int pos) {
			Object value = get(from, pos);
			if(value != null){
				try {
					return (Long) value;
				} catch (Exception ignored) {}
				try {
					return Long.parseLong(value.toString());
				} catch (Exception ignored) { }
			}

			return -1L;
		}


		public static long getLong(JSONObject from, String key) {
			return getLong(from, key, -1);
		}

		/**
		 * Unboxing through (long) only works for a Long; an Integer or a null throws, and the text
		 * parse is tried next, so "12" gives 12 and a missing key gives defaultValue.
		 */
		public static long getLong(JSONObject from, String key, long defaultValue) {
			Object value = get(from, key);
			try {
				return (long) value;
			} catch (Exception ignored) {}
			try {
				return Long.parseLong(String.valueOf(get(from, key)));
			} catch (Exception ignored) {}

			return defaultValue;
		}

		/**
		 * Boolean is returned directly, Integer is true only for 1, and other values go through
		 * their text, where "1" or a case-insensitive "true" is true; a missing key yields "null"
		 * and therefore false, not null.
		 */
		public static Boolean getBoolean(JSONObject from, String key) {
			Object value = get(from, key);

			if(value instanceof Boolean) {
				return (Boolean) value;
			}

			if(value instanceof Integer) {
				return ((int) value) == 1;
			}

			try {
				String val = String.valueOf(value);
				if(val.equals("1")) {
					return true;
				}

				return Boolean.parseBoolean(val);
			} catch (Exception ignored) {}
			return null;
		}

		/**
		 * The explicit null check is needed because the one-argument getBoolean returns false, not
		 * null, for a missing key.
		 */
		public static boolean getBoolean(JSONObject from, String key, boolean defaultValue) {
			if (get(from, key) == null)
				return defaultValue;
			Boolean value = getBoolean(from, key);
			return value == null ? defaultValue : value;
		}

		public static String getString(JSONObject from, String key) {
			return getString(from, key, null);
		}

		/**
		 * Values are returned through toString, so numbers become text and JSONObject.NULL becomes
		 * "null"; only a missing key gives def.
		 */
		public static String getString(JSONObject from, String key, String def) {
			Object value = get(from, key);
			if (value == null)
				return def;
			return value.toString();
		}

		public static String getString(JSONArray from, int pos) {
			return getString(from, pos, null);
		}

		public static String getString(JSONArray from, int pos, String def) {
			Object value = get(from, pos);
			if (value == null)
				return def;
			return value.toString();
		}

		/**
		 * Shifts elements right from the end, then writes the new one: adding x at index 1 of [a,
		 * b, c] sets index 3 to c, index 2 to b, then index 1 to x, giving [a, x, b, c].
		 */
		public static void add(JSONArray array, int index, Object element){
			for(int i = array.length(); i >= index+1; i--){ set(array,i,get(array,i-1)); }
			set(array, index, element);
		}

		/**
		 * Builds {"json2":{"test":123}} and prints the value found for "test", which is 123, to
		 * stderr.
		 */
		public static void testSearch(){
			JSONObject json = new JSONObject();
			JSONObject json2 = new JSONObject();
			Utils.JSONUtils.put(json2, "test", 123);

			Utils.JSONUtils.put(json, "json2", json2);

			Object val = Utils.JSONUtils.search(json, "test");
			System.err.println("test : "+val);
		}

		/**
		 * Depth-first in key iteration order: a nested object is searched before later keys of its
		 * parent, so the first match in that order wins, not the shallowest. Arrays are not
		 * searched, and a matching key whose value is null returns null just like no match.
		 */
		public static Object search(JSONObject json, String toSearch){
			 for(Iterator<String> iterator = json.keys(); iterator.hasNext();) {
				 String key = iterator.next();
				 Object val = get(json, key);
				 if (key != null && key.equals(toSearch)) {
					 return val;
				 } else {
				     if(val instanceof JSONObject){
						 Object finded = search((JSONObject) val, toSearch);
						 if(finded != null)
						 	 return finded;
					 }
				 }
            }
			 return null;
		}

		/**
		 * Tries, in order, parsing the toString as a JSONArray, then as a JSONObject, then
		 * treating it as a HashMap, then as a List, converting children recursively; anything
		 * else, such as plain text or numbers, is returned unchanged. Because text is parsed
		 * first, a String holding JSON comes back as a JSON object or array.
		 */
		public static Object convertAllValuesToJSON(Object object){
			try {
				JSONArray array = new JSONArray(object.toString());
				for(int i = 0; i < array.length(); i++){
					// JSONArray and JSONObject inputs are rebuilt from their text, so the result
					// is a new instance, not the argument.
					array.put(i, convertAllValuesToJSON(array.get(i)));
				}
				return array;
			}catch (Exception e) { /* Not array */ }

			try {
				JSONObject json = new JSONObject (object.toString());

				for(Iterator<String> iterator = json.keys(); iterator.hasNext();){
					String key = iterator.next().toString();
					json.put(key, convertAllValuesToJSON(json.get(key)));
				}
				return json;
			}catch (Exception e){ /* Not JSONObject */}

			try {
				JSONObject json = Utils.JSONUtils.mapToJSON((HashMap)object);

				for(Iterator<String> iterator = json.keys(); iterator.hasNext();){
					String key = iterator.next().toString();
					json.put(key, convertAllValuesToJSON(json.get(key)));
				}
				return json;
			}catch (Exception e){ /* Not map*/}

			try {
				if(!(object instanceof List)){
					throw new Exception();
				}

				JSONArray array = new JSONArray();
				for(Object value : (List<?>)object){
					array.put(convertAllValuesToJSON(value));
				}

				return array;
			}catch (Exception e){ /* Not list*/}

			return object;
		}

		/**
		 * Keys pass through String.valueOf, so a null key becomes "null"; entries whose put fails
		 * are dropped.
		 */
		public static JSONObject mapToJSON(Map<?, ?> map) {
			JSONObject json = new JSONObject();
			for (Map.Entry<?, ?> e : map.entrySet()) {
				String key = String.valueOf(e.getKey());
				Object value = convertAllValuesToJSON(e.getValue());
				try {
					json.put(key,value);
				} catch (JSONException f) {
				}
			}
			return json;
		}

		/**
		 * Flattens nested objects: their entries are also copied to the top level, and the nested
		 * JSONObject stays under its own key, so {"a":{"b":1}} gives {b=1, a={"b":1}}. Clashing
		 * keys are overwritten in iteration order, and arrays stay JSONArray.
		 */
		public static HashMap<String, Object> jsonToMap(JSONObject json) {
			HashMap<String, Object> retMap = new HashMap<String, Object>();
			for(Iterator<String> iterator = json.keys(); iterator.hasNext();) {
				String key = iterator.next();
				Object value = null;
				try {
					value = json.get(key);
				} catch (JSONException e) {
					continue;
				}
				if (value instanceof JSONObject) {
					retMap.putAll(jsonToMap((JSONObject) value));
					retMap.put(key, value);
				} else {
					retMap.put(key, value);
				}
			}
			return retMap;
		}

		/**
		 * A deep copy through serialization; changes to the copy do not reach the original.
		 */
		public static JSONObject copy(JSONObject object){
			return getJSONObject(object.toString());
		}

		public static JSONArray copy(JSONArray object){
			return getJSONArray(object.toString());
		}

		/* Converters */

		public static String jsonToJava(JSONObject json){
			return JsonToJava.start(json);
		}

		/**
		 * Generates Java source lines that rebuild a given JSON tree with Utils.JSONUtils.put
		 * calls, one variable per nested object or array.
		 */
		private static class JsonToJava {

			private static String start(JSONObject json){
				return new JsonToJava().execute(json);
			}

			private List<String> lines;
			/**
			 * Counts how often each key has been used as a variable name during one run, so
			 * repeated keys get distinct names.
			 */
			private Map<String, Integer> keys;

			private JsonToJava(){
				this.keys = new HashMap<>();
				this.lines = new ArrayList<>();
			}

			/**
			 * Starts from a variable named json and joins the generated lines with newlines.
			 */
			private String execute(JSONObject json){
				lines.add("JSONObject json = new JSONObject();");
				addJSONObjectContent(json, "json");

				String response = "";
				for(String line : lines){
					response += line+"\n";
				}

				return response;
			}

			private void addJSONObjectContent(JSONObject json, String varName){
				for(Iterator<String> iterator = json.keys(); iterator.hasNext();){
					String key = iterator.next();
					String newVarName = getNomVariable(key);
					Object val = get(json, key);

					// getValue runs while this line is built, so declarations and puts for a
					// nested value are added before the put that refers to it.
					lines.add("Utils.JSONUtils.put("+varName+", \""+key+"\", "+getValue(val, newVarName)+");");
					System.err.println(key);
				}
			}

			/**
			 * Array items are named after the array variable plus "_item_" and the index, e.g.
			 * data_item_0.
			 */
			private void addJSONArrayContent(JSONArray array, String varName){
				for(int i = 0; i < array.length(); i++){
					String nom = varName+"_item_"+i;
					Object val = get(array, i);

					lines.add("Utils.JSONUtils.put("+varName+", "+getValue(val, nom)+");");
					System.err.println(nom);
				}
			}

			/**
			 * The first use of a key gives the key itself, later uses add a counter: "data", then
			 * "data1", then "data2".
			 */
			private String getNomVariable(String key){
				if(!keys.containsKey(key)){
					keys.put(key, 0);
				} else {
					keys.put(key, keys.get(key)+1);
				}

				return key + (keys.get(key) == 0 ? "" : keys.get(key));
			}

			/**
			 * Objects and arrays emit their own declaration and content lines and return the
			 * variable name; other values return a literal, with JSONObject.NULL as its constant
			 * name, strings wrapped in double quotes and null as null.
			 */
			private Object getValue(Object object, String varName){
				if(object instanceof JSONObject){
					lines.add("JSONObject "+varName+" = new JSONObject();");
					addJSONObjectContent((JSONObject) object, varName);
				} else if(object instanceof JSONArray){
					lines.add("JSONArray "+varName+" = new JSONArray();");
					addJSONArrayContent((JSONArray) object, varName);
				} else {
					if(object == null){
						object = null;
					} else if(object.equals(JSONObject.NULL)){
						object = "JSONObject.NULL";
					} else if(object instanceof String) {
						object = "\""+object+"\"";
					}
					return object;
				}

				return varName;
			}
		}
	}

	/* Files */


	public static class FileUtils {
		/**
		 * With overwrite, an existing file or folder at the path is removed first and an empty
		 * file created; parent folders are not created, errors are only printed, and the File is
		 * returned either way.
		 */
		public static File createFile(String path, boolean overwrite) {
			File file = new File(path);
			if(!file.exists() || overwrite) {
				try {
					if(file.exists())
						removeFolderAndContent(path);
					file.createNewFile();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return file;
		}

		/**
		 * Returns the File even when mkdirs fails; null only when mkdirs throws.
		 */
		public static File createDir(String path) {
			File file = new File(path);
			if(!file.exists() || !file.isDirectory()) {
				try {
					file.mkdirs();
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			return file;
		}

		/**
		 * Copies recursively through moveFileTo; the source is not deleted, and a path that is
		 * neither file nor folder is ignored.
		 */
		public static void moveFolderAndContent(String pathSource, String pathDestination){
			File source = new File(pathSource);

			if(source.isDirectory()) {
				createDir(pathDestination);
				for(String aChildren : source.list()) {
					File child = new File(source, aChildren);
					String newPath = pathDestination + "/" + child.getName();
					moveFolderAndContent(child.getAbsolutePath(), newPath);
				}
			} else {
				if(source.isFile()) {
					moveFileTo(pathSource, pathDestination);
				}
			}
		}

		/**
		 * A missing source is printed and nothing is written; the boolean result of the stream
		 * overload is dropped.
		 */
		public static void moveFileTo(String pathSource, String destination){
			try {
				moveFileTo(new FileInputStream(pathSource), destination);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Overwrites destination and copies in 1 KB chunks. Both streams are closed in every
		 * case. Returns false on any exception.
		 */
		public static boolean moveFileTo(InputStream inputStream, String destination) {
			OutputStream realOutput = null;
			try {
				// createFile with overwrite empties the destination first, removing it even if it
				// is a folder with content.
				createFile(destination, true);
				realOutput = new FileOutputStream(destination,false);
				byte[] buffer = new byte[1024];
				int length;
				while ((length = inputStream.read(buffer)) != -1)
				{
					realOutput.write(buffer, 0, length);
				}
				inputStream.close();
				realOutput.flush();
				realOutput.close();

				return true;
			} catch (Exception ignored) {
				ignored.printStackTrace();
				return false;
			} finally {
				try { inputStream.close(); } catch (Exception ignored) {}
				try { if (realOutput != null) realOutput.close(); } catch (Exception ignored) {}
			}
		}

		/**
		 * Removes the folder itself as well as its content.
		 */
		public static boolean removeFolderAndContent(String pathSource){
			return removeFolderAndContent(pathSource, true);
		}

		/**
		 * Child folders are always removed whole; withDir only decides whether the top folder goes
		 * too. A missing path returns false with withDir and true without.
		 */
		public static boolean removeFolderAndContent(String pathSource, boolean withDir) {
			File source = new File(pathSource);
			boolean success = true;
			if(source.isDirectory()) {
				File[] files = source.listFiles();

				for(File child : files) {
					// success stays false once any deletion fails, but the loop goes on deleting
					// the rest.
					success &= child.isDirectory() ? removeFolderAndContent(child.getAbsolutePath()) : child.delete();
				}
			}

			if(withDir)
				success = source.delete() && success;

			return success;
		}

		/**
		 * Appends by default.
		 */
		public static File putContent(String fileName, String fileContent, String dirFilePath){
			return putContent(fileName, fileContent, dirFilePath, true);
		}

		/**
		 * A null dirFilePath makes fileName the whole path; otherwise the folder is created if
		 * needed, and a folder that cannot be written gives null.
		 */
		public static File putContent(String fileName, String fileContent, String dirFilePath, boolean append){
			File file;
			if(dirFilePath != null){
				File dir = new File(dirFilePath);
				if (!dir.exists()) {
					dir.mkdirs();
				}

				if(!dir.canWrite()){
					return null;
				}

				file = new File(dirFilePath, fileName);
			} else {
				file = new File(fileName);
			}

			return putContent(file, fileContent, append);
		}

		/**
		 * Creates the file if it is missing and returns it after writing, or null on a null file
		 * or any failure.
		 */
		public static File putContent(File file, String fileContent, boolean append){
			if (file == null)
				return null;

			try {
				if (!file.exists()) {
					file.createNewFile();
				}

				// append decides whether existing content is kept; the text is encoded with the
				// platform's default charset.
				FileWriter fileWritter = new FileWriter(file.getAbsolutePath(), append);
				try {
					fileWritter.write(fileContent, 0, fileContent.length());
					fileWritter.flush();
				} finally {
					fileWritter.close();
				}

				return file;

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Sizes the buffer from available() and fills it with one read, decoding with the default
		 * charset; any failure gives "".
		 */
		public static String getFileContent(File fl){
			try {
				FileInputStream fin = new FileInputStream(fl);
				String ret = "";
				byte[] fileBytes;
				try {
					fileBytes = new byte[fin.available()];

					fin.read(fileBytes);
				} finally {
					fin.close();
				}

				ret = new String(fileBytes);

				return ret;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		/**
		 * A missing PDF viewer is ignored. The file goes through the app's FileProvider (package
		 * name plus ".provider"), so it must lie in one of its folders.
		 */
		public static void openPDF(File file){
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(FileProvider.getUriForFile(RCTpe.getContext(), RCTpe.getContext().getPackageName() + ".provider", file), "application/pdf");
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);

			// The context is the application's, so the chooser needs a new task.
			final Intent intent = Intent.createChooser(i, "Open File").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			try {
				RCTpe.getContext().startActivity(intent);
			} catch (ActivityNotFoundException ignored) {
			}
		}

		/**
		 * A missing folder or file returns silently; the result of delete is not checked.
		 */
		public static void deleteFile(String fileName, String dirFilePath){
			File file;

			if(dirFilePath != null){
				File dir = new File(dirFilePath);
				if (!dir.exists()) {
					return;
				}
				file = new File(dirFilePath, fileName);
			} else {
				file = new File(fileName);
			}

			try {
				if (!file.exists()) {
					return;
				}

				file.delete();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/* Images */

	public static class BitmapUtils {

		/**
		 * Needs a measured view; a zero width or height gives null. A 200 by 100 view gives an
		 * ARGB_8888 bitmap of 4 bytes per pixel, 80,000 bytes.
		 */
		public static Bitmap createBitmapFromView(View view) {
			if(view.getMeasuredWidth() <= 0 || view.getMeasuredHeight() <= 0){
				return null;
			}
			Bitmap img = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(img);
			view.draw(canvas);
			return img;
		}

	}

	/* Bluetooth */

	public static class BluetoothUtils {

		public static final String BLUETOOTH_UUID = "00000000-0000-1000-8000-00805F9B34FB";

		/**
		 * False when the device has no Bluetooth adapter.
		 */
		public static boolean isEnabled(){
			return BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled();
		}

		/**
		 * Copies the bonded devices into a list; without an adapter the list is empty.
		 */
		public static List<BluetoothDevice> getPairedDevices(){
			Set<BluetoothDevice> pairedDevices = new HashSet(0);
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter != null) {
				pairedDevices = mBluetoothAdapter.getBondedDevices();
			}
			return new ArrayList<>(pairedDevices);
		}

		/**
		 * address is used as a regular expression by matches, and a null address throws.
		 */
		public static BluetoothDevice getPairedDeviceByAddress(String address) {
			List<BluetoothDevice> pairedDevices = getPairedDevices();
			for (BluetoothDevice paired : pairedDevices) {
				if (paired.getAddress().matches(address)) {
					return paired;
				}
			}
			return null;
		}

		/**
		 * Exact, case-sensitive match on the device name; a blank name gives null.
		 */
		public static BluetoothDevice getPairedDeviceByName(String name) {

			if(isBlank(name))
				return null;

			List<BluetoothDevice> pairedDevices = getPairedDevices();
			for (BluetoothDevice paired : pairedDevices) {
				if (name.equals(paired.getName())) {
					return paired;
				}
			}
			return null;
		}

		/**
		 * getRemoteDevice returns an object for any well-formed address, paired or not, and throws
		 * IllegalArgumentException for a malformed one.
		 */
		public static BluetoothDevice getRemoveDeviceByAddress(String address) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null) {
				BluetoothDevice device = adapter.getRemoteDevice(address);
				if (device != null) {
					return device;
				}
			}
			return null;
		}

	}

	/* Réseau */

	public static class EthernetUtils {

		public static String getIpAdress(){
			try {
				for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for(Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if(!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
							return inetAddress.getHostAddress();
						}
					}
				}
			} catch (SocketException ex) {
				ex.printStackTrace();
			}
			return "0.0.0.0";

		}

		public static String getIpPrefix() {
			String IP = getIpAdress();

			String[] splittedIp = IP.split("\\.");
			String prefix = splittedIp[0] + "." + splittedIp[1] + "." + splittedIp[2] + ".";

			return prefix;
		}

		/**
		 * A null context gives false; otherwise true while the active network is connected or
		 * connecting.
		 */
		public static boolean isNetworkAvailable(Context ctx) {

			if(ctx == null)
				return false;

			ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
		}

		/**
		 * Finds the local interface holding that address and formats its hardware address as
		 * dash-separated uppercase pairs, e.g. 02-00-00-00-00-01. An address on no local interface
		 * makes network null and, like any failure, gives "".
		 */
		public static String getMacAddressFromIP(String ipv4Add) {
			try {
				InetAddress addr = InetAddress.getByName(ipv4Add);
				NetworkInterface network = NetworkInterface.getByInetAddress(addr);
				byte[] mac = network.getHardwareAddress();
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < mac.length; i++)
					sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));


				System.out.println(sb.toString());
				return sb.toString();
			} catch (Exception e) {
				return "";
			}
		}

	}

	/* Threads */

	public static class ThreadUtils {
		/**
		 * The thread is created but not started. The wrapper prints the run time to stderr after
		 * the runnable ends, but not when the runnable throws.
		 */
		public static Thread create(String name, Runnable runnable) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					long start = System.currentTimeMillis();
					runnable.run();
					System.err.println(new SimpleDateFormat("HH:mm:ss.SSS", Locale.FRANCE).format(new Date())+" : Le thread ["+name+"] s'est terminée en "+(System.currentTimeMillis()-start)+"ms");
				}
			});

			// A blank name keeps the default thread name, though the timing line still prints the
			// given name.
			if(!isBlank(name))
				thread.setName(name);

			return thread;
		}

		/**
		 * Prefixes the name with the class's full name and a dot.
		 */
		public static Thread create(Class aclass, String name, Runnable runnable) {
			return create(aclass.getName()+"."+name, runnable);
		}

		/**
		 * Same as create with a class, but starts the thread before returning it.
		 */
		public static Thread createAndStart(Class myclass, String name, Runnable runnable) {
			Thread thread = create(myclass, name, runnable);
			thread.start();
			return thread;
		}
	}

}
