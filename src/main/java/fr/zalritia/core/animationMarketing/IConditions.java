/*
 * Groups callback interfaces for marketing-animation conditions, each taking the document plus an
 * identifier or totals and returning matching line ids, a nullable coupon, a pass/fail result or
 * an EnsembleManager.
 */
package fr.zalritia.core.animationMarketing;

import fr.zalritia.core.model.document.LMDocument;

import java.util.List;

import javax.annotation.Nullable;

public class IConditions {
    public interface effectOnLines{
        List<Long> getMatchinLineIds(LMDocument document, long idIdentifier);
    }

    public interface ConditionWithCoupon{
        @Nullable
        String getCoupon(LMDocument document, long idIdentifier);
    }

    public interface ConditionMontant {
        boolean isOk(LMDocument lmDocument, long montantTotal, long montantTotalanimated);
    }

    public interface manageEffetEnsembles{
        EnsembleManager getManagedEnsemble(LMDocument document, Long idIdentifier);
    }
}
