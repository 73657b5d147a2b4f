/*
 * Chooses a usable printer and passes it to the listener. With no printer the listener gets null,
 * with one printer or no activity the first printer is used, and otherwise a selection popup is
 * shown. The constructor starts this right away, so the first two cases call back synchronously.
 */
package fr.zalritia.commons.process;

import android.app.Activity;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.SelectDevicePopup;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;

import java.util.List;

import nfc.NFC;

public class SelectPrinterProcess {

	public interface OnPrinterSelectedListener {
		void onPrinterSelected(LMBAbstractTicketPrinter printer);
	}

	private final Activity activity;
	private final OnPrinterSelectedListener listener;

	public SelectPrinterProcess(Activity activity, OnPrinterSelectedListener listener){
		this.activity = activity;
		this.listener = listener;
		start();
	}

	private void start() {
		List<LMBAbstractTicketPrinter> printers = LMBPrinterUtils.getUsablePrinterDevices();
		if(printers.isEmpty()){
			listener.onPrinterSelected(null);
		} else if(printers.size() == 1 || activity == null) {
			listener.onPrinterSelected(printers.get(0));
		} else{
			askChoose(printers);
		}
	}

	/**
	 * The activity must implement `NFC.ActivityListenable` or the cast throws; the favourite
	 * printer is passed to the popup along with the list.
	 */
	private void askChoose(List<LMBAbstractTicketPrinter> printers){
		new SelectDevicePopup<>(
				(NFC.ActivityListenable) activity,
				CommonsCore.getResourceString(activity, R.string.chose_printer),
				printers,
				LMBPrinterUtils.getFavoriPrinter(),
				true,
				(SelectDevicePopup.OnDeviceSelectedListener<LMBAbstractTicketPrinter>) listener::onPrinterSelected
		).show();
	}
}
