package fr.zalritia.core.connecteurs.esb2.factory.catalogue;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "stock" : lignes de la table stocks.
 */
public class LMBStockFactory extends TableFactory {

	public LMBStockFactory() {
		super("stocks", "id_stock");
	}
}
