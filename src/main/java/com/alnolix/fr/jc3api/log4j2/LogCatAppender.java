/*
 * Forwards Log4j log events to Android's logcat. Log4j calls the plugin factory, which falls back
 * to a default pattern layout when none is configured; the constructor then picks the charset used
 * to turn the layout's bytes back into text. Each appended event is rendered by the layout,
 * decoded, and written with the Log method that matches its level, passing along any attached
 * throwable.
 */
package com.alnolix.fr.jc3api.log4j2;

import android.util.Log;

import com.alnolix.fr.jc3api.JC3ApiParams;
import com.alnolix.fr.jc3api.JC3ApiVersionAndroid;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Implementation of a Log4j LogCat appender for android. <br />
 *
 * This class is registered in Log4j as a new appender, through the
 * PluginsInjector class. <br />
 */
@Plugin(name = "Logcat", category = "Core", elementType = "appender")
public class LogCatAppender extends AbstractAppender {
	/**
	 * Every instance writes under this one tag, a fixed prefix followed by the library version.
	 */
	private static String LOGCAT_TAG = "JC3Api_" + JC3ApiVersionAndroid.getVersion();
	private String charset;

	protected LogCatAppender(String name, Layout<? extends Serializable> layout, Filter filter, boolean ignoreExceptions) {
		super(name, filter, layout, ignoreExceptions, null);
		// A PatternLayout supplies its own charset; any other layout leaves charset null here.
		if (layout instanceof PatternLayout) {
			charset = ((PatternLayout)layout).getCharset().name();
		}
		// Reached with a null charset only when the layout is not a PatternLayout, so those
		// layouts use the library's default charset.
		if (charset == null) charset = JC3ApiParams.getCharset();
	}

	/**
	 * Log4j calls this for a Logcat appender element in its configuration, mapping attributes and
	 * nested elements to the parameters by their annotation names.
	 */
	@PluginFactory
	public static LogCatAppender createAppender(@PluginAttribute("name") String name, @PluginAttribute("ignoreExceptions") boolean ignoreExceptions,
                                                @PluginElement("Layout") Layout<? extends Serializable> layout, @PluginElement("Filter") Filter filter) {

		if (layout == null)
			layout = PatternLayout.createDefaultLayout();

		return new LogCatAppender(name, layout, filter, ignoreExceptions);
	}

	@Override
	public void append(final LogEvent event) {
		byte[] byteMsg = getLayout().toByteArray(event);
		String strMsg = null;
		try {
			// An unsupported charset name leaves strMsg null, and the event is then dropped at the
			// next check.
			strMsg = new String(byteMsg, charset);
		} catch (UnsupportedEncodingException e) {

		}
		if (strMsg == null) return;
		// Levels are compared by identity with Log4j's six standard constants, so a custom level
		// matches no branch and nothing is written; FATAL maps to Log.wtf.
		if (event.getLevel() == Level.TRACE) {
			if (event.getThrown() != null)
				Log.v(LOGCAT_TAG, strMsg, event.getThrown());
			else
				Log.v(LOGCAT_TAG, strMsg);
		} else if (event.getLevel() == Level.DEBUG) {
			if (event.getThrown() != null)
				Log.d(LOGCAT_TAG, strMsg, event.getThrown());
			else
				Log.d(LOGCAT_TAG, strMsg);
		} else if (event.getLevel() == Level.INFO) {
			if (event.getThrown() != null)
				Log.i(LOGCAT_TAG, strMsg, event.getThrown());
			else
				Log.i(LOGCAT_TAG, strMsg);
		} else if (event.getLevel() == Level.WARN) {
			if (event.getThrown() != null)
				Log.w(LOGCAT_TAG, strMsg, event.getThrown());
			else
				Log.w(LOGCAT_TAG, strMsg);
		} else if (event.getLevel() == Level.ERROR) {
			if (event.getThrown() != null)
				Log.e(LOGCAT_TAG, strMsg, event.getThrown());
			else
				Log.e(LOGCAT_TAG, strMsg);
		} else if (event.getLevel() == Level.FATAL) {
			if (event.getThrown() != null)
				Log.wtf(LOGCAT_TAG, strMsg, event.getThrown());
			else
				Log.wtf(LOGCAT_TAG, strMsg);
		}
	}
}
