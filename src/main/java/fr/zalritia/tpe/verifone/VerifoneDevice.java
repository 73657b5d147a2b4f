/*
 * Payment device for Verifone terminals that hands configuration and transactions to a pluggable
 * AbstractProtocole, of which only the Concert V3 variant exists here. The protocol is rebuilt
 * from the "config_setup_rc" object when the device is loaded from JSON, or chosen by the user
 * during configuration. toJSON writes it back under the same key. Transactions fail with a
 * protocol error until one of those paths has set it.
 */
package fr.zalritia.tpe.verifone;

import android.app.Activity;

import fr.zalritia.tpe.AbstractProtocole;
import fr.zalritia.tpe.Currency;
import fr.zalritia.tpe.PayCodes;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.PaymentDeviceType;
import fr.zalritia.tpe.R;
import fr.zalritia.tpe.TpeHandler;
import fr.zalritia.tpe.concert.ConcertDevice;
import fr.zalritia.tpe.concert.ConcertProtocol;
import fr.zalritia.tpe.concert.ConcertProtocolV3;
import fr.zalritia.tpe.utils.Utils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class VerifoneDevice extends PaymentDevice {

    /**
     * Null until loaded from JSON or picked during configuration; startExecuteTransaction checks
     * for it.
     */
    private AbstractProtocole protocole;

    public VerifoneDevice() {
        super(PaymentDeviceType.VERIFONE);
    }

    @Override
    public void constructJSONObject(JSONObject object) {
        super.constructJSONObject(object);
        protocole = createProtocole(Utils.JSONUtils.getJSONObject(object, "config_setup_rc"), this);
    }

    @Override
    protected void startCheckAppairage(Runnable onSuccess, String adress) {
        // Ethernet terminals skip the pairing check entirely.
        if(isEthernet()){
            onSuccess.run();
        } else {
            super.startCheckAppairage(onSuccess, adress);
        }
    }

    @Override
    protected void startExecuteConfiguration(Activity actualActivity, final String adress) {
        // The choice index maps to this list, so index 0 is Concert V3.
        final List<String> choices = Arrays.asList("ConcertV3");
        getHandler().choice(choices, true, new Result<Integer>(){

            @Override
            public void run(Integer resultat) {
                // A non-zero index leaves any protocol loaded from JSON in place and configures
                // that one. A null result, or having no protocol at all, ends in cancel, which
                // reports "Annulation".
                if(resultat != null) {
                    if (resultat == 0) {
                        protocole = new VerifoneConcertV3(VerifoneDevice.this);
                    }
                if(protocole != null) {
                    protocole.startConfiguration(getHandler(), adress);
                } else {
                    cancel();
                }
                } else {
                    cancel();
                }
            }

            @Override
            public void cancel(){
                getHandler().error("Annulation");
            }
        });
    }

    @Override
    protected void startExecuteTransaction(Activity actualActivity, final PayCodes.PaymentOperation paiementOperation, final long prix, final Currency currency, final String transaction, final String texteDeFacture, Extra[] extras) {
        if(protocole == null){
            getHandler().error("Erreur de protocole");
            return;
        }
        protocole.startTransaction(getHandler(), actualActivity, paiementOperation, prix, currency, transaction, texteDeFacture, extras);
    }

    @Override
    public JSONObject toJSON() {
        // Without a protocol, the "config_setup_rc" key is left out of the saved object.
        JSONObject obj = super.toJSON();
        if(protocole != null) {
            Utils.JSONUtils.put(obj, "config_setup_rc", protocole.toJSON());
        }
        return obj;
    }

    private static AbstractProtocole createProtocole(JSONObject json, PaymentDevice device){
        AbstractProtocole protocole = null;
        // The stored REF value is compared with the simple class name, so renaming
        // VerifoneConcertV3 would stop saved configurations from matching. Any other value yields
        // null.
        final String strClassName = Utils.JSONUtils.getString(json, AbstractProtocole.REF);
        final String strClassNameConcert = VerifoneConcertV3.class.getSimpleName();
        if(strClassName.equals(strClassNameConcert)){
            protocole = new VerifoneConcertV3(device);
            protocole.fromJSON(json);
        }

        return protocole;
    }

    public static class VerifoneConcertV3 extends AbstractProtocole{

        private ConcertProtocolV3 concertProtocol;

        private VerifoneConcertV3(PaymentDevice device) {
            this.concertProtocol = new ConcertProtocolV3(device);
        }

        @Override
        public void fromJSON(JSONObject jsonObject) {
            // The port is read only for Ethernet devices, matching toJSON, which writes it only in
            // that case.
            if(concertProtocol.getDevice().isEthernet()) {
                final int portConcert = Utils.JSONUtils.getInt(jsonObject, "port_concert");
                concertProtocol.setPort(portConcert);
            }
        }

        @Override
        public void startConfiguration(final TpeHandler handler, String address){
            // Results come back only through this listener. Success passes null to
            // successConfiguration, and "5000" is offered as the default port.
            final ConcertDevice.Configuration.ConcertConfigListener configListener = new ConcertDevice.Configuration.ConcertConfigListener() {
                @Override
                public void onSuccess(ConcertProtocol concertProtocol) {
                    handler.successConfiguration(null);
                }
                @Override
                public String getDefaultPort() {
                    return "5000";
                }
            };
            List<ConcertProtocol> concertProtocols = Arrays.asList(new ConcertProtocol[]{concertProtocol});
            new ConcertDevice.Configuration(address, null, concertProtocol.getDevice(), null, concertProtocols, configListener);

        }

        @Override
        public void startTransaction(final TpeHandler handler, Activity actualActivity, final PayCodes.PaymentOperation paiementOperation, final long prix, final Currency currency, final String transaction, final String texteDeFacture, Extra[] extras) {

            if(concertProtocol == null){
                handler.error("Erreur de protocole");
                return;
            }

            concertProtocol.sendMontant(paiementOperation, prix, currency, texteDeFacture, new ConcertProtocol.ConcertListener() {
                @Override
                public void onConnected() {
                    handler.displayMessage(R.string.config_tpe_instructions);
                }

                @Override
                public void onEnd(ConcertProtocol.Result concertProtocolResult) {
                    // The card type is recorded whatever the outcome, before success or failure is
                    // reported.
                    handler.getResult().setCardType(concertProtocolResult.getCardType());
                    // Only TRANSACTION_SUCCESS counts as a completed payment; every other code is
                    // turned into the device's error text.
                    if(concertProtocolResult.getReturnCode() == ConcertProtocol.ReturnCode.TRANSACTION_SUCCESS) {
                        handler.success(PaymentDevice.Operation.TypeSuccess.TRANSACTION);
                    } else {
                        handler.error(concertProtocol.getDevice().getStrError(concertProtocolResult.getReturnCode()));
                    }
                }
            });

        }

        @Override
        public JSONObject toJSON(){
            JSONObject json = super.toJSON();
            // The version is saved here, but fromJSON reads back only the port.
            Utils.JSONUtils.put(json, "version", Integer.valueOf(concertProtocol.getVersion()));
            if(concertProtocol.getDevice().isEthernet()) {
                Utils.JSONUtils.put(json, "port_concert", Integer.valueOf(concertProtocol.getPort()));
            }
            return json;
        }

    }

}
