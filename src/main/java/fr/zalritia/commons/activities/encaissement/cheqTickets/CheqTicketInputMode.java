/*
 * Lets the user type the vouchers' total in one decimal field instead of scanning them. Each text
 * change parses the amount into montant and reports it to onChangeValeur with false. The
 * keyboard's Done action reports the same amount with true. getTicketsToAdd then turns a non-zero
 * total into a single ReglementLite with an empty number.
 */
package fr.zalritia.commons.activities.encaissement.cheqTickets;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import fr.zalritia.commons.activities.encaissement.ReglementLite;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Manual entry of the vouchers' total amount, taken as one voucher without number.
 */
public class CheqTicketInputMode extends AddCheqTicketsView {

    /**
     * This is the last parsed amount; it stays zero until the first edit.
     */
    private BigDecimal montant = BigDecimal.ZERO;

    public CheqTicketInputMode(ReglementMode reglementMode, PopupCheqTicketPaymentNew.OnChangeValeur onChangeValeur) {
        super(reglementMode, onChangeValeur);
    }

    @Override
    protected View initView(ViewGroup container) {
        EditText edtMontant = new EditText(container.getContext());
        edtMontant.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        edtMontant.setHint(reglementMode.getLibelle());
        edtMontant.setImeOptions(EditorInfo.IME_ACTION_DONE);
        edtMontant.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Commas become dots, so a French-style entry such as "12,50" parses as 12.50.
                montant = GetterUtil.getBigDecimal(s.toString().replace(',', '.'));
                onChangeValeur.onChangeValeur(false, montant);
            }
        });
        edtMontant.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // The amount already parsed by the last text change is sent again, now flagged
                // true.
                onChangeValeur.onChangeValeur(true, montant);
                // Returning true consumes the Done action, so the default handling of the action
                // does not also run.
                return true;
            }
            return false;
        });
        return edtMontant;
    }

    @Override
    public List<ReglementLite> getTicketsToAdd() {
        List<ReglementLite> tickets = new ArrayList<>();
        // compareTo is used so that 0.00 also counts as zero and adds nothing. A negative total is
        // still added.
        if (montant.compareTo(BigDecimal.ZERO) != 0) {
            tickets.add(new ReglementLite("", montant));
        }
        return tickets;
    }
}
