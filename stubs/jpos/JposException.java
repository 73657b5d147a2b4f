// Stand-in for the point-of-sale device SDK (JavaPOS port of the HP terminals): error of a device call.
package jpos;

public class JposException extends Exception {
	public JposException(String message) {
		super(message);
	}
}
