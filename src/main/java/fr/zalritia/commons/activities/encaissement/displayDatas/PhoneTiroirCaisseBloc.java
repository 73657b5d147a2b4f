package fr.zalritia.commons.activities.encaissement.displayDatas;

import android.app.Activity;
import android.graphics.drawable.Drawable;

/**
 * Cash drawer bloc of the phone payment screen.
 */
public class PhoneTiroirCaisseBloc extends TiroirCaisseBloc {

    public PhoneTiroirCaisseBloc(Activity activity, String title, Drawable icone) {
        super(activity, title, icone);
    }
}
