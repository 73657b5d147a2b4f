/*
 * Caches the tariffs of one article in a two-level map, first by tariff id and then by minimum
 * quantity, and resolves a requested tariff and quantity to a price. get loads from the database
 * through ArticleTarif.selectFor when the tariff is not cached, then picks the entry with the
 * largest quantity not above the one asked for, falling back to zero-price tariffs when nothing
 * matches. loadArticleTarifs rebuilds the map from the database and keeps a single zero-price
 * default tariff when there is nothing else. The whole map can be saved, exported as JSON,
 * parcelled as a flat list and deep-copied.
 */
package fr.zalritia.core.model.articles;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.json.parcelable.HashMapParcelable;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

class ArticleTarifsManager implements Parcelable, Serializable {
    /**
     * When true, loadArticleTarifs reads the database only while the map is empty, so tariffs
     * already held are kept; it is not parcelled, and unparcelled managers start with false.
     */
    private boolean isExterne = false;

    /**
     * Outer key is the tariff id, inner key the minimum quantity; a tariff id and quantity pair
     * holds at most one ArticleTarif.
     */
    private HashMapParcelable<Long, HashMapParcelable<Integer, ArticleTarif>> articleTarifs;


    ArticleTarifsManager(boolean isExterne){
        this.isExterne = isExterne;
        articleTarifs = new HashMapParcelable<>();

    }

    /**
     * The previous map is kept in a local so it can be restored when the database returns nothing.
     */
    void loadArticleTarifs(long articleId){
        HashMapParcelable<Long, HashMapParcelable<Integer, ArticleTarif>> articleArticleTarifsDEFAULT = this.articleTarifs;
        if(!isExterne || articleArticleTarifsDEFAULT.isEmpty()) {
            // Ids of zero or below skip the database entirely.
            if (articleId > 0L) {
                List<ArticleTarif> articleTarifs = ArticleTarif.selectFor(articleId);
                if (!articleTarifs.isEmpty()) {
                    // The map is replaced before refilling, so tariffs that are no longer stored
                    // are dropped; put finds a non-null map here and only adds.
                    this.articleTarifs = new HashMapParcelable<>();
                    for (ArticleTarif articleTarif : articleTarifs) {
                        put(articleId, articleTarif);
                    }
                }
            }
            // This reads the field, since the list declared above is out of scope; if it is still
            // empty and the old map was empty too, one zero-price default tariff with quantity 1
            // is added.
            if (articleTarifs.isEmpty()) {
                if (articleArticleTarifsDEFAULT.isEmpty()) {
                    addArticleTarif(new ArticleTarif(LMBTarifs.getDefautId(), BigDecimal.ZERO, BigDecimal.ZERO, new ArrayList<>()));
                } else {
                    articleTarifs = articleArticleTarifsDEFAULT;
                }
            }
        }
    }

    /**
     * Reuses the existing inner map for this tariff id when there is one, so adding a tariff with
     * the same id and quantity replaces the earlier entry while other quantities stay.
     */
    private void addArticleTarif(ArticleTarif articleTarif){
        HashMapParcelable<Integer, ArticleTarif> tarifMap = new HashMapParcelable<>();
        if(articleTarifs.containsKey(articleTarif.getIdTarif())) {
            tarifMap = articleTarifs.get(articleTarif.getIdTarif());
            if(tarifMap == null){
                tarifMap = new HashMapParcelable<>();
            }
        }
        tarifMap.put(articleTarif.getQte(), articleTarif);
        put(articleTarif.getIdTarif(), tarifMap);
    }

    private void put(long tarifId, HashMapParcelable<Integer, ArticleTarif> articleTarifMap){
        if(articleTarifs == null){
            articleTarifs = new HashMapParcelable<>();
        }
        articleTarifs.put(tarifId, articleTarifMap);
    }

    /**
     * Asks for quantity 1, the base price of the tariff.
     */
    ArticleTarif get(long articleId, long tarifId){
        return get(articleId, tarifId, 1);
    }

    ArticleTarif get(long articleId, long tarifId, int qte){
        // The cache check uses the id as passed, before rectifyIdTarif adjusts it.
        boolean tarifAlreadyCached = articleTarifs != null && articleTarifs.containsKey(tarifId);
        if (!tarifAlreadyCached) {
            loadArticleTarifs(articleId);
        }
        tarifId = rectifyIdTarif(tarifId);
        HashMapParcelable<Integer, ArticleTarif> tarifMap = articleTarifs.get(tarifId);
        if (tarifMap != null) {
            // Cached entry lacking this quantity: reload from the database
            if(tarifAlreadyCached && !tarifMap.containsKey(qte)){
                loadArticleTarifs(articleId);
                tarifMap = articleTarifs.get(tarifId);
            }
            return getTarifByQte(tarifMap, qte);
        } else {
            // The fallback keeps the requested id and quantity but has zero prices and no taxes,
            // and it is not stored in the map.
            return getArticleTarifDefault(tarifId, qte);
        }
    }

    private ArticleTarif getArticleTarifDefault(int qte){
        return new ArticleTarif(LMBTarifs.getDefautId(), BigDecimal.ZERO, BigDecimal.ZERO, new ArrayList<>(), qte);
    }

    private ArticleTarif getArticleTarifDefault(long tarifId, int qte){
        return new ArticleTarif(tarifId, BigDecimal.ZERO, BigDecimal.ZERO, new ArrayList<>(), qte);
    }

    /**
     * Chooses the entry with the largest quantity that does not exceed qte: with keys 1, 10 and 50
     * and qte 12, key 10 gives a difference of 2 and key 1 gives 11, so 10 wins, and key 50 is
     * skipped as above 12.
     */
    private ArticleTarif getTarifByQte(HashMapParcelable<Integer, ArticleTarif> articleTarifHashMapParcelable, int qte){
        ArticleTarif articleTarif = null;
        int bestQte = Integer.MAX_VALUE;
        // For zero or negative quantities only the quantity-1 entry is looked up, which returns
        // null when that entry is absent.
        if (qte <= 0) return articleTarifHashMapParcelable.get(1);
        for (Map.Entry<Integer, ArticleTarif> singleEntry : articleTarifHashMapParcelable.entrySet()){
            // Null keys are skipped because the arithmetic below would unbox them.
            if(singleEntry.getKey() == null) continue;
            int diff = Math.abs(singleEntry.getKey() - qte);
            if (singleEntry.getKey() <= qte && diff < bestQte){
                bestQte = diff;
                articleTarif = singleEntry.getValue();
            }
        }
        // When every key is above qte, for example only key 5 with qte 3, a zero-price tariff with
        // the default id is returned.
        if(articleTarif == null){
            articleTarif = getArticleTarifDefault(qte);
        }
        return articleTarif;
    }

    /**
     * Loads first only when the map is null, so existing entries stay alongside the new one.
     */
    void put(long articleId, ArticleTarif articleTarif){
        if(articleTarifs == null){
            loadArticleTarifs(articleId);
        }
        addArticleTarif(articleTarif);
    }

    /**
     * Adds the tariff without ever touching the database, unlike put.
     */
    public void forceTarif(ArticleTarif articleTarif){
        if(articleTarifs == null){
            articleTarifs = new HashMapParcelable<>();
        }
        addArticleTarif(articleTarif);
    }

    /**
     * Writes every cached tariff of every quantity under the given article id.
     */
    void save(long articleId){
        for (Map.Entry<Long, HashMapParcelable<Integer, ArticleTarif>> singleEntry : articleTarifs.entrySet()){
            HashMapParcelable<Integer, ArticleTarif> tarifMap = singleEntry.getValue();
            for(Map.Entry<Integer, ArticleTarif> singleTarifEntry : tarifMap.entrySet()){
                singleTarifEntry.getValue().save(articleId);
            }
        }
    }

    /**
     * A negative id becomes the default tariff id, and zero if that is negative too; for example
     * -1 with a default of 3 gives 3.
     */
    private long rectifyIdTarif(long tarifId){
        if(tarifId < 0L) {
            tarifId = LMBTarifs.getDefautId();
            if(tarifId < 0L){
                tarifId = 0L;
            }
        }
        return tarifId;
    }

    JSONArray toJSONArray(){
        JSONArray tarifsJSA = new JSONArray();
        for (Map.Entry<Long, HashMapParcelable<Integer, ArticleTarif>> singleEntry : articleTarifs.entrySet()) {
            HashMapParcelable<Integer, ArticleTarif> tarifMap = singleEntry.getValue();
            for (Map.Entry<Integer, ArticleTarif> singleTarifEntry : tarifMap.entrySet()) {
                tarifsJSA.put(singleTarifEntry.getValue().toJSON());
            }
        }
        return tarifsJSA;
    }

    List<ArticleTarif> getArticleTarifs(){
        List<ArticleTarif> articleTarifArrayList = new ArrayList<>();
        for (Map.Entry<Long, HashMapParcelable<Integer, ArticleTarif>> singleEntry : articleTarifs.entrySet()) {
            HashMapParcelable<Integer, ArticleTarif> tarifMap = singleEntry.getValue();
            for (Map.Entry<Integer, ArticleTarif> singleTarifEntry : tarifMap.entrySet()) {
                articleTarifArrayList.add(singleTarifEntry.getValue());
            }
        }
        return articleTarifArrayList;
    }

    /**
     * Tariffs come in as one flat list and are regrouped by tariff id and quantity through
     * addArticleTarif.
     */
    protected ArticleTarifsManager(Parcel in) {
        isExterne = false;
        List<ArticleTarif> list = in.createTypedArrayList(ArticleTarif.CREATOR);
        articleTarifs = new HashMapParcelable<>();
        for (ArticleTarif articleTarif : list) {
            addArticleTarif(articleTarif);
        }
    }

    public static final Creator<ArticleTarifsManager> CREATOR = new Creator<ArticleTarifsManager>() {
        @Override
        public ArticleTarifsManager createFromParcel(Parcel in) {
            return new ArticleTarifsManager(in);
        }

        @Override
        public ArticleTarifsManager[] newArray(int size) {
            return new ArticleTarifsManager[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Flattens both map levels into one list, the shape the Parcel constructor reads back.
        dest.writeTypedList(getArticleTarifs());
    }

    /**
     * Each inner map and each tariff is copied, so changing a tariff or its tax list in the copy
     * does not affect the source manager.
     */
    public static ArticleTarifsManager copyOf(ArticleTarifsManager articleTarifsManager){
        ArticleTarifsManager newArticleTarifsManager = new ArticleTarifsManager(articleTarifsManager.isExterne);
        newArticleTarifsManager.articleTarifs = new HashMapParcelable<>();
        for (Map.Entry<Long, HashMapParcelable<Integer, ArticleTarif>> singleEntry : articleTarifsManager.articleTarifs.entrySet()){
            HashMapParcelable<Integer, ArticleTarif> tarifMapCOPY = new HashMapParcelable<>();
            HashMapParcelable<Integer, ArticleTarif> tarifMapSOURCE = singleEntry.getValue();
            for(Map.Entry<Integer, ArticleTarif> singleTarifEntry : tarifMapSOURCE.entrySet()){
                tarifMapCOPY.put(singleTarifEntry.getKey(), ArticleTarif.copyOf(singleTarifEntry.getValue()));
            }
            newArticleTarifsManager.articleTarifs.put(singleEntry.getKey(), tarifMapCOPY);
        }
        return newArticleTarifsManager;
    }

}
