package fr.zalritia.core.process.animationMarketing;

/**
 * Un accord à demander au client pour qu'une animation s'applique : l'AM et le groupe de
 * conditions qui le demande, avec la réponse donnée.
 */
public class AccordsToAsk {

    public final Long idAm;
    public final Long idConditionGroupe;
    private boolean ok = false;

    public AccordsToAsk(Long idAm, Long idConditionGroupe) {
        this.idAm = idAm;
        this.idConditionGroupe = idConditionGroupe;
    }

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }
}
