/*
 * Creation module for clients: the base class times the inserts, and each element here is one
 * client row plus one address row linked to it by the client's new id.
 */
package fr.zalritia.commons.activities.configurationsNew.performance.rapport_performance;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.commons.R;

/** Time to write clients (with an address and a contact each). */
public class RapportCreateClient extends RapportCreationElements {

    public RapportCreateClient(Activity activity) {
        super(activity);
    }

    @Override
    public String getTitle() {
        return activity.getString(R.string.creation_clients);
    }

    @Override
    protected String[] getCreateTables() {
        return new String[]{
                "CREATE TABLE clients (id INTEGER PRIMARY KEY AUTOINCREMENT, nom TEXT, prenom TEXT, email TEXT, telephone TEXT)",
                "CREATE TABLE clients_adresses (id INTEGER PRIMARY KEY AUTOINCREMENT, id_client INTEGER, adresse TEXT, code_postal TEXT, ville TEXT)"
        };
    }

    @Override
    protected void insertElement(SQLiteDatabase db, int index) {
        ContentValues client = new ContentValues();
        client.put("nom", "Client" + (index + 1));
        client.put("prenom", "Test");
        client.put("email", "client" + (index + 1) + "@example.com");
        // "06" followed by the index padded to 8 digits: index 42 gives 0600000042.
        client.put("telephone", String.format(java.util.Locale.ROOT, "06%08d", index));
        long id = db.insert("clients", null, client);
        ContentValues adresse = new ContentValues();
        adresse.put("id_client", id);
        adresse.put("adresse", (index + 1) + " rue du Test");
        // Postcode and town are the same for every client; only the street number varies.
        adresse.put("code_postal", "75000");
        adresse.put("ville", "Paris");
        db.insert("clients_adresses", null, adresse);
    }

    @Override
    protected String getNomElements() {
        return "clients";
    }
}
