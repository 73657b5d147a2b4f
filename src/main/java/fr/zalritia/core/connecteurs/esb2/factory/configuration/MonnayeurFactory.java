package fr.zalritia.core.connecteurs.esb2.factory.configuration;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "peripherique_monnayeur" : lignes de la table peripheriques_monnayeur.
 */
public class MonnayeurFactory extends TableFactory {

	public MonnayeurFactory() {
		super("peripheriques_monnayeur", "id_monnayeur");
	}
}
