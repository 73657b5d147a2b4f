package fr.zalritia.core.printer.ticket_modele.param;

import fr.zalritia.core.objectTools.LineAndQtes;

import java.util.ArrayList;
import java.util.List;

/**
 * Parametres d'un ticket cadeau : les lignes du document choisies et la quantite offerte de
 * chacune.
 */
public class TicketCadeauModelParam extends LMBModelParam {

    private final List<LineAndQtes> lineAndQtes;

    public TicketCadeauModelParam(List<LineAndQtes> lineAndQtes) {
        this.lineAndQtes = lineAndQtes == null ? new ArrayList<LineAndQtes>() : lineAndQtes;
    }

    public List<LineAndQtes> getLineAndQtes() {
        return lineAndQtes;
    }
}
