package fr.zalritia.core.connecteurs.esb2.factory.catalogue;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "tarif" : lignes de la table tarifs.
 */
public class LMBTarifsFactory extends TableFactory {

	public LMBTarifsFactory() {
		super("tarifs", "id_tarif");
	}
}
