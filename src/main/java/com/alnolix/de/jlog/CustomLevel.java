package com.alnolix.de.jlog;

import java.util.logging.Level;

/**
  * This defines a new more output level which is positionned between WARNING 
  * and INFO. Set logging level to this level in order to get more information 
  * than with the INFO level. This level is meant to be used to show the 
  * progress of a longer programm: where it starts, throws errors and so on.
  *
  */
public class CustomLevel extends Level {
	private static final long serialVersionUID = 1;

	/**
	 * The new level &quot;PROGRESS&quot;. The level value is defined to be
	 * inbetween of Level.INFO and Level.WARNING.
	 */
	public static final Level PROGRESS = new CustomLevel("PROGRESS",
			(INFO.intValue() + (WARNING.intValue() - INFO.intValue()) / 2));

	/**
	 * Protected so further levels can be derived. PROGRESS gets 800 + (900 - 800) / 2 = 850,
	 * between INFO (800) and WARNING (900).
	 */
	protected CustomLevel(String name, int value) {
		super(name, value);
	}
}
