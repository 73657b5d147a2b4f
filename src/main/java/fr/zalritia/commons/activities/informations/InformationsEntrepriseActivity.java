/*
 * Shows a popup that lists this terminal's till, its profit centre and the app version, and gives
 * callers a guarded way to open it. open starts the popup only when the caller asks for the check,
 * ProfileHolder.isActiveProfileLMB is true and no till reference is stored. getInformations builds
 * the text lines from RoverCashProfile and CommonsCore. onCreate turns each line into a TextView
 * in a padded vertical layout that closes the popup when tapped.
 */
package fr.zalritia.commons.activities.informations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.RCPopupActivity;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The shop's information on this terminal (till and profit centre of the back office, version).
 * On the home screen, it is shown when the terminal of a back-office profile is not linked to a
 * till yet.
 */
public class InformationsEntrepriseActivity extends RCPopupActivity {

    /**
     * With check false nothing opens, so a caller must pass true to get the popup; all three
     * conditions must hold.
     */
    public static void open(Activity activity, boolean check) {
        if (check && ProfileHolder.isActiveProfileLMB() && StringUtils.isBlank(RoverCashProfile.getRefCaisse())) {
            activity.startActivity(new Intent(activity, InformationsEntrepriseActivity.class));
        }
    }

    /** The lines telling the shop's information. */
    public static List<String> getInformations(Context context) {
        List<String> lines = new ArrayList<>();
        // StringUtils.isBlank treats null, empty and whitespace-only references alike. Any of them
        // gives one "not connected" line instead of the till and profit-centre lines, so the list
        // has two lines in that case and three otherwise.
        if (StringUtils.isBlank(RoverCashProfile.getRefCaisse())) {
            lines.add(context.getString(R.string.config_entreprise_non_connecte));
        } else {
            lines.add(context.getString(R.string.txt_lib_ref_caisse, RoverCashProfile.getLibelleCaisse(), RoverCashProfile.getRefCaisse()));
            lines.add(context.getString(R.string.txt_lib_ref_centre_profit, RoverCashProfile.getLibelleCentreProfit(), RoverCashProfile.getRefCentreProfit()));
        }
        // The app name and version line is added in both branches, so it always ends the list.
        lines.add(context.getString(R.string.appname) + " " + CommonsCore.getRoverCashVersion());
        return lines;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // These values are raw pixels, not density-independent units.
        layout.setPadding(32, 32, 32, 32);
        for (String line : getInformations(this)) {
            TextView text = new TextView(this);
            text.setText(line);
            layout.addView(text);
        }
        // Only the layout gets the listener; touching a line closes the popup because plain
        // TextViews do not consume the click.
        layout.setOnClickListener(v -> finish());
        setContentView(layout);
    }
}
