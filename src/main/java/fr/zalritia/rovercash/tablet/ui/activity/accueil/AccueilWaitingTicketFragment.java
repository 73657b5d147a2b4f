/*
 * Shows the sales that are in progress or waiting, except the sale currently held as the open
 * document, with the last rows returned by the query shown first. Each row lets the seller recall
 * the sale into the cart or abandon it. Results go back to the host through onDataRefresh with
 * numeric codes: the back button and a recall with an unchanged tariff send 213, while an abandon
 * or a recall that changes the tariff sends 214. A refresh with code 777 only redraws the current
 * rows; any other code queries the database again. initView must run before refresh, because the
 * list view is assigned there.
 */
package fr.zalritia.rovercash.tablet.ui.activity.accueil;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.activities.panier.Panier;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.LMBRefreshFragments;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.ThreadPoolsManager;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.HistoriqueAction;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.animationMarketing.AMDocContenu;
import fr.zalritia.core.model.animationMarketing.AMVenteEntete;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.ClientUtils;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.printer.LMBDisplayerManager;
import fr.zalritia.core.process.document.DocCancellationProcess;
import fr.zalritia.core.query.ColumnFilter;
import fr.zalritia.core.query.MultiAbstractFilter;
import fr.zalritia.core.query.SearchEngine;
import fr.zalritia.core.query.UniqueValuable;
import fr.zalritia.core.query.UnlikeValuable;
import fr.zalritia.core.task.RCAsyncTask;
import fr.zalritia.rovercash.R;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

class AccueilWaitingTicketFragment extends LMBRefreshFragments{

    private View.OnClickListener onClickBtnRetour=(new PerformedClickListener(
            Log_User.Element.PANIER_EN_ATTENTE_CLICK_RETOUR) {
        @Override
        public void performClick(View v) {
            // Only notifies the host with code 213; this fragment does not change its own display
            // here.
            onDataRefresh.onDataRefresh(new LMBRefreshData(213));
        }
    });

    private ListView listViewWaitingTickets;

    AccueilWaitingTicketFragment(Activity activity, ViewGroup container, OnDataRefresh onDataRefresh) {
        super(activity, container, onDataRefresh);
    }

    @Override
    public void refresh(LMBRefreshData data) {
        // Code 777 keeps the same adapter and list and only redraws the rows, for example after a
        // display setting changes; every other code rebuilds the adapter from a new query.
        if(data.code == 777){
            listViewWaitingTickets.invalidateViews();
        }else{
            initWaitingTicketList();
        }
    }

    @Override
    public Integer getIdFragment() {
        return LMBRefreshFragments.ACCUEIL_WAITING_TICKET_FRAGMENT_ID;
    }

    @Override
    public View initView() {
        View container= getLayoutInflater().inflate(R.layout.fragment_accueil_waiting_ticket, this.container, false);

        container.findViewById(R.id.btn_retour).setOnClickListener(onClickBtnRetour);

        listViewWaitingTickets = container.findViewById(R.id.list_waiting_ticket);
        initWaitingTicketList();
        return container;
    }

    private void initWaitingTicketList() {
        // The id of the open document is read so that the sale already in the cart is left out of
        // the list.
        long idVenteEnCours = DocHolder.getInstance().getCurrentId();
        SearchEngine searchEngine = new SearchEngine();
        // The two status values are grouped into one filter object, and the exclusion of the open
        // sale's id is then added as a separate filter.
        MultiAbstractFilter filtresVentes = new MultiAbstractFilter();
        filtresVentes.addFilter(new ColumnFilter("ventes", "vente_statut", new UniqueValuable(LMBVente.VenteStatus.encours.toString())));
        filtresVentes.addFilter(new ColumnFilter("ventes", "vente_statut", new UniqueValuable(LMBVente.VenteStatus.enattente.toString())));
        searchEngine.addFilter(filtresVentes);
        searchEngine.addFilter(new ColumnFilter("ventes", "id_vente", new UnlikeValuable(idVenteEnCours)));
        LMBSimpleSelect select = new LMBSimpleSelect(LMBVente.class, searchEngine.generateWhereClause());
        List<LMBVente> LMBVentes = UIFront.getListOf(select, false);
        // The order returned by the query is reversed, so the last row returned appears at the top
        // of the list.
        Collections.reverse(LMBVentes);
        listViewWaitingTickets.setAdapter(new WaitingTicketListAdapter(LMBVentes, getLayoutInflater()));
    }

    /**
     * Holds a fixed snapshot of the sales; a new instance replaces it on every rebuild, so the
     * list never changes in place.
     */
    private class WaitingTicketListAdapter extends BaseAdapter {

        private final List<LMBVente> ventes;
        private final LayoutInflater inflater;

        WaitingTicketListAdapter(List<LMBVente> ventes, LayoutInflater inflater) {
            this.ventes = ventes;
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return ventes.size();
        }

        @Override
        public Object getItem(int position) {
            return ventes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the sale's key as the row id.
            return ventes.get(position).getKeyValue();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            WaitingTicketHolder holder;
            // A recycled view without a holder tag is treated like a new one and inflated again.
            if (convertView == null || convertView.getTag() == null) {
                convertView = inflater.inflate(R.layout.accueil_waiting_ticket_list_item, parent, false);
                holder = new WaitingTicketHolder();
                holder.date = convertView.findViewById(R.id.wait_ticket_date);
                holder.montant = convertView.findViewById(R.id.wait_ticket_montant);
                holder.btnAbandonner = convertView.findViewById(R.id.wait_ticket_btn_abandonner);
                holder.btnRappeler = convertView.findViewById(R.id.wait_ticket_btn_rappeler);
                convertView.setTag(holder);
            } else {
                holder = (WaitingTicketHolder) convertView.getTag();
            }

            LMBVente vente = ventes.get(position);

            LMBVendeur actualVendor = VendeurHolder.getInstance().getCurrent();

            // The visibility and listener of the abandon button are reset first because rows are
            // recycled; without this, a row could keep the abandon handler of a waiting sale it
            // showed before.
            holder.btnAbandonner.setVisibility(View.VISIBLE);
            holder.btnAbandonner.setOnClickListener(null);

            // Sales in progress show an 'in progress since' date; while a seller is logged in,
            // their abandon button is hidden. With no seller it stays visible but has no listener,
            // because the listener was cleared above.
            if (vente.getStatut() != LMBVente.VenteStatus.enattente) {
                holder.date.setText(CommonsCore.getResourceString(activity, R.string.panier_en_cours_du,
                        LMBDateDisplay.getDisplayableDateFormatted(vente.getDataAsString("date_saisie"))));

                if (actualVendor != null) {
                    holder.btnAbandonner.setVisibility(View.GONE);
                }
            } else {
                //Ligne du panier
                String strDate = activity.getResources().getString(R.string.panier_du, LMBDateDisplay.getDisplayableDateFormatted((String) vente.getData("date_saisie")));
                // For a waiting sale with a client name, the label becomes the date text followed
                // by the name in parentheses; a blank or absent name leaves only the date text.
                String strNomClient = StringUtils.isNotBlank((CharSequence) vente.getData("nom_client")) ? strDate + " (" + vente.getData("nom_client") + ")" : strDate;
                holder.date.setText(strNomClient);

                // Only a waiting sale gets an abandon handler, and only while a seller is logged
                // in.
                if (actualVendor != null) {
                    holder.btnAbandonner.setOnClickListener(new OnClickAbandonVente(vente));
                }
            }

            holder.btnRappeler.setText(activity.getResources().getString(R.string.rappeler));
            // Recall is offered on every row, whatever the sale's status and whether or not a
            // seller is logged in.
            holder.btnRappeler.setOnClickListener(new OnClickRappelTicket(vente));

            String montant = LMBPriceDisplay.getDisplayablePriceWithDevise(vente.getDataAsBigDecimal("montant_ttc"));
            holder.montant.setText(montant);

            // Test ids use the row position, so they follow the position rather than the sale when
            // rows are recycled.
            setContentDescription(holder, position);

            return convertView;
        }

        private void setContentDescription(WaitingTicketHolder holder, int position) {
            Appium.setId(holder.btnAbandonner, Appium.AppiumId.PANIER_BTN_SUPPRIMER, position);
            Appium.setId(holder.btnRappeler, Appium.AppiumId.PANIER_BTN_RAPPELER, position);
        }

        /**
         * Reads the sale again by its UUID, so that an action works on the stored record and not
         * on the snapshot taken when the list was built; if no row matches, the snapshot object is
         * returned unchanged.
         */
        private LMBVente getVente(LMBVente vente) {
            SearchEngine searchEngine = new SearchEngine();
            MultiAbstractFilter filtresVentes = new MultiAbstractFilter();
            filtresVentes.addFilter(new ColumnFilter("ventes", vente.getUuidCol(), new UniqueValuable(vente.getLmUuid())));
            searchEngine.addFilter(filtresVentes);
            LMBSimpleSelect select = new LMBSimpleSelect(LMBVente.class, searchEngine.generateWhereClause());
            List<LMBVente> LMBVentes = UIFront.getListOf(select, true);
            if (LMBVentes.size() > 0) {
                return LMBVentes.get(0);
            }
            return vente;
        }

        private class WaitingTicketHolder {
            TextView date;
            TextView montant;
            Button btnAbandonner;
            Button btnRappeler;
        }

        private class OnClickRappelTicket extends PerformedClickListener {
            private final LMBVente vente;

            private OnClickRappelTicket(LMBVente vente) {
                // The click log records the sale's key and label along with the element.
                super(Log_User.Element.PANIER_EN_ATTENTE_CLICK_RAPPEL, vente.getKeyValue(), vente.getLib());
                this.vente = vente;
            }

            @Override
            public void performClick(View v) {

                final LMBSVProgressHUD loading = new LMBSVProgressHUD(activity).showInView();

                // The action is traced with the list snapshot. The current tariff id is saved
                // before the re-read sale becomes the open document, so the two can be compared
                // once loading ends.
                new HistoriqueAction.PANIER_ATTENTE_REPRISE(vente, HistoriqueAction.PANIER_ATTENTE_REPRISE.Type.rappel).trace();
                final Long idTarifCache = DocHolder.getInstance().getCurrentIdTarif();
                final LMBVente vente = getVente(this.vente);
                DocHolder.getInstance().setCurrentDocument(vente);

                // The background chain runs in this order: load the client from the sale and
                // attach it, load the full articles, fill the two marketing tables, then return to
                // the UI thread to close the progress overlay. If the open document's tariff id
                // now differs from the saved one (for example 3 before and 5 after), the host gets
                // 214; if both are the same, it gets 213.
                RCAsyncTask task = new RCAsyncTask("AccueilWaitingTicketFragment.loadClientFromDoc") {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        ClientUtils.loadClientFromDoc(vente, new ClientUtils.loadClientListener() {
                            @Override
                            public void onClientLoaded(Client client) {
                                vente.setClient(client);

                                vente.loadFullArticleWithExterne(new Runnable() {
                                    @Override
                                    public void run() {
                                        AMDocContenu.fillTable(vente);
                                        AMVenteEntete.fillTable(vente);

                                        activity.runOnUiThread(() -> {
                                            loading.dismiss();
                                            if (!idTarifCache.equals(DocHolder.getInstance().getCurrentIdTarif())) {
                                                onDataRefresh.onDataRefresh(new LMBRefreshData(214));
                                            } else {
                                                onDataRefresh.onDataRefresh(new LMBRefreshData(213));
                                            }
                                        });
                                    }
                                });
                            }
                        });
                        return null;
                    }
                };

                // Runs on the shared pool rather than the default serial executor.
                task.executeOnExecutor(ThreadPoolsManager.SAFE_THREAD_POOL_EXECUTOR);

            }
        }

        private class OnClickAbandonVente extends PerformedClickListener {
            private final LMBVente vente;

            private OnClickAbandonVente(LMBVente vente) {
                super(Log_User.Element.PANIER_EN_ATTENTE_CLICK_ABANDON);
                this.vente = vente;
            }

            @Override
            public void performClick(View v) {
                // Cancels the re-read sale. Nothing is done when the document has payments. Once
                // the cancellation ends, the customer display goes back to its default message and
                // the host gets code 214.
                Panier.abandonVente(activity, getVente(vente), null, new DocCancellationProcess.CancellationListener() {
                    @Override
                    public void onDocHasReglements() {}
                    @Override
                    public void onEnd(long idDocCanceled) {
                        LMBDisplayerManager.getInstance().postDefaultMessage();

                        // On rafraichi tout
                        onDataRefresh.onDataRefresh(new LMBRefreshData(214));
                    }
                });
            }
        }
    }
}
