package com.alnolix.de.jcomm;

import com.alnolix.de.jutils.ByteBuffer;

/**
 * Connection decorator to perform simple statistics on
 * data transferred through the decorated connection.
 */
public class StatisticalConnection extends ConnectionDecorator
{
	/**
	 * Construct statistical decorator for given Connection.
	 *
	 * @param nestedConnection connection to be decorated
	 * @throws CommException if the decorator cannot be created
	 */
	public StatisticalConnection(Connection nestedConnection) throws CommException
	{
		super(nestedConnection);
		decoratorName_ = "StatisticalConnection (";
		decoratorName_ += getConnectionName();
		decoratorName_ += ")";
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void destroy() throws CommException
	{
		super.destroy();
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public String toString()
	{
		String str = decoratorName_ + " ";
		str += bytesRead_;
		str += " bytes read, ";
		str += bytesWritten_;
		str += " bytes written";
		return str;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	protected synchronized void doHandleMessage(String className, String command, ByteBuffer data, ByteBuffer result) throws
			CommException
	{
		// Class names and commands match case-insensitively; other class names are ignored, but an
		// unknown command for "stats" throws.
		if (className.compareToIgnoreCase("stats") == 0)
		{
			if (command.compareToIgnoreCase("activate") == 0)
			{
				activate();
			}
			else if (command.compareToIgnoreCase("deactivate") == 0)
			{
				deActivate();
			}
			else
			{
				CommException ce = new CommException(getName());
				ce.appendInfo("handleMessage(\"" + className + "\", \"" + command + "\", "
						+ "...): command is invalid (not supported)");
				throw ce;
			}
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	protected int doRead(byte[] buf, int timeout) throws CommException
	{
		// Any read or write starts time measurement implicitly; only deActivate() stops it.
		activate();
		int length = super.doRead(buf, timeout);
		// The lock is taken only for the counter update, so a blocking read does not hold the
		// monitor and getters stay responsive.
		synchronized (this)
		{
			bytesRead_ += length;
		}
		return length;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	protected int doWrite(byte[] buf) throws CommException
	{
		activate();
		int length = super.doWrite(buf);
		synchronized (this)
		{
			bytesWritten_ += length;
		}
		return length;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	protected synchronized void doClear() throws CommException
	{
	}

	// public API

	/**
	 * Get total number of bytes read.
	 *
	 * @return number of bytes read
	 */
	public synchronized int getBytesRead()
	{
		return bytesRead_;
	}

	/**
	 * Get total number of bytes written.
	 *
	 * @return number of bytes written
	 */
	public synchronized int getBytesWritten()
	{
		return bytesWritten_;
	}

	/**
	 * Restart time measurement (e.g. to determine a connection's
	 * read/write throughput).
	 */
	public synchronized void activate()
	{
		if (active_)
		{
			return;
		}
		activated_ = System.currentTimeMillis();
		active_ = true;
	}

	/**
	 * Stop time measurement.
	 * Time since call to <em>activate()</em> is added to current active
	 * time.
	 */
	public synchronized void deActivate()
	{
		if (!active_)
		{
			return;
		}
		long now = System.currentTimeMillis();
		long millisActive = now - activated_;
		activeTime_ += millisActive;
		active_ = false;
	}

	/**
	 * Get active time (total time between <em>activate()</em> and
	 * <em>deActivate()</em> calls) in milliseconds.
	 *
	 * @return active time in milliseconds
	 */
	public synchronized long getActiveTime()
	{
		if (!active_)
		{
			return activeTime_;
		}
		// While active, the running interval is included without stopping the measurement.
		long now = System.currentTimeMillis();
		long millisActive = now - activated_;
		return activeTime_ + millisActive; // currently active
	}

	/**
	 * Format bandwidth to appropriate unit based on volume.
	 *
	 * @return formatted String, e.g. "250 MB/sec"
	 */
	public static String formatBandwidth(float bytesPerSec)
	{
		// Bytes from 101 up to 102400 per second stay in Byte/sec, e.g. 51200 B/s is shown as
		// "51200.0 Byte/sec"; 157286400 B/s is shown as "150.0 MB/sec".
		if (bytesPerSec > (1024 * 1024 * 100)) // > 100 MB/sec
		{
			return "" + (bytesPerSec / 1024 / 1024) + " MB/sec";
		}
		else if (bytesPerSec > (1024 * 100)) // > 100 KB/sec
		{
			return "" + (bytesPerSec / 1024) + " KB/sec";
		}
		else if (bytesPerSec > 100) // > 100 Byte/sec
		{
			return "" + (bytesPerSec) + " Byte/sec";
		}
		else
		{
			// 100 B/s or less is shown per minute, e.g. 2 B/s gives "120.0 Byte/min".
			return "" + (bytesPerSec * 60) + " Byte/min";
		}
	}

	/**
	 * Get current read bandwidth (based on read volume and active time).
	 *
	 * @return bytes read per second
	 */
	public float getBytesReadPerSecond()
	{
		float seconds = getActiveTime() / 1000F;
		// Active time is floored at half a second, e.g. 1000 bytes read in 0.1 s gives 2000 B/s
		// rather than 10000, and zero active time does not divide by zero.
		if (seconds < 0.5)
		{
			seconds = 0.5F; // result for short time intervals
		}
		// aren't interesting as exact values
		return (getBytesRead() / seconds);
	}

	/**
	 * Get current write bandwidth (based on write volume and active time).
	 *
	 * @return bytes written per second
	 */
	public float getBytesWrittenPerSecond()
	{
		float seconds = getActiveTime() / 1000F;
		if (seconds < 0.5)
		{
			seconds = 0.5F; // result for short time intervals
		}
		// aren't interesting as exact values
		return (getBytesWritten() / seconds);
	}

	/**
	 * Simple API: get String representation of
	 * Bandwidth.
	 *
	 * @return formatted Strings, e.g. "150.0 KB/sec in, 1.75 MB/sec out"
	 */
	public String getBandwidth()
	{
		String str = "";
		str += formatBandwidth(getBytesReadPerSecond());
		str += " in, ";
		str += formatBandwidth(getBytesWrittenPerSecond());
		str += " out";
		return str;
	}

	/**
	 * Totals are ints, limiting them to 2147483647 bytes.
	 */
	private int bytesRead_ = 0;
	private int bytesWritten_ = 0;
	private boolean active_ = false;
	private long activated_ = 0;
	private long activeTime_ = 0;
}
