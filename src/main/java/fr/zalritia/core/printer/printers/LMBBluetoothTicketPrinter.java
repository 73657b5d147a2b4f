/*
 * A Bluetooth variant of the basic ESC/POS printer, which resolves its BluetoothDevice from the
 * paired devices by address. It acts as its own reader and gets its service from
 * LMBBluetoothPrinterService. Before each line goes to the byte encoding, accents are removed when
 * the display parameters say symbols cannot be shown.
 */
package fr.zalritia.core.printer.printers;

import android.bluetooth.BluetoothDevice;

import fr.zalritia.core.bluetooth.BluetoothUtils;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.printer.PrinterReader;
import fr.zalritia.core.printer.printerServices.LMBBluetoothPrinterService;
import fr.zalritia.core.printer.printerServices.LMBPrinterService;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.utils.StringsUtils;

import java.util.List;

public class LMBBluetoothTicketPrinter extends LMBBasicTicketPrinter {
	private static final String	PRINTER_TYPE_BLUETOOTH = "Bluetooth";
	protected BluetoothDevice	mDevice;


	public LMBBluetoothTicketPrinter(BluetoothDevice device) {
		this(device.getName(), device.getAddress());
		// The device passed in replaces the one found by address lookup, so it is kept even when
		// the paired-device lookup returns nothing.
		mDevice = device;
	}

	public LMBBluetoothTicketPrinter(BluetoothDevice device, LMBAbstractTicketPrinter.DEVICE_MARQUE marque) {
		this(device.getName(), marque, device.getAddress());
		mDevice = device;
	}

	public LMBBluetoothTicketPrinter(String deviceName, String address) {
		super(CONNEXION_TYPE.BT, deviceName);
		this.address = address;
		// Null when no paired device has this address; getBTDevice then returns null.
		mDevice = BluetoothUtils.getPairedDeviceByAddress(address);
	}

	public LMBBluetoothTicketPrinter(String deviceName, LMBAbstractTicketPrinter.DEVICE_MARQUE marque, String address) {
		super(CONNEXION_TYPE.BT, marque, deviceName);
		this.address = address;
		mDevice = BluetoothUtils.getPairedDeviceByAddress(address);
	}

	public LMBBluetoothTicketPrinter(PrinterModel printerModel) {
		super(printerModel);
		// The lookup uses whatever address the superclass constructor left in the field after
		// reading the model.
		mDevice = BluetoothUtils.getPairedDeviceByAddress(address);
	}

	public LMBBluetoothTicketPrinter(LMBAbstractTicketPrinter.DEVICE_MARQUE marque, PrinterModel printerModel) {
		super(marque, printerModel);
		mDevice = BluetoothUtils.getPairedDeviceByAddress(address);
	}

	@Override
	public LMBPrinterService executeGetService() {
		return LMBBluetoothPrinterService.getService(this);
	}

	@Override
	public PrinterReader getPrinterReader() {
		// The inherited LMBBasicTicketPrinter already implements PrinterReader, so the printer
		// itself builds the command bytes.
		return this;
	}

	public BluetoothDevice getBTDevice() {
		return mDevice;
	}

	@Override
	public String getDisplayableTypeName() {
		return PRINTER_TYPE_BLUETOOTH;
	}

	@Override
	public boolean setUtilisable() {
		return false;
	}


	@Override
	public void printLine(String text, JsonWrapperReader.TextAlign alignement, List<JsonWrapper.TextStyle> styles) {
		// Removing accents first keeps characters the printer cannot show from being printed as
		// replacement glyphs; for example, "café" is sent as "cafe".
		super.printLine(!displayParams.isSymbolDisplayable() ? StringsUtils.removeAccents(text) : text, alignement, styles);
	}
}
