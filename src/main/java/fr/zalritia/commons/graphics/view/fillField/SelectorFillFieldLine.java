/*
 * Offers exactly two fields as horizontal radio buttons and keeps the chosen one as value.
 * Choosing a different field sets value, logs its label when logging is on and an element is
 * given, and then runs that field's onSelected.
 */
package fr.zalritia.commons.graphics.view.fillField;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import fr.zalritia.commons.graphics.view.fillFieldStyle.LINE_STYLE;
import fr.zalritia.core.logger.Log_User;

/** A choice between two fields side by side; choosing one runs its onSelected (and logs it unless told not to). */
public abstract class SelectorFillFieldLine extends FillFieldLine<SelectorField> {

    private final Pair<SelectorField, SelectorField> fields;
    private boolean logOnSelected = true;

    public SelectorFillFieldLine(String lib, LINE_STYLE lineStyle, Pair<SelectorField, SelectorField> fields, SelectorField defaultValue, Log_User.Element element, Object... params) {
        super(lib, lineStyle, defaultValue, element, params);
        this.fields = fields;
    }

    public void setLogOnSelected(boolean logOnSelected) {
        this.logOnSelected = logOnSelected;
    }

    @Override
    protected View initField(LayoutInflater inflater, ViewGroup container) {
        RadioGroup group = new RadioGroup(inflater.getContext());
        group.setOrientation(RadioGroup.HORIZONTAL);
        for (final SelectorField field : new SelectorField[]{fields.first, fields.second}) {
            RadioButton button = new RadioButton(inflater.getContext());
            // Radio buttons need distinct ids for the group to keep only one of them checked.
            button.setId(View.generateViewId());
            button.setText(field.getLabel());
            group.addView(button);
            // A default that is neither field leaves both unchecked. The check is applied before
            // the listener is attached, so the default runs no onSelected.
            if (field == value) {
                button.setChecked(true);
            }
            button.setOnCheckedChangeListener((b, isChecked) -> {
                // Uncheck events of the other button and a re-check of the current field are
                // ignored.
                if (isChecked && value != field) {
                    value = field;
                    if (logOnSelected && element != null) {
                        Log_User.logClick(element, field.getLabel());
                    }
                    field.onSelected();
                }
            });
        }
        return group;
    }
}
