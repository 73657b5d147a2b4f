/*
 * Client directory fragment for the phone app. getAnnuaireTemplate picks GLPhoneAnnuaireTemplate
 * in GL mode and RCAnnuaireTemplate otherwise. RCAnnuaireTemplate runs a paged local search when
 * allowed, and falls back to a delayed external or tierce search when the local page is empty or
 * local search is not permitted. A shared currentSearchID counter stamps every search, so delayed
 * tasks and late callbacks from an older search are dropped. Picking an external result makes it
 * the client of the current sale and switches RCPhoneAccueilActivity to page 2.
 */
package fr.zalritia.rovercash.smartphone.ui.activity.accueil;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import fr.zalritia.commons.activities.clients.AnnuaireTemplateNew;
import fr.zalritia.commons.activities.clients.GLPhoneAnnuaireTemplate;
import fr.zalritia.commons.activities.phone.adapter.PAnnuairePagingAdapter;
import fr.zalritia.commons.activities.phone.fragment.PFragmentAnnuaire;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.ui.adapter.UnlimitedBaseAdapter;
import fr.zalritia.commons.utils.ListenerUtils;
import fr.zalritia.core.ActionAccess;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.internet.utils.SearchEngineParam;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.ClientSearchUtils;
import fr.zalritia.core.model.clients.ClientTierce;
import fr.zalritia.core.model.clients.ClientTierceUtils;
import fr.zalritia.core.model.clients.ClientUtils;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.query.SearchEngine;
import fr.zalritia.rovercash.smartphone.ui.adapter.RCPAnnuairePagingAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RCPFragmentAnnuaire extends PFragmentAnnuaire {

    @Override
    protected AnnuaireTemplateNew getAnnuaireTemplate(
        ListView listViewClient, View llNoClientResult, AnnuaireTemplateNew.AnnuaireListener listener) {
        if(ApplicationTemplate.isGL()){
            // The GL variant ignores the caller's listener; only goToPanier is forwarded, and
            // onResults, onNothingFound and onError do nothing.
            return new GLPhoneAnnuaireTemplate(getActivity(), listViewClient, llNoClientResult, new AnnuaireTemplateNew.AnnuaireListener() {
                @Override
                public void onResults() {

                }

                @Override
                public void goToPanier() {
                    RCPFragmentAnnuaire.this.goToPanier();
                }

                @Override
                public void onNothingFound() {

                }

                @Override
                public void onError() {

                }
            });
        }else{
            return new RCAnnuaireTemplate(getActivity(), listViewClient, llNoClientResult, listener);
        }
    }

    @Override
    public void goToPanier() {
        // Page 2 of the accueil activity, the same target used after selecting an external client.
        RCPhoneAccueilActivity.goToPage(getActivity(), 2);
    }

    /**
     * Static nested class, so it holds no reference to the fragment; its inner manager and adapter
     * share this template's fields.
     */
    private static class RCAnnuaireTemplate extends AnnuaireTemplateNew {
        /**
         * Incremented by executeSearch and by the external branches of search(String); delayed
         * tasks and callbacks compare the id they captured against it and stop if it moved.
         */
        private long currentSearchID = 0l;
        /**
         * Keeps the pending term or term map, so an empty local page can still fall back to an
         * external search.
         */
        private RechercheExternerManager rechercheExternerManager = new RechercheExternerManager();

        public RCAnnuaireTemplate(Activity activity, ListView listViewClient, View llNoClientResult, AnnuaireListener listener) {
            super(activity, listViewClient, llNoClientResult, listener);
        }

        @Override
        public void search(String term) {
            // Stored before searching so that an empty local page later searches externally with
            // the same term; setTerm also clears any stored map.
            rechercheExternerManager.setTerm(term);
            SearchEngine searchEngine = ClientSearchUtils.getClientSearchFilter(term, ClientSearchUtils.DisponibilityParam.ALL);

            // Permissions are tried in the order local, externe, tierce, and only the first one
            // granted runs; with none granted nothing is searched. The external branches bump the
            // id here, while the local branch bumps it inside executeSearch.
            if (ActionAccess.getInstance().canSearchClientLocal()) {
                executeSearch(searchEngine.generateWhereClause(), null);
            } else if (ActionAccess.getInstance().canSearchClientExterne()) {

                currentSearchID++;
                rechercheExternerManager.search(currentSearchID, false);
            } else if (ActionAccess.getInstance().canSearchClientTierce()) {

                currentSearchID++;
                rechercheExternerManager.search(currentSearchID, true);
            }
        }

        @Override
        public void search(HashMap<String, String> terms) {
            // A null or empty map runs an unfiltered query. If that page is empty, the fallback
            // stores an empty map and RechercheExternerManager.search returns at once.
            if (terms == null || terms.isEmpty()) {
                executeSearch("", terms == null ? new HashMap<>() : terms);
            } else {
                StringBuilder stringBuilder = new StringBuilder();

                int index = 0;
                for (Map.Entry<String, String> ee : terms.entrySet()) {
                    if (index++ > 0) stringBuilder.append(" AND ");

                    stringBuilder.append(ee.getKey()).append(" LIKE ").append(DatabaseUtils.sqlEscapeString("%" + ee.getValue() + "%"));
                }
                executeSearch(stringBuilder.toString(), terms);
            }
        }

        /**
         * The increment invalidates any pending external search before a fresh paging adapter is
         * installed for the clause.
         */
        private void executeSearch(String clause, HashMap<String, String> terms) {
            currentSearchID++;
            final long runningSearchID = currentSearchID;

            RCPAnnuairePagingAdapter adapter = new RCPAnnuairePagingAdapter(activity, listView, noResult, clause);
            adapter.setOnListLoadedListener(new UnlimitedBaseAdapter.onListLoadedListener() {
                @Override
                public <T> void onListLoaded(int total, List<T> pageResults) {
                    // On an empty page the external fallback reuses the captured id, so it is
                    // dropped if another search has started since. A null terms map (from
                    // search(String)) keeps the term stored there.
                    if (pageResults.isEmpty()) {
                        annuaireListener.onNothingFound();
                        if (terms != null) rechercheExternerManager.setTerms(terms);
                        if (ActionAccess.getInstance().canSearchClientExterne()) {
                            rechercheExternerManager.search(runningSearchID, false);
                        } else if (ActionAccess.getInstance().canSearchClientTierce()) {
                            rechercheExternerManager.search(runningSearchID, true);
                        }
                    } else {
                        annuaireListener.onResults();
                    }
                }
            });
            listView.setAdapter(adapter);
            listView.setVisibility(View.VISIBLE);
        }

        /**
         * Inner class reading the enclosing template's currentSearchID, listView, noResult and
         * annuaireListener. It holds either a single term or a map, and each setter clears the
         * other.
         */
        private class RechercheExternerManager {
            private Handler RE_handler;
            /**
             * Delay in milliseconds before an external search runs; the post uses this plus 1,
             * that is 1001 ms.
             */
            private long waitingAndTypingInterval = 1000;
            private String term = "";
            private HashMap<String, String> terms;

            public void setTerms(HashMap<String, String> terms) {
                this.terms = terms;
                term = "";
            }

            private void setTerm(String term) {
                this.term = term;
                this.terms = null;
            }

            private void search(final long runningSearchID, final boolean tierce) {

                // With a blank term and no terms, it returns without notifying the listener or
                // touching the views.
                if (StringUtils.isBlank(term) && (terms == null || terms.isEmpty())) {
                    return;
                }

                if (RE_handler == null) {
                    // Created lazily on the main looper so the delayed task and its view updates
                    // run on the UI thread.
                    RE_handler = new Handler(Looper.getMainLooper());
                }

                // The listener is told a search is under way, and the no-result view is hidden
                // before the wait.
                annuaireListener.onRechercheExterneEnCours();
                noResult.setVisibility(View.GONE);
                RE_handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped if another search bumped the counter during the delay, so of
                        // several calls within 1001 ms only the last one runs.
                        if (currentSearchID != runningSearchID) {
                            return;
                        }

                        SearchEngineParam searchEngine = null;
                        // Fields are read when the task runs, not when it was posted; a non-empty
                        // term takes priority over the map.
                        if (!term.isEmpty()) {
                            searchEngine = ClientSearchUtils.getClientSearchEngineParam(term.trim(), ClientSearchUtils.DisponibilityParam.ALL, tierce);
                        } else {
                            searchEngine = ClientSearchUtils.getClientSearchEngineParam(terms, ClientSearchUtils.DisponibilityParam.ALL);
                        }

                        if (tierce) {
                            // Results and failures are forwarded only if this search is still the
                            // current one.
                            ClientTierceUtils.rechercheTierce(activity, searchEngine, false, new ClientTierceUtils.SearchClientTierceListener() {
                                @Override
                                public void onSucces(List<? extends Client> clients) {
                                    if (currentSearchID == runningSearchID) searchClientTierceListener.onSucces(clients);
                                }

                                @Override
                                public void onFailed(int errorCode, String message) {
                                    if (currentSearchID == runningSearchID) searchClientTierceListener.onFailed(errorCode, message);
                                }
                            });
                        } else {
                            ClientUtils.rechercheExterne(searchEngine, false, data -> {
                                if (currentSearchID != runningSearchID) {
                                    return;
                                }
                                // An empty external result falls through to a tierce search with
                                // the same id, which adds another 1001 ms delay; otherwise the
                                // list is shown.
                                if (data.size() == 0 && ActionAccess.getInstance().canSearchClientTierce()) {
                                    rechercheExternerManager.search(runningSearchID, true);
                                } else {
                                    RechercheExternerManager.this.onResult(data);
                                }
                            });
                        }
                    }
                }, waitingAndTypingInterval + 1);
            }

            /**
             * Replaces the list adapter with an ExterneAdapter; an empty list shows the no-result
             * view, hides the list and reports nothing found.
             */
            private void onResult(List<? extends Client> list) {
                listView.setAdapter(new ExterneAdapter(list));
                if (list.isEmpty()) {
                    noResult.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    annuaireListener.onNothingFound();
                } else {
                    noResult.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    annuaireListener.onResults();
                }
            }

            private final ClientTierceUtils.SearchClientTierceListener searchClientTierceListener = new ClientTierceUtils.SearchClientTierceListener() {
                @Override
                public void onFailed(int errorCode, String message) {
                    // A failure shows its message, then is displayed as an empty result.
                    RCToast.makeText(activity, message);
                    RechercheExternerManager.this.onResult(new ArrayList<>());
                }

                @Override
                public void onSucces(List<? extends Client> clients) {
                    RechercheExternerManager.this.onResult(clients);
                }
            };
        }

        /**
         * Adapter over a fixed list of external results; a null list becomes empty, and getItemId
         * returns the position.
         */
        public class ExterneAdapter extends BaseAdapter {

            private final List<? extends Client> clients;

            public ExterneAdapter(List<? extends Client> results) {
                clients = results == null ? new ArrayList<>() : results;
            }

            @Override
            public int getCount() {
                return clients.size();
            }

            @Override
            public Object getItem(int position) {
                return clients.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return PAnnuairePagingAdapter.getParticularClientLine(activity, clients.get(position), listView, new PAnnuairePagingAdapter.OnClientSelected() {
                    @Override
                    public void selectedClient(Client client) {
                        // A ClientTierce is first fetched in full by its key and is only selected
                        // if that succeeds; a failure just shows the message.
                        if (client instanceof ClientTierce) {
                            ClientTierceUtils.getClientTierce(activity, client.getKeyValue(), new ClientTierceUtils.GetClientTierceListener() {
                                @Override
                                public void onFailed(int errorCode, String message) {
                                    RCToast.makeText(activity, message);
                                }

                                @Override
                                public void onSuccess(ClientTierce client) {
                                    ExterneAdapter.this.setSelectedClient(client);
                                }
                            });
                        } else {
                            ExterneAdapter.this.setSelectedClient(client);
                        }
                    }
                });
            }

            /**
             * Makes the client the one for the current sale and opens page 2 on success; onError
             * does nothing.
             */
            private void setSelectedClient(Client client) {
                ListenerUtils.setClientForCurrentVente(
                    activity, client, new ListenerUtils.SelectClientListener() {

                        @Override
                        public void onSuccess(Client client) {
                            RCPhoneAccueilActivity.goToPage(activity, 2);
                        }

                        @Override
                        public void onError(LMDocument.ResultSetClient resultSetClient) {

                        }
                    });
            }
        }
    }
}
