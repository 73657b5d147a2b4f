/*
 * Records, for one sale line, where its quantity comes from, the pieces that make up that quantity
 * and the ways the article was entered. The origin decides which kind of Instance each piece
 * becomes when read from JSON: a return origin gives InstanceRetour, an unknown article gives
 * InstanceArticleInconnu, a basket addition gives InstanceAjoutPanier, and any other origin gives
 * a plain InstanceSimple. toJson and the JSON constructor are the two halves of storing a detail,
 * and the copy constructor goes through both. The return helpers look only at the InstanceRetour
 * pieces, and isSameAs compares two details through the uuids of the lines they return.
 */
package fr.zalritia.core.model.document.details;

import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the quantity of a sale line comes from (added to the basket, unknown article, return of a
 * sale, free return, delivery) and the instances that make it up. Kept with the line as JSON
 * (details_qte).
 */
public class DetailsQte {

    public enum Origine {
        AJOUT_PANIER, ARTICLE_INCONNU, RETOUR, RETOUR_LIBRE, MODE_LIVRAISON
    }

    private static final String ORIGINE = "origine";
    private static final String INSTANCES = "instances";
    private static final String SOURCES = "sources";
    private static final String QTE = "qte";

    private Origine origine;
    /**
     * These lists are handed out as they are by getInstanceList and getSources, not as copies, so
     * callers that change those lists change this detail.
     */
    private final List<Instance> instances = new ArrayList<>();
    private final List<LMDocument.SourceAddArticle> sources = new ArrayList<>();

    public DetailsQte(Origine origine, List<? extends Instance> instances) {
        this.origine = origine;
        // A null list leaves the detail with no pieces.
        if (instances != null) {
            this.instances.addAll(instances);
        }
    }

    public DetailsQte(DetailsQte other) {
        // Copies by writing to JSON and reading it back, so the new detail shares no list with the
        // other; any piece whose class does not match the origin is rebuilt as the origin's kind.
        this(other.toJson());
    }

    public DetailsQte(JSONObject json) {
        try {
            // A missing or unknown origin falls back to AJOUT_PANIER, which also decides how the
            // pieces below are read.
            origine = Origine.valueOf(GetterUtil.getString(json, ORIGINE));
        } catch (Exception e) {
            origine = Origine.AJOUT_PANIER;
        }
        JSONArray array = GetterUtil.getJsonArray(json, INSTANCES);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) {
                // The kind of piece comes from the origin read above, not from the stored object.
                instances.add(Instance.fromJson(origine, o));
            }
        }
        JSONArray sourcesJson = GetterUtil.getJsonArray(json, SOURCES);
        for (int i = 0; i < sourcesJson.length(); i++) {
            JSONObject o = sourcesJson.optJSONObject(i);
            if (o != null) {
                LMDocument.SourceAddArticle source = new LMDocument.SourceAddArticle();
                source.setValeurSaisie(GetterUtil.getString(o, "valeur_saisie"));
                source.setMotifRecherche(GetterUtil.getString(o, "motif_recherche"));
                // A missing or unknown mode_saisie leaves the source's mode unset; the source is
                // still kept.
                try {
                    source.setModeSaisie(LMDocument.SourceAddArticle.ModeSaisie.valueOf(GetterUtil.getString(o, "mode_saisie")));
                } catch (Exception ignored) {
                }
                sources.add(source);
            }
        }
    }

    /** Whether the quantity comes from this origin. */
    public boolean is(Origine origine) {
        return getOrigine() == origine;
    }

    public Origine getOrigine() {
        return origine;
    }

    public void setOrigine(Origine origine) {
        this.origine = origine;
    }

    public List<Instance> getInstanceList() {
        return instances;
    }

    /**
     * Only return pieces are kept, in list order; every other kind is passed over.
     */
    public List<InstanceRetour> getRetourList() {
        List<InstanceRetour> retours = new ArrayList<>();
        for (Instance instance : instances) {
            if (instance instanceof InstanceRetour) {
                retours.add((InstanceRetour) instance);
            }
        }
        return retours;
    }

    /** Uuids of the sale lines returned. */
    public List<String> getListUuid() {
        List<String> uuids = new ArrayList<>();
        for (InstanceRetour retour : getRetourList()) {
            uuids.add(retour.getUuidLm());
        }
        return uuids;
    }

    /** Barcodes of the sales returned. */
    public List<String> getListCodeBarreVente() {
        List<String> codes = new ArrayList<>();
        for (InstanceRetour retour : getRetourList()) {
            codes.add(retour.getCodeBarreVente());
        }
        return codes;
    }

    public String getFirstCodeBarreVenteOrigine() {
        List<String> codes = getListCodeBarreVente();
        // Empty string when the line has no return pieces.
        return codes.isEmpty() ? "" : codes.get(0);
    }

    public void addSource(LMDocument.SourceAddArticle source) {
        // Null sources are not added, so toJson never meets one.
        if (source != null) {
            sources.add(source);
        }
    }

    public List<LMDocument.SourceAddArticle> getSources() {
        return sources;
    }

    public LMDocument.SourceAddArticle getFirstSource() {
        // Null when no source was recorded.
        return sources.isEmpty() ? null : sources.get(0);
    }

    /** Same origin and same returned lines. */
    public boolean isSameAs(DetailsQte other) {
        // Quantities, motives and sources are not compared, and the uuid lists must be in the same
        // order: two details returning lines a then b match each other, but not one returning b
        // then a.
        return other != null && origine == other.origine && getListUuid().equals(other.getListUuid());
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(ORIGINE, origine.name());
            JSONArray array = new JSONArray();
            for (Instance instance : instances) {
                array.put(instance.toJson());
            }
            json.put(INSTANCES, array);
            JSONArray sourcesJson = new JSONArray();
            for (LMDocument.SourceAddArticle source : sources) {
                // The JSON constructor reads back valeur_saisie, motif_recherche and mode_saisie
                // from each of these objects.
                sourcesJson.put(source.toJSON());
            }
            json.put(SOURCES, sourcesJson);
        } catch (JSONException ignored) {
        }
        // If a put fails, the object holds only what was written before it.
        return json;
    }

    /** One part of the quantity of the line. */
    public abstract static class Instance {
        protected BigDecimal qte;

        protected Instance(BigDecimal qte) {
            this.qte = qte;
        }

        public BigDecimal getQte() {
            return qte;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                // A null quantity is written as zero.
                json.put(QTE, qte == null ? "0" : qte.toPlainString());
            } catch (JSONException ignored) {
            }
            return json;
        }

        /**
         * The subclass is chosen by the origin, so the extra keys a subclass writes are read back
         * only when the origin matches it; under MODE_LIVRAISON, for example, only qte is read.
         */
        static Instance fromJson(Origine origine, JSONObject json) {
            BigDecimal qte = GetterUtil.getBigDecimal(json, QTE);
            switch (origine) {
                case RETOUR:
                case RETOUR_LIBRE:
                    return new InstanceRetour(qte, GetterUtil.getString(json, "code_barre_vente"), GetterUtil.getString(json, "uuid_lm"), GetterUtil.getString(json, "motif"));
                case ARTICLE_INCONNU:
                    return new InstanceArticleInconnu(qte, GetterUtil.getString(json, "code_barre"));
                case AJOUT_PANIER:
                    return new InstanceAjoutPanier(qte, GetterUtil.getBoolean(json, "edit_qte"));
                default:
                    return new InstanceSimple(qte);
            }
        }
    }

    /**
     * A piece that carries only a quantity, used for any origin without a kind of its own.
     */
    public static class InstanceSimple extends Instance {
        public InstanceSimple(BigDecimal qte) {
            super(qte);
        }
    }

    /** Added to the basket; editQte tells whether the quantity could be changed. */
    public static class InstanceAjoutPanier extends InstanceSimple {
        private final boolean editQte;

        public InstanceAjoutPanier(BigDecimal qte, boolean editQte) {
            super(qte);
            this.editQte = editQte;
        }

        /** Whether the seller could change the quantity when adding the article. */
        public boolean getVeEditQty() {
            return editQte;
        }

        @Override
        public JSONObject toJson() {
            JSONObject json = super.toJson();
            try {
                json.put("edit_qte", editQte);
            } catch (JSONException ignored) {
            }
            return json;
        }
    }

    /** An article unknown to the catalogue, scanned with its barcode. */
    public static class InstanceArticleInconnu extends InstanceSimple {
        private final String codeBarre;

        public InstanceArticleInconnu(BigDecimal qte, String codeBarre) {
            super(qte);
            this.codeBarre = codeBarre;
        }

        public String getCodeBarre() {
            return codeBarre;
        }

        @Override
        public JSONObject toJson() {
            JSONObject json = super.toJson();
            try {
                json.put("code_barre", codeBarre);
            } catch (JSONException ignored) {
            }
            return json;
        }
    }

    /** A return of a line of a sale: the sale, the line returned, the reason. */
    public static class InstanceRetour extends Instance {
        private final String codeBarreVente;
        private final String uuidLm;
        private final String motif;

        public InstanceRetour(LMBVente venteSource, LMBDocLineVente docLineOrigine, LMBDocLineVente docLineRetour, Object motif) {
            // The quantity is the absolute value of the return line's quantity, so a line of -2
            // gives 2; a missing sale or origin line gives an empty barcode or uuid, and a null
            // motive gives an empty string.
            this(docLineRetour != null ? docLineRetour.getQuantity().abs() : BigDecimal.ZERO,
                    venteSource != null ? venteSource.getCodeBarre() : "",
                    docLineOrigine != null ? docLineOrigine.getLmUuid() : "",
                    motif == null ? "" : String.valueOf(motif));
        }

        /**
         * Used by fromJson to rebuild a return from stored values.
         */
        InstanceRetour(BigDecimal qte, String codeBarreVente, String uuidLm, String motif) {
            super(qte);
            this.codeBarreVente = codeBarreVente;
            this.uuidLm = uuidLm;
            this.motif = motif;
        }

        public String getCodeBarreVente() {
            return codeBarreVente;
        }

        public String getUuidLm() {
            return uuidLm;
        }

        public String getMotif() {
            return motif;
        }

        @Override
        public JSONObject toJson() {
            JSONObject json = super.toJson();
            try {
                json.put("code_barre_vente", codeBarreVente);
                json.put("uuid_lm", uuidLm);
                json.put("motif", motif);
            } catch (JSONException ignored) {
            }
            return json;
        }
    }
}
