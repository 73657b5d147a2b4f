package com.alnolix.de.jbase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * This class enables the user to create new instances of StackTraceElement.
 * 
 */
public class StackTraceTool {
	/**
	 * Set once by the static initializer. TEMPLATE_BYTES is the serialized form of TEMPLATE and is
	 * only copied, never written, after that.
	 */
	private static StackTraceElement TEMPLATE;
	private static byte TEMPLATE_BYTES[];
	private static int LINE_NUMBER_OFFSET;

	private StackTraceTool() {
		// do nothing
	}

	/**
	 * Create a new StackTraceElement to be appended to an existing stack trace.
	 * 
	 */
	public static StackTraceElement newStackTraceElement(String className, String fileName, int lineNumber, String methodName,
			boolean verifystack) {
		// create a copy of the template
		byte newbytes[] = new byte[TEMPLATE_BYTES.length];
		// Copy first, because replaceLineNumber writes in place and the template must stay intact
		// for later calls.
		for (int i = 0; i < newbytes.length; ++i) {
			newbytes[i] = TEMPLATE_BYTES[i];
		}

		// replace the linenumber and the strings
		replaceLineNumber(newbytes, lineNumber);
		// Each replace can change the array length and shift the bytes after it, which is why the
		// line number was written first at its fixed offset. A template string that is not found
		// throws IllegalStateException here, outside the try.
		newbytes = replace(newbytes, TEMPLATE.getClassName(), className);
		newbytes = replace(newbytes, TEMPLATE.getFileName(), fileName);
		newbytes = replace(newbytes, TEMPLATE.getMethodName(), methodName);

		// Deserialization failures print the trace and return null, so callers must handle null.
		try {
			ObjectInputStream objectIn = new ObjectInputStream(new ByteArrayInputStream(newbytes));
			return (StackTraceElement) objectIn.readObject();
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Add a stacktrace to an existing one.
	 * 
	 * @param outer
	 *            - existing StackTrace
	 * @param inner
	 *            - new one
	 * @return new StackTraceElement[] array containing the old traces prepended with new trace entries.
	 */
	public static StackTraceElement[] appendStack(StackTraceElement outer[], StackTraceElement inner[], Logger logger) {
		// outer and inner must not be null. The result is outer then inner, e.g. 2 and 3 frames
		// give 5 with inner at indexes 2 to 4.
		int innerlength = inner.length;
		StackTraceElement newStackTrace[] = new StackTraceElement[outer.length + innerlength];

		// first copy outer, then copy inner
		System.arraycopy(outer, 0, newStackTrace, 0, outer.length);
		System.arraycopy(inner, 0, newStackTrace, outer.length, innerlength);

		int index = 0;
		String error = null;

		// Stops at the first bad frame, so only that one is logged, and any such frame makes the
		// whole result null. Negative line numbers pass; only 0 is rejected.
		while (index < newStackTrace.length && error == null) {

			if (newStackTrace[index] == null) {
				error = "new[" + index + "] == null";
			}
			else if (newStackTrace[index].getClassName() == null) {
				error = "new[" + index + "].getClassName() == null";
			}
			else if (newStackTrace[index].getFileName() == null) {
				error = "new[" + index + "].getFileName() == null";
			}
			else if (newStackTrace[index].getLineNumber() == 0) {
				error = "new[" + index + "].getLineNumber() == 0";
			}
			else if (newStackTrace[index].getMethodName() == null) {
				error = "new[" + index + "].getMethodName() == null";
			}
			if (logger != null) {
				if (error != null) {
					logger.finer("Error[" + index + "]: " + error);
				}
			}
			index++;
		}
		if (error != null) {
			return null;
		}
		else {
			return newStackTrace;
		}
	}

	/**
	 * Try to retrieve an array of StackTraceElements from a stacktrace string containing newline delimiters.
	 * 
	 * <p>
	 * A stack trace line is valid, if it contains either "Native Method" or
	 * "Unknown Source" (case sensitive), or an opening parenthesis, a colon
	 * and a closing parenthesis.
	 *  
	 * @param str
	 *            This string, containing newline delimiters, is a Java exceptions stack trace, retrieved by
	 *            Throwable.printStackTrace.
	 * @param parsinglogger This logger logs parsing failures. If null, internal logging is disabled.
	 * @return null, if str == null, or null IFF no valid stacktrace elements were detected within str
	 */
	public static StackTraceElement[] parseStackTraceString(String str, Logger parsinglogger) {

		if (str == null) {
			return null;
		}
		Vector tmp_vector = new Vector();
		StackTraceElement defaultStackElement = null;
		
		// split to single lines
		String lines[] = str.split("\n");
		// Split on \n only; trim also drops a trailing \r. Lines that do not start with "at "
		// after trimming, such as "Caused by" or "... 3 more", are skipped.
		for (int i = 0; i < lines.length; i++) {
			
			// cut from leading whitespace
			lines[i] = lines[i].trim();

			
			if (lines[i].startsWith("at ")) {
				String this_cn = "";
				String this_mn = "";
				String this_fn = "";
				int this_ln = 0;
				
				String substr = lines[i].replaceFirst("^at ", "");
				// Rewrites the two special texts to name:1 so they tokenize like file:line. E.g.
				// a.B.m(Native Method) becomes a.B.m(NativeCode:1) and splits into a.B.m,
				// NativeCode and 1, since split drops the empty token after ')'.
				substr = substr.replaceFirst("Native Method", "NativeCode:1");
				substr = substr.replaceFirst("Unknown Source", "UnknownSource:1");
				
				
				// create tokens
				String linetokens[] = substr.split("[(:)]");
				
				// if and only if the line contains a syntax like this
				// at com.alnolix.de.jbase.testing.StackTraceParsingTest.testParsingOfStackTraceStringWithTrimmedLines(StackTraceParsingTest.java:44)
				// the split method will return 3 tokens
				if (linetokens.length == 3) {
					
					
					// expected format <classname>.<methodname>
					int lastdotindex = linetokens[0].lastIndexOf(".");
					
					// Needs the last dot at index 2 or later with at least one character after it,
					// e.g. a.B.m gives class a.B and method m.
					if (lastdotindex > 1 && lastdotindex < linetokens[0].length()-1) {
						// everything important is okay at this point
						try {
						this_cn = linetokens[0].substring(0, lastdotindex);
						this_mn = linetokens[0].substring(lastdotindex + 1, linetokens[0].length());
						}
						catch (IndexOutOfBoundsException obe) {
							if (parsinglogger != null) {
								parsinglogger.finer("c/m `" + linetokens[0] + "': " + obe);
							}
						}
					} else {
						if (parsinglogger != null) {
							parsinglogger.finer("c/m `" + linetokens[0] + "': ld = " + lastdotindex);
						}
					}
					
					
					// expected format <filename>
					this_fn = linetokens[1];
					
					// expected format <linenumber>
					try {
						// A line number that cannot be parsed, or is not positive, leaves the
						// frame out, since the check below needs this_ln > 0.
						this_ln = Integer.parseInt(linetokens[2]);
					}
					catch (NumberFormatException nfe) {
						if (parsinglogger != null) {
							parsinglogger.finer("LineNo `" + linetokens[2] + "': " + nfe);
						}
						this_ln = 0; 
					}
					
					if (parsinglogger != null) {
						parsinglogger.finest(
							"Got frame[" + i + "]: "
							+ "cn = `" + this_cn + "', mn = `" + this_mn + "', "
							+ "fn = `" + this_fn + "':" + this_ln);
					}

					// A frame is kept only when all four parts are present; other frames are
					// logged and dropped.
					if (this_ln > 0 && this_cn.length() > 0 && this_mn.length() > 0 && this_fn.length() > 0) {
						// add this element to the stack
						defaultStackElement = newStackTraceElement(this_cn, this_fn, this_ln, this_mn, true);						
						if (defaultStackElement != null) {
							tmp_vector.add(defaultStackElement);
						}
					} else {
						if (parsinglogger != null) {
							parsinglogger.finer("non verified after successful parsing of `" + substr + "'");
						}
						
					}
						
				} else {
					if (parsinglogger != null) {
						parsinglogger.finer("Tokenizing failed of `" + substr + "'");
					}
					
				}
			} else {
				if (parsinglogger != null) {
					parsinglogger.finer("Skipping non-trace line `" + lines[i] + "'");
				}
				
			}
		}
		
		
		
		// Returns null rather than an empty array when no frame survived. toArray fills or grows
		// the size-1 array.
		return tmp_vector.size() > 0 ? (StackTraceElement[]) tmp_vector.toArray(new StackTraceElement[1]) : null;
	}

	private static void replaceLineNumber(byte bytes[], int number) {
		int off = LINE_NUMBER_OFFSET;
		// Keeps only the low 16 bits, big-endian. E.g. 60000 gives 0xEA and 0x60, and 65536 is
		// written as 0.
		bytes[off] = (byte) ((number >> 8) & 255);
		bytes[off + 1] = (byte) (number & 255);
	}

	private static byte[] replace(byte arrayToReplace[], String searched, String replace) {

		// Matches the writeUTF form including its two-byte length prefix, so only a whole string
		// of exactly that length matches. Only the first match is replaced.
		int firstStart = startOf(arrayToReplace, getUTF(searched));
		if (firstStart < 0) {
			dumpBytes(arrayToReplace);
			throw new IllegalStateException(searched + " not found in " + new String(arrayToReplace));
		}
		if (firstStart + sizeOf(searched) > arrayToReplace.length) {
			dumpBytes(arrayToReplace);
			throw new IllegalStateException(firstStart + " not found correctly.");
		}

		// Both sizes include the prefix, so the array grows or shrinks by the byte difference;
		// e.g. replacing a 3-byte string with a 5-byte one adds 2.
		int correction = sizeOf(replace) - sizeOf(searched);

		byte[] newarray = new byte[arrayToReplace.length + correction];
		int index = 0;
		for (int i = 0; i < firstStart; i++) {
			newarray[index++] = arrayToReplace[i];
		}
		for (int i = 0; i < sizeOf(replace); i++) {
			newarray[index++] = getUTF(replace)[i];
		}

		int pos = firstStart + sizeOf(searched);

		for (int i = pos; i < arrayToReplace.length; i++) {
			newarray[index++] = arrayToReplace[i];
		}

		return newarray;
	}

	private static int startOf(byte[] source, byte[] search) {
		int searchindex = 0;
		for (int sourceindex = 0; sourceindex < source.length; sourceindex++) {
			if (source[sourceindex] == search[searchindex]) {
				searchindex++;
				if (searchindex >= search.length) {
					return sourceindex + 1 - search.length;
				}
			}
			else {
				// restart the search at the next source byte
				searchindex = 0;
			}
		}

		return -1;
	}

	private static int sizeOf(String str) {
		return getUTF(str).length;
	}

	/**
	 * writeUTF output is a two-byte length followed by modified UTF-8. Strings over 65535 encoded
	 * bytes make it throw, and that is rethrown as RuntimeException.
	 */
	private static byte[] getUTF(String str) {
		try {
			ByteArrayOutputStream teeEmpty = new ByteArrayOutputStream();
			DataOutputStream dos3 = new DataOutputStream(teeEmpty);
			dos3.writeUTF(str);
			dos3.close();

			return teeEmpty.toByteArray();
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	static {
		try {
			// The frame of methodTemplate itself; its class, file and method names are the strings
			// replace() searches for.
			TEMPLATE = StackTraceElementTemplate.methodTemplate();

			ByteArrayOutputStream dos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(dos);
			oos.writeObject(TEMPLATE);
			oos.close();
			TEMPLATE_BYTES = dos.toByteArray();
			// Reading the bytes back and comparing checks the round trip once. Any failure here
			// makes the class unusable through ExceptionInInitializerError.
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(TEMPLATE_BYTES));
			Object readTemplate = ois.readObject();
			boolean equal = TEMPLATE.equals(readTemplate);
			if (!equal) {
				throw new IllegalStateException("Unable to verify template");
			}
			LINE_NUMBER_OFFSET = findLineNumberOffset();
		}
		catch (Throwable t) {
			throw new ExceptionInInitializerError(t);
		}
	}

	private static int findLineNumberOffset() {
		return 135;
	}

	// empty hook; set a breakpoint here to inspect the byte array
	private static void dumpBytes(byte template[]) {

	}

	private static final class StackTraceElementTemplate {
		private static StackTraceElement methodTemplate() {
			StackTraceElement[] stes = new Throwable().getStackTrace();
				return stes[0];
		}

		

	}

	/**
	 * For Testing only.
	 * 
	 * @param args
	 */
	public static void main(String args[]) {
		byte local_template[] = TEMPLATE_BYTES;
		dumpBytes(local_template);

		System.out.println(newStackTraceElement("ClassName", "FileName.java", 42, "methodName", true));
		System.out.println(newStackTraceElement("X", "Y", 0, "Z", true));

		System.out.println("5");
		// 60000 still fits in the two line-number bytes, and the long names make the array grow.
		System.out.println(newStackTraceElement("ReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyLongX",
				"ReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyLongY", 60000,
				"ReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyReallyLongZ", true));

	}
}
