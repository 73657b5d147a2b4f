package com.alnolix.fr.jc3api.concurrency;

import com.alnolix.de.jcomm.CommException;
import com.alnolix.de.jcomm.Connection;
import com.alnolix.de.jcomm.ConnectionClosedByPeerException;
import com.alnolix.de.jcomm.Connector;
import com.alnolix.de.jcomm.ConnectorCreator;
import com.alnolix.fr.jc3api.JC3ApiUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * Concurrency control : internal implementation class
 */
public class JC3ApiLockServer extends Thread
{
    protected Logger logger_;

    private int c3LockPort_;
    private String c3LockAddress_;
    private boolean c3LockRun_;
    private long childId_;
    private Vector<C3LockServerThread> childThreads_;
    private Hashtable<String, ReentrantLockExt> c3Locks_;

    private static JC3ApiLockServer c3LockServer_ = null;

    /**
     * Constructor
     */
    private JC3ApiLockServer ( Logger logger, int port )
    {
        logger_        = logger;
        c3LockPort_    = port;
        c3LockAddress_ = "tcpp:" + port;
        c3LockRun_     = true;
        childId_       = 1;
        childThreads_  = new Vector<C3LockServerThread>();
        c3Locks_       = new Hashtable<String, ReentrantLockExt>();
    }

    /**
     * Singleton mechanism
     */
    public synchronized static JC3ApiLockServer
    getInstance ( Logger logger, int port )
    {
        if ( c3LockServer_ == null )
        {
            // Create new instance
            c3LockServer_ = new JC3ApiLockServer(logger, port);

            logger.info("C3LOCK server " + c3LockServer_.c3LockAddress_ + " created !");
        }

        return c3LockServer_;
    }

    /**
     * Singleton mechanism
     */
    public synchronized static void
    releaseInstance ( )
    {
        // Release instance
        c3LockServer_ = null;
    }

    /**
     * Set server as terminated
     */
    private synchronized void stopServer ( ) throws CommException
    {
        // Return if server already terminated
        if ( !c3LockRun_ ) return;

        c3LockRun_ = false;
        logger_.info("Stopping C3 Lock server ...");

        // To unlock the main server thread, force a fake connection to the
        // server address
        Connection connection = null;
        Connector connector   = null;
        String clientAddr     = "tcpa:127.0.0.1:" + c3LockPort_;
        try
        {
            connector  = ConnectorCreator.createConnector(clientAddr);
            connection = connector.connect(2000);
            Thread.sleep(200);
        } // end try()
        catch ( InterruptedException e )
        {
            // Exit
            return;
        }
        finally
        {
            // Shutdown connector
            if ( connector != null )
            {
                // First shutdown connection on server side
                if ( connection != null )
                    connector.disconnect(connection);

                // Then shutdown connector on client side
                connector.destroy();
            } // end if()
        } // end finally()
    } // end stopServer()

    /**
     * Returns true if server is running
     */
    private synchronized boolean runServer ( )
    {
        return c3LockRun_;
    } // end runServer()

    /**
     * Returns true if the given string is a valid long value
     */
    private static boolean isLong ( String value )
    {
        try
        {
            Long.parseLong(value);
            return true;
        }
        catch ( NumberFormatException e )
        {
            return false;
        }
    } // end isLong()

    /***************************************************************************
     *                              C3 lock methods
     */

    /**
     * lock() function
     */
    private boolean lock ( String lock, long timeout ) throws InterruptedException
    {
        boolean doRet = false;
        ReentrantLockExt rLock = null;

        // Retrieve lock from the locks table
        synchronized ( c3Locks_ )
        {
            // Retrieve or create the associated lock
            rLock = c3Locks_.get(lock);
            if ( rLock == null )
            {
                // Create the new lock instance
                rLock = new ReentrantLockExt();

                // Store the lock
                c3Locks_.put(lock, rLock);
            } // end if()
        } // end synchronized()

        // Check if lock is already acquired
        if ( rLock.isLocked() && rLock.isHeldByCurrentThread() )
        {
            // Warn if lock is already locked
            logger_.warn("Current thread is already owning lock `" + lock + "'");
            doRet = false;
        }
        else
        {
            if ( rLock.tryLock(timeout, TimeUnit.MILLISECONDS) )
            {
                // Successfull lock
                doRet = true;
            } // end if()
            else
            {
                // Timeout exceeded
                doRet = false;
            } // end else()
        } // end else()

        return doRet;
    } // end lock() function

    /**
     * unlock() function
     */
    // return false on error
    private boolean unlock ( String lock )
    {
        ReentrantLockExt rLock = null;

        // Retrieve the associated lock
        synchronized ( c3Locks_ )
        {
            rLock = c3Locks_.get(lock);
        } // end synchronized()

        // if the lock is defined
        if ( rLock != null )
        {
            // Check if lock is unlocked
            if ( !rLock.isLocked() )
            {
                // Warn !
                logger_.warn("Received attempt to unlock `" + lock +
                "' which is not locked");
            } // end if
            else
            {
                // Check if lock is held by current thread
                if ( rLock.isHeldByCurrentThread() )
                {
                    // Unlock lock
                    rLock.unlock();
                    return true;
                } // end if()
                else
                {
                    // Warn !
                    logger_.warn("Received attempt to unlock `" + lock +
                        "' by a thread not owning the lock");
                } // end else()
            } // end else()
        } // end if()

        // return false
        return false;
    } // end unlock() function

    /**
     * isLocked() function
     */
    // return false if the lock is unknown or not locked
    private boolean isLocked ( String lock )
    {
        ReentrantLockExt rLock = null;

        // Retrieve the associated lock
        synchronized ( c3Locks_ )
        {
            rLock = c3Locks_.get(lock);
        } // end synchronized()

        // if the lock is defined
        return ( rLock != null ) ? rLock.isLocked() : false;
    } // end isLocked() function

    /**
     * Unlock all locks owned by current thread
     */
    private void unlockAll ( )
    {
        // Unlock all lock owned by current thread
        synchronized ( c3Locks_ )
        {
            // Scan for all associated locks
            ReentrantLockExt rLock = null;
            for ( String lock : c3Locks_.keySet() )
            {
                // Retrieve lock
                rLock = c3Locks_.get(lock);

                // Unlock the lock if locked by current thread
                if ( rLock.isLocked() && rLock.isHeldByCurrentThread() )
                {
                    // Warn !
                    logger_.warn("Releasing lock `" + lock + "' !");

                    // Unlock the lock
                    rLock.unlock();
                } // end if()
            } // end for()
        } // end synchronized()
    } // end unlockAll()

    /**
     * getLockInfos() function : debug / display purpose
     */
    private List<String> getLockInfos ( )
    {
        synchronized ( c3Locks_ )
        {
            // Initialize list to null
            List<String> lockInfos = null;

            // Scan for all associated locks
            ReentrantLockExt rLock = null;
            for ( String lock : c3Locks_.keySet() )
            {
                // Retrieve lock
                rLock = c3Locks_.get(lock);

                // Allocate list if necessary
                if ( lockInfos == null )
                    lockInfos = new ArrayList<String>();

                // Prepare the lock information as follow:
                //  * lock `<lockName>' locked by <threadName>
                // OR
                //  * lock `<lockName>' unlocked
                String lockInfo = "lock `" + lock + "' ";
                lockInfo += rLock.isLocked() ?
                    "locked by " + rLock.getOwnerStr() : "unlocked";

                // Store lock information in the list to return
                lockInfos.add(lockInfo);
            } // end for()

            // Return built list
            return lockInfos;
        } // end synchronized()
    } // end getLockInfos() function

    /***************************************************************************
     *                       C3 lock server child threads
     */

    /**
     * Create a new child thread and append it to childThreads_ vector
     */
    private C3LockServerThread createChildThread ( Connector connector,
        Connection connection )
    {
        // Allocate new thread
        logger_.debug("Creating new C3LockServerThread `" +
                      childId_ + "' and adding to pool...");
        C3LockServerThread child = new C3LockServerThread(connector,
            connection, childId_++);

        // Append thread to child threads vector
        synchronized ( childThreads_ )
        {
            // Append thread
            childThreads_.add(child);
        } // end synchronized()

        // Return calculated thread
        return child;
    } // end createChildThread

    /**
     * Dispose the current child thread: This method is called by the
     * C3LockServerThread at termination
     */
    private void disposeChildThread ( C3LockServerThread thread, long id )
    {
        logger_.debug("C3LockServerThread `" +
                      id + "' has finished, removing from pool...");

        // Lock child thread vector
        synchronized ( childThreads_ )
        {
            // Dispose the thread
            if ( !childThreads_.removeElement(thread) )
            {
                // Warn thread not found
                logger_.error("Error, thread not found in pool !");
            } // end if()
            else
            {
                logger_.debug("Ok, thread successfully removed !");
            } // end else()

            // Notify that a thread has been removed
            childThreads_.notify();
        } // end synchronized()
    } // end disposeChildThread() function

    /**
     * Wait for thread termination
     */
    private void waitForChilds ( )
    {
        synchronized ( childThreads_ )
        {
            // Wait while there are still threads
            while ( childThreads_.size() > 0 )
            {
                // Log that we are waiting for threads
                logger_.info("Waiting for childs... still " +
                    childThreads_.size() + " threads busy");

                // Wait for threads
                try
                {
                    childThreads_.wait();
                } // end try()
                catch ( InterruptedException e ) { }
            } // end while()
        } // end synchronized()

        logger_.debug("Ok, all child threads terminated !");
    } // end waitForChilds

    /***************************************************************************
     *                        C3 LOCK Server thread
     * This thread is responsible of handling a single client connection and
     *  terminates once client session is closed
     */
    private class C3LockServerThread extends Thread
    {
        private Connector connector_;
        private Connection connection_;
        private long id_;

        /**
         * Constructor
         */
        public C3LockServerThread ( Connector connector, Connection connection,
            long childId )
        {
            // Store context
            connector_ = connector;
            connection_ = connection;
            id_ = childId;
        } // end Constructor

        /**
         * Thread inner run method
         */
        public void run ( )
        {
            try
            {
                // Accept incoming connection
                connection_.establish();

                // Create a lock base object to use writeFrame()/readFrame()
                JC3ApiLockBase lockBase = new JC3ApiLockBase(logger_, true)
                {
                    public Connection getConnection ( )
                    {
                        return connection_;
                    } // end getConnection()
                };

                // Handle client requests (c3lock commands) while client is
                // connected
                boolean reqHandled = true;
                while ( reqHandled )
                {
                    String     cmdName    = null;
                    String     cmdRet     = "OK";
                    String     cmdLog     = "C3LOCK ...";
                    String     lock       = null;
                    long       timeout    = 0L;
                    String     confId     = null;

                    // Receive next command from client (thread will wait here)
                    List<String> cmdFrame = lockBase.readFrame(
                        4294967295L);

                    // Check if bad frame
                    if ( (cmdFrame == null) || (cmdFrame.size() < 2) )
                    {
                        logger_.warn("C3LOCK bad frame received");
                        continue;
                    } // end if()

                    // Determine command: access the first item of the list
                    cmdName = cmdFrame.get(0);

                    // Build command back frame
                    List<String> retFrame = new ArrayList<String>();
                    retFrame.add(cmdName);

                    // Assign cmdLog to translated command name
                    cmdLog = "C3LOCK `" + cmdName + "' command";

                    // Access second mandatory frame field, echoed back
                    confId = cmdFrame.get(1);
                    retFrame.add(confId);

                    /*******************************************************************
                    *                     Determine and process command
                    */

                    // ALIVE
                    if ( cmdName.equals("ALIVE") )
                    {
                        // No need to process request, just answer "OK"
                        retFrame.add(cmdRet);
                    } // end if()
                    // HALT
                    else if ( cmdName.equals("HALT") )
                    {
                        // Call stopServer() method
                        JC3ApiLockServer.this.stopServer();

                        // Answer "OK"
                        retFrame.add(cmdRet);
                    } // end if()
                    // INFOS
                    else if ( cmdName.equals("INFOS") )
                    {
                        // Answer "OK"
                        retFrame.add(cmdRet);

                        // After, answer with locks infos
                        List<String> lockInfos = JC3ApiLockServer.this.
                            getLockInfos();
                        if ( lockInfos != null )
                        {
                            for ( String lockInfo : lockInfos )
                            {
                                // Append lock info
                                retFrame.add(lockInfo);
                            } // end for()
                        } // end if()
                    } // end if()
                    // LOCK
                    else if ( cmdName.equals("LOCK") )
                    {
                        // Expected: <cmd> <id> <lock> <timeout>
                        if ( (cmdFrame.size() != 4) || !isLong(cmdFrame.get(3)) )
                        {
                            // Bad parameters
                            cmdRet = "KO";

                            // Set return frame
                            retFrame.add(cmdRet);
                            retFrame.add("C3LOCK invalid parameters");
                        } // end if()
                        else
                        {
                            // Access third and fourth field: <lock> and <timeout>
                            lock = cmdFrame.get(2);
                            timeout = Long.parseLong(cmdFrame.get(3));

                            // Assign log
                            cmdLog += " (" + lock + ", TO " + timeout + "ms)";

                            // Try to lock the requested lock name
                            if ( !JC3ApiLockServer.this.lock(lock, timeout) )
                            {
                                // Cannot acquire the lock
                                cmdRet = "KO";
                            } // end if()
                            else
                            {
                                // Successfull acquirement of the lock: return "OK"
                                cmdRet = "OK";
                            } // end if()

                            // Set back return frame
                            retFrame.add(cmdRet);
                        } // end else()
                    } // end if()
                    // UNLOCK
                    else if ( cmdName.equals("UNLOCK") )
                    {
                        // Expected: <cmd> <id> <lock>
                        if ( cmdFrame.size() != 3 )
                        {
                            // Bad parameters
                            cmdRet = "KO";

                            // Set return frame
                            retFrame.add(cmdRet);
                            retFrame.add("C3LOCK invalid parameters");
                        } // end if()
                        else
                        {
                            // Access third field: <lock>
                            lock = cmdFrame.get(2);

                            // Assign log
                            cmdLog += " (" + lock + ")";

                            // Try to unlock the requested lock name
                            if ( !JC3ApiLockServer.this.unlock(lock) )
                            {
                                // Cannot to unlock lock
                                cmdRet = "KO";
                            } // end if()
                            else
                            {
                                // Successfull unlock: return "OK"
                                cmdRet = "OK";
                            } // end if()

                            // Set back return frame
                            retFrame.add(cmdRet);
                        } // end else()
                    } // end if()
                    // LOCKED
                    else if ( cmdName.equals("LOCKED") )
                    {
                        // Expected: <cmd> <id> <lock>
                        if ( cmdFrame.size() != 3 )
                        {
                            // Bad parameters
                            cmdRet = "KO";

                            // Set return frame
                            retFrame.add(cmdRet);
                            retFrame.add("C3LOCK invalid parameters");
                        } // end if()
                        else
                        {
                            // Access third field: <lock>
                            lock = cmdFrame.get(2);

                            // Assign log
                            cmdLog += " (" + lock + ")";

                            // Call isLocked()
                            if ( !JC3ApiLockServer.this.isLocked(lock) )
                            {
                                // Lock is unlocked
                                cmdRet = "KO";
                            } // end if()
                            else
                            {
                                // Lock is locked
                                cmdRet = "OK";
                            } // end if()

                            // Set cmdRet into the return frame
                            retFrame.add(cmdRet);
                        } // end else()
                    } // end if()
                    // Invalid command: Send back an error
                    else
                    {
                        // Invalid command
                        cmdRet = "KO";

                        // Set retFrame to invalid command
                        retFrame.add(cmdRet);
                        retFrame.add("C3LOCK invalid command `" + cmdName + "'");
                    } // end if()

                    /*******************************************************************
                    *                     Command to status log output
                    */
                    cmdLog = cmdLog + " " + retFrame.get(2);

                    // Output status log
                    logger_.info(cmdLog);

                    /*******************************************************************
                    *                              Send back
                    */

                    // Write retFrame
                    lockBase.writeFrame(retFrame);
                } // end while()
            } // end try()
            // Client closed session: normal case
            catch ( ConnectionClosedByPeerException e )
            {
                logger_.debug("Ok, C3LOCK client closed session");
            } // end catch()
            catch ( InterruptedException e )
            {
                logger_.warn("C3LOCK server interrupted exception: " + e);
            } // end catch()
            catch ( CommException e )
            {
                logger_.warn("C3LOCK server communication exception: ", e);
            } // end catch()
            finally
            {
                // Release all locks in all cases
                JC3ApiLockServer.this.unlockAll();

                // Disconnect client connection
                try
                {
                    connector_.disconnect(connection_);
                }
                catch ( CommException e )
                {
                    logger_.error("Failed to disconnect: " + e);
                }

                // Before terminate, dispose the current thread
                JC3ApiLockServer.this.disposeChildThread(this, id_);
            } // end finally()
        } // end run()
    } // end class C3LockServerThread

    /**
     * Inner reentrant lock class
     */
    static class ReentrantLockExt extends ReentrantLock
    {
        /**
         * Get owner string that will help identifying the owner thread of a lock
         */
        public String getOwnerStr ( )
        {
            // Retrieve the owning thread
            Thread owner = getOwner();

            // Prepare the owner string
            return ( owner != null ) ? owner.getName() : "none";
        } // end getOwnerStr()
    } // end class ReentrantLockExt()

    /***************************************************************************
     *                          C3 LOCK Server main loop
     */

    /**
     * C3 LOCK server main thread
     */
    public void run ( )
    {
        Connector  connector  = null;

        try
        {
            // Create the connector
            connector = ConnectorCreator.createConnector(c3LockAddress_);
            logger_.info("C3LOCK server " + c3LockAddress_ + " ready !");

            // Notify that server is starting
            synchronized ( this )
            {
                notify();
            } // end synchronized

            while ( true )
            {
                // Wait for client requests (thread should stop here)
                Connection connection = connector.connect();

                // Check if server still running...
                if ( !runServer() )
                {
                    // Stop everything
                    logger_.info("C3LOCK server ending ...");
                    connector.disconnect(connection);
                    break;
                } // end if()

                // Start a new thread for handling the client request
                C3LockServerThread t = this.createChildThread(connector,
                    connection);

                // Start child thread
                t.start();
            } // end while()
        } // end try()
        catch ( CommException e )
        {
            // Log server exception
            logger_.error("C3LOCK Server exception: " + e);
        } // end catch()

        // Waiting for threads to terminate
        this.waitForChilds();

        // Destroy connector
        if ( connector != null )
        {
            try
            {
                connector.destroy();
            }
            catch ( CommException e )
            { }
        } // end if()

        logger_.info("C3LOCK server " + c3LockAddress_ + " stopped !");
    } // end run() method

    /***************************************************************************
     *                              Main method
     */
    private static void usage( )
    {
        System.err.println("Usage: <JC3ApiC3LockServer> <listen port>");
        System.err.println("<listen port> = tcp_port");
        System.err.println("Example: JC3ApiC3LockServer 12050");

        System.exit(1);
    } // end usage()

    public static void main( String argv[] )
        throws Exception
    {
        // Params
        int c3LockServerPort   = 0;

        // Check parameters
        if ( argv.length != 1 )
            usage();

        // Configure log4j
        JC3ApiUtils.configureLog4j("jc3api-log4j-c3locksrv.properties");

        // Create a logger object
        Logger logger = Logger.getLogger(JC3ApiLockServer.class);

        // Retrieve the parameters
        c3LockServerPort = Integer.parseInt(argv[0]);

        // Create a new C3 Lock Server
        JC3ApiLockServer sSrv = JC3ApiLockServer.getInstance(logger,
            c3LockServerPort);

        /*******************************************************************
         *                        Run C3 lock server
         */

        // Run server
        sSrv.start();
        sSrv.join();

        // Release instance
        JC3ApiLockServer.releaseInstance();
    } // end main

    /**
     * The server itself holds no connection
     */
    public Connection getConnection ( )
    {
        return null;
    } // end getConnection()
} // end JC3ApiLockServer class
