package fr.zalritia.core.printer.printerServices.Albert;

/**
 * Une imprimante proposee par un terminal Albert : son identifiant, son nom affiche et l'adresse
 * ou elle recoit l'ESC/POS.
 */
public class PrinterSettings implements Jsonable {

    private String printerId;
    private String displayName;
    private String address;

    public PrinterSettings() {
    }

    public PrinterSettings(String printerId, String displayName, String address) {
        this.printerId = printerId;
        this.displayName = displayName;
        this.address = address;
    }

    public String getPrinterId() {
        return printerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toJson() {
        return JsonConverter.serialize(this);
    }
}
