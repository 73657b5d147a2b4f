/*
 * Failure dialog shown after a print fails, offering to retry on the favorite printer or on one
 * picked from the usable printers. open builds and shows it. createAlertDialog inflates the
 * layout, sets the title and retry button according to which printers exist, and hands the chosen
 * printer to the OnLanceReimpression callback. The caller's dismiss listener is attached to the
 * dialog.
 */
package fr.zalritia.commons.popup.print;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.commons.popup.communication.IPopup;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;

import java.util.List;

public class EchecImpressionPopup extends IPopup {

	private ViewGroup view;
	private Context context;
	/**
	 * Only assigned when usable printers exist; whether it is null later decides if retry uses the
	 * spinner selection or the favorite printer.
	 */
	private Spinner spinnerImprimantes;
	
	private OnLanceReimpression onLanceReimpression;
	private DialogInterface.OnDismissListener onDismiss;
	
	public static EchecImpressionPopup open(Context context, OnLanceReimpression action, DialogInterface.OnDismissListener onDismissListener) {
		EchecImpressionPopup epip = new EchecImpressionPopup(action, onDismissListener);
		epip.show(context);
		return epip;
	}
	
	public EchecImpressionPopup(OnLanceReimpression onLanceReimpression, DialogInterface.OnDismissListener onDismiss) {
		super();
		this.onLanceReimpression = onLanceReimpression;
		this.onDismiss = onDismiss;
	}
	
	@Override
	public AlertDialog createAlertDialog(Context context) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = (ViewGroup) inflater.inflate(R.layout.echec_impression_popup, null, false);
		
		alertDialog = new AlertDialog.Builder(this.context).create();
		alertDialog.setView(view, 0, 0, 0, 0);
		
		LMBAbstractTicketPrinter printerFav = LMBPrinterUtils.getFavoriPrinter();
		if (printerFav != null) {
			TextView titre = (TextView) view.findViewById(R.id.popup_title);
			titre.setText(CommonsCore.getResourceString(context, R.string.retenter_impression_sur_imprimante, printerFav.getDeviceName()));
		}
		
		boolean peutRetenter = true;
		
		view.findViewById(R.id.cross).setOnClickListener(view -> alertDialog.dismiss());
		
		view.findViewById(R.id.btn_abandonner_impression).setOnClickListener(view -> alertDialog.dismiss());
		
		// Four cases follow. With printers listed and a favorite, the title names the favorite and
		// the spinner is shown. With printers listed and no favorite, the title gets an empty name
		// and the spinner is shown. With no printers but a favorite, the title names it and retry
		// targets it. With neither, the title becomes no_printer and the retry button is hidden.
		List<LMBAbstractTicketPrinter> imprimantes = LMBPrinterUtils.getUsablePrinterDevices();
		if (imprimantes.size() > 0) {
			if (printerFav == null) {
				TextView titre = (TextView) view.findViewById(R.id.popup_title);
				titre.setText(CommonsCore.getResourceString(context, R.string.retenter_impression_sur_imprimante, ""));
			}
			spinnerImprimantes = (Spinner) view.findViewById(R.id.spinner_imprimante);
			spinnerImprimantes.setVisibility(View.VISIBLE);
			LMBAdvancedSpinnerAdapter<LMBAbstractTicketPrinter> itemsAdapter = new LMBAdvancedSpinnerAdapter<>("", imprimantes);
			itemsAdapter.setBaseLayoutID(R.layout.spinner_base_bold);
			spinnerImprimantes.setAdapter(itemsAdapter);
			
		} else if (printerFav == null) {
			TextView titre = (TextView) view.findViewById(R.id.popup_title);
			titre.setText(CommonsCore.getResourceString(context, R.string.no_printer));
			peutRetenter = false;
		}
		
		View btnReassayer = view.findViewById(R.id.btn_reassayer_impression);
		if(peutRetenter) {
			btnReassayer.setOnClickListener(view -> {
				// The inherited dismiss() is called before the chosen printer is handed to the
				// retry callback.
				dismiss();
				if (spinnerImprimantes != null) {
					onLanceReimpression.onLanceReimpression((LMBAbstractTicketPrinter) spinnerImprimantes.getSelectedItem());
				} else {
					// The favorite is looked up again at click time rather than reusing
					// printerFav.
					onLanceReimpression.onLanceReimpression(LMBPrinterUtils.getFavoriPrinter());
				}
			});
		}else {
			btnReassayer.setVisibility(View.GONE);
		}
		
		alertDialog.setOnDismissListener(onDismiss);
		// Back presses and outside taps do not close the dialog; the cross and abandon buttons do,
		// and each such close reaches onDismiss.
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		
		return alertDialog;
	}
	
	public interface OnLanceReimpression {
		void onLanceReimpression(LMBAbstractTicketPrinter ticketPrinter);
	}
}
