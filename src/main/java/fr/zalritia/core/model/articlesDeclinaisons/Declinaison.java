/*
 * Holds the declinaison values of one article as an ordered list of ArticleCarac entries. The list
 * is filled from the database by loadForArticle, which joins the characteristics flagged as
 * declinaison defaults, or from a criteria JSON array by fromArray. It is read back as JSON, as
 * ArticleDeclinaison entries, or as a text suffix for a name. The add methods replace any entry
 * for the same characteristic, so a list built only through them holds one entry per
 * characteristic. The class is Parcelable, and the list is written and read as a typed list.
 */
package fr.zalritia.core.model.articlesDeclinaisons;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.json.parcelable.JSONArrayParcelable;
import fr.zalritia.core.model.caracteristique.ArticleCarac;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;

/**
 * The values of the declinaison characteristics of an article (size M, colour red...): what makes
 * a child article differ from the others of its group. Stored with the other characteristics in
 * articles_caracs.
 */
public class Declinaison implements Parcelable {
    /**
     * The order is the order of insertion, and it sets the order of the words in
     * getValuesAsString; a replacement moves its characteristic to the end.
     */
    private final List<ArticleCarac> caracs;

    public Declinaison() {
        caracs = new ArrayList<>();
    }

    /** The declinaison values of an article (caracs flagged defaut_declinaison). */
    public static Declinaison loadForArticle(long idArticle) {
        Declinaison declinaison = new Declinaison();
        // An id of 0 or less gives an empty declinaison and runs no query.
        if (idArticle <= 0) {
            return declinaison;
        }
        // The join keeps only the article's rows whose characteristic has defaut_declinaison = 1;
        // other characteristics of the article are left out. Rows are added as they come, without
        // the replacement done by the add methods.
        List<HashMap<String, Object>> rows = QueryExecutor.rawSelect("SELECT ac.* FROM " + ArticleCarac.SQL_TABLE
                + " ac JOIN caracs c ON c.id_carac = ac.id_carac WHERE c." + LMBCaracteristique.DEFAUT_DECLINAISON + " = 1 AND ac.id_article = " + idArticle);
        // A null result from rawSelect is treated as no rows.
        if (rows != null) {
            for (HashMap<String, Object> row : rows) {
                // Each row map is wrapped as a JSONObject for ArticleCarac.fromJson, and rows it
                // returns null for are skipped.
                ArticleCarac carac = ArticleCarac.fromJson(new JSONObject(row));
                if (carac != null) {
                    declinaison.caracs.add(carac);
                }
            }
        }
        return declinaison;
    }

    /** Declinaison read from a list of {id_carac, valeurs} (criteres_declinaison). */
    public static Declinaison fromArray(JSONArray array) {
        Declinaison declinaison = new Declinaison();
        if (array == null) {
            return declinaison;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (json == null) {
                continue;
            }
            ArticleDeclinaison decl = ArticleDeclinaison.fromJsonObject(json);
            // An entry whose characteristic does not resolve, or that has no values, is dropped. A
            // later entry for the same characteristic replaces an earlier one through addValues.
            if (decl.getCarac() != null && !decl.isEmpty()) {
                declinaison.addValues(decl.getCarac(), decl.getValues());
            }
        }
        return declinaison;
    }

    public List<ArticleCarac> getCaracs() {
        return caracs;
    }

    /**
     * Matches by id, comparing ArticleCarac.getIdCarac with the characteristic's key value, and
     * returns the first match; a null characteristic matches nothing.
     */
    private ArticleCarac find(LMBCaracteristique carac) {
        if (carac == null) {
            return null;
        }
        for (ArticleCarac articleCarac : caracs) {
            if (articleCarac.getIdCarac() == carac.getKeyValue()) {
                return articleCarac;
            }
        }
        return null;
    }

    /** The value for a characteristic, null when the article has none. */
    public String getValueFor(LMBCaracteristique carac) {
        ArticleCarac articleCarac = find(carac);
        return articleCarac == null ? null : articleCarac.getValue();
    }

    public void addSingleValue(ArticleCarac articleCarac) {
        // If articleCarac.getCarac() is null, find returns null and nothing is removed, so the
        // entry is simply appended.
        ArticleCarac existing = find(articleCarac.getCarac());
        if (existing != null) {
            caracs.remove(existing);
        }
        caracs.add(articleCarac);
    }

    public void addValues(LMBCaracteristique carac, List<String> values) {
        ArticleCarac existing = find(carac);
        if (existing != null) {
            caracs.remove(existing);
        }
        caracs.add(new ArticleCarac(carac, values));
    }

    public void addValues(LMBCaracteristique carac, String[] values) {
        // The values are copied into an ArrayList because Arrays.asList is fixed-size; later
        // additions to the carac's values would fail on it.
        addValues(carac, new ArrayList<>(Arrays.asList(values)));
    }

    /** The values after the parent's name: " M rouge". */
    public String getValuesAsString() {
        // Example: values "M", "" and "rouge" give " M rouge". Null and empty values are skipped,
        // and each word gets a leading space so the result can follow the parent's name directly.
        StringBuilder builder = new StringBuilder();
        for (ArticleCarac carac : caracs) {
            String value = carac.getValue();
            if (value != null && !value.isEmpty()) {
                builder.append(' ').append(value);
            }
        }
        return builder.toString();
    }

    public JSONArray toJsonArray() {
        JSONArray array = new JSONArrayParcelable();
        for (ArticleCarac carac : caracs) {
            array.put(carac.toJsonObject());
        }
        return array;
    }

    /** The declinaison as ArticleDeclinaison entries (one per characteristic). */
    public List<ArticleDeclinaison> toArticleDeclinaisons() {
        List<ArticleDeclinaison> list = new ArrayList<>();
        for (ArticleCarac carac : caracs) {
            // Each characteristic's values go into a new list, so changing the ArticleDeclinaison
            // leaves this declinaison's lists unchanged.
            list.add(new ArticleDeclinaison(carac.getCarac(), new ArrayList<>(carac.getValues())));
        }
        return list;
    }

    /**
     * Reads the list in the form writeToParcel writes it, so the two must change together.
     */
    protected Declinaison(Parcel in) {
        caracs = new ArrayList<>();
        in.readTypedList(caracs, ArticleCarac.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(caracs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Declinaison> CREATOR = new Creator<Declinaison>() {
        @Override
        public Declinaison createFromParcel(Parcel in) {
            return new Declinaison(in);
        }

        @Override
        public Declinaison[] newArray(int size) {
            return new Declinaison[size];
        }
    };
}
