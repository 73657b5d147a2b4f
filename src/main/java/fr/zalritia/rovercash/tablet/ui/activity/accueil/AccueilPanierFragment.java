/*
 * Drives the basket panel of the home screen for the document held by DocHolder. It has a header
 * with the linked client and loyalty details, a RecyclerView of document lines, and a footer whose
 * buttons and main action depend on the document kind (sale, delivery, order or quote). initView
 * inflates the layout and wires header, list, footer and listeners in that order. refresh re-reads
 * the current document on every call, then acts on an integer code: it updates the list, opens a
 * child fragment or activity, or forwards a code to the shared onDataRefresh callback. Child
 * fragments get that same callback, so their changes come back through refresh. Client details can
 * arrive later from a server request or balance lookups, and the header text is rewritten as each
 * answer comes in.
 */
package fr.zalritia.rovercash.tablet.ui.activity.accueil;

import android.content.Intent;
import android.text.Html;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.PermissionsManager;
import fr.zalritia.commons.activities.clients.Clients;
import fr.zalritia.commons.activities.encaissement.displayDatas.Encaissement;
import fr.zalritia.commons.activities.panier.PanierOptionsDevisFragment;
import fr.zalritia.commons.activities.panier.TicketRecyclerListAdapter;
import fr.zalritia.commons.activities.phone.fragment.PFragmentPanier;
import fr.zalritia.commons.activities.popup.ScanTicketActivity;
import fr.zalritia.commons.activities.popup.ShowCouponActivity;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.LMBRefreshFragments;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.graphics.RefreshFragmentManager;
import fr.zalritia.commons.graphics.componants.EncaissementLibreLayout;
import fr.zalritia.commons.graphics.componants.PriceTextView;
import fr.zalritia.commons.graphics.dragRecyclerViewHelper.SimpleItemTouchHelperCallback;
import fr.zalritia.commons.graphics.typeface.FideliteImagesCompoundView;
import fr.zalritia.commons.popup.PopupIdentifyClient;
import fr.zalritia.commons.popup.abovePopup.AbovePopup;
import fr.zalritia.commons.popup.abovePopup.AbovePopupLine;
import fr.zalritia.commons.popup.abovePopup.AbovePopupLink;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.popup.print.PrintTicketPopupActivity;
import fr.zalritia.commons.popup.ticket.PopupSendMailTicket;
import fr.zalritia.commons.process.LivraisonBlcProcess;
import fr.zalritia.commons.ui.LMOnClickListener;
import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.utils.DevisUtils;
import fr.zalritia.commons.utils.ListenerUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.internet.httpRequest.GLHttpRequest;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.marketPlace.modules.ModuleLyfPay;
import fr.zalritia.core.model.LMBPermission;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.GLClient;
import fr.zalritia.core.model.clients.LMBClientAvoir;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.LMDocumentWithCarac;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.ViewUtils;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.listener.ItemToReceiveListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The panel is also its own OnDataRefresh, and the line adapter is built with this as its
 * listener, so codes raised from the list arrive directly in refresh.
 */
public class AccueilPanierFragment extends LMBRefreshFragments implements OnDataRefresh {

    //Nom client
    private TextView txtNomClient;
    /**
     * Shown only for GLClient clients; every other branch of initClient and displayClient hides
     * it.
     */
    private FideliteImagesCompoundView imgFideliteClient;
    /**
     * Holds either the points-and-coupons line for a GLClient or the HTML string assembled by
     * displayFidelity for other clients.
     */
    private TextView txtFideliteClient;

    //Détails
    private View viewOptions;

    //Footer
    private TextView txtNbArticles;
    private TextView txtEncaisser;
    private PriceTextView txtValueEncaissement;
    /**
     * Badge with the number of other sales on hold; it is hidden when that count is zero.
     */
    private TextView alreadyWaitingVentesNb;
    /**
     * Reset to GONE on each footer refresh and shown again only for a sale whose amount is
     * negative.
     */
    private View imgLock;
    private RecyclerView docLinesRecyclerView;
    /**
     * Prompt text inside the empty-basket layout; showHintMessage sets it when the document has no
     * lines and no discounts.
     */
    private TextView txtEmptyClickToAdd;
    private LinearLayout txtEmptyLayout;
    private View btnRappelTicket;
    private View btnTransport;
    private View btnEnvoyerDocument;
    private View btnImprimerDocument;
    private View btnEncaisser;
    private View layoutBtnAction;
    /**
     * Its text and click listener are replaced on each footer refresh according to the document
     * kind, and for quotes according to the quote status.
     */
    private TextView btnAction;
    private View layoutQuitterDocument;
    private TextView txtQuitterDocument;
    private View addRemise;
    private View addAnimationMarketing;
    /**
     * Visibility comes from refreshEncaissementLibre; it is exposed to other classes through
     * getEncaissementLibreLayout.
     */
    private EncaissementLibreLayout encaissementLibre;
    private View encaissementLibreSeparator;

    private View layout;
    /**
     * Last discount fragment opened, kept so that code 777 can be passed on to it; it stays null
     * until a discount is first opened.
     */
    private AccueilAddRemiseFragment accueilAddRemiseFragment;
    private AccueilWaitingTicketFragment waitingTicketFragment;
    /**
     * Created once in initView and reused by both the options click and the accepted-quote click.
     */
    private PanierOptionsDevisFragment panierOptionsDevisFragment;
    /**
     * Rebuilt by initPanierRecyclerView; any existing selection is handed to the new instance.
     */
    private TicketRecyclerListAdapter newDragRecyclerViewAdapter;
    /**
     * A new instance is created each time the options are opened for a non-quote document and
     * stored so that code 777 can reach it.
     */
    private PanierOptionsPanierFragment panierOptionsPanierFragment;
    private AccueilDocumentsAssociesFragment accueilDocumentsAssociesFragment;

    /**
     * For a quote linked to a client (id above 0), it marks the document validated, refreshes the
     * footer and free-cash area, and sends code 413 to the parent. The footer must be refreshed
     * because its label and listener are derived from the quote status. Without a client, only a
     * warning popup appears.
     */
    private final View.OnClickListener onClickDevisPret = new LMOnClickListener(Log_User.Element.PANIER_FRAGMENT_OPTIONS_DEVIS_CLICK_DEVIS_PRET) {
        @Override
        public void onClickDone(View v) {
            LMDocument document = DocHolder.getInstance().getCurrentDoc();
            if(document != null && document.getIdClient() > 0){
                DocHolder.getInstance().getCurrentDoc().setValidated();
                refreshFooter();
                refreshEncaissementLibre();
                onDataRefresh.onDataRefresh(new LMBRefreshData(413));
            } else{
                new MessagePopupNice(CommonsCore.getResourceString(activity, R.string.warning_association_client_devis), CommonsCore.getResourceString(activity, R.string.warning)).show(activity);
            }
        }
    };
    /**
     * Attached for quotes in status encours or valide. It is a plain listener, so it logs the
     * click itself before hiding the keyboard and opening the quote options with code 20.
     */
    private final View.OnClickListener onClickDevisAccepte = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log_User.logClick(Log_User.Element.PANIER_FRAGMENT_OPTIONS_DEVIS_CLICK_ACCEPTER_DEVIS);
            KeyboardUtils.hideKeyboard(getActivity());
            panierOptionsDevisFragment.show(new LMBRefreshData(20));
        }
    };

    /**
     * Package-private, so only classes in this package create the panel.
     */
    AccueilPanierFragment(AccueilActivity activity, RefreshFragmentManager container, OnDataRefresh originalRefresh) {
        super(activity, container, 0, originalRefresh);
    }

    @Override
    public Integer getIdFragment() {
        return ACCUEIL_PANIER_FRAGMENT_ID;
    }

    /**
     * Header, footer and client display are rebuilt before the switch for every code, including
     * codes with no case. Any refresh therefore resyncs the panel with the current document before
     * the code-specific step runs.
     */
    @Override
    public void refresh(LMBRefreshData refreshData) {
        refreshHeader();
        refreshFooter();
        initClient();
        switch (refreshData.code) {
            // Code 215 is passed on to the parent unchanged.
            case 215:
                onDataRefresh.onDataRefresh(new LMBRefreshData(215));
                break;
            case 217:
                // Each code 217 builds a new associated-documents fragment rather than reusing
                // one.
                accueilDocumentsAssociesFragment = new AccueilDocumentsAssociesFragment(getActivity(), container, onDataRefresh);
                accueilDocumentsAssociesFragment.show();
                break;
            case 254:
                newDragRecyclerViewAdapter.refresh();
                break;
            // The empty-state check runs first so the list and empty layout are toggled before the
            // adapter reloads. A non-null obj must be a Long; it is passed to the adapter, and the
            // list scrolls to the selected row unless the adapter reports -1. Code 123 is then
            // sent to the parent in both branches.
            case 412:
                showHintMessage();
                if (refreshData.obj != null) {
                    newDragRecyclerViewAdapter.refresh((Long) refreshData.obj);
                    if(newDragRecyclerViewAdapter.getSelectedItem() != -1){
                        docLinesRecyclerView.scrollToPosition(newDragRecyclerViewAdapter.getSelectedItem());
                    }
                } else {
                    newDragRecyclerViewAdapter.refresh();
                }
                onDataRefresh.onDataRefresh(new LMBRefreshData(123));
                break;
            case 777:
                // Child fragments are created only when the user first opens them, so each one is
                // checked for null before code 777 is passed on.
                if (waitingTicketFragment != null) waitingTicketFragment.refresh(new LMBRefreshData(777));
                if (panierOptionsPanierFragment != null) panierOptionsPanierFragment.refresh(new LMBRefreshData(777));
                if (accueilAddRemiseFragment != null) accueilAddRemiseFragment.refresh(new LMBRefreshData(777));
                break;
            case 6651:
                // obj is expected to be {line, vendeur} in that order. If it is not an array, the
                // previously built discount fragment is shown again.
                if (refreshData.obj instanceof Object[]) {
                    Object[] array = (Object[]) refreshData.obj;
                    accueilAddRemiseFragment = new AccueilAddRemiseFragment.Unitaires(activity, container, (LMBDocLineStandard) array[0], (LMBVendeur) array[1], onDataRefresh);
                }
                accueilAddRemiseFragment.show();
                break;
            case 446:
                ShowCouponActivity.open(activity);
                break;
            case 447:
                ScanTicketActivity.open(activity);
                break;
            case 6652:
                // A permission prompt resolves a vendeur asynchronously. A null vendeur opens
                // nothing, and a non-null one opens a per-line discount fragment for the line
                // carried in obj.
                PermissionsManager.getInstance().askPermissionRemiseLine(activity, (LMBDocLineStandard) refreshData.obj, vendeur -> {
                    if (vendeur != null) {
                        accueilAddRemiseFragment = new AccueilAddRemiseFragment.Unitaires(activity, container, (LMBDocLineStandard) refreshData.obj, vendeur , onDataRefresh);
                        accueilAddRemiseFragment.show();
                    }
                });
                break;
            case 451:
                refreshEncaissementLibre();
                break;
            case 364:
                LMDocument doc = DocHolder.getInstance().getCurrentDoc();
                if (doc != null) {
                    // Scrolls one position above the article's index, for example index 5 gives
                    // position 4. Code 123 is sent to the parent even when there is no current
                    // document.
                    int indexTrouve = doc.indexOf((LMBArticle) refreshData.obj);
                    docLinesRecyclerView.scrollToPosition(indexTrouve - 1);
                }
                onDataRefresh.onDataRefresh(new LMBRefreshData(123));
        }
    }

    @Override
    public View initView() {
        // initListener has to run after initHeader and initFooter, because it attaches listeners
        // to views those two methods look up. The quote options fragment is created before the
        // listeners, which reuse it.
        layout = getLayoutInflater().inflate(R.layout.layout_accueil_panier, container, false);
        View layoutPanier = layout.findViewById(R.id.layout_panier);
        // The whole basket panel receives drag events through the single listener field bound to
        // this fragment.
        layoutPanier.setOnDragListener(itemToReceiveListener);
        txtEmptyLayout = (LinearLayout) layout.findViewById(R.id.empty_view);
        docLinesRecyclerView = (RecyclerView) layout.findViewById(R.id.ticket_recycler_list);
        txtEmptyClickToAdd = (TextView) layout.findViewById(R.id.txt_click_to_add);
        encaissementLibre = (EncaissementLibreLayout) layout.findViewById(R.id.panier_encaissement_libre_layout);
        encaissementLibreSeparator = layout.findViewById(R.id.view_separator_encaissement_libre);
        // Assumes the container is a RefreshFragmentManager; otherwise the cast fails here.
        panierOptionsDevisFragment = new PanierOptionsDevisFragment(getActivity(), (RefreshFragmentManager) container, onDataRefresh);
        initHeader();
        initPanierRecyclerView();
        initFooter();
        initListener();
        refreshEncaissementLibre();
        setAppiumIds();
        return layout;
    }

    /**
     * Looks up the client header views and fills them immediately through initClient.
     */
    private void initHeader() {
        //////////////////////////NOM CLIENT////////////////////////
        imgFideliteClient = (FideliteImagesCompoundView) layout.findViewById(R.id.client_loyalty);
        txtNomClient = (TextView) layout.findViewById(R.id.txt_nom_client);
        txtFideliteClient = (TextView) layout.findViewById(R.id.txt_points_client);
        viewOptions = layout.findViewById(R.id.panier_options);
        layoutQuitterDocument = layout.findViewById(R.id.layout_quitter_document);
        txtQuitterDocument = (TextView) layout.findViewById(R.id.txt_quitter_document);
        initClient();
    }

    /**
     * There are three outcomes. With no document or an empty client name, it shows the no-client
     * text, zero points and any category number. With a name but no client object, it shows that
     * name with zero points. With a client object, it goes to displayClient, first fetching a full
     * GLClient from the server when needed.
     */
    private void initClient() {
        final LMDocument currentDoc = DocHolder.getInstance().getCurrentDoc();

        if(currentDoc != null && !currentDoc.getClientName(activity).isEmpty()) {

            final Client client = currentDoc.getClient();
            if (client != null) {
                // Fetches only when the client is neither loaded nor already loading. refresh
                // calls initClient every time, so the loading flag keeps repeated refreshes from
                // starting duplicate requests.
                if (client instanceof GLClient && !((GLClient) client).isLoaded() && !((GLClient) client).isLoading()) {
                    ((GLClient) client).setLoading(true);
                    GLHttpRequest.ClientRequest.get(client.getRef_interne(), new GLHttpRequest.ClientRequest.GetClientListener() {
                        @Override
                        public void onFound(GLClient newClient) {
                            ((GLClient) client).setLoading(false);
                            // The fetched client is marked loaded so the next initClient goes
                            // straight to displayClient. The card from the previous object is
                            // copied onto the new one before it replaces the document's client.
                            newClient.setLoaded(true);
                            newClient.setCarteCOF(client.getCarteCOF());
                            currentDoc.setClient(newClient);
                            displayClient();
                        }

                        @Override
                        public void onError(int responseCode, String response) {
                            ((GLClient) client).setLoading(false);
                            displayClient();
                        }

                        @Override
                        public void onNotFound(int responseCode) {
                            ((GLClient) client).setLoading(false);
                            displayClient();
                        }
                    });
                    // Nothing is displayed now; one of the three request callbacks calls
                    // displayClient when the answer arrives.
                    return;
                }
                displayClient();
            } else {
                imgFideliteClient.setVisibility(View.GONE);
                setTextNomClient(currentDoc.getClientName(activity));
                txtFideliteClient.setText(activity.getResources().getString(R.string.fidelite_zero_points));
                // Appends the category number to the name through the shared phone-panel helper.
                PFragmentPanier.addEncartCategoriel(currentDoc, txtNomClient);
            }
        } else {
            imgFideliteClient.setVisibility(View.GONE);
            setTextNomClient(activity.getResources().getString(R.string.aucun_client_associe));
            txtFideliteClient.setText(activity.getResources().getString(R.string.fidelite_zero_points));

            // currentDoc may be null here, and the instanceof check in addEncartCategoriel turns
            // that into a no-op.
            addEncartCategoriel(currentDoc);
        }
    }

    /**
     * Adds the pair's second value on a new line in parentheses after the text already present. A
     * name "Dupont" and value "42" become "Dupont\n(42)", so the name must be set before this
     * runs.
     */
    private void addEncartCategoriel(LMDocument doc) {
        if(doc instanceof LMDocumentWithCarac) {
            // The Pair is raw, so its second element has to be cast to String.
            Pair numeroClientCateg = GLClient.getNumeroCategoriel(txtNomClient.getContext(), (LMDocumentWithCarac) doc, true);
            if (numeroClientCateg != null) {
                txtNomClient.setText(txtNomClient.getText().toString() + "\n(" + (String) numeroClientCateg.second + ")");
            }
        }
    }

    private void setTextNomClient(String client){
        txtNomClient.setText(client);
    }

    /**
     * A GLClient gets its points, coupon count and coupon value in one line. Other clients get a
     * placeholder line, which up to two asynchronous balance callbacks then rewrite in full. A
     * document without a client goes back to initClient, which takes its no-client branch and does
     * not call back here.
     */
    private void displayClient() {
        final LMDocument doc = DocHolder.getInstance().getCurrentDoc();
        if (doc == null) return;

        final Client client = doc.getClient();
        if (client == null) {
            initClient();
            return;
        }

        String nomClient = client.getNameToDisplayRC(activity, true);
        setTextNomClient(nomClient);

        addEncartCategoriel(doc);

        if (client instanceof GLClient) {
            imgFideliteClient.display((GLClient) client);

            BigDecimal nbPoints = client.getNbFidelityPoints();
            int nbBons = ((GLClient) client).getNbCoupons();
            BigDecimal amoutBons = ((GLClient) client).getCouponsValue();
            // Builds the plain points value plus the client's points label, for example "120 "
            // plus that label, then a comma and the coupon string formatted with the count and the
            // displayable coupon total.
            String fideliteString = nbPoints.toPlainString() + " " + client.getLibPts(activity) + ", " +
                    activity.getString(R.string.nb_bons, nbBons, LMBPriceDisplay.getDisplayablePrice(amoutBons, true));
            txtFideliteClient.setText(fideliteString);
        } else {
            imgFideliteClient.setVisibility(View.GONE);
            // Placeholder shown before any balance answer, with empty credit-note and wallet
            // parts.
            displayFidelity(client,"","");
            client.getSoldeAvoirs(DocHolder.getInstance().getCurrentDoc(), new LMBClientAvoir.SoldeResult() {
                @Override
                public void onResult(BigDecimal value) {
                    String soldeAvoir = "";
                    // Only a strictly positive credit-note balance is shown; zero or negative
                    // leaves that part empty.
                    if (value.compareTo(BigDecimal.ZERO) > 0) {
                        soldeAvoir = activity.getResources().getString(R.string.fidelite_x_avoirs, LMBPriceDisplay.getDisplayablePrice(value, true));
                    }
                    displayFidelity(client,soldeAvoir,"");
                    // The wallet lookup runs only when the wallet variable is active. It is nested
                    // so the credit-note text already computed can be shown again beside the
                    // wallet balance.
                    if (RoverCashVariableInstance.PORTE_MONNAIE_ACTIF.get()) {
                        final String finalSoldeAvoir = soldeAvoir;
                        client.getSoldePorteMonnaie(new LMBClientAvoir.SoldeResult() {
                            @Override
                            public void onResult(BigDecimal value) {
                                // The wallet amount is wrapped in a font tag: red when negative,
                                // green when zero or positive. That is why displayFidelity parses
                                // the result as HTML.
                                String soldePorteMonnaie = "<font color=\"" + (value.compareTo(BigDecimal.ZERO) < 0 ? "#d9534f" : "#8EC53F") + "\">" + activity.getResources().getString(R.string.fidelite_x_porte_monnaie, LMBPriceDisplay.getDisplayablePrice(value, true)) + "</font>";
                                displayFidelity(client,finalSoldeAvoir,soldePorteMonnaie);
                            }
                        });
                    }
                }
            });
        }

    }

    /**
     * Posts to the UI thread so the balance callbacks can call it. It joins points, a voucher
     * label formatted with "0", the credit note and the wallet, with " - " between segments.
     * Points are truncated by intValue, so 12.7 shows as 12.
     */
    private void displayFidelity(final Client client,final String soldeAvoir,final String soldePorteMonnaie){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String result = "";

                if(client.hasActiveFidelityAccount()) {
                    Integer nbPoints = client.getNbFidelityPoints().intValue();
                    result = activity.getResources().getString(R.string.fidelite_x_points, GetterUtil.getString(nbPoints)) + " - ";
                }

                ReglementMode bonAchat = ReglementMode.getBonAchat();
                if(bonAchat != null && bonAchat.getActif() == 1){
                    result += activity.getResources().getString(R.string.fidelite_x_bon_achats, "0") + " - ";
                }

                if(StringUtils.isNotBlank(soldeAvoir))
                    result += soldeAvoir + " - ";

                result += soldePorteMonnaie;

                // Html.fromHtml is needed so the wallet's font colour is applied rather than shown
                // as text.
                txtFideliteClient.setText(Html.fromHtml(result));
            }
        });
    }

    private void initPanierRecyclerView() {
        docLinesRecyclerView.setHasFixedSize(true);
        // A layout pass that throws IndexOutOfBoundsException is caught, and the recycled view
        // pool is cleared. A mismatch between adapter data and laid-out rows then skips that pass
        // instead of crashing.
        LinearLayoutManager llManager = new LinearLayoutManager(getActivity()) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException e) {
                    if (docLinesRecyclerView != null) docLinesRecyclerView.getRecycledViewPool().clear();
                }
            }
        };
        docLinesRecyclerView.setLayoutManager(llManager);
        RecyclerView.ItemAnimator itemAnimator = docLinesRecyclerView.getItemAnimator();

        // Change animations are off and last zero milliseconds so edited lines redraw in place;
        // additions and removals still animate over 200 ms.
        if(itemAnimator != null){
            if(itemAnimator instanceof  SimpleItemAnimator){
                ((SimpleItemAnimator)itemAnimator).setSupportsChangeAnimations(false);
            }
            itemAnimator.setAddDuration(200);
            itemAnimator.setRemoveDuration(200);
            itemAnimator.setChangeDuration(0);
        }
        // On a rebuild the previous adapter's selected lines are carried over; the first call
        // starts with an empty selection.
        List<Integer> selectedLines = newDragRecyclerViewAdapter == null ? new ArrayList<>() : newDragRecyclerViewAdapter.getSelectedLines();
        newDragRecyclerViewAdapter = new TicketRecyclerListAdapter(activity, selectedLines, docLinesRecyclerView, this);
        docLinesRecyclerView.setAdapter(newDragRecyclerViewAdapter);

        // ItemTouchHelper sends touch gestures on rows to the adapter through the callback
        // wrapping it.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(newDragRecyclerViewAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(docLinesRecyclerView);

    }

    /**
     * Every footer view must be found before refreshFooter runs, because that method touches all
     * of them.
     */
    private void initFooter() {
        addRemise = layout.findViewById(R.id.add_remise_globale);
        addAnimationMarketing = layout.findViewById(R.id.add_animation_marketing);
        btnRappelTicket = layout.findViewById(R.id.buttonRappelTicket);
        alreadyWaitingVentesNb = (TextView) layout.findViewById(R.id.dejaEnAttenteNb);
        btnTransport = layout.findViewById(R.id.button_deliver);
        btnEnvoyerDocument = layout.findViewById(R.id.button_envoyer_document);
        btnImprimerDocument = layout.findViewById(R.id.button_imprimer_document);
        btnEncaisser = layout.findViewById(R.id.btn_encaisser);
        layoutBtnAction = layout.findViewById(R.id.layout_btn_action);
        btnAction = layout.findViewById(R.id.btn_action);
        DisplayUtils.addRippleEffect(btnEncaisser);
        DisplayUtils.addRippleEffect(btnAction);
        imgLock = layout.findViewById(R.id.img_lock);
        txtNbArticles = (TextView) layout.findViewById(R.id.txt_nb_articles);
        txtEncaisser = (TextView) layout.findViewById(R.id.txt_encaisser_label);
        txtValueEncaissement = (PriceTextView) layout.findViewById(R.id.txt_encaisser);
        refreshFooter();
    }

    private void initListener() {
        viewOptions.setOnClickListener(onClickLayoutOptions);
        DisplayUtils.addRippleEffect(viewOptions);
        View container = layout.findViewById(R.id.layout_client);
        container.setOnClickListener(onClickClient);
        DisplayUtils.addRippleEffect(container);
        View btnSearchClient = layout.findViewById(R.id.panier_txt_search_client);
        btnSearchClient.setOnClickListener(onClickSelectClient);
        DisplayUtils.addRippleEffect(btnSearchClient);
        View btnSearchCarteCliet = layout.findViewById(R.id.panier_txt_carte_client);
        btnSearchCarteCliet.setOnClickListener(onClickCarteClient);
        DisplayUtils.addRippleEffect(btnSearchCarteCliet);
        View lyfPay = layout.findViewById(R.id.panier_txt_client_lyfpay);
        lyfPay.setOnClickListener(onClientLyfPay);
        // Shown only when the module is active and also manages clients.
        lyfPay.setVisibility(ModuleLyfPay.isActif() && ModuleLyfPay.gestionClient()?View.VISIBLE:View.GONE);
        DisplayUtils.addRippleEffect(lyfPay);
        // Leaving the quote or order clears the current document and sends code 215 to the parent.
        // The listener logs the label shown at wiring time.
        layoutQuitterDocument.setOnClickListener(new LMOnClickListener(Log_User.Element.PANIER_FRAGMENT_OPTIONS_DEVIS_CLICK_QUITTER_DEVIS_COMMANDE, txtQuitterDocument.getText()) {
            @Override
            public void onClickDone(View v) {
                DocHolder.getInstance().clearCurrentDoc();
                onDataRefresh.onDataRefresh(215);
            }
        });
        addRemise.setOnClickListener(onAddRemise);
        addAnimationMarketing.setOnClickListener(onAddAnimationMarketing);
        btnRappelTicket.setOnClickListener(onClickRappel);

        Encaissement.OnClickEncaisser encaisser = new Encaissement.OnClickEncaisser(getActivity());
        encaisser.setResultListener(new Encaissement.OnClickEncaisser.ResultListener() {
            @Override
            public void onResult(Encaissement.OnClickEncaisser.Result result) {
                // Only the already-validated result is handled here, by clearing the document and
                // refreshing with 412; every other result leaves the panel as it is.
                if(result == Encaissement.OnClickEncaisser.Result.VENTE_ALREADY_VALIDATED) {
                    DocHolder.getInstance().clearCurrentDoc();
                    refresh(412);
                }
            }
        });
        btnEncaisser.setOnClickListener(encaisser);

        // After a free-cash entry, the parent gets code 234, the lines reload and the free-cash
        // visibility is checked again.
        encaissementLibre.setOnListener(() -> {
                onDataRefresh.onDataRefresh(new LMBRefreshData(234));
                newDragRecyclerViewAdapter.refresh();
                refreshEncaissementLibre();
            });

        btnEnvoyerDocument.setOnClickListener(new LMOnClickListener(Log_User.Element.PANIER_FRAGMENT_ENVOYER_DOC, new Object[0]) {
            @Override
            public void onClickDone(View v) {
                // The current document is read at click time, so the popup always works on the
                // document showing then.
                PopupSendMailTicket popup  = new PopupSendMailTicket(DocHolder.getInstance().getCurrentDoc(), false);
                popup.show(activity);
            }
        });

        btnImprimerDocument.setOnClickListener(new LMOnClickListener(Log_User.Element.PANIER_FRAGMENT_IMPRIMER_DOC, new Object[0]) {
            @Override
            public void onClickDone(View v) {
                // As with sending, the document passed to print is read when the button is
                // clicked.
                PrintTicketPopupActivity.open(activity, DocHolder.getInstance().getCurrentDoc());
            }
        });

        DisplayUtils.addRippleEffect(addRemise, addAnimationMarketing, btnRappelTicket);
    }

    /**
     * A single receiver bound to this fragment, used as the drag listener of the basket panel.
     */
    private final ItemToReceiveListener itemToReceiveListener = new ItemToReceiveListener(AccueilPanierFragment.this);

    private final LMOnClickListener onClickClient = new LMOnClickListener(Log_User.Element.PANIER_CLICK_CLIENT) {
        @Override
        public void onClickDone(View v) {
            // Opening the client directory requires the admin permission for the client directory.
            // Without it, the missing permission is logged and a permission toast is shown.
            if(VendeurHolder.getCurrentVendeur().canAdminAnnuaireClients()) {
                logCurrentClient();
                Clients.openWithCurrentClient(getActivity(), false);
            } else {
                Log_Dev.vente.i(AccueilPanierFragment.class, "onClickClient", "Autorisation requise : " + LMBPermission.Permission.perm_acces_annuaire_clients);
                RCToast.autorisationRequise(activity);
            }
        }
    };

    private final LMOnClickListener onClickSelectClient = new LMOnClickListener(Log_User.Element.PANIER_CLICK_RECHERCHER_CLIENT) {
        @Override
        public void onClickDone(View v) {
            KeyboardUtils.hideKeyboard(getActivity());
            // Same permission rule as the header click, but refusal shows a plain toast. The
            // directory opens with an empty search.
            if(VendeurHolder.getCurrentVendeur().canAdminAnnuaireClients()) {
                logCurrentClient();
                Clients.open(getActivity(), "");
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.autorisation_requise), Toast.LENGTH_SHORT).show();
            }
        }
    };

    private final LMOnClickListener onClickCarteClient = new LMOnClickListener(Log_User.Element.PANIER_CLICK_CARTE_FIDELITE) {
        @Override
        public void onClickDone(View v) {
            KeyboardUtils.hideKeyboard(activity);
            PopupIdentifyClient popupIdentifyClient = new PopupIdentifyClient(activity, new PopupIdentifyClient.SelectClientAfterIdentify(activity, new ListenerUtils.SelectClientListener() {
                @Override
                public void onSuccess(Client client) {
                    // On success the list refreshes with 412, then the client header is rebuilt
                    // again. Errors leave the panel unchanged.
                    refresh(new LMBRefreshData(412));
                    initClient();
                }

                @Override
                public void onError(LMDocument.ResultSetClient resultSetClient) {

                }
            }));
            popupIdentifyClient.show();
        }
    };

    private final LMOnClickListener onClientLyfPay = new LMOnClickListener(Log_User.Element.PANIER_CLICK_CLIENT_LYFPAY) {
        @Override
        public void onClickDone(View v) {
            KeyboardUtils.hideKeyboard(activity);
            PopupIdentifyClient.PopupIdentifyClientLyfPay popupIdentifyClient = new PopupIdentifyClient.PopupIdentifyClientLyfPay(activity, new PopupIdentifyClient.SelectClientAfterIdentify(activity, new ListenerUtils.SelectClientListener() {
                @Override
                public void onSuccess(Client client) {
                    // Same success handling as the card lookup but without the extra initClient;
                    // refresh already rebuilds the client header.
                    refresh(new LMBRefreshData(412));
                }

                @Override
                public void onError(LMDocument.ResultSetClient resultSetClient) {

                }
            }));
            popupIdentifyClient.show();
        }
    };

    private final LMOnClickListener onClickLayoutOptions = new LMOnClickListener(Log_User.Element.PANIER_CLICK_OPTIONS) {
        @Override
        public void onClickDone(View v) {
            KeyboardUtils.hideKeyboard(getActivity());
            // Quotes reuse the single quote options fragment with code 10. Other documents get a
            // new options fragment, stored so that code 777 can reach it.
            if (DocHolder.getInstance().isDevis()) {
                panierOptionsDevisFragment.show(new LMBRefreshData(10));
            } else {
                panierOptionsPanierFragment = new PanierOptionsPanierFragment(getActivity(), (RefreshFragmentManager) container, onDataRefresh);
                panierOptionsPanierFragment.show(new LMBRefreshData());
            }
        }
    };

    private final LMOnClickListener onClickRappel = new LMOnClickListener(Log_User.Element.PANIER_CLICK_RAPPEL) {
        @Override
        public void onClickDone(View v) {
            // A new waiting-ticket fragment is created on each click and stored so that code 777
            // can be passed to it.
            waitingTicketFragment = new AccueilWaitingTicketFragment(getActivity(), container, onDataRefresh);
            waitingTicketFragment.show();
        }
    };

    private final LMOnClickListener onAddRemise =  new LMOnClickListener(Log_User.Element.PANIER_CLICK_REMISE) {
        @Override
        public void onClickDone(View v) {
            // With no current document the click does nothing. Otherwise a popup anchored to the
            // button offers a global discount or selecting the lines to discount.
            if (DocHolder.getInstance().isNotNull()) {
                final List<AbovePopupLine> lines = new ArrayList<>();
                lines.add(new AbovePopupLine.Basic(activity.getString(R.string.remise_globale), new AbovePopupLink() {
                    @Override
                    public void onClick() {
                        Log_User.logClick(Log_User.Element.PANIER_CLICK_REMISE_GLOBALE);
                        AccueilAddRemiseFragment popupGlobale = new AccueilAddRemiseFragment.Globale(activity, container, onDataRefresh);
                        popupGlobale.show();
                    }
                }));
                lines.add(new AbovePopupLine.Basic(activity.getString(R.string.remiser_lignes), new AbovePopupLink() {
                    @Override
                    public void onClick() {
                        Log_User.logClick(Log_User.Element.PANIER_CLICK_REMISER_LIGNES);
                        AccueilSelectLinesFragment accueilSelectLinesFragment = new AccueilSelectLinesFragment(activity, container, onDataRefresh);
                        accueilSelectLinesFragment.show();
                    }
                }));
                AbovePopup popup = new AbovePopup(lines);
                popup.show(v);
            }
        }
    };

    private final LMOnClickListener onAddAnimationMarketing =  new LMOnClickListener(Log_User.Element.PANIER_CLICK_ANIMATION_MARKETING) {
        @Override
        public void onClickDone(View v) {
            // Opens a new marketing-animation fragment on each click, sharing the parent callback.
            AccueilAnimationMarketingFragment popupAnimationMarketing = new AccueilAnimationMarketingFragment(activity, container, onDataRefresh);
            popupAnimationMarketing.show();
        }
    };

    /**
     * The quit control is visible for any quote, or for an order that has a document with at least
     * one entry. For other kinds the label keeps its previous text while hidden.
     */
    private void refreshHeader() {

        LMDocument currentDoc = DocHolder.getInstance().getCurrentDoc();

        ViewUtils.setViewsVisibleOnCondition((DocHolder.getInstance().isDevis() || (DocHolder.getInstance().isCommande() && (currentDoc != null && !currentDoc.isEmpty()))), layoutQuitterDocument);
        if (DocHolder.getInstance().isDevis()) {
            txtQuitterDocument.setText(CommonsCore.getResourceString(activity, R.string.quitter_devis));
        } else if (DocHolder.getInstance().isCommande()) {
            txtQuitterDocument.setText(CommonsCore.getResourceString(activity, R.string.quitter));
        }

    }

    /**
     * Each optional button is visible only when the document's options list includes its flag;
     * discount and marketing buttons also need their feature switches, and marketing also needs
     * the active profile check. The main button is chosen by checking sale, delivery, order and
     * quote in that order. If none match, the main buttons keep their previous state, while the
     * amount is updated in every case.
     */
    private void refreshFooter() {
        refreshNbWaitingVentes();

        List<LMDocument.DocumentOptions> docOptions = DocHolder.getInstance().getDocumentOptions();

        ViewUtils.setViewsVisibleOnCondition(docOptions.contains(LMDocument.DocumentOptions.REMISE_GLOBALE) && Fonctionnalites.vente.gestionRemiseGlobale.get(), addRemise);
        ViewUtils.setViewsVisibleOnCondition(docOptions.contains(LMDocument.DocumentOptions.ANIMATION_MARKETING) && ProfileHolder.isActiveProfileLMB() && Fonctionnalites.vente.animationsMarketing.get(), addAnimationMarketing);
        ViewUtils.setViewsVisibleOnCondition(docOptions.contains(LMDocument.DocumentOptions.OPTIONS_GENERALES), viewOptions);
        ViewUtils.setViewsVisibleOnCondition(docOptions.contains(LMDocument.DocumentOptions.MISE_EN_ATTENTE), btnRappelTicket);
        ViewUtils.setViewsVisibleOnCondition(docOptions.contains(LMDocument.DocumentOptions.LIVRAISON), btnTransport);
        ViewUtils.setViewsVisibleOnCondition(docOptions.contains(LMDocument.DocumentOptions.ENVOI), btnEnvoyerDocument);
        ViewUtils.setViewsVisibleOnCondition(docOptions.contains(LMDocument.DocumentOptions.IMPRESSION), btnImprimerDocument);

        imgLock.setVisibility(View.GONE);


        refreshNbArticles();

        //Bouton principal
        if (DocHolder.getInstance().isVente()) {
            btnEncaisser.setVisibility(View.VISIBLE);
            layoutBtnAction.setVisibility(View.GONE);
            // A zero or positive amount shows the cash-in label. A negative amount, for example
            // -5.00, shows the refund label and the lock icon.
            if (DocHolder.getInstance().getMontant().compareTo(BigDecimal.ZERO) >= 0) {
                txtEncaisser.setText(activity.getResources().getString(R.string.encaisser));
            } else {
                imgLock.setVisibility(View.VISIBLE);
                txtEncaisser.setText(activity.getResources().getString(R.string.bouton_rembourser));
            }
        } else if (DocHolder.getInstance().isBLC()) {
            btnEncaisser.setVisibility(View.GONE);
            layoutBtnAction.setVisibility(View.VISIBLE);
            btnAction.setVisibility(View.VISIBLE);
            btnAction.setText(CommonsCore.getResourceString(activity, R.string.livrer));
            // A new listener is built on each footer refresh. When the delivery process finishes,
            // the panel refreshes with 412.
            btnAction.setOnClickListener(new PerformedClickListener(Log_User.Element.PANIER_FRAGMENT_OPTIONS_CLICK_ACTION, CommonsCore.getResourceString(activity, R.string.livrer)) {
                @Override
                public void performClick(View v) {
                    LivraisonBlcProcess.start(activity, DocHolder.getInstance().getCurrentDoc(), new Runnable() {
                        @Override
                        public void run() {
                            refresh(new LMBRefreshData(412));
                        }
                    });
                }
            });
        } else if (DocHolder.getInstance().isCommande()) {
            btnEncaisser.setVisibility(View.GONE);
            layoutBtnAction.setVisibility(View.VISIBLE);
            btnAction.setVisibility(View.VISIBLE);
            btnAction.setText(CommonsCore.getResourceString(activity, R.string.next));
            btnAction.setOnClickListener(new PerformedClickListener(Log_User.Element.PANIER_FRAGMENT_OPTIONS_CLICK_ACTION, CommonsCore.getResourceString(activity, R.string.next)) {
                @Override
                public void performClick(View v) {
                    LMDocument doc = DocHolder.getInstance().getCurrentDoc();

                    // An order must have a client (id above 0) before the order-cycle activity
                    // opens; otherwise a warning popup appears.
                    if(doc != null && doc.getIdClient() > 0) {
                        RCFragmentActivity.startActivityWithFadeOut(activity, new Intent(activity, CycleDeCommandeActivity.class));
                    }
                    else{
                        new MessagePopupNice(CommonsCore.getResourceString(activity, R.string.warning_association_client_commande), CommonsCore.getResourceString(activity, R.string.warning)).show(activity);
                    }

                }
            });
        } else if (DocHolder.getInstance().isDevis()) {
            btnEncaisser.setVisibility(View.GONE);
            layoutBtnAction.setVisibility(View.VISIBLE);
            // Assumes that isDevis means the current document is an LMBDevis, because the cast
            // would fail otherwise.
            LMBDevis.DevisStatut status = ((LMBDevis)DocHolder.getInstance().getCurrentDoc()).getStatut();
            String devisStatut = DevisUtils.getLabelButtonDevis(this.activity, ((LMBDevis)DocHolder.getInstance().getCurrentDoc()).getStatut());
            // An empty label for the status hides the action button entirely.
            btnAction.setVisibility(devisStatut.isEmpty()?View.GONE:View.VISIBLE);
            btnAction.setText(devisStatut);
            // Only the statuses listed below get a listener here; any other status keeps whatever
            // listener the button already had.
            switch (status) {
                case ensaisie:
                    btnAction.setOnClickListener(onClickDevisPret);
                    break;
                case encours:
                case valide:
                    btnAction.setOnClickListener(onClickDevisAccepte);
                    break;
            }
        }
        BigDecimal value = DocHolder.getInstance().getMontant();
        // The amount is converted by DeviseHolder before display, and toPlainString keeps values
        // such as 1000 out of exponent notation.
        value = DeviseHolder.convertAmtForShowing(value);
        txtValueEncaissement.setText(value.toPlainString());
    }

    /**
     * When the second count is non-zero, both counts are shown with the positive/negative format,
     * for example (3, 1). Otherwise only the first is shown. Trailing zeros are stripped so 2.000
     * reads 2, and with no document the count is "0".
     */
    private void refreshNbArticles() {
        LMDocument currentDoc = DocHolder.getInstance().getCurrentDoc();
        if (currentDoc != null) {
            Pair<BigDecimal, BigDecimal> nbArticles = currentDoc.getNbArticlesDetails();
            if (nbArticles.second.compareTo(BigDecimal.ZERO) != 0) {
                txtNbArticles.setText(CommonsCore.getResourceString(activity, R.string.nb_articles_positif_negatif, nbArticles.first.stripTrailingZeros().toPlainString(), nbArticles.second.stripTrailingZeros().toPlainString()));
            } else {
                txtNbArticles.setText(CommonsCore.getResourceString(activity, R.string.nb_articles_value, nbArticles.first.stripTrailingZeros().toPlainString()));
            }
        } else {
            txtNbArticles.setText(CommonsCore.getResourceString(activity, R.string.nb_articles_value, "0"));
        }
    }

    private void refreshNbWaitingVentes() {
        long nbVentesEnAttente = getNbWaitingVentes();
        alreadyWaitingVentesNb.setVisibility(nbVentesEnAttente > 0 ? View.VISIBLE : View.GONE);
        alreadyWaitingVentesNb.setText(String.valueOf(nbVentesEnAttente));
    }

    /**
     * Counts rows in the sales table with the on-hold status, leaving out the current document's
     * id so the open sale is never counted in its own badge.
     */
    private long getNbWaitingVentes() {
        String whereStatut = "vente_statut= '" + LMBVente.VenteStatus.enattente + "'";
        String whereId = "id_vente <> " + DocHolder.getInstance().getCurrentId();
        return QueryExecutor.rawSelectInt(
                "SELECT count(*) FROM ventes"
                        + " WHERE " + whereStatut + " AND " + whereId);
    }

    /**
     * Visible only when the free-cash variable is on and the app is not on the GL template, and
     * either the document is not a quote or it is a quote still in ensaisie status. The separator
     * follows the same rule.
     */
    private void refreshEncaissementLibre() {
        boolean encaisserLibreActif = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CAISSE_ENCAISSEMENT_LIBRE_ACTIVE);

        ViewUtils.setViewsVisibleOnCondition(encaisserLibreActif && !ApplicationTemplate.isGL() && (!DocHolder.getInstance().isDevis() || ((LMBDevis)DocHolder.getInstance().getCurrentDoc()).getStatut().equals(LMBDevis.DevisStatut.ensaisie)), View.VISIBLE, View.GONE, encaissementLibre, encaissementLibreSeparator);
    }

    /**
     * Lines and discounts are counted together, so a basket holding only a discount still shows
     * the list. At zero the selection is cleared and the empty prompt shown; with no document the
     * list stays visible.
     */
    private void showHintMessage() {
        LMDocument doc = DocHolder.getInstance().getCurrentDoc();
        if (doc != null) {
            int itemsTotalNumber = doc.getDocLines().size() + doc.getRemises().size();
            if (itemsTotalNumber <= 0) {
                List<Integer> listExt = new ArrayList<>();
                newDragRecyclerViewAdapter.setSelectedLines(listExt);
                txtEmptyLayout.setVisibility(View.VISIBLE);
                docLinesRecyclerView.setVisibility(View.GONE);
                txtEmptyClickToAdd.setText(activity.getResources().getString(R.string.click_to_add));
            } else {
                txtEmptyLayout.setVisibility(View.GONE);
                docLinesRecyclerView.setVisibility(View.VISIBLE);
            }
        } else {
            txtEmptyLayout.setVisibility(View.GONE);
            docLinesRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empties each given view, drops any text still being composed and removes its focus.
     */
    private void clearTextAndFocus(TextView... views) {
        for (TextView view : views) {
            view.setText("");
            view.clearComposingText();
            view.clearFocus();
        }
    }

    /**
     * Codes sent to this panel as a callback go through the same dispatch as direct refreshes.
     */
    @Override
    public void onDataRefresh(LMBRefreshData refreshData) {
        refresh(refreshData);
    }

    /**
     * Writes to the dev log whether a client is already linked, just before a client screen opens.
     */
    private void logCurrentClient() {
        Client currentClient = DocHolder.getInstance().getCurrentClient();
        if (currentClient != null) {
            Log_Dev.vente.i(AccueilPanierFragment.class, "logCurrentClient", "Un client est déjà associé à la vente : " + currentClient.getDisplayableName());
        } else {
            Log_Dev.vente.i(AccueilPanierFragment.class, "logCurrentClient", "Aucun client n'est encore associé à la vente");
        }
    }

    /**
     * Assigns fixed identifiers to the rappel, discount, cash-in label and options views.
     */
    private void setAppiumIds() {
        Appium.setId(btnRappelTicket, Appium.AppiumId.ENCAISSEMENT_BTN_RAPPEL_TICKET);
        Appium.setId(addRemise, Appium.AppiumId.ENCAISSEMENT_BTN_AJOUTER_REMISE);
        Appium.setId(txtEncaisser, Appium.AppiumId.ENCAISSEMENT_BTN_ENCAISSER);
        Appium.setId(viewOptions, Appium.AppiumId.ENCAISSEMENT_BTN_OPTIONS);
    }

    /**
     * Lets other classes reach the free-cash layout, which is null until initView has run.
     */
    public EncaissementLibreLayout getEncaissementLibreLayout(){
        return encaissementLibre;
    }
}
