/*
 * Shows one CustomCheckbox per possibility, keeps the checked values in selected, and reports each
 * user change through logChoice and the optional OnCheckChange. generateView fills boxes in
 * possibilities order, and setSelectedValue relies on that order to match box i with possibility
 * i. The possibilities list therefore should not be replaced after the view is built.
 * customizeView applies the look settings from AbstractInputField to each box.
 */
package fr.zalritia.commons.graphics.view.input;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import fr.zalritia.commons.graphics.componants.CustomCheckbox;
import fr.zalritia.core.utils.DisplayUtils;

/** Several of the possible values can be checked, one check box each. */
public class CheckInputField<T> extends AbstractInputField<List<T>> {

    private List<T> possibilities = new ArrayList<>();
    /**
     * Values are kept in the order they were checked, not in possibilities order: checking B then
     * A gives [B, A].
     */
    private final List<T> selected = new ArrayList<>();
    private final List<CustomCheckbox> boxes = new ArrayList<>();
    private OnCheckChange<T> onCheckChange;

    public CheckInputField(fr.zalritia.core.logger.Log_User.Element element, Object... params) {
        super(element, params);
    }

    public void setPossibilities(List<T> possibilities) {
        this.possibilities = possibilities;
    }

    public void setOnCheckChange(OnCheckChange<T> onCheckChange) {
        this.onCheckChange = onCheckChange;
    }

    @Override
    public List<T> getSelectedValue() {
        // Returns a copy, so callers cannot change the internal list.
        return new ArrayList<>(selected);
    }

    @Override
    public void setSelectedValue(List<T> values) {
        selected.clear();
        // A null list unchecks every box.
        if (values != null) {
            selected.addAll(values);
        }
        for (int i = 0; i < boxes.size(); i++) {
            boxes.get(i).setCheckWithNoListener(selected.contains(possibilities.get(i)));
        }
    }

    @Override
    public View generateView(LayoutInflater inflater, ViewGroup parent) {
        LinearLayout layout = new LinearLayout(parent.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        boxes.clear();
        for (final T possibility : possibilities) {
            CustomCheckbox box = new CustomCheckbox(parent.getContext());
            box.setText(String.valueOf(possibility));
            // The box is checked before its listener is attached, so the starting state is neither
            // logged nor reported.
            box.setChecked(selected.contains(possibility));
            customizeView(box);
            box.setOnCheckedChangeListener((button, isChecked) -> {
                // Removing first and re-adding only on check keeps a value from being listed
                // twice.
                selected.remove(possibility);
                if (isChecked) {
                    selected.add(possibility);
                }
                logChoice(possibility, isChecked);
                if (onCheckChange != null) {
                    onCheckChange.onCheckChange(possibility, isChecked);
                }
            });
            boxes.add(box);
            layout.addView(box);
        }
        return layout;
    }

    /** Sets the look of a box; subclasses may change it further. */
    protected void customizeView(CustomCheckbox checkbox) {
        android.graphics.drawable.Drawable background = itemBackground(checkbox);
        if (background != null) {
            checkbox.setBackground(background);
        }
        if (padding != null) {
            // Padding is stored as left, right, top, bottom, but setPadding takes left, top,
            // right, bottom, hence the reordering. Padding is used as pixels, while margins are
            // converted from dp.
            checkbox.setPadding(padding.left, padding.top, padding.right, padding.bot);
        }
        if (margin != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(DisplayUtils.convertDpToPixelInt(margin.left, checkbox.getContext()), DisplayUtils.convertDpToPixelInt(margin.top, checkbox.getContext()),
                    DisplayUtils.convertDpToPixelInt(margin.right, checkbox.getContext()), DisplayUtils.convertDpToPixelInt(margin.bot, checkbox.getContext()));
            // Set on the box before layout.addView(box), which then uses these params.
            checkbox.setLayoutParams(params);
        }
    }
}
