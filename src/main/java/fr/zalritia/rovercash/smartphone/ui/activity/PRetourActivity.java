/*
 * Hosts the shared article return screen in the phone activity frame. One RetourArticle, created
 * on first use, supplies both the title and the content, so the two always come from the same
 * instance.
 */
package fr.zalritia.rovercash.smartphone.ui.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import fr.zalritia.commons.activities.retour.RetourArticle;

/**
 * Phone host of the shared article return screen.
 */
public class PRetourActivity extends RCPhoneActivity {

    private RetourArticle retourArticle;

    @Override
    protected String getActivityTitle() {
        return getRetourArticle().getTitle();
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        return getRetourArticle().getContentLayout(new LinearLayout(this));
    }

    /**
     * Created lazily because either the title or the content may be asked for first; both calls
     * then share this one instance.
     */
    private RetourArticle getRetourArticle() {
        if (retourArticle == null) {
            retourArticle = new RetourArticle(this);
        }
        return retourArticle;
    }
}
