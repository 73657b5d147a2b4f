/*
 * Provides the static helpers shared by the C3 API: conversion between bytes and text in the
 * configured charset, fixed-width numeric field formatting, regex checks of C3 tag formats,
 * masking of sensitive frame areas before logging, network byte order and CRC-16 encoding, file,
 * zip and c3config handling, OS and log4j queries, and creation of the PCL and C3NET interfaces.
 * The only shared state is C3RSPN_HIDE_AREAS, built once at class load from the response field
 * table, and the compiled card-number pattern. Masking turns a frame's field table into
 * IndexLength areas and passes them to pciMaskBuffer. A c3config update reads the lines, replaces
 * or appends entries, then saves them.
 */
package com.alnolix.fr.jc3api;

import com.alnolix.de.jutils.ByteBuffer;
import com.alnolix.fr.jc3api.c3net.C3NetInterface;
import com.alnolix.fr.jc3api.c3net.C3NetInterfaceExe;
import com.alnolix.fr.jc3api.pclapi.PclApiInterface;
import com.alnolix.fr.jc3api.pclapi.PclApiInterfaceDllLnx;
import com.alnolix.fr.jc3api.pclutils.PclUtilsInterface;
import com.alnolix.fr.jc3api.pclutils.PclUtilsInterfaceDllLnx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Static helpers of the C3 API: C3 field formats and checks, byte/string conversion in the API
 * charset, PCI masking of frames for the logs, OS detection, files, c3config files and the
 * factories of the PCL and C3NET interfaces.
 */
public class JC3ApiUtils implements JC3ApiConstants {

    /** An area of a buffer: start index and length. */
    public static class IndexLength {
        /**
         * Start offset of the area; setIndex can move it later, while the length is fixed at
         * construction.
         */
        private int index_;
        private int length_;

        public IndexLength(int index, int length) {
            index_ = index;
            length_ = length;
        }

        public int getIndex() {
            return index_;
        }

        public int getLength() {
            return length_;
        }

        /**
         * Lets a caller shift an area to another position while keeping its length.
         */
        public void setIndex(int index) {
            index_ = index;
        }
    }

    /** Sensitive areas of a C3 response (field offsets inside the C3-Rspn area). */
    public static final List<IndexLength> C3RSPN_HIDE_AREAS;
    static {
        List<IndexLength> areas = new ArrayList<IndexLength>();
        // Each sensitive response field adds its offset and length; these offsets are relative to
        // the response area, so pciMaskBuffer's offset argument shifts them when that area sits
        // inside a larger buffer.
        for (JC3ApiC3Rspn.JC3ApiC3RspnFields f : JC3ApiC3Rspn.JC3ApiC3RspnFields.values())
            if (f.isSensitive())
                areas.add(new IndexLength(f.getOffset(), f.getLength()));
        // The list is wrapped as unmodifiable so callers that share this constant cannot add or
        // remove areas.
        C3RSPN_HIDE_AREAS = Collections.unmodifiableList(areas);
    }

    /** Zips files into one archive, logging each file added. */
    public static class FileZipper {
        /**
         * Used only as the prefix of the log lines written by addFile.
         */
        private final String name_;
        private final File file_;
        private final Logger logger_;
        private final ZipOutputStream zip_;

        public FileZipper(String name, File zipFile, Logger logger) throws IOException {
            name_ = name;
            file_ = zipFile;
            logger_ = logger;
            // The archive file is created or truncated as soon as the zipper is built; close must
            // be called, because ZipOutputStream writes the archive's central directory only on
            // close.
            zip_ = new ZipOutputStream(new FileOutputStream(zipFile));
        }

        public void addFile(File file, String entryName) throws IOException {
            // The entry name is used as given; ZipOutputStream throws a ZipException when the same
            // name is added twice.
            zip_.putNextEntry(new ZipEntry(entryName));
            // The whole file is read into memory before it is written to the entry.
            zip_.write(Files.readAllBytes(file.toPath()));
            zip_.closeEntry();
            if (logger_ != null)
                logger_.info(name_ + " : added `" + entryName + "'");
        }

        /** Adds the files under folder/ (or at the top when flat). */
        public void addFilesToZip(File[] files, String folder, boolean flat) throws IOException {
            // Only regular files are added and subdirectories are skipped, not walked; with folder
            // "logs", a.log becomes "logs/a.log", or just "a.log" when flat.
            for (File f : files)
                if (f.isFile())
                    addFile(f, flat ? f.getName() : folder + "/" + f.getName());
        }

        public File getFile() {
            return file_;
        }

        public void close() throws IOException {
            zip_.close();
        }
    }

    //
    // Time
    //

    public static long GetTick() {
        // nanoTime is monotonic but has no fixed origin, so a tick only makes sense as a
        // difference between two ticks, as logFileRate uses it.
        return System.nanoTime() / 1000000L;
    }

    //
    // Bytes and strings (in the C3 API charset)
    //

    public static String bytes2String(byte[] b) throws UnsupportedEncodingException {
        // The charset name comes from JC3ApiParams; an unknown name raises
        // UnsupportedEncodingException here and in the other conversions.
        return new String(b, JC3ApiParams.getCharset());
    }

    public static String bytes2String(byte[] b, int offset, int len) throws UnsupportedEncodingException {
        return new String(b, offset, len, JC3ApiParams.getCharset());
    }

    public static byte[] string2Bytes(String s) throws UnsupportedEncodingException {
        return s.getBytes(JC3ApiParams.getCharset());
    }

    /** Copy of the buffer with every byte outside printable ASCII replaced by a space. */
    public static byte[] nonAscii2Space(byte[] buf) {
        // The input is cloned so it stays unchanged; bytes are signed, so values 0x80 to 0xFF are
        // negative and the < 0x20 test catches them as well.
        byte[] out = buf.clone();
        for (int i = 0; i < out.length; i++)
            if (out[i] < 0x20 || out[i] > 0x7E)
                out[i] = ' ';
        return out;
    }

    //
    // C3 fields
    //

    /** A C3 field is empty when null or blank. */
    public static boolean c3FieldEmpty(String s) {
        // trim drops every character up to ' ', so a field of only spaces or control characters
        // also counts as empty.
        return s == null || s.trim().length() == 0;
    }

    public static boolean c3FieldNotEmpty(String s) {
        return !c3FieldEmpty(s);
    }

    /**
     * Null becomes "", and the value is trimmed; a value too long keeps its rightmost n
     * characters, otherwise it is left-padded with zeros, e.g. ("12345", 4) gives "2345" and ("7",
     * 2) gives "07".
     */
    private static String formatN(String s, int n) {
        String t = (s == null) ? "" : s.trim();
        if (t.length() >= n)
            return t.substring(t.length() - n);
        StringBuilder sb = new StringBuilder();
        for (int i = t.length(); i < n; i++)
            sb.append('0');
        return sb.append(t).toString();
    }

    public static String formatN2(int v) {
        return formatN(Integer.toString(v), 2);
    }

    public static String formatN4(int v) {
        return formatN(Integer.toString(v), 4);
    }

    public static String formatN6(int v) {
        return formatN(Integer.toString(v), 6);
    }

    public static String formatN6(long v) {
        return formatN(Long.toString(v), 6);
    }

    public static String formatN8(String s) {
        return formatN(s, 8);
    }

    public static String formatN12(String s) {
        return formatN(s, 12);
    }

    /**
     * Same as formatN12 for a long, e.g. 1234 gives "000000001234".
     */
    public static String formatN12l(long v) {
        return formatN(Long.toString(v), 12);
    }

    /**
     * A minor-units amount as a decimal number for its currency, e.g. "000000001234" in 978 gives
     * "12.34"; with withCurrency the alpha code follows ("12.34 EUR"). Null when not numeric.
     */
    public static String formatAmountNum(String amount, String currency, boolean withCurrency, boolean thousands) {
        // isN rejects null, empty, signed or decimal input, so the BigInteger below always gets
        // plain digits.
        if (!isN(amount))
            return null;
        C3Currencies c = C3Currencies.findCodeNum(currency);
        // These four currencies are formatted with no decimals; every other code, including an
        // unknown or null one, gets two.
        int decimals = (c == C3Currencies.C3_CURRENCY_JPY || c == C3Currencies.C3_CURRENCY_KRW
                || c == C3Currencies.C3_CURRENCY_ISK || c == C3Currencies.C3_CURRENCY_HUF) ? 0 : 2;
        // The digits are the unscaled value and decimals the scale: "000000001234" with 2 gives
        // 12.34, with 0 gives 1234, and the leading zeros disappear in the BigInteger.
        java.math.BigDecimal value = new java.math.BigDecimal(new java.math.BigInteger(amount), decimals);
        // String.format uses the JVM's default locale, so grouping and decimal marks follow it
        // (e.g. "1,234,567.89" in an English locale), while toPlainString always uses '.' and no
        // grouping.
        String s = thousands ? String.format("%,." + decimals + "f", value) : value.toPlainString();
        if (withCurrency)
            s += " " + (c != null ? c.getCurrencyCodeAlpha() : currency);
        return s;
    }

    /** Numeric currency code of a Currency, e.g. EUR gives "978". */
    public static String toCurrencyCode(java.util.Currency currency) {
        // The numeric code is padded to three digits, e.g. 36 gives "036".
        return formatN(Integer.toString(currency.getNumericCode()), 3);
    }

    /** Input lengths are sent on two digits. */
    public static String convertInputRequestLength(int length) {
        // formatN keeps the last two digits, so a length above 99 is cut, e.g. 120 is sent as
        // "20".
        return formatN2(length);
    }

    /** The keyboard input of an input response: the option label without its trailing blanks. */
    public static String parseInputResponse(String optionLibelle) {
        if (optionLibelle == null)
            return null;
        // Only trailing characters up to ' ' are removed; leading blanks stay part of the input.
        return trimRight(optionLibelle);
    }

    /** cUserData2 of an offline upload: 6 digits sent, then 6 digits remaining. */
    public static int[] parseSendOfflineTransactionsResponse(String userData2) {
        // The first 12 characters must all be digits and any further characters are ignored, e.g.
        // "000012000003" gives [12, 3].
        if (userData2 == null || userData2.length() < 12 || !isN(userData2.substring(0, 12)))
            return null;
        return new int[] { Integer.parseInt(userData2.substring(0, 6)), Integer.parseInt(userData2.substring(6, 12)) };
    }

    /** cUserData2 of a peripherals status: one status digit per peripheral. */
    public static int[] parsePeripheralsStatusResponseInt(String userData2) {
        if (userData2 == null)
            return null;
        // Trailing blanks of the padded field are removed first; an inner blank or any non-digit,
        // or a field that is empty after trimming, gives null.
        String s = trimRight(userData2);
        if (!isN(s))
            return null;
        int[] res = new int[s.length()];
        for (int i = 0; i < s.length(); i++)
            res[i] = s.charAt(i) - '0';
        return res;
    }

    public static String[] parsePeripheralsStatusResponse(String userData2) {
        int[] status = parsePeripheralsStatusResponseInt(userData2);
        if (status == null)
            return null;
        String[] lines = new String[status.length];
        for (int i = 0; i < status.length; i++)
            lines[i] = "Peripheral " + (i + 1) + " : status " + status[i];
        return lines;
    }

    /** EMV TLV tags of an ASCII-hex string, tag to ASCII-hex value, in order. */
    public static Map<String, String> parseEMVTagsAHexString(String ahex) {
        // LinkedHashMap keeps the tags in data order; a repeated tag overwrites the earlier value
        // but keeps its first position.
        Map<String, String> tags = new LinkedHashMap<String, String>();
        byte[] b;
        try {
            // Input that is not valid ASCII hex gives an empty map instead of an exception.
            b = ByteBuffer.createFromAhex(ahex).getArray();
        } catch (com.alnolix.de.jbase.InvalidValueException e) {
            return tags;
        }
        int i = 0;
        while (i < b.length) {
            int start = i;
            // BER-TLV tag rule: when the low five bits of the first byte are all set, the tag goes
            // on, and each further byte with bit 0x80 set is followed by one more, e.g. bytes 9F
            // 02 form the two-byte tag "9F02".
            if ((b[i++] & 0x1F) == 0x1F)
                while (i < b.length && (b[i++] & 0x80) != 0) ;
            // A tag that ends the data with no length byte after it ends parsing; it is not added.
            if (i >= b.length)
                break;
            String tag = new ByteBuffer(b, start, i - start).getAhexString();
            int len = b[i++] & 0xFF;
            // Long form: the low seven bits count the length bytes that follow, read big-endian,
            // e.g. 0x81 0xC8 gives a length of 200.
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                for (int k = 0; k < n && i < b.length; k++)
                    len = (len << 8) | (b[i++] & 0xFF);
            }
            // The length is clamped to the bytes left, so truncated data yields a shorter last
            // value instead of an index error.
            len = Math.min(len, b.length - i);
            tags.put(tag, new ByteBuffer(b, i, len).getAhexString());
            i += len;
        }
        return tags;
    }

    public static void logOfflineModeResponse(Logger logger, boolean force, JC3ApiC3Rspn c3Rspn) {
        // The response must not be null; its cUserData2 is added in parentheses only when it is
        // not blank.
        logger.info("Terminal " + (force ? "entered" : "left") + " offline mode"
                + (c3FieldNotEmpty(c3Rspn.getcUserData2()) ? " (" + c3Rspn.getcUserData2().trim() + ")" : ""));
    }

    /** A TPV number from the parameters replaces the terminal number of the command when set so. */
    public static void replaceTpvInC3Cmde(JC3ApiC3Cmde c3Cmde, JC3ApiParams params, Logger logger) {
        // Only the two mode strings below look up a number; any other value, or null, leaves tpv
        // null and the command unchanged.
        String from = params.getC3TpvFrom();
        String tpv = null;
        if ("fromparams".equals(from)) {
            tpv = params.getC3TpvFromParams();
        } else if ("fromfile".equals(from)) {
            java.util.Properties p = new java.util.Properties();
            // Reading failures are only logged, and the command then keeps its terminal number.
            try (InputStream in = new FileInputStream(params.getC3TpvFromFile())) {
                p.load(in);
                // A missing property gives null, so no replacement happens.
                tpv = p.getProperty(params.getC3TpvFromFileProperty());
            } catch (IOException e) {
                logger.warn("Cannot read TPV number from `" + params.getC3TpvFromFile() + "' : " + e);
            }
        }
        // Any non-null value, even an empty one, replaces the terminal number.
        if (tpv != null) {
            logger.info("TPV number `" + c3Cmde.getcTermNum() + "' replaced by `" + tpv + "' (" + from + ")");
            c3Cmde.setcTermNum(tpv);
        }
    }

    //
    // Character classes of C3 tag formats
    //

    private static boolean matches(String regex, String s) {
        // String.matches needs the whole string to match; null is false, and since each pattern
        // below ends in + or a fixed count, the empty string fails them all.
        return s != null && s.matches(regex);
    }

    public static boolean isN(String s) {
        return matches("[0-9]+", s);
    }

    public static boolean isA(String s) {
        return matches("[A-Za-z]+", s);
    }

    public static boolean isAs(String s) {
        return matches("[A-Za-z ]+", s);
    }

    public static boolean isAn(String s) {
        return matches("[A-Za-z0-9]+", s);
    }

    public static boolean isAnp(String s) {
        return matches("[A-Za-z0-9 ]+", s);
    }

    public static boolean isAns(String s) {
        // Printable ASCII only, from space to '~'.
        return matches("[\\x20-\\x7E]+", s);
    }

    public static boolean isAnsc(String s) {
        // As isAns, but carriage returns and line feeds are accepted too.
        return matches("[\\x20-\\x7E\\r\\n]+", s);
    }

    public static boolean isC(String s) {
        // Any non-null string passes, including an empty one.
        return s != null;
    }

    public static boolean isNlp(String s) {
        // Left-padded number: optional leading spaces then digits, e.g. "  42"; isNrp below is the
        // right-padded form.
        return matches(" *[0-9]+", s);
    }

    public static boolean isNrp(String s) {
        return matches("[0-9]+ *", s);
    }

    public static boolean isNs(String s) {
        return matches("[0-9 ]+", s);
    }

    public static boolean isP(String s) {
        return matches(" +", s);
    }

    public static boolean isS(String s) {
        // Any character that is not an ASCII letter or digit matches, including non-ASCII
        // characters.
        return matches("[^A-Za-z0-9]+", s);
    }

    public static boolean isZ1(String s) {
        return matches("[0-9=]+", s);
    }

    public static boolean isZ2(String s) {
        return matches("[0-9=DF]+", s);
    }

    public static boolean isAhex(String s) {
        // An even number of hex digits is needed, so "ABC" is rejected.
        return matches("([0-9A-Fa-f]{2})+", s);
    }

    public static boolean isMAC(String s) {
        // Six hex pairs separated by ':' or '-'; the two separators may be mixed in one address.
        return matches("([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}", s);
    }

    public static boolean isIP(String s) {
        if (!matches("\\d{1,3}(\\.\\d{1,3}){3}", s))
            return false;
        for (String p : s.split("\\."))
            if (Integer.parseInt(p) > 255)
                return false;
        return true;
    }

    public static boolean isCOMPort(String s) {
        // Case-insensitive: a Windows name like "COM3" or a Unix device like "/dev/ttyUSB0".
        return matches("(?i)(COM\\d+|/dev/tty\\w+)", s);
    }

    public static boolean isLocalHost(String s) {
        if (s == null)
            return false;
        if (s.equalsIgnoreCase("localhost"))
            return true;
        try {
            // A host name may be resolved through DNS here; an unknown host raises
            // UnknownHostException, an IOException, so the result is false.
            return InetAddress.getByName(s).isLoopbackAddress();
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isYYMMDD(String s) {
        // Only the ranges are checked: month 1 to 12 and day 1 to 31, with any two-digit year.
        if (!matches("\\d{6}", s))
            return false;
        int mm = Integer.parseInt(s.substring(2, 4));
        int dd = Integer.parseInt(s.substring(4, 6));
        return mm >= 1 && mm <= 12 && dd >= 1 && dd <= 31;
    }

    //
    // Text
    //

    public static String trimRight(String s) {
        // Every trailing character up to ' ' (spaces, tabs, line ends) is removed; null input is
        // not handled.
        int i = s.length();
        while (i > 0 && s.charAt(i - 1) <= ' ')
            i--;
        return s.substring(0, i);
    }

    public static String padRight(String s, int n) {
        // Strings already n long or longer are returned as they are, never truncated.
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < n)
            sb.append(' ');
        return sb.toString();
    }

    //
    // PCI masking (for the logs)
    //

    /** Copy of data where each area (shifted by offset) is replaced by '*'. */
    public static byte[] pciMaskBuffer(byte[] data, List<IndexLength> hideAreas, int offset) {
        // The input is cloned and left unchanged; area bytes past the end are skipped, negative
        // positions are ignored, and spaces stay so field padding remains visible, e.g.
        // "1234567890" with area (2, 3) gives "12***67890".
        byte[] out = data.clone();
        if (hideAreas != null)
            for (IndexLength a : hideAreas)
                for (int i = offset + a.getIndex(); i < offset + a.getIndex() + a.getLength() && i < out.length; i++)
                    if (i >= 0 && out[i] != ' ')
                        out[i] = '*';
        return out;
    }

    private static byte[] pciMaskFrame(byte[] buf, JC3ApiC3Frame.JC3ApiC3FrameFields[] fields) {
        // The frame's own field offsets are taken as positions in its buffer, so the shift passed
        // on is 0.
        List<IndexLength> areas = new ArrayList<IndexLength>();
        for (JC3ApiC3Frame.JC3ApiC3FrameFields f : fields)
            if (f.isSensitive())
                areas.add(new IndexLength(f.getOffset(), f.getLength()));
        return pciMaskBuffer(buf, areas, 0);
    }

    public static byte[] pciMaskC3Cmde(JC3ApiC3Cmde c3Cmde) {
        return pciMaskFrame(c3Cmde.getBuffer(), c3Cmde.getC3FrameFields());
    }

    public static byte[] pciMaskC3Rspn(JC3ApiC3Rspn c3Rspn) {
        return pciMaskFrame(c3Rspn.getBuffer(), c3Rspn.getC3FrameFields());
    }

    /** Every character but spaces masked. */
    public static String pciMaskStringWhole(String value) throws UnsupportedEncodingException {
        // Every character other than a space becomes '*', so the length and word layout of the
        // value are kept.
        return value.replaceAll("[^ ]", "*");
    }

    /**
     * Any run of 13 to 19 digits counts as a card number; a longer digit run is matched in pieces,
     * first 19 digits then the rest if at least 13.
     */
    private static final Pattern PAN = Pattern.compile("\\d{13,19}");

    /** Card numbers in a text keep their first 6 and last 4 digits. */
    public static String pciMaskString(String value) {
        if (value == null)
            return null;
        Matcher m = PAN.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String pan = m.group();
            // The first six and last four digits stay, e.g. "4111111111111111" gives
            // "411111******1111"; the replacement holds only digits and '*', so appendReplacement
            // finds no group references in it.
            m.appendReplacement(sb, pan.substring(0, 6) + pan.substring(6, pan.length() - 4).replaceAll(".", "*") + pan.substring(pan.length() - 4));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    //
    // Network byte order
    //

    public static void htonl(int v, ByteBuffer bb) {
        // Big-endian, most significant byte first; the casts keep the low 8 bits, e.g. 0x01020304
        // appends 01 02 03 04.
        bb.append((byte) (v >>> 24));
        bb.append((byte) (v >>> 16));
        bb.append((byte) (v >>> 8));
        bb.append((byte) v);
    }

    public static int ntohl(ByteBuffer bb, int offset) {
        byte[] b = bb.getArray();
        // Masking with 0xFF undoes sign extension of each byte; four bytes from offset must exist
        // in the array.
        return ((b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16) | ((b[offset + 2] & 0xFF) << 8) | (b[offset + 3] & 0xFF);
    }

    public static void htons(int v, ByteBuffer bb) {
        // Only the low 16 bits of v are written, high byte first.
        bb.append((byte) (v >>> 8));
        bb.append((byte) v);
    }

    public static int ntohs(ByteBuffer bb, int offset) {
        byte[] b = bb.getArray();
        return ((b[offset] & 0xFF) << 8) | (b[offset + 1] & 0xFF);
    }

    /** CRC-16/CCITT (polynomial 0x1021, initial 0xFFFF). */
    public static int computeCrc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            // The next byte is XORed into the high byte, then eight shifts process it bit by bit,
            // applying the polynomial whenever the top bit shifts out.
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++)
                crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
            // Shifting an int lets the value grow past 16 bits, so it is masked back after each
            // byte.
            crc &= 0xFFFF;
        }
        return crc;
    }

    public static int computeCrc16(ByteBuffer data) {
        return computeCrc16(data.toArray());
    }

    /** CRC-16 of a file's contents, -1 when it cannot be read. */
    public static int computeCrc16(File file) {
        try {
            // The whole file is read into memory; -1 cannot be mistaken for a CRC, which is always
            // between 0 and 0xFFFF.
            return computeCrc16(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return -1;
        }
    }

    //
    // Callbacks
    //

    public static boolean isCallbacksExtended(JC3ApiInterface.JC3ApiCallbacks callbacks) {
        return callbacks instanceof JC3ApiInterface.JC3ApiCallbacksExt;
    }

    /** Calls an extended callback method; null when the callbacks are not extended or it fails. */
    public static Object invokeCallbacksExtended(JC3ApiInterface.JC3ApiCallbacks callbacks, Method method, Object[] args, Logger logger) {
        if (!isCallbacksExtended(callbacks) || method == null)
            return null;
        try {
            // The method must be callable on the callbacks object; reflection errors and
            // exceptions thrown by the callback are logged and give null, and primitive results
            // come back boxed.
            return method.invoke(callbacks, args);
        } catch (Exception e) {
            logger.warn("Extended callback " + method.getName() + " failed : " + e);
            return null;
        }
    }

    /** Shows a message on the POS display through the callbacks (mode: wait 1 s on error). */
    public static void displayInfoOnPos(JC3ApiInterface.JC3ApiCallbacks callbacks, String message, boolean error) {
        // An empty or null message shows nothing; errors use the one-second wait mode so the text
        // stays visible.
        if (callbacks != null && message != null && message.length() > 0)
            callbacks.display(message, error ? C3DisplayModes.C3_DISPLAYMODE_WAIT_1SEC.getMode() : C3DisplayModes.C3_DISPLAYMODE_WAIT_NONE.getMode());
    }

    /**
     * Reads the media description of an image display (C3XML media element) into the one-element
     * arrays; false when it is no media element.
     */
    public static boolean parseImageInfosFromXmlPosDisplay(String xml, C3ImageTypes[] imageType,
            C3CompressionModes[] imageEncoding, C3BarcodeSymbologies[] symbology, String[] fileName, Logger logger) {
        if (xml == null || !xml.contains(C3XML_ELEMENT_MEDIA_BEGIN))
            return false;
        // Reads the first media type element; without one the XML is not treated as an image
        // display.
        String type = element(xml, C3XML_ELEMENT_MEDIA_TYPE_BEGIN, C3XML_ELEMENT_MEDIA_TYPE_END);
        if (type == null)
            return false;
        if (type.contains(C3XML_ELEMENT_MEDIA_TYPE_SEPARATOR))
            type = type.substring(type.lastIndexOf(C3XML_ELEMENT_MEDIA_TYPE_SEPARATOR) + 1);
        // The arrays act as out-parameters and must each have at least one element; they are
        // filled only in order as parsing goes, so a false return may leave earlier ones set.
        imageType[0] = C3ImageTypes.findType(type);
        if (imageType[0] == null) {
            logger.warn("Unknown media type `" + type + "'");
            return false;
        }
        String enc = element(xml, C3XML_ELEMENT_MEDIA_ENCODING_BEGIN, C3XML_ELEMENT_MEDIA_ENCODING_END);
        // Missing encoding or symbology elements leave null in their arrays.
        imageEncoding[0] = (enc == null) ? null : C3CompressionModes.findMode(enc);
        String sym = element(xml, C3XML_ELEMENT_MEDIA_SYMBOLOGY_BEGIN, C3XML_ELEMENT_MEDIA_SYMBOLOGY_END);
        symbology[0] = (sym == null) ? null : C3BarcodeSymbologies.findSymbology(sym);
        fileName[0] = element(xml, C3XML_ELEMENT_MEDIA_FILENAME_BEGIN, C3XML_ELEMENT_MEDIA_FILENAME_END);
        return true;
    }

    private static String element(String xml, String begin, String end) {
        // Only the first occurrence of each marker is used, so repeated or nested elements are not
        // separated; an end marker before the begin marker gives null.
        int b = xml.indexOf(begin);
        int e = xml.indexOf(end);
        if (b < 0 || e < b)
            return null;
        return xml.substring(b + begin.length(), e).trim();
    }

    /** Data decompressed with its encoding, null on failure. */
    public static byte[] decompressData(byte[] data, C3CompressionModes encoding, Logger logger) {
        // Gzip mode uses a GZIP stream; every other mode, including null, is read as zlib data.
        try (InputStream in = (encoding == C3CompressionModes.C3_COMPRESSIONMODE_GZIP)
                ? new GZIPInputStream(new ByteArrayInputStream(data))
                : new InflaterInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            logger.warn("Failed to decompress data (" + encoding + ") : " + e);
            return null;
        }
    }

    /** Gunzips src into dest; the source is deleted when asked. */
    public static boolean decompressFile(File src, File dest, boolean deleteSrc, Logger logger) {
        // Both streams are closed by try-with-resources; on failure dest may already hold part of
        // the output and the source is kept.
        try (InputStream in = new GZIPInputStream(new FileInputStream(src)); OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
        } catch (IOException e) {
            logger.warn("Failed to decompress `" + src + "' : " + e);
            return false;
        }
        if (deleteSrc)
            src.delete();
        return true;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        // read returns -1 at the end; 0 only happens for a zero-length buffer, so the > 0 test
        // ends the loop only at the end of data.
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
    }

    //
    // Files
    //

    public static void createDir(String path) throws IOException {
        File dir = new File(path);
        // An existing directory is accepted; a path that exists as a file makes mkdirs fail and
        // raises the IOException.
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create directory `" + path + "'");
    }

    public static boolean deleteDirectory(File dir, Logger logger) {
        // Deletes depth-first, contents before the directory; only the final delete decides the
        // result, so any file left behind makes it false.
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files) {
                if (f.isDirectory())
                    deleteDirectory(f, logger);
                else if (!f.delete() && logger != null)
                    logger.warn("Cannot delete `" + f + "'");
            }
        return dir.delete();
    }

    /** Deletes the files of dir accepted by the filter that are older than days days. */
    public static void purgeDirectoryContents(int days, File dir, FileFilter filter, Logger logger) {
        File[] files = dir.listFiles(filter);
        if (files == null)
            return;
        // days * 86400000L is computed in long so large day counts do not overflow int, e.g. 7
        // days is 604800000 ms; 0 days purges every accepted file modified before now.
        long limit = System.currentTimeMillis() - days * 86400000L;
        for (File f : files)
            if (f.isFile() && f.lastModified() < limit) {
                if (f.delete())
                    logger.info("Purged `" + f + "'");
            }
    }

    public static void unzipFile(File zip, String destDir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                File f = new File(destDir, e.getName());
                // Canonical paths resolve ".." and links, so an entry such as "../x" that lands
                // outside destDir raises an IOException and stops extraction, keeping entries
                // already written.
                String destPath = new File(destDir).getCanonicalPath();
                String destPrefix = destPath.endsWith(File.separator) ? destPath : destPath + File.separator;
                if (!f.getCanonicalPath().equals(destPath) && !f.getCanonicalPath().startsWith(destPrefix))
                    throw new IOException("Bad zip entry `" + e.getName() + "'");
                if (e.isDirectory()) {
                    f.mkdirs();
                } else {
                    // Archives may list files without their directory entries, so parent folders
                    // are created on demand.
                    f.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(f)) {
                        // ZipInputStream returns -1 at the end of the current entry, so copy
                        // writes just this entry's bytes.
                        copy(in, out);
                    }
                }
            }
        }
    }

    public static String getPathFromFile(String file) {
        File f = new File(file);
        // A bare file name has no parent, which gives "" rather than null.
        return f.getParent() == null ? "" : f.getParent();
    }

    public static String removePathFromFile(String file) {
        return new File(file).getName();
    }

    public static void logFileRate(Logger logger, String label, long bytes, long startTick) {
        // At least 1 ms is used so the rate never divides by zero, e.g. 50000 bytes in 200 ms logs
        // 250000 bytes/s.
        long ms = Math.max(GetTick() - startTick, 1);
        logger.info(label + " : " + bytes + " bytes in " + ms + " ms (" + (bytes * 1000 / ms) + " bytes/s)");
    }

    /** Starts a program; env adds variables to this process's environment. */
    public static Process startProcess(Logger logger, String name, String[] cmd, String dir, Map<String, String> env) throws IOException {
        logger.info("Starting " + name + " : " + String.join(" ", cmd));
        // Standard error is merged into standard output; the caller has to read that stream, or
        // the child may block once the pipe buffer fills.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        if (dir != null)
            pb.directory(new File(dir));
        if (env != null)
            pb.environment().putAll(env);
        return pb.start();
    }

    //
    // c3config files (one "KEY=VALUE" a line)
    //

    public static File getC3ConfigFile(String configName) {
        File file = new File(configName);
        // A directory name means the "c3config" file inside it; any other path is used as the file
        // itself.
        return file.isDirectory() ? new File(file, "c3config") : file;
    }

    public static boolean readC3ConfigList(String path, List<String> cfg, Logger logger) {
        File f = getC3ConfigFile(path);
        try {
            // Lines are appended to the given list, which is not cleared first.
            cfg.addAll(Files.readAllLines(f.toPath(), Charset.forName(JC3ApiParams.getCharset())));
            return true;
        } catch (IOException e) {
            if (logger != null)
                logger.warn("Cannot read c3config `" + f + "' : " + e);
            return false;
        }
    }

    /** Writes the lines; false when the file cannot be written. */
    public static boolean saveC3Config(String path, List<String> cfg, Logger logger) {
        File f = getC3ConfigFile(path);
        // Missing parent directories are created first; the mkdirs result is not checked, a real
        // failure shows up in the write below.
        if (f.getParentFile() != null)
            f.getParentFile().mkdirs();
        try {
            Files.write(f.toPath(), cfg, Charset.forName(JC3ApiParams.getCharset()));
        } catch (IOException e) {
            if (logger != null)
                logger.warn("Cannot save c3config `" + f + "' : " + e);
            return false;
        }
        if (logger != null)
            logger.info("c3config `" + f + "' saved (" + cfg.size() + " lines)");
        return true;
    }

    /** Each entry replaces the "KEY=" line of its key, or is added; false when not saved. */
    public static boolean updateC3Config(String path, Map<String, String> entries, Logger logger) {
        List<String> cfg = new ArrayList<String>();
        // A failed read, such as a missing file, leaves the list empty, so the saved file then
        // holds only the given entries.
        readC3ConfigList(path, cfg, logger);
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            String line = entry.getKey() + "=" + entry.getValue();
            boolean found = false;
            for (int i = 0; i < cfg.size(); i++)
                if (cfg.get(i).startsWith(entry.getKey() + "=")) {
                    cfg.set(i, line);
                    found = true;
                }
            if (!found)
                cfg.add(line);
        }
        return saveC3Config(path, cfg, logger);
    }

    //
    // OS
    //

    public static String getOsName() {
        // Android is tested first because its os.name reports Linux; anything not recognised is
        // reported as "linux".
        if (isOsAndroid())
            return "android";
        if (isOsWindows())
            return "windows";
        if (isOsMac())
            return "mac";
        return "linux";
    }

    public static boolean isOsWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    public static boolean isOsMac() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    }

    public static boolean isOsLinux() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("linux");
    }

    public static boolean isOsAndroid() {
        // Either the vendor or the VM name mentioning Android or Dalvik marks an Android runtime.
        return System.getProperty("java.vendor", "").toLowerCase().contains("android")
                || System.getProperty("java.vm.name", "").toLowerCase().contains("dalvik");
    }

    public static boolean isArchARM() {
        return System.getProperty("os.arch", "").toLowerCase().startsWith("arm")
                || System.getProperty("os.arch", "").toLowerCase().startsWith("aarch");
    }

    public static boolean isJre32Bits() {
        // Not every JVM sets this property; when it is absent the result is false.
        return "32".equals(System.getProperty("sun.arch.data.model"));
    }

    //
    // Log4j
    //

    public static boolean isLog4j2() {
        // Only the exact value "true" enables it.
        return "true".equals(System.getProperty("jc3api.log4j2"));
    }

    public static void configureLog4j(String propertiesFile) {
        // A missing file is ignored and the current log4j setup stays.
        if (propertiesFile != null && new File(propertiesFile).isFile())
            PropertyConfigurator.configure(propertiesFile);
    }

    public static boolean updateLog4jLevel(String level, Logger logger) {
        if (level == null)
            return false;
        // toLevel with a null default returns null for an unknown name, which is reported as
        // false; the name is matched case-insensitively.
        Level l = Level.toLevel(level, null);
        if (l == null)
            return false;
        logger.setLevel(l);
        return true;
    }

    private static FileAppender getRootFileAppender() {
        // The first root appender that is a file appender with a file name set is used.
        Enumeration<?> e = LogManager.getRootLogger().getAllAppenders();
        while (e.hasMoreElements()) {
            Appender a = (Appender) e.nextElement();
            if (a instanceof FileAppender && ((FileAppender) a).getFile() != null)
                return (FileAppender) a;
        }
        return null;
    }

    /** Directory of the log file (root file appender), else the working directory. */
    public static String getLog4jHomeDir() {
        FileAppender a = getRootFileAppender();
        if (a != null)
            return new File(a.getFile()).getAbsoluteFile().getParent();
        return System.getProperty("user.dir");
    }

    public static String getLog4jFileName() {
        FileAppender a = getRootFileAppender();
        // Without a file appender a fixed default name is returned.
        return a != null ? new File(a.getFile()).getName() : "jc3api.log";
    }

    public static File getPclLogDir() {
        return new File(getLog4jHomeDir());
    }

    public static File getPclLogFile() {
        // The PCL log sits next to the log4j log file, or in the working directory without one.
        return new File(getPclLogDir(), "pcl.log");
    }

    //
    // Interfaces
    //

    public static boolean isC3NetEmbedded(JC3ApiParams params) {
        // The address is "host" or "host:port"; any host that is not local is treated as embedded;
        // a null address is not handled.
        return !isLocalHost(params.getC3NetAddress().split(":")[0]);
    }

    /** Whether the terminal is a Telium 3 one, from its version; false when it cannot be asked. */
    public static boolean isTelium3(JC3ApiInterface itf, String tpv, boolean[] telium3, Logger logger) {
        // The terminal is asked for its version; telium3 is an out-parameter set only on success.
        JC3ApiC3Rspn rspn = itf.processC3Version(tpv);
        if (rspn == null || rspn.getcC3ErrorInt() != 0) {
            logger.error("Cannot get terminal version");
            return false;
        }
        String version = rspn.getcOptionLibelle() + " " + rspn.getcUserData2();
        // The version text is uppercased so the markers match in any case.
        telium3[0] = version.toUpperCase().contains("T3") || version.toUpperCase().contains("TETRA");
        return true;
    }

    /** The PCL interface of this platform, bridging the configured TCP ports. */
    public static PclApiInterface getPclApiInterface(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Logger logger) {
        String[] portStr = params.getPclBridgeTcpPorts();
        // A null port list gives no bridged ports; a non-numeric entry raises
        // NumberFormatException.
        int[] ports = new int[portStr == null ? 0 : portStr.length];
        for (int i = 0; i < ports.length; i++)
            ports[i] = Integer.parseInt(portStr[i]);
        // This class is created on every OS; getOsName plays no part in the choice.
        return new PclApiInterfaceDllLnx(callbacks, params, logger, ports);
    }

    public static PclUtilsInterface getPclUtilsInterface(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Logger logger) {
        return new PclUtilsInterfaceDllLnx(callbacks, params, logger);
    }

    public static C3NetInterface getC3NetInterface(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Logger logger) {
        return new C3NetInterfaceExe(callbacks, params, logger);
    }
}
