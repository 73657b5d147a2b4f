/*
 * Holds one tickable search filter: the id, label and AbstractFilter are fixed at construction,
 * and the selected flag is the only state that changes, set through setSelected and read back with
 * isSelected.
 */
package fr.zalritia.core.model.MetaFilter;

import fr.zalritia.core.query.AbstractFilter;

/**
 * A filter of the article search that the user can tick (archived, in stock...).
 */
public class LMBArticleFilter {
    private final long id;
    private final String libelle;
    private final AbstractFilter filter;
    /**
     * Starts false, so a newly built filter is unticked.
     */
    private boolean selected;

    public LMBArticleFilter(long id, String libelle, AbstractFilter filter) {
        this.id = id;
        this.libelle = libelle;
        this.filter = filter;
    }

    public long getId() {
        return id;
    }

    public String getLibelle() {
        return libelle;
    }

    public AbstractFilter getFilter() {
        return filter;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
