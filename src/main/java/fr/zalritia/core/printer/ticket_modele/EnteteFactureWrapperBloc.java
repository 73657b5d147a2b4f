package fr.zalritia.core.printer.ticket_modele;

/**
 * Entete d'une facture : les memes informations que l'entete d'un ticket (caisse, date,
 * caissier, client, nombre d'articles).
 */
public class EnteteFactureWrapperBloc extends RCEnteteTicketWrapperBloc {

    @Override
    public BlocType getType() {
        return BlocType.EnteteFacture;
    }
}
