/*
 * Describes one line of a payment count: a unit amount, a quantity and an optional barcode and
 * operator name, with a total equal to quantity times amount. Its static helpers treat a List of
 * these lines as a small keyed collection for lookup, insert or replace, delete and contains. Most
 * helpers match on amount, barcode and operator, but the get overloads compare only amount and
 * operator. Amounts are matched with BigDecimal.equals, which checks scale, so 2.0 and 2.00 count
 * as different lines.
 */
package fr.zalritia.core.caisse;

import java.util.Objects;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

public class ControleReglementElement {

    private BigDecimal montant;//Montant unitaire
    private Integer quantite;
    private String codeBarre;
    private String operateur;//ITerminalPhysiquePayement.class.name - ITerminalExternePayement.class.name

    public ControleReglementElement() {}

    public ControleReglementElement(BigDecimal montant, Integer quantite) {
        this(montant, quantite, null, null);
    }

    public ControleReglementElement(BigDecimal montant, Integer quantite, String codeBarre, String operateur){
        this.montant = montant;
        this.quantite = quantite;
        this.codeBarre = codeBarre;
        this.operateur = operateur;
    }

    public static ControleReglementElement get(List<ControleReglementElement> elems, BigDecimal montant){
        return get(elems, montant, null);
    }

    /**
     * Returns the first line whose amount and operator match, whatever its barcode, or null when
     * none does. The two-argument overload only finds lines whose operator is null.
     */
    public static ControleReglementElement get(List<ControleReglementElement> elems, BigDecimal montant, String operateur){
        for (ControleReglementElement elem: elems){
            if(elem.montant.equals(montant) && Objects.equals(elem.operateur, operateur)){
                return elem;
            }
        }
        return null;
    }

    public static void put(List<ControleReglementElement> elems, BigDecimal montant, int qte){
        put(elems, montant, qte, null, null);
    }
    /**
     * An existing line's quantity is replaced, not increased. For example, with 2.00 x 3 already
     * present, put(2.00, 5) leaves 2.00 x 5. Only when no line matches the amount, operator and
     * barcode is a new line added at the end of the list.
     */
    public static void put(List<ControleReglementElement> elems, BigDecimal montant, int qte, String codeBarre, String operateur){
        for (ControleReglementElement elem : elems) {
            if(elem.montant.equals(montant) && Objects.equals(elem.operateur, operateur) && Objects.equals(elem.codeBarre, codeBarre) ){
                elem.setQuantite(qte);
                return;
            }
        }
        elems.add(new ControleReglementElement(montant, qte, codeBarre, operateur));
    }

    public static void remove(List<ControleReglementElement> elems, BigDecimal montant){
        remove(elems, montant, null, null);
    }

    /**
     * Stops after the first match, so if the list holds duplicates, only one of them is removed.
     */
    public static void remove(List<ControleReglementElement> elems, BigDecimal montant, String codeBarre, String operateur){
        Iterator<ControleReglementElement> iterator = elems.iterator();
        while (iterator.hasNext()) {
            ControleReglementElement elem = iterator.next();
            if(elem.montant.equals(montant) && Objects.equals(elem.operateur, operateur) && Objects.equals(elem.codeBarre, codeBarre)){
                iterator.remove();
                break;
            }

        }
    }

    public static boolean contains(List<ControleReglementElement> elems, BigDecimal montant){
        return elems.contains(new ControleReglementElement(montant, 0));
    }

    /**
     * Uses a quantity-0 probe; this works because equals ignores quantity and compares only
     * amount, barcode and operator.
     */
    public static boolean contains(List<ControleReglementElement> elems, BigDecimal montant, String codeBarre, String operateur){
        return elems.contains(new ControleReglementElement(montant, 0, codeBarre, operateur));
    }

    public BigDecimal getMontant() {
        return montant;
    }

    public void setMontant(BigDecimal montant) {
        this.montant = montant;
    }

    public Integer getQuantite() {
        return quantite;
    }

    public void setQuantite(Integer quantite) {
        this.quantite = quantite;
    }

    public String getOperateur() {
        return operateur;
    }

    public String getCodeBarre() {
        return codeBarre;
    }

    public void setOperateur(String operateur) {
        this.operateur = operateur;
    }

    /**
     * Example: quantity 3 and unit amount 2.50 give 7.50. The Integer is unboxed when the
     * BigDecimal is built from it.
     */
    public BigDecimal getTotal(){
        return new BigDecimal(quantite).multiply(montant);
    }

    /**
     * True for an element made by the no-arg constructor. The barcode is not checked here.
     */
    public boolean isEmpty(){
        return montant == null && quantite == null && operateur == null;
    }

    /**
     * Quantity is not part of equality, so lines that differ only in count are equal and share a
     * hash code.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ControleReglementElement that = (ControleReglementElement) o;
        return Objects.equals(montant, that.montant) && Objects.equals(codeBarre, that.codeBarre) && Objects.equals(operateur, that.operateur);
    }

    @Override
    public int hashCode() {
        return Objects.hash(montant, codeBarre, operateur);
    }
}
