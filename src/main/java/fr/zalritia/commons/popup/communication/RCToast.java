package fr.zalritia.commons.popup.communication;

import android.content.Context;
import android.widget.Toast;

import fr.zalritia.commons.R;

/** Shows a short message to the user (an Android toast); long ones stay longer. */
public class RCToast {

    public static Toast makeText(Context context, CharSequence text) {
        return makeText(context, text, Toast.LENGTH_SHORT);
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        if (context == null || text == null) {
            return null;
        }
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
        return toast;
    }

    public static Toast autorisationRequise(Context context) {
        return makeText(context, context.getString(R.string.autorisation_requise));
    }
}
