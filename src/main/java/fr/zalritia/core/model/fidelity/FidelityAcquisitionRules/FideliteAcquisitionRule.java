package fr.zalritia.core.model.fidelity.FidelityAcquisitionRules;

import android.os.Parcel;

import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.fidelity.FidelityRule;
import fr.zalritia.core.model.fidelity.fidelityDetails.ResumeAcquisition;

import java.math.BigDecimal;

/**
 * How a document earns loyalty points.
 */
public abstract class FideliteAcquisitionRule extends FidelityRule {

    public FideliteAcquisitionRule() {
        super();
    }

    protected FideliteAcquisitionRule(Parcel in) {
        super(in);
    }

    /** Points the document earns. */
    public abstract BigDecimal getNbPointsToWin(LMDocument doc);

    /** Points the document earns, with how they were counted. */
    public abstract ResumeAcquisition getAcquisitionResumeFor(LMDocument doc);
}
