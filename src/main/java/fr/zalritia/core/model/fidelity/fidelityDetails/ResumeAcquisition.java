package fr.zalritia.core.model.fidelity.fidelityDetails;

import java.math.BigDecimal;

/**
 * Points earned by a document and how they were counted (e.g. "(2.50*10)").
 */
public class ResumeAcquisition {
    private final BigDecimal wonPoints;
    private final String detail;

    public ResumeAcquisition(BigDecimal wonPoints, String detail) {
        this.wonPoints = wonPoints;
        this.detail = detail;
    }

    public BigDecimal getWonPoints() {
        return wonPoints;
    }

    public String getDetail() {
        return detail;
    }
}
