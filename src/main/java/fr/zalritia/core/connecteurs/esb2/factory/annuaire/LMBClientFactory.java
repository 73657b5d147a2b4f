package fr.zalritia.core.connecteurs.esb2.factory.annuaire;

import fr.zalritia.core.connecteurs.esb2.LMBMessageResult;
import fr.zalritia.core.connecteurs.esb2.factory.FactoryUtils;
import fr.zalritia.core.connecteurs.esb2.factory.LMBFactory;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.utils.GetterUtil;

import org.json.JSONObject;

/**
 * Messages "client" : le client du back office est écrit (ou supprimé) dans la base de la caisse.
 */
public class LMBClientFactory implements LMBFactory<LMBClient> {

	@Override
	public LMBMessageResult update(JSONObject data) {
		// The data constructor also fills the fields that the client writes its columns from.
		return new LMBMessageResult(LMBMessageResult.MessageResultType.INSERT_OR_UPDATE, new LMBClient(FactoryUtils.jsonToMap(data)));
	}

	@Override
	public LMBMessageResult delete(JSONObject data) {
		LMBClient client = new LMBClient();
		client.setKeyValue(GetterUtil.getLong(data, Client.PRIMARY));
		return new LMBMessageResult(LMBMessageResult.MessageResultType.DELETED, client);
	}
}
