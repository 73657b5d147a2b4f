package fr.zalritia.core.model.animationMarketing;

import android.os.Parcel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import fr.zalritia.core.model.LMBMetaModel;

/**
 * A value of the current document that marketing conditions are matched against: an attribute
 * (category, brand, characteristic...), the id it refers to when the attribute has several (the
 * characteristic's id) and the value. Line attributes are kept in am_vente_contenu, header ones
 * (customer characteristics) in am_vente_entete.
 */
public abstract class AMDoc extends LMBMetaModel {
    public static final String ATTRIBUT = "attribut";
    public static final String ID = "id";
    public static final String VALEUR = "valeur";
    /** Row id: the tables have no key of their own. */
    public static final String ROWID = "rowid";

    /** Kinds of values; useId when the value belongs to one of several ids (characteristics). */
    public enum Attribut {
        ART_CATEG(false, true),
        REF_INTERNE_ARTICLE(false, true),
        PROMOTION(false, true),
        MARQUE(false, true),
        CARAC(true, true),
        OPTION_PERSO(true, true),
        CLIENT_CARAC(true, false);

        public final boolean useId;
        public final boolean line;

        Attribut(boolean useId, boolean line) {
            this.useId = useId;
            this.line = line;
        }

        /** Attributes of the document lines. */
        public static List<Attribut> getAttributsLine() {
            List<Attribut> list = new ArrayList<>();
            for (Attribut attribut : values()) {
                if (attribut.line) {
                    list.add(attribut);
                }
            }
            return list;
        }
    }

    protected AMDoc() {
        super();
    }

    protected AMDoc(HashMap<String, Object> datas) {
        super(datas);
    }

    protected AMDoc(Parcel in) {
        super(in);
    }

    @Override
    public String getKeyName() {
        return ROWID;
    }

    public Attribut getAttribut() {
        try {
            return Attribut.valueOf(getDataAsString(ATTRIBUT));
        } catch (Exception e) {
            return null;
        }
    }

    public String getValeur() {
        return getDataAsString(VALEUR);
    }

    /** The id the value belongs to (-1 when the attribute has only one). */
    public Long getId() {
        return getData(ID) == null ? -1L : getDataAsLong(ID);
    }

    /** Quantity the value counts for (the line's quantity; 1 for the header). */
    public abstract BigDecimal getQte();

    @Override
    public String toString() {
        return getAttribut() + " " + getId() + " = " + getValeur();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
