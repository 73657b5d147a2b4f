// Stand-in for the HP point-of-sale SDK start: reports the SDK initialisation as complete.
package jpos;

import android.content.Context;

import com.hp.android.possdk.IJPOSInitCompleteCallBack;

public class JPOSApp {
	public static void start(Context context, IJPOSInitCompleteCallBack callBack) {
		callBack.onComplete();
	}
}
