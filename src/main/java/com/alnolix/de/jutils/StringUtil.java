package com.alnolix.de.jutils;

import com.alnolix.de.jlog.LogUtil;

/**
 * Some convenience functions for string handling.<br>
 */
public class StringUtil
{
    /**
     * This class is not meant to be instantiated.
     */
    protected StringUtil() {}
    
    /**
     * Converts the given byte array into a hex dump string. This hex dump
     * string is suited for debugging,
     * @param data     [in]    The byte array to be converted.
     * @param isUpCase [in]    Not used; the output is always upper-case.
     * @return  The byte byte array in hex format.
     */
    public static String hexdump(byte[] data, boolean isUpCase)
    {
        // data must not be null, because data.length is read first. Output is upper case with two
        // characters per byte, so an empty array gives an empty string.
        char[] hex = LogUtil.getBinaryToHex(data, 0, data.length);
        if (hex != null) {
            return new String(hex);
        } else {
            return "";
        }
    }
    
    
    /** Assertion helper. */
    protected static void assert_(boolean con) { if (!con) { throw new RuntimeException("Assertion failed, probably bug"); } }
    
    
    /**
     * Convert the given <tt>integer</tt> value into a hexadecimal representation string.
     * @param ltv  [in]  The <tt>integer</tt> value.
     * @param isUpCase [in]    Not used; the output is always upper-case.
     * @return  The converted string.
     */
    public static String hexAsString(int ltv, boolean isUpCase)
    {
        // Most significant byte first, e.g. 0x1234ABCD gives 1234ABCD and -1 gives FFFFFFFF.
        final byte[] ba = new byte[] {
                              (byte)(ltv >> 24),
                              (byte)(ltv >> 16),
                              (byte)(ltv >> 8),
                              (byte)(ltv)
        };
        // Confirms the result is 8 characters, two for each byte of an int.
        assert_(4 * 2 == Integer.SIZE / Byte.SIZE * 2);
        return hexdump(ba, isUpCase);
    }
    
    /**
     * Convert the given <tt>short</tt> value into a hexadecimal representation string.
     * @param ltv  [in]  The <tt>short</tt> value.
     * @param isUpCase [in]    Not used; the output is always upper-case.
     * @return  The converted string.
     */
    public static String hexAsString(short ltv, boolean isUpCase)
    {
        // High byte first, so (short) 0x00FF gives 00FF and -1 gives FFFF.
        byte[] ba = new byte[] {
                              (byte)(ltv >> 8),
                              (byte)(ltv)
        };
        assert_(2 * 2 == Short.SIZE / Byte.SIZE * 2);
        return hexdump(ba, isUpCase);
    }
    
    /**
     * Convert the given <tt>byte</tt> value into a hexadecimal representation string.
     * @param ltv  [in]  The <tt>byte</tt> value.
     * @param isUpCase [in]    Not used; the output is always upper-case.
     * @return  The converted string.
     */
    public static String hexAsString(byte ltv, boolean isUpCase)
    {
        // A single byte gives two characters, e.g. -1 gives FF.
        byte[] ba = new byte[] {
                              ltv
        };
        assert_(2 * 2 == Short.SIZE / Byte.SIZE * 2);
        return hexdump(ba, isUpCase);
    }
}
