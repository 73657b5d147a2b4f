package fr.zalritia.commons.graphics.view.ticketPreview;

/** A barcode of the ticket preview. */
public class ItemBarcodeDH {
    final String barcode;

    public ItemBarcodeDH(String barcode) {
        this.barcode = barcode;
    }
}
