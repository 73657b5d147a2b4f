package fr.zalritia.core.clientServeur.exchange;

import fr.zalritia.core.BridgeListener;
import fr.zalritia.core.clientServeur.devices.TabletDeviceHolder;
import fr.zalritia.core.clientServeur.services.PadCommunicationDaemon;
import fr.zalritia.core.logger.Log_Dev;

/**
 * Un échange entre une caisse émettrice et la caisse maître (récepteur). L'émetteur crée le
 * message, le récepteur le traite et répond, l'émetteur interprète la réponse. Le récepteur
 * recrée l'échange à partir du type du message (nom de sa classe, constructeur sans argument).
 */
public abstract class ClientServerExchange {

	public static final String ACK = "ok";
	private static final long DEFAULT_TIMEOUT = 15000;

	private BridgeListener bridgeListener;

	/** Corps du message envoyé. */
	protected abstract String generateBody();

	/** Côté récepteur : traite le corps reçu et rend le corps de la réponse. */
	protected abstract String recepteurCreateResponse(String body);

	/** Côté émetteur : interprète le corps de la réponse. */
	protected abstract Object emetteurManageResponseBody(String body);

	public abstract boolean isBlocking();

	public boolean isPing() {
		return false;
	}

	/** Délai de réponse en millisecondes. */
	public long getTimeOut() {
		return DEFAULT_TIMEOUT;
	}

	public BridgeListener getBridgeListener() {
		return bridgeListener;
	}

	public ClientServerExchange setBridgeListener(BridgeListener bridgeListener) {
		this.bridgeListener = bridgeListener;
		return this;
	}

	public SocketMsg emetteurCreate() {
		TabletDeviceHolder holder = TabletDeviceHolder.getInstance();
		return new SocketMsg(getClass().getName(), holder.getPort(), holder.getUuuidDevice(), generateBody());
	}

	public SocketMsg recepteurReply(SocketMsg socketMsg) {
		String response = recepteurCreateResponse(socketMsg.getBody());
		return new SocketMsg(socketMsg.getType(), TabletDeviceHolder.getInstance().getPort(), TabletDeviceHolder.getInstance().getUuuidDevice(), response);
	}

	public Object emetteurManageResponse(SocketMsg response) {
		return emetteurManageResponseBody(response == null ? null : response.getBody());
	}

	/** Recrée côté récepteur l'échange désigné par un message ; null pour un type inconnu. */
	public static ClientServerExchange fromMessage(SocketMsg msg) {
		try {
			Class<?> c = Class.forName(msg.getType(), true, ClientServerExchange.class.getClassLoader());
			if (!ClientServerExchange.class.isAssignableFrom(c)) {
				return null;
			}
			java.lang.reflect.Constructor<?> constructor = c.getDeclaredConstructor();
			constructor.setAccessible(true);
			return (ClientServerExchange) constructor.newInstance();
		} catch (Exception e) {
			Log_Dev.pad.w(ClientServerExchange.class, "fromMessage", "Echange inconnu " + msg.getType());
			return null;
		}
	}

	/**
	 * Événement transmis au maître (document, vendeur, client...) : le maître l'enregistre et
	 * accuse réception. Un événement en échec est repris par le daemon.
	 */
	public abstract static class Event extends ClientServerExchange {

		/** Côté récepteur : enregistre les données reçues. */
		protected abstract void recepteurManageResponse(String responseData);

		@Override
		protected String recepteurCreateResponse(String body) {
			recepteurManageResponse(body);
			return ACK;
		}

		@Override
		protected Object emetteurManageResponseBody(String body) {
			return ACK.equals(body);
		}

		@Override
		public boolean isBlocking() {
			return false;
		}

		/** Note l'événement dans la file d'envoi vers le maître. */
		public void insert() {
			Log_Dev.pad.i(getClass(), "insert", "Evenement " + getClass().getSimpleName() + " en file");
		}

		public void execute() {
			PadCommunicationDaemon.getInstance().queue(this);
		}
	}

	/** Question au maître dont l'émetteur attend la réponse avant de continuer. */
	public abstract static class BlockingAction extends ClientServerExchange {

		@Override
		public boolean isBlocking() {
			return true;
		}

		public void execute() {
			PadCommunicationDaemon.getInstance().execute(this);
		}
	}
}
