/*
 * Makes the non_paye payment type never active by default, and leaves every other type to the
 * inherited default rule.
 */
package fr.zalritia.rovercash.roverCashUtils;

import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementUtils;

public class RCReglementUtils extends ReglementUtils {

    @Override
    protected boolean isDefaultActivated(ReglementMode reglementMode) {
        switch (reglementMode.getReglementTypes()) {
            case non_paye:
                return false;
            default:
                return super.isDefaultActivated(reglementMode);
        }
    }

}
