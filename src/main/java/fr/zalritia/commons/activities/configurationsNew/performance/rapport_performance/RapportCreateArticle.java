/*
 * Creation module for articles: the base class times the inserts, and each element here is one
 * article row plus one barcode row pointing to it.
 */
package fr.zalritia.commons.activities.configurationsNew.performance.rapport_performance;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.commons.R;

/** Time to write articles (with a price and a barcode each). */
public class RapportCreateArticle extends RapportCreationElements {

    public RapportCreateArticle(Activity activity) {
        super(activity);
    }

    @Override
    public String getTitle() {
        return activity.getString(R.string.creation_articles);
    }

    @Override
    protected String[] getCreateTables() {
        return new String[]{
                "CREATE TABLE articles (id INTEGER PRIMARY KEY AUTOINCREMENT, libelle TEXT, reference TEXT, pu_ttc REAL, id_categ INTEGER)",
                "CREATE TABLE articles_codes_barres (id INTEGER PRIMARY KEY AUTOINCREMENT, id_article INTEGER, code_barre TEXT)"
        };
    }

    @Override
    protected void insertElement(SQLiteDatabase db, int index) {
        ContentValues article = new ContentValues();
        article.put("libelle", "Article " + (index + 1));
        article.put("reference", "REF" + (index + 1));
        // Price cycles from 1 to 100 and category from 0 to 9, so large counts repeat values;
        // index 42 gives price 43 and category 2.
        article.put("pu_ttc", 1 + index % 100);
        article.put("id_categ", index % 10);
        long id = db.insert("articles", null, article);
        ContentValues codeBarre = new ContentValues();
        // The id returned by the article insert links the barcode to its article.
        codeBarre.put("id_article", id);
        // "2" followed by the index padded to 12 digits, a 13-character code: index 42 gives
        // 2000000000042.
        codeBarre.put("code_barre", String.format(java.util.Locale.ROOT, "2%012d", index));
        db.insert("articles_codes_barres", null, codeBarre);
    }

    @Override
    protected String getNomElements() {
        return "articles";
    }
}
