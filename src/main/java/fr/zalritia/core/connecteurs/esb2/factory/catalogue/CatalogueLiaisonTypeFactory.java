/*
 * Maps "catalogue_liaisons_type" messages to rows of catalogue_liaisons_types keyed by
 * id_article_liaison_type, written through TableFactory.
 */
package fr.zalritia.core.connecteurs.esb2.factory.catalogue;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "catalogue_liaisons_type" : lignes de la table catalogue_liaisons_types.
 */
public class CatalogueLiaisonTypeFactory extends TableFactory {

	public CatalogueLiaisonTypeFactory() {
		super("catalogue_liaisons_types", "id_article_liaison_type");
	}
}
