/*
 * Supplies the version-3 variant of the Concert payment-terminal protocol on top of
 * IngenicoConcert. Its factory overrides return an inner ProtocolIngenicoV3, which formats amounts
 * through FormatMontant and parses replies with parseResult. startVerifierConnexion runs a
 * protocol init and records the outcome as the device's connection status before calling back.
 */
package fr.zalritia.tpe.ingenico;

import fr.zalritia.tpe.Currency;
import fr.zalritia.tpe.PayCodes;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.concert.ConcertProtocol;

import org.json.JSONObject;

public class IngenicoConcertV3 extends IngenicoConcert {
	
	
	public static String TYPE = "CONCERTV3";
	
	@Override
	public String getType() {
		return TYPE;
	}


	protected IngenicoConcertV3(IngenicoDevice device) {
		super(device);
	}
	
	
	protected IngenicoConcertV3(IngenicoDevice device, JSONObject jsonObject) {
		super(device, jsonObject);
	}


	/**
	 * Both factories bind the V3 protocol to this terminal's device, the second restoring it from
	 * saved JSON.
	 */
	@Override
	protected IngenicoConcert.ProtocolIngenico createProtocol() {
		return new ProtocolIngenicoV3(device);
	}
	

	@Override
	protected IngenicoConcert.ProtocolIngenico createProtocol(JSONObject jsonObject) {
		return new ProtocolIngenicoV3(device, jsonObject);
	}
	
	
    public void startVerifierConnexion(final PaymentDevice.VerifierConnexion verifierConnexion) {

        // Without a protocol the callback fires at once and the stored connection status is left
        // unchanged.
        if (concertProtocol == null) {
            verifierConnexion.onResult();
            return;
        }

        concertProtocol.init("1", new ConcertProtocol.ConcertListener() {

            @Override
            public void onEnd(ConcertProtocol.Result result) {
            	// Only TRANSACTION_SUCCESS counts as connected; every other return code, including
            	// errors, sets NOT_CONNECTED.
            	if(result.getReturnCode() == ConcertProtocol.ReturnCode.TRANSACTION_SUCCESS) {            		
            		IngenicoConcertV3.this.device.setStatutConnexion(PaymentDevice.StatutConnexion.CONNECTED);
            	}
            	else {
            		IngenicoConcertV3.this.device.setStatutConnexion(PaymentDevice.StatutConnexion.NOT_CONNECTED);
            	}
                // Called after the status is set, so the listener reads the updated value.
                verifierConnexion.onResult();
            }
        });
    }


	private class ProtocolIngenicoV3 extends ProtocolIngenico {

		protected ProtocolIngenicoV3(PaymentDevice device) {
			super(device);
		}

		protected ProtocolIngenicoV3(PaymentDevice device, JSONObject jsonObject) {
			super(device, jsonObject);
		}

		@Override
		protected String formatMontant(PayCodes.PaymentOperation type, long amount, Currency currency, String initialResponse) {
			return FormatMontant(type, amount, currency, initialResponse);
		}
		
		
		@Override
		protected int readMessage(byte[] recievedBytes) {
						
			ConcertProtocol.Result result = getResult(recievedBytes);
			
			// Any parsed code other than TRANSACTION_ERROR ends the exchange with that result;
			// only errors fall back to the parent's reading logic.
			if (result.getReturnCode() != ConcertProtocol.ReturnCode.TRANSACTION_ERROR) {
				end(result);
				return 2;
			}
			else {
				return super.readMessage(recievedBytes);
			}
		}
		

		@Override
		protected ConcertProtocol.Result getResult(byte[] message){
			
			return parseResult(message);
		}
		
		@Override
		public int getVersion() {
			return 3;
		}
	}
}
