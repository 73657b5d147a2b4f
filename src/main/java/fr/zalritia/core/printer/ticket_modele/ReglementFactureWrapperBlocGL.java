package fr.zalritia.core.printer.ticket_modele;

/**
 * Reglements d'une facture, version GL.
 */
public class ReglementFactureWrapperBlocGL extends ReglementTicketWrapperBlocGL {

    @Override
    public BlocType getType() {
        return BlocType.ReglementFacture;
    }
}
