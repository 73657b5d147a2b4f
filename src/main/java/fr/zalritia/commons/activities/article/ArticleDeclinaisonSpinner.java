/*
 * Builds one Spinner inside the container, listing the group's parent article first and then each
 * child variant of the group, with the given article preselected. A later selection by the user
 * calls the listener with all variants when position 0 is picked, or with a one-element list
 * holding the chosen variant. initSpinners clears the container first, so calling it again
 * replaces the spinner instead of adding a second one.
 */
package fr.zalritia.commons.activities.article;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articlesDeclinaisons.LMBDeclinaisonGroupe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Choice of a variant of an article among those of its variant group: the variant chosen is
 * handed to the listener (all of them when the parent itself is chosen).
 */
public class ArticleDeclinaisonSpinner {

    public interface OnResearchExecuted {
        void onDeclinaisonSearchExecuted(List<? extends LMBArticle> rawDeclinaisons);
    }

    private final Activity activity;
    private final LinearLayout container;
    private final LMBDeclinaisonGroupe groupe;
    private final OnResearchExecuted listener;

    public ArticleDeclinaisonSpinner(Activity activity, LayoutInflater inflater, LinearLayout container, LMBDeclinaisonGroupe groupe, OnResearchExecuted listener) {
        this.activity = activity;
        this.container = container;
        this.groupe = groupe;
        this.listener = listener;
    }

    public void initSpinners(LMBArticle article) {
        container.removeAllViews();
        final List<LMBArticle> declinaisons = new ArrayList<>(groupe.getAllChildsOfThisGroupe());
        List<String> libs = new ArrayList<>();
        libs.add(groupe.getArticleParent().getLibelle());
        // Position 0 is the parent, so variant i sits at position i + 1; when the article is the
        // third variant (i = 2) the spinner opens on position 3. With no match or a null article,
        // the parent stays selected.
        int selected = 0;
        for (int i = 0; i < declinaisons.size(); i++) {
            libs.add(declinaisons.get(i).getLibelle());
            if (article != null && declinaisons.get(i).getKeyValue() == article.getKeyValue()) {
                selected = i + 1;
            }
        }
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, libs));
        // The false argument sets the initial position without animation.
        spinner.setSelection(selected, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The flag belongs to this spinner's listener and is cleared by the first callback,
            // which is then ignored.
            private boolean first = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selection set when the spinner is built is not a choice of the user.
                if (first) {
                    first = false;
                    return;
                }
                // A position p above 0 maps back to declinaisons.get(p - 1), so position 1 sends
                // only the first variant.
                listener.onDeclinaisonSearchExecuted(position == 0 ? declinaisons : Collections.singletonList(declinaisons.get(position - 1)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        container.addView(spinner);
    }
}
