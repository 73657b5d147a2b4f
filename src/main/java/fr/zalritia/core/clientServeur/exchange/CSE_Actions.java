package fr.zalritia.core.clientServeur.exchange;

import fr.zalritia.core.clientServeur.devices.TabletDevice;
import fr.zalritia.core.clientServeur.devices.TabletDeviceHolder;
import fr.zalritia.core.clientServeur.services.PadMasterService;

import org.json.JSONObject;

/**
 * Questions bloquantes d'une caisse esclave au maître.
 */
public class CSE_Actions {

	/** Vérifie que le maître répond ; le délai de réponse est mesuré par le daemon. */
	public static class Ping extends ClientServerExchange.BlockingAction {

		public Ping() {
		}

		@Override
		public boolean isBlocking() {
			return false;
		}

		@Override
		public boolean isPing() {
			return true;
		}

		@Override
		public long getTimeOut() {
			return 5000;
		}

		@Override
		protected String generateBody() {
			return "";
		}

		@Override
		protected String recepteurCreateResponse(String body) {
			return "pong";
		}

		@Override
		protected Object emetteurManageResponseBody(String body) {
			return "pong".equals(body);
		}
	}

	/**
	 * Demande d'appairage : la caisse envoie son identité (uuid, libellé, type, port d'écoute) au
	 * maître qui l'accepte s'il attend ce terminal. La réponse est le libellé du maître.
	 */
	public static class Connect extends ClientServerExchange.BlockingAction {

		public Connect() {
		}

		@Override
		protected String generateBody() {
			return TabletDeviceHolder.getInstance().getDevice().toJSON().toString();
		}

		@Override
		protected String recepteurCreateResponse(String body) {
			try {
				TabletDevice device = TabletDevice.fromJSON(new JSONObject(body));
				return PadMasterService.getInstance().onConnectRequest(device) ? ClientServerExchange.ACK : "refused";
			} catch (Exception e) {
				return "refused";
			}
		}

		@Override
		protected Object emetteurManageResponseBody(String body) {
			return ClientServerExchange.ACK.equals(body);
		}
	}
}
