/*
 * Ingenico driver that pays through a Concert protocol object, which is either built from saved
 * JSON or chosen during configuration. startExecute sends the amount and maps the protocol result
 * to success or error on the handler. The inner ProtocolIngenico runs the exchange: envoiDonnees
 * queues the first frame and starts a sender thread that drains a shared queue. readMessage
 * advances a step counter on ACK, ENQ, STX and EOT, queues the replies, and on EOT stops the
 * thread and ends with the parsed result. Subclasses choose the protocol version, the message
 * format and how a response is read.
 */
package fr.zalritia.tpe.ingenico;

import fr.zalritia.tpe.Connection;
import fr.zalritia.tpe.Currency;
import fr.zalritia.tpe.PayCodes;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.R;
import fr.zalritia.tpe.TpeHandler;
import fr.zalritia.tpe.concert.ConcertDevice;
import fr.zalritia.tpe.concert.ConcertProtocol;
import fr.zalritia.tpe.concert.ConcertProtocolV3;
import fr.zalritia.tpe.utils.Utils;

import java.util.Collections;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class IngenicoConcert extends Ingenico {
    /**
     * Stays null until it is built from JSON or configuration succeeds; startExecute reports a
     * protocol error while it is null.
     */
    protected ConcertProtocol concertProtocol;

    protected IngenicoConcert(IngenicoDevice device) {
        super(device);
    }

    protected IngenicoConcert(IngenicoDevice device, JSONObject jsonTpe) {
        super(device);
        concertProtocol = createProtocol(jsonTpe);
    }

    @Override
    public void updateJSON(JSONObject jsonTpe) {
        // Rebuilds the protocol from the JSON, replacing any earlier one, including one chosen
        // during configuration.
        concertProtocol = createProtocol(jsonTpe);
    }

    @Override
    public JSONObject toJSON(JSONObject jsonTpe) {
        return ConcertProtocol.toJSON(device, jsonTpe, concertProtocol);
    }

    @Override
    public void startInitialisation(TpeHandler handler, String afterInitMessage) {
        // No exchange with the terminal is needed; the device is marked as configured at once.
        log("startInitialisation");
        device.successConfiguration();
    }

    @Override
    public void startConfiguration(TpeHandler handler, String afterConfigussageMessage) {
        // Only one candidate protocol is offered, built without JSON, and the listener proposes
        // port 8888 by default.
        List<ConcertProtocol> possibleProtocoles = new ArrayList<>();
        possibleProtocoles.add(createProtocol());

        new ConcertDevice.Configuration(afterConfigussageMessage, null, device, null, possibleProtocoles, new ConcertDevice.Configuration.ConcertConfigListener() {
            @Override
            public String getDefaultPort() {
                return "8888";
            }

            @Override
            public void onSuccess(ConcertProtocol concertProtocol) {
                // The chosen protocol replaces the stored one and is used for later payments.
                IngenicoConcert.this.concertProtocol = concertProtocol;
                device.successConfiguration();
            }
        });
    }

    @Override
    public void startExecute(final TpeHandler handler, PayCodes.PaymentOperation operation, long montant, Currency devise, String paymentType, String extra, PaymentDevice.Extra[] extras) {
        // A local copy keeps this call on one protocol even if updateJSON replaces the field
        // during the exchange.
        ConcertProtocol concertProtocol = this.concertProtocol;
        if (concertProtocol == null) {
            handler.error("Erreur de protocole");
            return;
        }

        concertProtocol.sendMontant(operation, montant, devise, extra, new ConcertProtocol.ConcertListener() {
            @Override
            public void onConnected() {
                handler.displayMessage(R.string.config_tpe_instructions);
            }

            @Override
            public void onEnd(ConcertProtocol.Result result) {
                // The card type is set before the return code is checked, so failed results carry
                // it too.
                handler.getResult().setCardType(result.getCardType());
                if (result.getReturnCode() == ConcertProtocol.ReturnCode.TRANSACTION_SUCCESS) {
                    handler.success(PaymentDevice.Operation.TypeSuccess.TRANSACTION);
                } else {
                    handler.error(device.getStrError(result.getReturnCode()));
                }
            }
        });
    }

    protected abstract ProtocolIngenico createProtocol(JSONObject jsonTpe);

    protected abstract ProtocolIngenico createProtocol();

    protected abstract class ProtocolIngenico extends ConcertProtocolV3 {
        /**
         * Shared between readMessage, which appends replies, and the sender thread, which removes
         * them oldest first.
         */
        private final List<byte[]> dataToSend = Collections.synchronizedList(new ArrayList<byte[]>());
        /**
         * Progress of one exchange: 0 after a send, 1 after the first ACK, 2 after the second ACK,
         * 3 when a message contains STX, and 4 once the following message has been parsed.
         */
        private int step = 0;
        private byte[] data;
        /**
         * Volatile so the sender thread sees when readMessage or a failed write clears it.
         */
        private volatile boolean running = true;
        /**
         * Starts as an error, so an EOT that arrives before any parsed response ends as
         * TRANSACTION_ERROR.
         */
        private ConcertProtocol.Result result = new ConcertProtocol.Result(ConcertProtocol.ReturnCode.TRANSACTION_ERROR);

        protected ProtocolIngenico(PaymentDevice device) {
            super(device);
        }

        protected ProtocolIngenico(PaymentDevice device, JSONObject jsonTpe) {
            super(device);
            // Only Ethernet devices get a connection check and a port. The port comes from
            // params.port_concert, and any value of 0 or below becomes 8888.
            if (device.isEthernet()) {
                this.device.setConnection(new Connection.CheckConnectionEthernet(device.getAddress()));
                JSONObject params = Utils.JSONUtils.getJSONObject(jsonTpe, "params");
                port = Utils.JSONUtils.getInt(params, "port_concert");
                if (port <= 0) {
                    port = 8888;
                }
            }
        }

        protected abstract ConcertProtocol.Result getResult(byte[] response);

        @Override
        public abstract int getVersion();

        @Override
        protected abstract String formatMontant(PayCodes.PaymentOperation operation, long montant, Currency devise, String extra);

        @Override
        public void init(String extra, ConcertProtocol.ConcertListener listener) {
            this.listener = listener;
            this.listener.onStart();
            // Version 3 sends a fixed message with the formatted caisse. Other versions send a
            // formatted DEBIT of 1000 in EUR.
            if (getVersion() == 3) {
                String message2 = "CZ0040300CJ012000000000000CA" + formatCaisse(extra) + "CD001I";

                start(message2);
            } else {
                String message = formatMontant(PayCodes.PaymentOperation.DEBIT, 1000, Currency.EUR, extra);
                start(message);
            }
        }

        @Override
        protected int envoiDonnees(String message) {
            // Each send resets the step and the result, so nothing carries over from an earlier
            // exchange.
            step = 0;
            result = new ConcertProtocol.Result(ConcertProtocol.ReturnCode.TRANSACTION_ERROR);
            data = formatData(message);

            // Over USB only ENQ goes first and the framed data waits for the terminal's ACK;
            // otherwise the raw message bytes are sent with no framing.
            if (device.isUSB()) {
                // ENQ
                dataToSend.add(new byte[]{5});
            } else {
                dataToSend.add(message.getBytes());
            }
            // Each call to envoiDonnees starts another sender thread.
            startThreadProtocole();
            return 0;
        }

        private void startThreadProtocole() {
            running = true;
            Utils.ThreadUtils.createAndStart(IngenicoConcert.class, "startThreadProtocole", new Runnable() {
                @Override
                public void run() {
                    // Polls the queue every 200 ms until running is cleared by an EOT or a failed
                    // write.
                    while (running) {
                        if (!dataToSend.isEmpty()) {
                            sendData();
                        } else {
                            Utils.sleep(200);
                        }
                    }
                }
            });

        }

        private synchronized void sendData() {
            // Locking the list, which is the synchronizedList's own lock, keeps the empty check
            // and the removal together.
            synchronized (dataToSend) {
                if (dataToSend.isEmpty()) {
                    return;
                }

                byte[] data = dataToSend.remove(0);

                try {
                    log("SEND : " + Utils.StringUtils.bytesToHex(data));
                    log("SEND V3 : " + bytesToChar(data));
                    int r = socket.write(data);
                    // A negative write reports UNABLE_TO_CONNECT and, like an exception, clears
                    // running.
                    if (r < 0) {
                        running = false;
                        end(new ConcertProtocol.Result(ConcertProtocol.ReturnCode.UNABLE_TO_CONNECT));
                    }
                } catch (Exception e) {
                    running = false;
                    end(new ConcertProtocol.Result(ConcertProtocol.ReturnCode.UNABLE_TO_CONNECT));
                }
            }
        }

        @Override
        protected int readMessage(byte[] response) {

            String messageReceive = bytesToChar(response);
            log("READ V3 : " + messageReceive);
            log("READ HEXA : " + Utils.StringUtils.bytesToHex(response));

            // Trace over USB: ENQ is sent; an ACK gives step 1 and queues the framed data; a
            // second ACK gives step 2 and queues EOT; an ENQ from the terminal queues ACK; a
            // message with STX gives step 3; the next message gives step 4 and is parsed; an EOT
            // ends the exchange.
            boolean end = false;
            // The checks look for the text names in the string built by bytesToChar, and more than
            // one can match in a single message.
            if (messageReceive.contains("ACK")) {
                step++;

                if (step == 1) {
                    dataToSend.add(data);
                }

                if (step == 2) {
                    // EOT
                    dataToSend.add(new byte[]{4});
                }
            }

            if (messageReceive.contains("ENQ")) {
                // ACK
                dataToSend.add(new byte[]{6});
            }

            if (messageReceive.contains("STX")) {
                step = 3;
            } else {
                // Only the first message after the one holding STX is parsed; later ones leave the
                // result unchanged.
                if (step == 3) {
                    step = 4;
                    result = getResult(response);
                }
            }
            if (messageReceive.contains("EOT")) {
                end = true;
            }

            // Returns 2 after ending the exchange and 1 while it goes on.
            if (end) {
                running = false;
                end(result);
                return 2;
            }

            return 1;
        }

        // STX + message + ETX + LRC
        private byte[] formatData(String message) {
            // For message "AB" the frame is 2, 'A', 'B', 3, then the LRC, which is three bytes
            // longer than the message.
            List<Byte> datas = new ArrayList<>();
            datas.add((byte) 2);

            byte[] messageBytes = message.getBytes();
            for (byte b : messageBytes) {
                datas.add(b);
            }
            datas.add((byte) 3);
            // The LRC is computed from the message bytes only, without the STX or ETX bytes.
            datas.add(calculLRC(messageBytes));

            byte[] datasArray = new byte[datas.size()];
            for (int i = 0; i < datasArray.length; i++) {
                datasArray[i] = datas.get(i);
            }

            return datasArray;
        }
    }

}
