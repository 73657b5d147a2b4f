package fr.zalritia.tpe;

/**
 * Devise passée aux terminaux : symbole ISO 4217 (EUR), code numérique (978, en texte et en
 * entier) et nombre de décimales des montants en centimes (montant C3).
 */
public class Currency implements java.io.Serializable {

    public static final Currency EUR = new Currency("EUR", "978", 2);

    public final String symbol;
    public final String code;
    public final int codeInt;
    public final int decimals;

    public Currency(String symbol, String code, int decimals) {
        this.symbol = symbol;
        this.code = code;
        this.codeInt = Integer.parseInt(code);
        this.decimals = decimals;
    }

    @Override
    public String toString() {
        return symbol;
    }
}
