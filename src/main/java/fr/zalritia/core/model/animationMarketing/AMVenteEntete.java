/*
 * Keeps, in am_vente_entete, the header attribute values of a sale. Rows are keyed by the sale id
 * rather than by a row id, so one sale owns several rows. fillTable rebuilds a sale's rows from
 * its client's characteristics, getListFromVente reads them back for one attribute, and cleanTable
 * empties the table for all sales.
 */
package fr.zalritia.core.model.animationMarketing;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.model.caracteristique.ClientCarac;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Valeur d'attribut de l'en-tête d'une vente (table am_vente_entete) : les caractéristiques du
 * client que des conditions suivent.
 */
public class AMVenteEntete extends AMDoc {

    public static final String SQL_TABLE = "am_vente_entete";
    public static final String PRIMARY = "id_vente";

    public AMVenteEntete() {
    }

    public AMVenteEntete(HashMap<String, Object> datas) {
        super(datas);
    }

    public AMVenteEntete(long idVente, Attribut attribut, Long id, Object valeur) {
        super(attribut, id, valeur);
        // The key is the sale id, the same for every header value of that sale.
        setData(PRIMARY, idVente);
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    public static List<AMVenteEntete> getListFromVente(LMDocument doc, Attribut attribut) {
        // Header values belong to no line, so no quantity is attached and getQte gives 1.
        String query = "SELECT * FROM " + SQL_TABLE + " WHERE " + PRIMARY + " = ? AND " + ATTRIBUT + " = ?";
        List<AMVenteEntete> result = new ArrayList<>();
        for (HashMap<String, Object> row : QueryExecutor.rawSelect(query, new String[]{String.valueOf(doc.getKeyValue()), attribut.toString()})) {
            result.add(new AMVenteEntete(row));
        }
        return result;
    }

    /**
     * Réécrit les attributs d'en-tête de la vente : une ligne par caractéristique du client suivie
     * par une condition.
     */
    public static void fillTable(LMBVente vente) {
        // The sale's existing rows are deleted first, so a changed or removed client leaves no
        // stale values.
        QueryExecutor.rawQuery("DELETE FROM " + SQL_TABLE + " WHERE " + PRIMARY + " = ?", new Object[]{vente.getKeyValue()});
        Client client = vente.getClient();
        // Without a client, the sale keeps no header rows.
        if (client == null) {
            return;
        }
        // Only characteristics whose id is configured for CLIENT_CARAC are copied. Example: with
        // configured ids [4, 9] and a client having caracs 4, 5 and 9, rows for 4 and 9 are
        // written, skipping any whose value is null.
        List<Long> ids = AMAttributConfig.getInstance().getListId(Attribut.CLIENT_CARAC);
        List<AMVenteEntete> rows = new ArrayList<>();
        for (ClientCarac carac : client.getListOfCaracs()) {
            if (ids.contains(carac.getIdCarac()) && carac.getValue() != null) {
                rows.add(new AMVenteEntete(vente.getKeyValue(), Attribut.CLIENT_CARAC, carac.getIdCarac(), carac.getValue()));
            }
        }
        // All rows are inserted in one call. The list is empty when nothing matches.
        QueryExecutor.insertList(rows);
    }

    public static void cleanTable() {
        // Deletes the rows of every sale, unlike fillTable, which clears only one sale.
        QueryExecutor.rawQuery("DELETE FROM " + SQL_TABLE);
    }
}
