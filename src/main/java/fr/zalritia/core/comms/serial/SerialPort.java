/*
 * Wraps a device file as a serial port. openPort creates one input and one output stream on that
 * file, and callers must open the port before asking for streams. Stream reads and writes turn
 * each I/O failure into SerialPortIOException. Line settings are only stored in fields; of them,
 * only the baud rate can be read back.
 */
package fr.zalritia.core.comms.serial;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Port série de l'appareil, ouvert comme fichier de périphérique ("/dev/ttyS1", ou "ttyS1").
 * Les réglages de ligne sont gardés pour la configuration du port ; les lectures et écritures se
 * font sur le fichier.
 */
public class SerialPort {

	public static class SerialPortIOException extends IOException {
		public SerialPortIOException(String message) {
			super(message);
		}
	}

	public static class SerialPortTimeoutException extends IOException {
		public SerialPortTimeoutException(String message) {
			super(message);
		}
	}

	private final File file;
	private FileInputStream in;
	private FileOutputStream out;
	/**
	 * Defaults: 9600 baud, 8 data bits, 1 stop bit, parity 0.
	 */
	private int baudRate = 9600, dataBits = 8, stopBits = 1, parity = 0;

	private SerialPort(File file) {
		this.file = file;
	}

	public static SerialPort getCommPort(String port) {
		return new SerialPort(port.startsWith("/") ? new File(port) : new File("/dev", port));
	}

	public boolean openPort() {
		try {
			in = new FileInputStream(file);
			out = new FileOutputStream(file);
			return true;
		} catch (IOException | SecurityException e) {
			// Closes whichever stream did open, so a failed open leaves the port closed.
			closePort();
			return false;
		}
	}

	public boolean closePort() {
		try {
			// Fields are cleared afterwards even if a close throws, and true is always returned.
			if (in != null) in.close();
			if (out != null) out.close();
		} catch (IOException ignored) {
		}
		in = null;
		out = null;
		return true;
	}

	public boolean isOpen() {
		return in != null && out != null;
	}

	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	public void setNumDataBits(int dataBits) {
		this.dataBits = dataBits;
	}

	public void setNumStopBits(int stopBits) {
		this.stopBits = stopBits;
	}

	public void setParity(int parity) {
		this.parity = parity;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public PortInputStream getInputStream() throws SerialPortIOException {
		if (in == null) throw new SerialPortIOException("Port " + file + " fermé");
		// Each call returns a new wrapper around the same underlying stream.
		return new PortInputStream(in);
	}

	public PortOutputStream getOutputStream() throws SerialPortIOException {
		if (out == null) throw new SerialPortIOException("Port " + file + " fermé");
		return new PortOutputStream(out);
	}

	/** Flux du port : une erreur d'entrée/sortie remonte en SerialPortIOException. */
	public static class PortInputStream extends InputStream {
		private final InputStream in;

		PortInputStream(InputStream in) {
			this.in = in;
		}

		@Override
		public int read() throws SerialPortIOException {
			try {
				return in.read();
			} catch (IOException e) {
				// Only the message is carried over; the original exception is not attached as
				// cause.
				throw new SerialPortIOException(e.getMessage());
			}
		}

		@Override
		public int read(byte[] b) throws SerialPortIOException {
			try {
				return in.read(b);
			} catch (IOException e) {
				throw new SerialPortIOException(e.getMessage());
			}
		}
	}

	public static class PortOutputStream extends OutputStream {
		private final OutputStream out;

		PortOutputStream(OutputStream out) {
			this.out = out;
		}

		@Override
		public void write(int b) throws SerialPortIOException {
			// Goes through write(byte[]), so every single byte is written and flushed on its own.
			write(new byte[]{(byte) b});
		}

		@Override
		public void write(byte[] b) throws SerialPortIOException {
			try {
				out.write(b);
				// Each call flushes before returning.
				out.flush();
			} catch (IOException e) {
				throw new SerialPortIOException(e.getMessage());
			}
		}
	}

	public String getSystemPortName() {
		// Returns only the last path element, e.g. "ttyS1" for /dev/ttyS1.
		return file.getName();
	}
}
