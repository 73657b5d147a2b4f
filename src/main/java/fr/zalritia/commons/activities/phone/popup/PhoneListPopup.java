package fr.zalritia.commons.activities.phone.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.panier.OptionLine;

import java.util.List;

/**
 * List of options shown in a dialog on the phone (the basket's options); closed by the option
 * that was chosen.
 */
public class PhoneListPopup {

    private AlertDialog dialog;

    public void show(Activity activity, List<OptionLine> options) {
        dialog = new AlertDialog.Builder(activity).setView(column(activity, options, null)).create();
        dialog.show();
    }

    /** The options to display one under the other, scrolling; a close button under them when fermer is given. */
    public static ScrollView column(Activity activity, List<OptionLine> options, View.OnClickListener fermer) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (OptionLine option : options) {
            if (option.mustBeDisplayed()) {
                layout.addView(option.getView(activity, layout, option.getDescriptionName()));
            }
        }
        if (fermer != null) {
            Button button = new Button(activity);
            button.setText(R.string.fermer);
            button.setOnClickListener(fermer);
            layout.addView(button);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        return scroll;
    }

    public void close() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
