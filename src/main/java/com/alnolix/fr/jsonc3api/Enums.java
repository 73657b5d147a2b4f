/*
 * Defines the enumerations used in JSON messages and the tables that translate them to and from
 * the constants of the C3 and PCL layers. Each constant has a Gson @SerializedName that sets the
 * exact string written to and read from JSON, so the wire text can differ from the Java name. Most
 * enums pair a static toX method, which maps a JSON constant to its lower-layer counterpart, with
 * a static fromX method that maps back. Each of these methods is a single switch that returns null
 * when the value has no case. ProtocolVersions instead finds and compares versions through their
 * serialized strings. Several enums, such as Events and the status, operation and action enums,
 * carry only names, and none of the enums declares a field.
 */
package com.alnolix.fr.jsonc3api;

import com.google.gson.annotations.SerializedName;
import com.alnolix.fr.jc3api.JC3ApiConstants;
import com.alnolix.fr.jc3api.JC3ApiConstants.C3AuthenticationMethods;
import com.alnolix.fr.jc3api.JC3ApiConstants.C3BarcodeSymbologies;
import com.alnolix.fr.jc3api.JC3ApiConstants.C3CardReaders;
import com.alnolix.fr.jc3api.JC3ApiConstants.C3CardTypes;
import com.alnolix.fr.jc3api.JC3ApiConstants.C3DisplayModes;
import com.alnolix.fr.jc3api.JC3ApiConstants.C3EntryModes;
import com.alnolix.fr.jc3api.JC3ApiConstants.C3FolderTypes;
import com.alnolix.fr.jc3api.JC3ApiConstants.C3Keys;
import com.alnolix.fr.jc3api.JC3ApiConstants.C3ReaderTypes;
import com.alnolix.fr.jc3api.JC3ApiConstants.C3TokenOfflineAlgorithms;
import com.alnolix.fr.jc3api.JC3ApiConstants.C3TransactionConditions;
import com.alnolix.fr.jc3api.pclapi.PclApiBcrSettings;
import com.alnolix.fr.jc3api.pclutils.PclUtilsInterface.PclMediaTypes;

import java.util.Arrays;
import java.util.List;

/**
 * Serves as a namespace only. Enums nested in an interface are implicitly public and static, so
 * callers use them as Enums.MediaTypes and so on, with no instance involved.
 */
public interface Enums {

    /**
     * Connection media exchanged in JSON as lowercase strings. The two static methods convert to
     * and from the PCL utilities' media type, and there the JSON value wifi pairs with the PCL
     * constant IP rather than a constant of the same name.
     */
    enum MediaTypes {
        @SerializedName("usb")
        USB,
        @SerializedName("wifi")
        WIFI,
        @SerializedName("bluetooth")
        BLUETOOTH;

        /**
         * Looks the value up with a switch. A null argument throws NullPointerException at the
         * switch instead of returning null. The null default is reached only by a constant that
         * has no case of its own. Example: WIFI yields PclMediaTypes.IP and USB yields
         * PclMediaTypes.USB.
         */
        public static PclMediaTypes toPclMediaTypes(final MediaTypes mediaTypes) {
            switch (mediaTypes) {
                case USB:
                    return PclMediaTypes.USB;
                case BLUETOOTH:
                    return PclMediaTypes.BLUETOOTH;
                case WIFI:
                    // The JSON name and the PCL name differ here. A serialized wifi value goes
                    // down as the IP medium, and fromPclMediaTypes does the reverse step, so WIFI
                    // to IP and back to WIFI round-trips.
                    return PclMediaTypes.IP;
                default:
                    return null;
            }
        }


        /**
         * Inverse of toPclMediaTypes. Any PclMediaTypes constant other than USB, BLUETOOTH or IP
         * falls to the default and returns null, so callers must handle a null result before they
         * build JSON from it. A null argument throws NullPointerException at the switch.
         */
        public static MediaTypes fromPclMediaTypes(final PclMediaTypes pclMediaTypes) {
            switch (pclMediaTypes) {
                case USB:
                    return MediaTypes.USB;
                case BLUETOOTH:
                    return MediaTypes.BLUETOOTH;
                case IP:
                    return MediaTypes.WIFI;
                default:
                    return null;
            }
        }
    }

    /**
     * Outcome flag serialized as failed or success. It has no conversion method, so its values
     * come in and go out only through Gson.
     */
    enum PclStatuses {
        @SerializedName("failed")
        FAILED,
        @SerializedName("success")
        SUCCESS;
    }

    enum PclOperations {
        @SerializedName("getDevices")
        GET_DEVICES,
        @SerializedName("getActiveDevice")
        GET_ACTIVE_DEVICE,
        @SerializedName("activateDevice")
        ACTIVATE_DEVICE;
    }

    /**
     * Barcode symbology names exchanged in JSON, with two pairs of converters: one to and from the
     * PCL barcode reader settings, and one to and from the C3 constants. The serialized strings
     * are free text: some contain spaces, some hyphens (GS1-128) and some underscores
     * (GS1_DataBarOmni). Gson matches them exactly, so they must be kept character for character.
     */
    enum BarcodeSymbologies {
        @SerializedName("Unknown")
        UNKNOWN,
        @SerializedName("EAN13")
        EAN13,
        @SerializedName("EAN8")
        EAN8,
        @SerializedName("UPCA")
        UPCA,
        @SerializedName("UPCE")
        UPCE,
        /**
         * In the add-on constants, the _2 or _5 suffix of the Java name appears as add-on 2 or
         * add-on 5 in the wire name. The same suffix appears in both the PCL and the C3 constant,
         * which is how the converters below pair them.
         */
        @SerializedName("EAN13 add-on 2")
        EAN13_2,
        @SerializedName("EAN8 add-on 2")
        EAN8_2,
        @SerializedName("UPCA add-on 2")
        UPCA_2,
        @SerializedName("UPCE add-on 2")
        UPCE_2,
        @SerializedName("EAN13 add-on 5")
        EAN13_5,
        @SerializedName("EAN8 add-on 5")
        EAN8_5,
        @SerializedName("UPCA add-on 5")
        UPCA_5,
        @SerializedName("UPCE add-on 5")
        UPCE_5,
        @SerializedName("Code39")
        CODE39,
        @SerializedName("Interleaved 2 of 5")
        INTERLEAVED_2_OF_5,
        @SerializedName("Standard 2 of 5")
        STANDARD_2_OF_5,
        @SerializedName("Matrix 2 of 5")
        MATRIX_2_OF_5,
        @SerializedName("CodaBar")
        CODABAR,
        @SerializedName("MSI")
        MSI,
        @SerializedName("Plessey")
        PLESSEY,
        @SerializedName("Code128")
        CODE128,
        @SerializedName("Code93")
        CODE93,
        @SerializedName("Code11")
        CODE11,
        @SerializedName("Telepen")
        TELEPEN,
        @SerializedName("Code39 ItalianCPI")
        CODE39_ITALIAN_CPI,
        @SerializedName("CodaBlockA")
        CODABLOCKA,
        @SerializedName("CodaBlockF")
        CODABLOCKF,
        @SerializedName("PDF417")
        PDF417,
        /**
         * This wire name uses a hyphen, while the GS1 DataBar entries below use underscores, and
         * every Java name uses underscores. The serialized string therefore cannot be built from
         * the constant name.
         */
        @SerializedName("GS1-128")
        GS1_128,
        @SerializedName("ISBT128")
        ISBT128,
        @SerializedName("MicroPDF")
        MICROPDF,
        @SerializedName("GS1_DataBarOmni")
        GS1_DATABAR_OMNI,
        @SerializedName("GS1_DataBarLimited")
        GS1_DATABAR_LIMITED,
        @SerializedName("GS1_DataBarExpanded")
        GS1_DATABAR_EXPANDED,
        @SerializedName("DataMatrix")
        DATAMATRIX,
        @SerializedName("QRCode")
        QRCODE,
        @SerializedName("Maxicode")
        MAXICODE,
        /**
         * The wire name contains a hyphen, which a Java identifier cannot hold, so the constant is
         * spelled with an underscore.
         */
        @SerializedName("UPC-E1")
        UPC_E1,
        @SerializedName("Aztec")
        AZTEC;

        /**
         * Translates a JSON symbology to the PCL barcode reader constant through a one-to-one
         * switch, where each case returns the SYMBOLOGY_ constant with the same stem. A null
         * argument throws NullPointerException, and the null default is reached only by a constant
         * that has no case. Example: GS1_DATABAR_OMNI yields SYMBOLOGY_GS1_DATABAR_OMNI, and
         * fromPCLSymbology maps that value back to GS1_DATABAR_OMNI.
         */
        public static PclApiBcrSettings.Symbologies toPCLSymbology(final BarcodeSymbologies symbology) {
            switch (symbology) {
                case UNKNOWN:
                    return PclApiBcrSettings.Symbologies.SYMBOLOGY_UNKNOWN;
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
                default:
                    return null;
            }
        }

        /**
         * Reverse table of toPCLSymbology. A symbology added to this enum needs a case in both
         * switches, or its round trip ends in null. A PCL constant with no case here returns null,
         * not UNKNOWN, so callers must treat null as unmapped. A null argument throws
         * NullPointerException.
         */
        public static BarcodeSymbologies fromPCLSymbology(final PclApiBcrSettings.Symbologies symbology) {
            switch (symbology) {
                case SYMBOLOGY_UNKNOWN:
                    return BarcodeSymbologies.UNKNOWN;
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
                default:
                    return null;
            }
        }


        /**
         * Same one-to-one mapping as toPCLSymbology, but it targets the C3 constants with the
         * C3_BARCODESYMBOLOGY_ prefix. Only the matching case lists keep the two target tables in
         * step, so a new symbology needs a case in all four converters of this enum. Example:
         * AZTEC yields C3_BARCODESYMBOLOGY_AZTEC.
         */
        public static C3BarcodeSymbologies toC3Symbology(final BarcodeSymbologies symbology) {
            switch (symbology) {
                case UNKNOWN:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_UNKNOWN;
                case EAN13:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_EAN13;
                case EAN8:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_EAN8;
                case UPCA:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_UPCA;
                case UPCE:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_UPCE;
                case EAN13_2:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_EAN13_2;
                case EAN8_2:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_EAN8_2;
                case UPCA_2:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_UPCA_2;
                case UPCE_2:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_UPCE_2;
                case EAN13_5:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_EAN13_5;
                case EAN8_5:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_EAN8_5;
                case UPCA_5:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_UPCA_5;
                case UPCE_5:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_UPCE_5;
                case CODE39:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_CODE39;
                case INTERLEAVED_2_OF_5:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_INTERLEAVED_2_OF_5;
                case STANDARD_2_OF_5:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_STANDARD_2_OF_5;
                case MATRIX_2_OF_5:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_MATRIX_2_OF_5;
                case CODABAR:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_CODABAR;
                case MSI:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_MSI;
                case PLESSEY:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_PLESSEY;
                case CODE128:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_CODE128;
                case CODE93:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_CODE93;
                case CODE11:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_CODE11;
                case TELEPEN:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_TELEPEN;
                case CODE39_ITALIAN_CPI:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_CODE39_ITALIAN_CPI;
                case CODABLOCKA:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_CODABLOCKA;
                case CODABLOCKF:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_CODABLOCKF;
                case PDF417:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_PDF417;
                case GS1_128:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_GS1_128;
                case ISBT128:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_ISBT128;
                case MICROPDF:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_MICROPDF;
                case GS1_DATABAR_OMNI:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_GS1_DATABAR_OMNI;
                case GS1_DATABAR_LIMITED:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_GS1_DATABAR_LIMITED;
                case GS1_DATABAR_EXPANDED:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_GS1_DATABAR_EXPANDED;
                case DATAMATRIX:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_DATAMATRIX;
                case QRCODE:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_QRCODE;
                case MAXICODE:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_MAXICODE;
                case UPC_E1:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_UPC_E1;
                case AZTEC:
                    return C3BarcodeSymbologies.C3_BARCODESYMBOLOGY_AZTEC;
                default:
                    return null;
            }
        }

        /**
         * Inverse of toC3Symbology. C3_BARCODESYMBOLOGY_UNKNOWN comes back as UNKNOWN, while a C3
         * constant with no case returns null, so callers can tell an unknown symbology apart from
         * an unmapped one. A null argument throws NullPointerException at the switch.
         */
        public static BarcodeSymbologies fromC3Symbology(final C3BarcodeSymbologies symbology) {
            switch (symbology) {
                case C3_BARCODESYMBOLOGY_UNKNOWN:
                    return BarcodeSymbologies.UNKNOWN;
                case C3_BARCODESYMBOLOGY_EAN13:
                    return BarcodeSymbologies.EAN13;
                case C3_BARCODESYMBOLOGY_EAN8:
                    return BarcodeSymbologies.EAN8;
                case C3_BARCODESYMBOLOGY_UPCA:
                    return BarcodeSymbologies.UPCA;
                case C3_BARCODESYMBOLOGY_UPCE:
                    return BarcodeSymbologies.UPCE;
                case C3_BARCODESYMBOLOGY_EAN13_2:
                    return BarcodeSymbologies.EAN13_2;
                case C3_BARCODESYMBOLOGY_EAN8_2:
                    return BarcodeSymbologies.EAN8_2;
                case C3_BARCODESYMBOLOGY_UPCA_2:
                    return BarcodeSymbologies.UPCA_2;
                case C3_BARCODESYMBOLOGY_UPCE_2:
                    return BarcodeSymbologies.UPCE_2;
                case C3_BARCODESYMBOLOGY_EAN13_5:
                    return BarcodeSymbologies.EAN13_5;
                case C3_BARCODESYMBOLOGY_EAN8_5:
                    return BarcodeSymbologies.EAN8_5;
                case C3_BARCODESYMBOLOGY_UPCA_5:
                    return BarcodeSymbologies.UPCA_5;
                case C3_BARCODESYMBOLOGY_UPCE_5:
                    return BarcodeSymbologies.UPCE_5;
                case C3_BARCODESYMBOLOGY_CODE39:
                    return BarcodeSymbologies.CODE39;
                case C3_BARCODESYMBOLOGY_INTERLEAVED_2_OF_5:
                    return BarcodeSymbologies.INTERLEAVED_2_OF_5;
                case C3_BARCODESYMBOLOGY_STANDARD_2_OF_5:
                    return BarcodeSymbologies.STANDARD_2_OF_5;
                case C3_BARCODESYMBOLOGY_MATRIX_2_OF_5:
                    return BarcodeSymbologies.MATRIX_2_OF_5;
                case C3_BARCODESYMBOLOGY_CODABAR:
                    return BarcodeSymbologies.CODABAR;
                case C3_BARCODESYMBOLOGY_MSI:
                    return BarcodeSymbologies.MSI;
                case C3_BARCODESYMBOLOGY_PLESSEY:
                    return BarcodeSymbologies.PLESSEY;
                case C3_BARCODESYMBOLOGY_CODE128:
                    return BarcodeSymbologies.CODE128;
                case C3_BARCODESYMBOLOGY_CODE93:
                    return BarcodeSymbologies.CODE93;
                case C3_BARCODESYMBOLOGY_CODE11:
                    return BarcodeSymbologies.CODE11;
                case C3_BARCODESYMBOLOGY_TELEPEN:
                    return BarcodeSymbologies.TELEPEN;
                case C3_BARCODESYMBOLOGY_CODE39_ITALIAN_CPI:
                    return BarcodeSymbologies.CODE39_ITALIAN_CPI;
                case C3_BARCODESYMBOLOGY_CODABLOCKA:
                    return BarcodeSymbologies.CODABLOCKA;
                case C3_BARCODESYMBOLOGY_CODABLOCKF:
                    return BarcodeSymbologies.CODABLOCKF;
                case C3_BARCODESYMBOLOGY_PDF417:
                    return BarcodeSymbologies.PDF417;
                case C3_BARCODESYMBOLOGY_GS1_128:
                    return BarcodeSymbologies.GS1_128;
                case C3_BARCODESYMBOLOGY_ISBT128:
                    return BarcodeSymbologies.ISBT128;
                case C3_BARCODESYMBOLOGY_MICROPDF:
                    return BarcodeSymbologies.MICROPDF;
                case C3_BARCODESYMBOLOGY_GS1_DATABAR_OMNI:
                    return BarcodeSymbologies.GS1_DATABAR_OMNI;
                case C3_BARCODESYMBOLOGY_GS1_DATABAR_LIMITED:
                    return BarcodeSymbologies.GS1_DATABAR_LIMITED;
                case C3_BARCODESYMBOLOGY_GS1_DATABAR_EXPANDED:
                    return BarcodeSymbologies.GS1_DATABAR_EXPANDED;
                case C3_BARCODESYMBOLOGY_DATAMATRIX:
                    return BarcodeSymbologies.DATAMATRIX;
                case C3_BARCODESYMBOLOGY_QRCODE:
                    return BarcodeSymbologies.QRCODE;
                case C3_BARCODESYMBOLOGY_MAXICODE:
                    return BarcodeSymbologies.MAXICODE;
                case C3_BARCODESYMBOLOGY_UPC_E1:
                    return BarcodeSymbologies.UPC_E1;
                case C3_BARCODESYMBOLOGY_AZTEC:
                    return BarcodeSymbologies.AZTEC;
                default:
                    return null;
            }
        }
    }

    /**
     * Barcode states reported in JSON. Several wire names contain spaces (not open, closed by
     * event, closed by event c3command), so they cannot be produced from the Java names. The enum
     * has no converters, so its values pass only through Gson.
     */
    enum BarcodeStatuses {
        @SerializedName("failed")
        FAILED,
        @SerializedName("opened")
        OPENED,
        @SerializedName("closed")
        CLOSED,
        /**
         * The wire string has a space where the Java name has an underscore. A client that sends
         * not_open does not match and is read as null.
         */
        @SerializedName("not open")
        NOT_OPEN,
        @SerializedName("closed by event")
        CLOSED_BY_EVENT,
        @SerializedName("closed by event c3command")
        CLOSED_BY_EVENT_C3COMMAND;

    }

    /**
     * The two barcode commands, read from JSON as lowercase open and close. No mapping to
     * lower-layer constants is defined here, so callers branch on the constant directly.
     */
    enum BarcodeActions {
        @SerializedName("open")
        OPEN,
        @SerializedName("close")
        CLOSE;
    }

    /**
     * Service names exchanged in JSON and converted to and from JC3ApiConstants.VasServices. Each
     * constant maps to the VAS_SERVICE_ constant with the same stem. The wire string of
     * QRCODE_WALLET is QRCodeWallet, so case and spelling differ from the Java name.
     */
    enum VasServicesJson {
        @SerializedName("TopUp")
        TOPUP,
        @SerializedName("GiftCard")
        GIFTCARD,
        @SerializedName("Couponing")
        COUPONING,
        @SerializedName("Loyalty")
        LOYALTY,
        @SerializedName("CashBack")
        CASHBACK,
        @SerializedName("Charity")
        CHARITY,
        @SerializedName("GiftCheque")
        GIFTCHEQUE,
        @SerializedName("Generic")
        GENERIC,
        @SerializedName("QRCodeWallet")
        QRCODE_WALLET;

        /**
         * Switch-based lookup. A null argument throws NullPointerException, and the null default
         * is reached only by a constant added without a case. Example: CASHBACK returns
         * VAS_SERVICE_CASHBACK and QRCODE_WALLET returns VAS_SERVICE_QRCODE_WALLET.
         */
        public static JC3ApiConstants.VasServices toC3VasService(final VasServicesJson vasService) {
            switch (vasService) {
                case TOPUP:
                    return JC3ApiConstants.VasServices.VAS_SERVICE_TOPUP;
                case GIFTCARD:
                    return JC3ApiConstants.VasServices.VAS_SERVICE_GIFTCARD;
                case COUPONING:
                    return JC3ApiConstants.VasServices.VAS_SERVICE_COUPONING;
                case LOYALTY:
                    return JC3ApiConstants.VasServices.VAS_SERVICE_LOYALTY;
                case CASHBACK:
                    return JC3ApiConstants.VasServices.VAS_SERVICE_CASHBACK;
                case CHARITY:
                    return JC3ApiConstants.VasServices.VAS_SERVICE_CHARITY;
                case GIFTCHEQUE:
                    return JC3ApiConstants.VasServices.VAS_SERVICE_GIFTCHEQUE;
                case GENERIC:
                    return JC3ApiConstants.VasServices.VAS_SERVICE_GENERIC;
                case QRCODE_WALLET:
                    return JC3ApiConstants.VasServices.VAS_SERVICE_QRCODE_WALLET;
                default:
                    return null;
            }
        }

        /**
         * Reverse of toC3VasService. Because the switch runs inside this enum, it can return the
         * bare constant names. Any VasServices value without a case yields null, so the result
         * must be checked before it is stored in a message field.
         */
        public static VasServicesJson fromC3VasService(final JC3ApiConstants.VasServices vasService) {
            switch (vasService) {
                case VAS_SERVICE_TOPUP:
                    return TOPUP;
                case VAS_SERVICE_GIFTCARD:
                    return GIFTCARD;
                case VAS_SERVICE_COUPONING:
                    return COUPONING;
                case VAS_SERVICE_LOYALTY:
                    return LOYALTY;
                case VAS_SERVICE_CASHBACK:
                    return CASHBACK;
                case VAS_SERVICE_CHARITY:
                    return CHARITY;
                case VAS_SERVICE_GIFTCHEQUE:
                    return GIFTCHEQUE;
                case VAS_SERVICE_GENERIC:
                    return GENERIC;
                case VAS_SERVICE_QRCODE_WALLET:
                    return QRCODE_WALLET;
                default:
                    return null;
            }
        }
    }

    /**
     * Holds one algorithm, whose JSON name contains a space and a hyphen. Both converters map only
     * that one constant and return null for anything else.
     */
    enum TokenOfflineAlgorithms {
        @SerializedName("Ingenico HMAC-SHA224")
        INGENICO_HMAC_SHA224;

        /**
         * With one constant, the only non-null result is the single C3 offline token algorithm
         * named in the case. A second JSON algorithm would need its own case here, or it would
         * fall to the null default.
         */
        public static C3TokenOfflineAlgorithms toC3TokenOfflineAlgorithm(final TokenOfflineAlgorithms tokenOfflineAlgorithms) {
            switch (tokenOfflineAlgorithms) {
                case INGENICO_HMAC_SHA224:
                    return C3TokenOfflineAlgorithms.C3_TOKENOFFLINEALGO_INGENICO_SHA_224;
                default:
                    return null;
            }
        }

        /**
         * Inverse lookup. Any other C3TokenOfflineAlgorithms value returns null, so a C3 algorithm
         * outside this single case has no JSON form. A null argument throws NullPointerException.
         */
        public static TokenOfflineAlgorithms fromC3TokenOfflineAlgorithm(final C3TokenOfflineAlgorithms tokenOfflineAlgorithms) {
            switch (tokenOfflineAlgorithms) {
                case C3_TOKENOFFLINEALGO_INGENICO_SHA_224:
                    return INGENICO_HMAC_SHA224;
                default:
                    return null;
            }
        }
    }

    /**
     * Folder kinds serialized in capitalized form and converted to and from C3FolderTypes, each to
     * the C3_FOLDERTYPE_ constant with the same stem. TOPUP shares its wire string TopUp with
     * VasServicesJson.TOPUP. The two stay separate because Gson resolves a name against the enum
     * type of the field being read.
     */
    enum FolderTypes {
        @SerializedName("Open")
        OPEN,
        @SerializedName("Close")
        CLOSE,
        @SerializedName("Update")
        UPDATE,
        @SerializedName("Query")
        QUERY,
        @SerializedName("TopUp")
        TOPUP,
        @SerializedName("Transaction")
        TRANSACTION,
        @SerializedName("Recording")
        RECORDING;

        /**
         * Maps each folder type to its C3 constant. Example: RECORDING yields
         * C3_FOLDERTYPE_RECORDING. A null argument throws NullPointerException, and a constant
         * without a case returns null.
         */
        public static C3FolderTypes toC3FolderType(final FolderTypes folderTypes) {
            switch (folderTypes) {
                case OPEN:
                    return C3FolderTypes.C3_FOLDERTYPE_OPEN;
                case CLOSE:
                    return C3FolderTypes.C3_FOLDERTYPE_CLOSE;
                case UPDATE:
                    return C3FolderTypes.C3_FOLDERTYPE_UPDATE;
                case QUERY:
                    return C3FolderTypes.C3_FOLDERTYPE_QUERY;
                case TOPUP:
                    return C3FolderTypes.C3_FOLDERTYPE_TOPUP;
                case TRANSACTION:
                    return C3FolderTypes.C3_FOLDERTYPE_TRANSACTION;
                case RECORDING:
                    return C3FolderTypes.C3_FOLDERTYPE_RECORDING;
                default:
                    return null;
            }
        }

        /**
         * Reverse of toC3FolderType, returning bare constant names from inside the enum. A
         * C3FolderTypes value with no case returns null, so an unexpected folder type from the C3
         * side appears as a null field rather than as an error.
         */
        public static FolderTypes fromC3FolderType(final C3FolderTypes folderTypes) {
            switch (folderTypes) {
                case C3_FOLDERTYPE_OPEN:
                    return OPEN;
                case C3_FOLDERTYPE_CLOSE:
                    return CLOSE;
                case C3_FOLDERTYPE_UPDATE:
                    return UPDATE;
                case C3_FOLDERTYPE_QUERY:
                    return QUERY;
                case C3_FOLDERTYPE_TOPUP:
                    return TOPUP;
                case C3_FOLDERTYPE_TRANSACTION:
                    return TRANSACTION;
                case C3_FOLDERTYPE_RECORDING:
                    return RECORDING;
                default:
                    return null;
            }
        }
    }

    /**
     * Three-letter application codes exchanged in JSON and mapped to C3CardTypes. Most codes map
     * to a C3 constant with the same stem, but FXO and RTC map to constants with other stems, so
     * code cannot build the C3 name from the JSON name and must go through these converters.
     */
    enum CardApplications {
        @SerializedName("Undefined")
        UNDEFINED,
        @SerializedName("ADM")
        ADM,
        @SerializedName("EMV")
        EMV,
        @SerializedName("ACE")
        ACE,
        @SerializedName("ACP")
        ACP,
        @SerializedName("LBS")
        LBS,
        @SerializedName("VAD")
        VAD,
        @SerializedName("SSC")
        SSC,
        @SerializedName("CHQ")
        CHQ,
        @SerializedName("AME")
        AME,
        @SerializedName("AMS")
        AMS,
        @SerializedName("VAS")
        VAS,
        @SerializedName("CNS")
        CNS,
        @SerializedName("CNX")
        CNX,
        @SerializedName("CTD")
        CTD,
        @SerializedName("ELF")
        ELF,
        @SerializedName("FXO")
        FXO,   // DCC.
        @SerializedName("RTC")
        RTC,   // OLA.
        @SerializedName("CPA")
        CPA,
        @SerializedName("PAS")
        PAS,
        @SerializedName("COF")
        COF,
        @SerializedName("CFE")
        CFE,
        @SerializedName("FNF")
        FNF,
        @SerializedName("CDM")
        CDM;

        /**
         * Shows the renamed pairs: FXO yields C3_CARDTYPE_DCC and RTC yields C3_CARDTYPE_OLA,
         * while EMV yields C3_CARDTYPE_EMV. A constant without a case falls to the default and
         * returns null, and a null argument throws NullPointerException at the switch.
         */
        public static C3CardTypes toC3CardType(final CardApplications cardApplications) {
            switch (cardApplications) {
                case UNDEFINED:
                    return C3CardTypes.C3_CARDTYPE_UNDEFINED;
                case EMV:
                    return C3CardTypes.C3_CARDTYPE_EMV;
                case ACE:
                    return C3CardTypes.C3_CARDTYPE_ACE;
                case ACP:
                    return C3CardTypes.C3_CARDTYPE_ACP;
                case LBS:
                    return C3CardTypes.C3_CARDTYPE_LBS;
                case VAD:
                    return C3CardTypes.C3_CARDTYPE_VAD;
                case SSC:
                    return C3CardTypes.C3_CARDTYPE_SSC;
                case CHQ:
                    return C3CardTypes.C3_CARDTYPE_CHQ;
                case AME:
                    return C3CardTypes.C3_CARDTYPE_AME;
                case AMS:
                    return C3CardTypes.C3_CARDTYPE_AMS;
                case VAS:
                    return C3CardTypes.C3_CARDTYPE_VAS;
                case CNS:
                    return C3CardTypes.C3_CARDTYPE_CNS;
                case CNX:
                    return C3CardTypes.C3_CARDTYPE_CNX;
                case CTD:
                    return C3CardTypes.C3_CARDTYPE_CTD;
                case ELF:
                    return C3CardTypes.C3_CARDTYPE_ELF;
                case FXO:
                    return C3CardTypes.C3_CARDTYPE_DCC;
                case RTC:
                    return C3CardTypes.C3_CARDTYPE_OLA;
                case CPA:
                    return C3CardTypes.C3_CARDTYPE_CPA;
                case PAS:
                    return C3CardTypes.C3_CARDTYPE_PAS;
                case COF:
                    return C3CardTypes.C3_CARDTYPE_COF;
                case CFE:
                    return C3CardTypes.C3_CARDTYPE_CFE;
                case FNF:
                    return C3CardTypes.C3_CARDTYPE_FNF;
                case CDM:
                    return C3CardTypes.C3_CARDTYPE_CDM;
                default:
                    return null;
            }
        }

        /**
         * Reverse of toC3CardType, so C3_CARDTYPE_DCC comes back as FXO and C3_CARDTYPE_OLA as
         * RTC. A C3 card type with no case yields null, and callers must handle that before
         * serializing.
         */
        public static CardApplications fromC3CardType(final C3CardTypes cardTypes) {
            switch (cardTypes) {
                case C3_CARDTYPE_UNDEFINED:
                    return UNDEFINED;
                case C3_CARDTYPE_EMV:
                    return EMV;
                case C3_CARDTYPE_ACE:
                    return ACE;
                case C3_CARDTYPE_ACP:
                    return ACP;
                case C3_CARDTYPE_LBS:
                    return LBS;
                case C3_CARDTYPE_VAD:
                    return VAD;
                case C3_CARDTYPE_SSC:
                    return SSC;
                case C3_CARDTYPE_CHQ:
                    return CHQ;
                case C3_CARDTYPE_AME:
                    return AME;
                case C3_CARDTYPE_AMS:
                    return AMS;
                case C3_CARDTYPE_VAS:
                    return VAS;
                case C3_CARDTYPE_CNS:
                    return CNS;
                case C3_CARDTYPE_CNX:
                    return CNX;
                case C3_CARDTYPE_CTD:
                    return CTD;
                case C3_CARDTYPE_ELF:
                    return ELF;
                case C3_CARDTYPE_DCC:
                    return FXO;
                case C3_CARDTYPE_OLA:
                    return RTC;
                case C3_CARDTYPE_CPA:
                    return CPA;
                case C3_CARDTYPE_PAS:
                    return PAS;
                case C3_CARDTYPE_COF:
                    return COF;
                case C3_CARDTYPE_CFE:
                    return CFE;
                case C3_CARDTYPE_FNF:
                    return FNF;
                case C3_CARDTYPE_CDM:
                    return CDM;
                default:
                    return null;
            }
        }
    }

    /**
     * Enum with a single constant for the card reader kind. Both converters handle only MAGSTRIPE
     * and return null for anything else.
     */
    enum CardReaders {
        @SerializedName("Magstripe")
        MAGSTRIPE;

        /**
         * Returns C3_CARDREADER_MAGSTRIPE for MAGSTRIPE. The null default is reached only if
         * another constant is added without a case, and a null argument throws
         * NullPointerException.
         */
        public static C3CardReaders toC3CardReader(final CardReaders cardReaders) {
            switch (cardReaders) {
                case MAGSTRIPE:
                    return C3CardReaders.C3_CARDREADER_MAGSTRIPE;
                default:
                    return null;
            }
        }

        /**
         * Any C3CardReaders value other than the magstripe reader returns null, so callers cannot
         * assume that every reader the C3 layer reports has a JSON name.
         */
        public static CardReaders fromC3CardReader(final C3CardReaders cardReaders) {
            switch (cardReaders) {
                case C3_CARDREADER_MAGSTRIPE:
                    return CardReaders.MAGSTRIPE;
                default:
                    return null;
            }
        }
    }

    /**
     * Data capture sources written in JSON and converted to and from C3ReaderTypes, each to the
     * C3_READERTYPE_ constant with the same stem. NONE and MANUAL reuse wire strings that
     * CaptureEntries also uses. This causes no clash, because Gson resolves names per target enum
     * type.
     */
    enum DataCaptureEntries {
        @SerializedName("None")
        NONE,
        @SerializedName("Manual")
        MANUAL,
        @SerializedName("External")
        EXTERNAL,
        @SerializedName("EanOrProductCode")
        EAN_OR_PRODUCT_CODE,
        @SerializedName("UserData")
        USER_DATA;

        /**
         * One-to-one switch. Example: EAN_OR_PRODUCT_CODE yields
         * C3_READERTYPE_EAN_OR_PRODUCT_CODE. A null argument throws NullPointerException, and a
         * constant without a case returns null.
         */
        public static C3ReaderTypes toC3ReaderType(final DataCaptureEntries entry) {
            switch (entry) {
                case NONE:
                    return C3ReaderTypes.C3_READERTYPE_NONE;
                case MANUAL:
                    return C3ReaderTypes.C3_READERTYPE_MANUAL;
                case EXTERNAL:
                    return C3ReaderTypes.C3_READERTYPE_EXTERNAL;
                case EAN_OR_PRODUCT_CODE:
                    return C3ReaderTypes.C3_READERTYPE_EAN_OR_PRODUCT_CODE;
                case USER_DATA:
                    return C3ReaderTypes.C3_READERTYPE_USER_DATA;
                default:
                    return null;
            }
        }

        /**
         * Reverse of toC3ReaderType. A C3ReaderTypes value with no case returns null, and a null
         * argument throws NullPointerException.
         */
        public static DataCaptureEntries fromC3ReaderType(final C3ReaderTypes entry) {
            switch (entry) {
                case C3_READERTYPE_NONE:
                    return DataCaptureEntries.NONE;
                case C3_READERTYPE_MANUAL:
                    return DataCaptureEntries.MANUAL;
                case C3_READERTYPE_EXTERNAL:
                    return DataCaptureEntries.EXTERNAL;
                case C3_READERTYPE_EAN_OR_PRODUCT_CODE:
                    return DataCaptureEntries.EAN_OR_PRODUCT_CODE;
                case C3_READERTYPE_USER_DATA:
                    return DataCaptureEntries.USER_DATA;
                default:
                    return null;
            }
        }
    }

    /**
     * Authentication methods in JSON, converted to and from C3AuthenticationMethods. PIN_CODE maps
     * to C3_AUTHMETHOD_PIN, the one pair whose stems differ. The other four keep the same stem.
     */
    enum Authentications {
        @SerializedName("None")
        NONE,
        /**
         * The wire string keeps this exact spelling, and Gson reads the value only when the
         * incoming text matches it letter for letter.
         */
        @SerializedName("NotAuthentified")
        NOT_AUTHENTIFIED,
        @SerializedName("PinCode")
        PIN_CODE,
        @SerializedName("Signature")
        SIGNATURE,
        @SerializedName("PinSignature")
        PIN_SIGNATURE;

        /**
         * Example: PIN_CODE yields C3_AUTHMETHOD_PIN and PIN_SIGNATURE yields
         * C3_AUTHMETHOD_PIN_SIGNATURE. A null argument throws NullPointerException at the switch,
         * and a constant without a case returns null.
         */
        public static C3AuthenticationMethods toC3AuthenticationMethod(final Authentications authentications) {
            switch (authentications) {
                case NONE:
                    return C3AuthenticationMethods.C3_AUTHMETHOD_NONE;
                case NOT_AUTHENTIFIED:
                    return C3AuthenticationMethods.C3_AUTHMETHOD_NOT_AUTHENTIFIED;
                case PIN_CODE:
                    return C3AuthenticationMethods.C3_AUTHMETHOD_PIN;
                case SIGNATURE:
                    return C3AuthenticationMethods.C3_AUTHMETHOD_SIGNATURE;
                case PIN_SIGNATURE:
                    return C3AuthenticationMethods.C3_AUTHMETHOD_PIN_SIGNATURE;
                default:
                    return null;
            }
        }

        /**
         * Reverse of toC3AuthenticationMethod, mapping C3_AUTHMETHOD_PIN back to PIN_CODE. Any
         * C3AuthenticationMethods value with no case returns null.
         */
        public static Authentications fromC3AuthenticationMethod(final C3AuthenticationMethods authentications) {
            switch (authentications) {
                case C3_AUTHMETHOD_NONE:
                    return Authentications.NONE;
                case C3_AUTHMETHOD_NOT_AUTHENTIFIED:
                    return Authentications.NOT_AUTHENTIFIED;
                case C3_AUTHMETHOD_PIN:
                    return Authentications.PIN_CODE;
                case C3_AUTHMETHOD_SIGNATURE:
                    return Authentications.SIGNATURE;
                case C3_AUTHMETHOD_PIN_SIGNATURE:
                    return Authentications.PIN_SIGNATURE;
                default:
                    return null;
            }
        }
    }

    /**
     * Entry modes exchanged in JSON and converted to and from C3EntryModes with the C3_ENTRYMODE_
     * prefix and the same stem. The wire strings are camel case, for example ChipContactless for
     * CHIP_CONTACTLESS.
     */
    enum CaptureEntries {
        @SerializedName("None")
        NONE,
        @SerializedName("Manual")
        MANUAL,
        @SerializedName("Magstripe")
        MAGSTRIPE,
        @SerializedName("Chip")
        CHIP,
        @SerializedName("ChipContactless")
        CHIP_CONTACTLESS,
        @SerializedName("Fallback")
        FALLBACK,
        @SerializedName("MagstripeContactless")
        MAGSTRIPE_CONTACTLESS;

        /**
         * One-to-one switch. Example: MAGSTRIPE_CONTACTLESS yields
         * C3_ENTRYMODE_MAGSTRIPE_CONTACTLESS. A null argument throws NullPointerException, and a
         * constant without a case returns null.
         */
        public static C3EntryModes toC3EntryMode(final CaptureEntries entryMode) {
            switch (entryMode) {
                case NONE:
                    return C3EntryModes.C3_ENTRYMODE_NONE;
                case MANUAL:
                    return C3EntryModes.C3_ENTRYMODE_MANUAL;
                case MAGSTRIPE:
                    return C3EntryModes.C3_ENTRYMODE_MAGSTRIPE;
                case CHIP:
                    return C3EntryModes.C3_ENTRYMODE_CHIP;
                case CHIP_CONTACTLESS:
                    return C3EntryModes.C3_ENTRYMODE_CHIP_CONTACTLESS;
                case FALLBACK:
                    return C3EntryModes.C3_ENTRYMODE_FALLBACK;
                case MAGSTRIPE_CONTACTLESS:
                    return C3EntryModes.C3_ENTRYMODE_MAGSTRIPE_CONTACTLESS;
                default:
                    return null;
            }
        }

        /**
         * Reverse of toC3EntryMode, returning bare constant names from inside the enum. A
         * C3EntryModes value with no case returns null.
         */
        public static CaptureEntries fromC3EntryMode(final C3EntryModes entryMode) {
            switch (entryMode) {
                case C3_ENTRYMODE_NONE:
                    return NONE;
                case C3_ENTRYMODE_MANUAL:
                    return MANUAL;
                case C3_ENTRYMODE_MAGSTRIPE:
                    return MAGSTRIPE;
                case C3_ENTRYMODE_CHIP:
                    return CHIP;
                case C3_ENTRYMODE_CHIP_CONTACTLESS:
                    return CHIP_CONTACTLESS;
                case C3_ENTRYMODE_FALLBACK:
                    return FALLBACK;
                case C3_ENTRYMODE_MAGSTRIPE_CONTACTLESS:
                    return MAGSTRIPE_CONTACTLESS;
                default:
                    return null;
            }
        }
    }

    /**
     * Transaction conditions in JSON, converted to and from C3TransactionConditions. NONE and
     * UNDEFINED are separate constants that map to separate C3 values, so neither stands in for
     * the other in either direction.
     */
    enum TransactionConditions {
        @SerializedName("None")
        NONE,
        @SerializedName("Undefined")
        UNDEFINED,
        @SerializedName("ForcedAfterBankCall")
        FORCED_AFTER_BANK_CALL,
        @SerializedName("ForcedBeforeBankCall")
        FORCED_BEFORE_BANK_CALL,
        @SerializedName("VoiceReferrals")
        VOICE_REFERRALS,
        @SerializedName("NotForced")
        NOT_FORCED;

        /**
         * One-to-one switch. Example: FORCED_BEFORE_BANK_CALL yields
         * C3_TRANSCONDITION_FORCED_BEFORE_BANK_CALL. A null argument throws NullPointerException,
         * and a constant without a case returns null.
         */
        public static C3TransactionConditions toC3TransactionConditions(final TransactionConditions transactionConditions) {
            switch (transactionConditions) {
                case NONE:
                    return C3TransactionConditions.C3_TRANSCONDITION_NONE;
                case UNDEFINED:
                    return C3TransactionConditions.C3_TRANSCONDITION_UNDEFINED;
                case FORCED_AFTER_BANK_CALL:
                    return C3TransactionConditions.C3_TRANSCONDITION_FORCED_AFTER_BANK_CALL;
                case FORCED_BEFORE_BANK_CALL:
                    return C3TransactionConditions.C3_TRANSCONDITION_FORCED_BEFORE_BANK_CALL;
                case VOICE_REFERRALS:
                    // The name is plural in JSON and Java but singular in the C3 constant.
                    // fromC3TransactionConditions pairs them the same way in reverse.
                    return C3TransactionConditions.C3_TRANSCONDITION_VOICE_REFERRAL;
                case NOT_FORCED:
                    return C3TransactionConditions.C3_TRANSCONDITION_NOT_FORCED;
                default:
                    return null;
            }
        }

        /**
         * Reverse of toC3TransactionConditions. C3_TRANSCONDITION_VOICE_REFERRAL returns
         * VOICE_REFERRALS, and a C3 value with no case returns null.
         */
        public static TransactionConditions fromC3TransactionConditions(final C3TransactionConditions transactionConditions) {
            switch (transactionConditions) {
                case C3_TRANSCONDITION_NONE:
                    return TransactionConditions.NONE;
                case C3_TRANSCONDITION_UNDEFINED:
                    return TransactionConditions.UNDEFINED;
                case C3_TRANSCONDITION_FORCED_AFTER_BANK_CALL:
                    return TransactionConditions.FORCED_AFTER_BANK_CALL;
                case C3_TRANSCONDITION_FORCED_BEFORE_BANK_CALL:
                    return TransactionConditions.FORCED_BEFORE_BANK_CALL;
                case C3_TRANSCONDITION_VOICE_REFERRAL:
                    return TransactionConditions.VOICE_REFERRALS;
                case C3_TRANSCONDITION_NOT_FORCED:
                    return TransactionConditions.NOT_FORCED;
                default:
                    return null;
            }
        }
    }

    /**
     * Keypad keys named in JSON. ANN, COR and VAL map to the C3 cancellation, correction and
     * validation keys, and NUMERIC_0 to NUMERIC_9 map to the digit keys. Besides the enum-to-enum
     * pair, fromC3CallbackValAnn converts a raw integer code received in a callback.
     */
    enum KeyCodes {
        @SerializedName("ANN")
        ANN,
        @SerializedName("COR")
        COR,
        @SerializedName("VAL")
        VAL,
        @SerializedName("NUMERIC_0")
        NUMERIC_0,
        @SerializedName("NUMERIC_1")
        NUMERIC_1,
        @SerializedName("NUMERIC_2")
        NUMERIC_2,
        @SerializedName("NUMERIC_3")
        NUMERIC_3,
        @SerializedName("NUMERIC_4")
        NUMERIC_4,
        @SerializedName("NUMERIC_5")
        NUMERIC_5,
        @SerializedName("NUMERIC_6")
        NUMERIC_6,
        @SerializedName("NUMERIC_7")
        NUMERIC_7,
        @SerializedName("NUMERIC_8")
        NUMERIC_8,
        @SerializedName("NUMERIC_9")
        NUMERIC_9;

        /**
         * Example: COR yields C3_KEY_CORRECTION and NUMERIC_7 yields C3_KEY_NUMERIC_7. A null
         * argument throws NullPointerException at the switch, and a constant without a case
         * returns null.
         */
        public static C3Keys toC3Key(final KeyCodes keyCode) {
            switch (keyCode) {
                case ANN:
                    return C3Keys.C3_KEY_CANCELLATION;
                case COR:
                    return C3Keys.C3_KEY_CORRECTION;
                case VAL:
                    return C3Keys.C3_KEY_VALIDATION;
                case NUMERIC_0:
                    return C3Keys.C3_KEY_NUMERIC_0;
                case NUMERIC_1:
                    return C3Keys.C3_KEY_NUMERIC_1;
                case NUMERIC_2:
                    return C3Keys.C3_KEY_NUMERIC_2;
                case NUMERIC_3:
                    return C3Keys.C3_KEY_NUMERIC_3;
                case NUMERIC_4:
                    return C3Keys.C3_KEY_NUMERIC_4;
                case NUMERIC_5:
                    return C3Keys.C3_KEY_NUMERIC_5;
                case NUMERIC_6:
                    return C3Keys.C3_KEY_NUMERIC_6;
                case NUMERIC_7:
                    return C3Keys.C3_KEY_NUMERIC_7;
                case NUMERIC_8:
                    return C3Keys.C3_KEY_NUMERIC_8;
                case NUMERIC_9:
                    return C3Keys.C3_KEY_NUMERIC_9;
                default:
                    return null;
            }
        }

        /**
         * Reverse of toC3Key, covering the thirteen listed keys. Any other C3Keys value returns
         * null, so callers must check the result before putting it into a message.
         */
        public static KeyCodes fromC3Key(final C3Keys key) {
            switch (key) {
                case C3_KEY_CANCELLATION:
                    return KeyCodes.ANN;
                case C3_KEY_CORRECTION:
                    return KeyCodes.COR;
                case C3_KEY_VALIDATION:
                    return KeyCodes.VAL;
                case C3_KEY_NUMERIC_0:
                    return KeyCodes.NUMERIC_0;
                case C3_KEY_NUMERIC_1:
                    return KeyCodes.NUMERIC_1;
                case C3_KEY_NUMERIC_2:
                    return KeyCodes.NUMERIC_2;
                case C3_KEY_NUMERIC_3:
                    return KeyCodes.NUMERIC_3;
                case C3_KEY_NUMERIC_4:
                    return KeyCodes.NUMERIC_4;
                case C3_KEY_NUMERIC_5:
                    return KeyCodes.NUMERIC_5;
                case C3_KEY_NUMERIC_6:
                    return KeyCodes.NUMERIC_6;
                case C3_KEY_NUMERIC_7:
                    return KeyCodes.NUMERIC_7;
                case C3_KEY_NUMERIC_8:
                    return KeyCodes.NUMERIC_8;
                case C3_KEY_NUMERIC_9:
                    return KeyCodes.NUMERIC_9;
                default:
                    return null;
            }
        }

        // Callback codes: 18 is validation, 65 is cancellation
        public static KeyCodes fromC3CallbackValAnn(int ann) {
            // Takes a primitive int, so unlike the enum converters it cannot throw on null. Every
            // other code returns null, so only VAL or ANN can come out of this method.
            switch (ann) {
                case 18:
                    return KeyCodes.VAL;
                case 65:
                    return KeyCodes.ANN;
                default:
                    return null;
            }
        }
    }

    /**
     * Display options whose wire text equals the Java names, converted to and from C3DisplayModes
     * with the C3_DISPLAYMODE_ prefix. The WAIT_ names reuse the key names of KeyCodes, but no
     * code here links the two enums.
     */
    enum Options {
        @SerializedName("BREAKABLE")
        BREAKABLE,
        @SerializedName("WAIT_KEY")
        WAIT_KEY,
        @SerializedName("WAIT_ANN")
        WAIT_ANN,
        @SerializedName("WAIT_COR")
        WAIT_COR,
        @SerializedName("WAIT_NUM")
        WAIT_NUM,
        @SerializedName("WAIT_VAL")
        WAIT_VAL,
        @SerializedName("WAIT_VAL_ANN")
        WAIT_VAL_ANN,
        @SerializedName("WAIT_VAL_ANN_COR")
        WAIT_VAL_ANN_COR;

        /**
         * One-to-one switch. Example: WAIT_VAL_ANN_COR yields C3_DISPLAYMODE_WAIT_VAL_ANN_COR. A
         * null argument throws NullPointerException, and a constant without a case returns null.
         */
        public static C3DisplayModes toC3DisplayMode(final Options option) {
            switch (option) {
                case BREAKABLE:
                    return C3DisplayModes.C3_DISPLAYMODE_BREAKABLE;
                case WAIT_KEY:
                    return C3DisplayModes.C3_DISPLAYMODE_WAIT_KEY;
                case WAIT_ANN:
                    return C3DisplayModes.C3_DISPLAYMODE_WAIT_ANN;
                case WAIT_COR:
                    return C3DisplayModes.C3_DISPLAYMODE_WAIT_COR;
                case WAIT_NUM:
                    return C3DisplayModes.C3_DISPLAYMODE_WAIT_NUM;
                case WAIT_VAL:
                    return C3DisplayModes.C3_DISPLAYMODE_WAIT_VAL;
                case WAIT_VAL_ANN:
                    return C3DisplayModes.C3_DISPLAYMODE_WAIT_VAL_ANN;
                case WAIT_VAL_ANN_COR:
                    return C3DisplayModes.C3_DISPLAYMODE_WAIT_VAL_ANN_COR;
                default:
                    return null;
            }
        }

        /**
         * Reverse of toC3DisplayMode. A C3DisplayModes value with no case returns null, and a null
         * argument throws NullPointerException.
         */
        public static Options fromC3DisplayMode(final C3DisplayModes option) {
            switch (option) {
                case C3_DISPLAYMODE_BREAKABLE:
                    return Options.BREAKABLE;
                case C3_DISPLAYMODE_WAIT_KEY:
                    return Options.WAIT_KEY;
                case C3_DISPLAYMODE_WAIT_ANN:
                    return Options.WAIT_ANN;
                case C3_DISPLAYMODE_WAIT_COR:
                    return Options.WAIT_COR;
                case C3_DISPLAYMODE_WAIT_NUM:
                    return Options.WAIT_NUM;
                case C3_DISPLAYMODE_WAIT_VAL:
                    return Options.WAIT_VAL;
                case C3_DISPLAYMODE_WAIT_VAL_ANN:
                    return Options.WAIT_VAL_ANN;
                case C3_DISPLAYMODE_WAIT_VAL_ANN_COR:
                    return Options.WAIT_VAL_ANN_COR;
                default:
                    return null;
            }
        }
    }

    /**
     * Protocol versions whose wire strings are decimal numbers. findVersion turns a received
     * string into a constant, and supportsVersion compares two constants by parsing their strings
     * as floats.
     */
    enum ProtocolVersions {
        @SerializedName("0.1")
        V0_1,
        @SerializedName("0.2")
        V0_2,
        @SerializedName("0.3")
        V0_3,
        @SerializedName("0.4")
        V0_4,
        /**
         * V1_0 is the last declared constant, and toFloat parses its name to 1.0f, above every 0.x
         * entry.
         */
        @SerializedName("1.0")
        V1_0;

        /**
         * Walks values() in declaration order and compares value with the string that
         * Utils.getSerializedName returns for each constant, so a match must be exact. Example:
         * 0.3 returns V0_3, while 1 or 1.00 returns null even though they equal 1.0 as numbers. An
         * unknown version such as 2.0 also returns null, and a null value throws
         * NullPointerException at equals.
         */
        public static ProtocolVersions findVersion(final String value) {
            for (ProtocolVersions protocolVersion : ProtocolVersions.values()) {
                if (value.equals(Utils.getSerializedName(protocolVersion))) {
                    return protocolVersion;
                }
            }
            return null;
        }

        /**
         * Builds a fixed-size list with Arrays.asList, so calling add or remove on it throws
         * UnsupportedOperationException. Each constant is named here explicitly, so a newly
         * declared version is not reported as supported until it is added to this list too.
         */
        public static List<ProtocolVersions> supportedVersions() {
            return Arrays.asList(ProtocolVersions.V0_1,
                    ProtocolVersions.V0_2,
                    ProtocolVersions.V0_3,
                    ProtocolVersions.V0_4,
                    ProtocolVersions.V1_0);
        }

        /**
         * Parses the serialized string as a float. If Utils.getSerializedName returns null, the
         * version counts as 0.0f, below any version that parses to a positive number. A
         * non-numeric string would make Float.parseFloat throw NumberFormatException. Example:
         * V0_4 becomes 0.4f and V1_0 becomes 1.0f.
         */
        private float toFloat() {
            final String sn = Utils.getSerializedName(this);
            if (sn != null) {
                return Float.parseFloat(sn);
            } else {
                return 0.0f;
            }
        }

        /**
         * True when this version is at least the given one, compared as floats. Example:
         * V1_0.supportsVersion(V0_3) is 1.0f >= 0.3f, which is true, and
         * V0_2.supportsVersion(V0_4) is 0.2f >= 0.4f, which is false. Because the strings compare
         * as decimals, a name such as 0.10 would compare equal to 0.1 and below 0.2. A null
         * argument throws NullPointerException.
         */
        public boolean supportsVersion(final ProtocolVersions protocolVersion) {
            return this.toFloat() >= protocolVersion.toFloat();
        }
    }

    /**
     * Event type names, lowercase on the wire. The enum has no methods, so it exists only for Gson
     * to read and write these tags in messages.
     */
    enum Events {
        @SerializedName("c3command")
        C3COMMAND,
        @SerializedName("c3response")
        C3RESPONSE,
        @SerializedName("posmessage")
        POSMESSAGE,
        @SerializedName("getstring")
        GETSTRING,
        @SerializedName("security")
        SECURITY,
        @SerializedName("salesconfirmation")
        SALESCONFIRMATION,
        @SerializedName("printticket")
        PRINTTICKET,
        @SerializedName("displayimage")
        DISPLAYIMAGE,
        @SerializedName("clearscreen")
        CLEARSCREEN,
        @SerializedName("barcode")
        BARCODE,
        /**
         * The last constant has no semicolon after it, which Java allows only because no members
         * follow. Adding a method to this enum requires a semicolon here first.
         */
        @SerializedName("pclutils")
        PCLUTILS
    }
}
