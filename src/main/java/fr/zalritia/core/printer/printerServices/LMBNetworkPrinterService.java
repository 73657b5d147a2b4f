/*
 * Sends raw ESC/POS byte jobs to a network printer by speaking the LPD line protocol over a TCP
 * socket to the printer's address and port. connectService only checks reachability on the shared
 * printer pool through AsyncPingCheck, which sets the isConnected and isConnecting flags. Those
 * flags do not gate printing: sendPrint and openDrawer both go through printJob, which opens its
 * own socket for each job. printJob names the queue, sends a control file and then the data file,
 * and reads one acknowledgement after each step. It returns null on success, or the refusing byte
 * or an exception message, and callers turn that into onDone or onFailed.
 */
package fr.zalritia.core.printer.printerServices;

import android.os.AsyncTask;

import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.printer.pdl.EscPos;
import fr.zalritia.core.printer.printers.LMBNetworkTicketPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LMBNetworkPrinterService implements LMBPrinterService<LMBNetworkTicketPrinter> {

    /**
     * Values of the LPD protocol: command and subcommand codes, the LF that ends each command
     * line, and the zero byte that ends a file. 'l' is the control-file line that prints the data
     * file unchanged.
     */
    private static final char SP = ' ';
    private static final char LF = (char) 0xA;
    private static final char EOS = (char) 0x0;
    private static final char CMD_PRINT = (char) 0x1;
    private static final char CMD_SEND_JOB = (char) 0x2;
    private static final char SUBCMD_SEND_JOB_CTRL = (char) 0x2;
    private static final char SUBCMD_SEND_JOB_DATA = (char) 0x3;
    private static final char PRINT_MODE_RAW = 'l';
    private static final String LPD_USERNAME = "rovercash";
    private static final String CONTROLFILE_PREFIX = "cfA";
    private static final String DATAFILE_PREFIX = "dfA";


    /**
     * Address and port are copied from the printer once, at construction; later changes on the
     * printer object are not seen.
     */
    private String host = "localhost";
    private int port;
    /**
     * Used as the connect timeout and, in printJob, also as the read timeout: 15 000 ms.
     */
    private int timeout = 15*1000;

    /**
     * Only AsyncPingCheck writes these; printJob never touches them.
     */
    private boolean isConnected = false;
    private boolean isConnecting = false;

    public LMBNetworkPrinterService(LMBNetworkTicketPrinter printer) {
        this.host = printer.getAddress();
        this.port = printer.getPort();
    }

    @Override
    public void connectService(LMBNetworkTicketPrinter printer, LMBConnectionCallback callback) {
        // Only the first queue, BINARY_P1, is used. The check runs on LMBPrinterUtils.PRINTER_POOL
        // and reports to the callback on the main thread.
        String queue = getDefaultQueues()[0];
        new AsyncPingCheck(printer, callback, queue).executeOnExecutor(LMBPrinterUtils.PRINTER_POOL);
    }

    @Override
    public void disconnectService(LMBNetworkTicketPrinter printer, LMBDisconnectionCallback callback) {

    }

    @Override
    public boolean isServiceConnected() {
        return isConnected;
    }

    @Override
    public boolean isServiceConnecting() {
        return isConnecting;
    }

    @Override
    public void sendPrint(LMBNetworkTicketPrinter printer, LMBPrintingCallback callback) {
        // Runs printJob synchronously on the caller's thread, unlike openDrawer, which goes
        // through the pool. A null result means every acknowledgement was 0.
        String queue = getDefaultQueues()[0];
        String result = printJob(queue, printer.getCommands());
        if (result == null) {
            callback.onDone();
        } else {
            callback.onFailed(result);
        }
    }

    @Override
    public void openDrawer(LMBNetworkTicketPrinter printer, LMBPrintingCallback callback) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] cmds;
        try {
            baos.write(EscPos.init().getBytes());
            baos.write(EscPos.openCashier().getBytes());
            cmds = baos.toByteArray();
            baos.close();
        } catch (IOException e) {
            cmds = new byte[0];
            e.printStackTrace();
        }
        String queue = getDefaultQueues()[0];
        // Same init and drawer bytes as the Bluetooth service, sent as an LPD job on the printer
        // pool.
        new AsyncOpenDrawerJob(queue, cmds, callback).executeOnExecutor(LMBPrinterUtils.PRINTER_POOL);
    }

    // Utils

    public static String[] getDefaultQueues() {
        // Returns a fresh array on each call, so callers cannot change the list; every caller here
        // takes element 0.
        return new String[]{
                "BINARY_P1",
                "P1",
                "raw",
                "TEXT"
        };
    }

    public final boolean ping(String queue) {
        return printWaiting(queue);
    }

    /**
     * @return [true] if the printer is reachable, [false] otherwise
     */
    private boolean printWaiting(String queue) {
        // Reachability is a plain TCP connect to host and port within the timeout. The queue
        // argument is unused and nothing is sent. Any IOException, an unknown host included, gives
        // false.
        Socket socket = null;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(InetAddress.getByName(host), port), timeout);

            try {
                socket.close();
            } catch (IOException e) {
                return false;
            }
            return true;
        } catch (IOException ex) {
            Log_Dev.printers.i(LMBNetworkPrinterService.class, "printWaiting", ex.getMessage());
            return false;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    return false;
                }
            }
        }
    }

    private static String dumpResponse(int responseCode) {
        // Maps an acknowledgement value to a message; -1 is what read returns at end of stream.
        // Example: 2 gives "[WARN] - Queue is full", and 7 falls through to "[???] - Unknown error
        // : 7".
        String message = "[???] - Unknown error : " + responseCode;

        switch (responseCode) {
            // LPR / LPD response code
            case -1:
                message = "No response from server, check host address";
                break;
            case 0:
                message = "OK";
                break;
            case 1:
                message = "[WARN] - Queue does not accept any job";
                break;
            case 2:
                message = "[WARN] - Queue is full";
                break;
            case 3:
                message = "[WARN] - Bad job format";
                break;
        }

        return message;
    }

    private String getJobId() {
        // A fixed job number, so for a given local host every job uses the same control and data
        // file names.
        return "001";
    }

    /**
     * Returns null when the job is accepted. When the printer refuses a step it returns the
     * acknowledgement value as text, for example "1", and on an IOException it returns the
     * exception message. Each call opens and closes its own socket.
     */
    private String printJob(String queue, byte[] data) {
        Socket socket = null;
        try {
            // The result is discarded; this only adds a connect and close before the real
            // connection.
            printWaiting(queue);

            socket = new Socket();
            socket.connect(new InetSocketAddress(InetAddress.getByName(host), port), timeout);
            socket.setSoTimeout(timeout);

            int read;
            String jobId = getJobId();
            String command;

            // - Step 1 : Say to the server that we want to print something
            socket.getOutputStream().write((CMD_SEND_JOB + queue + LF).getBytes());
            // This reader is used for each following read, which takes the single acknowledgement
            // character sent after a command.
            BufferedReader response = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            // This first reply is only logged and never checked.
            read = response.read();
            if (Log_Dev.printers.d()) {
                Log_Dev.printers.d(LMBNetworkPrinterService.class, "printJob", "Confirmation of receive cmd:" + dumpResponse(read));
            }

            // - Step 2 : Prepare job
            String host = InetAddress.getLocalHost().getHostName();
            // Here host is the local machine's name, not the printer address field; it goes into
            // the H line and into both file names. The map values are joined in HashMap iteration
            // order, not in the order they were put.
            Map<String, String> cvtAttr = new HashMap<String, String>();

            // Ctrl parts
            cvtAttr.put("host_name", 'H' + host + LF);
            cvtAttr.put("header_class", 'C' + "A" + LF);
            cvtAttr.put("user_identification", 'P' + LPD_USERNAME + LF);
            cvtAttr.put("file_print", PRINT_MODE_RAW + DATAFILE_PREFIX + jobId + host + LF);
            cvtAttr.put("source_filename", "Ntest" + "Name" + LF);
            cvtAttr.put("title_file", "T" + LPD_USERNAME + "Print" + LF);
            String job = StringUtils.join(cvtAttr.values(), "");

            // - Step 3 : Start the transmit process
            String ctrlFileName = CONTROLFILE_PREFIX + jobId + host;

            // The control-file line is subcommand 2, the control text's length, a space, the file
            // name and LF. Example: a 60-character job from host pos gives the code followed by
            // "60 cfA001pos".
            command = SUBCMD_SEND_JOB_CTRL + Integer.toString(job.length()) + SP + ctrlFileName + LF;
            socket.getOutputStream().write(command.getBytes());
            read = response.read();
            // Any nonzero value, including -1 at end of stream, ends the job, and that value is
            // returned as text.
            if (read != 0) {
                return String.valueOf(read);
            }
            // The control text is followed by the zero byte that ends the file, and the server
            // acknowledges that as well.
            socket.getOutputStream().write((job + EOS).getBytes());
            read = response.read();
            if (read != 0) {
                return String.valueOf(read);
            }

            // Data parts
            String dataFileName = DATAFILE_PREFIX + jobId + host;

            // The data-file line gives the byte length of the raw commands, which tells the
            // printer how many bytes come before the terminating zero.
            command = SUBCMD_SEND_JOB_DATA + Integer.toString(data.length) + SP + dataFileName + LF;
            socket.getOutputStream().write(command.getBytes());
            read = response.read();
            if (read != 0) {
                return String.valueOf(read);
            }
            socket.getOutputStream().write(data);
            socket.getOutputStream().write((int) EOS);

            response = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            // The byte read after the data file is the last acknowledgement, and 0 means accepted.
            read = response.read();
            if (read != 0) {
                return String.valueOf(read);
            }

            socket.close();
        } catch (IOException ex) {
            // Failures such as connect timeouts, unknown hosts or read timeouts come back as the
            // exception message, which sendPrint passes to onFailed.
            return ex.getMessage();
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    return e.getMessage();
                }
            }
        }

        return null;
    }

    /**
     * Runs ping off the main thread. onPreExecute sets the flags on the starting thread, and
     * onPostExecute settles them on the main thread.
     */
    private class AsyncPingCheck extends AsyncTask<Void, Void, Boolean> {

        private LMBNetworkTicketPrinter printer;
        private LMBConnectionCallback callback;
        private String queue;

        private AsyncPingCheck(LMBNetworkTicketPrinter printer, LMBConnectionCallback callback, String queue) {
            this.printer = printer;
            this.callback = callback;
            this.queue = queue;
        }

        @Override
        protected void onPreExecute() {
            // Clearing isConnected here means a repeat check reports not connected until it
            // finishes.
            isConnecting = true;
            isConnected = false;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return ping(queue);
        }

        @Override
        protected void onPostExecute(Boolean isConnected) {
            LMBNetworkPrinterService.this.isConnected = isConnected;
            isConnecting = false;

            // The callback must not be null here; an unreachable printer is reported as
            // onDisconnected.
            if (isConnected) {
                callback.onConnected();
            } else {
                callback.onDisconnected();
            }
        }

    }

    /**
     * Carries the drawer bytes to printJob off the calling thread and turns the result into onDone
     * or onFailed on the main thread.
     */
    private class AsyncOpenDrawerJob extends AsyncTask<Void, Void, String> {

        private LMBPrintingCallback callback;
        private String queue;
        private byte[] data;

        private AsyncOpenDrawerJob(String queue, byte[] data, LMBPrintingCallback callback) {
            this.queue = queue;
            this.data = data;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... voids) {
            return printJob(queue, data);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                callback.onDone();
            } else {
                callback.onFailed(result);
            }
        }

    }

}
