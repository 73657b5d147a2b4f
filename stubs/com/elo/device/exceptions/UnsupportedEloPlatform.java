// Stand-in for the Elo terminal SDK: the device is not an Elo terminal of that platform.
package com.elo.device.exceptions;

public class UnsupportedEloPlatform extends Exception {
	public UnsupportedEloPlatform(String message) {
		super(message);
	}
}
