package fr.zalritia.core.connecteurs.esb2.factory.configuration;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "devise" : lignes de la table devises.
 */
public class DeviseFactory extends TableFactory {

	public DeviseFactory() {
		super("devises", "id_devise");
	}
}
