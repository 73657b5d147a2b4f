/*
 * Popup for editing one printer's settings: timeout, line length, bottom space, title and logo
 * sizes, and optional style and symbol display. The constructor refreshes the printer's params and
 * builds a list of PrinterParam rows, each holding a current value and a listener that writes an
 * edited value back to the printer. show inflates the tablet or phone layout, opens the dialog and
 * adds one view per row. The test and validate buttons both push every row's value into the
 * printer, but only validate then saves the device and closes.
 */
package fr.zalritia.commons.popup.print;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.typeface.TypefaceTextView;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.print.params.PrinterParam;
import fr.zalritia.commons.popup.print.params.PrinterParamComment;
import fr.zalritia.commons.popup.print.params.PrinterParamLine;
import fr.zalritia.commons.popup.print.params.PrinterParamToggle;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.wrappers.RCTestLineWrapper;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.List;

public class PopupEditPrinterParams {

	public interface OnShowMessageListener {
		void onShowMessage(String msg);
	}

	private Context context;
	private LMBAbstractTicketPrinter printer;
	private AlertDialog alertDialog;
	private LayoutInflater inflater;
	private List<PrinterParam> printerParams;

	public PopupEditPrinterParams(Context context, LMBAbstractTicketPrinter printer, OnShowMessageListener onShowMessageListener) {
		this.context = context;
		this.printer = printer;
		// Rows are built once here, so show renders the values read at construction time.
		initPrinterParamList();
	}


	public void show() {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Without an inflater nothing is shown.
		if (inflater == null) return;

		LinearLayout layoutPopup;

		if (CommonsCore.isTabMode()) {
			layoutPopup = (LinearLayout) inflater.inflate(R.layout.edit_line_lenght_popup, null, false);
		} else {
			layoutPopup = (LinearLayout) inflater.inflate(R.layout.p_edit_line_lenght_popup, null, false);
		}

		alertDialog = new AlertDialog.Builder(this.context).create();
		alertDialog.setView(layoutPopup, 0, 0, 0, 0);
		alertDialog.setCancelable(true);
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
		layoutPopup.findViewById(R.id.cancel).setOnClickListener(view -> alertDialog.dismiss());
		TypefaceTextView testPrinter = (TypefaceTextView) layoutPopup.findViewById(R.id.test_printer);
		testPrinter.setOnClickListener(printTest);
		testPrinter.setPaintFlags(testPrinter.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		layoutPopup.findViewById(R.id.validate).setOnClickListener(save);
		LinearLayout container = (LinearLayout) layoutPopup.findViewById(R.id.popup_edit_printer_param_container);
		initEditionParams(container);
	}


	private void initPrinterParamList() {
		// Refreshed first so the getters below report the printer's current values.
		printer.updateParams();
		printerParams = new ArrayList<>();

		printerParams.add(new PrinterParamLine(context, context.getResources().getString(R.string.printer_time_out_duration), printer.getTimeOut(), val -> {
			int intVal = GetterUtil.getInt(val);
			// Timeouts of 2 or less become 2; for example 0 or -5 gives 2, while 7 stays 7.
			if (intVal <= 2) {
				val = 2;
			}
			printer.setTimeOut(GetterUtil.getInt(val));
		}));

		printerParams.add(new PrinterParamLine(context, context.getResources().getString(R.string.printer_nb_char_line_title), printer.getLineLenght(), val -> {
			int intVal = GetterUtil.getInt(val);
			// Zero or negative lengths become 1 and raise an error popup; for example -3 gives 1.
			Integer res = getValidValue(intVal, context.getResources().getString(R.string.printer_nb_char_line));
			printer.setLineLenght(GetterUtil.getInt(res));
		}));

		printerParams.add(new PrinterParamLine(context, context.getResources().getString(R.string.printer_space_bottom), printer.getBottomSpace(), val -> {
			// Bottom space is written back without any range check.
			printer.setBottomSpace(GetterUtil.getInt(val));
		}));

		printerParams.add(new PrinterParamLine(context, context.getResources().getString(R.string.printing_title_size), printer.getTitleTextSize(), val -> {
			int intVal = GetterUtil.getInt(val);
			Integer res = getValidValue(intVal, context.getResources().getString(R.string.printing_title_size));
			printer.setTitleTextSize(GetterUtil.getInt(res));
		}));

		printerParams.add(new PrinterParamLine(context, context.getResources().getString(R.string.printing_title_width), printer.getTitleWidth(), val -> {
			int intVal = GetterUtil.getInt(val);
			Integer res = getValidValue(intVal, context.getResources().getString(R.string.printing_title_width));
			printer.setTitleWidth(GetterUtil.getInt(res));
		}));

		printerParams.add(new PrinterParamLine(context, context.getResources().getString(R.string.printing_logo_width), printer.getMaxLogoWidth(), val -> {
			int intVal = GetterUtil.getInt(val);
			Integer res = getValidValue(intVal, context.getResources().getString(R.string.printing_logo_width));
			printer.setMaxLogoWidth(GetterUtil.getInt(res));
		}));

		// Style and symbol toggles only appear when the printer supports them natively; otherwise
		// a text-only comment row takes their place.
		if (printer.isStyleDisplaybleNative()) {
			printerParams.add(new PrinterParamToggle(context, context.getResources().getString(R.string.printing_police), printer.isStyleDisplayable(), val -> {
				printer.setStyleDisplayable(GetterUtil.getBoolean(val));
			}));
		} else {
			printerParams.add(new PrinterParamComment(context, context.getResources().getString(R.string.no_police)));
		}

		if (printer.isSymbolDisplayableNative()) {
			printerParams.add(new PrinterParamToggle(context, context.getResources().getString(R.string.printiing_symbol), printer.isSymbolDisplayable(), val -> {
				printer.setSymbolDisplayable(GetterUtil.getBoolean(val));
			}));
		} else {
			printerParams.add(new PrinterParamComment(context, context.getResources().getString(R.string.no_symbol)));
		}
	}


	private void initEditionParams(LinearLayout container) {
		// Cleared first so calling this again does not duplicate rows.
		container.removeAllViews();
		for (PrinterParam param : printerParams) {
			container.addView(param.generateView(container));
		}
	}

	/**
	 * Raises values to at least 1 and opens an error dialog for each raised value, so a test or
	 * save with several bad values opens several dialogs; for example 0 becomes 1.
	 */
	private int getValidValue(int val, String prefix) {
		if (val <= 0) {
			val = 1;
			MessagePopupNice.show(context, prefix + " " + context.getResources().getString(R.string.printer_value_min), context.getResources().getString(R.string.error));
		}
		return val;
	}

	private View.OnClickListener printTest = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			final LMBSVProgressHUD loading = new LMBSVProgressHUD(context).showInView(500);
			loading.setAsDialog(true);


			// Applies the edited values to the printer so the test line uses them, without calling
			// saveDevice.
			for (PrinterParam param : printerParams) {
				param.editionListener.onParamEdited(param.getValue());
			}

			// Queues a test line and then starts printing. The loading indicator is dismissed on
			// both success and failure, and a failure message is also shown in a popup.
			RCSinglePrinterManager.Queue(printer, new RCTestLineWrapper(printer));
			RCSinglePrinterManager.Print(printer, new LMBPrintingCallback() {
				@Override
				public void onFailed(String msg) {
					MessagePopupNice.show(context, msg);
					loading.dismiss();
				}

				@Override
				public void onDone() {
					loading.dismiss();
				}
			});
		}
	};

	private View.OnClickListener save = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			for (PrinterParam param : printerParams) {
				param.editionListener.onParamEdited(param.getValue());
			}
			// Values are applied before saveDevice so the saved device holds the edits.
			printer.saveDevice();
			alertDialog.dismiss();
		}
	};


}
