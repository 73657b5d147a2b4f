package fr.zalritia.core.connecteurs.esb2.factory.inventaire;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "inventaire" : lignes de la table inventaires.
 */
public class InventaireFactory extends TableFactory {

	public InventaireFactory() {
		super("inventaires", "id_inventaire");
	}
}
