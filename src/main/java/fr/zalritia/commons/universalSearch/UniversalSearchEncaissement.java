/*
 * Runs a universal search for a scanned or typed code on the payment screen by trying a copy of
 * the registered search functions one after another until one of them handles it. Each function is
 * first asked for its fill condition and, only if that succeeds, executed; a function that finds
 * nothing hands the same code to the next one, and an exhausted list ends with onNothingFound on
 * the caller's listener. The nested classes are the concrete functions, built by name from JSON
 * configuration. One recognizes a payment for a configured payment mode. The others match the code
 * against a payment terminal, a printer, a device pole or a cash drawer and make the match the
 * current choice.
 */
package fr.zalritia.commons.universalSearch;

import android.app.Activity;
import android.content.Context;

import fr.zalritia.commons.R;
import fr.zalritia.commons.process.reglement.ReglementRecognizerProcess;
import fr.zalritia.commons.ui.utils.UiUtils;
import fr.zalritia.core.config.variable.datas.UniversalSearchEncaissementFunction;
import fr.zalritia.core.config.variable.datas.UniversalSearchEncaissementListener;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.device.DeviceIdentification;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.terminalCaisse.LMBPolePeripherique;
import fr.zalritia.core.model.terminalCaisse.LMBTiroirCaisse;
import fr.zalritia.core.printer.WithIdentification;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Base of the concrete search functions below; the static methods drive the chain over every
 * function returned by getFunctions().
 */
public abstract class UniversalSearchEncaissement extends UniversalSearchEncaissementFunction {
    public UniversalSearchEncaissement(JSONObject configuration) {
        super(configuration);
    }

    /**
     * Hands the whole search to Utils.ThreadUtils.createAndStart and returns true at once, so the
     * result reaches the listener through its callbacks rather than through the return value.
     */
    public static boolean executeSearch(Activity activity, String words, UniversalSearchEncaissementListener listener) {
        Utils.ThreadUtils.createAndStart(UniversalSearchEncaissement.class, "executeSearch", new Runnable() {
            @Override
            public void run() {
                Log_Dev.general.i(UniversalSearchEncaissement.class, "executeSearch", "Recherche universelle Encaissement - DEBUT avec le code barre : " + words);
                // The function list is copied into a new ArrayList because the private overload
                // consumes it with remove(0); the shared list from getFunctions() is left
                // untouched. Leading and trailing spaces are trimmed so " 123 " and "123" match
                // the same device.
                executeSearch(activity, words.trim(), new ArrayList<>(UniversalSearchEncaissementFunction.getFunctions()), listener);
            }
        });
        return true;
    }

    /**
     * Recursive step over the remaining functions, in list order. Each call removes one function,
     * so with three functions at most three checks happen before the empty list ends the search.
     */
    private static void executeSearch(Activity activity, String words, List<UniversalSearchEncaissementFunction> functions, UniversalSearchEncaissementListener listener) {
        if (functions.isEmpty()) {
            Log_Dev.general.i(UniversalSearchEncaissement.class, "executeSearch.functions.isEmpty", "Recherche universelle Encaissement - FIN");
            listener.onNothingFound();
        } else {
            // Removing the head both selects the current function and shortens the list that the
            // onNothingFound callback below passes on to the next call.
            UniversalSearchEncaissementFunction searchFunction = functions.remove(0);
            String searchFunctionName = searchFunction.getClass().getSimpleName();
            ResultFillCondition resultFillCondition = searchFunction.fillCondition(words);
            Log_Dev.general.d(searchFunction.getClass(), "executeSearch", "============= " + searchFunctionName + " ==> CHECK ===============");
            // Logs the success flag and the reason so a skipped function can be traced to the
            // failed check.
            Log_Dev.general.i(UniversalSearchEncaissement.class, "executeSearch", "Recherche universelle Encaissement en cours : " + searchFunction + "\nFill condition : " + resultFillCondition.success + " - " + resultFillCondition.reasonNotFilled);
            if (resultFillCondition.success) {
                Log_Dev.general.d(searchFunction.getClass(), "executeSearch", "============= " + searchFunctionName + " ==> START ===============");
                // The function reports through this adapter, which turns each outcome into the
                // caller's callback. Results that end the search (payment device needed, payment
                // to add, device selected or failed, pole selected) are forwarded and then
                // followed by onDone.
                searchFunction.execute(activity, words, new InternListener() {
                    @Override
                    public void onNeedPaymentDevice() {
                        listener.onNeedPaymentDevice();
                        listener.onDone();
                    }

                    @Override
                    public void onPaymentToAdd(Reglement reglement) {
                        listener.onPaymentToAdd(reglement);
                        listener.onDone();
                    }

                    @Override
                    public void onDeviceSelected(WithIdentification device) {
                        listener.onDeviceSelected(device);
                        listener.onDone();
                    }

                    @Override
                    public void onDeviceFailedToSelect(WithIdentification device) {
                        listener.onDeviceFailedToSelect(device);
                        listener.onDone();
                    }

                    // Messages are forwarded without onDone, so a function can show a message and
                    // still report its real outcome afterwards.
                    @Override
                    public void afficheMessage(String titre, String message) {
                        listener.afficheMessage(titre, message);
                    }

                    @Override
                    public void afficheMessage(int codeMessage, Object... parameters) {
                        listener.afficheMessage(codeMessage, parameters);
                    }

                    @Override
                    public void onNothingFound() {
                        // A function that executed but matched nothing does not end the search:
                        // the same trimmed code goes on to the functions still left in the list.
                        executeSearch(activity, words, functions, listener);
                    }

                    @Override
                    public void onPoleSelected(LMBPolePeripherique.PoleSelectionResult pole) {
                        listener.onPoleSelected(pole);
                        listener.onDone();

                    }

                    // Passed straight through, for functions that finish on their own, for example
                    // after reporting a failure message.
                    @Override
                    public void onDone() {
                        listener.onDone();
                    }
                });
            } else {
                Log_Dev.general.d(searchFunction.getClass(), "executeSearch", "============= " + searchFunctionName + " ==> NOT MATCHED ===============");
                // A function whose condition fails is skipped without being executed, and the next
                // one is tried with the same code.
                executeSearch(activity, words, functions, listener);
            }
        }
    }

    public static class UniversalSearchEncaissementEncaissementInstanciator implements IUniversalSearchEncaissementInstanciator {
        @Override
        public UniversalSearchEncaissementFunction instanciate(String classToBuild, JSONObject configuration) throws Exception {
            // Builds a nested class of this file from its simple name, e.g. "TPE" loads
            // UniversalSearchEncaissement$TPE and calls its constructor taking a JSONObject. An
            // unknown name or a class without that constructor throws, and the exception goes to
            // the caller.
            return (UniversalSearchEncaissementFunction) Class.forName(UniversalSearchEncaissement.class.getName() + "$" + classToBuild).getDeclaredConstructor(JSONObject.class).newInstance(configuration);
        }
    }


    // ===========================================
    // =================== CLASSES SPECIFIQUES
    // ===========================================

    static abstract class UniversalSearchDeviceEncaissement extends UniversalSearchEncaissement {
        /**
         * Configuration key whose value must be the name of a DeviceIdentificationType constant.
         */
        final static String IDENTIFICATION_TYPE = "identification_type";
        protected DeviceIdentification.DeviceIdentificationType deviceIdentificationType;

        UniversalSearchDeviceEncaissement(JSONObject configuration) {
            super(configuration);
            String deviceIdentificationTypeAsJson = GetterUtil.getString(configuration, IDENTIFICATION_TYPE);
            try {
                // valueOf throws for a missing or misspelled name, so the catch covers both cases.
                deviceIdentificationType = DeviceIdentification.DeviceIdentificationType.valueOf(deviceIdentificationTypeAsJson);
            } catch (Exception ex) {
                // With UNKNOWN, the subclasses only match devices whose own identification type is
                // also UNKNOWN.
                deviceIdentificationType = DeviceIdentification.DeviceIdentificationType.UNKNOWN;
                Log_Dev.general.w(UniversalSearchDeviceEncaissement.class, "UniversalSearchDeviceEncaissement", "Type d'identification inconnu : " + deviceIdentificationTypeAsJson);
            }

        }
    }

    /**
     * Search function that treats the code as a payment for one payment mode, given in the
     * configuration.
     */
    static class REGLEMENT extends UniversalSearchEncaissement {

        final static String ID_REGLEMENT_MODE = "id_reglement_mode";
        private Long idReglementMode;

        REGLEMENT(JSONObject configuration) {
            super(configuration);
            // -1 is used when the configuration has no mode id; ReglementMode.get then decides
            // whether such a mode exists.
            idReglementMode = GetterUtil.getLong(configuration, ID_REGLEMENT_MODE, -1L);
        }

        @Override
        public ResultFillCondition fillCondition(String words) {
            ResultFillCondition resultFillCondition = new ResultFillCondition();
            ReglementMode reglementMode = ReglementMode.get(idReglementMode);
            if (reglementMode == null) {
                resultFillCondition.success = false;
                resultFillCondition.reasonNotFilled = "Reglement mode null [" + idReglementMode + "]";
            } else{
                LMDocument doc = DocHolder.getInstance().getCurrentDoc();
                if(doc == null){
                    resultFillCondition.success = false;
                    resultFillCondition.reasonNotFilled ="Current document null";
                } else{
                    if(reglementMode.isActifLMB()){
                        resultFillCondition = super.fillCondition(words);
                        if(resultFillCondition.success){
                            // The flag tells the mode whether there is still money to collect: a
                            // to-pay value of 12.50 gives true, while 0 or a negative amount gives
                            // false.
                            if(!reglementMode.getStatutForVente(doc, doc.getToPayValue().compareTo(BigDecimal.ZERO) > 0).isVisible()){
                                resultFillCondition.success = false;
                                resultFillCondition.reasonNotFilled ="Reglement mode "+reglementMode.getLibelle()+" not visible";
                            }
                        }
                    } else{
                        resultFillCondition.success = false;
                        resultFillCondition.reasonNotFilled ="Reglement mode "+reglementMode.getLibelle()+" not actif";
                    }
                }
            }
            return resultFillCondition;
        }

        @Override
        public void execute(Activity activity, final String words, InternListener listener) {
            // ReglementRecognizerProcess gets the code and the mode id, and check() starts the
            // recognition; its outcomes are mapped onto the search callbacks.
            new ReglementRecognizerProcess(activity, new ReglementRecognizerProcess.ProcessListener() {
                @Override
                public void onNoMethodFound() {
                    // Not recognizing the code as a payment lets the chain move on to the next
                    // function.
                    listener.onNothingFound();
                }

                @Override
                public void onNeedPaymentDevice() {
                    listener.onNeedPaymentDevice();
                }

                @Override
                public void onPaymentToAdd(Reglement reglement) {
                    listener.onPaymentToAdd(reglement);
                }

                @Override
                public void onFailed(String title, String explain) {
                    // A failure is shown to the user and ends the search with onDone instead of
                    // trying further functions.
                    listener.afficheMessage(title, explain);
                    listener.onDone();
                }

                @Override
                public void onDone() {
                    listener.onDone();
                }
            }, words, idReglementMode).check();
        }
    }

    /**
     * Search function that selects a usable payment terminal whose identification equals the code.
     */
    static class TPE extends UniversalSearchDeviceEncaissement {

        TPE(JSONObject configuration) {
            super(configuration);
        }

        @Override
        public void execute(final Activity activity, final String words, final InternListener listener) {
            for (final RCPaymentDevice paymentDevice : RCPaymentDevice.Utils.getPaymentDevicesUtilisables()) {
                // Both the configured identification type and the identification string must
                // match; StringUtils.equals also returns true when both strings are null.
                if (deviceIdentificationType.equals(paymentDevice.getIdentificationType()) && StringUtils.equals(paymentDevice.getIdentification(), words)) {
                    // Making the terminal the favourite reports back asynchronously, so selection
                    // or failure is signalled from this listener, not after the loop.
                    UiUtils.PaymentDevices.setFavori(activity, paymentDevice, new PaymentDevice.SetFavoriListener() {
                        @Override
                        public void onSuccess() {
                            listener.onDeviceSelected(paymentDevice);
                        }

                        @Override
                        public void onFailure() {
                            listener.onDeviceFailedToSelect(paymentDevice);
                        }

                        @Override
                        public Context getContext() {
                            return activity;
                        }
                    });
                    // Only the first matching terminal is used, and returning here keeps
                    // onNothingFound from also being sent.
                    return;
                }
            }

            listener.onNothingFound();
        }
    }

    /**
     * Search function that makes the first usable printer with a matching identification the
     * favourite printer.
     */
    static class IMPRIMANTE extends UniversalSearchDeviceEncaissement {
        IMPRIMANTE(JSONObject configuration) {
            super(configuration);
        }

        @Override
        public void execute(final Activity activity, final String words, InternListener listener) {
            for (final LMBAbstractTicketPrinter printer : LMBPrinterUtils.getUsablePrinterDevices()) {
                if (deviceIdentificationType.equals(printer.getIdentificationType()) && StringUtils.equals(printer.getIdentification(), words)) {
                    // The favourite is set by UUID before the selection is reported, so the
                    // printer is already favourite when the caller receives onDeviceSelected.
                    LMBPrinterUtils.setFavori(printer.getUUID());
                    listener.onDeviceSelected(printer);
                    return;
                }
            }

            listener.onNothingFound();
        }
    }

    /**
     * Search function that looks up a device pole by its identifier and then selects every device
     * the pole holds.
     */
    static class POLE extends UniversalSearchDeviceEncaissement {
        POLE(JSONObject configuration) {
            super(configuration);
        }

        @Override
        public void execute(final Activity activity, final String words, InternListener listener) {
            // The enum constant name, e.g. UNKNOWN, is compared with the identifiant_type column.
            String identTypeStr = deviceIdentificationType.toString();
            // Quotes are doubled so the scanned value stays inside the SQL literal
            String escapedWords = StringUtils.replace(words, "'", "''");
            List<LMBPolePeripherique> poles = UIFront.getListOf(LMBPolePeripherique.class, "SELECT * FROM peripheriques_poles WHERE identifiant = '" + escapedWords + "' AND identifiant_type = '" + identTypeStr + "' ");
            // If several rows share the identifier, only the first returned is used.
            if (poles.size() > 0) {
                selectDevices(activity, poles.get(0), listener);
            } else {
                listener.onNothingFound();
            }
        }

        /**
         * Applies the pole's printer, cash drawer and payment terminal in that order, marking each
         * success on the result. onPoleSelected is called once, either from the terminal's
         * callback or directly when the pole has no terminal.
         */
        public void selectDevices(Activity activity, LMBPolePeripherique peripherique, InternListener onPoleSelected){
            final LMBPolePeripherique.PoleSelectionResult selectionResult = new LMBPolePeripherique.PoleSelectionResult(activity, peripherique);
            LMBAbstractTicketPrinter printer = peripherique.getPrinter();
            // The printer and the drawer are set synchronously and counted as connected straight
            // away.
            if(printer != null){
                LMBPrinterUtils.setFavori(printer.getUUID());
                selectionResult.setPrinterConnectSucess();
            }
            LMBTiroirCaisse tiroirCaisse = peripherique.getTiroirCaisse();
            if (tiroirCaisse != null) {
                // The drawer is set with a label naming the pole, so the origin of the choice is
                // recorded with it.
                TerminalCaisseHolder.getInstance().setTiroirCaisse(tiroirCaisse, "Pôle de périphérique " + peripherique.getName(), true);
                selectionResult.setTiroirCaisseConnectSucess();
            }
            final RCPaymentDevice tpe = peripherique.getTPE();
            if (tpe != null) {
                // Only the terminal step is asynchronous; the result is delivered from inside this
                // listener.
                UiUtils.PaymentDevices.setFavori(activity, tpe, new PaymentDevice.SetFavoriListener() {
                    @Override
                    public void onSuccess() {
                        Log_Dev.tpe.i(ReglementRecognizerProcess.class, "selectDevices", "TPE " + tpe.getName() + " selectionné depuis un pôle de périphérique");
                        selectionResult.setTPEConnectSucess();
                        Log_Dev.general.i(ReglementRecognizerProcess.class, "selectDevices", selectionResult.getMessage().toString());
                        onPoleSelected.onPoleSelected(selectionResult);
                    }

                    @Override
                    public void onFailure() {
                        // On failure the terminal flag stays unset, so the result message reports
                        // the printer and drawer steps without the terminal.
                        Log_Dev.tpe.w(ReglementRecognizerProcess.class, "selectDevices", "TPE " + tpe.getName() + " non selectionné depuis un pôle de périphérique");
                        Log_Dev.general.i(ReglementRecognizerProcess.class, "selectDevices",  selectionResult.getMessage().toString());
                        onPoleSelected.onPoleSelected(selectionResult);
                    }

                    @Override
                    public Context getContext() {
                        return activity;
                    }
                });
            } else{
                // Without a terminal, the result holds only the printer and drawer outcomes and is
                // reported at once.
                onPoleSelected.onPoleSelected(selectionResult);
            }
        }
    }

    /**
     * Search function that makes the first available cash drawer with a matching identification
     * the current drawer.
     */
    static class TIROIR_CAISSE extends UniversalSearchDeviceEncaissement {
        TIROIR_CAISSE(JSONObject configuration) {
            super(configuration);
        }

        @Override
        public void execute(final Activity activity, final String words, InternListener listener) {
            for (final LMBTiroirCaisse tiroirCaisse : TerminalCaisseHolder.getInstance().getTiroirCaisseAvailable()) {
                if (deviceIdentificationType.equals(tiroirCaisse.getIdentificationType()) && StringUtils.equals(tiroirCaisse.getIdentification(), words)) {
                    // The label passed with the drawer comes from a string resource, so it follows
                    // the app's language.
                    TerminalCaisseHolder.getInstance().setTiroirCaisse(tiroirCaisse, activity.getString(R.string.recherche_univ_page_encaissement), true);
                    listener.onDeviceSelected(tiroirCaisse);
                    return;
                }
            }

            // Reached only when no available drawer matches, letting the chain try the next
            // function.
            listener.onNothingFound();
        }
    }
}
