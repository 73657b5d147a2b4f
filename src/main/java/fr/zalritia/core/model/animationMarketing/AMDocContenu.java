package fr.zalritia.core.model.animationMarketing;

import android.os.Parcel;

import org.apache.commons.lang3.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.model.LMBCrud;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.caracteristique.ArticleCarac;
import fr.zalritia.core.model.document.DocLineCarac;
import fr.zalritia.core.model.document.LMBDocLineWithCarac;
import fr.zalritia.core.model.document.LMDocument;

/**
 * A value of a line of the current document (am_vente_contenu: id_vente_contenu, attribut, id,
 * valeur), written when the line is saved, for the attributes the conditions use.
 */
public class AMDocContenu extends AMDoc {
    public static final String SQL_TABLE = "am_vente_contenu";
    public static final String ID_VENTE_CONTENU = "id_vente_contenu";
    /** Quantity of the line, read with the value. */
    public static final String QTE = "qte";

    public AMDocContenu() {
        super();
    }

    public AMDocContenu(HashMap<String, Object> datas) {
        super(datas);
    }

    public AMDocContenu(long idLine, Attribut attribut, Long id, Object valeur) {
        super();
        setData(ID_VENTE_CONTENU, idLine);
        setData(ATTRIBUT, attribut.name());
        setData(ID, id == null ? -1L : id);
        setData(VALEUR, valeur == null ? null : String.valueOf(valeur));
    }

    protected AMDocContenu(Parcel in) {
        super(in);
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String[] getDBModel() {
        return new String[]{ID_VENTE_CONTENU, ATTRIBUT, ID, VALEUR};
    }

    public long getIdLine() {
        return getDataAsLong(ID_VENTE_CONTENU);
    }

    @Override
    public BigDecimal getQte() {
        return getData(QTE) == null ? BigDecimal.ZERO : getDataAsBigDecimal(QTE);
    }

    /** Values of an attribute for the lines of a document, with each line's quantity. */
    public static List<AMDocContenu> getListFromVente(LMDocument doc, Attribut attribut) {
        List<AMDocContenu> list = new ArrayList<>();
        if (doc == null || doc.getKeyValue() <= 0) {
            return list;
        }
        String sql = "SELECT amdc." + ID_VENTE_CONTENU + ", amdc." + ATTRIBUT + ", amdc." + ID + ", amdc." + VALEUR + ", cc.qte AS " + QTE
                + " FROM " + SQL_TABLE + " amdc JOIN " + doc.getContentTableName() + " cc ON cc." + doc.getContentKeyName() + " = amdc." + ID_VENTE_CONTENU
                + " WHERE cc." + doc.getKeyName() + " = " + doc.getKeyValue() + " AND amdc." + ATTRIBUT + " = '" + attribut.name() + "'";
        List<HashMap<String, Object>> rows = QueryExecutor.rawSelect(sql);
        if (rows != null) {
            for (HashMap<String, Object> row : rows) {
                list.add(new AMDocContenu(row));
            }
        }
        return list;
    }

    /** Empties the table (the document was validated, cancelled or put aside). */
    public static void cleanTable() {
        QueryExecutor.rawQuery("DELETE FROM " + SQL_TABLE);
    }

    /** Writes the values of every line of a document taken back (a waiting sale). */
    public static void fillTable(LMDocument<?> doc) {
        if (doc == null) {
            return;
        }
        List<LMBCrud> rows = new ArrayList<>();
        for (Object o : doc.getContentList()) {
            if (o instanceof LMBDocLineWithCarac) {
                LMBDocLineWithCarac line = (LMBDocLineWithCarac) o;
                QueryExecutor.rawQuery("DELETE FROM " + SQL_TABLE + " WHERE " + ID_VENTE_CONTENU + " = " + line.getKeyValue());
                if (line.getQuantity().compareTo(BigDecimal.ZERO) > 0) {
                    rows.addAll(buildFor(line));
                }
            }
        }
        QueryExecutor.insertList(rows);
    }

    /** The values of one line for the attributes the conditions use. */
    public static List<AMDocContenu> buildFor(LMBDocLineWithCarac line) {
        List<AMDocContenu> rows = new ArrayList<>();
        LMBArticle article = line.getArticle();
        if (article == null) {
            return rows;
        }
        AMAttributConfig config = AMAttributConfig.getInstance();
        long idLine = line.getKeyValue();
        for (Attribut attribut : Attribut.getAttributsLine()) {
            if (!config.attributExist(attribut)) {
                continue;
            }
            switch (attribut) {
                case REF_INTERNE_ARTICLE:
                    if (StringUtils.isNotBlank(article.getReference1())) {
                        rows.add(new AMDocContenu(idLine, attribut, -1L, article.getReference1()));
                    }
                    break;
                case ART_CATEG:
                    if (article.getIdCategGeneral() > 0) {
                        rows.add(new AMDocContenu(idLine, attribut, -1L, article.getIdCategGeneral()));
                    }
                    break;
                case PROMOTION:
                    if (article.getPromo() != null && article.getPromo().getIdTarifPromo() > 0) {
                        rows.add(new AMDocContenu(idLine, attribut, -1L, article.getPromo().getIdTarifPromo()));
                    }
                    break;
                case MARQUE:
                    if (article.getIdMarque() > 0) {
                        rows.add(new AMDocContenu(idLine, attribut, -1L, article.getIdMarque()));
                    }
                    break;
                case CARAC: {
                    List<Long> ids = config.getListId(attribut);
                    for (ArticleCarac carac : article.getLstCaracs()) {
                        if (ids.contains(carac.getIdCarac())) {
                            for (String value : carac.getValues()) {
                                rows.add(new AMDocContenu(idLine, attribut, carac.getIdCarac(), value));
                            }
                        }
                    }
                    break;
                }
                case OPTION_PERSO: {
                    List<Long> ids = config.getListId(attribut);
                    for (DocLineCarac option : line.getListOptions()) {
                        if (ids.contains(option.getIdCarac())) {
                            for (String value : option.getValues()) {
                                rows.add(new AMDocContenu(idLine, attribut, option.getIdCarac(), value));
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return rows;
    }

    public static final Creator<AMDocContenu> CREATOR = new Creator<AMDocContenu>() {
        @Override
        public AMDocContenu createFromParcel(Parcel in) {
            return new AMDocContenu(in);
        }

        @Override
        public AMDocContenu[] newArray(int size) {
            return new AMDocContenu[size];
        }
    };
}
