package fr.zalritia.core.connecteurs.esb2.factory.animation_marketing;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "am_liste" : lignes de la table am_listes.
 */
public class AMListeFactory extends TableFactory {

	public AMListeFactory() {
		super("am_listes", "id_am_liste");
	}
}
