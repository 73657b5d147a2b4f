/*
 * Drives an Epson hybrid printer through the epos2 HybridPrinter API for three jobs: reading a
 * check's MICR line, printing the fields of a check, and printing free text on an inserted slip
 * that EpsonLiasseReader collects line by line. Each public operation registers this object as
 * receive and status listener, calls the SDK, and blocks on ESemaphore channels until a callback
 * releases them. Channel 1 is signalled by onHybdReceive once it has stored the result code in the
 * static mErrorCodeOnReceive. Channel 2 is signalled by onHybdStatusChange on
 * EVENT_REMOVAL_WAIT_NONE, EVENT_POWER_OFF or EVENT_SLIP_PAPER_EMPTY. read, print and eject call
 * no connect and end with endSequence, so they rely on a link already opened as connect does,
 * while printLiasse connects itself and ends with close.
 */
package fr.zalritia.core.printer.printerServices.epson;

import android.graphics.Bitmap;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.HybdReceiveListener;
import com.epson.epos2.printer.HybdStatusChangeListener;
import com.epson.epos2.printer.HybridPrinter;
import com.epson.epos2.printer.HybridPrinterStatusInfo;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.CrashlyticsUtils;
import fr.zalritia.core.R;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.printer.CheckControlCallback;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.PrinterReader;
import fr.zalritia.core.printer.printerServices.LMBPrinterService;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.utils.ESemaphore;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.StringsUtils;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements both epos2 listener interfaces so that one instance receives the SDK callbacks for
 * the operations it starts; init registers it and endSequence removes it again.
 */
public class EpsonCheckControl implements HybdStatusChangeListener, HybdReceiveListener {

    /**
     * Collects the lines of a slip as LiasseText elements instead of printing them, then hands the
     * whole list to printLiasse on execute. Blank lines are counted as pending jumps and only
     * become empty elements when a non-blank line follows, so trailing blank lines never reach the
     * printer: lines "A", "", "B", "" give [A, empty, B].
     */
    public static class EpsonLiasseReader implements PrinterReader.LiasseReader {

        /**
         * Column count of a slip line; it is the width passed to applyStyles and the base width
         * used for centering.
         */
        private static final int LINE_LENGHT = 40;

        /**
         * Owning control whose printLiasse receives the collected elements.
         */
        private EpsonCheckControl epsonCheckControl;

        /**
         * Elements in print order; addLiasse treats the last one specially by skipping its line
         * feed.
         */
        private List<LiasseElement> elements = new ArrayList<>();
        /**
         * Blank lines seen since the last flush; printLine turns them into empty LiasseText
         * entries only when the list already holds an element.
         */
        private int bufferJumps = 0;

        public EpsonLiasseReader(EpsonCheckControl epsonCheckControl) {
            this.epsonCheckControl = epsonCheckControl;
        }

        /**
         * Bitmaps are not supported on a slip: nothing is added to the element list.
         */
        @Override
        public void printBitmap(Bitmap bitmap) {

        }

        /**
         * Alignment is taken per line from printLine's own argument, so this setter records
         * nothing.
         */
        @Override
        public void setAlignement(JsonWrapperReader.TextAlign align) {

        }

        /**
         * Builds one LiasseText from a line: applyStyles is given a builder whose callbacks copy
         * size, emphasis and underline values into the element, and the text it returns replaces
         * the input. If styling throws, the error is logged and the unstyled text is kept.
         */
        @Override
        public void printLine(String text, JsonWrapperReader.TextAlign align, List<JsonWrapper.TextStyle> textStyles) {
            // A blank line adds nothing by itself; it only raises the pending jump count by one.
            if (StringUtils.isBlank(text)) {
                jump(1);
                return;
            }

            // Pending jumps are emitted as empty elements just before this line, so each blank
            // line between two texts becomes one feed in addLiasse.
            if (!elements.isEmpty()) {
                for (int i = 0; i < bufferJumps; i++) {
                    elements.add(new LiasseText(false));
                }
                bufferJumps = 0;
            }

            // The styles flag records whether any style was requested at all, independently of
            // what applyStyles later reports.
            LiasseText lreceiptTextEpson = new LiasseText(textStyles != null && !textStyles.isEmpty());
            lreceiptTextEpson.text = text;

            try {
                text = LMBEpsonPrinterService.applyStyles(new LMBEpsonPrinterService.EposBuilder() {
                    @Override
                    public void addTextSize(int w, int h) {
                        lreceiptTextEpson.w = w;
                        lreceiptTextEpson.h = h;
                    }

                    @Override
                    public void addTextStyle(int font, int underline, int emphasised, int negative) {
                        lreceiptTextEpson.bold = emphasised;
                        lreceiptTextEpson.underline = underline;
                    }
                }, text, textStyles, getLineLenght());
            } catch (Exception e) {
                e.printStackTrace();
                Log_Dev.printers.w(EpsonLiasseReader.class, "printLine", e.getMessage(), e);
            }

            // Centering uses the columns available at the chosen width: with w = 1 the text is
            // centred in 40 columns, with w = 2 in 40 / 2 = 20.
            if (align == JsonWrapperReader.TextAlign.CENTER) {
                text = StringsUtils.centerText(text, getLineLenght() / lreceiptTextEpson.w);
            }

            // The styled, and possibly centred, text overwrites the raw text stored at creation.
            lreceiptTextEpson.text = text;
            elements.add(lreceiptTextEpson);
        }

        /**
         * No cut is queued; a slip job ends by ejecting the sheet in printLiasse instead.
         */
        @Override
        public void addCut() {

        }

        /**
         * Jumps are only counted here; printLine decides when they become elements.
         */
        @Override
        public void jump(int nbLines) {
            bufferJumps += nbLines;
        }

        /**
         * Barcodes are dropped; only text lines reach the slip.
         */
        @Override
        public void addBarcode(String codeValue) {

        }

        /**
         * Delegates the whole job, including connection, insertion wait, printing, eject and
         * close, to the owning control.
         */
        @Override
        public LMBAbstractTicketPrinter.Result execute() {
            return epsonCheckControl.printLiasse(elements);
        }

        /**
         * The fixed values below describe the slip to the shared reader code: 40 columns, no
         * bottom space, and a title of size 15 and width 80.
         */
        @Override
        public int getLineLenght() {
            return LINE_LENGHT;
        }

        @Override
        public int getBottomSpace() {
            return 0;
        }

        @Override
        public int getReaderTitleTextSize() {
            return 15;
        }

        @Override
        public int getReaderTitleWidth() {
            return 80;
        }

        /**
         * Common type for slip elements; addLiasse prints only LiasseText instances but gives
         * every element the same horizontal offset.
         */
        public static abstract class LiasseElement {
            public LiasseElement() {

            }
        }

        /**
         * One slip line: w and h are the text size multipliers later passed to addTextSize, bold
         * and underline the values passed to addTextStyle, and an empty text stands for a blank
         * line that only feeds paper.
         */
        public static class LiasseText extends LiasseElement {
            public String text = "";
            public int w = 1;
            public int h = 1;
            public int bold = 0;
            public int underline = 0;
            public boolean styles;

            public LiasseText(boolean styles) {
                this.styles = styles;
            }
        }
    }

    /**
     * Last result code stored by onHybdReceive, or the value set by waitOnHybdReceiveStart or
     * close. Being static, it is shared by all instances of the class, so it belongs to whichever
     * operation armed channel 1 last.
     */
    private static int mErrorCodeOnReceive;

    /**
     * Target handed to HybridPrinter.connect in connectHybridPrinter.
     */
    private String address;
    /**
     * SDK printer object; may be null, in which case init fails and clearData,
     * disconnectHybridPrinter and endSequence return early.
     */
    private HybridPrinter hybridPrinter;
    /**
     * Receives user prompts from status events and from printLiasse; every use checks it for null
     * first.
     */
    private CheckControlCallback callback;
    /**
     * Set by read and used by onHybdReceive to report MICR data and the end of a read; read does
     * not clear it when it returns.
     */
    private LMBPrinterService.IReadCheck readListener;
    /**
     * Set by printLiasse; makes the removal prompt ask for paper instead of a check.
     */
    private boolean modeLiasse = false;

    /**
     * Only stores the arguments; no listener is registered and no connection is opened until
     * connect or another operation runs.
     */
    public EpsonCheckControl(String address, HybridPrinter hybridPrinter, CheckControlCallback callback) {
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]<init>", "Adress : " + address);
        this.address = address;
        this.hybridPrinter = hybridPrinter;
        this.callback = callback;
    }

    /**
     * Commencement d'une connexion avec la chèque controle.
     *
     * @param finish Indique si l'on termine ou pas la séquence de connexion.
     * @return Le résultat de la connexion.
     */
    public LMBAbstractTicketPrinter.Result connect(boolean finish) {
        // Runs init, connectHybridPrinter, checkErrorStatus and selectPaperType in turn and stops
        // at the first failure, returning that step's result. With finish false the listeners stay
        // registered so a following job, as in printLiasse, still gets callbacks; if
        // checkErrorStatus or selectPaperType fails, the link also stays open.
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]CONNECT");
        /* INIT */
        LMBAbstractTicketPrinter.Result result = init();
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]CONNECT", "Init : " + result);

        /* CONNECT */
        if (result.isSuccess()) {
            result = connectHybridPrinter();
            Log_Dev.printers.i(getClass(), "[" + hashCode() + "]CONNECT", "ConnectHybridPrinter : " + result);
            /* CHECK STATUS */
            if (result.isSuccess()) {
                result = checkErrorStatus();
                Log_Dev.printers.i(getClass(), "[" + hashCode() + "]CONNECT", "CheckErrorStatus : " + result);
                if (result.isSuccess()) {
                    result = selectPaperType();
                    Log_Dev.printers.i(getClass(), "[" + hashCode() + "]CONNECT", "SelectPaperType : " + result);
                    if (result.isSuccess()) {
                        if (finish) {
                            endSequence();
                        }
                    }
                }
            }

        }

        return result;
    }

    /**
     * Permet de lancer la session de lecture de chèque.
     *
     * @param callback IReadCheck Celui ci permet de "répondre" à la lecture du chèque.
     * @return Le résultat de la connexion.
     */
    public LMBAbstractTicketPrinter.Result read(LMBPrinterService.IReadCheck callback) {
        // Blocks until the SDK reports the read: readListener gets the MICR text and the end
        // result from onHybdReceive, while the returned Result only tells whether the final code
        // was CODE_SUCCESS.
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]READ");
        // Stored before init so that onHybdReceive, which init makes reachable, already knows
        // which listener to notify.
        this.readListener = callback;

        /* INIT */
        LMBAbstractTicketPrinter.Result result = init();
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]READ", "Init : " + result);

        /* READ CHECK */
        if (result.isSuccess()) {
            result = executeRead(callback);
            Log_Dev.printers.i(getClass(), "[" + hashCode() + "]READ", "Read : " + result);
        } else {
            // When init fails no read is started and no receive callback will come, so the
            // listener is ended here with a connection error.
            callback.onEnd(new LMBAbstractTicketPrinter.Result(LMBAbstractTicketPrinter.Error.ERROR_CONNEXION));
        }

        /* END */
        endSequence();

        return result;
    }

    /**
     * Permet d'imprimer un chèque
     *
     * @param amount       BigDecimal Montant du chèque
     * @param customerName Nom du client
     * @param town         Ville où l'impression a lieu
     * @param date         Date d'impression
     * @param infoComp     Information complémentaire
     * @return Le résultat de l'impression
     */
    public LMBAbstractTicketPrinter.Result print(BigDecimal amount, String customerName, String town, Date date, String infoComp) {
        // Queues the check layout with addData, sends it and waits for the receive result; no
        // insertion wait or eject happens here. clearData and endSequence run whatever the
        // outcome, so a failed job leaves neither queued commands nor listeners behind.
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]PRINT");

        /* INIT */
        LMBAbstractTicketPrinter.Result result = init();
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]PRINT", "Init : " + result);

        /* DATA */
        if (result.isSuccess()) {
            result = addData(amount, customerName, town, date, infoComp);
            Log_Dev.printers.i(getClass(), "[" + hashCode() + "]PRINT", "AddData : " + result);
            if (result.isSuccess()) {
                result = sendData();
                Log_Dev.printers.i(getClass(), "[" + hashCode() + "]PRINT", "SendData : " + result);
            }
        }
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]print", "Result : " + result);

        /* END */
        clearData();

        endSequence();

        return result;
    }

    public LMBAbstractTicketPrinter.Result printLiasse(List<EpsonLiasseReader.LiasseElement> elements) {
        modeLiasse = true;
        // Must run before any status event of this job so the removal prompt asks for paper;
        // connect(false) below leaves the listeners attached, which waitInsertion, sendData and
        // ejectPaper need for their callbacks.
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]printLiasse");

        /* INIT */
        LMBAbstractTicketPrinter.Result result = connect(false);
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]printLiasse", "Connect : " + result);

        /* DATA */
        if (result.isSuccess()) {
            // addLiasse waits for the slip to be inserted before queueing text; an empty element
            // list skips both and succeeds at once.
            result = addLiasse(elements);
            Log_Dev.printers.i(getClass(), "[" + hashCode() + "]printLiasse", "addLiasse : " + result);
            if (result.isSuccess()) {
                result = sendData();
                Log_Dev.printers.i(getClass(), "[" + hashCode() + "]printLiasse", "SendData : " + result);
                if (result.isSuccess()) {
                    // Eject runs only after a successful send; its result is logged, then success
                    // is set true so the job counts as printed whatever the eject reported.
                    result = ejectPaper();
                    Log_Dev.printers.i(getClass(), "[" + hashCode() + "]printLiasse", "Eject : " + result);
                    result.success = true;
                }
            }
            // Within this class ERROR_TIMEOUT_USER comes from waitInsertion, when no sheet was
            // inserted in time; the user sees the timeout notice and, a second later, a disconnect
            // notice.
            if (result.error == LMBAbstractTicketPrinter.Error.ERROR_TIMEOUT_USER) {
                if (callback != null) {
                    callback.onMessage("Délai d'attente dépassé.");
                    Utils.sleep(1000);
                    callback.onMessage("Délai d'attente dépassé.\nDéconnexion..");
                }
            }
        }
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]printLiasse", "Result : " + result);

        /* END */
        clearData();

        // Unlike the other operations, the slip job ends by fully disconnecting, which also
        // detaches the listeners.
        close();

        return result;
    }

    /**
     * Ejects whatever sheet is in the printer over an already open connection; success is forced
     * true once init succeeded, while any eject error stays in the returned Result.
     */
    public LMBAbstractTicketPrinter.Result eject() {
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]EJECT");

        /* INIT */
        LMBAbstractTicketPrinter.Result result = init();
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]EJECT", "Init : " + result);

        /* DATA */
        if (result.isSuccess()) {
            result = ejectPaper();
            Log_Dev.printers.i(getClass(), "[" + hashCode() + "]EJECT", "EjectPaper : " + result);
            result.success = true;
        }

        endSequence();

        return result;
    }

// SUB FUNCTIONS

    /**
     * Releases any pending wait and disconnects the printer.
     *
     * @return Boolean TRUE Success/ FALSE Failure
     */
    public boolean close() {
        // The cancel code is stored before the signals, so a wait released by them reads
        // CODE_CANCELED instead of a success code; the disconnect follows. The return value
        // reflects only the final disconnect call.
        Log_Dev.printers.i(getClass(), "CLOSE");
        mErrorCodeOnReceive = HybridPrinter.CODE_CANCELED;
        ESemaphore.semaphoreSignal(HybridPrinter.EVENT_OFFLINE);
        ESemaphore.semaphoreSignal(HybridPrinter.EVENT_POWER_OFF);
        boolean out = disconnectHybridPrinter();
        endSequence();
        return out;
    }

    /**
     * Attaches this object as both listeners each time an operation starts, since endSequence
     * detaches them at the end of the previous one.
     */
    private LMBAbstractTicketPrinter.Result init() {
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]init", hybridPrinter == null ? "Printer null" : "");
        if (hybridPrinter != null) {
            hybridPrinter.setStatusChangeEventListener(this);
            hybridPrinter.setReceiveEventListener(this);
            return new LMBAbstractTicketPrinter.Result();
        } else {
            return new LMBAbstractTicketPrinter.Result(LMBAbstractTicketPrinter.Error.ERROR).addInfoSupp("init : hybridPrinter null");
        }
    }

    private LMBAbstractTicketPrinter.Result connectHybridPrinter() {
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]connectHybridPrinter");
        try {
            // connect, then beginTransaction, then startMonitor: the later calls need the open
            // connection, and the monitor lets status events such as insertion and removal waits
            // reach onHybdStatusChange.
            hybridPrinter.connect(address, HybridPrinter.PARAM_DEFAULT);
            hybridPrinter.beginTransaction();
            hybridPrinter.startMonitor();
        } catch (Epos2Exception e) {
            String error = logError(e, "[" + hashCode() + "]connectHybridPrinter");
            // On any failure the partial session is torn down and the listeners removed here, so
            // connect's caller gets a clean state with the error.
            disconnectHybridPrinter();
            endSequence();
            return new LMBAbstractTicketPrinter.Result(LMBAbstractTicketPrinter.Error.ERROR_CONNEXION).addInfoSupp(error);
        }
        return new LMBAbstractTicketPrinter.Result();
    }

    /**
     * Reads the status once, without waiting. Only an explicit FALSE for connection or online
     * fails; any other value lets the connect sequence continue.
     */
    private LMBAbstractTicketPrinter.Result checkErrorStatus() {
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]checkErrorStatus");
        HybridPrinterStatusInfo status;
        status = hybridPrinter.getStatus();
        int conn = status.getConnection();
        int online = status.getOnline();
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]isPrintable", "Connection : " + conn + "\nOnLine : " + online);
        if (conn == HybridPrinter.FALSE || online == HybridPrinter.FALSE) {
            return new LMBAbstractTicketPrinter.Result(LMBAbstractTicketPrinter.Error.ERROR_CONNEXION).addInfoSupp("checkErrorStatus : " + conn + " - " + online);
        }
        return new LMBAbstractTicketPrinter.Result();
    }

    /**
     * A refusal of the paper type is taken to mean the device is not a compatible hybrid printer
     * and maps to ERROR_PRINTER_NOT_COMPATIBLE.
     */
    private LMBAbstractTicketPrinter.Result selectPaperType() {
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]selectPaperType");
        try {
            hybridPrinter.selectPaperType(1);
        } catch (Epos2Exception e) {
            String error = logError(e, "[" + hashCode() + "]selectPaperType");
            return new LMBAbstractTicketPrinter.Result(LMBAbstractTicketPrinter.Error.ERROR_PRINTER_NOT_COMPATIBLE).addInfoSupp(error);
        }
        return new LMBAbstractTicketPrinter.Result();
    }

    /**
     * Arms channel 1 before asking for MICR data, then blocks until onHybdReceive stores a code
     * and signals. CODE_SUCCESS gives a success Result; any other code gives ERROR whose info
     * holds the code name and value, as in "waitResult : CODE_ERR_TIMEOUT (code)".
     */
    private LMBAbstractTicketPrinter.Result executeRead(LMBPrinterService.IReadCheck callback) {
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]executeRead");

        /* START */
        waitOnHybdReceiveStart();
        try {
            hybridPrinter.readMicrData(1, HybridPrinter.PARAM_DEFAULT);
        } catch (Epos2Exception e) {
            String error = logError(e, "[" + hashCode() + "]executeRead");
            // The request never started, so no callback will signal: the armed channel is released
            // here and the listener is ended directly with ERROR_PRINTER_NOT_COMPATIBLE.
            signalOnHybdReceive();
            CrashlyticsUtils.recordException(new Exception(error));
            if (callback != null) {
                callback.onEnd(new LMBAbstractTicketPrinter.Result(LMBAbstractTicketPrinter.Error.ERROR_PRINTER_NOT_COMPATIBLE));
            }
            return new LMBAbstractTicketPrinter.Result(LMBAbstractTicketPrinter.Error.ERROR_PRINTER_NOT_COMPATIBLE).addInfoSupp(error);
        }

        /* RUN */
        int result = waitOnHybdReceive();
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]executeRead", "Result : " + (result == HybridPrinter.CODE_SUCCESS));
        return result == HybridPrinter.CODE_SUCCESS ? new LMBAbstractTicketPrinter.Result() : new LMBAbstractTicketPrinter.Result(LMBAbstractTicketPrinter.Error.ERROR).addInfoSupp("waitResult : " + getCodeDescription(result) + " (" + result + ")");
    }

    /**
     * Only queues page-mode commands in the SDK buffer; nothing reaches the printer until
     * sendData. amount must be non-null, since the log line calls toPlainString on it before any
     * printer call.
     */
    private LMBAbstractTicketPrinter.Result addData(BigDecimal amount, String customerName, String town, Date date, String infoComp) {
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]addData", "Amount : " + amount.toPlainString() + "\nCompany : " + customerName + "\nCity : " + town + "\nDate : " + date + "\nInfosSupp : " + infoComp);
        /* SETUP */
        try {
            hybridPrinter.addPageBegin();
            hybridPrinter.addTextFont(1);
            hybridPrinter.addPageDirection(1);
            // The positions set below lie inside this page area, each followed by one text block.
            hybridPrinter.addPageArea(188, 0, 340, 687);

            /* AMOUNT (Montant) */
            String amountImgStr = DisplayUtils.getTextFromAmountCurrentLocale(amount);
            // The amount in words is upper-cased and framed by asterisks, giving *WORDS*.
            amountImgStr = "*" + amountImgStr.toUpperCase() + "*";
            hybridPrinter.addPagePosition(0, 20);
            hybridPrinter.addText(amountImgStr);

            /* COMPANY (PAIEMENT à l'ordre) */
            hybridPrinter.addPagePosition(0, 70);
            hybridPrinter.addText(customerName);

            /* INFO COMP */
            hybridPrinter.addPagePosition(0, 95);
            hybridPrinter.addText(infoComp);

            /* AMOUNT NUM */
            hybridPrinter.addPagePosition(495, 75);
            // The numeric amount is rounded half up to two decimals and framed the same way: 12.5
            // prints *12.50*, 12.345 prints *12.35*.
            hybridPrinter.addText("*" + amount.setScale(2, RoundingMode.HALF_UP).toPlainString() + "*");

            /* TOWN */
            hybridPrinter.addPagePosition(495, 133);
            hybridPrinter.addText(town);

            /* DATE */
            hybridPrinter.addPagePosition(495, 158);
            hybridPrinter.addText(LMBDateDisplay.getDisplayableDate(date));

            // addPageEnd closes the page begun above; an exception from any call in between skips
            // the rest and returns ERROR_ADD_DATA.
            hybridPrinter.addPageEnd();

        } catch (Epos2Exception e) {
            String error = logError(e, "[" + hashCode() + "]addData");
            return new LMBAbstractTicketPrinter.Result(LMBAbstractTicketPrinter.Error.ERROR_ADD_DATA).addInfoSupp(error);
        }
        return new LMBAbstractTicketPrinter.Result();
    }

    /**
     * Asks the printer to wait up to 20000 ms for a sheet and blocks on channel 1 until the
     * receive callback reports. CODE_ERR_TIMEOUT becomes ERROR_TIMEOUT_USER, which printLiasse
     * turns into the timeout prompt; other failing codes become ERROR with the code name.
     */
    private LMBAbstractTicketPrinter.Result waitInsertion() {
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]waitInsertion");
        LMBAbstractTicketPrinter.Result result;

        /* START */
        waitOnHybdReceiveStart();
        try {
            hybridPrinter.waitInsertion(20000);
        } catch (Epos2Exception e) {
            // The wait request failed to start, so the channel armed above is released before
            // returning.
            signalOnHybdReceive();
            String error = logError(e, "[" + hashCode() + "]waitInsertion");
            return new LMBAbstractTicketPrinter.Result(LMBAbstractTicketPrinter.Error.ERROR).addInfoSupp(error);
        }

        /* RUN */
        int resultInt = waitOnHybdReceive();
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]waitInsertion", "Result : " + (resultInt == HybridPrinter.CODE_SUCCESS));
        if (resultInt == HybridPrinter.CODE_SUCCESS) {
            result = new LMBAbstractTicketPrinter.Result();
        } else {
            if (resultInt == HybridPrinter.CODE_ERR_TIMEOUT) {
                result = new LMBAbstractTicketPrinter.Result(LMBAbstractTicketPrinter.Error.ERROR_TIMEOUT_USER).addInfoSupp("waitInsertion");
            } else {
                result = new LMBAbstractTicketPrinter.Result(LMBAbstractTicketPrinter.Error.ERROR).addInfoSupp("waitResult : " + getCodeDescription(resultInt) + " (" + resultInt + ")");
            }
        }

        return result;
    }

    /**
     * Queues every slip element once the sheet is inserted; an empty list returns success without
     * any insertion wait. Each element starts at horizontal position 55, non-blank text carries
     * its own size and style, and every element but the last is followed by one feed line.
     * Example: [A at w 2, empty, B] queues A at double size then a feed, a bare feed, then B with
     * no feed.
     */
    private LMBAbstractTicketPrinter.Result addLiasse(List<EpsonLiasseReader.LiasseElement> elements) {
        if (elements.isEmpty()) {
            return new LMBAbstractTicketPrinter.Result();
        }
        LMBAbstractTicketPrinter.Result result = waitInsertion();
        if (!result.isSuccess()) {
            return result;
        }
        String logStr = "addLiasse";
        try {
            if (callback != null) {
                callback.onMessage("Impression en cours..");
            }
            for (EpsonLiasseReader.LiasseElement element : elements) {
                hybridPrinter.addHPosition(55);
                if (element instanceof EpsonLiasseReader.LiasseText) {
                    boolean end = false;
                    // Identity with the list's final entry marks the last element, which gets no
                    // trailing feed.
                    if (elements.get(elements.size() - 1) == element) {
                        end = true;
                    }
                    String text = ((EpsonLiasseReader.LiasseText) element).text;
                    // Blank text, from a buffered jump, queues no text, only the feed below.
                    if (StringUtils.isNotBlank(text)) {
                        logStr += "\nAdd text : " + text;
                        hybridPrinter.addTextStyle(HybridPrinter.FALSE, ((EpsonLiasseReader.LiasseText) element).underline, ((EpsonLiasseReader.LiasseText) element).bold, HybridPrinter.TRUE);
                        hybridPrinter.addTextSize(((EpsonLiasseReader.LiasseText) element).w, ((EpsonLiasseReader.LiasseText) element).h);
                        hybridPrinter.addText(text);
                        // Size and style are reset to 1x1 and plain right after the text, so the
                        // next element does not inherit them.
                        hybridPrinter.addTextSize(1, 1);
                        hybridPrinter.addTextStyle(HybridPrinter.FALSE, HybridPrinter.FALSE, HybridPrinter.FALSE, HybridPrinter.TRUE);
                    } else if (!end) {
                        logStr += "\nAdd Jump";
                    }

                    if (!end) {
                        hybridPrinter.addFeedLine(1);
                    } else {
                        logStr += "\nEnd";
                    }
                }
            }
            Log_Dev.printers.i(getClass(), "[" + hashCode() + "]addLiasse", logStr);
        } catch (Exception e) {
            signalOnHybdReceive();
            String error = logError((Epos2Exception) e, "addLiasse");
            Log_Dev.printers.e(getClass(), "addLiasse", logStr);
            return new LMBAbstractTicketPrinter.Result(LMBAbstractTicketPrinter.Error.ERROR).addInfoSupp(error);
        }
        return result;
    }

    /**
     * Sends the queued buffer with a 550000 ms timeout and blocks on channel 1 for the result. A
     * timeout maps to ERROR_TIMEOUT_PRINTER, distinct from the user timeout of waitInsertion; an
     * SDK exception maps to ERROR_SEND_DATA; any other failing code to ERROR.
     */
    private LMBAbstractTicketPrinter.Result sendData() {
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]sendData");

        /* START */
        waitOnHybdReceiveStart();
        try {
            hybridPrinter.sendData(550000);
        } catch (Epos2Exception e) {
            String error = logError(e, "[" + hashCode() + "]sendData");
            // No callback will come for a send that failed to start, so the armed channel is
            // released here.
            signalOnHybdReceive();
            return new LMBAbstractTicketPrinter.Result(LMBAbstractTicketPrinter.Error.ERROR_SEND_DATA).addInfoSupp(error);
        }

        /* RUN */
        int result = waitOnHybdReceive();
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]sendData", "Result : " + (result == HybridPrinter.CODE_SUCCESS));
        if (result == HybridPrinter.CODE_SUCCESS) {
            return new LMBAbstractTicketPrinter.Result();
        } else {
            if (result == HybridPrinter.CODE_ERR_TIMEOUT) {
                return new LMBAbstractTicketPrinter.Result(LMBAbstractTicketPrinter.Error.ERROR_TIMEOUT_PRINTER).addInfoSupp("sendData");
            } else {
                return new LMBAbstractTicketPrinter.Result(LMBAbstractTicketPrinter.Error.ERROR).addInfoSupp("waitResult : " + getCodeDescription(result) + " (" + result + ")");
            }
        }
    }

    /**
     * Empties the SDK command buffer so commands queued for one job are not sent with the next.
     */
    private void clearData() {
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]clearData");
        if (hybridPrinter == null) {
            return;
        }
        hybridPrinter.clearCommandBuffer();
    }

    /**
     * Ejects the sheet, waits for the receive result, then on success waits again on channel 2 for
     * a status event. If the callback has already stored CODE_ERR_ILLEGAL when the eject call
     * returns, success is reported at once without waiting on channel 1.
     */
    private LMBAbstractTicketPrinter.Result ejectPaper() {
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]ejectPaper");

        /* EJECT */
        waitOnHybdReceiveStart();
        try {
            hybridPrinter.ejectPaper();
        } catch (Epos2Exception e) {
            String error = logError(e, "[" + hashCode() + "]ejectPaper");
            signalOnHybdReceive();
            return new LMBAbstractTicketPrinter.Result(LMBAbstractTicketPrinter.Error.ERROR).addInfoSupp(error);
        }

        /* END */
        if (mErrorCodeOnReceive == HybridPrinter.CODE_ERR_ILLEGAL) {
            return new LMBAbstractTicketPrinter.Result();
        }

        int result = waitOnHybdReceive();
        if (result == HybridPrinter.CODE_SUCCESS) {
            Log_Dev.printers.i(getClass(), "[" + hashCode() + "]ejectPaper", "Result : true");

            // Channel 2 is armed only after the eject succeeded; the method returns once
            // EVENT_REMOVAL_WAIT_NONE, EVENT_POWER_OFF or EVENT_SLIP_PAPER_EMPTY arrives.
            waitOnStatuschangeStart();
            waitOnStatuschange();

            return new LMBAbstractTicketPrinter.Result();
        } else {
            Log_Dev.printers.i(getClass(), "[" + hashCode() + "]ejectPaper", "Result : false");
            return new LMBAbstractTicketPrinter.Result(LMBAbstractTicketPrinter.Error.ERROR).addInfoSupp("waitResult : " + getCodeDescription(result) + " (" + result + ")");
        }
    }

    /**
     * Undoes connectHybridPrinter. Each step has its own try so a failure in one still lets the
     * next run; only the disconnect call decides the return value, and a null printer counts as
     * success.
     */
    private boolean disconnectHybridPrinter() {
        if (hybridPrinter == null) {
            Log_Dev.printers.i(getClass(), "disconnectHybridPrinter", "hybridPrinter NULL");
            return true;
        }

        try {
            Log_Dev.printers.i(getClass(), "disconnectHybridPrinter", "Start endTransaction");
            hybridPrinter.endTransaction();
            Log_Dev.printers.i(getClass(), "disconnectHybridPrinter", "endTransaction success");
        } catch (Exception e) {}

        try {
            Log_Dev.printers.i(getClass(), "disconnectHybridPrinter", "Start stopMonitor");
            hybridPrinter.stopMonitor();
            Log_Dev.printers.i(getClass(), "disconnectHybridPrinter", "stopMonitor success");
        } catch (Exception e) {}

        try {
            Log_Dev.printers.i(getClass(), "disconnectHybridPrinter", "Start disconnect");
            hybridPrinter.disconnect();
            Log_Dev.printers.i(getClass(), "disconnectHybridPrinter", "disconnect success");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Detaches both listeners so SDK events arriving after an operation no longer reach this
     * object; the connection itself is left open.
     */
    private void endSequence() {
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]endSequence");
        if (hybridPrinter == null) {
            return;
        }
        hybridPrinter.setStatusChangeEventListener(null);
        hybridPrinter.setReceiveEventListener(null);
    }


// SEMAPHORE

    private void waitOnHybdReceiveStart() {
        // Resets the shared code to CODE_SUCCESS before arming channel 1, so a code left by an
        // earlier job cannot be read by the coming wait.
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]waitOnHybdReceiveStart.WAIT");
        mErrorCodeOnReceive = HybridPrinter.CODE_SUCCESS;
        ESemaphore.semaphoreStart(1);
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]waitOnHybdReceiveStart.END");
    }

    /**
     * The code is reset to CODE_SUCCESS when channel 1 is armed, and onHybdReceive overwrites it before
     * signalling. So the value returned is the last code the callback stored, or CODE_SUCCESS if
     * channel 1 was released by some other signal.
     */
    private int waitOnHybdReceive() {
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]waitOnHybdReceive.WAIT");
        ESemaphore.semaphoreWait(1);
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]waitOnHybdReceive.END", mErrorCodeOnReceive + " > " + getCodeDescription(mErrorCodeOnReceive));
        return mErrorCodeOnReceive;
    }

    /**
     * Releases channel 1; called by onHybdReceive after storing the code, and by error paths whose
     * SDK call failed before any callback could come.
     */
    private void signalOnHybdReceive() {
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]signalOnHybdReceive.WAIT");
        ESemaphore.semaphoreSignal(1);
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]signalOnHybdReceive.END");

    }

    /**
     * Arms channel 2, which onHybdStatusChange signals and which only ejectPaper waits on.
     */
    private void waitOnStatuschangeStart() {
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]waitOnStatuschangeStart.WAIT");
        ESemaphore.semaphoreStart(2);
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]waitOnStatuschangeStart.END");
    }

    private void waitOnStatuschange() {
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]waitOnStatuschange.WAIT");
        ESemaphore.semaphoreWait(2);
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]waitOnStatuschange.END");
    }

    private void signalStatuschange() {
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]signalStatuschange.WAIT");
        ESemaphore.semaphoreSignal(2);
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]signalStatuschange.END");
    }

//CALLBACK

    // RECEPTION MICR
    @Override
    public void onHybdReceive(HybridPrinter hybridPrinter, int method, int code, String micrData, HybridPrinterStatusInfo hybridPrinterStatusInfo) {
        // Called by the SDK when a request finishes. The code is first reported to readListener,
        // if set: success with MICR data gives onRead then a success end, success with blank data
        // notifies no one, CODE_ERR_NO_MAGNETIC_DATA ends with ERROR_PRINTER_NOT_COMPATIBLE, and
        // any other code ends with ERROR_ADD_DATA.
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]onHybdReceive", "Code : " + code + "(" + getCodeDescription(code) +")"
                + "\nMethod : " + method
                + "\nMicrData : " + micrData
                + "\nHybridPrinterStatusInfos : [" + hybridPrinterStatusInfo.getConnection() + " - " + hybridPrinterStatusInfo.getOnline() + "]"
        );
        switch (code) {
            case HybridPrinter.CODE_SUCCESS:
                if (!StringUtils.isNotBlank(micrData)) {
                    break;
                }
                if (readListener != null) {
                    readListener.onRead(micrData);
                    readListener.onEnd(new LMBAbstractTicketPrinter.Result());
                }
                break;
            case HybridPrinter.CODE_ERR_NO_MAGNETIC_DATA:
                if (readListener != null) {
                    readListener.onEnd(new LMBAbstractTicketPrinter.Result(LMBAbstractTicketPrinter.Error.ERROR_PRINTER_NOT_COMPATIBLE));
                }
                break;
            default:
                if (readListener != null) {
                    readListener.onEnd(new LMBAbstractTicketPrinter.Result(LMBAbstractTicketPrinter.Error.ERROR_ADD_DATA));
                }
                break;
        }

        // Stored before signalling so the thread woken in waitOnHybdReceive reads this call's code
        // rather than the reset value.
        mErrorCodeOnReceive = code;
        signalOnHybdReceive();
    }

    /**
     * Turns an SDK result code into its constant name for logs and Result info; any code not
     * listed, CODE_ERR_FAILURE included, shows as CODE_ERR_FAILURE.
     */
    private String getCodeDescription(int code) {
        switch (code) {
            case HybridPrinter.CODE_SUCCESS:
                return "CODE_SUCCESS";
            case HybridPrinter.CODE_ERR_TIMEOUT:
                return "CODE_ERR_TIMEOUT";
            case HybridPrinter.CODE_ERR_JOB_NOT_FOUND:
                return "CODE_ERR_JOB_NOT_FOUND";
            case HybridPrinter.CODE_ERR_SPOOLER:
                return "CODE_ERR_SPOOLER";
            case HybridPrinter.CODE_ERR_BATTERY_LOW:
                return "CODE_ERR_BATTERY_LOW";
            case HybridPrinter.CODE_ERR_TOO_MANY_REQUESTS:
                return "CODE_ERR_TOO_MANY_REQUESTS";
            case HybridPrinter.CODE_ERR_REQUEST_ENTITY_TOO_LARGE:
                return "CODE_ERR_REQUEST_ENTITY_TOO_LARGE";
            case HybridPrinter.CODE_CANCELED:
                return "CODE_CANCELED";
            case HybridPrinter.CODE_ERR_NO_MICR_DATA:
                return "CODE_ERR_NO_MICR_DATA";
            case HybridPrinter.CODE_ERR_ILLEGAL_LENGTH:
                return "CODE_ERR_ILLEGAL_LENGTH";
            case HybridPrinter.CODE_ERR_NO_MAGNETIC_DATA:
                return "CODE_ERR_NO_MAGNETIC_DATA";
            case HybridPrinter.CODE_ERR_RECOGNITION:
                return "CODE_ERR_RECOGNITION";
            case HybridPrinter.CODE_ERR_READ:
                return "CODE_ERR_READ";
            case HybridPrinter.CODE_ERR_NOISE_DETECTED:
                return "CODE_ERR_NOISE_DETECTED";
            case HybridPrinter.CODE_ERR_PAPER_JAM:
                return "CODE_ERR_PAPER_JAM";
            case HybridPrinter.CODE_ERR_PAPER_PULLED_OUT:
                return "CODE_ERR_PAPER_PULLED_OUT";
            case HybridPrinter.CODE_ERR_CANCEL_FAILED:
                return "CODE_ERR_CANCEL_FAILED";
            case HybridPrinter.CODE_ERR_PAPER_TYPE:
                return "CODE_ERR_PAPER_TYPE";
            case HybridPrinter.CODE_ERR_WAIT_INSERTION:
                return "CODE_ERR_WAIT_INSERTION";
            case HybridPrinter.CODE_ERR_ILLEGAL:
                return "CODE_ERR_ILLEGAL";
            case HybridPrinter.CODE_ERR_INSERTED:
                return "CODE_ERR_INSERTED";
            case HybridPrinter.CODE_ERR_WAIT_REMOVAL:
                return "CODE_ERR_WAIT_REMOVAL";
            case HybridPrinter.CODE_ERR_DEVICE_BUSY:
                return "CODE_ERR_DEVICE_BUSY";
            case HybridPrinter.CODE_ERR_IN_USE:
                return "CODE_ERR_IN_USE";
            case HybridPrinter.CODE_ERR_CONNECT:
                return "CODE_ERR_CONNECT";
            case HybridPrinter.CODE_ERR_DISCONNECT:
                return "CODE_ERR_DISCONNECT";
            case HybridPrinter.CODE_ERR_MEMORY:
                return "CODE_ERR_MEMORY";
            case HybridPrinter.CODE_ERR_PROCESSING:
                return "CODE_ERR_PROCESSING";
            case HybridPrinter.CODE_ERR_PARAM:
                return "CODE_ERR_PARAM";
            case HybridPrinter.CODE_ERR_NOT_FOUND:
                return "CODE_ERR_NOT_FOUND";
            case HybridPrinter.CODE_ERR_AUTORECOVER:
                return "CODE_ERR_AUTORECOVER";
            case HybridPrinter.CODE_ERR_COVER_OPEN:
                return "CODE_ERR_COVER_OPEN";
            case HybridPrinter.CODE_ERR_CUTTER:
                return "CODE_ERR_CUTTER";
            case HybridPrinter.CODE_ERR_MECHANICAL:
                return "CODE_ERR_MECHANICAL";
            case HybridPrinter.CODE_ERR_EMPTY:
                return "CODE_ERR_EMPTY";
            case HybridPrinter.CODE_ERR_UNRECOVERABLE:
                return "CODE_ERR_UNRECOVERABLE";
            case HybridPrinter.CODE_ERR_SYSTEM:
                return "CODE_ERR_SYSTEM";
            case HybridPrinter.CODE_ERR_PORT:
                return "CODE_ERR_PORT";
            case HybridPrinter.CODE_ERR_INVALID_WINDOW:
                return "CODE_ERR_INVALID_WINDOW";
            case HybridPrinter.CODE_PRINTING:
                return "CODE_PRINTING";
            default:
                return "CODE_ERR_FAILURE";
        }
    }

    // DISPONIBILITE
    @Override
    public void onHybdStatusChange(HybridPrinter hybridPrinter, int eventType) {
        // Called by the SDK on status changes while monitoring. Three events release channel 2 for
        // ejectPaper, insertion and removal waits become user prompts through callback, and every
        // other event is only logged.
        Log_Dev.printers.i(getClass(), "[" + hashCode() + "]onHybdStatusChange", "EventType : " + eventType + " - " + getEventType(eventType));
        switch (eventType) {
            // signal
            case HybridPrinter.EVENT_REMOVAL_WAIT_NONE:
            case HybridPrinter.EVENT_POWER_OFF:
            case HybridPrinter.EVENT_SLIP_PAPER_EMPTY:
                signalStatuschange();
                break;

            //EVENT
            case HybridPrinter.EVENT_INSERTION_WAIT_MICR:
            // Both check insertion waits share one prompt; the slip insertion wait gets its own.
            case HybridPrinter.EVENT_INSERTION_WAIT_VALIDATION:
                if (callback != null) {
                    callback.onMessage(CommonsCore.getResourceString(R.string.printer_insert_check));
                }
                break;
            case HybridPrinter.EVENT_INSERTION_WAIT_SLIP:
                if (callback != null) {
                    callback.onMessage(CommonsCore.getResourceString(R.string.printer_insert_paper));
                }
                break;
                
            case HybridPrinter.EVENT_REMOVAL_WAIT_PAPER:
                if (callback != null) {
                    // The removal prompt names paper during a slip job and a check otherwise.
                    callback.onMessage(CommonsCore.getResourceString(modeLiasse ? R.string.printer_remove_paper : R.string.printer_remove_check));
                }
                break;
        }
    }

    /**
     * Builds a log label from an event value, the constant name followed by the value in
     * parentheses; values not listed come back as the bare number.
     */
    private static String getEventType(final int paramInt) {
        switch (paramInt) {
            case HybridPrinter.EVENT_ONLINE:
                return "EVENT_ONLINE (" + paramInt + ")";
            case HybridPrinter.EVENT_OFFLINE:
                return "EVENT_OFFLINE (" + paramInt + ")";
            case HybridPrinter.EVENT_POWER_OFF:
                return "EVENT_POWER_OFF (" + paramInt + ")";
            case HybridPrinter.EVENT_COVER_CLOSE:
                return "EVENT_COVER_CLOSE (" + paramInt + ")";
            case HybridPrinter.EVENT_COVER_OPEN:
                return "EVENT_COVER_OPEN (" + paramInt + ")";
            case HybridPrinter.EVENT_PAPER_OK:
                return "EVENT_PAPER_OK (" + paramInt + ")";
            case HybridPrinter.EVENT_PAPER_NEAR_END:
                return "EVENT_PAPER_NEAR_END (" + paramInt + ")";
            case HybridPrinter.EVENT_PAPER_EMPTY:
                return "EVENT_PAPER_EMPTY (" + paramInt + ")";
            case HybridPrinter.EVENT_DRAWER_HIGH:
                return "EVENT_DRAWER_HIGH (" + paramInt + ")";
            case HybridPrinter.EVENT_DRAWER_LOW:
                return "EVENT_DRAWER_LOW (" + paramInt + ")";
            case HybridPrinter.EVENT_INSERTION_WAIT_SLIP:
                return "EVENT_INSERTION_WAIT_SLIP (" + paramInt + ")";
            case HybridPrinter.EVENT_INSERTION_WAIT_VALIDATION:
                return "EVENT_INSERTION_WAIT_VALIDATION (" + paramInt + ")";
            case HybridPrinter.EVENT_INSERTION_WAIT_MICR:
                return "EVENT_INSERTION_WAIT_MICR (" + paramInt + ")";
            case HybridPrinter.EVENT_INSERTION_WAIT_NONE:
                return "EVENT_INSERTION_WAIT_NONE (" + paramInt + ")";
            case HybridPrinter.EVENT_REMOVAL_WAIT_PAPER:
                return "EVENT_REMOVAL_WAIT_PAPER (" + paramInt + ")";
            case HybridPrinter.EVENT_REMOVAL_WAIT_NONE:
                return "EVENT_REMOVAL_WAIT_NONE (" + paramInt + ")";
            case HybridPrinter.EVENT_SLIP_PAPER_OK:
                return "EVENT_SLIP_PAPER_OK (" + paramInt + ")";
            case HybridPrinter.EVENT_SLIP_PAPER_EMPTY:
                return "EVENT_SLIP_PAPER_EMPTY (" + paramInt + ")";
            default:
                return String.valueOf(paramInt);
        }
    }

//EPSON

    public static String logError(Epos2Exception e, String origin) {
        // Formats an Epos2Exception's error status with getStatus and logs it as a warning; a null
        // exception returns "ERROR" without logging.
        String error = "ERROR";
        if (e == null) {
            return error;
        }
        error = getStatus(e.getErrorStatus());
        Log_Dev.printers.w(EpsonCheckControl.class, origin, error);
        return error;
    }

    /**
     * Puts the status in brackets and adds a label for the six statuses listed: getStatus(5) gives
     * "[5] ACTION ILLEGAL", while an unlisted status such as 2 gives "[2] " with an empty label.
     */
    public static String getStatus(int epsonStatus) {
        return "[" + epsonStatus + "] " + (epsonStatus == 5 ? "ACTION ILLEGAL" : epsonStatus == 6 ? "COULD NOT EXECUTE PROCESS" : epsonStatus == 1 ? "INVALID PARAMETER PASSED" : epsonStatus == 4 ? "COULD NOT ALLOCATE MEMORY" : epsonStatus == 255 ? "UNSPECIFIED ERROR" : epsonStatus == 15 ? "FUNCTION NOT SUPPORTED" : "");
    }
}
