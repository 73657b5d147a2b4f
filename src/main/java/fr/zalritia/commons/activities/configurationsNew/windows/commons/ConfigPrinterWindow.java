/*
 * Builds the printers configuration screen from an inflated layout with three sections: the
 * default (favourite) printer, the other registered printers, and a collapsible list of disabled
 * printers. getView inflates the tablet or phone layout, then initContent fills each section. Most
 * changes (a printer added, removed, switched or activated) rebuild every section by calling
 * initContent again. Subclasses supply the list adapters through createPrinterAdapter, and the
 * window is also the listener of the add-printer process. Flags kept across rebuilds track whether
 * the disabled list must be rebuilt, whether it is collapsed, and whether a popup selection should
 * trigger a refresh.
 */
package fr.zalritia.commons.activities.configurationsNew.windows.commons;

import android.Manifest;
import android.app.Activity;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.configurationsNew.ConfigurationWindowManager;
import fr.zalritia.commons.activities.configurationsNew.WindowManagerButton;
import fr.zalritia.commons.activities.configurationsNew.adapters.PrinterAdapter;
import fr.zalritia.commons.activities.configurationsNew.windows.ConfigurationWindow;
import fr.zalritia.commons.activities.popup.SwitchDevicePopup;
import fr.zalritia.commons.graphics.typeface.TypefaceTextView;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.process.AddNewPrinterProcess;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.utils.activity.ActivityRequestPermissions;

import java.util.ArrayList;
import java.util.List;

public abstract class ConfigPrinterWindow extends ConfigurationWindow implements AddNewPrinterProcess.AddNewPrinterProcessListener {

    /**
     * Root view from the last getView call; every findViewById in the init methods reads from it,
     * so getView must run before any of them.
     */
    private View layout;

    private PrinterAdapter printersAvailableAdapter;
    private LinearLayout layoutAvailable;
    private LinearLayout layoutDisabled;
    private TextView titleAvailable;
    private TextView titleDisabled;
    protected TextView textNoDefault;
    private TypefaceTextView btnDisplayPrinterDisabled;
    private PrinterAdapter printersDisableAdapter;
    /**
     * Set just before a device popup opens and cleared in its callback, so a selection rebuilds
     * the content only when it comes from a popup this window opened.
     */
    private boolean refreshFromSwitchPrinter = false;
    protected LinearLayout layoutDefault;
    /**
     * Starts true so the disabled list opens collapsed; each click on the show/hide button flips
     * it.
     */
    private boolean areDisabledPrintersHidden = true;
    /**
     * Starts true so the first initContent builds the disabled section; listener callbacks set it
     * again to force a rebuild.
     */
    private boolean printersDisabledChanged = true;
    protected TextView textSwitchDefault;
    protected TextView titleDefault;


    /**
     * Passes the printers title string to the base window and registers the add-printer button at
     * once, so the button exists before the view is shown.
     */
    public ConfigPrinterWindow(Activity _activity, ConfigurationWindowManager _windowManager, int layoutId) {
        super(_activity, R.string.printers, _windowManager, layoutId);
        addButtons();
    }

    protected void addButtons(){
        this.addButton(new WindowManagerButton(CommonsCore.getResourceString(activity, R.string.config_add_new_printer), view -> {
            // Android 12 (API 31) added runtime Bluetooth connect and scan permissions, so from
            // that level the process starts only after a permission request; older versions start
            // it directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                startAddProcess();
            } else {
                AddNewPrinterProcess.start(getActivity(), this);
            }
        }));
    }

    private void startAddProcess(){
        // Keeps a reference to the window, because inside the anonymous callback "this" would name
        // the callback rather than the listener.
        AddNewPrinterProcess.AddNewPrinterProcessListener save = this;
        AndroidUtils.requestPermissions(activity, new ActivityRequestPermissions.OnPermissionsResult() {
            @Override
            public void onPermissionsGranted() {
                AddNewPrinterProcess.start(getActivity(), save);
            }
            @Override
            public void onPermissionsRefused() {
                YesNoPopupNice popupNiceNoBluetooth = new YesNoPopupNice(activity.getString(R.string.message_popup_printer_need_bluetooth), activity.getString(R.string.error));
                popupNiceNoBluetooth.setOnValidateListener(isValidated -> {
                    if (isValidated) {
                        startAddProcess();
                    }
                });
                popupNiceNoBluetooth.show(activity);
            }

        }, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);

    }

    @Override
    public View getView() {
        // Tablet mode picks one layout and phone mode another; the init methods look up the same
        // view ids in either.
        if(CommonsCore.isTabMode()){
            layout = inflater.inflate(R.layout.fragment_config_devices, null);
        }
        else {
            layout = inflater.inflate(R.layout.p_fragment_config_devices, null);
        }
        // Shows the window manager buttons, such as add printer, each time the view is created.
        getWindowManager().showButtons();
        initContent();
        return layout;
    }

    /**
     * Rebuilds the sections in order: default first, then the remaining printers, then the
     * disabled ones only when flagged as changed.
     */
    private void initContent(){
        initPrinterDefault();
        initPrintersAvailable();
        if(printersDisabledChanged) {
            initPrintersDisabled();
        }
        // textSwitchDefault comes from initPrinterDefault's lookup, so the null check covers a
        // layout without the switch control.
        if(textSwitchDefault!=null) {
            textSwitchDefault.setOnClickListener(new PerformedClickListener(Log_User.Element.CONFIGURATION_MENU_CLICK_PERIPHERIQUES_SWITCH_PRINTER) {
                @Override
                public void performClick(View view) {
                    refreshFromSwitchPrinter = true;
                    SwitchDevicePopup.Printers.build().open(activity, new SwitchDevicePopup.ChangeDeviceListener<LMBAbstractTicketPrinter>() {

                        @Override
                        public void onSelected(LMBAbstractTicketPrinter printer) {
                            // A null printer leaves the screen unchanged; the flag is reset in
                            // both cases.
                            if(refreshFromSwitchPrinter && printer != null) {
                                initContent();
                            }
                            refreshFromSwitchPrinter = false;
                        }
                    });
                }
            });
        }

    }

    protected void initPrinterDefault(){
        layoutDefault = layout.findViewById(R.id.config_printer_default);
        titleDefault = layout.findViewById(R.id.title_default);
        textSwitchDefault = layout.findViewById(R.id.change_default_printer);
        textNoDefault = layout.findViewById(R.id.no_default_printer);
        refreshDefaultPrinterLines();
    }

    /**
     * Clears the default section, then shows either the favourite printer's card, with its star
     * visible and details hidden, or the no-default message. The switch text changes between the
     * "switch" wording and the "define" wording to match.
     */
    private void refreshDefaultPrinterLines(){
        layoutDefault.removeAllViews();

        LMBAbstractTicketPrinter favoriPrinter = LMBPrinterUtils.getFavoriPrinter();
        if(favoriPrinter != null){
            ConfigDeviceViewGenerator configDeviceViewGenerator = new ConfigDeviceViewGenerator(favoriPrinter, activity, null, false);
            // Removing the favourite redraws only this section, not the whole screen.
            configDeviceViewGenerator.setRemoveListener(new PrinterAdapter.dataSetChangedListener() {
                @Override
                public void onPrinterRemoved(String uuidPrinterToRemove) {
                    refreshDefaultPrinterLines();
                }

                @Override
                public void notifyDataSetChanged(LMBAbstractTicketPrinter defaultPrinter) {
                    // No Need to refresh, Printer is not removed
                }
            });
            View viewDefault = configDeviceViewGenerator.generateDefaultPrinterView();
            viewDefault.findViewById(R.id.star_printer).setVisibility(View.VISIBLE);
            viewDefault.findViewById(R.id.container_expand_details).setVisibility(View.GONE);
            textNoDefault.setVisibility(View.GONE);
            textSwitchDefault.setText(activity.getResources().getString(R.string.switch_default_printer));
            layoutDefault.addView(viewDefault);
        }
        else {
            textNoDefault.setVisibility(View.VISIBLE);
            textSwitchDefault.setText(activity.getResources().getString(R.string.config_define_favoris));
        }
    }

    /**
     * Lists every printer row whose UUID column differs from the stored favourite UUID, so the
     * favourite appears only in the default section. Example: with favourite A among printers A, B
     * and C, the query returns B and C.
     */
    private static List<PrinterModel> getPrintersAvailable(){
        String colUUID = new PrinterModel().getUuidCol();
        String defaultPrinterUuid = RoverCashVariableInstance.FAVORIS_PRINTER.get();
        return UIFront.getListOf(PrinterModel.class, "SELECT * FROM peripheriques_imprimantes WHERE " + colUUID +" != '" + defaultPrinterUuid + "'");
    }

    /**
     * Returns a new empty list on each call.
     */
    private static List<PrinterModel> getPrintersNotAvailable(){
        return new ArrayList<PrinterModel>();
    }

    private void initPrintersAvailable(){
        layoutAvailable = layout.findViewById(R.id.config_printer_available);
        titleAvailable = layout.findViewById(R.id.title_available);
        List<PrinterModel> printersAvailable = getPrintersAvailable();
        // With no other printers the title is hidden and the container emptied, leaving only the
        // default section.
        if( printersAvailable.size() > 0 ){
            titleAvailable.setVisibility(View.VISIBLE);
            layoutAvailable.removeAllViews();
            // A new adapter replaces the previous one on each rebuild; true asks for expanded
            // rows.
            printersAvailableAdapter = createPrinterAdapter(layoutAvailable, printersAvailable, listener, true);
            refreshPrinterList();
        }
        else {
            layoutAvailable.removeAllViews();
            titleAvailable.setVisibility(View.GONE);
        }
    }

    private void initPrintersDisabled(){
        layoutDisabled = layout.findViewById(R.id.config_printer_disabled);
        titleDisabled = layout.findViewById(R.id.title_disabled);
        btnDisplayPrinterDisabled = layout.findViewById(R.id.config_btn_show_printer_disabled);
        TextView searchPrinterDisabled = layout.findViewById(R.id.search_printer);
        // ORs the underline flag into the existing paint flags, so the other flags are kept.
        searchPrinterDisabled.setPaintFlags(searchPrinterDisabled.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        List<PrinterModel> printersDisabled = getPrintersNotAvailable();
        if(printersDisabled.size() > 0) {
            titleDisabled.setVisibility(View.VISIBLE);
            btnDisplayPrinterDisabled.setVisibility(View.VISIBLE);
            layoutDisabled.removeAllViews();
            // The search link appears only above 15 disabled printers: 16 shows it, 15 does not.
            if(printersDisabled.size() > 15) {
                searchPrinterDisabled.setVisibility(View.VISIBLE);
                searchPrinterDisabled.setOnClickListener(clickedView -> {
                    refreshFromSwitchPrinter = true;
                    SwitchDevicePopup.Builder popup = SwitchDevicePopup.Printers.build();
                    popup.setDisabledPrinterMode(true);
                    popup.setLibelleBoutonValider(CommonsCore.getResourceString(activity, R.string.config_printer_activate));
                    popup.open(activity, new SwitchDevicePopup.ChangeDeviceListener<LMBAbstractTicketPrinter>() {

                        @Override
                        public void onSelected(LMBAbstractTicketPrinter printer) {
                            if(refreshFromSwitchPrinter && printer != null) {
                                // Saves the chosen printer with save(true) and flags the disabled
                                // list as changed, so the following initContent rebuilds it.
                                printer.save(true);
                                printersDisabledChanged = true;
                                initContent();
                            }
                            refreshFromSwitchPrinter = false;
                        }
                    });
                });
            }
            // The adapter is otherwise created lazily on the first show click; here it is rebuilt
            // only when it already exists and the data changed, and the flag is then cleared.
            if(printersDisabledChanged && printersDisableAdapter != null){
                initDisableAdapter(printersDisabled);
                printersDisabledChanged = false;
            }
            btnDisplayPrinterDisabled.setPaintFlags(btnDisplayPrinterDisabled.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            btnDisplayPrinterDisabled.setOnClickListener(clickedView -> {
                // The first click builds the adapter from the list captured when the section was
                // initialised.
                if (printersDisableAdapter == null){
                    initDisableAdapter(printersDisabled);
                }
                //Evenement d'ouverture et de fermeture des imprimantes désactivés
                if (areDisabledPrintersHidden) {
                    layoutDisabled.setVisibility(View.VISIBLE);
                    if(activity!=null) {
                        btnDisplayPrinterDisabled.setText(activity.getResources().getString(R.string.hide_printer_disabled));
                    }
                }
                else {
                    layoutDisabled.setVisibility(View.GONE);
                    if(activity!=null) {
                        btnDisplayPrinterDisabled.setText(activity.getResources().getString(R.string.display_printer_disabled));
                    }
                }
                // The flip happens after the branch, so the branch reads the state from before the
                // click: hidden means this click shows the list.
                areDisabledPrintersHidden =! areDisabledPrintersHidden;
            });
        } else {
            // With no disabled printers, the list, its title, the show button and the search link
            // are all hidden.
            layoutDisabled.removeAllViews();
            btnDisplayPrinterDisabled.setVisibility(View.GONE);
            titleDisabled.setVisibility(View.GONE);
            searchPrinterDisabled.setVisibility(View.GONE);
        }
    }

    /**
     * false asks for collapsed rows, and the list is refreshed right after the adapter is created.
     */
    private void initDisableAdapter(List<PrinterModel> printersDisabled){
        printersDisableAdapter = createPrinterAdapter(layoutDisabled, printersDisabled, listener, false);
        refreshDisabledPrinterList();
    }

    /**
     * Shared by both adapters, so any removal or data change marks the disabled list as changed
     * and rebuilds the whole screen. As a field initialiser it is assigned before the constructor
     * body runs, so it is ready whenever initContent passes it to an adapter.
     */
    private PrinterAdapter.dataSetChangedListener listener = new PrinterAdapter.dataSetChangedListener() {
        @Override
        public void onPrinterRemoved(String uuid) {
            printersDisabledChanged = true;
            initContent();
        }

        @Override
        public void notifyDataSetChanged(LMBAbstractTicketPrinter printer) {
            printersDisabledChanged = true;
            initContent();
        }
    };

    /**
     * Skips the refresh when the activity is gone, finishing or destroyed, so no views are touched
     * after teardown.
     */
    public void refreshDisabledPrinterList(){
        Activity currentActivity = ConfigPrinterWindow.this.getActivity();
        if(currentActivity == null){
            return;
        }

        if(currentActivity.isFinishing() || currentActivity.isDestroyed()){
            return;
        }

        printersDisableAdapter.refreshList();
    }

    @Override
    public void refreshPrinterList() {
        Activity currentActivity = ConfigPrinterWindow.this.getActivity();
        if(currentActivity == null){
            return;
        }

        if(currentActivity.isFinishing() || currentActivity.isDestroyed()){
            return;
        }
        if(printersAvailableAdapter != null){
            printersAvailableAdapter.refreshList();
        }
    }

    @Override
    public void onNewPrinterAdded(LMBAbstractTicketPrinter printer) {
        initContent();
    }

    /**
     * Subclass hook; defaultExpanded is true for the available list and false for the disabled
     * list.
     */
    protected abstract PrinterAdapter createPrinterAdapter(LinearLayout container, List<PrinterModel> content, PrinterAdapter.dataSetChangedListener listener, boolean defaultExpanded);
}
