package fr.zalritia.core.auth;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

	/** Empreinte SHA-256 du contenu du fichier ; null s'il ne se lit pas. */
	public static String inSHA2(File file) {
		try {
			return new String(Hex.encodeHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))));
		} catch (Exception e) {
			return null;
		}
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
