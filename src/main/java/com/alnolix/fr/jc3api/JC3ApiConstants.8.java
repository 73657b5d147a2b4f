package com.alnolix.fr.jc3api;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public interface JC3ApiConstants {

	// C3OPERATIONS
	// ============
	public enum C3Operations {
		;

		// C3 OPERATION DESCRIPTORS
		private int numCriteria_ = 0;
		private String operation_ = null;
		private String tenderType_ = null;
		private String readerType_ = null;
		private String autoType_ = null;
		private String option_ = null;
		private String typeFacture_ = null;
		private boolean paymentOperation_ = true;
		private boolean unbreakableOperation_ = false;
		String label_ = null;
		
		C3Operations(String operation,
				String tenderType,
				String readerType,
				String autoType,
				String option,
				String typeFacture,
				boolean paymentOperation,
				boolean unbreakableOperation,
				String label){
			this.operation_=operation;
			if (this.operation_!=null){
				this.numCriteria_++;
			}
			this.tenderType_=tenderType;
			if (this.tenderType_!=null){
				this.numCriteria_++;
			}
			this.readerType_=readerType;
			if (this.readerType_!=null){
				this.numCriteria_++;
			}
			this.autoType_=autoType;
			if (this.autoType_!=null){
				this.numCriteria_++;
			}
			this.option_=option;
			if (this.option_!=null){
				this.numCriteria_++;
			}
			this.typeFacture_=typeFacture;
			if (this.typeFacture_!=null){
				this.numCriteria_++;
			}
			this.paymentOperation_=paymentOperation;
			this.unbreakableOperation_=unbreakableOperation;
			this.label_=label;
		}

        /**
         * The jc3api.c3oper.class system property is read on every call, so the format can change
         * while running. A name other than the two built-in classes creates a new instance on each
         * call.
         */
        @Override
        public String toString() {
            String out;
            String c3OperClass = System.getProperty("jc3api.c3oper.class", JC3ApiConstants.C3PARAM_C3OPER_CLASS_DEFAULT);
            C3OperationsString c3Oper = null;

            if (c3OperClass.equals(JC3ApiConstants.C3OPER_CLASS_STD.getClass().getName()))
                c3Oper = JC3ApiConstants.C3OPER_CLASS_STD;
            else if (c3OperClass.equals(JC3ApiConstants.C3OPER_CLASS_EXT.getClass().getName()))
                c3Oper = JC3ApiConstants.C3OPER_CLASS_EXT;
            else {
                // If the class cannot be loaded, created or cast, the stack trace is printed and
                // toString returns null.
                try {
                    c3Oper = (JC3ApiConstants.C3OperationsString)(Class.forName(c3OperClass).newInstance());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            out = (c3Oper == null) ? null : c3Oper.toString(this);

            return out;
        }


        public String getOperation(){
			return operation_;
		}
		public String getTenderType(){
			return tenderType_;
		}
		public String getReaderType(){
			return readerType_;
		}
		public String getAutoType(){
			return autoType_;
		}
		public String getOption(){
			return option_;
		}
		public String getTypeFacture(){
			return typeFacture_;
		}
		public String getLabel(){
			return label_;
		}
		public boolean isPaymentOperation(){
			return paymentOperation_;
		}
		/**
		 * Holds for every constant built with a null operation. nonNullValues leaves out exactly
		 * these.
		 */
		public boolean isPCLOperation(){
			return (getOperation()==null);
		}
		public boolean isUnbreakableOperation(){
			return unbreakableOperation_;
		}
		private int getNumCriteria(){
			return numCriteria_;
		}
        /**
         * Null on either side never matches. Each '?' in the pattern matches any one character,
         * and the rest of the pattern must match exactly.
         */
        private static boolean match(String regex, String command) {
            boolean match = false;

            if (regex == null || command == null)
                return false;

            // This is a prefix match. Pattern "1?" matches "15" and also "157" (cut to "15"), but
            // not "1".
            if (command.length() < regex.length())
                return false;
            else if (command.length() > regex.length())
                command = command.substring(0, regex.length());

            if (regex.contains("?"))
                match = Pattern.matches(regex.replaceAll("\\?", "."), command);
            else
                match = regex.equals(command);

            return match;
        }

		/**
		 * Returns null for a null command or when no constant fits. A constant fits only when
		 * every one of its non-null descriptors matches the command. A null descriptor never
		 * counts, so matchCriteria can reach numCriteria only this way.
		 */
		public static C3Operations findOperation(JC3ApiC3Cmde cmde){
			C3Operations oper = null;
			if(cmde == null)
				return oper;
			for(C3Operations oper_loop: values()) {
				// Constants with no descriptors could never be told apart, so they are never
				// returned.
				if (oper_loop.getNumCriteria()!=0) {
					int matchCriteria = 0;
					if (match(oper_loop.getOperation(), cmde.getcOperation())) {
						matchCriteria++;
					}
					if (match(oper_loop.getTenderType(), cmde.getcTenderType())) {
						matchCriteria++;
					}
					if (match(oper_loop.getReaderType(), cmde.getcReaderType())) {
						matchCriteria++;
					}
					if (match(oper_loop.getAutoType(), cmde.getcAutoType())) {
						matchCriteria++;
					}
					if (match(oper_loop.getOption(), cmde.getcOption())) {
						matchCriteria++;
					}
					if (match(oper_loop.getTypeFacture(), cmde.getcTypeFacture())) {
						matchCriteria++;
					}
					// The most specific match wins. Because of the strict '>', a tie keeps the
					// constant declared first.
					if (matchCriteria==oper_loop.getNumCriteria() && (oper==null || oper_loop.getNumCriteria()>oper.getNumCriteria())){
						oper=oper_loop;
					}
				}
			}
			// The table result is then refined from command content. A void-last becomes
			// void-by-reference when a dossier number is present, or void-by-payment-ID for an
			// extended command carrying one.
			if (oper == C3_OPERATION_VOID_LAST) {
                if (JC3ApiUtils.c3FieldNotEmpty(cmde.getcNumDossier()))
                    oper = C3_OPERATION_VOID_REF;
                else if (cmde instanceof JC3ApiC3CmdeExt) {
                    if (((JC3ApiC3CmdeExt) cmde).getFFUPaymentID() != null) {
                        oper = C3_OPERATION_VOID_PAYMENTID;
                    }
                }
            } else if (oper == C3_OPERATION_TRANSPARENT_MODE_PRINT_TEXT && cmde.getTicket() != null) {
                // any of these control bytes turns a text print into a document print
                for (byte b : cmde.getTicket()) {
                    if (b == 16 ||
                            b == 17 ||
                            b == 18 ||
                            b == 19 ||
                            b == 28) {
                        oper = C3_OPERATION_TRANSPARENT_MODE_PRINT_DOCUMENT;
                        break;
                    }
                }
            }
			return oper;
		}
		
		/**
		 * Exact, case-sensitive label lookup. The first constant in declaration order wins, and
		 * null or an unknown label gives null.
		 */
		public static C3Operations findOperation(String label){
			if(label == null){
				return null;
			}
			for(C3Operations oper_loop: C3Operations.values()){
				if(oper_loop.getLabel().equals(label)){
					return oper_loop;
				}
			}
			return null;
		}

		/**
		 * Only non-null descriptors are written, so the command's other fields keep their values.
		 * The same non-null object is changed and returned.
		 */
		public JC3ApiC3Cmde fillC3Cmde(JC3ApiC3Cmde cmde) {
			if (getOperation()!=null){
				cmde.setcOperation(this.getOperation());
			}
			if (getTenderType()!=null){
				cmde.setcTenderType(this.getTenderType());
			}
			if (getReaderType()!=null){
				cmde.setcReaderType(this.getReaderType());
			}
			if (getAutoType()!=null){
				cmde.setcAutoType(this.getAutoType());
			}
			if (getOption()!=null){
				cmde.setcOption(this.getOption());
			}
			if (getTypeFacture()!=null){
				cmde.setcTypeFacture(this.getTypeFacture());
			}
			return cmde;
		}

        /**
         * Constants with a null operation are left out.
         */
        public static C3Operations[] nonNullValues() {
            List<C3Operations> list = new ArrayList<C3Operations>();
            for (C3Operations oper : values()) {
                if (oper.getOperation() != null)
                    list.add(oper);
            }
            return list.toArray(new C3Operations[0]);
        }
	}

    /**
     * Turns an operation into the text returned by C3Operations.toString.
     */
    public interface C3OperationsString {
        String toString(C3Operations c3Cmde);
    }

    public static final JC3ApiConstants.C3OperationsString C3OPER_CLASS_STD = new C3OperationsStringStd();

    public static class C3OperationsStringStd implements C3OperationsString {
        @Override
        public String toString(C3Operations c3Cmde) {
            return c3Cmde.getLabel();
        }
    }

    public static final JC3ApiConstants.C3OperationsString C3OPER_CLASS_EXT = new C3OperationsStringExt();

    public static final String C3PARAM_C3OPER_CLASS_DEFAULT = JC3ApiConstants.C3OPER_CLASS_STD_NAME;

    public static class C3OperationsStringExt implements C3OperationsString {
        @Override
        public String toString(C3Operations c3Cmde) {
            // Fixed 9-character prefix, then a space and the label. For example, operation "X",
            // tender "AB", reader null, auto "1", option "C" and typeFacture null give "XAB  1C
            // " followed by the label. Single-character fields of any other length become a blank,
            // and two-character fields are cut to two.
            return "" +
                    ((c3Cmde.getOperation() == null || c3Cmde.getOperation().length() != 1) ? " " : c3Cmde.getOperation()) +                      // operation
                    ((c3Cmde.getTenderType() == null || c3Cmde.getTenderType().length() <= 0) ? " " : c3Cmde.getTenderType().substring(0, 1)) +    // tenderType (1)
                    ((c3Cmde.getTenderType() == null || c3Cmde.getTenderType().length() <= 1) ? " " : c3Cmde.getTenderType().substring(1, 2)) +    // tenderType (2)
                    ((c3Cmde.getReaderType() == null || c3Cmde.getReaderType().length() <= 0) ? " " : c3Cmde.getReaderType().substring(0, 1)) +    // readerType (1)
                    ((c3Cmde.getReaderType() == null || c3Cmde.getReaderType().length() <= 1) ? " " : c3Cmde.getReaderType().substring(1, 2)) +    // readerType (2)
                    ((c3Cmde.getAutoType() == null   || c3Cmde.getAutoType().length() != 1)   ? " " : c3Cmde.getAutoType()) +                       // autoType
                    ((c3Cmde.getOption() == null     || c3Cmde.getOption().length() <= 0)     ? " " : c3Cmde.getOption().substring(0, 1)) +      // option (1)
                    ((c3Cmde.getOption() == null     || c3Cmde.getOption().length() <= 1)     ? " " : c3Cmde.getOption().substring(1, 2)) +      // option (2)
                    ((c3Cmde.getTypeFacture() == null || c3Cmde.getTypeFacture().length() != 1) ?  " " : c3Cmde.getTypeFacture()) +                 // typeFacture
                    " " + c3Cmde.getLabel();
        }
    }

	// C3DISPLAYMODES
	// ==============
	public enum C3DisplayModes {
		C3_DISPLAYMODE_WAIT_NONE			(0,		"NO_WAIT"),
		C3_DISPLAYMODE_WAIT_KEY				(1,		"WAIT_KEY"),
		C3_DISPLAYMODE_WAIT_1SEC			(2,		"WAIT_1_SEC"),
		C3_DISPLAYMODE_IMG_TYPE				(7,		"IMG_TYPE"),
		C3_DISPLAYMODE_IMG_BLOCK			(6,		"IMG_BLOCK"),
		C3_DISPLAYMODE_IMG_BLOCK_END		(5,		"IMG_BLOCK_END"),
		C3_DISPLAYMODE_WAIT_VAL				(0x81,	"WAIT_VAL"),
		C3_DISPLAYMODE_WAIT_ANN				(0x82,	"WAIT_ANN"),
		C3_DISPLAYMODE_WAIT_COR				(0x84,	"WAIT_COR"),
		C3_DISPLAYMODE_WAIT_NUM				(0x88,	"WAIT_NUM"),
		/**
		 * The combined modes are bitwise ORs of the single wait modes: 0x83 = 0x81|0x82, 0x85 =
		 * 0x81|0x84 and 0x87 = 0x81|0x82|0x84.
		 */
		C3_DISPLAYMODE_WAIT_VAL_ANN			(0x83,	"WAIT_VAL|ANN"),
		C3_DISPLAYMODE_WAIT_VAL_COR			(0x85,	"WAIT_VAL|COR"),
		C3_DISPLAYMODE_WAIT_VAL_ANN_COR		(0x87,	"WAIT_VAL|ANN|COR"),
		C3_DISPLAYMODE_BREAKABLE			(0xC2,	"BREAKABLE");

		private int mode_;
		private String label_;
		C3DisplayModes(int mode, String label) {
			mode_ = mode;
			label_ = label;
		}
		public int getMode() {
			return mode_;
		}
		public String getLabel() {
			return label_;
		}
		public static String getInfo(int mode) {
			// 0x81 gives "0x81-WAIT_VAL". A code with no constant gives only the hex part, such as
			// "0x99".
			String displayModeInfo = String.format("0x%02X", mode);
			C3DisplayModes displayMode = JC3ApiConstants.C3DisplayModes.findMode(mode);
			if(displayMode != null)
				displayModeInfo += "-" + displayMode.getLabel();

			return displayModeInfo;
		}
		/**
		 * Codes are compared exactly, with no bit masking, so a combination that is not declared
		 * returns null.
		 */
		public static C3DisplayModes findMode(int mode){
			for(C3DisplayModes displayMode: values()){
				if(displayMode.getMode() == mode){
					return displayMode;
				}
			}
			return null;
		}
		public static C3DisplayModes findLabel(String label){
			if(label == null)
				return null;
			for(C3DisplayModes displayMode: values()){
				if(displayMode.getLabel().equals(label)){
					return displayMode;
				}
			}
			return null;
		}
	}
	
	// C3KEYS
	// ======
	public enum C3Keys {
		C3_KEY_NOKEY			(0x43, "NO_KEY"),
		C3_KEY_CANCELLATION		(0x41, "KEY_ANN"),
		C3_KEY_CORRECTION		(0x45, "KEY_COR"),
		C3_KEY_VALIDATION		(0x12, "KEY_VAL"),
		C3_KEY_NUMERIC_0		(0x30, "KEY_NUM_0"),
		C3_KEY_NUMERIC_1		(0x31, "KEY_NUM_1"),
		C3_KEY_NUMERIC_2		(0x32, "KEY_NUM_2"),
		C3_KEY_NUMERIC_3		(0x33, "KEY_NUM_3"),
		C3_KEY_NUMERIC_4		(0x34, "KEY_NUM_4"),
		C3_KEY_NUMERIC_5		(0x35, "KEY_NUM_5"),
		C3_KEY_NUMERIC_6		(0x36, "KEY_NUM_6"),
		C3_KEY_NUMERIC_7		(0x37, "KEY_NUM_7"),
		C3_KEY_NUMERIC_8		(0x38, "KEY_NUM_8"),
		C3_KEY_NUMERIC_9		(0x39, "KEY_NUM_9");
		private int key_;
		private String label_;
		C3Keys(int key, String label){
			key_ = key;
			label_ = label;
		}
		public int getKey(){
			return key_;
		}
		public String getLabel(){
			return label_;
		}
		public static String getInfo(int key) {
			// 0x12 gives "0x12-KEY_VAL". An unknown code gives the hex part alone.
			String keyInfo = String.format("0x%02X", key);
			C3Keys foundKey = JC3ApiConstants.C3Keys.findKey(key);
			if(foundKey != null)
				keyInfo += "-" + foundKey.getLabel();

			return keyInfo;
		}
		public static C3Keys findKey(int key){
			for(C3Keys keys: values()){
				if(keys.getKey() == key){
					return keys;
				}
			}
			return null;
		}
	}

    /**
     * C3Agent errors list
     */
    public enum C3AgentErrors {
        C3_AGENT_ERROR_INTERNAL_EXCEPTION(1200, "Internal Exception (check logs)"),
        C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE(1201, "Bad C3API extended mode"),
        C3_AGENT_ERROR_MISSING_METHOD_PARAMETER(1202, "Missing method parameter"),
        C3_AGENT_ERROR_INVALID_METHOD_PARAMETER(1203, "Invalid method parameter"),
        C3_AGENT_ERROR_INVALID_CONFIG_PARAMETER(1204, "Invalid configuration parameter"),
        C3_AGENT_ERROR_BATTERY_LEVEL_TOO_LOW(1205, "Battery level too low"),
        C3_AGENT_ERROR_BATTERY_LEVEL_FAILED(1206, "Failed to get battery level"),
        C3_AGENT_ERROR_PCL_DEVICE_SELECTION_FAILED(1220, "Failed to select / activate PCL device"),
        C3_AGENT_ERROR_PCL_START_FAILED(1221, "Failed to start PCL"),
        C3_AGENT_ERROR_C3_LOCK_FAILED(1240, "Failed to lock C3"),
        C3_AGENT_ERROR_C3_START_FAILED(1241, "Failed to start C3"),
        C3_AGENT_ERROR_C3NET_CONNECT_TIMEOUT(1260, "C3NET connection timeout"),
        C3_AGENT_ERROR_C3NET_CONNECT_REFUSED(1261, "C3NET connection refused"),
        C3_AGENT_ERROR_C3NET_READ_TIMEOUT(1262, "C3NET read timeout"),
        C3_AGENT_ERROR_C3NET_WRITE_TIMEOUT(1263, "C3NET write timeout"),
        C3_AGENT_ERROR_C3NET_PROTOCOL_ERROR(1264, "C3NET protocol error"),
        C3_AGENT_ERROR_C3NET_SESSION_NOT_CONFIRMED(1265, "C3NET session accepted but not confirmed"),
        C3_AGENT_ERROR_C3NET_SESSION_CLOSED_BY_PEER(1266, "C3NET session closed by peer");
        private int error_;
        private String label_;
        C3AgentErrors(int error, String label){
            error_ = error;
            label_ = label;
        }
        public int getError(){
            return error_;
        }
        public String getLabel(){
            return label_;
        }
        /**
         * Returns null for a code that is not in the list.
         */
        public static C3AgentErrors findError(int error){
            for(C3AgentErrors errors: values()){
                if(errors.getError() == error){
                    return errors;
                }
            }
            return null;
        }
    }
}
