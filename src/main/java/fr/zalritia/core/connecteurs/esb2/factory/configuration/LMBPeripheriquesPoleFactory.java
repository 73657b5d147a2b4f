package fr.zalritia.core.connecteurs.esb2.factory.configuration;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "peripherique_pole" : lignes de la table peripheriques_poles.
 */
public class LMBPeripheriquesPoleFactory extends TableFactory {

	public LMBPeripheriquesPoleFactory() {
		super("peripheriques_poles", "id_peripherique_pole");
	}
}
