/*
 * Shows the current document's coupons in a popup, which closes through the view's own finish
 * callback.
 */
package fr.zalritia.commons.activities.popup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import fr.zalritia.commons.activities.RCPopupActivity;
import fr.zalritia.commons.graphics.view.ShowCouponView;
import fr.zalritia.core.holder.DocHolder;

/**
 * Popup listing the coupons applied to the current sale (ShowCouponView), where one can be taken
 * off.
 */
public class ShowCouponActivity extends RCPopupActivity {

    /**
     * Starts without a result; the popup reads the current document itself through DocHolder.
     */
    public static void open(Activity activity) {
        activity.startActivity(new Intent(activity, ShowCouponActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        // The coupon callback is left empty, and the last callback closes this activity.
        ShowCouponView view = new ShowCouponView(this, DocHolder.getInstance().getCurrentDoc(), coupon -> {
        }, this::finish);
        setContentView(view.getView(container));
    }
}
