/*
 * Adds ISO 3166 two- and three-letter code columns to the pays table and fills them for rows that
 * have no two-letter code yet. migrate builds a lookup from every country in the Java locale data,
 * keyed by key() of both its French and its English name. It then passes each such row's pays name
 * through the same key() to find its codes. Rows whose name matches nothing keep empty codes.
 */
package fr.zalritia.core.database.migrations;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

import fr.zalritia.core.database.DBMigrationManager;

/**
 * Migration of the countries table: ISO 3166 codes (code_iso2, code_iso3) added and filled for
 * the countries that have none, found from their French name.
 */
public final class DBPaysIsoMigrations {
    private DBPaysIsoMigrations() {
    }

    /**
     * Folds a name to lowercase ASCII letters only, so accents, spaces and punctuation do not
     * block a match: "Côte d'Ivoire" becomes "cotedivoire"; null gives "".
     */
    private static String key(String name) {
        if (name == null) {
            return "";
        }
        return Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
    }

    public static void migrate(SQLiteDatabase database) {
        DBMigrationManager.addColumnIfNotExists(database, "pays", "code_iso2", "TEXT");
        DBMigrationManager.addColumnIfNotExists(database, "pays", "code_iso3", "TEXT");

        Map<String, String[]> byName = new HashMap<>();
        for (String iso2 : Locale.getISOCountries()) {
            Locale locale = new Locale("", iso2);
            String iso3;
            // getISO3Country throws when a country has no three-letter code; such a country still
            // gets its two-letter code, with "" as its three-letter one.
            try {
                iso3 = locale.getISO3Country();
            } catch (MissingResourceException e) {
                iso3 = "";
            }
            // When two countries' names fold to the same key, the later one in the loop replaces
            // the earlier.
            byName.put(key(locale.getDisplayCountry(Locale.FRENCH)), new String[]{iso2, iso3});
            byName.put(key(locale.getDisplayCountry(Locale.ENGLISH)), new String[]{iso2, iso3});
        }

        Cursor cursor = database.rawQuery("SELECT id_pays, pays FROM pays WHERE code_iso2 IS NULL OR code_iso2 = ''", null);
        try {
            while (cursor.moveToNext()) {
                String[] codes = byName.get(key(cursor.getString(1)));
                if (codes != null) {
                    ContentValues values = new ContentValues();
                    values.put("code_iso2", codes[0]);
                    values.put("code_iso3", codes[1]);
                    database.update("pays", values, "id_pays = " + cursor.getLong(0), null);
                }
            }
        } finally {
            cursor.close();
        }
    }
}
