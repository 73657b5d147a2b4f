/*
 * Shows the action menu for a sale: view the receipt, go to payment when the sale is unpaid, or
 * pick mailing and printing and apply both with one validate button. The two flags isSendChecked
 * and isPrintChecked are the shared state. Each toggle listener flips its own flag, recolours its
 * label and reads the other flag to decide whether validate stays visible. On validate, the mail
 * is sent first if chosen, then a print queue is built and handed to the favourite printer if
 * printing was chosen. Every path through validate closes the dialog, except an empty address
 * while sending, which shows a toast.
 */
package fr.zalritia.commons.activities.phone.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.view.RCPrintedWrapperPreviewBuilder;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBImpression;
import fr.zalritia.core.model.LMBResendMail;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.printer.wrappers.LMBGieTicketWrapper;
import fr.zalritia.core.printer.wrappers.LMBWrapperQueue;
import fr.zalritia.core.printer.wrappers.document.DocumentWrapper;

import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

public class PhonePopupTicket {

	private Activity activity;
	private LMBVente vente;
	private AlertDialog alertDialog;
	/**
	 * Both flags start false, unboxed from Boolean.FALSE; they live only as long as this popup
	 * instance.
	 */
	private boolean isSendChecked = Boolean.FALSE;
	private boolean isPrintChecked = Boolean.FALSE;
	private EditText mailInput;
	private TextView txtMail;
	private TextView txtPrint;
	private View blockMails;
	private View separator;
	private View mailCross;
	private View validate;
	/**
	 * Assigned only when printing is chosen, and read only inside the isPrintChecked branch, so it
	 * is never null when used.
	 */
	private LMBWrapperQueue ticketPrinter;


	public PhonePopupTicket(Activity context, LMBVente vente) {
		this.activity = context;
		this.vente = vente;
	}

	public void show(){
		String inflater = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) activity.getSystemService(inflater);
		LinearLayout ll = (LinearLayout) li.inflate(R.layout.p_popup_histo, null, false);

		AlertDialog.Builder popup = new AlertDialog.Builder(activity);
		alertDialog = popup.create();
		alertDialog.setView(ll, 0, 0, 0, 0);

		txtMail = (TextView) ll.findViewById(R.id.p_txt_recu_mail);
		txtPrint = (TextView) ll.findViewById(R.id.p_txt_recu_print);
		blockMails = ll.findViewById(R.id.p_write_mail);
		separator = ll.findViewById(R.id.p_sepator);
		validate = ll.findViewById(R.id.p_validate_mail);
		mailInput = (EditText) ll.findViewById(R.id.edit_mail);
		mailCross = ll.findViewById(R.id.mail_cross);

		mailInput.addTextChangedListener(mailWatcher);
		mailCross.setOnClickListener(onClearMailInput);

		ll.findViewById(R.id.affiche_recu).setOnClickListener(onClickAfficheRecu);
		ll.findViewById(R.id.envoyer_ticket).setOnClickListener(onClickEnvoyerTicket);
		ll.findViewById(R.id.imprimer_ticket).setOnClickListener(onClickImprimerTicket);

		// The pay entry is made visible and clickable only for unpaid sales.
		if(!vente.isPaid()){
			View payView = ll.findViewById(R.id.pay_ticket);
			payView.setVisibility(View.VISIBLE);
			payView.setOnClickListener(onPay);
		}

		validate.setOnClickListener(onClickValidate);

		alertDialog.show();
	}

	private View.OnClickListener onClickAfficheRecu = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the preview as a separate dialog, then closes this menu.
			new PhoneTicketPreview(activity, vente).show();
			alertDialog.dismiss();
		}
	};

	private View.OnClickListener onClickEnvoyerTicket = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Turning mail off hides its block and separator; validate hides only if print is also
			// off, e.g. send on, print on, tap mail: validate stays.
			if(isSendChecked){
				isSendChecked = !isSendChecked;
				txtMail.setTextColor(ContextCompat.getColor(activity, R.color.noir));
				blockMails.setVisibility(View.GONE);
				separator.setVisibility(View.GONE);
				if(!isPrintChecked){
					validate.setVisibility(View.GONE);
				}
			} else {
				isSendChecked = !isSendChecked;
				txtMail.setTextColor(ContextCompat.getColor(activity, R.color.green));
				blockMails.setVisibility(View.VISIBLE);
				separator.setVisibility(View.VISIBLE);
				validate.setVisibility(View.VISIBLE);
				// The client's address is loaded each time mail is turned on, overwriting typed
				// text only when that address is not blank.
				if(vente.getClient() != null) {
					String mail = vente.getClient().getDataAsString("mail");
					if (StringUtils.isNotBlank(mail)) {
						mailInput.setText(mail);
					}
				}
			}
		}
	};

	private View.OnClickListener onPay = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The sale is stored in the DocHolder singleton, and the activity ends with result
			// code 2.
			DocHolder.getInstance().setCurrentDocument(vente);
			alertDialog.dismiss();
			// Result code telling the caller to go to payment
			activity.setResult(2);
			activity.finish();
		}
	};

	private View.OnClickListener onClickImprimerTicket = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(isPrintChecked){
				isPrintChecked = !isPrintChecked;
				txtPrint.setTextColor(ContextCompat.getColor(activity, R.color.noir));
				if(!isSendChecked){
					validate.setVisibility(View.GONE);
				}
			} else {
				isPrintChecked = !isPrintChecked;
				txtPrint.setTextColor(ContextCompat.getColor(activity, R.color.green));
				validate.setVisibility(View.VISIBLE);
			}
		}
	};

	private View.OnClickListener onClickValidate = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Proceeds when mail is off, or when mail is on and the field has text. For example,
			// mail on with an empty field shows the toast, while mail off with print on skips
			// sending and goes straight to printing.
			if(!isSendChecked || !mailInput.getText().toString().isEmpty()){
				if(isSendChecked){
					LMBResendMail.resendMail(activity, vente, true, Collections.singletonList(mailInput.getText().toString()), new RCPrintedWrapperPreviewBuilder.CommonMotifDuplicataGetter(activity));
				}

				if(isPrintChecked){
					// A fresh queue is built on each validation; the sale's extra GIE ticket
					// wrappers are queued before the document wrapper.
					ticketPrinter = new LMBWrapperQueue();
					for (LMBGieTicketWrapper reglementsExtraGIETicket : vente.getReglements().getReglementsExtraGIETickets(activity)) {
						ticketPrinter.queueWrapper(reglementsExtraGIETicket);
					}
					ticketPrinter.queueWrapper(DocumentWrapper.createDocumentWrapper(vente, LMBImpression.TypeImpressions.impression, new RCPrintedWrapperPreviewBuilder.CommonMotifDuplicataGetter(activity)));
				}

				// The favourite printer is looked up even when printing is off; the else branch
				// then just closes the dialog.
				LMBAbstractTicketPrinter printer = LMBPrinterUtils.getFavoriPrinter();
				if(printer != null &&  isPrintChecked) {
					// The wrappers are handed to the manager before Print is called on the same
					// printer.
					RCSinglePrinterManager.Queue(printer, ticketPrinter);
					RCSinglePrinterManager.Print(printer, null);
					alertDialog.dismiss();
				} else if(printer == null && isPrintChecked){
					RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(activity, R.string.no_printer_added));
					alertDialog.dismiss();
				} else {
					alertDialog.dismiss();
				}
			} else {
				Toast.makeText(activity, CommonsCore.getResourceString(activity, R.string.histo_popup_no_mail), Toast.LENGTH_LONG).show();
			}
		}
	};

	private TextWatcher mailWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			// The cross is visible only while the field holds text; the prefill in the mail toggle
			// also triggers this.
			if(mailInput.getText().toString().isEmpty()){
				mailCross.setVisibility(View.GONE);
			} else {
				mailCross.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void afterTextChanged(Editable editable) {

		}
	};

	private View.OnClickListener onClearMailInput = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Emptying the field already fires the watcher, which hides the cross; the next line
			// sets the same state directly.
			mailInput.setText("");
			mailCross.setVisibility(View.GONE);
		}
	};
}
