/*
 * Shows a dialog that cannot be cancelled and offers to retry or abandon the Smartbox activation
 * for one serial. Retry disables both buttons and hands the work to the view model, which calls
 * back through OnRetryListener. Each outcome then passes the serial to ActivationSmartboxListener
 * and dismisses the dialog. Cancel dismisses at once and reports failure.
 */
package fr.zalritia.commons.process.articleEffet.coffretSmartbox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import fr.zalritia.commons.R;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.model.document.LMDocument;

public class PopupCoffretSmartbox extends Dialog implements OnRetryListener {

    private View retryBtn;
    private View cancelBtn;
    private final ActivationSmartboxListener activationSmartboxListener;
    private final PopupCoffretSmartboxViewModel viewModel;
    private String serial;

    public PopupCoffretSmartbox(Context context, LMDocument doc, LMBDocLineVente docLine, LMBDocLineVente.VentesContenuSN ventesContenuSN, ActivationSmartboxListener listener){
        super(context);
        // The cast requires the context to be an Activity; any other Context throws
        // ClassCastException.
        setOwnerActivity((Activity) context);
        serial = ventesContenuSN.serial;
        activationSmartboxListener = listener;
        viewModel = new PopupCoffretSmartboxViewModel(doc, docLine, ventesContenuSN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_coffret_smartbox);
        // Neither the back key nor a touch outside closes the dialog, so only its buttons end it
        // and each reports to the listener.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        retryBtn = findViewById(R.id.popup_smartbox_button_retry);
        cancelBtn = findViewById(R.id.popup_smartbox_button_cancel);

        retryBtn.setOnClickListener(v -> retry());
        cancelBtn.setOnClickListener(v -> {
            dismiss();
            activationSmartboxListener.onFail(serial);
        });
    }

    private void retry() {
        // Disabling both buttons stops a second activation or a cancel while one is running. They
        // are never enabled again because both outcomes close the dialog.
        retryBtn.setEnabled(false);
        cancelBtn.setEnabled(false);
        viewModel.onRetry(getOwnerActivity(), this);
    }

    @Override
    public void onRetrySuccessful() {
        activationSmartboxListener.onSuccess(serial);
        dismiss();
    }

    @Override
    public void onRetryFailed() {
        activationSmartboxListener.onFail(serial);
        dismiss();
    }
}
