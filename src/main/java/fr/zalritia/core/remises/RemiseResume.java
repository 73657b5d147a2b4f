package fr.zalritia.core.remises;

import java.math.BigDecimal;
import java.util.List;

/**
 * Cumul des remises d'un même code sur une période : le nombre de fois où elle a été appliquée et
 * le montant TTC total.
 */
public class RemiseResume {

    private final Remise remise;
    private int qte;
    private BigDecimal montant = BigDecimal.ZERO;

    public RemiseResume(Remise remise) {
        this.remise = remise;
    }

    /**
     * Ajoute chaque remise au résumé de son code (et de son origine), créé au premier passage.
     */
    public static void generateRemiseResumes(List<RemiseResume> resumes, List<Remise> remises) {
        for (Remise remise : remises) {
            RemiseResume resume = null;
            for (RemiseResume r : resumes) {
                if (r.remise.origine == remise.origine && String.valueOf(r.remise.getCodeRemise()).equals(String.valueOf(remise.getCodeRemise()))) {
                    resume = r;
                    break;
                }
            }
            if (resume == null) {
                resume = new RemiseResume(remise);
                resumes.add(resume);
            }
            resume.qte++;
            resume.montant = resume.montant.add(remise.getMontantTTC());
        }
    }

    public Remise getRemise() {
        return remise;
    }

    public int getQte() {
        return qte;
    }

    public BigDecimal getMontant() {
        return montant;
    }
}
