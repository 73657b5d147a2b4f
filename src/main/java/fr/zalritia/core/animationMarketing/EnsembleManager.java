/*
 * Builds bundles ("ensembles") from per-group lists of document lines and answers queries about
 * them. init repeatedly asks every EnsembleFormater for its next qte lines. A bundle is kept only
 * if every formater could supply lines, every group in allGroupes was seen, and the summed unit
 * prices reach amtMin; the loop stops at the first bundle that fails. Each kept bundle is stored
 * under the next integer key as group id, then doc line id, then (count, unit price). The query
 * methods read the newest bundles to count lines, pick one cheapest or dearest line per bundle, or
 * price a bundle.
 */
package fr.zalritia.core.animationMarketing;

import android.util.LongSparseArray;
import android.util.Pair;

import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.utils.SQLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Un ensemble est une serie d'article matchant une liste de conditions
 *
 *
 *  */

public class EnsembleManager {
    /**
     * Threshold that a bundle's summed unit prices must reach; it is set by init, so it is null
     * until init runs.
     */
    BigDecimal amtMin;
    /**
     * Formaters used by the last init call; init replaces this list and toString prints it.
     */
    List<EnsembleManager.EnsembleFormater> ensembleFormaterList =new ArrayList<>();

    //Integer = Numéro de l'ensemble / LongSarseArray<..> = Id du groupe / LongSparseArray = idDocLine / Pair (Qte, prix unitaire)
    HashMap<Integer, LongSparseArray<LongSparseArray<Pair<Integer,BigDecimal>>>> ensemblesManagedList = new HashMap<>();

    /**
     * Each pass consumes lines through the formaters' cursors, so passes repeat until one fails.
     * Example: group A with qte 2 and 5 lines, group B with qte 1 and 2 lines: pass 1 takes
     * A[0..1] and B[0], pass 2 takes A[2..3] and B[1], and pass 3 finds A would need 6 lines but
     * has 5, so it stops with at most two bundles. Earlier bundles are not cleared and cursors are
     * not reset, so a second call continues where the first stopped.
     */
    public void init(List<EnsembleFormater> ensembleFormaterList, List<Long> allGroupes, BigDecimal amtMin) {
        this.ensembleFormaterList = ensembleFormaterList;
        this.amtMin=amtMin;
        // Accumulates every group id seen across passes, for the comparison with allGroupes below.
        List<Long> correspondingGroupes = new ArrayList<>();

        while (true){
            boolean ensembleOk = true;
            BigDecimal ensembleAmt = BigDecimal.ZERO;
            List<Pair<Long, List<EnsembleFormater.DocLineSoft>>> ensembleManaged = new ArrayList<>();
            for (EnsembleFormater ensembleFormater : ensembleFormaterList) {
                List<EnsembleFormater.DocLineSoft> nextlines = ensembleFormater.getNextLiness();
                Long idGroupe = ensembleFormater.getIdGroupe();
                if(!correspondingGroupes.contains(idGroupe)){
                    correspondingGroupes.add(idGroupe);
                }
                // Added before the emptiness check, but the whole bundle is dropped when any
                // formater comes up empty.
                ensembleManaged.add(new Pair<>(idGroupe, nextlines));

                BigDecimal amtListLine = getPriceListArticle(nextlines);
                // An empty result means this formater has fewer than qte lines left; formaters
                // visited earlier in this pass have already moved their cursors.
                if(nextlines.isEmpty()){
                    ensembleOk = false;
                    break;
                }
                ensembleAmt = ensembleAmt.add(amtListLine);
            }

            // The isEmpty test ends the loop for an empty formater list, which would otherwise
            // keep adding empty bundles whenever allGroupes is empty and amtMin is zero or less.
            if(!ensembleOk || ensembleManaged.isEmpty()){
                Log_Dev.am.d(getClass(), "init", "Impossible de faire un nouveau pack");
                break;
            }

            if(!correspondingGroupes.containsAll(allGroupes)){
                Log_Dev.am.d(getClass(), "init", "Impossible de faire un nouveau pack, il manque des groupes");
                break;
            }

            // A bundle equal to amtMin is accepted; compareTo ignores scale, so 10.0 and 10.00
            // compare equal.
            int result = ensembleAmt.compareTo(amtMin);
            if(result>=0 ){
                Log_Dev.am.d(getClass(), "init", "1 ensemble ajouté : " + SQLUtils.format(ensembleManaged));
                addEnsembleManaged(ensembleManaged);
            } else {
                Log_Dev.am.d(getClass(), "init", "Montant de l'ensemble : " + ensembleAmt.toPlainString() + " invalide, montant min : " + amtMin.toPlainString());
                // Lines are taken in list order, so the first bundle below the minimum ends the
                // loop; later lines are not tried.
                break;
            }
        }
    }

    /**
     * Turns one bundle into group id, then doc line id, then (count, unit price), merging repeated
     * entries for the same doc line. Example: group 4 with entries [7 at 2.50, 7 at 2.50, 9 at
     * 1.00] becomes 4 → {7: (2, 2.50), 9: (1, 1.00)}. If two formaters share a group id, the later
     * group's map replaces the earlier one.
     */
    private void addEnsembleManaged(List<Pair<Long, List<EnsembleFormater.DocLineSoft>>> ensemble) {
        LongSparseArray<LongSparseArray<Pair<Integer,BigDecimal>>> ensembleManaged = new LongSparseArray<>();
        for (Pair<Long, List<EnsembleFormater.DocLineSoft>> groupeToAdd : ensemble) {
            LongSparseArray<Pair<Integer,BigDecimal>> groupManaged = new LongSparseArray<>();
            for (EnsembleFormater.DocLineSoft docLineSoft : groupeToAdd.second) {
                Pair<Integer,BigDecimal> nbrDocLineSoft = groupManaged.get(docLineSoft.idDocLine);
                Integer nbr = 0;
                if(nbrDocLineSoft != null){
                    nbr=nbrDocLineSoft.first;
                    if(nbr==null){
                        nbr = 0;
                    }
                }
                // The stored unit price is the one from the last entry seen for this doc line.
                groupManaged.put(docLineSoft.idDocLine, new Pair<>(nbr+1, docLineSoft.pu));
            }
            ensembleManaged.put(groupeToAdd.first, groupManaged);
        }
        // Using the current size as key numbers bundles 0, 1, 2 in insertion order; the query
        // methods rely on this to reach the newest at size-1.
        ensemblesManagedList.put(ensemblesManagedList.size(), ensembleManaged);
    }

    /**
     * Sums the unit price of each entry, so a doc line repeated n times counts n times; an empty
     * list gives zero.
     */
    private BigDecimal getPriceListArticle(List<EnsembleFormater.DocLineSoft> nextLiness) {
        BigDecimal result = BigDecimal.ZERO;
        for (EnsembleFormater.DocLineSoft nextLines : nextLiness) {
            result = result.add(nextLines.pu);
        }
        return result;
    }

    public HashMap<Integer, LongSparseArray<LongSparseArray<Pair<Integer,BigDecimal>>>> getEnsemblesManagedList() {
        return ensemblesManagedList;
    }

    /**
     * Number of bundles kept, returned as a BigDecimal.
     */
    public BigDecimal getNbrEnsembleOk(){
        return new BigDecimal(ensemblesManagedList.size());
    }

    public LongSparseArray<BigDecimal> getAllMatchingsLinesForElement(Integer nbrLast) {
        LongSparseArray<BigDecimal> result = new LongSparseArray<>();
        int size = ensemblesManagedList.size();
        for (int i = 0; i < Math.min(size, nbrLast); i++) {
            // size-1-i walks the keys from newest to oldest.
            LongSparseArray<LongSparseArray<Pair<Integer,BigDecimal>>> gammesEnsemble = ensemblesManagedList.get(size-1-i);
            if(gammesEnsemble == null) continue;
            for (int j = 0; j < gammesEnsemble.size(); j++) {
                LongSparseArray<Pair<Integer, BigDecimal>> groupes = gammesEnsemble.valueAt(j);
                if(groupes == null) continue;
                for (int k = 0; k < groupes.size(); k++) {
                    BigDecimal nbrRef = result.get(groupes.keyAt(k));
                    if(nbrRef == null) nbrRef = BigDecimal.ZERO;
                    Pair<Integer, BigDecimal> nbrToAdd = groupes.valueAt(k);
                    if(nbrToAdd == null) continue;
                    try{
                        nbrRef = nbrRef.add(new BigDecimal(nbrToAdd.first));
                        result.put(groupes.keyAt(k), nbrRef);
                    } catch (Exception e){

                    }

                }
            }
        }
        return result;
    }

    /**
     * Same as the three-argument form, with no group filter.
     */
    public LongSparseArray<BigDecimal> getOneMatchingsLinesForElement(int numberOfGroup, boolean highestPriceLine) {
        return getOneMatchingsLinesForElement(numberOfGroup, highestPriceLine, null);
    }

    public LongSparseArray<BigDecimal> getOneMatchingsLinesForElement(int numberOfGroup, boolean highestPriceLine, Long groupId) {
        LongSparseArray<BigDecimal> result = new LongSparseArray<>();
        int size = ensemblesManagedList.size();
        for (int i = 0; i < Math.min(size, numberOfGroup); i++) {
            LongSparseArray<LongSparseArray<Pair<Integer,BigDecimal>>> gammesEnsemble = ensemblesManagedList.get(size-1-i);
            if(gammesEnsemble == null) continue;
            // Reset for each bundle, so each bundle adds at most one line.
            Long idDocLineCorespondingUnitePrice = null;
            BigDecimal unityPriceMatching = null;
            for (int j = 0; j < gammesEnsemble.size(); j++) {
                if(groupId == null || groupId.equals(gammesEnsemble.keyAt(j))) {
                    LongSparseArray<Pair<Integer, BigDecimal>> groupes = gammesEnsemble.valueAt(j);
                    if(groupes == null) continue;
                    for (int k = 0; k < groupes.size(); k++) {
                        BigDecimal newUniquePriceToTest = groupes.valueAt(k).second;
                        if(newUniquePriceToTest == null) continue;

                        // The first priced line seeds the choice; the comparisons below are
                        // strict, so on equal prices the earliest line stays chosen.
                        if(unityPriceMatching == null) {
                            idDocLineCorespondingUnitePrice = groupes.keyAt(k);
                            unityPriceMatching = newUniquePriceToTest;
                        }

                        if (highestPriceLine && newUniquePriceToTest.compareTo(unityPriceMatching) > 0) {
                            idDocLineCorespondingUnitePrice = groupes.keyAt(k);
                            unityPriceMatching = newUniquePriceToTest;
                        } else if (!highestPriceLine && newUniquePriceToTest.compareTo(unityPriceMatching) < 0) {
                            idDocLineCorespondingUnitePrice = groupes.keyAt(k);
                            unityPriceMatching = newUniquePriceToTest;
                        }
                    }
                }
            }

            // No priced line in the matching groups, so this bundle adds nothing.
            if(idDocLineCorespondingUnitePrice == null) continue;

            BigDecimal nbrRef = result.get(idDocLineCorespondingUnitePrice);
            if(nbrRef == null) nbrRef = BigDecimal.ZERO;
            nbrRef = nbrRef.add(BigDecimal.ONE);
            result.put(idDocLineCorespondingUnitePrice, nbrRef);
        }
        return result;
    }

    /**
     * Sums unit price times count over every group of the bundle at index; an unknown index gives
     * zero. Example: {7: (2, 2.50), 9: (1, 1.00)} gives 6.00.
     */
    public BigDecimal getPriceOfEnsemble(Integer index) {
        BigDecimal result = BigDecimal.ZERO;
        LongSparseArray<LongSparseArray<Pair<Integer, BigDecimal>>> ensemble = ensemblesManagedList.get(index);
        if(ensemble == null) return result;
        //On boucle sur les différents groupes
        for (int i = 0; i < ensemble.size(); i++) {
            LongSparseArray<Pair<Integer,BigDecimal>> group = ensemble.valueAt(i);
            if(group == null) continue;
            for (int j = 0; j < group.size(); j++) {
                Pair<Integer, BigDecimal> nbrAndPriceUnity = group.valueAt(j);
                result = result.add(nbrAndPriceUnity.second.multiply(new BigDecimal(nbrAndPriceUnity.first)));
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return "Ensemble OK : " + getNbrEnsembleOk() + " / Ensemble : " + ensembleFormaterList;
    }

    /**
     * Holds one group's candidate lines, the number qte each bundle takes, and the cursor index
     * that getNextLiness moves forward.
     */
    public static class EnsembleFormater {
        private List<DocLineSoft> docLineList;
        private long idGroupe;
        private int qte;
        private Integer index = 0;

        /**
         * Adds nbr slots all holding the same DocLineSoft object, so a doc line with quantity nbr
         * fills nbr slots; an nbr of zero or less adds none.
         */
        EnsembleFormater(long idGroupe, int qte, long idDocLine, BigDecimal pu, int nbr){
            this.idGroupe = idGroupe;
            this.qte = qte;
            this.docLineList = new ArrayList<>();
            DocLineSoft docLineSoft = new DocLineSoft(idDocLine, pu);
            for(int i=0; i<nbr; i++){
                docLineList.add(docLineSoft);
            }
        }

        public List<DocLineSoft> getDocLineList() {
            return docLineList;
        }

        public long getIdGroupe() {
            return idGroupe;
        }

        public void addDocLine(long idDocLine, BigDecimal pu, int nbr){
            DocLineSoft docLineSoft = new DocLineSoft(idDocLine, pu);
            for(int i=0; i<nbr; i++){
                docLineList.add(docLineSoft);
            }
        }

        /**
         * Returns the next qte entries and moves the cursor past them; when fewer than qte remain
         * it returns an empty list and leaves the cursor alone. The result is a subList view of
         * docLineList, so the list must not be sorted or extended while the view is in use. A qte
         * of zero always yields an empty list, which ends init.
         */
        public List<DocLineSoft> getNextLiness() {
            List<DocLineSoft> result;
            if(((index + qte) > docLineList.size())){
                return new ArrayList<>();
            }

            result = docLineList.subList(index, index + qte);
            index = index + qte;

            return result;
        }

        /**
         * Sorts docLineList in place by unit price, highest first when highestPrice is true and
         * lowest first otherwise, then returns a view of its first nbr entries. An nbr above the
         * list size throws IndexOutOfBoundsException, and the sort changes which lines later
         * getNextLiness calls return.
         */
        public List<DocLineSoft> getListLines(int nbr, boolean highestPrice) {
            Collections.sort(docLineList, new Comparator<DocLineSoft>() {
                @Override
                public int compare(DocLineSoft rightArr, DocLineSoft leftArr) {
                    if (highestPrice) {
                        // Comparing the second argument to the first reverses natural order, so
                        // prices 3, 9, 5 sort to 9, 5, 3.
                        return leftArr.pu.compareTo(rightArr.pu);
                    } else {
                        return rightArr.pu.compareTo(leftArr.pu);
                    }
                }
            });

            return docLineList.subList(0, nbr);
        }

        public boolean isSameIdGroupeThan(EnsembleFormater ensembleFormater){
            return idGroupe == ensembleFormater.getIdGroupe();
        }

        public static List<EnsembleFormater> sort(List<EnsembleFormater> toSort){
            return sort(toSort, true);
        }

        /**
         * Sorts in place and returns the same list. First each formater's lines are ordered by
         * unit price, highest first when highestEntry is true. Then the formaters are ordered by
         * line count, largest first. Done before init, this makes each bundle take the
         * highest-priced (or lowest-priced) remaining lines of every group.
         */
        public static List<EnsembleFormater> sort(List<EnsembleFormater> toSort, boolean highestEntry){
            //1er tri pour trier les lignes des ensemble formater
            for (final EnsembleFormater ensembleFormater : toSort) {
                Collections.sort(ensembleFormater.getDocLineList(), new Comparator<DocLineSoft>() {
                    @Override
                    public int compare(DocLineSoft rightArr, DocLineSoft leftArr) {
                        if (highestEntry) {
                            return leftArr.pu.compareTo(rightArr.pu);
                        } else {
                            return rightArr.pu.compareTo(leftArr.pu);
                        }
                    }
                });
            }

            //Second tri pour trier les groupes de ligne
            Collections.sort(toSort, new Comparator<EnsembleFormater>() {
                @Override
                public int compare(EnsembleFormater rightArr, EnsembleFormater leftArr) {
                    return EnsembleFormater.compare(rightArr, leftArr);
                }
            });
            return toSort;
        }

        public static int compare(EnsembleFormater rightArr, EnsembleFormater leftArr){
            // Passing the arguments in reverse gives descending size: a formater with 5 lines
            // sorts before one with 2.
            return Integer.compare(leftArr.getDocLineList().size(), rightArr.getDocLineList().size());
        }

        @Override
        public String toString() {
            return "Id groupe " + idGroupe + " / qte " + qte + " / lignes " + SQLUtils.format(docLineList);
        }

        /**
         * A non-static inner class, so each instance is tied to the EnsembleFormater that created
         * it; one instance may fill several list slots.
         */
        public class DocLineSoft{
            public long idDocLine;
            public BigDecimal pu;
            public DocLineSoft(long idDocLine, BigDecimal pu){
                this.idDocLine = idDocLine;
                this.pu = pu;
            }

            @Override
            public String toString() {
                return " idDocLine " + idDocLine + " / pu " + pu;
            }
        }
    }
}
