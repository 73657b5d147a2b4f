package fr.zalritia.core.connecteurs.esb2.factory.catalogue;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "marque" : lignes de la table catalogue_marques.
 */
public class LMBBrandFactory extends TableFactory {

	public LMBBrandFactory() {
		super("catalogue_marques", "id_marque");
	}
}
