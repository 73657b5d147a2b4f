package com.alnolix.de.jutils;

/**
 * This class can be used as a base class for classes that can be watched for timeouts.
 */
public class Watchable {

    /** The timeout (ms) */
    private long timeout_;

    /** The watching timer */
    private Timer timer_;


    /**
     * Construct and reset the Timer.
     */
    public Watchable() {

        // With an infinite default, isWatchExpired stays false until a finite timeout is set and
        // resetWatchTimer is called.
        timeout_ = Timer.INFINITE_MILLISECS;

        timer_ = new Timer( timeout_ );

    }


    /**
     * Construct and reset the Timer with a given timeout.
     */
    public Watchable( long timeout ) {

        timeout_ = timeout;

        timer_ = new Timer( timeout_ );

    }


    /**
     * Get the watching timeout (ms) for this Watchable.
     * @return   The watching timeout (ms) for this Watchable
     */
    public long getWatchTimeout() {

        synchronized( this ) {

            return( timeout_ );

        }

    }


    /**
     * Set the new watching timeout.
     * @param timeout The new watching timeout (ms)
     * @return The old timeout is returned
     */
    public long setWatchTimeout( long timeout ) {

        // The new value does not restart the timer. It takes effect only at the next
        // resetWatchTimer.
        synchronized( this ) {

            long oldtimeout = timeout_;

            timeout_ = timeout;

            return( oldtimeout );

        }

    }


    /**
     * Reset the watching timer to the current timeout value.
     */
    public void resetWatchTimer() {

        long timeout;

        synchronized( this ) {

            timeout = timeout_;

        }

        // Called outside this lock; Timer.restart takes the timer's own lock.
        timer_.restart(timeout);

    }


    public boolean isWatchExpired() {

        return( timer_.isExpired() );

    }




}
