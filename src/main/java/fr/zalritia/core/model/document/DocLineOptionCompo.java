/*
 * Pairs one composition rule with the articles it offers and the articles chosen for it.
 * fromJSONArray builds these from JSON, loading each article from its id, and setSelected then
 * edits the chosen list in place.
 */
package fr.zalritia.core.model.document;

import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.compositions.ArticleComposition;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A rule of a menu's composition on an order line: the articles it offers and those chosen.
 */
public class DocLineOptionCompo {

    private final ArticleComposition.Regle regle;
    private final List<LMBArticle> allArticles;
    /**
     * setSelected changes this list in place, so it must accept add and remove; the lists built by
     * fromJSONArray are ArrayLists.
     */
    private final List<LMBArticle> selectedArticles;

    public DocLineOptionCompo(ArticleComposition.Regle regle, List<LMBArticle> allArticles, List<LMBArticle> selectedArticles) {
        this.regle = regle;
        this.allArticles = allArticles;
        this.selectedArticles = selectedArticles;
    }

    public ArticleComposition.Regle getRegle() {
        return regle;
    }

    public List<LMBArticle> getAllArticles() {
        return allArticles;
    }

    public List<LMBArticle> getSelectedsArticles() {
        return selectedArticles;
    }

    /**
     * The article is removed before it is added again, so selecting an article chosen once moves
     * it to the end rather than listing it twice; deselecting removes one occurrence.
     */
    public void setSelected(LMBArticle article, boolean selected) {
        selectedArticles.remove(article);
        if (selected) {
            selectedArticles.add(article);
        }
    }

    /** From [{"regle":..., "ids":[offered], "ids_selected":[chosen]}]; unknown rules are left out. */
    public static List<DocLineOptionCompo> fromJSONArray(JSONArray array) {
        List<DocLineOptionCompo> options = new ArrayList<>();
        // The null check in the loop condition makes a null array give an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null) {
                continue;
            }
            try {
                // An unknown rule name throws IllegalArgumentException; the catch below leaves
                // that entry out and reading goes on.
                ArticleComposition.Regle regle = ArticleComposition.Regle.valueOf(GetterUtil.getString(o, "regle"));
                options.add(new DocLineOptionCompo(regle, articles(GetterUtil.getJsonArray(o, "ids")), articles(GetterUtil.getJsonArray(o, "ids_selected"))));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return options;
    }

    private static List<LMBArticle> articles(JSONArray ids) {
        List<LMBArticle> articles = new ArrayList<>();
        for (Long id : GetterUtil.arrayAsLongs(ids)) {
            // Ids with no article found are dropped, so the list can be shorter than the ids in
            // the JSON.
            LMBArticle article = UIFront.getById(LMBArticle.class, id);
            if (article != null) {
                articles.add(article);
            }
        }
        return articles;
    }
}
