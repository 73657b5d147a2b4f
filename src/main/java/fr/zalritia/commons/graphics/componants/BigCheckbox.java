package fr.zalritia.commons.graphics.componants;

import android.content.Context;
import android.util.AttributeSet;

/** A CustomCheckbox drawn one and a half times bigger, for lists touched with a finger. */
public class BigCheckbox extends CustomCheckbox {

    public BigCheckbox(Context context) {
        this(context, null);
    }

    public BigCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleX(1.5f);
        setScaleY(1.5f);
    }
}
