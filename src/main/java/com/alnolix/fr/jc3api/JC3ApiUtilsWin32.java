/*
 * Reads a Windows file's fixed version and sets the process AppUserModelID through JNA. Both
 * methods first check the OS with the inherited isOsWindows, then use Class.forName to check that
 * the jna-platform class is present before touching Version or Shell32. When either check fails
 * they log a warning and return null or false.
 */
package com.alnolix.fr.jc3api;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.VerRsrc;
import com.sun.jna.platform.win32.Version;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;

import org.apache.log4j.Logger;

public class JC3ApiUtilsWin32 extends JC3ApiUtils {

    //
    // Win32 specific - JNA methods
    //
    public static String getWin32FileVersionInfo(String path, Logger logger) {
        // The logger is used on every path, so it must not be null.
        if (isOsWindows() == false) {
            logger.warn("Cannot get Win32 file version on this OS");
            return null;
        }
        if (new File(path).exists() == false) {
            logger.warn("Win32 file `" + path + "' does not exist, cannot get its version");
            return null;
        }
        // Check if com.sun.jna.platform.win32 is on the classpath ?
        try {
            Class.forName("com.sun.jna.platform.win32.Version");
        } catch (ClassNotFoundException e) {
            logger.warn("Cannot get Win32 file version as jna-platform is not on the classpath");
            return null;
        }
        logger.debug("Reading Win32 file version info : `" + path + "'");
        // A size of zero is the API's failure signal.
        int dwVerSize = Version.INSTANCE.GetFileVersionInfoSize(path, null);
        if (dwVerSize == 0) {
            logger.error("Failed to get Win32 file version info size");
            return null;
        }
        // A byte is one native unit, so byteSize equals dwVerSize; the block is zeroed before
        // being filled.
        int byteSize = dwVerSize * Native.getNativeSize(byte.class);
        Pointer pointer = new Memory(byteSize);
        pointer.clear(byteSize);
        if (Version.INSTANCE.GetFileVersionInfo(path, 0, dwVerSize, pointer) == false) {
            logger.error("Failed to get Win32 file version info");
            return null;
        }
        PointerByReference lplpBuffer = new PointerByReference();
        IntByReference puLen = new IntByReference();
        puLen.setValue(0);
        // The "\\" query asks for the root block, which holds the fixed file info structure read
        // below.
        boolean result = Version.INSTANCE.VerQueryValue(pointer, "\\", lplpBuffer, puLen);
        if (result == false || puLen.getValue() == 0) {
            logger.error("Failed to query Win32 version value");
            return null;
        }
        VerRsrc.VS_FIXEDFILEINFO lplpBufStructure = new VerRsrc.VS_FIXEDFILEINFO(lplpBuffer.getValue());
        lplpBufStructure.read();
        short major = lplpBufStructure.dwFileVersionMS.getHigh().shortValue();
        short minor = lplpBufStructure.dwFileVersionMS.getLow().shortValue();
        short patch = lplpBufStructure.dwFileVersionLS.getHigh().shortValue();
        short version = lplpBufStructure.dwFileVersionLS.getLow().shortValue();
        String info = Short.toString(major) + "." + Short.toString(minor) + "." +
                Short.toString(patch) + "." + Short.toString(version);
        logger.debug("Win32 file version info : `" + info + "'");
        return info;
    }

    public static boolean setWin32AppUserModelID(String appUserModelId, Logger logger) {
        // Sets the explicit application user model ID of the current process
        if (isOsWindows() == false) {
            logger.warn("Cannot get Win32 file version on this OS");
            return false;
        }
        // Check if com.sun.jna.platform.win32 is on the classpath ?
        try {
            Class.forName("com.sun.jna.platform.win32.Shell32");
        } catch (ClassNotFoundException e) {
            logger.warn("Cannot set Win32 AppUserModelID as jna-platform is not on the classpath");
            return false;
        }
        logger.debug("Setting Win32 AppUserModelID : `" + appUserModelId + "'");
        WString appID = new WString(appUserModelId);
        // Returns true only for an S_OK result.
        if (Shell32.INSTANCE.SetCurrentProcessExplicitAppUserModelID(appID) == WinError.S_OK)
            return true;
        return false;
    }
}
