package fr.zalritia.tpe.albert;

import android.os.Build;

import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.PaymentDeviceType;
import fr.zalritia.tpe.utils.logging.Log_Dev;

/**
 * Terminal Albert (Aevi) intégré à la caisse.
 */
public class AlbertDevice extends PaymentDevice {

    public AlbertDevice() {
        super(PaymentDeviceType.ALBERT);
    }

    /**
     * Intégré seulement sur un appareil Albert.
     */
    public static void check() {
        boolean albert = Build.MODEL != null && Build.MODEL.toLowerCase().contains("albert");
        Log_Dev.i(AlbertDevice.class, "check", "Albert : " + albert);
        PaymentDeviceType.ALBERT.setBuiltIn(albert, albert);
    }
}
