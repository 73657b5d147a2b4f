package fr.zalritia.tpe.concert;

import fr.zalritia.tpe.CardType;
import fr.zalritia.tpe.Currency;
import fr.zalritia.tpe.PayCodes;
import fr.zalritia.tpe.PaymentDevice;

import java.nio.charset.StandardCharsets;

/**
 * Version 3 : messages en champs étiquetés (étiquette de 2 lettres, longueur sur 3 chiffres,
 * valeur), envoyés encadrés STX message ETX LRC. Champs : CZ version, CJ identifiant, CA caisse,
 * CB montant, CD action (0 débit, 1 crédit, I initialisation), CE devise ; la réponse porte AE
 * (10 accepté, sinon refusé), CC le code de la carte et AI son AID.
 */
public class ConcertProtocolV3 extends ConcertProtocol {

	private static final String[] CONTROLS = {"NUL", "SOH", "STX", "ETX", "EOT", "ENQ", "ACK", "BEL",
			"BS", "HT", "LF", "VT", "FF", "CR", "SO", "SI", "DLE", "DC1", "DC2", "DC3", "DC4", "NAK"};

	public ConcertProtocolV3(PaymentDevice device) {
		super(device);
	}

	@Override
	protected void start(PayCodes.PaymentOperation paymentOperation, long montant, Currency currency, String caisse, ConcertListener listener) {
		this.listener = listener;
		this.listener.onStart();
		start(formatMontant(paymentOperation, montant, currency, caisse));
	}

	protected void start(final String message) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				if (openAndWait()) {
					log("Success connect");
					if (listener != null) listener.onConnected();
					device.setConnected();
					if (envoiDonnees(message) < 0) end(ReturnCode.UNABLE_TO_CONNECT);
				} else {
					log("Error connect");
					end(ReturnCode.UNABLE_TO_CONNECT);
				}
			}
		});
		t.setName(getClass().getName());
		t.start();
	}

	/**
	 * Envoie le message encadré ; rend le nombre d'octets écrits, négatif en cas d'échec.
	 */
	protected int envoiDonnees(String message) {
		byte[] data = message.getBytes(StandardCharsets.US_ASCII);
		byte[] frame = new byte[data.length + 3];
		frame[0] = 0x02;
		System.arraycopy(data, 0, frame, 1, data.length);
		frame[data.length + 1] = 0x03;
		frame[data.length + 2] = calculLRC(data);
		try {
			log("Send : " + bytesToChar(frame));
			return socket.write(frame);
		} catch (Exception e) {
			log("Error send > " + e.getMessage());
			return -1;
		}
	}

	@Override
	public int getVersion() {
		return 3;
	}

	protected String formatMontant(PayCodes.PaymentOperation paymentOperation, long montant, Currency currency, String caisse) {
		return FormatMontant(paymentOperation, montant, currency, caisse);
	}

	protected String FormatMontant(PayCodes.PaymentOperation paymentOperation, long montant, Currency currency, String caisse) {
		String amount = String.valueOf(Math.abs(montant));
		return "CZ0040300CJ012000000000000CA" + formatCaisse(caisse)
				+ "CB" + pad(amount.length(), 3) + amount
				+ "CD001" + (paymentOperation == PayCodes.PaymentOperation.CREDIT ? "1" : "0")
				+ "CE003" + currency.code;
	}

	/**
	 * Longueur et valeur du champ caisse : le numéro sur 2 chiffres, "1" donne "00201".
	 */
	protected String formatCaisse(String caisse) {
		String digits = caisse == null ? "" : caisse.replaceAll("[^0-9]", "");
		if (digits.length() > 2) digits = digits.substring(digits.length() - 2);
		return "002" + pad(digits.isEmpty() ? 0 : Integer.parseInt(digits), 2);
	}

	private static String pad(long value, int width) {
		String s = String.valueOf(value);
		while (s.length() < width) s = "0" + s;
		return s;
	}

	/**
	 * Valeur du champ tag dans la réponse, ou null s'il n'y est pas.
	 */
	protected static String getField(byte[] message, String tag) {
		String text = text(message);
		int i = 0;
		while (i + 5 <= text.length()) {
			String t = text.substring(i, i + 2);
			int len;
			try {
				len = Integer.parseInt(text.substring(i + 2, i + 5));
			} catch (NumberFormatException e) {
				i++;
				continue;
			}
			if (i + 5 + len > text.length()) return null;
			if (t.equals(tag)) return text.substring(i + 5, i + 5 + len);
			i += 5 + len;
		}
		return null;
	}

	/**
	 * Texte entre STX et ETX (tout le tampon s'il n'y a pas de STX), arrêté au premier octet nul.
	 */
	private static String text(byte[] message) {
		StringBuilder sb = new StringBuilder();
		boolean framed = false;
		for (byte b : message) {
			if (b == 0x02) { framed = true; sb.setLength(0); continue; }
			if (b == 0x03 && framed) break;
			if (b == 0) break;
			if (b >= 0x20) sb.append((char) b);
		}
		return sb.toString();
	}

	protected Result parseResult(byte[] message) {
		String code = getField(message, "AE");
		Result result = new Result("10".equals(code) ? ReturnCode.TRANSACTION_SUCCESS : ReturnCode.TRANSACTION_ERROR);
		String cc = getField(message, "CC");
		if (cc != null) result.setCardType(CardType.getFromConcert(cc, getField(message, "AI")));
		return result;
	}

	@Override
	protected int readMessage(byte[] buf) {
		if (getField(buf, "AE") == null) {
			return 0;
		}
		end(parseResult(buf));
		return 2;
	}

	/**
	 * Texte lisible d'une trame : les caractères de contrôle par leur nom, ACK, STX, EOT…
	 */
	public static String bytesToChar(byte[] bytes) {
		if (bytes == null) return "";
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			if (b == 0) break;
			if (b > 0 && b < CONTROLS.length) sb.append('<').append(CONTROLS[b]).append('>');
			else sb.append((char) (b & 0xFF));
		}
		return sb.toString();
	}
}
