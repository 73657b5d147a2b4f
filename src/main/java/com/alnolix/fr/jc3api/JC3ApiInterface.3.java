package com.alnolix.fr.jc3api;

import com.alnolix.de.jutils.ByteBuffer;
import com.alnolix.fr.jc3api.json.JsonBuilder;
import com.alnolix.fr.jc3api.json.JsonCommand;
import com.alnolix.fr.jc3api.json.JsonCommandFileWrite;
import com.alnolix.fr.jc3api.json.JsonCommandGetOptions;
import com.alnolix.fr.jc3api.json.JsonFileWriteSettings;
import com.alnolix.fr.jc3api.json.JsonGetOptionsSettings;
import com.alnolix.fr.jc3api.json.JsonOperationFile;
import com.alnolix.fr.jc3api.json.JsonParser;
import com.alnolix.fr.jc3api.json.JsonSignBoxSettings;
import com.alnolix.fr.jc3api.json.JsonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.IntBuffer;

import org.apache.log4j.Logger;

/**
 * Implementation of the public JC3 API interface.<br>
 * processC3Cmde <b>must be implemented by the child class</b>.
 */
public abstract class JC3ApiInterface implements JC3ApiConstants, JC3ApiInterfaceLite {
	/**
	 * Name of the file being downloaded
	 */
	protected String downloadC3FileName_;
	/**
	 * Download path of the file being downloaded
	 */
	protected String downloadC3FilePath_;
	
	/**
	 * Callbacks for application specific handling of C3 requests
	 */
	protected JC3ApiCallbacks callbacks_;
	
	/**
	 * LOG4J logger
	 */
	protected Logger logger_;
	
	/**
	 * Current C3 operation
	 */
	protected C3Operations c3Operation_;
	
	/**
	 * Builds a printable buffer from ticket lines. When addFeed is true, line feeds are appended
	 * so that the buffer ends with at least 5 line feeds
	 * 
	 * @param ticketLines
	 * @param addFeed
	 * @return the printable buffer
	 * @throws UnsupportedEncodingException 
	 */
	protected byte[] ticketLinesToBuffer(String[] ticketLines, boolean addFeed) throws UnsupportedEncodingException {
		ByteBuffer byteBuffer = new ByteBuffer();
		
		int linefeeds = 0;
		for (int i = 0; i < ticketLines.length; i++) {
			byteBuffer.append(JC3ApiUtils.string2Bytes(ticketLines[i]));
			
			if (i != ticketLines.length - 1) {
				// The separator goes only between lines, so an empty last line is the way for a
				// caller to end the text with a feed.
				byteBuffer.append(10); //Note : last line won't take an additional '\n' character
			}
		}
		
		
		if (addFeed) {
			//append (if needed) additional '\n' to reach 5 consecutive linefeed characters
			if (byteBuffer.getLength() > 0) {
				// Counts the '\n' bytes already at the end, so the trailing feed is topped up to 5
				// rather than increased by 5. The loop stops at index 1, so a byte at index 0 is
				// never counted: lines {"", ""} give a buffer of one '\n' that counts 0 and gets 5
				// more, for 6 in all.
				for (int i = byteBuffer.getLength() - 1; i > 0 && (byteBuffer.getArray()[i] == (byte)'\n'); --i) {
					++linefeeds;
				}
			}

			// Example: lines {"A", "B", ""} give "A\nB\n", which ends in one feed, so 4 are
			// appended. An empty array gives an empty buffer and exactly 5 feeds. Five or more
			// existing feeds are left as they are and never trimmed.
			if (linefeeds < 5) {
				for (int i = 0; i < 5 - linefeeds; ++i) {
					byteBuffer.append(10);
				}
			}
		}
		
		return byteBuffer.getArray();
	}
	
	/**
	 * Builds a printable buffer from ticket lines <b>ADDING</b> paper feed (at least 5 trailing line feeds)
	 * 
	 * @param ticketLines
	 * @return the printable buffer
	 * @throws UnsupportedEncodingException 
	 */
	protected byte[] ticketLinesToBuffer(String[] ticketLines) throws UnsupportedEncodingException {
		return ticketLinesToBuffer(ticketLines, true);
	}
	
	/**
	 * Transparent mode print : text lines
	 * @param tender
	 * @param ticketLines
	 * @param printLineFeeds
	 * @return A Response object filled with result
	 */
	public JC3ApiC3Rspn processC3TransparentModePrintText(String tender, String[] ticketLines, boolean printLineFeeds) {
		JC3ApiC3Rspn c3Rspn = null;
		
		byte[] buffer = null;
		
		try {
			buffer = ticketLinesToBuffer(ticketLines, printLineFeeds);
		} catch (UnsupportedEncodingException e) {
			logger_.error("Failed to convert ticket lines to buffer : " + e);
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
		}
		
		// Set only after the buffer is built, so a conversion failure leaves the previous
		// operation in c3Operation_.
		c3Operation_ = C3Operations.C3_OPERATION_TRANSPARENT_MODE_PRINT_TEXT;
		
		c3Rspn = processC3TransparentModePrint(tender, c3Operation_, buffer);

		return c3Rspn;
	}
	
	/**
	 * Transparent mode print : text lines (with paper feed)
	 * @param tender
	 * @param ticketLines
	 * @return A Response object filled with result
	 */
	public JC3ApiC3Rspn processC3TransparentModePrintText(String tender, String[] ticketLines) {
		return processC3TransparentModePrintText(tender, ticketLines, true);
	}	
	
	/**
	 * Transparent mode print : bitmap
	 * @param tender
	 * @param bitmap
	 * @return The JC3ApiC3Rspn object
	 */
	public JC3ApiC3Rspn processC3TransparentModePrintBitmap(String tender, byte[] bitmap) {
		JC3ApiC3Rspn c3Rspn = null;
		
		// 6144 bytes is 6 x 1024, the "6 Kb" in the log.
		if ((bitmap == null) || 
			(bitmap.length > 6144)) {
			logger_.warn("Invalid bitmap file provided (null or > 6 Kb)");
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
		}

		logger_.info("Transparent Mode Print bitmap (size = " + bitmap.length + " bytes)");

		c3Operation_ = C3Operations.C3_OPERATION_TRANSPARENT_MODE_PRINT_BITMAP;
		
		c3Rspn = processC3TransparentModePrint(tender, c3Operation_, bitmap);
		
		return c3Rspn;
	}

	/**
	 * Transparent mode print : multiple (mix of String[] and byte[]; paper feed is only
	 * added after the last object)
	 * @param tender
	 * @param objects
	 * @return The response of the last print, or null if an object is neither String[] nor byte[]
	 */
	public JC3ApiC3Rspn processC3TransparentModePrintMultiple(String tender, Object ... objects) {
		if ((objects == null) || (objects.length < 1)) {
			logger_.warn("Invalid print objects provided");
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
		}

		JC3ApiC3Rspn c3Rspn = null;
		
		for (int i = 0, objectIndex = 1; i < objects.length; i++, objectIndex++) {
			boolean isLastObject = (i == objects.length - 1);
			Object printObj = objects[i];
			boolean isTextObject = printObj instanceof String[];
			boolean isBitmapObject = printObj instanceof byte[];
			
			// Reset so that an object that is neither String[] nor byte[] leaves null. That null
			// stops the loop and is returned.
			c3Rspn = null;
			if (isTextObject) {
				// Only the last object gets the paper feed. Earlier text objects are sent without
				// trailing feeds.
				c3Rspn = processC3TransparentModePrintText(tender, (String[])printObj, isLastObject);
			} else if (isBitmapObject) {
				c3Rspn = processC3TransparentModePrintBitmap(tender, (byte[])printObj);
			}
			
			if ((c3Rspn != null) && (c3Rspn.getcC3ErrorInt() == 0)) {
				// A bitmap carries no feed of its own. When it is the last object, an empty text
				// print with addFeed is sent, which adds exactly 5 line feeds. If that print
				// fails, its response replaces the bitmap's and is the one returned.
				if (isLastObject && isBitmapObject) {
					//bitmap printed as last object, add some line feeds to have at least 5
					//last line feeds
					
					c3Rspn = processC3TransparentModePrintText(tender, new String[]{}, true);
					if ((c3Rspn == null) || (c3Rspn.getcC3ErrorInt() != 0)) {
						logger_.error("Failed to print paper feed object");
					}
				}				
			} else {
				// The first failure stops the loop, so later objects are not printed. objectIndex
				// is 1-based for the log.
				logger_.error("Failed to print object " + objectIndex);
				break;
			}
		}
		
		return c3Rspn;
	}
	
	/**
	 * Transparent mode print : document
	 * @param tender
	 * @param printDocument
	 * @return The JC3ApiC3Rspn object
	 */
	public JC3ApiC3Rspn processC3TransparentModePrintDocument(String tender, JC3ApiPrintDocument printDocument) {
		JC3ApiC3Rspn c3Rspn = null;
		
        // 8 x 1024 = 8192 bytes. The limit is checked on getDataLength(), while getData() is what
        // is sent.
        final int DOCUMENT_MAX_SIZE_KB = 8;
        final int DOCUMENT_MAX_SIZE_BYTES = DOCUMENT_MAX_SIZE_KB * 1024;
        
		if ((printDocument == null) || 
			(printDocument.getDataLength() > DOCUMENT_MAX_SIZE_BYTES)) {
			logger_.warn("Invalid document provided (null or > " + DOCUMENT_MAX_SIZE_KB + " Kb)");
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
		}

		logger_.info("Transparent Mode Print document (size = " + printDocument.getDataLength() + " bytes)");

		c3Operation_ = C3Operations.C3_OPERATION_TRANSPARENT_MODE_PRINT_DOCUMENT;
		
		c3Rspn = processC3TransparentModePrint(tender, c3Operation_, printDocument.getData());
		
		return c3Rspn;
	}	
	
	/**
	 * C3Config remote control : get param
	 * @param tender
	 * @param param
	 */
	public JC3ApiC3Rspn processC3RemoteC3ConfigGetParam(String tender, String param) {
		JC3ApiC3Rspn c3Rspn = null;
		
		// Two user data fields of 32 characters each allow at most 64. param must not be null,
		// since length() is called before any check.
		final int REMOTE_C3CONFIG_PARAM_MAX_LENGTH = 2 * 32;
		
		//param is split over the two user data fields
		if (param.length() > REMOTE_C3CONFIG_PARAM_MAX_LENGTH) {
			logger_.warn("Cannot get c3config param `" + param + "' (too long)");
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
		}
		
		c3Operation_ = C3Operations.C3_OPERATION_REMOTE_CONFIG_GET_PARAM;
		
		JC3ApiC3Cmde c3Cmde = getC3Cmde(tender, null, c3Operation_);
		
		final int PARAM_BREAK = 32;
		
		// Example: a 40-character param sends its first 32 characters in user data 1 and the last
		// 8 in user data 2. Up to 32 characters, user data 2 is left unset.
		if (param.length() > PARAM_BREAK) {
			c3Cmde.setcUserData1(param.substring(0, PARAM_BREAK));
			c3Cmde.setcUserData2(param.substring(PARAM_BREAK));
		} else {
			c3Cmde.setcUserData1(param);
		}
		
		c3Cmde.setcOption("C");
		
		c3Rspn = processC3Cmde(c3Cmde);

		return c3Rspn;
	}
	
	/**
	 * C3Config remote control : get param (string response)
	 * @param tender
	 * @param param
	 */
	public String processC3RemoteC3ConfigGetParamStr(String tender, String param) {
		logger_.info("Trying to read c3config " + param + " parameter ...");
		
		String valueStr = null;
		
		final String VALUE_START = "=";
		
		JC3ApiC3Rspn c3Rspn = processC3RemoteC3ConfigGetParam(tender, param); 
		if ((c3Rspn != null) && (c3Rspn.getcC3ErrorInt() == 0)) {
			// The answer is expected as "param=value" spread over the two fields. The value is
			// everything after the first '=', e.g. "REPOS_1=HELLO" gives "HELLO". Null is returned
			// on an error response, when the answer does not start with param, or when it has no
			// '='.
			valueStr = c3Rspn.getcUserData1().trim() + c3Rspn.getcUserData2().trim();
			
			if (valueStr.startsWith(param)) {
				int valueIndex = valueStr.indexOf(VALUE_START);
				if (valueIndex != -1) {
					valueStr = valueStr.substring(valueIndex + 1);
					
					logger_.info("c3config parameter " + param + " --> " + valueStr);
				} else {
					valueStr = null;
				}									
			} else {
				valueStr = null;
			}
		}
		
		return valueStr;
	}	
	
	/**
	 * C3Config remote control : set param
	 * @param tender
	 * @param param
	 * @param value
	 */
	public JC3ApiC3Rspn processC3RemoteC3ConfigSetParam(String tender, String param, String value) {
		JC3ApiC3Rspn c3Rspn = null;
		
		// Example: "REPOS_1=" plus a 16-character idle message is 24 characters and fits in user
		// data 1 alone.
		final int REMOTE_C3CONFIG_PARAM_MAX_LENGTH = 2 * 32;
		
		//"param=value" is split over the two user data fields
		String paramStr = param + "=" + value;
		if (paramStr.length() > REMOTE_C3CONFIG_PARAM_MAX_LENGTH) {
			logger_.warn("Cannot set c3config param `" + paramStr + "' (too long)");
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
		}
		
		logger_.info("Setting c3config param `" + paramStr + "' ...");

		c3Operation_ = C3Operations.C3_OPERATION_REMOTE_CONFIG_SET_PARAM;
		
		JC3ApiC3Cmde c3Cmde = getC3Cmde(tender, null, c3Operation_);
		
		final int PARAM_BREAK = 32;
		
		if (paramStr.length() > PARAM_BREAK) {
			c3Cmde.setcUserData1(paramStr.substring(0, PARAM_BREAK));
			c3Cmde.setcUserData2(paramStr.substring(PARAM_BREAK));
		} else {
			c3Cmde.setcUserData1(paramStr);
		}
		
		c3Cmde.setcOption("C");
		
		c3Rspn = processC3Cmde(c3Cmde);

		return c3Rspn;
	}
	
	/**
	 * C3Config remote control : set idle message(s)
	 * @param tender
	 * @param idleMessage1
	 * @param idleMessage2
	 */
	public JC3ApiC3Rspn processC3RemoteC3ConfigSetIdleMessages(String tender, String idleMessage1, String idleMessage2) {
		JC3ApiC3Rspn c3Rspn = null;

		// At least one message is required. A null message leaves its parameter untouched.
		if ((idleMessage1 == null) && (idleMessage2 == null)) {
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
		}
		
		final int IDLE_MESSAGE_MAX_LENGTH = 16;
		
		// Both lengths are checked before anything is sent, so a too long message 2 also keeps
		// message 1 from being set.
		if (((idleMessage1 != null) && (idleMessage1.length() > IDLE_MESSAGE_MAX_LENGTH)) ||  
			((idleMessage2 != null) && (idleMessage2.length() > IDLE_MESSAGE_MAX_LENGTH))) {
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
		}
		
		
		if (idleMessage1 != null) {
			final String REMOTE_C3CONFIG_REPOS_1_PARAM = "REPOS_1";
			
			c3Rspn = processC3RemoteC3ConfigSetParam(tender, REMOTE_C3CONFIG_REPOS_1_PARAM, idleMessage1);
			if ((c3Rspn == null) || (c3Rspn.getcC3ErrorInt() != 0)) {
				logger_.error("Failed to set IDLE message 1 `" + idleMessage1 + "'");
				
				// Message 2 is not attempted once message 1 fails.
				return c3Rspn;
			}
		}

		if (idleMessage2 != null) {
			final String REMOTE_C3CONFIG_REPOS_2_PARAM = "REPOS_2";
			
			c3Rspn = processC3RemoteC3ConfigSetParam(tender, REMOTE_C3CONFIG_REPOS_2_PARAM, idleMessage2);
			if ((c3Rspn == null) || (c3Rspn.getcC3ErrorInt() != 0)) {
				logger_.error("Failed to set IDLE message 2 `" + idleMessage2 + "'");
			}
		}

		// The response returned is that of the last parameter set attempted.
		return c3Rspn;
	}
	
	/**
	 * Get Terminal Settings, passing a C3Operation
	 * @param tender
	 * @param operation
	 */
	public JC3ApiC3Rspn processC3GetTerminalSettings(String tender, C3Operations operation) {
		JC3ApiC3Rspn c3Rspn = null;
		
		if (operation == null) {
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
		}
		
        // Only the settings operations are accepted. Any other operation is rejected before
        // c3Operation_ is changed.
        switch (operation) {
	        case C3_OPERATION_GET_TERMINAL_SETTINGS_ALL:
	        case C3_OPERATION_GET_TERMINAL_SETTINGS_TERMINAL:
	        case C3_OPERATION_GET_TERMINAL_SETTINGS_AXIS:
	        case C3_OPERATION_GET_TERMINAL_SETTINGS_ECR:
	        case C3_OPERATION_GET_TERMINAL_SETTINGS_CHEQUE:	        
	        case C3_OPERATION_GET_TERMINAL_SETTINGS_TMS:
	        case C3_OPERATION_GET_TERMINAL_SETTINGS_ADS:
	        case C3_OPERATION_GET_TERMINAL_SETTINGS_C3CONFIG:  
	        case C3_OPERATION_GET_TERMINAL_SETTINGS_TPVNUMBER: 
	            c3Operation_ = operation;
	            
	            JC3ApiC3Cmde c3Cmde = getC3Cmde(tender, null, c3Operation_);
	            
	        	c3Rspn = processC3Cmde(c3Cmde);
	        	
	        	// Every settings response goes through the customer-to-merchant ticket copy before
	        	// it is returned.
	        	copyAdminCustomerTicketToMerchantTicket(c3Rspn);
	        	
	            break;   
	            
	        default:
	        	logger_.warn("Operation `" + operation.getLabel() + "' not supported");
	        	return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
		}
		
		return c3Rspn;
	}
	
	/**
	 * Get Terminal Settings
	 * @param tender
	 * @param operationOption
	 */
	public JC3ApiC3Rspn processC3GetTerminalSettings(String tender, String operationOption) {
		JC3ApiC3Rspn c3Rspn = null;
		
        C3Operations [] getTerminalSettingsOperations = {
        		C3Operations.C3_OPERATION_GET_TERMINAL_SETTINGS_ALL,
        		C3Operations.C3_OPERATION_GET_TERMINAL_SETTINGS_TERMINAL,
        		C3Operations.C3_OPERATION_GET_TERMINAL_SETTINGS_AXIS,
        		C3Operations.C3_OPERATION_GET_TERMINAL_SETTINGS_ECR,
        		C3Operations.C3_OPERATION_GET_TERMINAL_SETTINGS_CHEQUE,
        		C3Operations.C3_OPERATION_GET_TERMINAL_SETTINGS_TMS,
        		C3Operations.C3_OPERATION_GET_TERMINAL_SETTINGS_ADS,
        		C3Operations.C3_OPERATION_GET_TERMINAL_SETTINGS_C3CONFIG,
        		C3Operations.C3_OPERATION_GET_TERMINAL_SETTINGS_TPVNUMBER
        };
        
        C3Operations selectedOperation = null;
        for (C3Operations currentOperation : getTerminalSettingsOperations) {
        	// Matching is by option string, and the first match in this list wins. A null
        	// operationOption matches nothing and is rejected.
        	if (currentOperation.getOption().equals(operationOption)) {
        		selectedOperation = currentOperation;
        		
        		break;
        	}
        }
        
        if (selectedOperation != null) {
        	c3Rspn = processC3GetTerminalSettings(tender, selectedOperation);
        } else {
        	logger_.warn("Get Terminal Settings with cOption `" + operationOption + "' not supported");
        	return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
        }

		return c3Rspn;
	}
	
	/**
	 * C3 JSON command processing : reads the C3 JSON command from a file, processes it
	 * and writes the C3 JSON response into another file
	 * @param tender
	 * @param cAppli C3 application to use, or null to determine it from the JSON command
	 * @param jsonFile file containing the JSON command to process
	 * @param jsonResponseFile file containing the JSON response
     * @return The JC3ApiC3Rspn object, or null if the JSON command is invalid or no application was selected
     */
    public JC3ApiC3Rspn processC3CmdeJson(String tender, String cAppli, File jsonFile, File jsonResponseFile) {
		JC3ApiC3Rspn c3Rspn = null;
		
		Writer writer = null;
		
        if ((jsonFile == null) || (!jsonFile.exists())) {
        	logger_.error("JSON file not available !");
        	
        	return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
        }
        
    	try {
            //STEP 1 : read JSON command from file
            logger_.info("Loading C3 JSON command `" + jsonFile.getPath() + "' ...\t");
        	
        	String jsonStr = JC3ApiUtils.bytes2String(ByteBuffer.createFromFile(jsonFile.getPath()).getArray());
        	
        	if (!JsonParser.checkJsonString(jsonStr, logger_)) {
        		// Invalid JSON returns null without sending anything.
        		return c3Rspn;
        	}
        	
        	//STEP 2 : forward the JSON command to the terminal C3 Agent interface,
    		//STEP 3 : wait for response, store it in response file
    	
	        //Determine C3 Application to use for JSON processing
	        if (cAppli == null) { //case when processing command from file only
		        //Read command
	    	    JsonCommand jsonCommand = JsonParser.parseJsonCommand(jsonStr, logger_);
	    	    
	    	    boolean wellKnownOperation = false;
	    	    
	        	if ((jsonCommand != null) && (jsonCommand.getOperation() != null)) {
	        		wellKnownOperation = true;
	        		
	        		switch (jsonCommand.getOperation().getName()) {
				    	// These operations are recognised but select no application. cAppli stays
				    	// null and no menu is shown.
				    	case BATTERY_LEVEL:
				    	case BARCODE_CONFIGURE:
				    	case BARCODE_READ:
				    	case SIGN_BOX:
				    	case INFO_CHECK_BOX:
				    	case READ_BADGE:
				    	case RUNNING_LIST:
				    		break;
				    		
				    	case DIGITAL_ENTRY:
				    	case FEEDBACK:
				    	case QUESTION:
				    	case VENDING:
				    	case CIIONLINE:
				    	case QRCODE_DISPLAY:
				    		cAppli = C3TenderTypes.C3_TENDERTYPE_CII.getTenderType();
				    	
				    		break;
				    		
				    	case FILE:
				    		// The command sent is rebuilt from the parsed settings, with the file
				    		// name replaced by path + FS + name, so it differs from the file
				    		// content. The separate path and name stay in downloadC3FilePath_ and
				    		// downloadC3FileName_.
				    		if (jsonCommand instanceof JsonCommandFileWrite) {
				    		    //save file info
						    	downloadC3FilePath_ = ((JsonFileWriteSettings)((JsonCommandFileWrite)jsonCommand).getFileSettings()).getFilePath();
						    	
						    	downloadC3FileName_ = ((JsonFileWriteSettings)((JsonCommandFileWrite)jsonCommand).getFileSettings()).getFileName();
						    	
						    	logger_.info("Extracted file path `" + downloadC3FilePath_ + "', file name `" + downloadC3FileName_ + "'" +
						    				 " from JSON File command");
						    	
						    	//compose full C3 file path / name
						    	((JsonFileWriteSettings)((JsonCommandFileWrite)jsonCommand).getFileSettings()).setFileName(downloadC3FilePath_ + FS + downloadC3FileName_);
						    	
						    	boolean returnToIdle = ((JsonOperationFile)jsonCommand.getOperation()).getReturnToIdle();
						    	
						    	jsonStr = new JsonBuilder(logger_).buildJsonCommandFile(returnToIdle, (JsonFileWriteSettings)((JsonCommandFileWrite)jsonCommand).getFileSettings());
				    		}
				    		
				    		break;
				    		
				    	case GET_OPTIONS: //case JsonCommandGetOptions
				    		// The cast relies on the parser returning a JsonCommandGetOptions for
				    		// this operation. If the app is missing or its trigram is not found,
				    		// cAppli stays null.
				    		JsonGetOptionsSettings settings = ((JsonCommandGetOptions)jsonCommand).getGetOptionsSettings();
				    		if (settings != null) {
				    			C3TenderTypes c3Appli = C3TenderTypes.findTrigram(JsonUtils.getSerializedName(settings.getApp()));
				    			if (c3Appli != null) {
				    				cAppli = c3Appli.getTenderType();
				    			}
				    		}
				    		
				    		break;
				    	
				    	default:
				    		logger_.warn("JSON Operation `" + jsonCommand.getOperation().getName() + "' unknown !");
				    		wellKnownOperation = false;
				    }
	        	} else {
	        		logger_.warn("Failed to determine JSON Operation and associated C3 application !");
	        	}
	        		
	        	// Reached for unknown operations and for commands that could not be parsed.
	        	// Without extended callbacks no menu is shown, and cAppli stays null.
	        	if (!wellKnownOperation) {
    				//prompt application to use for JSON processing
        			if (JC3ApiUtils.isCallbacksExtended(callbacks_)) {
						JC3ApiCallbacksExt callbacksExt = (JC3ApiCallbacksExt)callbacks_;

						//prompt user for C3 Application to use
						C3CardTypes c3AppliValues[] = C3CardTypes.values();
						IntBuffer menuResult = IntBuffer.allocate(1);
						menuResult.put(0, -1);
						
						int menuResultsIds[] = new int[c3AppliValues.length + 1];
						String menuResultsLabels[] = new String[c3AppliValues.length + 1];
						String cAppliValues[] = new String[c3AppliValues.length + 1];
						
						//first entry is ADS
						menuResultsIds[0] = 0;
						menuResultsLabels[0] = "  (ADS)";
						cAppliValues[0] = " ";
						
						for (int i = 0; i < c3AppliValues.length; i++) {
							menuResultsIds[i + 1] = i + 1; //C3CardTypes menu starts at 1
							menuResultsLabels[i + 1] = c3AppliValues[i].toString();
							cAppliValues[i + 1] = c3AppliValues[i].getCardType();
						}
						
						int retcode = callbacksExt.getMenu(menuResult, "C3A", "Select C3 Application", menuResultsIds, menuResultsLabels);	
						// Processing continues only on return code 18 with a selection of 0 or
						// more. Any other result returns null, and no command is sent.
						if ((retcode != 18) || (menuResult.get(0) < 0)) {
							return null;
						}
						
						// Menu ids equal array indexes, so the selection indexes cAppliValues
						// directly. 0 sends a single space as cAppli, and n sends the card type of
						// the (n-1)th C3CardTypes value in values() order.
						cAppli = cAppliValues[menuResult.get(0)];
        			}
		        }
	    	}
	        
	        c3Rspn = processC3Cmde(buildC3CmdeJson(cAppli, tender, null, jsonStr));
	        
	        if ((c3Rspn != null) && (c3Rspn.getcC3ErrorInt() == 0)) {
	        	// The response file is written only when the command succeeds and returns JSON.
	        	// Otherwise no file is created or changed.
	        	jsonStr = c3Rspn.getJson();
	        	if (jsonStr != null) {
	        		// The result of this check is not used, so the response is written even when
	        		// the check fails.
	        		JsonParser.checkJsonString(jsonStr, logger_);
	        		
		        	//Write C3 JSON response into file
	        		writer = new OutputStreamWriter(new FileOutputStream(jsonResponseFile), JC3ApiParams.getCharset());
					writer.write(jsonStr);
					
					logger_.info("C3 JSON response saved to `" + jsonResponseFile.getPath() + "'");
	        	}
	        }
	        
    	} catch (IOException ioe) {
    		// Only logged. The method then returns null if reading the command failed, or the
    		// command response if writing the response file failed.
    		logger_.warn("JSON file IOException : " + ioe);
			
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException ioe) {}
			}
		}
    	
    	return c3Rspn;
    }
	
    /**
     * C3 JSON command processing, with default application for processing
     * @param tender
     * @param jsonFile
     * @param jsonResponseFile
     * @return The JC3ApiC3Rspn object
     */
    public JC3ApiC3Rspn processC3CmdeJson(String tender, File jsonFile, File jsonResponseFile) {
    	return processC3CmdeJson(tender, null, jsonFile, jsonResponseFile);
    }
    
    /**
     * C3 JSON command processing, with default application for processing. Response file name
     * will be filled with default suffix (".rspn") at the end of the JSON command file name.
     * So request and response files need to be stored in same directory.
     * @param tender
     * @param jsonFile File containing the JSON command
     */
    public JC3ApiC3Rspn processC3CmdeJson(String tender, File jsonFile) {
    	JC3ApiC3Rspn c3Rspn = null;
    	
        if ((jsonFile == null) || (!jsonFile.exists())) {
        	logger_.error("JSON file not available !");

        	return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
        }
        
	    // Example: "cmd.json" gives "cmd.json.rspn" in the same directory. The null check above
	    // has to come first because getPath() is called here.
	    File jsonRspnFile = new File(jsonFile.getPath() + ".rspn");
	    
	    c3Rspn = processC3CmdeJson(tender, jsonFile, jsonRspnFile);
	
	    return c3Rspn;
    }	
    
	/**
	 * Sign box : builds the JSON sign box command and processes it
	 * @param tender
	 * @param fontSize
	 * @param vScrollBar
	 * @param settings
	 */
	public JC3ApiC3Rspn processC3SignBox(String tender, int fontSize, boolean vScrollBar, JsonSignBoxSettings settings) {
    	JsonBuilder jsonBuilder = new JsonBuilder(logger_);
    	
    	String jsonSignBox = jsonBuilder.buildJsonCommandSignBox(fontSize, vScrollBar, settings);
    	
        // Uses the buildC3CmdeJson overload that takes no application argument. The command is
        // built in memory, and no file is read or written.
        return processC3Cmde(buildC3CmdeJson(tender, null, jsonSignBox));
	}	

}
