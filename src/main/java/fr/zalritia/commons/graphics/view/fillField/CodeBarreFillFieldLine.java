/*
 * Extends the text line's field with a camera icon at the end of its EditText and a touch listener
 * that treats a finger lift over that icon as a press, running the given action. Other touches
 * return false and reach the EditText as usual.
 */
package fr.zalritia.commons.graphics.view.fillField;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.core.logger.Log_User;

/** A text line for a barcode, with a camera icon at its end that runs onDrawableClick (a scan). */
public abstract class CodeBarreFillFieldLine extends TextFillFieldLine {

    private final Runnable onDrawableClick;

    public CodeBarreFillFieldLine(String lib, LINE_STYLE lineStyle, Runnable onDrawableClick, Log_User.Element element, Object... params) {
        super(lib, lineStyle, element, params);
        this.onDrawableClick = onDrawableClick;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected View initField(LayoutInflater inflater, ViewGroup container) {
        View view = super.initField(inflater, container);
        Drawable camera = ContextCompat.getDrawable(inflater.getContext(), R.drawable.photo_camera_grey);
        editText.setCompoundDrawablesWithIntrinsicBounds(null, null, camera, null);
        editText.setOnTouchListener((v, event) -> {
            // Index 2 of getCompoundDrawables is the right-hand drawable.
            Drawable end = editText.getCompoundDrawables()[2];
            // The icon zone is measured from the right edge: width minus right padding minus icon
            // width. For example, a 400 px field with 16 px padding and a 48 px icon reacts from x
            // = 336.
            if (event.getAction() == MotionEvent.ACTION_UP && end != null
                    && event.getX() >= editText.getWidth() - editText.getPaddingRight() - end.getBounds().width()) {
                if (onDrawableClick != null) {
                    onDrawableClick.run();
                }
                // The lift over the icon is consumed even when no action is set.
                return true;
            }
            return false;
        });
        return view;
    }
}
