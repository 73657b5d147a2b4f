/*
 * Fills the two hooks of CameraScanner with Google Vision's barcode detector. addScanView replaces
 * whatever viewGroup holds with a single preview view. startScan builds a detector for all formats
 * whose processor keeps the first barcode of each detection batch and posts it to the main thread,
 * where the code goes to the listener and the scanner closes. Closing releases and clears the
 * detector, and a cleared detector is also the sign that later posted detections are dropped.
 */
package fr.zalritia.commons.scanner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.logger.Log_Dev;

/** Camera scanner reading codes with Google Vision's barcode detector; the first code read ends it. */
public class CameraScannerGoogleVision extends CameraScanner {

    private BarcodeDetector detector;

    public CameraScannerGoogleVision(Activity activity, SCAN_MODE scanMode, BarCodeListener callBackScan) {
        super(activity, scanMode, callBackScan);
    }

    @Override
    protected void addScanView() {
        View preview = new View(activity);
        preview.setBackgroundColor(0xFF444444);
        // Cleared first so a reused view does not stack previews from earlier scans.
        viewGroup.removeAllViews();
        viewGroup.addView(preview);
    }

    @Override
    protected void startScan() {
        detector = new BarcodeDetector.Builder(activity).setBarcodeFormats(Barcode.ALL_FORMATS).build();
        detector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if (barcodes.size() == 0) {
                    return;
                }
                final String code = barcodes.valueAt(0).rawValue;
                // The listener call and the closing of the dialog run on the main thread through
                // this post.
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Several batches can be posted before the first one runs; the first closes
                    // the scanner and nulls detector, so the others stop here.
                    if (detector == null) {
                        return;
                    }
                    Log_Dev.general.i(CameraScannerGoogleVision.class, "receiveDetections", "Code barre scanné : " + code);
                    scanListener.onBarCodeScanned(code);
                    // The wrapped listener has already set scanned, so closing does not also send
                    // null.
                    closeScanner();
                });
            }
        });
    }

    @Override
    public void closeScanner() {
        // Releasing only when set keeps repeated closes harmless; the base class then ignores
        // every call after the first.
        if (detector != null) {
            detector.release();
            detector = null;
        }
        super.closeScanner();
    }
}
