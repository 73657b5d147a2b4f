/*
 * Shows a cash count screen with a coin and note selector next to a per-currency amounts panel,
 * and records the entered details into a control for the incoming cash payment type. The
 * constructor inflates and wires the views. setControleDeCaisse must be called next: it swaps in
 * the register's own control, links the amounts panel to the selector, arms the ignore button and
 * applies the detailed or simplified mode. Validation and getControle both copy the selector's
 * current details into that control. Switching mode changes the column weights and the selector's
 * display, and in detailed mode a coin machine model, when present, loads its inventory into the
 * selector.
 */
package fr.zalritia.commons.activities.caisse.componants;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.graphics.animation.ToggleButtonAnimation;
import fr.zalritia.commons.graphics.componants.ToggleButonRC;
import fr.zalritia.commons.graphics.view.caisse.Tmp_ControleEspecesMontantsView;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.caisse.ControleDeCaisse;
import fr.zalritia.core.caisse.ControleReglementElement;
import fr.zalritia.core.caisse.ControleReglementType;
import fr.zalritia.core.caisse.OperationsDeCaisse;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.terminalCaisse.LMBTiroirCaisse;
import fr.zalritia.core.monnayeur.MonnayeurModel;

import java.util.Arrays;
import java.util.List;

/**
 * Class qui affiche, et permet de saisir le contrôle d'espèces.
 */
public class Tmp_ControleEspecesView extends LinearLayoutCompat {

    /**
     * Receives update, validation and ignore events from the selector, the amounts panel and the
     * ignore button.
     */
    private ControleEspecesListener listener;

    protected CashMoneySelector controlePiecesBillets;
    protected NestedScrollView controlePiecesBilletsScroll;
    private View btnIgnorer;
    private ViewGroup montantDeCaisseContainer;
    protected Tmp_ControleEspecesMontantsView montantsParDevise;
    protected LayoutInflater inflater;

    protected View view;


    /**
     * Starts as a fresh control for the incoming cash type and is replaced in setControleDeCaisse
     * by the register's entry with the same type id.
     */
    private ControleReglementType controle;
    /**
     * Set when the ignore button is clicked and never reset in this class.
     */
    private boolean isIgnored;

    /**
     * Starts as the holder's current currency and follows the currency picked in the amounts
     * panel.
     */
    private LMBDevise currentDevise;

    public Tmp_ControleEspecesView(Context context, ControleEspecesListener listener) {
        super(context);
        this.listener = listener;
        controle = new ControleReglementType(ReglementType.getEspeceEntrantID());
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        currentDevise = DeviseHolder.getInstance().getCurrentDevise();
        // Runs last because initView uses the inflater and the listener assigned above.
        initView();
    }

    protected void initView() {
        // Clears earlier children so a repeated initView does not stack a second copy of the
        // layout.
        removeAllViews();
        int layout = R.layout.tmp_controle_especes;

        // Inflated unattached and then added, so the findViewById calls below search the inflated
        // tree through this layout.
        view = inflater.inflate(layout, this, false);
        addView(view);

        controlePiecesBillets = (CashMoneySelector) findViewById(R.id.cashMoneySelectorView);
        controlePiecesBilletsScroll = (NestedScrollView) findViewById(R.id.cashMoneySelectorScrollView);
        controlePiecesBillets.setOnCashMoneyListener(new CashMoneySelector.CashMoneyListener() {
            @Override
            public void valueToDisplay(String value) {
            }

            @Override
            public void onUpdated() {
                // Passes every selector change up to the listener.
                listener.onUpdated();
            }
        });

        montantDeCaisseContainer = findViewById(R.id.montantDeCaisseContainer);
        montantsParDevise = (Tmp_ControleEspecesMontantsView) findViewById(R.id.fond_de_caisse_controlled_view);
        montantsParDevise.findViewById(R.id.controlled_amt_view_title).setVisibility(VISIBLE);

        long idReglementEspecesEntrants = ReglementType.getEspeceEntrantID();
        List<Long> idsReglementsObligatoires = getIdReglementsTypesObligatoires();
        btnIgnorer = findViewById(R.id.btnIgnorerEspeces);
        // INVISIBLE keeps the button's space in the layout. With the default mandatory list, which
        // holds the incoming cash id, the button is hidden unless a subclass overrides
        // getIdReglementsTypesObligatoires.
        btnIgnorer.setVisibility(idsReglementsObligatoires.contains(idReglementEspecesEntrants) ? View.INVISIBLE : View.VISIBLE);

        montantsParDevise.setOnSwitchDevise(new Tmp_ControleEspecesMontantsView.ControlledAmtListener() {
            @Override
            public void deviseSelected(LMBDevise devise) {
                currentDevise = devise;
                // Reloads the selector with the details the amounts panel already holds for that
                // currency key, so counts entered earlier reappear when switching back.
                controlePiecesBillets.setDevise(currentDevise, montantsParDevise.getDetailsDevise(currentDevise.getKeyValue()));
            }

            @Override
            public void onValidate() {
                // Copies the selector's current counts into the control before it goes to the
                // listener.
                controle.setControle(controlePiecesBillets.getDetails());
                if(listener!=null){
                    listener.onValidate(controle);
                }
            }

        });

        // Déplace le bouton de validation dans son conteneur dédié
        View btnValide = montantsParDevise.findViewById(R.id.fond_de_caisse_validate);
        // A view that still has a parent cannot be added elsewhere, so it is detached first.
        // Without a parent the button is left unmoved.
        ViewParent p = btnValide.getParent();
        if(p!=null){
            ((ViewGroup)p).removeView(btnValide);
            ViewGroup container = (montantsParDevise).findViewById(R.id.container_btn_validate_controle);
            container.addView(btnValide);
        }

    }

    public void setControleDeCaisse(ControleDeCaisse controleDeCaisse) {
        // After this, controle is the register's entry for the same payment type, so later details
        // are written into it.
        controle = controleDeCaisse.getControleReglementType(controle.getReglementTypeID());

        montantsParDevise.setControleCaisse(controleDeCaisse);
        montantsParDevise.setCashMoneySelector(controlePiecesBillets, listener);

        // Registered here rather than in initView, so clicks before setControleDeCaisse do
        // nothing.
        btnIgnorer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isIgnored = true;
                if (listener != null) listener.onIgnore();
            }
        });

        // A null operation type keeps the toggle's default title.
        initToggle();
    }

    protected void hideBoutonValider(){
        // Still found through montantsParDevise, because the container the button was moved into
        // sits inside that panel.
        montantsParDevise.findViewById(R.id.fond_de_caisse_validate).setVisibility(GONE);
    }

    public ControleReglementType getControle() {
        controle.setControle(controlePiecesBillets.getDetails());
        return controle;
    }

    /**
     * Lists both incoming and outgoing cash ids; subclasses can override this to show the ignore
     * button.
     */
    protected List<Long> getIdReglementsTypesObligatoires() {
        return Arrays.asList(ReglementType.getEspeceEntrantID(),
                ReglementType.getEspeceSortantID());
    }

    protected void initToggle() {
        initToggle(null);
    }

    protected void initToggle(OperationsDeCaisse.OperationType type) {

        LMBTiroirCaisse.PreferencesComptage preferencesComptage = TerminalCaisseHolder.getInstance().getTiroirCaisse().getPreferencesComptageEspeces();
        // Detailed mode is chosen if any condition holds. For example, with the flag off, quick
        // entry available but not favoured, and no coin machine, all four are false and the
        // simplified view is used.
        boolean detaille = RoverCashVariableInstance.ENCAISSEMENT_CONTROLE_ESPECES_DETAILLE.get() || preferencesComptage.isSaisieDetailleFavori() || !preferencesComptage.hasSaisieRapide() || MonnayeurModel.get() != null;

        ToggleButonRC toggle = findViewById(R.id.toggle_controle_detaille);
        // The title changes only when an operation type is given: levy, deposit, or the generic
        // detailed-control text for any other type.
        if (type != null) {
            String titreControleDetailleOperation = CommonsCore.getResourceString(getContext(), R.string.controle_detaille);
            if (type == OperationsDeCaisse.OperationType.prelevement)
                titreControleDetailleOperation = CommonsCore.getResourceString(getContext(), R.string.prelevement_detaille);
            else if (type == OperationsDeCaisse.OperationType.apport)
                titreControleDetailleOperation = CommonsCore.getResourceString(getContext(), R.string.ajout_detaille);

            toggle.setText(titreControleDetailleOperation);
        }

        // The toggle is hidden when the drawer does not allow a choice, but its state and the
        // applied mode still follow detaille.
        toggle.setVisibility(preferencesComptage.canChoose() ? VISIBLE : GONE);

        toggle.setToggle(detaille);
        toggle.setOnToggleListener(new ToggleButtonAnimation.OnButtonToggledListener() {
            @Override
            public void OnButtonToggled(ToggleButtonAnimation toggle, boolean isChecked) {
                if (isChecked) {
                    showFondDeCaisseDetaille();
                } else {
                    showFondDeCaisseSimplifie();
                }
            }
        });

        // Applies the initial mode directly instead of relying on the toggle listener.
        if (detaille) {
            showFondDeCaisseDetaille();
        } else {
            showFondDeCaisseSimplifie();
        }
    }

    protected void showFondDeCaisseSimplifie() {

        // Empties the amounts panel on every mode change, so amounts shown in the other mode are
        // not kept there.
        montantsParDevise.clear();

        // Sets equal 1:1 weights on the existing params objects. A failure, such as params that
        // are not ConstraintLayout params, is swallowed and the widths stay as they were.
        try {
            ConstraintLayout.LayoutParams oldParams = (ConstraintLayout.LayoutParams) controlePiecesBilletsScroll.getLayoutParams();
            oldParams.horizontalWeight = 1;

            oldParams = (ConstraintLayout.LayoutParams) montantDeCaisseContainer.getLayoutParams();
            oldParams.horizontalWeight = 1;
        } catch (Exception ignored) {
        }

        controlePiecesBillets.showFondDeCaisseSimplifie();
    }

    protected void showFondDeCaisseDetaille() {

        montantsParDevise.clear();

        try {
            // The scroll view's parent gets weight 2 against 1 for the amounts container, so the
            // selector takes about two thirds of the width.
            ConstraintLayout.LayoutParams oldParams = (ConstraintLayout.LayoutParams) ((ConstraintLayout) controlePiecesBilletsScroll.getParent()).getLayoutParams();
            oldParams.horizontalWeight = 2;

            oldParams = (ConstraintLayout.LayoutParams) montantDeCaisseContainer.getLayoutParams();
            oldParams.horizontalWeight = 1;
        } catch (Exception ignored) {

        }

        controlePiecesBillets.showFondDeCaisseDetaille();

        if (MonnayeurModel.get() != null) {
            // The inventory arrives asynchronously and then replaces the selector's currency and
            // counts with the machine's own.
            MonnayeurModel.get().getMonnayeurInventaire(new GetResponse<List<ControleReglementElement>>() {
                @Override
                public void onResponse(List<ControleReglementElement> responses) {
                    controlePiecesBillets.setDevise(MonnayeurModel.get().getDevise(), responses, true);
                }
            });
        }
    }

    /**
     * onIgnore has an empty default, so implementers only need to handle updates and validation.
     */
    public interface ControleEspecesListener {
        void onUpdated();

        void onValidate( ControleReglementType controleInitial);

        default void onIgnore(){

        }

    }
}
