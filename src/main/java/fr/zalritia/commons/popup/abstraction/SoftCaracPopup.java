/*
 * Asks for one value of a characteristic in a popup and hands the result to onValidated. initView
 * inflates the shared soft_input_popup layout, builds an input field from carac through
 * InputGenerator and places it in the container. Both the confirm button and the field's
 * next-focus action call validate, which either shows the error text or closes the keyboard,
 * reports the value and dismisses the popup.
 */
package fr.zalritia.commons.popup.abstraction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.view.fillField.FillFieldLine;
import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.commons.graphics.view.input.InputGenerator;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;

import org.apache.commons.lang3.StringUtils;

public abstract class SoftCaracPopup extends SoftPopup {

    private String message;
    private LMBCaracteristique carac;
    private FillFieldLine fillFieldLine;
    /**
     * Kept as a field because validate runs later from click and focus callbacks.
     */
    private TextView errorTv;

    /**
     * Receives the validated value as text, never null: a missing or blank value arrives as "".
     */
    public abstract void onValidated(String value);

    public SoftCaracPopup(String message, LMBCaracteristique carac, boolean cancellable){
        super(cancellable);
        this.carac = carac;
        this.message = message;
    }


    @Override
    protected View initView(final Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.soft_input_popup, null, false);
        TextView messageTv = view.findViewById(R.id.soft_input_popup_message);
        TextView button = view.findViewById(R.id.soft_input_popup_button);
        LinearLayout container = view.findViewById(R.id.soft_input_popup_input_container);
        errorTv = view.findViewById(R.id.soft_input_popup_error_msg);

        // The input container is made visible here because this popup shows a generated field
        // instead of the layout's own EditText.
        container.setVisibility(View.VISIBLE);
        messageTv.setText(message);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validate();
            }
        });

        // Must run before the next two lines, since fillFieldLine is null until initField creates
        // it.
        initField();
        // Clears whatever the layout placed in the container so that only the generated field is
        // shown.
        container.removeAllViews();
        container.addView(fillFieldLine.generateView(layoutInflater, container));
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

    private void initField(){
        fillFieldLine = InputGenerator.generateField(context, LINE_STYLE.BASIC_NO_TITLE, carac);
        fillFieldLine.setCallNextFocus(new Runnable() {
            @Override
            public void run() {
                validate();
            }
        });
    }

    private void validate(){
        // A failed check always shows the error. A null value is refused only when the popup is
        // not cancellable, so a cancellable popup with an empty field validates with "".
        if(!fillFieldLine.check() || (!cancellable && fillFieldLine.getValue() == null)){
            errorTv.setVisibility(View.VISIBLE);
        } else {
            String str = fillFieldLine.getValue() != null ? fillFieldLine.getValue().toString() : "";
            fillFieldLine.callCloseKeyboard(context);
            // Blank text is normalised: "  " becomes "", while a value such as " 12 " is passed
            // through unchanged.
            onValidated(StringUtils.defaultIfBlank(str, ""));
            dismiss();
        }

    }

}
