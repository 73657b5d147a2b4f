/*
 * Swaps between two background resources as the selected state changes. Each setter and each
 * setSelected call reruns refresh, so the background follows the current state.
 */
package fr.zalritia.commons.graphics.typeface;

import android.content.Context;
import android.util.AttributeSet;

/** A text that is selected or not, each state with its own background. */
public class TextViewSelectable extends TypefaceTextView {

    /**
     * Both stay 0 until set, and refresh leaves the background unchanged while the matching
     * resource is 0.
     */
    private int backgroundSelected;
    private int backgroundUnselect;

    public TextViewSelectable(Context context) {
        this(context, null);
    }

    public TextViewSelectable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBackgroundDrawableSelected(int resId) {
        backgroundSelected = resId;
        refresh();
    }

    public void setBackgroundDrawableUnselect(int resId) {
        backgroundUnselect = resId;
        refresh();
    }

    public void switchState() {
        setSelected(!isSelected());
    }

    public void setSelected() {
        setSelected(true);
    }

    public void unselect() {
        setSelected(false);
    }

    @Override
    public void setSelected(boolean selected) {
        // The state is stored first, so refresh reads the new value through isSelected.
        super.setSelected(selected);
        refresh();
    }

    private void refresh() {
        int background = isSelected() ? backgroundSelected : backgroundUnselect;
        if (background != 0) {
            setBackgroundResource(background);
        }
    }
}
