package fr.zalritia.commons.graphics.spinners;

import java.util.List;

import fr.zalritia.core.model.MetaFilter.LMBCategArticle;

/** Spinner of article categories, its first row (no category) holding the given label. */
public class SpinnerCategoriesAdapter extends LMBAdvancedSpinnerAdapter<LMBCategArticle> {

    public SpinnerCategoriesAdapter(String noCategoryLabel, List<LMBCategArticle> categories) {
        super(noCategoryLabel, categories);
    }
}
