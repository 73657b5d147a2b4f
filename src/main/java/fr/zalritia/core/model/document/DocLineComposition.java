/*
 * Holds one composition rule with the ids of the child lines made for it, and converts it to and
 * from JSON for storage and to and from a Parcel. toJSonArray turns a list into a JSON array, and
 * fromString reads such an array back. fromString skips entries that are not objects and drops
 * entries whose rule name matches no constant. writeToParcel writes the rule name before the id
 * list, and the Parcel constructor reads them back in that same order.
 */
package fr.zalritia.core.model.document;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.model.articles.compositions.ArticleComposition;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The child lines of a line for one rule of its article's composition (the ids of the lines of
 * its components). Kept with the line as JSON (composition).
 */
public class DocLineComposition implements Parcelable {

    /**
     * JSON keys shared by toJson and fromString; renaming one makes compositions already stored
     * unreadable.
     */
    private static final String REGLE = "regle";
    private static final String IDS = "ids";

    private final ArticleComposition.Regle regle;
    private List<Long> ids;

    public DocLineComposition(ArticleComposition.Regle regle, List<Long> ids) {
        this.regle = regle;
        // The constructor turns a null list into an empty one, so toJson and writeToParcel get a
        // list.
        this.ids = ids != null ? ids : new ArrayList<>();
    }

    protected DocLineComposition(Parcel in) {
        // The rule name must be read before the list, as writeToParcel writes it; valueOf throws
        // IllegalArgumentException for a name that matches no constant.
        regle = ArticleComposition.Regle.valueOf(in.readString());
        ids = new ArrayList<>();
        in.readList(ids, Long.class.getClassLoader());
    }

    public ArticleComposition.Regle getRegle() {
        return regle;
    }

    /**
     * Returns the held list itself, so changes made by the caller show up in this object and in
     * toJson.
     */
    public List<Long> getIds() {
        return ids;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // Any JSONException is swallowed, so the object is returned with whatever keys were put
        // before it.
        try {
            json.put(REGLE, regle.name());
            json.put(IDS, new JSONArray(ids));
        } catch (JSONException ignored) {
        }
        return json;
    }

    /**
     * A null list gives an empty array.
     */
    public static JSONArray toJSonArray(List<DocLineComposition> compositions) {
        JSONArray array = new JSONArray();
        if (compositions != null) {
            for (DocLineComposition composition : compositions) {
                array.put(composition.toJson());
            }
        }
        return array;
    }

    public static List<DocLineComposition> fromString(String json) {
        List<DocLineComposition> compositions = new ArrayList<>();
        JSONArray array = GetterUtil.getJsonArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (o == null) {
                continue;
            }
            try {
                // An unknown rule name makes valueOf throw IllegalArgumentException, which drops
                // that entry while the rest are still read.
                compositions.add(new DocLineComposition(ArticleComposition.Regle.valueOf(GetterUtil.getString(o, REGLE)),
                        GetterUtil.arrayAsLongs(GetterUtil.getJsonArray(o, IDS))));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return compositions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the Parcel constructor.
        dest.writeString(regle.name());
        dest.writeList(ids);
    }

    public static final Creator<DocLineComposition> CREATOR = new Creator<DocLineComposition>() {
        @Override
        public DocLineComposition createFromParcel(Parcel in) {
            return new DocLineComposition(in);
        }

        @Override
        public DocLineComposition[] newArray(int size) {
            return new DocLineComposition[size];
        }
    };
}
