package fr.zalritia.core.connecteurs.esb2.factory.animation_marketing;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "am_condition_type" : lignes de la table am_conditions_types.
 */
public class AMConditionsTypesFactory extends TableFactory {

	public AMConditionsTypesFactory() {
		super("am_conditions_types", "id_am_condition_type");
	}
}
