/*
 * Builds the catalogue page as one vertical column: a search bar that cannot take focus, then four
 * labelled buttons with fixed view ids, while the footer leads to the basket. The two abstract
 * touch-listener hooks run only once every view is in the column. An article search handed to this
 * page opens the research screen directly.
 */
package fr.zalritia.commons.activities.phone.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import fr.zalritia.commons.R;
import fr.zalritia.core.model.document.LMDocument;

/**
 * Catalogue page of the phone home screen: a search bar and the ways into the catalogue
 * (categories, brands, promotions, newest), each opening the search screen; a scanned code is
 * searched at once.
 */
public abstract class PFragmentCatalogue extends PhoneAccueilFragment {

    /**
     * Position of this page in the home screen's pager, as returned by getIndex.
     */
    public static final int INDEX = 1;

    protected LinearLayout layout_2;
    protected EditText searchBar;

    protected abstract void setOnTouchListeners();

    protected abstract void setOnTouchListener();

    public abstract void goToResearchActivity(String cardCode);

    protected abstract void goToPanier();

    @Override
    public int getIndex() {
        return INDEX;
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        // The footer TextView is built in onCreateView before createView is called, so setting its
        // text and action here is safe.
        setFooterTxt(getResources().getString(R.string.retour_panier));
        setFooterListener(v -> goToPanier());
        layout_2 = new LinearLayout(getActivity());
        layout_2.setOrientation(LinearLayout.VERTICAL);
        searchBar = new EditText(getActivity());
        searchBar.setHint(R.string.search);
        // Not focusable, so a touch does not start typing here; what a touch does is left to the
        // listener hooks.
        searchBar.setFocusable(false);
        layout_2.addView(searchBar);
        addEntry(R.id.p_catalogue_catalogue, "Catégories");
        addEntry(R.id.p_catalogue_brands, "Marques");
        addEntry(R.id.p_catalogue_promo, "Promotions");
        addEntry(R.id.p_catalogue_new, "Nouveautés");
        // Both hooks run last, once the search bar and all four entries are already in layout_2.
        setOnTouchListeners();
        setOnTouchListener();
        return layout_2;
    }

    /**
     * Requires layout_2 to exist; each button gets its id so it can be found later by that id.
     */
    private void addEntry(int id, String lib) {
        Button entry = new Button(getActivity());
        entry.setId(id);
        entry.setText(lib);
        layout_2.addView(entry);
    }

    @Override
    public void executeArticleSearch(String values, LMDocument.SourceAddArticle.ModeSaisie source) {
        goToResearchActivity(values);
    }
}
