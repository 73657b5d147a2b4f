package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidValueException;

/**
 * RS232 Communication parameters.
 *
 */
public class Rs232Parameters {

	/**
	 * RS232 Parity parameter values.
	 */
	public class Rs232Parity {
		  /** No parity */
		  public final static int RS232_NO_PARITY = 0;
		  /** Even parity */
		  public final static int RS232_EVEN_PARITY = 1;
		  /** Odd parity */
		  public final static int RS232_ODD_PARITY = 2;
	}

	/**
	 * RS232 Stop Bits parameter values.
	 */
	public class Rs232StopBits {
		/** 1 stop bit */
		public final static int RS232_STOP1 = 1;
		/** 2 stop bits */
		public final static int RS232_STOP2 = 2;
	}

	/**
	 * RS232 Flow Control parameter values.
	 */
	public class Rs232FlowControl {
		/** No flow control */
		public final static int RS232_NO_FLOWCONTROL = 0;
		/** XON/XOFF flow control */
		public final static int RS232_XONXOFF = 1;
		/** RTS/CTS flow control */
		public final static int RS232_RTSCTS = 2;
	}

	/**
	 * Baudrate
	 */
	protected int speed_;

	/**
	 * Number of data bits per byte (5 to 8).
	 */
	protected int dataBits_;

	/**
	 * Parity parameter for RS232 connections.
	 *
	 * Legal values are:
	 * <li>0 = {@link Rs232Parity#RS232_NO_PARITY}</li>
	 * <li>1 = {@link Rs232Parity#RS232_EVEN_PARITY}</li>
	 * <li>2 = {@link Rs232Parity#RS232_ODD_PARITY}</li>
	 *
	 */
	protected int parity_;

	/**
	 * Number of stop bits and RS232.
	 *
	 * Legal values are:
	 * <li>1 = {@link Rs232StopBits#RS232_STOP1}</li>
	 * <li>2 = {@link Rs232StopBits#RS232_STOP2}</li>
	 *
	 */
	protected int stopBits_;

	/**
	 * Flow control parameter for RS232 connections.
	 *
	 * Legal values are:
	 * <li>0 = {@link Rs232FlowControl#RS232_NO_FLOWCONTROL}</li>
	 * <li>1 = {@link Rs232FlowControl#RS232_XONXOFF}</li>
	 * <li>2 = {@link Rs232FlowControl#RS232_RTSCTS}</li>
	 *
	 */
	protected int flowControl_;

	/**
	 * Constructs a new Rs232Parameters object and returns it.
	 *
	 * All values are checked for being in the valid range.
	 *
	 * @param speed the new port speed
	 * @param dataBits the new port data bits/byte
	 * @param parity the new port parity
	 * @param stopBits the new port stop bits
	 * @param flowControl the new port flow control
	 *
	 * @throws CommException if any of the values is invalid
	 */
	public Rs232Parameters(int speed,
		int dataBits,
		int parity,
		int stopBits,
		int flowControl)
		throws CommException
	{
		super();

		// Fields are stored before validation so each check below reads them through the getters.
		// The checks run in the order speed, data bits, parity, stop bits, flow control, and the
		// first bad value throws, so only that one is reported.
		speed_ = speed;
		dataBits_ = dataBits;
		parity_ = parity;
		stopBits_ = stopBits;
		flowControl_ = flowControl;

		// Only these exact rates pass; anything else, including 0, a negative value or an unlisted
		// rate such as 14400, is rejected.
		switch (getSpeed()) {

		case 300:
		case 600:
		case 1200:
		case 2400:
		case 4800:
		case 9600:
		case 19200:
		case 38400:

		// some extensions
		case 57600:
		case 115200:
		case 230400:
			break;

		// The rejected value travels as decimal text inside an InvalidValueException wrapped by
		// the CommException.
		default: {
			InvalidValueException iv = new InvalidValueException(
				"RS232 baud rate", Integer.toString(getSpeed()));
			throw new CommException(iv, "");
		}
		}

		// The accepted range is 5 to 8 inclusive.
		switch (getDataBits()) {

		case 5:
		case 6:
		case 7:
		case 8:
			break;

		default: {
			InvalidValueException iv = new InvalidValueException(
				"RS232 data bits/byte", Integer.toString(getDataBits()));
			throw new CommException(iv, "");
		}
		}

		// Adding a parity, stop bit or flow control code needs a new constant, a case here and a
		// case in toString().
		switch (getParity()) {

		case Rs232Parity.RS232_NO_PARITY:
		case Rs232Parity.RS232_EVEN_PARITY:
		case Rs232Parity.RS232_ODD_PARITY:
			break;

		default: {
			InvalidValueException iv = new InvalidValueException(
				"RS232 parity", Integer.toString(getParity()));
			throw new CommException(iv, "");
		}
		}

		// Stop bits are the literal count 1 or 2, while parity and flow control are codes starting
		// at 0, so 0 stop bits is rejected.
		switch (getStopBits()) {

		case Rs232StopBits.RS232_STOP1:
		case Rs232StopBits.RS232_STOP2:
			break;

		default: {
			InvalidValueException iv = new InvalidValueException(
				"RS232 stop bits", Integer.toString(getStopBits()));
			throw new CommException(iv, "");
		}
		}

		switch (getFlowControl()) {

		case Rs232FlowControl.RS232_NO_FLOWCONTROL:
		case Rs232FlowControl.RS232_XONXOFF:
		case Rs232FlowControl.RS232_RTSCTS:
			break;

		default: {
			InvalidValueException iv = new InvalidValueException(
				"RS232 flow control", Integer.toString(getFlowControl()));
			throw new CommException(iv, "");
		}
		}
	}

	/**
	 * Returns a string representation of these RS232 parameters,
	 * overrides {@link java.lang.Object#toString()}.
	 *
	 * @return the string representation of this object
	 */
	public String toString()
	{
		// Example output: "Rs232Parameters: 9600 8 N 1 no flow control". The "unknown" branches
		// are only reached if the protected fields are changed after construction, since the
		// constructor rejects any other value.
		String s = "Rs232Parameters: ";

		s += Integer.toString(getSpeed());
		s += " ";
		s += Integer.toString(getDataBits());
		s += " ";

		switch (getParity()) {

		case Rs232Parity.RS232_NO_PARITY:
			s += "N";
			break;

		case Rs232Parity.RS232_EVEN_PARITY:
			s += "E";
			break;

		case Rs232Parity.RS232_ODD_PARITY:
			s += "O";
			break;

		default:
			s += "unknown parity";
			break;
		}

		s += " ";

		switch (getStopBits()) {

		case Rs232StopBits.RS232_STOP1:
			s += "1";
			break;

		case Rs232StopBits.RS232_STOP2:
			s += "2";
			break;

		default:
			s += "unknown stop bits";
			break;
		}

		s += " ";

		switch (getFlowControl()) {

		case Rs232FlowControl.RS232_NO_FLOWCONTROL:
			s += "no flow control";
			break;

		case Rs232FlowControl.RS232_XONXOFF:
			s += "XON/XOFF";
			break;

		case Rs232FlowControl.RS232_RTSCTS:
			s += "RTS/CTS";
			break;

		default:
			s += "unknown flow control";
			break;
		}

		return s;
	}

	/**
	 * Returns the baud rate value for this RS232 port.
	 *
	 * @return the baud rate value
	 */
	public int getSpeed()
	{
		return speed_;
	}

	/**
	 * Returns the data bits value for this RS232 port.
	 *
	 * @return the data bits value
	 */
	public int getDataBits()
	{
		return dataBits_;
	}

	/**
	 * Returns the parity value for this RS232 port.
	 *
	 * Legal values are 0 = no parity, 1 = even parity, or 2 = odd parity.
	 *
	 * @return the parity value (0, 1, or 2)
	 *
	 * @see Rs232Parity#RS232_NO_PARITY
	 * @see Rs232Parity#RS232_EVEN_PARITY
	 * @see Rs232Parity#RS232_ODD_PARITY
	 */
	public int getParity()
	{
		return parity_;
	}

	/**
	 * Returns the stop bits value for this RS232 port.
	 *
	 * Legal values are 1 or 2 stop bits.
	 *
	 * @return the stop bits value (1 or 2)
	 *
	 * @see Rs232StopBits#RS232_STOP1
	 * @see Rs232StopBits#RS232_STOP2
	 */
	public int getStopBits()
	{
		return stopBits_;
	}

	/**
	 * Returns the flow control value for this RS232 port.
	 *
	 * Legal values are 0 (no flow control), 1 (XON/XOFF), or 2 (hardware).
	 *
	 * @return the flow control value (0, 1, or  2)
	 *
	 * @see Rs232FlowControl#RS232_NO_FLOWCONTROL
	 * @see Rs232FlowControl#RS232_XONXOFF
	 * @see Rs232FlowControl#RS232_RTSCTS
	 */
	public int getFlowControl()
	{
		return flowControl_;
	}

}
