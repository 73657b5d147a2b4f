/*
 * Creation module for sales: the base class times the inserts, and each element here is a sale,
 * its NB_LIGNES lines and one payment, five rows in all.
 */
package fr.zalritia.commons.activities.configurationsNew.performance.rapport_performance;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.commons.R;

/** Time to write sales of three lines and one payment each. */
public class RapportCreateVente extends RapportCreationElements {

    /**
     * Drives both the line count and the totals: sale and payment amounts are NB_LIGNES times the
     * fixed line price of 10, so 30 here, and they stay equal to the sum of the lines if it
     * changes.
     */
    private static final int NB_LIGNES = 3;

    public RapportCreateVente(Activity activity) {
        super(activity);
    }

    @Override
    public String getTitle() {
        return activity.getString(R.string.creation_ventes);
    }

    @Override
    protected String[] getCreateTables() {
        return new String[]{
                "CREATE TABLE ventes (id INTEGER PRIMARY KEY AUTOINCREMENT, date_saisie INTEGER, montant_ttc REAL, vente_statut TEXT)",
                "CREATE TABLE ventes_lignes (id INTEGER PRIMARY KEY AUTOINCREMENT, id_vente INTEGER, libelle TEXT, qte REAL, pu_ttc REAL)",
                "CREATE TABLE reglements (id INTEGER PRIMARY KEY AUTOINCREMENT, id_vente INTEGER, montant REAL)"
        };
    }

    @Override
    protected void insertElement(SQLiteDatabase db, int index) {
        ContentValues vente = new ContentValues();
        // The entry date is the time of the insert in milliseconds since the epoch, so it differs
        // from one sale to the next.
        vente.put("date_saisie", System.currentTimeMillis());
        vente.put("montant_ttc", NB_LIGNES * 10);
        vente.put("vente_statut", "validee");
        // Lines and payment are linked to the sale by the id this insert returns.
        long id = db.insert("ventes", null, vente);
        for (int i = 0; i < NB_LIGNES; i++) {
            ContentValues ligne = new ContentValues();
            ligne.put("id_vente", id);
            ligne.put("libelle", "Article " + (i + 1));
            ligne.put("qte", 1);
            ligne.put("pu_ttc", 10);
            db.insert("ventes_lignes", null, ligne);
        }
        ContentValues reglement = new ContentValues();
        reglement.put("id_vente", id);
        reglement.put("montant", NB_LIGNES * 10);
        db.insert("reglements", null, reglement);
    }

    @Override
    protected String getNomElements() {
        return "ventes";
    }
}
