/*
 * Bridges the PCL utility calls to a native library through JNA, offering discovery and activation
 * of Bluetooth, USB, RS232 and IP companions. Each public method takes this object's monitor and
 * delegates to a private worker. The worker obtains a lazily loaded, statically cached binding
 * (the V1 or the V2 interface, chosen by params_.isPclApiVersion2()) and returns a null or false
 * result when loading fails. List queries use a size-probe call, allocate a native buffer, call
 * again, then walk the buffer entry by entry with the nested Structure classes, whose char arrays
 * char2String turns into Strings. RS232, IP and activated-device operations exist only on the V2
 * binding, while activation calls pass NUL-terminated arrays from string2Char or an IP structure
 * filled by class2Struct.
 */
package com.alnolix.fr.jc3api.pclutils;

import com.alnolix.de.jlog.LogUtil;
import com.alnolix.fr.jc3api.JC3ApiConstants;
import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiParams;
import com.alnolix.fr.jc3api.JC3ApiUtils;
import com.alnolix.fr.jc3api.JC3ApiUtilsWin32;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class PclUtilsInterfaceDll extends PclUtilsInterface implements JC3ApiConstants {
    /**
     * V1 binding shared by every instance because it is static; it stays null until Native.load
     * succeeds, so a failed load is tried again on the next getInstance call.
     */
    protected static PclUtilsDll pclUtilsDll_ = null;

    /**
     * V2 binding, cached the same way by getInstanceV2; once it is set, the VID/PID registration
     * done at load time is not repeated.
     */
    protected static PclUtilsDllV2 pclUtilsDllV2_ = null;

    /**
     * Capacity in chars of each name array, terminating NUL included; class2Struct therefore
     * accepts at most 247 characters for a name.
     */
    public static final int DEVICE_NAME_SIZE = 248;

    public static final int DEVICE_ADDRESS_SIZE = 13;

    public static final int DEVICE_PORT_SIZE = 7;

    public static final int DEVICE_IP_ADDRESS_SIZE = 20;

    public static final int DEVICE_MAC_ADDRESS_SIZE = 20;

    /**
     * NUL terminator written by string2Char and used by char2String to find where a native string
     * ends.
     */
    public static final char CHAR_NULL = 0;

    /**
     * Native layout of one paired Bluetooth entry; fields are laid out in the order given by
     * getFieldOrder, and the array lengths fix the size that callers use to step from one entry to
     * the next in a result buffer.
     */
    public static class BLUETOOTH_COMPANION_INFO_STRUCT extends Structure {
        /**
         * JNA marker subclasses: ByValue passes the structure by value and ByReference passes a
         * pointer to it in native calls.
         */
        public static class ByValue extends BLUETOOTH_COMPANION_INFO_STRUCT implements Structure.ByValue {
        }

        public static class ByReference extends BLUETOOTH_COMPANION_INFO_STRUCT implements Structure.ByReference {
        }

        /**
         * Fixed-size char arrays are embedded inline in the native structure, so their length, not
         * the string content, determines the layout; they must not be replaced by arrays of
         * another length.
         */
        public char[] deviceAddress_ = new char[DEVICE_ADDRESS_SIZE];

        public boolean deviceActivated_;

        public char[] deviceName_ = new char[DEVICE_NAME_SIZE];

        /**
         * Builds an instance without reading any caller-supplied native buffer.
         */
        public BLUETOOTH_COMPANION_INFO_STRUCT() {
            super();
        }

        /**
         * Overlays the structure on an existing native buffer at byte offset offset instead of
         * using its own memory; the buffer must hold at least size() bytes from that offset.
         */
        public BLUETOOTH_COMPANION_INFO_STRUCT(final Pointer p, final int offset) {
            super();
            Arrays.fill(deviceAddress_, CHAR_NULL);
            deviceActivated_ = false;
            Arrays.fill(deviceName_, CHAR_NULL);

            // useMemory must come before read, otherwise read would copy from the structure's own
            // memory rather than from the caller's buffer; read then replaces the values filled in
            // above.
            this.useMemory(p, offset);
            this.read();
        }

        /**
         * Order must match the native declaration; JNA computes each field's offset, with
         * alignment padding, from this list, so reordering shifts every field after it.
         */
        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("deviceAddress_", "deviceActivated_", "deviceName_");
        }

        /**
         * Reads up to the first NUL, or the whole 13-char array if it has none.
         */
        public String getDeviceAddress() {
            return PclUtilsInterfaceDll.char2String(deviceAddress_);
        }

        public boolean isDeviceActivated() {
            return deviceActivated_;
        }

        public String getDeviceName() {
            return PclUtilsInterfaceDll.char2String(deviceName_);
        }
    }

    /**
     * Native layout of one USB entry, also used by the RS232 query for its entries; it differs
     * from the Bluetooth layout only in holding a COM port string in place of the address.
     */
    public static class USB_COMPANION_INFO_STRUCT extends Structure {
        public static class ByValue extends USB_COMPANION_INFO_STRUCT implements Structure.ByValue {
        }

        public static class ByReference extends USB_COMPANION_INFO_STRUCT implements Structure.ByReference {
        }

        /**
         * 7-char port field; char2String stops at the first NUL inside it.
         */
        public char[] deviceComPort_ = new char[DEVICE_PORT_SIZE];

        public boolean deviceActivated_;

        public char[] deviceName_ = new char[DEVICE_NAME_SIZE];

        public USB_COMPANION_INFO_STRUCT() {
            super();
        }

        /**
         * Same overlay-and-read sequence as the Bluetooth constructor, applied at byte offset
         * offset of the caller's buffer.
         */
        public USB_COMPANION_INFO_STRUCT(final Pointer p, final int offset) {
            super();
            Arrays.fill(deviceComPort_, CHAR_NULL);
            deviceActivated_ = false;
            Arrays.fill(deviceName_, CHAR_NULL);

            this.useMemory(p, offset);
            this.read();
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("deviceComPort_", "deviceActivated_", "deviceName_");
        }

        public String getDeviceCOMPort() {
            return PclUtilsInterfaceDll.char2String(deviceComPort_);
        }

        public boolean isDeviceActivated() {
            return deviceActivated_;
        }

        public String getDeviceName() {
            return PclUtilsInterfaceDll.char2String(deviceName_);
        }
    }

    /**
     * Native layout of one IP entry; it is both read from a getIPDevices buffer and filled from a
     * PclUtilsIpCompanion by class2Struct for activation, so its field order and sizes serve both
     * directions.
     */
    public static class IP_COMPANION_INFO_STRUCT extends Structure {
        public static class ByValue extends IP_COMPANION_INFO_STRUCT implements Structure.ByValue {
        }

        public static class ByReference extends IP_COMPANION_INFO_STRUCT implements Structure.ByReference {
        }

        public char[] deviceIpAddress_ = new char[DEVICE_IP_ADDRESS_SIZE];

        public char[] deviceMacAddress_ = new char[DEVICE_MAC_ADDRESS_SIZE];

        public boolean deviceActivated_;

        public char[] deviceName_ = new char[DEVICE_NAME_SIZE];

        /**
         * Placed last, after the name array, as listed in getFieldOrder.
         */
        public boolean deviceSsl_;

        public IP_COMPANION_INFO_STRUCT() {
            super();
        }

        public IP_COMPANION_INFO_STRUCT(final Pointer p, final int offset) {
            super();
            Arrays.fill(deviceIpAddress_, CHAR_NULL);
            Arrays.fill(deviceMacAddress_, CHAR_NULL);
            deviceActivated_ = false;
            Arrays.fill(deviceName_, CHAR_NULL);
            deviceSsl_ = false;

            this.useMemory(p, offset);
            this.read();
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("deviceIpAddress_", "deviceMacAddress_", "deviceActivated_", "deviceName_",
                    "deviceSsl_");
        }

        /**
         * Builds a throwaway instance only to ask JNA for the native size, padding included;
         * pclUtilsGetIpCompanionsPriv multiplies it by an entry count to size its buffer.
         */
        public static int getSize() {
            IP_COMPANION_INFO_STRUCT t = new IP_COMPANION_INFO_STRUCT();
            return t.size();
        }

        /**
         * Copies a Java companion into the fixed arrays, each cleared to NUL first so no earlier
         * content survives and a null string leaves the field empty. A string may use at most
         * capacity minus one chars so its NUL still fits: a 19-character IP address fills the
         * 20-char field exactly, while a 20-character one throws IllegalArgumentException. A throw
         * leaves the fields before it already written. company must not be null.
         */
        public void class2Struct(final PclUtilsIpCompanion company) {
            Arrays.fill(this.deviceIpAddress_, CHAR_NULL);
            if (company.getDeviceIpAddress() != null) {
                if (company.getDeviceIpAddress().length() > this.deviceIpAddress_.length - 1) {
                    throw new IllegalArgumentException("IP Address `" + company.getDeviceIpAddress() + "' too long");
                }
                else {
                    final char[] address = string2Char(company.getDeviceIpAddress());
                    System.arraycopy(address, 0, this.deviceIpAddress_, 0, address.length);
                }
            }
            Arrays.fill(this.deviceMacAddress_, CHAR_NULL);
            if (company.getDeviceMacAddress() != null) {
                if (company.getDeviceMacAddress().length() > this.deviceMacAddress_.length - 1) {
                    throw new IllegalArgumentException("MAC Address `" + company.getDeviceMacAddress() + "' too long");
                }
                else {
                    final char[] address = string2Char(company.getDeviceMacAddress());
                    System.arraycopy(address, 0, this.deviceMacAddress_, 0, address.length);
                }
            }
            // Flags are copied as they are; only the strings are length-checked.
            this.deviceActivated_ = company.isDeviceActivated();
            Arrays.fill(this.deviceName_, CHAR_NULL);
            if (company.getDeviceName() != null) {
                if (company.getDeviceName().length() > this.deviceName_.length - 1) {
                    throw new IllegalArgumentException("Device name `" + company.getDeviceName() + "' too long");
                }
                else {
                    final char[] name = string2Char(company.getDeviceName());
                    System.arraycopy(name, 0, this.deviceName_, 0, name.length);
                }
            }
            this.deviceSsl_ = company.isDeviceSsl();
        }

        public String getDeviceIpAddress() {
            return PclUtilsInterfaceDll.char2String(deviceIpAddress_);
        }

        public String getDeviceMacAddress() {
            return PclUtilsInterfaceDll.char2String(deviceMacAddress_);
        }

        public boolean isDeviceActivated() {
            return deviceActivated_;
        }

        public String getDeviceName() {
            return PclUtilsInterfaceDll.char2String(deviceName_);
        }

        public boolean isDeviceSsl() {
            return deviceSsl_;
        }
    }

    /**
     * Collects chars up to, not including, the first NUL; an array with no NUL is returned whole,
     * and one starting with NUL gives an empty string. For {'A','B',NUL,'C'} the result is "AB".
     */
    public static String char2String(final char[] chars) {
        final StringBuilder result = new StringBuilder();
        for (int i = 0; i < chars.length; ++i) {
            final char c = chars[i];
            if (c == CHAR_NULL) {
                break;
            }
            result.append(c);
        }
        return result.toString();
    }

    /**
     * Returns a new array one longer than s with a NUL at the end, e.g. "COM3" gives 5 chars
     * ending in NUL; s must not be null, since toCharArray is called on it.
     */
    public static char[] string2Char(final String s) {
        final char[] c = s.toCharArray();
        final char[] d = new char[s.length() + 1];
        System.arraycopy(c, 0, d, 0, c.length);
        // The last slot already holds NUL from array creation; this assignment states the
        // terminator explicitly.
        d[c.length] = CHAR_NULL;
        return d;
    }

    public PclUtilsInterfaceDll(final JC3ApiInterface.JC3ApiCallbacks callbacks, final JC3ApiParams params,
            final Logger logger) {
        super(callbacks, params, logger);
    }

    /**
     * Loads the V1 binding on first use and returns the cached one afterwards; returns null when
     * the load throws UnsatisfiedLinkError, which is logged but not rethrown. Version information
     * is read from the library file only when a logger is present.
     */
    protected PclUtilsDll getInstance() {
        if (pclUtilsDll_ == null) {
            final String path = params_.getPclDllPath();
            if (logger_ != null) {
                final String version_dll = JC3ApiUtilsWin32.getWin32FileVersionInfo(
                        path + FS + params_.getPclUtilsDllComponent() + ".dll", logger_);
                logger_.info("PCL Utils dll path `" + path + "', PCL Utils dll component `"
                        + params_.getPclUtilsDllComponent() + "', PCL Utils dll version `"
                        + (version_dll != null ? version_dll : "?") + "', PCL api version `"
                        + params_.getPclApiVersion() + "', CWD `" + CWD + "'");
            }
            try {
                // JNA searches this property when resolving the library name, so it must be set
                // before Native.load; it is a JVM-wide setting that remains after this call.
                System.setProperty("jna.library.path", path);
                // The component name is passed without extension; JNA adds the platform-specific
                // one.
                pclUtilsDll_ = Native.load(params_.getPclUtilsDllComponent(), PclUtilsDll.class);
            } catch (final UnsatisfiedLinkError e) {
                if (logger_ != null) {
                    logger_.error("Failed to load PCL native library", e);
                }
            }
        }
        return pclUtilsDll_;
    }

    /**
     * Same lazy load as getInstance but for the V2 interface, followed on the first successful
     * load by registration of the configured USB vendor/product pairs when the media type equals
     * "USB" exactly, case included.
     */
    protected PclUtilsDllV2 getInstanceV2() {
        if (pclUtilsDllV2_ == null) {
            final String path = params_.getPclDllPath();
            if (logger_ != null) {
                final String version_dll = JC3ApiUtilsWin32.getWin32FileVersionInfo(
                        path + FS + params_.getPclUtilsDllComponent() + ".dll", logger_);
                logger_.info("PCL Utils dll path `" + path + "', PCL Utils dll component `"
                        + params_.getPclUtilsDllComponent() + "', PCL Utils dll version `"
                        + (version_dll != null ? version_dll : "?") + "', PCL api version `"
                        + params_.getPclApiVersion() + "', CWD `" + CWD + "'");
            }
            try {

                System.setProperty("jna.library.path", path);
                // The field is assigned before the VID/PID loop, so the binding stays cached even
                // if a registration fails.
                pclUtilsDllV2_ = Native.load(params_.getPclUtilsDllComponent(), PclUtilsDllV2.class);

                if ((params_.getPclMediaType() != null) && ((params_.getPclMediaType().equals("USB")))) {
                    final List<int[]> list = params_.getPclMediaUsbVidPidList();
                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {
                            // Each entry is read as vendor id at index 0 and product id at index
                            // 1, so it must hold at least two values.
                            int[] it = list.get(i);
                            if (logger_ != null) {
                                logger_.info("PCL Utils add Vid/Pid : 0x" + LogUtil.getIntToHexStr(it[0]) + " / 0x"
                                        + LogUtil.getIntToHexStr(it[1]));
                            }
                            // The casts keep the low 16 bits, so an id such as 0xABCD becomes a
                            // negative short with the same bit pattern. The native call runs
                            // before the logger check, so registration happens with or without
                            // logging.
                            if (!pclUtilsDllV2_.addAuthorizedVidPid((short) it[0], (short) it[1]) && (logger_ != null)) {
                                logger_.warn("Failed to add Vid/Pid !");
                            }
                        }
                    }
                }
            } catch (final UnsatisfiedLinkError e) {
                if (logger_ != null) {
                    logger_.error("Failed to load PCL native library", e);
                }
            }
        }
        return pclUtilsDllV2_;
    }

    @Override
    public PclUtilsBtCompanion[] pclUtilsGetBtCompanions() {
        // Unlike the USB, RS232 and IP queries, this one does not first call
        // pclUtilsCheckPclServiceStarted.
        synchronized (this) {
            return pclUtilsGetBtCompanionsPriv();
        }
    }

    /**
     * Two-call query: the first call passes a null buffer so the library reports the needed byte
     * count in sizeBuff, the second fills a buffer of that size and reports the entry count in
     * entryBuff. Returns null when the library cannot be loaded, when either call fails or when
     * there are no entries, so an empty list and an error look the same to callers.
     */
    private PclUtilsBtCompanion[] pclUtilsGetBtCompanionsPriv() {
        int ret;
        String func;
        PclUtilsDll pclUtilsDll = null;
        PclUtilsDllV2 pclUtilsDllV2 = null;
        PclUtilsBtCompanion res[] = null;

        if (params_.isPclApiVersion2()) {
            pclUtilsDllV2 = getInstanceV2();
            if (pclUtilsDllV2 == null) {
                return null;
            }
        }
        else {
            pclUtilsDll = getInstance();
            if (pclUtilsDll == null) {
                return null;
            }
        }

        // Single-slot buffers act as in/out int parameters for the native calls; both start at
        // zero.
        IntBuffer sizeBuff = IntBuffer.allocate(1);
        sizeBuff.put(0, 0);
        IntBuffer entryBuff = IntBuffer.allocate(1);
        entryBuff.put(0, 0);

        if (params_.isPclApiVersion2()) {
            func = "getPairedDevices";
            ret = pclUtilsDllV2.getPairedDevices(null, sizeBuff, entryBuff);
        }
        else {
            func = "apiGetPairedCompanions";
            ret = pclUtilsDll.apiGetPairedCompanions(null, sizeBuff, entryBuff);
        }
        if (logger_ != null) {
            logger_.debug(func + " ret = 0x" + LogUtil.getIntToHexStr(ret) + ", size = " + sizeBuff.get(0));
        }

        // Only return code 8 with a positive size proceeds to allocation; any other result,
        // including 0 on the probe call, skips to the failure warning.
        if ((ret == 8) && (sizeBuff.get(0) > 0)) {
            // The native size of byte is 1, so bufferSize equals the reported byte count; e.g.
            // 1040 bytes reported gives a 1040-byte Memory block.
            long bufferSize = sizeBuff.get(0) * Native.getNativeSize(byte.class);
            Pointer bufferContent = new Memory(bufferSize);
            // Zeroing means that any string the library writes shorter than its field is still
            // followed by NUL for char2String.
            bufferContent.clear(bufferSize);

            if (params_.isPclApiVersion2()) {
                ret = pclUtilsDllV2.getPairedDevices(bufferContent, sizeBuff, entryBuff);
            }
            else {
                ret = pclUtilsDll.apiGetPairedCompanions(bufferContent, sizeBuff, entryBuff);
            }
            if (logger_ != null) {
                logger_.debug(func + " ret = 0x" + LogUtil.getIntToHexStr(ret) + ", " + entryBuff.get(0) + " entries");
            }

            // Only code 0 on the second call counts as success; entryBuff now holds the number of
            // entries written.
            if ((ret == 0) && (entryBuff.get(0) > 0)) {
                int offset = 0;
                for (int i = 0; i < entryBuff.get(0); i++) {
                    // Each entry is read at the running offset; entries are taken as contiguous,
                    // each exactly tmp.size() bytes, so entry i starts at i times that size.
                    BLUETOOTH_COMPANION_INFO_STRUCT tmp = new BLUETOOTH_COMPANION_INFO_STRUCT(bufferContent, offset);
                    if (res == null) {
                        // The array is created on the first entry, sized from entryBuff, so it
                        // stays null when the loop does not run.
                        res = new PclUtilsBtCompanion[entryBuff.get(0)];
                    }
                    res[i] = new PclUtilsBtCompanion(tmp.getDeviceName(), tmp.getDeviceAddress(),
                            tmp.isDeviceActivated());
                    if (logger_ != null) {
                        // Activated entries are logged at info level, others only at debug.
                        if (res[i].isDeviceActivated()) {
                            logger_.info(res[i].toString());
                        }
                        else {
                            logger_.debug(res[i].toString());
                        }
                    }
                    offset += tmp.size();
                }
            }
        }
        if ((res == null) && (logger_ != null)) {
            logger_.warn("Failed to get paired BT companions !");
        }
        return res;
    }

    @Override
    public boolean pclUtilsActivateBtCompanion(final String btAddress) {
        synchronized (this) {
            return pclUtilsActivateBtCompanionPriv(btAddress);
        }
    }

    /**
     * Returns false without calling the library when JC3ApiUtils.isMAC rejects the address or when
     * no binding can be loaded.
     */
    private boolean pclUtilsActivateBtCompanionPriv(final String btAddress) {
        boolean ret = false;
        PclUtilsDll pclUtilsDll = null;
        PclUtilsDllV2 pclUtilsDllV2 = null;

        String address = btAddress;

        if (!JC3ApiUtils.isMAC(address)) {
            return ret;
        }

        // The library receives the address without separators: "00:11:22:33:44:55" becomes
        // "001122334455", 12 characters, plus the NUL added by string2Char. replaceAll takes a
        // regular expression, but a colon has no special meaning there.
        if (address.indexOf(":") != -1) {
            address = address.replaceAll(":", "");
        }

        if (logger_ != null) {
            logger_.info("Activating BT companion on address `" + address + "' ...");
        }

        if (params_.isPclApiVersion2()) {
            pclUtilsDllV2 = getInstanceV2();
            if (pclUtilsDllV2 != null) {
                // V1 and V2 expose the same operation under different names; both take the
                // NUL-terminated char array.
                ret = pclUtilsDllV2.activateBTCompanion(string2Char(address));
            }
        }
        else {
            pclUtilsDll = getInstance();
            if (pclUtilsDll != null) {
                ret = pclUtilsDll.apiActivateCompanion(string2Char(address));
            }
        }
        if (logger_ != null) {
            logger_.info("BT companion activation " + (ret ? "succeeded" : "failed") + " for address `" + address
                    + "' !");
        }
        return ret;
    }

    @Override
    public PclUtilsUsbCompanion[] pclUtilsGetUsbCompanions() {
        // Returns null without querying or locking when pclUtilsCheckPclServiceStarted reports
        // true.
        if (pclUtilsCheckPclServiceStarted()) {
            return null;
        }

        synchronized (this) {
            PclUtilsUsbCompanion res[] = null;

            boolean redo = false;
            int count = 1;

            // Up to three queries: a retry happens only when some entry has a non-blank port but a
            // blank name, after a 250 ms pause. If the third result still has such an entry, the
            // pause still happens and that last result is returned as it is. A null or empty
            // result ends the loop at once.
            do {
                redo = false;
                res = pclUtilsGetUsbCompanionsPriv();

                if ((res != null) && (res.length > 0)) {
                    boolean error = false;
                    for (PclUtilsUsbCompanion it : res) {
                        String port = it.getDevicePort();
                        String name = it.getDeviceName();
                        // Entries without a port are not checked, so a nameless entry with no port
                        // never causes a retry.
                        if ((port != null) && (port.trim().length() > 0)) {
                            if ((name == null) || (name.trim().length() == 0)) {
                                error = true;
                            }
                        }
                    }
                    if (error) {
                        redo = true;
                        if (logger_ != null) {
                            logger_.warn("PCL Get USB companions, try " + count + "/3 : device name is empty (retry in "
                                    + 250 + " ms)");
                        }

                        // An interrupt during the pause is swallowed and the loop continues, so
                        // the thread's interrupted status is not kept.
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            // Nothing to do here
                        }
                    }
                }

                // count is 2 after the first pass and 4 after the third, which ends the loop at
                // the condition below.
                count++;

            } while ((redo) && (count <= 3));
            return res;
        }
    }

    /**
     * Same two-call protocol as the Bluetooth query, against the USB functions of whichever API
     * version is configured; entries are decoded with USB_COMPANION_INFO_STRUCT and become
     * PclUtilsUsbCompanion objects built from name, COM port and activation flag.
     */
    private PclUtilsUsbCompanion[] pclUtilsGetUsbCompanionsPriv() {
        int ret;
        String func;
        PclUtilsDll pclUtilsDll = null;
        PclUtilsDllV2 pclUtilsDllV2 = null;
        PclUtilsUsbCompanion res[] = null;

        if (params_.isPclApiVersion2()) {
            pclUtilsDllV2 = getInstanceV2();
            if (pclUtilsDllV2 == null) {
                return null;
            }
        }
        else {
            pclUtilsDll = getInstance();
            if (pclUtilsDll == null) {
                return null;
            }
        }

        IntBuffer sizeBuff = IntBuffer.allocate(1);
        sizeBuff.put(0, 0);
        IntBuffer entryBuff = IntBuffer.allocate(1);
        entryBuff.put(0, 0);

        if (params_.isPclApiVersion2()) {
            func = "getUSBDevices";
            ret = pclUtilsDllV2.getUSBDevices(null, sizeBuff, entryBuff);
        }
        else {
            func = "apiGetUsbCompanions";
            ret = pclUtilsDll.apiGetUsbCompanions(null, sizeBuff, entryBuff);
        }
        if (logger_ != null) {
            logger_.debug(func + " ret = 0x" + LogUtil.getIntToHexStr(ret) + ", size = " + sizeBuff.get(0));
        }

        if ((ret == 8) && (sizeBuff.get(0) > 0)) {
            long bufferSize = sizeBuff.get(0) * Native.getNativeSize(byte.class);
            Pointer bufferContent = new Memory(bufferSize);
            bufferContent.clear(bufferSize);

            if (params_.isPclApiVersion2()) {
                ret = pclUtilsDllV2.getUSBDevices(bufferContent, sizeBuff, entryBuff);
            }
            else {
                ret = pclUtilsDll.apiGetUsbCompanions(bufferContent, sizeBuff, entryBuff);
            }
            if (logger_ != null) {
                logger_.debug(func + " ret = 0x" + LogUtil.getIntToHexStr(ret) + ", " + entryBuff.get(0) + " entries");
            }

            if ((ret == 0) && (entryBuff.get(0) > 0)) {
                int offset = 0;
                for (int i = 0; i < entryBuff.get(0); i++) {
                    // offset advances by the JNA size of the structure, so the native entries must
                    // use the same padding as this layout.
                    USB_COMPANION_INFO_STRUCT tmp = new USB_COMPANION_INFO_STRUCT(bufferContent, offset);
                    if (res == null) {
                        res = new PclUtilsUsbCompanion[entryBuff.get(0)];
                    }
                    res[i] = new PclUtilsUsbCompanion(tmp.getDeviceName(), tmp.getDeviceCOMPort(),
                            tmp.isDeviceActivated());
                    if (logger_ != null) {
                        if (res[i].isDeviceActivated()) {
                            logger_.info(res[i].toString());
                        }
                        else {
                            logger_.debug(res[i].toString());
                        }
                    }
                    offset += tmp.size();
                }
            }
        }
        if ((res == null) && (logger_ != null)) {
            logger_.warn("Failed to get USB companions !");
        }
        return res;
    }

    /**
     * Delegates to the port overload, which takes the lock; comp must not be null.
     */
    @Override
    public boolean pclUtilsActivateUsbCompanion(final PclUtilsUsbCompanion comp) {
        return pclUtilsActivateUsbCompanion(comp.getDevicePort());
    }

    @Override
    public boolean pclUtilsActivateUsbCompanion(final String port) {
        synchronized (this) {
            return pclUtilsActivateUsbCompanionPriv(port);
        }
    }

    /**
     * Returns false when no binding loads; the port goes through string2Char, so a null port
     * throws NullPointerException once a binding is available.
     */
    private boolean pclUtilsActivateUsbCompanionPriv(final String port) {
        if (logger_ != null) {
            logger_.info("Activating USB companion on port `" + port + "' ...");
        }
        boolean ret = false;
        PclUtilsDll pclUtilsDll = null;
        PclUtilsDllV2 pclUtilsDllV2 = null;

        if (params_.isPclApiVersion2()) {
            pclUtilsDllV2 = getInstanceV2();
            if (pclUtilsDllV2 != null) {
                ret = pclUtilsDllV2.activateUSBDevice(string2Char(port));
            }
        }
        else {
            pclUtilsDll = getInstance();
            if (pclUtilsDll != null) {
                ret = pclUtilsDll.apiActivateCompanionCom(string2Char(port));
            }
        }
        if (logger_ != null) {
            logger_.info("USB companion activation " + (ret ? "succeeded" : "failed") + " on port `" + port + "' !");
        }
        return ret;
    }

    /**
     * Same service check and three-attempt retry on blank names as pclUtilsGetUsbCompanions, with
     * the same 250 ms pause.
     */
    @Override
    public PclUtilsRs232Companion[] pclUtilsGetRs232Companions() {
        if (pclUtilsCheckPclServiceStarted()) {
            return null;
        }

        synchronized (this) {
            PclUtilsRs232Companion res[] = null;

            boolean redo = false;
            int count = 1;

            do {
                redo = false;
                res = pclUtilsGetRs232CompanionsPriv();

                if ((res != null) && (res.length > 0)) {
                    boolean error = false;
                    for (PclUtilsRs232Companion it : res) {
                        String port = it.getDevicePort();
                        String name = it.getDeviceName();
                        if ((port != null) && (port.trim().length() > 0)) {
                            if ((name == null) || (name.trim().length() == 0)) {
                                error = true;
                            }
                        }
                    }
                    if (error) {
                        redo = true;
                        if (logger_ != null) {
                            logger_.warn("PCL Get RS232 companions, try " + count + "/3 : device name is empty (retry in "
                                    + 250 + " ms)");
                        }

                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            // Nothing to do here
                        }
                    }
                }

                count++;

            } while ((redo) && (count <= 3));
            return res;
        }
    }

    /**
     * Supported only on the V2 interface; with V1 it logs a warning and returns null without
     * loading any library. Entries are decoded with the USB layout and wrapped in
     * PclUtilsRs232Companion objects.
     */
    private PclUtilsRs232Companion[] pclUtilsGetRs232CompanionsPriv() {
        int ret;
        PclUtilsDllV2 pclUtilsDllV2 = null;
        PclUtilsRs232Companion res[] = null;

        if (params_.isPclApiVersion2()) {
            pclUtilsDllV2 = getInstanceV2();
            if (pclUtilsDllV2 == null) {
                return null;
            }
        }

        IntBuffer sizeBuff = IntBuffer.allocate(1);
        sizeBuff.put(0, 0);
        IntBuffer entryBuff = IntBuffer.allocate(1);
        entryBuff.put(0, 0);

        if (params_.isPclApiVersion2()) {
            ret = pclUtilsDllV2.getRS232Devices(null, sizeBuff, entryBuff);
            if (logger_ != null) {
                logger_.debug("getRS232Devices ret = 0x" + LogUtil.getIntToHexStr(ret) + ", size = " + sizeBuff.get(0));
            }

            // Same condition as in the other list queries: code 8 with a positive size from the
            // probe call.
            if ((ret == 8) && (sizeBuff.get(0) > 0)) {
                long bufferSize = sizeBuff.get(0) * Native.getNativeSize(byte.class);
                Pointer bufferContent = new Memory(bufferSize);
                bufferContent.clear(bufferSize);

                if (params_.isPclApiVersion2()) {
                    ret = pclUtilsDllV2.getRS232Devices(bufferContent, sizeBuff, entryBuff);
                }
                if (logger_ != null) {
                    logger_.debug("getRS232Devices ret = 0x" + LogUtil.getIntToHexStr(ret) + ", " + entryBuff.get(0)
                            + " entries");
                }

                if ((ret == 0) && (entryBuff.get(0) > 0)) {
                    int offset = 0;
                    for (int i = 0; i < entryBuff.get(0); i++) {
                        // RS232 entries share the USB structure layout: COM port, activation flag,
                        // name.
                        USB_COMPANION_INFO_STRUCT tmp = new USB_COMPANION_INFO_STRUCT(bufferContent, offset);
                        if (res == null) {
                            res = new PclUtilsRs232Companion[entryBuff.get(0)];
                        }
                        res[i] = new PclUtilsRs232Companion(tmp.getDeviceName(), tmp.getDeviceCOMPort(),
                                tmp.isDeviceActivated());
                        if (logger_ != null) {
                            if (res[i].isDeviceActivated()) {
                                logger_.info(res[i].toString());
                            }
                            else {
                                logger_.debug(res[i].toString());
                            }
                        }
                        offset += tmp.size();
                    }
                }
            }
            if ((res == null) && (logger_ != null)) {
                logger_.warn("Failed to get RS232 companions !");
            }
        }
        else {
            if (logger_ != null) {
                logger_.warn("PCL API version " + params_.getPclApiVersion() + " does not support RS232 !");
            }
        }
        return res;
    }

    @Override
    public boolean pclUtilsActivateRs232Companion(final PclUtilsRs232Companion comp) {
        return pclUtilsActivateRs232Companion(comp.getDevicePort());
    }

    @Override
    public boolean pclUtilsActivateRs232Companion(final String port) {
        synchronized (this) {
            return pclUtilsActivateRs232CompanionPriv(port);
        }
    }

    /**
     * Only V2 can activate an RS232 device; under V1 the result is false after a warning, and
     * nothing is loaded.
     */
    private boolean pclUtilsActivateRs232CompanionPriv(final String port) {
        if (logger_ != null) {
            logger_.info("Activating RS232 companion on port `" + port + "' ...");
        }
        boolean ret = false;
        PclUtilsDllV2 pclUtilsDllV2 = null;

        if (params_.isPclApiVersion2()) {
            pclUtilsDllV2 = getInstanceV2();
            if (pclUtilsDllV2 != null) {
                ret = pclUtilsDllV2.activateRS232Device(string2Char(port));
            }
        }
        else {
            if (logger_ != null) {
                logger_.warn("PCL API version " + params_.getPclApiVersion() + " does not support RS232 !");
            }
        }
        if (logger_ != null) {
            logger_.info("RS232 companion activation " + (ret ? "succeeded" : "failed") + " on port `" + port + "' !");
        }
        return ret;
    }

    @Override
    public PclUtilsIpCompanion[] pclUtilsGetIpCompanions() {
        // Unlike the USB and RS232 queries, the retry here is driven only by a null result: up to
        // three calls, with one second between them and no pause before the first.
        if (pclUtilsCheckPclServiceStarted()) {
            return null;
        }

        synchronized (this) {
            PclUtilsIpCompanion res[] = null;
            int count = 1;

            do {
                if (logger_ != null) {
                    // Each attempt, the first included, is logged at warn level.
                    logger_.warn("PCL Get IP companions, try " + count + "/3 ...");
                }
                if (count != 1) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // Nothing to do here
                    }
                }
                res = pclUtilsGetIpCompanionsPriv();

                count++;
            } while ((res == null) && (count <= 3));
            return res;
        }
    }

    /**
     * V2 only. Instead of a null probe call, it starts with room for 16 entries and doubles it
     * whenever the library answers code 8, so it makes at most three calls with room for 16, 32
     * and 64 entries. Returns null on load failure, under V1, on any final code other than 0, or
     * when no entries come back.
     */
    private PclUtilsIpCompanion[] pclUtilsGetIpCompanionsPriv() {
        int ret;
        PclUtilsDllV2 pclUtilsDllV2 = null;
        PclUtilsIpCompanion res[] = null;

        if (params_.isPclApiVersion2()) {
            pclUtilsDllV2 = getInstanceV2();
            if (pclUtilsDllV2 == null) {
                return null;
            }
        }
        else {
            if (logger_ != null) {
                logger_.warn("PCL API version " + params_.getPclApiVersion() + " does not support IP !");
            }
            return null;
        }

        int count = 1;
        int nb_entry = 16;
        Pointer bufferContent = null;
        IntBuffer sizeBuff = IntBuffer.allocate(1);
        IntBuffer entryBuff = IntBuffer.allocate(1);

        // Retry with a doubled buffer while the DLL reports it too short (3 tries at most)
        do {
            // Both the byte size and the entry count are sent in, telling the library how much
            // room there is; the library overwrites entryBuff with the count actually written.
            sizeBuff.put(0, IP_COMPANION_INFO_STRUCT.getSize() * nb_entry);
            entryBuff.put(0, nb_entry);

            long bufferSize = sizeBuff.get(0) * Native.getNativeSize(byte.class);
            // A new block is allocated on each attempt, so only the last call's buffer is decoded
            // below.
            bufferContent = new Memory(bufferSize);
            bufferContent.clear(bufferSize);

            if (logger_ != null) {
                logger_.debug("getIPDevices (try " + count + ") memory size = " + sizeBuff.get(0) + " bytes for "
                        + entryBuff.get(0) + " entries");
            }
            ret = pclUtilsDllV2.getIPDevices(bufferContent, sizeBuff, entryBuff);
            if (logger_ != null) {
                logger_.debug("getIPDevices ret = 0x" + LogUtil.getIntToHexStr(ret) + ", " + entryBuff.get(0)
                        + " entries");
            }
            // Doubled after every call, the last included, so its value after the loop is not the
            // capacity that was used. count++ < 3 compares before incrementing: 1 < 3 after the
            // first call, 2 < 3 after the second, and 3 < 3 fails after the third, so a third code
            // 8 ends the loop with ret still 8.
            nb_entry = nb_entry * 2;
        } while ((ret == 8) && (count++ < 3));

        // Success requires code 0; a final code 8 from the third attempt falls through to the
        // warning.
        if ((ret == 0) && (entryBuff.get(0) > 0)) {
            int offset = 0;
            for (int i = 0; i < entryBuff.get(0); i++) {
                // Entries are decoded at multiples of the IP_COMPANION_INFO_STRUCT size, the same
                // size used to compute the buffer.
                IP_COMPANION_INFO_STRUCT tmp = new IP_COMPANION_INFO_STRUCT(bufferContent, offset);
                if (res == null) {
                    res = new PclUtilsIpCompanion[entryBuff.get(0)];
                }
                // Constructor order here is name, IP, MAC, SSL flag, activated flag.
                res[i] = new PclUtilsIpCompanion(tmp.getDeviceName(), tmp.getDeviceIpAddress(),
                        tmp.getDeviceMacAddress(), tmp.isDeviceSsl(), tmp.isDeviceActivated());
                if (logger_ != null) {
                    if (res[i].isDeviceActivated()) {
                        logger_.info(res[i].toString());
                    }
                    else {
                        logger_.debug(res[i].toString());
                    }
                }
                offset += tmp.size();
            }
        }
        if ((res == null) && (logger_ != null)) {
            logger_.warn("Failed to get IP companions from network !");
        }
        return res;
    }

    @Override
    public boolean pclUtilsActivateIpCompanion(final PclUtilsIpCompanion comp) {
        synchronized (this) {
            return pclUtilsActivateIpCompanionPriv(comp);
        }
    }

    /**
     * Refuses to call the library when name, MAC and IP are all null or empty, returning false
     * after an error log.
     */
    private boolean pclUtilsActivateIpCompanionPriv(final PclUtilsIpCompanion comp) {
        boolean ret = false;
        PclUtilsDllV2 pclUtilsDllV2 = null;

        if ((comp.getDeviceName() == null || comp.getDeviceName().length() == 0)
                && (comp.getDeviceMacAddress() == null || comp.getDeviceMacAddress().length() == 0)
                && (comp.getDeviceIpAddress() == null || comp.getDeviceIpAddress().length() == 0)) {
            // Name, MAC address and IP address are all undefined
            if (logger_ != null) {
                logger_.error("Impossible to activate IP companion (identification missing)");
            }
            return ret;
        }

        // The log label takes the first non-null of name, MAC and IP, even when that value is
        // empty; it is used only in log messages.
        String name = null;
        if (comp.getDeviceName() != null) {
            name = "name `" + comp.getDeviceName() + "'";
        }
        else if (comp.getDeviceMacAddress() != null) {
            name = "MAC address `" + comp.getDeviceMacAddress() + "'";
        }
        else if (comp.getDeviceIpAddress() != null) {
            name = "IP address `" + comp.getDeviceIpAddress() + "'";
        }

        if (logger_ != null) {
            logger_.info("Activating IP companion with " + name + " ...");
        }
        if (params_.isPclApiVersion2()) {
            // ByReference makes JNA pass a pointer to this structure, and JNA writes the Java
            // field values to native memory before the call.
            IP_COMPANION_INFO_STRUCT.ByReference compStruct = new IP_COMPANION_INFO_STRUCT.ByReference();
            // Conversion happens before the library is loaded, so an over-long field throws
            // IllegalArgumentException even when no binding is available; the exception leaves the
            // method and releases the lock.
            compStruct.class2Struct(comp);

            pclUtilsDllV2 = getInstanceV2();
            if (pclUtilsDllV2 != null) {
                ret = pclUtilsDllV2.activateIPDevice(compStruct);
            }
        }
        else {
            if (logger_ != null) {
                logger_.warn("PCL API version " + params_.getPclApiVersion() + " does not support IP !");
            }
        }
        if (logger_ != null) {
            logger_.info("IP companion activation " + (ret ? "succeeded" : "failed") + " for " + name + " !");
        }
        return ret;
    }

    /**
     * Returns only the device name; IP, MAC and flags are dropped.
     */
    @Override
    public String pclUtilsIpCompanionToPclFormat(final PclUtilsIpCompanion comp) {
        return comp.getDeviceName();
    }

    @Override
    public PclUtilsIpCompanion pclUtilsIpCompanionFromPclFormat(final String address) {
        return new PclUtilsIpCompanion(address, null, null, false, true);
    }

    @Override
    public boolean pclUtilsGetActivatedCompanion(final StringBuffer deviceName, final PclMediaTypes[] pclMediaType) {
        synchronized (this) {
            return pclUtilsGetActivatedCompanionPriv(deviceName, pclMediaType);
        }
    }

    /**
     * Reports the activated companion through two out-parameters: deviceName receives the name and
     * pclMediaType[0] the media type. Both are reset first, so on failure, or with V1, the caller
     * sees an empty name and UNKNOWN. pclMediaType needs at least one slot.
     */
    private boolean pclUtilsGetActivatedCompanionPriv(final StringBuffer deviceName, final PclMediaTypes[] pclMediaType) {
        boolean ret = false;
        PclUtilsDllV2 pclUtilsDllV2 = null;
        deviceName.setLength(0);
        pclMediaType[0] = PclMediaTypes.UNKNOWN;

        if (logger_ != null) {
            logger_.info("Getting currently activated companion ...");
        }
        if (params_.isPclApiVersion2()) {
            // A 256-byte native buffer; its size in bytes is passed to the library, and the third
            // parameter receives the media type code.
            int buff_size = (256 * Native.getNativeSize(byte.class));
            Pointer buff = new Memory(buff_size);
            buff.clear(buff_size);
            IntBuffer buff_int = IntBuffer.allocate(1);
            buff_int.put(0, 0);

            pclUtilsDllV2 = getInstanceV2();
            if (pclUtilsDllV2 != null) {
                ret = pclUtilsDllV2.getActivatedDevice(buff, buff_size, buff_int);
            }
            if (ret) {
                // The byte count is halved to get a char count, reading 128 chars from 256 bytes,
                // a count that assumes two-byte native chars; char2String stops at the first NUL,
                // and the earlier clear leaves NULs after a shorter name.
                deviceName.append(PclUtilsInterfaceDll.char2String(buff.getCharArray(0, buff_size / 2)));
                // The integer code returned by the library is mapped to an enum value by
                // PclMediaTypes.findPclMediaType.
                pclMediaType[0] = PclMediaTypes.findPclMediaType(buff_int.get(0));
            }
        }
        else {
            if (logger_ != null) {
                logger_.warn("PCL API version " + params_.getPclApiVersion() + " does not support this method !");
            }
        }
        if (logger_ != null) {
            if (ret) {
                logger_.info("Currently activated companion `" + deviceName.toString() + "' - PCL Media type "
                        + pclMediaType[0].toString());
            }
            else {
                logger_.warn("Failed to get currently activated companion");
            }
        }
        return ret;
    }
}
