/*
 * Shows a modal dialog asking for supervisor identification to grant a list of permissions. It
 * displays a message and details followed by each permission's label. The supervisor button swaps
 * the choice buttons for an identification component. Cancelling, the cross, dismissal and the
 * component's answer all go through onEnd, which reports one result to whichever callback the
 * constructor received.
 */
package fr.zalritia.commons.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.PermissionsManager;
import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.login.IdentificationSuperviseurComponent;
import fr.zalritia.commons.popup.communication.IPopup;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBPermission;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.document.LMBDocLineStandard;

import java.util.List;

public class IdentificationSuperviseurPopup extends IPopup {

    /**
     * Makes onEnd run once: onEnd calls dismiss, which fires the dismiss listener, which calls
     * onEnd again, and this flag turns that second call into a no-op.
     */
    private boolean isEndCalled;
    private final String message;
    private String details;
    private final List<LMBPermission> lstPermissions;
    private final LMBDocLineStandard docLine;
    private PermissionsManager.OnPermissionAccepted onPermissionAccepted;
    private PermissionsManager.OnSuperviseurLogged onSuperviseurLogged;
    private View mainView;


    /**
     * Each constructor sets only one of the two callbacks, leaving the other null so onEnd
     * notifies just the supplied one.
     */
    public IdentificationSuperviseurPopup(String message, String details, List<LMBPermission> lstPermissions, LMBDocLineStandard docLine, PermissionsManager.OnPermissionAccepted onPermissionAccepted) {
        this.message = message;
        this.details = details;
        this.lstPermissions = lstPermissions;
        this.docLine = docLine;
        this.onPermissionAccepted = onPermissionAccepted;
    }

    public IdentificationSuperviseurPopup(String message, String details, List<LMBPermission> lstPermissions, LMBDocLineStandard docLine, PermissionsManager.OnSuperviseurLogged onSuperviseurLogged) {
        this.message = message;
        this.details = details;
        this.lstPermissions = lstPermissions;
        this.docLine = docLine;
        this.onSuperviseurLogged = onSuperviseurLogged;
    }

    public void pop(Activity context){
        show(context);
        if (alertDialog != null) {
            // allow the soft keyboard to appear for the dialog's input fields
            alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    @Override
    public AlertDialog createAlertDialog(Context context) {
        mainView = LayoutInflater.from(context).inflate(R.layout.identification_superviseur_popup, null, false);
        alertDialog = new AlertDialog.Builder(context).create();
        // Neither back nor an outside touch closes it, so only the cross, the cancel button or the
        // component's answer can end it.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setView(mainView, 0, 0, 0, 0);
        initContent();
        return alertDialog;
    }

    private void initContent() {
        LinearLayout container = mainView.findViewById(R.id.identification_superviseur_popup_container);
        TextView txtMessage = mainView.findViewById(R.id.txt_message_identification_superviseur);
        TextView txtDetails = mainView.findViewById(R.id.txt_details_identification_superviseur);
        txtMessage.setText(message);
        // Details must not be null. With details "X" and permissions [A, null, B], the text
        // becomes "X\nA\nB\n", with null entries skipped.
        if(!details.isEmpty()) details+="\n";
        for(LMBPermission p : lstPermissions){
            if(p!=null) details+=p.getLib()+"\n";
        }
        txtDetails.setText(details);

        mainView.findViewById(R.id.identification_superviseur_popup_cross).setOnClickListener(onAnnuler);
        mainView.findViewById(R.id.btn_annuler).setOnClickListener(onAnnuler);
        mainView.findViewById(R.id.btn_superviseur).setOnClickListener(v->{
            mainView.findViewById(R.id.layout_buttons_identification_superviseur).setVisibility(View.GONE);
            container.removeAllViews();
            // Relies on the inherited context being an Activity.
            container.addView(new IdentificationSuperviseurComponent((Activity)context, container, lstPermissions, docLine, onPermissionsSelected).getView());
            // Cleared again so the keyboard can open for the component's newly added input fields.
            alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        });

        // Reports a refusal if the dialog is dismissed before any answer. After onEnd has already
        // run, the flag makes this call do nothing.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onEnd(false, null);
            }
        });
    }

    /**
     * Hides the keyboard and dismisses the dialog before calling back, so callers see the popup
     * already closed.
     */
    private void onEnd(boolean accepted, LMBVendeur vendeur){
        if(!isEndCalled){
            isEndCalled = true;
            KeyboardUtils.hideKeyboard(context, mainView);
            dismiss();
            if(onPermissionAccepted != null) onPermissionAccepted.accepted(accepted, vendeur);
            if(onSuperviseurLogged != null) onSuperviseurLogged.onSuperviseurLogged(vendeur);
        }
    }

    private OnPermissionAccepted onPermissionsSelected = new OnPermissionAccepted(){
        @Override
        public void accepted(boolean accepted, LMBVendeur vendeur) {
            // Expects a non-null vendeur, since a null one would throw here before onEnd runs.
            Log_User.logClick(Log_User.Element.CLICK_PERMISSION_UTILISATEUR, accepted, vendeur.getNomComplet());
            onEnd(accepted, vendeur);
        }
    };

    private View.OnClickListener onAnnuler = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            onEnd(false, null);
        }
    };

    /**
     * Callback handed to the identification component to report whether the permissions were
     * granted and by which seller.
     */
    public interface OnPermissionAccepted {
        void accepted(boolean accepted, LMBVendeur vendeur);
    }

}
