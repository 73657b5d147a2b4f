/*
 * Records the origin of a line's unit price as one of three subclasses. Each subclass reports its
 * Origine and carries one value. toJson writes "origine" from the base class, and each subclass
 * then adds its own key. fromJSON reads "origine" back to choose which subclass to rebuild, so the
 * enum names and the key constants are the shared format between the two directions.
 */
package fr.zalritia.core.model.document;

import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the unit price of a line comes from: the price list (TarifStandart), a promotion
 * (TarifPromo) or a price typed in (TarifManuel). Kept with the line as JSON (details_pu).
 */
public abstract class DetailPuObject {

    public static final String ORIGINE = "origine";
    public static final String ID_TARIF = "id_tarif";
    public static final String ID_ARTICLE_PROMO = "id_article_promo";
    public static final String PU = "pu";

    public enum Origine {
        TARIF_STANDART, TARIF_PROMO, TARIF_MANUEL
    }

    /**
     * Its name is written as "origine" and compared by fromJSON, so renaming a constant changes
     * the stored format.
     */
    public abstract Origine getOrigine();

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(ORIGINE, getOrigine().name());
        } catch (JSONException ignored) {
        }
        return json;
    }

    /** The detail written by toJson; a price list one (price list 1) when unreadable. */
    public static DetailPuObject fromJSON(JSONObject json) {
        String origine = GetterUtil.getString(json, ORIGINE);
        if (Origine.TARIF_MANUEL.name().equals(origine)) {
            // Reads back the plain-string price, or the JSON null, that TarifManuel.toJson writes.
            return new TarifManuel(GetterUtil.getBigDecimal(json, PU));
        }
        if (Origine.TARIF_PROMO.name().equals(origine)) {
            return new TarifPromo(GetterUtil.getLong(json, ID_ARTICLE_PROMO));
        }
        // When id_tarif is missing, price list 1 is used, the same default DetailLineHelper uses
        // for a null price list.
        return new TarifStandart(GetterUtil.getLong(json, ID_TARIF, 1L));
    }

    public static class TarifStandart extends DetailPuObject {
        private final long idTarif;

        public TarifStandart(long idTarif) {
            this.idTarif = idTarif;
        }

        public long getIdTarif() {
            return idTarif;
        }

        @Override
        public Origine getOrigine() {
            return Origine.TARIF_STANDART;
        }

        @Override
        public JSONObject toJson() {
            JSONObject json = super.toJson();
            try {
                // The price-list id is always written, so reading it back never needs the default
                // of 1.
                json.put(ID_TARIF, idTarif);
            } catch (JSONException ignored) {
            }
            return json;
        }
    }

    public static class TarifPromo extends DetailPuObject {
        private final long idArticlePromo;

        public TarifPromo(long idArticlePromo) {
            this.idArticlePromo = idArticlePromo;
        }

        public long getIdArticlePromo() {
            return idArticlePromo;
        }

        @Override
        public Origine getOrigine() {
            return Origine.TARIF_PROMO;
        }

        @Override
        public JSONObject toJson() {
            JSONObject json = super.toJson();
            try {
                // Written under the key fromJSON reads for TARIF_PROMO.
                json.put(ID_ARTICLE_PROMO, idArticlePromo);
            } catch (JSONException ignored) {
            }
            return json;
        }
    }

    public static class TarifManuel extends DetailPuObject {
        private final BigDecimal pu;

        public TarifManuel(BigDecimal pu) {
            this.pu = pu;
        }

        public BigDecimal getPu() {
            return pu;
        }

        @Override
        public Origine getOrigine() {
            return Origine.TARIF_MANUEL;
        }

        @Override
        public JSONObject toJson() {
            JSONObject json = super.toJson();
            try {
                // toPlainString avoids exponent form, so a price of 1E+2 is stored as "100". A
                // null price is stored as JSON null, so the key is still present.
                json.put(PU, pu == null ? JSONObject.NULL : pu.toPlainString());
            } catch (JSONException ignored) {
            }
            return json;
        }
    }
}
