package fr.zalritia.core.clientServeur.sockets;

import fr.zalritia.core.logger.Log_Dev;

/**
 * Liaison d'échange d'octets entre caisses : la liaison des terminaux de paiement
 * (fr.zalritia.tpe.sockets.RCSocket : réseau, Bluetooth ou USB), tracée dans le journal des caisses.
 */
public class RCSocket extends fr.zalritia.tpe.sockets.RCSocket {

	public RCSocket(ISocket link) {
		super(link);
	}

	public static void log(Class c, String log) {
		Log_Dev.pad.d(c, "socket", log);
	}
}
