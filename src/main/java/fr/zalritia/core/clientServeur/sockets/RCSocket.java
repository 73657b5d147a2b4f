package fr.zalritia.core.clientServeur.sockets;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.logger.Log_Dev;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Liaison d'échange d'octets, quel que soit son support : socket réseau, Bluetooth ou USB.
 */
public class RCSocket {

	/** Support d'une liaison. */
	public interface Link {
		int read(byte[] buffer) throws IOException;

		int write(byte[] data) throws IOException;

		boolean isConnected();

		boolean isClosed();

		void close() throws IOException;
	}

	private final Link link;

	public RCSocket(Link link) {
		this.link = link;
	}

	public Link getLink() {
		return link;
	}

	/** Lit au plus buffer.length octets ; -1 en fin de flux. */
	public int read(byte[] buffer) throws IOException {
		return link.read(buffer);
	}

	public int write(byte[] data) throws IOException {
		return link.write(data);
	}

	public boolean isConnected() {
		return link.isConnected();
	}

	public boolean isClosed() {
		return link.isClosed();
	}

	public void close() throws IOException {
		link.close();
	}

	public static void log(Class c, String log) {
		Log_Dev.pad.d(c, "socket", log);
	}

	/** Liaison sur flux (socket réseau ou Bluetooth). */
	private abstract static class StreamLink implements Link {
		protected abstract InputStream in() throws IOException;

		protected abstract OutputStream out() throws IOException;

		@Override
		public int read(byte[] buffer) throws IOException {
			return in().read(buffer);
		}

		@Override
		public int write(byte[] data) throws IOException {
			OutputStream out = out();
			out.write(data);
			out.flush();
			return data.length;
		}
	}

	public static class IpSocket extends StreamLink {
		private final Socket socket;

		public IpSocket(Socket socket) {
			this.socket = socket;
		}

		@Override
		protected InputStream in() throws IOException {
			return socket.getInputStream();
		}

		@Override
		protected OutputStream out() throws IOException {
			return socket.getOutputStream();
		}

		@Override
		public boolean isConnected() {
			return socket.isConnected();
		}

		@Override
		public boolean isClosed() {
			return socket.isClosed();
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}

		public String getRemoteIp() {
			return socket.getInetAddress() == null ? null : socket.getInetAddress().getHostAddress();
		}
	}

	public static class BtSocket extends StreamLink {
		private final BluetoothSocket socket;
		private boolean closed = false;

		public BtSocket(BluetoothSocket socket) {
			this.socket = socket;
		}

		@Override
		protected InputStream in() throws IOException {
			return socket.getInputStream();
		}

		@Override
		protected OutputStream out() throws IOException {
			return socket.getOutputStream();
		}

		@Override
		public boolean isConnected() {
			return socket.isConnected();
		}

		@Override
		public boolean isClosed() {
			return closed;
		}

		@Override
		public void close() throws IOException {
			closed = true;
			socket.close();
		}
	}

	/** Liaison USB par les deux points d'accès « bulk » de la première interface qui les a. */
	public static class UsbSocket implements Link {
		private static final int TIMEOUT = 1000;
		private final UsbDevice device;
		private UsbDeviceConnection connection;
		private UsbInterface usbInterface;
		private UsbEndpoint in, out;

		public UsbSocket(UsbDevice device) {
			this.device = device;
		}

		public void connect() throws IOException {
			UsbManager manager = (UsbManager) CommonsCore.getContext().getSystemService(Context.USB_SERVICE);
			if (manager == null) {
				throw new IOException("USB indisponible");
			}
			for (int i = 0; i < device.getInterfaceCount() && (in == null || out == null); i++) {
				UsbInterface candidate = device.getInterface(i);
				in = out = null;
				for (int j = 0; j < candidate.getEndpointCount(); j++) {
					UsbEndpoint endpoint = candidate.getEndpoint(j);
					if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
						if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
						else out = endpoint;
					}
				}
				usbInterface = candidate;
			}
			if (in == null || out == null) {
				throw new IOException("Pas de liaison bulk sur " + device.getDeviceName());
			}
			connection = manager.openDevice(device);
			if (connection == null || !connection.claimInterface(usbInterface, true)) {
				throw new IOException("Ouverture impossible de " + device.getDeviceName());
			}
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			if (connection == null) throw new IOException("Non connecté");
			int n = connection.bulkTransfer(in, buffer, buffer.length, TIMEOUT);
			return Math.max(n, 0);
		}

		@Override
		public int write(byte[] data) throws IOException {
			if (connection == null) throw new IOException("Non connecté");
			int n = connection.bulkTransfer(out, data, data.length, TIMEOUT);
			if (n < 0) throw new IOException("Ecriture USB impossible");
			return n;
		}

		@Override
		public boolean isConnected() {
			return connection != null;
		}

		@Override
		public boolean isClosed() {
			return connection == null;
		}

		@Override
		public void close() {
			if (connection != null) {
				connection.releaseInterface(usbInterface);
				connection.close();
				connection = null;
			}
		}
	}
}
