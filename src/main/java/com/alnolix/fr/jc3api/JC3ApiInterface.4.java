package com.alnolix.fr.jc3api;

import com.alnolix.fr.jc3api.json.JsonBuilder;
import com.alnolix.fr.jc3api.json.JsonDigitalEntryCodeSettings;
import com.alnolix.fr.jc3api.json.JsonDigitalEntryPhoneNumberSettings;
import com.alnolix.fr.jc3api.json.JsonDigitalEntrySettings;
import com.alnolix.fr.jc3api.json.JsonEnums.OperationStatuses;
import com.alnolix.fr.jc3api.json.JsonEnums.Operations;
import com.alnolix.fr.jc3api.json.JsonFeedbackSettings;
import com.alnolix.fr.jc3api.json.JsonGetOptionsSettings;
import com.alnolix.fr.jc3api.json.JsonInfoCheckBoxDocument;
import com.alnolix.fr.jc3api.json.JsonInfoCheckBoxSettings;
import com.alnolix.fr.jc3api.json.JsonOperationResult;
import com.alnolix.fr.jc3api.json.JsonOperationResultDigitalEntry;
import com.alnolix.fr.jc3api.json.JsonOperationResultFeedback;
import com.alnolix.fr.jc3api.json.JsonOperationResultGetOptions;
import com.alnolix.fr.jc3api.json.JsonOperationResultGetOptions.Option;
import com.alnolix.fr.jc3api.json.JsonOperationResultInfoCheckBox;
import com.alnolix.fr.jc3api.json.JsonOperationResultQuestion;
import com.alnolix.fr.jc3api.json.JsonOperationResultVending;
import com.alnolix.fr.jc3api.json.JsonParser;
import com.alnolix.fr.jc3api.json.JsonQuestionSatisfactionSettings;
import com.alnolix.fr.jc3api.json.JsonQuestionSettings;
import com.alnolix.fr.jc3api.json.JsonQuestionStarsSettings;
import com.alnolix.fr.jc3api.json.JsonQuestionTimeOutSettings;
import com.alnolix.fr.jc3api.json.JsonQuestionYesNoSettings;
import com.alnolix.fr.jc3api.json.JsonResponse;
import com.alnolix.fr.jc3api.json.JsonResponseDigitalEntry;
import com.alnolix.fr.jc3api.json.JsonResponseError;
import com.alnolix.fr.jc3api.json.JsonResponseFeedback;
import com.alnolix.fr.jc3api.json.JsonResponseGetOptions;
import com.alnolix.fr.jc3api.json.JsonResponseInfoCheckBox;
import com.alnolix.fr.jc3api.json.JsonResponseQuestion;
import com.alnolix.fr.jc3api.json.JsonResponseVending;
import com.alnolix.fr.jc3api.json.JsonUtils;
import com.alnolix.fr.jc3api.json.JsonVendingSettings;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base for the JSON-driven terminal operations. Each one builds a JSON command, sends it through
 * processC3Cmde, and parses the JSON carried back in the C3 response. logger_ is used without a
 * null check, so it must be set before any of these methods runs.
 */
public abstract class JC3ApiInterface implements JC3ApiConstants, JC3ApiInterfaceLite {
	protected Logger logger_;

	/**
	 * Result arrays must have length exactly 1 and act as out-parameters. The returned C3 response
	 * is the transport-level outcome. A zero error code can still leave the result null, for
	 * example when the JSON is an ERROR operation, cannot be parsed, or names another operation.
	 * Callers must check both.
	 */
	public JC3ApiC3Rspn processC3InfoCheckBox(String pcOpslId,
			int piPictureId, boolean isBianPict, JsonInfoCheckBoxSettings pInfoCheckBoxSettings,
			JsonInfoCheckBoxDocument pDocument,
			JsonOperationResultInfoCheckBox[] pInfoCheckBoxResult) {
		JC3ApiC3Rspn ret = null;
		
		if ((pInfoCheckBoxResult == null) || (pInfoCheckBoxResult.length != 1)) {
			logger_.error("Invalid Info Check Box result parameter");
			ret = buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
		}
		else {
			// The slot is cleared before sending, so no earlier value survives a failed exchange.
			pInfoCheckBoxResult[0] = null;
			
			JsonBuilder jsonBuilder = new JsonBuilder(logger_);
			String command = jsonBuilder.buildJsonCommandInfoCheckBox(piPictureId,
					isBianPict, pInfoCheckBoxSettings, pDocument);
			// This command is built without a tender type, unlike the other operations here, which
			// pass one explicitly.
			JC3ApiC3Cmde c3Command = buildC3CmdeJson(pcOpslId, null, command);
			JC3ApiC3Rspn response = processC3Cmde(c3Command);
			// JSON is parsed only when the C3 exchange itself reported no error. Otherwise the
			// response is returned as is and the result stays null.
			if ((response != null) && (response.getcC3ErrorInt() == 0) && (response.getJson() != null)) {
				//json response parsing
				JsonResponse jResponse = JsonParser.parseJsonResponse(response.getJson(), logger_);
				
				if ((jResponse != null) && (jResponse.getOperation() != null) && (jResponse.getOperation().getName() != null)) {
					// The operation name and the runtime class are both checked before each cast,
					// so a response whose name and type disagree falls through to the "unexpected"
					// branch instead of throwing.
					if ((jResponse.getOperation().getName() == Operations.ERROR) && (jResponse instanceof JsonResponseError)) {
						JsonOperationResult errorResult = ((JsonResponseError)jResponse).getOperationResult();
						if ((errorResult != null) && (errorResult.getStatusInfo() != null))	{
							logger_.error("Info Check Box operation failed : " + errorResult.getStatusInfo());
						}
					}
					else {
						if ((jResponse.getOperation().getName() == Operations.INFO_CHECK_BOX) && (jResponse instanceof JsonResponseInfoCheckBox)) {
							// The operation result may itself be null. In that case the slot stays
							// null and nothing is logged.
							pInfoCheckBoxResult[0] = (JsonOperationResultInfoCheckBox) ((JsonResponseInfoCheckBox) jResponse).getOperationResult();
							
							//log if needed
							if (pInfoCheckBoxResult[0] != null) {
								if (pInfoCheckBoxResult[0].getStatus() != OperationStatuses.SUCCESS) {
									logger_.warn("Info Check Box operation failed");
								}
								
								if (pInfoCheckBoxResult[0].getStatusInfo() != null) {
									logger_.warn("Info Check Box Status Info : " + pInfoCheckBoxResult[0].getStatusInfo());
								}

								// The check box conditions are read only on success. On any other
								// status the result is still returned, but its conditions are not
								// logged.
								if (pInfoCheckBoxResult[0].getStatus() == OperationStatuses.SUCCESS) {
									boolean mcValue = pInfoCheckBoxResult[0].getMainCondition();
									boolean scValue = pInfoCheckBoxResult[0].getSecondaryCondition();
									
									logger_.info(String.format("Info Check Box : main condition : %b, secondary condition : %b", mcValue, scValue));
								}
							}
						}
						else {
							logger_.error("Unexpected JSON response received");
						}
					}
				}
				else {
					logger_.error("Failed to parse Info Check Box JSON response");
				}
			}
			
			ret = response;
		}
		
		return ret;
	}
	
	/**
	 * Sends a Get Options command under the tender type matching the settings' application. The
	 * raw C3 response is returned. pGetOptionsResult[0] is filled only when a GET_OPTIONS JSON
	 * response is parsed.
	 */
	public JC3ApiC3Rspn processC3GetOptions(String pcOpslId,
			JsonGetOptionsSettings pGetOptionsSettings,
			JsonOperationResultGetOptions[] pGetOptionsResult) {
		JC3ApiC3Rspn ret = null;
		JC3ApiC3Cmde c3Command;
		String command;
		C3TenderTypes tender;

		if ((pGetOptionsResult == null) || (pGetOptionsResult.length != 1)) {
			logger_.error("Invalid Get Options result parameter");
			ret = buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
		}
		else {
			if ((pGetOptionsSettings == null) || (pGetOptionsSettings.getApp() == null)) {
				logger_.error("Missing Get Options Application trigram");
				ret = buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
			}
			else {
				// The tender type is looked up from the application's serialized JSON name as a
				// trigram. An application with no matching tender is rejected before anything is
				// sent.
				tender = C3TenderTypes.findTrigram(JsonUtils.getSerializedName(pGetOptionsSettings.getApp()));
				if (tender == null) {
					logger_.error("Failed to find a tender type matching with application");
					
					ret = buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
				}
				else {
					// The slot is cleared only after the parameters are validated. On the early
					// error returns above, whatever it held before is left untouched.
					pGetOptionsResult[0] = null;
					
					JsonBuilder jsonBuilder = new JsonBuilder(logger_);
					
					command = jsonBuilder.buildJsonCommandGetOptions(pGetOptionsSettings);
					c3Command = buildC3CmdeJson(tender.getTenderType(), pcOpslId, null, command);
					JC3ApiC3Rspn response = processC3Cmde(c3Command);
					if ((response != null) && (response.getcC3ErrorInt() == 0) && (response.getJson() != null)) {
						//json response parsing
						JsonResponse jResponse = JsonParser.parseJsonResponse(response.getJson(), logger_);
						if ((jResponse != null) && (jResponse.getOperation() != null) && (jResponse.getOperation().getName() != null)) {
							if ((jResponse.getOperation().getName() == Operations.ERROR) && (jResponse instanceof JsonResponseError)) {
								JsonOperationResult errorResult = ((JsonResponseError)jResponse).getOperationResult();
								if ((errorResult != null) && (errorResult.getStatusInfo() != null)) {
									logger_.error("Get Options operation failed : " + errorResult.getStatusInfo());
								}
							}
							else if ((jResponse.getOperation().getName() == Operations.GET_OPTIONS) && (jResponse instanceof JsonResponseGetOptions)) {
								pGetOptionsResult[0] = (JsonOperationResultGetOptions) ((JsonResponseGetOptions) jResponse).getOperationResult();
								
								//log if needed
								if (pGetOptionsResult[0] != null) {
									if (pGetOptionsResult[0].getStatus() != OperationStatuses.SUCCESS) {
										logger_.warn("Get Options operation failed");
									}
									
									if (pGetOptionsResult[0].getStatusInfo() != null) {
										logger_.warn("Get Options Status Info : " + pGetOptionsResult[0].getStatusInfo());
									}
								}
							}
							else {
								logger_.error("Unexpected JSON response received");
							}
						}
						else {
							logger_.error("Failed to parse Get Options JSON response");
						}
					}
					
					ret = response;
				}
			}
		}
		
		return ret;
	}

	/**
	 * Pages through processC3GetOptions and appends every returned option to pOptions. The
	 * caller's settings object is modified: nbOfOptions may be defaulted, and firstOptionIndex is
	 * left at the last index requested. If a later page fails, options already appended stay in
	 * pOptions and the failing response is returned.
	 */
	public JC3ApiC3Rspn processC3GetAllOptions(String pcOpslId,
			JsonGetOptionsSettings pGetOptionsSettings,
			List<Option> pOptions) {
		JC3ApiC3Rspn ret = null;
		
		// pOptions must be non-null and empty. Results are only appended, never cleared, so a
		// non-empty list would mix old and new options.
		if ((pOptions == null) || (pOptions.size() > 0)) {
			logger_.error("Invalid Get All Options result parameter");
			ret = buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
		}
		else {
			if ((pGetOptionsSettings == null) || (pGetOptionsSettings.getApp() == null)) {
				logger_.error("Missing Get All Options Application trigram");
				ret = buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
			}
			else {
				// A page size below 1 is defaulted to 10 with long descriptions and 20 otherwise.
				// The modulo check below depends on this matching the terminal's real page size.
				if (pGetOptionsSettings.getNbOfOptions() < 1) {
					if (pGetOptionsSettings.isLongDescription()) {
						pGetOptionsSettings.setNbOfOptions(10);
                	}
					else {
						pGetOptionsSettings.setNbOfOptions(20);
					}
                }
				
				// A single result slot is reused for every page. processC3GetOptions clears it
				// before each request.
				JsonOperationResultGetOptions[] result = new JsonOperationResultGetOptions[1];
				ret = null;
				int firstOptionIndex = 1;
				boolean hasMoreOptions;
				boolean noDataFound;
				do {
					hasMoreOptions = false;
					noDataFound = false;
					
					pGetOptionsSettings.setFirstOptionIndex(firstOptionIndex);
					JC3ApiC3Rspn response = processC3GetOptions(pcOpslId, pGetOptionsSettings, result);
					// noDataFound is reset on every pass, so it reflects only the last call. It is
					// set both for a good page and for a FAILED status whose info is exactly "No
					// Data Found". Either outcome counts as a completed listing.
					if ((response != null) && (response.getcC3ErrorInt() == 0) && (result[0] != null) && (
							((result[0].getStatus() == OperationStatuses.SUCCESS) &&
								(result[0].getApp() == pGetOptionsSettings.getApp()) &&
								(result[0].getOptions() != null))
								|| 
							((result[0].getStatus() == OperationStatuses.FAILED) &&
								(result[0].getStatusInfo() != null) && 
								(result[0].getStatusInfo().equals("No Data Found"))))) {
						// Not need success result if no data found: sometimes, we consider than no data found merely means we have
						// just fully listed all options. So we just need to return what has been processed yet.
						noDataFound = true;
					}
					
					// Only a successful page for the same application as requested, with a
					// non-null option list, is accumulated. Any other outcome ends the loop,
					// because hasMoreOptions stays false.
					if ((response != null) && (response.getcC3ErrorInt() == 0) && (result[0] != null) && (result[0].getStatus() == OperationStatuses.SUCCESS) &&
							(result[0].getApp() == pGetOptionsSettings.getApp()) && (result[0].getOptions() != null)) {
						// We have received successful data, so we have to process them then try to call again the method with
						// the next first index: as no data size defined in GetOptionsParam payload, we use to assume by default
						// that we have 20 data or 10 data in case of long description (and only if we have indeed this number of 
						// received entries in the response!)
						
						// add data to returned instance
						int lastOptionIndex = firstOptionIndex;
						for (Option option : result[0].getOptions() ) {
							pOptions.add(option);
							if (option.getIndex() > lastOptionIndex) {
								lastOptionIndex = option.getIndex();
							}
						}
						
						// Paging assumes option indexes start at 1 and each page is full until the
						// last one. With nbOfOptions 20, a page ending at index 20 gives 20 % 20
						// == 0, so the next request starts at 21. A page ending at 37 stops the
						// loop. If the total is an exact multiple, one more call is made, and it
						// is expected to come back as "No Data Found".
						if ((lastOptionIndex % pGetOptionsSettings.getNbOfOptions()) == 0) {
							hasMoreOptions = true;
							firstOptionIndex = lastOptionIndex + 1;
						}
						else {
							hasMoreOptions = false;
						}
					}
					
					// ret always holds the last raw response. It is returned unchanged when the
					// loop stops on a transport or JSON error that is not "No Data Found".
					ret = response;
				} while (hasMoreOptions); 
				
				// a completed listing gets a fresh response without error code
				if (noDataFound || (ret == null)) {
					ret = new JC3ApiC3Rspn();
					// A completed listing replaces the last raw response with a new one whose
					// error code is 0. If processC3GetOptions returned null, the code is 311
					// instead.
					ret.setcC3ErrorInt(noDataFound ? 0 : 311);
				}
				
				logger_.info("Returning " + pOptions.size() + " payment options");
			}
		}
		
		return ret;
	}

	/**
	 * Shared by the code and phone number entry variants. The command always goes out under the
	 * CII tender type and expects a DIGITAL_ENTRY response.
	 */
	protected JC3ApiC3Rspn processC3DigitalEntry(String pcOpslId,
			int piPictureId, boolean isBianPict, JsonDigitalEntrySettings pDigitalEntrySettings,
			JsonOperationResultDigitalEntry[] pDigitalEntryResult) {
		JC3ApiC3Rspn ret = null;
		
		if ((pDigitalEntryResult == null) || (pDigitalEntryResult.length != 1)) {
			// The settings object must not be null even on this error path, because its operation
			// name is used in the log message.
			logger_.error("Invalid " + pDigitalEntrySettings.getOperationName() + " result parameter");
			ret = buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
		}
		else {
			pDigitalEntryResult[0] = null;
			
			JsonBuilder jsonBuilder = new JsonBuilder(logger_);
			String command = jsonBuilder.buildJsonCommandDigitalEntry(piPictureId,
					isBianPict, pDigitalEntrySettings);
			JC3ApiC3Cmde c3Command = buildC3CmdeJson(C3TenderTypes.C3_TENDERTYPE_CII.getTenderType(), pcOpslId, null, command);
			JC3ApiC3Rspn response = processC3Cmde(c3Command);
			if ((response != null) && (response.getcC3ErrorInt() == 0) && (response.getJson() != null)) {
				//json response parsing
				JsonResponse jResponse = JsonParser.parseJsonResponse(response.getJson(), logger_);
				
				if ((jResponse != null) && (jResponse.getOperation() != null) && (jResponse.getOperation().getName() != null)) {
					if ((jResponse.getOperation().getName() == Operations.ERROR) && (jResponse instanceof JsonResponseError)) {
						JsonOperationResult errorResult = ((JsonResponseError)jResponse).getOperationResult();
						if ((errorResult != null) && (errorResult.getStatusInfo() != null))	{
							logger_.error(pDigitalEntrySettings.getOperationName() + " operation failed : " + errorResult.getStatusInfo());
						}
					}
					else {
						if ((jResponse.getOperation().getName() == Operations.DIGITAL_ENTRY) && (jResponse instanceof JsonResponseDigitalEntry)) {
							pDigitalEntryResult[0] = (JsonOperationResultDigitalEntry) ((JsonResponseDigitalEntry) jResponse).getOperationResult();
							
							//log if needed
							if (pDigitalEntryResult[0] != null) {
								if (pDigitalEntryResult[0].getStatus() != OperationStatuses.SUCCESS) {
									logger_.warn(pDigitalEntrySettings.getOperationName() + " operation failed");
								}
								
								if (pDigitalEntryResult[0].getStatusInfo() != null) {
									logger_.warn(pDigitalEntrySettings.getOperationName() + " Status Info : " + pDigitalEntryResult[0].getStatusInfo());
								}
							}
						}
						else {
							logger_.error("Unexpected JSON response received");
						}
					}
				}
				else {
					logger_.error("Failed to parse " + pDigitalEntrySettings.getOperationName() + " JSON response");
				}
			}
			
			ret = response;
		}
		
		return ret;
	}

	/**
	 * Kept as a separate entry point so the settings type selects the kind of digital entry. All
	 * the work is done in processC3DigitalEntry.
	 */
	public JC3ApiC3Rspn processC3DigitalEntryCode(String pcOpslId,
			int piPictureId, boolean isBianPict, JsonDigitalEntryCodeSettings pDigitalEntryCodeSettings,
			JsonOperationResultDigitalEntry[] pDigitalEntryCodeResult) {
		return processC3DigitalEntry(pcOpslId, piPictureId, isBianPict, pDigitalEntryCodeSettings, pDigitalEntryCodeResult);
	}
	
	public JC3ApiC3Rspn processC3DigitalEntryPhoneNumber(String pcOpslId,
			int piPictureId, boolean isBianPict, JsonDigitalEntryPhoneNumberSettings pDigitalEntryPhoneNumberSettings,
			JsonOperationResultDigitalEntry[] pDigitalEntryPhoneNumberResult) {
		return processC3DigitalEntry(pcOpslId, piPictureId, isBianPict, pDigitalEntryPhoneNumberSettings, pDigitalEntryPhoneNumberResult);
	}

	/**
	 * Same request and response flow as the other CII operations, expecting a FEEDBACK response.
	 * The result is set only for that operation name.
	 */
	public JC3ApiC3Rspn processC3Feedback(String pcOpslId,
			int piPictureId, boolean isBianPict, JsonFeedbackSettings pFeedbackSettings,
			JsonOperationResultFeedback[] pFeedbackResult) {
		JC3ApiC3Rspn ret = null;
		
		if ((pFeedbackResult == null) || (pFeedbackResult.length != 1)) {
			logger_.error("Invalid Feedback result parameter");
			ret = buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
		}
		else {
			pFeedbackResult[0] = null;
			
			JsonBuilder jsonBuilder = new JsonBuilder(logger_);
			String command = jsonBuilder.buildJsonCommandFeedback(piPictureId,
					isBianPict, pFeedbackSettings);
			JC3ApiC3Cmde c3Command = buildC3CmdeJson(C3TenderTypes.C3_TENDERTYPE_CII.getTenderType(), pcOpslId, null, command);
			JC3ApiC3Rspn response = processC3Cmde(c3Command);
			if ((response != null) && (response.getcC3ErrorInt() == 0) && (response.getJson() != null)) {
				//json response parsing
				JsonResponse jResponse = JsonParser.parseJsonResponse(response.getJson(), logger_);
				
				if ((jResponse != null) && (jResponse.getOperation() != null) && (jResponse.getOperation().getName() != null)) {
					if ((jResponse.getOperation().getName() == Operations.ERROR) && (jResponse instanceof JsonResponseError)) {
						JsonOperationResult errorResult = ((JsonResponseError)jResponse).getOperationResult();
						if ((errorResult != null) && (errorResult.getStatusInfo() != null))	{
							logger_.error("Feedback operation failed : " + errorResult.getStatusInfo());
						}
					}
					else {
						if ((jResponse.getOperation().getName() == Operations.FEEDBACK) && (jResponse instanceof JsonResponseFeedback)) {
							pFeedbackResult[0] = (JsonOperationResultFeedback) ((JsonResponseFeedback) jResponse).getOperationResult();
							
							//log if needed
							if (pFeedbackResult[0] != null) {
								if (pFeedbackResult[0].getStatus() != OperationStatuses.SUCCESS) {
									logger_.warn("Feedback operation failed");
								}
								
								if (pFeedbackResult[0].getStatusInfo() != null) {
									logger_.warn("Feedback Status Info : " + pFeedbackResult[0].getStatusInfo());
								}
							}
						}
						else {
							logger_.error("Unexpected JSON response received");
						}
					}
				}
				else {
					logger_.error("Failed to parse Feedback JSON response");
				}
			}
			
			ret = response;
		}
		
		return ret;
	}

	/**
	 * Shared by the yes/no, satisfaction, stars and timeout question variants. The concrete
	 * settings subclass decides the JSON built. The response must name QUESTION whatever the
	 * variant.
	 */
	protected JC3ApiC3Rspn processC3Question(String pcOpslId,
			int piPictureId, boolean isBianPict, JsonQuestionSettings pQuestionSettings,
			JsonOperationResultQuestion[] pQuestionResult) {
		JC3ApiC3Rspn ret = null;
		
		if ((pQuestionResult == null) || (pQuestionResult.length != 1)) {
			// The settings object must not be null here, since its operation name is read to build
			// the log message.
			logger_.error("Invalid " + pQuestionSettings.getOperationName() + " result parameter");
			ret = buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
		}
		else {
			pQuestionResult[0] = null;
			
			JsonBuilder jsonBuilder = new JsonBuilder(logger_);
			String command = jsonBuilder.buildJsonCommandQuestion(piPictureId,
					isBianPict, pQuestionSettings);
			JC3ApiC3Cmde c3Command = buildC3CmdeJson(C3TenderTypes.C3_TENDERTYPE_CII.getTenderType(), pcOpslId, null, command);
			JC3ApiC3Rspn response = processC3Cmde(c3Command);
			if ((response != null) && (response.getcC3ErrorInt() == 0) && (response.getJson() != null)) {
				//json response parsing
				JsonResponse jResponse = JsonParser.parseJsonResponse(response.getJson(), logger_);
				
				if ((jResponse != null) && (jResponse.getOperation() != null) && (jResponse.getOperation().getName() != null)) {
					if ((jResponse.getOperation().getName() == Operations.ERROR) && (jResponse instanceof JsonResponseError)) {
						JsonOperationResult errorResult = ((JsonResponseError)jResponse).getOperationResult();
						if ((errorResult != null) && (errorResult.getStatusInfo() != null))	{
							logger_.error(pQuestionSettings.getOperationName() + " operation failed : " + errorResult.getStatusInfo());
						}
					}
					else {
						if ((jResponse.getOperation().getName() == Operations.QUESTION) && (jResponse instanceof JsonResponseQuestion)) {
							pQuestionResult[0] = (JsonOperationResultQuestion) ((JsonResponseQuestion) jResponse).getOperationResult();
							
							//log if needed
							if (pQuestionResult[0] != null) {
								if (pQuestionResult[0].getStatus() != OperationStatuses.SUCCESS) {
									logger_.warn(pQuestionSettings.getOperationName() + " operation failed");
								}
								
								if (pQuestionResult[0].getStatusInfo() != null) {
									logger_.warn(pQuestionSettings.getOperationName() + " Status Info : " + pQuestionResult[0].getStatusInfo());
								}
							}
						}
						else {
							logger_.error("Unexpected JSON response received");
						}
					}
				}
				else {
					logger_.error("Failed to parse " + pQuestionSettings.getOperationName() + " JSON response");
				}
			}
			
			ret = response;
		}
		
		return ret;
	}

	public JC3ApiC3Rspn processC3QuestionYesNo(String pcOpslId,
			int piPictureId, boolean isBianPict, JsonQuestionYesNoSettings pQuestionYesNoSettings,
			JsonOperationResultQuestion[] pQuestionYesNoResult) {
		return processC3Question(pcOpslId, piPictureId, isBianPict, pQuestionYesNoSettings, pQuestionYesNoResult);
	}

	public JC3ApiC3Rspn processC3QuestionSatisfaction(String pcOpslId,
			int piPictureId, boolean isBianPict, JsonQuestionSatisfactionSettings pQuestionSatisfactionSettings,
			JsonOperationResultQuestion[] pQuestionSatisfactionResult) {
		return processC3Question(pcOpslId, piPictureId, isBianPict, pQuestionSatisfactionSettings, pQuestionSatisfactionResult);
	}

	public JC3ApiC3Rspn processC3QuestionStars(String pcOpslId,
			int piPictureId, boolean isBianPict, JsonQuestionStarsSettings pQuestionStarsSettings,
			JsonOperationResultQuestion[] pQuestionStarsResult) {
		return processC3Question(pcOpslId, piPictureId, isBianPict, pQuestionStarsSettings, pQuestionStarsResult);
	}

	public JC3ApiC3Rspn processC3QuestionTimeOut(String pcOpslId,
			int piPictureId, boolean isBianPict, JsonQuestionTimeOutSettings pQuestionTimeOutSettings,
			JsonOperationResultQuestion[] pQuestionTimeOutResult) {
		return processC3Question(pcOpslId, piPictureId, isBianPict, pQuestionTimeOutSettings, pQuestionTimeOutResult);
	}

	/**
	 * Sends a vending command under the CII tender type and expects a VENDING response. The
	 * settings object must not be null, even when the result array is rejected.
	 */
	protected JC3ApiC3Rspn processC3Vending(String pcOpslId,
			int piPictureId, boolean isBianPict, JsonVendingSettings pVendingSettings,
			JsonOperationResultVending[] pVendingResult) {
		JC3ApiC3Rspn ret = null;
		
		if ((pVendingResult == null) || (pVendingResult.length != 1)) {
			logger_.error("Invalid " + pVendingSettings.getOperationName() + " result parameter");
			ret = buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
		}
		else {
			pVendingResult[0] = null;
			
			JsonBuilder jsonBuilder = new JsonBuilder(logger_);
			String command = jsonBuilder.buildJsonCommandVending(piPictureId,
					isBianPict, pVendingSettings);
			JC3ApiC3Cmde c3Command = buildC3CmdeJson(C3TenderTypes.C3_TENDERTYPE_CII.getTenderType(), pcOpslId, null, command);
			JC3ApiC3Rspn response = processC3Cmde(c3Command);
			if ((response != null) && (response.getcC3ErrorInt() == 0) && (response.getJson() != null)) {
				//json response parsing
				JsonResponse jResponse = JsonParser.parseJsonResponse(response.getJson(), logger_);
				
				if ((jResponse != null) && (jResponse.getOperation() != null) && (jResponse.getOperation().getName() != null)) {
					if ((jResponse.getOperation().getName() == Operations.ERROR) && (jResponse instanceof JsonResponseError)) {
						JsonOperationResult errorResult = ((JsonResponseError)jResponse).getOperationResult();
						if ((errorResult != null) && (errorResult.getStatusInfo() != null))	{
							logger_.error(pVendingSettings.getOperationName() + " operation failed : " + errorResult.getStatusInfo());
						}
					}
					else {
						if ((jResponse.getOperation().getName() == Operations.VENDING) && (jResponse instanceof JsonResponseVending)) {
							pVendingResult[0] = (JsonOperationResultVending) ((JsonResponseVending) jResponse).getOperationResult();
							
							//log if needed
							if (pVendingResult[0] != null) {
								if (pVendingResult[0].getStatus() != OperationStatuses.SUCCESS) {
									logger_.warn(pVendingSettings.getOperationName() + " operation failed");
								}
								
								if (pVendingResult[0].getStatusInfo() != null) {
									logger_.warn(pVendingSettings.getOperationName() + " Status Info : " + pVendingResult[0].getStatusInfo());
								}
							}
						}
						else {
							logger_.error("Unexpected JSON response received");
						}
					}
				}
				else {
					logger_.error("Failed to parse " + pVendingSettings.getOperationName() + " JSON response");
				}
			}
			
			ret = response;
		}
		
		return ret;
	}
}
