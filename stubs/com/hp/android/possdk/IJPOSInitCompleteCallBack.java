// Stand-in for the HP point-of-sale SDK: end of the SDK initialisation.
package com.hp.android.possdk;

public interface IJPOSInitCompleteCallBack {
	void onComplete();
}
