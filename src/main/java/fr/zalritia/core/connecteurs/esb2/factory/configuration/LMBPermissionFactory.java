package fr.zalritia.core.connecteurs.esb2.factory.configuration;

import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

/**
 * Messages "permission" : lignes de la table permissions.
 */
public class LMBPermissionFactory extends TableFactory {

	public LMBPermissionFactory() {
		super("permissions", "id_permission");
	}
}
