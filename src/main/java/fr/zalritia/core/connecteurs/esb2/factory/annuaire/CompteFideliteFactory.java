package fr.zalritia.core.connecteurs.esb2.factory.annuaire;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "compte_fidelite" : lignes de la table fidelite_comptes.
 */
public class CompteFideliteFactory extends TableFactory {

	public CompteFideliteFactory() {
		super("fidelite_comptes", "id_fidelite_compte");
	}
}
