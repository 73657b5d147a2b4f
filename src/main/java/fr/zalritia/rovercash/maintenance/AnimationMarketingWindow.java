package fr.zalritia.rovercash.maintenance;

import android.app.Activity;
import android.view.View;

import fr.zalritia.commons.composantView.AnimationMarketingView;
import fr.zalritia.commons.maintenance.TestWindow;
import fr.zalritia.commons.popup.communication.RCToast;

/**
 * Maintenance tool: the marketing animations of the current basket, to apply them by hand.
 */
class AnimationMarketingWindow extends TestWindow {

    AnimationMarketingWindow(Activity activity) {
        super(activity);
    }

    @Override
    public View getView() {
        return new AnimationMarketingView(activity, () -> RCToast.makeText(activity, "Animation appliquée"))
                .getContentLayout(activity.getLayoutInflater(), null);
    }
}
