/*
 * Looks up a credit note from a scanned or typed code and classifies the result for PopupAvoir. It
 * starts the hardware scanner as soon as it is built, and onStop must be called to destroy it.
 */
package fr.zalritia.commons.process.articleEffet.avoir;

import android.app.Activity;
import android.database.DatabaseUtils;

import fr.zalritia.commons.scanner.ScannerUtils;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.clients.LMBClientAvoir;

import org.apache.commons.lang3.StringUtils;

class PopupAvoirViewModel {

    public enum AvoirResult{
        KO,
        UNAVAILABLE,
        OK
    }

    /*
    Le listener quand on scanne un avoir
    NULL si ko SINON avoir
     */
    protected interface OnResponseScanListener{
        void onScanResponseReceived(AvoirResult result, LMBClientAvoir avoir);
        void onNothing();
    }

    private ScannerUtils scanner;
    private final OnResponseScanListener onAvoirScanned;

    public PopupAvoirViewModel(Activity activity, BarCodeListener listener, OnResponseScanListener onAvoirScanned){
        scanner = new ScannerUtils(listener);
        this.onAvoirScanned = onAvoirScanned;
        scanner.start(activity);
    }

    public void onStop() {
        scanner.destroy();
    }

    public void onBarCodeScanned(String barcode){
        Log_Dev.effetArticle.i(getClass(), "onBarcodeScanned", barcode);
        // Blank codes skip the lookup entirely and report onNothing.
        if(StringUtils.isBlank(barcode)){
            onAvoirScanned.onNothing();
            return;
        }
        LMBClientAvoir.getAvoirClientFromCode(DocHolder.getInstance().getCurrentDoc(), barcode, avoirs -> {
            // When the document-level lookup finds nothing, the local clients_avoirs table is
            // queried instead. The code is escaped as a SQL literal, and the query is restricted
            // by the availability condition.
            if(avoirs.avoirs.isEmpty()) {
                String code = DatabaseUtils.sqlEscapeString(barcode);
                String dispo = LMBClientAvoir.getConditionDisponible();
                String q = "SELECT * FROM clients_avoirs WHERE code_avoir = "+code+" AND " + dispo;
                avoirs.avoirs = UIFront.getListOf(LMBClientAvoir.class, q);
            }
            // Only the first match decides: no match gives KO, an available first match gives OK,
            // and anything else gives UNAVAILABLE. The listener receives that first match, or null
            // for KO.
            AvoirResult res = avoirs.avoirs.isEmpty() ? AvoirResult.KO : (avoirs.avoirs.get(0).isDisponible() ? AvoirResult.OK : AvoirResult.UNAVAILABLE);

            Log_Dev.effetArticle.i(getClass(), "onBarcodeScanned", "End : "+res.name());
            onAvoirScanned.onScanResponseReceived(res, avoirs.avoirs.isEmpty() ? null : avoirs.avoirs.get(0));
        });
    }

}
