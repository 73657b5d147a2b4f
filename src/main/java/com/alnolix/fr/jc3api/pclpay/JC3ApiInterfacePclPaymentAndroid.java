/*
 * Builds the PCL pieces of the payment interface for Android, using the Android context kept at
 * construction. The PCL access implementation is chosen from the connect-method parameter:
 * "polling" or "event" give their matching classes, and any other value gives null with a warning.
 * A new utils object is built on every call, and no C3Net interface is provided. The shorter
 * constructor first creates an Android logger from the context and params, which can throw
 * IOException.
 */
package com.alnolix.fr.jc3api.pclpay;

import android.content.Context;

import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiParams;
import com.alnolix.fr.jc3api.JC3ApiUtilsAndroid;
import com.alnolix.fr.jc3api.c3net.C3NetInterface;
import com.alnolix.fr.jc3api.pclapi.PclApiInterface;
import com.alnolix.fr.jc3api.pclapi.PclApiInterfaceAndroidEvent;
import com.alnolix.fr.jc3api.pclapi.PclApiInterfaceAndroidPolling;
import com.alnolix.fr.jc3api.pclutils.PclUtilsInterface;
import com.alnolix.fr.jc3api.pclutils.PclUtilsInterfaceAndroid;

import java.io.IOException;

import org.apache.log4j.Logger;

public class JC3ApiInterfacePclPaymentAndroid extends JC3ApiInterfacePclPayment {
	protected Context context_;
	/* ********************* Constructor(s)/Destructor ********************** */
	public JC3ApiInterfacePclPaymentAndroid (JC3ApiInterface.JC3ApiCallbacks callbacks,
			JC3ApiParams params, Logger logger, Context context) {
		super(callbacks, params, logger);
		this.context_ = context;
	}
	public JC3ApiInterfacePclPaymentAndroid (JC3ApiInterface.JC3ApiCallbacks callbacks,
			JC3ApiParams params, Context context) throws IOException {
		this (callbacks, params, JC3ApiUtilsAndroid.getAndroidLogger(context, params), context);
	}
	/* *********************** JC3ApiInterfacePclPayment overrides ********** */
	@Override
	public PclApiInterface getPclApiInterface() {
		PclApiInterface pclApiInterface = null;
		String pclApiSourcePath = params_.getPclConnectMethod(); // get connexion method from param
		logger_.info("PCL connect method : " + pclApiSourcePath);
		// The match is exact and case-sensitive.
		if( pclApiSourcePath.equals("polling") ) {
			// Both implementations receive the same callbacks, params, logger and context, with
			// null as the last argument.
			pclApiInterface = new PclApiInterfaceAndroidPolling(callbacks_, params_, logger_, context_, null);
		}
		else if( pclApiSourcePath.equals("event") ) {
			pclApiInterface = new PclApiInterfaceAndroidEvent(callbacks_, params_, logger_, context_, null);
		}
		else
		{
			// Null is returned here, so callers must handle a missing PCL interface.
			logger_.warn("PCL connect method unknown : " + pclApiSourcePath);
		}
		return pclApiInterface;
	}
	@Override
	public PclUtilsInterface getPclUtilsInterface() {
		PclUtilsInterface pclUtilsInterface = new PclUtilsInterfaceAndroid(
			callbacks_, params_, logger_, context_);
		return pclUtilsInterface;
	}
	@Override
	public C3NetInterface getC3NetInterface() {
		// This payment flavour offers no C3Net interface.
		return null;
	}
	
}
