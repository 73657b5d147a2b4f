/*
 * Shows a dialog that builds one row per field line, checks every field when the user confirms,
 * saves them all, and then hands off to the subclass's onSave. Closing through the close button or
 * by cancelling the dialog hides the keyboard, dismisses, and calls onClose. The fields list must
 * be set, through the constructor or setFields, before createAlertDialog runs. The nested client
 * variant persists a client behind a progress indicator. On failure it restores the client and
 * shows an error that reopens this popup.
 */
package fr.zalritia.commons.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.view.blocViewContent.FillFieldBloc;
import fr.zalritia.commons.graphics.view.fillField.FillFieldLine;
import fr.zalritia.commons.popup.communication.IPopup;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.model.clients.Client;

import java.util.List;

public abstract class AskFieldsPopup extends IPopup
{
	/**
	 * Iterated by createAlertDialog and every button handler, so a null list throws when the
	 * dialog is built.
	 */
	private List<FillFieldLine> fields;
	Context context;
	/**
	 * Read only when the dialog is built, so setCancelable must come before createAlertDialog to
	 * take effect.
	 */
	private boolean cancelable = true;

	public AskFieldsPopup(){

	}

	public AskFieldsPopup(List<FillFieldLine> fields){
		this.fields = fields;
	}

	public void setFields(List<FillFieldLine> fields){
		this.fields = fields;
	}

	public List<FillFieldLine> getFields(){
		return this.fields;
	}

	public void setCancelable(boolean cancelable){
		this.cancelable = cancelable;
	}

	@Override
	public AlertDialog createAlertDialog(final Context context)
	{
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View mainView = inflater.inflate(getLayoutId(), null, false);
		alertDialog = new AlertDialog.Builder(this.context).create();
		alertDialog.setView(mainView, 0, 0, 0, 0);
		alertDialog.setCancelable(cancelable);
		alertDialog.setCanceledOnTouchOutside(cancelable);
		alertDialog.setOnDismissListener(dismissListener);
		LinearLayout askFieldsContainer = mainView.findViewById(R.id.ask_fields_container);
		askFieldsContainer.removeAllViews();
		PopupClientBloc popupClientBloc = new PopupClientBloc();
		for (FillFieldLine field : fields){
			popupClientBloc.addFieldFillLine(field);
		}
		// The context must be an Activity or this cast throws ClassCastException.
		askFieldsContainer.addView(popupClientBloc.initBloc((Activity) context));
		mainView.findViewById(R.id.yes_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops at the first field whose check fails and toasts its error without saving
				// anything. With fields A, B and C where B fails, the keyboard is hidden for A and
				// B, B's error shows, and C is never looked at.
				for (FillFieldLine field : fields){
					KeyboardUtils.hideKeyboard(context, field.getFieldView());
					if (!field.check()) {
						RCToast.makeText(AskFieldsPopup.this.context, field.getErrorLib(), Toast.LENGTH_SHORT);
						return;
					}
				}
				// Saving only after every field has passed keeps a failed check from leaving some
				// fields saved and others not.
				for (FillFieldLine field : fields){
					field.save();
				}
				onSave();
			}
		});
		// The close button is shown and wired only for cancelable popups.
		if(cancelable){
			View closeButton = mainView.findViewById(R.id.cancel_button);
			closeButton.setVisibility(View.VISIBLE);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for (FillFieldLine field : fields){
						KeyboardUtils.hideKeyboard(context, field.getFieldView());
					}
					dismiss();
					onClose();
				}
			});
		}
		// Runs when the dialog is cancelled rather than closed by a button, and follows the same
		// cleanup as the close button.
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				for (FillFieldLine field : fields){
					KeyboardUtils.hideKeyboard(context, field.getFieldView());
				}
				dismiss();
				onClose();
			}
		});
		return alertDialog;
	}

	protected int getLayoutId(){
		// Picks the tablet or phone layout from CommonsCore's tab mode.
		return CommonsCore.isTabMode()?R.layout.ask_fields_popup:R.layout.phone_ask_fields_popup;
	}

	protected void onClose(){

	}

	protected abstract void onSave();

	@Override
	public void setOnDismissListener(DialogInterface.OnDismissListener listener){
		this.dismissListener = listener;
	}

	private static class PopupClientBloc extends FillFieldBloc {

		public PopupClientBloc() {
			super(null);
		}

		@Override
		protected int getBlocViewResId() {
			return R.layout.fragment_client_info_bloc_popup;
		}

		@Override
		public int getContainerResId() {
			return R.id.fragment_client_bloc_container;
		}

		@Override
		public int getTitleResId() {
			return 0;
		}

	}

	public static class ClientAskFieldsPopup extends AskFieldsPopup{

		private Client client;

		public ClientAskFieldsPopup(Client client, List<FillFieldLine> fields) {
			super(fields);
			this.client = client;
		}

		@Override
		protected void onSave() {
			final LMBSVProgressHUD popupProgressHUD = new LMBSVProgressHUD(context);
			popupProgressHUD.showInView();
			client.save(context, false, new Client.saveListener() {
				@Override
				public void onDone(Client client) {
					// Keeps the client returned by the save and pushes it to DocHolder only when a
					// document is open.
					ClientAskFieldsPopup.this.client = client;
					if(DocHolder.getInstance().getCurrentDoc() != null){
						DocHolder.getInstance().setCurrentClient(client);
					}
					popupProgressHUD.dismiss();
					ClientAskFieldsPopup.this.dismiss();
					if(onValidateListener != null){
						onValidateListener.run();
					}
				}

				@Override
				public void onDone(Client client, String message) {
					onDone(client);
				}

				@Override
				public void onFailed(final String title, final String msg) {
					// Reloads the client's original state before showing the error. DocHolder's
					// current client is replaced only if the reload succeeds. The progress
					// indicator is hidden and the error shown on all three outcomes.
					ClientAskFieldsPopup.this.client.reloadOriginal(new Client.saveListener() {
						@Override
						public void onDone(Client client) {
							popupProgressHUD.dismiss();
							DocHolder.getInstance().setCurrentClient(client);
							displayError(title, msg);
						}

						@Override
						public void onDone(Client client, String message) {
							popupProgressHUD.dismiss();
							DocHolder.getInstance().setCurrentClient(client);
							displayError(title, msg);
						}

						@Override
						public void onFailed(String failureTitle, String failureMessage) {
							popupProgressHUD.dismiss();
							displayError(title, msg);
						}
					});
				}
			});
		}

		/**
		 * The error popup cannot be cancelled, and validating it shows this popup again so the
		 * user can correct the fields.
		 */
		private void displayError(final String title, final String msg){
			MessagePopupNice messagePopupNice = new MessagePopupNice(msg, title);
			messagePopupNice.setCancellable(false);
			messagePopupNice.setOnValidateListener(new MessagePopupNice.OnMessagePopupValidatedListener() {
				@Override
				public void onValidated() {
					show(context);
				}
			});
			messagePopupNice.show(context);
		}

		@Override
		protected void onClose() {
			if(onCloseListener != null){
				onCloseListener.run();
			}
		}
	}
}
