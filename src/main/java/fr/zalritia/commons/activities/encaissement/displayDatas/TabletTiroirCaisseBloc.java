package fr.zalritia.commons.activities.encaissement.displayDatas;

import android.app.Activity;
import android.graphics.drawable.Drawable;

/**
 * Cash drawer bloc of the tablet's payment screen.
 */
public class TabletTiroirCaisseBloc extends TiroirCaisseBloc {

    public TabletTiroirCaisseBloc(Activity activity, String title, Drawable icone) {
        super(activity, title, icone);
    }
}
