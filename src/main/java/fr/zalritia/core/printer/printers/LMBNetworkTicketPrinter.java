/*
 * Models a ticket printer reached over the network by address and port. The port lives in a
 * private SDKParams subclass. It defaults to 515, can be given explicitly, or is read from and
 * written to JSON under "port". The service is created lazily, and the printer object itself acts
 * as its PrinterReader.
 */
package fr.zalritia.core.printer.printers;

import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.printer.PrinterReader;
import fr.zalritia.core.printer.printerServices.LMBNetworkPrinterService;
import fr.zalritia.core.printer.printerServices.LMBPrinterService;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import org.json.JSONObject;

/**
 * Gere les imprimantes connectées au réseaux.
 */
public class LMBNetworkTicketPrinter extends LMBBasicTicketPrinter {

    private final static String PRINTER_TYPE_RESEAU = "Réseau";

    private LMBNetworkPrinterService service;

    public LMBNetworkTicketPrinter(String address) {
        super(CONNEXION_TYPE.NETWORK, address);
        this.address = address;
        this.sdkParams = new mSDKParams();
    }

    public LMBNetworkTicketPrinter(String deviceName, String address, int port){
        super(CONNEXION_TYPE.NETWORK, address);
        // A null or empty name keeps whatever name the superclass set.
        if(deviceName != null && !deviceName.isEmpty()) {
            this.deviceName = deviceName;
        }
        this.address = address;
        this.sdkParams = new mSDKParams(port);
    }

    public LMBNetworkTicketPrinter(PrinterModel pModel){
        super(pModel);
    }

    @Override
    public SDKParams init(final JSONObject params) {
        return new mSDKParams(params);
    }

    @Override
    public LMBPrinterService executeGetService() {
        if(service == null){
            service = new LMBNetworkPrinterService(this);
        }
        return service;
    }

    public int getPort(){
        // The cast expects sdkParams to be an mSDKParams, which the first two constructors and
        // init create.
        return ((mSDKParams) this.sdkParams).mPort;
    }

    @Override
    public String getDisplayableTypeName() {
        return PRINTER_TYPE_RESEAU;
    }

    @Override
    public PrinterReader getPrinterReader() {
        return this;
    }

    @Override
    public boolean setUtilisable(){
        return false;
    }


    private static class mSDKParams extends SDKParams{
        public static final String PORT = "port";
        public static final int defaultPort = 515;

        int mPort;

        mSDKParams(){
            this.mPort = defaultPort;
        }

        mSDKParams(int port){
            this.mPort = port;
        }

        mSDKParams(JSONObject json){
            // GetterUtil.getInt decides the value when the key is absent; defaultPort is not
            // applied on this path.
            this.mPort = GetterUtil.getInt(json, PORT);
        }

        @Override
        protected JSONObject toJSON() {
            JSONObject json = new JSONObject();
            // Written under the same key that PORT reads, so a saved printer keeps its port when
            // reloaded.
            Utils.JSONUtils.put(json, "port", this.mPort);
            return json;
        }
    }
}
