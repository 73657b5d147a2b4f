/*
 * Prints text with a square QR code before it. The before-hook encodes strQrCode at size by size
 * pixels and adds the image followed by one blank line, and it adds neither when the string is
 * blank or no bitmap is produced.
 */
package fr.zalritia.core.printer.wrappers;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;

import fr.zalritia.core.printer.bitmap.BarcodeUtils;

import org.apache.commons.lang3.StringUtils;

public class LMBStringAndQRCodeWrapper extends LMBStringWrapper{

    private final String strQrCode;
    private final int size;
    public LMBStringAndQRCodeWrapper(String toPrint, String strQrCode, int size){
        super(toPrint);
        this.strQrCode = strQrCode;
        this.size = size;
    }

    @Override
    protected void printAdditionnalContentBefore() {
        if(StringUtils.isNotBlank(strQrCode)){
            Bitmap bitmap = BarcodeUtils.createBarCode(strQrCode, BarcodeFormat.QR_CODE, size, size);
            if(bitmap != null) {
                jsonWrapper.addBitmap(bitmap);
                jsonWrapper.jumpLine();
            }
        }
    }

    @Override
    public WrapperType getTypeObjet() {
        return WrapperType.string_qrcode;
    }
}
