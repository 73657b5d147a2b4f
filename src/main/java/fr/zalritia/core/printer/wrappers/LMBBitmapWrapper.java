/*
 * Prints one bitmap as a job of its own: initJsonWrapper starts a wrapper with version 0, id 0 and
 * a null content type, then adds the image, a cut and the end marker, and the wrapper reports an
 * empty reference and id 0.
 */
package fr.zalritia.core.printer.wrappers;

import android.content.Context;
import android.graphics.Bitmap;

public class LMBBitmapWrapper extends LMBWrapper {

    private Bitmap bitmap = null;

    public LMBBitmapWrapper(Bitmap toPrint){
        this.bitmap = toPrint;
    }

    @Override
    public void initJsonWrapper(Context context) {
        jsonWrapper = new JsonWrapper(0, 0, null);
        jsonWrapper.addBitmap(bitmap);
        jsonWrapper.addCut();
        jsonWrapper.end();
    }

    @Override
    public String getRefDoc() {
        return "";
    }

    @Override
    public WrapperType getTypeObjet() {
        return WrapperType.bitmap;
    }

    @Override
    public long getIdObjet() {
        return 0;
    }
}
