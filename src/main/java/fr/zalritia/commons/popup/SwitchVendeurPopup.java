/*
 * Dialog that hosts a SwitchVendeurComponent for changing the active seller. createAlertDialog
 * inflates the layout, and initContent places the component in its container. When the component
 * reports a selection, the popup dismisses itself before forwarding to the caller's listener. The
 * cross button is wired only when the popup is cancellable.
 */
package fr.zalritia.commons.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.login.LoginComponent;
import fr.zalritia.commons.activities.login.SwitchVendeurComponent;
import fr.zalritia.commons.popup.communication.IPopup;
import fr.zalritia.commons.ui.utils.KeyboardUtils;

public class SwitchVendeurPopup extends IPopup {

    private boolean cancellable;
    private final Activity activity;
    private View mainView;
    private final OnVendeurSelectedListener onVendeurSelectedListener;

    public interface OnVendeurSelectedListener {
        void onVendeurSelected();
    }

    public SwitchVendeurPopup(Activity activity, OnVendeurSelectedListener onVendeurSelectedListener) {
        this(activity, true, onVendeurSelectedListener);
    }

    public SwitchVendeurPopup(Activity activity, boolean cancellable, OnVendeurSelectedListener onVendeurSelectedListener) {
        this.activity = activity;
        this.cancellable = cancellable;
        this.onVendeurSelectedListener = onVendeurSelectedListener;
    }

    @Override
    public AlertDialog createAlertDialog(Context context) {
        // mainView must be set before initContent, which looks up the cross and the container
        // inside it.
        mainView = activity.getLayoutInflater().inflate(R.layout.switch_vendeur_popup, null, false);
        alertDialog = new AlertDialog.Builder(activity).create();

        alertDialog.setView(mainView, 0, 0, 0, 0);
        // Back and outside touches never close this dialog, even when cancellable is true. The
        // flag only controls the cross button, so a non-cancellable popup closes only once a
        // seller is selected.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        initContent();

        return alertDialog;
    }

    private void initContent() {

        if (cancellable) {
            mainView.findViewById(R.id.switch_vendeur_popup_cross).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KeyboardUtils.hideKeyboard(activity, v);
                    dismiss();
                }
            });
        } else {
            mainView.findViewById(R.id.switch_vendeur_popup_cross).setVisibility(View.GONE);
        }

        LinearLayout vendeur_container = (LinearLayout) mainView.findViewById(R.id.switch_vendeur_popup_container);
        // Wraps the caller's listener so the dialog is closed before the caller reacts.
        LoginComponent loginComponent = new SwitchVendeurComponent(activity, vendeur_container, new OnVendeurSelectedListener() {
            @Override
            public void onVendeurSelected() {
                dismiss();
                onVendeurSelectedListener.onVendeurSelected();
            }
        });
        // Clears whatever the container held in the layout before adding the component's view,
        // leaving only the component shown.
        vendeur_container.removeAllViews();
        vendeur_container.addView(loginComponent.getView());
    }
}
