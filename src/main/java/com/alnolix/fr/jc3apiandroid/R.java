package com.alnolix.fr.jc3apiandroid;

/**
 * Placeholder R class of the library.
 */
public final class R {
	// Dummy class
	private R() {}
}
