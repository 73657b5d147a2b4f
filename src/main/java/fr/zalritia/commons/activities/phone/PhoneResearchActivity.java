/*
 * Builds and drives the phone article search inside a host activity that must forward its
 * lifecycle calls here. onCreate reads the starting mode from the intent, getContentLayout builds
 * the views and runs the first query for that mode, and later edits in the search bar rerun a text
 * search. Category and brand modes first fill a list of choices from the database, and a tap on
 * one lists its articles. Every query goes through showArticles, which hands the rows and their
 * input source to the adapter, while onBackPressed and choiceMade let back return from an article
 * list to the list of choices.
 */
package fr.zalritia.commons.activities.phone;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.phone.adapter.RecyclerArticleAdapter;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Article search of the phone, hosted by a phone activity: what it starts from (RechercheInitiale,
 * in the intent with the typed terms or the ids of articles) gives the first list; the categories
 * and the brands are chosen in a list first. A found article is added to the basket from its row
 * (RecyclerArticleAdapter).
 */
public class PhoneResearchActivity {

    public enum RechercheInitiale {
        INIT_ARTICLE, INIT_CATEGORIE, INIT_MARQUE, INIT_PROMO, INIT_NEW, BARCODE
    }

    private static final String SELECTED_SEARCH_MODE = "selected_search_mode";
    private static final String SELECTED_SEARCH_TERMS = "selected_search_terms";
    private static final String SELECTED_ID_ARTICLES = "selected_id_articles";
    /**
     * Caps the text search, promo and newest-article queries; the category, brand, barcode and
     * id-list queries are not limited.
     */
    static final int LIMIT = 100;
    /**
     * Base of every article query, which is why the other queries only append clauses starting
     * with AND or ORDER BY.
     */
    private static final String SELECT_ARTICLES = "SELECT * FROM articles WHERE systeme = 0 ";

    private final Activity activity;
    /**
     * Stays INIT_ARTICLE when the intent carries no mode or an unknown one, and is set back to it
     * by every edit of the search bar.
     */
    private RechercheInitiale mode = RechercheInitiale.INIT_ARTICLE;
    private EditText searchBar;
    private ListView choices;
    private RecyclerView results;
    private TextView noResult;
    private RecyclerArticleAdapter adapter;
    /** A category or brand has been chosen: back returns to the list of choices. */
    private boolean choiceMade = false;

    public PhoneResearchActivity(Activity activity) {
        this.activity = activity;
    }

    public static String getSelectedSearchMode() {
        return SELECTED_SEARCH_MODE;
    }

    public static String getSelectedSearchTerms() {
        return SELECTED_SEARCH_TERMS;
    }

    public static String getSelectedIdArticles() {
        return SELECTED_ID_ARTICLES;
    }

    public void onCreate() {
        // Must run before getContentLayout, which switches on mode; a name that matches no
        // constant is ignored and the default mode is kept.
        String selected = activity.getIntent().getStringExtra(SELECTED_SEARCH_MODE);
        if (selected != null) {
            try {
                mode = RechercheInitiale.valueOf(selected);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    public String getTitleByMode() {
        // Every mode gets the same title.
        return activity.getString(R.string.search);
    }

    public View getContentLayout(LayoutInflater inflater, ViewGroup root, Intent intent) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        searchBar = new EditText(activity);
        searchBar.setHint(R.string.search);
        searchBar.setSingleLine(true);
        choices = new ListView(activity);
        results = new RecyclerView(activity);
        results.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new RecyclerArticleAdapter(activity);
        results.setAdapter(adapter);
        noResult = new TextView(activity);
        noResult.setText(R.string.empty_search);
        layout.addView(searchBar);
        layout.addView(noResult);
        // Choices and results each take weight 1 with zero height, so they share the space left
        // under the search bar and the empty-result text.
        layout.addView(choices, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        layout.addView(results, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        String terms = intent.getStringExtra(SELECTED_SEARCH_TERMS);
        String idArticles = intent.getStringExtra(SELECTED_ID_ARTICLES);
        switch (mode) {
            case INIT_CATEGORIE:
                // The choice query must return columns named id and lib; the chosen id fills the
                // single ? of the article query.
                showChoices("SELECT id_catalogue_categorie AS id, lib FROM catalogue_categories WHERE actif = 1 ORDER BY ordre_general",
                        SELECT_ARTICLES + "AND id_article IN (SELECT id_article FROM articles_categories WHERE id_catalogue_categorie = ?) ORDER BY lib");
                break;
            case INIT_MARQUE:
                showChoices("SELECT id_marque AS id, lib_marque AS lib FROM catalogue_marques ORDER BY lib_marque",
                        SELECT_ARTICLES + "AND id_marque = ? ORDER BY lib");
                break;
            case INIT_PROMO:
                showArticles(SELECT_ARTICLES + "AND id_article IN (SELECT id_article FROM articles_tarifs_promo) ORDER BY lib LIMIT " + LIMIT, new String[0]);
                break;
            case INIT_NEW:
                showArticles(SELECT_ARTICLES + "ORDER BY id_article DESC LIMIT " + LIMIT, new String[0]);
                break;
            case BARCODE:
                searchBar.setText(terms);
                // The same scanned value is bound three times, once per barcode column, and
                // matched exactly; this query has no LIMIT.
                showArticles(SELECT_ARTICLES + "AND (code_barre1 = ? OR code_barre2 = ? OR code_barre_lmb = ?)", new String[]{terms, terms, terms});
                break;
            default:
                if (idArticles != null) {
                    // The ids are inlined into the SQL rather than bound, so idsOnly keeps only
                    // digit runs before they reach the query.
                    showArticles(SELECT_ARTICLES + "AND id_article IN (" + idsOnly(idArticles) + ") ORDER BY lib", new String[0]);
                } else {
                    searchBar.setText(terms);
                    // No id list in the intent means a text search on the given terms; null terms
                    // become an empty search.
                    search(terms);
                }
                break;
        }
        // The listener is added after the setText calls above, so filling the bar at start does
        // not run a second search.
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit, even after a scan, turns the mode back to typed input, so showArticles
                // then records the source as keyed.
                mode = RechercheInitiale.INIT_ARTICLE;
                search(s.toString());
            }
        });
        return layout;
    }

    /** Text search on the label, the references and the barcodes. */
    private void search(String terms) {
        // For "abc" the label and references are matched with "%abc%" while the barcodes must
        // equal "abc" exactly; an empty text gives "%%" and lists up to LIMIT articles.
        String text = terms == null ? "" : terms.trim();
        choices.setVisibility(View.GONE);
        // Hides the choices in case the text search starts from a category or brand list.
        String like = "%" + text + "%";
        showArticles(SELECT_ARTICLES + "AND (lib LIKE ? OR reference1 LIKE ? OR reference2 LIKE ? OR code_barre1 = ? OR code_barre2 = ? OR code_barre_lmb = ?) ORDER BY lib LIMIT " + LIMIT,
                new String[]{like, like, like, text, text, text});
    }

    /** "[12, 15]" keeps its numbers only. */
    static String idsOnly(String idArticles) {
        List<String> ids = new ArrayList<>();
        // Brackets and whitespace are removed before splitting, so "[12, 15]" becomes "12,15" and
        // then the items 12 and 15; an item such as "a3" fails the digit test and is dropped.
        for (String id : idArticles.replaceAll("[\\[\\]\\s]", "").split(",")) {
            if (id.matches("\\d+")) {
                ids.add(id);
            }
        }
        // When no item survives, "-1" is returned so the IN list still holds a value.
        return ids.isEmpty() ? "-1" : String.join(",", ids);
    }

    private void showChoices(String sqlChoices, final String sqlArticles) {
        // Resets the back state and hides the search bar, so in these modes only a tap on a choice
        // leads to articles.
        choiceMade = false;
        searchBar.setVisibility(View.GONE);
        results.setVisibility(View.GONE);
        noResult.setVisibility(View.GONE);
        choices.setVisibility(View.VISIBLE);
        // The rows are kept so that the tapped position, which matches the order of libs, gives
        // back the id of the same row.
        final List<HashMap<String, Object>> rows = QueryExecutor.rawSelect(sqlChoices);
        List<String> libs = new ArrayList<>();
        for (HashMap<String, Object> row : rows) {
            libs.add(GetterUtil.getString(row.get("lib")));
        }
        choices.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, libs));
        choices.setOnItemClickListener((parent, view, position, id) -> {
            choiceMade = true;
            choices.setVisibility(View.GONE);
            // Sets choiceMade, which is what lets onBackPressed come back to this list.
            showArticles(sqlArticles, new String[]{GetterUtil.getString(rows.get(position).get("id"))});
        });
    }

    private void showArticles(String sql, String[] args) {
        List<HashMap<String, Object>> rows = QueryExecutor.rawSelect(sql, args);
        LMDocument.SourceAddArticle source = new LMDocument.SourceAddArticle();
        // Records the typed or scanned value and how it was entered, for articles added to the
        // basket from these rows.
        source.setValeurSaisie(searchBar.getText().toString());
        source.setModeSaisie(mode == RechercheInitiale.BARCODE ? LMDocument.SourceAddArticle.ModeSaisie.scanned : LMDocument.SourceAddArticle.ModeSaisie.keyed);
        adapter.setArticles(source, rows);
        results.setVisibility(View.VISIBLE);
        // The result list stays visible even when empty; the empty-result text shows only when the
        // query returns no row.
        noResult.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** @return true when the search went back to its list of choices itself. */
    public boolean onBackPressed() {
        // True only after a tap on a category or brand; otherwise false, and the host handles back
        // itself.
        if (choiceMade) {
            choiceMade = false;
            results.setVisibility(View.GONE);
            noResult.setVisibility(View.GONE);
            choices.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    public void onResume() {
        // Redraws the current rows with the adapter's data when the host resumes, without running
        // the query again.
        adapter.notifyDataSetChanged();
    }

    public void onPause() {
    }
}
