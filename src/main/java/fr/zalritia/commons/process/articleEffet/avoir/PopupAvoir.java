/*
 * Runs the dialog in which a credit note code is typed, scanned or captured by camera. Typed and
 * camera codes go through searchAvoir, which closes the input popup, shows a progress HUD and
 * hands the code to PopupAvoirViewModel; hardware scans go straight to the view model. The view
 * model answers through onScanResponseReceived or onNothing. Each end path calls the wrapped
 * ScanAvoirListener, which destroys the scanner before forwarding the result. Dismiss listeners
 * are cleared before programmatic dismisses, so a closed popup is not also reported as a
 * cancellation.
 */
package fr.zalritia.commons.process.articleEffet.avoir;

import android.app.Activity;
import android.text.InputType;
import android.view.View;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.InputPopupNice;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.clients.LMBClientAvoir;

import org.apache.commons.lang3.StringUtils;

/**
 * Popup pour choisir un avoir
 */
public class PopupAvoir implements PopupAvoirViewModel.OnResponseScanListener, BarCodeListener {
    /** le contexte */
    private Activity activity;
    /** view model */
    private final PopupAvoirViewModel viewModel;
    /** le loader */
    private LMBSVProgressHUD progressHUD;
    /** la popup */
    private InputPopupNice inputPopup;

    /** le scanlistener */
    private final ScanAvoirListener scanAvoirListener;

    /**
     * Creating the view model starts its scanner with this popup as barcode listener, so hardware
     * scans reach onBarCodeScanned below, until the popup reports how it ended.
     */
    public PopupAvoir(Activity activity, ScanAvoirListener scanAvoirListener) {
        this.activity = activity;
        // Every path that ends the popup goes through this wrapper, so the scanner started by the
        // view model is destroyed before the caller hears the result.
        this.scanAvoirListener = new ScanAvoirListener() {
            @Override
            public void onFinish(boolean found, LMBClientAvoir avoir) {
                viewModel.onStop();
                scanAvoirListener.onFinish(found, avoir);
            }
        };
        this.viewModel = new PopupAvoirViewModel(this.activity, PopupAvoir.this, PopupAvoir.this);
    }

    public void show(){
        inputPopup = new InputPopupNice(CommonsCore.getResourceString(activity, R.string.popup_avoir_title));
        inputPopup.setContent(CommonsCore.getResourceString(activity, R.string.popup_avoir_text));
        inputPopup.setInputType(InputType.TYPE_CLASS_TEXT);
        inputPopup.setMultiLineInput(false);
        inputPopup.setCancelable(false);
        inputPopup.setScanButton(new PerformedClickListener(Log_User.Element.POPUP_AVOIR_SCANNER) {
            @Override
            public void performClick(View view) {
                KeyboardUtils.hideKeyboard(activity);
                // The camera result is trimmed and goes through searchAvoir like typed input, so a
                // blank capture ends the popup as not found.
                ScannerUtils.startCamera(activity, new BarCodeListener() {
                    @Override
                    public void onBarCodeScanned(String codebarre) {
                        searchAvoir(codebarre.trim());
                    }
                }, false);
            }
        });
        inputPopup.setElementValidate(Log_User.Element.POPUP_AVOIR_VALIDER);
        inputPopup.setOnValidateListener(new InputPopupNice.OnInputPopupValidatedListener() {
            @Override
            public void onValidated(String input) {
                searchAvoir(input.trim());
            }
        });
        // Reached only for dismisses not preceded by clearing this listener. It reports that no
        // credit note was found.
        inputPopup.setOnDismissListener(new Runnable() {
            @Override
            public void run() {
                inputPopup.setOnDismissListener((Runnable) null); // once: the activity's finish dismisses its popups again
                scanAvoirListener.onFinish(false, null);
            }
        });
        inputPopup.show(activity);
    }

    private void searchAvoir(String avoir){
        // Blank input skips the lookup and reports not found directly. Otherwise the HUD is
        // created once and reused across searches.
        if(StringUtils.isNotBlank(avoir)){
            if(inputPopup != null){
                inputPopup.setOnDismissListener((Runnable) null); // closed to search: the lookup reports
                inputPopup.dismiss();
            }
            if(progressHUD == null) {
                progressHUD = new LMBSVProgressHUD(activity);
            }
            progressHUD.showInView();
            viewModel.onBarCodeScanned(avoir);
        }else{
            scanAvoirListener.onFinish(false, null);
        }
    }

    @Override
    public void onScanResponseReceived(PopupAvoirViewModel.AvoirResult result, LMBClientAvoir avoir) {
        if(progressHUD != null) {
            progressHUD.dismiss();
        }
        // OK passes the credit note on. UNAVAILABLE and KO show a warning with the matching
        // message and report failure once it is closed.
        if(result == PopupAvoirViewModel.AvoirResult.OK){
            // The caller is told before the input popup closes. The input popup is still open at
            // this point only when the code came from a hardware scan, which bypasses searchAvoir.
            scanAvoirListener.onFinish(true, avoir);
            if(inputPopup != null) {
                inputPopup.setOnDismissListener((Runnable) null); // the credit note is already reported
                inputPopup.dismiss();
            }
        }else{
            MessagePopupNice popupNice = new MessagePopupNice(activity.getString((result == PopupAvoirViewModel.AvoirResult.UNAVAILABLE ? R.string.avoir_non_dispo : R.string.avoir_pas_reconnu)), activity.getString(R.string.warning));
            popupNice.setOnDismissListener(() -> scanAvoirListener.onFinish(false, null));
            popupNice.show(activity);
        }
    }

    @Override
    public void onNothing() {
        if(progressHUD != null) {
            progressHUD.dismiss();
        }
        scanAvoirListener.onFinish(false, null);
    }

    @Override
    public void onBarCodeScanned(String barCode) {
        viewModel.onBarCodeScanned(barCode);
    }
}
