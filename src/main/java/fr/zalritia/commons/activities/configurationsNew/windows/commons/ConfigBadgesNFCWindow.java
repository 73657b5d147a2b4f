/*
 * Lists the active sellers read from the local database, one text line each giving the seller and
 * whether an NFC login is recorded, all inside a scroll view.
 */
package fr.zalritia.commons.activities.configurationsNew.windows.commons;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.model.LMBVendeur;

import org.apache.commons.lang3.StringUtils;

import java.util.List;

/**
 * The sellers' NFC badges: each seller and whether a badge is recorded for them.
 */
public class ConfigBadgesNFCWindow extends ConfigurationWindow {

    public ConfigBadgesNFCWindow(Activity activity, ConfigurationWindowManager windowManager) {
        super(activity, R.string.config_badges_nfc, windowManager);
    }

    @Override
    public View getView() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Only rows matching actif = 1 are read, and the query runs on every getView call, so the
        // list reflects the database when the view is built.
        List<LMBVendeur> vendeurs = UIFront.getListOf(new LMBSimpleSelect(LMBVendeur.class, "actif = 1"));
        for (LMBVendeur vendeur : vendeurs) {
            TextView line = new TextView(activity);
            // A badge counts as present only when the NFC login has a non-whitespace character:
            // null, an empty string and spaces all show as absent.
            boolean badge = StringUtils.isNotBlank(vendeur.getLoginNFC());
            // The seller's part of the line is whatever its toString gives.
            line.setText(vendeur + " : " + activity.getString(badge ? R.string.config_badge_present : R.string.config_badge_absent));
            layout.addView(line);
        }
        // The scroll view lets a long list of sellers be scrolled.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        return scroll;
    }
}
