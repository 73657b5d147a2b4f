package fr.zalritia.core.printer.ticket_modele;

/**
 * Lignes d'articles d'une facture, mises en page comme celles d'un ticket.
 */
public class LigneArticleFactureWrapperBloc extends LigneArticleV1TicketWrapperBloc {

    @Override
    public BlocType getType() {
        return BlocType.LignesArticlesFacture;
    }
}
