/*
 * Builds and drives a grid of payment-mode tiles for the current sales document inside a given
 * ViewGroup, alongside a title view and a back button. The factory or the constructor sorts the
 * tiles by their order value and works out which modes clash with payments already on the
 * document. generatePayMethView then fills the grid, computing each tile's background and icon on
 * a background task. A tap either asks for supervisor permissions, opens a group as one tile per
 * mode, or hands a single mode to the payment listener, which may call back to show a card-type
 * grid. Modes that may not be used are gathered behind a padlock tile. A shared backPressed
 * runnable restores the main grid, and two one-second locks keep a back press and a payment start
 * apart.
 */
package fr.zalritia.commons.activities.encaissement;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.gridlayout.widget.GridLayout;

import fr.zalritia.commons.Appium;
import fr.zalritia.commons.PermissionsManager;
import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.activities.encaissement.displayedIcons.EncaissementIcons;
import fr.zalritia.commons.graphics.animation.AnimationUtils;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.payments.PaymentAddedListener;
import fr.zalritia.commons.process.reglement.ReglementSelecterProcess;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.clients.LMBClientAvoir;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementParamsManager;
import fr.zalritia.core.model.payment.ReglementUtils;
import fr.zalritia.core.model.payment.ReglementsTypes;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.utils.SQLUtils;
import fr.zalritia.core.utils.activity.ActivityListenable;
import fr.zalritia.tpe.CardType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Gère la présentation en grille des réglements possible et les actions liés à ceux-ci.
 */

public class ReglementsModesGrid {

    private ActivityListenable activityListenable;
    private TextView txtTitle;
    private ViewGroup parent;
    private View btnRetour;
    /**
     * Tiles of the main grid, sorted by trierOrdre; the runnable built by setUpBackPressed assigns
     * this field again when leaving a group or card-type grid.
     */
    private List<EncaissementIcons> encaissementIcons;
    private LMDocument document;
    /**
     * Amount handed to the payment listener when a single mode is tapped; actFor uses its own
     * amount instead.
     */
    private BigDecimal toPayValue;
    private PaymentListener paymentListener;
    /**
     * Back action while a sub-grid is shown, run by both the back button and onBackPressed; each
     * action sets it back to null, which makes onBackPressed return false again.
     */
    private Runnable backPressed;
    private PaymentAddedListener onPaymentAddedListener;
    /**
     * Locked for one second when a payment starts; while it is locked, onBackPressed swallows back
     * presses.
     */
    private BackButtonProof backButtonProofFromReglements = new BackButtonProof("Reglements");
    /**
     * Locked for one second when a back press is passed on to the caller; while it is locked, tile
     * taps and actFor start no payment.
     */
    private BackButtonProof backButtonProofFromEncaissement = new BackButtonProof("Encaissement");
    private DisplayGroupListener displayGroupListener;
    /**
     * Modes that clash with payments already on the document, computed only once in the
     * constructor from the document's payment list.
     */
    private List<ReglementUtils.ModeIncompatible> reglementsIncompatibles;
    /**
     * Entries hidden from the current grid, rebuilt on each displayEncaissementIcons pass and
     * shown through the padlock tile; isModeAutorise also reads it to avoid adding the same mode
     * twice.
     */
    private List<EncaissementIcons> encaissementIconsInactive;


    /**
     * Tile backgrounds cycled by display position: position cpt takes entry cpt % 6, so cpt 6
     * reuses the first colour and cpt 7 the second.
     */
    private static final List<Integer> COLOR_LIST = new LinkedList<>(Arrays.asList(
            R.drawable.p_pay_meth_grid_cell_blue_grey,
            R.drawable.p_pay_meth_cell_blue_dark,
            R.drawable.p_pay_meth_cell_grey_for_pay_meth,
            R.drawable.p_pay_meth_cell_blue_for_pay_meth,
            R.drawable.p_pay_meth_cell_gris_anthracite_dark,
            R.drawable.p_pay_meth_cell_blue_for_pay_meth_dark));

    /**
     * Background for a mode that cannot be used; callers draw it at alpha 60 out of 255 so the
     * tile looks faded.
     */
    private static final Integer COLOR_UNAVAILABLE = R.drawable.p_pay_meth_cell_grey_for_pay_meth;

    /**
     * Génère une nouvelle instance de {@link ReglementsModesGrid}
     *
     * @param activityListenable Activité appelante
     * @param txtTitle           Vue de texte du titre de la grille de réglement
     * @param gridLayout         Layout de la grille de réglement
     * @param btnRetour          Bouton pour pouvoir retourner sur la grille principale
     * @param onAddedListener    Action à réaliser lors de l'ajout d'un réglement
     * @return Une nouvelle instance de {@link ReglementsModesGrid}
     */
    public static ReglementsModesGrid generateFor(ActivityListenable activityListenable, TextView txtTitle, GridLayout gridLayout, View btnRetour, PaymentAddedListener onAddedListener) {
        // The flag passed to getEncaissementIcons is true only when the remaining amount is
        // strictly above zero, so a zero balance gives false; the factory passes no
        // DisplayGroupListener, so group open and close notifications are skipped.
        LMDocument doc = DocHolder.getInstance().getCurrentDoc();
        BigDecimal toPay = doc.getReglements().getToPayValue();
        List<EncaissementIcons> listIcones = EncaissementIcons.getEncaissementIcons(activityListenable.getActivity(), doc, toPay.compareTo(BigDecimal.ZERO) > 0);
        return new ReglementsModesGrid(activityListenable,
                txtTitle,
                gridLayout,
                btnRetour,
                listIcones,
                doc,
                toPay,
                onAddedListener, null);
    }

    /**
     * Génère une nouvelle instance de {@link ReglementsModesGrid}
     *
     * @param activityListenable     Activité appelante
     * @param txtTitle               Vue de texte du titre de la grille de réglement
     * @param gridLayout             Layout de la grille de réglement
     * @param btnRetour              Bouton pour pouvoir retourner sur la grille principale
     * @param encaissementIcons      Liste les réglements à afficher
     * @param document               {@link LMDocument} du réglement
     * @param toPayValue             Montant du réglement
     * @param onAddedListener        Action à réaliser lors de l'ajout d'un réglement
     * @param displayGroupListener   Action à réaliser lorsqu'un mode de réglement groupé est sélectionné
     */
    public ReglementsModesGrid(ActivityListenable activityListenable, TextView txtTitle, ViewGroup gridLayout, View btnRetour,
                               List<EncaissementIcons> encaissementIcons, LMDocument document, BigDecimal toPayValue,
                               PaymentAddedListener onAddedListener, DisplayGroupListener displayGroupListener) {
        this.activityListenable = activityListenable;
        this.paymentListener = new PaymentListener();
        this.txtTitle = txtTitle;
        this.parent = gridLayout;
        this.btnRetour = btnRetour;
        // trierOrdre sorts a copy, so the caller's list keeps its own order.
        Log_Dev.reglement.i(getClass(), "ReglementsModesGrid", "Liste des règlements à afficher : " + SQLUtils.format(encaissementIcons));
        this.encaissementIcons = trierOrdre(encaissementIcons);
        this.document = document;
        this.toPayValue = toPayValue;
        this.onPaymentAddedListener = onAddedListener;
        this.displayGroupListener = displayGroupListener;
        // Incompatibilities reflect the payments on the document at construction time only.
        this.reglementsIncompatibles = ReglementUtils.getReglementsModesIncompatibles(document.getReglementList());
    }


    /**
     * Affiche la grille des réglement
     */
    public void generatePayMethView() {
        Log_Dev.reglement.i(getClass(), "generatePayMethView", "Affichage des règlements");
        // The click callback reads the encaissementIcons field when tapped, so the OnClickGroup it
        // creates returns to whichever main list is current at that moment.
        generateViews(encaissementIcons,
                new OnClickItem() {
                    @Override
                    protected void onClick(Object o) {
                        new OnClickGroup((EncaissementIcons) o, encaissementIcons).performClick(null);
                    }
                });
    }

    /**
     * Effectue le réglement d'un mode particulier sans passer par la grille de réglement
     * @param reglementAvenirCache Réglement à effectuer
     */
    @SuppressWarnings("unused")
    public void actFor(Reglement reglementAvenirCache) {
        // Pays with the given pending payment's own amount, mode and currency instead of
        // toPayValue; nothing happens if a back press reached the caller less than a second ago,
        // and otherwise back presses are swallowed for the next second.
        if(backButtonProofFromEncaissement.canPress()) {
            backButtonProofFromReglements.lockPress();
            new PaymentListenerRapide().onClick(activityListenable.getActivity(), document,
                    reglementAvenirCache.getAmount(),
                    reglementAvenirCache.getReglementMode(),
                    reglementAvenirCache.getDevise().getKeyValue(),
                    onPaymentAddedListener, new ReglementSelecterProcess.AskCardTypeListener() {
                        @Override
                        public void askCardType(ReglementMode modeSelected, List<CardType> listCardType) {
                            // A single card type starts the card process at once; with several, a
                            // card-type grid is shown and back returns to the current main list.
                            if (listCardType.size() == 1) {
                                paymentListener.launchCardProcess(modeSelected, listCardType.get(0));
                            } else {
                                setUpBackPressed(encaissementIcons);
                                generateViews(getListCardTypeWithLibelle(modeSelected, listCardType), new OnClickItem() {
                                    @Override
                                    public void onClick(Object o) {
                                        paymentListener.launchCardProcess(modeSelected, ((CardTypeLibelle) o).getCardType());
                                    }
                                });
                            }
                        }
                    });
        }
    }

    /**
     * Time-based lock: lockPress sets a deadline one second ahead and canPress is true only
     * strictly after it, e.g. a lock at t=5000 ms blocks until t=6001 ms. lockedUntil starts at 0,
     * so canPress is true from the start; the name only appears in the log.
     */
    private static class BackButtonProof {

        private long lockedUntil;
        private String name;

        private BackButtonProof(String name) {
            lockedUntil = 0;
            this.name = name;
        }

        private void lockPress() {
            Log_Dev.activity.i(BackButtonProof.class, name + ".lockPress");
            lockedUntil = System.currentTimeMillis() + (1000);
        }

        private boolean canPress() {
            return (System.currentTimeMillis() > lockedUntil);
        }
    }

    /**
     * Runs inside the AsyncTask's doInBackground in generateViewModeReglement, so the main-looper
     * test below is normally false there. Single-mode tiles get the cycled colour when available
     * and not clashing, otherwise a faded grey; group tiles are faded only when none of their
     * modes is available.
     */
    private static Drawable getBackground(Context context, LMDocument document, int cpt, Object co, List<ReglementUtils.ModeIncompatible> reglementsIncompatibles) {

        // The SCO template uses one black-border drawable for every tile, whatever the
        // availability.
        if (ApplicationTemplate.isSCO()) {
            return ContextCompat.getDrawable(context, R.drawable.dr_border_black_10);
        }

        if (co instanceof EncaissementIcons) {
            EncaissementIcons icon = (EncaissementIcons) co;
            if (icon.getReglementModes().size() == 1) {
                EncaissementIcons.ReglementModeWithStatut reglementModeWithStatut = icon.getReglementModes().get(0);
                if (reglementModeWithStatut.getStatutForVente().isAvailable()
                        && !ReglementUtils.ModeIncompatible.containsReglementMode(reglementsIncompatibles, reglementModeWithStatut.getReglementMode())) {
                    // On the UI thread, or when the status has no extra asynchronous information,
                    // the stored status is trusted; otherwise it is fetched again here, off the UI
                    // thread.
                    if (Looper.myLooper() == Looper.getMainLooper() ||
                            !reglementModeWithStatut.getStatutForVente().hasMoreInfosAsync()) {
                        return ContextCompat.getDrawable(context, COLOR_LIST.get(cpt % COLOR_LIST.size()));
                    } else {
                        // The status is written back onto the tile, so later availability checks
                        // on tap see the refreshed value. The flag is false only when the
                        // document's remaining amount is negative: -5.00 gives false, while 0 and
                        // 12.50 give true.
                        reglementModeWithStatut.setStatutForVente(reglementModeWithStatut.getReglementMode().getStatutForVente(document, !(document.getToPayValue().compareTo(BigDecimal.ZERO) < 0)));
                        if (reglementModeWithStatut.getStatutForVente().isAvailable()) {
                            return ContextCompat.getDrawable(context, COLOR_LIST.get(cpt % COLOR_LIST.size()));
                        } else {
                            Log_Dev.reglement.i(ReglementMode.class, "generatePayMethView", "Reglement : " + icon.getLibGroup() + " statut " + reglementModeWithStatut.getStatutForVente().getMessage(context));
                            Drawable drawable = ContextCompat.getDrawable(context, COLOR_UNAVAILABLE);
                            drawable.setAlpha(60);
                            return drawable;
                        }
                    }
                } else {
                    Log_Dev.reglement.i(ReglementMode.class, "generatePayMethView", "Reglement : " + icon.getLibGroup() + " statut " + reglementModeWithStatut.getStatutForVente().getMessage(context));
                    Drawable drawable = ContextCompat.getDrawable(context, COLOR_UNAVAILABLE);
                    drawable.setAlpha(60);
                    return drawable;
                }
            } else {
                // Unlike the single-mode case, clashing modes are not considered here;
                // availability alone decides whether the group tile is faded.
                Drawable drawable = ContextCompat.getDrawable(context, COLOR_LIST.get(cpt % COLOR_LIST.size()));
                for (EncaissementIcons.ReglementModeWithStatut rmws : icon.getReglementModes()) {
                    if (rmws.getStatutForVente().isAvailable()) {
                        return drawable;
                    }
                }
                drawable.setAlpha(60);
                return drawable;
            }
        }
        // Entries other than EncaissementIcons, such as card types, always get the cycled colour.
        return ContextCompat.getDrawable(context, COLOR_LIST.get(cpt % COLOR_LIST.size()));
    }

    /**
     * A card type uses its own resource when its id is positive, else the coloured icon of the
     * incoming bank-card mode. A tile uses its own drawable id when positive, else its first
     * mode's icon, and null when it has no modes. Any object that is not a CardTypeLibelle is cast
     * to EncaissementIcons.
     */
    private static Drawable getIcon(Context context, Object co) {
        Drawable drawable = null;
        if (co instanceof CardTypeLibelle) {
            CardTypeLibelle cardTypeLibelle = (CardTypeLibelle) co;
            if (cardTypeLibelle.getCardType().getResID() > 0) {
                drawable = ContextCompat.getDrawable(context, cardTypeLibelle.getCardType().getResID());
            } else {
                drawable = RCCommons.getColoredDrawable(context, ReglementMode.getCarteBancaireEntrant().getDrawableID());
            }
        } else {
            EncaissementIcons icon = (EncaissementIcons) co;
            if (icon.getDrawableId() > 0) {
                drawable = RCCommons.getColoredDrawable(context, icon.getDrawableId());
            } else if (icon.getReglementModes().size() >= 1) {
                drawable = RCCommons.getColoredDrawable(context, icon.getReglementModes().get(0).getReglementMode().getDrawableID());
            }
        }
        return drawable;
    }

    /**
     * Same two-way split as getIcon: a card type's label, otherwise the tile's group label.
     */
    private static String getLibelle(Object co) {
        if (co instanceof CardTypeLibelle) {
            return ((CardTypeLibelle) co).getLibelle();
        } else {
            return ((EncaissementIcons) co).getLibGroup();
        }
    }

    /**
     * Tap action for one grid entry; it receives the entry object itself, an EncaissementIcons or
     * a CardTypeLibelle depending on the grid.
     */
    private abstract static class OnClickItem {
        protected abstract void onClick(Object o);
    }

    /**
     * Change la grille de réglement par un autre vue (utilisé pour changer ou passer d'un mode principal à un sous-réglement),
     * et applique un effet d'apparition du nouveau contenu.
     *
     * @param toDisplay Données à afficher
     */
    private void generateViews(final List toDisplay, final OnClickItem onClickItem) {
        // An empty grid is filled at once; otherwise the old tiles fade out over 250 ms and the
        // grid is rebuilt in the fade's callback.
        if (parent.getChildCount() == 0) {
            displayEncaissementIcons(toDisplay, onClickItem);
        } else {
            AnimationUtils.fadeOut(parent, 250, new Runnable() {
                @Override
                public void run() {
                    displayEncaissementIcons(toDisplay, onClickItem);
                }
            });
        }
    }

    /**
     * Affiche réglement possible
     *
     * @param toDisplay   Données à afficher
     * @param onClickItem Action à réaliser lors du clique sur un réglement
     */
    private void displayEncaissementIcons(final List toDisplay, final OnClickItem onClickItem) {
        // Reset before the loop because isModeAutorise adds entries to this list while the loop
        // runs.
        encaissementIconsInactive = new ArrayList<>();
        parent.setVisibility(View.VISIBLE);
        parent.removeAllViews();
        // cpt counts shown tiles only, so it is both the insertion index and the colour index and
        // hidden entries leave no gap: entries A allowed, B hidden, C allowed give A at 0, C at 1
        // and the padlock at 2.
        int cpt = 0;
        for (int i = 0; i < toDisplay.size(); i++) {
            Object co = toDisplay.get(i);

            if(isModeAutorise(co)){
                generateViewModeReglement(onClickItem, cpt, co);
                cpt++;
            }else{
                // The cast or the first-mode lookup may throw; the exception is swallowed so that
                // only this log line is lost.
                try {
                    EncaissementIcons icon = (EncaissementIcons) toDisplay.get(i);
                    Log_Dev.reglement.i(getClass(), "generateViewModeReglement", "Règlement non autorisé : " + icon.getLibGroup() + " / statut " + icon.getReglementModes().get(0).getStatutForVente().getMessage(CommonsCore.getContext()));
                }catch (Exception ignored){

                }
                // isModeAutorise returns true for every entry that is not an EncaissementIcons, so
                // this cast only sees tiles. A hidden group is added as a whole, after any
                // per-mode entries isModeAutorise already added for its clashing modes.
                encaissementIconsInactive.add((EncaissementIcons) toDisplay.get(i));
            }
        }

        // The padlock tile goes after the shown tiles, at index cpt, and takes colour cpt % 6.
        if(encaissementIconsInactive.size() > 0){
            String libelle = CommonsCore.getResourceString(parent.getContext(), R.string.modes_reglements_inactifs);
            View icon = generateLayoutIcon(cpt, libelle, R.drawable.padlock, onClickItem);
            parent.addView(icon, cpt);
            AnimationUtils.fadeIn(icon, 250);
            Appium.setId(icon, Appium.AppiumId.REGLEMENT_PAIEMENT_METHODE_PAIEMENT, libelle.toLowerCase());
        }
    }

    /**
     * Shows every hidden entry without filtering, using the same tap action, so tapping one goes
     * through OnClickGroup and its error popups. The back action set here rebuilds the main grid
     * and clears itself, so the next back press goes to the caller.
     */
    private void displayEncaissementIconsInactifs(final List toDisplay, final OnClickItem onClickItem){
        parent.setVisibility(View.VISIBLE);
        parent.removeAllViews();
        int cpt = 0;
        for (int i = 0; i < toDisplay.size(); i++) {
            generateViewModeReglement(onClickItem, cpt, toDisplay.get(i));
            cpt++;
        }

        btnRetour.setVisibility(View.VISIBLE);
        backPressed = () -> {
            Log_User.logClick(Log_User.Element.ENCAISSEMENT_CLICK_GRID_REGLEMENTS_BACK, txtTitle != null ? txtTitle.getText().toString() : "");
            generatePayMethView();
            btnRetour.setOnClickListener(null);
            btnRetour.setVisibility(View.GONE);
            backPressed = null;
        };
        btnRetour.setOnClickListener(v -> backPressed.run());
    }

    /**
     * Entries that are not tiles are always allowed. A single-mode tile is allowed when its mode
     * is available and not clashing. A group is allowed at its first mode that is both available
     * and compatible; a group with no modes is hidden.
     */
    private boolean isModeAutorise(Object co){
        if (co instanceof EncaissementIcons) {
            EncaissementIcons icon = (EncaissementIcons) co;
            if (icon.getReglementModes().size() == 1) {
                EncaissementIcons.ReglementModeWithStatut reglementModeWithStatut = icon.getReglementModes().get(0);
                return reglementModeWithStatut.getStatutForVente().isAvailable()
                        && !ReglementUtils.ModeIncompatible.containsReglementMode(reglementsIncompatibles, reglementModeWithStatut.getReglementMode());
            } else {
                for (EncaissementIcons.ReglementModeWithStatut rmws : icon.getReglementModes()) {
                    boolean compatible = !ReglementUtils.ModeIncompatible.containsReglementMode(reglementsIncompatibles, rmws.getReglementMode());
                    if (rmws.getStatutForVente().isAvailable() && compatible) {
                        return true;
                    }
                    // Each clashing mode met before that point gets its status set to unavailable
                    // and becomes its own inactive entry, even when the group is later allowed.
                    // Duplicates are detected by comparing the key of the first mode of each
                    // inactive entry.
                    if(!compatible && icon.getReglementModes().size() > 1){
                        boolean modeAlreadyUnactive = false;
                        for(EncaissementIcons encaIco : encaissementIconsInactive){
                            if(encaIco.getReglementModes() != null
                                    && !encaIco.getReglementModes().isEmpty()
                                    && (encaIco.getReglementModes().get(0).getReglementMode().getKeyValue() == rmws.getReglementMode().getKeyValue())){
                                modeAlreadyUnactive = true;
                                break;
                            }
                        }
                        if(!modeAlreadyUnactive){
                            rmws.setStatutForVente(ReglementsTypes.StatutForVente.getStatutUnavailable(R.string.mode_incompatible));
                            encaissementIconsInactive.add(new EncaissementIcons(rmws.getReglementMode().getLibelle(), Arrays.asList(rmws)));
                        }
                    }
                }
                return false;
            }
        }else{
            return true;
        }
    }


    /**
     * Affiche la vue du réglement
     * @param onClickItem Action à réaliser lors du clique sur un réglement
     * @param cpt Numéro de position du réglement
     * @param co Données de réglement
     */
    private void generateViewModeReglement(OnClickItem onClickItem, int cpt, Object co) {
        // The tile is inflated against the grid but not attached, then inserted at index cpt; the
        // AsyncTask sets the background and icon later, so the tile can fade in before they
        // appear.
        final Context context = parent.getContext();

        PaymentIconeHolder layoutIds = new PaymentIconeHolder();

        final View currentViewLayout = LayoutInflater.from(parent.getContext()).inflate(layoutIds.getLayoutResId(), parent, false);

        ImageView img = currentViewLayout.findViewById(layoutIds.getIconResId());

        // doInBackground runs off the UI thread, which is why getBackground may refresh a status
        // there; onPostExecute runs on the UI thread and applies any non-null drawable to the
        // views captured above.
        new AsyncTask<Void, Void, Void>() {

            Drawable drawableBg, drawableIcon;

            @Override
            protected Void doInBackground(Void... voids) {
                drawableBg = getBackground(context, document, cpt, co, reglementsIncompatibles);
                drawableIcon = getIcon(context, co);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (drawableBg != null) {
                    View imgZone = currentViewLayout.findViewById(layoutIds.getZoneResId());
                    imgZone.setBackground(drawableBg);
                }

                if (drawableIcon != null) {
                    img.setImageDrawable(drawableIcon);
                }
            }
        }.execute();

        if (co instanceof EncaissementIcons) {
            // Si c'est un client, on va récupérer les avoirs restant et on les affiches sur l'icone.
            if (DocHolder.getInstance().getCurrentClient() instanceof LMBClient) {
                // Only the tile's first mode is checked, and the badge appears only for an
                // incoming credit-note mode.
                EncaissementIcons.ReglementModeWithStatut reglementWithStatut = ((EncaissementIcons) co).getReglementModes().get(0);
                if (reglementWithStatut.getReglementMode().getReglementType().isAvoir() && reglementWithStatut.getReglementMode().isEntrant()) {
                    final Client client = document.getClient();
                    LMBClientAvoir.getAvoirsDisponibleFromClient(document, client, new LMBClientAvoir.AvoirsResult() {
                        @Override
                        public void run(final LMBClientAvoir.ResultAvoirs result) {
                            // Posting to the main looper keeps the badge update on the UI thread,
                            // whatever thread delivers the result; the badge stays hidden when the
                            // count is 0.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (client != null) {
                                        Log_Dev.reglement.i(getClass(), "generateViewModeReglement", "Le client " + client.getNom_complet() + " a " + result.avoirs.size() + " avoirs");

                                    } else {
                                        Log_Dev.reglement.i(getClass(), "generateViewModeReglement", "Le client 'inconnu' a " + result.avoirs.size() + " avoirs");
                                    }
                                    if (result.avoirs.size() > 0) {
                                        TextView pastille = currentViewLayout.findViewById(layoutIds.getPastilleResId());
                                        pastille.setVisibility(View.VISIBLE);
                                        pastille.setText(String.valueOf(result.avoirs.size()));
                                    }
                                }
                            });
                        }
                    });
                }
            }

            EncaissementIcons tmpCo = (EncaissementIcons) co;
            // A disabled tile stays visible and tappable, at 60% opacity with its lock view shown;
            // tapping it makes OnClickGroup ask for supervisor permissions.
            if(!tmpCo.isEnable()){
                List permList = tmpCo.getPermissions();
                Log_Dev.reglement.i(getClass(), "generateViewModeReglement", "Le règlement " + tmpCo.getLibGroup() + " est désactivé : " + SQLUtils.format(permList));
                currentViewLayout.setAlpha(.6f);
                View lockView = currentViewLayout.findViewById(layoutIds.getLockId());
                lockView.setVisibility(View.VISIBLE);
            }
        }

        final String libelle = getLibelle(co);

        Log_Dev.reglement.d(getClass(), "generateViewModeReglement", "Génération de la vue du règlement " + libelle);

        // PerformedClickListener receives the label for its log element; the tap then passes the
        // entry object itself to onClickItem.
        currentViewLayout.setOnClickListener(new PerformedClickListener(Log_User.Element.ENCAISSEMENT_CLICK_REGLEMENT, libelle) {
            @Override
            public void performClick(View v) {
                Log_Dev.reglement.i(getClass(), "generateViewModeReglement", "Clique sur la vue du règlement " + libelle);
                onClickItem.onClick(co);
            }
        });
        TextView libView = currentViewLayout.findViewById(layoutIds.getLibResId());
        libView.setText(libelle);
        parent.addView(currentViewLayout, cpt);
        AnimationUtils.fadeIn(currentViewLayout, 250);
        // The test id is the label in lower case, built the same way as for the padlock tile.
        Appium.setId(currentViewLayout, Appium.AppiumId.REGLEMENT_PAIEMENT_METHODE_PAIEMENT, getLibelle(co).toLowerCase());
    }

    /**
     * Builds the padlock tile but leaves adding it to the caller; the background colour comes from
     * pos % 6. Its tap reads the encaissementIconsInactive field at that moment and shows those
     * entries with the same tap action.
     */
    private View generateLayoutIcon(int pos, String label, int icon, OnClickItem onClickItem){
        Log_Dev.reglement.d(getClass(), "generateLayoutIcon", "Génération de la vue du règlement " + label);
        final Context context = parent.getContext();
        PaymentIconeHolder layoutIds = new PaymentIconeHolder();
        final View currentViewLayout = LayoutInflater.from(parent.getContext()).inflate(layoutIds.getLayoutResId(), parent, false);
        ImageView img = currentViewLayout.findViewById(layoutIds.getIconResId());
        new AsyncTask<Void, Void, Void>() {
            Drawable drawableBg, drawableIcon;
            @Override
            protected Void doInBackground(Void... voids) {
                drawableBg = ContextCompat.getDrawable(context, COLOR_LIST.get(pos % COLOR_LIST.size()));
                drawableIcon = ContextCompat.getDrawable(context, icon);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (drawableBg != null) {
                    View imgZone = currentViewLayout.findViewById(layoutIds.getZoneResId());
                    imgZone.setBackground(drawableBg);
                }

                if (drawableIcon != null) {
                    img.setImageDrawable(drawableIcon);
                }
            }
        }.execute();
        TextView libView = currentViewLayout.findViewById(layoutIds.getLibResId());
        libView.setText(label);
        currentViewLayout.setOnClickListener(new PerformedClickListener(Log_User.Element.ENCAISSEMENT_CLICK_REGLEMENT, label) {
            @Override
            public void performClick(View v) {
                displayEncaissementIconsInactifs(encaissementIconsInactive, onClickItem);
            }
        });
        return currentViewLayout;
    }

    /**
     * Keeps the input order; the label comes from the mode's card parameters manager when it has
     * one, otherwise from the card type itself.
     */
    private List<CardTypeLibelle> getListCardTypeWithLibelle(ReglementMode modeReglement, List<CardType> listCardType) {
        List<CardTypeLibelle> cardTypeLibelles = new ArrayList<>();
        for (CardType cardType : listCardType) {
            ReglementParamsManager paramsManager = modeReglement.getReglementParamsManager();
            String libelle;
            if (paramsManager instanceof ReglementParamsManager.CardParamsManager) {
                libelle = ((ReglementParamsManager.CardParamsManager) paramsManager).getLibelle(activityListenable.getActivity(), cardType);
            } else {
                libelle = cardType.getLibelle(activityListenable.getActivity());
            }
            cardTypeLibelles.add(new CardTypeLibelle(cardType, libelle));
        }
        return cardTypeLibelles;
    }

    /**
     * Gère le appui sur le bouton retour du périphérique de l'utilisateur
     *
     * @return Une action a été effectuée et donc il ne faut pas que la propagation du clique continue
     */
    public boolean onBackPressed() {
        // Within one second of a payment start, the press is swallowed and reported as handled.
        if (backButtonProofFromReglements != null && !backButtonProofFromReglements.canPress()) {
            return true;
        }
        // A sub-grid's back action takes priority. With none, payment starts are blocked for a
        // second and false is returned so the caller handles the press.
        if (backPressed != null) {
            backPressed.run();
            return true;
        } else {
            backButtonProofFromEncaissement.lockPress();
            return false;
        }
    }

    /**
     * The list passed in becomes the main list again when back is used, so it should be the grid
     * the user came from.
     */
    private void setUpBackPressed(final List<EncaissementIcons> encaissementIcons) {
        btnRetour.setVisibility(View.VISIBLE);
        // Order matters: listeners are told the group closed and the title is hidden before the
        // main grid is rebuilt, then the button is hidden and the action cleared.
        backPressed = new Runnable() {
            @Override
            public void run() {
                Log_User.logClick(Log_User.Element.ENCAISSEMENT_CLICK_GRID_REGLEMENTS_BACK, txtTitle != null ? txtTitle.getText().toString() : "");
                if (displayGroupListener != null) {
                    displayGroupListener.onDisplayGroup(false);
                }

                if (txtTitle != null) {
                    txtTitle.setVisibility(View.GONE);
                }


                ReglementsModesGrid.this.encaissementIcons = encaissementIcons;
                generatePayMethView();
                btnRetour.setOnClickListener(null);
                btnRetour.setVisibility(View.GONE);
                backPressed = null;
            }
        };
        btnRetour.setOnClickListener(new PerformedClickListener(Log_User.Element.ENCAISSEMENT_CLICK_GRID_REGLEMENTS_BACK) {
            @Override
            public void performClick(View v) {
                // The button runs whatever backPressed holds at tap time.
                backPressed.run();
            }
        });
    }

    // TRAITEMENTS

    /**
     * Permet de trier une liste d'éléments de réglement par leur position
     * @param list Liste d'élement à trier
     * @return La liste des éléments donnés triés
     */
    private static List<EncaissementIcons> trierOrdre(List<EncaissementIcons> list) {
        // Selection sort on getOrdre, ascending. The strict comparison keeps the first of equal
        // entries, so ties keep input order: orders [A3, B1, C3, D2] give B, D, A, C.
        List<EncaissementIcons> listARanger = new ArrayList<>(list);
        List<EncaissementIcons> newOrder = new ArrayList<>();

        EncaissementIcons encoursAnalyse;

        while (!listARanger.isEmpty()) {
            encoursAnalyse = listARanger.get(0);
            for (EncaissementIcons encaissementIcons : listARanger) {
                if (encaissementIcons.getOrdre() < encoursAnalyse.getOrdre()) {
                    encoursAnalyse = encaissementIcons;
                }
            }
            listARanger.remove(encoursAnalyse);
            newOrder.add(encoursAnalyse);
        }

        return newOrder;
    }

    /**
     * Action à réaliser lors du positionnement dans un groupe de réglement
     */
    private class OnClickGroup extends PerformedClickListener implements ReglementSelecterProcess.AskCardTypeListener {

        private EncaissementIcons group;
        private List<EncaissementIcons> previous;

        private OnClickGroup(EncaissementIcons group, List<EncaissementIcons> previous) {
            super(Log_User.Element.ENCAISSEMENT_CLICK_GRID_REGLEMENTS, txtTitle);
            this.group = group;
            this.previous = previous;
        }

        public void performClick(View v) {
            onClickCheckPerm(true);
        }

        /**
         * checkPerm is false only on the second pass after a supervisor accepted, so the
         * still-disabled group is not checked again; a refusal does nothing.
         */
        private void onClickCheckPerm(boolean checkPerm) {
            final Activity activity = activityListenable.getActivity();

            if ((checkPerm) && !group.isEnable()) {
                askPermissions(activity);
            } else {
                if (group.getReglementModes().size() == 1) {
                    onClickSingleReglementMode(activity);
                } else {
                    onClickOnGroup(activity);
                }
            }
        }

        private void askPermissions(Activity activity) {
            PermissionsManager.getInstance().askSuperviseurPermissions(activity, group.getPermissions(), "", new PermissionsManager.OnPermissionAccepted() {
                @Override
                public void accepted(boolean status, LMBVendeur accepter) {
                    if (status) {
                        onClickCheckPerm(false);
                    }
                }
            });
        }

        /**
         * Group listeners are told no group is open. An unavailable mode shows its status message,
         * and a clashing mode shows a message naming the payment mode it clashes with. Otherwise
         * toPayValue is paid in the current currency, subject to the same one-second locks as
         * actFor.
         */
        private void onClickSingleReglementMode(Activity activity) {
            if (displayGroupListener != null) {
                displayGroupListener.onDisplayGroup(false);
            }
            EncaissementIcons.ReglementModeWithStatut reglementWithStatut = group.getReglementModes().get(0);
            if (!reglementWithStatut.getStatutForVente().isAvailable()) {
                MessagePopupNice.show(activity, reglementWithStatut.getStatutForVente().getMessage(activity), CommonsCore.getResourceString(activity, R.string.error));
            } else if (ReglementUtils.ModeIncompatible.containsReglementMode(reglementsIncompatibles, reglementWithStatut.getReglementMode())) {
                ReglementMode reglementIncompatible = ReglementUtils.ModeIncompatible.getReglementIncompatible(reglementsIncompatibles, reglementWithStatut.getReglementMode());
                String libelle = reglementIncompatible.getLibelle();
                MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.montant_incompatible, libelle), CommonsCore.getResourceString(activity, R.string.error));
            } else {
                if (backButtonProofFromEncaissement.canPress()) {
                    backButtonProofFromReglements.lockPress();
                    paymentListener.onClick(activity, document, toPayValue, reglementWithStatut.getReglementMode(), LMBDevise.getCurrentDevise().getKeyValue(), onPaymentAddedListener, this);
                }
            }
        }

        /**
         * Listeners are told a group is open. If at least one mode is available, each mode becomes
         * a one-mode tile labelled with the mode's name, so unavailable or clashing ones end up
         * behind the padlock. If none is available, the first mode's status message is shown.
         */
        private void onClickOnGroup(Activity activity) {
            if (displayGroupListener != null) {
                displayGroupListener.onDisplayGroup(true);
            }

            boolean hasOneAvailable = false;
            for (EncaissementIcons.ReglementModeWithStatut reglementWithStatut : group.getReglementModes()) {
                if (reglementWithStatut.getStatutForVente().isAvailable()) {
                    hasOneAvailable = true;
                    break;
                }
            }

            if (hasOneAvailable) {
                List<EncaissementIcons> list = new ArrayList<>();
                for (EncaissementIcons.ReglementModeWithStatut reglementWithStatut : group.getReglementModes()) {
                    List<EncaissementIcons.ReglementModeWithStatut> listVal = new ArrayList<>();
                    listVal.add(reglementWithStatut);
                    list.add(new EncaissementIcons(reglementWithStatut.getReglementMode().getLibelle(), listVal));
                }

                generateViews(list, new OnClickItem() {
                    @Override
                    protected void onClick(Object o) {
                        new OnClickGroup((EncaissementIcons) o, previous).performClick(null);
                    }
                });

                // The title and back button are set only when there is a list to return to.
                if (previous != null && !previous.isEmpty()) {
                    if (txtTitle != null) {
                        txtTitle.setText(group.getLibGroup());
                        txtTitle.setVisibility(View.VISIBLE);
                    }

                    setUpBackPressed(previous);
                }
            } else {
                MessagePopupNice.show(activity, group.getReglementModes().get(0).getStatutForVente().getMessage(activity), CommonsCore.getResourceString(activity, R.string.error));
            }
        }

        /**
         * Gère le choix du type du réglement
         *
         * @param modeSelected   Réglemnt à payer
         * @param listCardType  Liste des types de cartes acceptés
         */
        @Override
        public void askCardType(final ReglementMode modeSelected, List<CardType> listCardType) {
            // A single card type launches the card process directly. With several, back is first
            // pointed at previous, then the card-type grid replaces the tiles.
            if (listCardType.size() == 1) {
                paymentListener.launchCardProcess(modeSelected, listCardType.get(0));
            } else {
                setUpBackPressed(previous);
                generateViews(getListCardTypeWithLibelle(modeSelected, listCardType),
                        new OnClickItem() {
                            @Override
                            public void onClick(Object o) {
                                paymentListener.launchCardProcess(modeSelected, ((CardTypeLibelle) o).getCardType());
                            }
                        });
            }
        }
    }

    /**
     * Reads tablet mode once, when the holder is built. On a tablet the SCO template picks its own
     * layout, and every other case uses the phone layout; each layout must contain all the view
     * ids returned below.
     */
    private static class PaymentIconeHolder {

        boolean isTab;

        PaymentIconeHolder() {
            isTab = CommonsCore.isTabMode();
        }

        int getLayoutResId() {
            if (isTab) {
                if (ApplicationTemplate.isSCO()) {
                    return R.layout.paymeth_icon_grid_view_mode_sco;
                } else {
                    return R.layout.paymeth_icon_grid_view;
                }
            } else {
                return R.layout.p_payment_icon_grid_view;
            }
        }

        int getIconResId() {
            return R.id.paymeth_icon;
        }

        int getZoneResId() {
            return R.id.zone;
        }

        int getLibResId() {
            return R.id.paymeth_label;
        }

        int getPastilleResId() {
            return R.id.pastille;
        }

        int getLockId(){ return R.id.reglement_locked; }
    }

    /**
     * Called with true when a group's modes are shown, and with false when a single mode is tapped
     * or a sub-grid is left by back.
     */
    public interface DisplayGroupListener {
        void onDisplayGroup(boolean b);
    }
}
