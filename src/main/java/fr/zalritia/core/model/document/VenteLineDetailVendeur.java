/*
 * Holds which seller is credited with one sale line and the amount that seller gets, computed as
 * unit price times quantity. The amount is set by refreshPartMontant when the object is built and
 * whenever the caller passes a new price or quantity; nothing here keeps it in step with the line.
 * Lists of details are written to a JSON array by toJsonArray and read back by fromString, which
 * restores the stored amount rather than recomputing it. The same four values also pass between
 * Android components through the Parcel methods, in a fixed order.
 */
package fr.zalritia.core.model.document;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Seller credited with a sale line, and his share of its amount (unit price x quantity). Kept
 * with the line as JSON (detail_vendeur).
 */
public class VenteLineDetailVendeur implements Parcelable {

    /** How the seller got the line: set for the whole sale (GLOBAL) or for this line (DETAIL). */
    public enum Mode_attribution {
        GLOBAL, DETAIL
    }

    /**
     * Keys of the JSON object; toJson writes and fromString reads the same four, so renaming one
     * stops details already stored from being read.
     */
    private static final String ID_LINE = "id_vente_contenu";
    private static final String ID_VENDEUR = "id_vendeur";
    private static final String MODE = "mode_attribution";
    private static final String PART = "part_montant";

    private long idLine;
    private long idVendeur;
    private Mode_attribution mode;
    private BigDecimal partMontant;

    public VenteLineDetailVendeur(long idLine, long idVendeur, BigDecimal pu, BigDecimal qte) {
        // Without an explicit mode, the seller counts as set for the whole sale.
        this(idLine, idVendeur, Mode_attribution.GLOBAL, pu, qte);
    }

    public VenteLineDetailVendeur(long idLine, long idVendeur, Mode_attribution mode, BigDecimal pu, BigDecimal qte) {
        this.idLine = idLine;
        this.idVendeur = idVendeur;
        this.mode = mode;
        refreshPartMontant(pu, qte);
    }

    /**
     * Reads in the exact order writeToParcel writes: line id, seller id, mode name, then amount as
     * text; changing one side alone misreads every field after it.
     */
    protected VenteLineDetailVendeur(Parcel in) {
        idLine = in.readLong();
        idVendeur = in.readLong();
        mode = Mode_attribution.valueOf(in.readString());
        partMontant = new BigDecimal(in.readString());
    }

    public long getIdLine() {
        return idLine;
    }

    public long getIdVendeur() {
        return idVendeur;
    }

    /**
     * Looks the seller up in the model cache by id, so the result may be null when that seller is
     * not cached.
     */
    public LMBVendeur getVendeur() {
        return LMBMetaModel.MetaModelCache.getByID(LMBVendeur.class, idVendeur);
    }

    public String getNomVendeur() {
        LMBVendeur vendeur = getVendeur();
        // A seller that is not found gives an empty name instead of null.
        return vendeur != null ? vendeur.getNomComplet() : "";
    }

    public Mode_attribution getModeAttribution() {
        return mode;
    }

    public BigDecimal getPartMontant() {
        return partMontant;
    }

    /**
     * A null price or quantity counts as zero, so the share is then zero; a price of 2.50 and a
     * quantity of 3 give 7.50.
     */
    public void refreshPartMontant(BigDecimal pu, BigDecimal qte) {
        partMontant = (pu == null ? BigDecimal.ZERO : pu).multiply(qte == null ? BigDecimal.ZERO : qte);
    }

    /**
     * Only the mode of each detail changes; the shares are left as they are.
     */
    public static void setModeAttribution(List<VenteLineDetailVendeur> details, Mode_attribution mode) {
        for (VenteLineDetailVendeur detail : details) {
            detail.mode = mode;
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(ID_LINE, idLine);
            json.put(ID_VENDEUR, idVendeur);
            json.put(MODE, mode.name());
            // A plain string keeps the amount out of exponent notation, so 1E+3 is stored as 1000.
            json.put(PART, partMontant.toPlainString());
        } catch (JSONException ignored) {
        }
        // If a put fails, the object returned holds only the keys written before it.
        return json;
    }

    public static JSONArray toJsonArray(List<VenteLineDetailVendeur> details) {
        JSONArray array = new JSONArray();
        for (VenteLineDetailVendeur detail : details) {
            array.put(detail.toJson());
        }
        return array;
    }

    public static List<VenteLineDetailVendeur> fromString(String json) {
        List<VenteLineDetailVendeur> details = new ArrayList<>();
        JSONArray array = GetterUtil.getJsonArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (o == null) {
                continue;
            }
            Mode_attribution mode;
            try {
                // A missing or unknown mode falls back to GLOBAL rather than dropping the detail.
                mode = Mode_attribution.valueOf(GetterUtil.getString(o, MODE));
            } catch (Exception e) {
                mode = Mode_attribution.GLOBAL;
            }
            // Zero price and quantity are passed only to build the object; the next line replaces
            // the share with the stored one, so reading never recomputes it.
            VenteLineDetailVendeur detail = new VenteLineDetailVendeur(GetterUtil.getLong(o, ID_LINE), GetterUtil.getLong(o, ID_VENDEUR), mode, BigDecimal.ZERO, BigDecimal.ZERO);
            detail.partMontant = GetterUtil.getBigDecimal(o, PART);
            details.add(detail);
        }
        return details;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(idLine);
        dest.writeLong(idVendeur);
        dest.writeString(mode.name());
        // Written as a plain string for the same reason as in toJson, and parsed back by the
        // Parcel constructor.
        dest.writeString(partMontant.toPlainString());
    }

    public static final Creator<VenteLineDetailVendeur> CREATOR = new Creator<VenteLineDetailVendeur>() {
        @Override
        public VenteLineDetailVendeur createFromParcel(Parcel in) {
            return new VenteLineDetailVendeur(in);
        }

        @Override
        public VenteLineDetailVendeur[] newArray(int size) {
            return new VenteLineDetailVendeur[size];
        }
    };
}
