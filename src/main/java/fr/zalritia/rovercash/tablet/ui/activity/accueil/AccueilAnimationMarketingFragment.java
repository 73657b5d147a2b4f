/*
 * Shows the shared marketing animations view in place of the basket. Closing the view sends code
 * 213 through the host's refresh listener, which brings the basket back.
 */
package fr.zalritia.rovercash.tablet.ui.activity.accueil;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.LMBRefreshFragments;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.composantView.AnimationMarketingView;

/**
 * The basket's marketing animations, in place of the basket: the shared animations view; closing
 * it returns to the basket.
 */
public class AccueilAnimationMarketingFragment extends LMBRefreshFragments {

    public AccueilAnimationMarketingFragment(Activity activity, ViewGroup container, OnDataRefresh onDataRefresh) {
        super(activity, container, 1, onDataRefresh);
    }

    @Override
    public Integer getIdFragment() {
        return ACCUEIL_ANIMATION_MARKETING_FRAGMENT_ID;
    }

    @Override
    public View initView() {
        // The close callback sends 213, the same code the other basket fragments use to return to
        // the basket.
        AnimationMarketingView view = new AnimationMarketingView(activity, () -> onDataRefresh.onDataRefresh(new LMBRefreshData(213)));
        // The view is inflated into the fragment's container with the activity's inflater.
        return view.getContentLayout(activity.getLayoutInflater(), container);
    }
}
