package fr.zalritia.core.connecteurs.esb2.factory.configuration;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "mode_livraison" : lignes de la table livraison_modes.
 */
public class LMBModeLivraisonFactory extends TableFactory {

	public LMBModeLivraisonFactory() {
		super("livraison_modes", "id_livraison_mode");
	}
}
