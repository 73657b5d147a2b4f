/*
 * An ArrayAdapter of time-slot strings using the 16dp text layouts for the closed spinner and its
 * list; getPosition finds a slot by string equality.
 */
package fr.zalritia.commons.graphics.spinners;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import fr.zalritia.commons.R;

/** Spinner of time slots ("09 : 30"), found back by getPosition. */
public class SpinnerCreneauxAdapter extends ArrayAdapter<String> {

    public SpinnerCreneauxAdapter(Context context, List<String> creneaux) {
        super(context, R.layout.spinner_text_16dp, creneaux);
        setDropDownViewResource(R.layout.spinner_dropdown_text_16dp);
    }
}
