/*
 * Builds a dialog holding a variable number of text inputs, configured per input through arrays
 * indexed by input position, and returns their texts when the validate button is pressed. Setters
 * fill in the configuration before show. show inflates the layout, calls refreshInputs to build
 * one row per input, and wires the title, optional add button, message, cross and validate button.
 * The add button saves the current texts in values, raises nbInput and rebuilds every row, so
 * typed text survives the rebuild. The validate listener's return value decides whether the dialog
 * closes; the cross calls the close listener and dismisses.
 */
package fr.zalritia.commons.popup.communication;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.typeface.TypefaceTextView;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.ui.utils.UiUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MultiInputPopupNice {

    /**
     * This and the other per-input arrays are read by input index in refreshInputs. Only inputType
     * and defaultValue are checked against their length, so the hint, editable, password, large
     * and multi-line arrays must cover every input index, including inputs added later through the
     * add button.
     */
    private String[] hint;
    private String title;
    private int nbInput;
    private Integer[] inputType;
    private String[] defaultValue;
    /**
     * Input width in dp, converted to pixels when each row is built.
     */
    private float width = 150;
    /**
     * Width in dp of the name label placed before each input when hints are used as names; the
     * constructor lowers it to 100 outside tablet mode.
     */
    private float inputNameWidth = 150;
    private boolean showInputName;
    private boolean showAddButton;
    private String addButtonText;
    private String message;
    private AlertDialog alertDialog = null;
    private TextView titleZone;
    protected Button validate;
    private View cross;
    private boolean cancelable = false;
    private boolean[] mLargeInput;
    private boolean[] isPasswordRequired;
    private boolean[] mMultiLineInput;
    private boolean[] mEditable;
    /**
     * Texts captured from the inputs before each rebuild triggered by the add button, by input
     * index; refreshInputs writes them back after applying default values, so they take
     * precedence.
     */
    private final List<String> values;

    protected EditText[] inputs;
    protected LinearLayout multipleInput;

    private String buttonText = "";

    /**
     * The default validate listener returns true, so without a custom one the dialog closes on
     * validate; a listener returning false keeps the dialog open.
     */
    private OnInputPopupValidatedListener onValidateListener = inputValues -> true;
    private OnInputPopupCloseListener onCloseListener = () -> {};

    public interface OnInputPopupValidatedListener
    {
        boolean onValidated(String... inputValues);
    }

    public interface OnInputPopupCloseListener
    {
        void onClose();
    }

    public MultiInputPopupNice(String title, String buttonText, int nbInput) {
        this.buttonText = buttonText;
        this.title = title;
        this.nbInput = nbInput;
        values = new ArrayList<>(nbInput);

        //Auto ajustement for phone
        if(!CommonsCore.isTabMode()) {
            inputNameWidth = 100;
        }
    }

    public MultiInputPopupNice(String title, int nbInput) {
        this(title, "", nbInput);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void showAddButton(String textAdd) {
        this.showAddButton = true;
        this.addButtonText = textAdd;
    }

    /**
     * Also updates the visible title when the dialog has already been shown.
     */
    public void setTitre(String titre) {
        title = titre;
        if (titleZone != null) {
            titleZone.setText(titre);
        }
    }

    public void setInputWidth(float width) {
        this.width = width;
    }

    public void setHint(String... hints) {
        this.hint = hints;
    }

    public void setInputType(Integer ... inputTypes) {
        inputType = inputTypes;
    }

    public void setPasswordType(boolean ... inputTypes) {
        isPasswordRequired = inputTypes;
    }

    public void setDefaultValue(String... defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setLargeInput(boolean... isLargeInputRequired) {
        this.mLargeInput = isLargeInputRequired;
    }

    public void setMultiLineInput(boolean... isLargeInputRequired) {
        this.mMultiLineInput = isLargeInputRequired;
    }

    public void setHintAsInputName(boolean setHintAsInputName) {
        this.showInputName = setHintAsInputName;
    }

    public void setEditable(boolean ... editable) {
        this.mEditable = editable;
    }

    /**
     * Takes effect at once if the dialog is already shown; otherwise show applies it. When not
     * cancelable, the cross is invisible and back presses and outside touches do not close the
     * dialog.
     */
    public void setCancelable(boolean isCancelable) {
        this.cancelable = isCancelable;

        if(cross != null) {
            cross.setVisibility(isCancelable ? View.VISIBLE : View.INVISIBLE);
        }

        if(alertDialog != null) {
            alertDialog.setCancelable(isCancelable);
            alertDialog.setCanceledOnTouchOutside(isCancelable);
        }
    }

    public void dismiss() {
        if(alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    public void setOnCloseListener(OnInputPopupCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    public void setOnValidateListener(OnInputPopupValidatedListener onValidateListener) {
        this.onValidateListener = onValidateListener;
    }

    public void show(Context context)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.multi_input_popup_nice, null, false);
        alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setView(layout, 0, 0, 0, 0);
        titleZone = layout.findViewById(R.id.popup_title);
        validate = layout.findViewById(R.id.yes_button);
        multipleInput = layout.findViewById(R.id.multi_input_container);

        refreshInputs(context);

        if (StringUtils.isNotBlank(title)) {
            titleZone.setText(title);
        }
        if (StringUtils.isNotBlank(buttonText)) {
            validate.setText(buttonText);
        }

        if(showAddButton) {
            LinearLayout addButton = layout.findViewById(R.id.add_button);
            TextView text = layout.findViewById(R.id.add_button_text);
            text.setText(addButtonText);
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(view -> addInput(context));
        }

        if(StringUtils.isNotBlank(message)) {
            TextView messageZone = layout.findViewById(R.id.multi_input_message);
            messageZone.setVisibility(View.VISIBLE);
            // The message is parsed as HTML, so tags in it are rendered rather than shown as text.
            messageZone.setText(Html.fromHtml(message));
        }

        cross = layout.findViewById(R.id.cross);
        cross.setVisibility(cancelable ? View.VISIBLE : View.INVISIBLE);
        cross.setOnClickListener(view -> {
            KeyboardUtils.hideKeyboard(context, view);
            onCloseListener.onClose();
            alertDialog.dismiss();
        });

        validate.setOnClickListener(v -> {
            // Each row container holds an optional name label followed by the EditText, so
            // scanning its children from the last finds the input first; the keyboard is hidden
            // for each input read.
            String[] inputsValues = new String[nbInput];
            for(int i = 0 ; i < nbInput ; i++) {
                LinearLayout inputContainer = (LinearLayout) multipleInput.getChildAt(i);
                for(int j = inputContainer.getChildCount() - 1; j >= 0; j--) {
                    View inputMin = inputContainer.getChildAt(j);
                    if(inputMin instanceof EditText) {
                        inputsValues[i] = ((EditText) inputMin).getText().toString();
                        KeyboardUtils.hideKeyboard(context, inputMin);
                        break;
                    }
                }
            }
            if(onValidateListener.onValidated(inputsValues)) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setCancelable(cancelable);
        alertDialog.setCanceledOnTouchOutside(cancelable);
        validate.setContentDescription("popup_btn_valider");
        alertDialog.show();
    }

    private void addInput(Context context) {
        // With two inputs holding "a" and "b", values becomes ["a", "b"], nbInput becomes 3, and
        // the rebuild restores both texts and adds an empty third row.
        for(int i = 0 ; i < inputs.length ; i++) {
            if(values.size() <= i) {
                values.add(inputs[i].getText().toString());
            } else {
                values.set(i, inputs[i].getText().toString());
            }
        }
        nbInput++;
        refreshInputs(context);
    }

    private void refreshInputs(Context context) {
        // Rebuilds every row from scratch and replaces the inputs array, so EditTexts from an
        // earlier build are no longer the ones shown.
        multipleInput.removeAllViews();
        inputs = new EditText[nbInput];
        for(int i = 0 ; i < nbInput ; i ++) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout inputContainer = new LinearLayout(context);
            inputContainer.setLayoutParams(params);
            inputContainer.setOrientation(LinearLayout.HORIZONTAL);

            LayoutInflater li = LayoutInflater.from(context);
            View inputView = li.inflate(R.layout.input_popup_nice, null);
            EditText input = inputView.findViewById(R.id.input);

            inputs[i] = input;

            // The EditText is detached from its inflated layout because a view that already has a
            // parent cannot be added to another container.
            ViewGroup parent = (ViewGroup) input.getParent();
            if (parent != null) {
                parent.removeView(input);
            }


            input.setMinWidth((int) DisplayUtils.convertDpToPixel(width, context));
            input.setMaxLines(4);

            if(inputType != null && i < inputType.length) {
                input.setInputType(inputType[i]);
            } else {
                input.setInputType(InputType.TYPE_CLASS_TEXT);
            }

            // Runs after the type is chosen above, so a non-editable input is disabled and its
            // input type replaced with TYPE_NULL.
            if(mEditable != null && !mEditable[i]) {
                input.setEnabled(false);
                input.setInputType(InputType.TYPE_NULL);
            }

            if(isPasswordRequired != null && isPasswordRequired[i])
            {
                input.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }

            if(mLargeInput != null && mLargeInput[i]) {
                input.setMaxWidth((int) DisplayUtils.convertDpToPixel(450f, context));
                input.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                input.setWidth((int) DisplayUtils.convertDpToPixel(width, context));
                input.getLayoutParams().width = (int) DisplayUtils.convertDpToPixel(width, context);
            }

            // Applied after the width branch above, so a multi-line input is laid out 450 dp wide
            // and 120 dp tall whatever the large-input setting.
            if(mMultiLineInput != null && mMultiLineInput[i]) {
                input.setMaxWidth((int) DisplayUtils.convertDpToPixel(450f, context));
                input.getLayoutParams().width = (int) DisplayUtils.convertDpToPixel(450f, context);
                input.getLayoutParams().height = (int) DisplayUtils.convertDpToPixel(120f, context);
                input.setInputType(input.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                input.setSingleLine(false);
                input.setMaxLines(5);
            }

            // When hints are used as names, they become labels before the inputs instead of
            // placeholder text.
            if(hint != null && !showInputName) {
                input.setHint(hint[i]);
            }

            if(defaultValue != null && defaultValue.length > i && StringUtils.isNotBlank(defaultValue[i])) {
                try {
                    input.setText(defaultValue[i]);
                } catch(Exception e) {};
            }

            //Vertical spacing between inputs
            LinearLayout.LayoutParams inputParams = (LinearLayout.LayoutParams) input.getLayoutParams();
            inputParams.setMargins(0, 5, 0, 5);
            input.setLayoutParams(inputParams);

            // Restores text saved by addInput, overriding any default value set above for this
            // index.
            if(values.size() - 1 >= i) {
                input.setText(values.get(i));
            }

            // Requires hint to be set, since hint[i] is read here without a null check.
            if(showInputName) {
                TypefaceTextView inputName = new TypefaceTextView(context, null);
                LinearLayout.LayoutParams paramsInput = new LinearLayout.LayoutParams((int) DisplayUtils.convertDpToPixel(inputNameWidth, context), LinearLayout.LayoutParams.WRAP_CONTENT);
                inputName.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                paramsInput.gravity = Gravity.CENTER;
                paramsInput.setMargins(10, 0, 10, 0);
                inputName.setLayoutParams(paramsInput);
                inputName.setTextAppearance(context, R.style.TextViewDefault);
                UiUtils.setDefaultFont(inputName);
                inputName.setText(this.hint[i]);
                inputContainer.addView(inputName);
            }
            inputContainer.addView(input);
            multipleInput.addView(inputContainer);
        }
    }

}
