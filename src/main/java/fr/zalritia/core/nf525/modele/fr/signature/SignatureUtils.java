/*
 * Holds the device's NF525 RSA key pair and signs data with SHA256WithRSA. When loadOrCreateKeys
 * finds no private key under the NF alias, it generates a 2048-bit pair, wraps the public key in a
 * self-signed X.509 v1 certificate valid for one year, stores both in the device keystore and
 * posts the Base64 public key through LMBPublicKeyTask. Each signing call loads the key (or
 * creates it), signs, and returns URL-safe Base64; verification reads the public key from the
 * stored certificate. Failures are logged and returned as null, empty or false rather than thrown.
 */
package fr.zalritia.core.nf525.modele.fr.signature;

import android.os.Build;
import android.util.Base64;

import fr.zalritia.core.auth.AccountMethods;
import fr.zalritia.core.auth.EncodeUtils;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.device.DeviceModel;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.RCHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v1CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

public class SignatureUtils {

	/**
	 * Sends a public key in a POST to the NF key API. On success it sets NF_PUBKEY_SENT; on
	 * success or failure it notifies the optional listener.
	 */
	public static class LMBPublicKeyTask {
		private static final String DATA = "data";
		private String keyNF, email, mdp;
		private NFKeyListener nfKeyListener;
		private httpResponseListenerNew responseListener = new httpResponseListenerNew() {
			@Override
			public void onFailed(int status, String message) {
				Log_Dev.nf.e(SignatureUtils.class, "reponseListener", status + ":  " + message, false);
				if(nfKeyListener != null) {
					nfKeyListener.onMessageFailed();
				}
			}

			@Override
			public void onSuccess(HttpResponseNew response) {
				MappingManager.getInstance().setVariableValue(RoverCashVariableInstance.NF_PUBKEY_SENT, true);
				Log_Dev.nf.i(SignatureUtils.class, "responseListener", "Send key success");
				if(nfKeyListener != null) {
					nfKeyListener.onMessageSucceed();
				}
			}
		};

		public LMBPublicKeyTask(String keyNF){
			// No listener and no credentials, so execute uses the stored account email and MD5
			// password.
			this(keyNF, null, null, null);
		}

		public LMBPublicKeyTask(String keyNF, NFKeyListener nfKeyListener, String email, String mdp){
			this.keyNF = keyNF;
			this.nfKeyListener = nfKeyListener;
			this.email = email;
			this.mdp = mdp;
		}

		public void execute() {
			// Null arguments fall back to stored values. A password passed in is hashed with MD5
			// here, while the stored value is already a hash.
			String email = (this.email == null) ? MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_EMAIL_CLIENT) : this.email;
			String md5Mdp = (this.mdp != null) ? EncodeUtils.inMD5(this.mdp) : MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_MD5_MDP_CLIENT);
			JSONObject object = AccountMethods.generateJSONPostKeyNF(keyNF);
			RCHttpRequestNew alr = new RCHttpRequestNew(ApiUtil.APIs.NF_KEY.toString(), email, md5Mdp, responseListener);
			alr.executePost(object.toString());
		}

		public interface NFKeyListener{
			void onMessageSucceed();
			void onMessageFailed();
		}
	}


	private static final String TAG = SignatureUtils.class.getSimpleName();

	/**
	 * Keystore alias under which the private key and its certificate chain are stored and read.
	 */
	private static final String NF_ALIAS = "NF";
	/**
	 * BouncyCastle provider name, set in signCertificate only below Android API 28.
	 */
	private static final String PROVIDER_NAME = "BC";
	private static final String SIGNATURE_ALGORITHM = "SHA256WithRSA";
	private static final String CERT_NAME = "Certification pour signatures NF525";

	/**
	 * Returns null when the keystore cannot be opened; a null from key generation is also passed
	 * back as is.
	 */
	public static PrivateKey loadOrCreateKeys(){
		try {
			KeyStore keyStore = initKeyStore();
			PrivateKey privKey = loadPrivateKeyFromKeyStore(keyStore);


			// The public key is sent only in the call that creates the keys.
			if (privKey == null) {

				privKey = generateKeysAndSaveInKeyStore(keyStore);
				//on envoie la clé publique au serveur
				String publicKey =  getFormattedPublicKey(Base64.DEFAULT);
				new LMBPublicKeyTask(publicKey).execute();
			}
			return privKey;
		} catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException  e) {
			Log_Dev.nf.w(SignatureUtils.class, "loadOrCreateKeys", e);
		}
		return null;
	}

	private static KeyStore initKeyStore() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
		return DeviceModel.get().initKeyStore();
	}


	public static X509Certificate getCertificateNF(){
		try {
			KeyStore keyStore = SignatureUtils.initKeyStore();
			// getCertificate returns null when the alias has no entry.
			return (X509Certificate) keyStore.getCertificate(NF_ALIAS);
		} catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
			Log_Dev.nf.w(SignatureUtils.class, "getCretificateNF", e);
		}
		return null;
	}

	/**
	 * Base64 of the public key's encoded form with the caller's flags; empty string when no
	 * certificate exists.
	 */
	public static String getFormattedPublicKey(int advBase64Option){
		X509Certificate cert = getCertificateNF();
		if(cert != null) {
			PublicKey key = cert.getPublicKey();
			return Base64.encodeToString(key.getEncoded(), advBase64Option);
		}else{
			return "";
		}
	}

	public static String getShortFormattedPublicKey(int advBase64Option){
		X509Certificate cert = getCertificateNF();
		if(cert != null) {
			PublicKey key = cert.getPublicKey();
			// Keeps only the first four characters of the same Base64 string.
			return Base64.encodeToString(key.getEncoded(), advBase64Option).substring(0, 4);
		}else{
			return "";
		}
	}

	private static PrivateKey loadPrivateKeyFromKeyStore(KeyStore keyStore){
		try {
			// Read with a null password. A missing entry gives null, and any error is logged and
			// also gives null, which loadOrCreateKeys treats as no key.
			return (PrivateKey) keyStore.getKey(NF_ALIAS, null);
		} catch (Exception e) {
			Log_Dev.nf.w(SignatureUtils.class, "loadPrivateKeyFromKeyStore", e);
			return null;
		}
	}

	private static PublicKey loadPublicKeyFromKeyStore(KeyStore keyStore){
		try {
			// With no entry, certificate is null; the resulting NullPointerException reaches
			// verifySignature, which returns false.
			Certificate certificate = keyStore.getCertificate(NF_ALIAS);
			return certificate.getPublicKey();
		} catch (KeyStoreException e) {
			Log_Dev.nf.w(SignatureUtils.class, "loadPublicKeyFromKeyStore", e);
			return null;
		}
	}

	private static PrivateKey generateKeysAndSaveInKeyStore(KeyStore keyStore){
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048, new SecureRandom());
			KeyPair pair = generator.genKeyPair();
			PrivateKey privKey = pair.getPrivate();
			X509Certificate certif = generateCertificate(pair);
			// Stores the private key with a one-certificate chain under the alias and no password;
			// DeviceModel then persists the keystore.
			keyStore.setKeyEntry(NF_ALIAS, privKey, null, new Certificate[]{certif});
			//Enregistrement du keystore
			DeviceModel.get().saveKeyStore(keyStore);

			return privKey;
		} catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException e) {
			Log_Dev.nf.w(SignatureUtils.class, "generateKeyAndSaveInKeyStore", e);
			return null;
		}
	}

	public static String signerContenu(String message) {
		// Spaces become underscores before signing. verifySignature applies the same change, so
		// both must start from the same text; for example, "A B,1" is signed as "A_B,1".
		message = message.replaceAll(" ", "_");
		Log_Dev.nf.i(SignatureUtils.class, "signerContenu", "Contenu a signer : " + message);
		try {
			// getBytes uses the platform default charset.
			byte[] input = message.getBytes();

			PrivateKey privKey = loadOrCreateKeys();

			Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
			signature.initSign(privKey, new SecureRandom());
			signature.update(input);
			byte[] sign = signature.sign();

			// URL_SAFE uses "-" and "_" instead of "+" and "/". Without NO_WRAP the output
			// contains line breaks, which SignatureNF strips.
			return Base64.encodeToString(sign, Base64.URL_SAFE);
		} catch (SignatureException | InvalidKeyException | NoSuchAlgorithmException | NullPointerException e) {
			Log_Dev.nf.w(SignatureUtils.class, "signerContenu", e);
			return null;
		}
	}

	/**
	 * "Algorithme" de type SHA256WithRSA
	 */
	public static String signerContenu(File file) {
		try {
			PrivateKey privKey = loadOrCreateKeys();

			Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
			signature.initSign(privKey, new SecureRandom());

			int readedByte;
			byte[] buffer = new byte[2048];
			FileInputStream fis = new FileInputStream(file);
			BufferedInputStream bufin = new BufferedInputStream(fis);
			// Streams the raw file bytes into the signature in chunks of up to 2048 bytes; read
			// returns -1 at end of file, which ends the loop.
			while ((readedByte = bufin.read(buffer)) >= 0) {
				signature.update(buffer, 0, readedByte);
			}
			bufin.close();
			byte[] result = signature.sign();

			return Base64.encodeToString(result, Base64.URL_SAFE);
		} catch (SignatureException | InvalidKeyException | NoSuchAlgorithmException | NullPointerException | IOException e) {
			Log_Dev.nf.w(SignatureUtils.class, "signerContenu", e);
			return null;
		}
	}

	/**
	 * Signe l'empreinte SHA2 (SHA256 Android) du fichier passé en paramètre
	 */
	public static String signerContenu2(File file) {
		try {
			PrivateKey privKey = loadOrCreateKeys();

			Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
			signature.initSign(privKey, new SecureRandom());

			// Signs the text of the file's SHA hash, not the file bytes, through the String
			// overload, which also replaces spaces.
			String unSignedSHA = EncodeUtils.inSHA2(file);
			return signerContenu(unSignedSHA);
		} catch ( InvalidKeyException | NoSuchAlgorithmException | NullPointerException e) {
			Log_Dev.nf.w(SignatureUtils.class, "signerContenu2", e);
			return null;
		}
	}

	public static boolean verifySignature(String message, String b64Signature) {
		// Repeats signerContenu's space replacement, decodes URL-safe Base64 and checks against
		// the stored certificate's key. Any failure, including a missing key or bad Base64, gives
		// false.
		message = message.replaceAll(" ", "_");
		try {
			byte[] input = message.getBytes();
			byte[] signature = Base64.decode(b64Signature, Base64.URL_SAFE);

			KeyStore keyStore = initKeyStore();
			PublicKey publicKey = loadPublicKeyFromKeyStore(keyStore);

			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(publicKey);
			sig.update(input);
			return sig.verify(signature);

		} catch (Exception e) {
			Log_Dev.nf.w(SignatureUtils.class, "verifySignature", e);
			return false;
		}
	}

	/**
	 * Builds "CN=..., O=label, L=city, C=country" from the active profile; generateCertificate
	 * uses it as both subject and issuer.
	 */
	private static String getX500Name(){
		RoverCashProfile activeProfile = ProfileHolder.getInstance().getActiveProfile();
		String cn = CERT_NAME;
		String o = activeProfile.getDisplayableLabel();
		String l = activeProfile.getCity();
		String c = activeProfile.getCountry();
		StringBuilder builder = new StringBuilder();
		builder.append("CN=").append(cn).append(", O=").append(o).append(", L=").append(l).append(", C=").append(c);
		return builder.toString();
	}

	/**
	 * Validity runs from now to one year later; the serial number is a random int.
	 */
	private static X509Certificate generateCertificate(KeyPair pair){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis()); // De maintenant
		Date notBefore = calendar.getTime();
		calendar.add(Calendar.YEAR, 1); // On ajoute un an
		Date notAfter = calendar.getTime();

		X500Name name = new X500Name(getX500Name());
		BigInteger sn = BigInteger.valueOf(new Random().nextInt());
		X509v1CertificateBuilder builder;
		X509Certificate x509crt = null;
		PublicKey key = pair.getPublic();
		try {
			// Subject and issuer are the same name, and the certificate is signed with the pair's
			// own private key, so it is self-signed.
			builder = new X509v1CertificateBuilder(name, sn, notBefore, notAfter, name, createSubjectKeyInfo(key));
			x509crt = signCertificate(builder, pair.getPrivate());
			// Checks the certificate is valid now and verifies it with its own public key. An
			// exception there is logged, and the already built certificate is still returned.
			if(x509crt != null) {
				x509crt.checkValidity(new Date());
				x509crt.verify(key);
				x509crt.getSignature();
			}
		} catch (IOException | OperatorCreationException | CertificateException | NoSuchAlgorithmException | NoSuchProviderException | SignatureException | InvalidKeyException e) {
			Log_Dev.nf.w(SignatureUtils.class, "generateCertificate", e);
		}
		return x509crt;
	}

	private static SubjectPublicKeyInfo createSubjectKeyInfo(Key key) throws IOException {
		ASN1InputStream is1 = null;
		try {
			is1 = new ASN1InputStream(new ByteArrayInputStream(key.getEncoded()));
			// Parses the key's encoded bytes as an ASN.1 sequence to build BouncyCastle's public
			// key info.
			return SubjectPublicKeyInfo.getInstance((ASN1Sequence) is1.readObject());
		} finally {
			IOUtils.closeQuietly(is1);
		}
	}

	private static X509Certificate signCertificate(X509v1CertificateBuilder certificateBuilder, PrivateKey privateKey) throws OperatorCreationException, CertificateException {
		X509CertificateHolder holder;
		X509Certificate x509crt = null;
		try {
			JcaContentSignerBuilder builder = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM);
			JcaX509CertificateConverter converter = new JcaX509CertificateConverter();

			// Below API 28 the BC provider is named explicitly; from 28 on, the default provider
			// lookup is used.
			if (Build.VERSION.SDK_INT < 28) {
				builder.setProvider(PROVIDER_NAME);
				converter.setProvider(PROVIDER_NAME);
			}

			CertificateFactory.getInstance("X.509");
			ContentSigner signer = builder.build(privateKey);
			holder = certificateBuilder.build(signer);

			x509crt = converter.getCertificate(holder);
		}catch (OperatorCreationException | IllegalAccessError e){
			Log_Dev.nf.w(SignatureUtils.class, "signCertificate", e);
		}
		return x509crt;
	}
}
