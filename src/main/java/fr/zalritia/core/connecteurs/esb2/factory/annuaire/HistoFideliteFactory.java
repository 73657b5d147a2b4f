package fr.zalritia.core.connecteurs.esb2.factory.annuaire;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "histo_fidelite" : lignes de la table fidelite_histo.
 */
public class HistoFideliteFactory extends TableFactory {

	public HistoFideliteFactory() {
		super("fidelite_histo", "id_fidelite_histo");
	}
}
