/*
 * Shows one client's purchase history as one of two lists, either single purchased-article lines
 * or whole sale tickets, switched by two selector views. onCreateView reads the client from the
 * fragment arguments and binds the views. It then marks the article side as selected and calls
 * initAdapters, which loads the selected side from the local database, reverses it and attaches
 * the matching adapter. initListToShow then shows either that list or the shared no-result layout.
 * Tapping a row opens a ticket popup. Two paging adapters can also fetch sales page by page from a
 * web service through getHistoVentes, and ClientAchatGenerationTask expands those sales into
 * article rows in the background.
 */
package fr.zalritia.commons.activities.phone.ficheClient;

import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.phone.popup.PhonePopupTicket;
import fr.zalritia.commons.graphics.typeface.TextViewSelectable;
import fr.zalritia.commons.ui.adapter.UnlimitedAsyncBaseAdapter;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.connecteurs.esb2.factory.FactoryUtils;
import fr.zalritia.core.connecteurs.esb2.factory.vente.LMBVenteFactory;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.LMBHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.LMBClientAchat;
import fr.zalritia.core.model.document.LMBDocLine;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.query.ColumnFilter;
import fr.zalritia.core.query.SearchEngine;
import fr.zalritia.core.query.UniqueValuable;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PFragmentClientHisto extends Fragment {

    /**
     * Rows from the last initAdapters run for each side, already reversed; initListToShow reads
     * them to choose what is visible, and each stays null until its side is loaded for the first
     * time.
     */
    private List<LMBClientAchat> achats;
    private List<LMBVente> tickets;

    private ListView histoAchats;
    private ListView histoTickets;
    private TextViewSelectable selectoAchat;
    private TextViewSelectable selectorTicket;
    /**
     * Read from the "selected_client" argument; its key value filters both local queries, and its
     * key or internal reference identifies the client in web requests.
     */
    private Client client;
    /**
     * The no-result and loading views are shared by both lists and are also handed to each paging
     * adapter.
     */
    View layoutNoResult;
    View loadingView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The arguments are dereferenced without a check, so the fragment must be created with a
        // bundle that holds "selected_client".
        Bundle args = getArguments();

        this.client = args.getParcelable("selected_client");
        View v = inflater.inflate(R.layout.p_fiche_client_histo, null);

        histoAchats = v.findViewById(R.id.admin_histo_mouvs);
        histoTickets = v.findViewById(R.id.admin_histo_tickets);
        layoutNoResult = v.findViewById(R.id.layout_no_result);
        loadingView  = v.findViewById(R.id.layout_loading);
        selectoAchat = v.findViewById(R.id.histo_mouv);
        selectorTicket = v.findViewById(R.id.histo_ticket);
        // initSelectors must run first, because initAdapters picks which side to load from
        // selectoAchat.isSelected(); the article side is therefore the one shown on creation.
        initSelectors();
        loadLists();
        return v;
    }

    private void initSelectors() {
        selectoAchat.setBackgroundDrawableSelected(R.drawable.histo_left_selected);
        selectoAchat.setBackgroundDrawableUnselect(R.drawable.histo_left_unselect);

        selectorTicket.setBackgroundDrawableSelected(R.drawable.histo_right_selected);
        selectorTicket.setBackgroundDrawableUnselect(R.drawable.histo_right_unselected);

        // Exactly one selector starts selected; OnSelectorClick always switches both together,
        // which keeps that rule.
        selectoAchat.setSelected();
        selectorTicket.unselect();

        selectoAchat.setOnClickListener(OnSelectorClick);
        selectorTicket.setOnClickListener(OnSelectorClick);
    }

    private void loadLists() {
        initAdapters();
    }

    /**
     * Callback for one page of results; the raw List carries sales for tickets and article rows
     * for purchases.
     */
    public interface ListResult {
        void onResult(List ventes);
    }

    /**
     * Paged variant for article rows built from the web service; each page goes through
     * getHistoVentes with isVente false, so rows are produced by ClientAchatGenerationTask.
     */
    private class ClientAchatPagingAdapter extends UnlimitedAsyncBaseAdapter<LMBClientAchat>{

        public ClientAchatPagingAdapter(AbsListView absListView, int nbResult) {
            super(absListView, layoutNoResult, loadingView, nbResult);
            // The list starts hidden and the first page is requested immediately from the
            // constructor.
            absListView.setVisibility(View.GONE);
            getNextPage();
        }

        @Override
        public View generateLine(LMBClientAchat clientAchat, int nbResult, View v, ViewGroup group)  {
            return getViewAchat(v, group, clientAchat, clientAchat.getDataAsString("ref_ticket") );
        }

        @Override
        protected void getNextPage(int nb_page) {
            // The service receives the base class page index plus one, so nb_page 0 is sent as
            // no_page=1.
            getHistoVentes(nb_page + 1, new ListResult() {
                @Override
                public void onResult(List ventes) {
                    ClientAchatPagingAdapter.this.onResult(ventes);
                }
            }, false);
        }
    }

    /**
     * Paged variant for whole sales; pages are passed to onResult as mapped, without the
     * background expansion step.
     */
    private class TicketPagingAdapter extends UnlimitedAsyncBaseAdapter<LMBVente>{

        public TicketPagingAdapter(AbsListView absListView, int nbResult) {
            super(absListView, layoutNoResult, loadingView, nbResult);
            absListView.setVisibility(View.GONE);
            getNextPage();

        }

        @Override
        public View generateLine(LMBVente vente, int nbResult, View v, ViewGroup group)  {
            // Remote ticket rows show getRefLmb as their reference, while the local ticket list
            // shows getNiceId.
            return getViewTicket(v, group, vente, vente.getRefLmb() );
        }

        @Override
        protected void getNextPage(int nb_page) {
            getHistoVentes(nb_page + 1, new ListResult() {
                @Override
                public void onResult(List ventes) {
                    TicketPagingAdapter.this.onResult(ventes);
                }
            }, true);
        }
    }

    /**
     * Sends an asynchronous GET with the client key and page number. On success the "data" array
     * is mapped to sales and handed back either directly or after expansion into article rows. On
     * failure it only logs, and returnResult is never called.
     */
    private void getHistoVentes(int nbPage, ListResult returnResult, boolean isVente){
        String clientKeyName;
        String clientKeyValue;
        // In GL mode the client is identified by "contact_ref_interne" and its internal reference;
        // otherwise by the client's own key name and value.
        if (ApplicationTemplate.isGL()) {
            clientKeyName="contact_ref_interne";
            clientKeyValue=GetterUtil.getString(client.getRef_interne());
        } else {
            clientKeyName = client.getKeyName();
            clientKeyValue = GetterUtil.getString(client.getKeyValue());
        }
        new LMBHttpRequestNew(ApiUtil.PrefixApi.WS, ApiUtil.APIs.ROVERCASH_VENTES.toString(), new httpResponseListenerNew() {
            @Override
            public void onFailed(int returnCode, String returnMessage) {
                Log_Dev.general.w(PFragmentClientHisto.class, "getHistoVentes#onFailed", returnCode + " " + returnMessage );
            }

            @Override
            public void onSuccess(HttpResponseNew response) {
                JSONArray data = GetterUtil.getJsonArray(response.body, "data");
                List ventes = mapToVentes(data);
                if(isVente){
                    returnResult.onResult(ventes);
                } else {
                    // Expansion runs off the UI thread, and the listener is called from
                    // onPostExecute back on the UI thread.
                    new ClientAchatGenerationTask(ventes, returnResult).execute();
                }
            }
        }).addParams(clientKeyName, clientKeyValue)
                .addParams("no_page", GetterUtil.getString(nbPage))
                .executeGet();
    }

    /**
     * Each array entry becomes one sale with its document lines attached. An entry that throws
     * JSONException is printed and skipped, so the result can be shorter than the array, for
     * example 4 entries with 1 bad one give 3 sales.
     */
    private List<LMBVente> mapToVentes(JSONArray data) {
        List<LMBVente> list = new ArrayList<>();
        for(int i = 0 ; i < data.length() ; i++){
            try {
                JSONObject o = data.getJSONObject(i);
                LMBVente vente = LMBVenteFactory.createFromJson(o);
                vente.setDocLines(FactoryUtils.DocumentUtils.parseDocLines(vente, o));
                // Called only after setDocLines, so it runs with the parsed lines already attached
                // to the sale.
                vente.onLoadedFromDatabase();
                list.add(vente);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Adapter for locally stored article rows. For each displayed row, getView runs one query on
     * ventes by the row's "id_doc" to fetch the ticket reference, and the id is escaped with
     * sqlEscapeString.
     */
    public class PArticleHistoAdapter extends BaseAdapter {

        private List<LMBClientAchat> achats;

        PArticleHistoAdapter(List<LMBClientAchat> achats){
            this.achats = achats;
        }

        @Override
        public int getCount() {
            return achats.size();
        }

        @Override
        public Object getItem(int position) {
            return achats.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0; both click listeners locate the item by position through
            // getItemAtPosition instead.
            return 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            LMBClientAchat achat = achats.get(position);
            String rawSelectValue = QueryExecutor.rawSelectValue("SELECT ref_ticket FROM ventes WHERE id_vente = " + DatabaseUtils.sqlEscapeString(String.valueOf(achat.getDataAsString("id_doc"))));
            return getViewAchat(v, parent, achat, rawSelectValue);
        }
    }

        /**
         * Adapter for locally stored sales, labelled with getNiceId.
         */
        public class PTicketHistoAdapter extends BaseAdapter {

        private List<LMBVente> ventes;

        PTicketHistoAdapter(List<LMBVente> ventes) {
            this.ventes = ventes;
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
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LMBVente vente = ventes.get(position);
            return getViewTicket(convertView, parent, vente, vente.getNiceId() );
        }

    }

    /**
     * Clicking the selector that is already selected does nothing. Otherwise both selectors flip,
     * so exactly one stays selected, and the newly chosen side is reloaded from the database.
     */
    private final View.OnClickListener OnSelectorClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.histo_mouv) {
                if (!selectoAchat.isSelected()) {
                    selectoAchat.switchState();
                    selectorTicket.switchState();
                    initAdapters();
                }
            } else if (v.getId() == R.id.histo_ticket) {
                if (!selectorTicket.isSelected()) {
                    selectoAchat.switchState();
                    selectorTicket.switchState();
                    initAdapters();
                }
            }
        }
    };

    /**
     * Reloads only the selected side, synchronously on the calling thread, each time it runs. The
     * list is reversed after the query, so rows returned as A, B, C are shown as C, B, A.
     */
    private void initAdapters() {
        if (selectoAchat.isSelected()) {
            SearchEngine searchEngine = new SearchEngine();
            searchEngine.addFilter(new ColumnFilter("clients_achats", "id_client", new UniqueValuable(client.getKeyValue())));

            achats = UIFront.getListOf(new LMBSimpleSelect<>(LMBClientAchat.class, searchEngine.generateWhereClause()));
            Collections.reverse(achats);
            histoAchats.setAdapter(new PArticleHistoAdapter(achats));
            histoAchats.setOnItemClickListener(onArticleListListener);
        } else {
            SearchEngine searchEngine = new SearchEngine();
            searchEngine.addFilter(new ColumnFilter("ventes", "id_client", new UniqueValuable(client.getKeyValue())));

            String searchClause = searchEngine.generateWhereClause();
            // Cancelled sales are excluded; the status text is escaped and appended with AND after
            // the generated client filter.
            searchClause += " AND ventes.vente_statut != " + DatabaseUtils.sqlEscapeString(LMBVente.VenteStatus.annule.toString());
            tickets = UIFront.getListOf(new LMBSimpleSelect<>(LMBVente.class, searchClause));
            Collections.reverse(tickets);
            histoTickets.setAdapter(new PTicketHistoAdapter(tickets));
            histoTickets.setOnItemClickListener(onTicketListListener);
        }

        // Visibility is decided only after the list field for the selected side has been
        // refreshed.
        initListToShow();
    }

    private void displayPopupTicket(LMBVente ticket){
        PhonePopupTicket phonePopupTicket = new PhonePopupTicket(getActivity(), ticket);
        phonePopupTicket.show();
    }

    /**
     * An article row holds only the sale id in "id_doc", so the full sale is loaded from the local
     * database before the popup opens.
     */
    private AdapterView.OnItemClickListener onArticleListListener = (parent, view, position, id) -> {
        LMBClientAchat achat = (LMBClientAchat) parent.getItemAtPosition(position);
        LMBVente vente = UIFront.getById(new LMBSimpleSelectById<>(LMBVente.class, achat.getDataAsLong("id_doc")));
        displayPopupTicket(vente);
    };

    private AdapterView.OnItemClickListener onTicketListListener = (parent, view, position, id) -> {
        LMBVente ticket = (LMBVente) parent.getItemAtPosition(position);
        displayPopupTicket(ticket);
    };

    /**
     * The unselected list is always hidden. The selected one is visible only when its list is
     * non-null and non-empty; otherwise the no-result layout replaces it.
     */
    private void initListToShow() {
        if (selectoAchat.isSelected()) {
            histoTickets.setVisibility(View.GONE);
            if (achats != null && !achats.isEmpty()) {
                layoutNoResult.setVisibility(View.GONE);
                histoAchats.setVisibility(View.VISIBLE);
            } else {
                histoAchats.setVisibility(View.GONE);
                layoutNoResult.setVisibility(View.VISIBLE);
            }
        } else {
            histoAchats.setVisibility(View.GONE);
            if (tickets != null && !tickets.isEmpty()) {
                layoutNoResult.setVisibility(View.GONE);
                histoTickets.setVisibility(View.VISIBLE);
            } else {
                histoTickets.setVisibility(View.GONE);
                layoutNoResult.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shared by the local and paged article adapters. The ticket reference comes from the caller
     * because each adapter obtains it differently: a database lookup in one, the "ref_ticket"
     * value in the other.
     */
    private View getViewAchat(View v, ViewGroup parent, LMBClientAchat achat, String refTicket){
        AchatsHolder holder;
        // A recycled view without a holder tag is treated like a missing one and inflated again,
        // so the cast below only sees views built here.
        if (v == null || v.getTag() == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.p_line_article_client, parent, false);
            holder = new AchatsHolder();
            holder.date = v.findViewById(R.id.doc_date);
            holder.qty = v.findViewById(R.id.doc_qte);
            holder.lib = v.findViewById(R.id.doc_lib);
            holder.amt = v.findViewById(R.id.doc_amt);
            holder.refTicket = v.findViewById(R.id.doc_ref);
            v.setTag(holder);
        } else {
            holder = (AchatsHolder) v.getTag();
        }

        // The keys read here ("date", "qte", "lib_article", "montant_ttc") are the same ones
        // ClientAchatGenerationTask fills, which lets remote rows share this layout.
        String date = LMBDateDisplay.getDisplayableDate(LMBDateFormatters.getDateAndTimeFormatter(), achat.getDataAsString("date"));
        holder.date.setText(date);
        holder.qty.setText(achat.getDataAsString("qte"));
        holder.lib.setText(achat.getDataAsString("lib_article"));
        holder.amt.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(achat.getDataAsBigDecimal("montant_ttc")));
        holder.refTicket.setText(refTicket);
        return v;
    }

    /**
     * Same holder-based reuse as getViewAchat, but with the ticket line layout and its own holder
     * type.
     */
    private View getViewTicket(View v, ViewGroup parent, LMBVente vente, String refTicket){
        TicketHolder ticketHolder;
        if (v == null || v.getTag() == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.p_line_ticket_client, parent, false);
            ticketHolder = new TicketHolder();
            ticketHolder.date = v.findViewById(R.id.doc_date);
            ticketHolder.ref = v.findViewById(R.id.doc_ref);
            ticketHolder.nbArt = v.findViewById(R.id.doc_nbArt);
            ticketHolder.state = v.findViewById(R.id.doc_etat);
            ticketHolder.amt = v.findViewById(R.id.doc_amt);
            v.setTag(ticketHolder);
        } else {
            ticketHolder = (TicketHolder) v.getTag();
        }

        String date = LMBDateDisplay.getDisplayableDate(LMBDateFormatters.getDateAndTimeFormatter(), vente.getDataAsString("date_saisie"));
        ticketHolder.date.setText(date);

        ticketHolder.nbArt.setText(String.valueOf(vente.getNbArticles()));
        ticketHolder.state.setText(vente.getDisplayableStatut(getContext()));

        // The amount shown is the total of the sale's payments as returned by
        // getMontantReglementsFromPayments, not a sum of line totals.
        ticketHolder.amt.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(vente.getMontantReglementsFromPayments()));

        ticketHolder.ref.setText(refTicket);
        return v;
    }

    /**
     * Turns each sale into one article row per content line, so a sale with 3 lines yields 3 rows
     * in sale order. Each line is cast to LMBDocLineStandard, so every content line must be of
     * that type.
     */
    private class ClientAchatGenerationTask extends AsyncTask<Void, Void, List<LMBClientAchat>> {

        private List<LMBVente> ventes;
        private ListResult listener;

        private ClientAchatGenerationTask(List<LMBVente> ventes, ListResult listener){
            this.ventes = ventes;
            this.listener = listener;
        }
        @Override
        protected List<LMBClientAchat> doInBackground(Void... voids) {
            List<LMBClientAchat> returnList = new ArrayList<>();
            for(LMBVente vente : ventes){
                List contentList = vente.getContentList();
                int size = contentList.size();
                for (int i = 0; i < size; ++i) {
                    LMBDocLine contentItem = (LMBDocLine) contentList.get(i);
                    LMBDocLineStandard lineStandard = (LMBDocLineStandard) contentItem;
                    BigDecimal b = lineStandard.getMontantTtc();
                    ClientAchatBis clientAchatBis = new ClientAchatBis();
                    // The row date is the sale's validation date, and the reference is its
                    // getRefLmb, which the paged adapter reads back through the "ref_ticket" key.
                    clientAchatBis.setData("date", vente.getDataAsString("date_validation"));
                    clientAchatBis.setData("lib_article", lineStandard.getArticle().getDataAsString("lib"));
                    clientAchatBis.setData("qte", lineStandard.getQuantity().toPlainString());
                    clientAchatBis.setData("montant_ttc", b.toPlainString());
                    clientAchatBis.setData("ref_ticket", vente.getRefLmb());
                    clientAchatBis.setVente(vente);
                    returnList.add(clientAchatBis);
                }
            }
            return returnList;
        }

        @Override
        protected void onPostExecute(List<LMBClientAchat> lmbClientAchats) {
            listener.onResult(lmbClientAchats);
        }
    }

    /**
     * Article row that also keeps the sale it was built from, alongside the key-value data set by
     * ClientAchatGenerationTask.
     */
    private static class ClientAchatBis extends LMBClientAchat {
        public void setVente(LMBVente vente) {
            this.vente = vente;
        }
        private LMBVente vente;

        public LMBVente getVente() {
            return vente;
        }
    }

    /**
     * View holder stored as the tag of each article row so that recycled views skip the
     * findViewById lookups.
     */
    private static class AchatsHolder {
        TextView date;
        TextView qty;
        TextView lib;
        TextView amt;
        TextView refTicket;
    }

    /**
     * View holder for ticket rows, stored as the row tag in the same way for getViewTicket.
     */
    private static class TicketHolder {
        TextView date;
        TextView ref;
        TextView nbArt;
        TextView state;
        TextView amt;

    }

}
