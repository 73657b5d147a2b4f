/*
 * Message dialog with a title, a scrollable message, a validate button or image, a close cross and
 * an optional image under the title. Setters that touch views update them at once when the dialog
 * exists, and otherwise only store values that createAlertDialog applies later. Validation and
 * closing go through onClickValidate and onClickClose, which subclasses may override, and
 * addAdditionalContent lets subclasses add views once the dialog is built. The static show
 * overloads resolve string resources, build an instance and show it straight away.
 */
package fr.zalritia.commons.popup.communication;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.typeface.ButtonColored;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.utils.GetterUtil;

import org.apache.commons.lang3.StringUtils;

public class MessagePopupNice extends IPopup {

	public interface OnMessagePopupValidatedListener {
		void onValidated();
	}

	public interface OnMessagePopupCloseListener {
		void onClose();
	}

	protected String title;
	protected String message = "";
	protected String buttonText = "";
	protected String validateButtonText = "";

	private boolean hideValidate = false;
	private boolean hideClose = false;
	private boolean validateTextMode = true;
	/**
	 * 0 means no custom colour.
	 */
	private int resColor = 0;

	private Drawable validationDrawable;
	protected LayoutInflater inflater;
	protected ViewGroup containerButtons;
	private ImageView imageDownTitle;
	private Drawable downTitleDr;
	/**
	 * Used only when the plain message is blank.
	 */
	private Spanned spannedMessage;

	protected ViewGroup mainView;
	protected View cross;
	protected TextView text;
	protected Button validate;
	private TextView titleZone;
	private View loading;
	protected LinearLayout additionalContent;


	public MessagePopupNice(Spanned message, String title){
		this.spannedMessage = message;
		this.title = title;
	}

	public MessagePopupNice(String message, String title) {
		this.message = message;
		this.title = title;
	}

	public MessagePopupNice(String message, String title, String buttonValidate) {
		this.message = message;
		this.buttonText = buttonValidate;
		this.title = title;
	}

	/**
	 * Each int argument is a string resource id, resolved through the context.
	 */
	public static MessagePopupNice show(Context context, int title, int message, int buttonValidate) {
		return show(context, context.getString(title), context.getString(message), context.getString(buttonValidate));
	}

	public static MessagePopupNice show(Context context, int title, int message, DialogInterface.OnDismissListener onDismissListener) {
		return show(context, context.getString(title), context.getString(message), onDismissListener);
	}

	public static MessagePopupNice show(Context context, int title, int message) {
		return show(context, context.getString(title), context.getString(message));
	}

	public static MessagePopupNice show(Context context, String title, int message) {
		return show(context, title, context.getString(message));
	}

	public static MessagePopupNice show(Context context, int message) {
		return show(context, context.getString(message));
	}

	public static MessagePopupNice show(Context context, String message, String title, String buttonValidate) {
		MessagePopupNice pop = new MessagePopupNice(message, title, buttonValidate);
		pop.show(context);
		return pop;
	}

	public static MessagePopupNice show(Context context, String message, String title, DialogInterface.OnDismissListener onDismissListener) {
		MessagePopupNice pop = new MessagePopupNice(message, title);
		pop.setOnDismissListener(onDismissListener);
		pop.show(context);
		return pop;
	}

	public static MessagePopupNice show(Context context, String message, String title) {
		MessagePopupNice pop = new MessagePopupNice(message, title);
		pop.show(context);
		return pop;
	}

	public static MessagePopupNice show(Context context, String message) {
		// The title is empty, so the title view shows nothing.
		return show(context, message, "");
	}

	public static MessagePopupNice show(Context context, Spanned message, String title) {
		MessagePopupNice pop = new MessagePopupNice(message, title);
		pop.show(context);
		return pop;
	}

	public void setTitle(String title){
		// Null becomes an empty title, so the title view is cleared rather than left unchanged.
		if(title == null) title = "";
		this.title = title;
		if(titleZone != null) titleZone.setText(this.title);
	}

	public void showLoading(boolean show){
		if(loading != null) loading.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setMessage(String message) {
		this.message = message;
		if(text != null) {
			// Newlines become <br/> before HTML parsing, because HTML ignores them: "a\nb" shows
			// as two lines.
			Spanned spannedMessage = Html.fromHtml(message.replaceAll("\n", "<br/>"));
			text.setText(spannedMessage);
		}
	}

	/**
	 * Only the drawable is kept; it is shown below the title when the dialog is created.
	 */
	public void setImageDownTitle(Drawable drawable, int horizontalPos){
		this.downTitleDr = drawable;
	}

	public void showValidationButton(boolean show){
		hideValidate = !show;
		// INVISIBLE keeps the button's space in the layout, so the other views do not shift.
		if(this.validate != null) this.validate.setVisibility(hideValidate ? View.INVISIBLE : View.VISIBLE);
	}

	public void showCloseButton(boolean show){
		hideClose = !show;
		if(this.cross != null) this.cross.setVisibility(hideClose ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Plain text with no HTML conversion; this requires the dialog to exist already, because text
	 * is dereferenced directly.
	 */
	public void updateDisplayedMessage(String message){
		if(message == null)
			message = "";
		this.message = message;
		text.setText(this.message);
	}

	public void setValidateButtonText(String validate) {
		this.validateButtonText = validate;
		if(this.validate != null) this.validate.setText(validate);
	}

	public void setValidationImage(Drawable confirm){
		// Switches createAlertDialog to image mode, so the button text and its click handler are
		// not set up.
		validateTextMode = false;
		this.validationDrawable = confirm;
	}

	public void setOnDismissListener(final Runnable onDismiss) {
		// The Runnable is wrapped as a DialogInterface listener and handed to the base class.
		super.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(onDismiss != null) onDismiss.run();
			}
		});
		// Re-attaches the inherited dismissListener to an already-built dialog so the new callback
		// applies without rebuilding.
		if(alertDialog != null) alertDialog.setOnDismissListener(dismissListener);
	}

	public void setButonColor(int color){
		this.resColor = color;
	}

	@Override
	public AlertDialog createAlertDialog(Context context) {
		// On met le layout
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mainView = (LinearLayout) inflater.inflate(getResLayout(), null, false);
		alertDialog = new AlertDialog.Builder(context).create();

		alertDialog.setView(mainView, 0, 0, 0, 0);

		// On repere les elements du layout afin de les remplirs
		cross = mainView.findViewById(R.id.cross);
		text = (TextView) mainView.findViewById(R.id.message);
		titleZone = (TextView) mainView.findViewById(R.id.popup_title);
		validate = (Button) mainView.findViewById(R.id.yes_button);
		loading = mainView.findViewById(R.id.loading);

		// In text mode, a non-blank buttonText applied later overrides this label.
		if(StringUtils.isNotBlank(validateButtonText))
			validate.setText(validateButtonText);

		// The colour is applied only when the layout's button is a ButtonColored.
		if(resColor != 0 && validate instanceof ButtonColored) ((ButtonColored) validate).setSolidColor(resColor);

		text.setMovementMethod(new ScrollingMovementMethod());
		if(StringUtils.isNotBlank(message)) {
			Spanned spannedMessage = Html.fromHtml(message.replaceAll("\n", "<br/>"));
			text.setText(spannedMessage);
		}
		else if(spannedMessage != null){
			text.setText(spannedMessage);
		}

		titleZone.setText(title);

		if(validateTextMode) {
			if (StringUtils.isNotBlank(buttonText)) {
				validate.setText(buttonText);
			}
			this.validate.setVisibility(hideValidate ? View.INVISIBLE : View.VISIBLE);

			// Each validate click runs the validate callback first, then dismisses only when
			// dismissOnValidate is set.
			this.validate.setOnClickListener(new PerformedClickListener(Log_User.Element.POPUP_CLASSIQUE_VALIDER, GetterUtil.getString(message)) {
				@Override
				public void performClick(View v) {
					onClickValidate();
					if(dismissOnValidate) dismiss();
				}
			});
		}else{
			this.validate.setVisibility(View.GONE);
			//On change le bouton par une image
			ImageView confirmDocumentImage = (ImageView) mainView.findViewById(R.id.yes_image);
			confirmDocumentImage.setVisibility(View.VISIBLE);
			confirmDocumentImage.setImageDrawable(validationDrawable);
		}

		if(downTitleDr != null){
			imageDownTitle = (ImageView) mainView.findViewById(R.id.popup_image_down_title);
			imageDownTitle.setImageDrawable(downTitleDr);
			imageDownTitle.setVisibility(View.VISIBLE);
		}

		// The cross shows only when the popup is cancellable and showCloseButton(false) was not
		// called.
		this.cross.setVisibility(cancellable && !hideClose ? View.VISIBLE : View.INVISIBLE);
		this.cross.setOnClickListener(new PerformedClickListener(Log_User.Element.POPUP_CLASSIQUE_CROSS, GetterUtil.getString(message)) {
			@Override
			public void performClick(View v) {
				onClickClose();
				dismiss();
			}
		});

		containerButtons = (ViewGroup) mainView.findViewById(R.id.popup_nice_container_buttons);

		// On s'assure que le clic en dehors de la box le ferme si popup cancellable
		alertDialog.setCancelable(cancellable);
		alertDialog.setCanceledOnTouchOutside(cancellable);
		alertDialog.setOnDismissListener(dismissListener);

		additionalContent = (LinearLayout) mainView.findViewById(R.id.additional_content);
		// The hook runs after all standard views are set up, so overrides can read them.
		addAdditionalContent(context);

		// Gives the validate button a fixed identifier for automated UI tests.
		Appium.setId(validate, Appium.AppiumId.MESSAGE_POPUP_VALIDER);

		return alertDialog;
	}

	protected void addAdditionalContent(Context context){
		//Default implementation : nothing to do.
	}
	
	/**
	 * Tab mode picks the SCO variant when that template is active, otherwise the standard tablet
	 * layout; the other mode always uses the p_ layout.
	 */
	protected int getResLayout() {
		if (CommonsCore.isTabMode()) {
			if (ApplicationTemplate.isSCO())
				return R.layout.message_popup_nice_sco;
			return R.layout.message_popup_nice;
		} else
			return R.layout.p_message_popup_nice;
	}

	/**
	 * Must be called after createAlertDialog, because alertDialog is used directly. Every key
	 * event, down and up, is forwarded, and returning false lets the dialog still handle the key,
	 * such as back.
	 */
	public void surchargeKeyEvent(final GetResponse<KeyEvent> keyListener){
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				keyListener.onResponse(event);
				return false;
			}
		});
	}

	public boolean isShowing() {
		return alertDialog != null && alertDialog.isShowing();
	}

	public void hideTitle() {
		// Before creation titleZone is null and this does nothing.
		if (titleZone != null)
			titleZone.setVisibility(View.GONE);
	}

	protected void onClickClose(){
		if(onCloseListener != null) onCloseListener.run();
	}

	protected void onClickValidate() {
		if (onValidateListener != null)
			onValidateListener.run();
	}

	protected void hideMessage() {
		if (text != null)
			text.setVisibility(View.GONE);
	}

	@Deprecated
	public void setOnValidateListener(final OnMessagePopupValidatedListener onValidateListener) {
		setOnValidateListener(new Runnable() {
			@Override
			public void run() {
				onValidateListener.onValidated();
			}
		});
	}

	@Deprecated
	public void setOnCloseListener(final OnMessagePopupCloseListener onCloseListener){
		setOnCloseListener(new Runnable() {
			@Override
			public void run() {
				onCloseListener.onClose();
			}
		});
	}

	@Override
	public String toString() {
		// A Spanned-only popup shows an empty message here, because message keeps its "" default.
		return title+" / "+message;
	}
}
