package fr.zalritia.commons.activities.popup;

import android.content.Context;

import fr.zalritia.commons.popup.communication.InputPopupNice;

/**
 * Text entry of the phone screens: the prompt, the kind of input, and what is done with the text
 * typed.
 */
public class PhoneInputPopup {

    private final Context context;
    private final InputPopupNice popup;

    public PhoneInputPopup(Context context, String prompt) {
        this.context = context;
        this.popup = new InputPopupNice(prompt);
    }

    public void setInputType(int inputType) {
        popup.setInputType(inputType);
    }

    public void setOnValidateListener(InputPopupNice.OnInputPopupValidatedListener listener) {
        popup.setOnValidateListener(listener);
    }

    public void show() {
        popup.show(context);
    }
}
