/*
 * Groups one or more document lines for one article on a printed ticket, keeping the first line's
 * unit price and a running quantity, while the printed amount is summed from every grouped line.
 */
package fr.zalritia.core.printer.ticket_modele;

import fr.zalritia.core.model.document.LMBDocLineStandard;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ArticleLinePrint {

    public LMBDocLineStandard mainLine;
    public List<LMBDocLineStandard> lines = new ArrayList<>();
    public BigDecimal pu;
    public BigDecimal qteTotal;

    public ArticleLinePrint(LMBDocLineStandard mainLine, BigDecimal quantite) {
        this.mainLine = mainLine;
        lines.add(mainLine);
        this.qteTotal = quantite;
        this.pu = mainLine.getPu();
    }

    public ArticleLinePrint(LMBDocLineStandard line){
        this(line, line.getQuantity());
    }

    /**
     * Adds the line's own quantity to the running total; the unit price stays the one taken from
     * the main line.
     */
    public void add(LMBDocLineStandard line) {
        lines.add(line);
        qteTotal =  qteTotal.add(line.getQuantity());
    }

    public void setQte(BigDecimal quantite) {
        this.qteTotal = quantite;
    }

    public BigDecimal getTotalAmt(){
        return getTotalAmt(true);
    }

    /**
     * Sums every grouped line's amount, including tax when ttc is true; the no-argument overload
     * passes true.
     */
    public BigDecimal getTotalAmt(boolean ttc){
        BigDecimal amt = BigDecimal.ZERO;
        for(LMBDocLineStandard docLine : lines){
            amt = amt.add(docLine.getMontant(ttc));
        }
        return amt;
    }

}
