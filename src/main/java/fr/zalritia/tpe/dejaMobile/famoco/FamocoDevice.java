/*
 * Device variant whose target package depends on a protocol saved in the device JSON under
 * "protocole". The protocol is restored in constructJSONObject or picked by the user in
 * startExecuteConfiguration. packageName and toJSON read it through getSafeProtocol, which assumes
 * PROD while it is null. While it is null, startCheckAppairage also skips the install check.
 */
package fr.zalritia.tpe.dejaMobile.famoco;

import android.app.Activity;

import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.PaymentDeviceType;
import fr.zalritia.tpe.RCTpe;
import fr.zalritia.tpe.dejaMobile.DejaMobileDevice;
import fr.zalritia.tpe.utils.Utils;
import fr.zalritia.tpe.utils.logging.Log_Dev;

import java.util.ArrayList;

import org.json.JSONObject;

public class FamocoDevice extends DejaMobileDevice {
    private Protocol protocol = null;

    public FamocoDevice() {
        super(PaymentDeviceType.FAMOCO);
    }


    @Override
    public void constructJSONObject(JSONObject jsonObjectDevice) {
        super.constructJSONObject(jsonObjectDevice);
        try{
            // A missing key gives "", and both that and an unknown name make valueOf throw, so
            // both fall back to PROD; after this protocol is never null.
            this.protocol = Protocol.valueOf(Utils.JSONUtils.getString(jsonObjectDevice, "protocole", ""));
        }catch (Exception e){
            this.protocol = Protocol.FAMOCO_PAY_PROD;
        }
    }

    @Override
    public JSONObject toJSON(){
        JSONObject result = super.toJSON();
        Utils.JSONUtils.put(result, "protocole", getSafeProtocol().name());
        return result;
    }

    @Override
    protected void startCheckAppairage(Runnable callback, String codeAppairage) {
        if(protocol == null || Utils.isPackageInstalled(RCTpe.getContext().getPackageManager(), packageName())){
            callback.run();
        }
        else{
            getHandler().error("L'application n'est pas installé sur l'appareil.");
        }
    }

    @Override
    protected void startExecuteConfiguration(Activity activity, String s) {
        // List order fixes the indices the callback receives: 0 PROD, 1 DEMO, 2 RECETTE.
        ArrayList<Protocol> types = new ArrayList<>();
        types.add(Protocol.FAMOCO_PAY_PROD);
        types.add(Protocol.FAMOCO_PAY_DEMO);
        types.add(Protocol.FAMOCO_PAY_RECETTE);
        getHandler().choice(types, false, new PaymentDevice.Result<Integer>() {
            @Override
            public void run(Integer integer) {
                try {
                    // An out-of-range or null index falls back to PROD. The install check then
                    // uses the chosen protocol's package, so CONNECTED is set only when that app
                    // exists.
                    protocol = types.get(integer);
                }catch (Exception e){
                    protocol = Protocol.FAMOCO_PAY_PROD;
                }
                if(Utils.isPackageInstalled(RCTpe.getContext().getPackageManager(), packageName())){
                    setStatutConnexion(PaymentDevice.StatutConnexion.CONNECTED);
                    getHandler().successConfiguration();
                }
                else{
                    Log_Dev.w(getClass(), "startExecuteConfiguration", "Application " + packageName() + " non installée");
                    getHandler().error("L'application n'est pas installée sur l'appareil.");
                }
            }

            @Override
            public void cancel() {
                // Cancelling reports an error with a null message and leaves protocol unchanged.
                getHandler().error(null);
            }
        });
        getHandler().setCancelable(true);
    }

    @Override
    protected String packageName(){
        return getSafeProtocol().applicationId;
    }

    public Protocol getSafeProtocol(){
        return protocol == null ? Protocol.FAMOCO_PAY_PROD : protocol;
    }

    enum Protocol{
        FAMOCO_PAY_PROD("Famoco Pay Prod", "com.dejamobile.cbp.sps"),
        FAMOCO_PAY_DEMO("Famoco Pay Demo", "com.dejamobile.cbp.sps.app"),
        FAMOCO_PAY_RECETTE("Famoco Pay Recette", "com.dejamobile.cbp.sps.test.app");

        private final String lib;;
        private final String applicationId;;
        Protocol(String value, String applicationId) {
            this.lib = value;
            this.applicationId = applicationId;
        }

        /**
         * String conversion yields the label, while toJSON stores name().
         */
        @Override
        public String toString(){
            return lib;
        }
    }
}
