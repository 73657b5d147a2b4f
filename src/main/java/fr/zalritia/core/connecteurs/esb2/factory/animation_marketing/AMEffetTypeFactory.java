package fr.zalritia.core.connecteurs.esb2.factory.animation_marketing;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "am_effet_type" : lignes de la table am_effets_types.
 */
public class AMEffetTypeFactory extends TableFactory {

	public AMEffetTypeFactory() {
		super("am_effets_types", "id_am_effet_type");
	}
}
