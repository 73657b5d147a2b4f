package fr.zalritia.core.model.document;

import android.content.ContentValues;

import fr.zalritia.core.database.DatabaseMaster;

/**
 * Row of ventes_vendeurs: the share of a sale line credited to a seller, for the sellers'
 * statistics.
 */
public class LMBVenteVendeur {

    public static final String SQL_TABLE = "ventes_vendeurs";

    private final long idVente;
    private final VenteLineDetailVendeur detail;

    public LMBVenteVendeur(long idVente, VenteLineDetailVendeur detail) {
        this.idVente = idVente;
        this.detail = detail;
    }

    /** Writes (or rewrites) the seller's share of the line. */
    public void updateVenteVendeurLine() {
        ContentValues values = new ContentValues();
        values.put("id_vente", idVente);
        values.put("id_vente_contenu", detail.getIdLine());
        values.put("id_vendeur", detail.getIdVendeur());
        values.put("mode_attribution", detail.getModeAttribution().name());
        values.put("part_montant", detail.getPartMontant().toPlainString());
        DatabaseMaster.getInstance().insertOrUpdate(SQL_TABLE, values,
                "id_vente_contenu = " + detail.getIdLine() + " AND id_vendeur = " + detail.getIdVendeur());
    }
}
