package fr.zalritia.core.security;

import fr.zalritia.core.auth.EncodeUtils;

import org.bouncycastle.crypto.generators.OpenBSDBCrypt;

import java.security.SecureRandom;

/**
 * Empreintes des mots de passe des vendeurs : MD5 hexadécimal, ou bcrypt ("$2y$...").
 */
public class LMBDigest {

	public static String MD5(String value) {
		return EncodeUtils.inMD5(value);
	}

	/** A new bcrypt ("$2y$", cost 10) with its own random salt, as bCriptVerify reads it. */
	public static String bCrypt(String password) {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		return OpenBSDBCrypt.generate(password.toCharArray(), salt, 10);
	}

	public static boolean bCriptVerify(String password, String hash) {
		if (password == null || hash == null) {
			return false;
		}
		try {
			return OpenBSDBCrypt.checkPassword(hash, password.toCharArray());
		} catch (Exception e) {
			return false;
		}
	}
}
