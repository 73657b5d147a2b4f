package fr.zalritia.core.model.animationMarketing;

import android.os.Parcel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.model.LMBCrud;
import fr.zalritia.core.model.caracteristique.ClientCarac;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMDocument;

/**
 * A value of the header of the current document (am_vente_entete: id_vente, attribut, id,
 * valeur): the characteristics of its customer that the conditions use.
 */
public class AMVenteEntete extends AMDoc {
    public static final String SQL_TABLE = "am_vente_entete";
    public static final String ID_VENTE = "id_vente";

    public AMVenteEntete() {
        super();
    }

    public AMVenteEntete(HashMap<String, Object> datas) {
        super(datas);
    }

    public AMVenteEntete(long idDoc, Attribut attribut, Long id, Object valeur) {
        super();
        setData(ID_VENTE, idDoc);
        setData(ATTRIBUT, attribut.name());
        setData(ID, id == null ? -1L : id);
        setData(VALEUR, valeur == null ? null : String.valueOf(valeur));
    }

    protected AMVenteEntete(Parcel in) {
        super(in);
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String[] getDBModel() {
        return new String[]{ID_VENTE, ATTRIBUT, ID, VALEUR};
    }

    @Override
    public BigDecimal getQte() {
        return BigDecimal.ONE;
    }

    public static List<AMVenteEntete> getListFromVente(LMDocument document, Attribut attribut) {
        List<AMVenteEntete> list = new ArrayList<>();
        if (document == null) {
            return list;
        }
        List<HashMap<String, Object>> rows = QueryExecutor.rawSelect("SELECT * FROM " + SQL_TABLE + " WHERE " + ID_VENTE + " = "
                + document.getKeyValue() + " AND " + ATTRIBUT + " = '" + attribut.name() + "'");
        if (rows != null) {
            for (HashMap<String, Object> row : rows) {
                list.add(new AMVenteEntete(row));
            }
        }
        return list;
    }

    public static void cleanTable() {
        QueryExecutor.rawQuery("DELETE FROM " + SQL_TABLE);
    }

    /** Writes the header values of a document (its customer's characteristics). */
    public static void fillTable(LMDocument<?> document) {
        if (document == null) {
            return;
        }
        QueryExecutor.rawQuery("DELETE FROM " + SQL_TABLE + " WHERE " + ID_VENTE + " = " + document.getKeyValue());
        Client client = document.getClient();
        if (client == null || !AMAttributConfig.getInstance().attributExist(Attribut.CLIENT_CARAC)) {
            return;
        }
        List<Long> ids = AMAttributConfig.getInstance().getListId(Attribut.CLIENT_CARAC);
        List<LMBCrud> rows = new ArrayList<>();
        for (ClientCarac carac : client.getListOfCaracs()) {
            if (ids.contains(carac.getIdCarac()) && carac.getValue() != null) {
                rows.add(new AMVenteEntete(document.getKeyValue(), Attribut.CLIENT_CARAC, carac.getIdCarac(), carac.getValue()));
            }
        }
        QueryExecutor.insertList(rows);
    }

    public static final Creator<AMVenteEntete> CREATOR = new Creator<AMVenteEntete>() {
        @Override
        public AMVenteEntete createFromParcel(Parcel in) {
            return new AMVenteEntete(in);
        }

        @Override
        public AMVenteEntete[] newArray(int size) {
            return new AMVenteEntete[size];
        }
    };
}
