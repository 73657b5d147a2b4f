/*
 * Runs a background query that adds or removes inventory lines for every stock-managed article of
 * one brand or one category, then hands the inventory back to a listener. Each constructor sets
 * only the brand or only the category. That object's selected flag decides whether its articles
 * are added or removed. Multi-zone inventories get one line per zone, others a single line with
 * zone -1. The inventory is changed in place, and that same instance is passed to onListLoaded.
 */
package fr.zalritia.core.model.inventaire;

import android.os.AsyncTask;

import java.util.List;

import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.MetaFilter.LMBConstructeur;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.query.ColumnFilter;
import fr.zalritia.core.query.SearchEngine;
import fr.zalritia.core.query.UniqueValuable;
import fr.zalritia.core.query.UnlikeValuable;

/**
 * Cette classe a pour but de charger de manière asynchrone d'ajout ou de suppression de toutes les références qui
 * appartiennent à la catégorie / marque passée en paramètre.
 */
public class InventaireLineQueryExecutor extends AsyncTask<Void, Void, LMBInventaire> {
    /**
     * Changed on the background thread, then passed to the listener once the task finishes.
     */
    private LMBInventaire inventaire;
    //Elle ne s'execute jamais sur les deux à la fois.
    private LMBCategArticle categ;
    private LMBConstructeur brand;
    /**
     * Called without a null check in onPreExecute and onPostExecute, so it must be non-null.
     */
    private OnInventaireLoading onInventaireLoading;

    public InventaireLineQueryExecutor(LMBInventaire inventaire, LMBCategArticle categ, OnInventaireLoading onInventaireLoading) {
        this.inventaire = inventaire;
        this.categ = categ;
        this.onInventaireLoading = onInventaireLoading;
    }

    public InventaireLineQueryExecutor(LMBInventaire inventaire, LMBConstructeur brand, OnInventaireLoading onInventaireLoading) {
        this.inventaire = inventaire;
        this.brand = brand;
        this.onInventaireLoading = onInventaireLoading;
    }

    @Override
    protected void onPreExecute() {
        onInventaireLoading.onPreExecute();
    }

    @Override
    protected LMBInventaire doInBackground(Void... params) {
        SearchEngine searchEngine = new SearchEngine();
        boolean itemsIsSelected = false;
        String orderBy = "";
        // Brand is checked before category. If neither is set, the inventory comes back unchanged,
        // yet onListLoaded still fires. Only the category query is ordered; the brand query keeps
        // an empty orderBy.
        if(brand != null){
            searchEngine.addFilter(new ColumnFilter("articles", "id_marque", new UniqueValuable(brand.getKeyValue())));
            itemsIsSelected = brand.isSelected();
        }else{
            if(categ != null){
                searchEngine.addFilter(new ColumnFilter("catalogue_categories", "id_catalogue_categorie", new UniqueValuable(categ.getKeyValue())));
                itemsIsSelected = categ.isSelected();
                orderBy = "catalogue_categories.ordre_general";
            }else{
                return inventaire;
            }
        }
        // These filters apply to both branches: gestion_stock must be "1", statut_declinaison must
        // not be 2, and systeme must not be "1".
        searchEngine.addFilter(new ColumnFilter("articles", "gestion_stock", new UniqueValuable("1")));
        searchEngine.addFilter(new ColumnFilter("articles", "statut_declinaison", new UnlikeValuable(2L)));
        searchEngine.addFilter(new ColumnFilter("articles", "systeme", new UnlikeValuable("1")));

        List<LMBArticle> articlesToProceed = UIFront.getListOf(new LMBSimpleSelect(LMBArticle.class, searchEngine.generateWhereClause(), -1, orderBy));
        for (LMBArticle article : articlesToProceed) {
            if(inventaire.isMultiZone()){
                for (LMBZone zone : inventaire.getZones()) {
                    addOrRemoveLine(article, zone.getKeyValue(), itemsIsSelected);
                }
            }else {
                // -1 : pas de zone (inventaire mono-zone)
                addOrRemoveLine(article, -1L, itemsIsSelected);
            }
        }
        return inventaire;
    }

    /**
     * Adding checks for an existing (article, zone) line first, so repeat runs make no duplicates.
     * Removal is attempted whether or not the line exists. With 3 zones and the article already in
     * one, only 2 lines are added.
     */
    private void addOrRemoveLine(LMBArticle article, long zoneId, boolean addToInventaire){
        if(addToInventaire && !inventaire.contains(article, zoneId)){
            inventaire.addInventaireLine(article,zoneId);
        }else if(!addToInventaire){
            inventaire.removeInventaireLine(article, zoneId);
        }
    }

    @Override
    protected void onPostExecute(LMBInventaire inventaire) {
        // Uses the field, which is the same object doInBackground returned.
        onInventaireLoading.onListLoaded(this.inventaire);
    }

    public interface OnInventaireLoading {
        void onPreExecute();
        void onListLoaded(LMBInventaire inventaire);
    }
}
