package fr.zalritia.commons.activities;

import android.view.View;

/**
 * The view of a screen and the lookup in it. Kept apart from the generic ScreenActivity so that
 * screens declared with the raw type still get a typed findViewById (members of a raw type are
 * erased, those inherited from a non-generic superclass are not).
 */
public abstract class ScreenViews {

    protected View screenView;

    @SuppressWarnings("unchecked")
    public <V extends View> V findViewById(int id) {
        return screenView == null ? null : (V) screenView.findViewById(id);
    }
}
