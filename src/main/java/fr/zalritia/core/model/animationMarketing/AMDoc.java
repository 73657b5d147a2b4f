package fr.zalritia.core.model.animationMarketing;

import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Une valeur d'attribut d'un document (en-tête ou ligne), recopiée dans une table de travail pour
 * que les conditions des animations marketing la comparent en SQL. La quantité est celle de la
 * ligne qui porte la valeur (1 pour l'en-tête).
 */
public abstract class AMDoc extends LMBMetaModel {

    public static final String ATTRIBUT = "attribut";
    public static final String ID = "id";
    public static final String VALEUR = "valeur";
    public static final String QTE = "qte";

    /**
     * Attributs suivis ; useId : la valeur se rapporte à un identifiant (caractéristique, option).
     */
    public enum Attribut {
        REF_INTERNE_ARTICLE(false, true),
        ART_CATEG(false, true),
        PROMOTION(false, true),
        MARQUE(false, true),
        CARAC(true, true),
        OPTION_PERSO(true, true),
        CLIENT_CARAC(true, false);

        public final boolean useId;
        public final boolean onLine;

        Attribut(boolean useId, boolean onLine) {
            this.useId = useId;
            this.onLine = onLine;
        }

        public static List<Attribut> getAttributsLine() {
            List<Attribut> result = new ArrayList<>();
            for (Attribut attribut : values()) {
                if (attribut.onLine) {
                    result.add(attribut);
                }
            }
            return result;
        }
    }

    protected AMDoc() {
    }

    protected AMDoc(HashMap<String, Object> datas) {
        super(datas);
    }

    protected AMDoc(Attribut attribut, Long id, Object valeur) {
        setData(ATTRIBUT, attribut.toString());
        setData(ID, id);
        setData(VALEUR, valeur == null ? null : String.valueOf(valeur));
    }

    public String getValeur() {
        return getDataAsString(VALEUR);
    }

    public Long getId() {
        return getDataAsLong(ID, -1L);
    }

    public Attribut getAttribut() {
        return Attribut.valueOf(getDataAsString(ATTRIBUT));
    }

    /**
     * La quantité n'est pas une colonne de la table : elle vient de la requête qui lit la valeur.
     */
    public BigDecimal getQte() {
        BigDecimal qte = GetterUtil.getBigDecimal(getDataVolatile(QTE));
        return qte == null ? BigDecimal.ONE : qte;
    }

    @Override
    public String[] getDBModel() {
        return new String[]{getKeyName(), ATTRIBUT, ID, VALEUR};
    }

    @Override
    public String toString() {
        return getSQLTable() + " " + getKeyValue() + " " + getDataAsString(ATTRIBUT) + " " + getId() + " = " + getValeur();
    }
}
