/*
 * Runs cheque reading and printing on the favourite printer. launchCheckRead and launchCheckPrint
 * report "not connected" through the callback when there is no such printer. Otherwise they wrap
 * its manager in a short-lived instance that checks the printer's capability flag before starting.
 * ChequeSession is a shared instance with a polling loop on its own thread. Its public methods set
 * volatile request flags and listeners, and run() carries out one pending action per 300 ms tick
 * after connection, in the order read, print, eject, close. startSession hands out the session
 * only once connection succeeds.
 */
package fr.zalritia.core.printer;

import android.content.Context;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.R;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.printer.printerServices.LMBPrinterService;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.Date;

public class CheckControlManager {

    private final Context context;
    private final RCSinglePrinterManager printerManager;
    private final CheckControlCallback checkControlCallback;

    private CheckControlManager(Context context, RCSinglePrinterManager checkPrinter, CheckControlCallback checkControlCallback) {
        this.context = context;
        this.printerManager = checkPrinter;
        this.checkControlCallback = checkControlCallback;
    }

    /**
     * When reading is disabled, only onMessage is sent, and neither onStart nor onEnd is called on
     * that branch.
     */
    private void launchCheckRead() {
        if (printerManager.printer.isLectureCheque()) {
            checkControlCallback.onStart();
            printerManager.printer.readCheck(checkControlCallback);

        } else {
            String msg = context.getResources().getString(R.string.printer_inactive_check_read);
            checkControlCallback.onMessage(msg);

        }
    }

    /**
     * When printing is disabled, only onMessage is sent, and neither onStart nor onEnd is called
     * on that branch.
     */
    private void launchCheckPrint(BigDecimal amount) {
        if (printerManager.printer.isImpressionCheque()) {
            checkControlCallback.onStart();
            printerManager.printer.printCheck(amount, checkControlCallback);
        } else {
            String msg = context.getResources().getString(R.string.printer_inactive_check_print);
            checkControlCallback.onMessage(msg);
        }
    }

    /**
     * With no favourite printer and a non-null callback, the callback gets the message followed by
     * onEnd(false), and null is returned.
     */
    private static LMBAbstractTicketPrinter checkPrinter(Context context, CheckControlCallback checkControlCallback) {

        LMBAbstractTicketPrinter favoriPrinter = LMBPrinterUtils.getFavoriPrinter();
        if (favoriPrinter == null) {
            if (checkControlCallback != null) {
                checkControlCallback.onMessage(context.getResources().getString(R.string.printer_not_connected));
                checkControlCallback.onEnd(false);
            }
            return null;
        }
        return favoriPrinter;
    }

    public static void launchCheckRead(Context context, CheckControlCallback checkControlCallback) {
        Log_Dev.printers.i(CheckControlManager.class, "launchCheckRead");
        LMBAbstractTicketPrinter checkPrinter = checkPrinter(context, checkControlCallback);
        // A null printer means the callback was already told, so nothing more happens.
        if (checkPrinter != null)
            new CheckControlManager(context, checkPrinter.getManager(), checkControlCallback).launchCheckRead();
    }

    public static void launchCheckPrint(Context context, BigDecimal amount, CheckControlCallback checkControlCallback) {
        Log_Dev.printers.i(CheckControlManager.class, "launchCheckPrint");
        LMBAbstractTicketPrinter checkPrinter = checkPrinter(context, checkControlCallback);
        if (checkPrinter != null)
            new CheckControlManager(context, checkPrinter.getManager(), checkControlCallback).launchCheckPrint(amount);
    }

    /**
     * The listener also serves as the session's callback through init. It gets onCreated(null)
     * when there is no favourite printer or when connection fails, and the session when connection
     * succeeds.
     */
    public static void startSession(ChequeSession.ICreateSession listener) {
        Log_Dev.printers.i(CheckControlManager.class, "startSession");
        LMBAbstractTicketPrinter favoriPrinter = LMBPrinterUtils.getFavoriPrinter();

        if (favoriPrinter == null) {
            // This branch answers at once on the caller's thread. The other branch answers later
            // from the connection callback.
            listener.onCreated(null);
        } else {
            // Reuses the shared instance and resets its state, unless its loop is still running,
            // in which case a new instance replaces it.
            ChequeSession chequeSession = ChequeSession.getNewInstanceChequeSession();
            chequeSession.init(favoriPrinter, listener);
            chequeSession.start(new LMBPrinterService.IConnectCheck() {
                @Override
                public void onEnd(boolean isConnected) {
                    if (isConnected) {
                        listener.onCreated(chequeSession);
                    } else {
                        listener.onCreated(null);
                    }
                }
            });
        }
    }

    public static class ChequeSession implements Runnable {

        public interface ICreateSession extends CheckControlCallback {
            void onCreated(ChequeSession chequeSession);
        }

        private LMBAbstractTicketPrinter printer;
        private CheckControlCallback callback = null;

        private LMBPrinterService.IConnectCheck connectListener = null;

        /**
         * Request flags are volatile because caller threads set them and the loop thread reads and
         * clears them.
         */
        private volatile boolean mustRead = false;
        private LMBPrinterService.IReadCheck readListener = null;

        private volatile boolean mustPrint = false;
        private LMBPrinterService.IPrintCheck printListener = null;
        private BigDecimal amountToPrint = BigDecimal.ZERO;
        private String companyToPrint = "";
        private String cityToPrint = "";
        private Date dateToPrint = null;
        private String infosToPrint = null;

        private volatile boolean mustEject = false;
        private volatile LMBPrinterService.IEjectCheck ejectListener = null;
        /**
         * True from the start of an eject until its result arrives, so close() can defer closing
         * instead of ending the session mid-eject.
         */
        private volatile boolean isEjecting = false;

        private volatile boolean mustClose = false;

        /**
         * isAlive is the loop condition. isRunning stays true from start() until run() returns,
         * and getNewInstanceChequeSession reads it.
         */
        private volatile boolean isAlive = true;
        private volatile boolean isConnected = false;
        private volatile boolean isRunning = false;


        private static ChequeSession INSTANCE_CHEQUE_SESSION;

        public static ChequeSession getNewInstanceChequeSession() {
            if (INSTANCE_CHEQUE_SESSION == null || INSTANCE_CHEQUE_SESSION.isRunning) {
                INSTANCE_CHEQUE_SESSION = new ChequeSession();
            } else {
                INSTANCE_CHEQUE_SESSION.refreshAllDatas();
            }
            return INSTANCE_CHEQUE_SESSION;
        }

        private ChequeSession() {

        }

        public void init(LMBAbstractTicketPrinter printer, CheckControlCallback callback) {
            Log_Dev.printers.i(ChequeSession.class, "<init>");
            this.printer = printer;
            this.callback = callback;
        }

        /**
         * Neither printer nor isRunning is reset here. init then replaces printer, and isRunning
         * is already false on the path that calls this.
         */
        private void refreshAllDatas() {
            this.callback = null;
            this.connectListener = null;

            this.mustRead = false;
            this.readListener = null;

            this.mustPrint = false;
            this.printListener = null;
            this.amountToPrint = BigDecimal.ZERO;
            this.companyToPrint = "";
            this.cityToPrint = "";
            this.dateToPrint = null;
            this.infosToPrint = null;

            this.mustEject = false;
            this.ejectListener = null;
            this.isEjecting = false;

            this.mustClose = false;
            this.isAlive = true;
            this.isConnected = false;
        }

        public void start(LMBPrinterService.IConnectCheck connectionListener) {
            Log_Dev.printers.i(ChequeSession.class, "start");

            this.connectListener = connectionListener;
            // Set before the thread starts, so a getNewInstanceChequeSession call that runs
            // meanwhile sees this session as busy.
            isRunning = true;
            Utils.ThreadUtils.createAndStart(getClass(), "start", this);
        }


        public void readCheque(LMBPrinterService.IReadCheck listener) {
            Log_Dev.printers.i(ChequeSession.class, "readCheque", "isAlive : " + isAlive);
            // A session that is no longer alive fails at once with a timeout result. Otherwise the
            // request is only flagged, and the loop starts the read on a later tick.
            if (!isAlive) {
                listener.onEnd(new LMBAbstractTicketPrinter.Result(LMBAbstractTicketPrinter.Error.ERROR_TIMEOUT_PRINTER));
                return;
            }

            readListener = listener;
            mustRead = true;
        }

        public void printCheque(BigDecimal amountToPrint, String companyToPrint, String cityToPrint, Date dateToPrint, String infosToPrint, LMBPrinterService.IPrintCheck listener) {

            Log_Dev.printers.i(ChequeSession.class, "printCheque", "isAlive : " + isAlive);
            if (!isAlive) {
                listener.onEnd(false);
                return;
            }

            printListener = listener;

            // The parameters are stored before the volatile mustPrint write, so the loop thread
            // sees them once it reads the flag as true.
            this.amountToPrint = amountToPrint;
            this.companyToPrint = companyToPrint;
            this.cityToPrint = cityToPrint;
            this.dateToPrint = dateToPrint;
            this.infosToPrint = infosToPrint;

            mustPrint = true;
        }

        public void ejectCheque(LMBPrinterService.IEjectCheck listener, boolean endAfter) {
            Log_Dev.printers.i(ChequeSession.class, "ejectCheque", "isAlive : " + isAlive);
            if (!isAlive) {
                listener.onEnd(false);
                return;
            }

            // A read that is still pending has not started on the printer yet. In that case the
            // session closes directly through the service, skips the eject, stops the loop and
            // reports success.
            if (mustRead) {
                Log_Dev.printers.i(ChequeSession.class, "ejectCheque", "mustRead");
                printer.getService().simpleCloseCheck(callback);
                mustClose = false;
                isAlive = false;
                listener.onEnd(true);
                return;
            }

            // The wrapper waits one second after the eject result. When endAfter is true, it stops
            // the session, runs endCheque while forwarding messages to the session callback, and
            // finally reports the eject result. When endAfter is false, the given listener is not
            // called.
            ejectListener = new LMBPrinterService.IEjectCheck() {
                @Override
                public void onEnd(boolean oldSuccess) {
                    Log_Dev.printers.i(ChequeSession.class, "ejectCheque", "onEnd : " + oldSuccess);
                    Utils.sleep(1000);

                    if (endAfter) {

                        // Clearing isAlive ends the loop at its next check, and clearing mustEject
                        // drops any eject request still flagged.
                        mustClose = false;
                        isAlive = false;
                        mustEject = false;

                        // Le résultat transmis est celui de l'éjection, pas celui de la fin de session
                        printer.endCheque(new CheckControlCallback() {
                            @Override
                            public void onMessage(String strMessage) {
                                ChequeSession.this.callback.onMessage(strMessage);
                            }

                            @Override
                            public void onStart() {
                                ChequeSession.this.callback.onStart();
                            }

                            @Override
                            public void onMICRRead(String micrLineData) {
                                ChequeSession.this.callback.onMICRRead(micrLineData);
                            }

                            @Override
                            public void onEnd(boolean isSuccess) {
                                listener.onEnd(oldSuccess);
                            }
                        });
                    }
                }
            };
            // The flag is set after the listener so the loop never starts an eject before its
            // listener is in place.
            mustEject = true;
        }

        public void close() {
            Log_Dev.printers.i(ChequeSession.class, "close", "isAlive : " + isAlive);

            if (!isAlive) {
                return;
            } else if (mustEject) {
                Log_Dev.printers.i(ChequeSession.class, "close", "mustEject before - hasEjectListener : " + (ejectListener != null));
                final LMBPrinterService.IEjectCheck oldListener = ejectListener;
                if (oldListener != null) {
                    ejectListener = new LMBPrinterService.IEjectCheck() {
                        @Override
                        public void onEnd(boolean isSuccess) {
                            oldListener.onEnd(isSuccess);
                            mustClose = true;
                        }
                    };
                } else {
                    ejectListener = new LMBPrinterService.IEjectCheck() {
                        @Override
                        public void onEnd(boolean isSuccess) {
                            mustClose = true;
                        }
                    };
                }
            } else if (isEjecting) {
                // The eject is already running, so the loop closes once it finishes.
                mustClose = true;
            } else {
                // Nothing is pending, so the loop is stopped here and closing goes straight
                // through the service instead of endCheque.
                mustClose = false;
                isAlive = false;
                printer.getService().simpleCloseCheck(callback);
            }
        }


        /**
         * Calls the service directly and changes no session flag.
         */
        public void simpleCloseCheck(CheckControlCallback callback) {
            printer.getService().simpleCloseCheck(callback);
        }


        //Tout se passe dans le run, dans le cadre d'une Session d'écriture de chèque

        @Override
        public void run() {
            Log_Dev.printers.i(ChequeSession.class, "run");
            // The connection result sets both isConnected and isAlive, so a failed connection also
            // ends the loop below. Until the result arrives, the loop keeps ticking without doing
            // anything.
            printer.connectionCheque(new LMBPrinterService.IConnectCheck() {
                @Override
                public void onEnd(boolean isConnected) {
                    Log_Dev.printers.i(ChequeSession.class, "run", "connection.onEnd : " + isConnected);
                    ChequeSession.this.isConnected = isConnected;
                    ChequeSession.this.isAlive = isConnected;
                    connectListener.onEnd(isConnected);
                }
            }, callback);

            // Only one request is handled per tick, and each flag is cleared before its printer
            // call. A request flagged during that call stays queued for a later tick.
            while (isAlive) {
                AndroidUtils.sleep(300);

                if (isConnected) {
                    if (mustRead) {
                        Log_Dev.printers.i(ChequeSession.class, "run", "mustRead");
                        mustRead = false;
                        printer.lireCheque(readListener, callback);

                    } else if (mustPrint) {
                        Log_Dev.printers.i(ChequeSession.class, "run", "mustPrint");
                        mustPrint = false;
                        printer.imprimerCheque(printListener, amountToPrint, companyToPrint, cityToPrint, dateToPrint, infosToPrint, callback);

                    } else if (mustEject) {
                        Log_Dev.printers.i(ChequeSession.class, "run", "mustEject");
                        // isEjecting is raised before mustEject is cleared, so close() always sees
                        // at least one of them true while an eject is in progress.
                        isEjecting = true;
                        mustEject = false;
                        printer.ejecterCheque(new LMBPrinterService.IEjectCheck() {
                            @Override
                            public void onEnd(boolean isSuccess) {
                                Log_Dev.printers.i(ChequeSession.class, "run", "mustEject.onEnd : " + isSuccess + ((ejectListener == null) ? "\nEjectListener NULL" : ""));
                                // The field is read when the result arrives, so a wrapper that
                                // close() installed beforehand is the one called. It is then
                                // cleared so it runs once.
                                if (ejectListener != null) {
                                    ejectListener.onEnd(isSuccess);
                                    ejectListener = null;
                                }
                                isEjecting = false;
                            }
                        }, callback);

                    } else if (mustClose && !isEjecting) {
                        Log_Dev.printers.i(ChequeSession.class, "run", "mustClose");
                        mustClose = false;
                        isAlive = false;
                        printer.endCheque(callback);
                    }
                }
            }
            // Once the loop ends, getNewInstanceChequeSession may reuse this object instead of
            // creating a new one.
            isRunning = false;
        }
    }
}
