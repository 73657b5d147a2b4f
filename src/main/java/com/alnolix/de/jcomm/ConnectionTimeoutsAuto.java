package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.UnreachableCodeException;
import com.alnolix.de.jutils.Timer;

/**
 * A Class that automatically updates the current timeout after any read function.
 * This class: - holds the original timeout
 *          - remembers the start time of the operation
 *          - maintains a special intercharacter timer, restarted on each update
 */
public class ConnectionTimeoutsAuto extends ConnectionTimeouts {
    /**
     * Total budget captured by initTimeout; getRemainingTime counts down from it, measured from
     * startTime_.
     */
    private long timeout_;
    private long startTime_;
    /**
     * Non-null exactly when the base class reports intercharacter mode; getCurrentTimeout throws
     * if the two disagree.
     */
    protected Timer icTimer_;

    /**
     * Read/Write (total/byte) Timeout.
     */
    public ConnectionTimeoutsAuto( long totalReadWriteTimeout, long byteReadWriteTimeout ) throws CommException {
        super( totalReadWriteTimeout, byteReadWriteTimeout );
        icTimer_ = null;
        initTimeout();
    }

    public ConnectionTimeoutsAuto( long totalReadTimeout, long byteReadTimeout, long totalWriteTimeout, long byteWriteTimeout ) throws CommException {
        super( totalReadTimeout, byteReadTimeout, totalWriteTimeout, byteWriteTimeout );
        icTimer_ = null;
        initTimeout();
    }

    /**
     * Internal function to initialise the Auto Timeout.
     */
    protected void initTimeout() {
        // icTimer_ is null here, so this reads the base timeout. The base must not be in
        // intercharacter mode yet, or the invariant check throws.
        timeout_ = getCurrentTimeout();
        startTime_ = System.currentTimeMillis();
        icTimer_ = null;
    }

    protected long getElapsedTime() {
        return System.currentTimeMillis() - startTime_;
    }

    /**
    * Get the current timeout
    */
    public long getCurrentTimeout() {
        // Hack to solve fussy remaining intercharacter timer
        boolean icByGetter = isIntercharacter();
        boolean icByTimer = ( icTimer_ != null );

        // check that both redundants always match
        if( icByGetter != icByTimer ) {
            // A mismatch is a programming error. It is thrown unchecked so that callers declaring
            // only CommException still see it.
            UnreachableCodeException uce = new UnreachableCodeException( "invariant violated" );
            uce.appendInfo( "redundant ic flags DIFFER (icByGetter(" + icByGetter + ") != icByTimer(" + icByTimer );
            if( icTimer_ != null ) {
                uce.appendInfo( " - timer is " + icByTimer + ", expired=" + icTimer_.isExpired() );
            }
            throw new RuntimeException( uce );
        }

        if( icTimer_ == null ) {
            // default solution
            return super.getCurrentTimeout();
        } else {
            // remaining time for special intercharacter timeout, before next character exired
            getLogger().finest( "Using intercharacter timer" );
            return icTimer_.getTimeRemaining();
        }
    }


    /**
     * Has somebody reached that timeout ? Also care for special intercharacter timeout ?
     * returns : boolean, T/F
     */
    public boolean isTimedout() {
        if ( icTimer_ != null ) {
            // important: for the special intercharacter timeout, must leave asap when expired
            if( icTimer_.isExpired() ) {
                return true;
            }
        }
        // default : return whether total timeout is expired
        return super.isTimedout();
    }

    protected long getRemainingTime() {
        // Clamped to 0 once overrun. For example, with timeout_ 5000 ms this gives 3800 after 1200
        // ms and 0 after 6200 ms.
        long rt = timeout_ - getElapsedTime();
        if ( rt < 0 ) {
            return 0;
        } else {
            return rt;
        }
    }

    /**
     * Updates the current timeout from the remaining interval.
     * Called after a partial read or write.
     * Restarts the intercharacter timeout if any.
     *
     */
    public void updateCurrentTimeout() {
        updateCurrentTimeout(true);
    }


    /**
     * Updates the current timeout from the remaining interval.
     * Called after a partial read or write.
     *
     * arg : restartIntercharacterTimeout - if true, assumes there might be more data,
     *                                      starts/restarts the intercharacter timer
     */
    public void updateCurrentTimeout( boolean restartIntercharacterTimeout ) {

        if( isInfinite() && restartIntercharacterTimeout ) {
            // special: infinite total timeout, only switch to intercharacter mode
            setIntercharacter();
            if( icTimer_ == null ) {
                icTimer_ = new Timer( "InterCharacter Timer", super.getCurrentTimeout());
            } else {
                icTimer_.restart( super.getCurrentTimeout() );
            }
        } else {
            // keep current intercharacter state, but update the total timoeout
            boolean wasIc = isIntercharacter();

            // Must run before the timer restart below, which starts from the base timeout as it
            // stands after this reduction.
            reduceLeftTotalTimeoutTo( getRemainingTime() );

            if ( !restartIntercharacterTimeout && !wasIc ) {
                // intercharacters: need to hack because object otherwise ignores unusual changes...
                getLogger().finest( "Undo setIntercharacter..." );
                // wasIc false means icTimer_ is null, so clearing the flag keeps both in step.
                // With wasIc true and no restart, the running timer is left as is.
                setIntercharacterHack( false );
            } else if( restartIntercharacterTimeout ) {
                // started/restart the intercharacter timeout
                if( icTimer_ == null ) {
                    icTimer_ = new Timer( "InterCharacter Timer", super.getCurrentTimeout());
                } else {
                    icTimer_.restart( super.getCurrentTimeout() );
                }
            }
        }
    }
}
