/*
 * Runs commands through a native C3 library loaded with JNA, bridging its callbacks to the Java
 * callbacks object. doProcessC3Cmde first writes any transparent data to a file in the start
 * directory and loads the library once (changing the working directory for the load). It then
 * calls the entry point for the configured API version, wraps the response buffer, and reads back
 * and deletes the ticket, APDU or JSON files the library left there. During the call the native
 * side invokes the key, display, string and generic callbacks built per command. The static
 * library handle is shared by all instances. lastNoKey_ and c3OperationUnbreakable_ carry state
 * between callback invocations.
 */
package com.alnolix.fr.jc3api;

import com.alnolix.de.jutils.ByteBuffer;
import com.alnolix.fr.jc3api.c3net.C3NetInterface;
import com.alnolix.fr.jc3api.pclapi.PclApiInterface;
import com.alnolix.fr.jc3api.pclutils.PclUtilsInterface;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.LongBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class JC3ApiInterfaceDll extends JC3ApiInterface2 {
  /**
   * Minimal JNA mapping of the two Kernel32 functions chDir needs; SetCurrentDirectoryW returns
   * nonzero on success and GetLastError supplies the failure code.
   */
  private interface WinKernel32Dll extends Library {
    int SetCurrentDirectoryW(WString lpPathName);
    int GetLastError();
  }

  /**
   * Shared by every instance and loaded at most once by getInstance, so the path, component and
   * start directory of the first successful load stay in effect; a failed load leaves it null and
   * the next command retries.
   */
  protected static JC3ApiC3Dll jC3ApiC3Dll_;
  protected static WinKernel32Dll kernel32Dll_;
  /**
   * Tick of the last "no key" (67) answer given to the native library, used by getKey to space
   * these answers at least 100 ms apart.
   */
  protected long lastNoKey_;
  /**
   * Set from the current operation at the start of each command; while true, getKey hides key
   * presses from the library until a display in a mode other than 0, 1 or 2 clears it.
   */
  protected boolean c3OperationUnbreakable_ = false;

  public JC3ApiInterfaceDll(JC3ApiInterface.JC3ApiCallbacks cb, JC3ApiParams params, Logger logger) {
    super(cb, params, logger);
    // Starting at the construction time means the first no-key poll may already be delayed.
    lastNoKey_ = JC3ApiUtils.GetTick();
  }

  public JC3ApiInterfaceDll(JC3ApiInterface.JC3ApiCallbacks cb, JC3ApiParams params) {
    super(cb, params);
    lastNoKey_ = JC3ApiUtils.GetTick();
  }

  /**
   * Returns false on non-Windows systems, when Kernel32 cannot be loaded, or when the call fails.
   * On success it also updates the user.dir system property so it matches the new directory.
   */
  protected boolean chDir(String directory) {
    // Changes the process working directory through Kernel32 (Windows only).
    boolean ok = false;
    if (JC3ApiUtils.isOsWindows()) {
      if (JC3ApiInterfaceDll.kernel32Dll_ == null) {
        try {
          // Loaded lazily on first use; on failure the handle stays null, so a later call tries
          // again.
          JC3ApiInterfaceDll.kernel32Dll_ = Native.load("Kernel32", JC3ApiInterfaceDll.WinKernel32Dll.class);
        } catch (UnsatisfiedLinkError ex) {
          logger_.error("Failed to load Kernel 32 .dll (unable to change CWD)", ex);
        }
      }

      if (JC3ApiInterfaceDll.kernel32Dll_ != null) {
        logger_.info("Changing CWD to `" + directory + "' ...");
        WString mDirWinW32 = new WString(directory);
        int wResult = JC3ApiInterfaceDll.kernel32Dll_.SetCurrentDirectoryW(mDirWinW32);
        if (wResult != 0) ok = true;
        if (ok) {
          logger_.debug("CWD changed successfully");
          System.setProperty("user.dir", directory);
        } else {
          logger_.error(String.format("Failed to change CWD ! Error 0x%x", JC3ApiInterfaceDll.kernel32Dll_.GetLastError()));
        }
      }
    } else {
      logger_.warn("chdir not implemented for OS `" + JC3ApiUtils.getOsName() + "'");
    }
    return ok;
  }

  /**
   * Canonicalizes both paths so ".." and links are resolved, then tests for a prefix. The trailing
   * separator keeps a sibling such as "/c3dir2/x" from matching base "/c3/c3dir". Example: dirName
   * "/c3" and file "/c3/../etc/x" canonicalize to "/c3/" and "/etc/x", giving false. An
   * IOException also yields false.
   */
  private boolean isInDir(String dirName, File file) {
    try {
      String base = new File(dirName + FS).getCanonicalPath();
      if (!base.endsWith(File.separator)) base += File.separator;
      return file.getCanonicalPath().startsWith(base);
    } catch (IOException ex) {
      logger_.warn("IOException : " + ex);
      return false;
    }
  }

  /**
   * The working directory is switched to dirName only for the load and restored to CWD in the
   * finally block, even when the load throws. Once a handle exists, dirName and the params are
   * ignored. A failed load returns null, which makes doProcessC3Cmde return a null response.
   */
  protected JC3ApiC3Dll getInstance(String dirName) {
    if (JC3ApiInterfaceDll.jC3ApiC3Dll_ == null) {
      String dirPath = params_.getC3DllPath();
      logger_.info("C3 dll path `" + dirPath + "', C3 dll component `" + params_.getC3DllComponent() + "', C3 api version `" + params_.getC3DllApiVersion() + "', C3 dll start dir `" + dirName + "', CWD `" + CWD + "'");
      // Points JNA's search path at the configured directory; the property is process-wide and
      // stays set after the load.
      System.setProperty("jna.library.path", dirPath);
      try {
        chDir(dirName);
        jC3ApiC3Dll_ = Native.load(params_.getC3DllComponent(), JC3ApiC3Dll.class);
      } catch (UnsatisfiedLinkError ex) {
        logger_.error("Failed to load C3 native library", ex);
      } finally {
        chDir(CWD);
      }
    }
    return JC3ApiInterfaceDll.jC3ApiC3Dll_;
  }

  @Override
  public String getInterfaceName() {
    return "C3DLL";
  }

  /**
   * Both PCL accessors delegate to the JC3ApiUtils factories with this instance's callbacks,
   * params and logger; nothing here is specific to the native library.
   */
  @Override
  public PclApiInterface getPclApiInterface() {
    return JC3ApiUtils.getPclApiInterface(callbacks_, params_, logger_);
  }

  @Override
  public PclUtilsInterface getPclUtilsInterface() {
    return JC3ApiUtils.getPclUtilsInterface(callbacks_, params_, logger_);
  }

  /**
   * Handles an 'M' request. The layout is: byte 0 is the action, byte 1 the currency, bytes 2-5
   * the four-digit decimal length of the rest, then tag 'm' (0x6D), a four-digit length and the
   * amount digits. Returning true means the request was rejected before anything was written, so
   * the caller's default 8-byte reply stands. Returning false means the reply in a and its length
   * in p were filled here.
   */
  protected boolean processCallbackG_ActionM(Pointer r, int l, Pointer a, Pointer p) throws UnsupportedEncodingException {
    if (l < 6) {
      logger_.warn("C3DLL EXT GENERIC CALLBACK - BUFFER TOO SHORT !");
      return true;
    }
    JC3ApiInterface.JC3ApiCallbacksExt callbacks = (JC3ApiInterface.JC3ApiCallbacksExt) callbacks_;
    int base = 0;
    ByteBuffer request = new ByteBuffer(r.getByteArray(base, l));
    String sLength = JC3ApiUtils.bytes2String(request.slice(base + 2, 4).getArray());
    if (!JC3ApiUtils.isN(sLength)) return true;
    int length = Integer.parseInt(sLength);
    if (length < 6) return true;
    base = 6;
    // Only a buffer whose size is exactly the header length plus the 6 header bytes is accepted;
    // any other size is treated as malformed.
    if ((l == length + 6)) {
      if (request.getArray()[base + 0] != 0x6D) {
        logger_.warn("C3DLL EXT GENERIC CALLBACK - GET FINAL AMOUNT - TAG NOT SUPPORTED !");
        return true;
      }
      base++; // L
      String sLengthAmount = JC3ApiUtils.bytes2String(request.slice(base + 0, 4).getArray());
      if (!JC3ApiUtils.isN(sLengthAmount)) return true;
      int lengthAmount = Integer.parseInt(sLengthAmount);
      if (lengthAmount < 1) return true;
      // The value starts at offset 11, so the buffer must hold at least lengthAmount + 11 bytes;
      // e.g. a 5-digit amount needs l >= 16.
      if (l < lengthAmount + base + 4) return true;
      base += 4; // V
      // The currency is the single byte between the action byte and the header length.
      String currency = JC3ApiUtils.bytes2String(request.slice(1, 1).getArray());
      String amount4decs = JC3ApiUtils.bytes2String(request.slice(base + 0, lengthAmount).getArray());
      logger_.info("C3DLL EXT GENERIC CALLBACK - GET FINAL AMOUNT");
      LongBuffer finalAmount = LongBuffer.allocate(1);
      // -1 marks "not set"; an amount is only sent back when the callback returns 18 and leaves a
      // non-negative value.
      finalAmount.put(0, Long.valueOf(-1));
      int result = callbacks.getFinalAmount(finalAmount, currency, amount4decs);
      int base2 = 0;
      // The reply starts with a four-character status: "0000" when the callback returned 18, else
      // "3003".
      a.setString(base2 + 0, (result == 18 ? "0000" : "3003"));
      // Each JNA setString also writes a terminating zero byte; the next write overwrites it, and
      // p carries the real length. For a 12-character amount the body length is 0017 (tag 1 +
      // length 4 + 12 digits), and p becomes 8 + 1 + 4 + 12 = 25.
      if ((result == 18) && (finalAmount.get(0) >= 0)) {
        String strFinalAmount = JC3ApiUtils.formatN12l(finalAmount.get(0));
        a.setString(base2 + 4, JC3ApiUtils.formatN4(strFinalAmount.length() + 5));
        base2 += 8; // l V
        a.setString(base2 + 0, "b");
        base2 += 1; // L
        a.setString(base2 + 0, JC3ApiUtils.formatN4(strFinalAmount.length()));
        base2 += 4; // v
        a.setString(base2 + 0, strFinalAmount);
        base2 += strFinalAmount.length(); // .
        p.setInt(0, base2);
      } else {
        // Reached on callback failure, or on result 18 with a negative amount. In the second case
        // the status stays "0000" but the body is empty, so p is 8.
        a.setString(base2 + 4, "0000");
        base2 += 8; // l v
        p.setInt(0, base2);
      }
    } else {
      return true;
    }
    return false;
  }

  /**
   * Handles an 'F' request with the same 6-byte header and exact-length rule as the 'M' handler.
   * The file name follows tag 'n' (0x6E), and an optional 's' (0x73) field sets the block size.
   * The reply holds the status, the body length, an 'c' field with the end-of-file flag and a 'd'
   * field with the raw block bytes. The true/false return has the same meaning as in the 'M'
   * handler.
   */
  protected boolean processCallbackG_ActionF(Pointer r, int l, Pointer a, Pointer p) throws UnsupportedEncodingException {
    if (l < 6) {
      logger_.warn("C3DLL EXT GENERIC CALLBACK - BUFFER TOO SHORT !");
      return true;
    }
    JC3ApiInterface.JC3ApiCallbacksExt callbacks = (JC3ApiInterface.JC3ApiCallbacksExt) callbacks_;
    int base = 0;
    ByteBuffer request = new ByteBuffer(r.getByteArray(base, l));
    String sLength = JC3ApiUtils.bytes2String(request.slice(base + 2, 4).getArray());
    if (!JC3ApiUtils.isN(sLength)) return true;
    int length = Integer.parseInt(sLength);
    if (length < 6) return true;
    base = 6;
    if ((l == length + 6)) {
      if (request.getArray()[base + 0] != 0x6E) {
        logger_.warn("C3DLL EXT GENERIC CALLBACK - FILE READ BLOCK - TAG NOT SUPPORTED !");
        return true;
      }
      base++; // L
      String sLengthFileName = JC3ApiUtils.bytes2String(request.slice(base + 0, 4).getArray());
      if (!JC3ApiUtils.isN(sLengthFileName)) return true;
      int lengthFileName = Integer.parseInt(sLengthFileName);
      if (l < lengthFileName + base + 4) return true;
      base += 4; // V
      @SuppressWarnings("unused")
      String frameType = JC3ApiUtils.bytes2String(request.slice(1, 1).getArray());
      String fileName = JC3ApiUtils.bytes2String(request.slice(base + 0, lengthFileName).getArray());
      base += lengthFileName; // .
      int dataMaxSize = 2048;
      // After the name, base is 11 + lengthFileName. An 's' field needs 1 tag + 4 length + 4 value
      // bytes, so lengthFileName + 20 bytes are required. A missing, non-numeric or wrong-length
      // 's' field falls back to 2048.
      if ((l >= lengthFileName + 20)) {
        if (request.getArray()[base + 0] == 0x73) {
          base++; // L
          String sLength2 = JC3ApiUtils.bytes2String(request.slice(base + 0, 4).getArray());
          if (!JC3ApiUtils.isN(sLength2)) {
            dataMaxSize = 2048;
          } else {
            int i = Integer.parseInt(sLength2);
            if (i != 4) {
              dataMaxSize = 2048;
            } else {
              base += 4; // V
              String dataMaxSizeStr = JC3ApiUtils.bytes2String(request.slice(base + 0, 4).getArray());
              // Capped at 9988 so that a full block still fits the four-digit body length: 11 +
              // 9988 = 9999.
              if (!JC3ApiUtils.isN(dataMaxSizeStr) || Integer.parseInt(dataMaxSizeStr) > 9988) {
                logger_.warn("FILE tag s `" + dataMaxSizeStr + "' is invalid / out of limits");
                dataMaxSize = 2048;
              } else {
                dataMaxSize = Integer.parseInt(dataMaxSizeStr);
              }
            }
          }
        } else {
          dataMaxSize = 2048;
        }
      } else {
        dataMaxSize = 2048;
      }
      logger_.info("C3DLL EXT GENERIC CALLBACK - FILE READ BLOCK `" + fileName + "' (" + dataMaxSize + " bytes)");
      // The callback fills data and sets eof[0]; a negative return is treated as a read failure.
      byte[] data = new byte[dataMaxSize];
      boolean[] eof = new boolean[1];
      int readBytes = callbacks.fileReadBlock(data, eof, fileName);
      int base2 = 0;
      a.setString(base2 + 0, (readBytes >= 0 ? "0000" : "3003"));
      if (readBytes >= 0) {
        // The body length 11 is made up of 'c' (1) + "0001" (4) + flag (1) + 'd' (1) + length (4).
        // Reading 100 bytes gives "0111", and p ends as 8 + 11 + 100 = 119.
        a.setString(base2 + 4, JC3ApiUtils.formatN4(11 + readBytes));
        base2 += 8; // l V
        a.setString(base2 + 0, "c");
        base2++; // L
        a.setString(base2 + 0, JC3ApiUtils.formatN4(1));
        base2 += 4; // v
        a.setString(base2 + 0, (eof[0] ? "1" : "0"));
        base2++; // a
        a.setString(base2 + 0, "d");
        base2++; // L
        a.setString(base2 + 0, JC3ApiUtils.formatN4(readBytes));
        base2 += 4; // v
        // The block is copied byte by byte because file data may contain any byte values, which a
        // string write would re-encode and zero-terminate.
        for (int i = 0; i < readBytes; i++) {
          a.setByte(base2 + i, data[i]);
        }
        base2 += readBytes; // .
        p.setInt(0, base2);
      } else {
        a.setString(base2 + 4, "0000");
        base2 += 8; // l v
        p.setInt(0, base2);
      }
    } else {
      return true;
    }
    return false;
  }

  @Override
  public JC3ApiC3Rspn doProcessC3Cmde(JC3ApiC3Cmde c3cmde) {
    JC3ApiC3Rspn c3rspn = null;
    JC3ApiC3Dll.GetSecurity getSecurity = new JC3ApiC3Dll.GetSecurity() {
      @Override
      public int callback()
      {
        if (callbacks_ != null) return callbacks_.getSecurity();
        return 65;
      }
    };
    JC3ApiC3Dll.GetSalesConfirmation getSalesConfirmation = new JC3ApiC3Dll.GetSalesConfirmation() {
      @Override
      public int callback()
      {
        int res = 65;
        if (callbacks_ != null) res = callbacks_.getSalesConfirmation();
        return res;
      }
    };
    // The default reply "3001" + "0000" (length 8) is written first. Every path that does not
    // complete a handler returns it: no extended callbacks, l <= 1, an unknown action byte, a
    // parse failure or an encoding exception. The function returns 0 in all cases.
    JC3ApiC3Dll.GenericCallback genericCallback = new JC3ApiC3Dll.GenericCallback() {
      @Override
      public int callback(Pointer r, int l, Pointer a, Pointer p)
      {
        int base = 0;
        a.setString(base + 0, "3001");
        base += 4; // v
        a.setString(base + 0, "0000");
        base += 4; // v
        p.setInt(0, base); // . -> set reply length = 8
        if ((callbacks_ != null) && (callbacks_ instanceof JC3ApiInterface.JC3ApiCallbacksExt) && (l > 1)) {
          try {
            boolean error = true;
            byte tagAction = r.getByte(0);
            // The first request byte selects the handler: 'M' (0x4D) for the final amount, 'F'
            // (0x46) for a file block read.
            if (tagAction == 0x4D) {
              error = processCallbackG_ActionM(r, l, a, p);
            } else if (tagAction == 0x46) {
              error = processCallbackG_ActionF(r, l, a, p);
            } else {
              logger_.warn("C3DLL EXT GENERIC CALLBACK - ACTION TYPE NOT SUPPORTED !");
              return 0;
            }
            if (!error) return 0;
          } catch (UnsupportedEncodingException ex) {
            logger_.error("C3DLL EXT GENERIC CALLBACK - EXCEPTION : " + ex);
          }
          logger_.warn("C3DLL EXT GENERIC CALLBACK - FAILED TO PARSE REQUEST !");
          return 0;
        } else {
          return 0;
        }
      }
    };
    // 67 is the "no key" answer. When the callback also reports 67, the answer is delayed so
    // consecutive ones are at least 100 ms apart: with lastNoKey_ at 1000 and tick at 1030 it
    // sleeps 70. A real key is replaced by 67 while the operation is unbreakable. Without
    // callbacks it sleeps 100 ms, returns 67 and does not update lastNoKey_.
    JC3ApiC3Dll.GetKey getKey = new JC3ApiC3Dll.GetKey() {
      @Override
      public short callback()
      {
        int key = 67;
        if (callbacks_ != null) {
          key = callbacks_.getKey();
          if (key == 67) {
            long tick = JC3ApiUtils.GetTick();
            if ((tick - lastNoKey_) < 100) {
              try {
                Thread.sleep(100 - (tick - lastNoKey_));
              } catch (InterruptedException ex) {
                // :IGNORE:
              }
            }
            // Taken after the sleep so the next interval is measured from this answer, not from
            // the poll's start.
            lastNoKey_ = JC3ApiUtils.GetTick();
          } else {
            logger_.info("C3DLL GETKEY (" + JC3ApiConstants.C3Keys.getInfo(key) + ")");
            if (c3OperationUnbreakable_) {
              logger_.warn("C3DLL GETKEY : skipping (" + JC3ApiConstants.C3Keys.getInfo(key) + ") ! Operation `" + c3Operation_.getLabel() + "' is unbreakable");
              key = 67;
            }
          }
        } else {
          try {
            Thread.sleep(100);
          } catch (InterruptedException ex) {
            // :IGNORE:
          }
          key = 67;
        }
        return (short) key;
      }
    };
    // Only when the callback returns 18 is the collected value cut to at most s characters and
    // written into the native buffer v. Any other result leaves v untouched and is passed back to
    // the library unchanged; without callbacks the result is 65.
    JC3ApiC3Dll.GetString getString = new JC3ApiC3Dll.GetString() {
      @Override
      public int callback(Pointer v, int s, String m)
      {
        int res = 65;
        StringBuffer value = new StringBuffer();
        if (callbacks_ != null) res = callbacks_.getString(value, s, m);
        if (res == 18) {
          if (value.length() > s) value.delete(s, value.length());
          v.setString(0, value.toString());
        }
        return res;
      }
    };
    // Modes 5, 6 and 7 are only logged and never reach the Java callbacks. For other modes, the
    // text is cut to the given length when the line is at least that long. Then any mode outside
    // 0-2 clears the unbreakable flag, even when callbacks_ is null.
    JC3ApiC3Dll.Display display = new JC3ApiC3Dll.Display() {
      @Override
      public void callback(String line, int length, short mode)
      {
        if ((mode == 7) ||
            (mode == 6) ||
            (mode == 5)) {
          logger_.warn("C3DLL DISPLAY MODE (" + JC3ApiConstants.C3DisplayModes.getInfo(mode) + ") not supported");
        } else {
          if (callbacks_ != null) {
            if (length <= line.length()) line = line.substring(0, length);
            callbacks_.display(line, mode);
          }
          if (c3OperationUnbreakable_) {
            switch (mode) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
              break;
            default:
              c3OperationUnbreakable_ = false;
            }
          }
        }
      }
    };
    JC3ApiC3Dll.PrintTicket printTicket = new JC3ApiC3Dll.PrintTicket() {
      @Override
      public void callback(String ticket)
      {
        if (callbacks_ != null) callbacks_.printTicket(ticket);
      }
    };
    JC3ApiC3Dll.TPVMESSIN_EXTENDED c3cmdeExtended = new JC3ApiC3Dll.TPVMESSIN_EXTENDED();
    JC3ApiC3Dll.TPVMESSOUT_EXTENDED c3rspnExtended = new JC3ApiC3Dll.TPVMESSOUT_EXTENDED();
    String dirPath = params_.getC3DllPath();
    String dirName;
    // API versions 2 and 3 run in the configured start directory, or the library path if none is
    // set. Any other version uses ".", the current directory. Transparent files, ticket files and
    // the c3config check all use dirName.
    if (params_.isC3DllApiVersion2() || params_.isC3DllApiVersion3()) {
      if (params_.hasC3DllStartDir()) dirName = params_.getC3DllStartDir();
      else dirName = dirPath;
    } else {
      dirPath = ".";
      dirName = dirPath;
    }
    // A missing c3config only produces a warning; the command still runs.
    if (!new File(dirName + FS + "c3config").exists()) logger_.warn("c3config not found in C3 dll start dir `" + dirName + "' !");
    // The flag is set for each command here. During the command, only the display callback clears it.
    c3OperationUnbreakable_ = (c3Operation_ != null) && c3Operation_.isUnbreakableOperation();
    // Data the library reads from a file rather than from the command buffer. It is the APDU in
    // exec mode, the JSON text in JSON mode and the ticket bytes in the print modes; other
    // operations write no file.
    byte[] transparent = null;
    if (c3Operation_ == JC3ApiConstants.C3Operations.C3_OPERATION_TRANSPARENT_MODE_EXEC) {
      if (c3cmde.getApdu() != null) {
        transparent = c3cmde.getApdu();
      }
    } else if (c3Operation_ == JC3ApiConstants.C3Operations.C3_OPERATION_TRANSPARENT_MODE_JSON) {
      if (c3cmde.getJson() != null) {
        try {
          transparent = JC3ApiUtils.string2Bytes(c3cmde.getJson());
        } catch (UnsupportedEncodingException ex) {
          logger_.error("Failed to convert JSON data : " + ex);
          // Conversion failures, like the other early exits below, return null instead of a
          // response.
          return c3rspn;
        }
      }
    } else if ((c3Operation_ == JC3ApiConstants.C3Operations.C3_OPERATION_TRANSPARENT_MODE_PRINT_TEXT) ||
               (c3Operation_ == JC3ApiConstants.C3Operations.C3_OPERATION_TRANSPARENT_MODE_PRINT_BITMAP) ||
               (c3Operation_ == JC3ApiConstants.C3Operations.C3_OPERATION_TRANSPARENT_MODE_PRINT_DOCUMENT)) {
      if (c3cmde.getTicket() != null) {
        transparent = c3cmde.getTicket();
      }
    }
    if (transparent != null) {
      // The target file name comes from cUserData1. isInDir rejects names that resolve outside
      // dirName, such as "../x". An existing file is overwritten.
      String filePath = c3cmde.getcUserData1().trim();
      String fullFilePath = dirName + FS + filePath;
      FileOutputStream fos = null;
      try {
        File outFile = new File(fullFilePath);
        if (!isInDir(dirName, outFile)) {
          logger_.error("Transparent data file `" + filePath + "' is not inside C3 dll start dir `" + dirName + "'");
          return c3rspn;
        }
        fos = new FileOutputStream(outFile);
        fos.write(transparent);
      } catch (IOException ex) {
        logger_.error("Failed to write transparent data : " + ex);
        return c3rspn;
      } finally {
        try {
          if (fos != null) fos.close();
        } catch (IOException ignored) {
          // :IGNORE:
        }
      }
    }
    int cmdLen;
    // Extended mode passes 1024 command bytes, otherwise 384; a shorter source buffer would make
    // arraycopy throw.
    if (params_.isC3ApiExtended()) {
      cmdLen = 1024;
    } else {
      cmdLen = 128 * 3;
    }
    System.arraycopy(c3cmde.getBuffer(), 0, c3cmdeExtended.c3cmde, 0, cmdLen);
    // Prefilling with spaces means any field the library does not write reads as blanks.
    Arrays.fill(c3rspnExtended.c3rspn, (byte) ' ');
    JC3ApiC3Dll dll = getInstance(dirName);
    if (dll == null) return c3rspn;
    // Version 2 adds the sales confirmation callback and the start directory, and version 3 also
    // adds the generic callback. An unsupported version returns null without calling the library.
    if (params_.isC3DllApiVersion1()) {
      dll.c3dll(c3cmdeExtended, c3rspnExtended, getSecurity, getKey, getString, display, printTicket);
    } else if (params_.isC3DllApiVersion2()) {
      dll.c3dll_v2(c3cmdeExtended, c3rspnExtended, getSecurity, getKey, getString, display, printTicket, getSalesConfirmation, dirName);
    } else if (params_.isC3DllApiVersion3()) {
      dll.c3dll_v3(c3cmdeExtended, c3rspnExtended, getSecurity, getKey, getString, display, printTicket, getSalesConfirmation, genericCallback, dirName);
    } else {
      logger_.warn("C3 Dll API version not supported");
      return c3rspn;
    }
    // A standard response uses the first 512 bytes; an extended one wraps the whole buffer.
    if (!params_.isC3ApiExtended()) {
      byte[] b = new byte[512];
      System.arraycopy(c3rspnExtended.c3rspn, 0, b, 0, 512);
      c3rspn = new JC3ApiC3Rspn(b);
    } else {
      c3rspn = new JC3ApiC3RspnExt(c3rspnExtended.c3rspn);
    }
    // Open and exec read back an APDU file, JSON mode a JSON file, and every other operation the
    // customer and merchant ticket files; all are deleted after reading.
    if ((c3Operation_ == JC3ApiConstants.C3Operations.C3_OPERATION_TRANSPARENT_MODE_OPEN) ||
        (c3Operation_ == JC3ApiConstants.C3Operations.C3_OPERATION_TRANSPARENT_MODE_EXEC)) {
      loadApdu(true, dirName, c3rspn);
    } else if (c3Operation_ == JC3ApiConstants.C3Operations.C3_OPERATION_TRANSPARENT_MODE_JSON) {
      loadJson(true, dirName, c3rspn);
    } else {
      loadTicket(true, true, dirName, c3rspn);
      loadTicket(false, true, dirName, c3rspn);
    }
    logger_.info("C3DLL END - " + c3rspn.getStrError());
    return c3rspn;
  }

  /**
   * Does nothing unless the response reports a ticket. The customer copy is read from "ticket" and
   * the merchant copy from "ticket.com" in dirName. When delete is set the file is removed even if
   * reading failed, but a missing file returns before the delete.
   */
  protected void loadTicket(boolean isCustomer, boolean delete, String dirName, JC3ApiC3Rspn c3rspn) {
    if (!c3rspn.isTicketAvailable()) return;
    File file = new File(dirName + FS + "ticket" + (isCustomer ? "" : ".com"));
    if (!file.exists()) {
      logger_.warn("Ticket file `" + file.getPath() + "' not available");
      return;
    }
    try {
      byte[] array = ByteBuffer.createFromFile(file.getPath()).getArray();
      String ticket = JC3ApiUtils.bytes2String(array);
      if (isCustomer == true) c3rspn.setCustomerTicket(ticket);
      else c3rspn.setMerchantTicket(ticket);
    } catch (IOException ex) {
      logger_.warn("IOException : " + ex);
    } finally {
      if (delete == true) {
        if (!file.delete()) logger_.warn("Failed to delete ticket file `" + file.getPath() + "'");
      }
    }
  }

  /**
   * The file name comes from cUserData2 of the response; a blank name means no APDU. Names that
   * resolve outside dirName are refused. The raw bytes are stored and the file is deleted
   * afterwards when delete is set, even if reading failed.
   */
  protected void loadApdu(boolean delete, String dirName, JC3ApiC3Rspn c3rspn) {
    String fileName = c3rspn.getcUserData2().trim();
    if (fileName.length() == 0) return;
    File file = new File(dirName + FS + fileName);
    if (!isInDir(dirName, file)) {
      logger_.warn("APDU file `" + file.getPath() + "' is not inside `" + dirName + "'");
      return;
    }
    if (!file.exists()) {
      logger_.warn("APDU file `" + file.getPath() + "' not available");
      return;
    }
    try {
      byte[] array = ByteBuffer.createFromFile(file.getPath()).getArray();
      c3rspn.setApdu(array);
    } catch (IOException ex) {
      logger_.warn("IOException : " + ex);
    } finally {
      if (delete == true) {
        if (!file.delete()) logger_.warn("Failed to delete APDU file `" + file.getPath() + "'");
      }
    }
  }

  /**
   * Works like loadApdu, but the bytes are decoded to a string and stored as the response JSON.
   */
  protected void loadJson(boolean delete, String dirName, JC3ApiC3Rspn c3rspn) {
    String fileName = c3rspn.getcUserData2().trim();
    if (fileName.length() == 0) return;
    File file = new File(dirName + FS + fileName);
    if (!isInDir(dirName, file)) {
      logger_.warn("JSON file `" + file.getPath() + "' is not inside `" + dirName + "'");
      return;
    }
    if (!file.exists()) {
      logger_.warn("JSON file `" + file.getPath() + "' not available");
      return;
    }
    try {
      byte[] array = ByteBuffer.createFromFile(file.getPath()).getArray();
      String json = JC3ApiUtils.bytes2String(array);
      c3rspn.setJson(json);
    } catch (IOException ex) {
      logger_.warn("IOException : " + ex);
    } finally {
      if (delete == true) {
        if (!file.delete()) logger_.warn("Failed to delete JSON file `" + file.getPath() + "'");
      }
    }
  }

  /**
   * Always returns null for this interface, so callers must expect no network interface.
   */
  @Override
  public C3NetInterface getC3NetInterface() {
    // not implemented for this interface
    return null;
  }

}
