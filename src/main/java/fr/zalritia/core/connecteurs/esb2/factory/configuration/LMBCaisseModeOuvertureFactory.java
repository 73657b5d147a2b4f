/*
 * Maps "caisses_terminaux_modes_ouverture" messages to rows of the table of that name, keyed by
 * id_caisse_terminal_mode_ouverture, written through TableFactory.
 */
package fr.zalritia.core.connecteurs.esb2.factory.configuration;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "caisses_terminaux_modes_ouverture" : lignes de la table caisses_terminaux_modes_ouverture.
 */
public class LMBCaisseModeOuvertureFactory extends TableFactory {

	public LMBCaisseModeOuvertureFactory() {
		super("caisses_terminaux_modes_ouverture", "id_caisse_terminal_mode_ouverture");
	}
}
