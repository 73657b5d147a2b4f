package fr.zalritia.core.caisse;

import fr.zalritia.core.model.payment.ReglementType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contenu compté (ou théorique) d'un type de règlement : par devise, la liste des éléments
 * (montant unitaire × quantité), et les règlements individuels (chèques, bons...) qui y figurent.
 */
public class ControleReglementType {

    private final long reglementTypeID;
    private Map<Long, List<ControleReglementElement>> controle = new HashMap<>();
    private final List<ControleReglement> reglements = new ArrayList<>();

    public ControleReglementType(long reglementTypeID) {
        this.reglementTypeID = reglementTypeID;
    }

    public long getReglementTypeID() {
        return reglementTypeID;
    }

    public Map<Long, List<ControleReglementElement>> get() {
        return controle;
    }

    public Map<Long, List<ControleReglementElement>> getControle() {
        return controle;
    }

    public void setControle(Map<Long, List<ControleReglementElement>> controle) {
        this.controle = controle != null ? controle : new HashMap<Long, List<ControleReglementElement>>();
    }

    public List<ControleReglementElement> getControleByDevise(long idDevise) {
        List<ControleReglementElement> elements = controle.get(idDevise);
        return elements != null ? elements : new ArrayList<ControleReglementElement>();
    }

    private List<ControleReglementElement> elementsOf(long idDevise) {
        List<ControleReglementElement> elements = controle.get(idDevise);
        if (elements == null) {
            elements = new ArrayList<>();
            controle.put(idDevise, elements);
        }
        return elements;
    }

    /**
     * Ajoute qte fois le montant dans la devise : la quantité s'ajoute à celle d'un élément de même
     * montant (sans code-barre ni opérateur), sinon un élément est créé.
     */
    public void add(long idDevise, BigDecimal montant, int qte) {
        List<ControleReglementElement> elements = elementsOf(idDevise);
        ControleReglementElement existing = null;
        for (ControleReglementElement element : elements) {
            if (element.getMontant() != null && element.getMontant().compareTo(montant) == 0
                    && element.getOperateur() == null && element.getCodeBarre() == null) {
                existing = element;
                break;
            }
        }
        if (existing == null) {
            elements.add(new ControleReglementElement(montant, qte));
        } else {
            existing.setQuantite(existing.getQuantite() + qte);
        }
    }

    public void addReglement(String uuidReglement, long idReglement, long idReglementType, BigDecimal montant, long idDevise) throws ControleDeCaisse.NoEspecesException {
        addReglement(uuidReglement, idReglement, idReglementType, montant, idDevise, null, null);
    }

    /**
     * Un règlement individuel : gardé dans la liste des règlements et compté dans sa devise. Les
     * espèces ne se comptent pas règlement par règlement.
     */
    public void addReglement(String uuidReglement, long idReglement, long idReglementType, BigDecimal montant, long idDevise, String codeBarre, String operateur) throws ControleDeCaisse.NoEspecesException {
        if (idReglementType == ReglementType.getEspeceEntrantID() || idReglementType == ReglementType.getEspeceSortantID()) {
            throw new ControleDeCaisse.NoEspecesException();
        }
        reglements.add(new ControleReglement(uuidReglement, idReglement, idReglementType, montant, idDevise, codeBarre, operateur));
        elementsOf(idDevise).add(new ControleReglementElement(montant, 1, codeBarre, operateur));
    }

    /**
     * Rattache des règlements existants (ceux du tiroir) sans toucher aux montants comptés : une
     * opération sur ce type se fait alors règlement par règlement.
     */
    public void addReglementList(List<ControleReglement> toAdd) {
        for (ControleReglement reglement : toAdd) {
            reglements.add(new ControleReglement(reglement));
        }
    }

    public List<ControleReglement> getReglements() {
        return reglements;
    }

    public List<Long> getReglementsID() {
        List<Long> ids = new ArrayList<>();
        for (ControleReglement reglement : reglements) {
            ids.add(reglement.getReglementID());
        }
        return ids;
    }

    public BigDecimal getTotalByDevise(long idDevise) {
        BigDecimal total = BigDecimal.ZERO;
        List<ControleReglementElement> elements = controle.get(idDevise);
        if (elements != null) {
            for (ControleReglementElement element : elements) {
                if (element.getMontant() != null && element.getQuantite() != null) {
                    total = total.add(element.getTotal());
                }
            }
        }
        return total;
    }

    public Map<Long, BigDecimal> getTotalsByDevises() {
        Map<Long, BigDecimal> totals = new HashMap<>();
        for (Long idDevise : controle.keySet()) {
            totals.put(idDevise, getTotalByDevise(idDevise));
        }
        return totals;
    }
}
