package com.alnolix.de.jbase;

/**
 * Invalid value exception.
 * 
 * 
 */
public class InvalidValueException extends JBaseException {
    private static final long serialVersionUID = 1L;
    
	String name_;
	String value_;

	/** 
	 * Constructor.
	 * 
	 * @param		name
	 * @param		value
     */
	public InvalidValueException(String name, String value) {
		super();
		name_ = name;
		value_ = value;
	}


	/** 
	 * Constructor.
	 * 
	 * @param		cause
	 * @param		name
	 * @param		value
     */
	public InvalidValueException(Throwable cause, String name, String value) {
		super(cause);
		name_ = name;
		value_ = value;
	}

	/** 
	 * Returns the name of the faulty value that triggered the exception.
	 * 
     */
	public String getName() {
		return name_;
	}

	/** 
	 * Returns the faulty value that triggered the exception.
	 * 
     */
	public String getValue() {
		return value_;
	}


	/**
	 * Get the default hint.
	 * 
	 *
	 */
	protected String getClassHint() {
		// Used as the hint when setHint was never called; a null name shows as null.
		return "Invalid value for `" + getName() + "'";
	}


	/**
	 * Appends the faulty value and its name.
	 * 
	 *
	 */
	protected String appendSpecialToInfoStream() {
		// Placed right after super.toString() by JBaseException.toString, e.g. name port and value
		// x give ": Invalid value `x' for `port'".
		return ": Invalid value `" + getValue() + "' for `" + getName() + "'";
	}

}
