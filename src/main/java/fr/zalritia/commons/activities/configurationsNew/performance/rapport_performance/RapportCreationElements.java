package fr.zalritia.commons.activities.configurationsNew.performance.rapport_performance;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

/**
 * Time to write a number of elements (first param) in a scratch database, by batches of a tenth
 * of the count in one transaction each, with the progress after each batch.
 */
abstract class RapportCreationElements extends RapportPerformance {

    RapportCreationElements(Activity activity) {
        super(activity);
    }

    /** Tables of the scratch database. */
    protected abstract String[] getCreateTables();

    /** Writes element number index (from 0). */
    protected abstract void insertElement(SQLiteDatabase db, int index);

    /** Name of the elements in the report lines. */
    protected abstract String getNomElements();

    @Override
    protected String getCsvHeader() {
        return "nb_elements;duree_ms;duree_moyenne_ms";
    }

    @Override
    protected void run() {
        int nb = getIntParam(0, 100);
        int lot = Math.max(1, nb / 10);
        SQLiteDatabase db = openScratchDatabase();
        try {
            for (String create : getCreateTables()) {
                db.execSQL(create);
            }
            long debut = System.nanoTime();
            int faits = 0;
            while (faits < nb) {
                int fin = Math.min(nb, faits + lot);
                db.beginTransaction();
                try {
                    for (int i = faits; i < fin; i++) {
                        insertElement(db, i);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                faits = fin;
                progression(faits / (float) nb);
            }
            long duree = System.nanoTime() - debut;
            change(nb + " " + getNomElements() + " en " + formatDuree(duree, nb));
            addLineCsv(nb + ";" + duree / 1_000_000 + ";" + String.format(java.util.Locale.ROOT, "%.3f", duree / 1_000_000d / Math.max(1, nb)) + "\n");
        } finally {
            db.close();
            deleteScratchDatabase();
        }
    }
}
