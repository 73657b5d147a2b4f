/*
 * Takes a gift-card payment for the current document, either through a Prosodie-capable payment
 * terminal or, when no real terminal is selected, by having the cashier type an operation number.
 * fillContent reads the card operator from the payment mode's settings and, for the dematerialised
 * Prosodie flow, listens for a barcode in two ways at once: through ScannerUtils and through a
 * hidden text field fed by a keyboard-style scanner. The shared barcode field gates the flow: it
 * is set by whichever source fires first, checked in validate and onStartTransaction, and cleared
 * in startExecute once the terminal operation is sent. Without a terminal, validate goes through
 * CheckBeforeAdding, and onCompleteNeedingListener builds the payment from the typed number.
 */
package fr.zalritia.commons.activities.encaissement.paymentPopup;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.process.reglement.CheckBeforeAdding;
import fr.zalritia.commons.process.reglement.CompleteNeedingAfterReglementProcess;
import fr.zalritia.commons.scanner.CameraScanner;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.interfaces.SimpleTextWatcher;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.ReglementIdentity;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementParamsManager;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.payment.reglements.ReglementCarteCadeau;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.operationResult.OperationResult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PopupCarteCadeauActivity extends PopupPayDeviceActivity {

    private TextView inputNumOperation;
    private String barcode;
    private ScannerUtils scanner;

    /**
     * Builds the intent through the parent's helper so the payment mode and amount travel with it,
     * then lets the parent start the popup.
     */
    public static void open(Activity act, ReglementMode reglementMode, BigDecimal amount){
        Intent intent = PopupPayDeviceActivity.createIntent(act, PopupCarteCadeauActivity.class, reglementMode, amount);
        PopupPayDeviceActivity.open(act, intent, amount, null);
    }

    /**
     * Read from the payment mode's settings in fillContent; every later method assumes it is set.
     */
    private ReglementCarteCadeau.Operateur operateur;
    @Override
    protected void fillContent() throws PayException{
        super.fillContent();
        try{
            ReglementParamsManager.CarteCadeauParamsManager prosodiePluginSettings = (ReglementParamsManager.CarteCadeauParamsManager) reglementMode.getReglementParamsManager();
            operateur = prosodiePluginSettings.getOperateur();
        }catch (Exception e){
            e.printStackTrace();
            finish();
            return;
        }

        if(operateur.isProsodie()) {

            if (operateur == ReglementCarteCadeau.Operateur.prosodie_demat) {
                // Validation doubles as the camera trigger: with a camera the button reads as a
                // scan action, and without one it stays locked so only a hardware scan can
                // proceed.
                setMessage(getString(R.string.scan_carte_cadeau));
                if(CameraScanner.hasCamera(getActivity())) {
                    setValidateText(getString(R.string.scan));
                } else {
                    lockValidate();
                }

                scanner = new ScannerUtils(new BarCodeListener() {
                    @Override
                    public void onBarCodeScanned(String code) {
                        // Once a barcode is held, further scans are ignored until startExecute
                        // clears it, so one card is never overwritten mid-transaction.
                        if (StringUtils.isNotBlank(barcode)){
                            return;
                        }
                        barcode = code;
                        if (StringUtils.isNotBlank(barcode)) {
                            validate();
                        }
                    }
                });
                scanner.start(getActivity());

                /*
                Ici on utilise 2 ecouteurs en parallele (scanner et champ de saisie) pour eviter de louper le code.
                 */
                final TextView dummyForScan = findViewById(R.id.dummy_for_scan);
                // Returning false lets every key reach the field, so the scanner's characters are
                // typed into it.
                dummyForScan.setOnKeyListener((v, keyCode, event) -> {
                    return false;
                });
                dummyForScan.addTextChangedListener(new SimpleTextWatcher(){
                    @Override
                    public void afterTextChanged(Editable s) {
                        System.err.println(dummyForScan.getText().toString());
                    }
                });
                dummyForScan.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if(StringUtils.isBlank(barcode)) {
                            // The scanner ends its input with Enter, so the accumulated text is
                            // taken as the code and the field is emptied for the next card.
                            if (KeyboardUtils.pressedEnter(actionId, event)) {
                                barcode = dummyForScan.getText().toString();
                                dummyForScan.setText("");
                                if (StringUtils.isNotBlank(barcode)) {
                                    validate();
                                }
                            }
                        }
                        return false;
                    }
                });
                dummyForScan.requestFocus();
                // When the main input loses focus, focus is handed back to the hidden field.
                // Posting to the main looper runs this after the current focus change has
                // finished, so the request is not undone by it.
                input.setOnLoseFocusListener(new Runnable() {
                    @Override
                    public void run() {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dummyForScan.setFocusable(true);
                                dummyForScan.setFocusableInTouchMode(true);
                                dummyForScan.requestFocus();
                            }
                        });
                    }
                });
            }

            // The favourite device goes first and is preselected through updatePaymentDevice, but
            // only if it supports Prosodie. The other usable Prosodie devices follow, and the
            // favourite is skipped there so it is not listed twice.
            List<RCPaymentDevice> rcPaymentDevices = new ArrayList<>();
            RCPaymentDevice fromIntent = RCPaymentDevice.Utils.getFavori();
            if (fromIntent != null && fromIntent.hasProsodie()) {
                rcPaymentDevices.add(fromIntent);
                updatePaymentDevice(fromIntent);
            }
            for (RCPaymentDevice rcPaymentDevice : RCPaymentDevice.Utils.getPaymentDevicesUtilisables()) {
                if (!rcPaymentDevice.isFavori() && rcPaymentDevice.hasProsodie()) {
                    rcPaymentDevices.add(rcPaymentDevice);
                }
            }
            if (!rcPaymentDevices.isEmpty()) {
                affichePaymentDevices(rcPaymentDevices);
            }
        }

        // A virtual device cannot run the card operation, so it is dropped and the manual entry
        // path below is used instead.
        if (paymentDevice != null && paymentDevice.isVirtual()) {
            paymentDevice = null;
        }

        // Manual mode: a single-line field for the operation number is added under the content,
        // and validation is allowed only while that field holds non-blank text.
        if (paymentDevice == null){
            FrameLayout frameLayout = new FrameLayout(this);
            frameLayout.setPadding(50,10,50,0);
            inputNumOperation = (TextView) getLayoutInflater().inflate(R.layout.line_edit, null);
            inputNumOperation.setMaxLines(1);
            inputNumOperation.setSingleLine(true);
            inputNumOperation.setImeOptions(EditorInfo.IME_ACTION_DONE);
            inputNumOperation.setHint(R.string.num_op);
            inputNumOperation.addTextChangedListener(new SimpleTextWatcher(){
                @Override
                public void afterTextChanged(Editable s) {
                    if(StringUtils.isNotBlank(s.toString())){
                        unlockValidate();
                    } else {
                        lockValidate();
                    }
                }
            });
            frameLayout.addView(inputNumOperation);
            ViewGroup addContent = findViewById(R.id.add_content);
            addContent.addView(frameLayout);
            lockValidate();
        }
    }

    @Override
    public void validate() {
        // With a terminal in the dematerialised flow and no barcode yet, validating opens the
        // camera rather than paying. The scan result then re-enters the parent's validation with
        // the barcode set.
        if(paymentDevice != null) {
            if(operateur == ReglementCarteCadeau.Operateur.prosodie_demat) {
                if(StringUtils.isBlank(barcode)) {
                    /*
                    On utilise le scanner si :
                        - l'appareil en possède un d'office
                        - la camera n'est pas déjà en train de scanner.
                     */
                    if(CameraScanner.hasCamera(getActivity()) && !CameraScanner.isScanning()) {
                        ScannerUtils.startCamera(getActivity(), CameraScanner.SCAN_MODE.Popup, new BarCodeListener() {

                            private boolean alreadyScanned = false;

                            @Override
                            public void onBarCodeScanned(String barCode) {
                                // A camera scanner can report the same code several times; this
                                // per-session flag keeps only the first non-null result.
                                if (alreadyScanned) return;
                                if (barCode == null) return;
                                alreadyScanned = true;
                                barcode = barCode;
                                PopupCarteCadeauActivity.super.validate();
                            }
                        }, true);
                    }
                } else {
                    super.validate();
                }
            } else {
                super.validate();
            }
        } else {
            // No terminal: the payment is checked and completed through onCompleteNeedingListener,
            // using the amount from the input in the current currency.
            addLogs("validate");
            CheckBeforeAdding.checkAddReglement(this, document, reglementMode, input.getPrice(currentDevise),
                    onCompleteNeedingListener);
        }
    }

    @Override
    protected boolean onStartTransaction() {
        // Even if the parent would start a transaction, a dematerialised operation without a
        // scanned barcode is refused.
        if(operateur == ReglementCarteCadeau.Operateur.prosodie_demat && StringUtils.isBlank(barcode)) return false;
        return super.onStartTransaction();
    }

    @Override
    protected Log_User.Element getElementOnClickValidate() {
        return Log_User.Element.POPUP_PAYMENT_CARTE_CADEAU_CLICK_VALIDER;
    }

    @Override
    protected void startExecute() {
        addLogs("startExecute");
        // Only Prosodie operators send anything to the terminal here; for any other operator this
        // method does nothing.
        if(operateur.isProsodie()) {
            // This is the amount in the currency's smallest unit, not an identifier. With 2
            // decimals, 12.345 rounds to 12.35 and gives 1235. With 0 decimals, 12.5 rounds to
            // 13 and gives 13.
            long idOperation = input.getPrice(currentDevise).setScale(currentDevise.getNbDecimals(), RoundingMode.HALF_UP).movePointRight(currentDevise.getNbDecimals()).longValue();

            if(operateur == ReglementCarteCadeau.Operateur.prosodie_demat) {
                // A dematerialised operation is sent only with a barcode. The barcode is then
                // cleared so the scan listeners accept the next card.
                if (StringUtils.isNotBlank(barcode)) {
                    RCPaymentDevice.RCTransactionOperation rcTransactionOperation = new RCPaymentDevice.RCTransactionOperation(PaymentDevice.Operation.TransactionProsodieDemat(paymentOperation, VendeurHolder.getCurrentID(), idOperation, ticketNbr, barcode)) {
                        @Override
                        public List<Reglement> createReglements(OperationResult operationResult) {
                            // Both operation kinds hand the terminal result to the parent's
                            // createAndManageReglement, which in turn may call createReglement
                            // below.
                            return createAndManageReglement(operationResult);
                        }

                        @Override
                        public LMDocument getDocument() {
                            return document;
                        }
                    };
                    paymentDevice.executeOperation(PopupCarteCadeauActivity.this, new PopupPayDeviceActivity.PaymentDeviceHandler(), document, rcTransactionOperation);
                    barcode = null;
                }
            } else {
                RCPaymentDevice.RCTransactionOperation rcTransactionOperation = new RCPaymentDevice.RCTransactionOperation(PaymentDevice.Operation.TransactionProsodie(paymentOperation, VendeurHolder.getCurrentID(), idOperation, ticketNbr)) {
                    @Override
                    public List<Reglement> createReglements(OperationResult operationResult) {
                        return createAndManageReglement(operationResult);
                    }

                    @Override
                    public LMDocument getDocument() {
                        return document;
                    }
                };
                paymentDevice.executeOperation(PopupCarteCadeauActivity.this, new PopupPayDeviceActivity.PaymentDeviceHandler(), document, rcTransactionOperation);
            }
        }
    }

    /**
     * Only passed to CheckBeforeAdding from the no-terminal branch of validate, where
     * inputNumOperation has been created.
     */
    CompleteNeedingAfterReglementProcess.OnCompleteNeedingListener onCompleteNeedingListener = new CompleteNeedingAfterReglementProcess.OnCompleteNeedingListener() {
        @Override
        public void onNotFinished() {
        }

        @Override
        public void onFinishWithNothingToAdd() {
            close();
        }

        @Override
        public void onFinishWithReglementToAdd() {
            // The UI is frozen before the payment is built so the number cannot be edited or
            // validated twice. A blank number leaves the popup in this frozen state without adding
            // anything.
            showValidateButton(false);
            Log_User.logClick(getElementOnClickValidate(),
                    paymentOperation.name(),
                    input.getPrice(currentDevise).toPlainString());
            message.setText(getResources().getString(R.string.validation));
            inputNumOperation.setEnabled(false);
            inputNumOperation.setAlpha(0.3f);

            String textNumOperation = inputNumOperation.getText().toString();
            if (StringUtils.isNotBlank(textNumOperation)) {
                ReglementCarteCadeau reglementChequeEntreprise = new ReglementCarteCadeau(
                        reglementMode, textNumOperation,
                        input.getPrice(currentDevise));
                finishWithPaymentAdded(reglementChequeEntreprise);
            }
        }

        @Override
        public void onAddReglementIdentity(ReglementIdentity reglementIdentity) {
            // Stored on the activity so the parent can attach it to the payment that will be
            // created.
            PopupCarteCadeauActivity.this.reglementIdentity = reglementIdentity;
        }
    };

    @Override
    protected Reglement createReglement(OperationResult operationResult, BigDecimal montant) {
        Log_Dev.tpe.d(getClass(), "createReglement", "");
        // With a terminal, the gift-card payment is identified by the operation number the device
        // returned, not by the barcode.
        return new ReglementCarteCadeau(reglementMode, operationResult.getNumeroOperation(), montant);
    }

    @Override
    public void onPause() {
        // The scanner is released while the activity is in the background and restarted in
        // onResume; both do nothing when no scanner was created, as for non-dematerialised
        // operators.
        if(scanner != null) {
            scanner.destroy();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if(scanner != null) {
            scanner.start(getActivity());
        }
        super.onResume();
    }
}
