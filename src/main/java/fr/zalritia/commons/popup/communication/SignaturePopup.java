/*
 * Builds a signature dialog in code and hands the outcome to one OnSignatureValidated listener.
 * The dialog holds a title, a 500 by 250 dp drawing pad, and a row of cancel, clear and validate
 * buttons. The dialog field is set only at the end of show, so dismiss has nothing to close before
 * show has run. Each closing path dismisses the dialog first and then calls the listener. It calls
 * onNotSigned for cancel or for an empty pad that is not mandatory, and onSignatureValidated with
 * the drawn bitmap otherwise.
 */
package fr.zalritia.commons.popup.communication;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.view.SignatureView;
import fr.zalritia.commons.utils.DialogUtils;

/**
 * Asks for the customer's signature. Validating hands the drawn signature over; an empty pad is
 * refused when the signature is mandatory, otherwise it (or the cancel button) means "not signed".
 */
public class SignaturePopup {

    public interface OnSignatureValidated {
        void onSignatureValidated(Bitmap signature);

        default void onNotSigned() {
        }
    }

    public interface OnSigned {
        void onSigned(Bitmap bitmap);
    }

    private final boolean mandatory;
    private final String title;
    private final OnSignatureValidated listener;
    private Dialog dialog;

    public SignaturePopup(OnSignatureValidated listener) {
        this(false, null, listener);
    }

    /**
     * The OnSigned form is adapted by method reference, so it keeps the empty default onNotSigned
     * and hears nothing when the user cancels or leaves the pad blank.
     */
    public SignaturePopup(OnSigned listener) {
        this(false, null, listener::onSigned);
    }

    public SignaturePopup(boolean mandatory, OnSignatureValidated listener) {
        this(mandatory, null, listener);
    }

    public SignaturePopup(boolean mandatory, String title, OnSignatureValidated listener) {
        this.mandatory = mandatory;
        this.title = title;
        this.listener = listener;
    }

    public void show(final Activity activity) {
        float density = activity.getResources().getDisplayMetrics().density;
        // Sizes are given in dp and turned into pixels by the screen density; at density 2, the
        // padding of 16 becomes 32 px and the pad becomes 1000 by 500 px.
        int padding = Math.round(16 * density);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundResource(R.drawable.dr_solid_white_rounded);

        TextView txtTitle = new TextView(activity);
        // A null title falls back to the signature string resource.
        txtTitle.setText(title != null ? title : activity.getString(R.string.signature));
        txtTitle.setGravity(Gravity.CENTER);
        txtTitle.setTextSize(20);
        layout.addView(txtTitle);

        final SignatureView signatureView = new SignatureView(activity);
        signatureView.setId(R.id.signature_view);
        layout.addView(signatureView, new LinearLayout.LayoutParams(Math.round(500 * density), Math.round(250 * density)));

        LinearLayout buttons = new LinearLayout(activity);
        layout.addView(buttons);
        Button cancel = addButton(buttons, activity.getString(R.string.cancel));
        Button clear = addButton(buttons, activity.getString(R.string.effacer_signature));
        Button validate = addButton(buttons, activity.getString(R.string.validate));
        // A mandatory signature hides cancel, so among these buttons only validating a drawn
        // signature closes the dialog.
        cancel.setVisibility(mandatory ? android.view.View.GONE : android.view.View.VISIBLE);

        cancel.setOnClickListener(v -> {
            DialogUtils.safeDismiss(dialog);
            listener.onNotSigned();
        });
        clear.setOnClickListener(v -> signatureView.ClearCanvas());
        validate.setOnClickListener(v -> {
            // An empty pad is refused with a toast when the signature is mandatory, and the dialog
            // stays open; otherwise it counts as not signed.
            if (signatureView.isEmpty()) {
                if (mandatory) {
                    RCToast.makeText(activity, activity.getString(R.string.signature_obligatoire));
                    return;
                }
                DialogUtils.safeDismiss(dialog);
                listener.onNotSigned();
                return;
            }
            // getBitmap delivers the bitmap through a callback, so the dismissal and the listener
            // call happen inside it rather than right after this line.
            signatureView.getBitmap(true, bitmap -> {
                DialogUtils.safeDismiss(dialog);
                listener.onSignatureValidated(bitmap);
            });
        });
        // The click handlers read the dialog field when clicked, which is after this assignment,
        // so they close the dialog created here.
        dialog = DialogUtils.createAndShow(activity, layout, false, false);
    }

    private static Button addButton(LinearLayout parent, String text) {
        Button button = new Button(parent.getContext());
        button.setText(text);
        // A width of 0 with weight 1 shares the row equally among the visible buttons; the hidden
        // cancel button takes no space.
        parent.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    /**
     * Closes the popup without calling the listener; the dialog field is null until show has run.
     */
    public void dismiss() {
        DialogUtils.safeDismiss(dialog);
    }
}
