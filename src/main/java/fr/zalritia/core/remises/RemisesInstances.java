/*
 * Holds the discounts of one level in an ordered list and answers amount queries for it. Each
 * amount getter prefers the RemiseApplicationDetails given through setRemiseApplicationDetails,
 * and falls back to sums over the list while none is set. The add and remove methods edit the list
 * in place, and addRemise replaces any entry that isSameAs the new one. getRemises() returns the
 * live list itself, while duplicate and toJSONArray build new containers.
 */
package fr.zalritia.core.remises;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Remises d'un niveau (RemiseInstanceType) d'un objet, avec les montants de leur dernière
 * application. Tant qu'aucune application n'a eu lieu, les montants sont la somme de ceux des
 * remises.
 */
class RemisesInstances {

    private final List<Remise> remises = new ArrayList<>();
    private RemiseApplicationDetails details;

    RemisesInstances() {
    }

    RemisesInstances(List<Remise> remises) {
        this.remises.addAll(remises);
    }

    /**
     * A null array gives an empty list; detailVersion is only passed on to Remise.fromStr.
     */
    RemisesInstances(JSONArray jsonArray, int detailVersion) {
        if (jsonArray != null) {
            remises.addAll(Remise.fromStr(jsonArray, detailVersion));
        }
    }

    void setRemiseApplicationDetails(RemiseApplicationDetails details) {
        this.details = details;
    }

    BigDecimal getMontantApplique() {
        if (details != null) {
            return details.getMontantApplique();
        }
        // Without details, the applied amount is read from the first discount alone, not summed;
        // an empty list gives zero.
        return remises.isEmpty() ? BigDecimal.ZERO : remises.get(0).getMontantApplique();
    }

    BigDecimal getMontantTTC() {
        // The null list selects every origin in the overload below.
        return details != null ? details.getMontantTTC() : getMontantTTC(null);
    }

    BigDecimal getMontantHT() {
        return details != null ? details.getMontantHT() : getMontantHT(null);
    }

    BigDecimal getMontantUnitaireTTC() {
        if (details != null) {
            return details.getMontantUnitaireTTC();
        }
        BigDecimal total = BigDecimal.ZERO;
        for (Remise remise : remises) {
            total = total.add(remise.getMontantUnitaireTTC());
        }
        return total;
    }

    /**
     * Somme des remises dont l'origine est dans la liste (toutes si elle est nulle).
     */
    BigDecimal getMontantTTC(List<Remise.Origine> origines) {
        BigDecimal total = BigDecimal.ZERO;
        for (Remise remise : remises) {
            // A null list counts every discount and an empty list counts none: discounts of 5 and
            // 3 give 8 with null and 0 with an empty list.
            if (origines == null || origines.contains(remise.origine)) {
                total = total.add(remise.getMontantTTC());
            }
        }
        return total;
    }

    BigDecimal getMontantHT(List<Remise.Origine> origines) {
        BigDecimal total = BigDecimal.ZERO;
        for (Remise remise : remises) {
            if (origines == null || origines.contains(remise.origine)) {
                total = total.add(remise.getMontantHT());
            }
        }
        return total;
    }

    /**
     * Une remise identique (même origine et type) remplace celle déjà présente.
     */
    void addRemise(Remise remise) {
        // Removing first means that, among entries matching the new discount, only the new one
        // remains, placed at the end.
        removeRemise(remise);
        remises.add(remise);
    }

    void addRemises(List<Remise> toAdd) {
        for (Remise remise : toAdd) {
            addRemise(remise);
        }
    }

    void removeRemise(Remise remise) {
        // Walking backwards lets remove(i) shift the later elements without skipping a match.
        for (int i = remises.size() - 1; i >= 0; i--) {
            if (remises.get(i).isSameAs(remise)) {
                remises.remove(i);
            }
        }
    }

    void removeRemises(Remise.Origine origine) {
        for (int i = remises.size() - 1; i >= 0; i--) {
            if (remises.get(i).origine == origine) {
                remises.remove(i);
            }
        }
    }

    void removeNonAMRemises() {
        for (int i = remises.size() - 1; i >= 0; i--) {
            if (remises.get(i).origine != Remise.Origine.REMISE_AM) {
                remises.remove(i);
            }
        }
    }

    /**
     * The live list is returned, so a caller that changes it changes this object.
     */
    List<Remise> getRemises() {
        return remises;
    }

    List<Remise> getRemises(Remise.Origine origine) {
        List<Remise> result = new ArrayList<>();
        for (Remise remise : remises) {
            if (remise.origine == origine) {
                result.add(remise);
            }
        }
        return result;
    }

    boolean isEmpty() {
        return remises.isEmpty();
    }

    /**
     * Mêmes remises, valeurs comprises, quel que soit l'ordre. Avec manualyExistingRemisesFirst,
     * seules les remises hors animations marketing sont comparées (celles-ci sont recalculées).
     */
    boolean hasSameRemises(List<Remise> others, boolean manualyExistingRemisesFirst) {
        // Copies are needed because matched entries are removed from mine during the search; the
        // stored list must stay intact.
        List<Remise> mine = manualyExistingRemisesFirst ? withoutAM(remises) : new ArrayList<>(remises);
        List<Remise> theirs = manualyExistingRemisesFirst ? withoutAM(others) : new ArrayList<>(others);
        // Equal sizes, plus each of theirs consuming its own match in mine, give a one-to-one
        // pairing: [a, a, b] against [a, b, b] fails on the second b.
        if (mine.size() != theirs.size()) {
            return false;
        }
        for (Remise other : theirs) {
            boolean found = false;
            for (int i = 0; i < mine.size() && !found; i++) {
                // A match needs both the plain isSameAs check and the value check with true.
                if (mine.get(i).isSameAs(other) && mine.get(i).isSameAs(other, true)) {
                    mine.remove(i);
                    found = true;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static List<Remise> withoutAM(List<Remise> list) {
        List<Remise> result = new ArrayList<>();
        for (Remise remise : list) {
            if (remise.origine != Remise.Origine.REMISE_AM) {
                result.add(remise);
            }
        }
        return result;
    }

    /**
     * The returned list is new, and its entries come from getCopie.
     */
    List<Remise> duplicate() {
        List<Remise> result = new ArrayList<>();
        for (Remise remise : remises) {
            result.add(remise.getCopie());
        }
        return result;
    }

    JSONArray toJSONArray() {
        JSONArray array = new JSONArray();
        for (Remise remise : remises) {
            // Discounts are written in list order.
            array.put(remise.toJson());
        }
        return array;
    }
}
