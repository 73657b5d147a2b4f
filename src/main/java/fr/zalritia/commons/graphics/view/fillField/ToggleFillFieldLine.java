/*
 * Wraps a Switch as a Boolean field. Each user change updates the value, is logged with the line's
 * label and goes to onToggled, while setValue moves the switch without logging or calling
 * onToggled. lockView and setAlpha act on the built view and do nothing before it exists.
 */
package fr.zalritia.commons.graphics.view.fillField;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.core.logger.Log_User;

/** A yes/no line: a switch with its text; each change is logged and handed to onToggled. */
public abstract class ToggleFillFieldLine extends FillFieldLine<Boolean> {

    private final String text;
    private Switch toggle;
    /**
     * True only while setValue moves the switch, so the listener can tell changes made by code
     * from changes made by the user.
     */
    private boolean settingValue;

    public ToggleFillFieldLine(String lib, LINE_STYLE lineStyle, boolean defaultValue, Log_User.Element element, Object... params) {
        this(lib, null, lineStyle, defaultValue, element, params);
    }

    /** text: written beside the switch (none when null or empty). */
    public ToggleFillFieldLine(String lib, String text, LINE_STYLE lineStyle, boolean defaultValue, Log_User.Element element, Object... params) {
        super(lib, lineStyle, defaultValue, element, params);
        this.text = text;
    }

    @Override
    protected View initField(LayoutInflater inflater, ViewGroup container) {
        toggle = new Switch(inflater.getContext());
        if (text != null) {
            toggle.setText(text);
        }
        toggle.setChecked(Boolean.TRUE.equals(value));
        toggle.setOnCheckedChangeListener((button, isChecked) -> {
            // The value is stored before the guard so it matches the switch even for changes made
            // by setValue.
            value = isChecked;
            if (settingValue) {
                return;
            }
            if (element != null) {
                Log_User.logToggle(element, getLib(), isChecked);
            }
            onToggled(isChecked);
        });
        return toggle;
    }

    @Override
    public Boolean getValue() {
        // A null value reads as false.
        return Boolean.TRUE.equals(value);
    }

    @Override
    public void setValue(Boolean value) {
        super.setValue(value);
        if (toggle != null) {
            settingValue = true;
            // finally clears the flag even if setChecked throws; otherwise later user toggles
            // would go unlogged.
            try {
                toggle.setChecked(Boolean.TRUE.equals(value));
            } finally {
                settingValue = false;
            }
        }
    }

    /** Called when the user switches it. */
    protected void onToggled(boolean on) {
    }

    @Override
    protected void lockView(boolean lock) {
        if (toggle != null) {
            toggle.setEnabled(!lock);
        }
    }

    public void setAlpha(float alpha) {
        if (fieldView != null) {
            fieldView.setAlpha(alpha);
        }
    }
}
