package fr.zalritia.core.connecteurs.esb2.factory.configuration;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "tiroir_caisse" : lignes de la table tiroir_caisses.
 */
public class LMBTiroirCaisseFactory extends TableFactory {

	public LMBTiroirCaisseFactory() {
		super("tiroir_caisses", "id_tiroir_caisse");
	}
}
