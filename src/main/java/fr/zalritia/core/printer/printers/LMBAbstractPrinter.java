/*
 * Base class for printer devices: it holds identity fields (model, uuid, name, address, pairing
 * flag) and the manager that works with the printer. Subclasses supply the connection status, the
 * reader and the print routine. The capability queries and the drawer and check operations default
 * to "not supported" or no-op until a subclass overrides them. init must run before getManager
 * returns anything but null.
 */
package fr.zalritia.core.printer.printers;

import fr.zalritia.core.device.DeviceWithStatut;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.printer.CheckControlCallback;
import fr.zalritia.core.printer.PrinterReader;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.wrappers.LMBWrapperQueue;
import fr.zalritia.tpe.PaymentDevice;

import java.math.BigDecimal;
import java.util.Timer;

public abstract class LMBAbstractPrinter implements DeviceWithStatut {
	protected RCSinglePrinterManager manager;
	protected Timer timer;
	protected String model = "";
	protected String uuid;
	protected String deviceName;
	protected String address = "";
	protected boolean statutAppairage;

	/**
	 * Passes this printer to the manager, so the manager can only be built once the subclass
	 * fields it may read are set.
	 */
	protected void init(){
		manager = new RCSinglePrinterManager(this);
	}

	public RCSinglePrinterManager getManager() {
		return manager;
	}


	public abstract PrinterReader getPrinterReader();
	public boolean isImpressionCheque() {
		return false;
	}
	public boolean isLectureCheque() {
		return false;
	}

	/**
	 * No-op by default; only printers with a cash drawer override it.
	 */
	public void openDrawer(LMBPrintingCallback callback) {
	}

	public boolean isTiroirCaisse() {
		return false;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public boolean isMatched() {
		return statutAppairage;
	}

	/**
	 * Both conditions are needed: a paired printer whose status is anything other than CONNECTED
	 * still counts as disconnected.
	 */
	public boolean isConnected() {
		return isMatched() && getStatutConnexion() == PaymentDevice.StatutConnexion.CONNECTED;
	}

	/**
	 * A null param is replaced by the text "null" so that toString cannot throw; every entry is
	 * prefixed with the device name, for example "Printer1 : 42".
	 */
	public void logDebug(String log, Object param){
		if(param == null){
			param = "null";
		}
		Log_Dev.printers.d(getClass(),log,getDeviceName() + " : " + param.toString());
	}
	public void logInfo(String log, Object param){
		if(param == null){
			param = "null";
		}
		Log_Dev.printers.i(getClass(),log, getDeviceName() + " : " + param.toString());
	}
	public abstract PaymentDevice.StatutConnexion getStatutConnexion();

	public abstract void print(LMBWrapperQueue wrapperQueue, LMBPrintingCallback printingCallback);
	public void readCheck(CheckControlCallback callback) {}
	public void printCheck(BigDecimal amount, CheckControlCallback callback) {}

}
