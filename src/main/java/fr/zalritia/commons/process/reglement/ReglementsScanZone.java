/*
 * Turns a typed, camera-scanned or NFC-read code into a payment search and relays the outcome to
 * the screen that owns this zone. When the universal QR payment option is on, init wires up the
 * input field, the barcode button and NFC. Each of these sources ends in onBarCodeScanned, which
 * shows a progress HUD and hands the code to UniversalSearchEncaissement with this object as its
 * listener. The search then calls back the listener methods here. They show popups or toasts,
 * dismiss the HUD, and forward payments and device or pole selections to
 * OnReglementScanZoneListener. onDestroy stops the NFC reader that init started.
 */
package fr.zalritia.commons.process.reglement;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.universalSearch.UniversalSearchEncaissement;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.config.variable.datas.UniversalSearchEncaissementListener;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.terminalCaisse.LMBPolePeripherique;
import fr.zalritia.core.printer.WithIdentification;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.activity.ActivityListener;

import nfc.NFC;

public class ReglementsScanZone implements UniversalSearchEncaissementListener, BarCodeListener  {

    public interface OnReglementScanZoneListener{
        void onPaymentToAdd(Reglement reglement);
        /**
         * Empty default bodies mean an implementer only has to handle onPaymentToAdd.
         */
        default void onDeviceSelected(WithIdentification modeAcceptation){}
        default void onPoleDeviceSelected(LMBPolePeripherique.PoleSelectionResult result){}
    }

    //region Attributs
    private Activity activity;
    private OnReglementScanZoneListener onReglementScanZoneListener;
    //endregion

    public ReglementsScanZone(Activity activity, OnReglementScanZoneListener onReglementScanZoneListener){
        this.activity = activity;
        this.onReglementScanZoneListener = onReglementScanZoneListener;
    }

    //region NFC
    private LMBSVProgressHUD progressHUD;
    private NFC nfc;
    /**
     * Returns false and wires nothing when the universal QR option is off, so the caller can hide
     * or skip the zone. The activity is cast to NFC.ActivityListenable, so passing an activity
     * that does not implement it throws ClassCastException.
     */
    public boolean init(EditText saisieInteraction, View btnCodeBarre) {
        if (RoverCashVariableInstance.GESTION_PAIEMENT_QR_CODE_UNIVERSEL.get()) {
            DisplayUtils.addRippleEffect(btnCodeBarre);
            btnCodeBarre.setOnClickListener(v -> onClickBarcode());

            saisieInteraction.requestFocus();
            saisieInteraction.setOnEditorActionListener((v, actionId, event) -> {

                // Accepts a hardware Enter key-down or the soft keyboard's Done action. The lambda
                // returns true in every case, so all editor actions are consumed, including the
                // Enter key-up. The field is cleared and refocused so the next scan starts empty.
                if ((event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    onBarCodeScanned(saisieInteraction.getText().toString());
                    saisieInteraction.setText("");
                    saisieInteraction.requestFocus();
                    KeyboardUtils.hideKeyboard(activity);
                }
                return true;
            });

            Log_Dev.nfc.d(ReglementsScanZone.class, "init", "NFC START");
            nfc = NFC.start((NFC.ActivityListenable) activity, new ActivityListener(), new NFC.OnReceivedID() {
                @Override
                protected void run(String barcode) {
                    onBarCodeScanned(barcode);
                }
            });
            return true;
        }
        return false;
    }

    private void onClickBarcode() {
        ScannerUtils.startCamera(activity, barcode -> {
            onBarCodeScanned(barcode);
        });
    }

    public void onDestroy() {
        if (nfc != null) {
            Log_Dev.nfc.d(ReglementsScanZone.class, "onDestroy", "NFC STOP");
            nfc.stop();
        }
    }

    @Override
    public void onBarCodeScanned(String code) {
        // runOnUiThread lets scans arriving from any callback thread build the HUD safely. The HUD
        // is kept in a field so that onNothingFound and onDone can dismiss it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressHUD = new LMBSVProgressHUD(activity);
                progressHUD.showInView();
            }
        });

        // The search starts right away with this object as its callback target, without waiting
        // for the posted HUD runnable.
        UniversalSearchEncaissement.executeSearch(activity, code, this);
    }

    @Override
    public void onNeedPaymentDevice() {
        RCToast.makeText(activity, activity.getString(R.string.aucun_tpe_connecte));
    }

    @Override
    public void onPaymentToAdd(Reglement modePayementModel) {
        onReglementScanZoneListener.onPaymentToAdd(modePayementModel);
    }

    @Override
    public void onDeviceSelected(WithIdentification modeAcceptation) {
        onReglementScanZoneListener.onDeviceSelected(modeAcceptation);
        // The owning listener is told first, then a success popup shows the device label.
        MessagePopupNice.show(activity, activity.getString(R.string._selectionne, modeAcceptation.getLabel()), activity.getString(R.string.success));
    }

    @Override
    public void onDeviceFailedToSelect(WithIdentification modeAcceptation) {
        // A failure only shows a popup; the owning listener is not notified.
        MessagePopupNice.show(activity, activity.getString(R.string.non_selectionne, modeAcceptation.getLabel()), activity.getString(R.string.echec));
    }

    @Override
    public void afficheMessage(String title, String message) {
        MessagePopupNice.show(activity, message, title);
    }
    @Override
    public void afficheMessage(int message, Object... format) {
        // The message is a string resource id formatted with the given arguments, shown under the
        // warning title.
        MessagePopupNice.show(activity, activity.getString(message, format), activity.getString(R.string.warning));
    }

    @Override
    public void onNothingFound() {
        // Closes the HUD created in onBarCodeScanned before reporting that no payment mode
        // matched.
        progressHUD.dismiss();
        RCToast.makeText(activity, activity.getString(R.string.aucun_mode_paiement));
    }

    @Override
    public void onDone() {
        progressHUD.dismiss();
    }

    @Override
    public void onPoleSelected(LMBPolePeripherique.PoleSelectionResult result) {
        // The popup title is built from the pole name and the body comes from the result's
        // message.
        MessagePopupNice.show(activity, result.getMessage(), activity.getString(R.string.pole_periph_selectionne_, result.poleName));
        onReglementScanZoneListener.onPoleDeviceSelected(result);
    }
}
