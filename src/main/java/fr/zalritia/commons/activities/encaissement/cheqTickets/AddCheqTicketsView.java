package fr.zalritia.commons.activities.encaissement.cheqTickets;

import android.view.View;
import android.view.ViewGroup;

import fr.zalritia.commons.activities.encaissement.ReglementLite;
import fr.zalritia.core.model.payment.ReglementMode;

import java.util.List;

/**
 * A way to add meal or gift vouchers in their payment popup (scanned one by one, or their total
 * typed): its view, built once, and the vouchers it holds.
 */
public abstract class AddCheqTicketsView {

    protected final ReglementMode reglementMode;
    protected final PopupCheqTicketPaymentNew.OnChangeValeur onChangeValeur;
    protected View view;

    public AddCheqTicketsView(ReglementMode reglementMode, PopupCheqTicketPaymentNew.OnChangeValeur onChangeValeur) {
        this.reglementMode = reglementMode;
        this.onChangeValeur = onChangeValeur;
    }

    protected abstract View initView(ViewGroup container);

    public abstract List<ReglementLite> getTicketsToAdd();

    public View getView(ViewGroup container) {
        if (view == null) {
            view = initView(container);
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }
}
