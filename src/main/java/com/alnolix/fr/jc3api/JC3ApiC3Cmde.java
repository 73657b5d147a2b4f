/*
 * Models a fixed 384-byte C3 command frame as named text fields at fixed offsets, and loads such
 * frames from binary files. The JC3ApiC3CmdeFields table supplies each field's name, offset,
 * length and flags, and every typed getter and setter reads or writes its slice of the buffer
 * through the inherited getField and setField. Some setters normalise the value first: amounts
 * through formatN12, and the terminal, cash and ticket numbers through formatN8. The file loaders
 * check the file size, split the content into equal frames and build a standard or extended
 * command for each. Besides the fixed buffer, an instance can carry a ticket image, and the APDU
 * and JSON data held by the parent class, all of which dumpToLog prints.
 */
package com.alnolix.fr.jc3api;

import com.alnolix.de.jlog.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Supplies the C3 command layout to JC3ApiC3Frame. The frame name, the field table and the size
 * all come from overrides further down.
 */
public class JC3ApiC3Cmde extends JC3ApiC3Frame implements JC3ApiConstants {

    /**
     * Ticket image attached to the command. It is kept outside the fixed buffer, is stored as
     * given by setTicket, and stays null unless set.
     */
    protected byte[] ticket_;

    /**
     * Field layout of the 384-byte frame. Each field starts where the previous one ends (0+12=12,
     * 12+3=15, and so on), and FFU ends at 275+109=384, so any change to a length must shift every
     * later offset.
     */
    public enum JC3ApiC3CmdeFields implements JC3ApiC3Frame.JC3ApiC3FrameFields {
        /**
         * Arguments are name, offset, length, sensitive flag and enumeration flag. The sensitive
         * flag is set only on cPan, cCryptoVAD, the two validity dates and cIso2, and the
         * enumeration flag only on fields that have an *Enum accessor below.
         */
        C3CMDE_FIELD_CAMOUNT("cAmount", 0, 12, false, false),
        C3CMDE_FIELD_CCURRENCY("cCurrency", 12, 3, false, true),
        C3CMDE_FIELD_CAMOUNT2("cAmount2", 15, 12, false, false),
        C3CMDE_FIELD_CCURRENCY2("cCurrency2", 27, 3, false, true),
        C3CMDE_FIELD_COPERATION("cOperation", 30, 1, false, true),
        C3CMDE_FIELD_CTENDERTYPE("cTenderType", 31, 2, false, true),
        C3CMDE_FIELD_CREADERTYPE("cReaderType", 33, 2, false, true),
        C3CMDE_FIELD_CCUSTOMERPRESENT("cCustomerPresent", 35, 1, false, false),
        C3CMDE_FIELD_CTERMNUM("cTermNum", 36, 8, false, false),
        C3CMDE_FIELD_CCASHNUM("cCashNum", 44, 8, false, false),
        C3CMDE_FIELD_CTRNSNUM("cTrnsNum", 52, 4, false, false),
        C3CMDE_FIELD_CPAN("cPan", 56, 19, true, false),
        C3CMDE_FIELD_CCRYPTOVAD("cCryptoVAD", 75, 3, true, false),
        C3CMDE_FIELD_CDATEINITVAL("cDateInitValidite", 78, 4, true, false),
        C3CMDE_FIELD_CDATEFINVAL("cDateFinValidite", 82, 4, true, false),
        C3CMDE_FIELD_CISO2("cIso2", 86, 40, true, false),
        C3CMDE_FIELD_CAUTOTYPE("cAutoType", 126, 1, false, true),
        C3CMDE_FIELD_CNUMCONTEXTE("cNumContexte", 127, 8, false, false),
        C3CMDE_FIELD_CNUMAUTO("cNumAuto", 135, 9, false, false),
        C3CMDE_FIELD_CCTRLCHEQUE("cCtrlCheque", 144, 1, false, false),
        C3CMDE_FIELD_CIDENTCHEQUE("cIdentCheque", 145, 1, false, false),
        C3CMDE_FIELD_CCMC7("cCmc7", 146, 35, false, false),
        C3CMDE_FIELD_CUSERDATA1("cUserData1", 181, 32, false, false),
        C3CMDE_FIELD_CUSERDATA2("cUserData2", 213, 32, false, false),
        C3CMDE_FIELD_COPTION("cOption", 245, 8, false, false),
        C3CMDE_FIELD_CTUTORIALMODE("cTutorialMode", 253, 1, false, false),
        C3CMDE_FIELD_CNUMTICKET("cNumTicket", 254, 8, false, false),
        C3CMDE_FIELD_CNUMDOSSIER("cNumDossier", 262, 12, false, false),
        C3CMDE_FIELD_CTYPEFACTURE("cTypeFacture", 274, 1, false, true),
        /**
         * FFU fills the rest of the frame. setFFUTerminalIpAddress writes a tagged value into it
         * starting at offset 282.
         */
        C3CMDE_FIELD_FFU("FFU", 275, 109, false, false);

        private String name_;
        private int offset_;
        private int length_;
        private boolean sensitive_;
        private boolean enumeration_;

        /**
         * The parameter is named enum_ because enum is a reserved word in Java.
         */
        JC3ApiC3CmdeFields(String name, int offset, int length, boolean sensitive, boolean enum_) {
            this.name_ = name;
            this.offset_ = offset;
            this.length_ = length;
            this.sensitive_ = sensitive;
            this.enumeration_ = enum_;
        }

        public String getName() {
            return name_;
        }

        public int getOffset() {
            return offset_;
        }

        public int getLength() {
            return length_;
        }

        public boolean isSensitive() {
            return sensitive_;
        }

        public boolean isEnum() { return enumeration_; }
    }

    /**
     * Creates a command whose buffer content is whatever JC3ApiC3Frame sets up by default.
     */
    public JC3ApiC3Cmde() throws IllegalArgumentException {
        super();
    }

    /**
     * Builds a command from existing raw frame bytes. getCommandsFromFile uses it once for each
     * 384-byte slice of a file.
     */
    public JC3ApiC3Cmde(byte[] buffer) throws IllegalArgumentException {
        super();
        setBuffer(buffer);
    }

    /**
     * Size of the standard frame, equal to the end offset of FFU. getC3FrameSize delegates here,
     * so a subclass that overrides this method also changes the size the parent class uses.
     */
    protected int getC3CmdeSize() {
        return 384;
    }

    /**
     * Builds a command with its terminal number already set. The argument must be exactly 8
     * characters and numeric, otherwise an IllegalArgumentException is thrown before any field is
     * written.
     */
    public JC3ApiC3Cmde(String tpvNumber) throws IllegalArgumentException {
        this();

        if (tpvNumber == null) {
            throw new IllegalArgumentException("Bad tpv number (null)");
        }
        if (tpvNumber.length() != 8) {
            throw new IllegalArgumentException("Bad tpv number `" + tpvNumber + "', expecting length 8");
        }
        if (!JC3ApiUtils.isN(tpvNumber)) {
            throw new IllegalArgumentException("Bad tpv number `" + tpvNumber + "', not numeric");
        }
        // The value is already 8 numeric characters here, so the formatN8 call inside setcTermNum
        // receives a value of the full field width.
        setcTermNum(tpvNumber);
    }

    public String getC3FrameName() {
        return "C3 command";
    }

    public JC3ApiC3FrameFields[] getC3FrameFields() {
        return JC3ApiC3CmdeFields.values();
    }

    protected int getC3FrameSize() {
        return getC3CmdeSize();
    }

    /**
     * Does nothing unless a logger is given and debug logging is on. It logs the hex dump of the
     * buffer returned by JC3ApiUtils.pciMaskC3Cmde, not getBuffer() directly, then each optional
     * attachment that is present, then the per-field listing.
     */
    public void dumpToLog(Logger logger) {
        if (logger != null && logger.isDebugEnabled()) {
            byte[] buff = JC3ApiUtils.pciMaskC3Cmde(this);
            logger.debug(getC3FrameName() + " buffer (" + buff.length + " bytes):" + LogUtil.getBinaryToHexDump(buff, 0, buff.length));

            if (apdu_ != null) {
                logger.debug(getC3FrameName() + " additional APDU (" + apdu_.length + " bytes):" + LogUtil.getBinaryToHexDump(apdu_, 0, apdu_.length));
            }
            if (ticket_ != null) {
                logger.debug(getC3FrameName() + " additional ticket (" + ticket_.length + " bytes):" + LogUtil.getBinaryToHexDump(ticket_, 0, ticket_.length));
            }
            if (json_ != null) {
                // The JSON is printed as text after the LS separator taken from the inherited
                // constants, not as a hex dump.
                logger.debug(getC3FrameName() + " additional JSON (" + json_.length() + " chars):" + LS + json_);
            }
            logC3Fields(logger, getC3FrameName());
        }
    }

    /**
     * Reads every frame from a file whose length must be a non-zero multiple of the frame size.
     * For example, a 768-byte file read in standard mode gives two commands. A missing file raises
     * IOException, while a wrong length raises IllegalArgumentException before the file is opened.
     */
    public static List<JC3ApiC3Cmde> getCommandsFromFile(String fileName, boolean isXC3Cmde) throws IOException {
        File file = new File(fileName);

        if (!file.exists()) {
            throw new IOException("c3cmde `" + fileName + "' file not found");
        }
        // Extended commands are 1024 bytes long, standard ones 384 bytes
        int size = isXC3Cmde ? 1024 : 384;

        long fileSize = file.length();

        if (fileSize == 0 || (fileSize % size) != 0) {
            throw new IllegalArgumentException("c3cmde file `" + fileName + "' does not contain an exact number of C3 commands (expected C3 command size = " + size + " bytes)");
        }
        InputStream is = null;
        Reader isr = null;

        // A LinkedList is used here. The empty-file path of getCommandsFromFileAny returns an
        // ArrayList instead, so callers should depend only on the List interface.
        List<JC3ApiC3Cmde> commands = new LinkedList<JC3ApiC3Cmde>();

        try {
            is = new FileInputStream(file);
            // Reads through a Reader in the configured charset, one character per frame byte. Each
            // character's low 8 bits become the byte, so the frame content depends on
            // JC3ApiParams.getCharset().
            isr = new InputStreamReader(is, JC3ApiParams.getCharset());
            int nbCommands = (int) (fileSize / size);

            for (int i = 0; i < nbCommands; i++) {
                byte[] buffer = new byte[size];
                for (int j = 0; j < size; j++) {
                    int readRes = isr.read();
                    // Guards against the reader running out before the expected number of
                    // characters, which the earlier byte-length check alone does not rule out.
                    if (readRes == -1) {
                        throw new IOException("Unexpected EOF while reading file");
                    }
                    buffer[j] = (byte) (readRes & 0xff);
                }
                JC3ApiC3Cmde cde;
                if (!isXC3Cmde) {
                    cde = new JC3ApiC3Cmde(buffer);
                } else {
                    // Extended mode wraps each 1024-byte slice in JC3ApiC3CmdeExt. The list is
                    // still typed as the base class.
                    cde = new JC3ApiC3CmdeExt(buffer);
                }
                commands.add(cde);
            }

        } finally {
            // Closing the InputStreamReader also closes the wrapped FileInputStream.
            if (isr != null) {
                isr.close();
            }
        }
        return commands;
    }

    /**
     * Shortcut for standard 384-byte frames only.
     */
    public static List<JC3ApiC3Cmde> getCommandsFromFile(String fileName) throws IOException {
        return getCommandsFromFile(fileName, false);
    }

    /**
     * Chooses the frame size from the file length. Divisibility by 1024 is tested first, so a
     * 3072-byte file, which is also 8 x 384, is read as three extended frames. A 1152-byte file (3
     * x 384) is read as standard, and a 1000-byte file is rejected.
     */
    public static List<JC3ApiC3Cmde> getCommandsFromFileAny(String fileName, boolean getEmpty) throws IOException {
        File file = new File(fileName);

        if (!file.exists()) {
            throw new IOException("c3cmde `" + fileName + "' file not found");
        }
        long fileSize = file.length();

        // An empty file is accepted only when getEmpty is true. It then yields one blank extended
        // command. An empty file with getEmpty false falls through to the exception below.
        if (fileSize == 0 && getEmpty) {
            List<JC3ApiC3Cmde> commands = new ArrayList<JC3ApiC3Cmde>();
            commands.add(new JC3ApiC3CmdeExt());
            return commands;
        }
        if (fileSize != 0 && ((fileSize % 1024) == 0 || (fileSize % 384) == 0)) {
            boolean isXC3Cmde = (fileSize % 1024) == 0;
            return getCommandsFromFile(fileName, isXC3Cmde);
        }
        throw new IllegalArgumentException("c3cmde file `" + fileName + "' does not contain an exact number of C3 commands");
    }

    /**
     * Static form of getBuffer(). A null argument throws NullPointerException.
     */
    public static byte[] toBuffer(JC3ApiC3Cmde c3Cmde) {
        return c3Cmde.getBuffer();
    }

    public String getcAmount() {
        return getField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CAMOUNT);
    }

    public void setcAmount(String cAmount) {
        // Normalised through formatN12 to fit the 12-character amount field, and the same applies
        // to cAmount2.
        cAmount = JC3ApiUtils.formatN12(cAmount);
        setField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CAMOUNT, cAmount);
    }

    public String getcCurrency() {
        return getField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CCURRENCY);
    }

    public void setcCurrency(String cCurrency) {
        setField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CCURRENCY, cCurrency);
    }

    public C3Currencies getcCurrencyEnum() {
        return C3Currencies.findCodeNum(getcCurrency());
    }

    public void setcCurrencyEnum(C3Currencies currencyEnum) {
        // A null enum leaves the field unchanged instead of clearing it. The other *Enum setters
        // in this class follow the same rule.
        if (currencyEnum != null) {
            setcCurrency(currencyEnum.getCurrencyCodeNum());
        }
    }

    public String getcAmount2() {
        return getField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CAMOUNT2);
    }

    public void setcAmount2(String cAmount2) {
        cAmount2 = JC3ApiUtils.formatN12(cAmount2);
        setField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CAMOUNT2, cAmount2);
    }

    public String getcCurrency2() {
        return getField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CCURRENCY2);
    }

    public void setcCurrency2(String cCurrency2) {
        setField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CCURRENCY2, cCurrency2);
    }

    public C3Currencies getcCurrency2Enum() {
        return C3Currencies.findCodeNum(getcCurrency2());
    }

    public void setcCurrency2Enum(C3Currencies currencyEnum) {
        if (currencyEnum != null) {
            setcCurrency2(currencyEnum.getCurrencyCodeNum());
        }
    }

    public String getcOperation() {
        return getField(JC3ApiC3CmdeFields.C3CMDE_FIELD_COPERATION);
    }

    public void setcOperation(String cOperation) {
        setField(JC3ApiC3CmdeFields.C3CMDE_FIELD_COPERATION, cOperation);
    }

    public C3Operations getcOperationEnum() {
        // Unlike the other *Enum getters, this lookup receives the whole command rather than only
        // the field text, so C3Operations can look at more than cOperation.
        return C3Operations.findOperation(this);
    }

    public void setcOperationEnum(C3Operations operationEnum) {
        if (operationEnum != null) {
            setcOperation(operationEnum.getOperation());
        }
    }

    public String getcTenderType() {
        return getField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CTENDERTYPE);
    }

    public void setcTenderType(String cTenderType) {
        setField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CTENDERTYPE, cTenderType);
    }

    public C3TenderTypes getcTenderTypeEnum() {
        return C3TenderTypes.findType(this.getcTenderType());
    }

    public void setcTenderTypeEnum(C3TenderTypes tenderTypeEnum) {
        if (tenderTypeEnum != null) {
            setcTenderType(tenderTypeEnum.getTenderType());
        }
    }

    public String getcReaderType() {
        return getField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CREADERTYPE);
    }

    public void setcReaderType(String cReaderType) {
        setField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CREADERTYPE, cReaderType);
    }

    public C3ReaderTypes getcReaderTypeEnum() {
        return C3ReaderTypes.findType(getcReaderType());
    }

    public void setcReaderTypeEnum(C3ReaderTypes readerTypeEnum) {
        if (readerTypeEnum != null) {
            setcReaderType(readerTypeEnum.getReaderType());
        }
    }

    /**
     * Reads the same cReaderType field as getcReaderTypeEnum but maps it through C3CardReaders.
     * The two setter pairs therefore overwrite each other.
     */
    public C3CardReaders getcCardReaderEnum() {
        return C3CardReaders.findReader(getcReaderType());
    }

    public void setcCardReaderEnum(C3CardReaders readerEnum) {
        if (readerEnum != null) {
            setcReaderType(readerEnum.getCardReader());
        }
    }

    public String getcCustomerPresent() {
        return getField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CCUSTOMERPRESENT);
    }

    public void setcCustomerPresent(String cCustomerPresent) {
        setField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CCUSTOMERPRESENT, cCustomerPresent);
    }

    public String getcTermNum() {
        return getField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CTERMNUM);
    }

    public void setcTermNum(String cTermNum) {
        // Passed through formatN8 to fit the 8-character field, as are cCashNum and cNumTicket.
        // The constructor's strict checks do not apply on this path.
        cTermNum = JC3ApiUtils.formatN8(cTermNum);
        setField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CTERMNUM, cTermNum);
    }

    public String getcCashNum() {
        return getField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CCASHNUM);
    }

    public void setcCashNum(String cCashNum) {
        cCashNum = JC3ApiUtils.formatN8(cCashNum);
        setField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CCASHNUM, cCashNum);
    }

    public String getcTrnsNum() {
        return getField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CTRNSNUM);
    }

    public void setcTrnsNum(String cTrnsNum) {
        // Written as given, without formatting. The caller must supply the 4-character form.
        setField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CTRNSNUM, cTrnsNum);
    }

    /**
     * Gets 'cPan' C3Cmde variable
     *
     * @return C3CMDE 'cPan'
     */
    public String getcPan() {
        return getField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CPAN);
    }

    /**
     * Sets 'cPan' C3Cmde variable and pads Left with '?'
     *
     * @param cPan card number
     */
    public void setcPan(String cPan) {
        // Left-pads with '?' up to the 19-character width. For example, a 16-character value
        // becomes three '?' followed by the value. Longer values are passed on unpadded, and a
        // null argument throws NullPointerException at length().
        StringBuilder sb = new StringBuilder();
        if(cPan.length()<19){
	        // The bound is computed again on each pass but stays constant, because cPan itself is
	        // never changed.
	        for (int i = 0; i < 19-cPan.length(); i++) {
	            sb.append("?");
	        }
        }
        sb.append(cPan);
        setField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CPAN, sb.toString());
    }

    /**
     * Sets 'cPan' C3Cmde variable and pads Right with '?'
     *
     * @param cPan card number
     */
    public void setcPanPadR(String cPan) {
        StringBuilder sb = new StringBuilder(cPan);
        // Right-pads to 19 characters, so a 16-character value gets three trailing '?'. Values of
        // 19 or more characters are left as they are.
        while (sb.length() < 19) {
            sb.append("?");
        }
        setField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CPAN, sb.toString());
    }

    public String getcCryptoVAD() {
        return getField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CCRYPTOVAD);
    }

    public void setcCryptoVAD(String cCryptoVAD) {
        setField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CCRYPTOVAD, cCryptoVAD);
    }

    public String getcDateInitValidite() {
        return getField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CDATEINITVAL);
    }

    public void setcDateInitValidite(String cDateInitValidite) {
        setField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CDATEINITVAL, cDateInitValidite);
    }

    public String getcDateFinValidite() {
        return getField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CDATEFINVAL);
    }

    public void setcDateFinValidite(String cDateFinValidite) {
        setField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CDATEFINVAL, cDateFinValidite);
    }

    public String getcIso2() {
        return getField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CISO2);
    }

    public void setcIso2(String cIso2) {
        setField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CISO2, cIso2);
    }

    public String getcAutoType() {
        return getField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CAUTOTYPE);
    }

    public void setcAutoType(String cAutoType) {
        setField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CAUTOTYPE, cAutoType);
    }

    public C3AutoTypes getcAutoTypeEnum() {
        return C3AutoTypes.findType(getcAutoType());
    }

    public void setcAutoTypeEnum(C3AutoTypes autoTypeEnum) {
        if (autoTypeEnum != null) {
            setcAutoType(autoTypeEnum.getAutoType());
        }
    }

    public String getcNumContexte() {
        return getField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CNUMCONTEXTE);
    }

    public void setcNumContexte(String cNumContexte) {
        setField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CNUMCONTEXTE, cNumContexte);
    }

    public String getcNumAuto() {
        return getField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CNUMAUTO);
    }

    public void setcNumAuto(String cNumAuto) {
        setField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CNUMAUTO, cNumAuto);
    }

    public String getcCtrlCheque() {
        return getField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CCTRLCHEQUE);
    }

    public void setcCtrlCheque(String cCtrlCheque) {
        setField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CCTRLCHEQUE, cCtrlCheque);
    }

    public String getcIdentCheque() {
        return getField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CIDENTCHEQUE);
    }

    public void setcIdentCheque(String cIdentCheque) {
        setField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CIDENTCHEQUE, cIdentCheque);
    }

    public String getcCmc7() {
        return getField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CCMC7);
    }

    public void setcCmc7(String cCmc7) {
        setField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CCMC7, cCmc7);
    }

    public String getcUserData1() {
        return getField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CUSERDATA1);
    }

    public void setcUserData1(String cUserData1) {
        setField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CUSERDATA1, cUserData1);
    }

    public String getcUserData2() {
        return getField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CUSERDATA2);
    }

    public void setcUserData2(String cUserData2) {
        setField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CUSERDATA2, cUserData2);
    }

    public String getcOption() {
        return getField(JC3ApiC3CmdeFields.C3CMDE_FIELD_COPTION);
    }

    public void setcOption(String cOption) {
        setField(JC3ApiC3CmdeFields.C3CMDE_FIELD_COPTION, cOption);
    }

    public String getcTutorialMode() {
        return getField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CTUTORIALMODE);
    }

    public void setcTutorialMode(String cTutorialMode) {
        setField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CTUTORIALMODE, cTutorialMode);
    }

    public String getcNumTicket() {
        return getField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CNUMTICKET);
    }

    public void setcNumTicket(String cNumTicket) {
        cNumTicket = JC3ApiUtils.formatN8(cNumTicket);
        setField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CNUMTICKET, cNumTicket);
    }

    public String getcNumDossier() {
        return getField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CNUMDOSSIER);
    }

    public void setcNumDossier(String cNumDossier) {
        setField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CNUMDOSSIER, cNumDossier);
    }

    public String getcTypeFacture() {
        return getField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CTYPEFACTURE);
    }

    public C3FolderTypes getcTypeFactureEnum() {
        return C3FolderTypes.findType(getcTypeFacture());
    }

    public void setcTypeFacture(String cTypeFacture) {
        setField(JC3ApiC3CmdeFields.C3CMDE_FIELD_CTYPEFACTURE, cTypeFacture);
    }

    public void setcTypeFactureEnum(C3FolderTypes typeFactureEnum) {
        if (typeFactureEnum != null) {
            setcTypeFacture(typeFactureEnum.getFolderType());
        }
    }

    public String getFFU() {
        return getField(JC3ApiC3CmdeFields.C3CMDE_FIELD_FFU);
    }

    public void setFFU(String FFU) {
        setField(JC3ApiC3CmdeFields.C3CMDE_FIELD_FFU, FFU);
    }

    /**
     * Sets Terminal IP Address Host and Port in "B" field (FFU area)
     * @param IPHost Terminal IP Address Host
     * @param Port Terminal IP Address Port Number
     */
    public void setFFUTerminalIpAddress(String IPHost, String Port) {
        // Writes nothing if FFU already holds data, so an existing FFU content is never
        // overwritten by this method.
        if (JC3ApiUtils.c3FieldNotEmpty(getFFU())) {
            // An FFU field already exists
            return;
        }
        // For a host:port string of 13 characters, the layout is '^' at 282, outer length 16 at
        // 283 to 284, 'B' at 285, inner length 13 at 286 to 287, and the string at 288 to 300.
        String ipPortStr = IPHost + ":" + Port;
        setField("^", 282, 1);
        // The outer length counts the inner data plus 3: one character for the 'B' tag and two for
        // its own length, each length written as two characters by JC3ApiC3Tags.setLength.
        setField(JC3ApiC3Tags.setLength(ipPortStr.length() + 3), 283, 2);
        setField("B", 285, 1);
        setField(JC3ApiC3Tags.setLength(ipPortStr.length()), 286, 2);
        setField(ipPortStr, 288, ipPortStr.length());
        return;
    }

    /**
     * Gets Ticket buffer
     *
     * @return Returns ticket byte buffer
     */
    public byte[] getTicket() {
        return ticket_;
    }

    /**
     * Sets Ticket byte buffer
     *
     * @param ticket_ Ticket byte buffer (image)
     */
    public void setTicket(byte[] ticket_) {
        // The array reference is stored as passed, so later changes the caller makes to that array
        // show up in this command.
        this.ticket_ = ticket_;
    }

    /**
     * The standard command has no extension area. Tag writes are ignored here, and both lookups
     * below return null instead of empty values, so callers must check for null.
     */
    @Override
    protected void setTagValueToExtension(String tag, String strC3Message) {

    }

    @Override
    protected String[] getAllTagValuesFromExtension(String tag) {
        return null;
    }

    @Override
    public Map<String, String[]> getExtendedTags() {
        return null;
    }

}
