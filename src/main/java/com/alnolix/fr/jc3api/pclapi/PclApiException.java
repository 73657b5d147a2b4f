package com.alnolix.fr.jc3api.pclapi;

/**
 * Failure of the PCL service (start, stop, communication).
 */
public class PclApiException extends Exception {
	private static final long serialVersionUID = 1L;

	public PclApiException(String message) {
		super(message);
	}
}
