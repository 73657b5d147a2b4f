/*
 * Stepper whose typed value is applied only when Enter is pressed, and is then clamped to the
 * bounds and reported like a button change.
 */
package fr.zalritia.commons.graphics.componants;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;

public class LessOrMoreCaseNew extends LessOrMoreCase {

    public LessOrMoreCaseNew(Context context) {
        super(context);
    }

    public LessOrMoreCaseNew(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView(int resLayout) {
        super.initView(resLayout);
        // Replaces the editor listener set by the parent's initView, because a TextView keeps only
        // one editor action listener.
        nb.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (KeyboardUtils.pressedEnter(actionId, keyEvent)) {
                    nb.clearFocus();
                    KeyboardUtils.hideKeyboard(context, nb);
                    // Any exception while parsing or updating is caught and ignored, leaving the
                    // typed text in place.
                    try {
                        BigDecimal newValue = GetterUtil.getBigDecimal(nb.getText().toString());
                        // Clamps before comparing, so with min 1, max 10 and current 4, typing 15
                        // stores 10 and reports onIncremented(10); a value equal to the current
                        // one still goes through setNb, so the field shows the stored form,
                        // without notifying.
                        if (newValue.compareTo(min) < 0) {
                            newValue = min;
                        } else if (newValue.compareTo(max) > 0) {
                            newValue = max;
                        }
                        
                        if (newValue.compareTo(getCurrentNb()) != 0) {
                            BigDecimal oldValue = currentNb;
                            setNb(newValue);
                            if (newValue.compareTo(oldValue) > 0) {
                                onIncremented(newValue);
                            } else {
                                onDecremented(newValue);
                            }
                        } else {
                            setNb(newValue);
                        }
                    } catch (Exception e) {

                    }

                }

                return false;
            }
    });
    }
}
