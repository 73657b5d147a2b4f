/*
 * Prompts for free text in a popup and hands the entry to a ValidateListener. The user can
 * validate with the confirm button, with the keyboard's Done action or with the Enter key. By
 * default checkValueListener accepts any text; a custom checker can reject the value, in which
 * case the input turns red, the error shows and the popup stays open. A cancel button appears only
 * when the popup is cancellable.
 */
package fr.zalritia.commons.popup.abstraction;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.typeface.EditTextColored;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.logger.Log_Dev;

import org.apache.commons.lang3.StringUtils;

public class SoftInputPopup extends SoftPopup {

    private String message;
    private ValidateListener validateListener;
    /**
     * The default checker accepts every value, so validation succeeds unless
     * setOnCheckValueListener installs a stricter one.
     */
    private CheckValueListener checkValueListener = new CheckValueListener() {
        @Override
        public boolean isOk(String value) {
            return true;
        }
    };

    public SoftInputPopup(String message, boolean cancellable){
        super(cancellable);
        this.message = message;
    }
    /**
     * Popups built with only a message are not cancellable, so no cancel button is shown.
     */
    public SoftInputPopup(String message){
        this(message, false);
    }

    /**
     * Must be set before the user validates, because validate calls validateListener without
     * checking it.
     */
    public void setOnValidateListener(ValidateListener validateListener) {
        this.validateListener = validateListener;
    }

    public void setOnCheckValueListener(CheckValueListener checkValueListener) {
        this.checkValueListener = checkValueListener;
    }

    @Override
    protected View initView(final Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.soft_input_popup, null, false);
        TextView messageTv = view.findViewById(R.id.soft_input_popup_message);
        final TextView errorTv = view.findViewById(R.id.soft_input_popup_error_msg);
        TextView button = view.findViewById(R.id.soft_input_popup_button);
        final EditTextColored input = view.findViewById(R.id.soft_input_popup_input);

        input.setVisibility(View.VISIBLE);
        messageTv.setText(message);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validate(context, input, errorTv);
            }
        });

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // This matches the Done action from the soft keyboard or an Enter key-down from a
                // hardware keyboard; the key-up is ignored, so each press validates once.
                // Returning true consumes the event, and any other action is left to default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    validate(context, input, errorTv);
                    return true;
                }
                return false;
            }
        });

        if(cancellable){
            View buttonCancel = view.findViewById(R.id.soft_input_popup_button_cancel);
            buttonCancel.setVisibility(View.VISIBLE);
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }

        Log_Dev.popup.i(SoftPopup.class, "start", "Popup affichée, titre : " + message);
        return view;
    }

    private void validate(Context context, EditTextColored input, TextView errorTv){
        // Blank input is turned into "" before both the check and the listener call, so "   " is
        // checked and delivered as "".
        if(checkValueListener.isOk(StringUtils.defaultIfBlank(input.getText(), "").toString())){
            // The keyboard is hidden before the listener runs and the popup is dismissed.
            KeyboardUtils.hideKeyboard(context,  input);
            validateListener.onValidate(StringUtils.defaultIfBlank(input.getText(), "").toString());
            dismiss();
        } else {
            input.setStrokeColor(R.color.red);
            errorTv.setVisibility(View.VISIBLE);
        }

    }

    public interface ValidateListener{
        void onValidate(String value);
    }

    public interface CheckValueListener{
        boolean isOk(String value);
    }

}
