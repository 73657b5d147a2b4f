/*
 * Detects the device maker, mostly from Build.BRAND and for PAX through PAXHolder, and derives
 * behaviour flags from it. These flags are low performance for PAX or Sunmi, and forced phone mode
 * for albert devices or an ELO M50. On Sunmi devices, initModelDevices runs a printer search and
 * instantiates each Sunmi printer it finds.
 */
package fr.zalritia.core.peripherique;

import android.content.Context;
import android.os.Build;

import fr.zalritia.core.GetResponse;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.printers.PrinterToAdd;
import fr.zalritia.core.printer.printers.sunmi.LMBSunmiTicketPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.tpe.pax.PAXHolder;

public class PeripheriquesDeviceInitialisor {

    public enum Fabricants{
        SUNMI,
        ELO,
        PAX,
        albert,
        HP,
        ROCKCHIP,
        Unitech
    }

    /**
     * Lazily cached result of lowPerformances, where null means not computed yet.
     */
    private static Boolean isLowPerf = null;

    public static boolean lowPerformances(){
        if(isLowPerf == null){
            // Computed on the first call only, and every later call returns the cached value.
            isLowPerf = isPAX() || isSunmi();
        }
        return isLowPerf;
    }

    public static boolean isRockchip(){
        return checkBrand(Fabricants.ROCKCHIP);
    }

    /**
     * Detection here comes from the PAXHolder singleton, not from the brand string.
     */
    public static boolean isPAX(){
        return PAXHolder.getINSTANCE().isPAX();
    }

    public static boolean isELO(){
        return checkBrand(Fabricants.ELO);
    }

    public static boolean isSunmi(){
        return checkBrand(Fabricants.SUNMI);
    }

    public static boolean isAlbert(){
        return checkBrand(Fabricants.albert);
    }
    public static boolean isHP(){
        return checkBrand(Fabricants.HP);
    }

    public static boolean isELOM50(){
        // Needs the ELO brand and an exact "M50" model string.
        return isELO() && Build.MODEL.equals("M50");
    }

    public static boolean isUnitech(){
        return checkBrand(Fabricants.Unitech);
    }

    /**
     * The brand is upper-cased and then compared exactly with the constant's name(), so BRAND
     * "sunmi" becomes "SUNMI" and matches SUNMI.
     */
    public static boolean checkBrand(Fabricants fabricants){
        return Build.BRAND.toUpperCase().equals(fabricants.name());
    }
    public static boolean forcePhoneMode(){
        return isAlbert() || isELOM50();
    }

    public static void initModelDevices(Context context){
        Log_Dev.general.i(PeripheriquesDeviceInitialisor.class, "initModelDevices");
        if(isSunmi()){
            addSunmiPerifs(context);
        }
    }

    private static void addSunmiPerifs(Context context){
        Context applicationContext = context;
        // The search listener passes an empty string as its params.
        new LMBSunmiTicketPrinter.SunmiPrinterUtils().searchDevices(applicationContext, new LMBPrinterUtils.DeviceSearchListener() {
            @Override
            public Object getParams() {
                return "";
            }

            @Override
            public void onDeviceFound(PrinterToAdd deviceFoundObject) {
                // Only devices whose marque is SUNMI are instantiated, and the response callback
                // ignores the printer it receives.
                if(deviceFoundObject.marque == LMBAbstractTicketPrinter.DEVICE_MARQUE.SUNMI){
                    deviceFoundObject.instanciatePrinter(applicationContext, new GetResponse<LMBAbstractTicketPrinter>() {
                        @Override
                        public void onResponse(LMBAbstractTicketPrinter printer) {

                        }
                    });
                }
            }
        });
    }


}
