/*
 * Builds each request's URL as a signed query: the method's MD5 form of the body, the timestamp,
 * the URL-encoded user, a signature, then any extra params. The signature is the hex HMAC-SHA256
 * of a canonical request string keyed by the MD5 password, then Base64-encoded; subclasses choose
 * the slash and may redefine the signed string.
 */
package fr.zalritia.core.internet.httpRequest;

import android.util.Base64;

import fr.zalritia.core.auth.EncodeUtils;
import fr.zalritia.core.logger.Log_Dev;

import java.net.URLEncoder;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

public abstract class LMSigninHttpRequest extends HttpRequestNew {

	protected String md5mdp;
	protected String user;

	private static final String SHA256 = "HmacSHA256";

	public LMSigninHttpRequest(String appUrl, String prefix, String router, String user, String md5mdp, httpResponseListenerNew callBack) {
		super(appUrl, prefix, router, callBack);
		this.user = user;
		this.md5mdp = md5mdp;
		// A blank password is replaced by the MD5 of an empty string.
		if(StringUtils.isBlank(md5mdp)){
			this.md5mdp = EncodeUtils.inMD5("" );
		}
	}


	@Override
	protected void buildRequest() {


		if(this.needSlash()){
			this.finalUrl += "/";
		}
		this.finalUrl +="?body="+this.method.md5Body(body);
		this.finalUrl +="&timestamp="+this.timestamp;
		this.finalUrl +="&user="+ URLEncoder.encode(this.user);
		this.finalUrl +="&signature="+getSignatureForAPI();
		this.finalUrl +=this.fillParams();

	}

	protected abstract boolean needSlash();

	/**
	 * A trailing slash is stripped and then one "/" is always added, so "GET:/route/" and
	 * "GET:/route" both sign as "GET:/route/?body=…".
	 */
	protected String generateRequestForSignAPI(String body, long timestamp, String user){
		if(api.endsWith("/")){
			Log_Dev.request.d(getClass(), "generateRequestForSignAPI", "Invalide signature ?" +
					" Api finit par / est peut être le pb");
		}
		String requestParam = method.toString() + ":" + getRefSign();
		if (requestParam.endsWith("/")) {
			requestParam = requestParam.substring(0, requestParam.length() - 1);
		}
		requestParam += "/?body=" + method.md5Body(body) + "&timestamp=" + timestamp + "&user=" +user;

		return requestParam;
	}

	protected String getSignatureForAPI(){
		return Base64.encodeToString(getHashHmac256Encoding(generateRequestForSignAPI(body,timestamp,user), md5mdp).getBytes(),Base64.NO_WRAP);
	}

	private String getHashHmac256Encoding(String data, String key) {
		try {
			SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), SHA256);
			Mac mac = Mac.getInstance(SHA256);
			mac.init(keySpec);

			return new String(Hex.encodeHex(mac.doFinal(data.getBytes("UTF-8"))));
		} catch (Exception e) {
			// Any failure yields an empty hash, which is still Base64-encoded and sent as the
			// signature.
			return "";
		}
	}



}
