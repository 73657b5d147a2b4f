/*
 * Times writing a category tree into the scratch database: the first param is the categories per
 * level, the second the number of levels. Each level is written and timed in its own transaction,
 * giving a text line, a CSV line and a progress step, then a total line closes the report. The
 * scratch database is closed and deleted even when a write fails.
 */
package fr.zalritia.commons.activities.configurationsNew.performance.rapport_performance;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.commons.R;

/**
 * Time to write a category tree: params are the number of categories per level and the number of
 * levels; each category of a level has the previous level's categories as possible parents.
 * Written in a scratch database, in one transaction per level.
 */
public class RapportCreateCategorie extends RapportPerformance {

    public RapportCreateCategorie(Activity activity) {
        super(activity);
    }

    @Override
    public String getTitle() {
        return activity.getString(R.string.creation_categ);
    }

    @Override
    protected String getCsvHeader() {
        return "niveau;nb_categories;duree_ms";
    }

    @Override
    protected void run() {
        // Defaults of 10 categories and 1 level when a param is missing or not a number.
        int nbCateg = getIntParam(0, 10);
        int nbNiveaux = getIntParam(1, 1);
        SQLiteDatabase db = openScratchDatabase();
        try {
            db.execSQL("CREATE TABLE categories (id INTEGER PRIMARY KEY AUTOINCREMENT, libelle TEXT, id_parent INTEGER, niveau INTEGER)");
            long total = 0;
            long firstParent = -1;
            for (int niveau = 1; niveau <= nbNiveaux; niveau++) {
                long debut = System.nanoTime();
                long firstOfLevel = -1;
                db.beginTransaction();
                try {
                    for (int i = 0; i < nbCateg; i++) {
                        ContentValues values = new ContentValues();
                        values.put("libelle", "Catégorie " + niveau + "." + (i + 1));
                        // Level 1 has no parent; below it, category i takes firstParent + i,
                        // counting from the previous level's first id. With 3 per level and level
                        // 1 written as ids 1 to 3, level 2 gets parents 1, 2 and 3.
                        values.put("id_parent", firstParent == -1 ? null : firstParent + (i % nbCateg));
                        values.put("niveau", niveau);
                        long id = db.insert("categories", null, values);
                        if (firstOfLevel == -1) {
                            firstOfLevel = id;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                // Set only after the level is written, so the next level's parents count from this
                // level's first id.
                firstParent = firstOfLevel;
                long duree = System.nanoTime() - debut;
                total += duree;
                addLine("Niveau " + niveau + " : " + nbCateg + " catégories en " + formatDuree(duree, nbCateg) + "\n");
                // Integer division keeps whole milliseconds: 2 500 000 ns gives 2.
                addLineCsv(niveau + ";" + nbCateg + ";" + duree / 1_000_000 + "\n");
                progression(niveau / (float) nbNiveaux);
            }
            // The mean is taken over all categories written, nbCateg times nbNiveaux.
            addLine("Total : " + formatDuree(total, nbCateg * nbNiveaux) + "\n");
        } finally {
            db.close();
            deleteScratchDatabase();
        }
    }
}
