/*
 * Sends C3 commands over a C3NET link, with retries, and handles the case where an embedded C3NET
 * is busy with a TMS call. doProcessC3Cmde builds a plain or extended response and calls the
 * static c3NetProcessC3Cmde. That method picks timeouts by operation and retries on refused or
 * rejected sessions. A nonzero status becomes an internal error in the response. A success goes to
 * handleTMSCalls, which may poll with check-reader commands through doProcessC3Cmde before it
 * reissues or clears the original result.
 */
package com.alnolix.fr.jc3api;

import com.alnolix.de.jutils.Timer;
import com.alnolix.fr.jc3api.c3net.C3NetInterface;
import com.alnolix.fr.jc3api.pclapi.PclApiInterface;
import com.alnolix.fr.jc3api.pclutils.PclUtilsInterface;

import org.apache.log4j.Logger;

public class JC3ApiInterfaceNet extends JC3ApiInterface2 {
/**
 * Holds 1 until a command runs. Every doProcessC3Cmde call overwrites it, including the nested
 * check-reader calls, so after a TMS wait it holds the last poll's status.
 */
protected int c3NetError_ = 1;

public JC3ApiInterfaceNet(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params) {
	super(callbacks, params);
}

public JC3ApiInterfaceNet(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Logger logger) {
	super(callbacks, params, logger);
}

public boolean halt()	{
	// Long.parseLong throws NumberFormatException if the configured value is not numeric. The
	// connection is built with no callbacks or operation, and 10000 ms as its second timeout.
	long timeoutConnect = Long.parseLong(params_.getC3NetTimeoutConnect());
	JC3ApiC3Net c3net = new JC3ApiC3Net(null, params_, null, logger_,
			timeoutConnect, 10000L);
	boolean haltOK = c3net.halt();
	return(haltOK);
}

public String getInterfaceName()	{
	return("C3NET");
}

@Override
public PclApiInterface getPclApiInterface() {
	return(JC3ApiUtils.getPclApiInterface(callbacks_, params_, logger_));
}

@Override
public PclUtilsInterface getPclUtilsInterface() {
	return(JC3ApiUtils.getPclUtilsInterface(callbacks_, params_, logger_));
}

@Override
public C3NetInterface getC3NetInterface() {
	return(JC3ApiUtils.getC3NetInterface(callbacks_, params_, logger_));
}

public int getC3NetError() {
	return(c3NetError_);
}

public static int c3NetProcessC3Cmde(JC3ApiInterface.JC3ApiCallbacks callbacks,
		JC3ApiParams params, JC3ApiConstants.C3Operations c3Operation,
		JC3ApiC3Cmde c3Cmde, JC3ApiC3Rspn c3Rspn, Logger logger) {
	String connectTimeout = params.getC3NetTimeoutConnect();
	String beginTimeout = params.getC3NetTimeoutBegin();
	String transactionTimeout = null;
	// Download operations use the download timeout; all others use the general transaction
	// timeout.
	if ((c3Operation == JC3ApiConstants.C3Operations.C3_OPERATION_TMS_DOWNLOAD) ||
			(c3Operation == JC3ApiConstants.C3Operations.C3_OPERATION_AXIS_DOWNLOAD) ||
			(c3Operation == JC3ApiConstants.C3Operations.C3_OPERATION_LOCAL_DOWNLOAD) ||
			(c3Operation == JC3ApiConstants.C3Operations.C3_OPERATION_AXIS_FILE_DOWNLOAD) ||
			(c3Operation == JC3ApiConstants.C3Operations.C3_OPERATION_TMSA_LOCAL_DOWNLOAD) ||
			(c3Operation == JC3ApiConstants.C3Operations.C3_OPERATION_TMSA_REMOTE_DOWNLOAD))	{
		transactionTimeout = params.getC3NetTimeoutDownload();
	}
	else	{
		transactionTimeout = params.getC3NetTimeout();
	}

	JC3ApiC3Net c3net = new JC3ApiC3Net(callbacks, params, c3Operation, logger,
			Long.parseLong(connectTimeout),
			Long.parseLong(beginTimeout),
			Long.parseLong(transactionTimeout));
	int c3netError = 1;
	int nRetriesBegin = Integer.parseInt(params.getC3NetRetriesBegin());
	int nRetriesConnect = Integer.parseInt(params.getC3NetRetriesConnect());
	// Each loop makes retries+1 attempts. With begin retries 1 and connect retries 2, the worst
	// case is 2×3 = 6 process calls. The result is the status of the last attempt.
	for (int nRB = 0; nRB <= nRetriesBegin; ++nRB)	{
		for (int nRC = 0; nRC <= nRetriesConnect; ++nRC)	{
			c3netError = c3net.process(c3Cmde, c3Rspn);
			// RS-232 links get exactly one attempt, whatever the error.
			if (params.isC3NetRs232())	{
				break;
			}
			if (c3netError != 3)	{ // 3: session refused
				break;
			}
			else if (nRC < nRetriesConnect)	{
				try {
					logger.warn("C3NET refused the session, sleep 500ms and retry (" + (nRC+1) + "/" + nRetriesConnect + ") ...");
					Thread.sleep(500);	
				}
				catch (InterruptedException ignored) {}
			}
		}
		if (params.isC3NetRs232())	{
			break;
		}
		// The outer retry repeats the whole inner connect cycle, but only when the session was
		// rejected.
		if (c3netError != 8)	{ // 8: session rejected
			break;
		}
		else if (nRB < nRetriesBegin)	{
			try {
				logger.warn("C3NET rejected the session, sleep 500ms and retry (" + (nRB+1) + "/" + nRetriesBegin + ") ...");
				Thread.sleep(500);	
			}
			catch (InterruptedException ignored) {}
		}
	}
	if (c3netError != 0)	{
		logger.warn("C3NET returned error " + c3netError +
				" `" + JC3ApiC3Connection.intStatusToStr(c3netError) + "'");
	}
	return(c3netError);
}

@Override
public JC3ApiC3Rspn doProcessC3Cmde(JC3ApiC3Cmde c3Cmde) {
	JC3ApiC3Rspn c3Rspn = null;
	int c3netError;
	if (!params_.isC3ApiExtended())	{
		c3Rspn = new JC3ApiC3Rspn();
	}
	else	{
		c3Rspn = new JC3ApiC3RspnExt();
	}
	// c3Operation_ comes from the parent state, not from the command itself.
	c3netError = c3NetProcessC3Cmde(callbacks_, params_,
			c3Operation_, c3Cmde, c3Rspn, logger_);
	c3NetError_ = c3netError;
	if (c3netError != 0)	{
		// Converts the C3NET status into a C3 API error code inside the response.
		c3Rspn.fillWithInternalError(JC3ApiC3Connection.intStatusToC3AError(c3netError));
	}
	else	{
		c3Rspn = handleTMSCalls(c3Cmde, c3Rspn);
	}
	return(c3Rspn);
}

/**
 * Returns the given response unless an embedded C3NET answered an initialisation or TMS download
 * with C3 error 500. In that case it waits for the link to come back and then replaces or adjusts
 * the response.
 */
protected JC3ApiC3Rspn handleTMSCalls(JC3ApiC3Cmde c3Cmde, JC3ApiC3Rspn c3Rspn)	{
	if ((c3Cmde == null)||(c3Rspn == null)) {
		return(c3Rspn);
	}
	if (!JC3ApiUtils.isC3NetEmbedded(params_)) {
		return(c3Rspn);
	}
	JC3ApiConstants.C3Operations c3Oper = JC3ApiConstants.C3Operations.findOperation(c3Cmde);
	if ((c3Oper == JC3ApiConstants.C3Operations.C3_OPERATION_INITIALISATION) ||
			(c3Oper == JC3ApiConstants.C3Operations.C3_OPERATION_TMS_DOWNLOAD))	{
		if (c3Rspn.getcC3ErrorInt() == 500)	{
			logger_.info("C3NET embedded : TMS call in progress ! Waiting for terminal ... (initial pause : 10000 ms)");
			JC3ApiUtils.displayInfoOnPos(callbacks_, params_.getC3NetBusyPosDisplay(), false);
			try {
				// Waits a fixed 10 s before the first poll, on top of the 10-minute window below.
				Thread.sleep(10000);
			}
			catch (InterruptedException ignored) {}
			JC3ApiConstants.C3Operations c3CheckOper = JC3ApiConstants.C3Operations.C3_OPERATION_CHECK_READER;
			JC3ApiC3Cmde cmdeCheckReader = getC3Cmde(c3Cmde.getcTermNum(), c3Cmde.getcCashNum(),
					c3CheckOper);
			// The check-reader command is not initialisation or TMS download, so its own
			// doProcessC3Cmde call returns from handleTMSCalls at once and never nests further.
			boolean c3NetCheckReader = true;
			long netConnectTimeout = 10*60*1000; // Timeout of 10 minutes
			logger_.info("Waiting for C3NET link to re-establish for " + netConnectTimeout + " ms ...");
			Timer timerNetConnect = new Timer("C3NET Timer", netConnectTimeout);
			int netLinkPolling = 0;
			while (c3NetCheckReader)	{
				logger_.info("C3NET link polling : elapsed " + (netConnectTimeout - timerNetConnect.getTimeRemaining()) +
						" ms / remaining " + timerNetConnect.getTimeRemaining() + " ms");
				// On each poll, if PCL had been started and its service is down, it waits under
				// the lock up to 2 minutes. It stops early if the 10-minute timer runs out. If PCL
				// does not come back, it returns the original response, which still carries error
				// 500.
				if (params_.isPclStartBefore())	{
					synchronized (pclInterfaceLock_) {
						if ((pclApiInterface_ != null)&&!pclApiInterface_.pclServiceConnected())	{
							JC3ApiUtils.displayInfoOnPos(callbacks_, params_.getPclStartBeforePosDisplay(), false);
							logger_.info("Waiting for PCL link to re-establish for " + 2*60*1000 + " ms ...");
							Timer timerPclConnect = new Timer("PCL Timer", 2*60*1000);
							boolean waitPclLink = true;
							boolean pclConnected = false;
							while (waitPclLink)	{
								logger_.info("PCL link polling : elapsed " + (120000 - timerPclConnect.getTimeRemaining()) +
										" ms / remaining " + timerPclConnect.getTimeRemaining() + " ms");
								pclConnected = pclApiInterface_.pclServiceConnected();
								if (pclConnected ||
										timerPclConnect.isExpired() || timerNetConnect.isExpired())	{
									waitPclLink = false;
								}
								if (waitPclLink)	{
									try {
										Thread.sleep(1000);	/* Check every 1 second */
									}
									catch (InterruptedException ignored) {}
								}
							}
							if (!pclConnected)	{
								logger_.warn("Failed to re-establish PCL link in " + 120000 + " ms !");
								JC3ApiUtils.displayInfoOnPos(callbacks_, params_.getPclStartBeforePosDisplayErr(), true);
								return(c3Rspn);
							}
							else	{
								logger_.info("PCL link re-established in " + (120000 - timerPclConnect.getTimeRemaining()) + " ms");
							}
						}
					}
				}
				// Shows the busy message on polls 0, 10, 20 and so on. With 2 s sleeps, that is
				// roughly every 20 s or more.
				if ((netLinkPolling % 10) == 0)	{
					JC3ApiUtils.displayInfoOnPos(callbacks_, params_.getC3NetBusyPosDisplay(), false);
				}
				++netLinkPolling;
				JC3ApiC3Rspn rspnCheckReader = doProcessC3Cmde(cmdeCheckReader);
				// Polling stops on a zero C3 error or when the 10-minute timer expires.
				if (((rspnCheckReader != null)&&(rspnCheckReader.getcC3ErrorInt() == 0)) ||
						timerNetConnect.isExpired())	{
					c3NetCheckReader = false;
				}
				if (c3NetCheckReader)	{
					try {
						Thread.sleep(2000);
					}
					catch (InterruptedException ignored) {}
				}
			}
			// On expiry the response is returned unchanged, still carrying error 500.
			if (timerNetConnect.isExpired())	{
				logger_.warn("Failed to re-establish C3NET link in " + netConnectTimeout + " ms !");
			}
			else	{
				logger_.info("C3NET link re-established in " + (netConnectTimeout - timerNetConnect.getTimeRemaining()) + " ms");
				logger_.info("C3NET embedded : TMS call has ended !");
				if (c3Oper == JC3ApiConstants.C3Operations.C3_OPERATION_INITIALISATION)	{
					logger_.info("Initialising C3 with TMS disabled ...");
					c3Cmde.setcOption("1"); /* Disable TMS */
					// The reissued initialisation replaces the response, and it passes through
					// handleTMSCalls again.
					c3Rspn = doProcessC3Cmde(c3Cmde);
				}
				else if (c3Oper == JC3ApiConstants.C3Operations.C3_OPERATION_TMS_DOWNLOAD)	{
					// A TMS download whose call has ended is reported as a success.
					c3Rspn.setcC3ErrorInt(0);
				}
			}
		}
	}
	return(c3Rspn);
}

}
