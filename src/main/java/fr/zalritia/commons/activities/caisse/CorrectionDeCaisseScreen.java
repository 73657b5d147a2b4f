/*
 * Screen for correcting earlier cash drawer moves of type apport or prélèvement. It shows the
 * original amount of each move per currency and lets the user re-enter the cash in simplified or
 * detailed mode. On validation, the entered amounts become a ControleDeCaisse for the
 * incoming-cash payment type, which is handed with the moves to OperationsDeCaisse in a background
 * thread. On success, every non-zero resulting move gets its print info saved and, if the report
 * box is ticked, is queued for printing. The queue is then printed and a popup that can't be
 * dismissed finishes the activity once validated. On error, a popup shows the message instead.
 */
package fr.zalritia.commons.activities.caisse;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.MultiScreenActivity;
import fr.zalritia.commons.activities.ScreenActivity;
import fr.zalritia.commons.activities.caisse.componants.ControleEspecesFondCaisseView;
import fr.zalritia.commons.activities.caisse.componants.ControleEspecesView;
import fr.zalritia.commons.graphics.view.caisse.ControleEspecesMontantsView;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.ui.utils.UiUtils;
import fr.zalritia.core.caisse.ControleDeCaisse;
import fr.zalritia.core.caisse.ControleReglementElement;
import fr.zalritia.core.caisse.ControleReglementType;
import fr.zalritia.core.caisse.OperationsDeCaisse;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.caisseControle.ControleCaisseManager;
import fr.zalritia.core.model.caisseControle.DeviseDetail;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseMove;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseMoveType;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseOperation;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.printer.wrappers.OperationCaisseWrapper;
import fr.zalritia.core.utils.DisplayUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CorrectionDeCaisseScreen extends ScreenActivity {


    protected LayoutInflater inflater;
    protected DisplayUtils.Checkbox imprimerRapport;
    protected ViewGroup parent;
    /**
     * Operation info whose comment is set to the correction label in the constructor; it is passed
     * to the Correction process on validation.
     */
    protected TiroirCaisseOperation.TiroirCaisseOperationType.Infos tiroirCaisseOperationInfos;
    private final List<TiroirCaisseMove> caisseMoves;
    private ControleEspecesFondCaisseView controlleFondCaisseView;


    public CorrectionDeCaisseScreen(MultiScreenActivity activity, List<TiroirCaisseMove> caisseMoves) {
        super(activity);
        tiroirCaisseOperationInfos = new TiroirCaisseOperation.TiroirCaisseOperationType.Infos();
        tiroirCaisseOperationInfos.commentaire = activity.getString(R.string.correction);
        this.caisseMoves = caisseMoves;
    }


    @Override
    protected int getResLayoutId() {
        return R.layout.fond_de_caisse_activity;
    }


    @Override
    public String getTitle() {
        // Only the first move's type is read: apport gives the apport title, any other type gives
        // the prélèvement title. An empty list throws IndexOutOfBoundsException here.
        String title = getString(caisseMoves.get(0).getType() == TiroirCaisseMoveType.MOUVEMENT_TYPE.apport ? R.string.correction_apport : R.string.correction_prelevement);
        return title.toUpperCase();
    }

    protected void initHeader() {

        View btnSimplifie = screenView.findViewById(R.id.btnSimplifie);
        TextView txt = btnSimplifie.findViewById(R.id.txt);
        txt.setText(getString(R.string.correction_simplifie));

        View btnDetaille = screenView.findViewById(R.id.btnDetaille);
        TextView txt2 = btnDetaille.findViewById(R.id.txt);
        txt2.setText(getString(R.string.correction_detaille));

        // This mapping variable picks which mode button starts highlighted. initContent reads it
        // again to pick the view shown, so the button and the view start in agreement.
        boolean isDetailledSelect = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ENCAISSEMENT_CONTROLE_ESPECES_DETAILLE);

        // The constructor only attaches click listeners, so the instance isn't kept.
        new GestionBoutons(Arrays.asList(
                initBouton(btnSimplifie, !isDetailledSelect)
                , initBouton(btnDetaille, isDetailledSelect)));

        View viewPrint = screenView.findViewById(R.id.checkboxImprimerRapport);
        DisplayUtils.addRippleEffect(viewPrint);
        imprimerRapport = new DisplayUtils.Checkbox(viewPrint, R.id.check);
        // Report printing is ticked by default.
        imprimerRapport.setChecked(true);
    }


    @Override
    protected void initContent(View screenView) {
        // initHeader runs first so the imprimerRapport checkbox exists before any validation.
        initHeader();
        ControleEspecesView.ControleEspecesListener controleEspecesListener = new ControleEspecesView.ControleEspecesListener() {
            @Override
            public void onValidate(Map<Long, List<ControleReglementElement>> detailsDevise) {
                // The map passed in is ignored; validateDetails reads the amounts back from the
                // view.
                validateDetails();
            }
        };
        controlleFondCaisseView = (ControleEspecesFondCaisseView) screenView.findViewById(R.id.controlle_fond_view);
        controlleFondCaisseView.setMode(new ControleCaisseManager(), ControleEspecesMontantsView.ControlleMode.correction);
        controlleFondCaisseView.setListener(controleEspecesListener);

        List<DeviseDetail> detailsDevises = new ArrayList<>();
        List<LMBDevise> deviseAvailable = new ArrayList<>();
        StringBuilder txt = new StringBuilder();
        for(int i=0; i < caisseMoves.size(); i++) {
            TiroirCaisseMove move = caisseMoves.get(i);
            detailsDevises.add(move.getDeviseDetails());
            deviseAvailable.add(move.getDevise());
            // For a correction move, the cash total of its currency details is shown; otherwise
            // its currency amount is used. Entries are joined by " ; " with none after the last,
            // so two moves give "A ; B".
            txt.append(LMBPriceDisplay.getDisplayablePriceWithDevise(move.isCorrection() ? move.getDeviseDetails().getTotalEspeces() : move.getMontantDevise(), move.getDevise()));
            if(i<caisseMoves.size()-1) {
                txt.append(" ; ");
            }
        }
        // detailsDevises and deviseAvailable stay index-aligned with caisseMoves.
        controlleFondCaisseView.fullInit(detailsDevises);
        controlleFondCaisseView.setDevisesAvailable(deviseAvailable);
        controlleFondCaisseView.setMessage(getActivity().getString(R.string.montant_origine_, txt.toString()));
        // The view's own print checkbox is hidden; the header checkbox alone controls printing.
        controlleFondCaisseView.findViewById(R.id.checkbox_impression).setVisibility(View.GONE);

        // Detailed mode is prefilled from detailsDevises, while the simplified view takes no
        // details.
        if(MappingManager.getInstance().<Boolean>getVariableValue(RoverCashVariableInstance.ENCAISSEMENT_CONTROLE_ESPECES_DETAILLE))
            controlleFondCaisseView.showFondDeCaisseDetaille(detailsDevises);
        else
            controlleFondCaisseView.showFondDeCaisseSimplifie();
    }

    protected void validateDetails(){
        ControleDeCaisse caisse = new ControleDeCaisse();
        // All entered amounts are attached to one control of the incoming-cash payment type.
        ControleReglementType controleReglementType = new ControleReglementType(ReglementType.getEspeceEntrantID());
        controleReglementType.setControle(controlleFondCaisseView.generateCaisseDeviseDetails().getDetailsMap());
        caisse.addControle(controleReglementType);

        // The progress HUD is shown before the thread starts and is dismissed in both callbacks.
        final LMBSVProgressHUD hud = new LMBSVProgressHUD(getActivity()).showInView(400);
        OperationsDeCaisse.validateOperationInThread(new OperationsDeCaisse.ValidateOperationProcess.Correction(caisseMoves, tiroirCaisseOperationInfos), caisse, new OperationsDeCaisse.ValidateOperationProcess.IValidateOperationProcess() {
            @Override
            public void onSuccess(OperationsDeCaisse.ResultValidateProcess result) {
                if (hud != null) hud.dismiss();
                for(TiroirCaisseMove caisseMove : result.moves){
                    // Moves with a zero amount are skipped entirely: no print info is saved and
                    // nothing is queued.
                    if(caisseMove.getMontant().compareTo(BigDecimal.ZERO)!=0){
                        OperationCaisseWrapper operationCaisseWrapper = new OperationCaisseWrapper(caisseMove);
                        if(imprimerRapport()){
                            RCSinglePrinterManager.Queue(operationCaisseWrapper);
                        }
                        // Print info is saved with the favourite printer even when the report box
                        // is unticked.
                        operationCaisseWrapper.saveInfosImpression(LMBPrinterUtils.getFavoriPrinter(), true);
                    }
                }
                // Print runs once after the loop, even if nothing was queued.
                RCSinglePrinterManager.Print();
                MessagePopupNice popupNice = new MessagePopupNice(result.getMessage(CorrectionDeCaisseScreen.this.getActivity()), "");
                popupNice.showCloseButton(false);
                // With no close button and no cancelling, validating the popup is the only way
                // out, and that finishes the activity.
                popupNice.setCancellable(false);
                popupNice.setOnValidateListener(new Runnable() {
                    @Override
                    public void run() {
                        CorrectionDeCaisseScreen.this.getActivity().finish();
                    }
                });
                popupNice.show(CorrectionDeCaisseScreen.this.getActivity());
            }

            @Override
            public void onError(OperationsDeCaisse.ResultValidateProcess result) {
                if (hud != null) hud.dismiss();
                MessagePopupNice.show(CorrectionDeCaisseScreen.this.getActivity(), result.getMessage(CorrectionDeCaisseScreen.this.getActivity()), CorrectionDeCaisseScreen.this.getActivity().getString(R.string.impossible_acceder_correction_caisse));
            }
        });
    }

    protected boolean imprimerRapport(){
        // The null check covers a call made before initHeader has built the checkbox.
        return imprimerRapport!=null && imprimerRapport.isChecked();
    }

    /**
     * A selected button gets a bold font and a bottom border; an unselected one is left as
     * inflated.
     */
    private View initBouton(View v, boolean isSelect){
        DisplayUtils.addRippleEffect(v);
        TextView txt = v.findViewById(R.id.txt);
        if(isSelect){
            txt.setTypeface(txt.getTypeface(), Typeface.BOLD);
            txt.setBackgroundResource(R.drawable.border_line_bot);
        }
        return v;
    }

    /**
     * Makes the two mode buttons behave like radio buttons and switches the view's mode.
     */
    private class GestionBoutons {
        private GestionBoutons(final List<View> boutons){

            for(View bouton : boutons){
                bouton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Every button is first reset to the regular font with a transparent
                        // background, then the clicked one is marked semibold with a bottom
                        // border.
                        for(View bouton : boutons){
                            TextView txt = bouton.findViewById(R.id.txt);
                            UiUtils.setFont(txt, UiUtils.FontsManager.OPENSANS_REGULAR);
                            txt.setBackgroundResource(R.color.transparent);
                        }
                        TextView txt = v.findViewById(R.id.txt);
                        UiUtils.setFont(txt, UiUtils.FontsManager.OPENSANS_SEMIBOLD);
                        txt.setBackgroundResource(R.drawable.border_line_bot);

                        if(v.getId() == R.id.btnSimplifie){
                            controlleFondCaisseView.showFondDeCaisseSimplifie();
                        }
                        if(v.getId() == R.id.btnDetaille){
                            // Unlike initContent, the detailed view is shown here without passing
                            // the currency details.
                            controlleFondCaisseView.showFondDeCaisseDetaille();
                        }
                    }
                });
            }
        }
    }

}
