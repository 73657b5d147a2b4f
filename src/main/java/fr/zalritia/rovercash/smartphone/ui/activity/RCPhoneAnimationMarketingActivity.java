/*
 * Phone screen for a marketing animation, with a coupon icon in the header. The
 * AnimationMarketingView supplies the content and finishes the activity through its callback.
 * Tapping the coupon swaps the content, inside this same activity, to the view's ticket-scanning
 * layout under a new title.
 */
package fr.zalritia.rovercash.smartphone.ui.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.commons.activities.phone.LMBPhoneActivity;
import fr.zalritia.commons.composantView.AnimationMarketingView;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.rovercash.R;

public class RCPhoneAnimationMarketingActivity extends RCPhoneActivity {
    private AnimationMarketingView animationMarketingView;

    @Override
    protected String getActivityTitle() {
        return getResources().getString(R.string.animation_marketing);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup root) {
        hideFooter();
        hideMenu();
        hideTxtBack();
        setHeaderOnBackArrow();
        setHeaderRightTheme(LMBPhoneActivity.IMAGE_RIGHT_HEADER_THEME.COUPON, true);
        setHeaderRightImgListener(onClickCoupon);
        updateImgRightHeight(30, 40);
        // The lambda lets the view close this activity once it is done.
        animationMarketingView = new AnimationMarketingView(this, ()-> finish());
        return animationMarketingView.getContentLayout(inflater, root);
    }

    /**
     * Field initialisers run when the activity is constructed, so this listener exists before
     * getContentLayout attaches it. Hiding the icon first prevents a second tap on the scan page.
     */
    private PerformedClickListener onClickCoupon = new PerformedClickListener(Log_User.Element.PANIER_CLICK_ANIMATION_MARKETING) {
        @Override
        public void performClick(View view) {
            hideHeaderImgRight();
            setHeaderTitle(getResources().getString(R.string.title_use_coupon));
            setContentLayout(animationMarketingView.getScanTicketView());
        }
    };
}
