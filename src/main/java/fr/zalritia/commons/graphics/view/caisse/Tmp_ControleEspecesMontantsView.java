package fr.zalritia.commons.graphics.view.caisse;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import fr.zalritia.commons.activities.caisse.componants.CashMoneySelector;
import fr.zalritia.commons.activities.caisse.componants.Tmp_ControleEspecesView;
import fr.zalritia.core.caisse.ControleDeCaisse;
import fr.zalritia.core.caisse.ControleReglementElement;
import fr.zalritia.core.model.caisseControle.ControleCaisseManager;

/**
 * The amounts counted per currency in a cash control: the notes and coins counted for a currency
 * are read back to fill the counter when that currency is chosen again.
 */
public class Tmp_ControleEspecesMontantsView extends ControleEspecesMontantsView {

    private ControleDeCaisse controleCaisse;
    private Tmp_ControleEspecesView.ControleEspecesListener controleListener;

    public Tmp_ControleEspecesMontantsView(Context context) {
        super(context);
    }

    public Tmp_ControleEspecesMontantsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setControleCaisse(ControleDeCaisse controleCaisse) {
        this.controleCaisse = controleCaisse;
        setMode(new ControleCaisseManager(), ControlleMode.controle);
    }

    public ControleDeCaisse getControleCaisse() {
        return controleCaisse;
    }

    public void setCashMoneySelector(CashMoneySelector cashMoneySelector, Tmp_ControleEspecesView.ControleEspecesListener listener) {
        this.controleListener = listener;
        setCashMoneySelector(cashMoneySelector);
    }

    /** The notes and coins counted for that currency (empty when none). */
    public List<ControleReglementElement> getDetailsDevise(long idDevise) {
        List<ControleReglementElement> details = getDetails() == null ? null : getDetails().get(idDevise);
        return details == null ? new ArrayList<ControleReglementElement>() : details;
    }

    @Override
    public void clear() {
        super.clear();
        if (controleListener != null) {
            controleListener.onUpdated();
        }
    }
}
