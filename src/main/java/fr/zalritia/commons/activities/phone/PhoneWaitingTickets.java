/*
 * Shows, in a grid, the sales whose status is enattente or encours, leaving out the document
 * currently held by DocHolder, and lets the user abandon or recall each one. onCreate binds the
 * views and calls refreshWaitingTickets, which queries through getListDocuments and builds a
 * WaitingTicketAdapter. Each card's delete and recall icons share an onOptionSelected listener
 * that swaps the options container for a confirmation view. Confirming delete cancels the sale
 * through Panier.abandonVente, deletes the row and reloads the grid. Confirming recall reloads the
 * full sale, makes it the current document, fills the AM tables and leaves through onBackPressed.
 */
package fr.zalritia.commons.activities.phone;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.RCActivity;
import fr.zalritia.commons.activities.panier.Panier;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.HistoriqueAction;
import fr.zalritia.core.model.animationMarketing.AMDocContenu;
import fr.zalritia.core.model.animationMarketing.AMVenteEntete;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.process.document.DocCancellationProcess;
import fr.zalritia.core.query.ColumnFilter;
import fr.zalritia.core.query.MultiAbstractFilter;
import fr.zalritia.core.query.SearchEngine;
import fr.zalritia.core.query.UniqueValuable;
import fr.zalritia.core.query.UnlikeValuable;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Collections;
import java.util.List;

public abstract class PhoneWaitingTickets extends RCActivity {
    private GridView grid;
    private View noResult;

    /**
     * Wraps the context with ViewPump so views inflated by this activity go through its
     * interceptors.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_wainting_tickets_activity);
        // The close cross finishes without setting a result, whereas executeOnBackPressed reports
        // RESULT_OK.
        findViewById(R.id.cross).setOnClickListener(v -> finish());
        grid = findViewById(R.id.p_wainting_grid);
        noResult = findViewById(R.id.no_result);
        refreshWaitingTickets();
    }

    /**
     * Rebuilds the grid from a fresh query and is called again after each abandon. An empty result
     * shows the no-result view and hides the grid.
     */
    private void refreshWaitingTickets() {
        List<LMBVente> list = getListDocuments();
        if(list.size() == 0){
            noResult.setVisibility(View.VISIBLE);
            grid.setVisibility(View.GONE);
        } else {
            // Together with the reversal inside getListDocuments, the two reversals cancel out, so
            // the grid shows rows in the order the query returned them.
            Collections.reverse(list);
            grid.setAdapter(new WaitingTicketAdapter(list));
        }
    }

    private List<LMBVente> getListDocuments() {
        // The id of the document currently held, used below to keep it out of the list.
        long id_vente = DocHolder.getInstance().getCurrentId();

        SearchEngine engine = new SearchEngine();
        // Both status values go into one MultiAbstractFilter, which is added to the engine as a
        // single filter.
        MultiAbstractFilter multiFil = new MultiAbstractFilter();
        multiFil.addFilter(new ColumnFilter("ventes", "vente_statut", new UniqueValuable(LMBVente.VenteStatus.enattente.toString())));
        multiFil.addFilter(new ColumnFilter("ventes", "vente_statut", new UniqueValuable(LMBVente.VenteStatus.encours.toString())));

        engine.addFilter(multiFil);
        // Matches id_vente against the current document's id through UnlikeValuable, so the sale
        // now being worked on is not listed.
        engine.addFilter(new ColumnFilter("ventes", "id_vente", new UnlikeValuable(id_vente)));

        List<LMBVente> listDocuments = UIFront.getListOf(new LMBSimpleSelect(LMBVente.class, engine.generateWhereClause()));
        Collections.reverse(listDocuments);
        return listDocuments;
    }

    @Override
    protected boolean executeOnBackPressed() {
        // Sets RESULT_OK before finishing so the caller gets a result. A recall confirmation also
        // leaves through this path via onBackPressed.
        setResult(RESULT_OK);
        finish();
        return true;
    }

    /**
     * Adapter over the fixed list it is given. It reuses a recycled card when the card carries a
     * WaitingTicketsHolder tag.
     */
    private class WaitingTicketAdapter extends BaseAdapter {
        final List<LMBVente> tickets;

        WaitingTicketAdapter(List<LMBVente> tickets){
            this.tickets = tickets;
        }

        @Override
        public int getCount() {
            return tickets.size();
        }

        @Override
        public Object getItem(int position) {
            return tickets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView;
            WaitingTicketsHolder holder;
            final LMBVente vente = tickets.get(position);

            if(item != null && item.getTag() != null){
                holder = (WaitingTicketsHolder) item.getTag();
            } else {
                item = (getLayoutInflater().inflate(R.layout.p_waiting_ticket_vignette, parent, false));
                holder = new WaitingTicketsHolder();

                holder.tic = item.findViewById(R.id.p_waiting_tic);
                holder.date = item.findViewById(R.id.p_waiting_date);
                holder.hour = item.findViewById(R.id.p_waiting_hour);
                holder.client = item.findViewById(R.id.p_waiting_client);
                holder.vendeur = item.findViewById(R.id.p_waiting_vendeur);
                holder.amt = item.findViewById(R.id.p_waiting_price);
                holder.delete = item.findViewById(R.id.to_delete);
                holder.back = item.findViewById(R.id.to_recall);

                item.setTag(holder);
            }

            // Resets every card to its options container with both confirmation views hidden,
            // because a recycled card may still show the confirmation of another ticket.
            item.findViewById(R.id.q_delete).setVisibility(View.GONE);
            item.findViewById(R.id.q_recall).setVisibility(View.GONE);
            item.findViewById(R.id.p_waiting_options_contenair).setVisibility(View.VISIBLE);

            // An encours sale never gets a delete icon. Any other status shows it only when the
            // current vendeur has canAdminDeleteTicket.
            switch (vente.getStatut()) {
                case encours:
                    holder.delete.setVisibility(View.GONE);
                    break;
                default:
                    if (VendeurHolder.getInstance().getCurrent().canAdminDeleteTicket()) {
                        holder.delete.setVisibility(View.VISIBLE);
                        // A new listener is created on each bind so that it captures this row's
                        // sale and this card's views.
                        holder.delete.setOnClickListener(new onOptionSelected(vente, item));
                    } else {
                        holder.delete.setVisibility(View.GONE);
                    }
                    break;
            }
            // Recall is offered for every status.
            holder.back.setOnClickListener(new onOptionSelected(vente, item));

            // The same date_saisie string feeds both the date and the hour fields.
            String formatedDate = vente.getDataAsString("date_saisie");
            holder.tic.setText(vente.getNiceId());
            holder.date.setText(LMBDateDisplay.getDisplayableDate(formatedDate));
            holder.hour.setText(LMBDateDisplay.getDisplayableTime(formatedDate));
            holder.client.setText(LMBClient.getDisplayableName(vente.getClient()));
            // The vendeur login is fetched with one database query per bind, keyed by the sale's
            // id_vendeur.
            holder.vendeur.setText(QueryExecutor.rawSelectValue("SELECT login FROM vendeurs WHERE id_vendeur = "+vente.getDataAsLong("id_vendeur")));
            holder.amt.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(vente.getMontantTTC()));
            return item;
        }

        /**
         * Click handler for one card. It looks up the card's confirmation views, options container
         * and icons once, when it is created.
         */
        private class onOptionSelected implements View.OnClickListener{
            private final LMBVente vente;
            final View delete, recall, contenair;
            final ImageView box, back;

            onOptionSelected(LMBVente vente, View item) {
                this.vente = vente;
                delete = item.findViewById(R.id.q_delete);
                recall = item.findViewById(R.id.q_recall);
                contenair = item.findViewById(R.id.p_waiting_options_contenair);
                box = item.findViewById(R.id.to_delete);
                back = item.findViewById(R.id.to_recall);
            }

            @Override
            public void onClick(View v) {
                // Chooses by the clicked view's id. The delete icon opens the delete confirmation,
                // the recall icon opens the recall confirmation, and any other view restores the
                // options container.
                if(v.getId() == box.getId()){
                    contenair.setVisibility(View.GONE);
                    delete.setVisibility(View.VISIBLE);
                    // The confirm listener is attached on each icon click and is tagged with
                    // PANIER_EN_ATTENTE_CLICK_ABANDON.
                    delete.setOnClickListener(new PerformedClickListener(Log_User.Element.PANIER_EN_ATTENTE_CLICK_ABANDON) {
                        @Override
                        public void performClick(View v) {
                            Panier.abandonVente(PhoneWaitingTickets.this.getActivity(), vente, null, new DocCancellationProcess.CancellationListener() {
                                @Override
                                public void onEnd(long id_vente_avoir) {
                                    QueryExecutor.delete(vente);
                                    refreshWaitingTickets();
                                }

                                @Override
                                public void onDocHasReglements() {
                                }
                            });
                        }
                    });
                } else if(v.getId() == back.getId()){
                    contenair.setVisibility(View.GONE);
                    recall.setVisibility(View.VISIBLE);
                    recall.setOnClickListener(onRecall);
                } else {
                    recall.setVisibility(View.GONE);
                    delete.setVisibility(View.GONE);
                    contenair.setVisibility(View.VISIBLE);
                }
            }

            /**
             * Confirm action for recall, tagged with PANIER_EN_ATTENTE_CLICK_RAPPEL.
             */
            private final View.OnClickListener onRecall = new PerformedClickListener(Log_User.Element.PANIER_EN_ATTENTE_CLICK_RAPPEL) {
                @Override
                public void performClick(View v) {
                    // The history trace uses the field sale, the row shown in the list, because
                    // the local variable declared on the next line does not exist yet.
                    new HistoriqueAction.PANIER_ATTENTE_REPRISE(vente, HistoriqueAction.PANIER_ATTENTE_REPRISE.Type.rappel).trace();
                    // The reloaded sale becomes the current document, the AM tables are filled
                    // from it, and then the screen closes.
                    LMBVente vente = reloadFullVente(onOptionSelected.this.vente);
                    DocHolder.getInstance().setCurrentDocument(vente);
                    AMDocContenu.fillTable(vente);
                    AMVenteEntete.fillTable(vente);
                    onBackPressed();
                }
            };

            /**
             * Queries sales by the row's uuid column and value, passing true to getListOf. If
             * nothing matches, the row passed in is returned unchanged.
             */
            private LMBVente reloadFullVente(LMBVente vente) {
                SearchEngine engine = new SearchEngine();
                MultiAbstractFilter multiFil = new MultiAbstractFilter();
                multiFil.addFilter(new ColumnFilter("ventes",vente.getUuidCol(),new UniqueValuable(vente.getLmUuid())));
                engine.addFilter(multiFil);
                List<LMBVente> list = UIFront.getListOf(new LMBSimpleSelect(LMBVente.class, engine.generateWhereClause()), true);
                return list.size() > 0 ? list.get(0) : vente;
            }

        }
    }

    /**
     * View references for one card, stored in the card's tag so rebinding skips the lookups.
     */
    private static class WaitingTicketsHolder {
        TextView tic, date, hour, client, vendeur, amt;
        View delete, back;
    }
}
