/*
 * Two touchable text sides that act as an exclusive choice, starting with the left one selected. A
 * touch on an enabled side goes through select, which stores the choice, repaints through refresh
 * and then calls the listener. A touch on a disabled side only runs that side's disabled-click
 * listener. Enabling affects only touches and opacity, since selectLeftSelector and
 * selectRightSelector still select a disabled side.
 */
package fr.zalritia.commons.graphics.typeface;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;

/**
 * Two choices side by side (left, right), one selected, drawn in the app's colour. A disabled side
 * runs its own listener when touched instead of being selected.
 */
public class HorizontalSelectorCompoundView extends LinearLayout {

    public interface OnSelectorChangedListener {
        void onChanged(boolean leftSelected, boolean rightSelected);
    }

    private final TextView left;
    private final TextView right;
    private boolean leftEnabled = true;
    private boolean rightEnabled = true;
    private View.OnClickListener onClickLeftDisabled;
    private View.OnClickListener onClickRightDisabled;
    private OnSelectorChangedListener listener;
    private boolean leftSelected = true;

    public HorizontalSelectorCompoundView(Context context) {
        this(context, null);
    }

    public HorizontalSelectorCompoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // side adds each view to this layout as it is created, so left must be made first to sit
        // on the left.
        left = side(context);
        right = side(context);
        // A layout may name both sides (leftText, rightText); code may set them later.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.HorizontalSelectorCompoundView, 0, 0);
        setSelectorsText(typedArray.getString(R.styleable.HorizontalSelectorCompoundView_leftText), typedArray.getString(R.styleable.HorizontalSelectorCompoundView_rightText));
        // The TypedArray must be recycled once its values are read.
        typedArray.recycle();
        left.setOnClickListener(v -> {
            if (leftEnabled) {
                selectLeftSelector();
            } else if (onClickLeftDisabled != null) {
                onClickLeftDisabled.onClick(v);
            }
        });
        right.setOnClickListener(v -> {
            if (rightEnabled) {
                selectRightSelector();
            } else if (onClickRightDisabled != null) {
                onClickRightDisabled.onClick(v);
            }
        });
        // Paints the starting state, with the left side selected.
        refresh();
    }

    private TextView side(Context context) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        int padding = Math.round(10 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        // Equal weights give each side half the width.
        addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return view;
    }

    public void setSelectorsText(String leftText, String rightText) {
        left.setText(leftText);
        right.setText(rightText);
    }

    public void setOnSelectorChangedListener(OnSelectorChangedListener listener) {
        this.listener = listener;
    }

    public void selectLeftSelector() {
        select(true);
    }

    public void selectRightSelector() {
        select(false);
    }

    private void select(boolean leftSide) {
        leftSelected = leftSide;
        refresh();
        if (listener != null) {
            // The listener is called on every select, even when the same side is chosen again, and
            // exactly one of the two flags is true.
            listener.onChanged(leftSide, !leftSide);
        }
    }

    public boolean isLeftSelected() {
        return leftSelected;
    }

    public void setLeftEnabled(boolean enabled) {
        leftEnabled = enabled;
        refresh();
    }

    public void setRightEnabled(boolean enabled) {
        rightEnabled = enabled;
        refresh();
    }

    public void setOnClickLeftDisabled(View.OnClickListener listener) {
        onClickLeftDisabled = listener;
    }

    public void setOnClickRightDisabled(View.OnClickListener listener) {
        onClickRightDisabled = listener;
    }

    private void refresh() {
        // Falls back to the green colour resource when no application theme is set.
        int color = ContextCompat.getColor(getContext(), RCCommons.getAppTheme() != null ? RCCommons.getColor() : R.color.green);
        int white = ContextCompat.getColor(getContext(), R.color.blanc);
        int grey = ContextCompat.getColor(getContext(), R.color.gris_clair);
        // The selected side is filled with the colour and written in white; the other side is
        // light grey with coloured text.
        left.setBackgroundColor(leftSelected ? color : grey);
        left.setTextColor(leftSelected ? white : color);
        right.setBackgroundColor(leftSelected ? grey : color);
        right.setTextColor(leftSelected ? color : white);
        // A disabled side is drawn at 40% opacity.
        left.setAlpha(leftEnabled ? 1f : 0.4f);
        right.setAlpha(rightEnabled ? 1f : 0.4f);
    }
}
