package fr.zalritia.core.connecteurs.esb2.factory.vente;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "ventes_motifs_retour" : lignes de la table ventes_motifs_retour.
 */
public class LMBVentesMotifsRetourFactory extends TableFactory {

	public LMBVentesMotifsRetourFactory() {
		super("ventes_motifs_retour", "id_vente_motif_retour");
	}
}
