package fr.zalritia.core.model.document;

import android.content.ContentValues;

import fr.zalritia.core.database.DatabaseMaster;

/**
 * Links between lines of two documents, as DocLiaisons links the documents: which line of the
 * origin was taken into which line of the new document.
 */
public final class DocLineLiaisons {
    private DocLineLiaisons() {
    }

    /**
     * A line of an order taken into a note (order built from another order):
     * liaisons_cdc_cdc_contenu (id_commande_contenu_source, id_commande_contenu_cible, id_cdc_cible).
     */
    public static final class CdcCdcContenu {
        public static final String TABLE = "liaisons_cdc_cdc_contenu";
        public static final String SOURCE = "id_commande_contenu_source";
        public static final String CIBLE = "id_commande_contenu_cible";
        public static final String ID_CDC_CIBLE = "id_cdc_cible";

        private static Boolean tableReady;

        private CdcCdcContenu() {
        }

        private static synchronized boolean ensureTable() {
            if (tableReady == null) {
                try {
                    tableReady = DatabaseMaster.getInstance().execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (id INTEGER PRIMARY KEY, "
                            + SOURCE + " INTEGER, " + CIBLE + " INTEGER, " + ID_CDC_CIBLE + " INTEGER)");
                } catch (Exception e) {
                    tableReady = false;
                }
            }
            return tableReady;
        }

        /** Records that the line before (origin) became the line after in the order idCommandeCible. */
        public static long createLiaison(LMBDocLineCdc before, LMBDocLineCdc after, long idCommandeCible) {
            if (before == null || after == null || !ensureTable()) {
                return -1L;
            }
            ContentValues values = new ContentValues();
            values.put(SOURCE, before.getKeyValue());
            values.put(CIBLE, after.getKeyValue());
            values.put(ID_CDC_CIBLE, idCommandeCible);
            return DatabaseMaster.getInstance().insert(TABLE, null, values);
        }

        /** Forgets the links towards a line removed from a note. */
        public static void deleteFromCible(long idLineCible) {
            if (ensureTable()) {
                DatabaseMaster.getInstance().delete(TABLE, CIBLE + " = " + idLineCible);
            }
        }

        /** Forgets the links from a line removed from an order. */
        public static void deleteLiaisonFromSource(long idLineSource) {
            if (ensureTable()) {
                DatabaseMaster.getInstance().delete(TABLE, SOURCE + " = " + idLineSource);
            }
        }
    }
}
