/*
 * Represents a printer found during discovery, before it becomes a LMBAbstractTicketPrinter, and
 * carries its brand and connection type. The private constructor lets only the two nested kinds
 * extend it. USB wraps a UsbDevice and builds the printer only once USB permission is held, while
 * Basic wraps a printer that is already built and hands it back unchanged. Callers get the printer
 * through the GetResponse callback, not through a return value.
 */
package fr.zalritia.core.printer.printers;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import fr.zalritia.core.GetResponse;
import fr.zalritia.tpe.utils.Utils;
import fr.zalritia.tpe.utils.logging.Log_Dev;

public abstract class PrinterToAdd {

    public LMBAbstractTicketPrinter.DEVICE_MARQUE marque;
    public LMBAbstractTicketPrinter.CONNEXION_TYPE type;

    private PrinterToAdd(LMBAbstractTicketPrinter.DEVICE_MARQUE marque, LMBAbstractTicketPrinter.CONNEXION_TYPE type){
        this.marque = marque;
        this.type = type;
    }

    public abstract String getDeviceName();
    public abstract String getAddress();
    public abstract void instanciatePrinter(final Context context, final GetResponse<LMBAbstractTicketPrinter> getPrinter);

    public static class USB extends PrinterToAdd {
        private UsbDevice device;

        public USB(UsbDevice usbDevice, LMBAbstractTicketPrinter.DEVICE_MARQUE marque) {
            super(marque, LMBAbstractTicketPrinter.CONNEXION_TYPE.USB);
            device = usbDevice;
        }

        @Override
        public String getDeviceName() {
            return device.getProductName() ;
        }

        @Override
        public String getAddress() {
            // USB entries have no address, so this is always the empty string.
            return "";
        }

        @Override
        public void instanciatePrinter(final Context context, final GetResponse<LMBAbstractTicketPrinter> getPrinter) {
            // With permission already held, the response is delivered synchronously; otherwise it
            // arrives from the permission callback.
            if(Utils.USBUtils.hasPermission(context, device)){
                getPrinter.onResponse(createPrinter());
            }else{
                Utils.USBUtils.askPermission(context, device, Log_Dev.getInstance(), new Utils.USBUtils.UsbReceiver.USBPermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        getPrinter.onResponse(createPrinter());
                    }
                    // On denial getPrinter is never called, so the caller gets no response at all.
                    @Override
                    public void onPermissionDenied() {

                    }
                });
            }
        }

        ////////////////////////////////////////////////////////////
        //////////////////////////////////////////////////////////// PRIVATE
        ////////////////////////////////////////////////////////////

        private LMBAbstractTicketPrinter createPrinter(){
            // The product name, serial number and device name go in as the name, vendorId and
            // productId arguments, and an Epson printer is built whatever brand this entry holds.
            String name = device.getProductName();
            String vendorId = device.getSerialNumber();
            String productId = device.getDeviceName();
            return new LMBEpsonTicketPrinter(type, name, vendorId, productId);
        }
    }
    public static class Basic extends PrinterToAdd {
        private LMBAbstractTicketPrinter printer;

        public Basic(LMBAbstractTicketPrinter printer) {
            // Brand and connection type are read from the wrapped printer, so printer must not be
            // null.
            super(printer.getMarque(), printer.typeConnexion);
            this.printer = printer;
        }

        @Override
        public String getDeviceName() {
            return printer.getDeviceName();
        }

        @Override
        public String getAddress() {
            return printer.getAddress();
        }

        @Override
        public void instanciatePrinter(Context context, GetResponse<LMBAbstractTicketPrinter> getPrinter) {
            // Returns the same instance on every call, synchronously and with no permission step.
            getPrinter.onResponse(printer);
        }
    }

}
