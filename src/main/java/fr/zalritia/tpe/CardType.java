/*
 * Lists the card types a payment terminal can report, each with a logo drawable, a label string
 * resource and a settlement code. A type is resolved either from its enum name through get, or
 * from a terminal response through getFromConcert. getFromConcert maps the card code first and
 * otherwise falls back to cardTypeFromAID, which matches the application identifier against fixed
 * prefixes.
 */
package fr.zalritia.tpe;

import android.content.Context;

import fr.zalritia.tpe.utils.Utils;
import fr.zalritia.tpe.utils.logging.Log_Dev;

public enum CardType {
    none(-1, "3030"),
    cb(R.drawable.card_cb, R.string.card_type_cb, "3030"),
    cless(R.drawable.card_cb, R.string.card_type_sans_contact, "3340"),
    visa(R.drawable.card_visa, R.string.card_type_visa, "3030"),
    mastercard(R.drawable.card_mastercard, R.string.card_type_master, "3030"),
    amex(R.drawable.card_amex, R.string.card_type_ame_express, "3000"),
    amex_cless(R.drawable.card_amex, R.string.card_type_am_sans_contact, "3000"),
    cup(R.drawable.card_cup, R.string.card_type_cup, "3020"),
    diners(R.drawable.card_diners, R.string.card_type_diners, "3060"),
    discover(R.drawable.card_discover, R.string.card_type_discover, "3060"),
    conecs(R.string.card_type_resto_demat, "3300"),
    m1l(R.string.card_type_m1l, "3170"),
    jcb(R.drawable.card_jcb, R.string.card_type_jcb, "3210"),
    cofinoga(R.drawable.card_cofinoga, R.string.card_type_cofinoga, "3260"),
    fintrax_dcc(R.drawable.card_cb, R.string.card_type_dcc, "3040"),
    illicado(R.drawable.card_cb, R.string.card_type_illicado, "3310"),
    psd(R.drawable.card_cb, "????"),
    gax(R.string.card_type_gax, "????"),

    ;

    private int resID, resLib;
    private String reglementID;

    CardType(int resID, int resLib, String reglementID) {
        this.resID = resID;
        this.resLib = resLib;
        this.reglementID = reglementID;
    }

    /**
     * Shorter form for entries without a logo of their own; they reuse the card_cb drawable.
     */
    CardType(int resLib, String reglementID) {
        this(R.drawable.card_cb, resLib, reglementID);
    }

    public int getResID() {
        return resID;
    }

    public String getLibelle(Context ctx) {
        // none is built with -1 as its label resource, and -1 gives an empty label instead of a
        // resource lookup.
        return (resLib == -1) ? "" : ctx.getString(resLib);
    }

    public String getReglementID() {
        return reglementID;
    }

    /**
     * Any failure of valueOf, whether an unknown name or null, is logged and mapped to cb, so this
     * method never returns null.
     */
    public static CardType get(String libelle) {
        try {
            return valueOf(libelle);
        } catch (Exception exc) {
            Log_Dev.w(CardType.class, "get", exc.getMessage());
        }
        return cb;
    }

    public static CardType getFromConcert(String cc, String ai) {
        Log_Dev.i(CardType.class, "getFromConcert", "CC : " + cc + " - AI : " + ai);
        // none is returned early only when both values are blank; when either one is present, the
        // card code and the identifier are still examined.
        if (Utils.isBlank(cc) && Utils.isBlank(ai)) {
            return none;
        }
        switch (cc) {
            case "001":
            case "00A":
                // These two codes take the brand from the identifier and default to cb; for
                // example, cc "001" with an identifier starting A000000003 gives visa.
                return cardTypeFromAID(ai, cb);
            case "002":
                return amex;
            case "005":
                return cofinoga;
            case "006":
                return diners;
            case "008":
                return jcb;
            case "00B":
                return cless;
            case "00D":
                return amex_cless;
            case "00U":
                return cup;
            case "00F":
                return fintrax_dcc;
        }
        // A code not listed above falls back to the identifier, with none as the default.
        return cardTypeFromAID(ai, none);
    }

    public static CardType cardTypeFromAID(String aID, CardType defaultCard) {
        if (aID != null) {
            // Checks run in order and the first match wins. matches tests the whole string, and .+
            // needs at least one character after the prefix, so an identifier equal to a bare
            // prefix gets defaultCard.
            if (aID.matches("A000000042.+")) {
                return cb;
            } else if (aID.matches("A00000000(4|5).+")) {
                return mastercard;
            } else if (aID.matches("A000000003.+")) {
                return visa;
            } else if (aID.matches("A000000025.+")) {
                return amex;
            } else if (aID.matches("A000000333.+")) {
                return cup;
            } else if (aID.matches("A000000(152|324).+")) {
                return discover;
            } else if (aID.matches("(A000000436|D250000012).+")) {
                return conecs;
            } else if (aID.matches("A000000065.+")) {
                return jcb;
            }
        }
        return defaultCard;
    }
}
