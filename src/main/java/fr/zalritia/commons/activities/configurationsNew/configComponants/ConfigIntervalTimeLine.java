/*
 * An editable configuration row for an integer time interval held in a RoverCashVariable, with an
 * optional prefix, suffix and length limit. createView fills the field from the variable. When the
 * variable can be edited, it writes each non-blank edit straight back into the variable; otherwise
 * it dims the row and disables the field.
 */
package fr.zalritia.commons.activities.configurationsNew.configComponants;

import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.componants.DecimalEditText;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.utils.GetterUtil;

import org.apache.commons.lang3.StringUtils;

public class ConfigIntervalTimeLine extends ConfigVariableLine {

    private RoverCashVariable<RoverCashVariableInstance.TimeInterval> variable;
    private String suffix = "";
    private String prefix = "";
    /**
     * Zero or below means no length limit.
     */
    private int maxLength;

    public ConfigIntervalTimeLine(int lib, RoverCashVariable<RoverCashVariableInstance.TimeInterval> variable, int maxLength) {
        super(lib, variable);
        this.variable = variable;
        this.maxLength = maxLength;
    }

    /**
     * Chainable; it is read only in createView, so call it before the view is built.
     */
    public ConfigIntervalTimeLine setSuffix(String suffix){
        this.suffix = suffix;
        return this;
    }

    public ConfigIntervalTimeLine setPrefix(String prefix){
        this.prefix = prefix;
        return this;
    }

    @Override
    public Object getvalue() {
        // The stored interval's current number, used as the field's initial text.
        return variable.get().getValue();
    }

    @Override
    public View createView(final Activity activity) {
        View view = activity.getLayoutInflater().inflate(R.layout.config_variable_int_line, null, false);
        TextView textView = view.findViewById(R.id.variable_title);
        textView.setText(getLib(activity));
        final DecimalEditText editText = (DecimalEditText) view.findViewById(R.id.variable_value);
        // For example, maxLength 3 keeps the input to at most three characters, allowing "120" but
        // not "1200".
        if(maxLength > 0){
            editText.setFilters( new InputFilter[]{ new InputFilter.LengthFilter(maxLength) } );
        }
        editText.setText(GetterUtil.getString(getvalue()));
        TextView suffTv = (TextView) view.findViewById(R.id.variable_suffix);
        suffTv.setText(suffix);
        TextView prefTv = (TextView) view.findViewById(R.id.variable_prefix);
        prefTv.setText(prefix);

        if (variable.canBeEdit()){
            // Tapping anywhere on the row focuses the field and opens the keyboard.
            view.setOnClickListener(view1 -> {
                editText.requestFocus();
                KeyboardUtils.showKeyboard(activity, editText);
            });
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Blank text is skipped, so clearing the field leaves the stored value
                    // unchanged. Every other change is saved at once, so typing "15" writes 1 and
                    // then 15.
                    if (editText.getText() != null && StringUtils.isNotBlank(editText.getText().toString())) {
                        try {
                            Log_User.logSaisie(Log_User.Element.CONFIG_INTERVAL_TIME_LINE, getLib(activity), editText.getText().toString());
                            // Reads the current interval, changes its number and sets it back, so
                            // the variable holds the update.
                            RoverCashVariableInstance.TimeInterval timeInterval = variable.get();
                            timeInterval.setValue(GetterUtil.getInt(editText.getText().toString()));
                            variable.set(timeInterval);
                        } catch (Exception e){
                            e.getMessage();
                        }
                    }
                }
            });
            editText.setOnEditorActionListener((v, actionId, event) -> {
                // Only the Done action is consumed, hiding the keyboard and dropping focus; other
                // actions return false and get the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    KeyboardUtils.hideKeyboard(activity, editText);
                    editText.clearFocus();
                    return true;
                }
                return false;
            });
            // An editable row takes focus as soon as it is built.
            editText.requestFocus();
        } else {
            // A read-only row is dimmed to 45% opacity, and its field can't be focused or edited.
            editText.setAlpha(0.45f);
            editText.setEnabled(false);
            editText.setFocusable(false);
            textView.setAlpha(0.45f);
            suffTv.setAlpha(0.45f);
            prefTv.setAlpha(0.45f);
        }


        return view;
    }

}
