package fr.zalritia.core.connecteurs.esb2.factory.animation_marketing;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "am_campagne" : lignes de la table am_campagnes.
 */
public class AMCampagneFactory extends TableFactory {

	public AMCampagneFactory() {
		super("am_campagnes", "id_am_campagne");
	}
}
