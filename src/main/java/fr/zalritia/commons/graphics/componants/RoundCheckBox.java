package fr.zalritia.commons.graphics.componants;

import android.content.Context;
import android.util.AttributeSet;

/** A CustomCheckbox drawn as a radio button (round), for single choices. */
public class RoundCheckBox extends CustomCheckbox {

    public RoundCheckBox(Context context) {
        this(context, null);
    }

    public RoundCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonDrawable(android.R.drawable.btn_radio);
    }
}
