/*
 * Specialises InputPopupNice for price entry: the constructor sets the inherited inputType to
 * decimal numbers, and getLayoutId picks a tablet or phone price layout.
 */
package fr.zalritia.commons.popup.communication;

import android.text.InputType;

import fr.zalritia.commons.R;
import fr.zalritia.core.CommonsCore;

public class PriceInputPopup extends InputPopupNice {
    public PriceInputPopup(String title) {
        super(title);
        inputType = InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER;
    }

    @Override
    protected int getLayoutId() {
        return (CommonsCore.isTabMode()) ? R.layout.price_input_popup : R.layout.p_price_input_popup;
    }
}
