/*
 * Shows a dialog that asks for an email address and resends the given document to it. show()
 * inflates the layout, wires the clear cross and its text watcher, prefills the client's stored
 * mail when there is one, and hooks the validate button. On validate, a non-empty field triggers
 * envoi() and closes the dialog, while an empty field only raises a toast. The views and the
 * dialog are assigned in show() alone, so every listener depends on show() having run first.
 */
package fr.zalritia.commons.activities.phone.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.phone.PHistorique;
import fr.zalritia.commons.graphics.view.RCPrintedWrapperPreviewBuilder;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.model.LMBResendMail;
import fr.zalritia.core.model.document.LMDocument;

import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

public class PhonePopupEnvoiTicket {
	private final PHistorique activity;
	private EditText mailInput;
	private final LMDocument document;
	private View mailCross;
	private AlertDialog alertDialog;

	public PhonePopupEnvoiTicket(PHistorique activity, LMDocument doc) {
		this.activity = activity;
		this.document = doc;
	}

	public void show(){
		String inflater = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) activity.getSystemService(inflater);
		LinearLayout ll = (LinearLayout) li.inflate(R.layout.p_popup_envoi_ticket, null, false);

		AlertDialog.Builder popup = new AlertDialog.Builder(activity);
		alertDialog = popup.create();
		alertDialog.setView(ll, 0, 0, 0, 0);

		mailInput = (EditText) ll.findViewById(R.id.edit_mail);
		mailCross = ll.findViewById(R.id.mail_cross);

		// The watcher is attached before the prefill below, so the setText call already fires it
		// and the clear cross shows for a prefilled address.
		mailInput.addTextChangedListener(mailWatcher);
		mailCross.setOnClickListener(onClearMailInput);
		// The client can be null, and a blank "mail" value is skipped, so in both cases the field
		// keeps its layout default.
		if(document.getClient() != null) {
			String mail = document.getClient().getDataAsString("mail");
			if (StringUtils.isNotBlank(mail)) {
				mailInput.setText(mail);
			}
		}


		ll.findViewById(R.id.p_validate_mail).setOnClickListener(onClickValidate);

		alertDialog.show();
	}

	private final View.OnClickListener onClickValidate = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Any text of at least one character is accepted, and mail is sent before the dialog
			// is dismissed; an empty field leaves the dialog open.
			if(!mailInput.getText().toString().isEmpty()){
				envoi();
				alertDialog.dismiss();
			} else {
				Toast.makeText(activity, CommonsCore.getResourceString(activity, R.string.histo_popup_no_mail), Toast.LENGTH_LONG).show();
			}
		}
	};

	private final TextWatcher mailWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			// Reads the field itself rather than the callback's sequence; both hold the same text
			// at this point.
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

	private final View.OnClickListener onClearMailInput = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			mailInput.setText("");
			mailCross.setVisibility(View.GONE);
		}
	};

	/**
	 * Wraps the typed address in a one-element list and passes true with a duplicate-reason getter
	 * bound to the activity.
	 */
	private void envoi(){
		LMBResendMail.resendMail(activity, document, true, Collections.singletonList(mailInput.getText().toString()), new RCPrintedWrapperPreviewBuilder.CommonMotifDuplicataGetter(activity));
	}
}
