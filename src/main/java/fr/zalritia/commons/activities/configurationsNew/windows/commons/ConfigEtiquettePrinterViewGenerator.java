/*
 * Builds or fills the view of one label printer from an EtiquettePrinterModel. generate and
 * generateDefaultPrinterView each pick the view into layout, call setContent, wire the delete
 * button through initSupprimer, then call initImpressionTest. setContent must run before
 * initImpressionTest, because it assigns contentStatus, the view that receives the test-print
 * listener. A delete or archive is reported through removeListener, and a rename saves and sends
 * the model and then updates the shown label.
 */
package fr.zalritia.commons.activities.configurationsNew.windows.commons;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.typeface.TypefaceTextView;
import fr.zalritia.commons.popup.communication.InputPopupNice;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.etiquettePrinter.EtiquettePrinterModel;
import fr.zalritia.core.etiquettePrinter.LMBAbstractEtiquettePrinter;
import fr.zalritia.core.etiquettePrinter.utils.LMBEtiquettePrinterUtils;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.wrappers.EtiquetteArticleWrapper;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

/**
 * Génère la vue d'une imprimante d'étiquettes : libellé modifiable, adresse,
 * lancement d'une impression de test et suppression / archivage.
 */
public class ConfigEtiquettePrinterViewGenerator {


	private final EtiquettePrinterModel etiquettePrinterModel;
	private final Activity activity;
	/**
	 * View being filled; every lookup in setContent searches it.
	 */
	private View layout;
	/**
	 * Notified after a delete or archive; left null, the printer is still removed but nobody is
	 * told.
	 */
	private ConfigEtiquettePrinter.dataSetChangedListener removeListener;
	/**
	 * Assigned in setContent and used by initImpressionTest as the test-print trigger.
	 */
	private TextView contentStatus;

	public ConfigEtiquettePrinterViewGenerator(Activity activity, EtiquettePrinterModel etiquettePrinterModel) {
		this.activity = activity;
		this.etiquettePrinterModel = etiquettePrinterModel;
	}


	public View generate(View containerLayout) {
		// A null container inflates a new line; otherwise the given view, as passed by the
		// adapter, is filled in place.
		if (containerLayout == null) {
			layout = activity.getLayoutInflater().inflate(R.layout.layout_printer_config_lines, null, false);
		} else {
			layout = containerLayout;
		}
		setContent();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// setMargins takes pixels, so each row gets 20 px above and below; these params replace
		// any the view had.
		params.setMargins(0, 20, 0, 20);
        layout.setLayoutParams(params);

		// The same LM uuid is used for the delete and for the removal notice.
		initSupprimer(activity, layout.findViewById(R.id.btnSupprimer), etiquettePrinterModel.getLmUuid(), new Runnable() {
			@Override
			public void run() {
				if (removeListener != null) {
					removeListener.onPrinterRemoved(etiquettePrinterModel.getLmUuid());
				}
			}
		});

		initImpressionTest();

		return layout;
	}


	public View generateDefaultPrinterView() {
		if (CommonsCore.isTabMode()) {
			layout = activity.getLayoutInflater().inflate(R.layout.layout_printer_config_lines, null, false);
		}
		setContent();
		initSupprimer(activity, layout.findViewById(R.id.btnSupprimer), etiquettePrinterModel.getLmUuid(), new Runnable() {
			@Override
			public void run() {
				if (removeListener != null) {
					removeListener.onPrinterRemoved(etiquettePrinterModel.getLmUuid());
				}
			}
		});

		initImpressionTest();

		return layout;
	}

	public void setContent() {
		TypefaceTextView libPrinter = layout.findViewById(R.id.lib_printer);
		libPrinter.setText(etiquettePrinterModel.getDeviceName());

		TextView titleStatus = layout.findViewById(R.id.title_status);
		contentStatus = layout.findViewById(R.id.content_status);

		// address_label is formatted with the printer address as its argument.
		titleStatus.setText(CommonsCore.getResourceString(activity, R.string.address_label, etiquettePrinterModel.getAddress()));
		titleStatus.setVisibility(View.VISIBLE);
		// The status text is what the user taps to launch a test print.
		contentStatus.setText(R.string.config_printer_launch_test);
		contentStatus.setVisibility(View.VISIBLE);
		// The label view is handed over so a rename can update it directly.
		layout.findViewById(R.id.config_printer_edit_lib).setOnClickListener(view -> onClickEditEtiquettePrinterName(libPrinter));
	}

	/**
	 * Returns without attaching anything when the button or context is null or the id is blank.
	 */
	public static void initSupprimer(Context context, View btnSupprimer, String idPrinter, Runnable onDeleted){
		if(btnSupprimer == null) return;
		if(context == null) return;
		if(StringUtils.isBlank(idPrinter)) return;

		btnSupprimer.setOnClickListener(new PerformedClickListener(Log_User.Element.CONFIGURATION_MENU_CLICK_PERIPHERIQUES_DELETE_PRINTER, idPrinter) {
			@Override
			public void performClick(View v) {
				YesNoPopupNice popup = new YesNoPopupNice(CommonsCore.getResourceString(context, R.string.delete_peripherique_sure), CommonsCore.getResourceString(context, R.string.delete));
				popup.setNoButtonText(CommonsCore.getResourceString(context, R.string.delete));
				// The yes button reads archiver and the no button reads delete, so true archives
				// and false deletes; onDeleted runs in both cases.
				popup.setYesButtonText(CommonsCore.getResourceString(context, R.string.archiver));
				popup.setOnValidateListener(aBoolean -> {
					if (aBoolean){
						LMBEtiquettePrinterUtils.archivePrinter(idPrinter);
					}else{
						LMBEtiquettePrinterUtils.deletePrinter(idPrinter);
					}
					if(onDeleted!=null) onDeleted.run();
				});
				popup.show(context);
			}
		});
	}

	public void initImpressionTest(){
		// The logged value is the device name with spec appended.
		contentStatus.setOnClickListener(new PerformedClickListener(Log_User.Element.CONFIGURATION_MENU_CLICK_PERIPHERIQUES_LAUNCH_PRINTER_TEST, etiquettePrinterModel.getDeviceName() + "spec") {
			@Override
			public void performClick(View v) {
				// Builds a printer instance from the model for this test only.
				LMBAbstractEtiquettePrinter printer = etiquettePrinterModel.instanciate(null);
				// Fixed sample article for the test label; its first barcode matches the value
				// given to the wrapper.
				LMBArticle article = new LMBArticle();
				article.setLibelle("001 SUPER MAMAN");
				article.setPuTTC(new BigDecimal("3.95"));
				article.setReference1("76009400");
				article.setCodeBarre1("5051276115719");

				// The label job is queued before Print is called with the callback.
				RCSinglePrinterManager.Queue(printer, new EtiquetteArticleWrapper("5051276115719", article));
				RCSinglePrinterManager.Print(printer, new LMBPrintingCallback() {
					@Override
					public void onFailed(String errorMsg) {
						// The toast is posted through runOnUiThread, so it is shown on the UI
						// thread whichever thread reports the failure.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(activity, activity.getString(R.string.echec_impression_, errorMsg), Toast.LENGTH_LONG).show();
							}
						});
					}

					@Override
					public void onDone() {

					}
				});
			}
		});
	}

	public void setRemoveListener(ConfigEtiquettePrinter.dataSetChangedListener removeListener) {
		this.removeListener = removeListener;
	}

	private void onClickEditEtiquettePrinterName(TextView textView){
		InputPopupNice popup = new InputPopupNice(activity.getString(R.string.printer_lib_edt));
		popup.setDefaultValue(etiquettePrinterModel.getDeviceName());
		// Blank input is ignored; otherwise the name is stored under libelle_imprimante_etiquette,
		// the result of save is passed to send, and the label shows the new name.
		popup.setOnValidateListener(libelle -> {
			if(StringUtils.isNotBlank(libelle)){
				etiquettePrinterModel.setData("libelle_imprimante_etiquette", libelle);
				etiquettePrinterModel.send(etiquettePrinterModel.save());
				textView.setText(libelle);
			}
		});
		popup.show(activity);
	}
}
