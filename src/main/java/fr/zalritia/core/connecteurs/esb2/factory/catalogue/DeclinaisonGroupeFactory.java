/*
 * Maps "declinaison_groupe" messages to rows of articles_declinaisons_groupes keyed by
 * id_declinaison_groupe, written through TableFactory.
 */
package fr.zalritia.core.connecteurs.esb2.factory.catalogue;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "declinaison_groupe" : lignes de la table articles_declinaisons_groupes.
 */
public class DeclinaisonGroupeFactory extends TableFactory {

	public DeclinaisonGroupeFactory() {
		super("articles_declinaisons_groupes", "id_declinaison_groupe");
	}
}
