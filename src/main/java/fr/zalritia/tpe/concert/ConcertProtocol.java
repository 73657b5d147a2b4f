/*
 * Runs one payment terminal transaction at a time over Ethernet, Bluetooth or USB. Versioned
 * subclasses are built by the static create factories, which can read the version and port from a
 * JSON settings message. sendMontant refuses the call when the device has no connection or a
 * listener is still set, and otherwise hands off to the subclass start. The shown versions of
 * start call openAndWait, which builds the socket on a ConnectThread and then starts a ReadThread,
 * while a WriteThread repeatedly runs the shared Protocol until it is finished. Received bytes go
 * to readMessage, and end reports a Result to the listener once and closes the socket.
 */
package fr.zalritia.tpe.concert;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbDevice;

import fr.zalritia.tpe.CardType;
import fr.zalritia.tpe.Connection;
import fr.zalritia.tpe.Currency;
import fr.zalritia.tpe.PayCodes;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.sockets.RCSocket;
import fr.zalritia.tpe.utils.Utils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public abstract class ConcertProtocol {

	public static final String PORT = "port_concert";
	public static final String VERSION = "version";

	public boolean DEBUG = false;

	/**
	 * Outcomes passed to the listener, wrapped in a Result.
	 */
	public enum ReturnCode{
		UNABLE_TO_CONNECT,
		UNABLE_TO_DIALOG,
		USER_CANCEL,
		TRANSACTION_SUCCESS,
		TRANSACTION_ERROR,
		UNKNOWN_REP,
		WRONG_IP_OR_PORT,
		ALREADY_CURRENT_TASK
	}

	/**
	 * Card type defaults to CardType.none until setCardType is called.
	 */
	public static class Result{

		private ReturnCode returnCode;
		private CardType cardType = CardType.none;

		public Result(ReturnCode returnCode) {
			this.returnCode = returnCode;
		}

		public ReturnCode getReturnCode() {
			return returnCode;
		}

		public CardType getCardType() {
			return cardType;
		}

		public void setCardType(CardType cardType) {
			this.cardType = cardType;
		}
	}

	/**
	 * Every callback is a no-op by default. The final onEnd(ReturnCode) wraps the code in a
	 * Result, so subclasses only need to override onEnd(Result).
	 */
	public static abstract class ConcertListener {

		public void onStart(){

		}

		public void onConnected(){

		}

		public void onEnd(Result result){

		}

		public final void onEnd(ReturnCode returnCode){
			onEnd(new Result(returnCode));
		}

	}

	protected PaymentDevice device;
	/**
	 * A non-null listener marks a transaction in progress; end and close reset it to null so a new
	 * sendMontant can be accepted.
	 */
	protected ConcertListener listener;
	protected boolean closed = false;

	protected RCSocket socket;
	/**
	 * Stays -1 until set by a factory, setPort or the fallback constructor; createSocket uses it
	 * only for Ethernet.
	 */
	protected int port = -1;

	/**
	 * Shared with WriteThread, which calls execute until isFinished becomes true.
	 */
	protected Protocol protocol;

	protected ConcertProtocol(PaymentDevice device) {
		this.device = device;
	}

	//=================================================================================//
	//============================== Commun avec l'ensemble ===========================//
	//=================================================================================//

	public void init(String caisse, ConcertListener listener){
		// Starts a fixed debit of 1000 in EUR through the same checks as any other amount.
		sendMontant(PayCodes.PaymentOperation.DEBIT, 1000L, Currency.EUR, caisse, listener);
	}

	public void sendMontant(PayCodes.PaymentOperation paymentOperation, long montant, Currency currency, String caisse, ConcertListener listener){
		// Both refusals report straight to the caller's listener without touching this.listener,
		// so a running task is not disturbed.
		if(this.device.getConnection() == null){
			listener.onEnd(ReturnCode.WRONG_IP_OR_PORT);
		}else if (this.listener != null) {
			listener.onEnd(ReturnCode.ALREADY_CURRENT_TASK);
		} else {
			log("start");
			start(paymentOperation, montant, currency, caisse, listener);
		}
	}

	protected abstract void start(PayCodes.PaymentOperation paymentOperation, long montant, Currency currency, String caisse, final ConcertListener listener);

	/**
	 * Blocks the calling thread: it waits one second, then polls every 100 ms until ConnectThread
	 * sets success. On success it clears closed, which close() had set, and starts the reader
	 * before returning.
	 */
	protected final boolean openAndWait(){
		ConnectThread connectThread = new ConnectThread();
		connectThread.start();

		Utils.sleep(1000);
		while (connectThread.success == null) {
			Utils.sleep(100);
		}
		if (connectThread.success == Boolean.TRUE) {
			closed = false;
			read();
		}
		return connectThread.success;
	}

	protected final void end(ReturnCode button){
		end(new Result(button));
	}

	/**
	 * The listener is notified at most once, because it is nulled before close(), and close()
	 * nulls it again.
	 */
	protected final void end(Result result){
		if (this.listener != null) {
			this.listener.onEnd(result);
			this.listener = null;
		}
		close();
	}

	public final void close(){
		// Makes close idempotent; openAndWait resets the flag on the next successful connection.
		if(closed)
			return;

		log(getClass().getSimpleName()+" :: close");
		this.listener = null;
		this.closed = true;
		close(this.socket);
		this.socket = null;
	}


	protected final void read(){
		new ReadThread().start();
	}

	public PaymentDevice getDevice() {
		return device;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	//=================================================================================//
	//================================= Factories V1, V2, V3... =======================//
	//=================================================================================//

	public static ConcertProtocol create(int version, PaymentDevice device){
		ConcertProtocol concertProtocol;
		// Versions 1, 2 and 3 map to their subclasses; any other value gives null.
		switch (version){
			case 2:
				concertProtocol = new ConcertProtocolV2(device);
				break;
			case 3:
				concertProtocol = new ConcertProtocolV3(device);
				break;
			case 1:
				concertProtocol = new ConcertProtocolV1(device);
				break;
			default:
				concertProtocol = null;
				break;
		}
		return concertProtocol;
	}

    public static ConcertProtocol create(PaymentDevice device, JSONObject paymentDataBaseMsg) {
		// Port comes from "params" and version from "config_setup_rc". The version must fall
		// within 1..versions().length, which is 1..3.
		int port = Utils.JSONUtils.getInt(Utils.JSONUtils.getJSONObject(paymentDataBaseMsg, "params"), PORT);
		int version = Utils.JSONUtils.getInt(Utils.JSONUtils.getJSONObject(paymentDataBaseMsg, "config_setup_rc"), VERSION);

		ConcertProtocol concertProtocol = null;
		if(version > 0 && version <= versions().length){
			if(device.isEthernet()){
                // For Ethernet the device connection is replaced by an Ethernet check on the same
                // address, and the port is stored.
                concertProtocol = create(version, device.getConnection().getAddress(), port, device);
            }else if(device.isBluetooth()){
                // For Bluetooth and USB, the device's current connection object is passed back in
                // unchanged.
                concertProtocol = create(version, device.getConnection(), device);
            }else if(device.isUSB()){
				concertProtocol = create(version, device.getConnection(), device);
			}
        }

		// Any failure to build a versioned protocol falls back to ConcertProtocolTMP, which still
		// carries the port.
		return concertProtocol == null ? new ConcertProtocolTMP(device, port) : concertProtocol;
	}

	public static ConcertProtocol create(int version, String ip, int port, PaymentDevice device){
		ConcertProtocol pc = create(version, device);
		if(pc != null){
			pc.device.setConnection(new Connection.CheckConnectionEthernet(ip));
			pc.port = port;
		}
		return pc;
	}

	public static ConcertProtocol create(int version, BluetoothDevice bluetoothDevice, PaymentDevice device){
		ConcertProtocol pc = create(version, device);
		if(pc != null){
			pc.device.setConnection(new Connection.CheckConnectionBluetooth(bluetoothDevice.getAddress()));
		}
		return pc;
	}

	public static ConcertProtocol create(int version, UsbDevice usbDevice, PaymentDevice device){
		// Returns null before any protocol is built when no USB device is given.
		if(usbDevice == null){
			return null;
		}
		ConcertProtocol pc = create(version, device);
		if(pc != null){
			pc.device.setConnection(new Connection.CheckConnectionUSB(usbDevice));
		}
		return pc;
	}

	public static ConcertProtocol create(int version, Connection connection, PaymentDevice device){
		ConcertProtocol pc = create(version, device);
		if(pc != null){
			pc.device.setConnection(connection);
		}
		return pc;
	}

	/**
	 * Renseigne les 'rc' et 'port_concert' du device renseigné dans le dbmsg et en souhaite renseigner les infos utiles à cette lib
	 */
	public static JSONObject toJSON(PaymentDevice device, JSONObject dbMsg, ConcertProtocol concertProtocol){
		if(concertProtocol != null) {
			JSONObject cfg = Utils.JSONUtils.getJSONObject(dbMsg, "config_setup_rc");
			Utils.JSONUtils.put(cfg, VERSION, Integer.valueOf(concertProtocol.getVersion()));
			Utils.JSONUtils.put(dbMsg, "config_setup_rc", cfg);

			// The port is written only for Ethernet devices; the version is always written when a
			// protocol is given. dbMsg is returned as the same object.
			if(device.isEthernet()){
				JSONObject params = Utils.JSONUtils.getJSONObject(dbMsg, "params");
				Utils.JSONUtils.put(params, PORT, Integer.valueOf(concertProtocol.port));
				Utils.JSONUtils.put(dbMsg, "params", params);
			}
		}
		return dbMsg;
	}

	public abstract int getVersion();

	public static int[] versions(){
		return new int[]{1,2, 3};
	}

	/**
	 * Return contract used by ReadThread: 1 reads again at once, 2 stops reading, and anything
	 * else waits 50 ms before the next read.
	 */
	protected int readMessage(byte[] buf){
		return 0;
	}



	//=================================================================================//
	//=========================== Création de la connexion ============================//
	//=================================================================================//


	protected RCSocket createSocket() throws IOException {
		String address = device.getConnection().getAddress();
		// Ethernet opens a plain TCP socket to address:port, so the port must already be set.
		if(device.isEthernet()) {
			return new RCSocket(new RCSocket.IpSocket(new Socket(address, port)));
		}
		if(device.isBluetooth()) {
			BluetoothDevice btDevice = Utils.BluetoothUtils.getPairedDeviceByAddress(address);
			if(btDevice != null) {
				BluetoothSocket socket = btDevice.createRfcommSocketToServiceRecord(UUID.fromString("00000000-0000-1000-8000-00805F9B34FB"));
				// A failed Bluetooth connect closes the socket before rethrowing, so ConnectThread
				// sees the IOException and reports failure.
				try {
					socket.connect();
				} catch (IOException e) {
					try {
						socket.close();
					} catch (IOException ignored) {
					}
					throw e;
				}
				return new RCSocket(new RCSocket.BtSocket(socket));
			}
		}
		if(device.isUSB()) {
			UsbDevice usbDevice = Utils.USBUtils.getPairedDeviceByAddress(address);
			if(usbDevice != null) {

				RCSocket.UsbSocket usbSocket = new RCSocket.UsbSocket(usbDevice);
				usbSocket.connect();
				return new RCSocket(usbSocket);
			}
		}
		// Null is returned when the device type matches none of the branches or no paired device
		// has the address. ConnectThread treats null as a failed connection.
		return null;
	}


	protected static void close(RCSocket socket) {
		if(socket != null) {
			try {
				socket.close();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	protected static void close(Socket socket) {
		try{
			socket.close();
		}catch (Exception e){
		}
	}

	protected static void close(ServerSocket socket) {
		try{
			socket.close();
		}catch (Exception e){
		}
	}

	//=================================================================================//
	//========================= TOOLS TOOLS ET EN PLUS TOOLS ==========================//
	//=================================================================================//

	protected boolean checkResultBytes(byte[] buf) {
		// Tries each start offset 0..15 for a 0x02 byte whose third following byte is a result
		// code. For example, buf = {0x02, x, y, 0x30, ...} matches at i = 0, and offsets where i+3
		// is past the buffer are skipped.
		for (int i = 0; i < 16; i++) {
			if(buf.length <= i + 3) {
				continue;
			}
			if(buf[i] == 0x02 && checkResultByte(buf[i + 3])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Besides returning true, a 0x30 or 0x37 byte calls end, which notifies the listener and
	 * closes the socket. 0x39 is only logged, and any other byte returns false.
	 */
	protected boolean checkResultByte(byte b) {
		log("Check "+b);
		if(b == 0x30) {
			log("Transaction succès");
			end(new Result(ReturnCode.TRANSACTION_SUCCESS));
			return true;
		}else if(b == 0x37) {
			log("Transaction échec");
			end(new Result(ReturnCode.USER_CANCEL));
			return true;
		}else if(b == 0x39) {
			log("Transaction en cours");
		}
		return false;
	}

	protected void log(String log){
		RCSocket.log(getClass(), log);
	}

	public static void log(Class c, String log){
		RCSocket.log(c, log);
	}

	private class ConnectThread extends Thread{

		/**
		 * Stays null while connecting; volatile so the polling loop in openAndWait sees the final
		 * value.
		 */
		public volatile Boolean success;

		public ConnectThread() {
			this.success = null;
		}

		@Override
		public void run() {
			try {
				// Writes the outer socket field that ReadThread and WriteThread later use.
				socket = createSocket();
			} catch (IOException e) {
				log(e.getMessage());
				success = false;
				return;
			}
			boolean connected = socket != null && socket.isConnected();
			if (!connected) {
				close(socket);
				socket = null;
			}
			success = connected;
		}
	}

	protected abstract class Protocol{

		protected long montant;
		protected Currency currency;

		protected PayCodes.PaymentOperation paymentOperation;
		protected boolean isFinished = false;

		protected Protocol(PayCodes.PaymentOperation paymentOperation, long montant, Currency currency) {
			this.montant = montant;
			this.currency = currency;
			this.paymentOperation = paymentOperation;
		}

		protected abstract void execute();
	}

	protected class WriteThread extends Thread{
		@Override
		public void run() {
			// Runs execute every 200 ms until the protocol finishes. It exits early when close()
			// has run, or ends with UNABLE_TO_CONNECT if the socket has closed.
			while (!protocol.isFinished){
				if(closed){
					return;
				}
				if(socket.isClosed()){
					log("is Closed");
					end(ReturnCode.UNABLE_TO_CONNECT);
					return;
				}

				protocol.execute();

				Utils.sleep(200);
			}
		}
	}

	protected class ReadThread extends Thread{
		@Override
		public void run() {
			// The 256-byte buffer is reused across reads, and readMessage receives the whole array
			// rather than just nbr bytes.
			byte[] ret = new byte[256];
			try {

				if(socket.isClosed()){
					end(new Result(ReturnCode.UNABLE_TO_CONNECT));
					return;
				}

				log("Start read");

				while (!closed) {
					int nbr = socket.read(ret);
					// End of stream ends the transaction with UNKNOWN_REP.
					if (nbr == -1) {
						end(ReturnCode.UNKNOWN_REP);
						return;
					}
					if(nbr > 0){
						int ret2 = readMessage(ret);
						if(ret2 == 1){
							continue;
						}else if(ret2 == 2){
							break;
						}
					}

					Utils.sleep(50);
				}
			} catch (IOException e) {
				// An exception caused by close() shutting the socket is ignored, since the
				// transaction has already ended.
				if(closed){
					return;
				}
				if(e.getMessage() != null){
					log("Error read > "+e.getMessage());
				}else{
					log("Error read > "+e.getClass().getSimpleName());
				}
				e.printStackTrace();
				end(ReturnCode.UNABLE_TO_CONNECT);
			}

			log("End reading");
		}
	}

	/**
	 * Fallback protocol from create(device, json): start does nothing and getVersion returns 0.
	 */
	public static class ConcertProtocolTMP extends ConcertProtocol{

		public ConcertProtocolTMP(PaymentDevice device, int port) {
			super(device);
			this.port = port;
		}

		@Override
		protected void start(PayCodes.PaymentOperation paymentOperation, long montant, Currency currency, String caisse, ConcertListener listener) {

		}

		@Override
		public int getVersion() {
			return 0;
		}
	}

	/**
	 * =================================================================================================
	 * ==============================================Utilitaires========================================
	 * =================================================================================================
	 */
	public static byte calculLRC(List<Byte> data) {
		// XOR of every byte in the list. For example, {0x01, 0x09, 0x03} gives 0x08 and then 0x0B.
		byte LRC = 0;
		for (byte uneData : data) {
			LRC ^= uneData;
		}
		return LRC;
	}

	public static byte calculLRC(byte[] data) {
		byte LRC = 0;
		for (Byte uneData : data) {
			LRC ^= uneData;
		}
		// Unlike the List overload, this one also XORs in 0x03. For example, {0x01, 0x02} gives
		// 0x03, then 0x00.
		LRC ^= 0x03;
		return LRC;
	}

	public static String getMessageTransaction(PayCodes.PaymentOperation paymentOperation, long montant, Currency currency){
		// Left-pads the absolute amount with zeros to 8 digits, then appends "11", 1 for CREDIT or
		// 0 otherwise, the currency code and ten zeros. For example, 1000 becomes "00001000" +
		// "11" + "0" + code + "0000000000". An amount with more than 8 digits makes substring
		// throw StringIndexOutOfBoundsException.
		String s = String.valueOf(Math.abs(montant));
		String zeros = "00000000".substring(0, 8 - s.length());
		return zeros + s + "11"
				+ (paymentOperation == PayCodes.PaymentOperation.CREDIT ? 1 : 0) + currency.code + "0000000000";
	}
}
