/*
 * Adapts a pair of Java input and output streams to the connection base, adding read and write
 * timeouts on top of streams that have none of their own. Construction measures how long a short
 * sleep really takes and derives a poll base and a timing deviation from it. doConcreteRead uses
 * these two values to size its sleeps while it polls available(), so that read() is only called
 * for bytes that are already there. doConcreteWrite either writes byte by byte, charging each
 * byte's time against the write timeouts, or writes the whole buffer in one call. Once end of
 * stream has been read, the connection remembers it and the next read throws.
 */
package com.alnolix.de.jcomm;

import com.alnolix.de.jlog.LogUtil;
import com.alnolix.de.jutils.ByteBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A connection based on java streams
 *
 */
public class JavaStreamConnection
        extends ConcreteConnectionBase {

    // the logger-name of the special logger used for all stream-classes
    // derived classes also must use the same name for their any logging
    // to prevent from lots of 'duplicated' logging
    protected Logger streamLogger_;


    /**
     * The streams as passed to the constructor, used directly for every read and write.
     */
    private InputStream input_;
    private OutputStream output_;
    /**
     * Fixed to "javastream" in construct and returned by getName, so every exception raised in
     * this class carries that name.
     */
    private String name_;
    /**
     * Set when read() returns -1; the bytes already read in that call are still returned, and
     * every later doConcreteRead throws ConnectionClosedByPeerException. construct is the only
     * place that clears it.
     */
    private boolean eofRead_;

    /**
     * In milliseconds. It is derived as the measured duration of one sleep(1) minus one, clamped
     * to 0..100. It is used as a jitter margin near the end of a poll wait, and half of it is
     * added to the estimated elapsed time after each sleep.
     */
    private long maxDeviation_;             // msec max einen poll von der Systemzeit abweichen darf

    /**
     * In milliseconds, one of 5, 10 or 20 after estimatePollBase; every poll sleep in
     * doConcreteRead is a multiple of it, except the sleeps near the end of the wait.
     */
    private int pollBase_;          // msec fuer minimale Zeiteinheit (Basis)

    // if input is available or at least eof reached, we can
    // be sure we would not block if we read

    public JavaStreamConnection(InputStream input,
                                OutputStream output)
            throws CommException {
        // Defaults are 60 s total and 6 s per character for both reading and writing, in
        // milliseconds, following the order of the second constructor's parameters.
        super(
                60000L,
                6000L,
                60000L,
                6000L,
                null);
        construct(input, output);
    }

    public JavaStreamConnection(InputStream input,
                                OutputStream output,
                                long readTotalTimeout,
                                long readCharTimeout,
                                long writeTotalTimeout,
                                long writeCharTimeout)
            throws CommException {
        super(
                readTotalTimeout,
                readCharTimeout,
                writeTotalTimeout,
                writeCharTimeout,
                null);
        construct(input, output);
    }

    /**
     * Stores the streams, resets the state and measures the timing; the three sleeps in
     * estimatePollBase make construction take at least a few milliseconds.
     */
    protected void construct(InputStream input, OutputStream output) {
        input_ = input;
        output_ = output;

        streamLogger_ = Logger.getLogger("com.alnolix.de.jcomm.stream");
        streamLogger_.finest("*** It is recommended to set the logger `com.alnolix.de.jcomm.stream' to level `Fine' or at least `Finer' to avoid poll-logging.");

        name_ = "javastream";

        eofRead_ = false;

        // These starting values only last until estimatePollBase overwrites both.
        maxDeviation_ = 0;
        pollBase_ = 10;

        this.estimatePollBase();

        // sanity check of the estimated timing values

        if ((maxDeviation_ < 0) || (maxDeviation_ > 100)) {
            streamLogger_.info("warning, strange maxDeviation_ ("
                    + maxDeviation_ + " ms), probably this won't work well");
        }

        if ((pollBase_ < 2) || (pollBase_ > 100)) {
            streamLogger_.info("warning, strange pollBase_ ("
                    + pollBase_ + " ms), probably this won't work well");
        }

        if ((10 * pollBase_) < maxDeviation_) {
            streamLogger_.info("warning, 10 * pollBase_ ("
                    + (10 * pollBase_) + " ms) is less than maxDeviation_ ("
                    + maxDeviation_ + " ms), probably this won't work well");
        }

        Logger ctrlLogger = Logger.getLogger("com.alnolix.de.jcomm.ctrl");
        ctrlLogger.finest("JavaStreamConnection " + name_
                + " constructed ( poll base = " + pollBase_
                + " ms)");
    }

    // schätzt ab, wie lange eine 1ms sleep() tatsächlich braucht,
    // und leitet daraus pollBase_ und maxDeviation_ ab

    protected void estimatePollBase() {
        // Three sleep(1) calls are timed together and averaged, so a coarse clock or scheduler
        // shows up as a larger time per sleep.
        long timestart = System.currentTimeMillis();
        for (int s = 0; s < 3; s++) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException ex) {
                // this can only happen due to explicit programmatic interrupt()
                break;
            }
        }
        long elapsed = System.currentTimeMillis() - timestart;

        // Integer division; for example, 7 ms elapsed gives perSleep 2, which selects pollBase_ 5
        // and maxDeviation_ 1.
        long perSleep = elapsed / 3;

        // schalte minimale zeitbasis um, je nach gemessener Dauer eines sleep(1)

        if (perSleep < 10) {
            pollBase_ = 5;
        } else {
            if (perSleep < 50) {
                pollBase_ = 10;
            } else {
                pollBase_ = 20;
            }
        }

        // A perSleep of 0 would give -1 here, which the check below raises to 0.
        maxDeviation_ = perSleep - 1;

        if (maxDeviation_ < 0) {
            // dies sollte niemals auftreten

            streamLogger_.info("calculated negative timing deviation ("
                    + maxDeviation_ + ") - this should be impossible!"
                    + " Using zero deviation instead.");
            maxDeviation_ = 0;
        }

        if (maxDeviation_ > 100) {
            // werte über 100ms sollten nicht vorkommen

            streamLogger_.info("calculated timing deviation ("
                    + maxDeviation_ + ") is larger that 100 ms."
                    + " This looks strange."
                    + " For safety the value is limited to 100 ms.");
            // When perSleep is above 101 the value is capped here, while pollBase_ stays at 20.
            maxDeviation_ = 100;
        }

        // The logged range of 2 to 25 times pollBase_ matches the shortest and longest comfortable
        // sleeps chosen in doConcreteRead; sleeps near the end of a wait can be shorter.
        streamLogger_
                .finest(" poll base = "
                        + pollBase_ + " ms (elapsed = " + elapsed
                        + " ms) --> poll delay between "
                        + (2 * pollBase_) + " and "
                        + (25 * pollBase_) + " ms (timing deviation = "
                        + maxDeviation_ + " ms)");

    }

    public void destroy()
            throws CommException {
        // The base teardown runs first; if it throws, the log line below is skipped.
        super.destroy();

        Logger ctrlLogger = Logger.getLogger("com.alnolix.de.jcomm.ctrl");
        ctrlLogger.finest("JavaStreamConnection destroyed");
    }

    public void handleMessage(String command,
                              String parameter,
                              ByteBuffer buffer1,
                              ByteBuffer buffer2)
            throws CommException {

        // The base class handles the message first, and "stream" is rejected here only if that
        // call returns normally; the comparison ignores case, so "STREAM" also throws.
        super.handleMessage(command, parameter, buffer1, buffer2);

        if (command.compareToIgnoreCase("stream") == 0) {
            CommException wrapex = new CommException(this.getName());
            wrapex.appendInfo("handleMessage(\"" + command
                    + "\", \"" + parameter
                    + "\", ...): command is"
                    + " invalid (not supported)");
            throw wrapex;
        }
    }

    /**
     * Declared to throw CommException, but it only returns the fixed name.
     */
    public String getName() throws CommException {
        return name_;
    }

    public void getNetworkInfo(StringBuffer type,
                               StringBuffer address,
                               StringBuffer port,
                               StringBuffer options)
            throws CommException {

        // The arguments are output parameters: type is replaced with "javastream", address and
        // port are emptied, and options is left as the caller passed it.
        type.replace(0, type.length(), "javastream");
        address.replace(0, address.length(), "");
        port.replace(0, port.length(), "");
    }

    /**
     * get Write mode
     *
     * @param buffer  bytes to write
     * @param timeout current write timeout
     * @return true to write bytes in a loop of single byte writes, else
     * false to write all bytes in one write call
     */

    protected boolean getWriteMode(byte[] buffer, ConnectionTimeouts timeout) {
        // True means single-byte writes. Both checks below can only turn it off, so byte mode
        // needs a buffer of at most 12 bytes and a current timeout of at most 10000 ms. For
        // example, 8 bytes with 2000 ms give true, and 8 bytes with 15000 ms give false.
        boolean ret = true;

        if (buffer.length > 12) {
            streamLogger_.fine("getWriteMode long buffer ("
                    + buffer.length + " > 12 bytes) will "
                    + " write in one chunk!");
            ret = false;    // lange Puffer als ein Rutsch!
        }

        if (timeout.getCurrentTimeout() > 10000) {
            streamLogger_.fine("getWriteMode long timeouts ("
                    + timeout.getCurrentTimeout() + " > 10 sec): "
                    + "will write in one chunk!");
            ret = false;
        }

        return ret;
    }

    protected int doConcreteWrite(byte[] buffer) throws CommException {
        //
        // short buffers with short timeouts are written byte by byte,
        // reducing the timeout after each byte; everything else is
        // written in one chunk.
        //
        ConnectionTimeouts writeTimeouts = getWriteTimeouts();
        // The byte loop reduces this timeouts object in place, so the time left shrinks from byte
        // to byte.
        boolean singleWrite = getWriteMode(buffer, writeTimeouts);

        long timestart = System.currentTimeMillis();

        if (singleWrite) {

            int bytes_written = 0;

            // pos advances only through bytes_written at the bottom of the loop; an empty buffer
            // skips the loop and returns 0.
            for (int pos = 0; pos < buffer.length; ) {

                try {
                    long timepartstart = System.currentTimeMillis();
                    byte b = buffer[pos];
                    output_.write(b);
                    // Flushing after each byte pushes it out before the next one is timed, so
                    // elapsed covers handing the byte to the stream, not just buffering it.
                    output_.flush();
                    bytes_written = pos + 1;

                    long now = System.currentTimeMillis();
                    long elapsed = now - timepartstart;
                    long alreadyelapsed = now - timestart;

                    // Only the time of this byte's write and flush is charged; the loop's own work
                    // between bytes is not counted.
                    writeTimeouts.reduceLeftTotalTimeoutBy(elapsed);

                    if (streamLogger_.isLoggable(Level.FINEST)) {
                        streamLogger_
                                .finest("doConcreteWrite in loop 0: wrote a byte ("
                                        + LogUtil.getBinaryToHexStr(
                                        buffer, pos, 1) + "), elapsed = "
                                        + elapsed + " ms (left intercharacter timeout = "
                                        + writeTimeouts.getCurrentTimeout()
                                        + " ms, elapsed total = " + alreadyelapsed + "ms)");
                    }
                } catch (IOException e) {
                    streamLogger_.finest("doConcreteWrite: IOException: " + e);
                    // I/O errors are wrapped with the connection name, and the count of bytes
                    // written before the failure is not reported.
                    throw new CommException(e, this.getName());
                }

                // Once the timeouts report expiry, the loop stops after the byte just written, so
                // the return value can be less than buffer.length; the caller gets a partial count
                // instead of an exception.
                if (writeTimeouts.isTimedout()) {
                    break;
                }

                if (bytes_written >= buffer.length) {
                    break;
                }
                pos = bytes_written;
            }
            if (bytes_written == buffer.length) {
                streamLogger_.finest("buffer written completely --> done.");
            }
            // The number of bytes actually written, from 0 to buffer.length.
            return bytes_written;
        } else {

            //
            // write whole buffer at once
            //
            try {
                // On this path the write timeouts are not reduced; they only chose the mode.
                output_.write(buffer);
                output_.flush();

                long now = System.currentTimeMillis();
                long elapsed = now - timestart;

                if (streamLogger_.isLoggable(Level.FINEST)) {
                    streamLogger_
                            .finest("doConcreteWrite in one chunk: wrote all "
                                    + buffer.length
                                    + " bytes ("
                                    + LogUtil.getBinaryToHexStr(buffer, 0,
                                    buffer.length) + "), elapsed = "
                                    + elapsed + "ms");
                }
                // The full length is reported because OutputStream.write(byte[]) either writes all
                // the bytes or throws.
                return buffer.length;
            } catch (IOException e) {
                streamLogger_.finest("doConcreteWrite: IOException: " + e);
                throw new CommException(e, this.getName());
            }
        }
    }


    // polls input_.available() with sleeps adapted to the time left,
    // so that read() is only called when it will not block.
    protected int doConcreteRead(byte[] buffer, int bufsize) throws CommException {
        // Once EOF has been seen, the call fails with the closed-by-peer exception instead of
        // reading again.
        if (eofRead_) {
            streamLogger_
                    .finest("doConcreteRead already read EOF --> throwing ConnectionClosedByPeerException ");
            CommException wrapex = new ConnectionClosedByPeerException(
                    this.getName());
            wrapex.appendInfo("Read EOF, closed by peer.");
            throw wrapex;
        }

        ConnectionTimeouts readTimeouts = getReadTimeouts();

        // nread is also the offset in buffer where the next chunk goes; it is limited by bufsize,
        // not by buffer.length.
        int nread = 0;  // total number of bytes read
        int loopcount = 0;
        int bytesread = 0;  // number of bytes read in this one read
        
        
        // Each pass waits for data, reads at most what is available, and then charges the full
        // time of the pass against the read timeouts.
        do {
            long timestart = System.currentTimeMillis();
            if (streamLogger_.isLoggable(Level.FINEST)) {
                streamLogger_.finest("doConcreteRead (at pos = "
                        + nread + " of " + bufsize + "): "
                        + "left " + ((nread == 0) ? "total" : "intercharacter")
                        + " timeout = " + readTimeouts.getCurrentTimeout()
                        + " ms");
            }

            //
            // read available chunk
            //
            int available = 0;

            try {
                // The first check comes before any sleep, so data that is already waiting is read
                // without delay.
                available = input_.available();

                // loop while streaming-#available() is 0
                long wleft = readTimeouts.getCurrentTimeout();
                // elapsedtotal counts this pass's estimated waiting. wleft is fixed at the start
                // of the pass, and the wait is only charged to the timeouts after the read below.
                long elapsedtotal = 0;

                loopcount = 0;

                // Ends when data arrives or when the estimated wait reaches wleft; if wleft is 0
                // or less, no poll happens and available keeps the first value read.
                while ((available == 0) && (elapsedtotal < wleft)) {
                    long after_available_delta = wleft - elapsedtotal;

                    // Example with pollBase_ 10 and a 6000 ms wait: the first five polls sleep 100
                    // ms and later ones 250 ms while at least 1000 ms remain. Below 1000 ms the
                    // sleeps are 100 ms, below 250 ms they are 50 ms, and from there down to the
                    // near-end threshold they are 20 ms.
                    int sleeptime;
                    // Near-end example: pollBase_ 10 and maxDeviation_ 4 give a threshold of 44
                    // ms. With 30 ms left, dev is 2 and the sleep is 30 - 2 + 1 = 29 ms; the sleep
                    // is never below 1 ms.
                    if (after_available_delta < ((4 * pollBase_) + maxDeviation_)) {
                        // at the end (almost), finish fast with short poll delays

                        sleeptime = (int) after_available_delta;

                        if (maxDeviation_ != 0) {
                            // take safety/jitter/deviation into account
                            int dev = (int) (maxDeviation_ / 2);
                            sleeptime = sleeptime - dev + 1;
                        }
                        if (sleeptime < 1) {
                            sleeptime = 1;
                        }

                    } else {
                        // rather comfortable waittime and lots of pollcount left
                        //
                        if (after_available_delta < (10 * pollBase_)) {
                            // comfortable, wait quite short
                            sleeptime = (2 * pollBase_);
                        } else if (after_available_delta < (25 * pollBase_)) {
                            // comfortable, medium sleep
                            sleeptime = (5 * pollBase_);
                        } else if ((after_available_delta >= (100 * pollBase_)) && (loopcount >= 5)) {
                            // comfortable, larger sleep
                            sleeptime = (25 * pollBase_);
                        } else {
                            // comfortable, but not yet that much elapsedtime
                            sleeptime = (10 * pollBase_);
                        }
                    }

                    if (streamLogger_.isLoggable(Level.FINEST)) {
                        streamLogger_.finest("doConcreteRead poll in loop "
                                + loopcount + ": delayed "
                                + elapsedtotal + " ms is less than "
                                + wleft
                                + " ms, " + after_available_delta
                                + " ms left --> sleep(" + sleeptime + ")");
                    }

                    long lsleeptime = sleeptime;

                    try {
                        Thread.sleep(lsleeptime);
                        // Elapsed time is estimated as the requested sleep plus half the deviation
                        // instead of reading the clock each time. An interrupt ends the polling
                        // and keeps the thread's interrupt status set.
                        elapsedtotal += lsleeptime;
                        // Example: a 100 ms sleep with maxDeviation_ 4 adds 102 ms to the
                        // estimate.
                        elapsedtotal += (maxDeviation_ / 2);
                    } catch (InterruptedException ex) {
                        // this can only happen due to explicit programmatic interrupt()
                        Thread.currentThread().interrupt();
                        // Leaving the poll loop with available still 0 makes toRead 0 below, so
                        // the call returns the bytes read so far.
                        break;
                    }

                    // Checked right after each sleep, so data that arrives ends the wait at once.
                    available = input_.available();

                    loopcount++;

                    // resync the calculated time with the system clock

                    if (((loopcount % 10) == 0) || ((wleft - elapsedtotal) < 250)) {
                        // The measured value starts at this pass's timestart, so it also includes
                        // the logging and available() time that the estimate leaves out. Resyncing
                        // every tenth poll and within the last 250 ms keeps the estimate from
                        // drifting before the wait ends.
                        long sysmeasured = System.currentTimeMillis() - timestart;

                        if (streamLogger_.isLoggable(Level.FINEST)) {
                            streamLogger_.finest("doConcreteRead clock sync:"
                                    + "  calculated = " + elapsedtotal
                                    + " ms, measured = " + sysmeasured
                                    + " ms (deviation since last sync = " + (sysmeasured - elapsedtotal) + " ms)");
                        }
                        elapsedtotal = sysmeasured;
                    }
                }
            } catch (IOException e) {
                streamLogger_.finest("doConcreteRead input_.available(): IOException: " + e);
                // I/O errors from available() are wrapped with the connection name, and bytes
                // already placed in buffer by earlier passes are not returned.
                throw new CommException(e, this.getName());
            }

            // Example: with bufsize 64 and nread 10, 100 available bytes give 54 to read, and 5
            // available give 5.
            int toRead = bufsize - nread;

            if (available <= toRead) {
                // max read so much as we have
                toRead = available;
            }

            if (streamLogger_.isLoggable(Level.FINEST)) {
                streamLogger_.finest("doConcreteRead (at pos = "
                        + nread + " of " + bufsize + "): " + "toRead = "
                        + toRead + " of " + available
                        + " bytes available");
            }

            // toRead is 0 only when nothing is available, after a timeout or an interrupt, or when
            // the buffer is full.
            if (toRead == 0) {
                // nothing to read, this can be:
                // - timeout reached (available == 0)
                // - bufsize reached  (nread == bufsize)

                if (available == 0) {
                    streamLogger_.finest("doConcreteRead: timed out --> done.");
                }

                if (nread == bufsize) {
                    streamLogger_.finest("doConcreteRead: buffer full --> done.");
                }

                return nread;
            }

            if (toRead < 0) {
                streamLogger_.warning("Bug in JavaStreamConnection: calculated negative toRead!");
            }

            if ((nread >= bufsize) && (toRead > 0)) {
                streamLogger_.warning("Bug in JavaStreamConnection: pos >= bufsize but toRead!");
            }

            try {
                // toRead is at most available, so this read asks only for bytes reported as
                // readable without blocking; if it returns fewer, the loop takes another pass.
                bytesread = input_.read(buffer, nread, toRead);

                if (bytesread == -1) {
                    streamLogger_.finest("doConcreteRead input_.read()  returned -1 --> EOF");
                    // EOF is counted as zero bytes so that nread stays correct; the flag ends the
                    // loop and makes the next call throw.
                    bytesread = 0;
                    eofRead_ = true;
                }
            } catch (IOException e) {
                streamLogger_.finest("doConcreteRead input_.read(): IOException: " + e);
                throw new CommException(e, this.getName());
            }

            nread += bytesread;

            if (streamLogger_.isLoggable(Level.FINER)) {
                streamLogger_.finer("doConcreteRead: read = "
                        + bytesread + " of " + toRead
                        + " to read; now at pos = " + nread
                        + " of " + bufsize + " (had "
                        + available + " available, left "
                        + ((nread == 0) ? "total" : "intercharacter")
                        + " timeout = " + readTimeouts.getCurrentTimeout()
                        + "ms), bytes " + LogUtil.getBinaryToHexStr(buffer, (nread - bytesread), bytesread)
                        + (eofRead_ ? "EOF" : ""));
            }

            long timeend = System.currentTimeMillis();
            // Covers both the waiting and the reading, so each pass is charged its full duration.
            long elapsed = timeend - timestart;

            // This is the only place the read timeouts are reduced, once per pass, so the loop
            // condition's isTimedout reflects all passes so far.
            readTimeouts.reduceLeftTotalTimeoutBy(elapsed);

            if (streamLogger_.isLoggable(Level.FINEST)) {
                streamLogger_.finest("doConcreteRead after poll (took "
                        + elapsed + " ms): left "
                        + ((nread == 0) ? "total" : "intercharacter")
                        + " timeout = " + readTimeouts.getCurrentTimeout()
                        + " ms"
                        + (eofRead_ ? " EOF!" : ""));
            }
        } while (!readTimeouts.isTimedout() && (nread < bufsize) && !eofRead_);

        // The loop ends on timeout, a full buffer or EOF. A return of 0 can mean that EOF came
        // before any byte, and the next call then throws.
        if (nread == bufsize) {
            streamLogger_.finest("doConcreteRead: buffer full --> done.");
        }
        return nread;
    }
}
