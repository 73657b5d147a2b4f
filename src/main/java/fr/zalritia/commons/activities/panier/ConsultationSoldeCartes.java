/*
 * Builds a card balance lookup screen that asks the favourite payment terminal for a Prosodie
 * consultation and shows the returned balance. The constructor inflates the tablet or phone layout
 * and wires the back and print buttons. It then calls initProsodie, which either wires the card
 * number inputs or, when no suitable terminal exists, shows a warning whose dismissal presses the
 * back button. Every input (the Prosodie button, the ScannerUtils listener, the hidden scan field
 * and the camera) goes through startProsodie, which opens a progress dialog and starts the
 * terminal operation. One shared OperationListener closes that dialog, keeps the client receipt
 * for printing and shows either the balance or an error. The host must forward onPause and
 * onResume so the scanner is stopped and restarted.
 */
package fr.zalritia.commons.activities.panier;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.scanner.CameraScanner;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.utils.AddTPEProcess;
import fr.zalritia.commons.utils.DialogUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.HistoriqueAction;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.activity.ActivityListenable;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.RCTpe;
import fr.zalritia.tpe.operationResult.OperationListener;
import fr.zalritia.tpe.operationResult.OperationResult;

import java.math.BigDecimal;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ConsultationSoldeCartes {

    /**
     * Host screen, used for every context lookup, popup and terminal call.
     */
    private final ActivityListenable activity;
    private final View view;
    private final View btnRetour;
    /**
     * Hidden field that receives keyboard-wedge scanner input; it stays null when the terminal
     * lacks Prosodie or the layout has no such view, so every use is null-checked.
     */
    private EditText dummyForScan;
    /**
     * Only created when Prosodie is available; otherwise null, and onPause and onResume do
     * nothing.
     */
    private ScannerUtils scanner;
    /**
     * Progress dialog of the current terminal call; while it is showing, startProsodie refuses to
     * start another operation.
     */
    private Dialog dialog;
    /**
     * Client receipt from the last terminal result, kept whether the operation succeeded or not;
     * printed on demand only when non-empty.
     */
    private String ticketClient;

    /**
     * Gère l'affichage du solde de la carte
     *
     * @param activity      le parent
     * @param onClickRetour la callback
     */
    public ConsultationSoldeCartes(final ActivityListenable activity, final Runnable onClickRetour) {
        // Shared by the cross and the btn_retour button; it hides the keyboard first, and the
        // callback may be null.
        PerformedClickListener retourListener = new PerformedClickListener(Log_User.Element.CONSULTATION_SOLDE_CARTE_CLICK_RETOUR) {
            @Override
            public void performClick(View v) {
                KeyboardUtils.hideKeyboard(activity.getActivity());
                if (onClickRetour != null)
                    onClickRetour.run();
            }
        };

        this.activity = activity;
        // Tablet mode picks the tablet layout, otherwise the phone layout.
        this.view = View.inflate(activity.getActivity(), CommonsCore.isTabMode() ? R.layout.consultation_solde_cartes : R.layout.p_consultation_solde_cartes, null);
        btnRetour = view.findViewById(R.id.consultation_solde_cross);
        btnRetour.setOnClickListener(retourListener);
        view.findViewById(R.id.btn_retour).setOnClickListener(retourListener);
        View print = view.findViewById(R.id.btn_print);
        print.setOnClickListener(
                new PerformedClickListener(Log_User.Element.CONSULTATION_SOLDE_CARTE_CLICK_IMPRIMER) {
                    @Override
                    public void performClick(View v) {
                        onClickPrint();
                    }
                }
        );
        DisplayUtils.alphaEffect(btnRetour, view);

        // Runs last because its warning path calls btnRetour.performClick and its listeners use
        // view and btnRetour, all set above.
        initProsodie();
    }

    private void initProsodie() {
        final RCPaymentDevice favori = RCPaymentDevice.Utils.getFavori();
        View btnProsodie = view.findViewById(R.id.btnProsodie);
        // Shown only when a favourite terminal exists and reports Prosodie support.
        btnProsodie.setVisibility(favori != null && favori.hasProsodie() ? View.VISIBLE : View.GONE);
        if (btnProsodie.getVisibility() == View.VISIBLE) {
            // Shared by all four card inputs and called once per terminal operation.
            final OperationListener operationListener = result -> {
                DialogUtils.safeDismiss(dialog);
                // Restores the back button hidden by startProsodie.
                btnRetour.setVisibility(View.VISIBLE);
                ticketClient = result.getTicketClient();
                Map<String, String> extras = result.getExtras();
                if (result.type == OperationResult.Type.SUCCESS) {
                    try {
                        String solde2 = extras.get("cAmount2");
                        // The amount comes in minor units: for example a cAmount2 of "1250" gives
                        // 12.50. A missing or non-numeric value throws, and the catch below shows
                        // a generic error instead.
                        BigDecimal soldeCarte = new BigDecimal(solde2).movePointLeft(2);
                        new HistoriqueAction.SOLDE_CARTE_CADEAU_CONSULT(result.getNumeroCarte(), soldeCarte).trace();
                        afficherSolde(soldeCarte);
                    } catch (Exception e) {
                        MessagePopupNice.show(activity.getActivity(), activity.getActivity().getString(R.string.impossible_recup_solde), activity.getActivity().getString(R.string.error));
                    }
                } else {
                    // Clears the hidden field so the next scan does not append to the failed
                    // number.
                    if (dummyForScan != null)
                        dummyForScan.setText("");
                    // A responseCode of "0035" suppresses the error popup; when the extra is
                    // missing the default "" is compared instead.
                    boolean canceled = "0035".equals(GetterUtil.getString(extras, "responseCode", ""));
                    if (!canceled) {
                        MessagePopupNice.show(activity.getActivity(), result.errorLabel, activity.getActivity().getString(R.string.error));
                    }
                }
            };

            btnProsodie.setOnClickListener(new PerformedClickListener(Log_User.Element.CONSULTATION_SOLDE_CARTE_CLICK_PROSODIE) {
                @Override
                public void performClick(View v) {
                    startProsodie(favori, operationListener, null);
                }
            });
            DisplayUtils.alphaEffect(btnProsodie, view);

            // Blank reads are ignored here, as they are for every other input.
            scanner = new ScannerUtils(content -> {
                if (StringUtils.isNotBlank(content)) {
                    startProsodie(favori, operationListener, content);
                }
            });
            scanner.start(activity.getActivity());
            // Deux méthodes pour la lecture via douchette : le scanner et le champ de saisie caché.
            dummyForScan = view.findViewById(R.id.dummy_for_scan);
            if (dummyForScan != null) {
                dummyForScan.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Returning false leaves key events to normal text handling, so scanned
                        // characters reach the field.
                        return false;
                    }
                });
                dummyForScan.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only an enter action sends the request, with the whole field text as the
                        // card number.
                        if (KeyboardUtils.pressedEnter(actionId, event)) {
                            String content = dummyForScan.getText().toString();
                            if (StringUtils.isNotBlank(content)) {
                                startProsodie(favori, operationListener, content);
                            }
                        }
                        return false;
                    }
                });
                // Focus goes to the hidden field so wedge scanner input lands in it.
                dummyForScan.requestFocus();
            }

            // Si l'appareil a un appareil photo, on affiche le bouton de scan.
            if (CameraScanner.hasCamera(activity.getActivity())) {
                View btnScan = view.findViewById(R.id.btnScanner);
                btnScan.setVisibility(View.VISIBLE);
                btnScan.setOnClickListener(new PerformedClickListener(Log_User.Element.CONSULTATION_SOLDE_CARTE_CLICK_SCAN) {
                    @Override
                    public void performClick(View v) {
                        BarCodeListener barCodeListener = new BarCodeListener() {
                            @Override
                            public void onBarCodeScanned(String barCode) {
                                if (StringUtils.isNotBlank(barCode)) {
                                    startProsodie(favori, operationListener, barCode);
                                }
                            }
                        };

                        // Opens the camera in popup mode; the result goes through the same blank
                        // check as the other inputs.
                        ScannerUtils.startCamera(activity.getActivity(), CameraScanner.SCAN_MODE.Popup, barCodeListener);
                    }
                });

                DisplayUtils.addRippleEffect(new View[]{btnScan});
            }
        } else {
            // The message tells apart "no favourite terminal" from a favourite without Prosodie
            // support; dismissing it leaves the screen through the back button.
            String message = CommonsCore.getResourceString(activity.getActivity(), favori == null ? R.string.aucun_tpe_favori : R.string.tpe_incompatible);
            MessagePopupNice.show(activity.getActivity(), message, CommonsCore.getResourceString(activity.getActivity(), R.string.warning))
                    .setOnDismissListener(new Runnable() {
                        @Override
                        public void run() {
                            btnRetour.performClick();
                        }
                    });
        }
    }


    /**
     * favori is never null here, because callers exist only in the branch where it supports
     * Prosodie. barCode is null when started from the Prosodie button, otherwise it holds the
     * scanned or typed number.
     */
    private void startProsodie(RCPaymentDevice favori, OperationListener operationListener, String barCode) {
        // Drops requests while a dialog is showing, so a double scan cannot start two terminal
        // operations.
        if (dialog != null && dialog.isShowing()) return;
        // INVISIBLE keeps the layout space while stopping the user from leaving mid-operation; the
        // listener makes it visible again.
        btnRetour.setVisibility(View.INVISIBLE);
        View dialogView = View.inflate(activity.getActivity(), R.layout.popup_consultation_solde_cartes, null);
        final TextView txtMessage = (TextView) dialogView.findViewById(R.id.txt_message);
        txtMessage.setText("");
        txtMessage.setText(R.string.communication_terminal);
        dialog = DialogUtils.createAndShow(activity.getActivity(), dialogView, false, false);

        // Relays terminal messages into the dialog text, translated and trimmed.
        AddTPEProcess.AbstractUI ui = new AddTPEProcess.AbstractUI(activity.getActivity()) {
            @Override
            public void onDisplayMessage(Object message) {
                txtMessage.setText(PaymentDevice.translateMessage(activity, message).trim());
            }
        };
        ui.addTitre(activity.getActivity().getString(R.string.consult_solde));
        // Set before executeOperation so that messages emitted during the operation reach this
        // dialog.
        favori.setUIListener(ui);

        favori.executeOperation(activity.getActivity(), operationListener, null, PaymentDevice.Operation.ConsultationProsodie(VendeurHolder.getCurrentID(), barCode));
    }

    /**
     * Clears the hidden field, hides the entry layout, then shows the result panel with the
     * balance formatted with its currency.
     */
    private void afficherSolde(BigDecimal solde) {
        if (dummyForScan != null)
            dummyForScan.setText("");
        view.findViewById(R.id.consultation_layout).setVisibility(View.GONE);
        TextView txtSolde = ((TextView) view.findViewById(R.id.txtSolde));
        txtSolde.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(solde));
        ((ViewGroup) view.findViewById(R.id.result)).setVisibility(View.VISIBLE);
    }

    private void onClickPrint() {
        // Does nothing until a terminal result has supplied a non-empty receipt.
        if (ticketClient != null && !ticketClient.isEmpty()) {
            RCTpe.printTicketClient(ticketClient);
        }
    }

    public View getView() {
        return view;
    }

    /**
     * Must be paired with onResume, which restarts the same scanner instance.
     */
    public void onPause() {
        if (scanner != null) scanner.destroy();
    }

    public void onResume() {
        if (scanner != null) scanner.start(activity.getActivity());
    }
}
