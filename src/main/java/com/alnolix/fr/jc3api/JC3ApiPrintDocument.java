/*
 * Builds a print document as a byte stream: text bytes mixed with single control bytes for font
 * modes, line widths, line ends and paper feed, plus barcode and logo blocks encoded as JSON and
 * framed by 0x1C bytes. Callers chain the builder methods; each one appends to the inherited
 * buffer in call order and returns the same instance. Barcode and logo blocks are small nested
 * objects whose setters check ranges. buildJsonString turns them into JSON with Gson, so their
 * field names become the JSON keys and null fields are left out. The logger, when present, only
 * receives a pretty-printed copy of each JSON block.
 */
package com.alnolix.fr.jc3api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

/**
 * @brief Document to print, built from text, barcodes and logos.
 */
public class JC3ApiPrintDocument extends JC3ApiByteBuffer {
    /**
     * When false, the setDefaultValues helpers set nothing, so width, height and rotation stay
     * null and Gson leaves them out unless the caller passes them; when true, every barcode built
     * without explicit sizes gets the defaults below.
     */
    protected final static boolean SEND_DEFAULT_VALUES = false;

    /**
     * Used only when SEND_DEFAULT_VALUES is true, and each must fit its setter range: height 100
     * is inside 30..400, width 384 is the lower bound of the unrotated 384..500 range, and square
     * width 250 is inside 100..400.
     */
    protected final static int DEFAULT_RECT_HEIGHT = 100;
    protected final static int DEFAULT_RECT_WIDTH = 384;
    protected final static int DEFAULT_SQUARE_WIDTH = 250;
    protected final static boolean DEFAULT_RECT_ROTATION = false;

    /**
     * Single control bytes placed between text bytes; each builder method below appends exactly
     * one of them.
     */
    protected final static byte CHAR_END_OF_LINE = (byte) 0x0A;
    protected final static byte CHAR_PAPER_FEED = (byte) 0x0C;
    protected final static byte CHAR_MODE_BOLD_ON = (byte) 0x06;
    protected final static byte CHAR_MODE_BOLD_OFF = (byte) 0x07;
    protected final static byte CHAR_MODE_REVERSE_ON = (byte) 0x08;
    protected final static byte CHAR_MODE_REVERSE_OFF = (byte) 0x09;
    protected final static byte CHAR_MODE_UNDERLINE_ON = (byte) 0x0E;
    protected final static byte CHAR_MODE_UNDERLINE_OFF = (byte) 0x0F;
    protected final static byte CHAR_16_CHARS_PER_LINE = (byte) 0x10;
    protected final static byte CHAR_26_CHARS_PER_LINE = (byte) 0x11;
    protected final static byte CHAR_30_CHARS_PER_LINE = (byte) 0x12;
    protected final static byte CHAR_40_CHARS_PER_LINE = (byte) 0x13;
    /**
     * Marks both the start and the end of each JSON barcode or logo block inside the byte stream.
     */
    protected static final byte CHAR_JSON_ESCAPE = (byte) 0x1C;

    /**
     * @brief Font modes to use with addText()
     */
    public enum FontMode {
        /**
         * STANDARD adds no control bytes around the text in addText.
         */
        STANDARD, BOLD, REVERSE, UNDERLINE
    }

    /**
     * @brief Logo source
     */
    public enum JsonLogoResource {
        /**
         * Logo taken from ADS folder
         */
        ADS,
        /**
         * Logo taken from APP folder
         */
        APP,
        /**
         * Logo taken from EXT folder
         */
        EXT;
    }

    /**
     * @brief JSON commands
     */
    public enum JsonCommand {
        /**
         * The constant names are written as the "Cmd" value in the JSON and in the log line, so
         * renaming one changes the output.
         */
        Barcode, Logo
    }

    /**
     * @brief JSON barcode types
     */
    public enum JsonBarcodeType {
        /**
         * Serialized by name as the "Type" value; the barcode setters treat QR and AZTEC as square
         * codes and all the others as rectangular.
         */
        EAN8, EAN13, AZTEC, QR, PDF417, CODE25, CODE39, CODE128
    }

    /**
     * May be null; it is read only in buildJsonString, which then skips logging.
     */
    protected Logger logger_;


    /**
     * Constructor
     *
     * @param logger : logger
     */
    public JC3ApiPrintDocument(Logger logger) {
        // Passes 4096 to the inherited byte buffer constructor.
        super(4096);
        logger_ = logger;
    }


    /**
     * @brief Build JSON string from JSON object
     *
     * @param jsonStr : JSON object
     * @return String
     */
    protected String buildJsonString(JsonString jsonStr) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.disableHtmlEscaping();
        Gson gson = gsonBuilder.create();
        // The compact form is built before pretty printing is switched on, so the returned string,
        // and hence the bytes appended to the document, never contain the pretty-print line
        // breaks.
        String jsonStrBuilt = gson.toJson(jsonStr);
        if (logger_ != null) {
            // Reuses the same builder; the pretty-printed copy goes only to the log.
            gsonBuilder.setPrettyPrinting();
            gson = gsonBuilder.create();
            String jsonStrBuiltPretty = gson.toJson(jsonStr);
            logger_.info("Built JSON " + jsonStr.getCmd().name() + " block to print : " + jsonStrBuiltPretty);
        }
        return jsonStrBuilt;
    }

    /**
     * @return JC3ApiPrintDocument
     * @brief Activates the bold mode.
     */
    public JC3ApiPrintDocument modeBoldOn() {
        // Appends the byte unconditionally; nothing tracks the mode, so two On calls without an
        // Off leave two bytes in the stream.
        this.append(CHAR_MODE_BOLD_ON);
        return this;
    }

    /**
     * @return JC3ApiPrintDocument
     * @brief Deactivate the bold mode.
     */
    public JC3ApiPrintDocument modeBoldOff() {
        this.append(CHAR_MODE_BOLD_OFF);
        return this;
    }

    /**
     * @return JC3ApiPrintDocument
     * @brief Activates the reverse mode.
     */
    public JC3ApiPrintDocument modeReverseOn() {
        this.append(CHAR_MODE_REVERSE_ON);
        return this;
    }

    /**
     * @return JC3ApiPrintDocument
     * @brief Deactivate the reverse mode.
     */
    public JC3ApiPrintDocument modeReverseOff() {
        this.append(CHAR_MODE_REVERSE_OFF);
        return this;
    }

    /**
     * @return JC3ApiPrintDocument
     * @brief Activates the underline mode.
     */
    public JC3ApiPrintDocument modeUnderlineOn() {
        this.append(CHAR_MODE_UNDERLINE_ON);
        return this;
    }

    /**
     * @return JC3ApiPrintDocument
     * @brief Deactivate the underline mode.
     */
    public JC3ApiPrintDocument modeUnderlineOff() {
        this.append(CHAR_MODE_UNDERLINE_OFF);
        return this;
    }

    /**
     * @return JC3ApiPrintDocument
     * @brief Sets 16 chars per line.
     */
    public JC3ApiPrintDocument charsPerLine16() {
        // Appended at the current position; the builder keeps no record of which line width was
        // last set.
        this.append(CHAR_16_CHARS_PER_LINE);
        return this;
    }

    /**
     * @return JC3ApiPrintDocument
     * @brief Sets 26 chars per line.
     */
    public JC3ApiPrintDocument charsPerLine26() {
        this.append(CHAR_26_CHARS_PER_LINE);
        return this;
    }

    /**
     * @return JC3ApiPrintDocument
     * @brief Sets 30 chars per line.
     */
    public JC3ApiPrintDocument charsPerLine30() {
        this.append(CHAR_30_CHARS_PER_LINE);
        return this;
    }

    /**
     * @return JC3ApiPrintDocument
     * @brief Sets 40 chars per line.
     */
    public JC3ApiPrintDocument charsPerLine40() {
        this.append(CHAR_40_CHARS_PER_LINE);
        return this;
    }

    /**
     * @return JC3ApiPrintDocument
     * @brief Frame end of line for paper feed
     */
    public JC3ApiPrintDocument endOfLine() {
        this.append(CHAR_END_OF_LINE);
        return this;
    }

    /**
     * @return JC3ApiPrintDocument
     * @brief Paper feed between two ticket
     */
    public JC3ApiPrintDocument paperFeed() {
        // A single 0x0C byte; unlike endOfLine, addText never adds it.
        this.append(CHAR_PAPER_FEED);
        return this;
    }

    /**
     * @param str     : text to add
     * @param mode    : @see FontMode
     * @param newLine : Add a new line after text if true
     * @return JC3ApiPrintDocument
     * @throws UnsupportedEncodingException
     * @brief Add the given text in the given mode.
     */
    public JC3ApiPrintDocument addText(String str, FontMode mode, boolean newLine) throws UnsupportedEncodingException {
        // The first switch opens the chosen mode and the second closes it after the text, so the
        // mode covers only this text. Only one mode fits in a call; to combine modes, call the
        // modeBoldOn-style methods directly. mode must not be null, since switching on a null enum
        // throws NullPointerException.
        switch (mode) {
            case BOLD:
                this.modeBoldOn();
                break;
            case REVERSE:
                this.modeReverseOn();
                break;
            case UNDERLINE:
                this.modeUnderlineOn();
                break;
            default:
                break;
        }
        // If the conversion throws UnsupportedEncodingException, the opening mode byte has already
        // been appended.
        this.append(JC3ApiUtils.string2Bytes(str));
        switch (mode) {
            case BOLD:
                this.modeBoldOff();
                break;
            case REVERSE:
                this.modeReverseOff();
                break;
            case UNDERLINE:
                this.modeUnderlineOff();
                break;
            default:
                break;
        }
        // The line end comes after the closing mode byte: BOLD "TOTAL" with newLine gives 0x06,
        // the text bytes, 0x07, 0x0A.
        if (newLine)
            this.endOfLine();
        return this;
    }

    /**
     * @param barcode : Barcode to print
     * @return JC3ApiPrintDocument
     * @throws UnsupportedEncodingException
     * @brief Add a barcode
     */
    public JC3ApiPrintDocument addBarcode(JsonStringBarcode barcode) throws UnsupportedEncodingException {
        // The block is laid out as 0x1C, the compact JSON bytes, 0x1C. For example, new QR("ABC")
        // with defaults off produces JSON with only the Cmd, Type and Data keys, because every
        // other field is still null.
        this.append(CHAR_JSON_ESCAPE);
        this.append(JC3ApiUtils.string2Bytes(this.buildJsonString((JsonString) barcode)));
        this.append(CHAR_JSON_ESCAPE);
        return this;
    }

    /**
     * @param logo : @see LogoEXT, @see LogoAPP, @see LogoADS
     * @return JC3ApiPrintDocument
     * @throws UnsupportedEncodingException
     * @brief Add a logo
     */
    public JC3ApiPrintDocument addLogo(JsonStringLogo logo) throws UnsupportedEncodingException {
        // Same framing as addBarcode; the path and resource are not checked here or in the logo
        // classes.
        this.append(CHAR_JSON_ESCAPE);
        this.append(JC3ApiUtils.string2Bytes(this.buildJsonString((JsonString) logo)));
        this.append(CHAR_JSON_ESCAPE);
        return this;
    }


    // JSON objects

    /**
     * @brief JSON general object to derive from.
     */
    protected abstract static class JsonString {

        /**
         * Gson writes the field names as JSON keys, so this capitalized name is the key in the
         * output and renaming it changes the document.
         */
        private JsonCommand Cmd;

        public JsonString(JsonCommand cmd) {
            this.setCmd(cmd);
        }

        public void setCmd(JsonCommand cmd) {
            this.Cmd = cmd;
        }

        public JsonCommand getCmd() {
            return this.Cmd;
        }
    }

    /**
     * @brief JSON general barcode object to derive from.
     */
    protected abstract static class JsonStringBarcode extends JsonString {

        /**
         * All fields are boxed so that unset values stay null and are left out of the JSON.
         */
        private JsonBarcodeType Type;
        private String Data;
        private String Text;
        private Boolean TextUnder;
        private Integer Height;
        private Integer Width;
        private Boolean Rotation;

        /**
         * Type is set first because setHeight, setWidth and setRotation all branch on it.
         */
        public JsonStringBarcode(JsonBarcodeType type, String data) {
            super(JsonCommand.Barcode);
            this.setType(type);
            this.setData(data);
        }

        public JsonStringBarcode(JsonBarcodeType type, String data, String text, Boolean textUnder) {
            this(type, data);
            this.setText(text);
            this.setTextUnder(textUnder);
        }

        public void setType(JsonBarcodeType type) {
            this.Type = type;
        }

        public JsonBarcodeType getType() {
            return this.Type;
        }

        public void setData(String data) {
            // Accepts 1 to 499 characters; null or empty data is rejected.
            if ((data == null) || (data.length() == 0) || (data.length() > 499))
                throw new IllegalArgumentException("Invalid data provided");
            this.Data = data;
        }

        public String getData() {
            return this.Data;
        }

        public void setText(String text) {
            // Empty text is allowed, but null and more than 99 characters are not. The
            // two-argument constructor never calls this setter, so Text stays null there.
            if ((text == null) || (text.length() > 99))
                throw new IllegalArgumentException("Invalid text provided");
            this.Text = text;
        }

        public String getText() {
            return this.Text;
        }

        public void setTextUnder(Boolean textUnder) {
            this.TextUnder = textUnder;
        }

        public Boolean getTextUnder() {
            return this.TextUnder;
        }

        public void setHeight(Integer height) {
            if (this.Type == null) {
                throw new IllegalArgumentException("Please provide a barcode type before setting the height");
            }
            // Square codes take no height, only a width.
            switch (this.Type) {
                case AZTEC:
                case QR:
                    throw new IllegalArgumentException("Cannot set height for type QR / AZTEC");
                default:
                    break;
            }
            // The bounds are inclusive: 30 and 400 pass, 29 and 401 throw.
            if ((height < 30) || (height > 400))
                throw new IllegalArgumentException("Invalid height provided");
            this.Height = height;
        }

        public Integer getHeight() {
            return this.Height;
        }

        public void setWidth(Integer width) {
            if (this.Type == null) {
                throw new IllegalArgumentException("Please provide a barcode type before setting the width");
            }
            switch (this.Type) {
                case AZTEC:
                case QR:
                    // Square codes accept widths from 100 to 400 inclusive.
                    if ((width < 100) || (width > 400))
                        throw new IllegalArgumentException("Invalid width provided");
                    break;
                default:
                    // A rectangular width is checked against a range that depends on rotation, so
                    // setRotation must run first; the full JsonStringRectangularCode constructor
                    // does this.
                    if (this.Rotation == null) {
                        throw new IllegalArgumentException("Please provide a rotation before setting the width");
                    }
                    // For example, an unrotated width of 450 is stored and 600 throws, while with
                    // rotation true 600 is accepted, up to 999; both ranges start at 384.
                    if ((this.Rotation == false) && ((width < 384) || (width > 500)))
                        throw new IllegalArgumentException("Invalid width provided");
                    if ((this.Rotation == true) && ((width < 384) || (width > 999)))
                        throw new IllegalArgumentException("Invalid width provided");
                    break;
            }
            this.Width = width;
        }

        public Integer getWidth() {
            return this.Width;
        }

        public void setRotation(Boolean rotation) {
            // Rotation therefore stays null on square codes, which also keeps it out of their
            // JSON.
            if (this.Type == JsonBarcodeType.QR || this.Type == JsonBarcodeType.AZTEC) {
                throw new IllegalArgumentException("Cannot set rotation for type QR / AZTEC");
            }
            this.Rotation = rotation;
        }

        public Boolean getRotation() {
            return this.Rotation;
        }

    }

    /**
     * @brief JSON square barcode object to derive from (QR, AZTEC). Default values are only set when
     * SEND_DEFAULT_VALUES is enabled.
     */
    protected abstract static class JsonStringSquareCode extends JsonStringBarcode {
        public JsonStringSquareCode(JsonBarcodeType type, String data) {
            super(type, data);

            // Does nothing while SEND_DEFAULT_VALUES is false.
            this.setDefaultValues();
        }

        public JsonStringSquareCode(JsonBarcodeType type, String data, String text, Boolean textUnder) {
            super(type, data, text, textUnder);

            this.setDefaultValues();
        }

        public JsonStringSquareCode(JsonBarcodeType type, String data, String text, Boolean textUnder, int width) {
            super(type, data, text, textUnder);

            // The width is checked against 100..400 here, so 250 passes and 50 throws
            // IllegalArgumentException during construction.
            this.setWidth(width);
        }

        private void setDefaultValues() {
            if (SEND_DEFAULT_VALUES) {
                this.setWidth(DEFAULT_SQUARE_WIDTH);
            }
        }
    }

    /**
     * @brief QR code JSON object.
     */
    public static class QR extends JsonStringSquareCode {
        public QR(String data) {
            super(JsonBarcodeType.QR, data);
        }

        /**
         * The boolean is boxed to Boolean for the base constructor, and the text is checked
         * against the 99-character limit.
         */
        public QR(String data, String text, boolean textUnder) {
            super(JsonBarcodeType.QR, data, text, textUnder);
        }

        public QR(String data, String text, boolean textUnder, int width) {
            super(JsonBarcodeType.QR, data, text, textUnder, width);
        }
    }

    /**
     * @brief Aztec code JSON object.
     */
    public static class AZTEC extends JsonStringSquareCode {
        public AZTEC(String data) {
            super(JsonBarcodeType.AZTEC, data);
        }

        public AZTEC(String data, String text, boolean textUnder) {
            super(JsonBarcodeType.AZTEC, data, text, textUnder);
        }

        public AZTEC(String data, String text, boolean textUnder, int width) {
            super(JsonBarcodeType.AZTEC, data, text, textUnder, width);
        }
    }

    /**
     * @brief JSON general rectangular barcode object to derive from. Default values are only set when
     * SEND_DEFAULT_VALUES is enabled.
     */
    protected static class JsonStringRectangularCode extends JsonStringBarcode {
        public JsonStringRectangularCode(JsonBarcodeType type, String data) {
            super(type, data);

            this.setDefaultValues();
        }

        public JsonStringRectangularCode(JsonBarcodeType type, String data, String text, Boolean textUnder) {
            super(type, data, text, textUnder);

            this.setDefaultValues();
        }

        public JsonStringRectangularCode(JsonBarcodeType type, String data, String text, Boolean textUnder, int height,
                                         int width, boolean rotation) {
            super(type, data, text, textUnder);

            // The order matters: setWidth reads Rotation and throws if it is still null, so
            // rotation is set before width.
            this.setRotation(rotation);
            this.setHeight(height);
            this.setWidth(width);
        }

        private void setDefaultValues() {
            if (SEND_DEFAULT_VALUES) {
                // Same order as the full constructor: rotation first, then height and width.
                this.setRotation(DEFAULT_RECT_ROTATION);
                this.setHeight(DEFAULT_RECT_HEIGHT);
                this.setWidth(DEFAULT_RECT_WIDTH);
            }
        }
    }

    /**
     * @brief CODE128 JSON object.
     */
    public static class CODE128 extends JsonStringRectangularCode {
        public CODE128(String data) {
            super(JsonBarcodeType.CODE128, data);
        }

        public CODE128(String data, String text, boolean textUnder) {
            super(JsonBarcodeType.CODE128, data, text, textUnder);
        }

        /**
         * Height 30..400 and width 384..500, or 384..999 when rotation is true, are checked during
         * construction, so an out-of-range value throws before the object exists.
         */
        public CODE128(String data, String text, boolean textUnder, int height, int width, boolean rotation) {
            super(JsonBarcodeType.CODE128, data, text, textUnder, height, width, rotation);
        }
    }

    /**
     * @brief CODE39 JSON object.
     */
    public static class CODE39 extends JsonStringRectangularCode {
        public CODE39(String data) {
            super(JsonBarcodeType.CODE39, data);
        }

        public CODE39(String data, String text, boolean textUnder) {
            super(JsonBarcodeType.CODE39, data, text, textUnder);
        }

        public CODE39(String data, String text, boolean textUnder, int height, int width, boolean rotation) {
            super(JsonBarcodeType.CODE39, data, text, textUnder, height, width, rotation);
        }
    }

    /**
     * @brief CODE25 JSON object.
     */
    public static class CODE25 extends JsonStringRectangularCode {
        public CODE25(String data) {
            super(JsonBarcodeType.CODE25, data);
        }

        public CODE25(String data, String text, boolean textUnder) {
            super(JsonBarcodeType.CODE25, data, text, textUnder);
        }

        public CODE25(String data, String text, boolean textUnder, int height, int width, boolean rotation) {
            super(JsonBarcodeType.CODE25, data, text, textUnder, height, width, rotation);
        }
    }

    /**
     * @brief PDF417 JSON object.
     */
    public static class PDF417 extends JsonStringRectangularCode {
        public PDF417(String data) {
            super(JsonBarcodeType.PDF417, data);
        }

        public PDF417(String data, String text, boolean textUnder) {
            super(JsonBarcodeType.PDF417, data, text, textUnder);
        }

        /**
         * PDF417 is handled as a rectangular code, so it takes height, width and rotation like
         * CODE128.
         */
        public PDF417(String data, String text, boolean textUnder, int height, int width, boolean rotation) {
            super(JsonBarcodeType.PDF417, data, text, textUnder, height, width, rotation);
        }
    }

    /**
     * @brief EAN13 JSON object.
     */
    public static class EAN13 extends JsonStringRectangularCode {
        public EAN13(String data) {
            super(JsonBarcodeType.EAN13, data);
        }

        public EAN13(String data, String text, boolean textUnder) {
            super(JsonBarcodeType.EAN13, data, text, textUnder);
        }

        public EAN13(String data, String text, boolean textUnder, int height, int width, boolean rotation) {
            super(JsonBarcodeType.EAN13, data, text, textUnder, height, width, rotation);
        }
    }

    /**
     * @brief EAN8 JSON object.
     */
    public static class EAN8 extends JsonStringRectangularCode {
        public EAN8(String data) {
            super(JsonBarcodeType.EAN8, data);
        }

        public EAN8(String data, String text, boolean textUnder) {
            super(JsonBarcodeType.EAN8, data, text, textUnder);
        }

        public EAN8(String data, String text, boolean textUnder, int height, int width, boolean rotation) {
            super(JsonBarcodeType.EAN8, data, text, textUnder, height, width, rotation);
        }
    }

    /**
     * @brief Logo JSON general object to derive from.
     */
    protected abstract static class JsonStringLogo extends JsonString {

        /**
         * Neither field is validated; a null path is simply left out of the JSON.
         */
        private String Path;
        private JsonLogoResource Resource;

        public JsonStringLogo(String path, JsonLogoResource resource) {
            super(JsonCommand.Logo);

            this.setPath(path);
            this.setResource(resource);
        }

        public void setPath(String path) {
            this.Path = path;
        }

        public String getPath() {
            return this.Path;
        }

        public void setResource(JsonLogoResource resource) {
            this.Resource = resource;
        }

        public JsonLogoResource getResource() {
            return this.Resource;
        }
    }

    /**
     * @brief Logo from EXT folder JSON object.
     */
    public static class LogoEXT extends JsonStringLogo {
        /**
         * The subclass fixes the resource, so the JSON Resource value is EXT here and APP or ADS
         * in the sibling classes.
         */
        public LogoEXT(String path) {
            super(path, JsonLogoResource.EXT);
        }
    }

    /**
     * @brief Logo from APP folder JSON object.
     */
    public static class LogoAPP extends JsonStringLogo {
        public LogoAPP(String path) {
            super(path, JsonLogoResource.APP);
        }
    }

    /**
     * @brief Logo from ADS folder JSON object.
     */
    public static class LogoADS extends JsonStringLogo {
        public LogoADS(String path) {
            super(path, JsonLogoResource.ADS);
        }
    }

}
