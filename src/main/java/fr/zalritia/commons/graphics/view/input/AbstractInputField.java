package fr.zalritia.commons.graphics.view.input;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.RCCommons;
import fr.zalritia.core.logger.Log_User;

/**
 * An input of a value of type T whose choices are logged as element; the look of its items
 * (background, padding, margins) can be set before generateView.
 */
public abstract class AbstractInputField<T> {

    /** Told when a possible value is checked or unchecked. */
    public interface OnCheckChange<T> {
        void onCheckChange(T value, boolean checked);
    }

    /** In dp: left, right, top, bottom. */
    public static class Margin {
        public final int left;
        public final int right;
        public final int top;
        public final int bot;

        public Margin(int left, int right, int top, int bot) {
            this.left = left;
            this.right = right;
            this.top = top;
            this.bot = bot;
        }
    }

    /** In pixels: left, right, top, bottom. */
    public static class Padding extends Margin {
        public Padding(int left, int right, int top, int bot) {
            super(left, right, top, bot);
        }
    }

    protected final Log_User.Element element;
    protected final Object[] params;
    protected Margin margin;
    protected Padding padding;
    protected int backgroundResId;
    protected int checkedColorResId;

    public AbstractInputField(Log_User.Element element, Object... params) {
        this.element = element;
        this.params = params;
    }

    public abstract T getSelectedValue();

    public abstract void setSelectedValue(T value);

    public abstract View generateView(LayoutInflater inflater, ViewGroup parent);

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    /** Items are drawn on that background, tinted with checkedColorResId when checked. */
    public void setBackGroundResId(int backgroundResId, int checkedColorResId) {
        this.backgroundResId = backgroundResId;
        this.checkedColorResId = checkedColorResId;
    }

    /** The items' background, tinted when checked; null when none was set. */
    protected Drawable itemBackground(View view) {
        if (backgroundResId == 0) {
            return null;
        }
        Drawable normal = ContextCompat.getDrawable(view.getContext(), backgroundResId);
        StateListDrawable states = new StateListDrawable();
        if (checkedColorResId != 0) {
            states.addState(new int[]{android.R.attr.state_checked},
                    RCCommons.getColoredDrawable(view.getContext(), backgroundResId, checkedColorResId, false));
        }
        states.addState(new int[]{}, normal);
        return states;
    }

    protected void logChoice(Object value, boolean checked) {
        if (element != null) {
            Log_User.logClick(element, value, checked, params);
        }
    }
}
