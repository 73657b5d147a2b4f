package com.alnolix.fr.jc3api;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Logger;

/** Abstract C3 frame for JC3ApiC3RequestFrame / JC3ApiC3ResponseFrame to inherit */
public abstract class JC3ApiC3Frame {

	/* -- Members -- */

	/** APDU part of C3 frame */
	protected byte[] apdu_;

	/** JSON part of C3 frame */
	protected String json_;

	/** C3 frame byte buffer */
	protected byte[] buffer_;

	/* -- Methods -- */

	/**
	 * Build C3 frame from nothing (ie. all spaces)
	 */
	public JC3ApiC3Frame() {
		// getC3FrameSize() is called from this constructor, before subclass fields are
		// initialised, so implementations must not depend on instance fields.
		buffer_ = new byte[getC3FrameSize()];
		clear();
	}

	/**
	 * Build C3 frame from a buffer
	 *
	 * @param buf C3 frame as a byte buffer
	 * @throws IllegalArgumentException
	 */
	public JC3ApiC3Frame(byte[] buf) throws IllegalArgumentException {
		// The buffer is not blanked here. Its length must equal getC3FrameSize() exactly, or
		// IllegalArgumentException is thrown.
		setBuffer(buf);
	}

	/**
	 * Check currency
	 *
	 * @param currency Currency to check
	 * @throws IllegalArgumentException Currency is not accepted by C3Agent
	 */
	protected void checkCurrency(String currency) {
		if (currency != null) { // be tolerant here, allow not to set a currency (eg. for requests)
			JC3ApiConstants.C3Currencies curr = JC3ApiConstants.C3Currencies.findCodeNum(currency);
			if (curr == null) {
				throw new IllegalArgumentException("Cannot set currency `" + currency + "', unknown value");
			}
		}
	}

	/**
	 * Add a repeatable extra tag into extension with its value
	 * The value is split into chunks of at most 99 characters, each added as the same tag
	 *
	 * @param tag Extra tag
	 * @param value Extra tag value
	 */
	protected void setRepeatableTagValueToExtension(JC3ApiC3Tags tag, String value) {
		// A do/while loop is used so that an empty value still adds one empty tag. A 250-character
		// value is added as three tags of 99, 99 and 52 characters, in that order. A null value
		// throws NullPointerException.
		do {
			int len = (value.length() > 99) ? 99 : value.length();
			setTagValueToExtension(tag.getTag(), value.substring(0, len));
			value = value.substring(len);
		} while (value.length() > 0);
	}

	/**
	 * Get all values of a tag into the extension
	 * Note : can handle C3 repeatable extension tags
	 *
	 * @param tag Tag enum from JC3ApiC3Tags
	 *
	 * @return Tag values, or null if tag is not present into the extension
	 */
	protected String[] getAllTagValuesFromExtension(JC3ApiC3Tags tag) {
		return getAllTagValuesFromExtension(tag.getTag());
	}

	/**
	 * Get first tag value from the extension
	 *
	 * @param tagId Tag id to lookup (eg `0FBC')
	 *
	 * @return First tag value,  or null if tag is not present into the extension
	 */
	protected String getFirstTagValueFromExtension(String tagId) {
		String[] allValues = getAllTagValuesFromExtension(tagId);
		// The array returned by getAllTagValuesFromExtension() must have at least one element
		// whenever it is non-null.
		return (allValues != null) ? allValues[0] : null;
	}

	/**
	 * Get first tag value from the extension
	 *
	 * @param tag Tag enum from JC3ApiC3Tags
	 *
	 * @return First tag value, or null if tag is not present into the extension
	 */
	protected String getFirstTagValueFromExtension(JC3ApiC3Tags tag) {
		return getFirstTagValueFromExtension(tag.getTag());
	}

	/**
	 * Get tag value from the extension
	 *
	 * @param tagId Tag id to lookup (eg `0FBC')
	 *
	 * @return Tag value, or null if tag is not present into the extension
	 */
	public String getExtendedTag(String tagId) {
		return getFirstTagValueFromExtension(tagId);
	}

	/**
	 * Set tag value into the extension
	 *
	 * @param tagId Tag id to set (eg `0FBC')
	 * @param value Tag value (cannot be null)
	 */
	public void setExtendedTag(String tagId, String value) {
		setTagValueToExtension(tagId, value);
	}

	/**
	 * Get all values of a tag into th extension
	 * Note : can handle C3 repeatable extension tags
	 *
	 * @param tagId Tag id to lookup (eg `0FBC')
	 *
	 * @return Tag values, or null if tag is not present into the extension
	 */
	public String[] getExtendedTagValues(String tagId) {
		return getAllTagValuesFromExtension(tagId);
	}

	/**
	 * Set tag values into the extension
	 * Note : to add a repeatable tag, set values of the tag as an array
	 *
	 * @param tagId Tag id to set (eg `0FBC')
	 * @param values Tag value(s) (values[] cannot be null, can be of size one for non-repeatable tags)
	 */
	public void setExtendedTagValues(String tagId, String[] values) {
		// Each value is added as a separate occurrence of the same tag, in array order. A null
		// array throws NullPointerException.
		for (String value : values) {
			setExtendedTag(tagId, value);
		}
	}

	/** Clear C3 frame buffer */
	public void clear() {
		// Space (0x20) is the blank filler for every fixed-width field. A freshly cleared frame
		// reads as all spaces.
		java.util.Arrays.fill(buffer_, (byte) 0x20);
	}

	/**
	 * Get C3 frame as a byte buffer
	 *
	 * @return C3 frame as a byte buffer
	 */
	protected byte[] getBuffer() {
		return buffer_;
	}

	/**
	 * Set C3 frame as a byte buffer
	 *
	 * @param buf C3 frame as a byte buffer
	 * @throws IllegalArgumentException
	 */
	protected void setBuffer(byte[] buf) throws IllegalArgumentException {
		if (buf.length != getC3FrameSize()) {
			throw new IllegalArgumentException("Bad " + getC3FrameName() + " length " + buf.length);
		}
		// buffer_ keeps whatever nonAscii2Space() returns, and the length check above applies to
		// buf.
		buffer_ = JC3ApiUtils.nonAscii2Space(buf);
	}

	/**
	 * Get APDU part of C3 frame
	 *
	 * @return APDU part of C3 frame
	 */
	public byte[] getApdu() {
		return apdu_;
	}

	/**
	 * Set APDU part of C3 frame
	 *
	 * @param apdu APDU part of C3 frame to set
	 */
	public void setApdu(byte[] apdu) {
		apdu_ = apdu;
	}

	/**
	 * Get JSON part of C3 frame
	 *
	 * @return JSON part of C3 frame
	 */
	public String getJson() {
		return json_;
	}

	/**
	 * Set JSON part of C3 frame
	 *
	 * @param json JSON part of C3 frame to set
	 */
	public void setJson(String json) {
		json_ = json;
	}

	/* -- Access to C3 frame fields -- */

	/**
	 * Get a field of the C3 frame
	 *
	 * @param offset Field starting offset in the C3 frame
	 * @param len Field length
	 */
	protected String getField(int offset, int len) {
		try {
			// On an encoding failure the field reads as null, so callers must allow for a null
			// value.
			return JC3ApiUtils.bytes2String(buffer_, offset, len);
		}
		catch (java.io.UnsupportedEncodingException e) {}
		return null;
	}

	/**
	 * Set a field of the C3 frame
	 *
	 * @param value Field value to set (empty will fill field with spaces, null will do nothing)
	 * @param offset Field starting offset in the C3 frame
	 * @param len Field length
	 */
	protected void setField(String value, int offset, int len) {
		if (value == null) {
			return;
		} else if (len > (buffer_.length - offset)) {
			len = buffer_.length - offset;
		}
		// The whole field is blanked first, so a shorter value leaves space padding instead of
		// bytes from the previous value.
		Arrays.fill(buffer_, offset, offset + len, (byte)0x20);
		// Values longer than the field are truncated. With len 8, "ABC" is stored as "ABC"
		// followed by five spaces.
		int minLen = (len > value.length()) ? value.length() :  len;
		// If encoding fails, the field stays all spaces.
		try {
			System.arraycopy(JC3ApiUtils.string2Bytes(value), 0, buffer_, offset, minLen);
		}
		catch (java.io.UnsupportedEncodingException e) {}
	}

	/**
	 * Get a field of the C3 frame
	 *
	 * @param field Field value enum from relevant JC3ApiC3FrameFields enum
	 */
	protected String getField(JC3ApiC3FrameFields field) {
		return getField(field.getOffset(), field.getLength());
	}

	/**
	 * Set a field of the C3 frame
	 *
	 * @param field Field value enum from relevant JC3ApiC3FrameFields enum
	 * @param value Field value to set (see details about `value' in setField() above)
	 */
	protected void setField(JC3ApiC3FrameFields field, String value) {
		setField(value, field.getOffset(), field.getLength());
	}

	/* -- Dump data into logfile -- */

	/**
	 * Default callback to mask some data
	 * Implemented by default in JC3ApiC3Frame class
	 */
	protected interface MaskFieldCallback {

		/**
		 * Mask some data
		 * It is used to pass data to the log file, EMV tags or Pan/Expiry date for example
		 *
		 * @param logger Log4j logger
		 * @param field Field to test
		 * @param value Value to maks
		 */
		public String maskField(Logger logger, JC3ApiC3FrameFields field, String value);
	}

	/**
	 * Default callback to mask some data
	 */
	protected static class MaskFieldDefaultCallback implements MaskFieldCallback {
	
		/**
		 * Mask some data
		 * It is used to pass data to the log file, EMV tags or Pan/Expiry date for example
		 *
		 * @param logger Log4j logger
		 * @param field Field to test
		 * @param value Value to maks
		 */
		public String maskField(Logger logger, JC3ApiC3FrameFields field, String value) {
			// Only non-blank values of sensitive fields are masked. If masking fails, an empty
			// string is logged instead of the raw value.
			if (field.isSensitive() && value.trim().length() > 0) {
				try {
					value = JC3ApiUtils.pciMaskStringWhole(value);
				}
				catch (java.io.UnsupportedEncodingException e) {
					logger.warn("Failed to mask " + field.getName());
					value = "";
				}
			}
			return value;
		}
	}

	/**
	 * Dump a C3 field to the log file
	 *
	 * @param logger Log4j logger
	 * @param name Field name
	 * @param value Field value
	 */
	protected static void logC3Field(Logger logger, String name, String value) {
		if (logger != null) {
			if (name != null && value != null) {
				// Names are padded to 18 columns so the colons line up. Trailing spaces of the
				// value are dropped, and a blank value prints only "name :".
				final int colColonMax = 18;
				String line = JC3ApiUtils.padRight(name, colColonMax) + " :";
				String trimmed = JC3ApiUtils.trimRight(value);
				if (trimmed.length() > 0) {
					line += " ";
					line += trimmed;
				}
				logger.debug(line);
			}
		}
	}

	/**
	 * Dump all C3 frame fields to the log file, using their getters
	 *
	 * @param logger Log4j logger
	 * @param message Header message
	 * @param callback Call back to mask some data
	 */
	protected void logC3Fields(Logger logger, String message, MaskFieldCallback callback) {
		logger.debug(message + " fields :");
		for (JC3ApiC3FrameFields field : getC3FrameFields()) {
			String methodName = null;
			try {
				// Each field needs a public no-argument getter named "get" + getName() that
				// returns a String. Enum fields also need a "get" + getName() + "Enum" getter. A
				// missing getter is logged as an error. Other reflection failures silently skip
				// that field.
				methodName = "get" + field.getName();
				String value = (String) getClass().getMethod(methodName).invoke(this);
				value = callback.maskField(logger, field, value);
				// The enum name is appended after masking and only for non-blank values.
				if (field.isEnum() && value.trim().length() > 0) {
					methodName += "Enum";
					Enum enumVal = (Enum) getClass().getMethod(methodName).invoke(this);
					if (enumVal != null) {
						value += " (" + enumVal.name() + ")";
					}
				}
				logC3Field(logger, field.getName(), value);
			}
			catch (NoSuchMethodException e) {
				logger.error("Method " + methodName + "() not found ?");
			} catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {}
		}
	}

	/**
	 * Dump all C3 frame fields to the log file, masking sensitive fields with the default callback
	 *
	 * @param logger Log4j logger
	 * @param message Header message
	 */
	protected void logC3Fields(Logger logger, String message) {
		logC3Fields(logger, message, new MaskFieldDefaultCallback());
	}

	/* -- Abstract methods to implement into children classes -- */

	/**
	 * Get all values of a tag into the extension
	 * Note :  can be repeatable C3 extension tags
	 *
	 * @param tag Tag id to lookup
	 *
	 * @return Tag values, or null if tag is not present into the extension
	 */
	protected abstract String[] getAllTagValuesFromExtension(String tag);

	/** 
	 * Get C3 frame fields enums
	 *
	 * @return C3 frame fields enums
	 */
	public abstract JC3ApiC3FrameFields[] getC3FrameFields();

	/**
	 * Get extension tags
	 *
	 * @return Extension tags
	 */
	abstract public Map<String, String[]> getExtendedTags();

	/**
	 * Get the C3 frame name
	 *
	 * @return C3 frame name
	 */
	public abstract String getC3FrameName();

	/**
	 * Get the C3 frame size
	 *
	 * @return C3 frame size
	 */
	protected abstract int getC3FrameSize();

	/**
	 * Set tag value to extension data
	 *
	 * @param tag Tag id
	 * @param tagValue Tag value
	 */
	protected abstract void setTagValueToExtension(String tag, String tagValue);

	/**
	 * Dump this C3 frame
	 * This method is abstract as it has to be implemented by children classes of JC3ApiC3Frame
	 * Child classes should use logC3Fields()
	 *
	 * @param logger Log4j logger
	 */
	public abstract void dumpToLog(Logger logger);

	/** C3 frame fields to implement */
	public interface JC3ApiC3FrameFields {

		/**
		 * Get field length
		 *
		 * @return Field length
		 */
		public int getLength();

		/**
		 * Get Field name
		 *
		 * @return Field name
		 */
		public String getName();

		/**
		 * Get Field offset
		 *
		 * @return Field offset
		 */
		public int getOffset();

		/**
		 * Get whether field is enum
		 *
		 * @return True or false
		 */
		public boolean isEnum();

		/**
		 * Get whether field is sensitive data
		 *
		 * @return True or false
		 */
		public boolean isSensitive();
	}

}
