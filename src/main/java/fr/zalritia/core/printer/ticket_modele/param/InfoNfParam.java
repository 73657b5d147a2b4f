package fr.zalritia.core.printer.ticket_modele.param;

import fr.zalritia.core.nf525.object.TicketInfosNF;

import java.util.HashMap;

/**
 * Parametres d'un ticket soumis a la norme NF 525 : ses informations NF (signature, entete), s'il
 * est un duplicata, et le numero de la premiere ligne imprimee de chaque partie tracee (articles,
 * total, TVA, client).
 */
public class InfoNfParam extends LMBModelParam {

    public enum TypeLine {
        ARTICLE,
        MONTANT_TOTAL,
        TOTAL_TVA,
        CLIENT
    }

    private final TicketInfosNF ticketInfosNF;
    private final boolean duplicata;
    private final HashMap<TypeLine, Integer> numLines = new HashMap<>();

    public InfoNfParam(TicketInfosNF ticketInfosNF, boolean duplicata) {
        this.ticketInfosNF = ticketInfosNF;
        this.duplicata = duplicata;
    }

    public TicketInfosNF getTicketInfosNF() {
        return ticketInfosNF;
    }

    public boolean isDuplicata() {
        return duplicata;
    }

    /** Garde le numero de la premiere ligne de ce type ; les suivantes ne le changent pas. */
    public void addinfoArticle(TypeLine type, int numLine) {
        if (!numLines.containsKey(type)) {
            numLines.put(type, numLine);
        }
    }

    public HashMap<TypeLine, Integer> getNumLinesArticles() {
        return numLines;
    }
}
