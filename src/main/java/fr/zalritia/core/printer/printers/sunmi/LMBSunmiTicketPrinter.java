/*
 * Base for Sunmi printers: each has the display name "Sunmi" and is marked as having a display.
 * searchDevices runs synchronously. On Sunmi hardware it reports the printer that the device model
 * supplies. Elsewhere it looks for a paired cloud printer and offers it as a generic Bluetooth
 * printer. getSunmiBluetoothDevice finds the inner printer by a fixed MAC address, first by
 * creating the device directly, then by scanning the paired list. SUNMI_MODELS gives each model
 * its connexion type.
 */
package fr.zalritia.core.printer.printers.sunmi;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import fr.zalritia.core.CrashlyticsUtils;
import fr.zalritia.core.bluetooth.BluetoothUtils;
import fr.zalritia.core.device.DeviceModel;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.printers.LMBBluetoothTicketPrinter;
import fr.zalritia.core.printer.printers.PrinterToAdd;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;

import java.util.List;

public abstract class LMBSunmiTicketPrinter extends LMBAbstractTicketPrinter {

    /**
     * Fixed MAC address used both to create the inner printer device and to match it in the paired
     * list.
     */
    protected static final String Innerprinter_Address = "00:11:22:33:44:55";

    public LMBSunmiTicketPrinter(SUNMI_MODELS sunmi_model, String type) {
        // The model's connexion type goes to the parent. The address is then always taken from
        // getDeviceName(), whatever string was passed in.
        super(sunmi_model.type, DEVICE_MARQUE.SUNMI, type);
        address = getDeviceName();
        afficheur = true;
    }

    public LMBSunmiTicketPrinter(SUNMI_MODELS model, PrinterModel printerModel) {
        // Sets the model's connexion type on the saved PrinterModel before passing it on, so a
        // stored value is replaced.
        super(DEVICE_MARQUE.SUNMI, printerModel.setConnexionType(model.type));
        afficheur = true;
    }

    @Override
    public String getDisplayableTypeName() {
        return "Sunmi";
    }

    public static class SunmiPrinterUtils extends AbstractPrinterUtils {

        @Override
        public void searchDevices(Context context, LMBPrinterUtils.DeviceSearchListener listener) {
            // Only onDeviceFound is called here, never onPreExecute or onFinish, and the listener
            // is not checked for null.
            if(DeviceModel.get() instanceof DeviceModel.Sunmi) {
                LMBAbstractTicketPrinter printer = ((DeviceModel.Sunmi)DeviceModel.get()).getPrinter();
                // Nothing is reported if the Sunmi device model gives no printer.
                if (printer != null)
                    listener.onDeviceFound(new fr.zalritia.core.printer.printers.PrinterToAdd.Basic(printer));

            } else{
                // On other hardware, a paired cloud printer is wrapped as a plain Bluetooth
                // printer rather than a Sunmi one.
                BluetoothDevice device = searchForCloudPrinter();
                if(device != null) {
                    LMBBluetoothTicketPrinter printer = new LMBBluetoothTicketPrinter(device);
                    listener.onDeviceFound(new fr.zalritia.core.printer.printers.PrinterToAdd.Basic(printer));
                } else {
                    Log_Dev.printers.i(this.getClass(), "is not Sunmi" );
                }
            }
        }

        @Override
        public void stopSearchDevices() {

        }
    }


    public static BluetoothDevice getSunmiBluetoothDevice(){
        try {
            // Any exception is recorded and logged, and the search falls through to the
            // paired-list scan.
            BluetoothDevice device = BluetoothUtils.createWithMacAddress(Innerprinter_Address);
            if(device != null){
                Log_Dev.printers.i(LMBSunmiTicketPrinter.class, "getSunmiBluetoothDevice", "Create device: OK");
                return device;
            } else {
                Log_Dev.printers.i(LMBSunmiTicketPrinter.class, "getSunmiBluetoothDevice", "Create device: FAILURE");
            }
        } catch (Exception e) {
            CrashlyticsUtils.recordException(e);
            e.printStackTrace();
        }
        List<BluetoothDevice> devices = BluetoothUtils.getPairedDevices();
        Log_Dev.printers.i(LMBSunmiTicketPrinter.class, "getSunmiBluetoothDevice", devices.size() + " devices :");
        for (BluetoothDevice device : devices) {
            Log_Dev.printers.i(LMBSunmiTicketPrinter.class, "getSunmiBluetoothDevice", "- " + device.getAddress());
            // The address must equal the constant exactly, including letter case.
            if (device.getAddress().equals(Innerprinter_Address)) {
                return device;
            }
        }
        return null;
    }

    public static BluetoothDevice searchForCloudPrinter() {
        List<BluetoothDevice> devices = BluetoothUtils.getPairedDevices();
        for(BluetoothDevice device : devices){
            String name = device.getName();
            // Case-sensitive match on the enum name "CloudPrint", and the first paired device that
            // matches wins.
            if(name != null && name.contains(SUNMI_MODELS.CloudPrint.name())){
                return device;
            }
        }
        return null;
    }

    public enum SUNMI_MODELS{
        /**
         * V1 uses USB and every other model uses BT; constructors use this type as the printer's
         * connexion type.
         */
        V1(CONNEXION_TYPE.USB)
        ,T(CONNEXION_TYPE.BT)
        ,T2(CONNEXION_TYPE.BT)
        ,T2Mini(CONNEXION_TYPE.BT)
        , CloudPrint(CONNEXION_TYPE.BT)
        ;

        CONNEXION_TYPE type;

        SUNMI_MODELS(CONNEXION_TYPE type){
            this.type = type;
        }
    }

}
