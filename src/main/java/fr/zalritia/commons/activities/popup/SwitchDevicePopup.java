/*
 * Lets the user pick one device from a list and reports the choice back to the screen that opened
 * it; nested subclasses cover ticket printers, label printers, cash drawers and payment terminals.
 * A Builder packs options into a JSON string extra and starts the activity. When the caller is an
 * RCFragmentActivity, the Builder also registers a result listener on it. onCreate reads the
 * current favourite, loads the list through the subclass's getAllDevices, and wires close, search,
 * camera scan, NFC and validate; search, scan and NFC all feed onBarcodeScanned, which filters the
 * rows. Validation may first make the selection the favourite through setFavori; onFinish then
 * sets the result code and UUID extra, which setListener turns into ChangeDeviceListener
 * callbacks.
 */
package fr.zalritia.commons.activities.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.RCPopupActivity;
import fr.zalritia.commons.graphics.searchComponants.SearchEditText;
import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.commons.ui.RCFragmentActivity;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.ui.utils.UiUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.device.DeviceWithStatut;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.display.LinearLayoutAdapter;
import fr.zalritia.core.etiquettePrinter.LMBAbstractEtiquettePrinter;
import fr.zalritia.core.etiquettePrinter.utils.LMBEtiquettePrinterUtils;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.terminalCaisse.LMBTiroirCaisse;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.activity.ActivityListener;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import nfc.NFC;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Activity pour paramétrer / changer le périphérique actuel.
 */
public abstract class SwitchDevicePopup extends RCPopupActivity {
    /**
     * Key of the intent extra carrying the chosen device's UUID, written by onFinish and read back
     * in setListener.
     */
    public static final String UUID_DEVICE_CHANGED = "uuid_device_changed";
    /**
     * Result code used when validation changed the favourite. Builder.open also uses it as the
     * request code, so setListener compares both requestCode and resultCode against this value.
     */
    public static final int RESULT_DEVICE_CHANGED = 6453;
    /**
     * Result code used when the validated device was already the favourite; setListener maps it to
     * ChangeDeviceListener.onSet.
     */
    public static final int RESULT_DEVICE_SELECTED = 6454;
    /**
     * Reader started at the end of onCreate and stopped only in onFinish, so every exit path in
     * this class goes through onFinish.
     */
    private NFC nfc;

    /**
     * Options parsed from the "options" string extra that Builder.open writes; subclasses read
     * extra keys such as "title" from it.
     */
    protected JSONObject options;
    /**
     * When true, validating a non-favourite device goes through setFavori first; when false, that
     * device is returned directly with RESULT_DEVICE_CHANGED.
     */
    protected boolean modeFavori = true;
    /**
     * Full list from getAllDevices, used for exact identification-value matches in
     * onBarcodeScanned.
     */
    protected List<DeviceWithStatut> allDevices;
    /**
     * List shown when the popup opens and used as the base for name matching; filtered results
     * replace the adapter items but never this list.
     */
    protected List<DeviceWithStatut> devices = new ArrayList<>();
    /**
     * Highlighted row: starts as the current favourite (possibly null) and changes when a row is
     * tapped.
     */
    protected DeviceWithStatut deviceSelected;
    protected DeviceAdapter deviceAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getFavori runs before super.onCreate and before any layout exists, so subclass
        // implementations must not depend on views.
        deviceSelected = getFavori();
        super.onCreate(savedInstanceState);
        setContentView(CommonsCore.isTabMode() ? R.layout.popup_switch_printer : R.layout.p_popup_switch_printer);
        // Options must be parsed before initAllDevices reads the printer-mode flag and the custom
        // validate label.
        getOptions();
        initAllDevices();

        View btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log_User.logClick(Log_User.Element.POPUP_SWITCH_DEVICE_CROSS);
                KeyboardUtils.hideKeyboard(getActivity());
                // Closing passes null, so no result code is set and the caller's listener falls
                // into the onSelected(null) branch.
                onFinish(null, false);
            }
        });
        DisplayUtils.clickEffect(btnClose);

        // The adapter constructor empties the container before the initial device list is bound.
        deviceAdapter = new DeviceAdapter((LinearLayout) findViewById(R.id.containerPrinters));
        deviceAdapter.setItems(devices);
        deviceAdapter.notifyDataSetChanged();

        SearchEditText searchPrinter = findViewById(R.id.searchPrinter);
        searchPrinter.setOnSearchListener(new SearchEditText.SearchListener() {
            @Override
            public void searchToExecute(String query) {
                Log_User.logSaisie(Log_User.Element.ENCAISSEMENT_CHANGER_TICKETS_SEARCH_PRINTER, query);
                // A typed query is handled exactly like a scanned code: matched against names and
                // identification values.
                onBarcodeScanned(query);
            }
        });

        if (CommonsCore.isTabMode()) {
            searchPrinter.setHint(R.string.config_search_printer);
        } else {
            // In phone mode the hint is wrapped in small-text HTML to fit the narrower field.
            searchPrinter.setHint(Html.fromHtml("<small>" + getString(R.string.config_search_printer) + "</small>"));
        }

        View btnScan = findViewById(R.id.btnScan);
        btnScan.setOnClickListener(new PerformedClickListener(Log_User.Element.ENCAISSEMENT_CHANGER_TICKETS_SCAN_PRINTER) {
            @Override
            public void performClick(View view) {
                ScannerUtils.startCamera(SwitchDevicePopup.this, new BarCodeListener() {
                    @Override
                    public void onBarCodeScanned(String barcode) {
                        onBarcodeScanned(barcode);
                    }
                });
            }
        });
        DisplayUtils.addRippleEffect(btnScan);

        // IDs read by NFC also go through onBarcodeScanned, so a tag can select a device by its
        // identification value.
        nfc = NFC.start(this, new ActivityListener(), new NFC.OnReceivedID() {
            @Override
            protected void run(String data) {
                onBarcodeScanned(data);
            }
        });

        TextView btnValider = findViewById(R.id.btnValider);
        btnValider.setOnClickListener(new PerformedClickListener(Log_User.Element.CONFIGURATION_MENU_CLICK_PERIPHERIQUES_VALIDATE) {
            @Override
            public void performClick(View view) {
                onValidate();
            }
        });
        DisplayUtils.addRippleEffect(btnValider);
    }

    private void getOptions() {
        options = Utils.JSONUtils.getJSONObject(getIntent().getStringExtra("options"));
    }

    private void initAllDevices() {
        allDevices = getAllDevices();

        // With the disabled-printer-mode option, modeFavori is cleared so onValidate never calls
        // setFavori. The displayed list holds every device in either case.
        if (GetterUtil.getBoolean(options, SwitchDevicePopup.Builder.OPTION_DISABLED_PRINTER_MODE, false)) {
            modeFavori = false;
            for (DeviceWithStatut deviceWithStatut : allDevices) {
                devices.add(deviceWithStatut);
            }
        } else {
            for (DeviceWithStatut deviceWithStatut : allDevices) {
                devices.add(deviceWithStatut);
            }
        }

        // The empty default keeps the layout's own label when the Builder set none or set a blank
        // one.
        String libButtonValider = GetterUtil.getString(options, SwitchDevicePopup.Builder.OPTION_LIB_BUTTON_VALIDATE, "");
        if (StringUtils.isNotBlank(libButtonValider)) {
            ((TextView) findViewById(R.id.btnValider)).setText(libButtonValider);
        }
    }

    /**
     * Outcomes: no selection finishes without a result; a selection that is already the favourite
     * gives RESULT_DEVICE_SELECTED; without favourite mode a non-favourite gives
     * RESULT_DEVICE_CHANGED directly; otherwise setFavori decides.
     */
    private final void onValidate() {
        if (deviceSelected != null) {
            if (!deviceSelected.isFavori()) {
                if (modeFavori) {
                    setFavori(deviceSelected, new SetFavoriListener() {
                        @Override
                        public void onSuccess() {
                            // After the favourite is set, the device is marked usable and
                            // persisted before the popup returns RESULT_DEVICE_CHANGED.
                            deviceSelected.setUtilisable();
                            deviceSelected.saveDevice();
                            onFinish(deviceSelected, true);
                        }

                        @Override
                        public void onError() {
                            // On failure the device is persisted only if setUtilisable reports
                            // true. The highlight then reverts to the current favourite and the
                            // popup stays open.
                            if(deviceSelected.setUtilisable()){
                                deviceSelected.saveDevice();
                            }
                            deviceSelected = getFavori();
                            deviceAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public Context getContext() {
                            return getActivity();
                        }
                    });
                } else
                    onFinish(deviceSelected, true);
            } else {
                onFinish(deviceSelected, false);
            }
        } else {
            onFinish(null, false);
        }
    }

    /**
     * Supplies every candidate device; called once from initAllDevices during onCreate.
     */
    protected abstract List<DeviceWithStatut> getAllDevices();

    /**
     * Runs on a worker thread. Example: for "ab12", a device named "Printer AB12" matches by
     * case-insensitive name, and a device whose identification value is exactly "ab12" matches
     * too. An empty query keeps every displayed device, since every name contains "".
     */
    protected void onBarcodeScanned(final String barcode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<DeviceWithStatut> finalDevice = new ArrayList<>();
                for (DeviceWithStatut deviceWithStatut : devices) {
                    if (deviceWithStatut.getName().toLowerCase().contains(barcode.toLowerCase())) {
                        finalDevice.add(deviceWithStatut);
                    }
                }
                for (DeviceWithStatut deviceWithStatut : allDevices) {
                    // Skips devices already matched by name so none appears twice.
                    if (finalDevice.contains(deviceWithStatut)) continue;
                    // Any exception while reading or comparing a device's identification value
                    // simply leaves that device out of the matches.
                    try {
                        if (deviceWithStatut.getIdentificationValue().equals(barcode)) {
                            finalDevice.add(deviceWithStatut);
                        }
                    } catch (Exception e) {
                    }
                }
                // Adapter updates touch views, so they are posted back to the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deviceAdapter.setItems(finalDevice);
                        deviceAdapter.notifyDataSetChanged();
                    }
                });

            }
        }).start();
    }

    /**
     * The change flag picks the result code. A null device leaves the result unset and the
     * activity just finishes.
     */
    protected void onFinish(DeviceWithStatut changed, boolean change) {
        nfc.stop();
        if (changed != null) {
            String idCol = changed.getUUID();
            // Reuses the launching intent, so the original "options" extra travels back along with
            // the UUID.
            Intent intent = getIntent();
            intent.putExtra(UUID_DEVICE_CHANGED, idCol);
            if (change) {
                setResult(RESULT_DEVICE_CHANGED, intent);
            } else {
                setResult(RESULT_DEVICE_SELECTED, intent);
            }
        }
        finish();
    }

    /**
     * onValidate continues only through the listener's onSuccess or onError, unless an
     * implementation finishes the popup itself.
     */
    protected abstract void setFavori(DeviceWithStatut devices, SetFavoriListener listener);

    /**
     * The current favourite, or null; used for the initial highlight and to reset the highlight
     * after a failed setFavori.
     */
    protected abstract DeviceWithStatut getFavori();

    /**
     * Renders each device as a row inside the popup's LinearLayout, with a check mark on the
     * highlighted one.
     */
    private class DeviceAdapter extends LinearLayoutAdapter {

        public DeviceAdapter(LinearLayout container) {
            super(container);
            container.removeAllViews();
        }

        @Override
        public View createView(final Object item, int position) {
            // Every row uses the same layout; content is bound in populateView.
            return getLayoutInflater().inflate(R.layout.p_switch_printer_item_line, null);
        }

        @Override
        public void populateView(Object item, View view, int position) {
            final DeviceWithStatut device = (DeviceWithStatut) item;
            ((TextView) view.findViewById(R.id.txt_label_item)).setText(device.getName());
            // Rows are compared to the selection by UUID. INVISIBLE keeps the check mark's space,
            // so labels stay aligned.
            view.findViewById(R.id.img_selected_item).setVisibility((deviceSelected != null && device.getUUID().equals(deviceSelected.getUUID())) ? View.VISIBLE : View.INVISIBLE);

            view.setOnClickListener(new PerformedClickListener(Log_User.Element.POPUP_SWITCH_DEVICE_CLICK_ON_ITEM, device.getUUID()) {
                @Override
                public void performClick(View view) {
                    // Compares by reference; tapping a different row redraws all rows so the
                    // previous check mark is hidden.
                    if (deviceSelected != device) {
                        deviceSelected = device;
                        notifyDataSetChanged();
                    }
                }
            });

            DisplayUtils.addRippleEffect(R.color.gris_clair, view);
        }
    }

    /**
     * onSelected receives the newly set device, or null when the popup closed without a result;
     * onSet receives an already-favourite device and does nothing by default.
     */
    public interface ChangeDeviceListener<T> {

        void onSelected(T selected);

        default void onSet(T selected) {
        }
    }

    /**
     * Turns the UUID returned by the popup back into the concrete device object passed to the
     * listener.
     */
    public interface GetterDevice<T> {
        T getDeviceByUUID(String uuid);
    }

    /**
     * Bridges each subclass's way of setting a favourite back to onValidate's success and error
     * handling.
     */
    private interface SetFavoriListener {
        void onSuccess();

        void onError();

        Context getContext();
    }

    /**
     * Collects launch options as JSON and starts the chosen subclass; options reach the activity
     * only through the intent extra.
     */
    public static class Builder {

        /**
         * Keys shared with initAllDevices, which reads them from the parsed options.
         */
        private static final String OPTION_DISABLED_PRINTER_MODE = "disabled_printer_mode";
        private static final String OPTION_LIB_BUTTON_VALIDATE = "lib_button_validate";

        private JSONObject options;
        private Class classe;
        /**
         * Set through the two-argument constructor used by build; setListener calls it to resolve
         * the returned UUID.
         */
        private GetterDevice getterDevice = null;

        private Builder(Class classe) {
            options = new JSONObject();
            this.classe = classe;
        }

        private Builder(Class classe, GetterDevice getterDevice) {
            options = new JSONObject();
            this.classe = classe;
            this.getterDevice = getterDevice;
        }

        public Builder setDisabledPrinterMode(boolean activated) {
            addOption(OPTION_DISABLED_PRINTER_MODE, activated);
            return this;
        }

        public Builder setLibelleBoutonValider(String libelle) {
            addOption(OPTION_LIB_BUTTON_VALIDATE, libelle);
            return this;
        }

        public Builder setTitle(String title) {
            addOption("title", title);
            return this;
        }

        /**
         * Generic entry point; the typed setters and subclass-specific keys such as "title" all go
         * through it.
         */
        public Builder addOption(String key, Object value) {
            Utils.JSONUtils.put(options, key, value);
            return this;
        }

        /**
         * The listener is registered before launch. Only an Activity context can receive the
         * result; other contexts start the popup with no callback.
         */
        public void open(Context context, ChangeDeviceListener changeDeviceListener) {
            if (changeDeviceListener != null) SwitchDevicePopup.setListener(context, changeDeviceListener, getterDevice);
            Intent intent = new Intent(context, classe);
            intent.putExtra("options", options.toString());
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, SwitchDevicePopup.RESULT_DEVICE_CHANGED);
                ((Activity) context).overridePendingTransition(R.anim.slide_enter_from_top, 0);
            } else {
                context.startActivity(intent);
            }
        }
    }

    /**
     * Factory used by each subclass's static build, pairing the activity class with its UUID
     * lookup.
     */
    static Builder build(Class classe, GetterDevice getterDevice) {
        return new Builder(classe, getterDevice);
    }

    /**
     * Registers a one-shot result listener on the caller: it removes itself on the first result
     * whose request code is RESULT_DEVICE_CHANGED.
     */
    protected static void setListener(final Context context, final ChangeDeviceListener listener, final GetterDevice getterDevice) {
        if (listener != null && context instanceof RCFragmentActivity) {
            RCFragmentActivity activity = ((RCFragmentActivity) context);
            final ActivityListener activityListener = new ActivityListener();
            activityListener.setOnActivityResultListener(new ActivityListener.OnActivityResultListener() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    if (requestCode == SwitchDevicePopup.RESULT_DEVICE_CHANGED) {
                        ((RCFragmentActivity) context).removeActivityListener(activityListener);
                        if (resultCode == SwitchDevicePopup.RESULT_DEVICE_CHANGED) {
                            // Example: a favourite changed to a device with UUID "x" yields
                            // resultCode 6453, so onSelected receives getDeviceByUUID("x").
                            String idCol = data.getStringExtra(SwitchDevicePopup.UUID_DEVICE_CHANGED);
                            listener.onSelected(getterDevice.getDeviceByUUID(idCol));
                        } else if (resultCode == SwitchDevicePopup.RESULT_DEVICE_SELECTED) {
                            String idCol = data.getStringExtra(SwitchDevicePopup.UUID_DEVICE_CHANGED);
                            listener.onSet(getterDevice.getDeviceByUUID(idCol));
                        } else {
                            // Any other code, such as a close without selection, reports
                            // onSelected(null).
                            listener.onSelected(null);
                        }
                    }
                    return false;
                }
            });
            activity.addActivityListener(activityListener);
        }
    }

    /**
     * Popup for paired ticket printers; setting a favourite is delegated to UiUtils.Printers with
     * callbacks forwarded to the listener.
     */
    public static class Printers extends SwitchDevicePopup {

        public static Builder build() {
            return SwitchDevicePopup.build(SwitchDevicePopup.Printers.class, new GetterDevice<LMBAbstractTicketPrinter>() {
                @Override
                public LMBAbstractTicketPrinter getDeviceByUUID(String uuid) {
                    return LMBPrinterUtils.get(uuid);
                }
            });
        }

        @Override
        protected List<DeviceWithStatut> getAllDevices() {
            // Copied element by element because a list of printers cannot be returned as a
            // List<DeviceWithStatut>.
            List<LMBAbstractTicketPrinter> devices = LMBPrinterUtils.getPairedPrinterDevices();
            List<DeviceWithStatut> finalDevices = new ArrayList<>();
            for (LMBAbstractTicketPrinter device : devices) {
                finalDevices.add(device);
            }
            return finalDevices;
        }

        @Override
        protected void setFavori(DeviceWithStatut devices, final SetFavoriListener listener) {
            UiUtils.Printers.setFavori(this, (LMBAbstractTicketPrinter) devices, new LMBAbstractTicketPrinter.SetFavoriListener() {
                @Override
                public void onSuccess() {
                    listener.onSuccess();
                }

                @Override
                public void onFailure() {
                    listener.onError();
                }
            });
        }

        @Override
        protected LMBAbstractTicketPrinter getFavori() {
            return LMBPrinterUtils.getFavoriPrinter();
        }
    }

    /**
     * Popup for paired label printers.
     */
    public static class EtiquettePrinter extends SwitchDevicePopup {

        public static Builder build() {
            return SwitchDevicePopup.build(SwitchDevicePopup.EtiquettePrinter.class, new GetterDevice<LMBAbstractEtiquettePrinter>() {
                @Override
                public LMBAbstractEtiquettePrinter getDeviceByUUID(String uuid) {
                    return LMBEtiquettePrinterUtils.get(uuid);
                }
            });
        }

        @Override
        protected List<DeviceWithStatut> getAllDevices() {
            List<LMBAbstractEtiquettePrinter> devices = LMBEtiquettePrinterUtils.getPairedPrinterDevices();
            List<DeviceWithStatut> finalDevices = new ArrayList<>();
            for (LMBAbstractEtiquettePrinter device : devices) {
                finalDevices.add(device);
            }
            return finalDevices;
        }

        @Override
        protected void setFavori(DeviceWithStatut devices, final SetFavoriListener listener) {
            // Sets the favourite and finishes immediately with RESULT_DEVICE_CHANGED without
            // calling the listener, so onValidate's setUtilisable and saveDevice steps do not run
            // here.
            UiUtils.EtiquettePrinters.setFavori((LMBAbstractEtiquettePrinter) devices);
            onFinish(devices, true);
        }

        @Override
        protected LMBAbstractEtiquettePrinter getFavori() {
            return LMBEtiquettePrinterUtils.getFavoriPrinter();
        }
    }

    /**
     * Popup for cash drawers available to the terminal; the title depends on whether a drawer is
     * already assigned.
     */
    public static class TiroirsCaisse extends SwitchDevicePopup {

        public static Builder build(Context context) {
            Builder builder = SwitchDevicePopup.build(SwitchDevicePopup.TiroirsCaisse.class, new GetterDevice<LMBTiroirCaisse>() {
                @Override
                public LMBTiroirCaisse getDeviceByUUID(String uuid) {
                    // The instance serves only to obtain the UUID column name for the query.
                    LMBTiroirCaisse tcd = new LMBTiroirCaisse();
                    // Échappe les apostrophes pour ne pas casser la clause SQL
                    return UIFront.get(LMBTiroirCaisse.class, tcd.getUuidCol()+" = '"+String.valueOf(uuid).replace("'", "''")+"'");
                }
            });

            TerminalCaisseHolder terminalCaisseHolder = TerminalCaisseHolder.getInstance();

            // A title is set only when no drawer is assigned yet; otherwise onCreate shows its
            // default title.
            if(!terminalCaisseHolder.hasTiroir()){
                builder.setTitle(context.getString(R.string.select_tiroir_caisse));
            }

            return builder;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The parent must build the layout first so the title and search views exist.
            super.onCreate(savedInstanceState);

            ((TextView)findViewById(R.id.txtTitle)).setText(GetterUtil.getString(options, "title", "Changement de tiroir caisse"));

            // The parent's printer-oriented search hint is replaced with the drawer one.
            EditText searchDrawer = findViewById(R.id.searchPrinter);

            if (CommonsCore.isTabMode()) {
                searchDrawer.setHint(R.string.config_search_drawer);
            } else {
                searchDrawer.setHint(Html.fromHtml("<small>" + getString(R.string.config_search_drawer) + "</small>"));
            }
        }

        @Override
        protected List<DeviceWithStatut> getAllDevices() {
            // Lists the drawers the holder reports as available.
            List<LMBTiroirCaisse> devices = TerminalCaisseHolder.getInstance().getTiroirCaisseAvailable();
            List<DeviceWithStatut> finalDevices = new ArrayList<>();
            for (LMBTiroirCaisse tiroirCaisse : devices) {
                finalDevices.add(tiroirCaisse);
            }
            return finalDevices;
        }

        @Override
        protected void setFavori(DeviceWithStatut devices, SetFavoriListener listener) {
            // Assigns the drawer in the holder and reports success synchronously, so onValidate
            // finishes with RESULT_DEVICE_CHANGED.
            TerminalCaisseHolder.getInstance().setTiroirCaisse((LMBTiroirCaisse) devices, this.getString(R.string.select_popup), true);
            listener.onSuccess();
        }

        @Override
        protected LMBTiroirCaisse getFavori() {
            // The holder's current drawer serves as the favourite, so a terminal without a drawer
            // starts with no highlight.
            return TerminalCaisseHolder.getInstance().getTiroirCaisse();
        }
    }

    /**
     * Popup for payment terminals, with a fixed title and a terminal-specific search hint.
     */
    public static class PaymentDevices extends SwitchDevicePopup {

        public static Builder build() {
            return SwitchDevicePopup.build(SwitchDevicePopup.PaymentDevices.class, new GetterDevice<RCPaymentDevice>() {
                @Override
                public RCPaymentDevice getDeviceByUUID(String uuid) {
                    return RCPaymentDevice.Utils.getByUUID(uuid);
                }
            });
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TextView title = (TextView) findViewById(R.id.txtTitle);
            title.setText(R.string.changement_tpe);

            TextView searchTpe = (TextView) findViewById(R.id.searchPrinter);

            if (CommonsCore.isTabMode()) {
                searchTpe.setHint(R.string.config_search_tpe);
            } else {
                searchTpe.setHint(Html.fromHtml("<small>" + getString(R.string.config_search_tpe) + "</small>"));
            }
        }

        @Override
        protected List<DeviceWithStatut> getAllDevices() {
            List<RCPaymentDevice> devices = RCPaymentDevice.Utils.getPaymentDevices();
            List<DeviceWithStatut> finalDevices = new ArrayList<>();
            for (RCPaymentDevice device: devices) {
                finalDevices.add(device);
            }
            return finalDevices;
        }

        @Override
        protected void setFavori(DeviceWithStatut devices, final SetFavoriListener listener) {
            // Forwards the success and failure callbacks of UiUtils.PaymentDevices.setFavori to
            // onValidate's listener.
            UiUtils.PaymentDevices.setFavori(this, (RCPaymentDevice) devices, new PaymentDevice.SetFavoriListener() {
                @Override
                public void onSuccess() {
                    listener.onSuccess();
                }

                @Override
                public void onFailure() {
                    listener.onError();
                }

                @Override
                public Context getContext() {
                    // Passes through the listener's context, which is this popup activity.
                    return listener.getContext();
                }
            });
        }

        @Override
        protected RCPaymentDevice getFavori() {
            return RCPaymentDevice.Utils.getFavori();
        }
    }
}
