/*
 * Runs one C3 command as a PCL service transaction. doProcessC3Cmde copies the command's fields
 * into a PclApiTransactionIn and passes it to the PclApiInterface returned by getPclApiInterface.
 * It then maps the filled PclApiTransactionOut onto a C3 response. A missing interface or a failed
 * transaction produces an internal-error response instead, and the response class depends on the
 * extended-API parameter.
 */
package com.alnolix.fr.jc3api.pclpay;

import com.alnolix.fr.jc3api.JC3ApiC3Cmde;
import com.alnolix.fr.jc3api.JC3ApiC3Rspn;
import com.alnolix.fr.jc3api.JC3ApiC3RspnExt;
import com.alnolix.fr.jc3api.JC3ApiConstants;
import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiInterface2;
import com.alnolix.fr.jc3api.JC3ApiParams;
import com.alnolix.fr.jc3api.pclapi.PclApiInterface;
import com.alnolix.fr.jc3api.pclapi.PclApiTransactionIn;
import com.alnolix.fr.jc3api.pclapi.PclApiTransactionOut;

import org.apache.log4j.Logger;

/**
 * C3 payments sent through the PCL service transaction (no C3NET): the command's amount,
 * currency, operation and user data go to the terminal, its answer fills the C3 response.
 */
public abstract class JC3ApiInterfacePclPayment extends JC3ApiInterface2 {

	public JC3ApiInterfacePclPayment(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Logger logger) {
		super(callbacks, params, logger);
	}

	public String getInterfaceName() {
		return "PCLPAY";
	}

	@Override
	public JC3ApiC3Rspn doProcessC3Cmde(JC3ApiC3Cmde c3Cmde) {
		// The response is created before the transaction, so the error path and the success path
		// return the same response type.
		JC3ApiC3Rspn c3Rspn = params_.isC3ApiExtended() ? new JC3ApiC3RspnExt() : new JC3ApiC3Rspn();
		// pcl may be null, and the check below handles that case together with the transaction
		// result.
		PclApiInterface pcl = getPclApiInterface();
		PclApiTransactionIn in = new PclApiTransactionIn();
		in.setAmount(c3Cmde.getcAmount());
		in.setTerminalNumber(c3Cmde.getcTermNum());
		in.setCurrencyCode(c3Cmde.getcCurrency());
		in.setOperation(c3Cmde.getcOperation());
		in.setAuthorizationType(c3Cmde.getcAutoType());
		in.setCtrlCheque(c3Cmde.getcCtrlCheque());
		in.setUserData1(c3Cmde.getcUserData1());
		PclApiTransactionOut out = new PclApiTransactionOut();
		// When pcl is null the || operator short-circuits, so no transaction is attempted. Both
		// failures report the same PCL start-failed agent error, so the response cannot tell them
		// apart.
		if (pcl == null || !pcl.pclServiceDoTransaction(in, out)) {
			logger_.error("PCL transaction failed");
			c3Rspn.fillWithInternalError(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_PCL_START_FAILED);
			return c3Rspn;
		}
		// Only the five fields below are copied, and every other response field keeps the value it
		// got when the response was constructed.
		c3Rspn.setcAmount(out.getAmount());
		c3Rspn.setcCurrencyCode(out.getCurrencyCode());
		c3Rspn.setcC3ErrorStr(out.getC3Error());
		c3Rspn.setcTermNum(out.getTerminalNumber());
		c3Rspn.setcUserData1(out.getUserData1());
		return c3Rspn;
	}
}
