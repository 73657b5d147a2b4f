/*
 * Lists the open click-and-collect orders for one delivery mode (pickup or delivery), with search,
 * infinite paging, a detail preview, payment and handing over. getContentLayout reads the mode
 * from the intent, then builds CommandesListView and CommandeDetailsView, which both read that
 * mode. CommandesListView loads pages of twenty through the static getCommandes on an RCAsyncTask
 * held in cmdTask. A tap in the adapter sets selectedCommande, the state both inner views share,
 * and refreshes the details. For pickup orders, the deliver button validates a paid order into a
 * sale and shows PopupImpression; an unpaid order goes through PopupEncaissement first, and
 * onActivityResult retries the validation. The static counters reuse the same query filter for
 * callers outside this screen.
 */
package fr.zalritia.rovercash.tablet.ui.activity.clickAndCollect.gestion_commandes;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.zalritia.commons.activities.encaissement.paymentPopup.PopupEncaissement;
import fr.zalritia.commons.graphics.componants.TextViewColored;
import fr.zalritia.commons.graphics.searchComponants.SearchBarComponant;
import fr.zalritia.commons.graphics.searchComponants.SearchBarLayout;
import fr.zalritia.commons.graphics.view.RCDocPreview;
import fr.zalritia.commons.graphics.view.fillField.FillFieldLine;
import fr.zalritia.commons.popup.AskFieldsPopup;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.ValidationPopup;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.popup.print.PrintTicketPopupActivity;
import fr.zalritia.commons.popup.ticket.PopupSendMailTicket;
import fr.zalritia.commons.process.amProcess.AMInterraction.AMPopupsManager;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBMagasin;
import fr.zalritia.core.model.articles.LMBStock;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.ClientUtils;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.document.LMBBlc;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBModeLivraison;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.model.utils.DocumentUtils;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.ticket_modele.LMBImpressionTicketModele;
import fr.zalritia.core.printer.ticket_modele.LigneArticleV1TicketWrapperBloc;
import fr.zalritia.core.printer.ticket_modele.ReglementTicketWrapperBloc;
import fr.zalritia.core.printer.ticket_modele.SautLigneTicketWrapperBloc;
import fr.zalritia.core.printer.ticket_modele.SeparateurTicketWrapperBloc;
import fr.zalritia.core.printer.ticket_modele.TicketWrapperBloc;
import fr.zalritia.core.printer.ticket_modele.TotalTicketWrapperBloc;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.process.DocValidationProcess;
import fr.zalritia.core.task.RCAsyncTask;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.LMBTabletActivity;
import fr.zalritia.rovercash.tablet.ui.activity.clickAndCollect.GestionLivraisonActivity;
import fr.zalritia.tpe.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements CommandeListAdapter.OnCommandeSelected, so the adapter built in CommandesListView
 * reports taps to onSelected.
 */
public class GestionCommandeClickNCollectActivity extends LMBTabletActivity implements CommandeListAdapter.OnCommandeSelected{

    /**
     * Intent extra key. Its value must be the exact name of a ModeLivraisonType constant;
     * otherwise the enlevement default is kept.
     */
    public static final String MODE_LIVRAISON = "mode_livraison";
    /**
     * Request code that lets onActivityResult recognise the result of the payment popup.
     */
    private static final int REQUEST_PAYMENT = 32684;

    private SearchBarLayout searchBarLayout;
    /**
     * Shared by the list, the details and the validation flow. Null means nothing is selected, and
     * the detail panel is then invisible.
     */
    private LMBCommande selectedCommande;
    private LMBModeLivraison.ModeLivraisonType modeLivraison = LMBModeLivraison.ModeLivraisonType.enlevement;
    /**
     * The latest page-loading task. Each loadCommandPage call replaces it, and it is cancelled
     * when a new search starts or the activity is destroyed.
     */
    private RCAsyncTask cmdTask = null;
    private RelativeLayout progressListCmd;
    private TextViewColored txtNoCmd;

    private CommandesListView commandesListView;
    private CommandeDetailsView commandeDetailsView;

    @Override
    public String getPageTitle() {
        return getResources().getString(R.string.commande);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup viewGroup) {
        View v = inflater.inflate(R.layout.layout_commandes_click_collect_activity, viewGroup, false);

        // valueOf throws when the extra is missing (null name) or unknown. Both cases are caught,
        // so modeLivraison stays enlevement.
        try {
            modeLivraison = LMBModeLivraison.ModeLivraisonType.valueOf(getIntent().getStringExtra(MODE_LIVRAISON));
        } catch (Exception e) {
            e.printStackTrace();
        }

        //region SearchBar
        searchBarLayout = v.findViewById(R.id.layout_commandes_click_collect_activity_searchbar);
        searchBarLayout.setHint(getResources().getString(R.string.hint_searchbar_command));
        // Typed searches and scanned barcodes follow the same path, so a scanned code is matched
        // like text against barcode, references and client name.
        searchBarLayout.setOnSearchListener(this, new SearchBarComponant.SearchListener() {
            @Override
            public void executeSearch(String query) {
                searchCommande(query);
            }

            @Override
            public boolean onBarCodeScanned(String codeScanned) {
                searchCommande(codeScanned);
                return false;
            }
        });
        //endregion

        progressListCmd = v.findViewById(R.id.progressListCmd);
        txtNoCmd = v.findViewById(R.id.txtNoCmd);

        // The list constructor starts loading the first page right away, and the details
        // constructor labels its button from the mode. Both must therefore be built after
        // modeLivraison is parsed.
        commandesListView = new CommandesListView(v.findViewById(R.id.liste_commandes));
        commandeDetailsView = new CommandeDetailsView(v.findViewById(R.id.detail_commande));
        return v;
    }

    protected boolean beforeOnBackPressed(){
        KeyboardUtils.hideKeyboard(this, searchBarLayout);
        return super.beforeOnBackPressed();
    }

    /**
     * Called by the adapter. CommandeDetailsView.update compares ids, so reselecting the same
     * order does not rebuild the preview.
     */
    public void onSelected(LMBCommande commande) {
        selectedCommande = commande;

        commandeDetailsView.update();
    }

    //region Payment
    private void payCommande(LMBCommande commande) {
        fullLoad(commande, new OnCommandeLoaded() {
            @Override
            public void onLoaded(LMBCommande commande) {
                // This callback runs synchronously when the order is already flagged as fully
                // loaded. Otherwise it runs on the thread started by fullLoad, or from
                // ClientUtils' listener.
                Log_Dev.commande.i(GestionCommandeClickNCollectActivity.class, "onFullLoaded", "Nb articles : "+ commande.getNbArticles());
                DocHolder.getInstance().setCurrentDocument(commande);
                Intent inte = new Intent(GestionCommandeClickNCollectActivity.this, PopupEncaissement.class);
                inte.putExtra("force_close", true);
                startActivityForResult(inte, REQUEST_PAYMENT);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the payment request is handled here; every other request code goes to super. Any
        // payment result other than VALIDATE_REGLEMENT_CODE leaves the order and screen unchanged.
        if(requestCode == REQUEST_PAYMENT){
            if(resultCode == PopupEncaissement.VALIDATE_REGLEMENT_CODE){

                // The order is re-read by uuid because the payment changed it in the database. The
                // in-memory selectedCommande may not show the payment. If the fresh copy is still
                // unpaid, the error toast runs instead of reopening payment, so no payment loop
                // can form.
                tryValidateCommande((LMBCommande) UIFront.getByUuid(LMBCommande.class, selectedCommande.getLmUuid()), new Runnable() {
                    @Override
                    public void run() {
                        RCToast.makeText(GestionCommandeClickNCollectActivity.this, getString(R.string.error_paiement_report_assistance), Toast.LENGTH_LONG);
                    }
                });

                // These steps run whether or not validation succeeded. The held document is
                // released and both views are reloaded from the database.
                DocHolder.getInstance().clearCurrentDoc();
                commandesListView.update();
                commandeDetailsView.update();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    //endregion

    //region Validation
    private void tryValidateCommande(LMBCommande commande, Runnable elseRunnable) {
        if (commande.isPaid() == true) {
            LMBVente vente = validateCommandeAndCreateVente(commande);

            // The popup lets the user send or print the new sale. Once it is dismissed, a
            // confirmation popup is shown, and closing that popup finishes the activity.
            PopupImpression pop = new PopupImpression(vente);
            pop.setOnDismissListener(new Runnable() {
                @Override
                public void run() {
                    ValidationPopup okPop = new ValidationPopup(GestionCommandeClickNCollectActivity.this, getResources().getString(R.string.command_delivered));
                    okPop.setOnEnd(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                    okPop.show();
                }
            });
            pop.show(GestionCommandeClickNCollectActivity.this);

            // Clearing the selection before reloading hides the detail panel. The list then
            // restarts from the first page, so it reflects the database after the sale was
            // created.
            selectedCommande = null;
            commandeDetailsView.update();
            commandesListView.update();
            commandesListView.unSelectCommande();
        }else{
            elseRunnable.run();
        }
    }

    /**
     * Creates and validates the delivery note, and saves and sends it, before the sale is created
     * from the same order.
     */
    private LMBVente validateCommandeAndCreateVente(LMBCommande toValidate) {
        // The order handed over leaves with its delivery note, delivered (the sale moves no stock).
        LMBBlc blc = DocumentUtils.deliverCommande(toValidate);
        blc.setValidated();
        blc.saveAndSend();
        LMBVente newVente = DocumentUtils.validateCommandeAndCreateVente(toValidate, false, true);
        Log_Dev.vente.i(DocValidationProcess.class, "validate", "Validation de la commande et création de la vente");
        return newVente;
    }
    //endregion

    private void searchCommande(String toFind) {
        // When the term has not changed, setSearchTerm returns false, and the current selection
        // and details are kept.
        boolean isNew = commandesListView.setSearchTerm(toFind);
        if(isNew) {
            selectedCommande = null;
            commandeDetailsView.update();
        }
    }

    @Override
    protected void onDestroy() {
        // Any exception thrown while cancelling is only logged, so super.onDestroy always runs.
        try {
            cmdTask.cancel(true);
            cmdTask = null;
        } catch (Exception e) {
            Log_Dev.commande.i(GestionCommandeClickNCollectActivity.class, "onDestroy", "Error when shutDown executor " + e.getMessage());
        }
        super.onDestroy();
    }

    /**
     * Callback for fullLoad. It receives the instance that should be used from then on, which can
     * be a fresh copy rather than the one passed in.
     */
    interface OnCommandeLoaded{
        void onLoaded(LMBCommande commande);
    }

    /**
     * Uses the volatile "fullLoaded" flag as a cache marker. A flagged order is returned at once
     * on the caller's thread. Otherwise the order is re-read by id on a new thread and flagged
     * there. When it has neither a client name nor a client object, the client is loaded before
     * the listener is called.
     */
    private void fullLoad(final LMBCommande commandeToLoad, final OnCommandeLoaded listener){
        if(commandeToLoad.hasDataVolatile("fullLoaded")){
            listener.onLoaded(commandeToLoad);
            return;
        }

        final long idCommande = commandeToLoad.getKeyValue();
        Utils.ThreadUtils.createAndStart(CommandeDetailsView.class, "update.fullLoad ["+idCommande+"]", new Runnable() {
            @Override
            public void run() {

                final LMBCommande refreshedCommande = (LMBCommande) UIFront.getById(LMBCommande.class, idCommande);
                // The flag goes on the fresh copy. Callers that keep this returned instance skip
                // the reload next time.
                refreshedCommande.setDataVolatile("fullLoaded", true);
                if(StringUtils.isBlank(refreshedCommande.getNomClient()) && refreshedCommande.getClient() == null){
                    ClientUtils.loadClientFromDoc(refreshedCommande, new ClientUtils.loadClientListener() {
                        @Override
                        public void onClientLoaded(Client client) {
                            Log_Dev.commande.i(CommandeDetailsView.class, "update.fullLoad", "["+idCommande+"] Client loaded on commande. End");
                            refreshedCommande.setClient(client);
                            listener.onLoaded(refreshedCommande);
                        }
                    });
                }else{
                    listener.onLoaded(refreshedCommande);
                }

            }
        });
    }

    /**
     * Infinite-scroll list of orders. It pages by id and resets on every new search term.
     */
    private class CommandesListView {

        private RecyclerView listeCommandesRecyclerView;
        private List<LMBCommande> commandList = new ArrayList<>();
        private CommandeListAdapter adapter;
        /**
         * Starts true so scroll events that arrive before the first task's onPreExecute cannot
         * start a second load.
         */
        private boolean isLoading = true;
        private boolean isLastPage = false;
        /**
         * An empty string means no filter. getCommandes then skips the client join and the LIKE
         * clause.
         */
        private String searchTerm = "";
        /**
         * Read by the custom layout manager. While the loader is shown, the list cannot scroll.
         */
        private boolean scrollEnabled = true;

        private CommandesListView(View root) {
            this.listeCommandesRecyclerView = root.findViewById(R.id.liste_commandes_fragment_rv);
            this.listeCommandesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                        // Example: with 20 items loaded, limit is 12. With the first visible item
                        // at position 5 and 8 visible items, 13 >= 12 starts the next page. The
                        // loader is not shown, because 13 < 20. The loader appears only when the
                        // last item is in view.
                        int visibleItemCount = recyclerView.getLayoutManager().getChildCount();
                        int totalItemCount = recyclerView.getLayoutManager().getItemCount();
                        int firstVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                        int limit = totalItemCount - 8;

                        if (firstVisibleItemPosition + visibleItemCount >= totalItemCount && !isLastPage) {
                            showLoading();
                        }

                        if (!isLoading && !isLastPage && (firstVisibleItemPosition + visibleItemCount >= limit) && firstVisibleItemPosition >= 0) {
                            loadCommandPage();
                        }
                }
            });
            // Overrides canScrollVertically so scrolling is blocked between showLoading and
            // hideLoading.
            this.listeCommandesRecyclerView.setLayoutManager(new LinearLayoutManager(GestionCommandeClickNCollectActivity.this.getActivity(), LinearLayoutManager.VERTICAL, false){
                @Override
                public boolean canScrollVertically() {
                    return scrollEnabled && super.canScrollVertically();
                }
            });
            adapter = new CommandeListAdapter(getActivity(), commandList, GestionCommandeClickNCollectActivity.this);
            this.listeCommandesRecyclerView.setAdapter(adapter);

            // The first page for the current mode and an empty term is requested as soon as the
            // view is built.
            loadCommandPage();
        }

        /**
         * Returns true only when the term changed. The list and paging are then reset and
         * reloading starts.
         */
        public boolean setSearchTerm(String terme) {
            if (searchTerm.equals(terme)) {
                return false;
            }

            // The running page task belongs to the old term. It is cancelled, and the loading
            // flags are reset, so the new search starts from an empty list with its own task.
            if (cmdTask.getStatus() == AsyncTask.Status.RUNNING) {
                try {
                    hideLoading();
                    isLoading = false;
                    cmdTask.cancel(true);
                    Log_Dev.commande.i(GestionCommandeClickNCollectActivity.class, "setSearchTerm", "Shut");
                    cmdTask = null;
                    Log_Dev.commande.i(GestionCommandeClickNCollectActivity.class, "setSearchTerm", "SearchProcess cancelled to launch an other search operation ");
                } catch (Exception e) {
                    Log_Dev.commande.i(GestionCommandeClickNCollectActivity.class, "setSearchTerm", "Error when shutDown executor " + e.getMessage());
                }
            }
            // Paging restarts from the newest order. loadCommandPage uses lastId 0 while
            // commandList is empty.
            isLastPage = false;
            commandList.clear();
            searchTerm = terme;
            KeyboardUtils.hideKeyboard(getActivity());

            showLoading();
            loadCommandPage();
            return true;
        }

        /**
         * Keyset paging. The id of the last item in the list, which is the smallest because
         * results are sorted by descending id, becomes the bound for the next page. Example: if
         * the list ends with id 120, the next query asks for id_commande < 120. An empty list
         * passes 0, which getCommandes treats as the first page.
         */
        private void loadCommandPage() {
            try {
            cmdTask = new RCAsyncTask<Object, Object, List<LMBCommande>>("") {
                @Override
                protected List<LMBCommande> doInBackground(Object... objects) {
                        // The bound and the term are read when the task runs, not when it is
                        // created.
                        return getCommandes(modeLivraison, commandList.isEmpty() ? 0 : commandList.get(commandList.size() - 1).getKeyValue(), searchTerm);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    txtNoCmd.setVisibility(View.GONE);
                    isLoading = true;
                }

                @Override
                protected void onPostExecute(List<LMBCommande> list) {
                    super.onPostExecute(list);

                    // Twenty matches the LIMIT in getCommandes, so a shorter page means no more
                    // results. An empty page returns early. The "no order" text is shown only when
                    // nothing at all has been loaded.
                    if (list.size() < 20) {
                        isLastPage = true;
                        if (list.isEmpty()) {
                            isLoading = false;
                            hideLoading();
                            if (commandList.isEmpty()) {
                                hideLoading();
                                adapter.notifyDataSetChanged();
                                txtNoCmd.setVisibility(View.VISIBLE);
                            }
                            return;
                        }
                    }

                    // The append is posted to the view's queue, so it runs after this method
                    // returns. By then isLoading and the loader have already been reset.
                    listeCommandesRecyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            commandList.addAll(list);
                            adapter.notifyDataSetChanged();
                            if (commandList.isEmpty()){
                                hideLoading();
                                txtNoCmd.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    isLoading = false;
                    hideLoading();
                }
            };
                cmdTask.execute();
            }catch(Exception e){
                hideLoading();
                isLoading = false;
                Log_Dev.commande.i(CommandesListView.class, "loadCommandPage", "loading commands interrupted with error ->" + e.getMessage());
            }
        }

        private void showLoading(){
            scrollEnabled = false;
            progressListCmd.setVisibility(View.VISIBLE);
        }

        private void hideLoading(){
            scrollEnabled = true;
            progressListCmd.setVisibility(View.GONE);
        }

        /**
         * Reloads the first page synchronously on the calling thread, without cmdTask.
         * selectedCommande is then re-pointed at the reloaded instance with the same id, so the
         * details work on fresh data. If that id is no longer listed, the old instance is kept.
         */
        private void update(){
            isLastPage = false;
            progressListCmd.setVisibility(View.VISIBLE);
            commandList.clear();
            commandList.addAll(getCommandes(modeLivraison, 0, searchTerm));
            if(selectedCommande != null){
                long cmdId = selectedCommande.getKeyValue();
                for(LMBCommande cmd : commandList){
                    if(cmdId == cmd.getKeyValue()){
                        selectedCommande = cmd;
                        break;
                    }
                }
            }

            adapter.notifyDataSetChanged();
            progressListCmd.setVisibility(View.GONE);
        }

        /**
         * Swaps in the freshly loaded order. The notify call is run on the UI thread because the
         * caller can be fullLoad's worker thread.
         */
        private void updateCommande(LMBCommande commande) {
            adapter.updateCommande(commande);
            runOnUiThread(adapter::notifyDataSetChanged);
        }

        private void unSelectCommande(){
            adapter.unSelectCommande();
        }

        private void setFiltre(String terme) {
            if (adapter != null) {
                adapter.setFiltre(terme);
            }
        }

    }

    /**
     * Detail panel for selectedCommande: a ticket-style preview plus the deliver button.
     */
    private class CommandeDetailsView{
        private View view;
        /**
         * Id of the order currently rendered, with -1 for none. It stops the preview from being
         * rebuilt for the same order and lets late fullLoad results for another order be ignored.
         */
        private long idCommande = -1;

        private CommandeDetailsView(View view){
            this.view = view;
            Button btnDeliver = view.findViewById(R.id.detail_commande_fragment_deliver_button);
            // A pickup screen labels the button "deliver". Any other mode labels it "manage
            // delivery".
            btnDeliver.setText(CommonsCore.getResourceString(getActivity(), modeLivraison == LMBModeLivraison.ModeLivraisonType.enlevement ? R.string.livrer : R.string.gerer_livraison));
            btnDeliver.setOnClickListener(new PerformedClickListener(Log_User.Element.CYCLE_DE_COMMANDE_CLICK_LIVRER) {
                @Override
                public void performClick(View v) {
                    // For pickup: a paid order is handed over, and an unpaid order goes to payment
                    // first. For other modes, the order is passed to the delivery management
                    // screen.
                    if(modeLivraison == LMBModeLivraison.ModeLivraisonType.enlevement){
                        tryValidateCommande(selectedCommande, new Runnable() {
                            @Override
                            public void run() {
                                payCommande(selectedCommande);
                            }
                        });
                    }else{
                        GestionLivraisonActivity.open(getActivity(), selectedCommande);
                    }
                }
            });
        }

        private void update(){
            if(selectedCommande != null){
                view.setVisibility(View.VISIBLE);
                if(idCommande != selectedCommande.getKeyValue()){
                    idCommande = selectedCommande.getKeyValue();

                    // The text size is width/27, clamped between 15 and 17. Example: width 540
                    // gives 20, clamped to 17. Width 300 gives 11, raised to 15. Width 432 gives
                    // 16.
                    int width = view.getMeasuredWidth();
                    final RCDocPreview docPreview = new RCDocPreview(getActivity(), selectedCommande, view.findViewById(R.id.container_preview));
                    docPreview.setWidth(width);
                    docPreview.setLineLength(35);
                    docPreview.setDefaultTextSize(Math.max(15, Math.min(17, width / 27)));
                    docPreview.setTextViewLayoutID(R.layout.commande_preview_line);

                    // A fully loaded order is rendered at once. Otherwise a loading state is shown
                    // while fullLoad fetches the fresh copy and the client.
                    if(selectedCommande.hasDataVolatile("fullLoaded")){
                        docPreview.setDocument(selectedCommande);
                        docPreview.generatePreview(commandeModele());
                    }else{
                        docPreview.clear();
                        docPreview.loading();

                        fullLoad(selectedCommande, new OnCommandeLoaded() {
                            @Override
                            public void onLoaded(LMBCommande commande) {
                                // The user may have selected another order while loading. The
                                // result is applied only if this order is still the rendered one,
                                // and the list entry and selection then take the fresh copy.
                                if(idCommande == commande.getKeyValue()){
                                    selectedCommande = commande;
                                    commandesListView.updateCommande(commande);
                                    docPreview.setDocument(commande);
                                    docPreview.generatePreview(commandeModele(), false);
                                }
                            }
                        });
                    }
                }
            }else{
                view.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Builds the preview layout: header, separator, article lines with currency, a bold
         * all-taxes-included total, then the payments block.
         */
        public LMBImpressionTicketModele commandeModele(){
            List<TicketWrapperBloc> blocList = new ArrayList<>();
            blocList.add(new EnteteCommande());
            blocList.add(new SautLigneTicketWrapperBloc());
            blocList.add(new SeparateurTicketWrapperBloc());
            blocList.add(new SautLigneTicketWrapperBloc());
            LigneArticleV1TicketWrapperBloc ligneArticleTicketWrapperBloc = new LigneArticleV1TicketWrapperBloc();
            ligneArticleTicketWrapperBloc.setShowDevise(true);
            blocList.add(ligneArticleTicketWrapperBloc);
            blocList.add(new SautLigneTicketWrapperBloc());
            blocList.add(new SeparateurTicketWrapperBloc());
            blocList.add(new SautLigneTicketWrapperBloc());
            TotalTicketWrapperBloc totalTicketWrapperBloc = new TotalTicketWrapperBloc();
            totalTicketWrapperBloc.setSize(TotalTicketWrapperBloc.Size.size1);
            totalTicketWrapperBloc.setMode(TotalTicketWrapperBloc.Mode.ttc);
            totalTicketWrapperBloc.setBold(true);
            totalTicketWrapperBloc.setShowDevise(true);
            blocList.add(totalTicketWrapperBloc);
            blocList.add(new SautLigneTicketWrapperBloc());
            // Adds a titled, dashed heading above the standard payments output.
            blocList.add(new ReglementTicketWrapperBloc(){
                @Override
                public JsonWrapper manageJSONWrapper(Context context, JsonWrapper jsonWrapper, LMDocument document, LMBModelParam parameters) {
                    jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(getActivity(), R.string.reglements), JsonWrapperReader.TextAlign.LEFT));
                    jsonWrapper.addDashLines();
                    return super.manageJSONWrapper(context, jsonWrapper, document, parameters);
                }
            });

            LMBImpressionTicketModele impressionTicketModele = new LMBImpressionTicketModele();
            impressionTicketModele.setBlocList(blocList);
            return impressionTicketModele;
        }

        //region Bloc Entete Commande
        private class EnteteCommande extends TicketWrapperBloc {
            @Override
            public JsonWrapper manageJSONWrapper(Context context, JsonWrapper jsonWrapper, LMDocument document, LMBModelParam parameters) {

                // The cast requires an order document; this block is only placed in
                // commandeModele, which previews orders.
                LMBCommande commande = (LMBCommande) document;

                String commandeDate = CommonsCore.getResourceString(context, R.string.date_commande, LMBDateFormatters.getDateAndTimeFormatter().format(document.getCreationDate()));
                jsonWrapper.addLine(new ColLine(commandeDate, JsonWrapperReader.TextAlign.LEFT));
                String refCommande = CommonsCore.getResourceString(context, R.string.ref_number, commande.getReferenceWithoutPrefix());
                jsonWrapper.addLine(new ColLine(refCommande, JsonWrapperReader.TextAlign.LEFT), Collections.singletonList(JsonWrapper.TextStyle.BOLD));
                String refExterne = CommonsCore.getResourceString(context, R.string.ref_externe, commande.getReferenceExterne());
                jsonWrapper.addLine(new ColLine(refExterne, JsonWrapperReader.TextAlign.LEFT), Collections.singletonList(JsonWrapper.TextStyle.BOLD));
                String nbArticle = CommonsCore.getResourceString(context, R.string.nb_article, commande.getNbArticles().intValue());
                jsonWrapper.addLine(new ColLine(nbArticle, JsonWrapperReader.TextAlign.LEFT), Collections.singletonList(JsonWrapper.TextStyle.BOLD));
                // The till part is added only when the till reference is not blank. Accents are
                // stripped from the cashier's pseudo.
                String caissierTicket = "";
                String refCaisse = commande.getRefCaisse();
                if (StringUtils.isNotBlank(refCaisse)) {
                    caissierTicket += CommonsCore.getResourceString(context, R.string.caisse_lib_tiret, refCaisse);
                }
                caissierTicket += CommonsCore.getResourceString(context, R.string.caissier_pp, StringUtils.stripAccents(document.getVendeur().getPseudo()));
                jsonWrapper.addLine(new ColLine(caissierTicket, JsonWrapperReader.TextAlign.LEFT));
                // Any exception while reading the origin store is ignored, so the rest of the
                // header is still built.
                try {
                    LMBMagasin magasinOrigine = commande.getMagasin();
                    if (magasinOrigine != null) {
                        jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(context, R.string.magasin_origine, magasinOrigine.getLibelle()), JsonWrapperReader.TextAlign.LEFT));
                    }
                } catch (Exception e) {
                    e.getMessage();
                }

                LMBStock stockDepart = commande.getStockDepart();
                if(stockDepart != null) {
                    jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(context, R.string.stock_depart_lib, stockDepart.getLib()), JsonWrapperReader.TextAlign.LEFT));
                }

                Client client = document.getClient();
                // Uses the client's displayable name when a client object exists, otherwise the
                // name stored on the document.
                String clientTicket = CommonsCore.getResourceString(context, R.string.client_name, (client != null ? GetterUtil.getString(client.getDisplayableName()) : document.getNomClient()));
                jsonWrapper.addLine(new ColLine(clientTicket, JsonWrapperReader.TextAlign.LEFT));

                return jsonWrapper;
            }

            @Override
            public TicketWrapperBloc.BlocType getType() {
                return null;
            }
        }
        //endregion
    }

    /**
     * Shown after a sale is created. It offers to send the document by mail, print it, or finish.
     */
    private class PopupImpression extends MessagePopupNice {

        private LMDocument document;

        public PopupImpression(LMDocument document) {
            // Title and message start empty. The title is set from the document in
            // addAdditionalContent.
            super("", "");
            this.document = document;
        }

        @Override
        protected void addAdditionalContent(Context context) {
            // The standard buttons, close button and validate button are hidden, so the only way
            // out is the finish button in the inflated layout.
            containerButtons.setVisibility(View.GONE);
            showCloseButton(false);
            setTitle(document.getDisplayableLabel() + " " + document.getCodeBarre());
            validate.setVisibility(View.GONE);
            View view = inflater.inflate(R.layout.detail_commande_fragment_popup_impression, null, false);
            View send = view.findViewById(R.id.btn_envoyer);
            send.setOnClickListener(new PerformedClickListener(Log_User.Element.CYCLE_DE_COMMANDE_CLICK_ENVOYER) {
                @Override
                public void performClick(View v) {
                    // Without a client on the document, the client is loaded on a worker thread
                    // behind a dialog progress indicator, and the result is handled back on the UI
                    // thread. If none is found, a new empty client is used, so an address can
                    // still be typed in.
                    Client client = document.getClient();
                    if (client == null) {
                        final LMBSVProgressHUD load = new LMBSVProgressHUD(GestionCommandeClickNCollectActivity.this.getActivity());
                        load.setAsDialog(true);
                        load.showInView(400);
                        Utils.ThreadUtils.createAndStart(GestionCommandeClickNCollectActivity.class, "loadClientFromDoc", new Runnable() {
                            @Override
                            public void run() {
                                ClientUtils.loadClientFromDoc(document, new ClientUtils.loadClientListener() {
                                    @Override
                                    public void onClientLoaded(final Client client) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                load.dismiss();
                                                if (client != null) {
                                                    onClientFound(client);
                                                } else {
                                                    askEmail(new LMBClient());
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }else{
                        onClientFound(client);
                    }
                }

                // Sends at once when the client already has an address; otherwise asks for one.
                private void onClientFound(Client client) {
                    String mail = client.getMail();
                    if (!StringUtils.isBlank(mail)) {
                        PopupSendMailTicket.send(GestionCommandeClickNCollectActivity.this.getActivity(), document, mail, false);
                    } else {
                        askEmail(client);
                    }
                }
            });
            View print = view.findViewById(R.id.btn_imprimer);
            print.setOnClickListener(new PerformedClickListener(Log_User.Element.CYCLE_DE_COMMANDE_CLICK_PRINT) {
                @Override
                public void performClick(View v) {
                    PrintTicketPopupActivity.open(GestionCommandeClickNCollectActivity.this.getActivity(), document);
                }
            });

            View ok = view.findViewById(R.id.btn_terminer);
            ok.setOnClickListener(new PerformedClickListener(Log_User.Element.CYCLE_DE_COMMANDE_CLICK_TERMINER) {
                @Override
                public void performClick(View v) {
                    // Runs the popup's close handling and then dismisses it. tryValidateCommande
                    // attached the follow-up confirmation to this popup through
                    // setOnDismissListener.
                    PopupImpression.this.onClickClose();
                    PopupImpression.this.dismiss();
                }
            });

            DisplayUtils.addRippleEffect(ok);

            additionalContent.addView(view);
        }

        /**
         * Shows the mail fields for the client. After validation, the address is read back from
         * the same client object, and the mail is sent only if that address is not blank.
         */
        private void askEmail(final Client client){
            List<FillFieldLine> fieldLines = new ArrayList<>();
            fieldLines.addAll(AMPopupsManager.generateMailLines(GestionCommandeClickNCollectActivity.this.getActivity(), client, null));

            AskFieldsPopup.ClientAskFieldsPopup askPop = new AskFieldsPopup.ClientAskFieldsPopup(client, fieldLines);
            askPop.setOnValidateListener(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.hideKeyboard(GestionCommandeClickNCollectActivity.this.getActivity());
                    String mail = client.getMail();
                    if (!StringUtils.isBlank(mail)) {
                        PopupSendMailTicket.send(GestionCommandeClickNCollectActivity.this.getActivity(), document, mail, false);
                    }
                }
            });
            askPop.show(GestionCommandeClickNCollectActivity.this.getActivity());
        }
    }

    /**
     * Returns at most twenty orders for the mode, newest first, below lastId when it is not zero.
     * The clients join is added only when searching, because only the search clause uses c.nom,
     * and DISTINCT keeps one row per order. The term is wrapped in % and escaped: "DUP" becomes
     * the literal '%DUP%'. When no mode rows exist, an empty list is returned without running the
     * query.
     */
    public static List<LMBCommande> getCommandes(LMBModeLivraison.ModeLivraisonType modeLivraisonType, long lastId, String terme){

        List<String> idModes = getModes(modeLivraisonType);
        if(idModes.isEmpty()) return new ArrayList<>();

        String query = "SELECT DISTINCT cmd.* ";
        if(!terme.isEmpty()){
            query += "FROM commandes cmd LEFT JOIN clients c on cmd.id_client= c.id_client ";
        }else {
            query += "FROM commandes cmd ";
        }

        if(lastId != 0){
            query += getWhere(idModes) +" AND cmd.id_commande<"+lastId;
        }else{
            query += getWhere(idModes);
        }

        if(!terme.isEmpty()){
            String likeTerme = DatabaseUtils.sqlEscapeString("%" + terme + "%");
            query += " AND (cmd.code_barre LIKE "+likeTerme+" OR cmd.ref_commande LIKE "+likeTerme+" " +
                    "OR cmd.ref_externe LIKE "+likeTerme+" OR c.nom LIKE "+likeTerme+")";
        }
        query += " ORDER BY cmd.id_commande DESC LIMIT 20";

        return UIFront.getListOf(LMBCommande.class, query,false);
    }

    /**
     * Counts pickup orders with the same filter as the list, but no search or paging. It returns 0
     * when pickup processing or the order feature is off, or when no pickup mode exists.
     */
    public static long getNbCommandesMagasin(){
        if(!RoverCashVariableInstance.TRAITER_COMMANDES_A_EMPORTER.get()) return 0;
        if(!Fonctionnalites.documents.commande.get()) return 0;

        List<String> idModes = getModes(LMBModeLivraison.ModeLivraisonType.enlevement);
        if(idModes.isEmpty()) return 0;

        return QueryExecutor.rawSelectLong("SELECT COUNT (cmd.id_commande) FROM commandes cmd " + getWhere(idModes));
    }

    /**
     * Same count for the delivery modes, under the delivery setting.
     */
    public static long getNbCommandesLivraison(){
        if(!RoverCashVariableInstance.TRAITER_COMMANDES_A_LIVRER.get()) return 0;
        if(!Fonctionnalites.documents.commande.get()) return 0;

        List<String> idModes = getModes(LMBModeLivraison.ModeLivraisonType.livraison);
        if(idModes.isEmpty()) return 0;

        return QueryExecutor.rawSelectLong("SELECT COUNT (cmd.id_commande) FROM commandes cmd " + getWhere(idModes));
    }

    /**
     * Ids of every delivery mode whose stored type equals the enum constant's name. The name is
     * escaped as an SQL literal.
     */
    private static List<String> getModes(LMBModeLivraison.ModeLivraisonType modeLivraisonType){
        return QueryExecutor.rawSelectValues("SELECT id_livraison_mode FROM livraison_modes WHERE type = "+ DatabaseUtils.sqlEscapeString(modeLivraisonType.name()));
    }

    /**
     * Starts with a leading space and WHERE so it can follow a FROM clause. It excludes three
     * statuses, keeps only the default departure stock, and limits to the given modes. The ids are
     * joined into IN without quoting, so the list must not be empty; every caller checks this
     * first.
     */
    private static String getWhere(List<String> idModes){
        String where = " WHERE cmd.commande_statut != "+DatabaseUtils.sqlEscapeString(LMBCommande.CmdStatus.ensaisie.name());
        where += " AND cmd.commande_statut != "+DatabaseUtils.sqlEscapeString(LMBCommande.CmdStatus.traitee.name());
        where += " AND cmd.commande_statut != "+DatabaseUtils.sqlEscapeString(LMBCommande.CmdStatus.annulee.name());
        where += " AND cmd.id_stock_depart = "+RoverCashVariableInstance.DEFAULT_STOCK_ID.get();
        where += " AND cmd.id_livraison_mode IN ("+ StringUtils.join(idModes, ",")+")";
        return where;
    }
}
