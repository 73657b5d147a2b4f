/*
 * Cheque payment popup that picks a view holder by device mode. The tablet holder maps fields to
 * the tablet cheque layout and ids, while the phone holder returns 0 for all of them. initContent
 * inflates the holder's layout and then has it look up the amount, currency, cheque number, due
 * date, holder and bank views. The holders are inner classes that call the activity's
 * findViewById.
 */
package fr.zalritia.commons.activities.encaissement.paymentPopup;

import android.widget.EditText;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.core.CommonsCore;

public class PopupPayChequeHolder extends PopupAbstractPayActivity {

    private PayChequesViewHolder viewHolder;

    @Override
    protected void initContent() {
        // The holder is chosen before inflating because it supplies the layout id.
        viewHolder = CommonsCore.isTabMode() ? new TabletPayChequesViewHolder() : new PhonePayChequesViewHolder();
        initContent(viewHolder.getLayoutResId());
        // init must follow initContent, since its lookups need the inflated views.
        viewHolder.init();
    }

    /**
     * Each subclass supplies one layout id and six view ids, and init caches the views found for
     * them.
     */
    abstract class PayChequesViewHolder {
        EditText edtMontant;
        TextView txtDevise;
        EditText edtNumeroCheque, txtDateEcheance;
        EditText edtPorteur;
        EditText edtBanque;

        void init(){
            edtMontant = findViewById(getEdtMontantResId());
            txtDevise = findViewById(getTxtDeviseResId());
            edtNumeroCheque = findViewById(getEdtNumeroChequeResId());
            txtDateEcheance = findViewById(gettxtDateEcheanceResId());
            edtPorteur = findViewById(getEdtPorteurResId());
            edtBanque = findViewById(getEdtBanqueResId());
        }

        protected abstract int getLayoutResId();
        protected abstract int getEdtMontantResId();
        protected abstract int getTxtDeviseResId();
        protected abstract int getEdtNumeroChequeResId();
        protected abstract int gettxtDateEcheanceResId();
        protected abstract int getEdtPorteurResId();
        protected abstract int getEdtBanqueResId();
    }

    class TabletPayChequesViewHolder extends PayChequesViewHolder {
        @Override
        protected int getLayoutResId() {
            return R.layout.contenu_reglement_tablette_cheque;
        }

        @Override
        protected int getEdtMontantResId() {
            return R.id.edt_montant_cheque;
        }

        @Override
        protected int getTxtDeviseResId() {
            return R.id.txt_devise_montant_recu;
        }

        @Override
        protected int getEdtNumeroChequeResId() {
            return R.id.edt_numero_cheque;
        }

        @Override
        protected int gettxtDateEcheanceResId() {
            return R.id.txt_date_echeance;
        }

        @Override
        protected int getEdtPorteurResId() {
            return R.id.edt_porteur;
        }

        @Override
        protected int getEdtBanqueResId() {
            return R.id.edt_banque;
        }
    }

    /**
     * All seven getters return 0, so phone mode supplies no cheque-specific layout or view ids.
     */
    class PhonePayChequesViewHolder extends PayChequesViewHolder {

        @Override
        protected int getLayoutResId() {
            return 0;
        }

        @Override
        protected int getEdtMontantResId() {
            return 0;
        }

        @Override
        protected int getTxtDeviseResId() {
            return 0;
        }

        @Override
        protected int getEdtNumeroChequeResId() {
            return 0;
        }

        @Override
        protected int gettxtDateEcheanceResId() {
            return 0;
        }

        @Override
        protected int getEdtPorteurResId() {
            return 0;
        }

        @Override
        protected int getEdtBanqueResId() {
            return 0;
        }
    }
}
