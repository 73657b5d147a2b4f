/*
 * Keeps a running total per pair of currency id and payment type id inside a plain list, one entry
 * per pair. put takes an OperationsDeCaisse.Move and either adds its value to the matching entry
 * or appends a new entry that starts at the move's value. Equality and hashing look only at the
 * two ids, so list lookups such as contains match an entry whatever its current total.
 */
package fr.zalritia.core.caisse;

import java.util.Objects;

import java.math.BigDecimal;
import java.util.List;

public class CaisseReglementDeviseTotal {

    private long idDevise;
    private long idTypeReglement;
    private BigDecimal total;

    public CaisseReglementDeviseTotal(long dev, long typeRegl) {
        this(dev, typeRegl, BigDecimal.ZERO);
    }

    public CaisseReglementDeviseTotal(long dev, long typeRegl, BigDecimal total) {
        idDevise = dev;
        idTypeReglement = typeRegl;
        this.total = total;
    }


    /**
     * Example: the list holds (devise 1, type 2, 10.00) and the move is devise 1, type 2, value
     * 5.50, so contains finds the zero-total probe equal and the entry becomes 15.50. An unmatched
     * move is appended with its own value as the total.
     */
    public static void put(List<CaisseReglementDeviseTotal> totalDeviseReglResult, OperationsDeCaisse.Move move){
        if(totalDeviseReglResult.contains(new CaisseReglementDeviseTotal(move.devise.getKeyValue(), move.type.getKeyValue()))){
            CaisseReglementDeviseTotal caisseReglementDeviseTotal = getElementInList(totalDeviseReglResult, move.devise.getKeyValue(), move.type.getKeyValue());
            caisseReglementDeviseTotal.setTotal(caisseReglementDeviseTotal.getTotal().add(move.value));
        }else{
            totalDeviseReglResult.add(new CaisseReglementDeviseTotal(move.devise.getKeyValue(), move.type.getKeyValue(), move.value));
        }
    }


    public long getIdDevise() {
        return idDevise;
    }

    public long getIdTypeReglement() {
        return idTypeReglement;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    /**
     * The total is left out on purpose, so two entries with different totals but the same ids are
     * equal, which the contains probe in put depends on.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CaisseReglementDeviseTotal that = (CaisseReglementDeviseTotal) o;
        return idDevise == that.idDevise && idTypeReglement == that.idTypeReglement;
    }

    @Override
    public int hashCode() {
        return Objects.hash(idDevise, idTypeReglement);
    }


    /**
     * Returns the first entry with both ids. When none matches, a new zero-total entry is returned
     * but not added to the list, so changing it leaves the list untouched; put only calls this
     * after contains has succeeded.
     */
    public static CaisseReglementDeviseTotal getElementInList(List<CaisseReglementDeviseTotal> list, long idDevise, long idTypeReglement) {
        for (CaisseReglementDeviseTotal caisseReglementDeviseTotal : list) {
            if (caisseReglementDeviseTotal.getIdDevise() == idDevise && caisseReglementDeviseTotal.idTypeReglement == idTypeReglement) {
                return caisseReglementDeviseTotal;
            }
        }
        return new CaisseReglementDeviseTotal(idDevise, idTypeReglement, BigDecimal.ZERO);
    }
}
