package com.alnolix.fr.jc3api;
import com.alnolix.fr.jc3api.pclapi.PclApiBcrSettings;

import java.util.ArrayList;
import java.util.List;

public interface JC3ApiConstants {
    public enum C3BarcodeSymbologies {
		C3_BARCODESYMBOLOGY_UNKNOWN			("Unknown"),
		C3_BARCODESYMBOLOGY_ALL				("All"),
		C3_BARCODESYMBOLOGY_EAN13			("EAN13"),
		C3_BARCODESYMBOLOGY_EAN8			("EAN8"),
		C3_BARCODESYMBOLOGY_UPCA			("UPCA"),
		C3_BARCODESYMBOLOGY_UPCE			("UPCE"),
		C3_BARCODESYMBOLOGY_EAN13_2			("EAN13_2"),
		C3_BARCODESYMBOLOGY_EAN8_2			("EAN8_2"),
		C3_BARCODESYMBOLOGY_UPCA_2			("UPCA_2"),
		C3_BARCODESYMBOLOGY_UPCE_2			("UPCE_2"),
		C3_BARCODESYMBOLOGY_EAN13_5			("EAN13_5"),
		C3_BARCODESYMBOLOGY_EAN8_5			("EAN8_5"),
		C3_BARCODESYMBOLOGY_UPCA_5			("UPCA_5"),
		C3_BARCODESYMBOLOGY_UPCE_5			("UPCE_5"),
		C3_BARCODESYMBOLOGY_CODE39			("Code39"),
		C3_BARCODESYMBOLOGY_INTERLEAVED_2_OF_5	("Interleaved2of5"),
		C3_BARCODESYMBOLOGY_STANDARD_2_OF_5	("Standard2of5"),
		C3_BARCODESYMBOLOGY_MATRIX_2_OF_5	("Matrix2of5"),
		C3_BARCODESYMBOLOGY_CODABAR			("Codabar"),
		C3_BARCODESYMBOLOGY_MSI				("MSI"),
		C3_BARCODESYMBOLOGY_PLESSEY			("Plessey"),
		C3_BARCODESYMBOLOGY_CODE128			("Code128"),
		C3_BARCODESYMBOLOGY_CODE93			("Code93"),
		C3_BARCODESYMBOLOGY_CODE11			("Code11"),
		C3_BARCODESYMBOLOGY_TELEPEN			("Telepen"),
		C3_BARCODESYMBOLOGY_CODE39_ITALIAN_CPI ("Code39_Italian_CPI"),
		C3_BARCODESYMBOLOGY_CODABLOCKA		("CodaBlockA"),
		C3_BARCODESYMBOLOGY_CODABLOCKF		("CodaBlockF"),
		C3_BARCODESYMBOLOGY_PDF417			("PDF417"),
		C3_BARCODESYMBOLOGY_GS1_128			("GS1_128"),
		C3_BARCODESYMBOLOGY_ISBT128			("ISBT128"),
		C3_BARCODESYMBOLOGY_MICROPDF		("MicroPDF"),
		C3_BARCODESYMBOLOGY_GS1_DATABAR_OMNI("GS1_DataBarOmni"),
		C3_BARCODESYMBOLOGY_GS1_DATABAR_LIMITED("GS1_DataBarLimited"),
		C3_BARCODESYMBOLOGY_GS1_DATABAR_EXPANDED("GS1_DataBarExpanded"),
		C3_BARCODESYMBOLOGY_DATAMATRIX		("DataMatrix"),
		C3_BARCODESYMBOLOGY_QRCODE			("QRCode"),
		C3_BARCODESYMBOLOGY_MAXICODE		("Maxicode"),
		C3_BARCODESYMBOLOGY_UPC_E1			("UPC_E1"),
		C3_BARCODESYMBOLOGY_AZTEC			("Aztec");
		
		private String symbology_;
		
		private C3BarcodeSymbologies(String symbology) {
			this.symbology_ = symbology;
		}

		public String getSymbology() {
			return this.symbology_;
		}
		
		/**
		 * Exact, case-sensitive match on the symbology strings is tried first. Only if none
		 * matches are the display names below tried. Null or an unrecognised name returns null.
		 */
		public static C3BarcodeSymbologies findSymbology(String symbology) {
			if (symbology == null) return null;
			for (C3BarcodeSymbologies symb: C3BarcodeSymbologies.values()) {
				if (symb.getSymbology().equals(symbology)) {
					return symb;
				}
			}
			/* fall back on the display names of the symbologies */
			C3BarcodeSymbologies symbo = null;
			if ("EAN-13".equals(symbology)) {
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_EAN13;
			} else if ("EAN-8".equals(symbology)) {
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_EAN8;
			} else if ("UPC-A".equals(symbology)) {
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_UPCA;
			} else if ("UPC-E".equals(symbology)) {
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_UPCE;
			} else if ("CODE-39".equals(symbology)) {
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_CODE39;
			} else if ("CODE-93".equals(symbology)) {
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_CODE93;
			} else if ("CODE-128".equals(symbology)) {
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_CODE128;
			} else if ("Matrix 2/5".equals(symbology)) {
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_MATRIX_2_OF_5;
			} else if ("Data matrix".equals(symbology)) {
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_DATAMATRIX;
			} else if ("QR-Code".equals(symbology)) {
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_QRCODE;
			} else if ("Maxi code".equals(symbology)) {
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_MAXICODE;
			} else if ("Aztec Code".equals(symbology)) {
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_AZTEC;
			} else if ("Msi plessey".equals(symbology)) {
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_MSI;
			} else if ("Codablock".equals(symbology)) {
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_CODABLOCKA;
			} else if ("DataBar (RSS-14)".equals(symbology)) {
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_GS1_DATABAR_OMNI;
			} else if ("DataBar (RSS-14 Limited)".equals(symbology)) {
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_GS1_DATABAR_LIMITED;
			} else if ("DataBar Expanded".equals(symbology))	{
				symbo = C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_GS1_DATABAR_EXPANDED;
			}
			return symbo;
		}
		
		/**
		 * A null argument throws NullPointerException from the switch. The default branch is
		 * reached only by a constant that has no case here, and that returns null.
		 */
		public static PclApiBcrSettings.Symbologies toPCLSymbology(C3BarcodeSymbologies symbology) {
			PclApiBcrSettings.Symbologies symbo = null;
			switch (symbology) {			
				case C3_BARCODESYMBOLOGY_UNKNOWN: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_UNKNOWN; break;
				case C3_BARCODESYMBOLOGY_ALL: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_ALL_SYMBOLOGIES; break;
				case C3_BARCODESYMBOLOGY_EAN13: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_EAN13; break;
				case C3_BARCODESYMBOLOGY_EAN8: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_EAN8; break;
				case C3_BARCODESYMBOLOGY_UPCA: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_UPCA; break;
				case C3_BARCODESYMBOLOGY_UPCE: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_UPCE; break;
				case C3_BARCODESYMBOLOGY_EAN13_2: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_EAN13_2; break;
				case C3_BARCODESYMBOLOGY_EAN8_2: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_EAN8_2; break;
				case C3_BARCODESYMBOLOGY_UPCA_2: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_UPCA_2; break;
				case C3_BARCODESYMBOLOGY_UPCE_2: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_UPCE_2; break;
				case C3_BARCODESYMBOLOGY_EAN13_5: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_EAN13_5; break;
				case C3_BARCODESYMBOLOGY_EAN8_5: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_EAN8_5; break;
				case C3_BARCODESYMBOLOGY_UPCA_5: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_UPCA_5; break;
				case C3_BARCODESYMBOLOGY_UPCE_5: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_UPCE_5; break;
				case C3_BARCODESYMBOLOGY_CODE39: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_CODE39; break;
				case C3_BARCODESYMBOLOGY_INTERLEAVED_2_OF_5: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_INTERLEAVED_2_OF_5; break;
				case C3_BARCODESYMBOLOGY_STANDARD_2_OF_5: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_STANDARD_2_OF_5; break;
				case C3_BARCODESYMBOLOGY_MATRIX_2_OF_5: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_MATRIX_2_OF_5; break;
				case C3_BARCODESYMBOLOGY_CODABAR: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_CODABAR; break;
				case C3_BARCODESYMBOLOGY_MSI: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_MSI; break;
				case C3_BARCODESYMBOLOGY_PLESSEY: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_PLESSEY; break;
				case C3_BARCODESYMBOLOGY_CODE128: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_CODE128; break;
				case C3_BARCODESYMBOLOGY_CODE93: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_CODE93; break;
				case C3_BARCODESYMBOLOGY_CODE11: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_CODE11; break;
				case C3_BARCODESYMBOLOGY_TELEPEN: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_TELEPEN; break;
				case C3_BARCODESYMBOLOGY_CODE39_ITALIAN_CPI: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_CODE39_ITALIAN_CPI; break;
				case C3_BARCODESYMBOLOGY_CODABLOCKA: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_CODABLOCKA; break;
				case C3_BARCODESYMBOLOGY_CODABLOCKF: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_CODABLOCKF; break;
				case C3_BARCODESYMBOLOGY_PDF417: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_PDF417; break;
				case C3_BARCODESYMBOLOGY_GS1_128: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_GS1_128; break;
				case C3_BARCODESYMBOLOGY_ISBT128: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_ISBT128; break;
				case C3_BARCODESYMBOLOGY_MICROPDF: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_MICROPDF; break;
				case C3_BARCODESYMBOLOGY_GS1_DATABAR_OMNI: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_GS1_DATABAR_OMNI; break;
				case C3_BARCODESYMBOLOGY_GS1_DATABAR_LIMITED: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_GS1_DATABAR_LIMITED; break;
				case C3_BARCODESYMBOLOGY_GS1_DATABAR_EXPANDED: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_GS1_DATABAR_EXPANDED; break;
				case C3_BARCODESYMBOLOGY_DATAMATRIX: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_DATAMATRIX; break;
				case C3_BARCODESYMBOLOGY_QRCODE: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_QRCODE; break;
				case C3_BARCODESYMBOLOGY_MAXICODE: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_MAXICODE; break;
				case C3_BARCODESYMBOLOGY_UPC_E1: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_UPC_E1; break;
				case C3_BARCODESYMBOLOGY_AZTEC: symbo = PclApiBcrSettings.Symbologies.SYMBOLOGY_AZTEC; break;
				default: symbo = null;
			}
			return symbo;
		}
	}
	
	
	/**
	 * Enumeration of card event types.
	 *
	 */
	public enum C3CardEventTypes {
		C3_CARD_EVENT_TYPE_SWIPE(4,"swipe"),
		C3_CARD_EVENT_TYPE_CHIP(5,"chip");	
		
		private int type_;
		private String label_;
		
		private C3CardEventTypes(int type, String label) {
			this.type_ = type;
			this.label_ = label;
		}
		public int getType() {
			return this.type_;
		}
		public String getLabel() {
			return this.label_;
		}
		/**
		 * Only the numeric codes 4 (swipe) and 5 (chip) are recognised. Any other value returns
		 * null.
		 */
		public static C3CardEventTypes findType(int type) {
			for (C3CardEventTypes typeId: C3CardEventTypes.values()) {
				if (typeId.getType() == type) {
					return typeId;
				}
			}
			return null;
		}
		
	}
	
	/**
	 * Enumeration of compression modes.
	 *
	 */
	public enum C3CompressionModes {
		C3_COMPRESSIONMODE_GZIP("gzip"),
		C3_COMPRESSIONMODE_DEFLATE("deflate");
		
		private String mode_;
		
		private C3CompressionModes(String mode) {
			this.mode_ = mode;
		}

		public String getMode() {
			return this.mode_;
		}
		
		/**
		 * Exact, case-sensitive match, so "GZIP" returns null. Null input returns null.
		 */
		public static C3CompressionModes findMode(String mode) {
			if (mode == null) return null;
			for (C3CompressionModes cMode: C3CompressionModes.values()) {
				if (cMode.getMode().equals(mode)) {
					return cMode;
				}
			}
			return null;		
		}
		
		
	}
	
	
	public enum C3ImageTypes {
		C3_IMAGETYPE_BMP("bmp"),
		C3_IMAGETYPE_PNG("png"),
		C3_IMAGETYPE_BARCODE("barcode"),
		C3_IMAGETYPE_FILE("file");
		
		private String type_;
		private C3ImageTypes(String type) {
			this.type_ = type;
		}
		
		public String getType() {
			return this.type_;
		}
		
		/**
		 * Exact, case-sensitive match on the lower-case type strings. Null or an unlisted type
		 * returns null.
		 */
		public static C3ImageTypes findType(String type) {
			if (type == null) return null;
			for (C3ImageTypes t: C3ImageTypes.values()) {
				if (t.getType().equals(type)) return t;
			}
			return null;
		}
	}
	
	public enum VasEntryModes {
		VAS_ENTRYMODE_NONE("0", "NO SPECIFIC ENTRY"),
		VAS_ENTRYMODE_MANUAL("1", "MANUAL"),
		VAS_ENTRYMODE_MAGSTRIPE("2", "MAGSTRIPE"),
		VAS_ENTRYMODE_EAN8("4", "EAN 8"),
		VAS_ENTRYMODE_EAN13("4", "EAN 13"),
		VAS_ENTRYMODE_EAN128("4", "EAN 128"),
		VAS_ENTRYMODE_PRODUCTCODE("4", "PRODUCT CODE"),
		VAS_ENTRYMODE_NFC("?", "NFC"),
		VAS_ENTRYMODE_QRCODE("?", "QR CODE"),
		VAS_ENTRYMODE_PHONENUMBER("?", "PHONE NUMBER");


		private String entryMode_;
		private String label_;
		
		private VasEntryModes(String entryMode, String label) {
			this.entryMode_ = entryMode;
			this.label_ = label;
		}
		
		public String getEntryMode() {
			return this.entryMode_;
		}
		
		public String getLabel() {
			return this.label_;
		}
		
		/**
		 * Prefix match: the input only has to start with an entry mode id, e.g. "2xyz" gives
		 * MAGSTRIPE. Several constants share an id, so the first declared one wins. Any input
		 * starting with "4" returns VAS_ENTRYMODE_EAN8, and any starting with "?" returns
		 * VAS_ENTRYMODE_NFC. Reordering the constants changes results. Empty input matches nothing
		 * and returns null.
		 */
		public static VasEntryModes findEntryMode(String entryMode){
			if (entryMode == null) return null;
			for (VasEntryModes vasEntryMode: VasEntryModes.values()) {
				String vasEntryModeId = vasEntryMode.getEntryMode();
				int len = vasEntryModeId.length();
				if (entryMode.length() >= len) {
					if (vasEntryModeId.equals(entryMode.substring(0, len))) {
						return vasEntryMode;
					}
				}				
			}
			return null;
		}

		
	}

	
	/**
	 * Enumeration of Vas QRCode wallets.
	 *
	 */
	public enum VasQRCodeWallets {
		VAS_QRCODE_WALLET_ALIPAY("10", "ALIPAY"),
		VAS_QRCODE_WALLET_WECHAT("12", "WECHAT"),
		VAS_QRCODE_WALLET_LYFPAY("13", "LYFPAY"),
		VAS_QRCODE_WALLET_CHEQUE_MODA ("14", "CHEQUE MODA"),
		VAS_QRCODE_WALLET_ANCV_CVCO ("16", "ANCV CVCo"),
		VAS_QRCODE_WALLET_HUB_PAYCONIQ("31", "HUB PAYCONIQ"),
		VAS_QRCODE_WALLET_HUB_ALIPAY_PLUS("32", "HUB ALIPAY+"),
		VAS_QRCODE_WALLET_HUB_WECHAT("33", "HUB WECHAT");
		
		private String id_;
		private String label_;

		private VasQRCodeWallets (String id, String label) {
			this.id_ =id;
			this.label_ = label;
		}
		
		public String getId() {
			return this.id_;
		}
		
		public String getLabel() {
			return this.label_;
		}
		
		/**
		 * Labels follow declaration order. With the identifier flag set, each one is
		 * "<id>-<label>", e.g. "31-HUB PAYCONIQ". Without it, the label is returned bare.
		 */
		public static String [] labels (boolean addQRCodeIdentifier) {
			List <String> labels = new ArrayList<String>();
			for (VasQRCodeWallets qrCodeWallet: VasQRCodeWallets.values()) {
				String prefix = (addQRCodeIdentifier) ? qrCodeWallet.getId() + "-" : "";
				labels.add(prefix + qrCodeWallet.getLabel());
			}
			return labels.toArray(new String[0]);
		}
		
		/**
		 * Hub membership comes from the constant name containing "_HUB_", not from the id or
		 * label, so renaming a constant changes this list.
		 */
		public static String [] hubLabels (boolean addQRCodeIdentifier) {
			List <String> hubLabels = new ArrayList<String>();
			for (VasQRCodeWallets qrCodeWallet: VasQRCodeWallets.values()) {
				if (qrCodeWallet.name().contains("_HUB_")) {
					String prefix = (addQRCodeIdentifier) ? qrCodeWallet.getId() + "-" : "";
					hubLabels.add(prefix + qrCodeWallet.getLabel());
				}
			}
			return hubLabels.toArray(new String[0]);
		}
		
		/**
		 * The service string is passed through JC3ApiUtils.trimRight before an exact,
		 * case-sensitive comparison with each id. Null returns null.
		 */
		public static VasQRCodeWallets findQRCodeWalletFromService(String service){
			if (service == null) return null;
			for (VasQRCodeWallets qrCodeWallet: VasQRCodeWallets.values()) {
				String serviceId = qrCodeWallet.getId();
				if (serviceId.equals(JC3ApiUtils.trimRight(service))) {
					return qrCodeWallet;
				}				
			}
			return null;
		}

		/**
		 * The flag must match the one passed to labels() or hubLabels() when the list was built.
		 * Otherwise "10-ALIPAY" is compared with "ALIPAY" and nothing matches.
		 */
		public static VasQRCodeWallets findQRCodeWalletFromLabel(boolean addQRCodeIdentifier, String selectedQRCodeWalletLabel){
			if (selectedQRCodeWalletLabel == null) return null;
			for (VasQRCodeWallets qrCodeWallet: VasQRCodeWallets.values()) {
				String prefix = (addQRCodeIdentifier) ? qrCodeWallet.getId() + "-" : "";
				String qrCodeWalletLabel = prefix + qrCodeWallet.getLabel();
				if (qrCodeWalletLabel.equals(selectedQRCodeWalletLabel)) {
					return qrCodeWallet;
				}				
			}
			return null;
		}
		
		/**
		 * Checks run in this order and the first match wins, so lengths shared by several wallets
		 * are settled by order. For example, the 18-character code "281234567890123456" returns
		 * ALIPAY, never WECHAT. Codes matching no rule, including those under 12 characters,
		 * return null.
		 */
		public static VasQRCodeWallets findQRCodeWalletFromQRCode(String qrCode){
			if (qrCode == null) return null;
			
		
			/* ALIPAY QR CODE rule:
			    - length is between 16 and 24 inclusive
			    - first 2 digits are between 25 and 30 inclusive */
			
			if (qrCode.length() >= 16 && qrCode.length() <= 24) {
				String firstTwoDigits = qrCode.substring(0, 2);
				if (JC3ApiUtils.isN(firstTwoDigits)) {
					int n = Integer.parseInt(firstTwoDigits);
					if (n >= 25 && n <= 30) {
						return VAS_QRCODE_WALLET_ALIPAY;
					}
				}
			}
			
			/* WECHAT QR CODE rule:
			    - length is equal to 18
			    - first 2 digits are between 10 and 15 inclusive */

			if (qrCode.length() == 18) {
				String firstTwoDigits = qrCode.substring(0, 2);
				if (JC3ApiUtils.isN(firstTwoDigits)) {
					int n = Integer.parseInt(firstTwoDigits);
					if (n >= 10 && n <= 15) {
						return VAS_QRCODE_WALLET_WECHAT;
					}
				}
			}
			
			/* LYFPAY QR CODE rule:
			    - length is between 12 and 30 inclusive
			    - QR Code starts with 'FB' */
		 
			if (qrCode.length() >= 12 && qrCode.length() <= 30) {
				if (qrCode.substring(0, 2).equals("FB")) {
					return VAS_QRCODE_WALLET_LYFPAY;
				}
			}
			
			/* CHEQUE MODA QR CODE rule:
			    - length is equal to 18
			    - first 2 characters = 81 */
		 
			if (qrCode.length() == 18) {
				if (qrCode.substring(0, 2).equals("81")) {
					return VAS_QRCODE_WALLET_CHEQUE_MODA;
				}
			}
			
			/* ANCV CVCo QR CODE rule:
			    - length is equal to 18
		    	- starts by CVCoId= */
			
			if (qrCode.length() == 18) {
				if (qrCode.substring(0, 7).equals("CVCoId=")) {
					return VAS_QRCODE_WALLET_ANCV_CVCO;
				}
			}
		 
		 return null;
		}

	}

	/**
	 * Enumeration of Vas operations.
	 *
	 */
	public enum VasOperations {
		VAS_OPERATION_ACTIVATION("c", "ACTIVATION"),
		VAS_OPERATION_DEACTIVATION("g", "DEACTIVATION"),
		VAS_OPERATION_BALANCE("C", "BALANCE"),
		VAS_OPERATION_DEBIT("P", "DEBIT"),
		VAS_OPERATION_VOID("h", "REVERSAL"),
		VAS_OPERATION_REFUND("S", "REFUND"),
		VAS_OPERATION_RELOAD("R", "RELOAD"),
		VAS_OPERATION_DUPLICATA("k", "DUPLICATA"),
		VAS_OPERATION_IMMEDIATE_DISCOUNT("W", "IMMEDIATE DISCOUNT"),
		VAS_OPERATION_DEFERRED_DISCOUNT("H", "DEFERRED DISCOUNT"),
		VAS_OPERATION_ENABLE_SERVICE("X", "ENABLE SERVICE"),
		VAS_OPERATION_DISABLE_SERVICE("Y", "DISABLE SERVICE");

		private String op_;
		private String label_;
		
		private VasOperations(String op, String label) {
			this.op_ = op;
			this.label_ = label;
		}
		
		public String getOp() {
			return this.op_;
		}
		
		public String getLabel() {
			return this.label_;
		}
		
		/**
		 * Prefix match on the one-character operation codes. The comparison is case-sensitive, so
		 * "c..." is ACTIVATION while "C..." is BALANCE. Empty input returns null.
		 */
		public static VasOperations findOperation(String op){
			if (op == null) return null;
			for (VasOperations operation: VasOperations.values()) {
				String opCode = operation.getOp();
				int len = opCode.length();
				if (op.length() >= len) {
					if (opCode.equals(op.substring(0, len))) {
						return operation;
					}
				}				
			}
			return null;
		}

		
	}

}
