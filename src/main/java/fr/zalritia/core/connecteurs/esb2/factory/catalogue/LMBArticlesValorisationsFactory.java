package fr.zalritia.core.connecteurs.esb2.factory.catalogue;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "valorisation" : lignes de la table articles_valorisations.
 */
public class LMBArticlesValorisationsFactory extends TableFactory {

	public LMBArticlesValorisationsFactory() {
		super("articles_valorisations", "id_valorisation");
	}
}
