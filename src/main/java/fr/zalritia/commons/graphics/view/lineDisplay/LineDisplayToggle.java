/*
 * Describes a labelled row with an animated toggle switch and keeps its on/off state in step with
 * the switch. generateView inflates the row and stores the switch in a field, so setToggled and
 * refresh only work after it has run. With a null listener the switch is disabled. Otherwise each
 * change updates the toggled field, logs it under the given element and then calls the listener,
 * and a click anywhere on the row flips the switch.
 */
package fr.zalritia.commons.graphics.view.lineDisplay;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.animation.ToggleButtonAnimation;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.utils.GetterUtil;

public class LineDisplayToggle extends LineDisplay {

    private boolean toggled;
    private ToggleButtonAnimation toggleButton;
    private Log_User.Element element;
    private ToggleButtonAnimation.OnButtonToggledListener buttonToggledListener;

    public LineDisplayToggle(String lib, boolean toggled, Log_User.Element element, ToggleButtonAnimation.OnButtonToggledListener buttonToggledListener) {
        super(lib);
        this.toggled = toggled;
        this.buttonToggledListener = buttonToggledListener;
        this.element = element;
    }

    public boolean isToggled() {
        return toggled;
    }

    public void setToggled(boolean toggled) {
        toggleButton.setToggled(toggled);
    }

    @Override
    public View generateView(Activity activity) {
        View view = activity.getLayoutInflater().inflate(R.layout.line_display_toggle, null, false);
        TextView label = (TextView) view.findViewById(R.id.config_user_toggle_lib);
        label.setText(lib);
        toggleButton = (ToggleButtonAnimation) view.findViewById(R.id.config_user_toggle);
        toggleButton.setToggled(toggled);
        if (buttonToggledListener == null) {
            toggleButton.disableToggle();
        } else {
            toggleButton.setOnToggledListener((toggleableView, isOn) -> {
                // Recording the new state here lets the row click below flip from the current
                // value; e.g. after turning on, toggled is true, so the next row click calls
                // setToggled(false).
                toggled = isOn;
                Log_User.logToggle(element, "IS TOGGLE: " + isOn);
                buttonToggledListener.OnButtonToggled(toggleableView, isOn);
            });
            view.setOnClickListener((v) -> {
                toggleButton.setToggled(!toggled);
            });
        }
        return view;
    }

    @Override
    public void refresh(Object... objects) {
        // Only the first argument is read: a non-Boolean leaves the switch unchanged, and a call
        // with no arguments throws ArrayIndexOutOfBoundsException.
        Object value = objects[0];
        if (value instanceof Boolean) {
            toggleButton.setToggled(GetterUtil.getBoolean(value));
        }
    }

}
