package fr.zalritia.commons.activities.encaissement.displayDatas;

import android.app.Activity;
import android.graphics.drawable.Drawable;

/**
 * Ticket bloc of the phone payment screen: a tap on its title shows or hides the detailed
 * options (copies, gift ticket, receipt, printer).
 */
public abstract class PhonePrintBloc extends PrintBloc {

    public PhonePrintBloc(Activity activity, String title, Drawable icone) {
        super(activity, title, icone);
    }

    @Override
    protected void initExpandLine() {
        mLayout.findViewById(getTitleResId()).setOnClickListener(v -> expandAllLines());
    }
}
