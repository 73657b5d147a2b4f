/*
 * Gathers barcode input from several sources and funnels it into one BarCodeListener. The sources
 * are a hidden EditText fed by hardware key events, a Unitech scan broadcast receiver, and the
 * favourite ticket printer's barcode callback. start must run first: it sets the activity, hooks
 * onKey onto leaf views, creates the hidden field and starts printer and Unitech listening.
 * destroy, also triggered by fragment pause or destroy, tears these down; after that onKey stops
 * consuming keys. The static startCamera and getCameraScanner methods request the camera
 * permission and build a Google Vision or ZBar scanner.
 */
package fr.zalritia.commons.scanner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import fr.zalritia.commons.R;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.device.DeviceModel;
import fr.zalritia.core.peripherique.PeripheriquesDeviceInitialisor;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.utils.activity.ActivityListenable;
import fr.zalritia.core.utils.activity.ActivityListener;
import fr.zalritia.core.utils.activity.ActivityRequestPermissions;
import fr.zalritia.core.utils.receiver.BarCodeReceiver;
import fr.zalritia.tpe.utils.Utils;

/**
 * Cette class génère un EditTxt "fantôme" pour permettre de récupérer une saisie clavier.
 * Permet de  récupérer les scan de code barres et transmission a un objet qui gère les scans
 */
public class ScannerUtils implements ActivityListener.OnActivityResultListener,
        ActivityListener.OnDestroyListener, ActivityListener.OnPauseListener,
        TextView.OnEditorActionListener, View.OnKeyListener, BarCodeReceiver.UnitechScanListener {

    //region Attributs
    private Activity activity;
    /**
     * destroy unregisters activityListener from activityListenable only when activityListenable is
     * set, then clears both.
     */
    private ActivityListenable activityListenable;
    /**
     * Hidden field that receives redirected key events. An Enter key-down on it triggers
     * onEditorAction, which emits the accumulated text as one scan.
     */
    private EditText txtListener;

    private BarCodeListener scanBarCodeListener;
    private BarCodeReceiver receiver;
    private ActivityListener activityListener;
    //endregion

    public ScannerUtils(BarCodeListener scanBarCodeListener) {
        this.scanBarCodeListener = scanBarCodeListener;
    }

    /**
     * activity must be set before addKeyListeners, because isHardwareKeyboardAvailable reads the
     * activity's resources during the walk.
     */
    public void start(Activity activity) {
        this.activity = activity;

        addKeyListeners(activity.getWindow().getDecorView());

        txtListener = new EditText(activity);
        txtListener.setOnEditorActionListener(this);
        txtListener.setFocusable(true);
        txtListener.requestFocus();

        startScanListening();
    }

    /**
     * Lets the owner take focus back for the hidden field after other views have grabbed it.
     */
    public void keepFocus(){
        if(txtListener != null)
            txtListener.requestFocus();
    }

    public void setListener(BarCodeListener scanBarCodeListener){
        this.scanBarCodeListener = scanBarCodeListener;
    }

    /**
     * After activity is nulled, onKey returns false, so the views keep receiving their own keys.
     * stopListenUnitech does not read activity, so this order is harmless.
     */
    public void destroy() {
        stopScanListening();
        activity = null;
        stopListenUnitech();

        if (activityListenable != null) {
            activityListenable.removeActivityListener(activityListener);
            activityListenable = null;
            activityListener = null;
        }
    }

    private void startScanListening() {
        startListenActivePrinter();
        startListenUnitech();
    }

    private void stopScanListening() {
        stopListenActivePrinter();
        // Besides detaching the printer listener, this also stops the device's own scanner.
        DeviceModel.get().stopScanner();
    }

    @Override
    public void onScanBarCode(String value) {
        // A scan that arrives while no listener is set is dropped.
        if (scanBarCodeListener != null) {
            scanBarCodeListener.onBarCodeScanned(value);
        }
    }

    /**
     * Walks the view tree recursively and sets the key listener on leaf views only, and only when
     * the configuration reports no hardware keyboard. For a decor view holding a LinearLayout that
     * contains a Button, only the Button gets the listener.
     */
    private void addKeyListeners(View currentView) {
        if (currentView instanceof ViewGroup) {
            int count = ((ViewGroup) currentView).getChildCount();
            for (int i = 0; i < count; ++i) {
                View child = ((ViewGroup) currentView).getChildAt(i);
                addKeyListeners(child);
            }
        } else {
            if (!isHardwareKeyboardAvailable()) {
                currentView.setOnKeyListener(this);
            }
        }
    }

    /**
     * Lets the activity forward its own key events to the hidden field. This does nothing before
     * start has created it.
     */
    public void dispatchKeyEvent(KeyEvent event) {
        if (txtListener != null) {
            /*
             * Capturer le scan de code à barre ou tout autre
             * évenement venant d'une saisie physique du clavier
             */
            txtListener.dispatchKeyEvent(event);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
        // Consumes every key except Back and soft-keyboard keys, so hardware key input such as a
        // keyboard-mode scanner reaches only the hidden field. Once destroyed (no activity), the
        // views it was set on keep their keys.
        boolean retour = true;

        if (keyCode == KeyEvent.KEYCODE_BACK || activity == null) {
            retour = false;
        } else {
            if (KeyboardUtils.isSoftKeyboard(event.getFlags())) {
                /*
                 * Ne pas tenir en compte de la saisie de l'utilisateur
                 * s'il se sert d'un clavier d'écran
                 */
                retour = false;
            } else {
                // Skips redispatching when the event already targets the hidden field, which would
                // otherwise feed it the same key twice.
                if (v != txtListener) {
                    txtListener.dispatchKeyEvent(event);
                }
            }
        }
        return retour;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean retour = false;

        // Only a hardware Enter key-down emits the text. An IME action that arrives with a null
        // event returns false and leaves the text in place.
        if ((event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            onScanBarCode(txtListener.getText().toString());
            txtListener.setText("");
            retour = true;
        }
        return retour;
    }

    //region Unitech
    private void startListenUnitech() {
        if (PeripheriquesDeviceInitialisor.isUnitech()) {
            receiver = new BarCodeReceiver();
            receiver.setListener(this);

            Bundle bundle = new Bundle();
            // Broadcasts the Unitech scan-service setting with scan2key turned on.
            bundle.putBoolean("scan2key", true);
            Intent intent = new Intent().setAction("unitech.scanservice.scan2key_settings").putExtras(bundle);
            activity.sendBroadcast(intent);
        }
    }

    private void stopListenUnitech() {
        // receiver is only created when start ran on a Unitech device, hence the null check.
        if (PeripheriquesDeviceInitialisor.isUnitech() && receiver != null) {
            receiver.unregister();
        }
    }
    //endregion

    //region Printer
    private final Object printerLock = new Object();
    /**
     * Guarded by printerLock. stopListenActivePrinter clears it so that a printer lookup still
     * running cannot attach the listener afterwards.
     */
    private boolean listeningPrinter;

    private final BarCodeListener printerBarCodeListener = new BarCodeListener() {
        @Override
        public void onBarCodeScanned(String code) {
            onScanBarCode(code);
        }
    };

    private void startListenActivePrinter() {
        synchronized (printerLock) {
            listeningPrinter = true;
        }
        // The favourite printer is looked up on a background thread. The flag is rechecked under
        // the lock, so a stop that lands during the lookup prevents the attachment.
        Utils.ThreadUtils.createAndStart(ScannerUtils.class, "startListenActivePrinter", new Runnable() {
            @Override
            public void run() {
                LMBAbstractTicketPrinter activePrinter = LMBPrinterUtils.getFavoriPrinter();
                synchronized (printerLock) {
                    if (listeningPrinter && activePrinter != null) {
                        activePrinter.setBarcodeListener(printerBarCodeListener);
                    }
                }
            }
        });
    }

    private void stopListenActivePrinter() {
        synchronized (printerLock) {
            listeningPrinter = false;
            // The lookup happens under the lock so that clearing the flag and removing the
            // listener cannot interleave with the attach in the start thread.
            LMBAbstractTicketPrinter activePrinter = LMBPrinterUtils.getFavoriPrinter();
            if (activePrinter == null) return;
            activePrinter.removeListener();
        }
    }
    //endregion

    //region Camera
    public interface GetCameraListener{
        void onResult(CameraScanner cameraScanner);
    }

    @Override
    public void onFragmentPause() {
        // Pausing tears down all listening just as destroy does, so start must be called again to
        // resume.
        destroy();
    }

    @Override
    public void onFragmentDestroy() {
        destroy();
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Always reports the result as not handled.
        return false;
    }

    /**
     * Demande de lancer le Scan camera
     * @param listener Objet a qui redirigé le retour du code scanné
     */
    public static void startCamera(Activity activity, BarCodeListener listener) {
        // Uses popup mode and does not call the listener when a null result arrives.
        startCamera(activity, CameraScanner.SCAN_MODE.Popup, listener, false);
    }

    public static void startCamera(Activity activity, BarCodeListener listener, boolean callListenerOnNull) {
        startCamera(activity, CameraScanner.SCAN_MODE.Popup, listener, callListenerOnNull);
    }

    public static boolean startCamera(Activity activity, CameraScanner.SCAN_MODE scanMode, BarCodeListener listener) {
        return startCamera(activity, scanMode, listener, false);
    }
    /**
     * Demande de lancer le Scan camera
     *
     * @param scanMode Facon de la présentation de la vue de scan de code
     * @param listener Objet a qui redirigé le scan du code
     */
    public static boolean startCamera(Activity activity, CameraScanner.SCAN_MODE scanMode, BarCodeListener listener, boolean callListenerOnNull) {
        // Returns false only when a camera scan is already running. It returns true once the
        // permission request is made, even if the permission is later refused.
        if (CameraScanner.isScanning())
            return false;

        getCameraScanner(activity, scanMode, listener, new GetCameraListener() {
            @Override
            public void onResult(CameraScanner cameraScanner) {
                cameraScanner.setCallListenerOnNull(callListenerOnNull);
                cameraScanner.start();
            }
        }, null);
        return true;
    }

    public static void getCameraScanner(final Activity activity, CameraScanner.SCAN_MODE scanMode, BarCodeListener scanBarCodeListener, GetCameraListener listener, Runnable onPermissionRefused){
        if (CameraScanner.isScanning())
            return ;

            AndroidUtils.requestPermissions(activity, new ActivityRequestPermissions.OnPermissionsResult() {
                @Override
                public void onPermissionsGranted() {

                    CameraScanner cameraScanner;
                    // Google Vision is used only when Play services report SUCCESS and the app is
                    // in tablet mode; every other case uses ZBar.
                    if (isGoogleApiAvailable(activity) && CommonsCore.isTabMode()) { //Api google disponible en mode tablette --> cameraScannerGoogleVision
                        cameraScanner = new CameraScannerGoogleVision(activity, scanMode, scanBarCodeListener);
                    } else { // Sinon --> reconnaissance code barre Zbar
                        cameraScanner = new CameraScannerZbar(activity, scanMode, scanBarCodeListener);
                    }
                    listener.onResult(cameraScanner);
                }

                @Override
                public void onPermissionsRefused() {
                    Toast.makeText(activity, activity.getResources().getString(R.string.permission_required), Toast.LENGTH_SHORT).show();
                    // The optional callback runs after the toast, so callers can react when the
                    // camera permission is refused.
                    if(onPermissionRefused != null) onPermissionRefused.run();
                }
            }, Manifest.permission.CAMERA);
    }

    public static boolean isGoogleApiAvailable(Context applicationContext) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();

        return availability.isGooglePlayServicesAvailable(applicationContext) == ConnectionResult.SUCCESS;
    }
    //endregion

    private boolean isHardwareKeyboardAvailable() {
        Resources res = activity.getResources();
        // KEYBOARD_NOKEYS means the device configuration reports no hardware keyboard; any other
        // value counts as available.
        return res.getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
    }
}
