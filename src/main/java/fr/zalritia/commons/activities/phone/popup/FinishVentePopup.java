package fr.zalritia.commons.activities.phone.popup;

import android.app.Activity;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.ValidationPopup;

/**
 * End of a sale on the phone: the sale is done message, then what comes after.
 */
public class FinishVentePopup extends ValidationPopup {

    public FinishVentePopup(Activity activity) {
        super(activity, activity.getString(R.string.client_has_paid));
    }
}
