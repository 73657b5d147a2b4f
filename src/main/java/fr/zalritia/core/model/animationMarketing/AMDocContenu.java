/*
 * Stores, in am_vente_contenu, the attribute values of document lines so that conditions can
 * compare them in SQL. Each row's key is the id of the document line it describes.
 * getListFromVente joins on the document's content table to attach that line's quantity. fillTable
 * asks each sale line to rewrite its own rows, and cleanTable empties the table.
 */
package fr.zalritia.core.model.animationMarketing;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Valeur d'attribut d'une ligne de document (table am_vente_contenu, une ligne par valeur).
 */
public class AMDocContenu extends AMDoc {

    public static final String SQL_TABLE = "am_vente_contenu";
    public static final String PRIMARY = "id_vente_contenu";

    public AMDocContenu() {
    }

    public AMDocContenu(HashMap<String, Object> datas) {
        super(datas);
    }

    /**
     * idVenteContenu is the document line's key, which getListFromVente matches against the
     * content table's key column.
     */
    public AMDocContenu(long idVenteContenu, Attribut attribut, Long id, Object valeur) {
        super(attribut, id, valeur);
        setData(PRIMARY, idVenteContenu);
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    /**
     * Valeurs de l'attribut portées par les lignes de quantité positive du document, chacune avec
     * la quantité de sa ligne.
     */
    public static List<AMDocContenu> getListFromVente(LMDocument doc, Attribut attribut) {
        // Table and key names come from the document, so one query serves any document type. Lines
        // with a qte of zero or less are left out. Example: for MARQUE on document 12, it returns
        // one entry per positive-quantity line of 12 that has a MARQUE value.
        String query = "SELECT adc.*, cc.qte AS " + QTE + " FROM " + SQL_TABLE + " adc"
                + " JOIN " + doc.getContentTableName() + " cc ON adc." + PRIMARY + " = cc." + doc.getContentKeyName()
                + " WHERE cc." + doc.getKeyName() + " = ?"
                + " AND cc.qte > 0"
                + " AND adc." + ATTRIBUT + " = ?";
        List<AMDocContenu> result = new ArrayList<>();
        for (HashMap<String, Object> row : QueryExecutor.rawSelect(query, new String[]{String.valueOf(doc.getKeyValue()), attribut.toString()})) {
            // qte is taken out of the row before the model is built, so it is not treated as a
            // column, and is kept as volatile data for getQte.
            Object qte = row.remove(QTE);
            AMDocContenu contenu = new AMDocContenu(row);
            contenu.setDataVolatile(QTE, qte);
            result.add(contenu);
        }
        return result;
    }

    /**
     * Réécrit les valeurs d'attributs de chaque ligne de la vente.
     */
    public static void fillTable(LMBVente vente) {
        // Each line replaces its own rows; nothing is deleted here beforehand.
        for (LMBDocLineVente line : vente.getContentList()) {
            line.fillTableAttribut();
        }
    }

    public static void cleanTable() {
        // Clears the rows of every document at once, not just one sale.
        QueryExecutor.rawQuery("DELETE FROM " + SQL_TABLE);
    }
}
