package com.alnolix.de.jutils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

/**
 * A simple timer class.
 *
 */
public class Timer {

    /**
     * Multiplying by the long literal 2L does the arithmetic in long, so the product does not wrap
     * around as an int product would.
     */
    static final long DEFAULT_MILLISECS = Integer.MAX_VALUE*2L; // 4294967294 decimal, 0xFFFFFFFE hex.

    /**
     * This is the largest remaining time getTimeRemaining will report; a larger remaining time
     * makes it throw.
     */
    static final long MAX_MILLISECS = DEFAULT_MILLISECS - 1;

    /**
     * Only this exact value makes a timer infinite in restart. getTimeRemaining returns it for
     * infinite timers, so that result can be passed back to restart.
     */
    static final long INFINITE_MILLISECS = (DEFAULT_MILLISECS + 1);

    /**
     * Do not log with the own logger (caused recursive calls) except of debug messages.
     */

    protected Logger timerLog_;

    protected String timerName_;

    protected long expires_;

    protected boolean infinite_;


    private static SimpleDateFormat SDF = new SimpleDateFormat("HH:mm:ss.SSS");


    /**
     * Constructor using default milliseconds.
     * @param timerName The name of the Timer.
     * @param millisecs The initial value in milliseconds for the timeout.
     */
    public Timer( String timerName, long millisecs ) {

        timerLog_ = Logger.getLogger( "com.alnolix.de.jutils" );

        timerName_ = timerName;

        // restart sets both infinite_ and expires_, so the constructor leaves no field unset.
        restart(millisecs);

    }


    /**
     * Constructor with the milliseconds for the timeout and an anonymous name.
     * @param millisecs The initial value in milliseconds for the timeout.
     */
    public Timer( long millisecs ) {

        this( "(Anonymous) Timer", millisecs );

    }


    /**
     * Return the time remaining in milliseconds.
     * @return the time remaining in milliseconds, 0 if already expired.
     */
    public long getTimeRemaining() {

        synchronized( this ) {

            if( infinite_ ) return( INFINITE_MILLISECS );

        }

        long now = System.currentTimeMillis();

        long expires;

        synchronized( this ) {

            // The expiry is read once under the lock, so the comparison and subtraction below work
            // on one consistent value.
            expires = expires_;

        }

        if( expires > now ) {           // We have to wait this time

            // For example, expires 10,500 and now 10,000 give 500 ms left.
            long delta = (expires - now);

            // The delay can not be maximum already
            if( delta > (MAX_MILLISECS) ) throw new IllegalStateException( "Overflow behind protected Timer interface" );

            return( delta );

        }

        return( 0 );

    }


    /**
     * Return the time passed since expiration.
     * @return the time passed in milliseconds since expiration (0 if not expired).
     */
    public long getTimeSinceExpired() {

        long expires;

        long result;


        synchronized( this ) {

            // Infinite timer will never expire
            if( infinite_ ) return( 0 );

            expires = expires_;

        }

        // Logged only at finest level, the debug level that the rule on timerLog_ allows.
        timerLog_.finest( this.toString() );

        long now = System.currentTimeMillis();

        if( now >= expires ) {

            // For example, now 10,300 and expires 10,000 give 300 ms since expiry.
            result = (now-expires);

        }
        else result = 0;


        return( result );


    }


    /**
     * Check if the timer is expired.
     * @return true, if the timer is expired
     */
    public boolean isExpired() {

        long expires;

        synchronized( this ) {

            // Infinite timer will never expire
            if( infinite_ ) return( false );

            expires = expires_;

        }

        long now = System.currentTimeMillis();

        timerLog_.finest( this.toString() );

        // Expiry exactly at now counts as expired, matching the >= test in getTimeSinceExpired.
        return( expires <= now );

    }


    /**
     * Return a string representation of the Timer.
     * @return The representation of this as a String.
     */
    public String toString() {

        long expires;
        long now = System.currentTimeMillis();

        synchronized( this ) {

            if( infinite_ ) return( "Timer will expire never" );

            expires = expires_;

        }

        return(
            (( expires > now ) ?
               ( timerName_ + " not expired (will expire at " + formattedTime(expires) + ", now is " + formattedTime(now) + "), " + ( expires - now ) + " ms left" ) :
               ( timerName_ + " expired (at " + formattedTime(expires) + ", now is " + formattedTime(now) + ")"         + ( ", " + ( now - expires ) + " ms ago" ) )
             )
        );

    }


    /**
     * Restarts/reset this timer with the given duration until expiration.
     * @param millisecs The duration in milliseconds to the timeout.
     */
    public void restart( long millisecs ) {

        // Check if Timer should be infinite
        if( millisecs == INFINITE_MILLISECS ) {

            // Only the exact infinite value reaches this branch. Any other value, however large,
            // is added to the current time below.
            synchronized( this ) {
                infinite_ = true;
                expires_  = INFINITE_MILLISECS;
            }

            return;

        }

        long now = System.currentTimeMillis();

        // For example, now 1,000,000 and 5,000 ms give 1,005,000. A zero or negative duration
        // gives a timer that is already expired.
        long expires = now + millisecs;


        synchronized( this ) {

            // This time the timer will not be infinite
            infinite_ = false;

            expires_ = expires;

        }

    }


    /**
     * This simple method delays a thread for the given number of specified milliseconds.
     * @param millisecs The number of milliseconds given to delay.
     */
    public static void delay( long millisecs ) {
        
        // Blocks the calling thread. A zero or negative duration returns after sleeping 0 ms.
        new Timer( Long.toString(millisecs) + "ms Delay Timer", millisecs ).waitUntilExpired();

    }


    /**
     * This public method delays the current thread until the timer has been expired.
     * Interruptions are ignored and the waiting continues.
     * Keep in mind that the time waited can be longer, if the thread is forced to a "happen-later" processing
     * after wakeup! If so, the timer can be expired a longer time.
     */
    public void waitUntilExpired() {

        // An interrupt during this block jumps to retryWait, which ignores any further interrupts.
        firstWait: {

            try {

                // Sleeps 0 ms when the timer has already expired.
                Thread.sleep( getTimeRemaining() );

            }
            catch( InterruptedException InterEx ) {

                break firstWait;

            }


            // A sleep can end before the expiry time, so the timer is checked again before each
            // new sleep.
            while( true ) {

                if( isExpired() ) return;


                try {

                    Thread.sleep( getTimeRemaining() );

                }
                catch( InterruptedException InterEx ) {

                    break;

                }

            }

        }


        // Rare: wait again
        retryWait: while( true ) {

            if( isExpired() ) break;


            try {

                Thread.sleep( getTimeRemaining() );

            }
            catch( InterruptedException InterEx ) {
                // Interrupts here are swallowed and the wait resumes, as the method doc says.
                continue retryWait;
            }

        }

    }


    protected String formattedTime( long timeVal ) {

        // Shows only the time of day, without the date.
        synchronized( SDF ) {
            return( SDF.format(new Date(timeVal)) );
        }

    }

}
