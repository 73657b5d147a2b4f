package fr.zalritia.commons.scanner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import fr.zalritia.commons.utils.DialogUtils;
import fr.zalritia.core.barcode.BarCodeListener;

/**
 * A barcode scan with the device's camera, shown in a popup, full screen or in a given view. One
 * scan runs at a time; the code read goes to the listener, and closing without a code gives it
 * null when asked (setCallListenerOnNull).
 */
public abstract class CameraScanner {

    public enum SCAN_MODE {
        Popup,
        Fullscreen,
        View
    }

    private static boolean scanning = false;

    protected final Activity activity;
    protected final SCAN_MODE scanMode;
    protected final BarCodeListener scanListener;
    protected ViewGroup viewGroup;
    private Dialog dialog;
    private boolean callListenerOnNull;
    private boolean scanned;
    private boolean closed;

    public CameraScanner(Activity activity, SCAN_MODE scanMode, final BarCodeListener callBackScan) {
        this.activity = activity;
        this.scanMode = scanMode;
        this.scanListener = code -> {
            scanned = true;
            if (callBackScan != null) {
                callBackScan.onBarCodeScanned(code);
            }
        };
    }

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static boolean isScanning() {
        return scanning;
    }

    public void setCallListenerOnNull(boolean callListenerOnNull) {
        this.callListenerOnNull = callListenerOnNull;
    }

    /** The view that shows the camera in View mode. */
    public void setView(ViewGroup view) {
        this.viewGroup = view;
    }

    public void start() {
        scanning = true;
        closed = false;
        scanned = false;
        if (scanMode != SCAN_MODE.View || viewGroup == null) {
            FrameLayout frame = new FrameLayout(activity);
            float density = activity.getResources().getDisplayMetrics().density;
            if (scanMode == SCAN_MODE.Fullscreen) {
                frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                // The dialog's content view takes no layout params of its own: the size is a minimum.
                frame.setMinimumWidth(Math.round(400 * density));
                frame.setMinimumHeight(Math.round(300 * density));
            }
            viewGroup = frame;
            dialog = DialogUtils.create(activity, frame, true, true,
                    scanMode == SCAN_MODE.Fullscreen ? fr.zalritia.commons.R.style.FullScreenDialog : 0);
            dialog.setOnCancelListener(d -> closeScanner());
            DialogUtils.show(dialog);
        }
        addScanView();
        startScan();
    }

    /** Puts the camera's view in viewGroup. */
    protected abstract void addScanView();

    /** Starts reading codes. */
    protected abstract void startScan();

    public void closeScanner() {
        if (closed) {
            return;
        }
        closed = true;
        scanning = false;
        DialogUtils.safeDismiss(dialog);
        dialog = null;
        if (callListenerOnNull && !scanned) {
            scanListener.onBarCodeScanned(null);
        }
    }
}
