package com.alnolix.fr.jc3api;

import android.content.Context;

import com.alnolix.fr.jc3api.c3net.C3NetInterface;
import com.alnolix.fr.jc3api.c3net.C3NetInterfaceAndroid;
import com.alnolix.fr.jc3api.json.JsonBuilder;
import com.alnolix.fr.jc3api.json.JsonCommand;
import com.alnolix.fr.jc3api.json.JsonCommandFileC3LoggerSetup;
import com.alnolix.fr.jc3api.json.JsonCommandFileHostList;
import com.alnolix.fr.jc3api.json.JsonCommandFileHostRead;
import com.alnolix.fr.jc3api.json.JsonEnums;
import com.alnolix.fr.jc3api.json.JsonFileC3LoggerSetupSettings;
import com.alnolix.fr.jc3api.json.JsonFileReadSettings;
import com.alnolix.fr.jc3api.json.JsonOperationResultFile;
import com.alnolix.fr.jc3api.json.JsonParser;
import com.alnolix.fr.jc3api.pclapi.PclApiInterface;
import com.alnolix.fr.jc3api.pclapi.PclApiInterfaceAndroidEvent;
import com.alnolix.fr.jc3api.pclapi.PclApiInterfaceAndroidPolling;
import com.alnolix.fr.jc3api.pclutils.PclUtilsInterface;
import com.alnolix.fr.jc3api.pclutils.PclUtilsInterfaceAndroid;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * JC3Api network interface class for Android.
 */

public class JC3ApiInterfaceNetAndroid extends JC3ApiInterfaceNet {
	/// Application context.
	protected Context context_;
	
	/// True if PCL File sharing is started.
	protected boolean pclFileSharingStarted_;
	
	/**
	 * Constructor.
	 * @param callbacks optional callbacks (can be null).
	 * @param params network interface parameters.
	 * @param logger The logger.
	 * @param context application context.
	 */
	public JC3ApiInterfaceNetAndroid(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Logger logger, Context context) {
		// Starts with PCL File Sharing marked as not running; it is set only when a FileHostList
		// command starts it on the terminal.
		super(callbacks, params, logger);
		context_ = context;
		pclFileSharingStarted_ = false;
	}
	
	/**
	 * Constructor with automatic logger creation.
	 * @param callbacks optional callbacks (can be null).
	 * @param params network interface parameters.
	 * @param context Application context.
	 * @throws IOException in case of I/O exception.
	 */
	public JC3ApiInterfaceNetAndroid(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Context context) throws IOException {
		// The logger is built from the context and params before this object exists, so an
		// IOException while creating it prevents construction.
		this(callbacks, params, JC3ApiUtilsAndroid.getAndroidLogger(context, params), context);
	}
	
	/**
	 * Method to get the PCL API interface (static for test classes).
	 * @param callbacks optional callbacks (can be null).
	 * @param params interface parameters.
	 * @param logger The logger.
	 * @param context Application context.
	 * @return The PCL API interface.
	 */
	public static PclApiInterface getPclApiInterface(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Logger logger, Context context) {
		// Bridge TCP ports.
		int[] pclBridgeTcpPorts = null;
		// A null port list leaves pclBridgeTcpPorts null. Each entry must be a decimal integer, or
		// Integer.parseInt throws NumberFormatException out of this method.
		String[] pclBridgeTcpPortStr = params.getPclBridgeTcpPorts();
		if (pclBridgeTcpPortStr != null) {
			pclBridgeTcpPorts = new int[pclBridgeTcpPortStr.length];
			for (int i = 0; i < pclBridgeTcpPortStr.length; i++) {
				pclBridgeTcpPorts[i] = Integer.parseInt(pclBridgeTcpPortStr[i]);
			}
		}
		
		// PCL connect method.
		PclApiInterface pclApiInterface = null;
		String pclConnectMethod = params.getPclConnectMethod();
		logger.info("PCL connect method : " + pclConnectMethod);
		// Names are compared case-sensitively. Any value other than "polling" or "event" only logs
		// a warning, and null is returned.
		if (pclConnectMethod.equals("polling")) {
			pclApiInterface = new PclApiInterfaceAndroidPolling(callbacks, params, logger, context, pclBridgeTcpPorts);

		} else if (pclConnectMethod.equals("event")) {
			pclApiInterface = new PclApiInterfaceAndroidEvent(callbacks, params, logger, context, pclBridgeTcpPorts);
			
		} else {
			logger.warn("PCL connect method unknown : " + pclConnectMethod);
		}
		
		// May be null, so callers must check before use.
		return pclApiInterface;
	}
	
	/**
	 * Method to get the PCL API interface.
	 * @return The PCL API interface.
	 */
	public PclApiInterface getPclApiInterface() {
		// Each call builds a new interface; the result is not kept in this object.
		return getPclApiInterface(callbacks_, params_, logger_, context_);
	}
	
	/**
	 * Method to get the PCL utils interface (static for test classes).
	 * @param callbacks optional callbacks (can be null).
	 * @param params interface parameters.
	 * @param logger The logger.
	 * @param context Application context.
	 * @return The PCL utils interface.
	 */
	public static PclUtilsInterface getPclUtilsInterface(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Logger logger, Context context) {
		return new PclUtilsInterfaceAndroid(callbacks, params, logger, context);
	}
	
	/**
	 * Method to get the PCL utils interface.
	 * @return The PCL utils interface.
	 */
	public PclUtilsInterface getPclUtilsInterface() {
		return getPclUtilsInterface(callbacks_, params_, logger_, context_);
	}
	
	/**
	 * Method to get the C3Net interface.
	 * @return The C3Net interface.
	 */
	@Override
	public C3NetInterface getC3NetInterface() {
		// A new C3Net interface is created on every call.
		return new C3NetInterfaceAndroid(callbacks_, params_, logger_, context_);
	}
	
	/**
	 * Method to do some things on the command before processing it.
	 * @param cmde C3 command.
	 * @return True if the command shall be processed.
	 */
	protected boolean processC3CmdePreProcessing(JC3ApiC3Cmde cmde) {
		return super.processC3CmdePreProcessing(cmde);
	}
	
	/**
	 * Method to format a partial C3 response from a JSON response.
	 * @param errorStr error string, or "0000" if no error.
	 * @param termNum Terminal number filled in the C3 command.
	 * @param json JSON response, or null if no JSON.
	 * @return The partial C3 response.
	 */
	private JC3ApiC3Rspn buildJsonC3Rspn(String errorStr, String termNum, String json) {
		JC3ApiC3Rspn c3Rspn;
		
		// Arrange the message part depending on the C3 extended mode.
		if (!params_.isC3ApiExtended()) {
			c3Rspn = new JC3ApiC3Rspn();
		} else {
			c3Rspn = new JC3ApiC3RspnExt();
		}
		
		// Build the C3 response.
		c3Rspn.setcC3ErrorStr(errorStr);
		c3Rspn.setcTermNum(termNum);
		// A ticket is flagged as available only when JSON is present.
		if (json != null) {
			c3Rspn.setcTicketAvailable(true);
			c3Rspn.setJson(json);
		}
		
		return c3Rspn;
	}
	
	/**
	 * Method to format a partial C3 response from an error.
	 * @param errorCode Agent error.
	 * @param termNum Terminal number filled in the C3 command.
	 * @return The partial C3 response.
	 */
	private JC3ApiC3Rspn buildErrorC3Rspn(JC3ApiConstants.C3AgentErrors errorCode, String termNum) {
		JC3ApiC3Rspn c3Rspn;
		
		// Arrange the message part depending on the C3 extended mode.
		if (!params_.isC3ApiExtended()) {
			c3Rspn = new JC3ApiC3Rspn();
		} else {
			c3Rspn = new JC3ApiC3RspnExt();
		}
		
		// Build the C3 response.
		c3Rspn.fillWithInternalError(errorCode);
		// The terminal number is set after the internal error is filled in, so it stays as the one
		// from the command.
		c3Rspn.setcTermNum(termNum);
		
		return c3Rspn;
	}
	
	/**
	 * Execution of PCL File Sharing if needed (returns null if there is nothing to do).
	 * @param c3Cmde C3 command.
	 * @return Partial C3 response when the PCL File sharing is finished, or null if nothing was done.
	 * @throws IOException in case of I/O exception.
	 */
	private JC3ApiC3Rspn runPCLFileSharingIfNeeded(JC3ApiC3Cmde c3Cmde) throws IOException {
		// Only if the C3 file management is emulated by using the PCL File sharing on the terminal.
		if (!params_.isC3EmbFilesPclFileSharing()) {
			// Returning null means this command is not handled here, and doProcessC3Cmde passes it
			// to the normal C3 processing.
			return null;
		}
		// Every condition must hold: file upload requested, transparent JSON mode, a JSON payload,
		// PCL started beforehand and the PCL service connected.
		if (!uploadC3Files_ || (c3Operation_ != JC3ApiConstants.C3Operations.C3_OPERATION_TRANSPARENT_MODE_JSON) || (c3Cmde.getJson() == null)
				|| !params_.isPclStartBefore() || (pclApiInterface_ == null) || !pclApiInterface_.pclServiceConnected()) {
			return null;
		}
		
		// If a JSON file related command is run, I take the hand on the file transfer (instead of sending commands to the terminal).
		JsonCommand jsonCommand;
		JsonCommandFileHostList jsonCmdeFileHostList;
		JsonCommandFileHostRead jsonCmdeFileHostRead;
		JsonCommandFileC3LoggerSetup jsonCmdeFileC3LoggerSetup;
		jsonCommand = JsonParser.parseJsonCommand(c3Cmde.getJson(), logger_);
		// Only FILE operations are intercepted. Other JSON commands go to the terminal unchanged.
		if (jsonCommand.getOperation().getName() != JsonEnums.Operations.FILE) {
			return null;
		}
		
		// FileHostList.
		if (jsonCommand instanceof JsonCommandFileHostList) {
			jsonCmdeFileHostList = (JsonCommandFileHostList) jsonCommand;
			
			// Only applicable if the terminal is from 5.X series.
			String spmciVersion = pclApiInterface_.getSpmciVersion();
			// Terminals whose SPMCI version is null or does not start with "05" fall back to
			// normal processing.
			if ((spmciVersion == null) || !spmciVersion.startsWith("05")) {
				return null;
			}
			
			// Start PCL File Sharing on the terminal.
			if (pclApiInterface_.pclFileSharingStart()) {
				pclFileSharingStarted_ = true;
			} else {
				// A start failure answers with an error instead of null, so the command is not
				// forwarded to the terminal.
				return buildErrorC3Rspn(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_PCL_START_FAILED, c3Cmde.getcTermNum());
			}
			
			// Retrieve the list of files from the terminal.
			List<PclApiInterface.PclApiTerminalFile> pclTermListAllExportFiles = pclApiInterface_.pclFileSharingList("/export");
			List<JsonOperationResultFile.File> pclTermListExportFiles = null;
			if (pclTermListAllExportFiles != null) {
				// Directories are skipped. The list stays null when the listing is null or holds
				// only directories, and that case is reported as FAILED.
				for (int i = 0; i < pclTermListAllExportFiles.size(); i++) {
					if (pclTermListAllExportFiles.get(i).isDir()) {
						continue;
					}
					if (pclTermListExportFiles == null) {
						pclTermListExportFiles = new ArrayList<JsonOperationResultFile.File>();
					}
					JsonOperationResultFile.File file = new JsonOperationResultFile.File();
					file.setFileName(pclTermListAllExportFiles.get(i).getName());
					file.setFileSize(pclTermListAllExportFiles.get(i).getSize());
					// The terminal listing gives no date here.
					file.setFileDate(null);
					pclTermListExportFiles.add(file);
				}
			}
			
			// Build the Json response.
			String json;
			JsonBuilder jsonBuilder = new JsonBuilder(logger_);
			if (pclTermListExportFiles != null) {
				json = jsonBuilder.buildJsonResponseFileList(JsonEnums.OperationStatuses.SUCCESS, null, pclTermListExportFiles.toArray(new JsonOperationResultFile.File[0]));
			} else {
				json = jsonBuilder.buildJsonResponseFileList(JsonEnums.OperationStatuses.FAILED, null, null);
			}
			
			// The C3 error stays "0000" even for a FAILED listing; the outcome is carried by the
			// JSON status.
			return buildJsonC3Rspn("0000", c3Cmde.getcTermNum(), json);
			
			// FileHostRead.
		} else if (jsonCommand instanceof JsonCommandFileHostRead && pclFileSharingStarted_) {
			jsonCmdeFileHostRead = (JsonCommandFileHostRead) jsonCommand;
			JsonFileReadSettings fileReadSettings = (JsonFileReadSettings) jsonCmdeFileHostRead.getFileSettings();
			String fileName = fileReadSettings.getFileName();
			boolean downloadOk = false;
			if (isPlainFileName(fileName)) {
				// The name is checked first so the remote path stays directly under "/export". The
				// size comes from uploadC3FileSize_, not from the terminal.
				PclApiInterface.PclApiTerminalFile file = new PclApiInterface.PclApiTerminalFile("/export/" + fileName, fileName, uploadC3FileSize_);
				downloadOk = pclApiInterface_.pclFileSharingDownload(file, params_.getC3EmbFilesDir(c3Cmde.getcTermNum()));
			} else {
				logger_.error("Invalid file name : " + fileName);
			}
			
			String json = new JsonBuilder(logger_).buildJsonResponseFileRead(downloadOk ? JsonEnums.OperationStatuses.SUCCESS : JsonEnums.OperationStatuses.FAILED, null);
			
			return buildJsonC3Rspn("0000", c3Cmde.getcTermNum(), json);
			
			// FileC3LoggerSetup.
		} else if (jsonCommand instanceof JsonCommandFileC3LoggerSetup && pclFileSharingStarted_) {
			jsonCmdeFileC3LoggerSetup = (JsonCommandFileC3LoggerSetup) jsonCommand;
			JsonFileC3LoggerSetupSettings fileC3LoggerSettings = (JsonFileC3LoggerSetupSettings) jsonCmdeFileC3LoggerSetup.getFileSettings();
			// Sharing is stopped only for a positive day count. Null is still returned, so the
			// command then also goes through normal C3 processing.
			if ((fileC3LoggerSettings != null) && (fileC3LoggerSettings.getC3LoggerNbDays() > 0)) {
				pclApiInterface_.pclFileSharingStop();
				pclFileSharingStarted_ = false;
			}
		}
		
		return null;
	}
	
	/**
	 * Check that a file name is a single name, without any directory part.
	 * @param name file name.
	 * @return True if the name has no directory part.
	 */
	private static boolean isPlainFileName(String name) {
		// Rejects null, empty, "." and "..", and any name containing '/' or '\\'. For example
		// "log.txt" passes, while "../log.txt" and "a/b" fail.
		return (name != null) && !name.isEmpty() && !name.equals(".") && !name.equals("..")
				&& (name.indexOf('/') < 0) && (name.indexOf('\\') < 0);
	}
	
	/**
	 * Method to run the command in parameters, and to generate the response.
	 * @param c3Cmde C3 command.
	 * @return The response.
	 */
	@Override
	public JC3ApiC3Rspn doProcessC3Cmde(JC3ApiC3Cmde c3Cmde) {
		JC3ApiC3Rspn c3Rspn;
		
		try {
			// PCL File Sharing if needed.
			c3Rspn = runPCLFileSharingIfNeeded(c3Cmde);
			
		} catch (IOException e) {
			// An I/O failure during file sharing does not fail the command. It falls back to
			// normal processing below.
			logger_.error("PCL File Sharing exception : " + e);
			c3Rspn = null;
		}
		
		// Just run the C3 command, if PCL File Sharing was not required for it ...
		if (c3Rspn == null) {
			c3Rspn = super.doProcessC3Cmde(c3Cmde);
		}
		
		return c3Rspn;
	}


	

	/**
	* Create the callbacks extra decorator.
	* @return The decorator.
	*/
	protected JC3ApiInterface2.CallbacksExtDecorator createCallbacksExtDecorator() {
		// This is the Android decorator, so file outputs can be redirected to the application
		// private directory.
		return new CallbacksExtDecoratorAndroid(callbacks_);
	}
	
	/**
	 * Specialized decorator of the callbacks for Android.
	 */
	class CallbacksExtDecoratorAndroid extends JC3ApiInterface2.CallbacksExtDecoratorDefault {
		/**
		 * Constructor.
		 * @param callbacks callbacks to decorate.
		 */
		CallbacksExtDecoratorAndroid(JC3ApiInterface.JC3ApiCallbacks callbacks) {
			super(callbacks);
		}
		
		/**
		 * Method to create a file output stream (specific to Android, because of private directory).
		 * @param fileName The file name.
		 * @return A file output stream.
		 * @throws IOException in case of I/O exception.
		 */
		protected FileOutputStream createFileOutputStream(String fileName) throws IOException {
			// While uploading the running list without uploading files, the file goes to the application private directory.
			if (uploadC3RunningList_ && !uploadC3Files_) {
				// With MODE_PRIVATE, an existing file of the same name is replaced.
				return context_.openFileOutput(fileName, Context.MODE_PRIVATE);
			} else {
				return super.createFileOutputStream(fileName);
			}
		}
	}
}
