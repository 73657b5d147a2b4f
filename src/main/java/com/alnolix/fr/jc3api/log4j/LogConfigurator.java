/*
 * Holds logging settings in fields with defaults, lets the setters change them, and applies them
 * all in configure. configure resets the root logger, attaches a size-based rolling file appender
 * and a Logcat appender, then applies the per-logger levels. A setter called after configure has
 * no effect until configure runs again.
 */
package com.alnolix.fr.jc3api.log4j;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Configures Log4j 1 on Android: the root logger writes to a rolling log file and to Logcat.
 */
public class LogConfigurator {
	private Level rootLevel_ = Level.DEBUG;
	private String fileName_ = "jc3api.log";
	private String filePattern_ = "%d - [%p::%c] - %m%n";
	private String logCatPattern_ = "%m%n";
	private String logCatTagPattern_ = "%c";
	/**
	 * Passed to setMaxBackupIndex: the number of rolled-over backup files kept, 5 by default.
	 */
	private int maxBackupSize_ = 5;
	/**
	 * 512 * 1024 = 524288 bytes; once the file passes this size it rolls over to a backup.
	 */
	private long maxFileSize_ = 512 * 1024;
	/**
	 * Per-logger levels keyed by logger name; setting the same name twice keeps only the last
	 * level.
	 */
	private final Map<String, Level> levels_ = new HashMap<String, Level>();

	public void setRootLevel(Level level) { rootLevel_ = level; }
	public void setFileName(String fileName) { fileName_ = fileName; }
	public void setFilePattern(String filePattern) { filePattern_ = filePattern; }
	public void setLogCatPattern(String logCatPattern) { logCatPattern_ = logCatPattern; }
	public void setLogCatTagPattern(String logCatTagPattern) { logCatTagPattern_ = logCatTagPattern; }
	public void setMaxBackupSize(int maxBackupSize) { maxBackupSize_ = maxBackupSize; }
	public void setMaxFileSize(long maxFileSize) { maxFileSize_ = maxFileSize; }
	public void setLevel(String loggerName, Level level) { levels_.put(loggerName, level); }

	public void configure() {
		Logger root = Logger.getRootLogger();
		// Clears earlier appenders first, so a second configure call does not write every line
		// twice.
		root.removeAllAppenders();
		root.setLevel(rootLevel_);
		try {
			RollingFileAppender file = new RollingFileAppender(new PatternLayout(filePattern_), fileName_);
			file.setMaxBackupIndex(maxBackupSize_);
			file.setMaximumFileSize(maxFileSize_);
			root.addAppender(file);
		} catch (IOException e) {
			// If the file cannot be opened, the error goes straight to Logcat and logging carries
			// on with the Logcat appender only.
			Log.e("LogConfigurator", "Cannot open log file " + fileName_ + " : " + e);
		}
		root.addAppender(new LogCatAppender(new PatternLayout(logCatPattern_), new PatternLayout(logCatTagPattern_)));
		// Applied after the root level, so these loggers override it; loggers not listed inherit
		// the root level.
		for (Map.Entry<String, Level> e : levels_.entrySet())
			Logger.getLogger(e.getKey()).setLevel(e.getValue());
	}

	/** Appender writing each event to Logcat at its level. */
	static class LogCatAppender extends AppenderSkeleton {
		private final PatternLayout tagLayout_;

		LogCatAppender(PatternLayout layout, PatternLayout tagLayout) {
			setLayout(layout);
			tagLayout_ = tagLayout;
		}

		@Override
		protected void append(LoggingEvent event) {
			// The tag comes from its own layout, by default %c, the logger name; the message comes
			// from the main layout.
			String tag = tagLayout_.format(event);
			String msg = getLayout().format(event);
			int level = event.getLevel().toInt();
			// Checked from the highest threshold down: FATAL also maps to Log.e, and TRACE (5000)
			// falls through to Log.d together with DEBUG.
			if (level >= Level.ERROR_INT)
				Log.e(tag, msg);
			else if (level >= Level.WARN_INT)
				Log.w(tag, msg);
			else if (level >= Level.INFO_INT)
				Log.i(tag, msg);
			else
				Log.d(tag, msg);
		}

		@Override
		public void close() {
		}

		@Override
		public boolean requiresLayout() {
			return true;
		}
	}
}
