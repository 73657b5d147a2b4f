package fr.zalritia.core.model.document;

import android.content.ContentValues;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;

import java.util.Date;

/**
 * Links between documents (a quote turned into an order, an order delivered or paid by a sale, a
 * sale returned by another), kept in the liaisons_* tables with their type.
 */
public class DocLiaisons {

    /** Writes a link row: source and target ids, link type, date. */
    static long create(String table, String sourceKey, long idSource, String cibleKey, long idCible, int type, ContentValues extra) {
        ContentValues values = new ContentValues();
        values.put(sourceKey, idSource);
        values.put(cibleKey, idCible);
        values.put("id_liaison_type", type);
        values.put("date_creation", LMBDateFormatters.getFormatterForRequest().format(new Date()));
        if (extra != null) {
            values.putAll(extra);
        }
        return QueryExecutor.rawInsert(table, values);
    }

    /** A sale returned (whole or in part) by another sale. */
    public static class VenteVente {
        public static final String TABLE = "liaisons_ventes_ventes";
        public static final int TYPE = 1;

        /** One link per returned line of the origin sale. */
        public static void createRetourLiaisonBetween(LMBVente origine, LMBVente retour, java.util.List<Long> idsVenteContenu) {
            if (idsVenteContenu == null || idsVenteContenu.isEmpty()) {
                createRetourLiaisonBetween(origine, retour, -1L);
                return;
            }
            for (Long id : idsVenteContenu) {
                createRetourLiaisonBetween(origine, retour, id == null ? -1L : id);
            }
        }

        public static long createRetourLiaisonBetween(LMBVente origine, LMBVente retour, long idVenteContenu) {
            ContentValues extra = new ContentValues();
            extra.put("id_vente_contenu", idVenteContenu);
            return create(TABLE, "id_vente_source", origine.getKeyValue(), "id_vente_cible", retour.getKeyValue(), TYPE, extra);
        }

        /** The link made by the return line; -1 when none. */
        public static long getIdLiaisonFromVenteContenuRetour(LMBDocLineVente line) {
            return QueryExecutor.rawSelectLong("SELECT id_liaison FROM " + TABLE + " WHERE id_vente_cible = " + line.getIdDocument()
                    + " AND id_vente_contenu = " + line.getKeyValue());
        }
    }

    /** An order delivered by a delivery note. */
    public static class CommandeVente {
        public static final String TABLE = "liaisons_commandes_ventes";
        public static final int TYPE = 4;

        public static long createCommandeVenteLiaisonBetween(LMBCommande commande, LMBVente vente) {
            return create(TABLE, "id_commande", commande.getKeyValue(), "id_vente", vente.getKeyValue(), TYPE, null);
        }
    }

    /** An order made from another (its notes, divisions). */
    public static class CommandeNotes {
        public static final String TABLE = "liaisons_cdc_cdc";
        public static final int TYPE = 5;

        public static long createCdcCdcLiaison(LMBCommande source, LMBCommande cible) {
            return create(TABLE, "id_cdc_source", source.getKeyValue(), "id_cdc_cible", cible.getKeyValue(), TYPE, null);
        }
    }

    /** A quote accepted as an order. */
    public static class DevisCommande {
        public static final String TABLE = "liaisons_devis_commandes";
        public static final int TYPE = 3;

        public static long createDevCDCLiaisonBetween(LMBDevis devis, LMBCommande commande) {
            return create(TABLE, "id_devis", devis.getKeyValue(), "id_commande", commande.getKeyValue(), TYPE, null);
        }
    }

    /** A quote accepted as a sale. */
    public static class DevisVente {
        public static final String TABLE = "liaisons_devis_ventes";
        public static final int TYPE = 6;

        public static long createDevVenteLiaisonBetween(LMBDevis devis, LMBVente vente) {
            return create(TABLE, "id_devis", devis.getKeyValue(), "id_vente", vente.getKeyValue(), TYPE, null);
        }
    }
}
