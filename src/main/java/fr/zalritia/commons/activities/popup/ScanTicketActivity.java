package fr.zalritia.commons.activities.popup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.RCPopupActivity;
import fr.zalritia.commons.graphics.view.ScanTicketView;

/**
 * Popup where a coupon is scanned or typed to apply it to the current sale (ScanTicketView); it
 * closes once the coupon is taken into account.
 */
public class ScanTicketActivity extends RCPopupActivity {

    public static void open(Activity activity) {
        activity.startActivity(new Intent(activity, ScanTicketActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        ScanTicketView view = new ScanTicketView(this, getString(R.string.scan_code_barre_coupon), getString(R.string.title_use_coupon), getString(R.string.use_it), this::finish);
        setContentView(view.getView(container));
    }
}
