package fr.zalritia.commons.activities.phone.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import fr.zalritia.commons.activities.panier.OptionLine;

import java.util.List;

/**
 * List of options shown in a dialog on the phone (the basket's options); closed by the option
 * that was chosen.
 */
public class PhoneListPopup {

    private AlertDialog dialog;

    public void show(Activity activity, List<OptionLine> options) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (OptionLine option : options) {
            if (option.mustBeDisplayed()) {
                layout.addView(option.getView(activity, layout, option.getDescriptionName()));
            }
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        dialog = new AlertDialog.Builder(activity).setView(scroll).create();
        dialog.show();
    }

    public void close() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
