/*
 * Maps "tiroir_caisse_motif_ouverture" messages to rows of tiroir_caisse_motifs_ouverture keyed by
 * id_motif_ouverture_caisse, written through TableFactory.
 */
package fr.zalritia.core.connecteurs.esb2.factory.configuration;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "tiroir_caisse_motif_ouverture" : lignes de la table tiroir_caisse_motifs_ouverture.
 */
public class MotifOuvertureTiroirFactory extends TableFactory {

	public MotifOuvertureTiroirFactory() {
		super("tiroir_caisse_motifs_ouverture", "id_motif_ouverture_caisse");
	}
}
