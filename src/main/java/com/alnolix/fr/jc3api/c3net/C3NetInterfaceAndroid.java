package com.alnolix.fr.jc3api.c3net;

import android.content.Context;

import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiParams;

import org.apache.log4j.Logger;

/**
 * C3NET on Android: it runs in the terminal (embedded), so there is no process to launch here;
 * stopping it sends the halt request.
 */
public class C3NetInterfaceAndroid extends C3NetInterface {
	protected Context context_;

	public C3NetInterfaceAndroid(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Logger logger, Context context) {
		super(callbacks, params, logger);
		context_ = context;
	}

	@Override
	protected boolean doC3NetStart() {
		return true;
	}

	@Override
	protected boolean doC3NetStarted() {
		return true;
	}

	@Override
	protected boolean doC3NetStop() {
		return c3NetHalt();
	}
}
