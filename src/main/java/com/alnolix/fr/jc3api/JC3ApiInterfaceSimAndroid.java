package com.alnolix.fr.jc3api;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * JC3Api simulator interface class for Android.
 */

public class JC3ApiInterfaceSimAndroid extends JC3ApiInterfaceSim {
	/**
	 * Work directory passed to the scenario ticket generators.
	 */
	protected String homeDir_;
	protected Context context_;

	
	/**
	 * Constructor.
	 * @param homeDir current work directory.
	 * @param callbacks optional callbacks (can be null).
	 * @param params interface parameters.
	 * @param logger The logger.
	 * @param context Application context.
	 */
	public JC3ApiInterfaceSimAndroid(String homeDir, JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Logger logger, Context context) {
		super(callbacks, params, logger);
		
		homeDir_ = homeDir;
		context_ = context;
	}
	
	/**
	 * Constructor with automatic logger creation.
	 * @param homeDir current work directory.
	 * @param callbacks optional callbacks (can be null).
	 * @param params interface parameters.
	 * @param context Application context.
	 * @throws IOException in case of I/O exception.
	 */
	public JC3ApiInterfaceSimAndroid(String homeDir, JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Context context) throws IOException {
		this(homeDir, callbacks, params, JC3ApiUtilsAndroid.getAndroidLogger(context, params), context);
	}
	
	/**
	 * Method to get the current work directory.
	 * @return The work directory path.
	 */
	public String getHomeDir() {
		return homeDir_;
	}
	
	/**
	 * Method to overload the auto test simulator scenario.
	 * @param homeDir current work directory.
	 */
	public static void overrideAutoTestScenario(String homeDir) {
		// Replaces a static scenario, so the change applies to every simulator instance and stays
		// until it is replaced again.
		SCENARIO_AUTOTEST = new JC3ApiInterfaceSim.ScenarioItem[] {
			// Display.
			getScenarioItemDisplayWait1Sec("test display : 000"),
			getScenarioItemDisplayWait1Sec("test display : 001"),
			getScenarioItemDisplayWait1Sec("test display : 002"),
			getScenarioItemDisplayWait1Sec("test display : 003"),
			getScenarioItemDisplayWait1Sec("test display : 004"),
			getScenarioItemDisplayWait1Sec("test display : 005"),
			getScenarioItemDisplayWait1Sec("test display : 006"),
			getScenarioItemDisplayWait1Sec("test display : 007"),
			getScenarioItemDisplayWait1Sec("test display : 008"),
			getScenarioItemDisplayWait1Sec("test display : 009"),
			// Keyboard.
			getScenarioItemDisplayWaitKey("Tapez touche    Entree"),
			getScenarioItemDisplayWaitAnn("Tapez touche    Abandon"),
			getScenarioItemGetKey(65),
			getScenarioItemDisplayWaitCor("Tapez touche    Correction"),
			getScenarioItemGetKey(69),
			getScenarioItemDisplayWaitVal("Tapez touche    Valider"),
			getScenarioItemGetKey(18),
			getScenarioItemDisplayWaitNum("Tapez chiffre 1"),
			getScenarioItemGetKey(49),
			getScenarioItemDisplayWaitNum("Tapez chiffre 2"),
			getScenarioItemGetKey(50),
			getScenarioItemDisplayWaitNum("Tapez chiffre 3"),
			getScenarioItemGetKey(51),
			getScenarioItemGetString("Veuillez Saisir:123456789", 40),
			getScenarioItemGetString("Veuillez Valider(Chaine Vide)", 40),
			// Security.
			getScenarioItemGetSecurity(),
			getScenarioItemGetSalesConfirmation(),
			// Printer.
			getScenarioItemPrintTicket(homeDir, "ticket1", AUTOTEST_PRINTTICKET_1),
			// Peripherals.
			getScenarioItemDisplayWaitVal("Tester le       lecteur ?"),
			getScenarioItemGetKey(18),
			getScenarioItemDisplayWaitNone("Test Communicat Lecteur Termine"),
			// End of test.
			getScenarioItemDisplayWaitNone("C3 Test : OK"),
		};
	}
	
	/**
	 * Method to overload the debit bank call scenario.
	 * @param homeDir current work directory.
	 */
	public static void overrideBankCallScenario(String homeDir) {
		// Both the plain and the Y debit bank call scenarios are replaced together. The Y variant
		// starts at code entry, with no card insertion step.
		SCENARIO_DEBIT_BANKCALL = new JC3ApiInterfaceSim.ScenarioItem[] {
			getScenarioItemDisplayBreakable(" INSEREZ CARTE"),
			getScenarioItemGetKeyTimeout(18, 5000L, true),
			getScenarioItemDisplayWaitNone("   PATIENTEZ"),
			getScenarioItemDisplayBreakable(" SAISIR CODE"),
			getScenarioItemDisplayWaitNone("AUTOR EN COURS"),
			getScenarioItemDisplayWaitValOrAnn("APPEL PHONIE ?  <AMOUNT>"),
			getScenarioItemGetKey(18),
			getScenarioItemDisplayWaitValOrAnn("4970100202029548           12/49"),
			getScenarioItemGetKey(18),
			getScenarioItemPrintTicket(homeDir, "ticket2", PAYMENT_PHONIC_CALL_TICKET),
			getScenarioItemGetString("NUM AUTO ?", 6),
			getScenarioItemDisplayWaitNone("IMPRESSION"),
			getScenarioItemDisplayWait1Sec("PAIEMENT ACCEPTE"),
			getScenarioItemDisplayWaitNone(" RETIREZ CARTE"),
		};
		
		SCENARIO_DEBIT_Y_BANKCALL = new JC3ApiInterfaceSim.ScenarioItem[] {
			getScenarioItemDisplayBreakable(" SAISIR CODE"),
			getScenarioItemDisplayWaitNone("AUTOR EN COURS"),
			getScenarioItemDisplayWaitValOrAnn("APPEL PHONIE ?  <AMOUNT>"),
			getScenarioItemGetKey(18),
			getScenarioItemDisplayWaitValOrAnn("4970100202029548           12/49"),
			getScenarioItemGetKey(18),
			getScenarioItemPrintTicket(homeDir, "ticket2", PAYMENT_PHONIC_CALL_TICKET),
			getScenarioItemGetString("NUM AUTO ?", 6),
			getScenarioItemDisplayWaitNone("IMPRESSION"),
			getScenarioItemDisplayWait1Sec("PAIEMENT ACCEPTE"),
			getScenarioItemDisplayWaitNone(" RETIREZ CARTE"),
		};
	}
	
	/**
	 * Method to overload the simulator scenarios.
	 * @param operation operation.
	 * @param c3Cmde C3 command.
	 * @param homeDir current work directory.
	 */
	public static void overrideScenario(JC3ApiConstants.C3Operations operation, JC3ApiC3Cmde c3Cmde, String homeDir) {
		if (operation == JC3ApiConstants.C3Operations.C3_OPERATION_AUTO_TEST) {
			overrideAutoTestScenario(homeDir);
			
		} else if (
			(operation == JC3ApiConstants.C3Operations.C3_OPERATION_DEBIT) ||
			(operation == JC3ApiConstants.C3Operations.C3_OPERATION_DEBIT_DEPOSIT) ||
			(operation == JC3ApiConstants.C3Operations.C3_OPERATION_DEBIT_DEFERRED_GIE_CB) ||
			(operation == JC3ApiConstants.C3Operations.C3_OPERATION_DEBIT_AFTER_CARD_ACQUISITION) ||
			(operation == JC3ApiConstants.C3Operations.C3_OPERATION_DEBIT_DEPOSIT_AFTER_CARD_ACQUISITION) ||
			(operation == JC3ApiConstants.C3Operations.C3_OPERATION_DEBIT_DEFERRED_GIE_CB_AFTER_CARD_ACQUISITION)
		) {
			// Only an amount of exactly 10002 switches to the bank call scenario. A null or
			// non-numeric amount makes Long.parseLong throw out of this method.
			if (Long.parseLong(c3Cmde.getcAmount()) == 10002L){
				overrideBankCallScenario(homeDir);
			}
		}
	}
	
	/**
	 * Method to emulate the C3 behavior, by running the command in parameters, and to generate the response.
	 * @param c3Cmde C3 command.
	 * @return The C3 response.
	 */
	public JC3ApiC3Rspn doProcessC3Cmde(JC3ApiC3Cmde c3Cmde) {
		// Overload of the default scenarios for test.
		overrideScenario(c3Operation_, c3Cmde, homeDir_);
		
		return super.doProcessC3Cmde(c3Cmde);
	}
	
	
	/**
	 * Generate the TerminalComponents file.
	 * @param fileName name of the file to generate.
	 * @param logger logger port.
	 * @param context Application context.
	 * @return true if succeded.
	 */
	public static boolean generateTerminalComponentsFile(String fileName, Logger logger, Context context) {
		FileOutputStream fos = null;
		try {
			// The file is written at the given path, and any existing file is overwritten.
			fos = new FileOutputStream(fileName);
			// Write the file.
			fos.write(JC3ApiUtils.string2Bytes(getSpecimenTicketHeader(24) + TERMINAL_COMPONENTS_TICKET));
			// The finally block still closes the stream before this value is returned.
			return true;
			
		} catch(IOException e) {
			logger.error("Failed to write terminal components file", e);
			
		} finally {
			if(fos != null) {
				try {
					fos.close();
				} catch(IOException iOException) {}
			}
		}
		
		// Reached only after an IOException while opening or writing the file.
		return false;
	}
	
	/**
	 * Generate the terminal components ticket file.
	 * @param operation Operation.
	 * @param ticketFilePath Path to the ticket file.
	 * @return true if succeded.
	 */
	@Override
	public boolean processC3GetTerminalComponents(String operation, String ticketFilePath){
		// The ticket path is used as the file path, and the operation argument is not
		// used.
		return generateTerminalComponentsFile(ticketFilePath, logger_, context_);
	}
}
