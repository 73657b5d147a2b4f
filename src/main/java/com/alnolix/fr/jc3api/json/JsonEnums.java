package com.alnolix.fr.jc3api.json;

import com.google.gson.annotations.SerializedName;
import com.alnolix.fr.jc3api.pclapi.PclApiBcrSettings;

/**
 * This interface contains all the enumerations used in the JSON commands/answers.
 * 
 */
public interface JsonEnums {

	
	/**********************************************************************************************************************/
	/**********************************************************************************************************************/
	/* ************************************************* Common behaviors ************************************************* */
	/**********************************************************************************************************************/
	/**********************************************************************************************************************/
	
	
	/*
	 * Operations (Enumerations used in JsonOperation)
	 */
	public static enum Operations {
		@SerializedName("Error") ERROR,
		@SerializedName("BarcodeConfigure") BARCODE_CONFIGURE,
		@SerializedName("BarcodeRead") BARCODE_READ,
		@SerializedName("BatteryLevel") BATTERY_LEVEL,
		@SerializedName("SignBox") SIGN_BOX,
		@SerializedName("InfoCheckBox") INFO_CHECK_BOX,
		@SerializedName("GetOptions") GET_OPTIONS,
		@SerializedName("DigitalEntry") DIGITAL_ENTRY,
		@SerializedName("Feedback") FEEDBACK,
		@SerializedName("Question") QUESTION,
		@SerializedName("Vending") VENDING,
		@SerializedName("CIIOnline") CIIONLINE,
		@SerializedName("QRCodeDisplay") QRCODE_DISPLAY,
		@SerializedName("ReadBadge") READ_BADGE,
		@SerializedName("File") FILE,
		@SerializedName("RunningList") RUNNING_LIST;
		
		/**
		 * Return the Operations associated to the given serialized name
		 * @param operationSerializedName the given operation serialized name
		 * @return  the Operations associated to the given serialized name
		 */
		public static Operations findOperation(String operationSerializedName) {
			// A null name returns null instead of throwing. An unmatched name also returns null,
			// so callers cannot tell the two cases apart.
			if (operationSerializedName == null) {
				return null;
			}
			// Matching is exact and case-sensitive. For example, "barcoderead" finds nothing and
			// only "BarcodeRead" yields BARCODE_READ.
			for (Operations operation : Operations.values()) {
				String opSerializedName = JsonUtils.getSerializedName(operation);
				// The null check means a constant whose serialized name comes back null is skipped
				// rather than compared.
				if (opSerializedName != null && opSerializedName.equals(operationSerializedName)) {
					return operation;
				}			
			}
			return null;
		}
	};
	
	
	
	/*
	 * A JSON operation has a status:
	 *    - 'Success' when the operation has been performed successfully
	 *    - 'Failed' when the operation has failed.
	 */
	public static enum OperationStatuses {
		/**
		 * These strings differ from the Feedback sub types: a status says "Failed" where a
		 * feedback sub type says "Failure".
		 */
		@SerializedName("Success")SUCCESS, 
		@SerializedName("Failed")FAILED;
	};
	
	
	
	
	
	
	/*
	 * 
	 **************************************************************************************************************************
	 *                        Enumerations for each JSON operations (ordered alphabetically)
	 **************************************************************************************************************************
	 * 
	 * 
	 */
	
	
	/*
	 * BarcodeConfigure operation enumerations
	 */
	// Symbologies enumeration
	public static enum BarcodeSymbologies {
		/**
		 * The first forty constants map one-to-one onto PclApi symbologies in toPCLSymbology and
		 * fromPCLSymbology. The ten T3 constants after AZTEC have no PclApi counterpart.
		 * toPCLSymbology sends all ten as SYMBOLOGY_UNKNOWN. Only fromPCLSymbologyT3 ever produces
		 * four of them (EAN, UPC, MSI_PLESSEY, CODABLOCK), and the other six are never produced by
		 * any conversion here.
		 */
		@SerializedName("Unknown") UNKNOWN,
		@SerializedName("All") ALL,
		@SerializedName("EAN13") EAN13,
		@SerializedName("EAN8") EAN8,
		@SerializedName("UPCA") UPCA,
		@SerializedName("UPCE") UPCE,
		@SerializedName("EAN13_2") EAN13_2,
		@SerializedName("EAN8_2") EAN8_2,
		@SerializedName("UPCA_2") UPCA_2,
		@SerializedName("UPCE_2") UPCE_2,
		@SerializedName("EAN13_5") EAN13_5,
		@SerializedName("EAN8_5") EAN8_5,
		@SerializedName("UPCA_5") UPCA_5,
		@SerializedName("UPCE_5") UPCE_5,
		@SerializedName("Code39") CODE39,
		@SerializedName("Interleaved2of5") INTERLEAVED_2_OF_5,
		@SerializedName("Standard2of5") STANDARD_2_OF_5,
		@SerializedName("Matrix2of5") MATRIX_2_OF_5,
		@SerializedName("Codabar") CODABAR,
		@SerializedName("MSI") MSI,
		@SerializedName("Plessey") PLESSEY,
		@SerializedName("Code128") CODE128,
		@SerializedName("Code93") CODE93,
		@SerializedName("Code11") CODE11,
		@SerializedName("Telepen") TELEPEN,
		@SerializedName("Code39_Italian_CPI") CODE39_ITALIAN_CPI,
		@SerializedName("CodaBlockA") CODABLOCKA,
		@SerializedName("CodaBlockF") CODABLOCKF,
		@SerializedName("PDF417") PDF417,
		@SerializedName("GS1_128") GS1_128,
		@SerializedName("ISBT128") ISBT128,
		@SerializedName("MicroPDF") MICROPDF,
		@SerializedName("GS1_DataBarOmni") GS1_DATABAR_OMNI,
		@SerializedName("GS1_DataBarLimited") GS1_DATABAR_LIMITED,
		@SerializedName("GS1_DataBarExpanded") GS1_DATABAR_EXPANDED,
		@SerializedName("DataMatrix") DATAMATRIX,
		@SerializedName("QRCode") QRCODE,
		@SerializedName("Maxicode") MAXICODE,
		@SerializedName("UPC_E1") UPC_E1,
		@SerializedName("Aztec") AZTEC,
		
		// only used for T3
		@SerializedName("EAN") EAN,
		@SerializedName("UPC") UPC,
		@SerializedName("MSIPlessey") MSI_PLESSEY,
		@SerializedName("CodaBlock") CODABLOCK,
		@SerializedName("CompositeCode") COMPOSITE_CODE,
		@SerializedName("NEC2of5") NEC_2_OF_5,
		@SerializedName("Pharmacode") PHARMACODE,
		@SerializedName("Postal") POSTAL,
		@SerializedName("ReducedSpaceSymbology") REDUCED_SPACE_SYMBOLOGY,
		@SerializedName("Straight2of5") STRAIGHT_2_OF_5;
		
		/**
		 * Return the PclApi symbology associated to the given symbology
		 * @param symbology the given symbology
		 * @return  the PclApi symbology associated to the given symbology
		 */
		public static PclApiBcrSettings.Symbologies toPCLSymbology(BarcodeSymbologies symbology) {
			// A null argument throws NullPointerException from the enum switch rather than
			// returning null. Every constant currently has a case, so the default is reached only
			// if a constant is added without one.
			switch(symbology) {
				case UNKNOWN:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_UNKNOWN;
					
				case ALL:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_ALL_SYMBOLOGIES;
					
				case EAN13:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_EAN13;
					
				case EAN8:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_EAN8;
					
				case UPCA:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_UPCA;
					
				case UPCE:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_UPCE;
					
				case EAN13_2:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_EAN13_2;
					
				case EAN8_2:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_EAN8_2;
					
				case UPCA_2:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_UPCA_2;
					
				case UPCE_2:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_UPCE_2;
					
				case EAN13_5:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_EAN13_5;
					
				case EAN8_5:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_EAN8_5;
					
				case UPCA_5:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_UPCA_5;
					
				case UPCE_5:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_UPCE_5;
					
				case CODE39:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_CODE39;
					
				case INTERLEAVED_2_OF_5:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_INTERLEAVED_2_OF_5;
					
				case STANDARD_2_OF_5:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_STANDARD_2_OF_5;
					
				case MATRIX_2_OF_5:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_MATRIX_2_OF_5;
					
				case CODABAR:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_CODABAR;
					
				case MSI:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_MSI;
					
				case PLESSEY:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_PLESSEY;
					
				case CODE128:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_CODE128;
					
				case CODE93:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_CODE93;
					
				case CODE11:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_CODE11;
					
				case TELEPEN:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_TELEPEN;
					
				case CODE39_ITALIAN_CPI:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_CODE39_ITALIAN_CPI;
					
				case CODABLOCKA:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_CODABLOCKA;
					
				case CODABLOCKF:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_CODABLOCKF;
					
				case PDF417:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_PDF417;
					
				case GS1_128:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_GS1_128;
					
				case ISBT128:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_ISBT128;
					
				case MICROPDF:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_MICROPDF;
					
				case GS1_DATABAR_OMNI:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_GS1_DATABAR_OMNI;
					
				case GS1_DATABAR_LIMITED:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_GS1_DATABAR_LIMITED;
					
				case GS1_DATABAR_EXPANDED:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_GS1_DATABAR_EXPANDED;
					
				case DATAMATRIX:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_DATAMATRIX;
					
				case QRCODE:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_QRCODE;
					
				case MAXICODE:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_MAXICODE;
					
				case UPC_E1:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_UPC_E1;
					
				case AZTEC:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_AZTEC;

				// T3 only
				case EAN:
				// Together with EAN above, all ten T3 constants fall through to SYMBOLOGY_UNKNOWN.
				// A round trip therefore loses them: PHARMACODE goes out as SYMBOLOGY_UNKNOWN and
				// comes back as UNKNOWN.
				case UPC:
				case MSI_PLESSEY:
				case CODABLOCK:
				case COMPOSITE_CODE:
				case NEC_2_OF_5:
				case PHARMACODE:
				case POSTAL:
				case REDUCED_SPACE_SYMBOLOGY:
				case STRAIGHT_2_OF_5:
					return PclApiBcrSettings.Symbologies.SYMBOLOGY_UNKNOWN;
				
				// Reached only by a constant added later without its own case. The caller then
				// gets null rather than SYMBOLOGY_UNKNOWN.
				default:
					return null;
			}
		}
		
		
		/**
		 * Return the symbology associated to the given PclApi symbology
		 * @param pclSymbology the given PclApi symbology
		 * @return  the symbology associated to the given PclApi symbology
		 */
		public static BarcodeSymbologies fromPCLSymbology(PclApiBcrSettings.Symbologies pclSymbology) {
			// This is the exact inverse of toPCLSymbology for the first forty constants. It never
			// yields a T3 constant, and a null argument throws NullPointerException from the
			// switch.
			switch(pclSymbology) {
				case SYMBOLOGY_UNKNOWN:
					return BarcodeSymbologies.UNKNOWN;
					
				case SYMBOLOGY_ALL_SYMBOLOGIES:
					return BarcodeSymbologies.ALL;
					
				case SYMBOLOGY_EAN13:
					return BarcodeSymbologies.EAN13;
					
				case SYMBOLOGY_EAN8:
					return BarcodeSymbologies.EAN8;
					
				case SYMBOLOGY_UPCA:
					return BarcodeSymbologies.UPCA;
					
				case SYMBOLOGY_UPCE:
					return BarcodeSymbologies.UPCE;
					
				case SYMBOLOGY_EAN13_2:
					return BarcodeSymbologies.EAN13_2;
					
				case SYMBOLOGY_EAN8_2:
					return BarcodeSymbologies.EAN8_2;
					
				case SYMBOLOGY_UPCA_2:
					return BarcodeSymbologies.UPCA_2;
					
				case SYMBOLOGY_UPCE_2:
					return BarcodeSymbologies.UPCE_2;
					
				case SYMBOLOGY_EAN13_5:
					return BarcodeSymbologies.EAN13_5;
					
				case SYMBOLOGY_EAN8_5:
					return BarcodeSymbologies.EAN8_5;
					
				case SYMBOLOGY_UPCA_5:
					return BarcodeSymbologies.UPCA_5;
					
				case SYMBOLOGY_UPCE_5:
					return BarcodeSymbologies.UPCE_5;
					
				case SYMBOLOGY_CODE39:
					return BarcodeSymbologies.CODE39;
					
				case SYMBOLOGY_INTERLEAVED_2_OF_5:
					return BarcodeSymbologies.INTERLEAVED_2_OF_5;
					
				case SYMBOLOGY_STANDARD_2_OF_5:
					return BarcodeSymbologies.STANDARD_2_OF_5;
					
				case SYMBOLOGY_MATRIX_2_OF_5:
					return BarcodeSymbologies.MATRIX_2_OF_5;
					
				case SYMBOLOGY_CODABAR:
					return BarcodeSymbologies.CODABAR;
					
				case SYMBOLOGY_MSI:
					return BarcodeSymbologies.MSI;
					
				case SYMBOLOGY_PLESSEY:
					return BarcodeSymbologies.PLESSEY;
					
				case SYMBOLOGY_CODE128:
					return BarcodeSymbologies.CODE128;
					
				case SYMBOLOGY_CODE93:
					return BarcodeSymbologies.CODE93;
					
				case SYMBOLOGY_CODE11:
					return BarcodeSymbologies.CODE11;
					
				case SYMBOLOGY_TELEPEN:
					return BarcodeSymbologies.TELEPEN;
					
				case SYMBOLOGY_CODE39_ITALIAN_CPI:
					return BarcodeSymbologies.CODE39_ITALIAN_CPI;
					
				case SYMBOLOGY_CODABLOCKA:
					return BarcodeSymbologies.CODABLOCKA;
					
				case SYMBOLOGY_CODABLOCKF:
					return BarcodeSymbologies.CODABLOCKF;
					
				case SYMBOLOGY_PDF417:
					return BarcodeSymbologies.PDF417;
					
				case SYMBOLOGY_GS1_128:
					return BarcodeSymbologies.GS1_128;
					
				case SYMBOLOGY_ISBT128:
					return BarcodeSymbologies.ISBT128;
					
				case SYMBOLOGY_MICROPDF:
					return BarcodeSymbologies.MICROPDF;
					
				case SYMBOLOGY_GS1_DATABAR_OMNI:
					return BarcodeSymbologies.GS1_DATABAR_OMNI;
					
				case SYMBOLOGY_GS1_DATABAR_LIMITED:
					return BarcodeSymbologies.GS1_DATABAR_LIMITED;
					
				case SYMBOLOGY_GS1_DATABAR_EXPANDED:
					return BarcodeSymbologies.GS1_DATABAR_EXPANDED;
					
				case SYMBOLOGY_DATAMATRIX:
					return BarcodeSymbologies.DATAMATRIX;
					
				case SYMBOLOGY_QRCODE:
					return BarcodeSymbologies.QRCODE;
					
				case SYMBOLOGY_MAXICODE:
					return BarcodeSymbologies.MAXICODE;
					
				case SYMBOLOGY_UPC_E1:
					return BarcodeSymbologies.UPC_E1;
					
				case SYMBOLOGY_AZTEC:
					return BarcodeSymbologies.AZTEC;
				
				// Any PclApi symbology not listed above comes back as null, not UNKNOWN.
				default:
					return null;
			}
		}
		
		
		/**
		 * Return the symbology associated to the given PclApi symbology for T3 devices
		 * @param pclSymbology the given PclApi symbology
		 * @return  the symbology associated to the given PclApi symbology
		 */
		public static BarcodeSymbologies fromPCLSymbologyT3(PclApiBcrSettings.Symbologies pclSymbology) {
			// This mapping is many-to-one, so it is not an inverse of toPCLSymbology. For example,
			// EAN13_5 goes out as SYMBOLOGY_EAN13_5 and comes back as EAN. A null argument throws
			// NullPointerException from the switch.
			switch(pclSymbology) {
				case SYMBOLOGY_UNKNOWN:
					return BarcodeSymbologies.UNKNOWN;
					
				case SYMBOLOGY_ALL_SYMBOLOGIES:
					return BarcodeSymbologies.ALL;
					
				// Both EAN lengths and their 2- and 5-digit add-on variants collapse into the
				// single EAN value.
				case SYMBOLOGY_EAN13:
				case SYMBOLOGY_EAN8:
				case SYMBOLOGY_EAN13_2:
				case SYMBOLOGY_EAN8_2:
				case SYMBOLOGY_EAN13_5:
				case SYMBOLOGY_EAN8_5:
					return BarcodeSymbologies.EAN;
					
				// Every UPC variant, including SYMBOLOGY_UPC_E1, collapses into UPC.
				case SYMBOLOGY_UPCA:
				case SYMBOLOGY_UPCE:
				case SYMBOLOGY_UPCA_2:
				case SYMBOLOGY_UPCE_2:
				case SYMBOLOGY_UPCA_5:
				case SYMBOLOGY_UPCE_5:
				case SYMBOLOGY_UPC_E1:
					return BarcodeSymbologies.UPC;
					
				// The Italian CPI variant reads back as plain CODE39.
				case SYMBOLOGY_CODE39:
				case SYMBOLOGY_CODE39_ITALIAN_CPI:
					return BarcodeSymbologies.CODE39;
					
				case SYMBOLOGY_INTERLEAVED_2_OF_5:
					return BarcodeSymbologies.INTERLEAVED_2_OF_5;
					
				case SYMBOLOGY_MATRIX_2_OF_5:
					return BarcodeSymbologies.MATRIX_2_OF_5;
					
				case SYMBOLOGY_CODABAR:
					return BarcodeSymbologies.CODABAR;
					
				// MSI and Plessey merge into one value, so the distinction between them is lost on
				// the way back.
				case SYMBOLOGY_MSI:
				case SYMBOLOGY_PLESSEY:
					return BarcodeSymbologies.MSI_PLESSEY;

				case SYMBOLOGY_CODE128:
					return BarcodeSymbologies.CODE128;
					
				case SYMBOLOGY_CODE93:
					return BarcodeSymbologies.CODE93;
					
				case SYMBOLOGY_CODE11:
					return BarcodeSymbologies.CODE11;
					
				case SYMBOLOGY_TELEPEN:
					return BarcodeSymbologies.TELEPEN;
					
				// Both CodaBlock variants read back as CODABLOCK.
				case SYMBOLOGY_CODABLOCKA:
				case SYMBOLOGY_CODABLOCKF:
					return BarcodeSymbologies.CODABLOCK;
					
				case SYMBOLOGY_PDF417:
					return BarcodeSymbologies.PDF417;
					
				case SYMBOLOGY_MICROPDF:
					return BarcodeSymbologies.MICROPDF;
					
				case SYMBOLOGY_DATAMATRIX:
					return BarcodeSymbologies.DATAMATRIX;
					
				case SYMBOLOGY_QRCODE:
					return BarcodeSymbologies.QRCODE;
					
				case SYMBOLOGY_MAXICODE:
					return BarcodeSymbologies.MAXICODE;
					
				case SYMBOLOGY_AZTEC:
					return BarcodeSymbologies.AZTEC;
				
				// The unlisted values come back as null, not UNKNOWN. These are
				// SYMBOLOGY_STANDARD_2_OF_5, SYMBOLOGY_GS1_128, SYMBOLOGY_ISBT128 and the three
				// GS1 DataBar values, plus any other PclApi value.
				default:
					return null;
			}
		}
	}
	
	
	// Scan modes enumeration
	public static enum BarcodeScanModes {
		@SerializedName("SingleScan") SINGLESCAN,
		@SerializedName("MultiScan") MULTISCAN;
		
		/**
		 * Return the PclApi scan mode associated to the given scan mode
		 * @param scanMode the given scan mode
		 * @return  the PclApi scan mode associated to the given scan mode
		 */
		public static PclApiBcrSettings.ScanModes toPCLScanMode(BarcodeScanModes scanMode) {
			// A null argument throws NullPointerException from the switch. Both constants have
			// cases, so null is returned only for a constant added without one.
			switch(scanMode) {
				case SINGLESCAN:
					return PclApiBcrSettings.ScanModes.SCAN_MODE_SINGLE_SCAN;
					
				case MULTISCAN:
					return PclApiBcrSettings.ScanModes.SCAN_MODE_MULTI_SCAN;
					
				default:
					return null;
			}
		}
		
		/**
		 * Return the scan mode associated to the given PclApi scan mode
		 * @param pclScanMode the given PclApi scan mode
		 * @return  the scan mode associated to the given PclApi scan mode
		 */
		public static BarcodeScanModes fromPCLScanMode(PclApiBcrSettings.ScanModes pclScanMode) {
			// Both PclApi scan modes that are listed map back one-to-one. Any other value yields
			// null, and null input throws.
			switch(pclScanMode) {
				case SCAN_MODE_SINGLE_SCAN:
					return BarcodeScanModes.SINGLESCAN;
					
				case SCAN_MODE_MULTI_SCAN:
					return BarcodeScanModes.MULTISCAN;
					
				default:
					return null;
			}
		}
	}
	
	
	// Good scan beep enumeration
	public static enum BarcodeGoodScanBeeps {
		@SerializedName("Disable") DISABLE,
		@SerializedName("OneBeep") ONEBEEP,
		@SerializedName("TwoBeeps") TWOBEEPS;
		
		/**
		 * Return the PclApi value associated to the given good scan beep
		 * @param goodScanBeep the given good scan beep
		 * @return  the PclApi value associated to the given good scan beep
		 */
		public static PclApiBcrSettings.GoodScanBeeps toPCLGoodScanBeep(BarcodeGoodScanBeeps goodScanBeep) {
			// This is a one-to-one mapping with fromPCLGoodScanBeep, so a round trip keeps the
			// value. Null input throws from the switch.
			switch(goodScanBeep) {
				case DISABLE:
					return PclApiBcrSettings.GoodScanBeeps.GOOD_SCAN_BEEP_DISABLE;
					
				case ONEBEEP:
					return PclApiBcrSettings.GoodScanBeeps.GOOD_SCAN_BEEP_ONE_BEEP;
					
				case TWOBEEPS:
					return PclApiBcrSettings.GoodScanBeeps.GOOD_SCAN_BEEP_TWO_BEEPS;
					
				default:
					return null;
			}
		}
		
		/**
		 * Return the good scan beep associated to the given PclApi value
		 * @param pclGoodScanBeep the given PclApi value
		 * @return  the good scan beep associated to the given PclApi value
		 */
		public static BarcodeGoodScanBeeps fromPCLGoodScanBeep(PclApiBcrSettings.GoodScanBeeps pclGoodScanBeep) {
			// PclApi good scan beep values not listed here yield null.
			switch(pclGoodScanBeep) {
				case GOOD_SCAN_BEEP_DISABLE:
					return BarcodeGoodScanBeeps.DISABLE;
					
				case GOOD_SCAN_BEEP_ONE_BEEP:
					return BarcodeGoodScanBeeps.ONEBEEP;
					
				case GOOD_SCAN_BEEP_TWO_BEEPS:
					return BarcodeGoodScanBeeps.TWOBEEPS;
					
				default:
					return null;
			}
		}
	}
	
	
	// Open scan beep enumeration
	public static enum BarcodeOpenScanBeeps {
		/**
		 * Unlike the good scan beep, this enum has no PclApi conversion here and offers only two
		 * choices.
		 */
		@SerializedName("Disable") DISABLE,
		@SerializedName("OneBeep") ONEBEEP;
	}
	
	
	// Imager modes enumeration
	public static enum BarcodeImagerModes {
		/**
		 * The wire strings begin with a digit, which a Java identifier cannot, so the constants
		 * spell the numbers out.
		 */
		@SerializedName("1D") ONED,
		@SerializedName("1D2D") ONEDTWOD,
		@SerializedName("1D2DBright") ONEDTWODBRIGHT,
		@SerializedName("1D2DReflective") ONEDTWODREFLECTIVE;
		
		/**
		 * Return the PclApi value associated to the given imager mode
		 * @param imagerMode the given imager mode
		 * @return  the PclApi value associated to the given imager mode
		 */
		public static PclApiBcrSettings.ImagerModes toPCLImagerMode(BarcodeImagerModes imagerMode) {
			// This is a one-to-one mapping with fromPCLImagerMode. Null input throws
			// NullPointerException from the switch.
			switch(imagerMode) {
				case ONED:
					return PclApiBcrSettings.ImagerModes.IMAGER_MODE_1D;
					
				case ONEDTWOD:
					return PclApiBcrSettings.ImagerModes.IMAGER_MODE_1D2D;
					
				case ONEDTWODBRIGHT:
					return PclApiBcrSettings.ImagerModes.IMAGER_MODE_1D2D_BRIGHT;
					
				case ONEDTWODREFLECTIVE:
					return PclApiBcrSettings.ImagerModes.IMAGER_MODE_1D2D_REFLECTIVE;
					
				default:
					return null;
			}
		}
		
		/**
		 * Return the imager mode associated to the given PclApi value
		 * @param pclImagerMode the given PclApi value
		 * @return  the imager mode associated to the given PclApi value
		 */
		public static BarcodeImagerModes fromPCLImagerMode(PclApiBcrSettings.ImagerModes pclImagerMode) {
			// PclApi imager modes not listed here yield null.
			switch(pclImagerMode) {
				case IMAGER_MODE_1D:
					return BarcodeImagerModes.ONED;
					
				case IMAGER_MODE_1D2D:
					return BarcodeImagerModes.ONEDTWOD;
					
				case IMAGER_MODE_1D2D_BRIGHT:
					return BarcodeImagerModes.ONEDTWODBRIGHT;
					
				case IMAGER_MODE_1D2D_REFLECTIVE:
					return BarcodeImagerModes.ONEDTWODREFLECTIVE;
					
				default:
					return null;
			}
		}
	};
	
	
	// Lighting modes enumeration
	public static enum BarcodeLightingModes {
		@SerializedName("IlluminationPriority")ILLUMINATIONPRIORITY,
		@SerializedName("AperturePriority")APERTUREPRIORITY;
		
		/**
		 * Return the PCL value associated to the given lighting mode
		 * @param lightingMode the given lighting mode
		 * @return  the PCL value associated to the given lighting mode
		 */
		public static PclApiBcrSettings.LightingModes toPCLLightingMode(BarcodeLightingModes lightingMode) {
			// This is a one-to-one mapping with fromPCLLightingMode. Null input throws from the
			// switch.
			switch(lightingMode) {
				case ILLUMINATIONPRIORITY:
					return PclApiBcrSettings.LightingModes.LIGHTING_MODE_ILLUMINATION_PRIORITY;
					
				case APERTUREPRIORITY:
					return PclApiBcrSettings.LightingModes.LIGHTING_MODE_APERTURE_PRIORITY;
					
				default:
					return null;
			}
		}
		
		/**
		 * Return the lighting mode associated to the given PCL value
		 * @param pclLightingMode the given PCL value
		 * @return  the lighting mode associated to the given PCL value
		 */
		public static BarcodeLightingModes fromPCLLightingMode(PclApiBcrSettings.LightingModes pclLightingMode) {
			// PclApi lighting modes not listed here yield null.
			switch(pclLightingMode) {
				case LIGHTING_MODE_ILLUMINATION_PRIORITY:
					return BarcodeLightingModes.ILLUMINATIONPRIORITY;
					
				case LIGHTING_MODE_APERTURE_PRIORITY:
					return BarcodeLightingModes.APERTUREPRIORITY;
					
				default:
					return null;
			}
		}
	}
	
	
	// Illumination modes enumeration
	public static enum BarcodeIlluminationModes {
		@SerializedName("AimerAndLeds") AIMERANDLEDS,
		@SerializedName("AimerOnly") AIMERONLY,
		@SerializedName("LedsOnly") LEDSONLY,
		@SerializedName("None") NONE;
		
		/**
		 * Return the PCL value associated to the given illumination mode
		 * @param illuminationMode the given illumination mode
		 * @return  the PCL value associated to the given illumination mode
		 */
		public static PclApiBcrSettings.IlluminationModes toPCLIlluminationMode(BarcodeIlluminationModes illuminationMode) {
			// This is a one-to-one mapping with fromPCLIlluminationMode. NONE has its own PclApi
			// value and does not mean null.
			switch(illuminationMode) {
				case AIMERANDLEDS:
					return PclApiBcrSettings.IlluminationModes.ILLUMINATION_MODE_AIMER_AND_LEDS;
					
				case AIMERONLY:
					return PclApiBcrSettings.IlluminationModes.ILLUMINATION_MODE_AIMER_ONLY;
					
				case LEDSONLY:
					return PclApiBcrSettings.IlluminationModes.ILLUMINATION_MODE_LEDS_ONLY;
					
				case NONE:
					return PclApiBcrSettings.IlluminationModes.ILLUMINATION_MODE_NONE;
					
				default:
					return null;
			}
		}
		
		/**
		 * Return the illumination mode associated to the given PCL value
		 * @param pclIlluminationMode the given PCL value
		 * @return  the illumination mode associated to the given PCL value
		 */
		public static BarcodeIlluminationModes fromPCLIlluminationMode(PclApiBcrSettings.IlluminationModes pclIlluminationMode) {
			// PclApi illumination modes not listed here yield null. Null input throws from the
			// switch.
			switch(pclIlluminationMode) {
				case ILLUMINATION_MODE_AIMER_AND_LEDS:
					return BarcodeIlluminationModes.AIMERANDLEDS;
					
				case ILLUMINATION_MODE_AIMER_ONLY:
					return BarcodeIlluminationModes.AIMERONLY;
					
				case ILLUMINATION_MODE_LEDS_ONLY:
					return BarcodeIlluminationModes.LEDSONLY;
					
				case ILLUMINATION_MODE_NONE:
					return BarcodeIlluminationModes.NONE;
					
				default:
					return null;
			}
		}
	}
	
	


	/*
	 * SignBox operation enumerations
	 */
	// Screen types enumeration
	public static enum SignBoxScreenTypes {
		/**
		 * The wire string is lowercase "default", the same as in every other screen-type enum. Any
		 * other casing is a different string.
		 */
		@SerializedName("default") DEFAULT;
	};
	
	
	// File formats enumeration
	public static enum SignBoxFileFormats {
		@SerializedName("bmp") BMP;
	};
	
	
	// Encodings enumeration
	public static enum SignBoxEncodings {
		/**
		 * The encoding name is the lowercase string "gzip" and is the only accepted value.
		 */
		@SerializedName("gzip") GZIP;
	};
	
	

	// Languages enumeration
	public static enum SignBoxLanguages {
		/**
		 * Language codes are lowercase two-letter strings. The same three codes are repeated in
		 * five separate enums, so a new language has to be added to each one.
		 */
		@SerializedName("en") EN,
		@SerializedName("es") ES,
		@SerializedName("fr") FR;
	};
	
	
	
	

	/*
	 * InfoCheckBox operation enumerations
	 */
	// Screen types enumeration
	public static enum InfoCheckBoxScreenTypes {
		@SerializedName("default") DEFAULT;
	};
	
	// Languages enumeration
	public static enum InfoCheckBoxLanguages {
		@SerializedName("en") EN,
		@SerializedName("es") ES,
		@SerializedName("fr") FR;
	};
	
	// Mandatory condition shown enumeration
	public static enum InfoCheckBoxMandatoryConditions {
		@SerializedName("MainCondition") MAIN_CONDITION,
		@SerializedName("SecondaryCondition") SECONDARY_CONDITION;
	};
	
	
	
	/*
	 * GetOptions operation enumerations
	 */
	// Applications enumeration
	public static enum GetOptionsApps {
		/**
		 * Only these two application codes can be expressed.
		 */
		@SerializedName("ACE") ACE,
		@SerializedName("ACP") ACP;
	};
	
	
	// Types enumeration
	public static enum GetOptionsTypes {
		@SerializedName("All") ALL,
		@SerializedName("Merchant") MERCHANT,
		@SerializedName("Customer") CUSTOMER,
		@SerializedName("Other") OTHER;
	};
	
	
	// Actives enumeration
	public static enum GetOptionsActives {
		@SerializedName("All") ALL,
		@SerializedName("Yes") YES,
		@SerializedName("No") NO;
	};
	
	
	
	/*
	 * DigitalEntry operation enumerations
	 */
	// Screen types enumeration
	public static enum DigitalEntryScreenTypes {
		@SerializedName("default") DEFAULT;
	};
	
	
	// Logo file types enumeration
	public static enum DigitalEntryLogoFileTypes {
		@SerializedName("BMP") BMP,
		@SerializedName("PNG") PNG;
	};
	
	
	// Languages enumeration
	public static enum DigitalEntryLanguages {
		@SerializedName("en") EN,
		@SerializedName("es") ES,
		@SerializedName("fr") FR;
	};
	
	
	// Masks type enumeration
	public static enum DigitalEntryMasks {
		@SerializedName("Hidden") HIDDEN,
		@SerializedName("Clear") CLEAR;
	};
	
	
	// Specifics enumeration
	public static enum DigitalEntrySpecifics {
		@SerializedName("Loyalty") LOYALTY,
		@SerializedName("Moneybox") MONEYBOX,
		@SerializedName("Parcel") PARCEL;
	};
	
	
	// Use cases enumeration
	public static enum DigitalEntryUseCases {
		@SerializedName("Verification") VERIFICATION,
		@SerializedName("Creation") CREATION;
	};
	
	
	// Steps enumeration
	public static enum DigitalEntrySteps {
		@SerializedName("Trial1") TRIAL_1,
		@SerializedName("Trial2") TRIAL_2,
		@SerializedName("Trial3") TRIAL_3,
		@SerializedName("TrialLast") TRIAL_LAST,
		@SerializedName("New") NEW,
		@SerializedName("Confirmation") CONFIRMATION;
	};
	
	
	// Encryption type enumeration
	public static enum DigitalEntryEncrypted {
		/**
		 * "No" is the only value, so this field can only state that the entry is not encrypted.
		 */
		@SerializedName("No") NO;
	};
	
	
	// SubTypes enumerations
	public static enum DigitalEntrySubTypes {
		/**
		 * The sub-type strings are case-sensitive here as well. findDigitalEntrySubType matches
		 * only "PhoneNumber" or "Code".
		 */
		@SerializedName("PhoneNumber") PHONENUMBER,
		@SerializedName("Code") CODE;
		
		/**
		 * Return the DigitalEntrySubTypes associated to the given serialized name
		 * @param subTypeSerializedName the given sub type serialized name
		 * @return  the DigitalEntrySubTypes associated to the given serialized name
		 */
		public static DigitalEntrySubTypes findDigitalEntrySubType(String subTypeSerializedName) {
			// A null or unmatched name returns null, and the scan stops at the first constant
			// whose serialized name equals the argument.
			if (subTypeSerializedName == null) {
				return null;
			}
			for (DigitalEntrySubTypes subType : DigitalEntrySubTypes.values()) {
				String subTypeSerialized = JsonUtils.getSerializedName(subType);
				if (subTypeSerialized != null && subTypeSerialized.equals(subTypeSerializedName)) {
					return subType;
				}			
			}
			return null;
		}
	};
	
	
	
	/*
	 * Feedback operation enumerations
	 */
	// Screen types enumeration
	public static enum FeedbackScreenTypes {
		@SerializedName("default") DEFAULT;
	};
	
	
	// Languages enumeration
	public static enum FeedbackLanguages {
		@SerializedName("en") EN,
		@SerializedName("es") ES,
		@SerializedName("fr") FR;
	};
	
	
	// SubTypes enumerations
	public static enum FeedbackSubTypes {
		@SerializedName("Success") SUCCESS,
		@SerializedName("Failure") FAILURE,
		@SerializedName("Info") INFO;
	};

	
	
	/*
	 * Question operations enumerations
	 */
	// Screen types enumeration
	public static enum QuestionScreenTypes {
		@SerializedName("default") DEFAULT;
	};
	
	
	// Logo file types enumeration
	public static enum QuestionLogoFileTypes {
		@SerializedName("BMP") BMP,
		@SerializedName("PNG") PNG;
	};
	
	
	// Languages enumeration
	public static enum QuestionLanguages {
		@SerializedName("en") EN,
		@SerializedName("es") ES,
		@SerializedName("fr") FR;
	};
	
	
	// Answers for YesNo sub type enumeration
	public static enum QuestionYesNoAnswers {
		@SerializedName("Yes") YES,
		@SerializedName("No") NO;
	};
	
	
	// Answers for Satisfaction sub type enumeration
	public static enum QuestionSatisfactionAnswers {
		@SerializedName("Happy") HAPPY,
		@SerializedName("Unhappy") UNHAPPY,
		@SerializedName("Neutral") NEUTRAL;
	};
	
	
	// Answers for Stars sub type enumeration
	public static enum QuestionStarsAnswers {
		/**
		 * The values travel as JSON strings "0" to "5", not numbers. Declaration order matches the
		 * star count, so ordinal() equals the value, for example THREE.ordinal() is 3.
		 */
		@SerializedName("0") ZERO,
		@SerializedName("1") ONE,
		@SerializedName("2") TWO,
		@SerializedName("3") THREE,
		@SerializedName("4") FOUR,
		@SerializedName("5") FIVE;
	};
	
	
	// SubTypes enumerations
	public static enum QuestionSubTypes {
		@SerializedName("YesNo") YESNO,
		@SerializedName("Satisfaction") SATISFACTION,
		@SerializedName("Stars") STARS,
		@SerializedName("TimeOut") TIMEOUT;
		
		/**
		 * Return the QuestionSubTypes associated to the given serialized name
		 * @param subTypeSerializedName the given sub type serialized name
		 * @return  the QuestionSubTypes associated to the given serialized name
		 */
		public static QuestionSubTypes findQuestionSubType(String subTypeSerializedName) {
			// This follows the same rule as findOperation: null or unknown input returns null and
			// the match is exact. "TimeOut" must keep its capital O.
			if (subTypeSerializedName == null) {
				return null;
			}
			for (QuestionSubTypes subType : QuestionSubTypes.values()) {
				String subTypeSerialized = JsonUtils.getSerializedName(subType);
				if (subTypeSerialized != null && subTypeSerialized.equals(subTypeSerializedName)) {
					return subType;
				}			
			}
			return null;
		}
	};

	
	
	/*
	 * Vending operations enumerations
	 */
	// Screen types enumeration
	public static enum VendingScreenTypes {
		@SerializedName("default") DEFAULT;
	};
	
	
	// Logo file types enumeration
	public static enum VendingLogoFileTypes {
		@SerializedName("PNG") PNG;
	};
	
	
	// Start answers enumeration
	public static enum VendingStartAnswers {
		@SerializedName("Started") STARTED;
	};
	
	
	// SubTypes enumerations
	public static enum VendingSubTypes {
		/**
		 * Only one sub type exists, so findVendingSubType returns START for "Start" and null for
		 * everything else.
		 */
		@SerializedName("Start") START;
		
		/**
		 * Return the VendingSubTypes associated to the given serialized name
		 * @param subTypeSerializedName the given sub type serialized name
		 * @return  the VendingSubTypes associated to the given serialized name
		 */
		public static VendingSubTypes findVendingSubType(String subTypeSerializedName) {
			// Null or any string other than the single serialized name returns null.
			if (subTypeSerializedName == null) {
				return null;
			}
			for (VendingSubTypes subType : VendingSubTypes.values()) {
				String subTypeSerialized = JsonUtils.getSerializedName(subType);
				if (subTypeSerialized != null && subTypeSerialized.equals(subTypeSerializedName)) {
					return subType;
				}			
			}
			return null;
		}
	};
	

	
	/*
	 * QRCodeDisplay operations enumerations
	 */
	
	// Formats enumeration
	public static enum QRCodeDisplayFormats {
		/**
		 * These spellings are uppercase and differ from BarcodeSymbologies: "AZTEC" and "CODE39"
		 * here versus "Aztec" and "Code39" there. The two enums are not interchangeable on the
		 * wire.
		 */
		@SerializedName("QRCode") QRCODE,
		@SerializedName("AZTEC") AZTEC,
		@SerializedName("PDF417") PDF417,
		@SerializedName("EAN8") EAN8,
		@SerializedName("EAN13") EAN13,
		@SerializedName("CODE25") CODE25,
		@SerializedName("CODE39") CODE39,
		@SerializedName("CODE128") CODE128;
	};
	
	
	// Screen types enumeration
	public static enum QRCodeDisplayScreenTypes {
		@SerializedName("default") DEFAULT;
	};
	
	
	// Logo file types enumeration
	public static enum QRCodeDisplayLogoFileTypes {
		@SerializedName("PNG") PNG;
	};
	
	
	// Languages enumeration
	public static enum QRCodeDisplayLanguages {
		@SerializedName("en") EN,
		@SerializedName("es") ES,
		@SerializedName("fr") FR;
	};
	
	
	// SubTypes enumerations
	public static enum QRCodeDisplaySubTypes {
		/**
		 * These strings repeat two of the QuestionSubTypes strings but form a separate enum.
		 * findQRCodeDisplaySubType never returns a QuestionSubTypes value.
		 */
		@SerializedName("YesNo") YESNO,
		@SerializedName("TimeOut") TIMEOUT;
		
		/**
		 * Return the QRCodeDisplaySubTypes associated to the given serialized name
		 * @param subTypeSerializedName the given sub type serialized name
		 * @return  the QRCodeDisplaySubTypes associated to the given serialized name
		 */
		public static QRCodeDisplaySubTypes findQRCodeDisplaySubType(String subTypeSerializedName) {
			// Null or unmatched input returns null, and matching is exact and case-sensitive.
			if (subTypeSerializedName == null) {
				return null;
			}
			for (QRCodeDisplaySubTypes subType : QRCodeDisplaySubTypes.values()) {
				String subTypeSerialized = JsonUtils.getSerializedName(subType);
				if (subTypeSerialized != null && subTypeSerialized.equals(subTypeSerializedName)) {
					return subType;
				}			
			}
			return null;
		}
	};
	
	

	/*
	 * ReadBadge operations enumerations
	 */
	// Badge types enumeration
	public static enum ReadBadgeTypeBadges {
		/**
		 * The badge type strings are uppercase and must match exactly.
		 */
		@SerializedName("ISO1") ISO1,
		@SerializedName("ISO2") ISO2,
		@SerializedName("CALYPSO") CALYPSO,
		@SerializedName("MIFARE") MIFARE;
	};
	
	
	
	/*
	 * File operations enumerations
	 */
	// Options enumeration
	public static enum FileOptions {
		/**
		 * The option names are case-sensitive, so "Crc" is not "CRC".
		 */
		@SerializedName("Header") HEADER,
		@SerializedName("Crc") CRC,
		@SerializedName("Version") VERSION;
	};
	
	// Encodings enumeration
	public static enum FileEncodings {
		@SerializedName("gzip") GZIP;
	};
	
	
	// FileTypes enumerations
	public static enum FileFileTypes {
		/**
		 * Keep these strings unique, because findFileFileType returns the first match in
		 * declaration order.
		 */
		@SerializedName("C3Logger") C3LOGGER,
		@SerializedName("Host") HOST,
		@SerializedName("System") SYSTEM,
		@SerializedName("Package") PACKAGE,
		@SerializedName("LogSystem") LOGSYSTEM;
		
		/**
		 * Return the FileFileTypes associated to the given serialized name
		 * @param fileTypeSerializedName the given file type serialized name
		 * @return  the FileFileTypes associated to the given serialized name
		 */
		public static FileFileTypes findFileFileType(String fileTypeSerializedName) {
			// A null or unmatched name returns null rather than throwing.
			if (fileTypeSerializedName == null) {
				return null;
			}
			for (FileFileTypes fileType : FileFileTypes.values()) {
				String fileTypeSerialized = JsonUtils.getSerializedName(fileType);
				if (fileTypeSerialized != null && fileTypeSerialized.equals(fileTypeSerializedName)) {
					return fileType;
				}			
			}
			return null;
		}
	};
	
	
	// SubTypes enumerations
	public static enum FileSubTypes {
		@SerializedName("List") LIST,
		@SerializedName("Read") READ,
		@SerializedName("Write") WRITE,
		@SerializedName("Delete") DELETE,
		@SerializedName("Setup") SETUP,
		@SerializedName("Activate") ACTIVATE;
		
		/**
		 * Return the FileSubTypes associated to the given serialized name
		 * @param subTypeSerializedName the given sub type serialized name
		 * @return  the FileSubTypes associated to the given serialized name
		 */
		public static FileSubTypes findFileSubType(String subTypeSerializedName) {
			// This follows the same rule as the other lookups: null or unknown input returns null,
			// and "Delete" differs from "delete".
			if (subTypeSerializedName == null) {
				return null;
			}
			for (FileSubTypes subType : FileSubTypes.values()) {
				String subTypeSerialized = JsonUtils.getSerializedName(subType);
				if (subTypeSerialized != null && subTypeSerialized.equals(subTypeSerializedName)) {
					return subType;
				}			
			}
			return null;
		}
	};
	
	
	// Actions enumeration
	public static enum FileActions {
		/**
		 * "None" is an explicit choice to take no action after the file operation. It is distinct
		 * from an absent field.
		 */
		@SerializedName("Reboot") REBOOT,
		@SerializedName("None") NONE;
	};
}
