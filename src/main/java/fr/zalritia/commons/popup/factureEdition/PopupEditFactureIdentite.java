/*
 * Shows the invoice identity form in a dialog and tells the caller how editing ended.
 * createAlertDialog inflates the popup layout, fills its container with the FactureEditionBlocs
 * for the invoice, and wires a close cross and a validate button. Validate saves the blocks and
 * runs onEditFinish; a dismissal by other means runs onStopEdit instead.
 */
package fr.zalritia.commons.popup.factureEdition;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.communication.IPopup;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.model.document.LMBFacture;

public class PopupEditFactureIdentite extends IPopup {
    private final Activity activity;
    private final LMBFacture facture;
    private final Runnable onEditFinish;
    private final Runnable onStopEdit;
    /**
     * Set only by the validate button, before dismiss, so the dismiss listener can tell a
     * validated close from an abandoned one.
     */
    private boolean isCloseValidate;
    public PopupEditFactureIdentite(Activity activity, LMBFacture facture, Runnable onEditFinish, Runnable onStopEdit){
        this.activity = activity;
        this.facture = facture;
        this.onEditFinish = onEditFinish;
        this.onStopEdit = onStopEdit;
    }
    @Override
    public AlertDialog createAlertDialog(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View allContent = inflater.inflate(R.layout.popup_edit_facture, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        alertDialog = builder.create();
        // Touches outside the dialog do not close it, so a stray tap cannot end the edit.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setView(allContent, 0, 0, 0, 0);

        LinearLayout content = allContent.findViewById(R.id.blocs_container);
        View validate = allContent.findViewById(R.id.btn_validate);
        View cross = allContent.findViewById(R.id.cross);
        cross.setOnClickListener(v->{
            dismiss();
        });

        FactureEditionBlocs factureEditionBlocs = new FactureEditionBlocs(activity, facture);

        factureEditionBlocs.addViewToContainer(content);

        validate.setOnClickListener(new PerformedClickListener(null) {
            @Override
            public void performClick(View v) {
                factureEditionBlocs.save();
                // The flag must be set before dismiss, which fires the dismiss listener; otherwise
                // onStopEdit would also run after onEditFinish.
                isCloseValidate = true;
                onEditFinish.run();
                dismiss();
            }
        });

        // Runs on every dismissal. Closing with the cross leaves the flag false, so only
        // onStopEdit is reported.
        setOnDismissListener(dialog -> {
            if(!isCloseValidate){
                onStopEdit.run();
            }
        });
        return alertDialog;
    }
}
