package fr.zalritia.commons.graphics.view.ticketPreview;

import android.graphics.Bitmap;

/** An image (logo) of the ticket preview. */
public class ItemBitmapDH {
    final Bitmap bitmap;

    public ItemBitmapDH(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
