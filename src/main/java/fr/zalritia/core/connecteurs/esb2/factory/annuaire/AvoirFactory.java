package fr.zalritia.core.connecteurs.esb2.factory.annuaire;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "avoir_client" : lignes de la table clients_avoirs.
 */
public class AvoirFactory extends TableFactory {

	public AvoirFactory() {
		super("clients_avoirs", "id_client_avoir");
	}
}
