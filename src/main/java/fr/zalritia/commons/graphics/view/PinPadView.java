/*
 * Builds a keypad of twelve buttons in a three-column grid under a right-aligned display, keeping
 * the typed amount as text in a StringBuilder. Digit and point keys go through type and the C key
 * through onC; both end in changed, which redraws the display and hands getValue to the listener.
 * The constructor and reset only redraw, without telling the listener.
 */
package fr.zalritia.commons.graphics.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A numeric keypad (0-9, decimal point, C) building an amount; each key hands the new value to the
 * listener. C erases the whole amount (RESET) or its last digit (DELETE).
 */
public class PinPadView extends LinearLayout {

    public enum CMode {
        RESET,
        DELETE
    }

    public interface PinPadValueListener {
        void newValue(String value);
    }

    private final TextView display;
    private final Button keyC;
    /**
     * Empty means zero; getValue shows it as "0".
     */
    private final StringBuilder value = new StringBuilder();
    private CMode modeC = CMode.DELETE;
    private PinPadValueListener listener;

    public PinPadView(Context context) {
        this(context, null);
    }

    public PinPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        display = new TextView(context);
        display.setGravity(Gravity.END);
        display.setTextSize(28);
        addView(display, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        GridLayout keys = new GridLayout(context);
        keys.setColumnCount(3);
        // The grid fills row by row: 7 8 9, 4 5 6, 1 2 3, then C 0 and the point.
        String[] labels = {"7", "8", "9", "4", "5", "6", "1", "2", "3", "C", "0", "."};
        Button c = null;
        for (final String label : labels) {
            Button key = new Button(context);
            key.setText(label);
            key.setTextSize(22);
            if (label.equals("C")) {
                c = key;
                key.setOnClickListener(v -> onC());
            } else {
                key.setOnClickListener(v -> type(label));
            }
            // Weight 1 on both axes with width 0 makes the three columns share the grid width
            // equally.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f));
            params.width = 0;
            keys.addView(key, params);
        }
        // The labels always include C, so keyC is set once the loop ends.
        keyC = c;
        addView(keys, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        refresh();
    }

    private void type(String key) {
        // A second point is refused, so the amount has at most one; digits are not limited, so "0"
        // then "5" gives "05".
        if (key.equals(".") && value.indexOf(".") >= 0) {
            return;
        }
        // A point typed first gives "0." rather than ".".
        if (key.equals(".") && value.length() == 0) {
            value.append('0');
        }
        value.append(key);
        changed();
    }

    private void onC() {
        // With one character or none left, DELETE empties just as RESET does; for example, "12.5"
        // becomes "12.", then "12", then "1", then empty.
        if (modeC == CMode.RESET || value.length() <= 1) {
            value.setLength(0);
        } else {
            value.setLength(value.length() - 1);
        }
        changed();
    }

    private void changed() {
        refresh();
        if (listener != null) {
            listener.newValue(getValue());
        }
    }

    private void refresh() {
        display.setText(getValue());
    }

    /** The amount typed ("0" when none). */
    public String getValue() {
        return value.length() == 0 ? "0" : value.toString();
    }

    public void setModeC(CMode modeC) {
        this.modeC = modeC;
    }

    public void setMinusText(String text) {
        // Relabels the C key.
        keyC.setText(text);
    }

    public void setOnListener(PinPadValueListener listener) {
        this.listener = listener;
    }

    /** Back to an empty amount, without telling the listener. */
    public void reset() {
        value.setLength(0);
        refresh();
    }
}
