package com.alnolix.fr.jc3api.c3net;

/**
 * Failure to start or stop the C3NET process.
 */
public class C3NetException extends Exception {
	private static final long serialVersionUID = 1L;

	public C3NetException(String message) {
		super(message);
	}
}
