/*
 * Stepper that also shows the maximum as a label built from the slash_value string; tapping the
 * label focuses the field and opens the keyboard.
 */
package fr.zalritia.commons.graphics.componants;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;

import java.math.BigDecimal;

public class LessOrMoreTotalLayout extends LessOrMoreCaseNew {

    private TextView txtQteMax;

    public LessOrMoreTotalLayout(Context context) {
        super(context);
    }

    public LessOrMoreTotalLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs during the parent constructor, while max still holds its Integer.MAX_VALUE default, so
     * the label first shows that number; txtQteMax has no initializer, which keeps the value
     * assigned here.
     */
    @Override
    protected void initView(int resLayout) {
        super.initView(resLayout);
        txtQteMax = view.findViewById(R.id.qte_total);
        txtQteMax.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                nb.requestFocus();
                KeyboardUtils.showKeyboard(getContext(), nb);
            }
        });
        updateMax(max);
    }

    /**
     * The final setMax(int) also reaches this override, so both setters update the label after
     * re-clamping the value.
     */
    public void setMax(BigDecimal max) {
        super.setMax(max);
        updateMax(max);
    }

    private void updateMax(BigDecimal max) {
        txtQteMax.setText(CommonsCore.getResourceString(getContext(), R.string.slash_value, RoverCashVariable.BigDecimalUtils.getSimpleStr(max)));
    }
}
