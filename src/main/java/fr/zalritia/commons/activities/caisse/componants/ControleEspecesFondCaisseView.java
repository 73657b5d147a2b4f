package fr.zalritia.commons.activities.caisse.componants;

import android.content.Context;
import android.util.AttributeSet;

import fr.zalritia.commons.R;

/**
 * Count of the cash float (fond de caisse) when the till is closed or corrected: the coins and
 * notes selector and the counted amount per currency.
 */
public class ControleEspecesFondCaisseView extends ControleEspecesView {

    public ControleEspecesFondCaisseView(Context context) {
        super(context);
    }

    public ControleEspecesFondCaisseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ControleEspecesFondCaisseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutID() {
        return R.layout.controle_especes_fond_caisse;
    }
}
