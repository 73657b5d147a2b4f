package fr.zalritia.core.connecteurs.esb2.factory.catalogue;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "liste_article" : lignes de la table listes_articles.
 */
public class ListeArticleFactory extends TableFactory {

	public ListeArticleFactory() {
		super("listes_articles", "id_liste_article");
	}
}
