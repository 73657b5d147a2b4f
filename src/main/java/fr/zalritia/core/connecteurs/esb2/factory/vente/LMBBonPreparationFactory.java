package fr.zalritia.core.connecteurs.esb2.factory.vente;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "bon_preparation" : lignes de la table bons_preparations.
 */
public class LMBBonPreparationFactory extends TableFactory {

	public LMBBonPreparationFactory() {
		super("bons_preparations", "id_bdp");
	}
}
