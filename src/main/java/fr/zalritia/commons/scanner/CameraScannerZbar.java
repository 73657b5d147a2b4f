/*
 * Camera barcode scanner for the CameraScanner base, backed by ZBar. addScanView puts a fresh
 * ZBarScannerView in viewGroup as its only child. startScan registers this object as the result
 * handler and starts the camera with every format except the two ISBN ones. The first decoded
 * result goes to scanListener and is logged, then closeScanner stops the camera and defers to the
 * base class, so each session yields one code.
 */
package fr.zalritia.commons.scanner;

import android.app.Activity;

import com.google.android.gms.vision.barcode.Barcode;

import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.logger.Log_Dev;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class CameraScannerZbar extends CameraScanner implements ZBarScannerView.ResultHandler {

    private ZBarScannerView scannerView;

    public CameraScannerZbar(Activity activity, SCAN_MODE scanMode, BarCodeListener callBackScan) {
        super(activity, scanMode, callBackScan);
    }

    @Override
    protected void addScanView() {
        scannerView = new ZBarScannerView(activity);
        viewGroup.removeAllViews();
        viewGroup.addView(scannerView);
    }

    @Override
    protected void startScan() {
        scannerView.setResultHandler(this);
        scannerView.setAutoFocus(true);

        // Copied so the ISBN removals below do not alter the shared ALL_FORMATS list.
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>(BarcodeFormat.ALL_FORMATS);
        // Filtre les codes barres que le scanner doit prendre en compte : les formats ISBN sont exclus
        formats.remove(BarcodeFormat.ISBN10);
        formats.remove(BarcodeFormat.ISBN13);

        scannerView.setFormats(formats);
        scannerView.startCamera();
    }

    /**
     * Convertit un BarcodeFormat de la librairie zbar en format Google Vision
     */
    private static int convertToGoogleFormat(final BarcodeFormat barcodeFormat) {
        // Maps ZBar formats to Google Vision constants. For example, QRCODE gives Barcode.QR_CODE
        // and NONE gives 0. Any format not listed, such as EAN13, falls through to -1.
        if(barcodeFormat==BarcodeFormat.NONE) return 0;
        if(barcodeFormat==BarcodeFormat.EAN8) return Barcode.EAN_8;
        if(barcodeFormat==BarcodeFormat.CODABAR) return Barcode.CODABAR;
        if(barcodeFormat==BarcodeFormat.CODE39) return Barcode.CODE_39;
        if(barcodeFormat==BarcodeFormat.PDF417) return Barcode.PDF417;
        if(barcodeFormat==BarcodeFormat.QRCODE) return Barcode.QR_CODE;
        if(barcodeFormat==BarcodeFormat.CODE93) return Barcode.CODE_93;
        if(barcodeFormat==BarcodeFormat.CODE128) return Barcode.CODE_128;
        return -1; // les codes barres non géré par GoogleFormat
    }

    @Override
    public void handleResult(Result rawResult) {
        String result = rawResult.getContents();
        // The listener is called before logging and closing, so it receives the raw contents
        // exactly as ZBar decoded them.
        scanListener.onBarCodeScanned(result);
        Log_Dev.general.i(getClass(), "handleResult", "Code barre scanné : " + result + " type de code barre " + rawResult.getBarcodeFormat().getName());

        closeScanner();
    }

    @Override
    public void closeScanner() {
        // The null check covers a close that happens before addScanView has created the view.
        if (scannerView != null)
            scannerView.stopCamera();
        super.closeScanner();
    }
}
