package fr.zalritia.core.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;

/**
 * Empreintes hexadécimales (minuscules) des mots de passe et des corps de requêtes.
 */
public class EncodeUtils {

	public static String inMD5(String value) {
		return digest("MD5", value);
	}

	public static String inSHA2(String value) {
		return digest("SHA-256", value);
	}

	private static String digest(String algo, String value) {
		try {
			MessageDigest md = MessageDigest.getInstance(algo);
			return new String(Hex.encodeHex(md.digest((value == null ? "" : value).getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			return "";
		}
	}
}
