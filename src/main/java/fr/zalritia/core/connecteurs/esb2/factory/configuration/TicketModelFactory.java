package fr.zalritia.core.connecteurs.esb2.factory.configuration;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "impression_ticket_modele" : lignes de la table impression_tickets_modeles.
 */
public class TicketModelFactory extends TableFactory {

	public TicketModelFactory() {
		super("impression_tickets_modeles", "id_impression_ticket_modele");
	}
}
