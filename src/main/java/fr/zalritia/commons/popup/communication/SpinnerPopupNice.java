/*
 * Shows a title, a spinner over the given items and a validate button in a dialog that
 * createAlertDialog builds. The spinner is created there and kept in a field, so getSelectedItem
 * returns null until a dialog has been built, and afterwards reads whatever that spinner shows. On
 * validation the optional listener is called before the dismissal, so it can still read the
 * selection.
 */
package fr.zalritia.commons.popup.communication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.spinners.LMBAdvancedSpinnerAdapter;

/** A popup to choose one item of a list in a spinner; validating hands it over (getSelectedItem). */
public class SpinnerPopupNice<T> extends IPopup {

    public interface OnSpinnerPopupValidatedListener {
        void onValidated();
    }

    private final Activity activity;
    private final String title;
    private final List<T> items;
    private OnSpinnerPopupValidatedListener onValidateListener;
    private Spinner spinner;

    public SpinnerPopupNice(Activity activity, String title, List<T> items) {
        this.activity = activity;
        this.title = title;
        this.items = items;
    }

    public void setOnValidateListener(OnSpinnerPopupValidatedListener listener) {
        this.onValidateListener = listener;
    }

    @SuppressWarnings("unchecked")
    public T getSelectedItem() {
        // Returns null before createAlertDialog has run; the unchecked cast yields a T only if the
        // adapter hands back elements of items as the selected item.
        return spinner == null ? null : (T) spinner.getSelectedItem();
    }

    public void show() {
        show(activity);
    }

    @Override
    public AlertDialog createAlertDialog(Context context) {
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        TextView txtTitle = new TextView(context);
        txtTitle.setText(title);
        txtTitle.setTextSize(20);
        txtTitle.setGravity(Gravity.CENTER);
        layout.addView(txtTitle);
        // Each build replaces the spinner field, so getSelectedItem follows the most recently
        // built dialog.
        spinner = new Spinner(context);
        spinner.setAdapter(new LMBAdvancedSpinnerAdapter<>(items));
        layout.addView(spinner);
        Button validate = new Button(context);
        validate.setText(R.string.validate);
        layout.addView(validate);
        AlertDialog dialog = new AlertDialog.Builder(context).setView(layout).create();
        // Only back-button cancellation follows cancellable here; unlike SoftPopup, cancellation
        // on touches outside the dialog is not set.
        dialog.setCancelable(cancellable);
        validate.setOnClickListener(v -> {
            if (onValidateListener != null) {
                onValidateListener.onValidated();
            }
            dismiss();
        });
        return dialog;
    }
}
