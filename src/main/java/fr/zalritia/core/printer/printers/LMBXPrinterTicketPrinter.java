/*
 * Describes an XPrinter ticket printer, reached through a connection prefix plus an address, and
 * finds such printers. The printer builds one LMBXPrinterPrinterService for its address when first
 * asked and serves it as its reader. XPrinterUtils looks through paired Bluetooth devices whose
 * name contains "XP" and probes each one through an XPrinterServiceConnection. It reports each
 * success to the listener and calls onFinish once every probe has answered, or at once when there
 * is nothing to probe. A network scan starts five threads over 192.168.1.x that share the done
 * list and the searching flag.
 */
package fr.zalritia.core.printer.printers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.bluetooth.BluetoothUtils;
import fr.zalritia.core.printer.PrinterDisplayParams;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.printer.PrinterReader;
import fr.zalritia.core.printer.printerServices.LMBXPrinterPrinterService;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.utils.DateUtils;
import fr.zalritia.tpe.utils.Utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class LMBXPrinterTicketPrinter extends LMBAbstractTicketPrinter<LMBXPrinterPrinterService> {

	private static final String PRINTER_TYPE_XPRINTER = "XPrinter";
	private LMBXPrinterPrinterService service;

	public LMBXPrinterTicketPrinter(CONNEXION_TYPE typeConnexion, String deviceIdentifier) {
		// The identifier given to super carries the type as a prefix, so "AA:BB" becomes
		// "XPrinter:AA:BB"; the raw identifier is kept apart as the address used for connections.
		super(typeConnexion, DEVICE_MARQUE.XPRINTER, PRINTER_TYPE_XPRINTER + ":" + deviceIdentifier);
		this.address = deviceIdentifier;
	}

    public LMBXPrinterTicketPrinter(PrinterModel printerModel) {
        super(DEVICE_MARQUE.XPRINTER, printerModel);
    }

	@Override
	protected PrinterDisplayParams.PrinterDefautParams getDefautParams() {
		return new PrinterDisplayParams.XPrinter();
	}

	@Override
	public String getDisplayableTypeName() {
		return PRINTER_TYPE_XPRINTER;
	}

	public String getTarget() {
		// The connection type's prefix is joined straight to the address, with no separator added
		// here.
		return getTypeConnexion().prefix + getAddress();
	}

	@Override
	public LMBXPrinterPrinterService executeGetService() {
		// The service is created once and then reused, so a later change to address does not reach
		// a service that already exists.
		if (service == null) {
			service = new LMBXPrinterPrinterService(this.address);
		}
		return service;
	}

	@Override
	public PrinterReader getPrinterReader() {
		return getService();
	}

	@Override
	public int getBarcodeHeightStep(){
		return 25;
	}

	@Override
	public int getBarcodeWidthStep(){
		return 1;
	}

	@Override
	public boolean setUtilisable() {
		return false;
	}

	////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////// UTILS
	////////////////////////////////////////////////////////////.

	public static class XPrinterUtils extends AbstractPrinterUtils {

		/**
		 * Shared by every scan thread and replaced when a network scan starts; it holds the IPs
		 * already claimed, so a thread that reaches an address another thread covered stops
		 * instead of probing it twice.
		 */
		private static List<Integer> done = new ArrayList<>();
		private static DateUtils.TimeEstimator estimator;
		/**
		 * Blocks overlapping searches and also keeps the network threads looping; only
		 * stopSearchDevices sets it back to false.
		 */
		private boolean searching = false;

		@Override
		public void searchDevices(Context context, LMBPrinterUtils.DeviceSearchListener listener) {
			if(searching) return;
			searching = true;
			if(Utils.BluetoothUtils.isEnabled()) {
				searchBluetooth(listener); // Recherche en bluetooth
			}else {
				listener.onFinish();
			}
		}

		@Override
		public void stopSearchDevices() {
			searching = false;
		}

		private void searchBluetooth(LMBPrinterUtils.DeviceSearchListener listener) {
			List<BluetoothDevice> pairedDevices = BluetoothUtils.getPairedDevices();
			if(pairedDevices.isEmpty()) {
				listener.onFinish();
				return;
			}

			// The set keeps each matching device only once before probing.
			Set<BluetoothDevice> xprinters = new HashSet<>();
			for (BluetoothDevice pairedDevice : pairedDevices) {
				// Devices with a null name are skipped, and the match is a case-sensitive
				// substring test.
				if(pairedDevice.getName() != null && pairedDevice.getName().contains("XP")){
					xprinters.add(pairedDevice);
				}
			}

			if(xprinters.isEmpty()) {
				listener.onFinish();
				return;
			}

			// The search finishes once every probed device has answered.
			AtomicInteger remaining = new AtomicInteger(xprinters.size());
			for (BluetoothDevice b : xprinters) {
				LMBXPrinterPrinterService.XPrinterServiceConnection serviceConnection = LMBXPrinterPrinterService.XPrinterServiceConnection.getService(b.getAddress());
				serviceConnection.connect(b.getAddress(), new LMBXPrinterPrinterService.XPrinterServiceConnection.OnResult() {
					@Override
					public void onSuccess() {
						listener.onDeviceFound(new PrinterToAdd.Basic(new LMBXPrinterTicketPrinter(CONNEXION_TYPE.BT, b.getAddress())));
						if(remaining.decrementAndGet() == 0) listener.onFinish();
					}

					@Override
					public void onFailure() {
						// A failed probe's connection is destroyed, while a successful one is left
						// open.
						serviceConnection.destroy();
						if(remaining.decrementAndGet() == 0) listener.onFinish();
					}
				});
			}
		}

		private void searchNetwork(LMBPrinterUtils.DeviceSearchListener listener){
			done = new ArrayList<>();
			estimator = new DateUtils.TimeEstimator();
			estimator.start();
			int id = 1;
			// i takes 25, 76, 127, 178 and 229, so five threads with ids 1 to 5 each start in a
			// different slice of the last octet.
			for(int i = 25; i < 255; i+=51,id++){
				ThreadTask t = new ThreadTask(i);
				t.id = id;
				t.listener = listener;
				t.start();
			}
		}

		private class ThreadTask extends Thread{

			public int id;
			public LMBPrinterUtils.DeviceSearchListener listener;
			/**
			 * The step to the next IP; its sign alternates and its size grows by one after each
			 * address.
			 */
			public int dichotomie = 1 ; // 1 ; -2 ; 3 ; -4 ; ...
			private boolean result = false;
			public int ip;
			private InetAddress address ;
			private String host;

			public ThreadTask(int ip){
				this.ip = ip ;
			}

			@Override
			public void run() {
				while(searching){
					if(address == null){
						AndroidUtils.sleep(300);
						try {
							// The thread ends at the subnet edges, where 1 and 254 and beyond are
							// excluded, or when another thread has already claimed this IP.
							if(ip <= 1 || ip >= 254){
								break;
							}
							if(done.contains(ip)){
								break;
							}
							host = "192.168.1."+ip;
							address = InetAddress.getByName(host);
							done.add(ip);
							// Progress is measured against 256 addresses, the whole last octet.
							estimator.estimate(done.size(), 256);
							// The thread zig-zags outward: starting at 25 it visits 25, 26, 24,
							// 27, 23, 28 and so on, because dichotomie runs 1, -2, 3, -4.
							ip = ip + dichotomie;
							dichotomie = (Math.abs(dichotomie) + 1) * (dichotomie > 0 ? -1 : 1);
						} catch (UnknownHostException e) {
							address = null;
							continue;
						}
						try {
							// The check waits up to 10 seconds; an unreachable host or an
							// exception resets address, so the next pass moves on to the next IP.
							if (!address.isReachable(10000)) {
								address = null;
								continue;
							}
						} catch (Exception e) {
							address = null;
							continue;
						}

						if(host == null || address == null){
							continue;
						}

						// The host is kept only when its canonical name is the dotted IP string
						// itself; any other name drops it.
						if(!host.equals(address.getCanonicalHostName())){
							address = null;
							continue;
						}

						LMBXPrinterPrinterService.XPrinterServiceConnection serviceConnection = LMBXPrinterPrinterService.XPrinterServiceConnection.getService(host);
						// The callbacks only set fields; while address is set and result is false,
						// the loop spins without sleeping until one of them fires.
						serviceConnection.connect(host, new LMBXPrinterPrinterService.XPrinterServiceConnection.OnResult() {
							@Override
							public void onSuccess() {
								result = true;
							}

							@Override
							public void onFailure() {
								serviceConnection.destroy();
								address = null;
							}
						});
					}
					// A success is reported as a NETWORK printer keyed by the IP, and the thread
					// then resets to probe its next address.
					if(result){
						listener.onDeviceFound(new PrinterToAdd.Basic(new LMBXPrinterTicketPrinter(CONNEXION_TYPE.NETWORK, host)));
						address = null;
						result = false;
					}
				}
			}
		}
	}

}
