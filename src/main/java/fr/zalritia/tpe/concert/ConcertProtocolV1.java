/*
 * Version 1 writes the whole transaction frame once, as uppercase UTF-8 text, after connecting. It
 * then lets the reader wait for the result byte found by checkResultBytes.
 */
package fr.zalritia.tpe.concert;

import fr.zalritia.tpe.Currency;
import fr.zalritia.tpe.PayCodes;
import fr.zalritia.tpe.PaymentDevice;

public class ConcertProtocolV1 extends ConcertProtocol {

	protected ConcertProtocolV1(PaymentDevice device) {
		super(device);
	}

	/**
	 * Runs the connection on a new thread because openAndWait blocks. On success it notifies the
	 * listener and starts WriteThread, which sends the frame.
	 */
	protected void start(PayCodes.PaymentOperation paymentOperation, long montant, Currency currency, String caisse, final ConcertListener listener) {
		this.listener = listener;
		this.listener.onStart();

		this.protocol = new ProtocolV1(paymentOperation, montant, currency, caisse);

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
		return 1;
	}

	@Override
	protected int readMessage(byte[] buf) {
		// Returns 2 to stop the reader once a success or cancel code has been found and end has
		// already run.
		if(checkResultBytes(buf)) {
			return 2;
		}
		return 0;
	}

	private String formatMessage(PayCodes.PaymentOperation paymentOperation, long montant, Currency currency, String caisse){
		// Prefixes "01" to the shared transaction string.
		return "01" + getMessageTransaction(paymentOperation, montant, currency);
	}

	private class ProtocolV1 extends Protocol{

		private String caisse;

		protected ProtocolV1(PayCodes.PaymentOperation paymentOperation, long montant, Currency currency, String caisse) {
			super(paymentOperation, montant, currency);
			this.caisse = caisse;
		}

		@Override
		protected void execute() {
			try{
				String to_send = formatMessage(paymentOperation, montant, currency, caisse).toUpperCase();
				byte[] msg = to_send.getBytes("UTF-8");
				int nbr = socket.write(msg);
				if(nbr < 0){
					end(ReturnCode.UNABLE_TO_CONNECT);
				}
			}catch(Exception e){
				e.printStackTrace();
				end(ReturnCode.UNABLE_TO_CONNECT);
			}
			// Set even after a failed write, so WriteThread runs execute exactly once.
			isFinished = true;
		}
	}
}
