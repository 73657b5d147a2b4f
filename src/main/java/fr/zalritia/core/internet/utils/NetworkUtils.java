/*
 * Maps the active Android network to one of four int codes and reads the device's first
 * non-loopback IPv4 address. getIpPrefix cuts that address down to its first three parts.
 */
package fr.zalritia.core.internet.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * État du réseau et adresse IPv4 de l'appareil sur le réseau local.
 */
public class NetworkUtils {

	/**
	 * HttpUtils.isConnected treats only TYPE_NOT_CONNECTED as offline, so wifi, mobile and other
	 * all count as connected.
	 */
	public static final int TYPE_NOT_CONNECTED = 0;
	public static final int TYPE_WIFI = 1;
	public static final int TYPE_MOBILE = 2;
	public static final int TYPE_OTHER = 3;

	public static int getConnectivityStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager or no active network is handled the same as a network that
		// is not connected.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return TYPE_NOT_CONNECTED;
		}
		switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				return TYPE_WIFI;
			case ConnectivityManager.TYPE_MOBILE:
				return TYPE_MOBILE;
			// Any other Android type, such as ethernet, is grouped as TYPE_OTHER.
			default:
				return TYPE_OTHER;
		}
	}

	/** Première adresse IPv4 non locale ("127.0.0.1" s'il n'y en a pas). */
	public static String getIpAdress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception ignored) {
		}
		// Fallback for no IPv4 address or any exception, so getIpPrefix still has dots to cut at.
		return "127.0.0.1";
	}

	/** Les trois premiers octets de l'adresse, point final compris : "192.168.1.". */
	public static String getIpPrefix() {
		String ip = getIpAdress();
		return ip.substring(0, ip.lastIndexOf('.') + 1);
	}
}
