/*
 * A configuration row with a drop-down of ConfigVariable choices for one RoverCashVariable.
 * createView preselects the choice equal to the variable's current mapped value. When the variable
 * can be edited, each choice the user picks is stored through MappingManager; otherwise the row is
 * dimmed and the spinner disabled.
 */
package fr.zalritia.commons.activities.configurationsNew.configComponants;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.configurationsNew.configVariables.ConfigVariable;
import fr.zalritia.commons.graphics.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.logger.Log_User;

import java.util.List;

public class ConfigSpinnerLine extends ConfigVariableLine {

    private List<ConfigVariable> configVariableList;
    private View view;
    /**
     * Kept from createView so the selection listener can resolve the label.
     */
    private Activity activity;
    /**
     * Set when no choice matches the stored value, so that the first selection callback is
     * skipped.
     */
    private boolean ignoreNextSelection;

    public ConfigSpinnerLine(int lib, RoverCashVariable variable, List<ConfigVariable> configVariableList) {
        super(lib, variable);
        this.configVariableList = configVariableList;
    }

    @Override
    public View createView(Activity activity) {
        view = activity.getLayoutInflater().inflate(CommonsCore.isTabMode() ? R.layout.config_spinner_line : R.layout.p_config_spinner_line, null, false);
        this.activity = activity;
        TextView textView = view.findViewById(R.id.config_spinner_line_title);
        textView.setText(getLib(activity));
        Spinner spinner = (Spinner) view.findViewById(R.id.config_spinner_line_spinner);
        LMBAdvancedSpinnerAdapter<ConfigVariable> spinnerAdapter = new LMBAdvancedSpinnerAdapter<>(configVariableList);
        spinnerAdapter.setBaseLayoutID(R.layout.spinner_base3);
        spinner.setAdapter(spinnerAdapter);
        int index = getIndex();
        spinner.setSelection(index);
        // With no match the index is -1, and the first selection the spinner then reports is
        // skipped, so the position it shows isn't written over the stored value.
        ignoreNextSelection = index == -1;
        if(variable.canBeEdit()) {
            spinner.setOnItemSelectedListener(onValueSelected);
        } else {
            textView.setAlpha(0.45f);
            spinner.setEnabled(false);
            spinner.setAlpha(0.45f);
        }
        return view;
    }

    /**
     * Returns the position of the first choice equal to the variable's mapped value, or -1 if none
     * matches or the list is empty. The mapped value is fetched again on each pass.
     */
    private int getIndex() {
        for (int i = 0; i < configVariableList.size(); i++) {
            if(configVariableList.get(i).equals(MappingManager.getInstance().getVariableValue(variable))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Created along with the object, so it already exists when createView attaches it.
     */
    private AdapterView.OnItemSelectedListener onValueSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (ignoreNextSelection) {
                ignoreNextSelection = false;
                return;
            }
            // Logs the chosen entry's lib, then writes that entry's value into the variable.
            Log_User.logClick(Log_User.Element.CONFIG_SPINNER_LINE, getLib(activity), configVariableList.get(position).lib);
            MappingManager.getInstance().setVariableValue(variable, configVariableList.get(position).getValue());
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };

}
