package fr.zalritia.core.connecteurs.esb2.factory.configuration;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "taxe" : lignes de la table taxes.
 */
public class LMBTaxesFactory extends TableFactory {

	public LMBTaxesFactory() {
		super("taxes", "id_taxe");
	}
}
