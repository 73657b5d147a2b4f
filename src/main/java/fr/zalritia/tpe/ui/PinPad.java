/*
 * Builds a 4x3 keypad in code and inserts it as the first child of the container. The keypad is a
 * vertical LinearLayout of four rows of three equal-width buttons, one per Value in declaration
 * order. Each button reports its Value through the callback. The comma and minus buttons are kept
 * so their visibility can be toggled later.
 */
package fr.zalritia.tpe.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Pavé numérique (1 à 9, virgule, 0, moins) construit dans le conteneur donné ; chaque touche
 * est rendue au OnClickValue.
 */
public class PinPad {

    /**
     * Declaration order is the keypad layout read row by row, and the constructor reads exactly
     * twelve constants.
     */
    public enum Value {
        ONE("1"), TWO("2"), THREE("3"),
        FOUR("4"), FIVE("5"), SIX("6"),
        SEVEN("7"), EIGHT("8"), NINE("9"),
        COMMA(","), ZERO("0"), MINUS("-");

        public final String str;

        Value(String str) {
            this.str = str;
        }
    }

    public interface OnClickValue {
        void onClick(Value value);
    }

    private Button comma, minus;

    /**
     * container must be a ViewGroup, since it is cast when the keypad is added.
     */
    public PinPad(View container, OnClickValue onClickValue) {
        LinearLayout rows = new LinearLayout(container.getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        Value[] values = Value.values();
        for (int r = 0; r < 4; r++) {
            LinearLayout row = new LinearLayout(container.getContext());
            for (int c = 0; c < 3; c++) {
                // r*3+c walks the values row by row, so r=3, c=0 gives index 9, COMMA.
                final Value value = values[r * 3 + c];
                Button button = new Button(container.getContext());
                button.setText(value.str);
                button.setOnClickListener(v -> onClickValue.onClick(value));
                // Zero width with weight 1 gives the three buttons equal shares of the row.
                row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                if (value == Value.COMMA) comma = button;
                if (value == Value.MINUS) minus = button;
            }
            rows.addView(row);
        }
        ((ViewGroup) container).addView(rows, 0);
    }

    public void showMinus(boolean show) {
        // INVISIBLE rather than GONE keeps the slot, so the other keys do not shift.
        minus.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    public void showComma(boolean show) {
        comma.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }
}
