package fr.zalritia.core.model.fidelity;

import java.math.BigDecimal;

/**
 * A rule that trades an amount (ratio) for a number of points.
 */
public interface RatioRule {
    BigDecimal getRatio();

    BigDecimal getNbPoints();

    /** Name of the amount in the rule's settings. */
    String getRatioKey();
}
