/*
 * Builds a horizontal row with the label on the left and a switch on the right, set from the
 * variable's current value. When the variable can be edited, each flip logs the click, saves the
 * new boolean through MappingManager and then tells the optional listener; otherwise the switch is
 * disabled and the whole row dimmed.
 */
package fr.zalritia.commons.activities.configurationsNew.configComponants;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.logger.Log_User;

/**
 * An on/off row for a boolean variable: switching it saves the variable at once.
 */
public class ConfigToggleLine extends ConfigVariableLine {

    public ConfigToggleLine(Activity activity, int lib, RoverCashVariable<Boolean> variable) {
        super(activity.getString(lib), variable);
    }

    public ConfigToggleLine(String lib, RoverCashVariable<Boolean> variable) {
        super(lib, variable);
    }

    @Override
    public View createView(Activity activity) {
        LinearLayout view = new LinearLayout(activity);
        view.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(activity);
        title.setText(getLib(activity));
        Switch toggle = new Switch(activity);
        // Boolean.TRUE.equals leaves the switch off when the stored value is null. The state is
        // set before the change listener is attached, so showing the row saves nothing.
        toggle.setChecked(Boolean.TRUE.equals(getvalue()));
        toggle.setContentDescription("config_toggle_" + variable.getKey());
        // Zero width with weight 1 lets the label take all the room the switch leaves, which
        // pushes the switch to the row's end.
        view.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        view.addView(toggle);
        if (variable.canBeEdit()) {
            toggle.setOnCheckedChangeListener((button, checked) -> {
                Log_User.logClick(Log_User.Element.CONFIG_VARIABLE_CHECK_LINE, getLib(activity), checked);
                MappingManager.getInstance().setVariableValue((RoverCashVariable<Boolean>) variable, checked);
                if (listener != null) {
                    listener.onUpdated(checked);
                }
            });
        } else {
            toggle.setEnabled(false);
            view.setAlpha(0.45f);
        }
        return view;
    }
}
