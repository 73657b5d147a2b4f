/*
 * Models a printer driven through the Epson SDK. It turns a free-text model name into an
 * EpsonModels id, keeps the print name in EpsonSDKParams so it survives JSON round trips, and
 * builds its print service and displayer lazily. Discovery runs through one static
 * SearchEpsonDeviceTask: doInBackground polls the SDK Finder for network printers, then lists USB
 * and paired Bluetooth devices whose names contain "tm", and onPostExecute passes the collected
 * PrinterToAdd entries to the listener. stopSearchDevices cancels that task and stops Finder, and
 * EpsonPrinterUtils calls it before each new search, so a new search replaces the previous one.
 */
package fr.zalritia.core.printer.printers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.epson.epsonio.DeviceInfo;
import com.epson.epsonio.EpsonIoException;
import com.epson.epsonio.Finder;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.ThreadPoolsManager;
import fr.zalritia.core.bluetooth.BluetoothUtils;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.printer.PrinterDisplayParams;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.printer.PrinterReader;
import fr.zalritia.core.printer.displayer.LMBDisplayer;
import fr.zalritia.core.printer.displayer.LMBEpsonDisplayer;
import fr.zalritia.core.printer.displayer.WithDisplayer;
import fr.zalritia.core.printer.printerServices.epson.LMBEpsonPrinterService;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.task.RCAsyncTask;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LMBEpsonTicketPrinter extends LMBAbstractTicketPrinter<LMBEpsonPrinterService> implements WithDisplayer
{

	private static final int barcodeWidthStep = 1;
	private static final int barcodeHeightStep = 25;
	private static final String PRINTER_TYPE_EPSON = "Epson";

	/**
	 * Created once by executeGetService and reused for every later call.
	 */
	private LMBEpsonPrinterService service;
	private int modelId;

	/**
	 * Used by discovery. targetForPrint is stored as nameForPrint in the new EpsonSDKParams. Only
	 * models flagged hybrid in EpsonModels get cheque reading and printing switched on.
	 */
	public LMBEpsonTicketPrinter(CONNEXION_TYPE connexionTYpe, String modelName, String address, String targetForPrint){
		super(connexionTYpe, DEVICE_MARQUE.EPSON, modelName);
		this.address = address;
		// For example, "TM-T88V" is normalised to "TM_T88V", which contains "TM_T88", so the id is
		// TM_T88's ordinal.
		this.modelId = EpsonModels.getIdFor(model);
		this.sdkParams = new EpsonSDKParams(targetForPrint);
		if(isHybridModel()){
			setLectureCheque(true);
			setImpressionCheque(true);
		}
	}

	public LMBEpsonTicketPrinter(PrinterModel model){
		super(DEVICE_MARQUE.EPSON, model);
		this.modelId = EpsonModels.getIdFor(this.model);
	}

	@Override
	public SDKParams init(JSONObject json) {
		return new EpsonSDKParams(json);
	}

	/**
	 * A non-blank nameForPrint is preferred unless the connection is Bluetooth, which always falls
	 * back to the address. Either way the USB prefix is stripped.
	 */
	public String getNameForPrint(){
		if( !StringUtils.isBlank(((EpsonSDKParams)sdkParams).nameForPrint) && getTypeConnexion() != LMBAbstractTicketPrinter.CONNEXION_TYPE.BT){
			return ((EpsonSDKParams)sdkParams).nameForPrint.replace(CONNEXION_TYPE.USB.prefix, "");
		}else{
			return getAddress().replace(CONNEXION_TYPE.USB.prefix, "");
		}
	}

    @Override
    protected PrinterDisplayParams.PrinterDefautParams getDefautParams() {
        return new PrinterDisplayParams.Epson(getModelId());
    }

	/**
	 * Unlike getNameForPrint, this keeps the USB prefix and adds it when missing. The prefixed
	 * value is written back into sdkParams, so later calls and toJSON see it, and the contains
	 * check stops it from being added twice.
	 */
	public String getNameForPrintCheque(){
		if( !StringUtils.isBlank(((EpsonSDKParams)sdkParams).nameForPrint) && getTypeConnexion() != LMBAbstractTicketPrinter.CONNEXION_TYPE.BT){
			if(getTypeConnexion() == CONNEXION_TYPE.USB && !((EpsonSDKParams)sdkParams).nameForPrint.contains(CONNEXION_TYPE.USB.prefix)){
				((EpsonSDKParams)sdkParams).nameForPrint = CONNEXION_TYPE.USB.prefix + ((EpsonSDKParams)sdkParams).nameForPrint;
			}
			return ((EpsonSDKParams)sdkParams).nameForPrint;
		}else{
			return getAddress();
		}
	}

	@Override
	public String getDisplayableTypeName() {
		return PRINTER_TYPE_EPSON;
	}

	public String getTarget(){
		return getTypeConnexion().prefix + getAddress();
	}

	public int getModelId() {
		return modelId;
	}

	@Override
	public String getModelName() {
		return EpsonModels.getModelName(getModelId());
	}

	public boolean isHybridModel(){
		return EpsonModels.isHybrid(getModelId());
	}

    /**
     * This tests the display name, while AcceptsLiasse tests the id. For TM_H6000, getModelName
     * gives "TM-H6000V", which lowercased contains "h6000".
     */
    @Override
    public boolean hasFonctionnaliteCheque() {
        return getModelName().toLowerCase().contains("h6000");
    }

    private LMBEpsonDisplayer displayer;
	@Override
	public LMBDisplayer getDisplayer() {
		if(displayer == null){
			displayer = new LMBEpsonDisplayer(this);
		}
		return displayer;
	}

	@Override
	public int getBarcodeWidthStep() {
		return barcodeWidthStep;
	}

	@Override
	public int getBarcodeHeightStep() {
		return barcodeHeightStep;
	}

	@Override
	public boolean AcceptsLiasse() {
		return getModelId() == EpsonModels.TM_H6000.getModelId();
	}

	public void majNameForPrint(String nameForPrint){
		((EpsonSDKParams)sdkParams).nameForPrint = nameForPrint;
	}

	@Override
	protected boolean needConnectBeforePrint() {
		return false;
	}

	/**
	 * The USB or plain service is chosen on the first call and cached, so a later change of
	 * connection type does not swap it.
	 */
	@Override
	public LMBEpsonPrinterService executeGetService(){
		if(service == null){
			if(isUSB()){
				service = new LMBEpsonPrinterService.USBService(this);
			}else {
				service = new LMBEpsonPrinterService(this);
			}
		}
		return service;
	}

	@Override
	public PrinterReader getPrinterReader() {
		return getService();
	}

	/**
	 * Inner, non-static class, so each instance is tied to its printer. Only nameForPrint is
	 * serialised, under "name_for_print".
	 */
	public class EpsonSDKParams extends LMBAbstractTicketPrinter.SDKParams{
		final static String NAME_FOR_PRINT = "name_for_print";

		String nameForPrint;

		EpsonSDKParams(JSONObject json){
			super();
			nameForPrint = GetterUtil.getString(json, NAME_FOR_PRINT);
		}

		EpsonSDKParams(String nameForPrint){
			super();
			this.nameForPrint = nameForPrint;
		}

		@Override
		protected JSONObject toJSON() {
			JSONObject json = new JSONObject();
			try {
				json.put(NAME_FOR_PRINT, nameForPrint);
			} catch (JSONException e) {
			}
			return json;
		}
	}

	/**
	 * Shared by every caller: holds the most recent search so stopSearchDevices can cancel it.
	 */
	private static SearchEpsonDeviceTask searchEpsonDeviceTask;

	/**
	 * The previous task is replaced without being cancelled here; EpsonPrinterUtils.searchDevices
	 * stops it first.
	 */
	public static void searchDevices(Context context, LMBPrinterUtils.DeviceSearchListener deviceSearchListener) {
		searchEpsonDeviceTask = new SearchEpsonDeviceTask(context, deviceSearchListener);
		searchEpsonDeviceTask.executeOnExecutor(ThreadPoolsManager.SAFE_THREAD_POOL_EXECUTOR);
	}

	public static void stopSearchDevices() {
		if (searchEpsonDeviceTask != null) {
			searchEpsonDeviceTask.cancel();
			searchEpsonDeviceTask = null;
		}

		// Finder is never used on an emulator. Elsewhere, NoClassDefFoundError and
		// UnsatisfiedLinkError are caught as well, so a missing SDK or native library does not
		// crash the stop.
		if(AndroidUtils.isEmulator()){
			return;
		}

		try {
			Finder.stop();
		}catch(Exception | NoClassDefFoundError | UnsatisfiedLinkError e){
			//Nothing to do
		}

	}

	public static class SearchEpsonDeviceTask extends RCAsyncTask {

		/**
		 * Weakly held so a running search does not keep the Context alive; get() can return null
		 * once the Context is collected.
		 */
		private WeakReference<Context> weakReference;
		private LMBPrinterUtils.DeviceSearchListener listener;
		/**
		 * Filled by checkDevice and the Bluetooth loop, and read by onPostExecute instead of its
		 * result argument.
		 */
		private List<PrinterToAdd> printers = new ArrayList<>();

		public SearchEpsonDeviceTask(Context context, LMBPrinterUtils.DeviceSearchListener listener) {
			super("Recherche device Epson");
			weakReference = new WeakReference<>(context);
			this.listener = listener;
		}

		@Override
		protected void onPreExecute() {
			if (listener != null) {
				listener.onPreExecute();
			}
		}

		@Override
		protected List<PrinterToAdd> doInBackground(Object... objects) {

			// Returns before any lookup, yet onPostExecute still reads the empty printers list, so
			// the listener gets onFinish with no devices.
			if(AndroidUtils.isEmulator()){
				return null;
			}

			Log_Dev.printers.i(SearchEpsonDeviceTask.class, "doInBackground", "");

			try {
				// Finder must be started before checkDevice(NETWORK) queries its device list. If
				// start throws, the network check is skipped, but USB and Bluetooth still run.
				Finder.start(weakReference.get(), 257, "255.255.255.255");
				checkDevice(CONNEXION_TYPE.NETWORK);
			}catch(Exception e){
				Log_Dev.printers.i(SearchEpsonDeviceTask.class, "doInBackground", e.getMessage());
			}

			try {
				checkDevice(CONNEXION_TYPE.USB);
			} catch (Exception e) {
				Log_Dev.printers.i(SearchEpsonDeviceTask.class, "doInBackground.startUSB", "SupportUsb.exception : " + e.getMessage());
				// Wrapped with status 255 so logError reports it as "UNSPECIFIED ERROR".
				EpsonIoException epsonIoException = new EpsonIoException(null, e);
				epsonIoException.setStatus(255);
				logError(epsonIoException);
			}

			if(Utils.BluetoothUtils.isEnabled()){
				List<BluetoothDevice> devices = BluetoothUtils.getPairedDevices();
				for (BluetoothDevice device : devices) {
					// The name is matched case-insensitively on "tm", and the Bluetooth address
					// serves as both the address and the print target.
					if (device.getName() != null && device.getName().toLowerCase().contains("tm")) {
						String deviceName = device.getName();
						String macAddress = device.getAddress();
						String deviceForPrint = device.getAddress();
						printers.add(new PrinterToAdd.Basic(new LMBEpsonTicketPrinter(CONNEXION_TYPE.BT, deviceName, macAddress, deviceForPrint)));
					}
				}
			}
			return printers;
		}

		/**
		 * Every step is gathered into one log string that is written once at the end.
		 */
		private void checkDevice(CONNEXION_TYPE cnxType){
			String log = cnxType.name() + " : start\n\r";

			if(cnxType == CONNEXION_TYPE.USB) {
				List<UsbDevice> devices = Utils.USBUtils.getPairedDevices();

				if (devices == null || devices.size() == 0) {
					log += cnxType.name() + " : devices empty\n\r";
				} else {
					for (UsbDevice device : devices) {
						String name = device.getProductName();
						if (name != null && name.toLowerCase().contains("tm")) {
							// Devices are added only while a listener is set; cancel clears it, so
							// a cancelled search stops collecting.
							if (listener != null) {
								// With USB permission, a printer is built with the serial number
								// as address and the system device name as print target. Without
								// it, a PrinterToAdd.USB entry is added instead.
								if (Utils.USBUtils.hasPermission(weakReference.get(), device)) {
									String deviceName = device.getProductName();
									String macAddress = device.getSerialNumber();
									String deviceForPrint = device.getDeviceName();
									printers.add(new PrinterToAdd.Basic(new LMBEpsonTicketPrinter(cnxType, deviceName, macAddress, deviceForPrint)));
								} else {
									printers.add(new PrinterToAdd.USB(device, DEVICE_MARQUE.EPSON));
								}
							}
						} else {
							log += cnxType.name() + " : device '" + name + "' is not 'tm'\n\r";
						}
					}
				}
			}else{
				// Up to five attempts are made. An empty list or an EpsonIoException waits 1500 ms
				// and tries again, so the worst case sleeps 7.5 s. The first non-empty list ends
				// the loop, even if none of its names contain "tm".
				int i = 0;
				while (i < 5) {
					log += "__________________________\n\r";

					log += cnxType.name() + " : essai " + (i + 1) + "\n\r";

					try {
						DeviceInfo[] deviceInfoList = Finder.getDeviceInfoList(-2);
						if (deviceInfoList == null || deviceInfoList.length == 0) {
							log += cnxType.name() + " : devices empty\n\r";
							Utils.sleep(1500);
						} else {
							for (DeviceInfo deviceInfo : deviceInfoList) {
								String name = deviceInfo.getPrinterName() == null ? "" : deviceInfo.getPrinterName();
								if (!name.toLowerCase().contains("tm")) {
									log += cnxType.name() + " : device '" + name + "' is not 'tm'\n\r";
									continue;
								}
								if (listener != null) {
									String deviceName = deviceInfo.getPrinterName();
									// For NETWORK the IP becomes the address, while the print
									// target is always the MAC address.
									String macAddress = cnxType == LMBAbstractTicketPrinter.CONNEXION_TYPE.NETWORK ? deviceInfo.getIpAddress() : deviceInfo.getMacAddress();
									String deviceForPrint = deviceInfo.getMacAddress();
									log += cnxType.name() + " : printer found : '" + deviceName + "' " + macAddress + "\n\r";
									printers.add(new PrinterToAdd.Basic(new LMBEpsonTicketPrinter(cnxType, deviceName, macAddress, deviceForPrint)));
								}
							}
							break;
						}
					} catch (EpsonIoException e) {
						logError(e);
						Utils.sleep(1500);
					}
					i++;
				}
			}

			log += cnxType.name() + " : end";
			Log_Dev.printers.i(SearchEpsonDeviceTask.class, "checkDevice", log);
		}

		@Override
		protected void onPostExecute(Object result) {
			Log_Dev.printers.i(SearchEpsonDeviceTask.class, "onPostExecute", printers != null ? String.valueOf(printers.size()) : "0");
			if (printers != null) {
				for (PrinterToAdd device : printers) {
					if (listener != null) {
						listener.onDeviceFound(device);
					}
				}
			}
			if (listener != null) {
				listener.onFinish();
			}
		}

		/**
		 * The listener is cleared before cancelling, so a background pass still running adds
		 * nothing more and reports nothing.
		 */
		public void cancel() {
			listener = null;
			super.cancel(true);
		}
	}

	/**
	 * Only the five statuses listed get a message; any other status is not logged.
	 */
	private static void logError(EpsonIoException error) {
		if(error.getStatus() == 6){
			Log_Dev.printers.w(LMBEpsonTicketPrinter.class, "logError", "SEARCH ALREADY IN PROGRESS");
		} else if(error.getStatus() == 7){
			Log_Dev.printers.w(LMBEpsonTicketPrinter.class, "logError", "COULD NOT EXECUTE PROCESS");
		} else if(error.getStatus() == 1){
			Log_Dev.printers.w(LMBEpsonTicketPrinter.class, "logError", "INVALID PARAMETER PASSED");
		} else if(error.getStatus() == 5){
			Log_Dev.printers.w(LMBEpsonTicketPrinter.class, "logError", "COULD NOT ALLOCATE MEMORY");
		} else if(error.getStatus() == 255){
			Log_Dev.printers.w(LMBEpsonTicketPrinter.class, "logError", "UNSPECIFIED ERROR");
		}
	}

	public static class EpsonPrinterUtils extends LMBAbstractTicketPrinter.AbstractPrinterUtils {

		@Override
		public void searchDevices(Context context, LMBPrinterUtils.DeviceSearchListener deviceSearchListener) {
			try {
				// Stopping first clears the shared task and Finder before a new search starts. An
				// UnsatisfiedLinkError from the SDK is logged instead of thrown.
				LMBEpsonTicketPrinter.stopSearchDevices();// static
				LMBEpsonTicketPrinter.searchDevices(context, deviceSearchListener);// static
			} catch (UnsatisfiedLinkError e) {
				Log_Dev.printers.w(LMBEpsonTicketPrinter.class, "searchDevices", e);
				e.printStackTrace();
			}
		}

		@Override
		public void stopSearchDevices() {
			LMBEpsonTicketPrinter.stopSearchDevices();// static
		}
	}

	/**
	 * Constants are matched against names by getIdFor, so a new model also needs a name that does
	 * not wrongly contain, or get contained in, another model's name.
	 */
	public enum EpsonModels{
		TM_M10("TM-m10"),
		TM_M30("TM-m30"),
		TM_P20("TM-P20"),
		TM_P60("TM-P60"),
		TM_P60II("TM-P60II"),
		TM_P80("TM-P80"),
		TM_T20("TM-T20"),
		TM_T60("TM-T60"),
		TM_T70("TM-T70"),
		TM_T81("TM-T81"),
		TM_T82("TM-T82"),
		TM_T83("TM-T83"),
		TM_T88("TM-T88", "V", false),
		TM_T90("TM-T90"),
		TM_T90KP("TM-T90KP"),
		TM_U220("TM-U220"),
		TM_U330("TM-U330"),
		TM_L90("TM-L90"),
		TM_H6000("TM-H6000","V", true),
		TM_T83III("TM-T83III"),
		TM_T100("TM-T100");
		
		private String modelName;
		private boolean isHybrid;
		private String suffix;
		public int modelId;

		EpsonModels(String modelName){
			this(modelName, false);
		}
		EpsonModels(String modelName, boolean isHybrid){
			this(modelName, "", isHybrid);
		}
		EpsonModels(String modelName, String suffix, boolean isHybrid){
			this.modelName = modelName;
			this.suffix = suffix;
			// Ids are declaration ordinals, so inserting or reordering constants shifts the id of
			// every constant after that point.
			this.modelId = this.ordinal();
			this.isHybrid = isHybrid;
		}

		public static int getIdFor(String inName){
			if(inName != null){
				// Names are matched by substring after upper-casing and turning "-" into "_", and
				// the longest matching name wins, the first in declaration order on a tie. So
				// "TM-T83III" resolves to TM_T83III rather than TM_T83. Null or
				// unmatched names fall back to TM_M30.
				inName = StringUtils.upperCase(inName.replace("-", "_"));
				EpsonModels best = null;
				for (EpsonModels model : EpsonModels.values()) {
					if (inName.contains(StringUtils.upperCase(model.modelName.replace("-", "_")))
							&& (best == null || model.modelName.length() > best.modelName.length())) {
						best = model;
					}
				}
				if (best != null) {
					return best.modelId;
				}
			}
			return EpsonModels.TM_M30.modelId;
		}

		/**
		 * Returns the name plus suffix: TM_T88 gives "TM-T88V", which getIdFor maps back to
		 * TM_T88. An unknown id falls back to "TM-M30".
		 */
		public static String getModelName(int modelId){
			for (EpsonModels emu : EpsonModels.values()) {
				if (emu.modelId == modelId)
					return emu.modelName +  StringUtils.defaultIfBlank(emu.suffix, "");
			}
			return EpsonModels.TM_M30.modelName;
		}

		/**
		 * Only TM_H6000 is declared hybrid; unknown ids count as not hybrid.
		 */
		static boolean isHybrid(int modelId){
			for (EpsonModels emu : EpsonModels.values()) {
				if (emu.modelId == modelId)
					return emu.isHybrid;
			}
			return false;
		}

		public int getModelId(){
			return modelId;
		}
	}

}
