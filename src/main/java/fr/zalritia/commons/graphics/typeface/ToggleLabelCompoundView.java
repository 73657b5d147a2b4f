/*
 * Places a label that takes the remaining width beside a ToggleButtonAnimation. Touching the label
 * toggles the toggle as well, so both areas switch the same state. The state and the listener are
 * passed straight to the toggle.
 */
package fr.zalritia.commons.graphics.typeface;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.graphics.animation.ToggleButtonAnimation;

/** A label with its on/off toggle. */
public class ToggleLabelCompoundView extends LinearLayout implements View.OnClickListener {

    private final TextView label;
    private final ToggleButtonAnimation toggle;

    public ToggleLabelCompoundView(Context context) {
        this(context, null);
    }

    public ToggleLabelCompoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        label = new TextView(context);
        addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        // This layout handles the label's clicks through onClick below.
        label.setOnClickListener(this);
        toggle = new ToggleButtonAnimation(context);
        addView(toggle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLabel(String text) {
        label.setText(text);
    }

    public boolean isToggled() {
        return toggle.isToggled();
    }

    public void setToggled(boolean toggled) {
        toggle.setToggled(toggled);
    }

    public void setOnToggledListener(ToggleButtonAnimation.OnButtonToggledListener listener) {
        toggle.setOnToggledListener(listener);
    }

    /** Toggles it as a touch would. */
    @Override
    public void onClick(View v) {
        // The toggle is passed as the clicked view, as if it had been touched directly.
        toggle.onClick(toggle);
    }
}
