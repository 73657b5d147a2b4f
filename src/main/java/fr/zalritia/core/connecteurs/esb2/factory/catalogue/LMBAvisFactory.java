package fr.zalritia.core.connecteurs.esb2.factory.catalogue;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "avis" : lignes de la table avis_articles.
 */
public class LMBAvisFactory extends TableFactory {

	public LMBAvisFactory() {
		super("avis_articles", "id_avis");
	}
}
