/*
 * Represents a Bixolon ticket printer and finds such printers over Wi-Fi, Ethernet and paired
 * Bluetooth. Each instance builds its display defaults from the digits in its device name. It gets
 * its print service from a static map keyed by printer UUID, so instances with the same UUID share
 * one service. Discovery runs as an asynchronous task on the printer pool. That task runs a UDP
 * broadcast search for each network type, then scans paired Bluetooth devices, and passes every
 * candidate to the listener. Only the most recently started task is kept, so it can be cancelled.
 */
package fr.zalritia.core.printer.printers.bixolon;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.widget.Toast;

import com.bxl.config.util.BXLNetwork;
import com.bxl.config.util.SearchResponse;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CrashlyticsUtils;
import fr.zalritia.core.R;
import fr.zalritia.core.bluetooth.BluetoothUtils;
import fr.zalritia.core.printer.PrinterDisplayParams;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.printer.PrinterReader;
import fr.zalritia.core.printer.displayer.LMBBixolonDisplayer;
import fr.zalritia.core.printer.displayer.LMBDisplayer;
import fr.zalritia.core.printer.displayer.WithDisplayer;
import fr.zalritia.core.printer.printerServices.LMBBixolonPrinterService;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.printers.PrinterToAdd;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.task.RCAsyncTask;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.GetterUtil;

import java.util.Collections;

import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ticket printer that also acts as the display host, creating its displayer lazily on first
 * request.
 */
public class LMBBixolonTicketPrinter extends BixolonTicketPrinter implements WithDisplayer {

    private static final String PRINTER_TYPE_BIXOLON = "Bixolon";
    /**
     * Holds only the last task started by searchDevices; stopSearchDevices cancels this one and
     * clears it.
     */
    private static SearchBixolonDeviceTask searchBixolonDeviceTask;
    /**
     * Fixed barcode size increments returned by the step getters below.
     */
    private static final int barcodeHeightStep = 25;
    private static final int barcodeWidthStep = 1;

    private LMBBixolonDisplayer displayer;
    private LMBBixolonPrinterService service;
    /**
     * Shared across all instances and keyed by getUuid(), so recreating a printer object reuses
     * its existing service.
     */
    private static HashMap<String, LMBBixolonPrinterService> services = new HashMap<>();

    /**
     * The address is assigned after the super call, and the model check only logs; a name that
     * does not match still builds a printer.
     */
    public LMBBixolonTicketPrinter(Context context, LMBAbstractTicketPrinter.CONNEXION_TYPE connexion, String deviceName, String address) {
        super(context, connexion, deviceName);
        this.address = address;
        checkModelName();
    }

    public LMBBixolonTicketPrinter(Context context, PrinterModel model) {
        super(context, model);
        checkModelName();
    }

    /**
     * Exact, case-sensitive match against the enum's model names; a model outside the list prints
     * an error line and returns false.
     */
    private boolean checkModelName() {
        boolean nameOK = BixolonModels.checkModelName(model);
        if (!nameOK) {
            System.err.println("Erreur");
        }
        return nameOK;
    }

    @Override
    protected PrinterDisplayParams.PrinterDefautParams getDefautParams() {
        // The paper size is derived from the device name by getPaperSize, which can be -1 when the
        // name has no digits.
        return new PrinterDisplayParams.Bixolon(getPaperSize());
    }

    @Override
    public void addDisplayer() {
        // The flag is set before the claim check, so it is already true when the disconnected
        // toast is shown; the device is saved only while the service's POS printer is claimed.
        afficheur = true;
        if (getService().getPosPrinter().isClaimed()) {
            saveDevice();
        } else {
            Toast.makeText(context, R.string.printer_disconnected, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public LMBDisplayer getDisplayer() {
        // Created once per instance and reused on later calls.
        if (displayer == null) {
            displayer = new LMBBixolonDisplayer(this);
        }
        return displayer;
    }

    @Override
    public String getDisplayableTypeName() {
        return PRINTER_TYPE_BIXOLON;
    }

    @Override
    public LMBBixolonPrinterService executeGetService() {
        // The first call binds this instance to the shared service for its UUID, creating that
        // service only if none exists yet.
        if (service == null) {
            if (!services.containsKey(getUuid())) {
                services.put(getUuid(), new LMBBixolonPrinterService(this));
            }
            service = services.get(getUuid());
        }
        // Runs on every call, so a service shared by several instances always points at the
        // printer that asked for it last.
        service.setPrinter(this);
        return service;
    }

    @Override
    public PrinterReader getPrinterReader() {
        // The print service also serves as this printer's reader.
        return getService();
    }

    // SEARCH
    public static class SearchBixolonDeviceTask extends RCAsyncTask<Void, Integer, List<PrinterToAdd>> {

        private DisplayUtils.Callback timer;
        private LMBPrinterUtils.DeviceSearchListener listener;
        private WeakReference<Context> contextWeakReference;

        /**
         * Only a weak reference to the context is kept, so get() can return null once the context
         * has been collected.
         */
        public SearchBixolonDeviceTask(Context context, LMBPrinterUtils.DeviceSearchListener listener) {
            super("Recherche de device Bixolon");
            this.listener = listener;
            contextWeakReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.onPreExecute();
            }
        }

        @Override
        protected List<PrinterToAdd> doInBackground(Void[] params) {
            // Returning null skips the search entirely; onPostExecute then only calls onFinish.
            if (AndroidUtils.isEmulator()) {
                return null;
            }

            List<PrinterToAdd> tpList = new ArrayList<>();

            try {
                // Reads the listener once, because cancel() can set the field to null from another
                // thread.
                LMBPrinterUtils.DeviceSearchListener currentListener = listener;
                // The listener's parameter string becomes the device name of every network printer
                // found.
                String prefix = GetterUtil.getString(currentListener != null ? currentListener.getParams() : null);
                Set<CharSequence> foundDeviceSet;
                // The Wi-Fi search waits 2500 ms, then the Ethernet search waits 10000 ms; they
                // run one after the other, so the network part alone can last over 12 seconds.
                if ((foundDeviceSet = new MyNetworkSearcher().search(2500, MyNetworkSearcher.SEARCH_WIFI)) != null) { //WIFI
                    for (CharSequence address : foundDeviceSet) {
                        tpList.add(new PrinterToAdd.Basic(new LMBBixolonTicketPrinter(contextWeakReference.get(), LMBAbstractTicketPrinter.CONNEXION_TYPE.NETWORK, prefix, String.valueOf(address))));
                    }
                }
                if ((foundDeviceSet = new MyNetworkSearcher().search(10000, MyNetworkSearcher.SEARCH_ETHERNET)) != null) { //ETHERNET
                    for (CharSequence address : foundDeviceSet) {
                        tpList.add(new PrinterToAdd.Basic(new LMBBixolonTicketPrinter(contextWeakReference.get(), LMBAbstractTicketPrinter.CONNEXION_TYPE.NETWORK, prefix, String.valueOf(address))));
                    }
                }
            } catch (SocketException e2) {
                // A socket or interrupt failure in either search skips any network search not yet
                // done, but the Bluetooth scan below still runs.
                e2.printStackTrace();
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }

            //BlueTooth
            List<BluetoothDevice> btDeviceSet = BluetoothUtils.getPairedDevices();
            // Paired devices are kept only when their name starts with a known model name; network
            // results use a prefix instead.
            for (BluetoothDevice d : btDeviceSet) {
                String name = d.getName();
                String deviceAddress = d.getAddress();
                for (BixolonModels item : BixolonModels.values()) {
                    if (name != null && name.startsWith(item.modelName)) {
                        tpList.add(new PrinterToAdd.Basic(new LMBBixolonTicketPrinter(contextWeakReference.get(), LMBAbstractTicketPrinter.CONNEXION_TYPE.BT, name, deviceAddress)));
                        // Stops at the first matching model so a device is added once; a name
                        // starting with "SPP-R200III" also matches the earlier "SPP-R200II" entry.
                        break;
                    }
                }
            }

            return tpList;
        }

        @Override
        protected void onPostExecute(List<PrinterToAdd> tpList) {
            // A null list, as returned on an emulator, reports no devices but still signals the
            // finish.
            if (tpList != null) {
                for (PrinterToAdd tp : tpList) {
                    if (listener != null) {
                        listener.onDeviceFound(tp);
                    }
                }
            }

            if (listener != null) {
                listener.onFinish();
            }
        }

        /**
         * Clearing the listener first means a result that arrives after cancellation is neither
         * reported nor followed by onFinish.
         */
        public void cancel() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            listener = null;
            super.cancel(true);
        }

    }

    /**
     * Replaces the stored task without cancelling an earlier one; BixolonPrinterUtils stops the
     * previous search first.
     */
    public static void searchDevices(Context context, LMBPrinterUtils.DeviceSearchListener onDeviceFound) {
        searchBixolonDeviceTask = new SearchBixolonDeviceTask(context, onDeviceFound);
        searchBixolonDeviceTask.executeOnExecutor(LMBPrinterUtils.PRINTER_POOL);
    }

    public static void stopSearchDevices() {
        if (searchBixolonDeviceTask != null) {
            searchBixolonDeviceTask.cancel();
            searchBixolonDeviceTask = null;
        }
        AndroidUtils.isEmulator();
    }

    /**
     * Takes the first run of digits in the device name and keeps only its first digit, e.g.
     * "SPP-R310" gives "310" and returns 3.
     */
    private int getPaperSize() {
        Pattern pattern = Pattern.compile("\\d+");
        Matcher matcher = pattern.matcher(getDeviceName());

        if (matcher.find()) {
            String paperSizeMM = matcher.group();
            String milli = paperSizeMM.substring(0, 1);
            return Integer.parseInt(milli);
        }
        return -1;
    }

    @Override
    public boolean setUtilisable() {
        // Always reports false for this printer type.
        return false;
    }

    @Override
    public int getBarcodeHeightStep() {
        return barcodeHeightStep;
    }

    @Override
    public int getBarcodeWidthStep() {
        return barcodeWidthStep;
    }

    /**
     * Restarts the search on every request by stopping any running task before starting a new one.
     */
    public static class BixolonPrinterUtils extends LMBAbstractTicketPrinter.AbstractPrinterUtils {
        @Override
        public void searchDevices(Context context, LMBPrinterUtils.DeviceSearchListener onDeviceFound) {
            LMBBixolonTicketPrinter.stopSearchDevices();
            LMBBixolonTicketPrinter.searchDevices(context, onDeviceFound);
        }

        @Override
        public void stopSearchDevices() {
            LMBBixolonTicketPrinter.stopSearchDevices();
        }
    }

    /**
     * Known model names; the Bluetooth scan matches them as name prefixes, while checkModelName
     * requires equality.
     */
    public enum BixolonModels {

        SPP_R210("SPP-R210"),
        SPP_R215("SPP-R215"),
        SPP_R220("SPP-R220"),
        SPP_R200II("SPP-R200II"),
        SPP_R200III("SPP-R200III"),
        SPP_R300("SPP-R300"),
        SPP_R310("SPP-R310"),
        SPP_R318("SPP-R318"),
        SPP_R400("SPP-R400"),
        SPP_R410("SPP-R410"),
        SPP_R418("SPP-R418"),
        SRP_350III("SRP-350III"),
        SRP_352III("SRP-352III"),
        SRP_330II("SRP-330II"),
        SRP_332II("SRP-332II"),
        SRP_340II("SRP-340II"),
        SRP_342II("SRP-342II"),
        SRP_350plusIII("SRP-350plusIII"),
        SRP_352plusIII("SRP-352plusIII"),
        SRP_380("SRP-380"),
        SRP_382("SRP-382"),
        SRP_S300("SRP-S300"),
        SRP_Q300("SRP-Q300"),
        SRP_Q302("SRP-Q302"),
        SRP_QE300("SRP-QE300"),
        SRP_QE302("SRP-QE302"),
        SRP_F310II("SRP-F310II"),
        SRP_F312II("SRP-F312II"),
        SRP_F313II("SRP-F313II"),
        SRP_275III("SRP-275III"),
        STP_103III("STP-103III"),

        ;


        private String modelName;

        BixolonModels(String modelName) {
            this.modelName = modelName;
        }

        /**
         * Returns false for null, because equals(null) is false for every entry.
         */
        public static boolean checkModelName(String model) {
            for (BixolonModels item : BixolonModels.values()) {
                if (item.modelName.equals(model)) {
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * Sends UDP broadcast requests and gathers the IP addresses of the devices that reply, one
     * socket per network type.
     */
    public static final class MyNetworkSearcher {
        /**
         * Search flag of wired printers.
         */
        public static final byte SEARCH_ETHERNET = 2;

        /**
         * Search flag of wireless printers.
         */
        public static final byte SEARCH_WIFI = 1;

        /**
         * Each network type has its own request text to send and response text handed to
         * SearchResponse along with each received packet.
         */
        private static final String WIRELESS_SEARCH_REQUEST = "__[I_F]__[PRT_REG]";
        private static final String WIRELESS_SEARCH_RESPONSE = "__[I_F]__[REG_RSP]";
        private static final String WIRED_SEARCH_REQUEST = "FIND";
        private static final String WIRED_SEARCH_RESPONSE = "IMIN";

        /**
         * Local ports are bound explicitly, so a search fails with SocketException if another
         * socket already holds the port.
         */
        private static final int WIRED_LOCAL_PORT = 48780;
        private static final int WIRELESS_LOCAL_PORT = 9000;
        private static final int WIRED_REMOTE_PORT = 48781;
        private static final int WIRELESS_REMOTE_PORT = 3337;
        /**
         * Delay in milliseconds between two broadcast sends.
         */
        private static final int SLEEP_TIME = 100;

        public MyNetworkSearcher() {
        }

        /**
         * Broadcasts search requests and collects the IP addresses of the printers that answer.
         *
         * @param searchTime search duration in milliseconds
         * @param searchFlag flag describes for seeking if wireless or wired printers
         * @return IP addresses of found printers, or null if the search failed
         * @throws java.net.SocketException
         * @throws java.lang.InterruptedException
         */
        @SuppressWarnings("TryFinallyCanBeTryWithResources")
        public Set<CharSequence> search(int searchTime, byte searchFlag) throws SocketException, InterruptedException {
            // Receivers append to a synchronized list because they may run on different pool
            // threads at the same time.
            List<Callable<Void>> tasks = new LinkedList<Callable<Void>>();
            List<SearchResponse> searchResponseList = Collections.synchronizedList(new LinkedList<SearchResponse>());

            // The flags are bits, so a value of 3 runs both the Ethernet and the Wi-Fi search.
            if ((searchFlag & SEARCH_ETHERNET) == SEARCH_ETHERNET) {
                // The receiver and sender share this socket, and each closes it on exit, so
                // whichever stops first ends the other's socket calls.
                DatagramSocket socket = new DatagramSocket(WIRED_LOCAL_PORT);
                tasks.add(new ReceiverCallable(socket, WIRED_SEARCH_RESPONSE.getBytes(), searchTime, searchResponseList));
                tasks.add(new SenderCallable(socket, WIRED_SEARCH_REQUEST.getBytes(), WIRED_REMOTE_PORT));
            }

            if ((searchFlag & SEARCH_WIFI) == SEARCH_WIFI) {
                DatagramSocket socket = new DatagramSocket(WIRELESS_LOCAL_PORT);
                tasks.add(new ReceiverCallable(socket, WIRELESS_SEARCH_RESPONSE.getBytes(), searchTime, searchResponseList));
                tasks.add(new SenderCallable(socket, WIRELESS_SEARCH_REQUEST.getBytes(), WIRELESS_REMOTE_PORT));
            }

            ExecutorService taskExecutor = Executors.newCachedThreadPool();
            Set<CharSequence> addressSet = null;
            try {
                // invokeAll returns after all tasks end or searchTime passes, cancelling
                // unfinished tasks; the sender's sleep then throws and closes the socket.
                List<Future<Void>> futures = taskExecutor.invokeAll(tasks, searchTime, TimeUnit.MILLISECONDS);
                addressSet = new HashSet<CharSequence>();
                for (Future<Void> f : futures) {
                    // Failures and cancellations are the normal way these loops end, through a
                    // timeout, closed socket or interrupt, so they are ignored.
                    try {
                        f.get();
                    } catch (ExecutionException e) {
                    } catch (CancellationException e) {
                    }
                }

                // Iterating a synchronized list requires holding its lock.
                synchronized (searchResponseList) {
                    for (SearchResponse searchResponse : searchResponseList) {
                        addressSet.add(searchResponse.getIpAddress());
                    }
                }
                BXLNetwork.setSearchedAddress(addressSet);
                // Callers get a read-only view; a later failure returns null instead of a partial
                // set.
                addressSet = Collections.unmodifiableSet(addressSet);
            } catch (Exception e) {
                e.printStackTrace();
                // Interruptions are only printed; other failures are also sent to Crashlytics.
                if (!(e instanceof InterruptedException)) {
                    CrashlyticsUtils.recordException(e);
                }
                addressSet = null;
            } finally {
                taskExecutor.shutdown();
                try {
                    // Waits in slices of searchTime until every pool thread has ended.
                    while (!taskExecutor.awaitTermination(searchTime, TimeUnit.MILLISECONDS))
                        ;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return addressSet;
        }

        /**
         * Collects replies until its thread is interrupted, the socket times out or the socket is
         * closed.
         */
        private class ReceiverCallable implements Callable<Void> {

            final DatagramSocket socket;
            final byte[] searchResponse;
            final int timeout;
            final List<SearchResponse> searchResponseList;

            public ReceiverCallable(DatagramSocket socket, byte[] searchResponse, int timeout,
                                    List<SearchResponse> searchResponseList) {
                this.socket = socket;
                this.searchResponse = searchResponse;
                this.timeout = timeout;
                this.searchResponseList = searchResponseList;
            }

            @Override
            public Void call() throws Exception {
                // Without a reply within the search time, receive throws a timeout, so a silent
                // network cannot block forever.
                socket.setSoTimeout(timeout);
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        // A new buffer for each packet keeps data already handed to a
                        // SearchResponse from being overwritten; packets over 1024 bytes are cut
                        // short.
                        byte[] data = new byte[1024];
                        DatagramPacket receivedData = new DatagramPacket(data, data.length);
                        socket.receive(receivedData);

                        SearchResponse sr = new SearchResponse(searchResponse, data);
                        searchResponseList.add(sr);
                    }

                } finally {
                    // Closing here also ends the sender sharing this socket.
                    socket.close();
                }
                return null;
            }
        }

        /**
         * Repeats the broadcast request until interrupted, so devices that miss one packet can
         * still answer a later one.
         */
        private class SenderCallable implements Callable<Void> {

            final DatagramSocket socket;
            final byte[] data;
            final int remotePort;

            public SenderCallable(DatagramSocket socket, byte[] data, int remotePort) {
                this.socket = socket;
                this.data = data;
                this.remotePort = remotePort;
            }

            @Override
            public Void call() throws Exception {
                socket.setBroadcast(true);
                // Sent to the limited broadcast address, which reaches only the local network
                // segment.
                DatagramPacket searchMessage = new DatagramPacket(data, data.length, InetAddress.getByName("255.255.255.255"), remotePort);

                try {
                    // Sleep responds to interruption, which is how invokeAll's timeout stops this
                    // loop.
                    while (!Thread.currentThread().isInterrupted()) {
                        socket.send(searchMessage);
                        Thread.sleep(SLEEP_TIME);
                    }
                } finally {
                    // Closing the shared socket also unblocks a receiver waiting in receive, since
                    // an interrupt alone does not.
                    socket.close();
                }
                return null;
            }
        }
    }
    /* END SEARCH */
}
