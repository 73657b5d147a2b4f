/*
 * Prints a device's label, taken from its toString, centred, followed by its identification in a
 * form chosen by identificationType. CODE_BARRE gives a linear barcode and QR_CODE gives a 300 by
 * 300 QR bitmap. Any other type prints only the label before the cut. The document reference is
 * empty and the object id is 0.
 */
package fr.zalritia.core.printer.wrappers;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;

import fr.zalritia.core.device.DeviceIdentification;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.WithIdentification;
import fr.zalritia.core.printer.bitmap.BarcodeUtils;
import fr.zalritia.core.printer.utils.ColLine;

public class DeviceWrapper extends LMBWrapper {

    private WithIdentification device;
    private DeviceIdentification.DeviceIdentificationType identificationType;

    public DeviceWrapper(WithIdentification device, DeviceIdentification.DeviceIdentificationType identificationType){
        this.device = device;
        this.identificationType = identificationType;
    }

    @Override
    public String getRefDoc() {
        return "";
    }

    @Override
    public void initJsonWrapper(Context context) {
        jsonWrapper = new JsonWrapper(0, 0, null);

        jsonWrapper.addLine(new ColLine(device.toString(), JsonWrapperReader.TextAlign.CENTER));
        jsonWrapper.jumpLine();
        String identification = device.getIdentification();
        if(identificationType == DeviceIdentification.DeviceIdentificationType.CODE_BARRE){
            jsonWrapper.addBarCode(identification);
        } else if(identificationType == DeviceIdentification.DeviceIdentificationType.QR_CODE){
            // The bitmap is passed to addBitmap without a null check, unlike
            // IdentificationWrapper.
            Bitmap bitmap = BarcodeUtils.createBarCode(identification, BarcodeFormat.QR_CODE, 300, 300);
            jsonWrapper.addBitmap(bitmap);
        }
        jsonWrapper.addCut();
        jsonWrapper.end();
    }

    @Override
    public WrapperType getTypeObjet() {
        return WrapperType.DEVICE;
    }

    @Override
    public long getIdObjet() {
        return 0;
    }
}
