package fr.zalritia.core.clientServeur;

import fr.zalritia.core.clientServeur.exchange.ClientServerExchange;
import fr.zalritia.core.model.LMBEvent;

/**
 * Objet qui, sur une caisse esclave, part vers la caisse maître au lieu du back office.
 */
public interface CSEventMaker {
	ClientServerExchange.Event getCSE(LMBEvent.Type type);
}
