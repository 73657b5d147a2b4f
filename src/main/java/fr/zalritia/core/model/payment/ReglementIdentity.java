/*
 * Holds the payer identity attached to a payment and converts it to and from the JSON kept in the
 * payment's extras. fromJson fills every field straight from its key. The setters take typed
 * values instead: dates are formatted with the request formatter, and a country object is split
 * into its key and label. toJson writes the fields back but leaves out the second document when
 * its number is null and the country id when it is not positive. It nests the document picture
 * through PieceIdentity.
 */
package fr.zalritia.core.model.payment;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import java.util.Date;

import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.model.LMBPays;
import fr.zalritia.core.utils.GetterUtil;

/**
 * Identity of the payer asked for some payment modes (kept in the payment's extras): name, first
 * name, passport (number and issue date), country and a picture of the document. A reinforced
 * identity also has a second document.
 */
public class ReglementIdentity {
    public static final String NOM = "nom";
    public static final String PRENOM = "prenom";
    public static final String NUM_PASSPORT = "num_passport";
    public static final String DATE_PASSPORT = "date_passport";
    public static final String NUM_PASSPORT_2 = "num_passport_2";
    public static final String DATE_PASSPORT_2 = "date_passport_2";
    public static final String ID_PAYS = "id_pays";
    public static final String PAYS = "pays";
    public static final String PIECE_IDENTITE = "piece_identite";

    private String nom;
    private String prenom;
    private String numPassport;
    private String datePassport;
    private String numPassport2;
    private String datePassport2;
    /**
     * -1 marks no country; toJson writes id_pays only when the id is above 0.
     */
    private long idPays = -1L;
    private String pays;
    private PieceIdentity pieceIdentity;

    public ReglementIdentity() {
    }

    /** Identity read from a payment's extras; null when there is none. */
    public static ReglementIdentity fromJson(JSONObject json) {
        // An empty object also counts as no identity, so {} yields null and not an identity with
        // every field null.
        if (json == null || json.length() == 0) {
            return null;
        }
        ReglementIdentity identity = new ReglementIdentity();
        identity.nom = GetterUtil.getString(json, NOM);
        identity.prenom = GetterUtil.getString(json, PRENOM);
        identity.numPassport = GetterUtil.getString(json, NUM_PASSPORT);
        identity.datePassport = GetterUtil.getString(json, DATE_PASSPORT);
        identity.numPassport2 = GetterUtil.getString(json, NUM_PASSPORT_2);
        identity.datePassport2 = GetterUtil.getString(json, DATE_PASSPORT_2);
        // Checked with has so that a missing id_pays keeps the -1 marker.
        identity.idPays = json.has(ID_PAYS) ? GetterUtil.getLong(json, ID_PAYS) : -1L;
        identity.pays = GetterUtil.getString(json, PAYS);
        // PieceIdentity.fromJson gives null for a null nested object or one without piece_path, so
        // the picture stays null then.
        identity.pieceIdentity = PieceIdentity.fromJson(GetterUtil.getJson(json, PIECE_IDENTITE));
        return identity;
    }

    private static String format(Date date) {
        // Dates are kept as strings in request format, so the JSON round trip needs no parsing; a
        // null date clears the stored value.
        return date == null ? null : LMBDateFormatters.getFormatterForRequest().format(date);
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public void setPrenom(String prenom) {
        this.prenom = prenom;
    }

    public void setNumPassport(String numPassport) {
        this.numPassport = numPassport;
    }

    public void setDatePassport(Date date) {
        this.datePassport = format(date);
    }

    public void setNumPassport2(String numPassport2) {
        this.numPassport2 = numPassport2;
    }

    public void setDatePassport2(Date date) {
        this.datePassport2 = format(date);
    }

    public void setPays(LMBPays pays) {
        // A null country resets the id to -1 and the label to null together, so both always
        // describe the same country.
        this.idPays = pays == null ? -1L : pays.getKeyValue();
        this.pays = pays == null ? null : pays.getLib();
    }

    public void setPieceIdentity(PieceIdentity pieceIdentity) {
        this.pieceIdentity = pieceIdentity;
    }

    public String getNom() {
        return nom;
    }

    public String getPrenom() {
        return prenom;
    }

    public String getNumPassport() {
        return numPassport;
    }

    public PieceIdentity getPieceIdentity() {
        return pieceIdentity;
    }

    /** A reinforced identity: both documents given. */
    public boolean isRenforce() {
        // Blank strings such as "  " count as absent; both numbers must hold text, and the dates
        // are not checked.
        return StringUtils.isNotBlank(numPassport) && StringUtils.isNotBlank(numPassport2);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so a null name, first name,
            // passport field or country label is simply missing from the output.
            json.put(NOM, nom);
            json.put(PRENOM, prenom);
            json.put(NUM_PASSPORT, numPassport);
            json.put(DATE_PASSPORT, datePassport);
            // The second date is written only together with the second number; an empty number is
            // still written here, although isRenforce treats it as absent.
            if (numPassport2 != null) {
                json.put(NUM_PASSPORT_2, numPassport2);
                json.put(DATE_PASSPORT_2, datePassport2);
            }
            if (idPays > 0) {
                json.put(ID_PAYS, idPays);
            }
            json.put(PAYS, pays);
            if (pieceIdentity != null) {
                json.put(PIECE_IDENTITE, pieceIdentity.toJson());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
