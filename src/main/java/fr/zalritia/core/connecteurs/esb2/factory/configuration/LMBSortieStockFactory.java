package fr.zalritia.core.connecteurs.esb2.factory.configuration;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "sortie_stock" : lignes de la table sorties_stock.
 */
public class LMBSortieStockFactory extends TableFactory {

	public LMBSortieStockFactory() {
		super("sorties_stock", "id_sortie_stock");
	}
}
