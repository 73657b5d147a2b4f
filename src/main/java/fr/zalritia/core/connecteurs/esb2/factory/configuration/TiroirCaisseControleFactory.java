/*
 * Maps "tiroir_caisse_controle" messages to rows of tiroir_caisses_controles keyed by
 * id_tiroir_caisse_controle, written through TableFactory.
 */
package fr.zalritia.core.connecteurs.esb2.factory.configuration;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "tiroir_caisse_controle" : lignes de la table tiroir_caisses_controles.
 */
public class TiroirCaisseControleFactory extends TableFactory {

	public TiroirCaisseControleFactory() {
		super("tiroir_caisses_controles", "id_tiroir_caisse_controle");
	}
}
