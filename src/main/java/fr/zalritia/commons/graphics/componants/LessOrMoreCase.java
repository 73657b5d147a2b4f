/*
 * Implements a stepper: a numeric field between decrement and increment buttons that holds a
 * BigDecimal clamped to a minimum and maximum. setNb clamps, stores and redraws through refresh,
 * which also swaps the decrement button's handler when the value sits at the minimum. Button
 * clicks move the value by step and then notify the value-edited listener, while typed values
 * arrive through the editor action. The click listeners are field initializers, which Java runs
 * before the constructor body, so they already exist when the constructor calls initView.
 */
package fr.zalritia.commons.graphics.componants;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.LinearLayoutCompat;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.R;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;

public class LessOrMoreCase extends LinearLayoutCompat {

    protected Context context;
    protected EditText nb;
    protected View caseLess;
    protected View caseMore;
    protected View view;
    protected BigDecimal step = BigDecimal.ONE;
    protected BigDecimal currentNb = BigDecimal.ZERO;
    protected BigDecimal min = BigDecimal.ZERO;
    /**
     * Without setMax the upper bound stays at Integer.MAX_VALUE, 2147483647.
     */
    protected BigDecimal max = new BigDecimal(Integer.MAX_VALUE);
    private OnValueEditedListener valueEditedListener;
    private OnMinValueReachedListener onMinValueReached;
    private int resLayout;

    public LessOrMoreCase(Context context) {
        super(context);
        this.context = context;
        resLayout = R.layout.less_or_more_case_layout_new;
        initView(resLayout);
    }

    public LessOrMoreCase(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LessOrMoreCase);
        try {
            // -100 marks an absent attribute and is replaced by the default layout below.
            resLayout = a.getResourceId(R.styleable.LessOrMoreCase_resLayout, -100);
        } catch (Exception ignored) {
        }

		if (resLayout == -100) {
			resLayout = R.layout.less_or_more_case_layout_new;
		}

        initView(resLayout);
        a.recycle();
    }

    /**
     * Called from both constructors and overridden by subclasses, so an override runs before the
     * subclass's own field initializers; a field it assigns must not have an initializer, or the
     * initializer would overwrite it afterwards.
     */
    protected void initView(int resLayout) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(resLayout, this, false);
        nb = view.findViewById(R.id.case_nb);
        caseLess = view.findViewById(R.id.case_less);
        caseMore = view.findViewById(R.id.case_more);

        // Compares the typed value with the stored one to report an increment or decrement, then
        // stores it directly without setNb's min/max clamp; empty text is ignored, and returning
        // false lets the default editor action run.
        nb.setOnEditorActionListener((v, actionId, event) -> {
            String newValue = nb.getText().toString();
            if (newValue.length() > 0) {
                BigDecimal bigNewValue = GetterUtil.getBigDecimal(newValue);
                if (valueEditedListener != null) {
                    if (bigNewValue.compareTo(currentNb) > 0) {
                        valueEditedListener.onIncremented(bigNewValue);
                    } else if (bigNewValue.compareTo(currentNb) < 0) {
                        valueEditedListener.onDecremented(bigNewValue);
                    }
                }
                currentNb = bigNewValue;
                refresh();
            }
            return false;
        });
        caseLess.setOnClickListener(lessListener);
        caseMore.setOnClickListener(moreListener);
        refresh();
        // The view was inflated with attachToRoot false, so it is added here after clearing
        // earlier children, which keeps a repeated initView from stacking layouts.
        this.removeAllViews();
        addView(view);
    }

    public void setInputType(int inputType) {
        nb.setInputType(inputType);
    }

    public void disableEdition() {
        nb.setEnabled(false);
    }

    public void setOnValueEditedListener(OnValueEditedListener listener) {
        this.valueEditedListener = listener;
    }

    public void setOnMinValueReachedListener(OnMinValueReachedListener listener) {
        onMinValueReached = listener;
    }

    public void setNb(int nb) {
        setNb(new BigDecimal(nb));
    }

    /**
     * Clamps before storing: below min the value becomes min and onMinValueReached fires, above
     * max it becomes max. With min 0 and max 10, setNb(-2) stores 0 and notifies, while setNb(12)
     * stores 10 without notifying.
     */
    public void setNb(BigDecimal nb) {
        if (nb.compareTo(min) < 0) {
            nb = min;
            if (onMinValueReached != null) {
                onMinValueReached.onMinValueReached();
            }
        }

        if (nb.compareTo(max) > 0) {
            nb = max;
        }
        currentNb = nb;
        refresh();
    }

    public BigDecimal getCurrentNb() {
        return currentNb;
    }

    /**
     * At the minimum the decrement button only reports onMinValueReached instead of subtracting;
     * at the maximum the increment button is disabled. compareTo is used so that 1.0 and 1 count
     * as equal, which equals would not.
     */
    private void refresh() {
        if (currentNb.compareTo(min) != 0)
            caseLess.setOnClickListener(lessListener);
        else
            caseLess.setOnClickListener(minValueListener);

        caseMore.setEnabled(currentNb.compareTo(max) != 0);
        // The field shows BigDecimal's own string form, so 2.50 displays as "2.50".
        nb.setText(String.valueOf(currentNb));
    }

    public BigDecimal getMin() {
        return min;
    }

    public final void setMin(int min) {
        setMin(new BigDecimal(min));
    }

    /**
     * Re-clamps the current value against the new bound, which can fire onMinValueReached; setMax
     * below does the same.
     */
    public void setMin(BigDecimal min) {
        this.min = min;
        setNb(currentNb);
    }

    public BigDecimal getMax() {
        return max;
    }

    public final void setMax(int max) {
        setMax(new BigDecimal(max));
    }

    public void setMax(BigDecimal max) {
        this.max = max;
        setNb(currentNb);
    }

    public void setStep(BigDecimal step) {
        this.step = step;
    }

    /**
     * Only sets the enabled state, and the next refresh recomputes the increment button from the
     * value.
     */
    public void enableMax(boolean enabled) {
        caseMore.setEnabled(enabled);
    }

    public void enableMin(boolean enabled) {
        caseLess.setEnabled(enabled);
    }

    protected void onDecremented(BigDecimal value) {
        if (valueEditedListener != null)
            valueEditedListener.onDecremented(value);
    }

    protected void onIncremented(BigDecimal value) {
        if (valueEditedListener != null)
            valueEditedListener.onIncremented(value);
    }

    public void setAppiumId(String prefixeName) {
        Appium.setId(caseLess, Appium.AppiumId.BUTTON_LESS, prefixeName);
        Appium.setId(caseMore, Appium.AppiumId.BUTTON_PLUS, prefixeName);
    }

    public void setTextSize(int textSize) {
        nb.setTextSize(textSize);
    }

    public void setTextColor(int textColor) {
        nb.setTextColor(textColor);
    }

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        nb.setEnabled(b);
        nb.setAlpha(b ? 1f : 0.4f);
        caseLess.setEnabled(b);
        caseLess.setAlpha(b ? 1f : 0.4f);
        caseMore.setEnabled(b);
        caseMore.setAlpha(b ? 1f : 0.4f);
    }

    public void setBackgroundID(int id) {
        view.setBackgroundResource(id);
    }

    public interface OnValueEditedListener {
        void onIncremented(BigDecimal newBigValue);

        void onDecremented(BigDecimal newBigValue);
    }

    public interface OnMinValueReachedListener {
        void onMinValueReached();
    }

    /**
     * Subtracts step and lets setNb clamp, then reports the stored value: with current 0.5, step 1
     * and min 0, the value becomes 0, onMinValueReached fires and onDecremented receives 0.
     */
    private final OnClickListener lessListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            setNb(currentNb.subtract(step));
            refresh();
            onDecremented(currentNb);
        }
    };

    /**
     * Adds step and reports the clamped result; once the value reaches max, refresh disables this
     * button.
     */
    private final OnClickListener moreListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            setNb(currentNb.add(step));
            refresh();
            onIncremented(currentNb);
        }
    };

    private final OnClickListener minValueListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onMinValueReached != null) {
                onMinValueReached.onMinValueReached();
            }
        }
    };


}
