package com.alnolix.de.jutils;

import com.alnolix.de.jbase.InvalidValueException;
import com.alnolix.de.jlog.LogUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Class which implements some basic functionality of managed byte reference.
 * <b>Please note that ByteBuffer is somehow Java specific since there are no
 * reference or pointers in Java.</b>
 * <p>
 * ByteBuffer is planed to be used more or less symmetrically to C-Strings.
 * <p>
 * There is no way to manipulate single characters. Use <code>insert()</code>
 * and <code>append()</code>.
 * <p>
 * Methods which modifie an instance of ByteBuffer, i.e. methods with side
 * effects will always return a (this) reference to self in order to support
 * methods chaining.
 * <p>
 * ByteBuffer is a binary buffer, i.e. commonly binary data is put in.
 */
public class ByteBuffer implements Cloneable {
	/**
	 * Field with storing actual data.
	 */
	private byte[] buffer_;
	
	/**
	 * Constructs empty ByteBuffer.
	 */
	public ByteBuffer () { buffer_ = new byte [0]; }
	
	/**
	 * Constructs ByteBuffer holding only one byte.
	 * @param i int with the value of the byte.
	 */
	public ByteBuffer (final int i) 
	{ buffer_ = new byte[1];  buffer_[0] = (byte) i; }
	
    /**
     * Constructs a ByteBuffer holding a byte representation of the parameter.
     *
     * @param str String to encode as byte[].
     */
	public ByteBuffer (final String str) {
		// One byte per char with no charset involved. Each char keeps only its low 8 bits, so
		// chars above 0xFF do not round-trip.
		buffer_ = new byte [str.length()];
		for (int i = 0; i < str.length(); i++)
			buffer_ [i] = (byte) str.charAt(i);
	}
	
	/**
	 * Constructor of ByteBuffer with byte buffer to wrap.
	 *
	 * @param b byte[] which is to be encapsulated. The content of
     *        <code>b</code> is copied into this instance of ByteBuffer.
	 */
	public ByteBuffer (final byte[] b) {
		// Copies, so later changes to b do not reach this buffer.
		buffer_ = new byte [b.length];	
		System.arraycopy (b, 0, buffer_, 0, b.length);
	}
	
	/**
	 * Copy constructor.
	 * @param r ByteBuffer to copy
	 *
	 */
	public ByteBuffer (final ByteBuffer r) {
		// Copies r's bytes, so the two instances never share an array.
		buffer_ = new byte [r.getLength()];	
		System.arraycopy (r.getArray(), 0, buffer_, 0, r.getLength());
	}
	
	/**
	 * Constructor which progressively fills ByteBuffer with data from a
     * <code>byte[]</code>. The caller determines what data of the given buffer
     * will get into the new instance of ByteBuffer. All data in array from
     * index <code>off</code> to <code>off + len</code> will get copied.
	 *
	 * @param b byte[] with data to put into ByteBuffer.
	 * @param off int which determines the offset for data in b.
	 * @param len int which tells how many bytes of b are put into ByteBuffer.
	 */
	public ByteBuffer (final byte[] b, final int off, final int len)
		throws IndexOutOfBoundsException
	{
		// The checks run in this order. With a null b the two sign checks still run first, and the
		// NullPointerException comes from b.length.
		if (off < 0)
			throw new IndexOutOfBoundsException ("construct: got negative"
				+ " value `" + off + "' as offset");
		if (len < 0)
			throw new IndexOutOfBoundsException ("construct: got negative"
				+ " value `" + len + "' as length");
			
		// Example: for b of length 10, off 4 with len 6 is accepted but len 7 is rejected.
		if (off + len > b.length)
			throw new IndexOutOfBoundsException
				("off(" + off + ")"
				+ " + len(" + len + ") > bytes.length(" + b.length + ")");
		
		
		// len 0 gives an empty buffer.
		buffer_ = new byte[len];
		
		System.arraycopy (b, off, buffer_, 0, len);
	}
	
	/**
	 * Required in order to implement <code>Cloneable</code>, i.e. support the
	 * replication of ByteBuffer through <code>clone()</code> method. 
	 * <code>clone</code> will return a new instance of <code>ByteBuffer</code> 
	 * which holds a copy of the data from the instance on which 
	 * <code>clone()</code> was called.
	 *
	 * @return A complete copy of the complete object. The caller gets an Object
     *         which succite to be casted to ByteBuffer.
	 */
	public Object clone ()
	{ return new ByteBuffer (this); }
	
	/**
	 * Allocates a new buffer, byte by byte, and copies old buffer.
	 * If <code>len</code> is smaller than the old buffer, the old buffer will
	 * get truncated.
	 *
	 * @param len int with length of new buffer length.
	 */
	protected void reallocBuffer (final int len) {
		// Every size change builds a fresh array, so arrays handed out by getArray() before a
		// change keep the old content and length. Growing zero-fills the new tail; a negative len
		// throws NegativeArraySizeException.
		final byte[] nb = new byte[len];
		final int lbuffer = buffer_.length;
		
		// Copy no more than fits into the new buffer.
		int min = (lbuffer > len) ? len : lbuffer;
		System.arraycopy (buffer_, 0, nb, 0, min);
		buffer_ = nb;		
	}
	
  /**
   * Constructs a ByteBuffer from a string representing a hex value, e.g.
   * "1122FF". 
   *
   * @param hexValue String with hex represented data. An empty string gives
   *        an empty buffer.
   * @return ByteBuffer instance of ByteBuffer encapsulating the data. Will
   *        encapsulate the data encoded in AHEX, such as "443022".
   * @throws InvalidValueException 
   *        if <code>AHEX</code> is of odd length or if <code>AHEX</code> does
   *        not represent a valid hex stream, i.e. characters other than
   *        [a-f,A-F,0-9] were found.
   */
    public static ByteBuffer createFromAhex (final String hexValue)
    	throws InvalidValueException {
        // Checked before any allocation. An empty string passes and gives an empty buffer.
        if (hexValue.length() % 2 != 0)
        	throw new InvalidValueException ("strlen(AHEX)", "is odd");
        
        ByteBuffer bb = new ByteBuffer();
        bb.reallocBuffer (hexValue.length() / 2);
               
        int iValue;
        
        // Two characters per byte, high nibble first, e.g. "1F" gives 1 * 0x10 + 15 = 31.
        for (int i = 0; i < hexValue.length() / 2; i++) {
            // put high nibble
        	iValue = hexValue.charAt (i * 2);
        	if (iValue >= '0' && iValue <= '9') { iValue -= '0'; }
        	else {
        		// Subtracting 'a' - 10 maps 'a'..'f' to 10..15, e.g. 'c' gives 12. Upper and lower
        		// case may be mixed.
        		if (iValue >= 'a' && iValue <= 'f') { iValue -= 'a' - 10; }
        		else {
        			if (iValue >= 'A' && iValue <= 'F') { iValue -= 'A' - 10; }
        			else {
        				// The whole input goes into the exception, and the bytes decoded so far
        				// are discarded along with bb.
        				throw new InvalidValueException
							("AHEX contains non-hex characters", hexValue);
        			}
        		}
        	}
        	iValue *= 0x10;
        	
        	// put lower nibble
        	int iLowerNibble = hexValue.charAt (i * 2 + 1);
        	if (iLowerNibble >= '0' && iLowerNibble <= '9') {
        		iLowerNibble -= '0';
        	}
        	else {
        		if (iLowerNibble >= 'a' && iLowerNibble <= 'f') {
        			iLowerNibble -= 'a' - 10;
        		}
        		else {
        			if (iLowerNibble >= 'A' && iLowerNibble <= 'F') {
        				iLowerNibble -= 'A' - 10;
        			} 
        			else {
        				throw new InvalidValueException
 							("AHEX contains non-hex characters", hexValue);
        			}
        		}
        	}
        	iValue += iLowerNibble;
        	
        	// Values 128..255 are stored as negative bytes, e.g. "FF" becomes -1.
        	bb.buffer_[i] = (byte) iValue; 
        }
        
        return bb;
    }


    /**
     * Constructs a ByteBuffer-object, i.e. fills ByteBuffer with data stored in
     * file. The file will be opened - the caller does not need to do this.
     * <p>
     * The method may run into large system resource consumption if the file is
     * very big. It is therefore recommended not to use this method if the file
     * size is about (or even larger) physical RAM.
     *
     * @param pathname String with pathname of file which is to be read. The
     *         method uses the contructs provided by the standard Java libraries
     *         in order to find the file and open it.
     * @return ByteBuffer The contents of the file as ByteBuffer.
     * @throws IOException Thrown on any I/O error (file not found, etc).
     */
	public static ByteBuffer createFromFile (final String pathname)
		throws IOException
	{
		final ByteBuffer bb = new ByteBuffer();
		// Opened before the try, so a failed open leaves nothing to close.
		final InputStream is = new FileInputStream (pathname);
			
		try {		
			// Put data into BB until all data read.
			while (true) {
				// append copies each chunk into a newly reallocated buffer, so every 1024-byte
				// read copies the whole content so far.
				final byte[] buffer = new byte [1024];
				final int in = is.read (buffer);
				if (in > 0) { bb.append (buffer, 0, in); }
				// For a non-empty array, InputStream.read blocks until it gets at least one byte
				// or returns -1 at the end, so 0 is treated as an error instead of being retried.
				if (in == 0) { throw new IOException
					("** BUG ** Java InputStream.read() returned 0"); }				
				if (in < 0) { break; }
			}
		} finally {
			// Runs on every exit, including the IOException above.
			is.close();
		}
		
		return bb;
	}
	
	
    /**
     * Writes the data stored in the ByteBuffer into a file. Content of any
     * already existing file will be erased. Character '\n' will not get
     * translated into OS dependent line end marker. The file content will be
     * exactly the content of the ByteBuffer.
     * 
     * @param pathname String with path name of output file.
     * @throws IOException Thrown on any I/O error.
     */
    public void writeToFile (final String pathname) throws IOException {
    	// Creates or truncates the file. The bytes are written as they are.
    	final OutputStream os = new FileOutputStream (pathname);
    	
    	try		{ os.write (getArray());					}
    	finally	{ os.close();								}
    }

	
	/**
	 * Returns a complete <b>copy</b> of the <code>byte[]</code> stored in
     * instance of the ByteBuffer. This method is not reference preserving!
     * <p>
     * If you want to obtain the exact reference to the <code>byte[]</code>
     * then use <code>getArray()</code> since it does not return a copy.
     * <code>toArray()</code> returns a new instance of <code>byte[]</code>.
	 *
	 * @return byte[] the complete content of the ByteBuffer.
	 */
	public byte[] toArray ()
	{ return new ByteBuffer (this).buffer_; }


	/**
	 * Returns a reference to a <code>byte[]</code> stored in
     * instance of the ByteBuffer. This method is reference preserving.
     * <p>
     * You can savely modifie the content of the buffer. However a change of the
     * buffer length is strictly forbidden.
     * <b>Use <code>toArray()</code> to obtain a reference to a copy of the
     * complete buffer.</b>
	 *
	 * @return byte[] with current content of buffer_.
	 */
    public byte[] getArray () { return buffer_; }
	
	/**
	 * Returns the number of bytes currently stored in the buffer..
	 *
	 * @return int with length of ByteBuffer.
	 */
	public int getLength () {
		return buffer_.length;
	}

    /**
     * Returns a Hex string of the current buffer. Note that this means the data
     * gets converted to hex. The product can be very long;
     *
     * @return String with byte to hex converted content of ByteBuffer.
     */
    public String getAhexString () {
        //  Create Hex string.
        final char[] arrAhexString = LogUtil.getBinaryToHex (buffer_, 0, buffer_.length);
        // getBinaryToHex returns null only for an invalid range, which this full-range call cannot
        // produce. An empty buffer gives an empty string; digits are upper case.
        final String sAhex = (arrAhexString != null) ? new String (arrAhexString) : "";
        
        return sAhex;
    }

    /**
     * Returns a C escaped string of the current buffer.
     *
     * @return String with escaped string.
     */
    public String getCEscapedString ()
    {
        final StringBuffer sb = new StringBuffer();

        for (int i = 0; i < buffer_.length; i++) {
            final char c = (char) buffer_[i];
            // Maps the signed byte to 0..255, e.g. -1 to 255, so every byte from 127 up gets
            // escaped.
            final int itVal = (buffer_[i] >= 0) ? (int) buffer_[i] : (int) buffer_[i] + 256;

            // Printable means 32..126, so a space is kept as it is.
            final boolean bIsPrint = (itVal > 31 && itVal < 127);
            
            // Checked before bIsPrint because the backslash is printable but must be doubled.
            if (buffer_[i] == '\\') {
                sb.append ("\\\\"); continue;
            }
            
            if (bIsPrint) {
                sb.append (c);
            }
            else {
                // Other bytes become \x followed by two upper-case hex digits, e.g. a line feed
                // becomes \x0A.
                sb.append ("\\x");
                sb.append (LogUtil.getByteToHexStr (buffer_[i]));
            }
        }
        
        return sb.toString();
    }    
	
	/**
	 * Returns the data representation as String, the data is shown as byte 
	 * dump. The String contains line separators at reasonable locations.
	 * String is not for use in other logic.
	 *
	 * @return String with string representation of buffer_.
	 */	
	public String toString () {		
		// The dump starts with a line separator, so rows begin below the header. A buffer over
		// 0xFFFF bytes shows a skip message instead, and an empty one adds nothing.
		String hex = LogUtil.getBinaryToHexDump (buffer_, 0, buffer_.length);
		
		return "ByteBuffer, hex dump follows:" + hex;		
	}
	
	/**
	 * Method takes a part of the ByteBuffer and returns it as new instance of
	 * <code>ByteBuffer</code>. The method is side effect free. It does not
     * modifie the original instance of ByteBuffer.
	 * 
	 * @param iStart
	 *        int with index where to begin slicing within buffer. This value 
	 *        must be >= 0 and <= buffer length.
	 * @param iLen
	 *        int with length of slice. This value must be >= 0 and <= buffer
	 *        buffer length - <code>iStart</code>.
	 * @return Part of the buffer stored as ByteBuffer. Also returns a buffer of
	 *        length 0 if parameters and content of buffer allows.
	 * @throws IndexOutOfBoundsException Thrown if passed offsets are not valid
	 *        valid for the length of buffer, i.e. non-sense offset of
	 *        len <code>iStart + iLen</code> not in range of valid buffer index.
	 */
	public ByteBuffer slice ( final int iStart, final int iLen) {
		final String sMethodId = "slice";		
		
	    // A negative iStart passes here and is rejected by the constructor below. iStart equal to
	    // the length is allowed and, with iLen 0, gives an empty slice.
	    if (iStart > buffer_.length)
	        throw new IndexOutOfBoundsException
				(sMethodId + ":  from(" + iStart + ") > buffer_.length("
				+ buffer_.length + ")");
	     
	    // Written as a subtraction so that a large iLen cannot overflow the comparison. For
	    // example, length 10 with iStart 4 allows iLen up to 6.
	    if (buffer_.length - iStart < iLen) {
	        throw new IndexOutOfBoundsException
				(sMethodId + ":  buffer_.length(" + buffer_.length + " - from("
				+ iStart + ") < len(" + iLen + ")");
	    }     
	     
	    // The slice is a copy; changing it does not affect this buffer.
	    final ByteBuffer slice = new ByteBuffer (getArray(), iStart, iLen);

	    return slice;
	}
	
	/**
	 * Appends one byte to the buffer_. The state of the object gets modified.
	 * The length of the <code>buffer</code> is increased by 1.
	 *
	 * @param b byte to add.
	 * @return a reference to self (this) in order to allow method chaining.
	 */
	public ByteBuffer append (final byte b) {
		// Grows by exactly one byte, so n single-byte appends copy the buffer n times.
		reallocBuffer (getLength() + 1);
		buffer_[buffer_.length - 1] = b;
		
		return this;		
	}

    /**
     * Appends one byte to the buffer_. The state of the object gets changed
     * as it is not side effect. The length of the <code>buffer</code> is
     * increased by 1.
     *
     * @param b char to add as byte.
     * @return a reference to self (this) in order to allow method chaining.
     */
    public ByteBuffer append (final char b) {
        reallocBuffer (getLength() + 1);
        buffer_[buffer_.length - 1] = (byte) b;

        return this;
    }
	
	/**
	 * Appends int to the buffer_. The state of the object gets changed
     * as it is not side effect. The
	 * length of the <code>buffer</code> is increased by 1.
	 *
	 * @param i int with byte to add. The type int is chosen in order to allow
	 *        to give 0-255 in compliance with c/c++.
	 * @return a reference to self (this) in order to allow method chaining.
	 */
    public ByteBuffer append (final int i) {
        reallocBuffer (getLength() + 1);
        // Out-of-range ints wrap: 255 is stored as -1 and 256 as 0.
        buffer_[buffer_.length - 1] = (byte) i;

        return this;
    }
	
	/**
	 * Appends String <code>s</code> to the buffer_. The state of the
     * object gets changed as it is not side effect.
	 *
	 * @param s String to add.
	 * @return a reference to self (this) in order to allow method chaining.
	 */
	public ByteBuffer append (final String s) { return append (new ByteBuffer (s)); }

	
	
	/**
	 * Appends byte array <code>bytes</code> to the <code>buffer_</code>. The
     * state of the object gets changed as it is not side effect.
     * Length of the buffer is raised by the length of the byte array.
	 *
	 * @param bytes byte[] with array to append.
	 * @return a reference to self (this) in order to allow method chaining.
	 */
	public ByteBuffer append (final byte[] bytes) {
		// The length is taken before the realloc because it is where the copy starts. Appending
		// this buffer's own array works, since reallocBuffer leaves the old array untouched.
		final int iLen = getLength();
		reallocBuffer (iLen + bytes.length);
		System.arraycopy (bytes, 0, buffer_, iLen, bytes.length);
		return this;
	}
	
	
	/**
	 * Appends a part of a byte array <code>bytes</code> to the @ref buffer_.
     * The state of the object gets changed as it is not
     * side effect.
	 *
	 * @param bytes byte[] with array to be appended
	 * @param off int with offset in array to start
	 * @param len int with number of byte to be taken from array
     * @return a reference to self (this) in order to allow method chaining.
	 */
	public ByteBuffer append (final byte[] bytes, final int off, final int len) {
		if (off < 0)
			throw new IndexOutOfBoundsException
			("append: got negative value `" + off + "' as offset");
		
		if (len < 0)
			throw new IndexOutOfBoundsException
			("append: got negative value `" + len + "' as length");			
	
		// Example: for bytes of length 5, off 2 with len 3 is accepted but len 4 is rejected.
		if (off + len > bytes.length)
			throw new IndexOutOfBoundsException
			("off(" + off + ")" + " + len(" + len + ") > bytes.length("
			+ bytes.length + ")");
		
		final int iLen = getLength();
		reallocBuffer (iLen + len);		
		System.arraycopy (bytes, off, buffer_, iLen, len);		
		return this;				
	}
	
	
	/**
	 * Appends <code>buffer_</code> of ByteBuffer <code>buffer</code> to the 
	 * buffer_ of self. The state of the object gets changed as it is not side
     * effect.
	 * 
	 * @param buffer reference to ByteBuffer to be appended
	 *
	 * @return a reference to self (this) in order to allow method chaining.
	 */
	public ByteBuffer append (final ByteBuffer buffer) {
		// Passing this buffer itself doubles its content, because the source array is the one from
		// before the realloc.
		return (append (buffer.getArray()));
	}	
	
	/**
	 * Inserts the byte array <code>bytes</code> at <code>offset</code>
     * position. The state of the object gets changed as it is
     * not side effect.
	 *
	 * @param bytes byte[] with bytes to be inserted
	 * @param offset int with first position of insert, i.e. offset becomes the
     * 		  offset of the first byte of the insert.
	 * @return a reference to self (this) in order to allow method chaining.
	 */
	 public ByteBuffer insert (final byte[] bytes, final int offset) {
        // Valid offsets are 0 up to the current length; an offset equal to the length appends at
        // the end.
        if (offset < 0)
            throw new IndexOutOfBoundsException
                ("insert: got negative offset (" + offset + ")");

        if (offset > getLength())
            throw new IndexOutOfBoundsException
                ("insert: offset(" + offset + ") exeedes length("
                		+ getLength() + ")");
        
        // Nothing to do.
        if (bytes.length == 0) { return this; }

        // Expand buffer.
        reallocBuffer (getLength() + bytes.length);

        // Move: (offset to length) -> (bytes.length + offset to length + bytes.length)
        // Move 
        //  from: getArray() + offset
        //    to: getArray() + offset + bytes.length
        // of getLength() - (bytes.length + offset)
        System.arraycopy (
            getArray(), offset,                          		// Source.
            getArray(), bytes.length + offset,           		// Dest.
            getLength() - (bytes.length + offset)        		// Length to copy.
        );

        // Copy bytes into insert area.
        System.arraycopy (
            bytes, 0,                                    		// Bytes to be copied.
            getArray(), offset,                          		// Dest.
            bytes.length                                 		// Len.
        );

       // Example: inserting "XY" into "abcd" at offset 1 grows it to six bytes, shifts "bcd" to
       // offset 3 (arraycopy copes with the overlap), then writes "XY", giving "aXYbcd".
       return this;
    }

	 /**
	  * Method which applies <code>insert (byte[] b, ...)</code> to a byte array
      * encapsulated in a ByteBuffer object.
	  *
	  * @param bytes ByteBuffer to insert in this.
	  * @param offset int Offset for <code>bytes</code> in this.
	  *
	  * @return a reference to self (this) in order to allow method chaining.
	  */
    public ByteBuffer insert (final ByteBuffer bytes, final int offset) {
        // Inserting this buffer into itself works because the source is the array from before the
        // realloc.
        return insert (bytes.getArray(), offset);
    }
	
	/**
	 * Removes all bytes from the ByteBuffer, i.e. the buffer gets the
     * size 0.
	 *
	 * @return a reference to self (this) in order to allow method chaining.
	 */
	public ByteBuffer clear () {
		// A new array is assigned, so arrays obtained earlier from getArray() keep their content.
		buffer_ = new byte [0];
		
		return this;
	}
	

    /**
     * Removes a part from the buffer.
     * <p>
     * Example: If the buffer contains the String "abcd" then after a call
     * <code>remove (1, 2)</code> it would contain "ad".
     * <p>
     * Think of a buffer with 10 characters which is to shrink. At input
     * parameter <code>iOffset</code>, which is index in array, the application
     * shall start removing <code>iLen</code> bytes. Therefore there are
     * legal index values for <code>iLen + iOffset</code> from <code>iLen +
     * iOffset = iOffset</code> with <code>iLen = 0</code> up to <code>iLen +
     * iOffset = buffer_.length</code>.
     *
     * @param  iOffset Index for where to start removing.
     * @param  iLen Number of bytes to remove.
     *
     * @return a reference to the instance itself in order to allow method
     *         chaining as it is not side effect.
     *
     * @throws IndexOutOfBoundsException Thrown if <code>iLen + iOffset</code>
     *          is illegal value for buffer of <code>this</code> instance of 
     *          ByteBuffer.
     */
    public ByteBuffer remove (final int iOffset, final int iLen) 
    	throws IndexOutOfBoundsException {
        if (iOffset < 0)
            throw new IndexOutOfBoundsException ("remove: got negative value `" + iOffset + "'" + " as offset");
    
    	if (iLen < 0)
    		throw new IndexOutOfBoundsException ("remove: got negative value `" + iLen + "'" + " as length");

        // iOffset + iLen may equal the length, e.g. remove(2, 2) on four bytes keeps the first
        // two.
        if (buffer_.length < iOffset + iLen)
            throw new IndexOutOfBoundsException ("remove:  offset(" + iOffset + ")"
            		+ " + len(" + iLen + ")" + " bytes > buffer_.length("
                    + buffer_.length + ")");
    	
        // Create new buffer from the two parts of original.
        ByteBuffer tempBB = new ByteBuffer (this.getArray(), 0, iOffset);
        // Appends the tail after the removed range; iLen 0 leaves the content unchanged.
        tempBB.append (this.getArray(), iOffset + iLen, getLength() - (iOffset + iLen));
        // buffer_ is replaced rather than edited in place.
        buffer_ = tempBB.getArray();

        return this;
    }

	
	/**
	 * Check whether the passed byte array <code>compareWith</code> equals the
     * data stored in <code>buffer_</code> of the instance of ByteBuffer. An
     * instance is equal to the passed <code>compareWith</code> if it has the
     * same length and has equal value (well known - Java style).
	 *
	 * @param compareWith
     *        Byte array to compare encapsulated byte array with.
     *
	 * @return boolean
     *         <code>true</code> if the byte arrays are equal.  
	 */
	public boolean equals (final byte[] compareWith)
	{ return Arrays.equals (getArray(), compareWith); }	

	
	/**
	 * Check whether the passed ByteBuffer <code>compareWith</code> equals the
     * data stored in <code>buffer_</code> of the instance of ByteBuffer. An
     * instance is equal to the passed <code>compareWith</code> if it has the
     * same length and has equal value (well known - Java style).
	 *
	 * @param compareWith
     *        ByteBuffer to compare encapsulated byte array with.
     *
	 * @return boolean
     *         <code>true</code> if the byte arrays are equal.  
	 */	
	public boolean equals (final ByteBuffer compareWith)
	{ return equals (compareWith.getArray()); }
}
