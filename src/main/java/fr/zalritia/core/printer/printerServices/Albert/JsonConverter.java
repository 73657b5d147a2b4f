package fr.zalritia.core.printer.printerServices.Albert;

import com.google.gson.Gson;

import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;

/**
 * Passage JSON des reglages d'imprimante Albert. Une imprimante est decrite par ses reglages
 * (identifiant, nom, adresse).
 */
public class JsonConverter {

    private static final Gson GSON = new Gson();

    public static String serialize(Object object) {
        if (object instanceof LMBAbstractTicketPrinter) {
            LMBAbstractTicketPrinter printer = (LMBAbstractTicketPrinter) object;
            object = new PrinterSettings(printer.getDeviceName(), printer.getDisplayableName(), printer.getAddress());
        }
        return GSON.toJson(object);
    }

    public static <T> T deserialize(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
