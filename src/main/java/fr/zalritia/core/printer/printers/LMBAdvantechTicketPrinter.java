/*
 * Describes a USB ticket printer of the Advantech brand and how to find one. The search walks the
 * attached USB devices, keeps those whose manufacturer name starts with the Advantech prefix, and
 * hands each to the listener wrapped as a printer to add. Each printer creates its service lazily
 * and keeps it, using the Android context passed in at discovery.
 */
package fr.zalritia.core.printer.printers;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import fr.zalritia.core.printer.PrinterDisplayParams;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.printer.PrinterReader;
import fr.zalritia.core.printer.printerServices.LMBAdvantechPrinterService;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;

public class LMBAdvantechTicketPrinter extends LMBAbstractTicketPrinter<LMBAdvantechPrinterService> {


    private Context  context;
    private UsbDevice usbDevice;

    private static final String ADVANTECH_MANUFACTURER_NAME = "Microchip";
    private static final String PRINTER_TYPE_ADVANTECH = "Advantech";
    private LMBAdvantechPrinterService service;

    /**
     * Rebuilding from a stored model always forces the USB connection type; context and usbDevice
     * stay unset on this path.
     */
    public LMBAdvantechTicketPrinter(PrinterModel model) {
        super(DEVICE_MARQUE.ADVANTECH, model.setConnexionType(CONNEXION_TYPE.USB));
    }

    /**
     * The USB product id serves as the reference, and the address is then copied from the device
     * name the superclass derived from it.
     */
    public LMBAdvantechTicketPrinter(Context context, UsbDevice device) {
        super(CONNEXION_TYPE.USB, DEVICE_MARQUE.ADVANTECH,String.valueOf(device.getProductId()));
        this.context = context;
        usbDevice = device;
        this.address = getDeviceName();
    }

    public void setUsbDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    @Override
    protected PrinterDisplayParams.PrinterDefautParams getDefautParams() {
        return new PrinterDisplayParams.Advantech();
    }

    @Override
    public String getDisplayableTypeName() {
        return PRINTER_TYPE_ADVANTECH;
    }

    /**
     * Creates the service once and reuses it afterwards. Only the UsbDevice constructor assigns
     * context, so a printer rebuilt from a PrinterModel passes a null context here.
     */
    @Override
    public LMBAdvantechPrinterService executeGetService() {
        if (service == null){
            service = new LMBAdvantechPrinterService(context, this);
        }
        return service;
    }

    @Override
    public PrinterReader getPrinterReader() {
        return getService();
    }

    @Override
    public boolean setUtilisable() {
        return false;
    }

    @Override
    public int getBarcodeHeightStep() {
        return 25;
    }

    @Override
    public int getBarcodeWidthStep() {
        return 1;
    }

    public static class AdvantechUtils extends AbstractPrinterUtils {

        @Override
        public void searchDevices(Context context, LMBPrinterUtils.DeviceSearchListener listener) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            // With no USB service available the search returns at once and reports nothing to the
            // listener.
            if(usbManager == null){
                return;
            }
            for(UsbDevice device : usbManager.getDeviceList().values()){
                // getManufacturerName may return null; the NullPointerException that startsWith
                // then throws is caught, so that device is skipped and the loop goes on.
                try{
                    if(device.getManufacturerName().startsWith(ADVANTECH_MANUFACTURER_NAME)){
                        listener.onDeviceFound(new PrinterToAdd.Basic(new LMBAdvantechTicketPrinter(context, device)));
                    }
                }catch (NullPointerException ex){

                }
            }
        }

        @Override
        public void stopSearchDevices() {

        }
    }

}
