package fr.zalritia.core.database.migrations;

import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.core.database.DBMigrationManager;

/**
 * Migrations of the till (drawer, its opening modes and reasons, its moves and contents).
 */
public final class DBTerminalCaisseMigration {
    private DBTerminalCaisseMigration() {
    }

    /**
     * Opening modes of the terminal (with their payment modes, ids_reglements_modes, renamed
     * later), reasons for opening the drawer, the drawer's settings and the currency amounts of
     * moves and contents.
     */
    public static void migrate1(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS caisses_terminaux_modes_ouverture (id_terminal_caisse_mode_ouverture INTEGER PRIMARY KEY,"
                + " lib TEXT, abrev TEXT, description TEXT, actif INTEGER, ids_reglements_modes TEXT)");
        database.execSQL("CREATE TABLE IF NOT EXISTS tiroir_caisse_motifs_ouverture (id_motif_ouverture_caisse INTEGER PRIMARY KEY,"
                + " ref_motif_ouverture_caisse TEXT, lib TEXT, ordre INTEGER, actif INTEGER, systeme INTEGER)");
        DBMigrationManager.addColumnIfNotExists(database, "tiroir_caisses", "params", "TEXT");
        DBMigrationManager.addColumnIfNotExists(database, "tiroir_caisses_moves", "montant_devise", "REAL");
        DBMigrationManager.addColumnIfNotExists(database, "tiroir_caisses_moves", "taux_conversion", "REAL");
        DBMigrationManager.addColumnIfNotExists(database, "tiroir_caisses_contenu", "id_devise", "INTEGER");
    }
}
