package fr.zalritia.core.connecteurs.esb2.factory.configuration;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "magasin" : lignes de la table magasins.
 */
public class LMBMagasinFactory extends TableFactory {

	public LMBMagasinFactory() {
		super("magasins", "id_magasin");
	}
}
