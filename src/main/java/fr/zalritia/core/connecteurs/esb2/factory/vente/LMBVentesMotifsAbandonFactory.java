package fr.zalritia.core.connecteurs.esb2.factory.vente;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "ventes_motifs_abandon" : lignes de la table ventes_motifs_abandon.
 */
public class LMBVentesMotifsAbandonFactory extends TableFactory {

	public LMBVentesMotifsAbandonFactory() {
		super("ventes_motifs_abandon", "id_vente_motif_abandon");
	}
}
