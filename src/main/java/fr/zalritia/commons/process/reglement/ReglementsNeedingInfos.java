package fr.zalritia.commons.process.reglement;

import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.Reglements;

import java.math.BigDecimal;

/**
 * A payment about to be added and what the document's rules answered to it (canAddReglement):
 * CompleteNeedingAfterReglementProcess asks what the answer needs.
 */
public class ReglementsNeedingInfos {

    private final ReglementMode reglementMode;
    private final BigDecimal amount;
    private final Reglements.ResultAddReglement resultAddReglement;

    public ReglementsNeedingInfos(ReglementMode reglementMode, BigDecimal amount, Reglements.ResultAddReglement resultAddReglement) {
        this.reglementMode = reglementMode;
        this.amount = amount;
        this.resultAddReglement = resultAddReglement;
    }

    public ReglementMode getReglementMode() {
        return reglementMode;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public Reglements.ResultAddReglement getResultAddReglement() {
        return resultAddReglement;
    }
}
