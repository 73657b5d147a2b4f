/*
 * Shows a custom toast with a white label on the app's colour near the bottom of the screen,
 * raised by yOffset. The duration is either one of Toast's two length constants or a number of
 * milliseconds. For milliseconds, a main-thread handler cancels the toast after that delay.
 */
package fr.zalritia.commons.popup.communication;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;

/** The toast telling that an article went into the basket: its label on the app's colour. */
public class ToastArticle {

    /** duration: Toast.LENGTH_SHORT / LENGTH_LONG, or a time in milliseconds after which it is cancelled. */
    public static Toast makeText(Activity activity, String libelle, int duration) {
        return makeToast(activity, libelle, duration, 0);
    }

    public static Toast makeToast(Activity activity, String libelle, int duration, int yOffset) {
        TextView text = new TextView(activity);
        int padding = Math.round(12 * activity.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(libelle);
        text.setTextColor(ContextCompat.getColor(activity, R.color.blanc));
        // Without an app theme the background falls back to green; RCCommons.getColor is read only
        // when getAppTheme is not null.
        text.setBackgroundColor(ContextCompat.getColor(activity, RCCommons.getAppTheme() != null ? RCCommons.getColor() : R.color.green));
        final Toast toast = new Toast(activity);
        toast.setView(text);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, yOffset);
        boolean millis = duration != Toast.LENGTH_SHORT && duration != Toast.LENGTH_LONG;
        // For millisecond values, a duration above 2000 asks for LENGTH_LONG and any other for
        // LENGTH_SHORT, and the handler then cuts the toast at the given time. For example, 3000
        // shows as long and is cancelled at 3 s, while 1500 shows as short and is cancelled at 1.5
        // s. The values of the two constants themselves pass through unchanged.
        toast.setDuration(millis && duration > 2000 ? Toast.LENGTH_LONG : millis ? Toast.LENGTH_SHORT : duration);
        toast.show();
        if (millis) {
            new Handler(Looper.getMainLooper()).postDelayed(toast::cancel, duration);
        }
        return toast;
    }
}
