package fr.zalritia.core.connecteurs.esb2.factory.configuration;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "pieces_types" : lignes de la table pieces_types.
 */
public class PieceTypeFactory extends TableFactory {

	public PieceTypeFactory() {
		super("pieces_types", "id_piece_type");
	}
}
