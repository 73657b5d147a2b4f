/*
 * Receives scans from the PCL barcode reader, decodes the raw bytes into trimmed text, maps the
 * numeric symbology id to the JSON API symbology enum, and hands both to the server. When the
 * reader closes, the server is told the close came from an event.
 */
package com.alnolix.fr.jsonc3api.server;

import com.alnolix.fr.jc3api.JC3ApiUtils;
import com.alnolix.fr.jc3api.pclapi.PclApiBcrListener;
import com.alnolix.fr.jc3api.pclapi.PclApiBcrSettings;
import com.alnolix.fr.jsonc3api.Enums;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public class BarcodeListener implements PclApiBcrListener {

    /**
     * Server instance.
     */
    private Server server_;

    /**
     * Logger instance.
     */
    private Logger logger_;

    /**
     * Constructor.
     *
     * @param server : server instance
     * @param logger : logger
     */
    public BarcodeListener(Server server, Logger logger) {
        server_ = server;
        logger_ = logger;
    }

    @Override
    public void onBarCodeReceived(byte[] data, int symbologyId, String symbologyName) {

        String barcodeData;
        try {
            // Trimming removes whitespace around the decoded text before it is logged and sent.
            barcodeData = JC3ApiUtils.bytes2String(data).trim();
        } catch (UnsupportedEncodingException exc) {
            logger_.error("Failed to decode barcode data");
            // If decoding fails, the scan is dropped and nothing reaches the server.
            return;
        }

        logger_.info("Barcode data : `" + barcodeData + "' (" + symbologyId + " - " + symbologyName + ")");

        Enums.BarcodeSymbologies barcodeSymbology = null;
        PclApiBcrSettings.Symbologies pclSymbology = PclApiBcrSettings.Symbologies.findSymbology(symbologyId);
        // An id that matches no PCL symbology leaves the symbology null, but the data is still
        // sent.
        if (pclSymbology != null) barcodeSymbology = Enums.BarcodeSymbologies.fromPCLSymbology(pclSymbology);

        server_.sendMessageBarcodeEventData(barcodeData, barcodeSymbology);
    }

    @Override
    public void onBarCodeClosed() {
        logger_.info("Barcode closed !");
        server_.sendMessageBarcodeEventClosed(Enums.BarcodeStatuses.CLOSED_BY_EVENT);
    }
}
