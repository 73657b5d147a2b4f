package com.alnolix.fr.jc3api.concurrency;

import com.alnolix.fr.jc3api.JC3ApiParams;

import org.apache.log4j.Logger;

/**
 * JAVA implementation of a named mutex, based on the C3 lock server, aiming
 * to synchronize simultaneous access to some shared ressources
 */
public class JC3ApiNamedMutex
{
    // API parameters
    protected JC3ApiParams    params_;
    protected Logger          logger_;

    // lockClient_ instance
    protected JC3ApiLockClient lockClient_;

    // Named lock parameters
    protected String  lockName_;
    protected boolean lockAcquired_;

    /**
     * Constuctor
     */
    public JC3ApiNamedMutex ( JC3ApiParams apiParams, Logger logger,
                              String lockName )
    {
        // Store context and parameters
        params_       = apiParams;
        logger_       = logger;
        lockClient_   = null;
        lockName_     = lockName;
        lockAcquired_ = false;
    } // end Constructor

    /**
     * finalize() method
     */
    public void finalize ( )
    {
        this.destroy();
    } // end finalize()

    /**
     * Acquire the named mutex
     */
    public boolean acquire ( long timeout )
    {
        // First ensure that C3 lock server is running
        int c3LockServerPort = Integer.parseInt(params_.getConcurrencyTcpPort());
        boolean doRet = JC3ApiLockControl.startC3LockServer(c3LockServerPort,
            logger_);
        if ( doRet )
        {
            // Create lock client instance if not created
            if ( lockClient_ == null )
                lockClient_ = new JC3ApiLockClient(c3LockServerPort, logger_);

            // Lock the needed lock for operation
            doRet = lockClient_.lock(lockName_, timeout);
            if ( doRet )
            {
                // Store the fact that lock is acquired
                lockAcquired_ = true;
            } // end if()
        } // end if()

        // Return the same result
        return doRet;
    } // end acquire()

    /**
     * is acquire()
     */
    public boolean isAcquired ( )
    {
        int c3LockServerPort = Integer.parseInt(params_.getConcurrencyTcpPort());
        boolean doRet        = true;

        // Create lock client instance if not created
        if ( lockClient_ == null )
            lockClient_ = new JC3ApiLockClient(c3LockServerPort, logger_);

        // Ask the server whether the named lock is locked
        doRet = lockClient_.isLocked(lockName_);

        // Return the same result
        return doRet;
    } // end isAcquired()

    /**
     * release() the named mutex
     */
    public boolean release ( )
    {
        // Prepare return
        boolean doRet = true;

        // Unlock the lock
        if ( lockClient_ != null )
        {
            if ( lockAcquired_ )
            {
                doRet = lockClient_.unlock(lockName_);
                lockAcquired_ = false;
            } // end if()
            else
            {
                // Lock was not acquired
                doRet = false;
                logger_.warn("Attempt to release a lock that was not acquired !");
            } // end else()
        } // end if()

        // Return
        return doRet;
    } // end release()

    /**
     * destroy() the named mutex instance
     */
    public void destroy ( )
    {
        if ( lockClient_ != null )
        {
            // Disconnect from C3 lock server
            lockClient_.disconnect();

            // Set lock client to null
            lockClient_ = null;
        } // end if()
    } // end destroy()
} // end class JC3ApiNamedMutex
