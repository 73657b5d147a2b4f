/*
 * Builds the scan-entry panel for ticket payments, where a text field and a camera button both
 * feed barcodes into addReglement. addReglement rejects blank codes and numbers already listed,
 * then asks AddReglementsListeners to resolve the ticket while a progress HUD is shown. Each
 * resolved ticket is appended to reglementsLite, which the inner adapter renders and
 * getTicketsToAdd hands back. After every add or remove, refreshTotal sums the amounts, reports
 * them through OnChangeValeur and shows them in the total label. Subclasses supply only resource
 * ids, and initView must have run before a ticket is added, since it sets ticketList and
 * montantTotalTv.
 */
package fr.zalritia.commons.activities.encaissement.cheqTickets;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.encaissement.AddReglementsListeners;
import fr.zalritia.commons.activities.encaissement.ReglementLite;
import fr.zalritia.commons.graphics.componants.PriceTextView;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.IPopup;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.reglements.ReglementTicket;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class CheqTicketScanMode extends AddCheqTicketsView implements BarCodeListener {
    /**
     * Each of these ids is looked up by initView in the inflated layout; the two nested subclasses
     * differ from the base only in what they return here.
     */
    protected abstract int getResMontantTotal();
    protected abstract int getLayoutResId();
    protected abstract int getSearchBarResId();
    protected abstract int getTicketListResId();
    protected abstract int getScanButton();
    protected abstract int getScanLibResId();

    private PopupCheqTicketPaymentNew.OnChangeValeur onChangeValeur;

    private TextView montantTotalTv;
    private ListView ticketList;

    /**
     * Single list shared by the adapter, refreshTotal and getTicketsToAdd; getTicketsToAdd returns
     * this same instance, so the caller sees later adds and removes.
     */
    private  List<ReglementLite> reglementsLite = new ArrayList<>();
    private Activity activity;


    public CheqTicketScanMode(Activity activity, ReglementMode reglementMode, PopupCheqTicketPaymentNew.OnChangeValeur onChangeValeur) {
        super(reglementMode, onChangeValeur);
        this.activity = activity;
        this.onChangeValeur = onChangeValeur;
    }

    @Override
    protected View initView(ViewGroup container) {
        // The inflated layout goes into the inherited view field, and every findViewById below
        // searches it.
        view = LayoutInflater.from(container.getContext()).inflate(getLayoutResId(), container, false);
        ((TextView)view.findViewById(getScanLibResId()))
                .setText(container.getContext().getResources().getString(R.string.saisir_scanner_label, reglementMode.getLibelle().toLowerCase()));
        EditText searchBar = ((EditText) view.findViewById(getSearchBarResId()));
        searchBar.setOnEditorActionListener((editText, actionId, event) -> {
            // && binds tighter than ||, so this fires on a hardware Enter key-down or on the IME
            // Done action; returning true consumes every editor action, including the Enter
            // key-up.
            if(event!= null && event.getAction()==KeyEvent.ACTION_DOWN && event.getKeyCode()==KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE){
                onBarCodeScanned(editText.getText().toString());
                // The field is cleared after each code so the next scan does not append to it, and
                // focus is kept so keyboard-wedge scanners keep typing into it.
                editText.setText("");
                editText.requestFocus();
            }
            return true;
        });
        searchBar.requestFocus();
        montantTotalTv = view.findViewById(getResMontantTotal());

        View scanButton = view.findViewById(getScanButton());
        scanButton.setOnClickListener(view -> {
            onClickBarcode();
        });
        // The adapter holds no data of its own and reads reglementsLite on every call.
        ticketList = view.findViewById(getTicketListResId());
        ticketList.setAdapter(new TicketAdapter());
        return view;
    }

    @Override
    public List<ReglementLite> getTicketsToAdd() {
        return reglementsLite;
    }

    /**
     * Camera results take the same trimmed path as typed or hardware-scanned codes.
     */
    private void onClickBarcode(){
        ScannerUtils.startCamera(activity, barCode -> {
            addReglement(barCode.trim());
        });
    }

    @Override
    public void onBarCodeScanned(String barCode) {
        addReglement(barCode.trim());
    }

    /**
     * Blank codes only log; a duplicate number shows a toast; otherwise the lookup runs
     * asynchronously and only onSuccess changes the list.
     */
    public void addReglement(final String barCode) {
        if(StringUtils.isBlank(barCode)){
            Log_Dev.reglement.i(getClass(), "addReglement","Barcode vide..\n" + Utils.getLogStack());
            return;
        }
        // Duplicates are found by comparing the trimmed barcode with each stored ticket's numero.
        if (isAlreadyAdded(barCode)) {
            RCToast.makeText(activity, activity.getString(R.string.ticket_deja_ajoute));
            Log_Dev.reglement.i(getClass(), "addReglement","["+barCode+"] déjà ajouté à la vente");
        }
        else {
            Log_Dev.reglement.i(getClass(), "addReglement","Barcode [" + barCode + "]");
            // The HUD is dismissed in both onSuccess and onFailed, so every lookup outcome closes
            // it.
            final LMBSVProgressHUD progressHUD = new LMBSVProgressHUD(activity, activity.getString(R.string.recherche_en_cours)).showInView();
            AddReglementsListeners.tryAddReglementTicket(activity, reglementMode, barCode, new AddReglementsListeners.AddTicketListener() {
                @Override
                public void onSuccess(ReglementTicket reglementTicket) {
                    Log_Dev.reglement.i(CheqTicketScanMode.this.getClass(), "addReglement","["+barCode+"] ajouté à la vente");
                    progressHUD.dismiss();
                    // Order matters: the list is updated first, then the adapter redraws from it,
                    // then the total is recomputed from the same list.
                    reglementsLite.add(new ReglementLite(reglementTicket));
                    ((BaseAdapter)ticketList.getAdapter()).notifyDataSetChanged();
                    refreshTotal();
                }

                @Override
                public void onFailed(String title, String message) {
                    Log_Dev.reglement.i(CheqTicketScanMode.this.getClass(), "addReglement","["+barCode+"] echec de l'ajout du règlement : " + title);
                    progressHUD.dismiss();
                    IPopup.create(title, message).show(activity);
                }
            });
        }
    }

    /**
     * Sums every ticket amount from zero: tickets of 10.50 and 5 give 15.50, an empty list gives
     * 0. fromUser is always true here; the popup's callback validates on it only in manual mode,
     * so scans never auto-validate.
     */
    private void refreshTotal(){
        BigDecimal newTotal = BigDecimal.ZERO;
        for(ReglementLite rl : reglementsLite){
            newTotal = newTotal.add(rl.getAmount());
        }
        onChangeValeur.onChangeValeur(true,newTotal);
        montantTotalTv.setText(newTotal.toPlainString());
    }

    private boolean isAlreadyAdded(String barCode){
        if (contains(barCode)) {
            return true;
        }
        return false;
    }

    public boolean contains(String numero) {
        for (ReglementLite rl : reglementsLite) {
            // Null entries are skipped rather than compared.
            if (rl!=null && rl.getNumero().equals(numero)) {
                return true;
            }
        }
        return false;
    }

    /**
     * getItem and getItemId return placeholders; rows are built only from getCount and getView,
     * which index reglementsLite directly.
     */
    private class TicketAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return reglementsLite.size();
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            ViewGroup.LayoutParams lp = ticketList.getLayoutParams();
            // With more than five tickets the list is capped at 500 pixels and scrolls, so 6
            // tickets give a height of 500; five or fewer wrap their content.
            if (reglementsLite.size() > 5) {
                lp.height = 500;
            } else {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            ticketList.setLayoutParams(lp);
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Standard view-holder reuse: a recycled row keeps its holder in the tag, so lookups
            // happen only when a row is first inflated.
            TicketHolder mHolder = null;
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.view_line_cheque_ticket, parent, false);
                mHolder = new TicketHolder();
                mHolder.numTicket = convertView.findViewById(R.id.txt_numero_cheq_ticket);
                mHolder.amtTicket = convertView.findViewById(R.id.txt_montant_cheque_ticket);
                mHolder.remove = convertView.findViewById(R.id.img_poubelle_cheque_ticket);
                convertView.setTag(mHolder);
            } else {
                mHolder = (TicketHolder) convertView.getTag();
            }
            ReglementLite item = reglementsLite.get(position);

            mHolder.numTicket.setText(item.getNumero());
            mHolder.amtTicket.setText(item.getAmount().toPlainString());

            // The listener is rebound on every getView with the row's current position, removing
            // by index, then redrawing and recomputing the total.
            mHolder.remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reglementsLite.remove(position);
                    notifyDataSetChanged();
                    refreshTotal();
                }
            });

            return convertView;
        }
    }

    private class TicketHolder{
        TextView numTicket;
        PriceTextView amtTicket;
        View remove;
    }

    /**
     * Tablet variant; it only supplies resource ids.
     */
    public static class TabletCheqTicketScanMode extends CheqTicketScanMode{

        public TabletCheqTicketScanMode(Activity activity, ReglementMode reglementMode, PopupCheqTicketPaymentNew.OnChangeValeur onChangeValeur) {
            super(activity, reglementMode, onChangeValeur);
        }

        @Override
        protected int getLayoutResId() {
            return R.layout.contenu_reglement_tablette_cheque_ticket_scan;
        }

        @Override
        protected int getSearchBarResId() {
            return R.id.edt_numero_cheq_ticket;
        }

        @Override
        protected int getTicketListResId() {
            return R.id.list_view_cheque_ticket;
        }

        @Override
        protected int getScanLibResId() {
            return R.id.label_saisie_scan_cheque_ticket;
        }

        @Override
        protected int getScanButton() {
            return R.id.img_scan_cheque_ticket;
        }

        @Override
        protected int getResMontantTotal() {
            return R.id.txt_montant_cheque_ticket;
        }
    }

    /**
     * Phone variant; it returns the same layout and ids as the tablet variant, so both render
     * identically.
     */
    public static class PhoneCheqTicketScanMode extends CheqTicketScanMode{

        public PhoneCheqTicketScanMode(Activity activity, ReglementMode reglementMode, PopupCheqTicketPaymentNew.OnChangeValeur onChangeValeur) {
            super(activity, reglementMode, onChangeValeur);
        }

        @Override
        protected int getLayoutResId() {
            return R.layout.contenu_reglement_tablette_cheque_ticket_scan;
        }

        @Override
        protected int getSearchBarResId() {
            return R.id.edt_numero_cheq_ticket;
        }

        @Override
        protected int getTicketListResId() {
            return R.id.list_view_cheque_ticket;
        }

        @Override
        protected int getScanLibResId() {
            return R.id.label_saisie_scan_cheque_ticket;
        }

        @Override
        protected int getScanButton() {
            return R.id.img_scan_cheque_ticket;
        }

        @Override
        protected int getResMontantTotal() {
            return R.id.txt_montant_cheque_ticket;
        }
    }
}
