/*
 * Base for the phone screens that share the side drawer menu. It holds one click listener per
 * drawer entry; each is a PerformedClickListener tagged with a Log_User element, and most close
 * the drawer before opening another screen. initDrawerMenu builds the entry list from the current
 * seller's rights, feature flags, cash-register access and the terminal state, then hands it to
 * the menu adapter. onResume closes the drawer each time the screen comes back into view.
 */
package fr.zalritia.rovercash.smartphone.ui.activity;

import android.content.Intent;
import android.view.View;

import fr.zalritia.commons.SCOFonctionnalities;
import fr.zalritia.commons.activities.Accueil;
import fr.zalritia.commons.activities.MenuComponent;
import fr.zalritia.commons.activities.MenuComponentDivider;
import fr.zalritia.commons.activities.caisse.activity.Caisse;
import fr.zalritia.commons.activities.encaissement.PaymentListener;
import fr.zalritia.commons.activities.phone.LMBPhoneActivity;
import fr.zalritia.commons.activities.popup.SwitchDevicePopup;
import fr.zalritia.commons.activities.retour.RetourArticle;
import fr.zalritia.commons.graphics.adapter.RCMenuAdapter;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.ActionAccess;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.model.terminalCaisse.LMBTiroirCaisse;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.accueil.RCPhoneAccueilActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.caisse.RCPhoneEtatCaisseActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.configuration_new.RCPhoneConfigurationActivity;
import fr.zalritia.rovercash.tablet.ui.activity.LMBTabletActivity;
import fr.zalritia.rovercash.tablet.ui.activity.caisse.RCCaisseActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class RCPhoneActivity extends LMBPhoneActivity {

    /**
     * The numbers are the page indexes of RCPhoneAccueilActivity: 2 for checkout, 0 for clients, 1
     * for catalogue.
     */
    private final View.OnClickListener goToPanier = new startAccueilAtIndex(2, Log_User.Element.GLOBAL_MENU_CLICK_ENCAISSEMENT);

    private final View.OnClickListener goToClients = new startAccueilAtIndex(0, Log_User.Element.GLOBAL_MENU_CLICK_CLIENTS);
    private final View.OnClickListener goToCatalogue = new startAccueilAtIndex(1, Log_User.Element.GLOBAL_MENU_CLICK_CATALOGUE);

    private final View.OnClickListener goToRetourProduitListener = new PerformedClickListener(Log_User.Element.GLOBAL_MENU_CLICK_RETOUR_ARTICLE) {
        @Override
        public void performClick(View v) {
            closeMainDrawer();
            RetourArticle.open(RCPhoneActivity.this, null);
        }
    };

    private final View.OnClickListener operationCaisseActivity = new PerformedClickListener(Log_User.Element.GLOBAL_MENU_CLICK_ETAT_CAISSE) {
        @Override
        public void performClick(View v) {
            closeMainDrawer();
            // On a shared register with no drawer chosen yet, the user picks a drawer first.
            // Otherwise the matching screen opens directly.
            if (TerminalCaisseHolder.getInstance().isCaissePartage() && !TerminalCaisseHolder.getInstance().hasTiroir()) {
                SwitchDevicePopup.TiroirsCaisse.build(getActivity())
                        .open(getActivity(), o -> {
                            // A null result, meaning nothing was picked, does nothing. A selected
                            // drawer opens the state screen if the terminal is open and
                            // RCCaisseActivity if it is not. Any other object is only logged.
                            if (o instanceof LMBTiroirCaisse) {
                                Log_Dev.caisse.d(PaymentListener.class, "launchSelectTiroirCaisse", "Tiroir caisse séléctionné : " + ((LMBTiroirCaisse) o).getDisplayableRefInterne());
                                startRCFragmentActivity(new Intent(RCPhoneActivity.this, TerminalCaisseHolder.getInstance().isTerminalOpen() ? RCPhoneEtatCaisseActivity.class : RCCaisseActivity.class));
                            } else if (o != null) {
                                Log_Dev.caisse.e(LMBTabletActivity.class, "operationCaisseActivity", "Tiroir caisse malformé");
                            }
                        });
            }else{
                startRCFragmentActivity(new Intent(RCPhoneActivity.this, TerminalCaisseHolder.getInstance().isTerminalOpen() ? RCPhoneEtatCaisseActivity.class : RCCaisseActivity.class));

            }
        }
    };

    /**
     * Offered instead of cash operations when the terminal has no drawer and is not shared. It
     * logs under the same element as operationCaisseActivity.
     */
    private final View.OnClickListener closeTerminal = new PerformedClickListener(Log_User.Element.GLOBAL_MENU_CLICK_ETAT_CAISSE) {
        @Override
        public void performClick(View v) {
            YesNoPopupNice popup = new YesNoPopupNice(getString(R.string.fermer_le_terminal));
            popup.setOnValidateListener(aBoolean -> {
                // Only a yes answer marks the terminal closed and then disconnects. A no leaves
                // everything unchanged.
                if (aBoolean) {
                    TerminalCaisseHolder.getInstance().setTerminalOpen(false);
                    deconnection();
                }
            });
            popup.show(getActivity());

        }
    };

    private final View.OnClickListener goToHistoListener = new PerformedClickListener(Log_User.Element.GLOBAL_MENU_CLICK_HISTORIQUE_VENTES) {
        @Override
        public void performClick(View v) {
            // This listener does not close the drawer; onResume closes it when the user returns.
            // The result comes back with request code 254.
            startLMBPhoneActivityForResult(new Intent(RCPhoneActivity.this, RCPHistorique.class), 254);
        }
    };

    private final View.OnClickListener goToCompteUser = new PerformedClickListener(Log_User.Element.GLOBAL_MENU_CLICK_COMPTE_USER) {
        @Override
        public void performClick(View v) {
            closeMainDrawer();
            startRCFragmentActivity(new Intent(RCPhoneActivity.this, RCPCompteUserActivity.class));
        }
    };

    private final View.OnClickListener goToConfigListener = new PerformedClickListener(Log_User.Element.GLOBAL_MENU_CLICK_CONFIGURATION) {
        @Override
        public void performClick(View v) {
            startLMBPhoneActivity(new Intent(RCPhoneActivity.this, RCPhoneConfigurationActivity.class));
        }
    };

    private final PerformedClickListener onClickEtatSysteme = new PerformedClickListener(Log_User.Element.GLOBAL_MENU_CLICK_ETAT_SYSTEME) {
        @Override
        public void performClick(View v) {
            closeMainDrawer();
            Accueil.VerificationSysteme.EtatSystemeActivity.open(RCPhoneActivity.this);

        }
    };

    private final PerformedClickListener onClickModeSCO = new PerformedClickListener(Log_User.Element.GLOBAL_MENU_CLICK_MODE_SCO) {
        @Override
        public void performClick(View v) {
            closeMainDrawer();
            // If the register still has to be opened, the register screen is shown first.
            // Otherwise SCO mode is started, and a warning popup appears when starting it returns
            // false.
            if (!TerminalCaisseHolder.getInstance().needOpenCaisse()) {
                if (!SCOFonctionnalities.start(getActivity()))
                    MessagePopupNice.show(getActivity(), getString(R.string.sco_not_allowed), getString(R.string.warning));
            } else {
                Caisse.open(getActivity());
            }
        }
    };

    /**
     * Protected, unlike the other listeners, so subclasses can attach the same disconnect action
     * to their own views.
     */
    protected final View.OnClickListener goToDecoListener = new PerformedClickListener(Log_User.Element.GLOBAL_MENU_CLICK_DECONNECTION) {
        @Override
        public void performClick(View view) {
            closeMainDrawer();
            askDeconnectionFromApp();
        }
    };

    @Override
    protected void initAll() {
        super.initAll();
        // Hides the tablet_service_state view from the inherited layout. findViewById returns null
        // when the id is absent, so the layout must contain it.
        findViewById(R.id.tablet_service_state).setVisibility(View.GONE);
    }

    @Override
    protected void initDrawerMenu() {
        super.initDrawerMenu();
        LMBVendeur vendeur = VendeurHolder.getInstance().getCurrent();
        // With no current seller, the app is restarted and the menu adapter is never set.
        if(vendeur == null){
            CommonsCore.restartApp(this);
            return;
        }
        List<MenuComponent> menuComponents = new ArrayList<>();
        menuComponents.add(new MenuComponent(this, R.string.titre_encaissement, goToPanier));
        if (Fonctionnalites.vente.retourDepuisTicket.get())
            menuComponents.add(new MenuComponent(this, R.string.retour_articles, goToRetourProduitListener));
        menuComponents.add(new MenuComponentDivider());

        // The divider is added only when at least one of the clients or catalogue entries was
        // added, so no empty section appears.
        if(vendeur.canAdminAnnuaireClients() || vendeur.canAdminCatalogue()){
            if(vendeur.canAdminAnnuaireClients()){
                menuComponents.add(new MenuComponent(this, R.string.clients, goToClients));
            }
            if(vendeur.canAdminCatalogue()){
                menuComponents.add(new MenuComponent(this, R.string.catalog, goToCatalogue));
            }
            menuComponents.add(new MenuComponentDivider());
        }
        if (ActionAccess.getInstance().operationsDeCaisse()) {
            // A drawer or a shared register gives the cash-operations entry. Otherwise the entry
            // closes the terminal.
            if (TerminalCaisseHolder.getInstance().hasTiroir() || TerminalCaisseHolder.getInstance().isCaissePartage())
                menuComponents.add(new MenuComponent(this, R.string.operations_de_caisse, operationCaisseActivity));
            else menuComponents.add(new MenuComponent(this, R.string.menu_terminal, closeTerminal));
        }
        // The divider is added exactly once after history and cash operations. For example, a
        // seller without history rights but with cash operations gets the divider from the else
        // branch. Without either right, no divider is added, so the account entry follows the
        // earlier divider directly.
        if(vendeur.canAdminHistorique()){
            menuComponents.add(new MenuComponent(this, R.string.historique, goToHistoListener));
            menuComponents.add(new MenuComponentDivider());
        }else{
            if (ActionAccess.getInstance().operationsDeCaisse()) {
                menuComponents.add(new MenuComponentDivider());
            }
        }
        menuComponents.add(new MenuComponent(this, R.string.menu_compte_user, goToCompteUser));
        menuComponents.add(new MenuComponentDivider());
        if(vendeur.canAdminConfig()){
            menuComponents.add(new MenuComponent(this, R.string.menu_conf, goToConfigListener));
        }
        menuComponents.add(new MenuComponent(this, R.string.menu_etat_systeme, onClickEtatSysteme));
        if(RoverCashVariableInstance.MODE_SCO.get()) menuComponents.add(new MenuComponent(this, R.string.menu_mode_sco, onClickModeSCO));
        menuComponents.add(new MenuComponentDivider());
        // The same disconnect listener is used in both cases; only the label changes to leaving
        // demo when the demo profile is active.
        menuComponents.add(new MenuComponent(this, ProfileHolder.isActiveProfileDemo() ? R.string.menu_leave_demo : R.string.menu_deco, goToDecoListener));
        menuView.setAdapter(new RCMenuAdapter(menuComponents));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes the drawer so it is shut when returning from screens opened without closing it,
        // such as history or configuration.
        closeMainDrawer();
    }

    /**
     * If the current screen is already the home activity, it switches page in place and closes the
     * drawer instead of starting a new activity. The intent is built either way but is only used
     * in the second case.
     */
    private class startAccueilAtIndex extends PerformedClickListener{

        private final int index;

        public startAccueilAtIndex(int index, Log_User.Element element) {
            super(element);
            this.index = index;
        }

        @Override
        public void performClick(View view) {
            Intent intent = new Intent(RCPhoneActivity.this, RCPhoneAccueilActivity.class);
            intent.putExtra("index_to_start", index);
            if(RCPhoneActivity.this instanceof  RCPhoneAccueilActivity){
                RCPhoneAccueilActivity.goToPage(RCPhoneActivity.this, index);
                closeMainDrawer();
            }else{
                startLMBPhoneActivity(intent);
            }
        }
    }

}
