package com.alnolix.de.jcomm;

/**
 * A class that encapsulates the possible modes a StxProtocolConnection can behave in.
 */
public class StxProtocolParameters {

	/** Definitions which modi are available for synchronisation */
	public class SynchronisationMode {
		/** Actively send SOH ENQ until an ACK is received. */
		public static final int ActiveSOHENQ = 0;
		/** Passively wait for a SOH ENQ and answer it with an ACK. */
		public static final int PassiveSOHENQ = 1;
		/** Do not care about any SOH ENQ sync, just read as much as sent. */
		public static final int NoSynchronisation = 2;
	}

	/** Definitions which DLE escaping modes are there */
	public class DleEscapingMode {
		/** Frames are enclosed by DLE STX and DLE ETX, a DLE inside the data is doubled. */
		public static final int InverseDle = 0;
		/** Frames are enclosed by STX and ETX, DLE and ETX inside the data are escaped by a DLE. */
		public static final int EscapeDle = 1;
		/** Like EscapeDle, but the escaped characters are sent with their MSB set. */
		public static final int EscapeDleSetMsb = 2;
	}

	/** Definitions in which mode the connection tries to read data. */
	public class ReadingPolicy {
		/** Read one byte at a time receiving the frame. */
		public static final int SingleByte = 0;
		/** Read as many bytes as expected for the frame from the I/O-device at once. */
		public static final int ReadSize = 1;
	}

	/** the synchronisation mode */
	protected int syncMode_;
	/** how characters are escaped */
	protected int dleEscapingMode_;
	/** whether to use an LRC and calculate the check-sum in each way **/
	protected boolean useLrc_;
	/** how often a frame is to be re-tried to be sent if no answer (=ACK) comes back */
	protected int retries_;
	/** Whether the minimum delay between frames is to be increased as long as no reader responds */
	protected boolean autoDelayIncrease_;
	/** the minimum time between successive frame writes in milliseconds */
	protected long minFrameDelay_;
	/** whether there to be an ACK/NAK procedure after sending every frame */
	protected boolean useAck_;
	/** how bytes are read from the underlying connection */
	protected int readingPolicy_;

	/**
	 * The plain int constants are taken without checks. Unknown values make getName report
	 * BadSyncMode or BadDleMode and make establish log an error without establishing; an unknown
	 * reading policy is handled like any policy other than ReadSize.
	 */
	public StxProtocolParameters(
			int syncMode,
			int dleEscapingMode,
			boolean useLrc,
			int retries,
			long minFrameDelay,
			boolean useAck,
			int readingPolicy) {
		syncMode_ = syncMode;
		dleEscapingMode_ = dleEscapingMode;
		useLrc_ = useLrc;
		retries_ = retries;
		// Auto delay increase is on exactly when an initial delay is given; with delay 0 it stays
		// off unless setAutoDelayIncrease is called.
		autoDelayIncrease_ = (minFrameDelay != 0);
		minFrameDelay_ = minFrameDelay;
		useAck_ = useAck;
		readingPolicy_ = readingPolicy;
	}

	/** Returns a descriptive name for the complete StxProtocolParameters object. */
	public synchronized String getName() {
		// Example: ActiveSOHENQ, EscapeDle, LRC, delay 100, ACK and ReadSize give "ActiveSOHENQ,
		// DLE, LRC, minFrameDelay=100 ms, autoDelay, ACK, ReadSize".
		String ret = "";

		switch (getSyncMode()) {
			case SynchronisationMode.ActiveSOHENQ:
				ret = "ActiveSOHENQ";
				break;
			case SynchronisationMode.PassiveSOHENQ:
				ret = "PassiveSOHENQ";
				break;
			case SynchronisationMode.NoSynchronisation:
				ret = "NoSynchronisation";
				break;
			default:
				ret = "BadSyncMode";
				break;
		}

		switch (getDleMode()) {
			case DleEscapingMode.InverseDle:
				ret += ", iDLE";
				break;
			case DleEscapingMode.EscapeDle:
				ret += ", DLE";
				break;
			case DleEscapingMode.EscapeDleSetMsb:
				ret += ", DLE+";
				break;
			default:
				ret += ", BadDleMode";
				break;
		}

		if (useLrc_) {
			ret += ", LRC";
		}
		if (minFrameDelay_ != 0) {
			ret += ", minFrameDelay=" + minFrameDelay_ + " ms";
		}
		if (autoDelayIncrease_) {
			ret += ", autoDelay";
		}
		if (useAck_) {
			ret += ", ACK";
		}
		switch (getReadingPolicy()) {
			case ReadingPolicy.SingleByte:
				ret += ", SingleByte";
				break;
			case ReadingPolicy.ReadSize:
				ret += ", ReadSize";
				break;
			// An unknown reading policy adds nothing to the name.
			default:
				break;
		}
		return ret;
	}

	/** the synchronisation mode to be used */
	public synchronized int getSyncMode() {
		return syncMode_;
	}
	/** Configuration of the synchronisation mode. */
	public synchronized void setSyncMode(int syncMode) {
		syncMode_ = syncMode;
	}

	/** which DLE Mode ist to be used */
	public synchronized int getDleMode() {
		return dleEscapingMode_;
	}
	/** Configuration of the DLE escaping mode. */
	public synchronized void setDleMode(int dleEscapingMode) {
		dleEscapingMode_ = dleEscapingMode;
	}

	/** Tells whether the receiver is using an LRC */
	public synchronized boolean isUseLrc() {
		return useLrc_;
	}
	/** Configure if an LRC is to be used at all in this connection or not. */
	public synchronized void setUseLrc(boolean useLrc) {
		useLrc_ = useLrc;
	}

	/** getter for the number of attempts to be re-done */
	public synchronized int getRetries() {
		// writeFrame writes a frame at most retries + 1 times, so 0 means a single attempt.
		return retries_;
	}
	/** the number of maximum frame writes attempts before an error is reported */
	public synchronized void setRetries(int retries) {
		retries_ = retries;
	}

	/**
	 * if the reader does not reply, automatically increase the interframe time
	 * to allow even very slow reeaders to react and reply correctly
	 */
	public synchronized boolean isAutoDelayIncrease() {
		return autoDelayIncrease_;
	}
	/** setter for whether the interframe time is to be increased automatically */
	public synchronized void setAutoDelayIncrease(boolean autoDelayIncrease) {
		autoDelayIncrease_ = autoDelayIncrease;
	}

	/**
	 * Maintain this value - that might have been (auto-)increased by writeFrame() - for getting to know how much time
	 * has to be waited before the next frame can be sent!
	 */
	public synchronized long getMinFrameDelay() {
		// The connection keeps this object by reference, so an increase made by writeFrame is
		// visible to every holder of it.
		return minFrameDelay_;
	}
	/** the initial and/or minimum delay between frames */
	public synchronized void setMinFrameDelay(long minFrameDelay) {
		// The connection reads this value before each frame write and restarts its delay timer
		// with it after each frame.
		minFrameDelay_ = minFrameDelay;
	}

	/** whether to wait for an ACK after writeFrame and after every frame sent 	*/
	public synchronized boolean usesAck() {
		return useAck_;
	}
	/** Whether the connection is to wait for an ACK */
	public synchronized void setUseAck(boolean useAck) {
		useAck_ = useAck;
	}

	/** The reading policy for the physical connection. */
	public synchronized int getReadingPolicy() {
		return readingPolicy_;
	}
	/** Configuration of the reading policy for the physical connection. */
	public synchronized void setReadingPolicy(int readingPolicy) {
		readingPolicy_ = readingPolicy;
	}
}
