/*
 * Tells whether the device has a network connection, through NetworkUtils, and finds a device
 * address of the requested IP family.
 */
package fr.zalritia.core.internet.utils;

import android.content.Context;

import fr.zalritia.core.CommonsCore;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Disponibilité d'internet et adresse de l'appareil.
 */
public class HttpUtils {

	public static boolean isConnected() {
		return isConnected(CommonsCore.getContext());
	}

	public static boolean isConnected(Context context) {
		// A null context counts as not connected.
		return context != null && NetworkUtils.getConnectivityStatus(context) != NetworkUtils.TYPE_NOT_CONNECTED;
	}

	/** Adresse de l'appareil, IPv4 ou IPv6 ; "" s'il n'en a pas. */
	public static String getIPAddress(boolean useIPv4) {
		// Any exception while listing interfaces or addresses ends the search, and "" is returned.
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address.isLoopbackAddress()) {
						continue;
					}
					boolean isIPv4 = address instanceof Inet4Address;
					if (useIPv4 == isIPv4) {
						String host = address.getHostAddress();
						// An IPv6 address can carry a zone after '%', e.g. "fe80::1%wlan0" becomes
						// "fe80::1". IPv4 addresses have none and are returned whole.
						int zone = host.indexOf('%');
						return zone < 0 ? host : host.substring(0, zone);
					}
				}
			}
		} catch (Exception ignored) {
		}
		return "";
	}
}
