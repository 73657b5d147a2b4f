/*
 * Concert version 2 variant: both factories build ProtocolIngenicoV2. Its version of 2 makes init
 * send a test DEBIT through formatMontant, the transaction text is prefixed with "01", and the
 * result is read from the third byte of the response.
 */
package fr.zalritia.tpe.ingenico;

import fr.zalritia.tpe.Currency;
import fr.zalritia.tpe.PayCodes;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.concert.ConcertProtocol;

import org.json.JSONObject;

public class IngenicoConcertV2 extends IngenicoConcert {
    public static String TYPE = "CONCERTV2";

    protected IngenicoConcertV2(IngenicoDevice device) {
        super(device);
    }


    protected IngenicoConcertV2(IngenicoDevice device, JSONObject jsonTpe) {
        super(device, jsonTpe);
    }

    @Override
    protected ProtocolIngenico createProtocol() {
        return new ProtocolIngenicoV2(device);
    }

    @Override
    protected ProtocolIngenico createProtocol(JSONObject jsonTpe) {
        return new ProtocolIngenicoV2(device, jsonTpe);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    protected class ProtocolIngenicoV2 extends ProtocolIngenico {

        protected ProtocolIngenicoV2(PaymentDevice device) {
            super(device);
        }

        protected ProtocolIngenicoV2(PaymentDevice device, JSONObject jsonTpe) {
            super(device, jsonTpe);
        }

        @Override
        public int getVersion() {
            return 2;
        }

        @Override
        protected String formatMontant(PayCodes.PaymentOperation operation, long montant, Currency devise, String extra) {
            String message = "01";
            // The prefix "01" comes first, followed by the text getMessageTransaction builds.
            message += getMessageTransaction(operation, montant, devise);
            return message;
        }

        @Override
        protected ConcertProtocol.Result getResult(byte[] response) {
            // Reads index 2, so a response shorter than three bytes throws
            // ArrayIndexOutOfBoundsException.
            byte carteReponse = response[2];
            log("Check " + carteReponse);
            // 48 maps to TRANSACTION_SUCCESS and 55 to USER_CANCEL; any other value gives
            // TRANSACTION_ERROR.
            if (carteReponse == 48) {
                log("Transaction succès");
                return new ConcertProtocol.Result(ConcertProtocol.ReturnCode.TRANSACTION_SUCCESS);
            } else if (carteReponse == 55) {
                log("Transaction échec");
                return new ConcertProtocol.Result(ConcertProtocol.ReturnCode.USER_CANCEL);
            } else if (carteReponse == 57) {
                // 57 is only logged and then also ends as TRANSACTION_ERROR.
                log("Transaction en cours");
            }
            return new ConcertProtocol.Result(ConcertProtocol.ReturnCode.TRANSACTION_ERROR);
        }
    }
}
