package fr.zalritia.core.connecteurs.esb2.factory.configuration;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.esb2.LMBMessageResult;
import fr.zalritia.core.connecteurs.esb2.factory.LMBFactory;
import fr.zalritia.core.utils.GetterUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Factories des fonctions de scan rapide : chaque message est une fonction ({"fonction", "actif",
 * "criteres"}) rangée dans la liste JSON de la variable de configuration, à la place de celle de
 * même nom. Poser la variable recharge les fonctions.
 */
public class ScanRapideFactories {

	private static final String FONCTION = "fonction";

	abstract static class ScanRapideFactory implements LMBFactory<Object> {

		protected abstract RoverCashVariable<JSONArray> getVariable();

		@Override
		public LMBMessageResult update(final JSONObject data) {
			return apply(data, true);
		}

		@Override
		public LMBMessageResult delete(final JSONObject data) {
			return apply(data, false);
		}

		private LMBMessageResult apply(final JSONObject data, final boolean keep) {
			LMBMessageResult result = new LMBMessageResult(LMBMessageResult.MessageResultType.OTHER, null);
			result.setMessageTraited(new Runnable() {
				@Override
				public void run() {
					String name = GetterUtil.getString(data, FONCTION);
					JSONArray current = getVariable().get();
					JSONArray next = new JSONArray();
					for (int i = 0; current != null && i < current.length(); i++) {
						JSONObject entry = current.optJSONObject(i);
						if (entry != null && !name.equals(GetterUtil.getString(entry, FONCTION))) {
							next.put(entry);
						}
					}
					if (keep) {
						next.put(data);
					}
					MappingManager.getInstance().setVariableValue(getVariable(), next);
				}
			});
			return result;
		}
	}

	/** "paiement_scan_rapide" : fonctions de paiement par QR code. */
	public static class PaimentQRCodeFactory extends ScanRapideFactory {
		@Override
		protected RoverCashVariable<JSONArray> getVariable() {
			return RoverCashVariableInstance.PAIMENT_SCAN_RAPIDE;
		}
	}

	/** "panier_scan_rapide" : fonctions de la recherche universelle du panier. */
	public static class RechercheUniverselleFactory extends ScanRapideFactory {
		@Override
		protected RoverCashVariable<JSONArray> getVariable() {
			return RoverCashVariableInstance.PANIER_SCAN_RAPIDE;
		}
	}
}
