package fr.zalritia.core.connecteurs.esb2.factory.vente;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "devis" : lignes de la table devis.
 */
public class LMBDevisFactory extends TableFactory {

	public LMBDevisFactory() {
		super("devis", "id_devis");
	}
}
