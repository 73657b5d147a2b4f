/*
 * Version 2 trades single control bytes with the terminal before and after sending a framed
 * transaction message. ProtocolV2 queues the messages for each step in nextMessages. The
 * WriteThread sends and clears the queue on each pass, while readMessage, on the reader thread,
 * advances the step or queues a reply according to the first received byte. A result byte marks
 * the protocol finished, which stops the writer.
 */
package fr.zalritia.tpe.concert;

import fr.zalritia.tpe.Currency;
import fr.zalritia.tpe.PayCodes;
import fr.zalritia.tpe.PaymentDevice;

import java.util.ArrayList;
import java.util.List;

public class ConcertProtocolV2 extends ConcertProtocol {

	/**
	 * Shadows the inherited protocol field; start assigns both so WriteThread and readMessage
	 * share the same object.
	 */
	private ProtocolV2 protocol;

	protected ConcertProtocolV2(PaymentDevice device) {
		super(device);
	}

	@Override
	protected void start(PayCodes.PaymentOperation paymentOperation, long montant, Currency currency, String caisse, final ConcertListener listener) {
		this.listener = listener;
		this.listener.onStart();

		super.protocol = this.protocol = new ProtocolV2(paymentOperation, montant, currency);

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				if(openAndWait()){
					log("Success connect");
					listener.onConnected();

					device.setConnected();
					new WriteThread().start();

				}else{
					log("Error connect");
					end(ReturnCode.UNABLE_TO_CONNECT);
				}
			}
		});
		t.setName(getClass().getName());
		t.start();
	}

	@Override
	public int getVersion() {
		return 2;
	}

	protected int readMessage(byte[] buf) {
		// Only the first byte is checked for control codes. 0x06 advances to the next step and
		// 0x05 queues a one-byte 0x06 reply; both return 1 so reading resumes at once.
		if(buf[0] == 0x06){
			log("NEXT");
			this.protocol.next();
			return 1;
		}else if(buf[0] == 0x05){
			log("ACK");
			this.protocol.ack();
			return 1;
		}else if(checkResultBytes(buf)) {
			log("END");
			// Stops WriteThread's loop; end has already been called by checkResultByte.
			this.protocol.isFinished = true;
			return 2;
		}
		return 0;
	}

	private class ProtocolV2 extends Protocol {

		private List<byte[]> nextMessages = new ArrayList<>();
		private int step = 0;

		private ProtocolV2(PayCodes.PaymentOperation paymentOperation, long montant, Currency currency) {
			super(paymentOperation, montant, currency);
			// Queues the step 0 message so the first execute has something to send.
			next();
		}

		protected void execute() {
			if (!nextMessages.isEmpty()) {
				try {
					// Sends every queued message in order and then clears the queue. A negative
					// write count ends the transaction and skips the remaining messages.
					for (byte[] msg : protocol.nextMessages) {
						log("Send : " + ConcertProtocolV3.bytesToChar(msg));
						int nbr = socket.write(msg);
						if (nbr < 0) {
							end(ReturnCode.UNABLE_TO_CONNECT);
							break;
						}
					}
					onSend();
				} catch (Exception e) {
					e.printStackTrace();
					end(ReturnCode.UNABLE_TO_CONNECT);
				}
			}
		}

		//Parle bien du coup
		private void ack(){
			this.nextMessages.add(new byte[]{0x06});
		}
		///J'ai fini, tu peux envoyer la suite
		private void next(){

			// Step 0 queues {0x05}. Step 1 queues {0x02}, then the frame 0x01 0x09, the UTF-8
			// payload, 0x03 and an LRC over all of those bytes. Step 2 queues {0x04}. Later steps
			// only log, and step always increments.
			switch (this.step){
				case 0:
					//On dit bien bonjour
					log("STEP 0");
					this.nextMessages.add(new byte[]{0x05});
					break;
				case 1:

					log("STEP 1");
					this.nextMessages.add(new byte[]{0x02});
					String to_send = "";
					try {
						to_send = formatMessage(paymentOperation, montant, currency);

						byte[] buf = to_send.getBytes("UTF-8");

						List<Byte> messageCrypt = new ArrayList<Byte>();
						messageCrypt.add((byte) 0x01);
						messageCrypt.add((byte) 0x09);
						for (byte b : buf) {
							messageCrypt.add(b);
						}
						messageCrypt.add((byte) 0x03);
						messageCrypt.add(calculLRC(messageCrypt));

						byte[] message = new byte[messageCrypt.size()];
						for(int i = 0; i < message.length; i++){
							message[i] = messageCrypt.get(i);
						}

						this.nextMessages.add(message);

					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 2:
					//C'est fini, au revoir
					log("STEP 2");
					this.nextMessages.add(new byte[]{0x04});
					break;
				default:
					log("Step "+this.step);
					break;
			}
			this.step++;
		}

		private void onSend(){
			this.nextMessages.clear();
		}

		private String formatMessage(PayCodes.PaymentOperation paymentOperation, long montant, Currency currency){
			// Appends "A010B010" to the shared transaction string before framing.
			return ConcertProtocol.getMessageTransaction(paymentOperation, montant, currency) + "A010B010";
		}
	}
}
