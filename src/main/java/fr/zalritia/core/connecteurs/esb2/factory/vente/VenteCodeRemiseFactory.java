package fr.zalritia.core.connecteurs.esb2.factory.vente;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "code_remise" : lignes de la table ventes_codes_remises.
 */
public class VenteCodeRemiseFactory extends TableFactory {

	public VenteCodeRemiseFactory() {
		super("ventes_codes_remises", "id_code_remise");
	}
}
