/*
 * Hosts the register-operations screens and picks the first one from the current seller's rights:
 * a summary screen if they may see register amounts, otherwise a list of action buttons. Each
 * button action first checks the seller's own permission. Failing that, it asks a supervisor to
 * approve when supervisor intervention is allowed, and otherwise shows an "authorization required"
 * toast. Add-funds, withdraw and control actions open the cash drawer with a reference string
 * before showing their screen. On a shared register, the button screen loads the drawer content
 * from the server and merges its moves into totalDevisesMoves. That list is then handed to the
 * add-funds and withdraw screens.
 */
package fr.zalritia.commons.activities.caisse.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import fr.zalritia.commons.PermissionsManager;
import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.activities.MultiScreenActivity;
import fr.zalritia.commons.activities.ScreenActivity;
import fr.zalritia.commons.activities.caisse.CaisseSyntheseScreen;
import fr.zalritia.commons.activities.caisse.ControleDeCaisseScreen;
import fr.zalritia.commons.activities.caisse.HistoriqueDeCaisseScreen;
import fr.zalritia.commons.activities.caisse.componants.OperationDeCaisseScreen;
import fr.zalritia.commons.graphics.componants.TextViewColored;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.popup.communication.RadioPopupNice;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.core.ActionAccess;
import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.Selectable;
import fr.zalritia.core.ThreadPoolsManager;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.caisse.CaisseReglementDeviseTotal;
import fr.zalritia.core.caisse.OperationsDeCaisse;
import fr.zalritia.core.caisse.TiroirCaisseFromLMB;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.internet.httpRequest.LMBCaisseHttpRequest;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBPermission;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.model.ouvertureTiroir.MotifOuvertureTiroir;
import fr.zalritia.core.model.utils.CaisseControleUtils;
import fr.zalritia.core.monnayeur.MonnayeurModel;
import fr.zalritia.core.printer.DrawerManager;
import fr.zalritia.core.task.RCAsyncTask;
import fr.zalritia.core.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class OperationCaisseActivity extends MultiScreenActivity {

    /**
     * Set by NoRights.initContent so that onRefresh can rebuild the buttons into the same view
     * later.
     */
    protected ViewGroup mainLayout;
    /**
     * Per-payment-type and currency totals built from the drawer moves. NoRights.refreshButtons
     * replaces it with a new empty list on every rebuild, so it is filled only after the
     * shared-register server answer arrives; on a non-shared register it stays empty.
     */
    public List<CaisseReglementDeviseTotal> totalDevisesMoves = new ArrayList<>();

    public OperationCaisseActivity(RCFragmentActivity activity) {
        super(activity);
    }

    @Override
    protected ScreenActivity getMainScreen() {
        VendeurHolder vendeurHolder = VendeurHolder.getInstance();
        if (vendeurHolder.getCurrent().canVisualiserMontantsCaisse()) {
            return new CaisseSyntheseScreen(this, refreshMainScreen);
        } else {
            return new NoRights();
        }
    }

    /**
     * Handed to the summary screen so it can ask this host to redraw whichever screen is current.
     */
    public Runnable refreshMainScreen = new Runnable() {
        @Override
        public void run() {
            refreshCurrent();
        }
    };

    /**
     * Plain factory; each call builds a new host bound to the given activity.
     */
    public static OperationCaisseActivity get(RCFragmentActivity activity) {
        return new OperationCaisseActivity(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the soft keyboard hidden when coming back to these screens.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Clears the loading indicator that launchOuvertureCloture turns on before it starts
        // another activity, so it is gone on return.
        loading.setVisibility(View.GONE);
    }

    public void onClickControleCaisse() {
        // A shared register needs the network for control, so offline use is refused with a
        // message built from the request helper.
        if (TerminalCaisseHolder.getInstance().isCaissePartage() && !CommonsCore.isNetworkAvailable(getActivity())) {
            MessagePopupNice.show(getActivity(), LMBCaisseHttpRequest.getMessage(activity, 7, ""), activity.getString(R.string.impossible_acceder_controle_caisse));
        } else {
            // The drawer is opened before the screen checks its payment types, so it opens even
            // when control is then refused for having nothing to check.
            DrawerManager.openDrawer("CONTROL");
            ControleDeCaisseScreen controleScreen = new ControleDeCaisseScreen(this, VendeurHolder.getCurrentVendeur());
            // The control screen is built first only to learn whether any payment type needs
            // checking; an empty list shows a message instead of switching screens.
            if (controleScreen.getListReglementTypes().isEmpty()) {
                MessagePopupNice.show(getActivity(), activity.getString(R.string.aucun_reglement_necessite_controle), activity.getString(R.string.impossible_acceder_controle_caisse));
            } else {
                setCurrentScreen(controleScreen);
            }
        }
    }

    /**
     * Base for screens inside this host, holding the shared button actions: open drawer, add
     * funds, withdraw funds, control, and open or close the register.
     */
    public abstract static class OperationCaisseScreen extends ScreenActivity<OperationCaisseActivity> {

        public OperationCaisseScreen(OperationCaisseActivity activity) {
            super(activity);
        }

        protected void onClickOuvrirTiroir() {
            // Only active, non-system reasons are offered; with none, a toast is shown and the
            // drawer stays shut.
            final List<MotifOuvertureTiroir> motifs = UIFront.getListOf(MotifOuvertureTiroir.class, "SELECT * FROM tiroir_caisse_motifs_ouverture WHERE actif = 1 AND systeme = 0");
            if (motifs.isEmpty()) {
                RCToast.makeText(getActivity(), getString(R.string.no_motif_dispo));
                return;
            }
            RadioPopupNice radioPopupNice = new RadioPopupNice(getString(R.string.choisir_motif));
            radioPopupNice.setList(motifs);
            radioPopupNice.setOnValidateListener(new RadioPopupNice.OnPopupValidatedListener() {
                @Override
                public void onChoiceDone(Selectable choice) {
                    // The chosen item's id is used as an index into motifs, so this relies on the
                    // popup reporting ids as positions in the list it was given. The drawer is
                    // opened with that reason's reference and the hosting activity is then
                    // finished.
                    MotifOuvertureTiroir motif = motifs.get((int) choice.getId());
                    DrawerManager.openDrawer(motif.getRefMotifOuvertureCaisse());
                    getActivity().finish();
                }
            });
            radioPopupNice.show(getActivity());
        }

        protected void onClickAjouter(final List<CaisseReglementDeviseTotal> totalDevisesMoves) {
            // Direct path: a seller with the add-cash right goes straight to the screen, unless
            // the register is shared and offline.
            if (VendeurHolder.getCurrentVendeur().canAdminAjouterEspeces()) {
                if (TerminalCaisseHolder.getInstance().isCaissePartage() && !CommonsCore.isNetworkAvailable(getActivity())) {
                    MessagePopupNice.show(getActivity(), LMBCaisseHttpRequest.getMessage(getActivity(), 7, ""), getActivity().getString(R.string.impossible_acceder_apport_fond));
                } else {
                    startApportScreen(VendeurHolder.getCurrentVendeur(), totalDevisesMoves);
                }
            } else {
                // Without the right, a supervisor may approve when intervention is enabled. The
                // approving seller returned by the callback, not the current one, is the one
                // passed to the screen. A supervisor-approved request starts the screen without
                // the network check.
                if (ActionAccess.getInstance().interventionSuperviseur()) {
                    PermissionsManager.getInstance().askPermAjouterEspeces(getActivity(), new PermissionsManager.OnPermissionAccepted() {
                        @Override
                        public void accepted(boolean validated, LMBVendeur vendeur) {
                            if (validated) {
                                startApportScreen(vendeur, totalDevisesMoves);
                            }
                        }
                    });
                } else {
                    RCToast.makeText(getActivity(), getString(R.string.autorisation_requise));
                }
            }
        }

        /**
         * Opens the drawer with the add-funds reference, then shows the add-funds screen for the
         * given seller and totals; finishing that screen finishes the whole hosting activity.
         */
        private void startApportScreen(LMBVendeur vendeur, List<CaisseReglementDeviseTotal> totalDevisesMoves) {
            DrawerManager.openDrawer("APPORT");
            OperationDeCaisseScreen.ApportScreen ajouter = new OperationDeCaisseScreen.ApportScreen(multiScreenActivity, vendeur, totalDevisesMoves);
            ajouter.setOnFinished(new Runnable() {
                @Override
                public void run() {
                    getActivity().finish();
                }
            });
            setCurrentScreen(ajouter);
        }

        /**
         * Same three-way rule as onClickAjouter: own right, supervisor approval, or a toast. It
         * uses the withdraw right and its own offline message.
         */
        protected void onClickPrelever(final List<CaisseReglementDeviseTotal> totalDevisesMoves) {
            if (VendeurHolder.getCurrentVendeur().canAdminPreleverEspeces()) {
                if (TerminalCaisseHolder.getInstance().isCaissePartage() && !CommonsCore.isNetworkAvailable(getActivity())) {
                    MessagePopupNice.show(getActivity(), LMBCaisseHttpRequest.getMessage(getActivity(), 7, ""), getActivity().getString(R.string.impossible_acceder_prelevement_fond));
                } else {
                    startPrelevementScreen(VendeurHolder.getCurrentVendeur(), totalDevisesMoves);
                }
            } else {
                if (ActionAccess.getInstance().interventionSuperviseur()) {
                    PermissionsManager.getInstance().askPermPreleverEspeces(getActivity(), new PermissionsManager.OnPermissionAccepted() {
                        @Override
                        public void accepted(boolean validated, LMBVendeur vendeur) {
                            if (validated) {
                                startPrelevementScreen(vendeur, totalDevisesMoves);
                            }
                        }
                    });
                } else {
                    RCToast.makeText(getActivity(), getString(R.string.autorisation_requise));
                }
            }
        }

        /**
         * Control follows the same permission rule but hands off to the host's
         * onClickControleCaisse, which does its own shared-register network check.
         */
        protected void onClickControler() {
            Log_User.logClick(Log_User.Element.CAISSE_OUVERTURE_CLICK_CONTROLER_FOND_CAISSE);
            if (VendeurHolder.getCurrentVendeur().canAdminCaisseControleLibre()) {
                getMultiScreenActivity().onClickControleCaisse();
            } else {
                if (ActionAccess.getInstance().interventionSuperviseur()) {
                    PermissionsManager.getInstance().askPermControleCaisse(getActivity(), new PermissionsManager.OnPermissionAccepted() {
                        @Override
                        public void accepted(boolean validated, LMBVendeur vendeur) {
                            if (validated) {
                                getMultiScreenActivity().onClickControleCaisse();
                            }
                        }
                    });
                } else {
                    RCToast.makeText(getActivity(), getString(R.string.autorisation_requise));
                }
            }
        }

        /**
         * Mirror of startApportScreen for withdrawals, with its own drawer reference.
         */
        private void startPrelevementScreen(LMBVendeur vendeur, List<CaisseReglementDeviseTotal> totalDevisesMoves) {
            DrawerManager.openDrawer("PRELVMNT");
            OperationDeCaisseScreen.PrelevementScreen prelevement = new OperationDeCaisseScreen.PrelevementScreen(multiScreenActivity, vendeur, totalDevisesMoves);
            prelevement.setOnFinished(new Runnable() {
                @Override
                public void run() {
                    getActivity().finish();
                }
            });
            setCurrentScreen(prelevement);
        }

        protected void onClickOuvrirFermerCaisse() {
            // Both counts are read before deciding anything, since in-progress and waiting sales
            // block opening or closing in different ways.
            Long nbVentesEnAttente = CaisseControleUtils.nbVentesEnAttente();
            Long nbVentesEnCours = CaisseControleUtils.nbVentesEnCours();
            Log_Dev.caisse.i(getClass(), "onClickOuvrirFermerCaisse", "nb ventes en cours => " + nbVentesEnCours + " / nb ventes en attente => " + nbVentesEnAttente);
            if (nbVentesEnCours > 0) {
                Log_Dev.caisse.i(getClass(), "onClickOuvrirFermerCaisse", "Doc courant null => " + DocHolder.getInstance().isNotNull());
                // With a sale in progress, the request is refused if there is no current document,
                // or the current one has a client or any lines. Example: one sale in progress and
                // a current document with no client and an empty basket skips this branch. That
                // empty document is then cancelled and the flow goes on.
                if (!DocHolder.getInstance().isNotNull() || DocHolder.getInstance().getCurrentClient() != null || !DocHolder.getInstance().getContentList().isEmpty()) {
                    Log_Dev.caisse.i(getClass(), "onClickOuvrirFermerCaisse", "Vente courante non vide : client => " + DocHolder.getInstance().getCurrentClient() + " / panier vide => " + DocHolder.getInstance().getContentList().isEmpty());
                    showPopupVenteEnCours();
                    return;
                } else {
                    Log_Dev.caisse.i(getClass(), "onClickOuvrirFermerCaisse", "Fermeture de caisse avec un doc ouvert mais vide sans client. On annule le document");
                    DocHolder.getInstance().cancelCurrentDoc();
                }
            }
            // Waiting sales need the user's consent: on "yes" they are cancelled and the
            // open/close page starts. The return stops it from starting before the answer.
            if (nbVentesEnAttente > 0) {
                Log_Dev.caisse.i(getClass(), "onClickOuvrirFermerCaisse", "Impossible de fermer la caisse, " + nbVentesEnAttente + " ventes sont en attentes");
                YesNoPopupNice yesNoPopupNice = new YesNoPopupNice(getString(R.string.cloture_ventes_en_attente), getString(R.string.warning));
                yesNoPopupNice.setOnValidateListener((validated) -> {
                    if (validated) {
                        CaisseControleUtils.annuleVentesEnAttente(getActivity());
                        launchOuvertureCloture();
                    }
                });
                yesNoPopupNice.show(getActivity());
                return;
            }
            launchOuvertureCloture();
        }

        /**
         * Shows loading, waits 500 ms on the shared pool, then starts the open/close activity
         * chosen by the app bridge. onPostExecute runs the start on the UI thread.
         */
        protected void launchOuvertureCloture() {
            setLoading(true);
            new RCAsyncTask("Lancement de la page ouverture/cloture") {
                @Override
                protected Object doInBackground(Object[] params) {
                    AndroidUtils.sleep(500);
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    getActivity().startActivity(new Intent(getActivity(), ActivityBridge.getInstance().getCaisseActivity()));
                }
            }.executeOnExecutor(ThreadPoolsManager.SAFE_THREAD_POOL_EXECUTOR);
        }

        /**
         * Finishing the hosting activity on acknowledgement leaves the user back where the
         * operations were launched from.
         */
        private void showPopupVenteEnCours() {
            MessagePopupNice.show(getActivity(), getString(R.string.erreur_ventes_en_cours), getString(R.string.error)).setOnValidateListener(new MessagePopupNice.OnMessagePopupValidatedListener() {
                @Override
                public void onValidated() {
                    getActivity().finish();
                }
            });
        }

    }

    /**
     * Button-list screen shown to sellers who may not see register amounts; it still offers the
     * operations their rights and the drawer's flags allow.
     */
    private class NoRights extends OperationCaisseScreen {

        public NoRights() {
            super(OperationCaisseActivity.this);
        }

        @Override
        protected int getResLayoutId() {
            return R.layout.caisse_operations_activity;
        }

        @Override
        public void initContent(View contentView) {
            // Stored on the host so onRefresh can pass the same view back into initContent.
            mainLayout = (ViewGroup) contentView;
            TerminalCaisseHolder holder = TerminalCaisseHolder.getInstance();
            if (holder.isCaissePartage()) {
                try {
                    // Shared registers fetch the drawer content from the server and build buttons
                    // only when the answer arrives. If no drawer is known, NoTiroirCaisseException
                    // is thrown at once and no buttons are built.
                    TerminalCaisseHolder.getContenuFromLMB(getActivity(), new GetResponse<TiroirCaisseFromLMB>() {

                        @Override
                        public void onResponse(TiroirCaisseFromLMB tiroirCaisse) {
                            if (tiroirCaisse != null) {
                                // refreshButtons resets totalDevisesMoves, so it must run before
                                // the moves are merged in; in the other order the totals would be
                                // thrown away.
                                refreshButtons(mainLayout);
                                // Cash moves and the other register moves are joined, and each one
                                // is merged into the totals through
                                // CaisseReglementDeviseTotal.put.
                                List<OperationsDeCaisse.Move> moves = tiroirCaisse.getMovesEspeces(getActivity());
                                moves.addAll(tiroirCaisse.getMovesCaisses());
                                for (OperationsDeCaisse.Move move : moves) {
                                    CaisseReglementDeviseTotal.put(totalDevisesMoves, move);
                                }
                                Log_Dev.general.i(getClass(), "mytest", "taille des mouvs = " + moves.size());
                            } else {
                                // A null drawer is reported as a load error and leaves the button
                                // list unbuilt.
                                MessagePopupNice.show(NoRights.this.getActivity(), getString(R.string.impossible_charger_contenu_caisse), getString(R.string.error));
                            }
                        }

                        @Override
                        public void onFailed(String message) {
                            MessagePopupNice.show(getActivity(), message, getActivity().getString(R.string.impossible_acceder_contenu_caisse));
                        }
                    });
                } catch (TerminalCaisseHolder.NoTiroirCaisseException e) {
                    MessagePopupNice.show(getActivity(), getString(R.string.impossible_charger_contenu_caisse), getString(R.string.error));
                }
            } else {
                refreshButtons(mainLayout);
            }
        }

        /**
         * Clears the container and adds buttons in a fixed order, each shown only under its
         * condition. Example: on a shared register whose drawer allows both adding and
         * withdrawing, with the control feature enabled, only add, withdraw and control appear.
         */
        private void refreshButtons(View contentView) {
            TerminalCaisseHolder holder = TerminalCaisseHolder.getInstance();
            totalDevisesMoves = new ArrayList<>();
            LinearLayout containerLayout = contentView.findViewById(R.id.caisse_operations_container);
            containerLayout.removeAllViews();

            // Closing the register from here is offered only on a non-shared register and to
            // sellers with register management rights.
            if (!holder.isCaissePartage() && VendeurHolder.getCurrentVendeur().canAdminCaisseGestion()) {
                containerLayout.addView(addButton(getString(R.string.close_caisse), RCCommons.getColor(), R.color.blanc, "fermer_caisse", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log_User.logClick(Log_User.Element.CAISSE_OUVERTURE_CLICK_MODE_FERMETURE);
                        onClickOuvrirFermerCaisse();
                    }
                }));
            }
            // The manual drawer-opening button also needs a non-shared register with no coin
            // machine configured.
            if (VendeurHolder.getCurrentVendeur().canAdminOuvrirTiroirCaisse() && !holder.isCaissePartage() && MonnayeurModel.get() == null) {
                containerLayout.addView(addButton(getString(R.string.open_tiroir), R.color.gris_clair, R.color.gris_anthracite, "ouvrir_tiroir", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log_User.logClick(Log_User.Element.CAISSE_OUVERTURE_CLICK_MODE_OUVERTURE);
                        onClickOuvrirTiroir();
                    }
                }));
            }
            // Add and withdraw depend on the drawer's own flags, not on the seller; the permission
            // check happens at click time.
            if (holder.getTiroirCaisse().apportDisponible()) {
                containerLayout.addView(addButton(getString(R.string.add_fond), R.color.gris_clair, R.color.gris_anthracite, "ajouter_fonds", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log_User.logClick(Log_User.Element.CAISSE_OUVERTURE_CLICK_NOUVEAU_FOND_CAISSE);
                        // The click reads the field when it happens, so it gets the list filled
                        // after the server answer, not the one in place when the button was built.
                        onClickAjouter(totalDevisesMoves);
                    }
                }));
            }
            if (holder.getTiroirCaisse().prelevementDisponible()) {
                containerLayout.addView(addButton(getString(R.string.take_fond), R.color.gris_clair, R.color.gris_anthracite, "prelever_fonds", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log_User.logClick(Log_User.Element.CAISSE_OUVERTURE_CLICK_PRELEVER_FOND_CAISSE);
                        onClickPrelever(totalDevisesMoves);
                    }
                }));
            }
            // Control appears whenever the register-management feature is on; rights are checked
            // at click time.
            if (Fonctionnalites.caisse.gestionCaisse.get()) {
                containerLayout.addView(addButton(getString(R.string.controle_caisse), R.color.gris_clair, R.color.gris_anthracite, "controler_caisse", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log_User.logClick(Log_User.Element.CAISSE_OUVERTURE_CLICK_CONTROLER_FOND_CAISSE);
                        onClickControler();
                    }
                }));
            }

            // History is offered only on non-shared registers.
            if (!holder.isCaissePartage()) {
                containerLayout.addView(addButton(getString(R.string.historique), R.color.gris_clair, R.color.gris_anthracite, "historique_caisse", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log_User.logClick(Log_User.Element.CAISSE_CLICK_CONSULTER_HISTORIQUE_CAISSE);
                        setCurrentScreen(new HistoriqueDeCaisseScreen(multiScreenActivity));
                    }
                }));
            }
        }

        @Override
        protected void onRefresh() {
            super.onRefresh();
            // Rebuilds as initContent does, so in shared mode the totals are loaded again from the
            // server.
            initContent(OperationCaisseActivity.this.mainLayout);
        }

        /**
         * Builds a button with no permission, so its padlock is never shown.
         */
        private View addButton(String text, int backColor, int textColor, String contentDesc, View.OnClickListener listener) {
            return addButton(text, backColor, textColor, null, contentDesc, listener);
        }

        /**
         * Inflates a text-plus-padlock row and styles it as a rounded button. backColor and
         * textColor are color resource ids resolved here, and RCCommons.getColor() is passed in
         * the background slot as well.
         */
        private View addButton(String text, int backColor, int textColor, LMBPermission.Permission permission, String contentDesc, View.OnClickListener listener) {
            View buttonView = getActivity().getLayoutInflater().inflate(R.layout.simple_text_view_and_cadenas, null, false);
            TextViewColored tv = buttonView.findViewById(R.id.simple_text_view);
            // Height is 45 dp converted to pixels; the 10 vertical margins below are raw pixels,
            // since setMargins takes pixels.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) DisplayUtils.convertDpToPixel(45, getActivity()));
            lp.gravity = Gravity.CENTER;
            lp.setMargins(0, 10, 0, 10);
            tv.setTextColor(getActivity().getResources().getColor(textColor));
            tv.setSolidColor(backColor);
            tv.setText(text.toUpperCase());
            tv.setOnClickListener(listener);
            tv.setContentDescription(contentDesc);
            View cadenasBtn = buttonView.findViewById(R.id.cadenas);
            // The padlock is shown only when a permission is given and the current seller lacks
            // it; otherwise it keeps the layout's default visibility.
            if (permission != null && !VendeurHolder.getCurrentVendeur().isAllowedTo(permission)) {
                cadenasBtn.setVisibility(View.VISIBLE);
            }

            // mutate() gives this button its own drawable state, so recolouring it does not change
            // other views using the same resource. The cast needs the resource to be a shape
            // drawable, and setStroke(0, 0) removes its border.
            Drawable bgDrawable = getActivity().getResources().getDrawable(R.drawable.dr_rounded_violet).mutate();
            ((GradientDrawable) bgDrawable).setColor(ContextCompat.getColor(getActivity(), backColor));
            ((GradientDrawable) bgDrawable).setStroke(0, 0);

            buttonView.setBackground(bgDrawable);

            buttonView.setLayoutParams(lp);

            return buttonView;
        }
    }

}
