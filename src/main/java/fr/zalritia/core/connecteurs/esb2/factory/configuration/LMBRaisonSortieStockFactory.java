package fr.zalritia.core.connecteurs.esb2.factory.configuration;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "raison_sortie" : lignes de la table sorties_stock_raisons.
 */
public class LMBRaisonSortieStockFactory extends TableFactory {

	public LMBRaisonSortieStockFactory() {
		super("sorties_stock_raisons", "id_raison_sortie");
	}
}
