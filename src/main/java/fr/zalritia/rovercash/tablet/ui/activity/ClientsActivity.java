/*
 * Runs the client directory screen, with a search pane on the left and a right pane that holds a
 * client's card, the creation or edit form, or a notice that the seller may not create clients.
 * The layout is returned at once, and the panes are built 300 ms later on the main thread. The
 * search, creation and card panes report back through OnDataRefresh callbacks keyed by integer
 * codes: 874 shows a client, 877 goes back, 145 opens a blank form, 333 edits and 666 toggles the
 * options drawer. The first client shown comes from intent extras or from the client stored
 * through ClientUtils, which also carries clients to FicheClientActivity. Some options in the
 * right-hand drawer fill an extra container, and back press closes that container before it
 * finishes the activity.
 */
package fr.zalritia.rovercash.tablet.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import fr.zalritia.commons.PermissionsManager;
import fr.zalritia.commons.activities.clients.ClientAdvanceResearchActivity;
import fr.zalritia.commons.activities.clients.ClientOptionsManager;
import fr.zalritia.commons.activities.clients.ClientRechercheFragmentTemplate;
import fr.zalritia.commons.activities.clients.ClientsCreationFragment;
import fr.zalritia.commons.activities.clients.ClientsInfoFragment;
import fr.zalritia.commons.activities.clients.GLClientRechercheFragment;
import fr.zalritia.commons.activities.clients.LMBClientRechercheFragment;
import fr.zalritia.commons.activities.panier.OptionLine;
import fr.zalritia.commons.activities.retour.RetourArticle;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.utils.ListenerUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.variable.datas.InformationEnseigne;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.model.LMBPermission;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.ClientTierce;
import fr.zalritia.core.model.clients.ClientUtils;
import fr.zalritia.core.model.clients.GLClient;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.accueil.AccueilActivity;
import fr.zalritia.rovercash.tablet.ui.activity.client.CommandesClientActivity;
import fr.zalritia.rovercash.tablet.ui.activity.client.FicheClientActivity;
import fr.zalritia.rovercash.tablet.ui.activity.client.RCFicheClientAvantagesFragment;
import fr.zalritia.rovercash.tablet.ui.activity.client.RCFicheClientHistoFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ClientsActivity extends LMBTabletActivity {

    /**
     * Request codes for the client detail screen and the client orders screen; onActivityResult
     * dispatches on them, along with 687 for advanced search.
     */
    public static final int REQUEST_DETAIL_CLIENT = 645;
    public static final int REQUEST_COMMANDES_CLIENT = 646;
    /**
     * Root of the screen; its END drawer holds the option list built by initOptions.
     */
    private DrawerLayout mainLayout;
    /**
     * GL or LMB search variant chosen in initContent; it stays null until the delayed
     * initialisation has run.
     */
    private ClientRechercheFragmentTemplate fragmentRecherche;
    /**
     * Replaced by a new instance each time a client is shown, and null until the first one.
     */
    private ClientsInfoFragment fragmentAffichage;
    /**
     * Renders into the same FrameLayout as the card fragment, so showing one replaces the other in
     * the right pane.
     */
    private ClientsCreationFragment fragmentCreation;
    private FrameLayout containerClientFragment;
    /**
     * Shown in place of the right pane when no client is shown and the current seller has no
     * client admin right.
     */
    private View txtClientNotAllowedCreate;
    private ViewGroup layoutOptions;
    /**
     * Hosts the history or advantages pane opened from the drawer; while it is visible, back press
     * closes it instead of finishing.
     */
    private ViewGroup otherContainer;

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup parent) {
        // The inflated layout is returned straight away and initContent runs 300 ms later on the
        // main looper, so every field below stays null until then.
        mainLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.clients_activity, parent, false);
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initContent(mainLayout);
            }
        }, 300);
        return mainLayout;
    }

    @Override
    public String getPageTitle() {
        return String.valueOf(R.string.titre_clients_annuaire);
    }

    @Override
    protected void onVendeurSwitched() {
        // A seller without the directory admin right is sent home, but the refreshes below still
        // run on this activity.
        if (!VendeurHolder.getCurrentVendeur().canAdminAnnuaireClients()) {
            AccueilActivity.open(this);
        }
        // Code 777 is sent to the search pane and the card after a seller switch, and the right
        // pane is then rebuilt from the intent just as at start.
        fragmentRecherche.refresh(new LMBRefreshData(777));
        if(fragmentAffichage != null) {
            fragmentAffichage.refresh(new LMBRefreshData(777));
        }
        setAffichagePartieDroite();
    }

    private void initContent(View parent) {
        // Hides the loading placeholder that was visible during the 300 ms delay.
        parent.findViewById(R.id.loading).setVisibility(View.GONE);
        layoutOptions = parent.findViewById(R.id.layout_options);

        View layoutRecherche = parent.findViewById(R.id.clients_contenair_recherche_fragment);
        containerClientFragment = parent.findViewById(R.id.clients_contenair_creation_fragment);
        // The creation form and the client card both use this one container.
        FrameLayout afficheFragment = containerClientFragment;
        txtClientNotAllowedCreate = parent.findViewById(R.id.client_txt_not_allowed_create);

        // Search callbacks: 874 shows the client's card and ignores a null client, 145 opens a
        // blank creation form, 877 goes back, and 183 starts advanced search, whose result returns
        // through onActivityResult with code 687.
        OnDataRefresh onDataRefreshRecherche = new OnDataRefresh() {
            @Override
            public void onDataRefresh(LMBRefreshData refreshData) {
                switch (refreshData.code) {
                    case 874:
                        if (refreshData.obj != null) {
                            initFragmentAffichage((Client) refreshData.obj, false);
                        }
                        break;
                    case 145:
                        VendeurHolder.getInstance().getCurrent().canAdminClients();
                        fragmentCreation.show(new LMBRefreshData(145));
                        break;
                    case 877:
                        onBackPressed();
                        break;
                    case 183:
                        Intent newClientIntent = new Intent(getActivity(), ClientAdvanceResearchActivity.class);
                        startActivityForResult(newClientIntent, 687);
                        break;
                }
            }
        };

        // Creation callbacks: code 874 carries the saved client. GL shows its card inline.
        // Otherwise the detail screen opens, the client is selected in the search list with code
        // 138, and its card is placed under the detail screen.
        OnDataRefresh onDataRefreshCreation = new OnDataRefresh() {
            @Override
            public void onDataRefresh(LMBRefreshData refreshData) {
                if (refreshData.code == 874) {
                    Client client = (Client) refreshData.obj;
                    if(ApplicationTemplate.isGL()){
                        initFragmentAffichage(client, false);
                    }else {
                        Intent intent = new Intent(ClientsActivity.this, FicheClientActivity.class);
                        intent.putExtra("requestCode", REQUEST_DETAIL_CLIENT);
                        // The client reaches FicheClientActivity through ClientUtils storage, not
                        // as an intent extra, so it is stored before the start.
                        ClientUtils.storeClient(client);
                        startActivityForResult(intent, REQUEST_DETAIL_CLIENT);
                        fragmentRecherche.refresh(new LMBRefreshData(138, client));
                        initFragmentAffichage(client, false);
                    }
                }else if (refreshData.code == 877) {
                    onBackPressed();
                }
            }
        };

        // Each search variant accepts only its own client types; see the two inner classes below.
        if (ApplicationTemplate.isGL()) {
            fragmentRecherche = new GLClientsRechercheFragmentRedef(this, (ViewGroup) layoutRecherche, onDataRefreshRecherche);
        } else {
            fragmentRecherche = new ClientsRechercheFragmentRedef(this, (ViewGroup) layoutRecherche, onDataRefreshRecherche);
        }
        fragmentRecherche.show();

        // After the client is set on the current sale, success and error alike send 877 to the
        // form's own callback, which leads to onBackPressed.
        fragmentCreation = new ClientsCreationFragment(this, (ViewGroup) afficheFragment, onDataRefreshCreation) {
            @Override
            public void onSelectForCurrentVente(Client client) {
                ListenerUtils.setClientForCurrentVente(ClientsActivity.this, client, new ListenerUtils.SelectClientListener() {
                    @Override
                    public void onSuccess(Client client) {
                        onEnd();
                    }

                    @Override
                    public void onError(LMDocument.ResultSetClient resultSetClient) {
                        onEnd();
                    }

                    private void onEnd() {
                        onDataRefresh.onDataRefresh(new LMBRefreshData(877, null));
                    }
                });
            }
        };
        // Chooses the right pane content now that both fragments exist.
        setAffichagePartieDroite();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showVendeur();
        // Each time the activity returns to the foreground, the card on display is refreshed.
        if (fragmentAffichage != null) {
            fragmentAffichage.refresh();
        }
    }

    /**
     * Picks the right pane. A true "current_client" extra takes the sale's client; otherwise the
     * stored client is used unless a "client_mail" extra is given. A found client is selected in
     * the search list and shown as its card, or as the edit form when "edition_page" is true. With
     * no client, an admin seller gets the form, prefilled with the mail through code 146 or blank
     * through 145, and anyone else gets the notice. For example, with no extras, nothing stored
     * and an admin seller, this shows a blank form.
     */
    private void setAffichagePartieDroite() {
        Bundle extras = getIntent().getExtras();
        // With no extras the term is "", so the isNotBlank test below skips the search.
        String clientToSearch = extras == null ? "" : extras.getString(" client_to_search");
        String clientMail = getIntent().getStringExtra("client_mail");

        Client client = null;
        if(getIntent().getBooleanExtra("current_client", false)){
            client = DocHolder.getInstance().getCurrentClient();
        }else if(clientMail == null || clientMail.isEmpty()){
            client = ClientUtils.getStoredClient();
        }

        if (client != null) {
            fragmentRecherche.refresh(new LMBRefreshData(138, client));
            boolean intentEdition = getIntent().getBooleanExtra("edition_page", false);
            if(intentEdition) {
                fragmentCreation.show(new LMBRefreshData(874, client));
            }else {
                initFragmentAffichage(client, false);
            }
        }else if (VendeurHolder.getInstance().getCurrent().canAdminClients()) {
            containerClientFragment.setVisibility(View.VISIBLE);
            txtClientNotAllowedCreate.setVisibility(View.GONE);
            if(clientMail != null && !clientMail.isEmpty()){
                fragmentCreation.show(new LMBRefreshData(146, clientMail));
            }else {
                fragmentCreation.show(new LMBRefreshData(145));
            }
        } else {
            containerClientFragment.setVisibility(View.GONE);
            txtClientNotAllowedCreate.setVisibility(View.VISIBLE);
        }

        // Whatever the right pane shows, a non-blank term starts a search in the left pane with
        // code 541.
        if (StringUtils.isNotBlank(clientToSearch)) {
            fragmentRecherche.show(new LMBRefreshData(541, clientToSearch));
        }
    }

    /**
     * Builds a new card for the client and passes isExterne both to the card and to the detail
     * screen it may open.
     */
    private void initFragmentAffichage(Client client, boolean isExterne) {
        containerClientFragment.setVisibility(View.VISIBLE);
        txtClientNotAllowedCreate.setVisibility(View.GONE);
        // Card callbacks: 877 goes back, 333 opens the edit form on the client sent, and 666
        // toggles the END drawer. Any other code opens the detail screen for the client captured
        // here, not refreshData.obj.
        fragmentAffichage = new ClientsAffichageFragmentRedef(this, containerClientFragment, new OnDataRefresh() {
            @Override
            public void onDataRefresh(LMBRefreshData refreshData) {
                if (refreshData.code == 877) {
                    onBackPressed();
                } else if (refreshData.code == 333) {
                    fragmentCreation.show(new LMBRefreshData(874, refreshData.obj));
                }else if (refreshData.code == 666) {
                    if(mainLayout.isDrawerOpen(Gravity.END)){
                        mainLayout.closeDrawer(Gravity.END);
                    }else {
                        // Options are rebuilt on each opening so they reflect the current seller's
                        // rights and the client now shown.
                        initOptions((Client) refreshData.obj);
                        mainLayout.openDrawer(Gravity.END);
                    }
                } else {
                    Intent intent = new Intent(ClientsActivity.this, FicheClientActivity.class);
                    ClientUtils.storeClient(client);
                    intent.putExtra("requestCode", REQUEST_DETAIL_CLIENT);
                    intent.putExtra("isExterne", isExterne);
                    startActivityForResult(intent, REQUEST_DETAIL_CLIENT);
                }
            }
        }, client, isExterne);
        fragmentAffichage.show();
    }

    /**
     * Builds the drawer options. Orders is always added, history only if canDisplayInfos, edit
     * only if the seller canEditClient, and advantages only on GL when the enseigne is not BHV.
     * History, edit and advantages each close the drawer and show a toast instead of acting when
     * the client is confidential.
     */
    private void initOptions(Client client){
        otherContainer = mainLayout.findViewById(R.id.containerClient);
        List<OptionLine> options = new ArrayList<>();
        options.add(new ClientOptionsManager.OptionOpenCommandes(client.getNom_complet()) {
            // Looked up once for each option instance and shared by isAllowed and the supervisor
            // request.
            private final LMBPermission permCommandes = LMBPermission.getPermissionByName(LMBPermission.PermSpeGL.SPEC_CCM_ALLOW_VIEW_COMMANDE.name());
            @Override
            protected void onClick(Activity activity) {
                if(isAllowed()){
                    mainLayout.closeDrawer(Gravity.END);
                    Intent intent = new Intent(ClientsActivity.this, CommandesClientActivity.class);
                    intent.putExtra("ref_interne", client.getRef_interne());
                    startActivityForResult(intent, REQUEST_COMMANDES_CLIENT);
                }else {
                    // Without the right, a supervisor is asked. The drawer closes whatever the
                    // answer, and orders open only when result is true.
                    PermissionsManager.getInstance().askSuperviseurPermissions(getActivity(), Arrays.asList(permCommandes),
                            getString(R.string.need_permission_to_continue), new PermissionsManager.OnPermissionAccepted() {
                                @Override
                                public void accepted(boolean result, LMBVendeur vendeur) {
                                    mainLayout.closeDrawer(Gravity.END);
                                    if(result) {
                                        Intent intent = new Intent(ClientsActivity.this, CommandesClientActivity.class);
                                        intent.putExtra("ref_interne", client.getRef_interne());
                                        startActivityForResult(intent, REQUEST_COMMANDES_CLIENT);
                                    }
                                }
                            });
                }
            }

            @Override
            public boolean isAllowed() {
                return VendeurHolder.getCurrentVendeur().isAllowedTo(permCommandes);
            }
        });
        if(client.canDisplayInfos()){
            options.add(new ClientOptionsManager.OptionOpenHistorique(client.getNom_complet()){
                @Override
                protected void onClick(Activity activity) {
                    mainLayout.closeDrawer(Gravity.END);
                    if(client.isConfidentiel()){
                        RCToast.makeText(ClientsActivity.this, CommonsCore.getResourceString(ClientsActivity.this, R.string.can_show_client_confidentielle_histo));
                    }else {
                        // The history pane covers the screen in otherContainer and changes the
                        // title; executeOnBackPressed restores both.
                        otherContainer.setVisibility(View.VISIBLE);
                        setPageTitle(CommonsCore.getResourceString(ClientsActivity.this, R.string.titre_clients_historique));
                        new RCFicheClientHistoFragment(ClientsActivity.this, otherContainer, null, client, true).show();
                    }
                }

            });
        }
        if(VendeurHolder.getInstance().getCurrent().canEditClient(client)){
            options.add(new ClientOptionsManager.OptionModifierFiche(client.getNom_complet()){
                @Override
                protected void onClick(Activity activity) {
                    mainLayout.closeDrawer(Gravity.END);
                    if(client.isConfidentiel()){
                        RCToast.makeText(ClientsActivity.this, CommonsCore.getResourceString(ClientsActivity.this, R.string.fiche_client_confidentielle));
                    }else {
                        fragmentCreation.show(new LMBRefreshData(874, client));
                    }
                }
            });
        }
        if(ApplicationTemplate.isGL() && !InformationEnseigne.get().isBHVEnseigne()) {
            options.add(new ClientOptionsManager.OptionAvantages(client.getNom_complet()){
                @Override
                protected void onClick(Activity activity) {
                    mainLayout.closeDrawer(Gravity.END);
                    if(client.isConfidentiel()) {
                        RCToast.makeText(ClientsActivity.this, CommonsCore.getResourceString(ClientsActivity.this, R.string.fiche_client_confidentielle));
                    }else {
                        otherContainer.setVisibility(View.VISIBLE);
                        setPageTitle(CommonsCore.getResourceString(ClientsActivity.this, R.string.avantages));
                        new RCFicheClientAvantagesFragment(ClientsActivity.this, otherContainer, null, client).show();
                    }
                }
            });
        }

        // Cleared first, because this list is rebuilt every time the drawer opens.
        layoutOptions.removeAllViews();
        // Only the last displayed option keeps its separator
        View lastVu = null;
        for (OptionLine option : options){
            // An option that fails mustBeDisplayed gets no view, so lastVu ends on the last option
            // actually shown.
            if(option.mustBeDisplayed()){
                View view = option.getView(this, layoutOptions, true, option.getDescriptionName());
                view.findViewById(R.id.separator_view).setVisibility(View.GONE);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
                // Each row is fixed at 50 dp, converted to pixels for the screen density.
                lp.height = DisplayUtils.convertDpToPixelInt(50, this);
                view.setLayoutParams(lp);
                lastVu = view;
                layoutOptions.addView(view);
            }
        }
        // When no option is displayed, lastVu stays null and no separator is touched.
        if(lastVu != null) {
            lastVu.findViewById(R.id.separator_view).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean executeOnBackPressed() {
        // Back press first closes the extra pane, empties it and restores the directory title, and
        // only finishes the activity on a later press. It always returns true.
        if(otherContainer != null && otherContainer.getVisibility() == View.VISIBLE){
            setPageTitle(CommonsCore.getResourceString(ClientsActivity.this, R.string.titre_clients_annuaire));
            otherContainer.setVisibility(View.GONE);
            otherContainer.removeAllViews();
        }else {
            finish();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Detail screen results: 817 refreshes the search and shows a blank form to an admin
        // seller, 156 opens the edit form on the client the detail screen stored, and 13 finishes
        // this screen. Any other code is ignored.
        if (requestCode == REQUEST_DETAIL_CLIENT) {
            if (resultCode == 817) {
                fragmentRecherche.refresh();
                if(VendeurHolder.getInstance().getCurrent().canAdminClients()) {
                    fragmentCreation.show(new LMBRefreshData(145));
                }
            } else if(resultCode == 156) {
                Client editedClient = ClientUtils.getStoredClient();
                fragmentCreation.show(new LMBRefreshData(874, editedClient));
            }else if (resultCode == 13) {
                finish();
            }
        }

        // The advanced search returns its criteria as a map, which is run as a local search in the
        // left pane.
        if (requestCode == 687 && resultCode == RESULT_OK) {
            HashMap params = (HashMap) data.getSerializableExtra("client_params");
            fragmentRecherche.executeClientLocalSearch(params);
        }

        // When a return flow started from here completes, the app goes home.
        if (requestCode == RetourArticle.CODE_RETOUR_REQUEST && resultCode == RetourArticle.CODE_RETOUR_RESULT) {
            AccueilActivity.open(this);
        }
    }

    /**
     * The stored client is picked up by setAffichagePartieDroite, since the intent carries neither
     * "current_client" nor "client_mail", so the screen opens on that client's card. A null
     * requestCode starts the screen without waiting for a result.
     */
    public static void open(Activity activity, Client client, Integer requestCode) {
        Intent personnalIntent = new Intent(activity, ClientsActivity.class);
        ClientUtils.storeClient(client);

        if(requestCode == null) {
            activity.startActivity(personnalIntent);
        } else {
            activity.startActivityForResult(personnalIntent, requestCode);
        }
    }

    /**
     * Same as open without a request code; no "edition_page" extra is set, so the card is shown
     * rather than the edit form.
     */
    public static void openUpdate(Activity activity, Client client) {
        Intent personnalIntent = new Intent(activity, ClientsActivity.class);
        ClientUtils.storeClient(client);
        activity.startActivity(personnalIntent);
    }

    @Override
    public boolean managePendingEvents() {
        return true;
    }

    /**
     * GL search pane: a client is shown only if it is a GLClient. An external ClientTierce is
     * shown as internal and an external LMBClient as external. Selecting a GLClient or
     * ClientTierce for the sale goes back on success. Any other type gets an error popup.
     */
    private class GLClientsRechercheFragmentRedef extends GLClientRechercheFragment {
        private GLClientsRechercheFragmentRedef(Activity activity, ViewGroup layoutRecherche, OnDataRefresh onDataRefresh) {
            super(activity, layoutRecherche, onDataRefresh);
        }

        @Override
        public void onClientSelectForShow(Client client) {
            if (client instanceof GLClient) {
                initFragmentAffichage(client, false);
            } else {
                MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.error), CommonsCore.getResourceString(activity, R.string.error_occur));
            }
        }

        @Override
        public void onClientExterneSelectForShow(Client client) {
            if (client instanceof ClientTierce) {
                initFragmentAffichage(client, false);
            }else if (client instanceof LMBClient) {
                initFragmentAffichage(client, true);
            }else {
                MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.error), CommonsCore.getResourceString(activity, R.string.error_occur));
            }
        }

        @Override
        public void onClientClickedForSelect(Client client) {
            if (client instanceof GLClient || client instanceof ClientTierce) {
                ListenerUtils.setClientForCurrentVente(activity, client, new ListenerUtils.SelectClientListener() {
                    @Override
                    public void onSuccess(Client client) {
                        activity.onBackPressed();
                    }

                    @Override
                    public void onError(LMDocument.ResultSetClient errorType) {

                    }
                });
            } else {
                MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.error), CommonsCore.getResourceString(activity, R.string.error_occur));
            }
        }
    }

    /**
     * Client card whose select-for-sale sends 877 on success, which initFragmentAffichage's
     * callback turns into onBackPressed; an error leaves the screen as it is.
     */
    private class ClientsAffichageFragmentRedef extends ClientsInfoFragment {
        public ClientsAffichageFragmentRedef(Activity activity, ViewGroup layoutAffichage, OnDataRefresh onDataRefresh, Client client, boolean isExterne) {
            super(activity, layoutAffichage, onDataRefresh, client, isExterne);
        }

        @Override
        public void onSelectForCurrentVente(Client client) {
            ListenerUtils.setClientForCurrentVente(ClientsActivity.this, client, new ListenerUtils.SelectClientListener() {
                @Override
                public void onSuccess(Client client) {
                    onDataRefresh.onDataRefresh(new LMBRefreshData(877, null));
                }

                @Override
                public void onError(LMDocument.ResultSetClient errorType) {

                }
            });
        }
    }

    /**
     * LMB search pane: like the GL pane, but LMBClient is the only type it shows as its own or
     * lets be selected for the sale.
     */
    private class ClientsRechercheFragmentRedef extends LMBClientRechercheFragment {
        private ClientsRechercheFragmentRedef(Activity activity, ViewGroup layoutRecherche, OnDataRefresh onDataRefresh) {
            super(activity, layoutRecherche, onDataRefresh);
        }

        @Override
        public void onClientSelectForShow(Client client) {
            if (client instanceof LMBClient) {
                initFragmentAffichage(client, false);
            } else {
                MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.error), CommonsCore.getResourceString(activity, R.string.error_occur));
            }
        }

        @Override
        public void onClientExterneSelectForShow(Client client) {
            if (client instanceof ClientTierce) {
                initFragmentAffichage(client, false);
            }else if (client instanceof LMBClient) {
                initFragmentAffichage(client, true);
            }else {
                MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.error), CommonsCore.getResourceString(activity, R.string.error_occur));
            }
        }


        @Override
        public void onClientClickedForSelect(Client client) {
            if (client instanceof LMBClient) {
                ListenerUtils.setClientForCurrentVente(activity, client, new ListenerUtils.SelectClientListener() {
                    @Override
                    public void onSuccess(Client client) {
                        activity.onBackPressed();
                    }

                    @Override
                    public void onError(LMDocument.ResultSetClient errorType) {

                    }
                });
            } else {
                MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.error), CommonsCore.getResourceString(activity, R.string.error_occur));
            }
        }
    }
}
