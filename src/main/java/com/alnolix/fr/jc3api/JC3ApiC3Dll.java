package com.alnolix.fr.jc3api;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * Binding (JNA) of the native C3 library: the C3 command in, the C3 response out (1024 bytes
 * each), and the POS callbacks the library calls during the operation (versions 1 to 3).
 */
public interface JC3ApiC3Dll extends Library {

	@Structure.FieldOrder({ "c3cmde" })
	public static class TPVMESSIN_EXTENDED extends Structure {
		public byte[] c3cmde = new byte[1024];
	}

	@Structure.FieldOrder({ "c3rspn" })
	public static class TPVMESSOUT_EXTENDED extends Structure {
		public byte[] c3rspn = new byte[1024];
	}

	public interface GetSecurity extends Callback { int callback(); }

	public interface GetSalesConfirmation extends Callback { int callback(); }

	/** Request r of length l; the reply goes to a and its length to p. */
	public interface GenericCallback extends Callback { int callback(Pointer r, int l, Pointer a, Pointer p); }

	public interface GetKey extends Callback { short callback(); }

	/** The value goes to v (at most s characters) after the message m. */
	public interface GetString extends Callback { int callback(Pointer v, int s, String m); }

	public interface Display extends Callback { void callback(String line, int length, short mode); }

	public interface PrintTicket extends Callback { void callback(String ticket); }

	public void c3dll(TPVMESSIN_EXTENDED in, TPVMESSOUT_EXTENDED out, GetSecurity getSecurity, GetKey getKey,
			GetString getString, Display display, PrintTicket printTicket);

	public void c3dll_v2(TPVMESSIN_EXTENDED in, TPVMESSOUT_EXTENDED out, GetSecurity getSecurity, GetKey getKey,
			GetString getString, Display display, PrintTicket printTicket, GetSalesConfirmation getSalesConfirmation,
			String dir);

	public void c3dll_v3(TPVMESSIN_EXTENDED in, TPVMESSOUT_EXTENDED out, GetSecurity getSecurity, GetKey getKey,
			GetString getString, Display display, PrintTicket printTicket, GetSalesConfirmation getSalesConfirmation,
			GenericCallback genericCallback, String dir);
}
