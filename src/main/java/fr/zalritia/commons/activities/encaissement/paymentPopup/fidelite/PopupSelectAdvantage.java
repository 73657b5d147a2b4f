/*
 * Base popup for paying with a client's advantages, generic over the advantage type. open sends
 * documents whose client is a GLClient to PopupPayCoupons and all others to PopupPayFidelite.
 * initContent records the document's client, and the subclass supplies the view holder, the list
 * of advantages, their cell display and the totals. validate runs the parent's validation first
 * and then hands the current selection to finishForAdvantage.
 */
package fr.zalritia.commons.activities.encaissement.paymentPopup.fidelite;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.encaissement.paymentPopup.PaymentContentViewHolder;
import fr.zalritia.commons.activities.encaissement.paymentPopup.PopupAbstractPayActivity;
import fr.zalritia.commons.popup.payments.PopupAbstractPayBehavior;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.GLClient;
import fr.zalritia.core.model.payment.ReglementMode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public abstract class PopupSelectAdvantage<ADVANTAGE> extends PopupAbstractPayActivity<PopupSelectAdvantage.AdvantageViewHolder> {

    public static void open(Activity activity, ReglementMode reglementMode, BigDecimal montant){
        if(DocHolder.getInstance().getCurrentDoc().getClient() instanceof GLClient){
            PopupAbstractPayBehavior.open(activity, reglementMode, montant, PopupPayCoupons.class);
        } else {
            PopupAbstractPayBehavior.open(activity, reglementMode, montant, PopupPayFidelite.class);
        }
    }

    protected Client client;

    protected List<ADVANTAGE> lstAdvantages;
    /**
     * Starts empty so subclasses can add a preselection before any user action; subclasses may
     * also replace the list outright.
     */
    protected List<ADVANTAGE> selectedAdvantages = new ArrayList<>();

    @Override
    protected void initContent() {
        client = document.getClient();
        // Keeps the soft keyboard hidden.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected AdvantageViewHolder initContentViewHolder() {
        return getAdvantageHolder();
    }

    protected abstract AdvantageViewHolder getAdvantageHolder();

    @Override
    protected void validate() {
        // The parent's validation runs before the subclass turns the selection into payments or
        // point deductions.
        super.validate();
        finishForAdvantage(selectedAdvantages);
    }

    protected abstract void finishForAdvantage(List<ADVANTAGE> alreadySelectedAdvantages);

    protected abstract BigDecimal getSelectedAmt();

    protected abstract List<ADVANTAGE> initListAdvantages();

    protected abstract void initDatas(ADVANTAGE advantage, ItemHolder ticket);

    protected abstract BigDecimal getMaxAvantage();

    abstract class AdvantageViewHolder extends PaymentContentViewHolder {

        @Override
        protected void fillContent() {
            if (client == null || !client.hasActiveFidelityAccount()) {
                PopupSelectAdvantage.this.finish();
                return;
            }
            lstAdvantages = initListAdvantages();
        }

    }

    /**
     * Holds the four text views of one advantage cell; the ids must exist in the cell layout
     * inflated by the adapter.
     */
    public static class ItemHolder {
        TextView lib;
        TextView amt;
        TextView peremption;
        TextView number;

        ItemHolder(View convertView) {
            lib = convertView.findViewById(R.id.txt_label_type_cellule);
            amt = convertView.findViewById(R.id.txt_montant_cellule);
            peremption = convertView.findViewById(R.id.txt_date_peremption);
            number = convertView.findViewById(R.id.txt_code_cellule);
        }
    }

}
