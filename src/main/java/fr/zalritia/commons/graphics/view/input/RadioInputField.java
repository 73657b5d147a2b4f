/*
 * Shows one RadioButton per possibility inside a RadioGroup, which keeps at most one checked, and
 * holds the chosen value in selected. User picks update selected, are logged and go to the
 * optional OnCheckChange. setSelectedValue updates the buttons with applyingSelection set so those
 * steps are skipped. generateView fills buttons in possibilities order, so button i matches
 * possibility i.
 */
package fr.zalritia.commons.graphics.view.input;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.utils.DisplayUtils;

/** One of the possible values is chosen, one radio button each. */
public class RadioInputField<T> extends AbstractInputField<T> {

    private List<T> possibilities = new ArrayList<>();
    private final List<RadioButton> buttons = new ArrayList<>();
    private T selected;
    private OnCheckChange<T> onCheckChange;
    /**
     * True only during setSelectedValue's loop; the listener returns early while it is set.
     */
    private boolean applyingSelection;

    public RadioInputField(Log_User.Element element, Object... params) {
        super(element, params);
    }

    public void setPossibilities(List<T> possibilities) {
        this.possibilities = possibilities;
    }

    public void setOnCheckChange(OnCheckChange<T> onCheckChange) {
        this.onCheckChange = onCheckChange;
    }

    @Override
    public T getSelectedValue() {
        return selected;
    }

    @Override
    public void setSelectedValue(T value) {
        // A value not among the possibilities is still stored, and every button ends up unchecked.
        selected = value;
        applyingSelection = true;
        try {
            for (int i = 0; i < buttons.size(); i++) {
                buttons.get(i).setChecked(possibilities.get(i).equals(value));
            }
        } finally {
            applyingSelection = false;
        }
    }

    @Override
    public View generateView(LayoutInflater inflater, ViewGroup parent) {
        RadioGroup group = new RadioGroup(parent.getContext());
        buttons.clear();
        for (final T possibility : possibilities) {
            RadioButton button = new RadioButton(parent.getContext());
            // RadioGroup tracks its checked child by view id, so each button needs its own id for
            // the single choice to hold.
            button.setId(View.generateViewId());
            button.setText(String.valueOf(possibility));
            android.graphics.drawable.Drawable background = itemBackground(button);
            if (background != null) {
                button.setBackground(background);
            }
            if (padding != null) {
                button.setPadding(padding.left, padding.top, padding.right, padding.bot);
            }
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (margin != null) {
                params.setMargins(DisplayUtils.convertDpToPixelInt(margin.left, parent.getContext()), DisplayUtils.convertDpToPixelInt(margin.top, parent.getContext()),
                        DisplayUtils.convertDpToPixelInt(margin.right, parent.getContext()), DisplayUtils.convertDpToPixelInt(margin.bot, parent.getContext()));
            }
            group.addView(button, params);
            buttons.add(button);
            // The button is checked after joining the group and before its listener is set, so the
            // starting choice is neither logged nor reported.
            button.setChecked(possibility.equals(selected));
            button.setOnCheckedChangeListener((b, isChecked) -> {
                if (applyingSelection) {
                    return;
                }
                // Moving from A to B also unchecks A, so both buttons fire: A with false and B
                // with true. Both calls are logged and reported, but only the true one changes
                // selected.
                if (isChecked) {
                    selected = possibility;
                }
                logChoice(possibility, isChecked);
                if (onCheckChange != null) {
                    onCheckChange.onCheckChange(possibility, isChecked);
                }
            });
        }
        return group;
    }
}
