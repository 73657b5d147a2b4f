/*
 * A tappable configuration row that stands for one ConfigVariable choice of a RoverCashVariable.
 * Its check mark is visible when the variable's mapped value equals that choice. Tapping the row
 * writes the choice's value through MappingManager and then reports it to the line's listener.
 * getConfigCheckLines builds one such row per choice, so a list of them offers all the choices for
 * one variable.
 */
package fr.zalritia.commons.activities.configurationsNew.configComponants;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.configurationsNew.configVariables.ConfigVariable;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class ConfigVariableCheckLine extends ConfigVariableLine {
    /**
     * Set only by the constructors that take a ConfigVariable; both isChecked and onVariableClick
     * read it.
     */
    ConfigVariable configVariable;
    /**
     * When true, the row reacts to taps even if the variable is null or can't be edited.
     */
    private boolean isAlwaysEditable;

    public ConfigVariableCheckLine(String lib) {
        super(lib);
    }

    public ConfigVariableCheckLine(String lib, boolean isAlwaysEditable) {
        super(lib);
        this.isAlwaysEditable = isAlwaysEditable;
    }


    public ConfigVariableCheckLine(String lib, RoverCashVariable variable) {
        super(lib, variable);
    }

    public ConfigVariableCheckLine(RoverCashVariable variable, ConfigVariable configVariable) {
        super(configVariable.lib, variable);
        this.configVariable = configVariable;
    }

    public ConfigVariableCheckLine(RoverCashVariable variable, ConfigVariable configVariable, String label){
        super(label, variable);
        this.configVariable = configVariable;
    }

    @Override
    public View createView(Activity activity) {
        View view = activity.getLayoutInflater().inflate(R.layout.config_variable_string_check, null, false);
        ((TextView) view.findViewById(R.id.constant_label)).setText(getLib(activity));
        // The mark is decided once, when the view is built; the tap handler doesn't change it.
        view.findViewById(R.id.img_checked).setVisibility(isChecked() ? View.VISIBLE : View.INVISIBLE);

        view.setContentDescription(DisplayUtils.formatStrToContentDescription("config_" + getLib(activity)));

        // The row is editable when isAlwaysEditable forces it, or when a variable exists and
        // allows edits; otherwise it is only dimmed.
        if (isAlwaysEditable || (variable != null && variable.canBeEdit())) {
            view.setOnClickListener(new PerformedClickListener(Log_User.Element.CONFIG_VARIABLE_CHECK_LINE, getLib(activity)) {
                @Override
                public void performClick(View v) {
                    // Builds the write listener and runs it at once, so the value is stored before
                    // the line's listener hears of it.
                    onVariableClick().onClick(v);
                    if(listener != null){
                        // Sends the chosen value, or null when no ConfigVariable was given.
                        listener.onUpdated(configVariable != null ? configVariable.getValue() : null);
                    }
                }
            });
        } else {
            view.setAlpha(0.45f);
        }
        return view;
    }

    protected boolean isChecked() {
        // Compares this row's choice with the variable's current mapped value, using the choice's
        // equals.
        return configVariable.equals(MappingManager.getInstance().getVariableValue(variable));
    }

    protected PerformedClickListener onVariableClick() {
        return new PerformedClickListener(Log_User.Element.CONFIG_VARIABLE_CHECK_LINE, variable.getKey()) {
            @Override
            public void performClick(View v) {
                        MappingManager.getInstance().setVariableValue(variable, configVariable.getValue());
            }
        };
    }

    /**
     * These overloads default textTranslated and editable to false.
     */
    public static List<ConfigLine> getConfigCheckLines(RoverCashVariable variable, List<ConfigVariable> configVariables) {
        return getConfigCheckLines(variable, configVariables, false);
    }

    public static List<ConfigLine> getConfigCheckLines(RoverCashVariable variable, List<ConfigVariable> configVariables, boolean textTranslated) {
        return getConfigCheckLines(variable, configVariables, textTranslated, false);
    }

    /**
     * Builds one row per choice, in list order, and an empty list gives an empty result. Each
     * branch labels the row with configVariable.lib and applies editable as isAlwaysEditable.
     */
    public static List<ConfigLine> getConfigCheckLines(RoverCashVariable variable, List<ConfigVariable> configVariables, boolean textTranslated, boolean editable) {
        List<ConfigLine> configLines = new ArrayList<>();
        for (ConfigVariable configVariable : configVariables) {
            if(textTranslated){
                ConfigVariableCheckLine checkLine = new ConfigVariableCheckLine(variable, configVariable, configVariable.lib);
                checkLine.setIsAlwaysEditable(editable);
                configLines.add(checkLine);
            } else {
                ConfigVariableCheckLine checkLine = new ConfigVariableCheckLine(variable, configVariable);
                checkLine.setIsAlwaysEditable(editable);
                configLines.add(checkLine);
            }
        }
        return configLines;
    }

    private void setIsAlwaysEditable(boolean isAlwaysEditable) {
        this.isAlwaysEditable = isAlwaysEditable;
    }
}
