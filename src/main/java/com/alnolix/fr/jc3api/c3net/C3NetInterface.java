package com.alnolix.fr.jc3api.c3net;

import com.alnolix.de.jutils.Timer;
import com.alnolix.fr.jc3api.JC3ApiC3Net;
import com.alnolix.fr.jc3api.JC3ApiConstants;
import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiParams;
import com.alnolix.fr.jc3api.JC3ApiUtils;

import org.apache.log4j.Logger;

/**
 * Starts and stops the local C3NET (the component that drives the terminal) around C3 operations.
 * Subclasses start, check and stop it on their platform.
 */
public abstract class C3NetInterface implements JC3ApiConstants {
	protected JC3ApiInterface.JC3ApiCallbacks callbacks_;
	protected JC3ApiParams params_;
	protected Logger logger_;

	public C3NetInterface(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Logger logger) {
		callbacks_ = callbacks;
		params_ = params;
		logger_ = logger;
	}

	protected abstract boolean doC3NetStart();

	protected abstract boolean doC3NetStarted();

	protected abstract boolean doC3NetStop();

	/** Starts C3NET and waits up to delay ms until it runs. */
	public void c3NetStart(long delay) throws C3NetException {
		JC3ApiUtils.displayInfoOnPos(callbacks_, params_.getC3NetStartBeforePosDisplay(), false);
		logger_.info("Starting C3NET ...");
		if (!doC3NetStart()) {
			JC3ApiUtils.displayInfoOnPos(callbacks_, params_.getC3NetStartBeforePosDisplayErr(), true);
			throw new C3NetException("C3NET START failed");
		}
		Timer timer = new Timer("C3NET Timer", delay);
		boolean started;
		while (!(started = doC3NetStarted()) && !timer.isExpired()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		if (!started) {
			JC3ApiUtils.displayInfoOnPos(callbacks_, params_.getC3NetStartBeforePosDisplayErr(), true);
			throw new C3NetException("C3NET not started within " + delay + " ms");
		}
		logger_.info("C3NET started");
	}

	/** Stops C3NET, waiting delay ms first. */
	public void c3NetStop(long delay) throws C3NetException {
		if (delay > 0) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				// stop now
			}
		}
		JC3ApiUtils.displayInfoOnPos(callbacks_, params_.getC3NetStopAfterPosDisplay(), false);
		logger_.info("Stopping C3NET ...");
		if (!doC3NetStop()) {
			JC3ApiUtils.displayInfoOnPos(callbacks_, params_.getC3NetStopAfterPosDisplayErr(), true);
			throw new C3NetException("C3NET STOP failed");
		}
		logger_.info("C3NET stopped");
	}

	/** Sends the halt request to C3NET. */
	protected boolean c3NetHalt() {
		long timeoutConnect = Long.parseLong(params_.getC3NetTimeoutConnect());
		return new JC3ApiC3Net(null, params_, null, logger_, timeoutConnect, 10000L).halt();
	}
}
