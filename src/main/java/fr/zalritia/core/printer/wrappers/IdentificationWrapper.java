/*
 * Prints an object's label, then its identification. QR_CODE gives a 400 by 400 QR bitmap, and a
 * barcode is printed instead if the bitmap comes back null. CODE_BARRE and every other type print
 * a barcode. It reports the COUPON wrapper type, with an empty document reference and object id 0.
 */
package fr.zalritia.core.printer.wrappers;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;

import fr.zalritia.core.printer.WithIdentification;
import fr.zalritia.core.printer.bitmap.BarcodeUtils;
import fr.zalritia.core.printer.utils.ColLine;

public class IdentificationWrapper extends LMBWrapper {

    private WithIdentification withIdentification;

    public IdentificationWrapper(WithIdentification withIdentification){
        this.withIdentification = withIdentification;
    }

    @Override
    public String getRefDoc() {
        return "";
    }

    @Override
    public void initJsonWrapper(Context context) {
        jsonWrapper = new JsonWrapper(0, 0, null);

        jsonWrapper.addLine(new ColLine(withIdentification.getLabel()));
        jsonWrapper.jumpLine();
        Bitmap img;
        switch (withIdentification.getIdentificationType()){
            case QR_CODE:
                 img = BarcodeUtils.createBarCode(withIdentification.getIdentification(), BarcodeFormat.QR_CODE, 400, 400);
                // A null bitmap falls back to a linear barcode of the same value, so the
                // identification is still printed.
                if(img != null){
                    jsonWrapper.addBitmap(img);
                }else{
                    jsonWrapper.addBarCode(withIdentification.getIdentification());
                }
                break;
            case CODE_BARRE:
            default:
                jsonWrapper.addBarCode(withIdentification.getIdentification());
                break;

        }

        jsonWrapper.addCut();

        jsonWrapper.end();
    }

    @Override
    public WrapperType getTypeObjet() {
        return WrapperType.COUPON;
    }

    @Override
    public long getIdObjet() {
        return 0;
    }
}
