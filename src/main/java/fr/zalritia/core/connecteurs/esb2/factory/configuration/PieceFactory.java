package fr.zalritia.core.connecteurs.esb2.factory.configuration;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "pieces" : lignes de la table pieces.
 */
public class PieceFactory extends TableFactory {

	public PieceFactory() {
		super("pieces", "id_piece");
	}
}
