/*
 * Opens the cash drawer through a ticket printer, and decides from a payment mode whether the
 * drawer must open or is needed. The static openDrawer overloads look up a reason reference as a
 * MotifOuvertureTiroir row through UIFront. They then pick a printer: the favourite one if it
 * drives a drawer, otherwise the device's cash-drawer printer. A short-lived DrawerManager
 * carrying the reason, transaction and callback then queues one PrinterAction on that printer's
 * manager. The mustOpen and needDrawer helpers ask the ReglementMode or ReglementType, and
 * mustOpen also reads a mapped configuration variable.
 */
package fr.zalritia.core.printer;

import android.database.DatabaseUtils;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.device.DeviceModel;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.ouvertureTiroir.MotifOuvertureTiroir;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.printer.printers.LMBAbstractPrinter;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.utils.GetterUtil;

import javax.annotation.Nullable;

public class DrawerManager {

    private MotifOuvertureTiroir motif;
    private DrawerCallback drawerCallback;
    private TransactionOuvertureCaisse transaction;
    private RCSinglePrinterManager printerManager;

    private DrawerManager(RCSinglePrinterManager printerManager,MotifOuvertureTiroir motif, TransactionOuvertureCaisse transaction, DrawerCallback drawerCallback) {
        this.printerManager = printerManager;
        this.motif = motif;
        this.transaction = transaction;
        this.drawerCallback = drawerCallback;
    }

    public MotifOuvertureTiroir getMotif() {
        return motif;
    }

    public DrawerCallback getDrawerCallback() {
        return drawerCallback;
    }

    public TransactionOuvertureCaisse getTransaction() {
        return transaction;
    }

    /**
     * The open is queued on the printer manager instead of sent directly, so it runs in order with
     * that manager's other queued jobs. The action id is returned, or -1 when there is no manager
     * or its printer has no drawer. This DrawerManager is handed to the action's constructor.
     */
    private int openDrawer() {
        if(printerManager != null && printerManager.printer.isTiroirCaisse()) {
            Log_Dev.printers.i(getClass(), "openDrawer");
            PrinterAction action = new PrinterAction(printerManager.getWrapperQueue(), this) {
                @Override
                public void run(RCSinglePrinterManager printerManager, LMBAbstractPrinter printer) {
                    // The printerManager here is the run parameter, which shadows the outer field.
                    printerManager.printer.openDrawer(printerManager.new PrintingCallback(printerManager.printer, this));
                }
            };
            printerManager.addToQueue(action);
            return action.id;
        }
        return -1;
    }
    public static void openDrawer(String refMotif) {
        openDrawer(refMotif, null);
    }

    public static void openDrawer(String refMotif, TransactionOuvertureCaisse transactionOuvertureCaisse) {
        Log_Dev.general.i(DrawerManager.class, "mytest", "demande ouverture tiroir");
        openDrawer(refMotif, transactionOuvertureCaisse, null);
    }

    public static void openDrawer(String refMotif, TransactionOuvertureCaisse transactionOuvertureCaisse, DrawerCallback drawerCallback) {
        // sqlEscapeString quotes refMotif, so the reference is compared as a SQL string literal.
        String whereCondition = "ref_motif_ouverture_caisse = "+ DatabaseUtils.sqlEscapeString(refMotif);
        // With no matching row this may be null, and the log in the next overload then prints "pas
        // de motif".
        MotifOuvertureTiroir motifOuvertureTiroir   = (MotifOuvertureTiroir) UIFront.get(MotifOuvertureTiroir.class, whereCondition, false);
        openDrawer(motifOuvertureTiroir, transactionOuvertureCaisse, drawerCallback);
    }

    public static void openDrawer(@Nullable MotifOuvertureTiroir motifOuvertureTiroir, TransactionOuvertureCaisse transaction, @Nullable DrawerCallback drawerCallback) {
            Log_Dev.caisse.i(DrawerManager.class, "openDrawer", "Ouverture du tiroir caisse, motif : "+GetterUtil.defaultIfNull(motifOuvertureTiroir, "pas de motif"));
            LMBAbstractTicketPrinter printer = LMBPrinterUtils.getFavoriPrinter();
            // Fallback order: favourite printer with a drawer, then the device's cash-drawer
            // printer. onNoPrinter fires only when there is no favourite printer at all and no
            // device drawer printer. A favourite printer without a drawer and no device printer
            // opens nothing and calls no callback.
            if(printer != null && printer.isTiroirCaisse()){
                // The queued action id returned by the instance openDrawer is discarded here.
                new DrawerManager(printer.getManager(), motifOuvertureTiroir, transaction, drawerCallback).openDrawer();
            }else {
                LMBAbstractTicketPrinter printerForCashDrawer = DeviceModel.get().getPrinterForCashDrawer();
                if(printerForCashDrawer != null){
                    new DrawerManager(printerForCashDrawer.getManager(), motifOuvertureTiroir, transaction, drawerCallback).openDrawer();
                } else if(printer == null && drawerCallback != null){
                    drawerCallback.onNoPrinter();
                }
            }
    }

    public static boolean mustOpen(Reglement reglement, ReglementMode.OuvertureTiroirCaisseMode ouvertureMode){
        return mustOpen(reglement.getReglementMode(), ouvertureMode);
    }

    public static boolean mustOpen(ReglementMode regMode, ReglementMode.OuvertureTiroirCaisseMode ouvertureMode){
        // The payment mode's configured opening mode must equal the one asked for. For example,
        // asking with a different OuvertureTiroirCaisseMode returns false before the type or the
        // configuration is checked.
        if(regMode.getOuvertureMode() == ouvertureMode){
            return mustOpen(regMode.getReglementType());
        }
        return false;
    }

    public static boolean mustOpen(ReglementType regMode){
        // True when the type requires the drawer, or when the OPEN_CHASIER_PARAM variable equals
        // "open_chaiser_on_all", which makes every type open it.
        return regMode.mustOpenDrawer() || (MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.OPEN_CHASIER_PARAM).equals("open_chaiser_on_all"));
    }

    public static boolean needDrawer(ReglementMode reg){
        return needDrawer(reg.getReglementType());
    }

    /**
     * Unlike mustOpen, this asks only the type and ignores the configuration variable.
     */
    public static boolean needDrawer(ReglementType reg){
        return reg.needDrawer();
    }

}
