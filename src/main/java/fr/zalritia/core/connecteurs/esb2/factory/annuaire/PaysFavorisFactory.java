package fr.zalritia.core.connecteurs.esb2.factory.annuaire;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "pays_favoris" : lignes de la table pays.
 */
public class PaysFavorisFactory extends TableFactory {

	public PaysFavorisFactory() {
		super("pays", "id_pays");
	}
}
