/*
 * Lets the user attach a Bluetooth customer display by scanning a QR code, then shows that
 * display's name and version and lets the user delete it. The add button leads to a
 * scanner-or-camera choice. Each scan result feeds initDisplayerFromDatas, which resolves a paired
 * device, stores the model if it is new, makes it the current displayer and sends it the open
 * document or a background. Screen state is not stored locally: refresh derives the button and
 * layout visibility from CustomerDisplayModel.getCurrent(). getView must run before onResume,
 * because it sets the activity and view fields every other method uses.
 */
package fr.zalritia.commons.activities.configurationsNew.windows.commons;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;
import fr.zalritia.commons.afficheur.AfficheurManager;
import fr.zalritia.commons.popup.PopUpScanDevice;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.scanner.CameraScanner;
import fr.zalritia.commons.scanner.CameraScannerGoogleVision;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.commons.ui.LMOnClickListener;
import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.device.DeviceIdentification;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.afficheurClient.CustomerDisplayModel;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.displayer.DisplayAction;
import fr.zalritia.core.printer.displayer.LineDisplayerCallback;
import fr.zalritia.core.printer.displayer.customerDisplay.CustomerDisplay;
import fr.zalritia.core.printer.displayer.customerDisplay.RCAfficheur;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.activity.ActivityRequestPermissions;
import fr.zalritia.tpe.utils.Utils;

import org.json.JSONObject;

/**
 * Adapts ConfigAfficheurClientView to the ConfigurationWindow lifecycle by forwarding each call to
 * the single view instance made in the constructor.
 */
public class ConfigAfficheurClientWindow extends ConfigurationWindow {
    private final ConfigAfficheurClientView configAfficheurClient;

    /**
     * The view object is created here, but nothing is inflated until getView supplies the
     * activity.
     */
    public ConfigAfficheurClientWindow(Activity activity, ConfigurationWindowManager windowManager, int id) {
        super(activity, R.string.config_customer_display, windowManager, id);
        configAfficheurClient = new ConfigAfficheurClientView();
    }

    @Override
    public View getView() {
        // Each call inflates a fresh root and rebinds every view field to it.
        return configAfficheurClient.getView(activity);
    }

    @Override
    public void onResume() {
        // Re-derives visibility from the current displayer, which can change while the window is
        // not shown.
        configAfficheurClient.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The superclass teardown runs first; the view's own onDestroy has nothing to release.
        configAfficheurClient.onDestroy();
    }

    /**
     * Static, so it holds no reference to the outer window; its only state is the activity and the
     * inflated views, which stay null until getView.
     */
    public static class ConfigAfficheurClientView{
        private LinearLayout layoutAfficheur;
        private Activity activity;
        private View rootView;
        private Button btnAdd;
        private ProgressBar loading;
        private ViewGroup container;
        private LayoutInflater inflater;

        public ConfigAfficheurClientView(){}
        public View getView(Activity activity){
            // The activity is stored before initContent because the click listeners and refresh
            // all read it.
            this.activity = activity;
            this.rootView = activity.getLayoutInflater().inflate(R.layout.fragment_config_customer_display, null);
            initContent();
            return rootView;
        }

        /**
         * Binds the add and delete controls, hides the progress bar, and queues the first
         * visibility update.
         */
        private void initContent() {
            btnAdd = rootView.findViewById(R.id.config_customer_display_add);
            btnAdd.setOnClickListener(new LMOnClickListener(Log_User.Element.CONFIGURATION_MENU_CLICK_PERIPHERIQUES_ADD_DISPLAY) {
                @Override
                public void onClickDone(View v) {
                    onClickAdd();
                }
            });
            layoutAfficheur = rootView.findViewById(R.id.config_customer_display_layout_nouvel_afficheur);
            // The delete control sits inside the displayer layout, so it can only be reached while
            // a displayer is shown.
            View layoutTitle = layoutAfficheur.findViewById(R.id.config_customer_display_delete);
            layoutTitle.setOnClickListener(new LMOnClickListener(Log_User.Element.CONFIGURATION_MENU_CLICK_PERIPHERIQUES_DELETE_DISPLAY) {
                @Override
                public void onClickDone(View v) {
                    onClickDelete();
                }
            });
            loading = rootView.findViewById(R.id.config_customer_display_loading);
            // The progress bar stays hidden until a scan method is chosen in the add flow.
            loading.setVisibility(View.GONE);
            // Sets the initial state: add button if no current displayer, info layout otherwise.
            refresh();
        }

        private void onClickAdd(){
            // An emulator has no usable camera, so the flow stops with a toast before any
            // Bluetooth or permission check.
            if(AndroidUtils.isEmulator()){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.impossible_camera_emulator, Toast.LENGTH_SHORT).show();
                    }
                });
            } else if(BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                // Reached only when a default adapter exists and is enabled. The popup's No button
                // means camera and its Yes button means scanner.
                YesNoPopupNice yesNoPopupNice = new YesNoPopupNice(CommonsCore.getResourceString(activity, R.string.titre_methode_ajout_afficheur));
                yesNoPopupNice.setNoButtonText(CommonsCore.getResourceString(activity, R.string.afficheur_client_camera));
                yesNoPopupNice.setYesButtonText(CommonsCore.getResourceString(activity, R.string.afficheur_client_scanner));

                // The validate listener is installed only inside onPermissionsGranted, while the
                // popup is shown at the end of this branch in either case.
                AndroidUtils.requestPermissions(activity, new ActivityRequestPermissions.OnPermissionsResult() {
                    @Override
                    public void onPermissionsGranted() {
                        // One listener serves the scan dialog, the scanner and the camera, so
                        // every path ends in the same JSON check.
                        BarCodeListener barCodeListener = new BarCodeListener() {
                            @Override
                            public void onBarCodeScanned(String code) {
                                // The scanned text must parse to a JSON object whose uuid and
                                // bt_name are both present and not JSON null; if either is
                                // missing, an error popup appears and nothing is stored.
                                JSONObject jsonReceived = GetterUtil.getJson(code);
                                if(jsonReceived.isNull("uuid") || jsonReceived.isNull("bt_name")){
                                    MessagePopupNice.show(activity, CommonsCore.getResourceString(activity, R.string.afficheur_client_probleme_scan), CommonsCore.getResourceString(activity, R.string.afficheur_client_titre_probleme_scan), "OK");
                                } else {
                                    initDisplayerFromDatas(jsonReceived);
                                    // The progress bar is hidden only after a valid scan has been
                                    // fully processed.
                                    loading.setVisibility(View.GONE);
                                }
                            }
                        };
                        yesNoPopupNice.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                            @Override
                            public void onPopupValidated(boolean bool) {
                                // The progress bar shows as soon as either button is chosen.
                                loading.setVisibility(View.VISIBLE);
                                // true comes from the Yes button, which the labels above map to
                                // the scanner.
                                if (bool) { //Scan
                                    PopUpScanDevice popUpScanDevice = new PopUpScanDevice(activity, barCodeListener, DeviceIdentification.DeviceIdentificationType.QR_CODE);
                                    AlertDialog dialog = popUpScanDevice.createAlertDialog(activity);
                                    // The camera button in the scan dialog is hidden, since the
                                    // camera is the other choice in the popup.
                                    popUpScanDevice.hideCameraButton();
                                    // Closing the scan dialog by any means hides the progress bar,
                                    // whether or not a code arrived.
                                    dialog.setOnDismissListener(di -> loading.setVisibility(View.GONE));
                                    dialog.show();
                                    // A scanner is also started with the same listener, so a code
                                    // can arrive either through the dialog or from the scanner.
                                    new ScannerUtils(barCodeListener).start(activity);
                                } else { //Camera
                                    // The camera scanner runs in its own popup, so the choice
                                    // popup is dismissed and the progress bar hidden at once.
                                    new CameraScannerGoogleVision(activity, CameraScanner.SCAN_MODE.Popup, barCodeListener).start();
                                    yesNoPopupNice.dismiss();
                                    loading.setVisibility(View.GONE);
                                }
                            }
                        });
                    }

                    @Override
                    public void onPermissionsRefused() {
                        // A refusal is only logged; no message is shown to the user.
                        Log_Dev.afficheur_client.d(ConfigAfficheurClientWindow.class, "AndroidUtils.requestPermissions", "onPermissionsRefused");
                    }
                }, AndroidUtils.getPicturePermissions());
                yesNoPopupNice.show(activity);
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shown when there is no default adapter or it is disabled.
                        Toast.makeText(activity, R.string.bluetooth_desactive, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        /**
         * Turns the scanned JSON into a stored, current and connected customer display, or shows a
         * pairing message when no paired device matches.
         */
        private void initDisplayerFromDatas(JSONObject jsonObject) {
            Log_Dev.afficheur_client.d(getClass(), "initDisplayerFromDatas", "jsonReceived : " + jsonObject);
            CustomerDisplayModel customerDisplayModel = CustomerDisplayModel.fromJson(jsonObject);
            // A model already stored under the same uuid replaces the scanned one, so its saved
            // address is used for the lookup below.
            CustomerDisplayModel existingModel = getKnownModel(customerDisplayModel);
            if (existingModel != null) customerDisplayModel = existingModel;
            BluetoothDevice pairedDevice;
            // A null or empty address or 02:00:00:00:00:00 counts as a first connection. Android reports
            // that placeholder to apps instead of the real local Bluetooth address, so the device
            // is looked up among paired devices by its Bluetooth name instead.
            if (customerDisplayModel.getAddress() == null || customerDisplayModel.getAddress().isEmpty() || customerDisplayModel.getAddress().equals("02:00:00:00:00:00")) {
                Log_Dev.afficheur_client.d(ConfigAfficheurClientWindow.class, "initDisplayerFromDatas", "Première connexion");

                // Finds the device among already paired devices by name, so the display must have
                // been paired in system settings beforehand.
                pairedDevice = Utils.BluetoothUtils.getPairedDeviceByName(customerDisplayModel.getBTName());
            } else {
                Log_Dev.afficheur_client.d(ConfigAfficheurClientWindow.class, "initDisplayerFromDatas", "Appareil déjà connu");
                // A stored real address allows an exact lookup among paired devices.
                pairedDevice = Utils.BluetoothUtils.getPairedDeviceByAddress(customerDisplayModel.getAddress());
            }
            // A null device means no paired device matched the name or address, and nothing is
            // saved or displayed.
            if (pairedDevice != null) {
                // Only a missing or placeholder address is replaced, with the paired device's real
                // address. That address is then both saved and used in the known-device check.
                if (customerDisplayModel.getAddress() == null || customerDisplayModel.getAddress().isEmpty() || customerDisplayModel.getAddress().equals("02:00:00:00:00:00")) {
                    customerDisplayModel.setAddress(pairedDevice.getAddress());
                    Log_Dev.afficheur_client.d(ConfigAfficheurClientWindow.class, "initDisplayerFromDatas", "Address après set : " + customerDisplayModel.getAddress());
                }

                // Checked after the address is set, so a record matching only by address counts as
                // known.
                if(deviceIsKnown(customerDisplayModel)){
                    // Device is already known.

                    //Do nothing except the next part of the code.
                    Log_Dev.afficheur_client.d(ConfigAfficheurClientView.class, "initDisplayFromDatas", "a paired device already exists in DB : " + customerDisplayModel.toString());
                } else {
                    // This is a new device, save it.
                    Log_Dev.afficheur_client.d(ConfigAfficheurClientView.class, "initDisplayFromDatas", "a paired device has been found : " + customerDisplayModel.toString());
                    // Runs only for a model with no matching stored record, so repeated scans of
                    // the same display do not add rows.
                    customerDisplayModel.saveAndSend();
                }

                // The display calls below go through CustomerDisplayModel.getCurrent(), so this
                // must come first.
                new CustomerDisplay(customerDisplayModel, pairedDevice).setCurrentDisplayer();
                LMDocument currentDoc = DocHolder.getInstance().getCurrentDoc();
                // Both outcomes are only logged; the screen updates below whatever the display
                // result.
                LineDisplayerCallback callback = new LineDisplayerCallback() {
                    @Override
                    public void onFailed() {
                        Log_Dev.afficheur_client.e(ConfigAfficheurClientWindow.class, "initDisplayerFromDatas", "onFailed");
                    }

                    @Override
                    public void onSuccess() {
                        Log_Dev.afficheur_client.d(ConfigAfficheurClientWindow.class, "initDisplayerFromDatas", "onSuccess");
                    }
                };
                // With an open document the display shows it, otherwise it shows its background.
                if (currentDoc != null) {
                    DisplayAction.DisplayActionDocument display = new DisplayAction.DisplayActionDocument(currentDoc);
                    CustomerDisplayModel.getCurrent().display(callback, display);
                } else {
                    CustomerDisplayModel.getCurrent().display(callback,new DisplayAction.DisplayBackground());
                }

                // Visibility is set directly here instead of through refresh.
                btnAdd.setVisibility(View.GONE);
                layoutAfficheur.setVisibility(View.VISIBLE);
                initLayoutForDisplayerInfos();
            } else {
                Log_Dev.afficheur_client.d(ConfigAfficheurClientView.class, "initDisplayerFromDatas", "no device found with this bt_name : " + customerDisplayModel.getBTName());
                MessagePopupNice.show(activity, "Dans vos paramètres, connectez vos deux appareils en Bluetooth pour la première fois puis revenez scanner le QRCode.", "Veuillez appairer vos deux appareils", "OK");
            }
        }

        /**
         * Asks for confirmation, then removes the current display locally and, when it is
         * connected, also asks it to remove itself.
         */
        private void onClickDelete(){
            YesNoPopupNice.open(activity, activity.getResources().getString(R.string.warning),
                    activity.getResources().getString(R.string.ask_delete_customer_display))
                    .setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                        // Captured when the popup is opened, not when a button is pressed.
                        final CustomerDisplay displayer = CustomerDisplayModel.getCurrent();
                        @Override
                        public void onPopupValidated(boolean bool) {
                            // Declining skips all removal and only reaches the log line below.
                            if (bool) {
                                //Send the removal request if connected; the device is removed locally in any case
                                if (displayer != null && displayer.isConnected()) {
                                    // Both callbacks may run off the UI thread, so their view
                                    // changes are posted to it and both end in the add-button
                                    // state.
                                    RCAfficheur.getInstance().sendRemoveRequest(new LineDisplayerCallback() {
                                        @Override
                                        public void onFailed() {
                                            Log_Dev.afficheur_client.i(ConfigAfficheurClientView.class, "removeDevice", "Sending remove request failed, removing the device...");
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    btnAdd.setVisibility(View.VISIBLE);
                                                    layoutAfficheur.setVisibility(View.GONE);
                                                    refresh();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onSuccess() {
                                            Log_Dev.afficheur_client.i(ConfigAfficheurClientView.class, "removeDevice", "Remove successful");
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    btnAdd.setVisibility(View.VISIBLE);
                                                    layoutAfficheur.setVisibility(View.GONE);
                                                    RCToast.makeText(activity, CommonsCore.getResourceString(activity, R.string.device_disconnected));
                                                    refresh();
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    Log_Dev.afficheur_client.w(ConfigAfficheurClientView.class, "removeDevice", "displayer is not currently connected, it will be removed locally");
                                }
                                // Local removal runs right after the request is sent, without
                                // waiting for its callbacks, and also when the display is not
                                // connected.
                                if (displayer != null) {
                                    QueryExecutor.delete(displayer.getModel());
                                    RCAfficheur.getInstance().removeDevice(displayer);
                                }
                                // Clearing the current displayer is what makes refresh show the
                                // add button again.
                                CustomerDisplayModel.setCurrentDisplayer(null);
                                AfficheurManager.getINSTANCE().disconnect();
                                refresh();
                            }
                            // Logged after both answers, showing whether a current displayer
                            // remains.
                            Log_Dev.afficheur_client.w(RCAfficheur.class, "onClickDelete", "current displayer is null : " + (CustomerDisplayModel.getCurrent() == null));
                        }
                    });
            // Runs as soon as the popup opens, before any answer, so the screen still reflects the
            // current displayer at that point.
            refresh();
        }

        private void refresh(){
            // Posting to the main looper lets callbacks on any thread call refresh.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The presence flag is read before the 100 ms pause, so a change during the
                    // pause is seen only on the next refresh.
                    boolean isPresent = CustomerDisplayModel.getCurrent() != null;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    btnAdd.setVisibility(isPresent ? View.GONE : View.VISIBLE);
                    layoutAfficheur.setVisibility(isPresent ? View.VISIBLE : View.GONE);
                    // The info rows are built only when a displayer exists, because
                    // initLayoutForDisplayerInfos dereferences the current displayer.
                    if (isPresent) initLayoutForDisplayerInfos();
                }
            });
        }

        /**
         * Requires a non-null current displayer. Refresh and the add flow can both call it, so the
         * container is emptied first to keep rows from piling up.
         */
        private void initLayoutForDisplayerInfos(){
            container = rootView.findViewById(R.id.config_customer_infos_container);
            container.removeAllViews();
            // The inflater is stored for addLine, which must not run before this method.
            inflater = activity.getLayoutInflater();

            // The display's label is only logged; it does not appear in the rows.
            Log_Dev.afficheur_client.d(ConfigAfficheurClientView.class, "initLayoutForDisplayerInfos", "Device name : " + CustomerDisplayModel.getCurrent().getModel().getLibelleAfficheur());
            Log_Dev.afficheur_client.d(ConfigAfficheurClientView.class, "initLayoutForDisplayerInfos", "BT name : " + CustomerDisplayModel.getCurrent().getModel().getBTName());
            Log_Dev.afficheur_client.d(ConfigAfficheurClientView.class, "initLayoutForDisplayerInfos", "Version : " + CustomerDisplayModel.getCurrent().getModel().getVersion());

            // Two rows result: the Bluetooth name under the name title, then the display version.
            addLine(activity.getResources().getString(R.string.name), CustomerDisplayModel.getCurrent().getModel().getBTName());
            addLine(activity.getResources().getString(R.string.customer_display_version), CustomerDisplayModel.getCurrent().getModel().getVersion());
        }

        private void addLine(String title, String value){
            // Each row is inflated unattached and then added to the container, with keys and
            // values going into info_key and info_value.
            View view = inflater.inflate(R.layout.fragment_config_rfid_info_line, null);
            TextView tvTitle = view.findViewById(R.id.info_key);
            TextView tvValue = view.findViewById(R.id.info_value);
            tvTitle.setText(title);
            tvValue.setText(value);
            container.addView(view);
        }

        public void onResume() {
            refresh();
        }

        public void onDestroy() {

        }

        /**
         * Counts rows that match on both bt_name and uuid, or on address alone. For example, a
         * stored row with the same address but another uuid still makes this true.
         */
        private boolean deviceIsKnown(CustomerDisplayModel customerDisplayModel) {
            String whereClause = "(bt_name = '"+escapeSql(customerDisplayModel.getBTName())+"' AND uuid ='"+escapeSql(customerDisplayModel.getUuid())+"') OR address = '"+escapeSql(customerDisplayModel.getAddress())+"'";
            // Any count above zero means the device is known; the count itself is not used.
            return QueryExecutor.getCountOf("peripheriques_afficheurs_clients", whereClause) > 0;
        }

        /**
         * Looks up by uuid only; the caller treats a null result as no stored model.
         */
        private CustomerDisplayModel getKnownModel(CustomerDisplayModel customerDisplayModel){
            String uuid = customerDisplayModel.getUuid();
            return UIFront.get(CustomerDisplayModel.class, "uuid = '"+escapeSql(uuid)+"'");
        }

        // Doubles single quotes so scanned values cannot break out of the SQL string literal
        private static String escapeSql(String value) {
            // A null value stays null, and concatenation then writes the text null inside the
            // quotes, so a null uuid becomes uuid = 'null'.
            return value == null ? null : value.replace("'", "''");
        }
    }
}
