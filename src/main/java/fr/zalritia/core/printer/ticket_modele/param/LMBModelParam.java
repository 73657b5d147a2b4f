/*
 * Groups two interfaces a model param can implement to supply expense-note amounts and payments,
 * or a barcode string.
 */
package fr.zalritia.core.printer.ticket_modele.param;

import fr.zalritia.core.model.payment.reglements.Reglement;

import java.math.BigDecimal;
import java.util.List;

public class LMBModelParam {

    /**
     * TotalTicketWrapperBloc takes its TTC, HT and discount amounts from an implementer instead of
     * the document.
     */
    public interface ModelParamNoteFrais {
        public BigDecimal modifyMontant(BigDecimal montan);

        public List<Reglement> getReglements();

        public BigDecimal getTotalTTC();

        public BigDecimal getTotalHT();
    }

    public interface ModelParamWithCodeBarre {
        public String getCodeBarre();
    }

}
