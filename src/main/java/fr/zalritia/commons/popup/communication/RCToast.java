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

    /**
     * A toast placed on screen: gravity and offsets as for {@link Toast#setGravity(int, int, int)}
     * (TOP|START with (410, 365) puts its top-left corner there).
     */
    public static Toast makeText(Context context, CharSequence text, int duration, int gravity, int xOffset, int yOffset) {
        if (context == null || text == null) {
            return null;
        }
        Toast toast = Toast.makeText(context, text, duration);
        toast.setGravity(gravity, xOffset, yOffset);
        toast.show();
        return toast;
    }

    public static Toast autorisationRequise(Context context) {
        return makeText(context, context.getString(R.string.autorisation_requise));
    }
}
