/*
 * Lays out a label that takes the remaining width beside a value that wraps its text.
 */
package fr.zalritia.commons.graphics.typeface;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A label (the view's content description, as set in the layout) and a value beside it. */
public class IconeLibValueCompoundView extends LinearLayout {

    private final TextView lib;
    private final TextView value;

    public IconeLibValueCompoundView(Context context) {
        this(context, null);
    }

    public IconeLibValueCompoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        lib = new TextView(context);
        value = new TextView(context);
        // The content description is read once, after the super constructor has applied the layout
        // attributes; later changes to it do not update the label, only setLib does.
        lib.setText(getContentDescription());
        addView(lib, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(value, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLib(String text) {
        lib.setText(text);
    }

    public void setValue(String text) {
        value.setText(text);
    }
}
