/*
 * Maps, through JNA, native PCL functions for service control, bridges, terminal info, updates,
 * transactions and barcode reading, and defines the fixed-width structures a transaction passes to
 * and from native code. A caller fills TRANSACTION_IN_STRUCT from a PclApiTransactionIn with
 * class2Struct, then hands it to doTransactionStruct together with a TRANSACTION_OUT_STRUCT. After
 * the call, struct2Class copies the result into a PclApiTransactionOut. The size constants set
 * every field width in both structures, so the Java field order and widths must match the native
 * layout exactly.
 */
package com.alnolix.fr.jc3api.pclapi;

import com.alnolix.fr.jc3api.JC3ApiUtils;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

/**
 * Interface to PclApi.dll (version 2)
 * 
 */
public interface PclApiDllV2 extends Library {

	public boolean isDebugLogEnabled();
	
	public void enableDebugLog(boolean enable);
	
	public boolean startPclService();
	
	public boolean stopPclService();
	
	public int addDynamicBridge(int localId, int ehdlcId);

	public int addDynamicBridgeLocal(int localId, int ehdlcId);
	
	public boolean addAuthorizedVidPidSrv(short vid, short pid);
	
	public int bcrCodeUDSIToSymbology(final Pointer psz);

	public boolean bcrDisableSymbologies(final Pointer pvBCRInfo, final int iNumberRules, final Pointer piRules);

	public boolean bcrEnableSymbologies(final Pointer pvBCRInfo, final int iNumberRules, final Pointer piRules);

	public boolean bcrEnableTrigger(final int iImagerMode, final Pointer pvBCRInfo);

	public boolean bcrGetFirmwareVersion(final Pointer pszVersionStr, final long ulVersionStrSize);
	
	public boolean bcrGetSettingsVersion(Pointer pBCRFD, int pbDatas);
	
	public boolean bcrSetBeep(final int nSuccessFrequency, final int nErrorFrequency, final Pointer pvBCRInfo);
		
	public boolean bcrSetGoodScanBeep(final int iBeep, final Pointer pvBCRInfo);
		
	public boolean bcrSetImagerMode(final int iImagerMode, final Pointer pvBCRInfo);
		
	public boolean bcrSetLightingMode(final int iLightingMode, final Pointer pvBCRInfo);
		
	public boolean bcrSetNonVolatileMode(final int iNonVolatileMode, final Pointer pvBCRInfo);
		
	public boolean bcrSetReaderMode(final int iReaderMode, final Pointer pvBCRInfo);
		
	public boolean bcrSetSettingsVersion(Pointer pszNumVersion, int slen, Pointer pBCRFD);
	
	public boolean bcrSoftReset(final Pointer pvBCRInfo);
	
	public boolean bcrStartScan(final Pointer pvBCRInfo);
	
	public boolean bcrStopScan(final Pointer pvBCRInfo);
	
	public Pointer bcrSymbologyToText(final int nSymbology);

	public boolean closeBarcode(final Pointer pvBCRInfo);

	public boolean doUpdate(final Pointer pbReaderUpdated);
	
	/**
	 * Both arguments travel as pointers to native memory; JNA writes the input structure before
	 * the call and reads the output structure back after it, so the output fields hold the native
	 * results once this returns.
	 */
	public boolean doTransactionStruct(final PclApiDllV2.TRANSACTION_IN_STRUCT.ByReference pulon_struct, TRANSACTION_OUT_STRUCT poCommand);

	public boolean getSPMCIVersion(Pointer pData, long maxLength);
	
	public boolean getBatteryLevel(Pointer pBatLevel);
	
	public boolean getTerminalComponents(String automate);
	
	public boolean getTerminalInfo(PclApiDll.SPM_INFO_STRUCT pSpmInfo);
	
	public boolean openBarcode(final Pointer pvBCRInfo);

	public boolean openBarcodeWithInactivityTo(final int nInactivityTo, final Pointer pvBCRInfo);

	public boolean serverStatus(Pointer serverStatus);
	
	/**
	 * JNA callback objects passed to native code must stay strongly referenced by the caller for
	 * as long as the native side may invoke them, or they can be garbage collected.
	 */
	public void registerBarcodeEventCallback(PclApiDll.BarcodeEventFunc barcodeCallback);

	public void registerBarcodeEventExtCallback(PclApiDll.BarcodeEventExtFunc barcodeCallback);
	
	public void registerCallbacks(PclApiDll.CALLBACKS_STRUCT st_callbacks);
		
	/**
	 * Field widths in bytes shared by the input and output structures; the input uses them as is,
	 * while the output adds one byte to each field.
	 */
	public static final int AMOUNT_SIZE = 12;
	public static final int TERMINAL_NUMBER_SIZE = 8;
	public static final int CURRENCY_CODE_SIZE = 3;
	public static final int OPERATION_SIZE = 1;
	public static final int AUTHORIZATION_TYPE_SIZE = 1;
	public static final int CTRL_CHEQUE_SIZE = 1;
	public static final int USER_DATA1_SIZE = 32;

	public static final int C3ERROR_SIZE = 4;
	public static final int PRIVATE_DATA_SIZE = 73;

	/**
	 * Padding byte used to left-align values in fixed-width fields: a short value is followed by
	 * spaces, not by a terminator.
	 */
	public static final byte BYTE_SPACE = (byte)' ';
	public static final byte BYTE_NULL = (byte)'\0';

	/**
	 * Class to hold pclApi data IN format structure
	 * 
	 */
	public static class TRANSACTION_IN_STRUCT extends Structure {

		/**
		 * Tagged subclasses tell JNA whether the structure is passed by value or by pointer;
		 * doTransactionStruct requires the by-reference form for its input.
		 */
		public static class ByValue extends TRANSACTION_IN_STRUCT implements Structure.ByValue {
		}

		public static class ByReference extends TRANSACTION_IN_STRUCT implements Structure.ByReference {
		}

		/**
		 * Inline fixed-width byte arrays, laid out back to back in native memory in getFieldOrder
		 * order; with the current constants the input struct is 12+8+3+1+1+1+32 = 58 bytes.
		 */
		public byte[] amount_ = new byte[AMOUNT_SIZE];
		public byte[] terminalNumber_ = new byte[TERMINAL_NUMBER_SIZE];
		public byte[] currencyCode_ = new byte[CURRENCY_CODE_SIZE];
		public byte[] operation_ = new byte[OPERATION_SIZE];
		public byte[] authorizationType_ = new byte[AUTHORIZATION_TYPE_SIZE];
		public byte[] ctrlCheque_ = new byte[CTRL_CHEQUE_SIZE];
		public byte[] userData1_ = new byte[USER_DATA1_SIZE];

		public TRANSACTION_IN_STRUCT() {
			super();
		}

		/**
		 * Binds the structure to existing native memory at p, and read() then loads every field
		 * from that memory, so the resulting field values come from p.
		 */
		public TRANSACTION_IN_STRUCT(Pointer p, int size) {
			super();
			Arrays.fill(amount_, BYTE_SPACE);
			Arrays.fill(terminalNumber_, BYTE_SPACE);
			Arrays.fill(currencyCode_, BYTE_SPACE);
			Arrays.fill(operation_, BYTE_SPACE);
			Arrays.fill(authorizationType_, BYTE_SPACE);
			Arrays.fill(ctrlCheque_, BYTE_SPACE);
			Arrays.fill(userData1_, BYTE_SPACE);
			useMemory(p, size);
			read();
		}

		/**
		 * Builds a throwaway instance only to ask JNA for the native size of the layout, which
		 * callers can use when allocating or wrapping memory.
		 */
		static public int getSize() {
			return new TRANSACTION_IN_STRUCT().size();
		}

		@Override
		protected List<String> getFieldOrder() {
			// Must list every field name exactly, in native order; renaming a field or reordering
			// this list changes the native layout.
			return Arrays.asList("amount_", "terminalNumber_", "currencyCode_", "operation_", "authorizationType_",
					"ctrlCheque_", "userData1_");
		}

		/**
		 * Each field is reset to spaces and then overwritten from the left with the encoded value;
		 * a null getter leaves the field all spaces. The length check uses the encoded byte count,
		 * not the character count. If a value is too long, an IllegalArgumentException is thrown,
		 * and fields already processed keep their new content while later ones keep their old
		 * content.
		 */
		public void class2Struct(PclApiTransactionIn obj) throws UnsupportedEncodingException {
			byte[] value;
			// Example: amount "1500" becomes the bytes for 1500 followed by 8 spaces, filling all
			// 12 bytes; a 13-byte amount throws instead.
			Arrays.fill(amount_, BYTE_SPACE);
			if (obj.getAmount() != null) {
				value = JC3ApiUtils.string2Bytes(obj.getAmount());
				if (value.length <= amount_.length) {
					System.arraycopy(value, 0, amount_, 0, value.length);
				} else
					throw new IllegalArgumentException("Amount `" + obj.getAmount() + "' too long");
			}
			Arrays.fill(terminalNumber_, BYTE_SPACE);
			if (obj.getTerminalNumber() != null) {
				value = JC3ApiUtils.string2Bytes(obj.getTerminalNumber());
				if (value.length <= terminalNumber_.length) {
					System.arraycopy(value, 0, terminalNumber_, 0, value.length);
				} else
					throw new IllegalArgumentException("Terminal number `" + obj.getTerminalNumber() + "' too long");
			}
			Arrays.fill(currencyCode_, BYTE_SPACE);
			if (obj.getCurrencyCode() != null) {
				value = JC3ApiUtils.string2Bytes(obj.getCurrencyCode());
				if (value.length <= currencyCode_.length) {
					System.arraycopy(value, 0, currencyCode_, 0, value.length);
				} else
					throw new IllegalArgumentException("Currency code `" + obj.getCurrencyCode() + "' too long");
			}
			Arrays.fill(operation_, BYTE_SPACE);
			if (obj.getOperation() != null) {
				value = JC3ApiUtils.string2Bytes(obj.getOperation());
				if (value.length <= operation_.length) {
					System.arraycopy(value, 0, operation_, 0, value.length);
				} else
					throw new IllegalArgumentException("Operation `" + obj.getOperation() + "' too long");
			}
			Arrays.fill(authorizationType_, BYTE_SPACE);
			if (obj.getAuthorizationType() != null) {
				value = JC3ApiUtils.string2Bytes(obj.getAuthorizationType());
				if (value.length <= authorizationType_.length) {
					System.arraycopy(value, 0, authorizationType_, 0, value.length);
				} else
					throw new IllegalArgumentException("Authorization type `" + obj.getAuthorizationType() + "' too long");
			}
			Arrays.fill(ctrlCheque_, BYTE_SPACE);
			if (obj.getCtrlCheque() != null) {
				value = JC3ApiUtils.string2Bytes(obj.getCtrlCheque());
				if (value.length <= ctrlCheque_.length) {
					System.arraycopy(value, 0, ctrlCheque_, 0, value.length);
				} else
					throw new IllegalArgumentException("Control cheque `" + obj.getCtrlCheque() + "' too long");
			}
			Arrays.fill(userData1_, BYTE_SPACE);
			if (obj.getUserData1() != null) {
				value = JC3ApiUtils.string2Bytes(obj.getUserData1());
				if (value.length <= userData1_.length) {
					System.arraycopy(value, 0, userData1_, 0, value.length);
				} else
					throw new IllegalArgumentException("User Data 1 `" + obj.getUserData1() + "' too long");
			}
		}
	}

	/**
	 * Class to hold pclApi data OUT format structure
	 * 
	 */
	public static class TRANSACTION_OUT_STRUCT extends Structure {

		public static class ByValue extends TRANSACTION_OUT_STRUCT implements Structure.ByValue {
		}

		public static class ByReference extends TRANSACTION_OUT_STRUCT implements Structure.ByReference {
		}

		/**
		 * Each field has one byte more than its data width, so the output struct is 13+5+4+9+33+74
		 * = 138 bytes; the getters read only the data width and leave that last byte out of the
		 * result.
		 */
		public byte[] amount_ = new byte[AMOUNT_SIZE + 1];
		public byte[] c3Error_ = new byte[C3ERROR_SIZE + 1];
		public byte[] currencyCode_ = new byte[CURRENCY_CODE_SIZE + 1];
		public byte[] terminalNumber_ = new byte[TERMINAL_NUMBER_SIZE + 1];
		public byte[] userData1_ = new byte[USER_DATA1_SIZE + 1];
		public byte[] privateData_ = new byte[PRIVATE_DATA_SIZE + 1];

		public TRANSACTION_OUT_STRUCT() {
			super();
		}

		/**
		 * Wraps native memory at p of the given size and loads the field values from it through
		 * read().
		 */
		public TRANSACTION_OUT_STRUCT(Pointer p, int size) {
			super();
			Arrays.fill(amount_, BYTE_SPACE);
			Arrays.fill(c3Error_, BYTE_SPACE);
			Arrays.fill(currencyCode_, BYTE_SPACE);
			Arrays.fill(terminalNumber_, BYTE_SPACE);
			Arrays.fill(userData1_, BYTE_SPACE);
			Arrays.fill(privateData_, BYTE_SPACE);
			useMemory(p, size);
			read();
		}

		@Override
		protected List<String> getFieldOrder() {
			return Arrays.asList("amount_", "c3Error_", "currencyCode_", "terminalNumber_", "userData1_",
					"privateData_");
		}
		
		/**
		 * Swallows an unsupported-encoding failure and returns null, so any getter, and therefore
		 * any field set by struct2Class, can be null.
		 */
		protected String bytes2String(byte[] bytes, int offset, int length) {
			try {
				return JC3ApiUtils.bytes2String(bytes, offset, length);
			} catch (UnsupportedEncodingException e) {
			}
			return null;
		}

		/**
		 * Decodes the first AMOUNT_SIZE (12) bytes of the 13-byte array; the other getters follow
		 * the same pattern with their own widths.
		 */
		public String getAmount() {
			return bytes2String(this.amount_, 0, AMOUNT_SIZE);
		}

		public String getC3Error() {
			return bytes2String(this.c3Error_, 0, C3ERROR_SIZE);
		}

		public String getCurrencyCode() {
			return bytes2String(this.currencyCode_, 0, CURRENCY_CODE_SIZE);
		}

		public String getTerminalNumber() {
			return bytes2String(this.terminalNumber_, 0, TERMINAL_NUMBER_SIZE);
		}

		public String getUserData1() {
			return bytes2String(this.userData1_, 0, USER_DATA1_SIZE);
		}

		public String getPrivateData() {
			return bytes2String(this.privateData_, 0, PRIVATE_DATA_SIZE);
		}

		/**
		 * Copies all six decoded fields into obj; call it only after the native transaction has
		 * filled this structure, because before that the fields hold only their initial contents.
		 */
		public void struct2Class(PclApiTransactionOut obj) {
			obj.setAmount(getAmount());
			obj.setC3Error(getC3Error());
			obj.setCurrencyCode(getCurrencyCode());
			obj.setTerminalNumber(getTerminalNumber());
			obj.setUserData1(getUserData1());
			obj.setPrivateData(getPrivateData());
		}
	}

}
