/*
 * Builds paged tiles for documents. The constructor passes the list view, document type, "with"
 * string and empty layout to the paging base class and asks for the first page at once. The
 * generateLine override then renders one document per tile: it reuses or inflates the view, fills
 * in reference, date, status, client, total and item count, and shows a remaining balance only for
 * partially payable documents. Each tile's buttons log the click first. They then open document
 * management, the print popup or a resend, all through the stored activity.
 */
package fr.zalritia.rovercash.tablet.ui.activity.clickAndCollect.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import fr.zalritia.commons.popup.print.PrintTicketPopupActivity;
import fr.zalritia.commons.ui.LMBPagingListAdapter;
import fr.zalritia.commons.utils.DocActionUtils;
import fr.zalritia.commons.utils.ListenerUtils;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.clickAndCollect.GestionDocumentAbstractActivity;

import java.math.BigDecimal;

public class DocVignetteAdapter extends LMBPagingListAdapter<LMDocument> {

    /**
     * Used to inflate tiles, read string resources and as the context for every action started
     * from a tile.
     */
    private Activity activity;

    public DocVignetteAdapter(Activity activity, AbsListView listView, Class<? extends LMDocument> classType, String with, View emptyLayout){
        super(listView, classType, with, emptyLayout);
        this.activity = activity;
        // The first page is requested as soon as the adapter exists, so the activity field must
        // already be set by this point.
        getNextPage();
    }

    @Override
    public View generateLine(final LMDocument doc, int position, View convertView, ViewGroup parent) {
        WaitingTicketsHolder holder ;
        // A recycled view with no holder tag is inflated again rather than cast, so only views
        // built here are reused.
        if(convertView != null && convertView.getTag() != null){
            holder = (WaitingTicketsHolder) convertView.getTag();
        }else{
            // Inflating with a null parent means the layout's root parameters are not resolved
            // against the list view.
            convertView = activity.getLayoutInflater().inflate(R.layout.doc_ticket_vignette, null, false);
            holder = new WaitingTicketsHolder();
            holder.tic = (TextView) convertView.findViewById(R.id.doc_ref);
            holder.date = (TextView) convertView.findViewById(R.id.doc_date);
            holder.client = (TextView) convertView.findViewById(R.id.doc_client);
            holder.state = (TextView) convertView.findViewById(R.id.doc_state);
            holder.nbArticles = (TextView) convertView.findViewById(R.id.doc_nb_articles);
            holder.payedContainer = convertView.findViewById(R.id.doc_payed_container);
            holder.total = (TextView) convertView.findViewById(R.id.doc_total);
            holder.payed = (TextView) convertView.findViewById(R.id.doc_payed);
            holder.button = (Button) convertView.findViewById(R.id.doc_button);
            convertView.setTag(holder);
        }

        holder.tic.setText(doc.getNiceId());
        holder.date.setText(LMBDateDisplay.getDisplayableDate(doc.getCreationDate()));
        holder.state.setText(doc.getDisplayableStatut(activity));
        holder.client.setText(LMBClient.getDisplayableName(doc.getClient()));
        holder.total.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(doc.getMontantTTC()));
        holder.nbArticles.setText(doc.selectNbArticles()+"");

        // The balance shows only when the document both accepts payments and can be partially
        // paid. INVISIBLE keeps the space reserved, so tiles keep the same layout either way.
        if(!doc.acceptPayments() || !doc.canBePartiallyPaid()) {
            holder.payedContainer.setVisibility(View.INVISIBLE);
        }else{
            holder.payedContainer.setVisibility(View.VISIBLE);
            // Remaining amount is the amount to pay minus linked payments, e.g. 50.00 to pay with
            // 20.00 already linked displays 30.00.
            BigDecimal montant = doc.getToPayValue();
            BigDecimal payed = doc.getReglements().getLinkedPaymentsAmt();
            holder.payed.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(montant.subtract(payed)));
        }

        // Only the label differs between validated and unvalidated documents; the click below
        // opens the same management screen in both cases.
        if (doc.isValidated()) {
            holder.button.setText(activity.getResources().getString(R.string.client_consult));
        } else {
            holder.button.setText(activity.getResources().getString(R.string.doc_vignette_manage));
        }

        // Listeners are set again on every bind so that a recycled tile never keeps the previous
        // document's action.
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The logged text is the button's current label, so the log tells consult from
                // manage.
                Log_User.logClick(Log_User.Element.DOCS_AVANT_VENTE_GERER, ((TextView)view).getText(), doc.getReference());
                ListenerUtils.initListener(activity, new Runnable() {
                    @Override
                    public void run() {
                        GestionDocumentAbstractActivity.startDocManagementFor(activity, doc);
                    }
                });
            }
        });

        // These two buttons are not cached in the holder, so they are looked up and given a fresh
        // listener on each bind.
        convertView.findViewById(R.id.print_tickets).setOnClickListener(new ActionClick(doc, Action.PRINT));
        convertView.findViewById(R.id.resend_tickets).setOnClickListener(new ActionClick(doc, Action.SEND));

        return convertView;
    }

    /**
     * One listener class serves both the print and the resend buttons, with the Action value
     * choosing which branch runs.
     */
    private class ActionClick implements View.OnClickListener{
        private LMDocument doc;
        private Action action;

        private ActionClick(LMDocument doc, Action action){
            this.doc = doc;
            this.action = action;
        }

        @Override
        public void onClick(View v) {
            if(action == Action.PRINT){
                Log_User.logClick(Log_User.Element.DOCS_AVANT_VENTE_IMPRIMER, doc.getReference());
                PrintTicketPopupActivity.open(activity, doc);
            }else if(action == Action.SEND){
                Log_User.logClick(Log_User.Element.DOCS_AVANT_VENTE_ENVOYER, doc.getReference());
                DocActionUtils.resendTicket(activity, doc);

            }
        }
    }

    private enum Action{
        PRINT, SEND
    }


    /**
     * Caches the tile's child views in the view tag so rebinding avoids repeated findViewById
     * calls.
     */
    private static class WaitingTicketsHolder {
        TextView tic;
        TextView date;
        TextView state;
        TextView client;
        TextView nbArticles;
        View payedContainer;
        TextView total;
        TextView payed;
        Button button;
    }
}
