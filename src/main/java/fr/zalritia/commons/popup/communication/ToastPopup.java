/*
 * Builds a custom short toast: a padded white message on a red rounded background, in NORMAL or
 * SMALL text. The setters only store settings. Each show call builds a new toast from them, placed
 * at the stored corner when setToastPosition was called and centred otherwise.
 */
package fr.zalritia.commons.popup.communication;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;

/** A short message in a red bubble, shown where it is placed (setToastPosition) or centred. */
public class ToastPopup {

    public enum TEXT_SIZE {
        SMALL(14),
        NORMAL(18);

        /**
         * The text size in sp, passed to TextView.setTextSize, which reads a bare number as sp.
         */
        final int sp;

        TEXT_SIZE(int sp) {
            this.sp = sp;
        }
    }

    private final Context context;
    private final String message;
    private TEXT_SIZE textSize = TEXT_SIZE.NORMAL;
    /**
     * x and y stay null until setToastPosition is called. That setter always sets both together,
     * so testing only x in show is enough to find y set.
     */
    private Integer x;
    private Integer y;

    public ToastPopup(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    public void setTextSize(TEXT_SIZE textSize) {
        this.textSize = textSize;
    }

    /** The top-left corner of the bubble, in screen pixels. */
    public void setToastPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Toast show() {
        TextView text = new TextView(context);
        int padding = Math.round(10 * context.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(message);
        text.setTextSize(textSize.sp);
        text.setTextColor(ContextCompat.getColor(context, R.color.blanc));
        text.setBackgroundResource(R.drawable.button_red_rounded);
        Toast toast = new Toast(context);
        toast.setView(text);
        toast.setDuration(Toast.LENGTH_SHORT);
        if (x != null) {
            // TOP|START measures the offsets from the top and start edges: (410, 365) puts the
            // bubble 410 px in from the start edge and 365 px down.
            toast.setGravity(Gravity.TOP | Gravity.START, x, y);
        } else {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
        return toast;
    }
}
