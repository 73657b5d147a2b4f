/*
 * Shows a modal dialog with a PinPad keypad and reports the result through
 * OnPopupValidatedListener. open() constructs the popup and calls show() at once, and every view
 * field stays null until show() runs. So setMode, setInputType, showMinus, showComma and
 * setCancelable work only on the instance open() returns. The mode field decides whether a key
 * press closes the dialog and reports that key (modes 0 and 2) or appends it to txtInput for later
 * validation. Back presses and outside touches are disabled, and the cross, hidden by default,
 * reports onCanceled.
 */
package fr.zalritia.commons.popup.communication;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.tpe.ui.PinPad;

import org.apache.commons.lang3.StringUtils;

public class PinPadInputPopup {
    private PinPad pinPad;
    private TextView txtInput;
    private TextView txtTitle;
    private View corriger;
    private View validate;
    private View annuler;
    private View close;

    private Context context;
    private AlertDialog alertDialog;
    private LinearLayout view;
    private String title;

    private OnPopupValidatedListener onPopupValidated;
    /**
     * Defaults to 0, so keys report immediately. The visibilities that setMode sets are not
     * applied until setMode is actually called, and any value other than 0 or 2 makes key presses
     * append to txtInput.
     */
    private int mode = 0;

    /**
     * Private so that instances come only from open(), which has already run show() when it
     * returns.
     */
    private PinPadInputPopup(Context context, String title){
        this.context = context;
        this.title = title;
    }

    public static PinPadInputPopup open(Context context, String title){
        PinPadInputPopup ppi = new PinPadInputPopup(context, title);
        ppi.show();
        return ppi;
    }

    public void setOnValidateListener (final OnPopupValidatedListener onPopupValidated){
        this.onPopupValidated = onPopupValidated;
    }

    /**
     * A null type is ignored, leaving the layout's own input type in place.
     */
    public void setInputType(Integer inputType){
        if(null != inputType) {
            txtInput.setInputType(inputType);
        }
    }

    public void showMinus(boolean show) {
        pinPad.showMinus(show);
    }

    public void showComma(boolean show) {
        pinPad.showComma(show);
    }

    /**
     * Modifier le mode de fonctionnement de l'UI de la popup.
     * Changer le mode fixe la visibilité de certain composants (txtInput corriger valider annuler) et les pin pad.
     * 0 : chaque touche valide directement, 1 : saisie puis validation, 2 : touches et boutons A / V / C validés directement.
     */
    public void setMode(int mode) {
        this.mode = mode;
        txtInput.setVisibility(mode == 0 || mode == 2 ? View.GONE : View.VISIBLE);
        corriger.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
        validate.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
        annuler.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        // Minus and comma keys are hidden in modes 1 and 2, while mode 0 leaves them as they were.
        // Calling showMinus or showComma after setMode overrides this.
        if(mode == 1 || mode == 2){
            pinPad.showMinus(false);
            pinPad.showComma(false);
        }
    }

    /**
     * Only toggles the cross. The dialog itself stays non-cancelable by back press or outside
     * touch.
     */
    public void setCancelable(boolean cancelable){
        close.setVisibility(cancelable ? View.VISIBLE : View.GONE);
    }

    public void show(){
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = (LinearLayout) layoutInflater.inflate(R.layout.pinpad_popup_nice, null, false);

        txtTitle = (TextView) view.findViewById(R.id.popup_title);
        if(StringUtils.isNotBlank(title)) {
            txtTitle.setText(Html.fromHtml(title));
        }

        txtInput = (TextView) view.findViewById(R.id.txtInput);
        pinPad = new PinPad(view.findViewById(R.id.pin_pad), new PinPad.OnClickValue() {
            @Override
            public void onClick(PinPad.Value value) {
                // Example: in mode 2, a key whose value.str is "7" closes the dialog and reports
                // "7". In mode 1, with txtInput showing "12", the same press makes it "127".
                if(mode == 0 || mode == 2 ){
                    // The dialog is dismissed before the listener runs, so it is already gone when
                    // the callback executes.
                    close();
                    if(onPopupValidated != null){
                        onPopupValidated.onPopupValidated(value.str);
                    }
                }else {
                    txtInput.setText(txtInput.getText().toString() + value.str);
                }
            }
        });

        corriger = view.findViewById(R.id.corriger);
        corriger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCorriger();
            }
        });
        DisplayUtils.addRippleEffect(R.color.gris_clair, corriger);


        validate = view.findViewById(R.id.validate);
        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickValider();
            }
        });

        annuler = view.findViewById(R.id.annuler);
        annuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAnnuler();
            }
        });

        close = view.findViewById(R.id.cross);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                if(onPopupValidated != null){
                    onPopupValidated.onCanceled();
                }
            }
        });
        // The cross starts hidden, and setCancelable(true) reveals it.
        close.setVisibility(View.GONE);
        alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setView(view, 0, 0, 0, 0);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        // Exceptions from show() are printed and swallowed, so open() still returns the popup
        // object even if the dialog could not appear.
        try {
            alertDialog.show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Outside mode 2 this button does nothing, and setMode hides it in modes 0 and 1.
     */
    private void onClickAnnuler() {
        if(mode == 2){
            close();
            if(onPopupValidated != null){
                onPopupValidated.onPopupValidated("A");
            }
        }
    }

    /**
     * In mode 2 the validate, correct and cancel buttons report the fixed codes V, C and A instead
     * of typed input.
     */
    private void onClickValider() {
        if(mode == 2){
            close();
            if(onPopupValidated != null){
                onPopupValidated.onPopupValidated("V");
            }
            return;
        }

        String s = txtInput.getText().toString();
        // Blank or whitespace-only input keeps the dialog open, so validate has no effect until
        // something is typed.
        if(StringUtils.isNotBlank(s)) {
            close();
            if (onPopupValidated != null) {
                onPopupValidated.onPopupValidated(s);
            }
        }
    }

    private void onClickCorriger() {
        if(mode == 2){
            close();
            if(onPopupValidated != null){
                onPopupValidated.onPopupValidated("C");
            }
            return;
        }

        String s = txtInput.getText().toString();
        // On empty input it returns early, so substring never gets a negative end. Example: "127"
        // becomes "12".
        if(s.length() <= 0) return;
        txtInput.setText(s.substring(0, s.length()-1));
    }

    /**
     * Does nothing before show() has assigned alertDialog.
     */
    public void close(){
        if(alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /**
     * onPopupValidated receives either typed text or a key or button code, depending on the mode.
     * onCanceled is called from the cross.
     */
    public interface OnPopupValidatedListener{
        void onPopupValidated(String val);
        void onCanceled();
    }

}
