package fr.zalritia.core.connecteurs.esb2.factory.configuration;

import fr.zalritia.core.connecteurs.esb2.LMBMessageResult;
import fr.zalritia.core.connecteurs.esb2.factory.TableFactory;

import org.json.JSONObject;

/**
 * Messages "permission" : lignes de la table permissions. Écrites dès la lecture du message : les
 * messages "user" du même lot lisent leurs permissions dans cette table (LMBVendeurFactory).
 */
public class LMBPermissionFactory extends TableFactory {

	public LMBPermissionFactory() {
		super("permissions", "id_permission");
	}

	@Override
	public LMBMessageResult update(JSONObject data) {
		write(data);
		return new LMBMessageResult(LMBMessageResult.MessageResultType.OTHER, null);
	}
}
