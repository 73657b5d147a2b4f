package com.alnolix.de.jcomm;

import java.util.logging.Logger;

/**
 * <c>ConnectionTimeouts</c> holds a total and a byte (intercharacter)
 * timeout together with their default values and keeps track of the
 * time left of the total timeout.
 * <p>
 * After each step of an operation the elapsed time is subtracted from
 * the left total timeout; from then on the byte timeout is used as
 * current timeout as long as it is shorter than the left total timeout.
 */

public class ConnectionTimeouts {
	/**
	 * The constants are unsigned 32-bit values held in a long. The negative numbers in the
	 * comments are their 32-bit readings; as longs they are positive. MAX_MILLISECS is the largest
	 * finite timeout, and INFINITE and DEFAULT sit just above it.
	 */
	public final static long DEFAULT_MILLISECS = 0xFFFF_FFFEL;	// -2, magic default
	public final static long INFINITE_MILLISECS = 0xFFFF_FFFFL;	// -1
	public final static long MAX_MILLISECS = 0xFFFF_FFFDL;	// -3, practical size limit

	/**
	 * Unlike the assert keyword this always runs, whatever the JVM's -ea setting, and fails with a
	 * RuntimeException.
	 */
	public final static void Assert(final boolean condition) {
		if (!condition) {
			throw new RuntimeException("Assertion failed.");
		}
	}

	/*
	 * Class Data
	 */

	   /** Total timeout, last setting, is saved in order allow
	     * getting it with a <c>getTotalTimeout</c> method call. */
	private long totalTimeout_;

	   /** Intercharacter timeout, last setting, is saved in order allow
	     * getting it with a <c>getByteTimeout</c> method call. */
	private long byteTimeout_;

	/** Default total timeout. */
	private long defaultTotalTimeout_;
	/** Default byte timeout. */
	private long defaultByteTimeout_;
	/** Time left of the total timeout. */
	private long leftTotalTimeout_;

	/**
	 * False until the first reduceLeftTotalTimeout call after a reset. Once true,
	 * getCurrentTimeout may return the byte timeout instead of the left total.
	 */
	private boolean intercharacter_;


	
	/*
	 * constructor, init.
	 */

	   /**
	    * Create a <c>ConnectionTimeouts</c> instance with the OVERALL
	    * total, and byte (intercharacter) timeout default values.
	    * 
	    * @param defaultTotalTimeout the overall total timeout value used
	    *                                as default value.
	    * @param defaultByteTimeout   intercharacter timeout value used
	    *                                as default value.
	    * @throws CommException if the timeout pair is invalid.
	    * @throws InvalidTimeoutException if the timeout pair is invalid.
	    */
	public ConnectionTimeouts(final long defaultTotalTimeout, final long defaultByteTimeout) throws CommException {
		defaultTotalTimeout_ = defaultTotalTimeout;
		defaultByteTimeout_ = defaultByteTimeout;

		totalTimeout_ = defaultTotalTimeout_;
		byteTimeout_ = defaultByteTimeout_;
		leftTotalTimeout_ = defaultTotalTimeout_;
		setIntercharacter(false);
		// An invalid default pair throws InvalidTimeoutException here.
		checkTimeouts(defaultTotalTimeout_, defaultByteTimeout_);
		if( ! areValidTimeouts(defaultTotalTimeout_, defaultByteTimeout_)) {
			getLogger().finest("invalid Timeouts in construction (1) " + defaultTotalTimeout_ + ", " + defaultByteTimeout);
			totalTimeout_=INFINITE_MILLISECS;
			byteTimeout_=INFINITE_MILLISECS;
			defaultTotalTimeout_ = totalTimeout_;
			defaultByteTimeout_ = byteTimeout_;
		}
		// Starts the left total at the full total and clears the intercharacter state.
		resetLeftTotalTimeout();	// also sets intercharacter low
		Assert(areValidTimeouts(totalTimeout_, byteTimeout_));
		Assert(leftTotalTimeout_ != DEFAULT_MILLISECS);
	}

	   /**
	    * Create a <c>ConnectionTimeouts</c> instance with default and
	    * current total and byte (intercharacter) timeouts. An invalid
	    * current pair falls back to the default pair.
	    * 
	    * @param defaultTotalTimeout  total timeout value meant as
	    *                                 default value.
	    * @param defaultByteTimeout   intercharacter timeout value meant
	    *                                 as default value.
	    * @param newTotalTimeout      total timeout value meant
	    *                                 as current setting.
	    * @param newByteTimeout       intercharacter timeout value meant
	    *                                 as current setting.
	    * @throws CommException if the timeout pair is invalid.
	    */
	public ConnectionTimeouts(final long defaultTotalTimeout, final long defaultByteTimeout,
		final long newTotalTimeout, final long newByteTimeout) throws CommException {
		defaultTotalTimeout_ = defaultTotalTimeout;
		defaultByteTimeout_ = defaultByteTimeout;
		totalTimeout_ = newTotalTimeout;
		byteTimeout_ = newByteTimeout;
		checkTimeouts(defaultTotalTimeout_, defaultByteTimeout_);

		if( ! areValidTimeouts(defaultTotalTimeout_, defaultByteTimeout_)) {
			getLogger().finest("invalid Timeouts in construction (2) " + defaultTotalTimeout_ + ", " + defaultByteTimeout);
			defaultTotalTimeout_=INFINITE_MILLISECS;
			defaultByteTimeout_=INFINITE_MILLISECS;
		}
		checkTimeouts(defaultTotalTimeout_, defaultByteTimeout_);

		if( ! areValidTimeouts(totalTimeout_, byteTimeout_)) {
			getLogger().finest("invalid Timeouts in construction (3) " + totalTimeout_ + ", " + byteTimeout_);
			totalTimeout_=defaultTotalTimeout_;
			byteTimeout_=defaultByteTimeout_;
		}
		resetLeftTotalTimeout();
		Assert(areValidTimeouts(totalTimeout_, byteTimeout_));
		Assert(leftTotalTimeout_ != DEFAULT_MILLISECS);
	}
	
	
	

	
	/**
	 * DEFAULT_MILLISECS is replaced before validation. An invalid pair throws before any field
	 * changes, so the old settings survive. A valid pair restarts the left total budget.
	 */
	public void setTimeout(final long totalTimeout, final long byteTimeout) throws CommException {
		// deal with DEFAULT_MILLISECS
		final long newTotalTimeout = (totalTimeout == DEFAULT_MILLISECS ? defaultTotalTimeout_ : totalTimeout);

		final long newByteTimeout = (byteTimeout == DEFAULT_MILLISECS ? defaultByteTimeout_ : byteTimeout);

		checkTimeouts(newTotalTimeout, newByteTimeout);
		this.totalTimeout_ = newTotalTimeout;
		this.byteTimeout_ = newByteTimeout;
		resetLeftTotalTimeout();		// also sets intercharacter low	

		Assert(areValidTimeouts(totalTimeout_, byteTimeout_));
		Assert(leftTotalTimeout_ != DEFAULT_MILLISECS);
	}


	public String toString() {
		final StringBuffer retStr = new StringBuffer();
		retStr.append("ConnectionTimeouts (Total, Byte): set (");
		appendTimeoutInfo(retStr, getTotalTimeout());
		retStr.append(", ");
		appendTimeoutInfo(retStr, getByteTimeout());
		retStr.append("); default (");
		appendTimeoutInfo(retStr, getDefaultTotalTimeout());
		retStr.append(", ");
		appendTimeoutInfo(retStr, getDefaultByteTimeout());
		retStr.append("); left total (");
		appendTimeoutInfo(retStr, getLeftTotalTimeout());
		retStr.append(")");
		if (isIntercharacter()) {
			retStr.append("(intercharacter)");
		} else {
			retStr.append("(non-intercharacter)");
		}
		Assert(areValidTimeouts(totalTimeout_, byteTimeout_));
		Assert(leftTotalTimeout_ != DEFAULT_MILLISECS);
		return retStr.toString();
	}

	/**
	 * Special values get a label, e.g. "4294967295(INFINITE_MILLISECS)".
	 */
	protected void appendTimeoutInfo(final StringBuffer retStr, final long timeout) {
		retStr.append(timeout);
		if (timeout == MAX_MILLISECS) {
			retStr.append("(MAX_MILLISECS)");
		}
		if (timeout == INFINITE_MILLISECS) {
			retStr.append("(INFINITE_MILLISECS)");
		}
		if (timeout == DEFAULT_MILLISECS) {
			retStr.append("(DEFAULT_MILLISECS)");
		}
	}

	
	/**
	 * Also true for an infinite total with a finite byte timeout, as long as no reduction has
	 * entered the intercharacter state yet.
	 */
	public boolean isInfinite() {
		Assert(areValidTimeouts(totalTimeout_, byteTimeout_));
		Assert(leftTotalTimeout_ != DEFAULT_MILLISECS);

		// check that both are set
		return
			// if both are infinite
			(totalTimeout_ == INFINITE_MILLISECS
			&& byteTimeout_ == INFINITE_MILLISECS)
				||
			// or if there isn't a intercharacter timeout
			(! isIntercharacter()
			 // and the total timeout is set to infinite
			 && totalTimeout_ == INFINITE_MILLISECS);
	}

	
	/**
	 * True only when both timeouts are 0.
	 */
	public boolean isZero() {
		Assert(areValidTimeouts(totalTimeout_, byteTimeout_));
		Assert(leftTotalTimeout_ != DEFAULT_MILLISECS);

		return totalTimeout_ == 0 && byteTimeout_ == 0;
	}
	   /**
	    * Test whether the left total timeout value is 0.
	    * 
	    * @return <i>true</i> if no time of the total timeout is left.
	    */
	public boolean isTimedout() {
		Assert(areValidTimeouts(totalTimeout_, byteTimeout_));
		Assert(leftTotalTimeout_ != DEFAULT_MILLISECS);

		return (leftTotalTimeout_ == 0);
	}

	   	/**
	     * Give the currently valid timeout value.
	     * 
	     * In intercharacter state the byte timeout is returned,
	     * if it is not infinite and not longer than the left
	     * total timeout; otherwise the left total timeout.
	     * 
	     * @return current timeout value.
	     */
	public long getCurrentTimeout() {
		long currentTimeout;

		Assert(areValidTimeouts(totalTimeout_, byteTimeout_));
		Assert(leftTotalTimeout_ != DEFAULT_MILLISECS);

		// The byte timeout applies only in intercharacter state, when finite and not above the
		// time left. E.g. total 5000 and byte 200: the first call gives 5000; after reducing by
		// 1000 it gives 200; once only 150 is left it gives 150.
		if (isIntercharacter() && leftTotalTimeout_ >= byteTimeout_ && byteTimeout_ != INFINITE_MILLISECS) {
			// ensure that the current timeout is not longer
			// than the intercharacter timeout
			currentTimeout = byteTimeout_;
		} else {
			// ensure that the current timeout is not longer
			// than the remaining/left total timeout
			currentTimeout = leftTotalTimeout_;
		}

		return currentTimeout;
	}

	
	   /**
	     * Reset the left total timeout value to the set total
	     * timeout and leave the intercharacter state.
	     */
	public void resetLeftTotalTimeout() {
		Assert(areValidTimeouts(totalTimeout_, byteTimeout_));

		leftTotalTimeout_ = totalTimeout_;
		setIntercharacter(false);
	}


	   /**
	    * The time, which elapsed, is subtracted from the left
	    * total timeout value.
	    * 
	    * @param elapsedTime  elapsed time to be subtracted from
	    *                         the left total timeout.
	    */
	public void reduceLeftTotalTimeoutBy(final long elapsedTime) {
		Assert(areValidTimeouts(totalTimeout_, byteTimeout_));

		// An infinite budget is never reduced, but the intercharacter state is still entered
		// so that a finite byte timeout can apply.
		if (leftTotalTimeout_ == INFINITE_MILLISECS) {
			setIntercharacter();
			return;
		}
		Assert(elapsedTime <= MAX_MILLISECS);
		Assert(leftTotalTimeout_ != DEFAULT_MILLISECS);

		// reduce the left total timeout by the time elapsed
		if( leftTotalTimeout_ >= elapsedTime ) {
			leftTotalTimeout_ -= elapsedTime;
		} else if (elapsedTime - leftTotalTimeout_ > 10) {
			getLogger().info("elapsedTime > leftTotalTimeout_ " + elapsedTime + " > " + leftTotalTimeout_ + ", more than 10ms: " + (elapsedTime-leftTotalTimeout_));
			leftTotalTimeout_ = 0;
		} else {
			getLogger().finest("elapsedTime > leftTotalTimeout_ " + elapsedTime + " > " + leftTotalTimeout_);
			leftTotalTimeout_ = 0;
		}
		Assert(leftTotalTimeout_ != DEFAULT_MILLISECS);

		// Any reduction moves into the intercharacter state, so later steps may use the byte
		// timeout.
		setIntercharacter();
	}

	
	
	   /**
	    * The time which was left is set to the new reported
	    * left timeout value, if that is not larger than the
	    * current one.
	    * 
	    * @param timeRemaining    remaining time, amount of time to set
	    *                              as value which was left.
	    */
	public void reduceLeftTotalTimeoutTo(final long timeRemaining ) {
		Assert(areValidTimeouts(totalTimeout_, byteTimeout_));

		if (leftTotalTimeout_ == INFINITE_MILLISECS) {
			return;
		}
		Assert(timeRemaining <= MAX_MILLISECS);
		Assert(leftTotalTimeout_ != DEFAULT_MILLISECS);

		// The budget only shrinks. E.g. with 300 left, a report of 250 sets 250 and a report of
		// 320 keeps 300 and is only logged. Either way intercharacter state is entered.
		if (timeRemaining <= leftTotalTimeout_) {
			leftTotalTimeout_ = timeRemaining; 
		} else if (timeRemaining - leftTotalTimeout_ > 10) {
			getLogger().info("timeRemaining > leftTotalTimeout_ " + timeRemaining + " > " + leftTotalTimeout_+", more than 10ms: " + (timeRemaining-leftTotalTimeout_));
		} else {
			getLogger().info("timeRemaining > leftTotalTimeout_ " + timeRemaining + " > " + leftTotalTimeout_);
		}
		Assert(leftTotalTimeout_ != DEFAULT_MILLISECS);

		setIntercharacter();
	}

	
	
	/*
	 * Timeout setting getter
	 */

	   /**
	     * Give currently set overall total timeout.
	     * 
	     * @return the set overall total timeout value.
	     */
	public long getTotalTimeout() {
		Assert(areValidTimeouts(totalTimeout_, byteTimeout_));
		return totalTimeout_;
	}

	   /**
	     * Give currently set byte timeout.
	     * 
	     * @return the set overall intercharacter timeout value.
	     */
	public long getByteTimeout() {
		Assert(areValidTimeouts(totalTimeout_, byteTimeout_));
		return byteTimeout_;
	}

	   /**
	     * Give the default total timeout.
	     * 
	     * @return the set default total timeout value.
	     */
	public long getDefaultTotalTimeout() {
		Assert(areValidTimeouts(totalTimeout_, byteTimeout_));
		return defaultTotalTimeout_;
	}

	   /**
	     * Give the default byte timeout.
	     * 
	     * @return the set default byte timeout value.
	     */
	public long getDefaultByteTimeout() {
		Assert(areValidTimeouts(totalTimeout_, byteTimeout_));
		return defaultByteTimeout_;
	}
	
	   /**
	     * Give currently valid left total timeout.
	     * The left total timeout is set to the overall total timeout
	     * value and decremented by the elapsed time of the operations.
	     * 
	     * @return the left total timeout value.
	     */
	private long getLeftTotalTimeout() {
		Assert(areValidTimeouts(totalTimeout_, byteTimeout_));
		Assert(byteTimeout_ != DEFAULT_MILLISECS);
		Assert(totalTimeout_ != DEFAULT_MILLISECS);
		Assert(leftTotalTimeout_ != DEFAULT_MILLISECS);
		return leftTotalTimeout_;
	}


	
	
	/*
	 * Implementation
	 */

	private void checkTimeouts(final long totalTimeout, final long byteTimeout) throws CommException {
		// The only exception raised for a bad pair; callers see it as CommException.
		if (!areValidTimeouts(totalTimeout, byteTimeout)) {
			throw new InvalidTimeoutException("ConnectionTimeouts", totalTimeout, byteTimeout);
		}
	}

	/**
	 * validate given timeout values
	 * 
	 * @param totalTimeout
	 *            the overall timeout
	 * @param byteTimeout
	 *            the intercharacter timeout, or INFINITE_MILLISECS for none
	 * @return <i>true</i> if the pair is valid
	 */
	private boolean areValidTimeouts(final long totalTimeout, final long byteTimeout) {
		// ATTENTION: negative values are not allowed. Instead, set
		// timeout value to corresponding constant from the _MILLISECS constants.
		if (totalTimeout < 0 || byteTimeout < 0) {
			// The _MILLISECS constants are positive as longs, so they pass this check. E.g. total
			// 1000 with byte 2000 is rejected below, and total 0 with byte 50 is rejected by rule
			// 2.
			getLogger().finest("negative timeout value, probably a bug: totalTimeout = " + totalTimeout + ", byteTimeout = "
				+ byteTimeout);
			return false;
		} else {
			// rule 1: both zero is valid
			if (totalTimeout == 0 && byteTimeout == 0) {
				return true;
			}

			// rule 2: zero total with a byte timeout is invalid
			if (totalTimeout == 0 && byteTimeout != 0) {
				return false;
			}

			// rule 3: finite total without byte timeout is valid
			if (totalTimeout <= MAX_MILLISECS && byteTimeout == 0) {
				return true;
			}

			// rule 4: infinite total without byte timeout is valid
			if (totalTimeout == INFINITE_MILLISECS && byteTimeout == 0) {
				return true;
			}

			// rule 5: both timeouts are non-zero from here on
			Assert(totalTimeout != 0); // excluded by previous rules
			Assert(byteTimeout != 0); // excluded by previous rules
			Assert(totalTimeout >= 1 && byteTimeout >= 1);

			// rule 5a: finite byte timeout longer than finite total is invalid
			if (totalTimeout <= MAX_MILLISECS && byteTimeout > totalTimeout && byteTimeout <= MAX_MILLISECS) {
				return false;
			}

			// rule 5b: finite byte timeout not longer than finite total is valid
			final boolean condV6 = (totalTimeout <= MAX_MILLISECS && byteTimeout <= totalTimeout && byteTimeout <= MAX_MILLISECS);
			if (condV6) {
				return true;
			}

			// rule 6a: finite total with infinite byte timeout is valid
			if (totalTimeout <= MAX_MILLISECS && byteTimeout == INFINITE_MILLISECS) {
				return true;
			}

			// rule 6b: infinite total with finite byte timeout is valid
			if (totalTimeout == INFINITE_MILLISECS && byteTimeout <= MAX_MILLISECS) {
				return true;
			}

			// rule 7: both infinite is valid
			if (totalTimeout == INFINITE_MILLISECS && byteTimeout == INFINITE_MILLISECS) {
				return true;
			}

			// Pairs that no rule above accepts end here, and Assert(false) throws a
			// RuntimeException instead of returning.
			getLogger().finest("unreach: totalTimeout: " + totalTimeout + ", byteTimeout: " + byteTimeout);
			Assert(false);
			return false;
		}
	}


	/**
	 * Only enters intercharacter state. Apart from setIntercharacterHack, resetLeftTotalTimeout is
	 * the only way back out.
	 */
	protected void setIntercharacter() {
		setIntercharacter(true);
	}

	/**
	 * Lets subclasses set the state either way without touching the left total timeout.
	 */
	protected void setIntercharacterHack(boolean intercharacter) {
		intercharacter_ = intercharacter;
	}
	
	private void setIntercharacter(boolean intercharacter) {
		intercharacter_ = intercharacter;
	}


	
	protected boolean isIntercharacter() {
		return intercharacter_;
	}

	/**
	 * The named logger is looked up on each call rather than stored in a field.
	 */
	protected Logger getLogger() {
		return Logger.getLogger("com.alnolix.de.jcomm.conn-timeouts");
	}
}
