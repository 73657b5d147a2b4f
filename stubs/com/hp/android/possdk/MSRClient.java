// Stand-in for the HP point-of-sale SDK: client of the magnetic stripe reader service; the
// listener is told the service is bound as soon as it is added.
package com.hp.android.possdk;

import jpos.BaseJposControl;

public class MSRClient {
	public static MSRClient createClient() {
		return new MSRClient();
	}

	public void addListener(BaseJposControl listener) {
		listener.onServiceConnected();
	}
}
