/*
 * Abstract quantity picker: a label, a number field with minus and plus buttons, and a validate
 * button. Validation dismisses the dialog and passes the parsed number to the subclass's
 * onQteSelected. IPopup supplies alertDialog and dismiss(). createAlertDialog stores the context
 * that initQteBtn uses, so it must run before the buttons are set up.
 */
package fr.zalritia.commons.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.popup.communication.IPopup;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.utils.GetterUtil;

public abstract class SelectQtePopup extends IPopup {

    private EditText edtNb;
    private View btnPlus, btnMoins;
    /**
     * Only the starting value. On validation the number is read back from the field's text, not
     * from this field.
     */
    private int qte;
    private String lib;
    private Context context;

    public SelectQtePopup(String lib) {
        this(lib, 1);
    }

    public SelectQtePopup(String lib, int defaultQte) {
        this.lib = lib;
        this.qte = defaultQte;
    }

    @Override
    public AlertDialog createAlertDialog(Context context) {
        LinearLayout ll_layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.select_qte_popup, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        this.context = context;
        alertDialog = builder.create();
        alertDialog.setView(ll_layout, 0, 0, 0, 0);

        final TextView textLibelle = (TextView) ll_layout.findViewById(R.id.popup_print_ticket_title);
        textLibelle.setText(lib);

        btnMoins = ll_layout.findViewById(R.id.print_popup_action_moins);
        btnPlus = ll_layout.findViewById(R.id.print_popup_action_plus);
        edtNb = (EditText) ll_layout.findViewById(R.id.print_popup_edt_nb_exemplaires);

        ll_layout.findViewById(R.id.popup_cross).setOnClickListener((view) -> {
            KeyboardUtils.hideKeyboard(context, view);
            dismiss();
        });

        // Needs edtNb, btnMoins, btnPlus and context, all assigned above.
        initQteBtn();

        View validateBtn = ll_layout.findViewById(R.id.validate);
        validateBtn.setBackground(RCCommons.getColoredDrawable(context, R.drawable.dr_arrondi_bot_green));
        validateBtn.setOnClickListener((q) -> {
            onValidated();
        });

        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        return alertDialog;
    }

    private void onValidated() {
        dismiss();
        // Reads the field as it stands, so a value typed by keyboard is returned even if the
        // buttons were never pressed.
        onQteSelected(GetterUtil.getInt(edtNb.getText()));
    }

    private void initQteBtn() {
        // The starting value is the constructor's quantity, 1 by default, passed through the
        // escape_string resource.
        edtNb.setText(context.getString(R.string.escape_string, String.valueOf(qte)));

        btnMoins.setOnClickListener(v -> {
            int valeur = GetterUtil.getInt(edtNb.getText());

            // Minus stops at zero: from 1 it goes to 0, and from 0 it stays at 0.
            if (valeur > 0) {
                valeur--;
                edtNb.setText(String.valueOf(valeur));
            }

        });

        btnPlus.setOnClickListener(v -> {
            // Passes 0 as the fallback value, so pressing plus on a field that cannot be parsed
            // gives 1.
            int valeur = GetterUtil.getInt(edtNb.getText(), 0);
            valeur++;
            edtNb.setText(String.valueOf(valeur));
        });
    }

    /**
     * Called with the field's number after the dialog has been dismissed.
     */
    protected abstract void onQteSelected(int qte);
}
