/*
 * Prints ESC/POS on XPrinter devices through one link object per address. The links are kept in a
 * static registry, so every service built for the same address reuses the same one. The base
 * service's open, write and close steps are routed to that shared link, and the base gets a null
 * printer because only the address is used here. A link stays registered after close and is
 * dropped only by destroy, after which the next getService call builds a new one.
 */
package fr.zalritia.core.printer.printerServices;

import fr.zalritia.core.printer.printers.LMBXPrinterTicketPrinter;

import java.io.IOException;
import java.util.HashMap;

/**
 * Imprimante XPrinter : ESC/POS brut, en Bluetooth (adresse MAC) ou sur le reseau (hote, port
 * 9100), par une connexion partagee par adresse.
 */
public class LMBXPrinterPrinterService extends EscPosPrinterService<LMBXPrinterTicketPrinter> {

    private final String address;

    public LMBXPrinterPrinterService(String address) {
        super(null);
        this.address = address;
    }

    @Override
    protected void open() throws IOException {
        XPrinterServiceConnection.getService(address).open();
    }

    @Override
    protected void write(byte[] data) throws IOException {
        XPrinterServiceConnection.getService(address).link.write(data);
    }

    @Override
    protected void close() {
        XPrinterServiceConnection.getService(address).link.close();
    }

    /** Lien vers une XPrinter, un par adresse. */
    public static class XPrinterServiceConnection {

        /**
         * Guarded by the class lock: getService is static synchronized and destroy locks the same
         * class object.
         */
        private static final HashMap<String, XPrinterServiceConnection> CONNECTIONS = new HashMap<>();

        private final EscPosLinks.Link link;

        private XPrinterServiceConnection(String address) {
            link = EscPosLinks.forAddress(address);
        }

        /**
         * Repeated calls with an equal address string return the same object, so open, write and
         * close on one service all act on one link.
         */
        public static synchronized XPrinterServiceConnection getService(String address) {
            XPrinterServiceConnection connection = CONNECTIONS.get(address);
            if (connection == null) {
                connection = new XPrinterServiceConnection(address);
                CONNECTIONS.put(address, connection);
            }
            return connection;
        }

        void open() throws IOException {
            link.open();
        }

        /** Essaie d'ouvrir le lien dans un fil a part et rend le resultat. */
        public void connect(String address, OnResult onResult) {
            // The outcome is reported from the new thread, and a failure carries no exception
            // detail.
            new Thread(() -> {
                try {
                    link.open();
                    onResult.onSuccess();
                } catch (Exception e) {
                    onResult.onFailure();
                }
            }, "XPrinterServiceConnection").start();
        }

        /** Ferme le lien et l'oublie. */
        public void destroy() {
            link.close();
            synchronized (XPrinterServiceConnection.class) {
                // Removes the entry by value, because the object does not keep its own address
                // key.
                CONNECTIONS.values().remove(this);
            }
        }

        public interface OnResult {
            void onSuccess();

            void onFailure();
        }
    }
}
