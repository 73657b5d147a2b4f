/*
 * Builds and wires the Android views that show one printer's configuration, either for a live
 * printer object (action mode, with actions and editable toggles) or for a stored PrinterModel
 * (read-only display). A constructor fixes the mode and copies the display fields into
 * PrinterDisplayableData. generateDefaultPrinterView or generatePopupPrinterView then inflates a
 * layout and calls generateReducedPrinterView and then generateDetailedPrinterView, which fill in
 * text, set visibility and attach the click listeners held in final fields. Those listeners start
 * asynchronous printer operations, show a loader, and refresh the status text through
 * updateConnexion. Checkbox toggles write to the printer and save it at once only outside popups.
 */
package fr.zalritia.commons.activities.configurationsNew.windows.commons;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.configurationsNew.adapters.PrinterAdapter;
import fr.zalritia.commons.activities.configurationsNew.holders.ConfigPrinterHolder;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.PopupIdentifyDevice;
import fr.zalritia.commons.popup.communication.InputPopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.popup.communication.RadioPopupNice;
import fr.zalritia.commons.popup.print.PopupEditPrinterParams;
import fr.zalritia.commons.popup.print.params.PopupEditPrinterSettings;
import fr.zalritia.commons.ui.LMOnClickListener;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.Selectable;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.device.DeviceIdentification;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.printer.LMBDisplayerManager;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.displayer.WithDisplayer;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.wrappers.RCPrinterTestWrapper;
import fr.zalritia.tpe.PaymentDevice;

import org.apache.commons.lang3.StringUtils;

public class ConfigDeviceViewGenerator {

    private Activity activity;
    private PrinterDisplayableData data;
    /**
     * Root view that every findViewById call searches. The generate methods replace it when they
     * inflate, and the listener fields read this field at click time, so they always act on the
     * most recently built layout.
     */
    private View layout;
    /**
     * When true, loaders use the layout's own loading view instead of a progress HUD. The display
     * checkbox also gets no change listener, and the other toggles pass false as their save flag,
     * so they do not save the device themselves.
     */
    private boolean isPopup;
    /**
     * True only through the printer constructor, in which case printer is non-null. In the model
     * constructor printer stays null, so listeners and checkbox setup that dereference it are
     * attached only when this is true.
     */
    private boolean actionMode;
    private LMBAbstractTicketPrinter printer = null;
    private PrinterModel printerModel = null;
    /**
     * Optional callback told the model's uuid when the delete button completes; it is checked for
     * null before each use.
     */
    private PrinterAdapter.dataSetChangedListener removeListener;

    /**
     * Shared setup only; the public constructors must still set the mode, the model and the
     * display snapshot.
     */
    private ConfigDeviceViewGenerator(Activity activity, View layout, boolean isPopup) {
        this.activity=activity;
        this.layout=layout;
        this.isPopup=isPopup;
    }

    /**
     * Action mode: the printer must be non-null, because its model and its display data are read
     * from it immediately.
     */
    public ConfigDeviceViewGenerator(LMBAbstractTicketPrinter printer, Activity activity, View layout, boolean isPopup) {
        this(activity,layout,isPopup);
        actionMode=true;
        this.printer=printer;
        this.printerModel=printer.getPrinterModel();
        data=new PrinterDisplayableData(printer);
    }

    /**
     * Read-only mode: printer stays null and every shown value comes from the stored model.
     */
    public ConfigDeviceViewGenerator(PrinterModel printerModel, Activity activity, View layout, boolean isPopup) {
        this(activity,layout,isPopup);
        actionMode=false;
        this.printerModel=printerModel;
        data=new PrinterDisplayableData(printerModel);
    }

    /**
     * Informations d'une imprimante affichées dans la vue de configuration
     */
    public static class PrinterDisplayableData {
        public String lib;
        public String address;

        public PaymentDevice.StatutConnexion status;
        public String identification;
        public boolean displayerEnabled;
        public boolean drawerEnabled;
        public boolean voucherReadEnabled;
        public boolean voucherPrintEnabled;


        /**
         * Fills only the name, address, status and identification. The four boolean flags keep
         * their default of false, which does not matter because generateDetailedPrinterView reads
         * them only in the read-only branch built from a PrinterModel.
         */
        public PrinterDisplayableData(LMBAbstractTicketPrinter printer) {
            this.lib = printer.getDisplayableName();
            this.address = printer.getAddress();

            this.status = printer.getStatutConnexion();
            this.identification = printer.getIdentificationValue();
        }

        /**
         * Fills every field, including the four capability flags that the read-only checkboxes
         * display.
         */
        public PrinterDisplayableData(PrinterModel printer) {
            this.lib = printer.getDeviceName();
            this.address = printer.getAddress();

            this.status = printer.getStatutConnexion();
            this.identification = printer.getDeviceIdentificationValue();
            this.displayerEnabled = printer.isDisplayerEnabled();
            this.drawerEnabled= printer.isDrawerEnabled();
            this.voucherReadEnabled= printer.isVoucherReadEnabled();
            this.voucherPrintEnabled= printer.isVoucherPrintEnabled();
        }
    }

    /**
     * Ignores the layout given to the constructor and inflates the tablet or phone variant, so the
     * reduced view's null fallback never triggers here.
     */
    public View generateDefaultPrinterView() {
        if(CommonsCore.isTabMode())
            layout = activity.getLayoutInflater().inflate(R.layout.layout_printer_config_lines, null,false);
        else
            layout = activity.getLayoutInflater().inflate(R.layout.p_layout_printer_config_lines, null,false);
        // The reduced view must run first, because both methods fill the same freshly inflated
        // layout and the detailed part relies on the status view already being set up.
        generateReducedPrinterView();
        generateDetailedPrinterView();
        // The details container is forced visible here, so this variant always shows the full set
        // of settings.
        layout.findViewById(R.id.container_details).setVisibility(View.VISIBLE);
        return layout;
    }

    /**
     * Builds the dialog form of the view, with a title and a validate button whose labels depend
     * on the mode.
     */
    public View generatePopupPrinterView() {
        if(CommonsCore.isTabMode()) {
            layout = activity.getLayoutInflater().inflate(R.layout.popup_details_layout_printer_config_lines, null,false);

            // In tablet mode the embedded line block is shown without its expand control and
            // without its own delete button, since the popup supplies its own actions.
            View mLayout = layout.findViewById(R.id.layout_lines);
            mLayout.findViewById(R.id.container_expand_details).setVisibility(View.GONE);
            mLayout.findViewById(R.id.btnSupprimer).setVisibility(View.GONE);
        }
        else
            layout = activity.getLayoutInflater().inflate(R.layout.p_popup_details_layout_printer_config_lines, null,false);

        final TextView title = layout.findViewById(R.id.txtTitle);
        final TextView btnValider = layout.findViewById(R.id.btnValider);

        if (actionMode) {
            title.setText(activity.getResources().getString(R.string.config_printer_edit));
            btnValider.setText(activity.getResources().getString(R.string.val));
        } else {
            // Read-only popups have nothing to cancel, so only the validate button remains,
            // labelled as a close action.
            layout.findViewById(R.id.cancel).setVisibility(View.GONE);
            title.setText(activity.getResources().getString(R.string.config_printer_visualize));
            btnValider.setText(activity.getResources().getString(R.string.fermer));
        }

        generateReducedPrinterView();
        generateDetailedPrinterView();
        if(CommonsCore.isTabMode())
            layout.findViewById(R.id.container_details).setVisibility(View.VISIBLE);
        // Runs after generateReducedPrinterView, which set up the same button id with a callback
        // that only notifies. This callback also clicks the validate button after removal, so the
        // popup's own validate handling runs once the printer is deleted.
        ConfigPrinterHolder.initSupprimer(activity,layout.findViewById(R.id.btnSupprimer), printerModel.getLmUuid(), new Runnable() {
            @Override
            public void run() {
                if(removeListener != null)
                    removeListener.onPrinterRemoved(printerModel.getLmUuid());

                btnValider.performClick();
            }
        });

        return layout;
    }

    public void setRemoveListener(PrinterAdapter.dataSetChangedListener removeListener) {
        this.removeListener = removeListener;
    }

    /**
     * Fills the header part of a line: the name with an edit link, the address, the status link
     * and the delete button. If no layout exists yet, it inflates the tablet line layout.
     */
    public View generateReducedPrinterView(){
        if(layout == null)
            layout = activity.getLayoutInflater().inflate(R.layout.layout_printer_config_lines, null,false);

        TextView address = layout.findViewById(R.id.content_address);
        // Not every layout variant contains an address view, hence the null check.
        if(address != null)
            address.setText(data.address);

        final TextView libPrinter = layout.findViewById(R.id.lib_printer);
        libPrinter.setText(data.lib);
        // The text passed for logging is read once, when the listener is created, so after a
        // rename it still holds the old name until the view is rebuilt.
        layout.findViewById(R.id.config_printer_edit_lib).setOnClickListener(new LMOnClickListener(Log_User.Element.CONFIGURATION_MENU_CLICK_PERIPHERIQUES_EDIT_PRINTER_NAME,
                libPrinter.getText()) {
            @Override
            public void onClickDone(View view) {
                onClickEditPrinterName(libPrinter);
            }
        });

        TextView status = layout.findViewById(R.id.content_status);
        // The status link is underlined and shown only in action mode, where it can trigger a
        // connection test or a print test.
        if(actionMode){
            status.setPaintFlags(status.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            status.setVisibility(View.VISIBLE);
        } else status.setVisibility(View.GONE);

        updateConnexion();

        ConfigPrinterHolder.initSupprimer(activity,layout.findViewById(R.id.btnSupprimer), printerModel.getLmUuid(), new Runnable() {
            @Override
            public void run() {
                if(removeListener != null)
                    removeListener.onPrinterRemoved(printerModel.getLmUuid());
            }
        });

        return layout;
    }

    /**
     * Reads the live printer status in action mode and the model's status otherwise, then sets
     * both the status title and the action link. For example, NOT_TESTED gives the title made of
     * the fixed prefix, a space and the "not tested" text, and the link offers a connection test.
     * A null or other status leaves the state empty, so the title shows only the prefix and a
     * space, and the link text is left unchanged.
     */
    private void updateConnexion() {
        PaymentDevice.StatutConnexion statusConnexion;
        if(actionMode)
            statusConnexion = printer.getStatutConnexion();
        else
            statusConnexion = printerModel.getStatutConnexion();


        String state="";
        TextView status = layout.findViewById(R.id.content_status);
        if (statusConnexion == PaymentDevice.StatutConnexion.CONNECTED) {
            state = activity.getResources().getString(R.string.connected);
            status.setText(activity.getResources().getString(R.string.config_printer_launch_test));
            if(actionMode)
                status.setOnClickListener(launchImpressionAction);
        } else if (statusConnexion == PaymentDevice.StatutConnexion.NOT_CONNECTED) {
            state = activity.getResources().getString(R.string.not_connected);
            status.setText(activity.getResources().getString(R.string.config_printer_connect));

        } else if (statusConnexion == PaymentDevice.StatutConnexion.NOT_TESTED) {
            state = activity.getResources().getString(R.string.not_tested);
            status.setText(activity.getResources().getString(R.string.config_printer_test_connexion));
        }
        // A view holds a single click listener, so any non-connected status, null included,
        // replaces the print-test listener with the connection check. This matters when the status
        // drops after an earlier CONNECTED refresh.
        if(actionMode && statusConnexion != PaymentDevice.StatutConnexion.CONNECTED)
            status.setOnClickListener(connexionAction);

        state = activity.getResources().getString(R.string.config_statut_fixed)+" "+state;
        ((TextView)layout.findViewById(R.id.title_status)).setText(state);
    }

    /**
     * Fills the detail rows: identification, print test, format and printer settings, and the
     * drawer actions, plus the capability checkboxes. It must run after a layout has been
     * inflated, because the address view is used without a null check.
     */
    private void generateDetailedPrinterView(){
        TextView address = layout.findViewById(R.id.content_address);
        address.setText(data.address);

        updateIdentification();

        TextView tv_test = layout.findViewById(R.id.title_test_impression_format);
        TextView tv_modify1 = layout.findViewById(R.id.title_modify_impression_settings);
        TextView tv_modify2 = layout.findViewById(R.id.title_modify_printer);
        TextView tv_drawer = layout.findViewById(R.id.action_open_drawer);
        TextView tv_drawerOptions = layout.findViewById(R.id.drawer_options);
        TextView identification = layout.findViewById(R.id.action_identification);
        identification.setPaintFlags(identification.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        if(actionMode){
            tv_test.setVisibility(View.VISIBLE);
            tv_modify1.setVisibility(View.VISIBLE);
            // The printer-settings row exists only in some layouts. It is shown only for network
            // printers, but its listener is attached either way.
            if(tv_modify2!= null){
                if(printer.isNetwork())
                    tv_modify2.setVisibility(View.VISIBLE);
                else {
                    tv_modify2.setVisibility(View.GONE);
                    layout.findViewById(R.id.line_under_modify).setVisibility(View.GONE);
                }
                tv_modify2.setPaintFlags(tv_modify2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                tv_modify2.setOnClickListener(modifyPrinterSettingsAction);
            }

            tv_drawer.setVisibility(View.VISIBLE);
            tv_drawerOptions.setVisibility(View.VISIBLE);

            tv_test.setPaintFlags(tv_test.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            tv_modify1.setPaintFlags(tv_modify1.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            tv_drawer.setPaintFlags(tv_drawer.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            tv_drawerOptions.setPaintFlags(tv_drawerOptions.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            tv_modify1.setOnClickListener(modifyImpressionSettingsAction);
            tv_drawer.setOnClickListener(openDrawerAction);
            tv_drawerOptions.setOnClickListener(drawerOptionsAction);

            // In action mode the checkboxes reflect the live printer and are wired to change it.
            initCheckboxes();
        } else {
            // Read-only branch: the checkboxes mirror the model snapshot and are disabled, so the
            // user cannot change anything from here.
            CheckBox cb_display = layout.findViewById(R.id.checkbox_display);
            CheckBox cb_drawer = layout.findViewById(R.id.checkbox_drawer);
            CheckBox cb_voucher_read = layout.findViewById(R.id.checkbox_voucher_read);
            CheckBox cb_voucher_print = layout.findViewById(R.id.checkbox_voucher_print);

            tv_test.setVisibility(View.GONE);
            tv_modify1.setVisibility(View.GONE);
            // Only the phone layout hides the modify row here; the tablet layout keeps its default
            // visibility.
            if(!CommonsCore.isTabMode()) {
                tv_modify2.setVisibility(View.GONE);
                layout.findViewById(R.id.line_under_modify).setVisibility(View.GONE);
            }
            tv_drawer.setVisibility(View.GONE);
            tv_drawerOptions.setVisibility(View.GONE);
            // The cheque rows appear only when the licence feature flag is on and the model
            // reports cheque capability; otherwise all four cheque views are hidden.
            if (Fonctionnalites.materiel.imprimanteCheque.get() && printerModel.hasFonctionnaliteCheque()) {
                layout.findViewById(R.id.container_checkbox_voucher_read).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.container_checkbox_voucher_print).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.line_under_voucher_read).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.line_under_voucher_print).setVisibility(View.GONE);
                cb_voucher_read.setChecked(data.voucherReadEnabled);
                cb_voucher_print.setChecked(data.voucherPrintEnabled);
                cb_voucher_read.setEnabled(false);
                cb_voucher_print.setEnabled(false);
            } else {
                layout.findViewById(R.id.container_checkbox_voucher_read).setVisibility(View.GONE);
                layout.findViewById(R.id.container_checkbox_voucher_print).setVisibility(View.GONE);
                layout.findViewById(R.id.line_under_voucher_read).setVisibility(View.GONE);
                layout.findViewById(R.id.line_under_voucher_print).setVisibility(View.GONE);
            }

            cb_display.setChecked(data.displayerEnabled);
            cb_drawer.setChecked(data.drawerEnabled);
            cb_display.setEnabled(false);
            cb_drawer.setEnabled(false);
        }




    }

    /**
     * Shows the trimmed identification value and its separator when the value is non-empty; for
     * example " A1 " is displayed as "A1". In read-only mode the identification link and the
     * separator are always hidden, while in action mode the link opens the identification popup.
     */
    private void updateIdentification(){
        TextView identification = layout.findViewById(R.id.action_identification);
        View dash4 = layout.findViewById(R.id.dash_4);
        if (data.identification != null && !data.identification.equals("")) {
            TextView value_identification = layout.findViewById(R.id.value_identification);
            if (value_identification != null)
                value_identification.setText(data.identification.trim());
            if (dash4 != null)
                dash4.setVisibility(View.VISIBLE);

        } else {
            if (dash4 != null)
                dash4.setVisibility(View.GONE);
        }
        if (actionMode) {
            identification.setOnClickListener(identificationAction);
        } else {
            identification.setVisibility(View.GONE);
            if(dash4 != null)
                dash4.setVisibility(View.GONE);
        }
    }

    /**
     * Needs action mode, since printer is dereferenced. In popups the display checkbox has no
     * change listener, so its state is applied here before the device is saved; the cast in
     * displayerAction is guarded by the instanceof check.
     */
    public void saveConfig() {
        CheckBox cb_display = layout.findViewById(R.id.checkbox_display);
        if(printer instanceof WithDisplayer)
            displayerAction(cb_display.isChecked());
        printer.saveDevice();
    }

    /****
     * ACTIONS
     ****/
    private final View.OnClickListener connexionAction = new PerformedClickListener(Log_User.Element.CONFIG_IMPRIMANTES_CLICK_CONNEXION) {
        @Override
        public void performClick(final View v) {
            final LMBSVProgressHUD loading = new LMBSVProgressHUD(activity);
            if(isPopup)
                layout.findViewById(R.id.loading).setVisibility(View.VISIBLE);
            else
                loading.showInView();
            printer.getStatutConnexion(new LMBAbstractTicketPrinter.StatutConnexionListener() {
                @Override
                public void onEnd(PaymentDevice.StatutConnexion statutConnexion) {
                    // The result callback may arrive off the main thread, so all view changes are
                    // posted to the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(isPopup)
                                layout.findViewById(R.id.loading).setVisibility(View.GONE);
                            else
                                loading.dismiss();
                            // The callback's own status argument is not used; updateConnexion
                            // reads the printer's status again.
                            updateConnexion();
                        }
                    });
                }
            });
        }
    };

    /**
     * Sends a test ticket to the printer through the single-printer manager, with a loader shown
     * during the job.
     */
    private final View.OnClickListener launchImpressionAction = new PerformedClickListener(Log_User.Element.CONFIGURATION_MENU_CLICK_PERIPHERIQUES_LAUNCH_PRINTER_TEST) {
        @Override
        public void performClick(final View v) {
            final LMBSVProgressHUD loading = new LMBSVProgressHUD(activity);
            if(isPopup)
                layout.findViewById(R.id.loading).setVisibility(View.VISIBLE);
            else
                loading.showInView(400);
            RCSinglePrinterManager.Print(printer, new RCPrinterTestWrapper(printer), new LMBPrintingCallback() {
                @Override
                public void onFailed(String s) {
                    if(isPopup)
                        hideLoader(activity, layout);
                    else
                        loading.dismiss();
                    // After a failure the view is refreshed only if the printer no longer reports
                    // CONNECTED, which turns the link back into a connection action.
                    if (printer.getStatutConnexion() != PaymentDevice.StatutConnexion.CONNECTED) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateConnexion();
                            }
                        });

                    }
                }

                @Override
                public void onDone() {
                    if(isPopup)
                        hideLoader(activity, layout);
                    else
                        loading.dismiss();
                }
            });

        }
    };

    /**
     * Opens the print-parameters popup for the live printer; any messages it raises are shown as
     * short toasts.
     */
    private final View.OnClickListener modifyImpressionSettingsAction = new PerformedClickListener(Log_User.Element.CONFIG_IMPRIMANTES_CLICK_MODIFY_PRINTER_SETTING) {
        @Override
        public void performClick(View v) {
            PopupEditPrinterParams popup_edit_printer_params = new PopupEditPrinterParams(activity, printer, new PopupEditPrinterParams.OnShowMessageListener() {
                @Override
                public void onShowMessage(String message) {
                    RCToast.makeText(activity, message, Toast.LENGTH_SHORT);
                }
            });
            popup_edit_printer_params.show();
        }
    };

    /**
     * Opens the printer-settings popup; after an edit, the address line is re-read from the
     * printer so it shows the new value.
     */
    private final View.OnClickListener modifyPrinterSettingsAction = new PerformedClickListener(Log_User.Element.CONFIG_IMPRIMANTES_CLICK_MODIFY_PRINTER_SETTING) {
        @Override
        public void performClick(View v) {
            PopupEditPrinterSettings popup_edit_printer_settings = new PopupEditPrinterSettings(activity, printer, new PopupEditPrinterSettings.editPrinterSettingsListener() {
                @Override
                public void onSettingsEdited() {
                    TextView address = layout.findViewById(R.id.content_address);
                    address.setText(printer.getAddress());
                }
            });
            popup_edit_printer_settings.show();
        }
    };

    /**
     * Asks the printer to open the cash drawer. Success or failure only hides the loader and
     * writes to standard error, with no message shown to the user.
     */
    private final View.OnClickListener openDrawerAction = new PerformedClickListener(Log_User.Element.CONFIG_IMPRIMANTES_CLICK_OPEN_DRAWER_ACTION) {
        @Override
        public void performClick(View v) {
            final LMBSVProgressHUD loading = new LMBSVProgressHUD(activity);
            if(isPopup)
                layout.findViewById(R.id.loading).setVisibility(View.VISIBLE);
            else
                loading.showInView(400);
            printer.openDrawer(new LMBPrintingCallback() {
                @Override
                public void onFailed(String s) {
                    if(isPopup)
                        hideLoader(activity, layout);
                    else
                        loading.dismiss();
                    System.err.println("onFailed : " + s);
                }

                @Override
                public void onDone() {
                    if(isPopup)
                        hideLoader(activity, layout);
                    else
                        loading.dismiss();
                    System.err.println("onDone");
                }
            });
        }
    };

    /**
     * Opens the device identification popup. On success it logs the value, stores it in the
     * display snapshot, saves the printer and redraws the identification row from that snapshot.
     */
    private final View.OnClickListener identificationAction = new PerformedClickListener(Log_User.Element.CONFIG_IMPRIMANTES_CLICK_EDIT_IDENTIFY) {
        @Override
        public void performClick(View v) {

            PopupIdentifyDevice pop = new PopupIdentifyDevice(activity, printer, new PopupIdentifyDevice.scanPopupListener() {
                @Override
                public void onIdentificationSuccess(DeviceIdentification identification) {
                    Log_User.logClick(Log_User.Element.CONFIG_IMPRIMANTES_VALIDATE_IDENTIFY, identification.getValue());
                    data.identification = identification.getValue();
                    printer.saveDevice();
                    updateIdentification();
                }
            });
            pop.show();
        }
    };

    /**
     * Lets the user choose when the cash drawer opens: on cash payments (id 1) or on all payments
     * (id 2). The choice is stored as a mapped configuration variable.
     */
    private final View.OnClickListener drawerOptionsAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MappingManager mappingManager = MappingManager.getInstance();
            final Selectable select_esp = new Selectable() {
                @Override
                public String getLabel(Context context) {
                    return CommonsCore.getResourceString(activity, R.string.config_print_ouvrir_tiroir_especes);
                }

                @Override
                public long getId() {
                    return 1;
                }
            };

            final Selectable select_all = new Selectable() {
                @Override
                public String getLabel(Context context) {
                    return CommonsCore.getResourceString(activity, R.string.config_print_ouvrir_tiroir_all);
                }

                @Override
                public long getId() {
                    return 2;
                }
            };

            RadioPopupNice radioPopupNice = new RadioPopupNice(CommonsCore.getResourceString(activity, R.string.config_options_drawer_title));
            radioPopupNice.setHorizontalButtons();
            radioPopupNice.addSelectableItem(select_esp);
            radioPopupNice.addSelectableItem(select_all);
            // The stored value picks the preselected item: index 0 for cash, 1 for all. Any other
            // value leaves nothing preselected.
            String value = mappingManager.getVariableValue(RoverCashVariableInstance.OPEN_CHASIER_PARAM);
            if(value.equals("open_chaiser_on_esp"))
                radioPopupNice.setItemSelected(0);
            else if(value.equals("open_chaiser_on_all"))
                radioPopupNice.setItemSelected(1);

            // The selection is matched by id, so the two ids above must stay distinct; a selection
            // matching neither id writes nothing.
            radioPopupNice.setOnValidateListener(selectable -> {
                long selectedId = selectable.getId();
                if(selectedId == select_esp.getId())
                    mappingManager.setVariableValue(RoverCashVariableInstance.OPEN_CHASIER_PARAM, "open_chaiser_on_esp");
                else if(selectedId == select_all.getId())
                    mappingManager.setVariableValue(RoverCashVariableInstance.OPEN_CHASIER_PARAM, "open_chaiser_on_all");
            });

            radioPopupNice.show(activity);
        }
    };

    /****
     * CHECKBOX
     ****/
    private void initCheckboxes() {
        // Wires each capability checkbox to the live printer. Each row's title toggles its
        // checkbox so that the same change listener runs, and rows the printer does not support
        // are hidden with their divider lines.
        final CompoundButton.OnCheckedChangeListener displayer = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                displayerAction(b);
                logUser(Log_User.Element.CONFIG_IMPRIMANTE_TOGGLE_AFFICHEUR, "IS TOGGLE : " + b);
            }
        };


        final CheckBox cb_display = layout.findViewById(R.id.checkbox_display);
        // The initial state is set before any listener is attached, so filling the view never
        // triggers printer changes or saves.
        cb_display.setChecked(printer.haveDisplayer());
        if (printer instanceof WithDisplayer) {
            // In popups the display toggle is only visual until saveConfig applies it; elsewhere
            // it calls displayerAction at once.
            if (!isPopup) {
                cb_display.setOnCheckedChangeListener(displayer);
            }
            layout.findViewById(R.id.title_handle_display).setOnClickListener(v -> {
                cb_display.setChecked(!cb_display.isChecked());
            });
            layout.findViewById(R.id.container_checkbox_display).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.line_under_display).setVisibility(View.VISIBLE);

        } else {
            layout.findViewById(R.id.container_checkbox_display).setVisibility(View.GONE);
            layout.findViewById(R.id.line_under_display).setVisibility(View.GONE);
        }

        // The save flag is the inverse of isPopup, so toggles outside popups save the device
        // immediately.
        final CompoundButton.OnCheckedChangeListener tiroirCaisse = (compoundButton, b) -> {
            drawerAction(b, !isPopup);
            logUser(Log_User.Element.CONFIG_IMPRIMANTE_TOGGLE_TIROIR_CAISSE, "IS TOGGLE : " + b);
        };

        final CheckBox cb_drawer = layout.findViewById(R.id.checkbox_drawer);
        cb_drawer.setChecked(printer.isTiroirCaisse());
        // The open-drawer action is hidden while no drawer is configured; drawerAction shows or
        // hides it again when the box changes.
        if (!printer.isTiroirCaisse())
            layout.findViewById(R.id.action_open_drawer).setVisibility(View.GONE);
        if (printer.AcceptsDrawer()) {
            cb_drawer.setOnCheckedChangeListener(tiroirCaisse);
            layout.findViewById(R.id.title_handle_drawer).setOnClickListener(v -> {
                cb_drawer.setChecked(!cb_drawer.isChecked());
            });
            layout.findViewById(R.id.container_checkbox_drawer).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.line_under_drawer).setVisibility(View.VISIBLE);
        } else {
            layout.findViewById(R.id.container_checkbox_drawer).setVisibility(View.GONE);
            layout.findViewById(R.id.line_under_drawer).setVisibility(View.GONE);
        }

        final CheckBox cb_voucher_read = layout.findViewById(R.id.checkbox_voucher_read);
        final CheckBox cb_voucher_print = layout.findViewById(R.id.checkbox_voucher_print);

        // Keeps the rule that printing cheques requires reading them. Unchecking read first
        // unchecks print, which fires the print listener with false, so the print setting is
        // applied before the read setting.
        final CompoundButton.OnCheckedChangeListener voucherRead = (compoundButton, b) -> {
            if( !b) {
                if (cb_voucher_print.isChecked()) {
                    cb_voucher_print.setChecked(false);
                }
            }
            voucherReadAction(b, !isPopup);
            logUser(Log_User.Element.CONFIG_IMPRIMANTE_TOGGLE_LECTURE_CHEQUE, "IS TOGGLE : " + b);
        };
        // The mirror rule: checking print forces read on. That fires the read listener with true
        // before the print setting is applied.
        final CompoundButton.OnCheckedChangeListener voucherPrint = (compoundButton, b) -> {
            if (b) {
                if (!cb_voucher_read.isChecked()) {
                    cb_voucher_read.setChecked(true);
                }
            }
            voucherPrintAction(b, !isPopup);
            logUser(Log_User.Element.CONFIG_IMPRIMANTE_TOGGLE_IMRESSION_CHEQUE, "IS TOGGLE : " + b);
        };
        cb_voucher_read.setChecked(printer.isLectureCheque());
        cb_voucher_print.setChecked(printer.isImpressionCheque());
        // Cheque toggles need both the licence feature flag and printer support; otherwise their
        // containers and lines are hidden and no listeners are attached.
        if (Fonctionnalites.materiel.imprimanteCheque.get() && printer.hasFonctionnaliteCheque()) {
            cb_voucher_read.setOnCheckedChangeListener(voucherRead);
            cb_voucher_print.setOnCheckedChangeListener(voucherPrint);
            layout.findViewById(R.id.title_handle_voucher_read).setOnClickListener(v -> {
                cb_voucher_read.setChecked(!cb_voucher_read.isChecked());
            });
            layout.findViewById(R.id.title_handle_voucher_print).setOnClickListener(v -> {
                cb_voucher_print.setChecked(!cb_voucher_print.isChecked());
            });
            layout.findViewById(R.id.container_checkbox_voucher_read).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.container_checkbox_voucher_print).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.line_under_voucher_read).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.line_under_voucher_print).setVisibility(View.GONE);
        } else {
            layout.findViewById(R.id.container_checkbox_voucher_read).setVisibility(View.GONE);
            layout.findViewById(R.id.container_checkbox_voucher_print).setVisibility(View.GONE);
            layout.findViewById(R.id.line_under_voucher_read).setVisibility(View.GONE);
            layout.findViewById(R.id.line_under_voucher_print).setVisibility(View.GONE);
        }

        // The bundle ("liasse") toggle follows the same pattern, shown only when the printer
        // accepts it.
        final CompoundButton.OnCheckedChangeListener liasse = (compoundButton, b) -> {
            liasseAction(b, !isPopup);
            logUser(Log_User.Element.CONFIG_IMPRIMANTE_TOGGLE_LIASSE, "IS TOGGLE : " + b);
        };
        final CheckBox cb_liasse = layout.findViewById(R.id.checkbox_liasse);
        cb_liasse.setChecked(printer.hasLiasse());
        if (printer.AcceptsLiasse()) {
            cb_liasse.setOnCheckedChangeListener(liasse);
            layout.findViewById(R.id.title_handle_liasse).setOnClickListener(v -> {
                cb_liasse.setChecked(!cb_liasse.isChecked());
            });
            layout.findViewById(R.id.container_checkbox_liasse).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.line_under_liasse).setVisibility(View.VISIBLE);
        } else {
            layout.findViewById(R.id.container_checkbox_liasse).setVisibility(View.GONE);
            layout.findViewById(R.id.line_under_liasse).setVisibility(View.GONE);
        }

    }

    private void logUser(Log_User.Element action, String message) {
        Log_User.logToggle(action, message);
    }


    /****
     * OTHER
     ****/

    private static void hideLoader(Activity activity, View layout) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layout.findViewById(R.id.loading).setVisibility(View.GONE);

            }
        });

    }

    /**
     * Requires a printer implementing WithDisplayer, because of the cast. Turning the display on
     * for the favourite printer also reloads the display manager and posts a connection message,
     * then the default message. This method never saves the device.
     */
    protected void displayerAction(boolean isON) {
        if (isON) {//Cree page client
            ((WithDisplayer) printer).addDisplayer();
            if (printer.isFavori()) {
                LMBDisplayerManager.getInstance().forceReload();
                LMBDisplayerManager.getInstance().post(activity.getResources().getString(R.string.printer_display_connected));
                LMBDisplayerManager.getInstance().postDefaultMessage();
            }
        } else {
            ((WithDisplayer) printer).removeDisplayer();
        }
    }

    /**
     * Sets the drawer flag, saves only when asked to, and keeps the open-drawer link visible
     * exactly while the drawer is on.
     */
    protected void drawerAction(boolean isON, boolean file) {
        printer.setTiroirCaisse(isON);
        if (file)
            printer.saveDevice();
        if (isON)
            layout.findViewById(R.id.action_open_drawer).setVisibility(View.VISIBLE);
        else
            layout.findViewById(R.id.action_open_drawer).setVisibility(View.GONE);
    }

    /**
     * Same pattern as the other toggles: update the printer, then save only when the flag is set.
     */
    protected void liasseAction(boolean isON, boolean file) {
        printer.setLiasse(isON);
        if (file)
            printer.saveDevice();
    }

    protected void voucherReadAction(boolean isON, boolean file) {
        printer.setLectureCheque(isON);
        if (file)
            printer.saveDevice();
    }

    /**
     * Called from the print listener, which may itself be triggered by the read listener, so it
     * can save twice in one user action.
     */
    protected void voucherPrintAction(boolean isON, boolean file) {
        printer.setImpressionCheque(isON);
        if (file) {
            printer.saveDevice();
        }
    }

    /****
     * LISTENERS
     ****/

    private void onClickEditPrinterName(final TextView libPrinter) {
        InputPopupNice inputPopupNice = new InputPopupNice(activity.getString(R.string.printer_lib_edt));
        inputPopupNice.setDefaultValue(data.lib);
        inputPopupNice.setOnValidateListener(result -> {
            if (StringUtils.isNotBlank(result)) {
                if(actionMode) {
                    printer.setDeviceName(result);
                    printer.saveDevice();
                } else {
                    printerModel.setData("lib_imprimante", result);
                }
                data.lib = result;
                libPrinter.setText(result);
            }
        });
        inputPopupNice.show(activity);

    }

}
