/*
 * Runs the interactive flow for adding a payment terminal. A popup asks how the terminal is
 * reached: Bluetooth, network, USB, built in, or not connected. A radio list then offers the
 * terminal types for that route, and the chosen type is instantiated and run through a
 * configuration operation. While that runs, the AbstractUI/DefaultUI popup layer shows the
 * terminal's messages, questions, text inputs, pin pad entries and choices, and each request
 * closes the popups already open before opening its own. On success the device is registered with
 * RCTpe and passed to the caller's AddTPEListener.
 */
package fr.zalritia.commons.utils;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import fr.zalritia.commons.R;
import fr.zalritia.commons.RCCommons;
import fr.zalritia.commons.SCOFonctionnalities;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.MultiInputPopupNice;
import fr.zalritia.commons.popup.communication.PinPadInputPopup;
import fr.zalritia.commons.popup.communication.RadioPopupNice;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.ui.LMOnClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.Selectable;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.bluetooth.BluetoothUtils;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.utils.UsbUtils;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.PaymentDeviceType;
import fr.zalritia.tpe.RCTpe;
import fr.zalritia.tpe.TpeHandler;
import fr.zalritia.tpe.mypos.MyPosDevice;
import fr.zalritia.tpe.sylavex_outter.SylavexOutterDevice;
import fr.zalritia.tpe.sylavex_outter.SmileAndPayOutterDevice;
import fr.zalritia.tpe.operationResult.OperationListener;
import fr.zalritia.tpe.operationResult.OperationResult;
import fr.zalritia.tpe.pax.PAXHolder;
import fr.zalritia.tpe.utils.Utils;
import fr.zalritia.tpe.yavin.YavinDevice;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Process d'ajout de TPE.
 */

public class AddTPEProcess
{
    /**
     * Only opens the connection-route popup and returns. Every later step runs from that popup's
     * button callbacks, so no terminal has been added when this call returns.
     */
    public static void AddTPEProcess(Activity activity, AddTPEListener listener)
    {
        new PopupAddNewTPE(activity, listener).show();
    }

    /**
     * Wraps a paired Bluetooth device as a radio list item. The address is the device's hardware
     * address and the label is its platform name. Every item built here reports id 0, so items
     * cannot be told apart by id; the selection callback casts the returned object back to reach
     * the device.
     */
    private static Selectable tpvToSelectableItem(final BluetoothDevice device)
    {
        return new DeviceSelectable()
        {

            @Override
            public String getAddress()
            {
                return device.getAddress();
            }

            @Override
            public String getLabel(Context context)
            {
                return device.getName();
            }

            @Override
            public BluetoothDevice getDevice()
            {
                return device;
            }

            @Override
            public long getId()
            {
                return 0;
            }
        };
    }

    /**
     * USB variant of the list item. The address is the device serial number, and the label is
     * assembled from the product name, the device node name and the vendor name looked up by
     * Utils.USBUtils.
     */
    private static Selectable tpvToSelectableItem(final UsbDevice device)
    {
        return new DeviceSelectable()
        {

            @Override
            public String getAddress()
            {
                return device.getSerialNumber();
            }

            @Override
            public String getLabel(Context context)
            {
                String name = device.getProductName();
                String adresse = device.getDeviceName();
                String marque = Utils.USBUtils.getVendorName(device);

                // Blank parts are dropped with their separators. Product "R", node
                // "/dev/bus/usb/001/002" and vendor "V" give "R : /dev/bus/usb/001/002(V)". A
                // blank product gives "/dev/bus/usb/001/002(V)", and a blank vendor drops the
                // parentheses.
                return (StringUtils.isBlank(name) ? "" : name + " : ") + adresse + (StringUtils.isBlank(marque) ? "" : "(" + marque + ")");
            }

            @Override
            public Object getDevice()
            {
                return device;
            }

            @Override
            public long getId()
            {
                return 0;
            }

        };
    }

    /**
     * Reached only from the Bluetooth device list, so the selectable always wraps a
     * BluetoothDevice and the cast below holds. It logs the pick, then offers the five
     * Bluetooth-capable types in the order they are added here.
     */
    private static void bluetoothDeviceSelected(final Activity activity, final DeviceSelectable selectedDevice, final AddTPEListener onValidated)
    {
        Log_User.logClick(Log_User.Element.CONFIG_TPE_ADD_SELECTED_BLUETOOTH_DEVICE, selectedDevice.getLabel(activity));

        List<PaymentDeviceType> tpeList = new ArrayList<>();
        tpeList.add(PaymentDeviceType.CONCERT);
        tpeList.add(PaymentDeviceType.SMILE_AND_PAY);
        tpeList.add(PaymentDeviceType.INGENICO);
        tpeList.add(PaymentDeviceType.SYLAVEX);
        tpeList.add(PaymentDeviceType.MONETICO);

        askTpvType(activity, tpeList, new OnTypeSelected()
        {
            @Override
            public void onSelected(PaymentDeviceType type)
            {
                Log_User.logClick(Log_User.Element.CONFIG_TPE_ADD_SELECTED_TPE_TYPE, type.name());

                // instanciateBluetooth can return null; startConfiguration handles that case with
                // an error popup.
                PaymentDevice instance = type.instanciateBluetooth((BluetoothDevice) selectedDevice.getDevice());
                startConfiguration(activity, instance, onValidated);
            }
        });
    }

    /**
     * Méthode utilisée pour démarrer la boucle de configuration d'un TPE lambda
     */
    private static void startConfiguration(Activity activity, PaymentDevice instance, AddTPEListener onValidated)
    {
        // A null instance means the chosen type produced no device for this route. The user sees a
        // "terminal not found" error, the listener is never called, and the flow ends here.
        if (instance == null)
        {
            MessagePopupNice.show(activity, activity.getResources().getString(R.string.error_occur), activity.getString(R.string.terminal_introuvable));
            return;
        }
        // Runs a Configuration operation through an RCPaymentDevice wrapper. TPEConfiguration
        // receives the terminal's prompts and the final result. No parent transaction is given,
        // and the operation is tied to the current seller id.
        new RCPaymentDevice(instance).executeOperation(activity,
                new TPEConfiguration(activity, instance, onValidated),//UI
                null, //Parent Transaction
                PaymentDevice.Operation.Configuration(VendeurHolder.getCurrentID())); //Operation
    }

    /**
     * Offers type choices only once the app holds permission for this USB device. Otherwise it
     * asks for permission, and on grant it calls itself again so the check passes and the type
     * list opens. A denial ends the flow with no message.
     */
    private static void usbDeviceSelected(Activity activity, DeviceSelectable selectedDevice, AddTPEListener onValidated)
    {
        Log_User.logClick(Log_User.Element.CONFIG_TPE_ADD_SELECTED_USB_DEVICE, selectedDevice.getLabel(activity));
        UsbDevice usbDevice = (UsbDevice) selectedDevice.getDevice();
        if (Utils.USBUtils.getManager(activity).hasPermission(usbDevice))
        {
            List<PaymentDeviceType> tpeList = new ArrayList<>();
            tpeList.add(PaymentDeviceType.INGENICO);
            tpeList.add(PaymentDeviceType.CONCERT);
            tpeList.add(PaymentDeviceType.SYLAVEX);
            // This extra type is offered only when the holder's isESerie check is true; the other
            // three are always listed.
            if (PAXHolder.getINSTANCE().isESerie())
            {
                tpeList.add(PaymentDeviceType.PAXESerie);
            }

            askTpvType(activity, tpeList, new OnTypeSelected()
            {
                @Override
                public void onSelected(PaymentDeviceType type)
                {
                    Log_User.logClick(Log_User.Element.CONFIG_TPE_ADD_SELECTED_TPE_TYPE, type.name());

                    // usbDevice comes from the enclosing call, so a re-entry after a permission
                    // grant uses the same device.
                    PaymentDevice instance = type.instanciateUSB(usbDevice);
                    startConfiguration(activity, instance, onValidated);
                }
            });
        }
        else
        {
            UsbUtils.askPermission(activity, usbDevice, new Utils.USBUtils.UsbReceiver.USBPermissionListener()
            {

                @Override
                public void onPermissionGranted()
                {
                    usbDeviceSelected(activity, selectedDevice, onValidated);
                }

                @Override
                public void onPermissionDenied()
                {
                }
            });
        }
    }

    /**
     * Result UI for an initialisation operation. super.onResult clears the keep-screen-on flag and
     * closes every popup, so the final message always opens in a new popup with its buttons shown.
     * The device is released before either message appears.
     */
    public static class TPEInitialisation extends DefaultUI
    {
        private PaymentDevice device;

        public TPEInitialisation(Activity activity, PaymentDevice device)
        {
            super(activity);
            this.device = device;
        }

        @Override
        public void onResult(OperationResult result)
        {
            super.onResult(result);
            device.release();

            if (result.type == OperationResult.Type.SUCCESS)
            {
                popupMessage(
                        activity.getResources().getString(R.string.config_tpe_concert_title),
                        activity.getResources().getString(R.string.config_tpe_concert_success_title),
                        true);
            }
            else
            {
                popupMessageError(
                        activity.getResources().getString(R.string.error),
                        result.errorLabel,
                        true);
            }
        }
    }

    /**
     * UI for a chain of initialisations, one device after another. onNext stores the current
     * device so that DefaultUI titles switch to that device's name. In SCO mode questions and
     * popups are filtered as described on the overrides below.
     */
    public static class TPEAllInit extends DefaultUI implements RCPaymentDevice.FirstInitOfDay.InitialisationListener
    {
        public TPEAllInit(Activity activity)
        {
            super(activity);
        }

        @Override
        public void onNext(RCPaymentDevice device)
        {
            this.device = device;

            // The notice is posted to the main looper, so the popup is created on the main thread
            // whatever thread calls onNext.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    // No message and no buttons, so this popup acts as a progress notice that
                    // later messages update in place.
                    popupMessage(activity.getString(R.string.init_, device.getName()), "", false);
                }
            });
        }

        @Override
        public void onQuestion(String message, String yes, String no, PaymentDevice.Result<Boolean> result)
        {
            // In SCO mode, a question whose text contains the rapport_init resource string is
            // answered yes at once, and no popup is shown.
            if (ApplicationTemplate.isSCO() && message.contains(CommonsCore.getResourceString(activity, fr.zalritia.tpe.R.string.rapport_init)))
            {
                result.run(true);
            }
            else
            {
                super.onQuestion(message, yes, no, result);
                // popupYesNo stays null when checkContext failed in the base call. Otherwise a
                // Runnable validate listener is also set, and it answers true.
                if (popupYesNo != null)
                    popupYesNo.setOnValidateListener(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            result.run(true);
                        }
                    });
            }
        }

        @Override
        protected void popupMessageError(String title, String message, boolean popupYesNo)
        {
            // In SCO mode an error calls the seller through SCOFonctionnalities instead of showing
            // a popup; the title is not used.
            if (ApplicationTemplate.isSCO())
            {
                SCOFonctionnalities.callVendeur(activity, message, false);
            }
            else
            {
                super.popupMessageError(title, message, popupYesNo);
            }
        }

        @Override
        protected void popupMessage(String title, String message, boolean popupYesNo)
        {
            // Skipped only when both conditions hold, that is SCO mode and a popup with buttons.
            // Outside SCO every message shows, and in SCO only button-less progress messages do.
            if (!popupYesNo || !ApplicationTemplate.isSCO())
            {
                super.popupMessage(title, message, popupYesNo);
            }
        }
    }

    /**
     * Boucle de configuration d'un TPE.
     */
    private static class TPEConfiguration extends DefaultUI
    {
        /**
         * The device being configured. onResult releases it and, on success, registers it.
         */
        private PaymentDevice device;
        private AddTPEListener onValidated;

        private TPEConfiguration(Activity activity, PaymentDevice device, AddTPEListener onValidated)
        {
            super(activity);
            this.device = device;
            this.onValidated = onValidated;
        }

        @Override
        public void onResult(OperationResult result)
        {
            super.onResult(result);
            device.setUIListener(null);

            device.release();

            // The branch inside runs only when no favourite terminal exists yet: the device gets a
            // UUID if its own is blank, then setFavori(null) is called. After that the device is
            // registered with RCTpe and the listener gets a new wrapper around it, whether or not
            // a favourite existed.
            if (result.type == OperationResult.Type.SUCCESS)
            {
                //Si on a pas de favoris
                if (RCPaymentDevice.Utils.getFavori() == null)
                {
                    //Si le TPE initialisé n'a pas de numéro UUID
                    if (StringUtils.isBlank(device.getUUID()))
                    {
                        // The UUID is generated by the application held by the RCTpe manager.
                        device.setUUID(RCTpe.getManager().getApplication().createPaymentDeviceUUID());
                    }

                    device.setFavori(null);
                }

                RCTpe.addPaymentDevice(device);
                onValidated.addDevice(new RCPaymentDevice(device));
                popupMessage(
                        activity.getResources().getString(R.string.config_tpe_concert_success_title),
                        activity.getResources().getString(R.string.config_tpe_concert_success, RCCommons.getAppName(activity)),
                        true);
            }
            // This is a separate check from SUCCESS. Any result type other than SUCCESS or ERROR
            // ends with popups closed and no message.
            if (result.type == OperationResult.Type.ERROR)
            {
                popupMessageError(
                        activity.getResources().getString(R.string.config_tpe_concert_failure),
                        result.errorLabel,
                        true);
            }
        }
    }

    /**
     * Radio item that carries a terminal type; askTpvType reads the type back from it.
     */
    private interface PaymentDeviceSelectable extends Selectable
    {
        PaymentDeviceType getType();

        String getLabel(Context context);
    }

    /**
     * Radio item for one PaymentDeviceType, labelled with the type's getLibelle text.
     */
    private static class PDSelectable implements PaymentDeviceSelectable
    {
        private PaymentDeviceType type;

        public PDSelectable(PaymentDeviceType type)
        {
            this.type = type;
        }

        @Override
        public PaymentDeviceType getType()
        {
            return type;
        }

        @Override
        public long getId()
        {
            // An enum hashCode is distinct per constant within one run but is not stable between
            // runs, so the type is read through getType rather than from this id.
            return type.hashCode();
        }

        @Override
        public String getLabel(Context context)
        {
            return type.getLibelle();
        }
    }

    private interface OnTypeSelected
    {
        public void onSelected(PaymentDeviceType type);
    }

    /**
     * Shows the types in list order, and on validation hands the chosen one to onTypeSelected. An
     * empty list still shows an empty popup. No close listener is set, so closing the popup ends
     * the flow silently.
     */
    private static void askTpvType(Activity activity, List<PaymentDeviceType> list, final OnTypeSelected onTypeSelected)
    {
        RadioPopupNice popup = new RadioPopupNice(activity.getResources().getString(R.string.tpv_type_chooser));
        for (PaymentDeviceType t : list)
        {
            popup.addSelectableItem(new PDSelectable(t));
        }
        popup.setHorizontalButtons();
        popup.setOnValidateListener(new RadioPopupNice.OnPopupValidatedListener()
        {
            @Override
            public void onChoiceDone(Selectable selectable)
            {
                // Any failure of the cast, for example a null selection, leaves t null, so nothing
                // is called.
                PaymentDeviceType t = null;
                try
                {
                    t = ((PDSelectable) selectable).getType();
                }
                catch (Exception ignore){}
                if (t != null)
                    onTypeSelected.onSelected(t);
            }
        });
        popup.show(activity);
    }

    /**
     * Renders terminal prompts as popups and answers each through the given PaymentDevice.Result,
     * with run for a value and cancel for a close. One reference is kept per popup kind, and each
     * prompt closes all of them before opening its own, so at most one of these four popups is
     * open at a time.
     */
    public abstract static class AbstractUI implements TpeHandler.UITpeListener
    {
        protected Activity activity;

        protected YesNoPopupNice popupYesNo;
        protected RadioPopupNice popupRadio;
        protected MultiInputPopupNice popupMulti;
        protected PinPadInputPopup popupPinPad;

        /**
         * Title used by the multi-input and yes/no popups; it starts empty and is set through
         * addTitre.
         */
        private String titre = "";

        public AbstractUI(Activity activity)
        {
            this.activity = activity;
            // Keeps the screen on while the operation runs; DefaultUI.onResult clears the flag. A
            // null activity is accepted, and then checkContext fails and every prompt returns
            // early.
            if (activity != null)
                this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        public void addTitre(String titre)
        {
            this.titre = titre;
        }

        @Override
        public void onInput(String message, final String[] hint, final String[] defaultValues, final Integer[] inputType, final PaymentDevice.Result<String[]> results)
        {
            // If the activity is null, finishing or destroyed, it returns without showing anything
            // and without calling results.
            if (!checkContext()) return;
            killPopups();

            // One field is created per hint, so hint must not be null. Default values and input
            // types are matched to the fields by index.
            popupMulti = new MultiInputPopupNice(titre, hint.length);
            popupMulti.setHintAsInputName(true);
            popupMulti.setHint(hint);
            popupMulti.setDefaultValue(defaultValues);
            popupMulti.setInputType(inputType);
            popupMulti.setMessage(message);
            popupMulti.setOnValidateListener(new MultiInputPopupNice.OnInputPopupValidatedListener()
            {
                @Override
                public boolean onValidated(String... values)
                {
                    // The popup is dismissed before the values are delivered, so a prompt that
                    // results.run triggers at once is not drawn under this popup.
                    popupMulti.dismiss();
                    results.run(values);
                    return false;
                }
            });
            popupMulti.setOnCloseListener(new MultiInputPopupNice.OnInputPopupCloseListener()
            {
                @Override
                public void onClose()
                {
                    // Closing the popup counts as cancelling the input.
                    results.cancel();
                }
            });

            // A single default longer than 15 characters widens all fields to 250. A 16-character
            // default triggers it and a 15-character one does not.
            if (defaultValues != null)
            {
                for (String defaultValue : defaultValues)
                {
                    if (defaultValue != null && defaultValue.length() > 15)
                    {
                        popupMulti.setInputWidth(250f);
                    }
                }
            }
            popupMulti.show(activity);
        }

        @Override
        public void onQuestion(String message, String yes, String no, final PaymentDevice.Result<Boolean> result)
        {
            if (!checkContext()) return;
            killPopups();

            popupYesNo = new YesNoPopupNice(message, titre);
            // The popup is not cancellable at first; a later setCancelable call can change that
            // while it is open.
            popupYesNo.setCancellable(false);
            popupYesNo.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener()
            {
                @Override
                public void onPopupValidated(boolean yes)
                {
                    result.run(yes);
                }
            });
            popupYesNo.setOnCloseListener(new Runnable()
            {
                @Override
                public void run()
                {
                    result.cancel();
                }
            });
            // A blank label hides its button. yes = "OK" with no = null gives a popup with only
            // the yes button.
            if (StringUtils.isNotBlank(yes))
            {
                popupYesNo.setYesButtonText(yes);
            }
            else
            {
                popupYesNo.hideYesButton();
            }
            if (StringUtils.isNotBlank(no))
            {
                popupYesNo.setNoButtonText(no);
            }
            else
            {
                popupYesNo.hideNoButton();
            }
            popupYesNo.show(activity);
        }

        @Override
        public void onEditFile(String ticket_file, List<String> current_ticket_line, PaymentDevice.Result<List<String>> result)
        {
            // Returns the ticket lines unchanged and at once, with no popup.
            result.run(current_ticket_line);
        }

        @Override
        public void onPinPad(String message, Integer inputType, int maxLength, boolean allowLetters, boolean forceUpperCase, boolean cancellable, final PaymentDevice.Result<String> result)
        {
            if (!checkContext()) return;
            killPopups();

            // Each setting is passed straight from the matching argument. Validation passes the
            // entered string to result, and a cancel calls result.cancel().
            popupPinPad = PinPadInputPopup.open(activity, message);
            popupPinPad.setMode(maxLength);
            popupPinPad.showMinus(allowLetters);
            popupPinPad.showComma(forceUpperCase);
            popupPinPad.setInputType(inputType);
            popupPinPad.setCancelable(cancellable);
            popupPinPad.setOnValidateListener(new PinPadInputPopup.OnPopupValidatedListener()
            {
                @Override
                public void onPopupValidated(String yes)
                {
                    result.run(yes);
                }

                @Override
                public void onCanceled()
                {
                    result.cancel();
                }

            });
        }

        @Override
        public void onChoice(List list, boolean cancellable, final PaymentDevice.Result<Integer> result)
        {
            if (!checkContext()) return;
            killPopups();

            popupRadio = new RadioPopupNice(activity.getResources().getString(R.string.choose));
            popupRadio.setHorizontalButtons();
            popupRadio.setCancelable(cancellable);
            // The first item is preselected, so validating at once picks index 0.
            popupRadio.setItemSelected(0);
            popupRadio.setList(list);
            popupRadio.setOnValidateListener(new RadioPopupNice.OnPopupValidatedListener()
            {
                @Override
                public void onChoiceDone(Selectable selectable)
                {
                    // The device receives the chosen item's getId narrowed to int, not its
                    // position in the list, so the list's ids must be the values the device
                    // expects.
                    result.run((int) selectable.getId());
                }
            });
            popupRadio.setOnCloseListener(new Runnable()
            {
                @Override
                public void run()
                {
                    result.cancel();
                }
            });
            popupRadio.show(activity);
        }

        @Override
        public void onSignature(PaymentDevice.Result<String> result)
        {
            if (!checkContext()) return;
        }

        protected boolean checkContext()
        {
            // False for a null, destroyed or finishing activity; each prompt checks this before
            // touching the UI.
            return activity != null && !activity.isDestroyed() && !activity.isFinishing();
        }

        @Override
        public Context getContext()
        {
            // Returns the application context, not the activity, so it cannot be used to show
            // popups.
            if (activity != null) return activity.getApplicationContext();
            return null;
        }

        @Override
        public void setCancelable(boolean cancelable)
        {
            // Affects only the popups open now; a popup opened later uses its own default.
            if (popupYesNo != null) popupYesNo.setCancellable(cancelable);
            if (popupPinPad != null) popupPinPad.setCancelable(cancelable);
            if (popupRadio != null) popupRadio.setCancelable(cancelable);
            if (popupMulti != null) popupMulti.setCancelable(cancelable);
        }

        /**
         * Each popup is closed and its reference nulled, so later null checks in setCancelable and
         * in subclasses see nothing open. The pin pad is closed with close rather than dismiss.
         */
        protected void killPopups()
        {
            if (popupYesNo != null)
            {
                popupYesNo.dismiss();
                popupYesNo = null;
            }
            if (popupPinPad != null)
            {
                popupPinPad.close();
                popupPinPad = null;
            }
            if (popupRadio != null)
            {
                popupRadio.dismiss();
                popupRadio = null;
            }
            if (popupMulti != null)
            {
                popupMulti.dismiss();
                popupMulti = null;
            }
        }

        @Override
        public void dismiss()
        {
            killPopups();
        }
    }

    /**
     * Adds one reusable message popup, device-dependent titles and end-of-operation handling. The
     * device field stays null unless a subclass sets it, and while it is null every title falls
     * back to the generic configuration title.
     */
    public static class DefaultUI extends AbstractUI implements OperationListener
    {
        private MessagePopupNice popup;
        /**
         * This titre is separate from AbstractUI's private field and only affects getTitre.
         */
        private String titre = null;

        protected RCPaymentDevice device;

        public DefaultUI(Activity activity)
        {
            super(activity);
        }

        public void setTitre(String titre)
        {
            this.titre = titre;
        }

        /**
         * An explicit title wins. Otherwise the title is the generic configuration title while no
         * device is known, or config_tpe_init_name formatted with the device name.
         */
        private String getTitre()
        {
            String tmp = titre;
            if (tmp == null)
            {
                if (device == null)
                {
                    tmp = activity.getResources().getString(R.string.config_tpe_concert_title);
                }
                else
                {
                    tmp = CommonsCore.getResourceString(activity, R.string.config_tpe_init_name, device.getName());
                }
            }
            return tmp;
        }

        @Override
        public void onDisplayMessage(Object message)
        {
            // The message is translated through PaymentDevice.translateMessage and shown without
            // buttons, so it is an informational update.
            String title = device == null ? activity.getResources().getString(R.string.config_tpe_concert_title) : activity.getString(R.string.init_, device.getName());
            popupMessage(
                    title,
                    PaymentDevice.translateMessage(getContext(), message),
                    false);
        }

        @Override
        public void onInput(String message, String[] hint, String[] defaultValues, Integer[] inputType, PaymentDevice.Result<String[]> results)
        {
            super.onInput(message, hint, defaultValues, inputType, results);
            // Replaces the AbstractUI title after the popup is built. popupMulti is null here when
            // the base call found no usable activity, and the same holds for popupYesNo in
            // onQuestion.
            if (popupMulti != null)
            {
                popupMulti.setTitre(device == null ? activity.getResources().getString(R.string.config_tpe_concert_title) : activity.getString(R.string.init_, device.getName()));
            }
        }

        @Override
        public void onQuestion(String message, String yes, String no, PaymentDevice.Result<Boolean> result)
        {
            super.onQuestion(message, yes, no, result);
            if (popupYesNo != null) popupYesNo.setTitle(device == null ? activity.getResources().getString(R.string.config_tpe_concert_title) : activity.getString(R.string.init_, device.getName()));
        }

        /**
         * Same as popupMessage here; the hook lets subclasses route errors elsewhere, as
         * TPEAllInit does in SCO mode.
         */
        protected void popupMessageError(String title, String message, boolean popupYesNo)
        {
            popupMessage(title, message, popupYesNo);
        }

        /**
         * If a message popup is already open, its title and text are updated in place instead of
         * stacking a new one. Validating or closing it clears the reference, so the next call
         * creates a fresh popup. For example, two onDisplayMessage calls show one popup holding
         * the second text.
         */
        protected void popupMessage(String title, String message, boolean popupYesNo)
        {
            if (!checkContext()) return;
            if (popup == null)
            {
                popup = new MessagePopupNice(message, title);
                popup.setCancellable(false);
                popup.setOnValidateListener(new MessagePopupNice.OnMessagePopupValidatedListener()
                {
                    @Override
                    public void onValidated()
                    {
                        popup = null;
                    }
                });
                popup.setOnCloseListener(new MessagePopupNice.OnMessagePopupCloseListener()
                {
                    @Override
                    public void onClose()
                    {
                        popup = null;
                    }
                });
                popup.show(activity);
            }
            else
            {
                popup.setTitle(title);
                popup.setMessage(message);
            }
            // Applied to new and reused popups alike, so a button-less progress popup gains its
            // buttons when the final message reuses it.
            popup.showValidationButton(popupYesNo);
            popup.showCloseButton(popupYesNo);
        }

        @Override
        public void onResult(OperationResult result)
        {
            // The keep-screen-on flag is cleared only when the activity is still alive.
            if (checkContext())
            {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            // Closes the message popup too, so every result message opens in a new popup.
            killPopups();
        }

        @Override
        public void setCancelable(boolean cancelable)
        {
            if (popup != null) popup.setCancellable(cancelable);
            super.setCancelable(cancelable);
        }

        @Override
        public void showLoading(boolean show)
        {
            // Only the message popup shows loading; the input popups are not affected.
            if (popup != null)
                popup.showLoading(show);
        }

        @Override
        protected void killPopups()
        {
            // The message popup is closed first, then the base class closes the four input popups.
            if (popup != null)
            {
                popup.dismiss();
                popup = null;
            }
            super.killPopups();
        }
    }

    /**
     * getDevice returns the raw platform object. Callers cast it by the list it came from:
     * BluetoothDevice or UsbDevice.
     */
    private static abstract class DeviceSelectable implements Selectable
    {
        public abstract Object getDevice();

        public abstract String getAddress();
    }

    /**
     * Popup permettant de selectionner le type de connexion du TPE à ajouter
     */
    private static class PopupAddNewTPE extends MessagePopupNice
    {
        private final Activity activity;
        private final AddTPEListener listener;

        public PopupAddNewTPE(Activity activity, AddTPEListener listener)
        {
            // Empty message; the text view is hidden in addAdditionalContent, so only the title
            // and the route buttons show.
            super("", activity.getResources().getString(R.string.config_tpe_type_terminal_title));
            this.activity = activity;
            this.listener = listener;
        }

        public void show()
        {
            super.show(activity);
        }

        @Override
        protected void addAdditionalContent(Context context)
        {
            // The standard text, validate button and button bar are hidden, so the inflated
            // layout's buttons are the only way forward.
            text.setVisibility(View.GONE);
            validate.setVisibility(View.GONE);
            containerButtons.setVisibility(View.GONE);

            View contentView;
            // Tablet and phone use different layouts with the same button ids.
            if (CommonsCore.isTabMode())
                contentView = inflater.inflate(R.layout.popup_add_tpe_bluetooth_or_wifi, null);
            else contentView = inflater.inflate(R.layout.p_popup_add_tpe_bluetooth_or_wifi, null);
            additionalContent.addView(contentView);


            ClickBluetoothOrWifi onClickIHM = new ClickBluetoothOrWifi();
            initBouton(contentView.findViewById(R.id.popup_add_tpe_btn_bluetooth), onClickIHM);
            initBouton(contentView.findViewById(R.id.popup_add_tpe_btn_wifi), onClickIHM);
            initBouton(contentView.findViewById(R.id.popup_add_tpe_btn_usb), onClickIHM);
            initBouton(contentView.findViewById(R.id.popup_add_tpe_btn_not_connected), onClickIHM);
            initBouton(contentView.findViewById(R.id.popup_add_tpe_btn_integre), onClickIHM);
            initBouton(contentView.findViewById(R.id.popup_add_tpe_btn_test), onClickIHM);
        }

        private void initBouton(View bouton, ClickBluetoothOrWifi onClickIHM)
        {
            // A button absent from the inflated layout is skipped, so either layout may omit some
            // routes.
            if (bouton == null)
                return;

            bouton.setOnClickListener(onClickIHM);
            bouton.setOnTouchListener(onClickIHM);
        }

        private class ClickBluetoothOrWifi implements View.OnClickListener, View.OnTouchListener
        {
            @Override
            public void onClick(View v)
            {
                // The checks are independent, but a view has a single id, so at most one route
                // starts per click.
                if (v.getId() == R.id.popup_add_tpe_btn_bluetooth)
                {
                    chooseBluetooth();
                }
                if (v.getId() == R.id.popup_add_tpe_btn_wifi)
                {
                    chooseWifi();
                }
                if (v.getId() == R.id.popup_add_tpe_btn_usb)
                {
                    chooseUSB();
                }
                if (v.getId() == R.id.popup_add_tpe_btn_integre)
                {
                    chooseIntegre();
                }
                if (v.getId() == R.id.popup_add_tpe_btn_not_connected)
                {
                    chooseNotConnected();
                }

                // Resets the shrink applied on touch-down once the click is handled.
                v.setScaleX(1f);
                v.setScaleY(1f);
            }

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                //Pour l'animation si je clique sur les différents layout.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    v.setScaleX(0.97f);
                    v.setScaleY(0.97f);
                }

                // Returning false leaves the event unconsumed, so the click listener still fires.
                return false;
            }
        }

        private void chooseBluetooth()
        {
            Log_User.logClick(Log_User.Element.CONFIG_TPE_ADD_CLICK_BLUETOOTH);
            addNewTPVBluetooth(activity, listener);
            // The route's first popup is opened before this popup is dismissed; the two are
            // separate popups.
            dismiss();
        }

        private void chooseWifi()
        {
            Log_User.logClick(Log_User.Element.CONFIG_TPE_ADD_CLICK_NETWORK);
            addNewTPVWifi(activity, listener);
            dismiss();
        }

        private void chooseUSB()
        {
            Log_User.logClick(Log_User.Element.CONFIG_TPE_ADD_CLICK_USB);
            addNewTPVUSB(activity, listener);
            dismiss();
        }

        private void chooseIntegre()
        {
            Log_User.logClick(Log_User.Element.CONFIG_TPE_ADD_CLICK_INTEGRE);
            addNewTPVIntegre(activity, listener);
            dismiss();
        }

        private void chooseNotConnected()
        {
            Log_User.logClick(Log_User.Element.CONFIG_TPE_ADD_CLICK_NOT_CONNECTED);
            addNewTPVNotConnected(activity, listener);
            dismiss();
        }

        private static void addNewTPVBluetooth(Activity activity, AddTPEListener onValidated)
        {
            // On API 31 and above the runtime Bluetooth permission is requested before any paired
            // device is listed.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                BluetoothUtils.askBluetoothPermission(activity, new GetResponse<Boolean>()
                {
                    @Override
                    public void onResponse(Boolean aBoolean)
                    {
                        if(aBoolean)
                        {
                            addBluetoothDevice(activity, onValidated);
                        }
                        else {
                            // On refusal, "yes" restarts this method so the permission is
                            // requested again; any other answer ends the flow.
                            YesNoPopupNice yesNoPopup = new YesNoPopupNice(activity.getString(R.string.message_popup_tpe_need_bluetooth), activity.getString(R.string.error));
                            yesNoPopup.setOnValidateListener(isOui ->
                            {
                                if(isOui)
                                {
                                    addNewTPVBluetooth(activity, onValidated);
                                }
                            });
                            yesNoPopup.show(activity);
                        }
                    }
                });
            }
            else
            {
                addBluetoothDevice(activity, onValidated);
            }
        }

        private static void addBluetoothDevice(Activity activity, AddTPEListener onValidated)
        {
            // Makes sure the paired-device file exists before the list is built.
            createPairedDevices(activity);
            // The second string is the option text, which leads to the system pairing screen.
            RadioPopupNice popup = new RadioPopupNice(activity.getResources().getString(R.string.choose_tpv), activity.getResources().getString(R.string.pair_new_tpv));
            for (BluetoothDevice bluetoothDevice : BluetoothUtils.getPairedDevices())
            {
                // Devices already registered with the same address are left out. If every paired
                // device is registered, the list is empty but the pairing option still shows.
                if (!RCPaymentDevice.Utils.alreadyExistsByAddress(bluetoothDevice.getAddress()))
                {
                    popup.addSelectableItem(tpvToSelectableItem(bluetoothDevice));
                }
            }

            popup.setHorizontalButtons();
            popup.setOnValidateListener(new RadioPopupNice.OnPopupValidatedListener()
            {
                @Override
                public void onChoiceDone(Selectable selectable)
                {
                    bluetoothDeviceSelected(activity, (DeviceSelectable) selectable, onValidated);
                }
            });

            popup.setOnClickOptionTextListener(new LMOnClickListener(Log_User.Element.CONFIG_TPE_ADD_CLICK_BLUETOOTH_APPAIRER){
                @Override
                public void onClickDone(View view)
                {
                    try
                    {
                        // The popup is dismissed only if the settings screen opened. When no
                        // activity handles the request, the exception is ignored and the popup
                        // stays.
                        BluetoothUtils.goToBluetoothParams(activity);
                        popup.dismiss();
                    }
                    catch (ActivityNotFoundException ignored){}
                }
            });

            popup.show(activity);
        }

        private static void addNewTPVWifi(Activity activity, AddTPEListener onValidated)
        {
            List<PaymentDeviceType> list = new ArrayList<>();
            list.add(PaymentDeviceType.INGENICO);
            list.add(PaymentDeviceType.CONCERT);
            list.add(PaymentDeviceType.SYLAVEX);
            list.add(PaymentDeviceType.SMILE_AND_PAY);
            list.add(PaymentDeviceType.GARNOTEC);
            list.add(PaymentDeviceType.YAVIN);

            // The EXAMPLE type is offered only when the debug holder's isMyTablette check is true.
            if (DebugHolder.AF.isMyTablette())
            {
                list.add(PaymentDeviceType.EXAMPLE);
            }

            askTpvType(activity, list, new OnTypeSelected()
            {
                @Override
                public void onSelected(PaymentDeviceType type)
                {
                    Log_User.logClick(Log_User.Element.CONFIG_TPE_ADD_SELECTED_TPE_TYPE, type.name());
                    // Network devices are instantiated with no address argument.
                    PaymentDevice instance = type.instanciateEthernet();
                    startConfiguration(activity, instance, onValidated);
                }
            });
        }

        /**
         * Demande un nouveau TPE et le configure dans l'application. Il le rajoute dans le singleton de l'application
         */
        private static void addNewTPVUSB(Activity activity, AddTPEListener onValidated)
        {
            RadioPopupNice popup = new RadioPopupNice(activity.getResources().getString(fr.zalritia.core.R.string.choose_tpv));
            // Unlike the Bluetooth list, every USB device is listed, including ones that are
            // already registered.
            for (UsbDevice device : Utils.USBUtils.getPairedDevices())
            {
                popup.addSelectableItem(tpvToSelectableItem(device));
            }

            popup.setHorizontalButtons();
            popup.setOnValidateListener(new RadioPopupNice.OnPopupValidatedListener()
            {

                @Override
                public void onChoiceDone(Selectable selectable)
                {
                    usbDeviceSelected(activity, (DeviceSelectable) selectable, onValidated);
                }
            });
            popup.show(activity);
        }

        private static void addNewTPVIntegre(Activity activity, AddTPEListener addTPEListener)
        {
            List<PaymentDeviceType> list = new ArrayList<>();
            list.add(PaymentDeviceType.INGENICO_ES);
            list.add(PaymentDeviceType.FAMOCO);
            list.add(PaymentDeviceType.MARKETPAY);
            list.add(PaymentDeviceType.VIVAWALLET);

            // Each of the following four types is offered only when its app check is true; the
            // first four types are always listed.
            if (SylavexOutterDevice.appSylavexInstalled())
            {
                list.add(PaymentDeviceType.SYLAVEX_OUTTER);
            }

            if (YavinDevice.appYavinPayInstalled())
            {
                list.add(PaymentDeviceType.YAVIN);
            }

            if (SmileAndPayOutterDevice.appSmileAndPayInstalled())
            {
                list.add(PaymentDeviceType.SMILE_AND_PAY_OUTTER);
            }
            if(MyPosDevice.appMyPostInstalled())
            {
                list.add(PaymentDeviceType.MY_POS);
            }
            askTpvType(activity, list, new OnTypeSelected()
            {
                @Override
                public void onSelected(PaymentDeviceType type)
                {
                    // No type-selection click is logged on this route, unlike the others.
                    PaymentDevice instance = type.instanciateIntegre();
                    startConfiguration(activity, instance, addTPEListener);
                }
            });
        }

        private static void addNewTPVNotConnected(Activity activity, AddTPEListener onValidated)
        {
            List<PaymentDeviceType> list = new ArrayList<>();
            list.add(PaymentDeviceType.INGENICO);
            list.add(PaymentDeviceType.SYLAVEX);
            list.add(PaymentDeviceType.SMILE_AND_PAY);

            askTpvType(activity, list, new OnTypeSelected()
            {
                @Override
                public void onSelected(PaymentDeviceType type)
                {
                    Log_User.logClick(Log_User.Element.CONFIG_TPE_ADD_SELECTED_TPE_TYPE, type.name());
                    PaymentDevice instance = type.instanciate();
                    // Marked as not physical before configuration, so the configuration runs for a
                    // terminal with no connection.
                    instance.setPhysique(false);
                    startConfiguration(activity, instance, onValidated);
                }
            });
        }

        private static void createPairedDevices(Activity activity)
        {
            String path = activity.getFilesDir().getAbsolutePath();
            // The file sits in the app's internal files directory and is created empty when
            // absent. A creation failure is only logged as a warning, and the Bluetooth listing
            // goes on.
            File pairedDevicesFile = new File(path + "/paired_device.txt");
            if (!pairedDevicesFile.exists())
            {
                try
                {
                    pairedDevicesFile.createNewFile();
                }
                catch (IOException ex)
                {
                    Log_Dev.general.w(AddTPEProcess.class, "createPairedDevices", ex.getMessage());
                }
            }
        }
    }

    /**
     * Called once per successful configuration, with a new RCPaymentDevice wrapping the device
     * just registered.
     */
    public interface AddTPEListener
    {
        void addDevice(RCPaymentDevice device);
    }

}
