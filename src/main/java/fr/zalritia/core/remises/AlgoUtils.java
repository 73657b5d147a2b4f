/*
 * Two small value holders used by the discount algorithm: a quantity that can be switched off, and
 * a base amount paired with its discount amount.
 */
package fr.zalritia.core.remises;

import java.math.BigDecimal;

class AlgoUtils {
    static class TmpQte {

        /**
         * When manage is false, the stored quantity is ignored and one is used instead.
         */
        BigDecimal getQte() {
            return manage ? qte : BigDecimal.ONE;
        }

        boolean manage;
        BigDecimal qte;

        public TmpQte(boolean manage, BigDecimal qte) {
            this.manage = manage;
            this.qte = qte;
        }
    }

    static class TempMontant {
        /**
         * The amount the discount is computed from; remiseAmt is the discount taken from it.
         */
        BigDecimal montantApplique;
        BigDecimal remiseAmt;

        public TempMontant(BigDecimal montantApplique, BigDecimal remiseAmt) {
            this.montantApplique = montantApplique;
            this.remiseAmt = remiseAmt;
        }
    }


}
