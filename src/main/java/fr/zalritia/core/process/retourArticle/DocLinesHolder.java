package fr.zalritia.core.process.retourArticle;

import fr.zalritia.core.model.document.LMBDocLineVente;

import java.math.BigDecimal;

/**
 * Une ligne de la vente source et la ligne de retour préparée pour elle, avec la quantité que le
 * vendeur retourne (négative, nulle tant qu'il n'a rien choisi) et le motif du retour.
 */
public class DocLinesHolder {

    public final LMBDocLineVente docLineOrigine;
    public final LMBDocLineVente docLineRetour;
    public BigDecimal qte = BigDecimal.ZERO;
    private long idMotifRetour = -1;

    public DocLinesHolder(LMBDocLineVente docLineOrigine, LMBDocLineVente docLineRetour) {
        this.docLineOrigine = docLineOrigine;
        this.docLineRetour = docLineRetour;
    }

    public LMBDocLineVente getDocLineOrigine() {
        return docLineOrigine;
    }

    public LMBDocLineVente getDocLineRetour() {
        return docLineRetour;
    }

    public BigDecimal getQte() {
        return qte;
    }

    public void setQte(BigDecimal qte) {
        this.qte = qte;
    }

    public long getIdMotifRetour() {
        return idMotifRetour;
    }

    public void setIdMotifRetour(long idMotifRetour) {
        this.idMotifRetour = idMotifRetour;
    }
}
