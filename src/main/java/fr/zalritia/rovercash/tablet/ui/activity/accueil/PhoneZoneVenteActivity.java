package fr.zalritia.rovercash.tablet.ui.activity.accueil;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import fr.zalritia.commons.activities.AttributionZoneFragment;
import fr.zalritia.commons.activities.phone.LMBPhoneActivity;
import fr.zalritia.rovercash.R;

/**
 * Phone screen of the sale's zone (and its lines' zones): the shared fragment; once it is validated (213) the screen closes
 * and the basket shows again.
 */
public class PhoneZoneVenteActivity extends LMBPhoneActivity {

    @Override
    protected String getActivityTitle() {
        return getString(R.string.modifier_zone_vente);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        FrameLayout holder = new FrameLayout(this);
        new AttributionZoneFragment(this, holder, data -> {
            if (data.code == 213) {
                finish();
            }
        }).show();
        return holder;
    }
}
