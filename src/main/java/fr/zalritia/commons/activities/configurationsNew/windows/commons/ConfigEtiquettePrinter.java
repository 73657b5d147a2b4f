/*
 * Shows a label-printer configuration window: the favourite printer in its own area, the available
 * printers listed below, and a button that starts the add-printer process. getView inflates
 * fragment_config_devices, initContent binds the default area and calls refreshPrinter, then
 * setListener wires the switch text to a device-selection popup. refreshPrinter rebuilds both
 * containers from EtiquettePrinterModel on each call, and it is reached from the add process, from
 * a popup selection through initContent, and from a row removal through listener. Each printer
 * view is produced by ConfigEtiquettePrinterViewGenerator with listener attached.
 */
package fr.zalritia.commons.activities.configurationsNew.windows.commons;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.WindowManagerButton;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;
import fr.zalritia.commons.activities.popup.SwitchDevicePopup;
import fr.zalritia.commons.process.AddNewEtiquettePrinterProcess;
import fr.zalritia.commons.ui.LMOnClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.display.LinearLayoutAdapter;
import fr.zalritia.core.etiquettePrinter.EtiquettePrinterModel;
import fr.zalritia.core.etiquettePrinter.LMBAbstractEtiquettePrinter;
import fr.zalritia.core.logger.Log_User;

import java.util.List;

public class ConfigEtiquettePrinter extends ConfigurationWindow {

	/**
	 * Root view from getView; refreshPrinter looks up containers in it, so every path into
	 * refreshPrinter depends on getView having run.
	 */
	private View layout;

	// Default printer
	protected TextView textNoDefault;
	protected TextView textSwitchDefault;
	protected LinearLayout layoutDefault;
	protected LinearLayout layoutAvailable;

	public ConfigEtiquettePrinter(Activity activity, ConfigurationWindowManager windowManager, int index) {
		// The add button is registered while the window is being built, before any view exists.
		super(activity, R.string.etiquette_printers, windowManager, index);

		addButtons();
	}

	protected void addButtons() {
		addButton(new WindowManagerButton(CommonsCore.getResourceString(activity, R.string.config_add_new_etiquette_printer), view -> {
			// Starts the add process on the UI thread; its refreshPrinterList callback rebuilds
			// the lists.
			activity.runOnUiThread(() -> AddNewEtiquettePrinterProcess.start(activity, new AddNewEtiquettePrinterProcess.AddNewEtiquettePrinterListener() {
				@Override
				public void refreshPrinterList() {
					refreshPrinter();
				}
			}));
		}));
	}

	@Override
	public View getView() {
		layout = inflater.inflate(R.layout.fragment_config_devices, null);

		initContent();
		setListener();
		return layout;
	}

	private void initContent() {
		layoutDefault = layout.findViewById(R.id.config_printer_default);

		TextView titleDefault = layout.findViewById(R.id.title_default);

		textSwitchDefault = layout.findViewById(R.id.change_default_printer);
		textNoDefault = layout.findViewById(R.id.no_default_printer);
		titleDefault.setText(CommonsCore.getResourceString(activity, R.string.printer_used_label));

		refreshPrinter();
	}

	private void setListener() {
		// The log value is the text of textSwitchDefault at the moment the listener is attached,
		// not at click time.
		textSwitchDefault.setOnClickListener(new LMOnClickListener(Log_User.Element.CONFIGURATION_MENU_CLICK_PERIPHERIQUES_DEFINE_PRINTER, textSwitchDefault.getText()) {
			@Override
			public void onClickDone(View v) {
				SwitchDevicePopup.EtiquettePrinter
						.build()
						.open(activity, new SwitchDevicePopup.ChangeDeviceListener<LMBAbstractEtiquettePrinter>() {
							@Override
							public void onSelected(LMBAbstractEtiquettePrinter device) {
								// initContent looks up the same views again in the unchanged
								// layout and refreshes, so the listener set here stays attached to
								// textSwitchDefault.
								initContent();
							}
						});
			}
		});
	}

	private void refreshPrinter() {
		layoutAvailable = layout.findViewById(R.id.config_printer_available);

		List<EtiquettePrinterModel> availablePrinters = EtiquettePrinterModel.getAvailablePrinters();
		EtiquettePrinterModel favoriPrinter = EtiquettePrinterModel.getFavoriPrinter();
		// Both containers are emptied first so repeated refreshes never duplicate rows.
		layoutAvailable.removeAllViews();
		layoutDefault.removeAllViews();
		// With no favourite and no available printer, only the prompt to define a favourite and
		// the no-default text are shown; example: empty list and null favourite give
		// config_define_favoris with textNoDefault visible.
		if(favoriPrinter == null && availablePrinters.size() <= 0){
			textSwitchDefault.setText(activity.getResources().getString(R.string.config_define_favoris));
			textNoDefault.setVisibility(View.VISIBLE);
		} else {

			textNoDefault.setVisibility(View.GONE);
			// The adapter only fills layoutAvailable when refreshList runs below.
			EtiquettePrinterAdapter dataAdapter = new EtiquettePrinterAdapter(layoutAvailable, availablePrinters);

			// A favourite gets a starred view with its details container hidden; otherwise the
			// same prompt as the empty case is shown above the available list.
			if(favoriPrinter != null){
				ConfigEtiquettePrinterViewGenerator viewGen = new ConfigEtiquettePrinterViewGenerator(activity, favoriPrinter);
				viewGen.setRemoveListener(listener);
				View v = viewGen.generateDefaultPrinterView();
				v.findViewById(R.id.star_printer).setVisibility(View.VISIBLE);
				v.findViewById(R.id.container_expand_details).setVisibility(View.GONE);
				textNoDefault.setVisibility(View.GONE);
				textSwitchDefault.setText(activity.getResources().getString(R.string.switch_default_printer));
				layoutDefault.addView(v);
			}else{
				// Printers are available but none is the favourite. The switch text then asks
				// the user to define one.
				textSwitchDefault.setText(activity.getResources().getString(R.string.config_define_favoris));
				textNoDefault.setVisibility(View.VISIBLE);
			}

			// Rows are added only while the activity is alive; otherwise the cleared container
			// stays empty.
			if(activity != null && !activity.isFinishing() && !activity.isDestroyed()) dataAdapter.refreshList();
		}
	}

	/**
	 * Shared with every generator: a removed printer triggers a full rebuild, and
	 * notifyDataSetChanged does nothing here.
	 */
	dataSetChangedListener listener = new dataSetChangedListener() {
		@Override
		public void notifyDataSetChanged(LMBAbstractEtiquettePrinter printer) {
		}

		@Override
		public void onPrinterRemoved(String printerUUID) {
			refreshPrinter();
		}
	};

	/**
	 * Callbacks a printer view uses to report changes back to this window.
	 */
	public interface dataSetChangedListener{
		void notifyDataSetChanged(LMBAbstractEtiquettePrinter printer);
		void onPrinterRemoved(String printerUUID);
	}

	/**
	 * Fills layoutAvailable with one inflated line per EtiquettePrinterModel.
	 */
	private class EtiquettePrinterAdapter extends LinearLayoutAdapter {
		private final List<EtiquettePrinterModel> devices;

		public EtiquettePrinterAdapter(LinearLayout container, List<EtiquettePrinterModel> devices) {
			super(container);
			this.devices = devices;
		}

		public void refreshList() {
			setItems(devices);
			notifyDataSetChanged();
		}

		@Override
		public View createView(Object item, int position) {
			// Each item gets a fresh layout_printer_config_lines view, later filled in
			// populateView.
			return activity.getLayoutInflater().inflate(R.layout.layout_printer_config_lines, null, false);
		}

		@Override
		public void populateView(Object item, View v, int position) {
			EtiquettePrinterModel device = (EtiquettePrinterModel) item;
			// Passing v to generate makes the generator fill this view instead of inflating
			// another one.
			ConfigEtiquettePrinterViewGenerator viewGen = new ConfigEtiquettePrinterViewGenerator(activity, device);
			viewGen.setRemoveListener(listener);
			viewGen.generate(v);
		}

	}
}
