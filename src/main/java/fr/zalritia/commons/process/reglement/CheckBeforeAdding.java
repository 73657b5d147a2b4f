package fr.zalritia.commons.process.reglement;

import android.app.Activity;

import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.Reglements;

import java.math.BigDecimal;

/**
 * Check run by every payment popup before it adds a payment: the document's rules decide whether
 * the amount can be taken with this mode (minimum, maximum, client information or alert), and
 * CompleteNeedingAfterReglementProcess asks what is missing before telling the listener to add
 * the payment, or not.
 */
public class CheckBeforeAdding {

    public static void checkAddReglement(Activity activity, LMDocument document, ReglementMode reglementMode, BigDecimal amount, CompleteNeedingAfterReglementProcess.OnCompleteNeedingListener listener) {
        Reglements.ResultAddReglement result = document.getReglements().canAddReglement(reglementMode, amount, document.isRefund());
        ReglementsNeedingInfos infos = new ReglementsNeedingInfos(reglementMode, amount, result);
        new CompleteNeedingAfterReglementProcess(activity, document, infos, listener).start();
    }
}
