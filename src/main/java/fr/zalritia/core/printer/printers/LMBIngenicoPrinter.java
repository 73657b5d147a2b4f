/*
 * Models a built-in Bluetooth printer reached at the fixed address Innerprinter_Address. It reuses
 * LMBBluetoothTicketPrinter and serves as its own PrinterReader. Both constructors replace the
 * device given to or restored by the superclass with the one resolved by
 * getIngenicoBluetoothDevice. Discovery in IngenicoPrinterUtils does not scan anything: it asks
 * the current DeviceModel for its printer and finishes straight away.
 */
package fr.zalritia.core.printer.printers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import fr.zalritia.core.CrashlyticsUtils;
import fr.zalritia.core.bluetooth.BluetoothUtils;
import fr.zalritia.core.device.DeviceModel;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.printer.PrinterDisplayParams;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.printer.PrinterReader;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;

import java.util.List;

public class LMBIngenicoPrinter extends LMBBluetoothTicketPrinter {

	/**
	 * Adresse MAC de l'imprimante intégrée
	 */
	protected final static String Innerprinter_Address = "00:01:02:03:0A:0B";

	public LMBIngenicoPrinter(BluetoothDevice device){
		super(device, DEVICE_MARQUE.INGENICO);
		this.mDevice = getIngenicoBluetoothDevice();
	}

	public LMBIngenicoPrinter(PrinterModel model){
		super(DEVICE_MARQUE.INGENICO, model);
		this.mDevice = getIngenicoBluetoothDevice();
	}

	/**
	 * First builds a device from the fixed address. If that gives null or throws, it scans the
	 * paired devices for an exact address match and returns null when none matches, so mDevice can
	 * end up null.
	 */
	public static BluetoothDevice getIngenicoBluetoothDevice() {
		BluetoothDevice mDevice = null;

		try {
			mDevice = BluetoothUtils.createWithMacAddress(Innerprinter_Address);
			if(mDevice != null){
				Log_Dev.printers.i(LMBIngenicoPrinter.class, "getIngenicoBluetoothDevice", "Create device: OK");
				return mDevice;
			}else{
				Log_Dev.printers.i(LMBIngenicoPrinter.class, "getIngenicoBluetoothDevice", "Create device: FAILURE");
			}
		} catch(Exception e){
			CrashlyticsUtils.recordException(e);
			e.printStackTrace();
		}

		List<BluetoothDevice> bondedDevices = BluetoothUtils.getPairedDevices();
		Log_Dev.printers.i(LMBIngenicoPrinter.class, "getIngenicoBluetoothDevice", bondedDevices.size() + " devices :");
		for (BluetoothDevice blueDevice : bondedDevices) {
			Log_Dev.printers.i(LMBIngenicoPrinter.class, "getIngenicoBluetoothDevice", "- " + blueDevice.getAddress());
			if(blueDevice.getAddress().equals(Innerprinter_Address)) {
				return blueDevice;
			}
		}
		return null;
	}

	@Override
	public String getDisplayableTypeName() {
		return "AECR C9";
	}

    @Override
    public PrinterDisplayParams.PrinterDefautParams getDefautParams() {
        return new PrinterDisplayParams.Ingenico();
    }

	@Override
	public int getBarcodeWidthStep() {
		return 0;
	}

	@Override
	public int getBarcodeHeightStep() {
		return 0;
	}

	@Override
	public PrinterReader getPrinterReader() {
		return this;
	}

	public static class IngenicoPrinterUtils extends LMBAbstractTicketPrinter.AbstractPrinterUtils {

		@Override
		public void searchDevices(Context context, LMBPrinterUtils.DeviceSearchListener deviceSearchListener) {
			try {
				DeviceModel deviceModel = DeviceModel.get();
				// On any other DeviceModel the cast throws. The exception is swallowed, and
				// onFinish is still called, so the listener always sees the search end.
				LMBAbstractTicketPrinter printer = ((DeviceModel.Ingenico)deviceModel).getPrinter();
				if(printer != null){
					deviceSearchListener.onDeviceFound(new PrinterToAdd.Basic(printer));
				}
			} catch (Exception e) {
				//Nothing to do
			}
			deviceSearchListener.onFinish();
		}

		@Override
		public void stopSearchDevices() {
			/**
			 * Nothing to do
			 */
		}
	}

}
