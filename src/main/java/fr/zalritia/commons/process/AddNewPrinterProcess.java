/*
 * Guides the user through adding a ticket printer, starting with an automatic device search and
 * falling back to manual entry. Starting the process shows a progress spinner, asks each available
 * brand to search, and collects every reported printer whose address is not already saved into a
 * shared list that feeds a result popup. That popup opens on the first find or after ten seconds.
 * From it the user either taps a found printer or picks a network type or a paired Bluetooth
 * device by hand, and each path ends in addNewDevice, which saves the printer and notifies the
 * listener. The searching flag gates late search results and popup display, and close stops the
 * searches and resets the search callback.
 */
package fr.zalritia.commons.process;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.InputPopupNice;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RadioPopupNice;
import fr.zalritia.commons.popup.communication.SpinnerPopupNice;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.ui.utils.UiUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.Selectable;
import fr.zalritia.core.bluetooth.BluetoothUtils;
import fr.zalritia.core.device.DeviceModel;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.printers.LMBAuresTicketPrinter;
import fr.zalritia.core.printer.printers.LMBBluetoothTicketPrinter;
import fr.zalritia.core.printer.printers.LMBEpsonTicketPrinter;
import fr.zalritia.core.printer.printers.LMBNetworkTicketPrinter;
import fr.zalritia.core.printer.printers.LMBXPrinterTicketPrinter;
import fr.zalritia.core.printer.printers.PrinterToAdd;
import fr.zalritia.core.printer.printers.bixolon.LMBBixolonTicketPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.activity.ActivityListenable;
import fr.zalritia.core.utils.activity.ActivityListener;
import fr.zalritia.tpe.PaymentDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AddNewPrinterProcess {

	/**
	 * Spinner shown while searching; it is dismissed by the cancel tap or once the result popup
	 * opens.
	 */
	private LMBSVProgressHUD progressHUD;

	/**
	 * Callback handed to every brand search; created lazily in searchDevices and cleared by
	 * closePopupSearchDevices, so the next search gets a fresh one.
	 */
	private ResultSearchDevice resultSearchDevice;
	private SearchAndBindDevices searchAndBondDevices;
	/**
	 * True from searchDevices until stopSearchDevices; while false, found devices are dropped and
	 * showPopup does nothing, which also disarms the ten-second delayed popup after a cancel.
	 */
	private boolean searching = false;
	/**
	 * Set by showPopup when pairing prompts are still pending, so showAlertDeviceToBond opens the
	 * result popup once its queue empties.
	 */
	public boolean hasToShow = false;

	private int addresseLength;

	private final Activity activity;
	private final AddNewPrinterProcessListener listener;
	/**
	 * Printers found during this search and not yet saved; filled by ResultSearchDevice and read
	 * by currentAdapter, whose list is refreshed through showPopup calling notifyDataSetChanged.
	 */
	private final List<PrinterToAdd> printers;

	public interface AddNewPrinterProcessListener{
		/**
		 * Called once a printer has been marked usable and saved.
		 */
		void onNewPrinterAdded(LMBAbstractTicketPrinter printer);
		void refreshPrinterList();
	}

	/**
	 * The new instance is not returned; it is reached only through the dialogs and callbacks it
	 * registers.
	 */
	public static void start(Activity caller, AddNewPrinterProcessListener listener){
		new AddNewPrinterProcess(caller, listener);
	}
	/**
	 * The search starts right away, so constructing the process is enough to open the spinner.
	 */
	private AddNewPrinterProcess(Activity caller, AddNewPrinterProcessListener listener){
		this.activity = caller;
		this.listener = listener;
		printers = new ArrayList<>();
		onClickSearchDevices();
	}

	private final Selectable automatiqueSearch = new Selectable() {
		@Override
		public String getLabel(Context context) {
			return CommonsCore.getResourceString(activity, R.string.printer_auto_search);
		}

		@Override
		public long getId() {
			return 1;
		}
	};
	/**
	 * Id 2 is what showPrintersChoice compares against to route the choice to the network path.
	 */
	private final Selectable networkPrinter = new Selectable() {
		@Override
		public String getLabel(Context context) {
			return CommonsCore.getResourceString(activity, R.string.wifi);
		}

		@Override
		public long getId() {
			return 2;
		}
	};
	/**
	 * Id 3 routes the choice to the paired Bluetooth list; this option is offered only when at
	 * least one paired device is not yet saved.
	 */
	private final Selectable bluetoothDevices = new Selectable() {
		@Override
		public String getLabel(Context context) {
			return CommonsCore.getResourceString(activity, R.string.display_devices_bluetooth);
		}

		@Override
		public long getId() {
			return 3;
		}
	};

	/**
	 * Offers the manual path: network printer, or a paired Bluetooth device when one is left to
	 * add. The filtered device list is captured by the validate listener and passed on, so the
	 * Bluetooth dialog shows exactly the devices counted here.
	 */
	private void showPrintersChoice(){
		List<BluetoothDevice> bds = BluetoothUtils.getPairedDevices();
		List<SelectableBluetoothDevice> devices = new ArrayList<>();
		// Paired devices already saved by address are skipped; e.g. with two paired devices, one
		// of them already configured, the Bluetooth list holds one entry.
		for(BluetoothDevice bd : bds){
			if(!LMBPrinterUtils.isAlreadyAddedByAddress(bd .getAddress())){
				devices.add(new SelectableBluetoothDevice(bd));
			}
		}

		RadioPopupNice choicePopup = new RadioPopupNice(CommonsCore.getResourceString(activity, R.string.select_printer_type));
		choicePopup.setHorizontalButtons();
		choicePopup.addSelectableItem(networkPrinter);
		if(!devices.isEmpty() ){
			choicePopup.addSelectableItem(bluetoothDevices);
		}
		choicePopup.setOnValidateListener(new RadioPopupNice.OnPopupValidatedListener() {
			@Override
			public void onChoiceDone(Selectable selectedItem) {
				long selectedId = selectedItem.getId();
				if(selectedId == networkPrinter.getId()){
					onSearchNetworkDevice();
				} else if(selectedId == bluetoothDevices.getId()){
					onDisplayDevicesBluetooth(devices);
				}
			}
		});
		choicePopup.show(activity);
	}
	/**
	 * Entry point of the search; the spinner's comment tells the user that tapping it cancels,
	 * which OnClickCancelProgressSearchDevices handles.
	 */
	private void onClickSearchDevices() {
		progressHUD = new LMBSVProgressHUD(activity, CommonsCore.getResourceString(activity, R.string.acquisition_periph), true, true);
		progressHUD.showInView();
		progressHUD.setComment(CommonsCore.getResourceString(activity, R.string.acquisition_periph_cancel));
		progressHUD.setOnClickListener(new OnClickCancelProgressSearchDevices());

		searchDevices();
	}


	/**
	 * Cancels Bluetooth discovery and unregisters its receiver, then drops the helper; a null
	 * helper makes this a no-op, so it can be called repeatedly.
	 */
	private void stopSearchAndBindDevices() {
		if (searchAndBondDevices != null) {
			searchAndBondDevices.destroy();
			searchAndBondDevices = null;
		}
	}

	/**
	 * Each list item wraps a paired BluetoothDevice; the chosen one is cast back to reach the
	 * device and becomes a Bluetooth ticket printer.
	 */
	private void onDisplayDevicesBluetooth(List<SelectableBluetoothDevice> devices) {
		// choix parmi les périphériques Bluetooth appairés

		RadioPopupNice choicePopup = new RadioPopupNice(CommonsCore.getResourceString(activity, R.string.display_devices_bluetooth));
		choicePopup.setSelectableItems(devices);
		choicePopup.setHorizontalButtons();
		choicePopup.setOnValidateListener(new RadioPopupNice.OnPopupValidatedListener() {
			@Override
			public void onChoiceDone(Selectable selectedItem) {
				addNewDevice(new LMBBluetoothTicketPrinter(((SelectableBluetoothDevice)selectedItem).device));
			}
		});
		choicePopup.show(activity);
	}

	/**
	 * Asks which kind of network printer to add. Ids are not in display order: 0 XPrinter, 2
	 * Bixolon, 3 Epson, 4 Aures and 1 for the last entry, the generic printer form; the validate
	 * listener routes on these ids.
	 */
	private void onSearchNetworkDevice() {
		RadioPopupNice dialog = new RadioPopupNice(CommonsCore.getResourceString(activity, R.string.select_printer_type));
		dialog.addSelectableItem(new Selectable() {
			@Override
			public String getLabel(Context context) {
				return CommonsCore.getResourceString(activity, R.string.printer_type_xprinter);
			}

			@Override
			public long getId() {
				return 0;
			}
		});
		dialog.addSelectableItem(new Selectable() {
			@Override
			public String getLabel(Context context) {
				return CommonsCore.getResourceString(activity, R.string.printer_type_bixolon);
			}

			@Override
			public long getId() {
				return 2;
			}
		});
		dialog.addSelectableItem(new Selectable() {
			@Override
			public String getLabel(Context context) {
				return CommonsCore.getResourceString(activity, R.string.printer_type_epson);
			}

			@Override
			public long getId() {
				return 3;
			}
		});
		dialog.addSelectableItem(new Selectable() {
			@Override
			public String getLabel(Context context) {
				return CommonsCore.getResourceString(activity, R.string.printer_type_aures);
			}

			@Override
			public long getId() {
				return 4;
			}
		});
		dialog.addSelectableItem(new Selectable() {
			@Override
			public String getLabel(Context context) {
				return context.getString(R.string.autre);
			}

			@Override
			public long getId() {
				return 1;
			}
		});
		dialog.setOnValidateListener(new RadioPopupNice.OnPopupValidatedListener() {
			@Override
			public void onChoiceDone(Selectable selectedItem) {
				long selection = selectedItem.getId();
				if (selection == 0) {
					onClickXPrinterNetwork();
				} else if (selection == 2) {
					onClickBixolonNetwork();
				} else if (selection == 3) {
					onClickEpsonNetwork();
				} else if (selection == 4) {
					onClickAuresNetwork();
				} else if (selection == 1) {
					onClickAutomaticNetwork();
				}
			}
		});
		dialog.setHorizontalButtons();
		// Dismissing the type dialog stops any Bluetooth pairing search.
		dialog.setOnDismissListener(new AlertDialog.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				stopSearchAndBindDevices();
			}
		});
		dialog.show(activity);

	}

	/**
	 * XPrinter needs only an IP: a blank entry shows the missing-input error, an address already
	 * saved shows the duplicate error naming that printer, otherwise the printer is added and the
	 * keyboard hidden.
	 */
	private void onClickXPrinterNetwork() {
		InputPopupNice dialog = new InputPopupNice(CommonsCore.getResourceString(activity, R.string.network_printer_title));
		dialog.setHint("192.168.1.XXX");
		dialog.setOnValidateListener(new InputPopupNice.OnInputPopupValidatedListener() {
			@Override
			public void onValidated(String ip) {
				if (StringUtils.isAnyBlank(ip)) {
					MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.connect_missing_input), CommonsCore.getResourceString(activity, R.string.error));
					return;
				}
				// The stored printer is looked up only to name it in the message; if the lookup
				// returns null the add goes ahead.
				if (LMBPrinterUtils.isAlreadyAddedByAddress(ip)) {
					LMBAbstractTicketPrinter printer = LMBPrinterUtils.getByAddress(ip);
					if (printer != null) {
						MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.printer_address_already_exists, printer.getDeviceName()), CommonsCore.getResourceString(activity, R.string.error));
						return;
					}
				}
				addNewDevice(new LMBXPrinterTicketPrinter(LMBAbstractTicketPrinter.CONNEXION_TYPE.NETWORK, ip));
				KeyboardUtils.hideKeyboard(activity);
			}
		});
		dialog.show(activity);
	}

	/**
	 * Bixolon takes two steps, the IP from this input and then a model from chooseBixolonModel;
	 * the Device holder carries the IP across to the model callback.
	 */
	private void onClickBixolonNetwork() {
		Device device = new Device();
		InputPopupNice inputDialog = new InputPopupNice(CommonsCore.getResourceString(activity, R.string.network_printer_title));
		inputDialog.setHint("192.168.1.XXX");
		inputDialog.setOnValidateListener(new InputPopupNice.OnInputPopupValidatedListener() {
			@Override
			public void onValidated(String ip) {
				if (LMBPrinterUtils.isAlreadyAddedByAddress(ip)) {
					LMBAbstractTicketPrinter printer = LMBPrinterUtils.getByAddress(ip);
					if (printer != null) {
						MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.printer_address_already_exists, printer.getDeviceName()), CommonsCore.getResourceString(activity, R.string.error));
						return;
					}
				}
				device.ip = ip;
				chooseBixolonModel(new OnChooseBixolonModel() {
					@Override
					public void onChoose(String selectedItem) {
						device.model = selectedItem;
						// Both IP and model must be non-blank before the printer is built from the
						// activity, model and IP.
						if (StringUtils.isAnyBlank(device.ip, device.model)) {
							MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.connect_missing_input), CommonsCore.getResourceString(activity, R.string.warning));
							return;
						}
						addNewDevice(new LMBBixolonTicketPrinter(activity, LMBAbstractTicketPrinter.CONNEXION_TYPE.NETWORK, device.model, device.ip));
						KeyboardUtils.hideKeyboard(activity);
					}
				});
			}
		});
		inputDialog.show(activity);
	}

	/**
	 * Same two-step flow as Bixolon, with the model picked from the Epson model enum.
	 */
	private void onClickEpsonNetwork() {
		Device device = new Device();
		InputPopupNice inputDialog = new InputPopupNice(CommonsCore.getResourceString(activity, R.string.network_printer_title));
		inputDialog.setHint("192.168.1.XXX");
		inputDialog.setOnValidateListener(new InputPopupNice.OnInputPopupValidatedListener() {
			@Override
			public void onValidated(String ip) {
				if (LMBPrinterUtils.isAlreadyAddedByAddress(ip)) {
					LMBAbstractTicketPrinter printer = LMBPrinterUtils.getByAddress(ip);
					if (printer != null) {
						MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.printer_address_already_exists, printer.getDeviceName()), CommonsCore.getResourceString(activity, R.string.error));
						return;
					}
				}
				device.ip = ip;
				chooseEpsonModel(new OnChooseEpsonModel() {
					@Override
					public void onChoose(String selectedItem) {
						device.model = selectedItem;
						if (StringUtils.isAnyBlank(device.ip, device.model)) {
							MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.connect_missing_input), CommonsCore.getResourceString(activity, R.string.warning));
							return;
						}
						addNewDevice(new LMBEpsonTicketPrinter(LMBAbstractTicketPrinter.CONNEXION_TYPE.NETWORK, device.model + " " + device.ip, device.ip, ""));
						KeyboardUtils.hideKeyboard(activity);
					}
				});
			}
		});
		inputDialog.show(activity);
	}

	private interface OnChooseEpsonModel{
		void onChoose(String selectedItem);
	}
	/**
	 * Lists every EpsonModels value in a spinner; on validation the selected enum is turned into a
	 * string by GetterUtil.getString and handed to the caller.
	 */
	private void chooseEpsonModel(OnChooseEpsonModel listener){
		SpinnerPopupNice modelPopup = new SpinnerPopupNice(activity, CommonsCore.getResourceString(activity, R.string.network_printer_title_model), Arrays.asList(LMBEpsonTicketPrinter.EpsonModels.values()));
		modelPopup.setOnValidateListener(new SpinnerPopupNice.OnSpinnerPopupValidatedListener() {
			@Override
			public void onValidated() {
				Object selectedItem = modelPopup.getSelectedItem();
				listener.onChoose(GetterUtil.getString(selectedItem));
			}
		});
		modelPopup.show();
	}

	private interface OnChooseBixolonModel{
		void onChoose(String selectedItem);
	}
	/**
	 * Lists the entries of the modelList array resource; the selected item is cast to String, so
	 * that array must hold strings.
	 */
	private void chooseBixolonModel(OnChooseBixolonModel listener){
		SpinnerPopupNice modelPopup = new SpinnerPopupNice(activity, CommonsCore.getResourceString(activity, R.string.network_printer_title_model), CommonsCore.getResourceArray(activity, R.array.modelList));
		modelPopup.setOnValidateListener(new SpinnerPopupNice.OnSpinnerPopupValidatedListener() {
			@Override
			public void onValidated() {
				Object selectedItem = modelPopup.getSelectedItem();

				listener.onChoose((String) selectedItem);
			}
		});
		modelPopup.show();
	}

	/**
	 * Aures needs only an IP: the model is fixed to the ODP444 model name and the display name to
	 * a constant label.
	 */
	private void onClickAuresNetwork() {
		Device device = new Device();
		InputPopupNice inputDialog = new InputPopupNice(CommonsCore.getResourceString(activity, R.string.network_printer_title));
		inputDialog.setHint("192.168.1.XXX");
		inputDialog.setOnValidateListener(new InputPopupNice.OnInputPopupValidatedListener() {
			@Override
			public void onValidated(String ip) {
				if (LMBPrinterUtils.isAlreadyAddedByAddress(ip)) {
					LMBAbstractTicketPrinter printer = LMBPrinterUtils.getByAddress(ip);
					if (printer != null) {
						MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.printer_address_already_exists, printer.getDeviceName()), CommonsCore.getResourceString(activity, R.string.error));
						return;
					}
				}
				if (StringUtils.isAnyBlank(ip)) {
					MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.connect_missing_input), CommonsCore.getResourceString(activity, R.string.error));
					return;
				}
				device.ip = ip;
				addNewDevice(new LMBAuresTicketPrinter(LMBAbstractTicketPrinter.CONNEXION_TYPE.NETWORK, LMBAuresTicketPrinter.AuresModel.ODP444.getModelName(), device.ip, "Aures printer"));
				KeyboardUtils.hideKeyboard(activity);
			}
		});
		inputDialog.show(activity);
	}

	/**
	 * Generic network printer form with name, IP, port and queue fields in a custom layout; the
	 * cross hides the keyboard and dismisses without adding.
	 */
	private void onClickAutomaticNetwork() {
		AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

		View root	= activity.getLayoutInflater().inflate(R.layout.popup_add_network_printer, null, false);
		EditText editPrinterName 	= (EditText) root.findViewById(R.id.network_printer_label);
		EditText editIPAddress 		= (EditText) root.findViewById(R.id.network_printer_ipaddress);
		EditText txtPrinterPort 	= (EditText) root.findViewById(R.id.network_printer_port);
		EditText editPrinterQueue 	= (EditText) root.findViewById(R.id.network_printer_queue);
		View cross 					= root.findViewById(R.id.cross);
		View btnValidate 			= root.findViewById(R.id.button);

		cross.setOnClickListener((view) -> {
			KeyboardUtils.hideKeyboard(activity, editPrinterName);
			alertDialog.dismiss();
		});

		btnValidate.setOnClickListener((view) -> {
				String name = editPrinterName.getText().toString();
				String ip = editIPAddress.getText().toString();
				String port = txtPrinterPort.getText().toString();
				String queue = editPrinterQueue.getText().toString();
				// A saved printer with this IP blocks the add before the fields are checked for
				// blanks.
				if (LMBPrinterUtils.isAlreadyAddedByAddress(ip)) {
					LMBAbstractTicketPrinter printer = LMBPrinterUtils.getByAddress(ip);
					if (printer != null) {
						MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.printer_address_already_exists, printer.getDeviceName()), CommonsCore.getResourceString(activity, R.string.error));
						return;
					}
				}
				// All four fields must be non-blank.
				if (StringUtils.isAnyBlank(name, ip, port, queue)) {
					MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.connect_missing_input), CommonsCore.getResourceString(activity, R.string.warning));
					return;
				}
				int portNumber;
				// The port must parse as an int: "9100" gives 9100, while "91a0" throws and shows
				// the same missing-input warning as an empty field.
				try {
					portNumber = Integer.parseInt(port);
				} catch (NumberFormatException e) {
					MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.connect_missing_input), CommonsCore.getResourceString(activity, R.string.warning));
					return;
				}
				// The dialog is dismissed only after the add request; any error message above
				// returns early and leaves it open for correction.
				addNewDevice(new LMBNetworkTicketPrinter(name, ip, portNumber));
				KeyboardUtils.hideKeyboard(activity, editPrinterName);
				alertDialog.dismiss();
		});
		alertDialog.setView(root, 0, 0, 0, 0);
		alertDialog.show();
	}

	/**
	 * Stops every brand search, which clears searching so the pending delayed popup and late
	 * results are ignored, then removes the spinner.
	 */
	private class OnClickCancelProgressSearchDevices implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			stopSearchDevices();
			progressHUD.dismiss();
		}
	}

	/**
	 * Shown when addNewDevice finds the printer already saved; Yes restarts at the manual type
	 * choice, No ends the flow.
	 */
	private void periphAlreadyUsed() {
		YesNoPopupNice yesNoPopup = new YesNoPopupNice(CommonsCore.getResourceString(activity, R.string.periph_already_added), CommonsCore.getResourceString(activity, R.string.warning));
		yesNoPopup.setYesButtonText(CommonsCore.getResourceString(activity, R.string.yes));
		yesNoPopup.setNoButtonText(CommonsCore.getResourceString(activity, R.string.no));
		yesNoPopup.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
			@Override
			public void onPopupValidated(boolean yes) {
				if (yes) {
					showPrintersChoice();
				}
			}
		});
		yesNoPopup.show(activity);
	}

	/**
	 * Marks the search as running, ensures a result callback exists, schedules the result popup on
	 * the main thread after 10000 ms, then starts each brand search from getAvailableDevices with
	 * that callback.
	 */
	private void searchDevices() {
		Log_Dev.printers.i(getClass(),"searchDevices");

		searching = true;
		if (resultSearchDevice == null) {
			resultSearchDevice = new ResultSearchDevice("");
		}

		// The delayed popup lets the user reach the manual choice even when no device reports
		// within ten seconds; showPopup ignores it if the search was stopped meanwhile, and only
		// refreshes the list if the popup is already open.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				showPopup();
			}
		}, 10000);

		for(LMBAbstractTicketPrinter.DEVICE_MARQUE marque : getAvailableDevices()){
			marque.searchDevices(activity, resultSearchDevice);
		}
	}

	/**
	 * Wraps a paired Bluetooth device for RadioPopupNice; the label is name and address separated
	 * by two spaces, e.g. "Printer  00:11:22:33:44:55".
	 */
	private class SelectableBluetoothDevice implements Selectable {
		private BluetoothDevice device;

		private SelectableBluetoothDevice(BluetoothDevice bd){
			device = bd;
		}

		@Override
		final public String getLabel(Context context) {
			return (device.getName() + "  " + device.getAddress());
		}
	}

	/**
	 * On an Albert device model the list holds only AEVI; on any other model it holds every brand
	 * except AEVI, in enum order.
	 */
	private static List<LMBAbstractTicketPrinter.DEVICE_MARQUE> getAvailableDevices(){
		List<LMBAbstractTicketPrinter.DEVICE_MARQUE> devices = new ArrayList<>();
		if(DeviceModel.get() instanceof DeviceModel.Albert){
			devices.add(LMBAbstractTicketPrinter.DEVICE_MARQUE.AEVI);
		} else {
			for (LMBAbstractTicketPrinter.DEVICE_MARQUE marque : LMBAbstractTicketPrinter.DEVICE_MARQUE.values()) {
				if (marque != LMBAbstractTicketPrinter.DEVICE_MARQUE.AEVI) {
					devices.add(marque);
				}
			}
		}
		return devices;
	}

	/**
	 * Receives devices reported by the brand searches; params is returned unchanged by getParams
	 * and is the empty string passed by searchDevices.
	 */
	private class ResultSearchDevice extends LMBPrinterUtils.DeviceSearchListener {
		private final Object params;
		private ResultSearchDevice(Object params) {
			this.params = params;
		}

		@Override
		public void onDeviceFound(PrinterToAdd device) {
			// Results arriving after the search was stopped or closed are discarded.
			if (!searching) {
				return;
			}

			if(!tryAddPrinter(device)) {
				return;
			}

			// Found devices may be reported off the main thread, so the popup is opened or
			// refreshed through runOnUiThread.
			if( printers.size() > 0 && activity != null ) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showPopup();
					}
				});
			}
		}

		/**
		 * Accepts a device only if it and its address are non-null and no saved printer uses that
		 * address; accepted devices are appended to the shared printers list.
		 */
		private boolean tryAddPrinter(PrinterToAdd printerToAdd) {
			if (printerToAdd == null || printerToAdd.getAddress() == null) {
				return false;
			}
			if (LMBPrinterUtils.isAlreadyAddedByAddress(printerToAdd.getAddress())) {
				Log_Dev.printers.i(AddNewPrinterProcess.class, "tryAddPrinter", "Printer : "+printerToAdd.getDeviceName()+ " - "+printerToAdd.getAddress() +" already added (2)");
				return false;
			}
			printers.add(printerToAdd);
			return true;
		}

		@Override
		public Object getParams() {
			return this.params;
		}
	}

	/**
	 * Stops the search of every brand, not only those started by getAvailableDevices, and clears
	 * searching.
	 */
	private void stopSearchDevices() {
		for(LMBAbstractTicketPrinter.DEVICE_MARQUE marque : LMBAbstractTicketPrinter.DEVICE_MARQUE.values()){
			marque.stopSearchDevices();
		}
		searching = false;
	}

	/**
	 * Bluetooth discovery that asks to pair each unpaired named device it finds, one prompt at a
	 * time; done holds devices already asked about, toBind those waiting.
	 */
	private class SearchAndBindDevices {
		private final List<BluetoothDevice> done = new ArrayList<>();
		private final List<BluetoothDevice> toBind = new ArrayList<>();
		private final BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
		private final BroadcastReceiver bcr = new DeviceToBondReceiver();
		private AlertDialog.Builder dialogDeviceToBind = null;

        public void search() {

			// The debug flag gates this whole path; when it is off, nothing is registered and no
			// discovery starts.
			if(!DebugHolder.USE_IN_APP_BT_BINDING.get()){
				return;
			}

			if (bta != null) {
				// With Bluetooth off, asks the system to enable it under request code 4545; the
				// result listener shows the result code and calls search again. The activity must
				// implement ActivityListenable for the cast.
				if (!bta.isEnabled()) {
					Intent enableBtIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
					ActivityListenable listenableActivity = (ActivityListenable) activity;
					ActivityListener btActivityListener = new ActivityListener();
					btActivityListener.setOnActivityResultListener(new ActivityListener.OnActivityResultListener() {
						@Override
						public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
							if (requestCode == 4545) {
								Toast.makeText(activity, activity.getString(R.string.result)+" : "+resultCode, Toast.LENGTH_SHORT).show();
								search();
							}
							return false;
						}
					});
					listenableActivity.addActivityListener(btActivityListener);
					activity.startActivityForResult(enableBtIntent, 4545);
				} else {

					IntentFilter filter = new IntentFilter("android.bluetooth.device.action.FOUND");
					IntentFilter filterDone = new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_FINISHED");

					// Context.RECEIVER_EXPORTED exists only from TIRAMISU, so older levels use the
					// overload without flags.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						activity.registerReceiver(bcr, filter, Context.RECEIVER_EXPORTED);
						activity.registerReceiver(bcr, filterDone, Context.RECEIVER_EXPORTED);
					} else {
						activity.registerReceiver(bcr, filter);
						activity.registerReceiver(bcr, filterDone);
					}

					// Discovery results arrive in DeviceToBondReceiver.
					bta.startDiscovery();
				}
			}
		}

		/**
		 * Shows at most one pairing prompt and returns while one is open. When the queue is empty
		 * it opens the result popup if showPopup deferred it via hasToShow. Otherwise the first
		 * queued device moves to done, so it is not asked about again.
		 */
		private void showAlertDeviceToBond() {
			if(dialogDeviceToBind != null) {
				return;
			}

			if (toBind == null || toBind.isEmpty()) {
				if (resultSearchDevice != null && hasToShow) {
					showPopup();
				}
				return;
			}

			final BluetoothDevice bd = toBind.remove(0);
			done.add(bd);

			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						// createBond is called until it returns true or the counter runs out:
						// success on the first call leaves attempt at 10, while ten failures bring
						// it to 0 and one more call ends the loop. With attempt above zero the
						// brand searches restart so the newly bonded device can be found.
						int attempt = 10;
						while (!bd.createBond() && attempt > 0) {
							attempt--;
						}
						if (attempt > 0) {
							stopSearchDevices();
							searchDevices();
						}
					}
					// Either answer clears the open prompt and moves on to the next queued device.
					dialogDeviceToBind = null;
					showAlertDeviceToBond();
				}
			};
			dialogDeviceToBind = new AlertDialog.Builder(activity).setMessage(CommonsCore.getResourceString(activity, R.string.ask_pairing_device_for_print, bd.getName()));
			dialogDeviceToBind.setPositiveButton(CommonsCore.getResourceString(activity, R.string.yes), listener);
			dialogDeviceToBind.setNegativeButton(CommonsCore.getResourceString(activity, R.string.no), listener);

			dialogDeviceToBind.show();
		}

		/**
		 * Exceptions are swallowed because unregisterReceiver throws when the receiver was never
		 * registered, as when search returned early.
		 */
		public void destroy() {
			try {
                if (bta != null) {
					bta.cancelDiscovery();
				}
                if (bcr != null) {
					activity.unregisterReceiver(bcr);
                }
            } catch (Exception ignore) {
            }
		}

		/**
		 * True while a prompt is open or devices wait, which makes showPopup defer the result
		 * popup.
		 */
		public boolean hasDevicesToBond() {
			return dialogDeviceToBind != null || !toBind.isEmpty();
		}

		/**
		 * Handles only ACTION_FOUND; other actions, including DISCOVERY_FINISHED, are ignored. A
		 * found device is queued only if it has a name, is not already paired, and has not been
		 * queued or asked about before, compared by address.
		 */
		public class DeviceToBondReceiver extends BroadcastReceiver {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					// Get the BluetoothDevice object from the Intent
					BluetoothDevice foundDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (foundDevice.getName() == null) {
						return;
					}

					if(BluetoothUtils.getPairedDeviceByAddress(foundDevice.getAddress())!= null) {
						return;
					}

					for (BluetoothDevice bd : done) {
						if (bd.getAddress().equals(foundDevice.getAddress())) {
							return;
						}
					}
					for (BluetoothDevice bd : toBind) {
						if (bd.getAddress().equals(foundDevice.getAddress())) {
							return;
						}
					}
					toBind.add(foundDevice);
					showAlertDeviceToBond();
				}
			}
		}
	}


	// view popup all devices
	private AlertDialog popupImprimantes;
	/**
	 * Close button of the result popup; close also stops the searches.
	 */
	private final View.OnClickListener onClickClose = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			close();
		}
	};
	/**
	 * Backs the result popup's list with the shared printers list; each row shows a type icon,
	 * plus a brand icon and the address when the brand has an image.
	 */
	private final BaseAdapter currentAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return printers.size();
		}

		@Override
		public Object getItem(int position) {
			return printers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View root = convertView;
			if (root == null) {
				root = activity.getLayoutInflater().inflate(R.layout.object_periph_line, parent, false);
			}
			final PrinterToAdd printer = printers.get(position);
			ImageView type = root.findViewById(R.id.object_periph_type);
			type.setImageResource(RCCommons.getResPrinter(printer.type));
			int resourceImageBrand = RCCommons.getResourceImageBrand(printer.marque);
			// A brand image id of 0 means the brand has no image, so only the device name is
			// shown.
			if (resourceImageBrand != 0) {
				TextView name = root.findViewById(R.id.object_periph_name);
				name.setText(printer.getDeviceName() + " " + printer.getAddress());
				ImageView device = root.findViewById(R.id.object_periph_device);
				device.setImageResource(resourceImageBrand);
			} else {
				TextView name = root.findViewById(R.id.object_periph_name);
				name.setText(printer.getDeviceName());
			}

			// Tapping a row builds the real printer asynchronously and adds it when the response
			// arrives; the popup is closed right away, which also stops the searches.
			root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					printer.instanciatePrinter(activity, new GetResponse<LMBAbstractTicketPrinter>() {
						@Override
						public void onResponse(LMBAbstractTicketPrinter response) {
							addNewDevice(response);
						}
					});
					close();
				}
			});
			Appium.setId(root, Appium.AppiumId.CONFIG_PERIPH, printer.getDeviceName());
			return root;
		}

	};

	/**
	 * Opens the result popup, or refreshes its list if already open. Does nothing once searching
	 * is false, and defers by setting hasToShow while pairing prompts are pending. After showing
	 * the popup it dismisses the spinner.
	 */
	private void showPopup(){
		if (!searching) {
			return;
		}
		if(popupImprimantes != null){
			currentAdapter.notifyDataSetChanged();
			return;
		}
		if (searchAndBondDevices != null && searchAndBondDevices.hasDevicesToBond()) {
			hasToShow	= true;
			return;
		}

		ViewGroup root = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.layout_result_search_device, null, false);

		popupImprimantes = new AlertDialog.Builder(activity).create();
		popupImprimantes.setView(root, 0, 0, 0, 0);

		// bouton close
		View btnClose = root.findViewById(R.id.cross);
		btnClose.setOnClickListener(onClickClose);

		{
			TextView txtTitre = root.findViewById(R.id.popup_title);
			txtTitre.setText(CommonsCore.getResourceString(activity, R.string.peripheriques));
			LinearLayout additional = root.findViewById(R.id.additional_content);
			ListView listView = new ListView(activity);
			listView.setAdapter(currentAdapter);
			additional.addView(listView);
		}

		// choix manuel du type d'imprimante
		View btn_txt_trouver_periph = root.findViewById(R.id.txt_trouver_periph);
		// Manual choice: opens the type dialog and closes this popup, which stops the searches.
		btn_txt_trouver_periph.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPrintersChoice();
				close();
			}
		});


		// The popup cannot be dismissed by back or an outside touch, so it closes only through
		// handlers that call close and run its cleanup.
		popupImprimantes.setCancelable(false);
		popupImprimantes.setCanceledOnTouchOutside(false);
		popupImprimantes.show();
		progressHUD.dismiss();
	}

	/**
	 * Requires the popup to be open; it is called only from the popup's own handlers. Resetting
	 * popupImprimantes lets the next showPopup build a new dialog.
	 */
	private void close(){
		popupImprimantes.dismiss();
		popupImprimantes = null;
		closePopupSearchDevices();
	}

	/**
	 * Clearing resultSearchDevice makes the next searchDevices create a new callback.
	 */
	private void closePopupSearchDevices() {
		stopSearchAndBindDevices();
		stopSearchDevices();

		resultSearchDevice = null;
	}

	/**
	 * Mutable holder so the IP from the input callback and the model from the later model callback
	 * can be combined, since locals captured by anonymous classes must be effectively final.
	 */
	private class Device {
		String ip;
		String model;
	}

	/**
	 * Ajoute une nouvelle imprimante. Controle qu'elle n'est pas déjà dans la liste des connus
	 *
	 * Défini l'appareil comme utilisable et le sauvegarde
	 */
	private void addNewDevice(LMBAbstractTicketPrinter printer) {
		// A printer matching a saved one leads to the already-used prompt instead of saving.
		if(LMBPrinterUtils.isAlreadyAdded(printer)) {
			periphAlreadyUsed();
			return;
		}
		final Runnable onDone = new Runnable() {
			@Override
			public void run() {
				// When no printer is paired yet, the new one is made the favourite first; onFinish
				// runs whether that succeeds or fails.
				if (LMBPrinterUtils.getPairedPrinterDevices().isEmpty()) {
					UiUtils.Printers.setFavori(activity, printer, new LMBAbstractTicketPrinter.SetFavoriListener() {
						@Override
						public void onSuccess() {
							onFinish();
						}

						@Override
						public void onFailure() {
							onFinish();
						}
					});
				} else {
					// Otherwise the connection status is queried behind a loading view; the
					// callback may come off the main thread, so UI work goes through
					// runOnUiThread. The printer is saved even when not connected, with a warning
					// afterwards.
					final LMBSVProgressHUD loading = new LMBSVProgressHUD(activity).showInView(100);
					printer.getStatutConnexion(new LMBAbstractTicketPrinter.StatutConnexionListener() {
						@Override
						public void onEnd(PaymentDevice.StatutConnexion statut) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loading.dismiss();
									onFinish();
									if (printer.getStatutConnexion() != PaymentDevice.StatutConnexion.CONNECTED) {
										MessagePopupNice.show(activity, activity.getString(R.string.echec_connexion), activity.getString(R.string.warning));
									}
								}
							});
						}
					});
				}
			}

			// Marks the printer usable, saves it, then tells the listener.
			private void onFinish(){
				printer.setUtilisable();
				printer.saveDevice();
				listener.onNewPrinterAdded(printer);
			}
		};
		// Bixolon printers get a model chosen from modelList and set on them before onDone runs.
		if (printer instanceof LMBBixolonTicketPrinter) {
			chooseBixolonModel(new OnChooseBixolonModel() {
				@Override
				public void onChoose(String model) {
					((LMBBixolonTicketPrinter) printer).setModelName(model);
					onDone.run();
				}
			});
			return;
		}
			onDone.run();
	}
}
