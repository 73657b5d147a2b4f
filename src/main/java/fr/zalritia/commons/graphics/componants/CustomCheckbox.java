/*
 * A check box that tints its box with the app's colour and restyles itself on every state change.
 * setChecked and each setter go through refreshState. refreshState applies the checked or
 * unchecked background and, once a checked text colour is set, switches between that colour and
 * the colours read at construction. The listener is also kept in a field, so
 * setCheckWithNoListener can detach it, change the state and put it back.
 */
package fr.zalritia.commons.graphics.componants;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import fr.zalritia.commons.RCCommons;

/**
 * A check box in the application's colour. Checked and unchecked states can have their own
 * background and the checked one its own text colour; setCheckWithNoListener changes the state
 * without telling the listener.
 */
public class CustomCheckbox extends AppCompatCheckBox {

    /**
     * Copy of the listener given to setOnCheckedChangeListener, restored by
     * setCheckWithNoListener.
     */
    private OnCheckedChangeListener listener;
    /**
     * 0 means no background change for that state.
     */
    private int resCheckedBackground;
    private int resUncheckedBackground;
    /**
     * Null until setCheckedColor is called; only after that does refreshState touch the text
     * colour.
     */
    private Integer checkedTextColor;
    private ColorStateList defaultTextColors;

    public CustomCheckbox(Context context) {
        this(context, null);
    }

    public CustomCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read right after super, so the unchecked state can go back to the original colours.
        defaultTextColors = getTextColors();
        if (RCCommons.getAppTheme() != null) {
            CompoundButtonCompat.setButtonTintList(this, ColorStateList.valueOf(ContextCompat.getColor(context, RCCommons.getColor())));
        }
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    public void setCheckWithNoListener(boolean checked) {
        // Detach, set, re-attach: the listener is missing only during the change, so no callback
        // fires for it.
        super.setOnCheckedChangeListener(null);
        setChecked(checked);
        super.setOnCheckedChangeListener(listener);
    }

    public void setCheckedColor(int color) {
        checkedTextColor = color;
        refreshState();
    }

    public void setResCheckedBackgound(int resId) {
        resCheckedBackground = resId;
        refreshState();
    }

    public void setResUncheckBackground(int resId) {
        resUncheckedBackground = resId;
        refreshState();
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        refreshState();
    }

    private void refreshState() {
        // setChecked can run from the superclass constructor, before defaultTextColors is
        // assigned; this return keeps the refresh from running at that point.
        if (defaultTextColors == null) {
            return;
        }
        int background = isChecked() ? resCheckedBackground : resUncheckedBackground;
        // A resource of 0 for the current state leaves the background as it is, so the last one
        // applied stays.
        if (background != 0) {
            setBackgroundResource(background);
        }
        if (checkedTextColor != null) {
            if (isChecked()) {
                setTextColor(checkedTextColor);
            } else {
                setTextColor(defaultTextColors);
            }
        }
    }
}
