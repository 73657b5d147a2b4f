/*
 * Keeps a single radio button checked across nested layouts. Every RadioButton added, directly or
 * inside an added layout, gets one shared listener; when a button becomes checked, that listener
 * walks the whole tree unchecking the others, records the button's id and tells the group's
 * listener. Buttons placed into a row after the row has joined the group are not registered,
 * because registration happens only in addView.
 */
package fr.zalritia.commons.graphics.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A radio group whose radio buttons may sit inside row layouts: checking one unchecks the others.
 * indexOfChild of a button gives the rank of its row.
 */
public class LMBRadioGroup extends LinearLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(LMBRadioGroup group, int checkedId);
    }

    /**
     * NO_ID until a button is checked, and again after clearCheck.
     */
    private int checkedId = View.NO_ID;
    private boolean updating;
    private OnCheckedChangeListener onCheckedChangeListener;

    private final CompoundButton.OnCheckedChangeListener childListener = (button, isChecked) -> {
        // Unchecking events are ignored, so only the newly checked button acts.
        if (updating || !isChecked) {
            return;
        }
        // Guards the listener while uncheckAll changes the other buttons.
        updating = true;
        uncheckAll(LMBRadioGroup.this, button);
        updating = false;
        checkedId = button.getId();
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(this, checkedId);
        }
    };

    public LMBRadioGroup(Context context) {
        this(context, null);
    }

    public LMBRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        register(child);
    }

    private void register(View view) {
        if (view instanceof RadioButton) {
            // A button needs an id because checkedId reports it; generateViewId gives one unique
            // within the process.
            if (view.getId() == View.NO_ID) {
                view.setId(View.generateViewId());
            }
            ((RadioButton) view).setOnCheckedChangeListener(childListener);
            // A button added already checked is handled as if just checked, so the last such
            // button wins and earlier ones are unchecked.
            if (((RadioButton) view).isChecked()) {
                childListener.onCheckedChanged((RadioButton) view, true);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                register(group.getChildAt(i));
            }
        }
    }

    private void uncheckAll(View view, CompoundButton except) {
        if (view instanceof RadioButton) {
            // With except null, as in clearCheck, every button is unchecked.
            if (view != except) {
                ((RadioButton) view).setChecked(false);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                uncheckAll(group.getChildAt(i), except);
            }
        }
    }

    /**
     * Unlike a user check, this does not call the group's listener.
     */
    public void clearCheck() {
        updating = true;
        uncheckAll(this, null);
        updating = false;
        checkedId = View.NO_ID;
    }

    public int getCheckedRadioButtonId() {
        return checkedId;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.onCheckedChangeListener = listener;
    }

    /** The rank of the row holding that view (itself a row or inside one), -1 if none. */
    @Override
    public int indexOfChild(View child) {
        // Climbs the parents until it reaches a direct child of the group; a view outside the
        // group ends at null and gives -1. For example, a button inside the third row layout gives
        // 2.
        View view = child;
        while (view != null && view.getParent() != this) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view == null ? -1 : super.indexOfChild(view);
    }
}
