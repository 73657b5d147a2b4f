/*
 * Stands in for a real terminal. doProcessC3Cmde picks a scenario from the current operation and
 * the command's amount, plays its steps one by one through the POS callbacks, and then fills the
 * response from the command whether or not the scenario ran to the end. Steps are ScenarioItem
 * values built by the static factories. When play returns false the scenario stops and the
 * response carries refusal codes instead of "0000". Text typed during a GetString step becomes the
 * authorization number of a completed response. The simulator offers no PCL or C3NET
 * sub-interfaces.
 */
package com.alnolix.fr.jc3api;

import com.alnolix.fr.jc3api.c3net.C3NetInterface;
import com.alnolix.fr.jc3api.pclapi.PclApiInterface;
import com.alnolix.fr.jc3api.pclutils.PclUtilsInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Simulated terminal (C3SIM): each operation plays a scenario of displays, key requests, inputs
 * and tickets through the POS callbacks, then answers from the command. A cancellation key during
 * the scenario ends it with a refused response.
 */
public class JC3ApiInterfaceSim extends JC3ApiInterface2 {

	/** One step of a scenario. */
	public static class ScenarioItem {
		enum Kind { DISPLAY, GETKEY, GETSTRING, SECURITY, SALES_CONFIRMATION, PRINT }

		final Kind kind_;
		final String text_;
		/**
		 * Its meaning depends on the kind: the display mode for DISPLAY, the expected key for
		 * GETKEY, the maximum input length for GETSTRING; every other kind leaves it at 0.
		 */
		final int value_;
		/**
		 * Only GETKEY reads timeout_ and optional_; a timeout of 0 means waiting with no limit.
		 */
		final long timeout_;
		final boolean optional_;
		/**
		 * Only PRINT reads this field; when it is null, the ticket text goes to the callback
		 * directly.
		 */
		final String file_;

		ScenarioItem(Kind kind, String text, int value, long timeout, boolean optional, String file) {
			kind_ = kind;
			text_ = text;
			value_ = value;
			timeout_ = timeout;
			optional_ = optional;
			file_ = file;
		}
	}

	public static String AUTOTEST_PRINTTICKET_1 = "TEST IMPRESSION\nLIGNE 1\nLIGNE 2\nFIN DU TEST\n";
	public static String PAYMENT_PHONIC_CALL_TICKET = "APPEL PHONIE\nNUMERO D'AUTORISATION\nA SAISIR\n";
	public static String TERMINAL_COMPONENTS_TICKET = "COMPOSANTS\nSYSTEME  SIMULE\nAPPLICATION C3\n";

	public static ScenarioItem[] SCENARIO_AUTOTEST = {
		getScenarioItemDisplayWait1Sec("test display"),
		getScenarioItemDisplayWaitNone("C3 Test : OK"),
	};
	/**
	 * In display texts, play replaces <AMOUNT> with the formatted amount and <OPERATION> with the
	 * operation label.
	 */
	public static ScenarioItem[] SCENARIO_DEBIT = {
		getScenarioItemDisplayWaitNone("<AMOUNT>"),
		getScenarioItemDisplayBreakable(" INSEREZ CARTE"),
		getScenarioItemDisplayWaitNone("AUTOR EN COURS"),
		getScenarioItemDisplayWait1Sec("PAIEMENT ACCEPTE"),
	};
	/**
	 * Chosen for a payment whose amount is 10002; its GetString step collects the authorization
	 * number.
	 */
	public static ScenarioItem[] SCENARIO_DEBIT_BANKCALL = {
		getScenarioItemDisplayBreakable(" INSEREZ CARTE"),
		getScenarioItemDisplayWaitValOrAnn("APPEL PHONIE ?  <AMOUNT>"),
		getScenarioItemGetKey(18),
		getScenarioItemGetString("NUM AUTO ?", 6),
		getScenarioItemDisplayWait1Sec("PAIEMENT ACCEPTE"),
	};
	/**
	 * The bank-call scenario without the card prompt, chosen when the command's operation is "Y".
	 */
	public static ScenarioItem[] SCENARIO_DEBIT_Y_BANKCALL = {
		getScenarioItemDisplayWaitValOrAnn("APPEL PHONIE ?  <AMOUNT>"),
		getScenarioItemGetKey(18),
		getScenarioItemGetString("NUM AUTO ?", 6),
		getScenarioItemDisplayWait1Sec("PAIEMENT ACCEPTE"),
	};
	public static ScenarioItem[] SCENARIO_OPERATION = {
		getScenarioItemDisplayWait1Sec("<OPERATION>"),
	};

	/**
	 * The display mode's code is stored in value_ and handed to the display callback.
	 */
	private static ScenarioItem display(String text, C3DisplayModes mode) {
		return new ScenarioItem(ScenarioItem.Kind.DISPLAY, text, mode.getMode(), 0, false, null);
	}

	public static ScenarioItem getScenarioItemDisplayWaitNone(String text) { return display(text, C3DisplayModes.C3_DISPLAYMODE_WAIT_NONE); }
	public static ScenarioItem getScenarioItemDisplayWait1Sec(String text) { return display(text, C3DisplayModes.C3_DISPLAYMODE_WAIT_1SEC); }
	public static ScenarioItem getScenarioItemDisplayWaitKey(String text) { return display(text, C3DisplayModes.C3_DISPLAYMODE_WAIT_KEY); }
	public static ScenarioItem getScenarioItemDisplayWaitVal(String text) { return display(text, C3DisplayModes.C3_DISPLAYMODE_WAIT_VAL); }
	public static ScenarioItem getScenarioItemDisplayWaitAnn(String text) { return display(text, C3DisplayModes.C3_DISPLAYMODE_WAIT_ANN); }
	public static ScenarioItem getScenarioItemDisplayWaitCor(String text) { return display(text, C3DisplayModes.C3_DISPLAYMODE_WAIT_COR); }
	public static ScenarioItem getScenarioItemDisplayWaitNum(String text) { return display(text, C3DisplayModes.C3_DISPLAYMODE_WAIT_NUM); }
	public static ScenarioItem getScenarioItemDisplayWaitValOrAnn(String text) { return display(text, C3DisplayModes.C3_DISPLAYMODE_WAIT_VAL_ANN); }
	public static ScenarioItem getScenarioItemDisplayBreakable(String text) { return display(text, C3DisplayModes.C3_DISPLAYMODE_BREAKABLE); }

	/** Waits for the key (no time limit). */
	public static ScenarioItem getScenarioItemGetKey(int key) {
		return getScenarioItemGetKeyTimeout(key, 0, false);
	}

	/** Waits up to timeoutMs for the key; an optional key lets the scenario go on at the timeout. */
	public static ScenarioItem getScenarioItemGetKeyTimeout(int key, long timeoutMs, boolean optional) {
		return new ScenarioItem(ScenarioItem.Kind.GETKEY, null, key, timeoutMs, optional, null);
	}

	public static ScenarioItem getScenarioItemGetString(String prompt, int maxLength) {
		return new ScenarioItem(ScenarioItem.Kind.GETSTRING, prompt, maxLength, 0, false, null);
	}

	public static ScenarioItem getScenarioItemGetSecurity() {
		return new ScenarioItem(ScenarioItem.Kind.SECURITY, null, 0, 0, false, null);
	}

	public static ScenarioItem getScenarioItemGetSalesConfirmation() {
		return new ScenarioItem(ScenarioItem.Kind.SALES_CONFIRMATION, null, 0, 0, false, null);
	}

	/** Prints the ticket; with a home directory the ticket goes through the file homeDir/name. */
	public static ScenarioItem getScenarioItemPrintTicket(String homeDir, String name, String ticket) {
		// The file path joins homeDir and name with FS; a null homeDir keeps file_ null.
		return new ScenarioItem(ScenarioItem.Kind.PRINT, ticket, 0, 0, false, homeDir == null ? null : homeDir + FS + name);
	}

	/** Header of the simulator's tickets, centred on width columns. */
	public static String getSpecimenTicketHeader(int width) {
		String title = "SPECIMEN";
		StringBuilder sb = new StringBuilder();
		// Example: width 24 gives (24 - 8) / 2 = 8 leading spaces, then SPECIMEN, a line break, 24
		// dashes and a line break. A width below 10 gives no padding, and a width of 0 or less
		// gives no dashes.
		for (int i = 0; i < (width - title.length()) / 2; i++)
			sb.append(' ');
		sb.append(title).append(LS);
		for (int i = 0; i < width; i++)
			sb.append('-');
		return sb.append(LS).toString();
	}

	public JC3ApiInterfaceSim(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params) {
		super(callbacks, params);
	}

	public JC3ApiInterfaceSim(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Logger logger) {
		super(callbacks, params, logger);
	}

	public String getInterfaceName() {
		return "C3SIM";
	}

	/**
	 * Reports success without acting on any running scenario.
	 */
	public boolean halt() {
		return true;
	}

	@Override
	public PclApiInterface getPclApiInterface() {
		return null;
	}

	@Override
	public PclUtilsInterface getPclUtilsInterface() {
		return null;
	}

	@Override
	public C3NetInterface getC3NetInterface() {
		return null;
	}

	@Override
	public boolean processC3GetTerminalComponents(String operation, String ticketFilePath) {
		// The operation argument is not used; if the file cannot be opened or written, the failure
		// is logged and false is returned.
		try (FileOutputStream fos = new FileOutputStream(ticketFilePath)) {
			fos.write(JC3ApiUtils.string2Bytes(getSpecimenTicketHeader(24) + TERMINAL_COMPONENTS_TICKET));
			return true;
		} catch (IOException e) {
			logger_.error("Failed to write terminal components file", e);
			return false;
		}
	}

	protected ScenarioItem[] getScenario(JC3ApiC3Cmde c3Cmde) {
		// The field c3Operation_, not the command, selects the scenario; a null operation falls
		// through to SCENARIO_OPERATION.
		if (c3Operation_ == C3Operations.C3_OPERATION_AUTO_TEST)
			return SCENARIO_AUTOTEST;
		if (c3Operation_ != null && c3Operation_.isPaymentOperation()) {
			// isN is checked first so that parseLong only sees a numeric amount. Example: amount
			// "10002" with operation "Y" gives SCENARIO_DEBIT_Y_BANKCALL, with any other operation
			// SCENARIO_DEBIT_BANKCALL, and amount "2500" gives SCENARIO_DEBIT.
			if (JC3ApiUtils.isN(c3Cmde.getcAmount()) && Long.parseLong(c3Cmde.getcAmount()) == 10002L)
				return "Y".equals(c3Cmde.getcOperation()) ? SCENARIO_DEBIT_Y_BANKCALL : SCENARIO_DEBIT_BANKCALL;
			return SCENARIO_DEBIT;
		}
		return SCENARIO_OPERATION;
	}

	/** Plays one step; false when the POS cancelled. */
	protected boolean play(ScenarioItem item, String amount, StringBuffer input) throws IOException {
		switch (item.kind_) {
		case DISPLAY:
			// Without an operation, <OPERATION> becomes empty; amount is empty when the command's
			// amount is not numeric.
			String label = c3Operation_ != null ? c3Operation_.getLabel() : "";
			callbacks_.display(item.text_.replace("<AMOUNT>", amount).replace("<OPERATION>", label), item.value_);
			return true;
		case GETKEY:
			// The deadline is only checked when timeout_ is positive, and keys are polled every 50
			// ms.
			long end = JC3ApiUtils.GetTick() + item.timeout_;
			while (!callbacks_.keyAvailable()) {
				// Past the deadline, an optional step lets the scenario go on and a required step
				// stops it.
				if (item.timeout_ > 0 && JC3ApiUtils.GetTick() > end)
					return item.optional_;
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// An interrupt stops the scenario as if it were cancelled; sleep leaves the
					// thread's interrupt flag cleared.
					return false;
				}
			}
			int key = callbacks_.getKey();
			// Only the cancellation key stops the scenario, and only when it is not the expected
			// key; any other key, expected or not, lets the scenario go on.
			return key == item.value_ || key != C3Keys.C3_KEY_CANCELLATION.getKey();
		case GETSTRING:
			// The buffer is cleared first, so it holds only the last GetString step's text. The
			// step passes only when the callback ends with the validation key.
			input.setLength(0);
			return callbacks_.getString(input, item.value_, item.text_) == C3Keys.C3_KEY_VALIDATION.getKey();
		case SECURITY:
			return callbacks_.getSecurity() != C3Keys.C3_KEY_CANCELLATION.getKey();
		case SALES_CONFIRMATION:
			return callbacks_.getSalesConfirmation() != C3Keys.C3_KEY_CANCELLATION.getKey();
		case PRINT:
			if (item.file_ != null) {
				// The ticket is written to the file before the callback gets the file's absolute
				// path; a write failure propagates as an IOException and ends the scenario as not
				// completed.
				try (FileOutputStream fos = new FileOutputStream(item.file_)) {
					fos.write(JC3ApiUtils.string2Bytes(item.text_));
				}
				callbacks_.printTicket(new File(item.file_).getAbsolutePath());
			} else {
				callbacks_.printTicket(item.text_);
			}
			return true;
		default:
			return true;
		}
	}

	@Override
	public JC3ApiC3Rspn doProcessC3Cmde(JC3ApiC3Cmde c3Cmde) {
		// The extended parameter selects the richer response class; both classes are filled the
		// same way below.
		JC3ApiC3Rspn c3Rspn = params_.isC3ApiExtended() ? new JC3ApiC3RspnExt() : new JC3ApiC3Rspn();
		String amount = JC3ApiUtils.isN(c3Cmde.getcAmount())
				? JC3ApiUtils.formatAmountNum(c3Cmde.getcAmount(), c3Cmde.getcCurrency(), true, false) : "";
		boolean completed = true;
		StringBuffer input = new StringBuffer();
		try {
			for (ScenarioItem item : getScenario(c3Cmde)) {
				// Without callbacks, every step is skipped and the scenario counts as completed.
				if (callbacks_ != null && !play(item, amount, input)) {
					completed = false;
					break;
				}
			}
		} catch (IOException e) {
			logger_.error("C3SIM scenario failed : " + e);
			completed = false;
		}
		c3Rspn.setcAmount(c3Cmde.getcAmount());
		c3Rspn.setcCurrencyCode(c3Cmde.getcCurrency());
		c3Rspn.setcTermNum(c3Cmde.getcTermNum());
		// A completed run gets "0000" for both codes; a stopped or failed run gets "0311" and
		// "0031".
		c3Rspn.setcC3ErrorStr(completed ? "0000" : "0311");
		c3Rspn.setcResponseCodeStr(completed ? "0000" : "0031");
		// The authorization number is set only on a completed run with non-empty input.
		if (completed && input.length() > 0)
			c3Rspn.setcNumAuto(input.toString());
		logger_.info("C3SIM `" + (c3Operation_ != null ? c3Operation_.getLabel() : c3Cmde.getcOperation()) + "' : " + c3Rspn.getStrError());
		return c3Rspn;
	}
}
