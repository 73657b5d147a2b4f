package com.alnolix.de.jbase;

/**
 * Encapsulates a set of information about where an error has been thrown.
 */
public class MethodInfo {
	private String file_;
	private int line_;
	private String methodName_;

	/**
	 * Use this constructor to set the internal state by hand.
	 * 
	 * @param file
	 *            - the source file where the method resides.
	 * @param line
	 *            - the source line from where the method has been called.
	 * @param function
	 *            - the method where the current method has been called.
	 */
	public MethodInfo(String file, int line, String function) {
		this.file_ = file;
		this.line_ = line;
		this.methodName_ = function;
	}

	/**
	 * Constructs a methodinfo object from the given throwable.<br>
	 * The head of the stack of the <code>src</code> will reveal the method information to return.
	 * 
	 * @param src - <code>Throwable</code> to extract information from
	 */
	public MethodInfo(Throwable src) {
		this.file_ = "";
		this.line_ = 0;
		this.methodName_ = "";

		// src must not be null. With an empty stack the "" and 0 defaults remain; getFileName may
		// still return null.
		StackTraceElement stack[] = src.getStackTrace();
		if (stack.length > 0) {
			this.file_ = stack[0].getFileName();
			this.line_ = stack[0].getLineNumber();
			this.methodName_ = stack[0].getMethodName();
		}

	}

	/**
	 * Returns the file.
	 * 
	 * @return the file. The string might be empty or null.
	 */
	public String getFile() {
		return file_;
	}

	/**
	 * Returns the line number.
	 * 
	 * @return the line number
	 */
	public int getLine() {
		return line_;
	}

	/**
	 * Returns the name of the called method.
	 * 
	 * @return the function
	 */
	public String getMethodName() {
		return methodName_;
	}

	public String toString() {
		String tmp = "";

		tmp = (file_ != null && file_.length() > 0) ? file_ : "unknown.java";
		tmp += ":" + line_;
		if (methodName_ != null && methodName_.length() > 0) {
			tmp += " `" + methodName_ + "()'";
		}
		return tmp;
	}

}
