/*
 * Text-input dialog: the setters store configuration in fields, and createAlertDialog reads all of
 * it once, when it builds the view, to set the input type, size, texts, scan button and cancel
 * behaviour. For that reason, setters other than setContent must be called before the dialog is
 * created, while setText needs the EditText that only exists afterwards. Validation comes either
 * from the yes button or, for single-line input, from the keyboard's Done or Enter action. Both
 * paths pass the typed string to OnInputPopupValidatedListener, and with forceInput they refuse a
 * blank value.
 */
package fr.zalritia.commons.popup.communication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.commons.R;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.utils.DisplayUtils;

import org.apache.commons.lang3.StringUtils;

public class InputPopupNice extends IPopup {
	
	public interface OnInputPopupValidatedListener{
		void onValidated(String result);
	}
	
	/**
	 * Empty by default, so the layout's own button label is kept unless a non-blank text is given.
	 */
	private String buttonText = "";
	private String title;
	private TextView contentView = null;
	private String hint = null;
	private String content = null;
	private String suffixe = "";
	private View cross;
	private boolean isDisplayScan = false;
	private View.OnClickListener onScanButtonClickedListener;
	private boolean onDecimal = false;
	private String defaultValue = "";
	private OnInputPopupValidatedListener onValidateListener;
	protected int inputType = InputType.TYPE_CLASS_TEXT;
	private EditText input;
	private boolean isBackable = false;
	private boolean isCancelable = false;
	private boolean modeTicket;
	private boolean mLargeInput, mMultiLineInput;
	/**
	 * Width in dp for large, multi-line and ticket-less inputs, chosen once per instance: 450 in
	 * tab mode, 270 otherwise.
	 */
	private final float VALUE_WIDTH_LARGE_INPUT = CommonsCore.isTabMode()?450:270;
	private boolean forceInput;
	private Log_User.Element elementValidate;
	protected LinearLayout additionalContent;
	private Runnable onDismissListener;
	
	private AlertDialog alertDialog = null;

	public InputPopupNice(String title){
		this.title = title;
	}

	public InputPopupNice(String title, String buttonText){
		this.buttonText = buttonText;
		this.title = title;
	}

	public static InputPopupNice create(String title){
		return new InputPopupNice(title);
	}

	public static InputPopupNice show(Activity activity, String title){
		InputPopupNice inputPopupNice = new InputPopupNice(title);
		inputPopupNice.show(activity);
		return inputPopupNice;
	}

	@Override
	public AlertDialog createAlertDialog(final Context context) {
		// The layout is inflated without a parent, so the dialog itself supplies the container
		// through setView with zero spacing.
		final LinearLayout view = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(getLayoutId(), null, false);
		alertDialog = new AlertDialog.Builder(context).create();
		
		alertDialog.setView(view, 0, 0, 0, 0);

		cross = view.findViewById(R.id.cross);

		input = (EditText) view.findViewById(R.id.input);
		TextView popup_title = (TextView) view.findViewById(R.id.popup_title);
		final Button button = (Button) view.findViewById(R.id.yes_button);
		additionalContent = (LinearLayout) view.findViewById(R.id.additional_content);

		input.setInputType(inputType);
		// Masking is applied only when the stored type equals the password variation constant
		// exactly.
		if(inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD){
			input.setTransformationMethod(new PasswordTransformationMethod());
		}

		contentView = view.findViewById(R.id.popup_content);
		// contentView has just been assigned, so content set before creation is now displayed.
		refreshContent();
		if(onDecimal)
			input.setKeyListener(DigitsKeyListener.getInstance(false, true));

		// The size blocks run in order, so when several flags are set, the later block's width
		// wins (ticket, then multi-line, then large).
		if(mLargeInput){
			// On change la TextProperty en plein ecran
			input.setMaxWidth((int) DisplayUtils.convertDpToPixel(VALUE_WIDTH_LARGE_INPUT, context));
			input.getLayoutParams().width = (int)DisplayUtils.convertDpToPixel(VALUE_WIDTH_LARGE_INPUT, context);
		}

		if(mMultiLineInput){
			//On change la TextProperty en plein ecran
			input.setMaxWidth((int) DisplayUtils.convertDpToPixel(VALUE_WIDTH_LARGE_INPUT, context));
			input.getLayoutParams().width = (int)DisplayUtils.convertDpToPixel(VALUE_WIDTH_LARGE_INPUT, context);
			input.getLayoutParams().height = (int)DisplayUtils.convertDpToPixel(120, context);
			// The multi-line flag is OR-ed in, so the class and variation already chosen are kept.
			input.setInputType(input.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			input.setSingleLine(false);
			input.setMaxLines(5);
		}
		
		if(modeTicket){
			//On change la TextProperty en Ticket
			if(LMBPrinterUtils.getFavoriPrinter() != null) {
				// Width in raw pixels, 8 per printer character: a 48-character line gives 384 px,
				// not converted from dp.
				input.setMaxWidth(LMBPrinterUtils.getFavoriPrinter().getLineLenght() * 8);
				input.getLayoutParams().width = LMBPrinterUtils.getFavoriPrinter().getLineLenght() * 8;
			}
			else{
				input.setMaxWidth((int)DisplayUtils.convertDpToPixel(300, context));
				input.getLayoutParams().width = (int)DisplayUtils.convertDpToPixel(300, context);
			}
			input.getLayoutParams().height = (int)DisplayUtils.convertDpToPixel(120, context);
			input.setInputType(input.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			input.setSingleLine(false);
			input.setMaxLines(5);
		}
		
		
		// Blank strings leave the layout's default title, label, text or hint in place.
		if(StringUtils.isNotBlank(title))
			popup_title.setText(title);

		if(StringUtils.isNotBlank(buttonText))
			button.setText(buttonText);

		if(StringUtils.isNotBlank(defaultValue))
			input.setText(defaultValue);

		if(StringUtils.isNotBlank(hint))
			input.setHint(hint);

		if(StringUtils.isNotBlank(suffixe)){
			TextView suffixeTV = (TextView) view.findViewById(R.id.input_popup_suffixe);
			suffixeTV.setText(suffixe);
		}

		cross.setOnClickListener(clickedView -> {
			Log_User.logClick(Log_User.Element.POPUP_INPUT_NICE_CROSS);
			KeyboardUtils.hideKeyboard(context, input);
			dismiss();
		});

		// Multi-line input gets no editor action, so Enter inserts a newline instead of
		// validating.
		if(!mMultiLineInput) {
			input.setOnEditorActionListener((textView, actionId, event) -> {
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					String inputString = input.getText().toString();
					// With forceInput, a blank entry only shows a toast and the dialog stays open;
					// returning false leaves the action to the keyboard's default handling.
					if (StringUtils.isBlank(inputString) && forceInput) {
						RCToast.makeText(context, CommonsCore.getResourceString(context, R.string.empty_search), Toast.LENGTH_SHORT);
						return false;
					}

					KeyboardUtils.hideKeyboard(context, input);
					// Here the listener runs before the dismiss; the button path below dismisses
					// first.
					if(onValidateListener != null) onValidateListener.onValidated(inputString);
					if(elementValidate != null) Log_User.logClick(elementValidate);
					alertDialog.dismiss();

					return true;
				}
				return false;
			});
		}

		button.setOnClickListener(new PerformedClickListener(elementValidate, input.getText()) {
			@Override
			public void performClick(View v) {
				String inputString = input.getText().toString();
				if(StringUtils.isBlank(inputString) && forceInput) {
					RCToast.makeText(context, CommonsCore.getResourceString(context, R.string.empty_search), Toast.LENGTH_SHORT);
					return;
				}
				KeyboardUtils.hideKeyboard(context, input);
				
				alertDialog.dismiss();
				if(onValidateListener!= null) onValidateListener.onValidated(inputString);
			}
		});
		
		if(isDisplayScan) {
			View scanButton = view.findViewById(R.id.layout_scanner);
			scanButton.setVisibility(View.VISIBLE);
			scanButton.setOnClickListener(onScanButtonClickedListener);
		}

		// Back-key cancel and outside-touch cancel are set separately and both default to false,
		// so by default only the cross or a validation closes the dialog.
		alertDialog.setCancelable(isBackable);
		alertDialog.setCanceledOnTouchOutside(isCancelable);

		input.setContentDescription("popup_champ_text");
		button.setContentDescription("popup_btn_valider");

		// Focus goes to the field so typing can start as soon as the dialog appears.
		input.requestFocus();

		return alertDialog;
	}

	/**
	 * Tab mode uses the tablet layout, and the other mode uses the p_ layout; both must define the
	 * ids looked up above.
	 */
	protected int getLayoutId() {
		return CommonsCore.isTabMode() ? R.layout.input_popup_nice : R.layout.p_input_popup_nice;
	}

	@Override
	protected void onDismiss() {
		// The base dismissal runs first, then the optional callback.
		super.onDismiss();
		if(onDismissListener != null)
			onDismissListener.run();
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public void setInputType(int inputType){
		this.inputType = inputType;
	}

	public void setForceInput(boolean forceInput) {
		this.forceInput = forceInput;
	}

	/**
	 * Works only after createAlertDialog has created input.
	 */
	public void setText(String text) {
		this.input.setText(text);
	}

	public InputPopupNice setDefaultValue(String value){
		this.defaultValue = value;
		return this;
	}

	public void setLargeInput(boolean largeInput) {
		mLargeInput = largeInput;
	}
	
	public void setModeTicket(boolean modeTicket) {
		this.modeTicket = modeTicket;
	}

	public void setMultiLineInput(boolean multiLineInput) {
		mMultiLineInput = multiLineInput;
	}

	public void setBackable(boolean backable){
		this.isBackable = backable;
	}

	public void setCancelable(boolean cancelable){
		this.isCancelable = cancelable;
	}

	public InputPopupNice setOnValidateListener(OnInputPopupValidatedListener onValidateListener) {
		this.onValidateListener = onValidateListener;
		return this;
	}

	public InputPopupNice setElementValidate(Log_User.Element elementValidate) {
		this.elementValidate = elementValidate;
		return this;
	}

	public void setOnDismissListener(Runnable onDismissListener) {
		this.onDismissListener = onDismissListener;
	}
	
	public void setScanButton(View.OnClickListener onClick){
		// Calling this both shows the scanner layout at creation and sets its click handler.
		this.isDisplayScan = true;
		this.onScanButtonClickedListener = onClick;
	}

	public void setContent(String content){
		this.content = content;
		refreshContent();
	}

	/**
	 * Whitespace-only content hides the view but is still written to it; null content leaves the
	 * previous text.
	 */
	private void refreshContent(){
		if(contentView != null) {
			contentView.setVisibility(StringUtils.isBlank(content) ? View.GONE : View.VISIBLE);
			if(content!=null){
				contentView.setText(content);
			}
		}
	}
}
