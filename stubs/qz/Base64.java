// Stand-in for the qz print library's Base64 helper: only the member the app calls, encoding
// with the JDK's Base64.
package qz;

public class Base64 {
	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
