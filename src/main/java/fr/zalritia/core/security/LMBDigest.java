package fr.zalritia.core.security;

import fr.zalritia.core.auth.EncodeUtils;

import org.bouncycastle.crypto.generators.OpenBSDBCrypt;

/**
 * Empreintes des mots de passe des vendeurs : MD5 hexadécimal, ou bcrypt ("$2y$...").
 */
public class LMBDigest {

	public static String MD5(String value) {
		return EncodeUtils.inMD5(value);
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
