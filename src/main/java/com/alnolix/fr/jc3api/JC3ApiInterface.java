package com.alnolix.fr.jc3api;

import com.alnolix.fr.jc3api.concurrency.JC3ApiLockControl;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import java.util.regex.Pattern;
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
import com.alnolix.fr.jc3api.json.JsonDigitalEntryCodeSettings;
import com.alnolix.fr.jc3api.json.JsonDigitalEntryPhoneNumberSettings;
import com.alnolix.fr.jc3api.json.JsonDigitalEntrySettings;
import com.alnolix.fr.jc3api.json.JsonEnums.OperationStatuses;
import com.alnolix.fr.jc3api.json.JsonEnums.Operations;
import com.alnolix.fr.jc3api.json.JsonFeedbackSettings;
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
import com.alnolix.fr.jc3api.json.JsonVendingSettings;
import com.alnolix.fr.jc3api.json.JsonCIIOnlineSettings;
import com.alnolix.fr.jc3api.json.JsonEnums;
import com.alnolix.fr.jc3api.json.JsonFileHostListSettings;
import com.alnolix.fr.jc3api.json.JsonFileHostReadSettings;
import com.alnolix.fr.jc3api.json.JsonFileLogSystemListSettings;
import com.alnolix.fr.jc3api.json.JsonFileLogSystemReadSettings;
import com.alnolix.fr.jc3api.json.JsonFileSettings;
import com.alnolix.fr.jc3api.json.JsonOperationResultCIIOnline;
import com.alnolix.fr.jc3api.json.JsonOperationResultFile;
import com.alnolix.fr.jc3api.json.JsonOperationResultQRCodeDisplay;
import com.alnolix.fr.jc3api.json.JsonOperationResultReadBadge;
import com.alnolix.fr.jc3api.json.JsonQRCodeDisplaySettings;
import com.alnolix.fr.jc3api.json.JsonReadBadgeSettings;
import com.alnolix.fr.jc3api.json.JsonResponseCIIOnline;
import com.alnolix.fr.jc3api.json.JsonResponseFile;
import com.alnolix.fr.jc3api.json.JsonResponseQRCodeDisplay;
import com.alnolix.fr.jc3api.json.JsonResponseReadBadge;
import com.alnolix.fr.jc3api.json.JsonVendingStartSettings;
import com.alnolix.fr.jc3api.json.JsonBarcodeSettings;
import com.alnolix.fr.jc3api.json.JsonFileC3LoggerListSettings;
import com.alnolix.fr.jc3api.json.JsonFileC3LoggerReadSettings;
import com.alnolix.fr.jc3api.json.JsonFileC3LoggerSetupSettings;
import com.alnolix.fr.jc3api.json.JsonFileHostWriteSettings;
import com.alnolix.fr.jc3api.json.JsonFilePackageActivateSettings;
import com.alnolix.fr.jc3api.json.JsonFileSystemWriteSettings;
import com.alnolix.fr.jc3api.json.JsonOperationResultRunningList;
import com.alnolix.fr.jc3api.json.JsonResponseRunningList;
import com.alnolix.fr.jc3api.json.JsonRunningListSettings;
import java.util.Properties;
import java.util.Set;
import com.alnolix.fr.jc3api.c3net.C3NetInterface;
import com.alnolix.fr.jc3api.pclapi.PclApiBcrListener;
import com.alnolix.fr.jc3api.pclapi.PclApiBcrSettings;
import com.alnolix.fr.jc3api.pclapi.PclApiInterface;
import com.alnolix.fr.jc3api.pclutils.PclUtilsInterface;
import java.lang.reflect.Method;
import java.nio.LongBuffer;
import java.util.Currency;

/**
 * C3 interface module (class) 
 * 
 */
public abstract class JC3ApiInterface implements JC3ApiConstants, JC3ApiInterfaceLite
{
    /**
     * With no amount, ACP uses the EUR numeric currency code, while VAS and IPS use "000".
     */
    protected static final String ACP_NO_CURRENCY = JC3ApiConstants.C3Currencies.C3_CURRENCY_EUR.getCurrencyCodeNum();
    protected static final int ACP_NO_AMOUNT = 0;
    protected static final String VAS_NO_CURRENCY = "000";
    protected static final int VAS_NO_AMOUNT = 0;
    protected static final int IPS_NO_AMOUNT = 0;
    protected static final String IPS_NO_CURRENCY = "000";
 
    // Download file :
    protected FileInputStream downloadC3FileInputStream_;
    protected String downloadC3FileName_;
    protected String downloadC3FilePath_;
 
    // Loyalty :
    protected C3LoyaltyUseCases loyaltyUseCase_;
 
    ///
    ///
    /// Class members :
    ///
 
    protected JC3ApiCallbacks callbacks_;
    protected JC3ApiParams params_;
    protected Logger logger_;
    protected String tpvNumber_;
    protected String terminalIpAddress_;
    protected String terminalTcpPort_;
    protected int maxOfflineTrnsToUpload_;
    protected long cashbackAmount_;
    protected long supplementaryAmount_;
    protected boolean forceAuthorization_;
    protected boolean customerPresent_;
    protected boolean cancellationLast_;
    protected boolean cancellationLastAuto_;
    protected boolean cancellationRefund_;
    protected boolean copyAdminCustomerTicketToMerchantTicket_;
    protected boolean enableFuelCard_;
    protected boolean disableCashback_;
    protected boolean disableCreditCard_;
    protected boolean disableContactless_;
    protected boolean disableInstallment_;
    protected boolean disablePIN_;
    protected boolean disableJsonFunction6_;
    protected boolean ignoreJsonFileAction_;
    protected String 	      tutorialMode_;
    protected String 	      cardholderLanguage_;
    protected C3PanKeyEntryOptions panKeyEntryOption_;
 
    protected Map<String, Object>    	additionalTags_;
    protected JC3ApiRefundInfo 	  	refundInfo_;
    protected List<JC3ApiProductInfo>	productInfo_;
    protected JC3ApiXChannelInfo  	   	xChannelInfo_;
 
    protected C3Operations c3Operation_ ;
 
    protected JC3ApiC3Rspn c3rspnError_;
    protected JC3ApiC3Cmde c3cmdeLast_;
    protected JC3ApiC3Rspn c3rspnLast_;
 
    ///
    ///
    /// Internal utilities :
    ///
 
    protected static Logger log4jLogger_    = null;
    protected static String log4jProperties_ = null;
 
    protected static Logger getLogger(String log4jPropertiesFile) {
	// Log4j is configured again only on the first call or when a different properties file is
	// asked for. The logger and file name are static, so they are shared by every instance of this
	// class.
	if ((log4jLogger_ == null) || (! log4jProperties_.equals(log4jPropertiesFile))) {
	    JC3ApiUtils.configureLog4j(log4jPropertiesFile);
	    log4jLogger_ = Logger.getLogger(JC3ApiInterface.class);
	    log4jProperties_ = log4jPropertiesFile;
	}
	return log4jLogger_;
    }
 
    /**
     * Callbacks used by the C3 interface
     * 
     */
    public interface JC3ApiCallbacks
    {
   /**
    * Keyboard access : check if a key is available
    * 
    */
	public abstract boolean keyAvailable();
   /**
    * Keyboard access : wait for a key
    * 
    */
	public abstract int getKey();
   /**
    * Keyboard access : security entry
    * 
    */
	public abstract int getSecurity();
   /**
    * Keyboard access : wait for a string
    * 
    */
	public abstract int getString(StringBuffer outDataStringBuffer, int inMaxLength, String inProposedString);
   /**
    * Display service
    * 
    */
	public abstract void display(String inLine1, int inLine2);
   /**
    * Print a ticket
    * 
    */
	public abstract void printTicket(String inPrintData);
   /**
    * Ask for sales confirmation
    * 
    */
	public abstract int getSalesConfirmation();

    }

    /**
     * Constructor
     * 
     * @param inJC3ApiCallbacks Callbacks
     * @param inJC3ApiParams Configuration (C3API mode, log4j, etc.)
     * @param inLogger Logger
     * 
     */
    public JC3ApiInterface(JC3ApiCallbacks inJC3ApiCallbacks, JC3ApiParams inJC3ApiParams, org.apache.log4j.Logger inLogger)
    {
	callbacks_ = inJC3ApiCallbacks;
	params_    = inJC3ApiParams;
	logger_    = inLogger;
 
	tpvNumber_ = null;
	terminalIpAddress_ = null;
	terminalTcpPort_ = null;
	// A value of -1 means "not set" for the maximum offline transactions, the cash-back amount and
	// the supplementary amount.
	maxOfflineTrnsToUpload_ = -1;
	cashbackAmount_ = -1;
	supplementaryAmount_ = -1;
	forceAuthorization_ = false;
	// By default the customer is present and admin customer tickets are copied to the merchant
	// ticket. Every other flag starts out false.
	customerPresent_ = true;
	cancellationLast_ = false;
	cancellationLastAuto_ = false;
	cancellationRefund_ = false;
 	copyAdminCustomerTicketToMerchantTicket_ = true;
	enableFuelCard_ = false;
	disableCashback_ = false;
	disableCreditCard_ = false;
	disableContactless_ = false;
	disableInstallment_ = false;
	disablePIN_ = false;
	disableJsonFunction6_ = false;
	ignoreJsonFileAction_ = false;
	tutorialMode_ = null;
	cardholderLanguage_ = null;
	panKeyEntryOption_ = null;
 
	// Loyalty starts in the "loyalty and payment" use case, the same state that
	// resetLoyaltyUseCase restores.
	resetLoyaltyUseCase();
	additionalTags_ = null;
	refundInfo_ = null;
	productInfo_ = null;
	xChannelInfo_ = null;
 
	c3Operation_ = null;
	
	c3rspnError_ = null;
	c3cmdeLast_  = null;
	c3rspnLast_  = null;
	
	// params_ must not be null, since it is read here during construction.
	JC3ApiUtils.updateLog4jLevel(params_.getLog4jLevel(), logger_);
    }
 
    /**
     * Constructor
     * 
     * @param inJC3ApiCallbacks Callbacks
     * @param inJC3ApiParams Configuration (C3API mode, log4j, etc.)
     * 
     */
    public JC3ApiInterface(JC3ApiCallbacks inJC3ApiCallbacks, JC3ApiParams inJC3ApiParams)
    {
        // Instances built without an explicit logger share the static log4j logger, keyed on the
        // properties file named in the params.
        this(inJC3ApiCallbacks, inJC3ApiParams, getLogger(inJC3ApiParams.getLog4jProperties()));
    }

    /**
     * Get the current callbacks
     * 
     * @return current callbacks
     * 
     */
    public JC3ApiCallbacks getCallbacks()
    {
        return callbacks_;
    }

    /**
     * Update the callbacks
     * 
     * @param inJC3ApiCallbacks new callbacks
     * 
     */
    public void setCallbacks(JC3ApiCallbacks inJC3ApiCallbacks)
    {
        callbacks_ = inJC3ApiCallbacks;
    }

    /**
     * Get the current configuration
     * 
     * @return current configuration
     * 
     */
    public JC3ApiParams getParams()
    {
        return params_;
    }

    /**
     * Update the configuration
     * 
     * @param inJC3ApiParams new configuration
     * 
     */
    public void setParams(JC3ApiParams inJC3ApiParams)
    {
	params_ = inJC3ApiParams;
    }

    /**
     * Get the last C3 command
     * 
     * This method allows to retrieve the last C3 command and so the C3 arguments after any processing.
     * 
     * @return the last C3 command
     * 
     */
    public JC3ApiC3Cmde getLastC3Cmde()
    {
	return c3cmdeLast_;
    }

    /**
     * Get the last C3 response
     * 
     * This method allows to retrieve the last C3 response.
     * 
     * @return the last C3 response
     * 
     */
    public JC3ApiC3Rspn getLastC3Rspn()
    {
	return c3rspnLast_;
    }

    /**
     * Get the current Logger
     * 
     * @return the current Logger
     * 
     */
    public Logger getLogger()
    {
        return logger_;
    }

    ///
    ///
    /// StaticUtils :
    ///
 
    /**
     * StaticUtils : release all resources 
     * 
     * This method allows to release all internal and C3 resources (waits for C3 completion, stops C3NET, PCL and Locking server).
     * 
     * @param inLoggerOrNull Logger for trace
     * @return true for success, or false in case of failure
     * 
     */
    public static boolean releaseResources(Logger inLoggerOrNull)
    {
	if (inLoggerOrNull != null)
	    inLoggerOrNull.info("Releasing C3 resources ! (wait for C3, stop C3NET, PCL and Lock server)");
	// every step is run, even when a previous one failed
	boolean waitForC3 = JC3ApiInterface2.waitForC3(inLoggerOrNull);
	boolean stopC3NetAndPcl = JC3ApiInterface2.stopC3NetAndPcl(inLoggerOrNull);
	boolean stopC3LockServer = JC3ApiLockControl.stopC3LockServer(inLoggerOrNull);
	// The result is true only when all three steps succeed. Waiting for C3 comes before stopping
	// C3NET/PCL and the lock server.
	return waitForC3 && stopC3NetAndPcl && stopC3LockServer;
    }

    ///
    ///
    /// Internal utilities :
    ///
 
    protected boolean c3ApiNotExtended(C3Operations inC3OperationOrNull, String inC3Label)
    {
	// The method returns true when the extended C3API is not enabled, meaning the caller must
	// refuse the operation.
	boolean result = ! params_.isC3ApiExtended();
        if (result) {
            // The operation's label takes precedence over inC3Label. When both are null, the check
            // still runs but nothing is logged.
            String c3Label = (inC3OperationOrNull != null ? inC3OperationOrNull.getLabel() : (inC3Label != null ? inC3Label : null));
	    if (c3Label != null)
		logger_.warn("Extended C3API is mandatory to process operation `" + c3Label + "'");
	}
	return result;
    }

    protected JC3ApiC3Cmde getC3Cmde(String inTpvNumber, String inCashNumberOrNull)
    {
	JC3ApiC3Cmde result;
        // The command class follows the extended mode, so later code can rely on instanceof
        // JC3ApiC3CmdeExt to detect it.
        if (! params_.isC3ApiExtended())
	    result = new JC3ApiC3Cmde(inTpvNumber);
	else 
	    result = new JC3ApiC3CmdeExt(inTpvNumber);
        // A null cash number leaves the command's default cash desk field untouched.
        if (inCashNumberOrNull != null)
            result.setcCashNum(inCashNumberOrNull);
	return result;
    }
 
    protected JC3ApiC3Cmde getC3Cmde(String inTpvNumber, String inCashNumberOrNull, C3Operations inC3Operation)
    {
	// The operation fills its own fields into the freshly built command.
	return inC3Operation.fillC3Cmde(getC3Cmde(inTpvNumber, inCashNumberOrNull));
    }
 
    protected JC3ApiC3Rspn buildC3RspnInternalError(C3AgentErrors inC3AgentErrors)
    {
	// The error response is also kept in c3rspnError_, so the latest internal error stays
	// available after it is returned.
	JC3ApiC3Rspn result = JC3ApiC3Rspn.getC3RspnInternalError(inC3AgentErrors);
	// In extended mode the response is converted to the extended type, matching the command type
	// that getC3Cmde builds.
	if (params_.isC3ApiExtended())
	    result = JC3ApiC3RspnExt.fromC3Rspn(result);
	c3rspnError_ = result;
	return result;
    }

    protected JC3ApiC3RspnLite buildC3RspnLiteInternalError(C3AgentErrors inC3AgentErrors)
    {
	// The extended flag is forced on for the duration of the build, so buildC3RspnInternalError
	// returns a JC3ApiC3RspnExt and the cast below cannot fail. The caller's setting is restored
	// afterwards.
	boolean c3ApiExtended = params_.isC3ApiExtended();
	params_.setC3ApiExtended(true);
	JC3ApiC3Rspn intermed = buildC3RspnInternalError(inC3AgentErrors);
	// The cast relies on the flag forced just above. If the build were done in basic mode, this
	// line would throw ClassCastException.
	JC3ApiC3RspnLite result = (JC3ApiC3RspnExt) intermed;
	params_.setC3ApiExtended(c3ApiExtended);
	return result;
    }

    ///
    ///
    /// C3API
    ///
 
    /**
     * C3API : send a C3 command to a given CIAD address
     * 
     * This method allows to send a C3 command directly to a CIAD by providing its IP address and port number.
     * 
     * @param inSrcCmde C3 command
     * @param inTerminalIpAddress CIAD IP address
     * @param inTerminalTcpPort CIAD port number
     * @return a C3 response (if failure, the `cC3ErrorInt' response field will contain a non-zero error code)
     * 
     */
    public JC3ApiC3Rspn processC3CmdeWithIpAddress(JC3ApiC3Cmde inSrcCmde, String inTerminalIpAddress, String inTerminalTcpPort)
    {
	setTerminalIpAddress(inTerminalIpAddress, inTerminalTcpPort);
	JC3ApiC3Rspn result = processC3Cmde(inSrcCmde);
	// The address is cleared to null after the call, not restored. A default set earlier through
	// setTerminalIpAddress is therefore lost after this method returns.
	setTerminalIpAddress(null, null);
	return result;
    }

    /**
     * C3API : set the CIAD address
     * 
     * This method allows to set a default CIAD address (for all C3 exchanges), can be easily canceled by calling `processC3CmdeWithIpAddress'
     * 
     * @param inTerminalIpAddressOrNull CIAD IP address
     * @param inTerminalTcpPortOrNull CIAD port number
     * 
     */
    public void setTerminalIpAddress(String inTerminalIpAddressOrNull, String inTerminalTcpPortOrNull)
    {
    	if ((inTerminalIpAddressOrNull != null) && (inTerminalTcpPortOrNull != null))
	    logger_.info("Setting Terminal address `" + inTerminalIpAddressOrNull + ":" + inTerminalTcpPortOrNull + "'");
	// Passing null for either value clears the address. The log entry is written only when both
	// values are given.
	terminalIpAddress_ = inTerminalIpAddressOrNull;
	terminalTcpPort_ = inTerminalTcpPortOrNull;
    }

    ///
    ///
    /// C3 API :
    ///
 
    /**
     * C3API : override the "Max offline transactions" of the `processC3Init' operation
     * 
     * This method allows to override the "Max offline transactions" sent with the `processC3Init' operation (extended C3API only).
     * 
     * @param inMaxOfflineTrns Maximum offline transactions, -1 for disabled (for default behaviour)
     * 
     */
    public void setMaxOfflineTrnsToUpload(int inMaxOfflineTrns)
    {
	maxOfflineTrnsToUpload_ = inMaxOfflineTrns;
    }

    /**
     * C3API : define a cash-back amount for a purchase or credit
     * 
     * @param inAmount cash-back amount (as cents), -1 for disabled (for default behaviour)
     * 
     */
    public void setCashbackAmount(long inAmount)
    {
	cashbackAmount_ = inAmount;
    }

    /**
     * C3API : define a supplementary amount for a purchase
     * 
     * This method allows to define a supplementary amount for a purchase, as an additional C3 tag in the C3 message.
     * 
     * @param inAmount supplementary amount (as cents), -1 for disabled (for default behaviour)
     * 
     */
    public void setAdditionalTagSupplementaryAmount(long inAmount)
    {
        supplementaryAmount_ = inAmount;
    }

    /**
     * C3API : force card authorization
     * 
     * @param inAuthorization force card authorization
     * 
     */
    public void setForceAuthorization(boolean inAuthorization)
    {
	forceAuthorization_ = inAuthorization;
    }

    /**
     * C3API : indicate if the customer is present 
     * 
     * This method allows to indicate if the customer is present.
     * 
     * @param inCustomerPresent customer present
     * 
     */
    public void setCustomerPresent(boolean inCustomerPresent)
    {
	customerPresent_ = inCustomerPresent;
    }

    /**
     * C3API : force last transaction cancellation
     * 
     * This method allows to activate the last operation cancellation
     * 
     * @param inCancellationLast force last transaction cancellation
     * 
     */
    public void setCancellationLast(boolean inCancellationLast)
    {
        cancellationLast_ = inCancellationLast;
    }

    /**
     * C3API : activate the automatic/transparent cancellation flag
     * 
     * This method allows to activate the automatic/transparent last transaction cancellation flag
     * 
     * @param inCancellationLastAuto automatic/transparent cancellation flag 
     * 
     */
    public void setCancellationLastAuto(boolean inCancellationLastAuto)
    {
	cancellationLastAuto_ = inCancellationLastAuto;
    }

    /**
     * C3API : activate the cancellation as credit flag
     * 
     * This method allows to activate the cancellation as credit flag
     * 
     * @param inCancellationRefund credit cancellation flag
     * 
     */
    public void setCancellationRefund(boolean inCancellationRefund)
    {
	cancellationRefund_ = inCancellationRefund;
    }

    /**
     * C3API : disable/enable copy of administration customer ticket to merchant ticket (if no merchant ticket defined by the implementation)
     * 
     * This method allows to activate the copy of administration customer ticket to merchant ticket when no merchant ticket is defined by the C3 implementation.
     * 
     * @param inCopyAdminCustomerTicketToMerchantTicket copy of admin customer ticket to merchant ticket
     * 
     */
    public void setCopyAdminCustomerTicketToMerchantTicket(boolean inCopyAdminCustomerTicketToMerchantTicket)
    {
	copyAdminCustomerTicketToMerchantTicket_ = inCopyAdminCustomerTicketToMerchantTicket;
    }

    protected void copyAdminCustomerTicketToMerchantTicket(JC3ApiC3Rspn inOutC3Rspn)
    {
    	// The copy happens only when all of the following hold: the option is on, the response
    	// succeeded, it has no merchant ticket, and it has a customer ticket. The same ticket
    	// object is assigned to both fields.
    	if (copyAdminCustomerTicketToMerchantTicket_ && (inOutC3Rspn != null) && (inOutC3Rspn.getcC3ErrorInt() == 0) && (inOutC3Rspn.getMerchantTicket() == null) && (inOutC3Rspn.getCustomerTicket() != null))
	    inOutC3Rspn.setMerchantTicket(inOutC3Rspn.getCustomerTicket());
    }

    /**
     * C3API : enable the tutorial mode
     * 
     * This method allows to enable the tutorial mode
     * 
     * @param inTutorialMode tutorial mode
     * 
     */
    public void setTutorialMode(boolean inTutorialMode)
    {
	// true is stored as "1" and false as "0".
	setTutorialMode(inTutorialMode ? "1" : "0");
    }

    /**
     * C3API : set the tutorial mode value
     * 
     * This method allows to set the tutorial mode value
     * 
     * @param inTutorialModeOrNull tutorial mode ("0" for no tutorial, "1" for tutorial)
     * 
     */
    public void setTutorialMode(String inTutorialModeOrNull)
    {
        tutorialMode_ = inTutorialModeOrNull;
    }

    /**
     * C3API : force the cardholder language
     * 
     * This method allows to set the preferred language of the cardholder
     * 
     * @param inCardholderLanguage cardholder language
     * 
     */
    public void setCardholderLanguage(String inCardholderLanguage)
    {
	cardholderLanguage_ = inCardholderLanguage;
    }

    /**
     * C3API : enable the fuel card
     * 
     * This method allows to enable the fuel card functionality.
     * 
     * @param inEnableFuelCard fuel card
     * 
     */
    public void setEnableFuelCard(boolean inEnableFuelCard)
    {
	enableFuelCard_ = inEnableFuelCard;
    }

    /**
     * C3API : disable the cash-back
     * 
     * This method allows to disable the cash-back
     * 
     * @param inDisableCashback disable cash-back
     * 
     */
    public void setDisableCashback(boolean inDisableCashback)
    {
        disableCashback_ = inDisableCashback;
    }

    /**
     * C3API : disable the credit card usage
     * 
     * This method allows to disable the credit card usage
     * 
     * @param inDisableCreditCard disable credit card
     * 
     */
    public void setDisableCreditCard(boolean inDisableCreditCard)
    {
        disableCreditCard_ = inDisableCreditCard;
    }

    /**
     * C3API : disable the contactless usage
     * 
     * This method allows to disable the contactless usage
     * 
     * @param inDisableContactless disable contactless
     * 
     */
    public void setDisableContactless(boolean inDisableContactless)
    {
        disableContactless_ = inDisableContactless;
    }

    /**
     * C3API : disable the instalments
     * 
     * This method allows to disable the instalments
     * 
     * @param inDisableInstallment disable instalments
     * 
     */
    public void setDisableInstallment(boolean inDisableInstallment)
    {
        disableInstallment_ = inDisableInstallment;
    }

    /**
     * C3API : disable the PIN entry
     * 
     * This method allows to disable the PIN entry
     * 
     * @param inDisablePIN disable PIN entry
     * 
     */
    public void setDisablePIN(boolean inDisablePIN)
    {
        disablePIN_ = inDisablePIN;
    }

    /**
     * C3API : set the keypad entry output format
     * 
     * This method allows to set the PAN keypad entry option
     * 
     * @param inPanClearKeyEntryMode set the pan keypad entry option
     * 
     */
    public void setPanKeyEntryOption(C3PanKeyEntryOptions inPanClearKeyEntryMode)
    {   
	panKeyEntryOption_ = inPanClearKeyEntryMode;
    }

    /**
     * C3API : set the loyalty mode
     * 
     * This method allows to set the loyalty use case
     * 
     * @param inLoyaltyUseCase loyalty use case
     * 
     */
    public void setLoyaltyUseCase(C3LoyaltyUseCases inLoyaltyUseCase)
    {
	loyaltyUseCase_ = inLoyaltyUseCase;
    }

    /**
     * C3API : reset the loyalty mode
     * 
     * This method allows to reset the loyalty mode to use the loyalty (loyalty and payment)
     * 
     */
    public void resetLoyaltyUseCase()
    {
	loyaltyUseCase_ = C3LoyaltyUseCases.C3_LOYALTYUSECASE_LOYALTY_AND_PAYMENT;
    }

    /**
     * C3API : set the additional tags
     * 
     * This method allows to set the additional tags to add to the C3 message
     * 
     * @param inAdditionalTagsOrNull additional tags
     * 
     */
    public void setAdditionalTags(Map<String, Object> inAdditionalTagsOrNull)
    {
	// The map is stored as given, and null clears the additional tags.
	additionalTags_ = inAdditionalTagsOrNull;
    }

    /**
     * C3API : get the additional tags
     * 
     * This method allows to get the additional tags
     * 
     * @return additional tags
     * 
     */
     public Map<String, Object> getAdditionalTags()
    {
	return additionalTags_;
    }

    /**
     * C3API : set the ERT for a refund
     * 
     * This method allows to set the ERT for a refund
     * 
     * @param inRefundInfoOrNull ERT for the refund
     * 
     */
    public void setRefundInfo(JC3ApiRefundInfo inRefundInfoOrNull)
    {
	refundInfo_ = inRefundInfoOrNull;
    }

    /**
     * C3API : set the Product Info (ERT item)
     * 
     * This method allows to set a single Product Info (ERT item)
     * 
     * @param inProductInfo single Product Info (ERT item)
     * 
     */
    public void setProductInfo(JC3ApiProductInfo inProductInfo)
    {   
	// The whole list is replaced by a new one that holds just this item, so any earlier items are
	// dropped.
	productInfo_ = new ArrayList<JC3ApiProductInfo>();
        productInfo_.add(inProductInfo);
    }

    /**
     * C3API : set the Product Info list (ERT)
     * 
     * This method allows to set the Product Info list (ERT) or reset them
     * 
     * @param inProductInfoList Product Info list (ERT)
     * 
     */
    public void setProductInfoList(List<JC3ApiProductInfo> inProductInfoList)
    {   
	// The list is stored as given. null clears the product info.
	productInfo_ = inProductInfoList;
    }

    /**
     * C3API : set the XChannel Info (ERT)
     * 
     * This method allows to set the XChannel Info (ERT) or reset them
     * 
     * @param inXChannelInfo single XChannel Info (ERT)
     * 
     */
    public void setXChannelInfo(JC3ApiXChannelInfo inXChannelInfo )
    {   
	xChannelInfo_ = inXChannelInfo;
    }

    ///
    ///
    /// C3 :
    ///
 
    /**
     * C3API : initialization
     * 
     * This method allows to initialize the CIAD
     * 
     * @param inTpvNumber TPV number
     * @param inCashNumberOrNull cash desk number
     * @return a C3 response (if failure, the `cC3ErrorInt' response field will contain a non-zero error code)
     * 
     */
    public JC3ApiC3Rspn processC3Init(String inTpvNumber, String inCashNumberOrNull)
    {
	return processC3InitWithOption(inTpvNumber, inCashNumberOrNull, null);
    }

    /**
     * C3API : initialization
     * 
     * This method allows to initialize the CIAD (without cash desk number)
     * 
     * @param inTpvNumber TPV number
     * @return a C3 response (if failure, the `cC3ErrorInt' response field will contain a non-zero error code)
     * 
     */
    public JC3ApiC3Rspn processC3Init(String inTpvNumber)
    {
	return processC3Init(inTpvNumber, null);
    }

    /**
     * C3API : initialization with option
     * 
     * This method allows to initialize the CIAD with an option
     * 
     * @param inTpvNumber TPV number
     * @param inCashNumberOrNull cash desk number
     * @param inOptionOrNull option (a second character `1' sets maximum offline transactions to zero)
     * @return a C3 response (if failure, the `cC3ErrorInt' response field will contain a non-zero error code)
     * 
     */
    public JC3ApiC3Rspn processC3InitWithOption(String inTpvNumber, String inCashNumberOrNull, String inOptionOrNull)
    {   
	// The current operation is recorded before the command is built and sent.
	c3Operation_ = C3Operations.C3_OPERATION_INITIALISATION ;
	// The configured value is saved because the option may overwrite it for this one call. It is
	// put back on both exit paths, the error return and the normal return, so the override never
	// outlives the call.
	int initMaxOfflineTrns = maxOfflineTrnsToUpload_;
	// Only the second character of the option is read. For example, "01" or "x1" forces the
	// maximum offline transactions to 0, while "1" or "10" leaves the configured value as it is.
	if ((inOptionOrNull != null) && (inOptionOrNull.length() >= 2) && inOptionOrNull.substring(1, 2).equals("1"))
	    maxOfflineTrnsToUpload_ = 0;
	// Any value other than -1 needs the extended C3API. In basic mode the saved value is restored
	// and an internal error response is returned, without any command being sent.
	if ((maxOfflineTrnsToUpload_ != -1) && c3ApiNotExtended(c3Operation_, null)) {
	    maxOfflineTrnsToUpload_ = initMaxOfflineTrns;
	    return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE);
	}
	JC3ApiC3Cmde c3Cmde = getC3Cmde(inTpvNumber, inCashNumberOrNull, c3Operation_);
	if (inOptionOrNull != null)
	    c3Cmde.setcOption(inOptionOrNull);
	if (maxOfflineTrnsToUpload_ != -1) {
	    // The field only exists on the extended command. getC3Cmde builds that subclass exactly
	    // when the extended mode is on, and the check at 809 has already rejected the basic mode.
	    if (c3Cmde instanceof JC3ApiC3CmdeExt) {
		JC3ApiC3CmdeExt c3CmdeExt = (JC3ApiC3CmdeExt) c3Cmde;
		c3CmdeExt.setFFUMaximumOfflineTransactions(JC3ApiUtils.formatN6(maxOfflineTrnsToUpload_));
	    }
	}
	JC3ApiC3Rspn c3Rspn = processC3Cmde(c3Cmde);
	maxOfflineTrnsToUpload_ = initMaxOfflineTrns;
	return c3Rspn;
    }

    /**
     * C3API : initialization with option (without cash desk number)
     * 
     * This method allows to initialize the CIAD with an option
     * 
     * @param inTpvNumber TPV number
     * @param inOptionOrNull option (a second character `1' sets maximum offline transactions to zero)
     * @return a C3 response (if failure, the `cC3ErrorInt' response field will contain a non-zero error code)
     * 
     */
    public JC3ApiC3Rspn processC3InitWithOption(String inTpvNumber, String inOptionOrNull)
    {
	return processC3InitWithOption(inTpvNumber, null, inOptionOrNull);
    }

    /**
     * C3API : get the C3NET version
     * 
     * This method allows to get some version information about the C3 SDK
     * 
     * @param inTpvNumber TPV number
     * @param inCashNumberOrNull cash desk number
     * @return a C3 response (if failure, the `cC3ErrorInt' response field will contain a non-zero error code)
     * 
     */
    public JC3ApiC3Rspn processC3Version(String inTpvNumber, String inCashNumberOrNull)
    {
	c3Operation_ = C3Operations.C3_OPERATION_GET_VERSION ;
	JC3ApiC3Rspn c3Rspn = processC3Cmde(getC3Cmde(inTpvNumber, inCashNumberOrNull, c3Operation_));
	copyAdminCustomerTicketToMerchantTicket(c3Rspn);
	// The version is logged only for a successful response with a non-empty version string.
	if ((c3Rspn != null) && (c3Rspn.getcC3ErrorInt() == 0) && (c3Rspn.getcC3Version().length() > 0))
	    logger_.info("C3 version : `" + c3Rspn.getcC3Version() + "'");
	return c3Rspn;
    }

    /**
     * C3API : get the C3NET version (without cash desk number)
     * 
     * This method allows to get some version information about the C3 SDK
     * 
     * @param inTpvNumber TPV number
     * @return a C3 response (if failure, the `cC3ErrorInt' response field will contain a non-zero error code)
     * 
     */
    public JC3ApiC3Rspn processC3Version(String inTpvNumber)
    {
	return processC3Version(inTpvNumber, null);
    }

    /**
     * C3API : get the C3NET version (extended version)
     * 
     * This method allows to get some extended version information about the C3 SDK
     * 
     * @param inTpvNumber TPV number
     * @param inCashNumberOrNull cash desk number
     * @return a C3 response (if failure, the `cC3ErrorInt' response field will contain a non-zero error code)
     * 
     */
    public JC3ApiC3Rspn processC3VersionExt(String inTpvNumber, String inCashNumberOrNull)
    {
	c3Operation_ = C3Operations.C3_OPERATION_GET_VERSION_EXT ;
	JC3ApiC3Rspn c3Rspn = processC3Cmde(getC3Cmde(inTpvNumber, inCashNumberOrNull, c3Operation_));
	copyAdminCustomerTicketToMerchantTicket(c3Rspn);
	return c3Rspn;
    }

    /**
     * C3API : get the C3NET version (extended version, without cash desk number)
     * 
     * This method allows to get some extended version information about the C3 SDK
     * 
     * @param inTpvNumber TPV number
     * @return a C3 response (if failure, the `cC3ErrorInt' response field will contain a non-zero error code)
     * 
     */
    public JC3ApiC3Rspn processC3VersionExt(String inTpvNumber)
    {
	return processC3VersionExt(inTpvNumber, null);
    }

    /**
     * C3API : display a message on the CIAD display
     * 
     * This method allows to display a message on the CIAD display
     * 
     * @param inTpvNumber TPV number
     * @param inCashNumberOrNull cash desk number
     * @param inLine1 message first line (truncated to 16 characters)
     * @param inLine2 message second line (truncated to 16 characters)
     * @param inTimeoutOrNullMs message timeout, -1 for default
     * @return a C3 response (if failure, the `cC3ErrorInt' response field will contain a non-zero error code)
     * 
     */
    public JC3ApiC3Rspn processC3DisplayWithTimeout(String inTpvNumber, String inCashNumberOrNull, String inLine1, String inLine2, int inTimeoutOrNullMs)
    {
	c3Operation_ = C3Operations.C3_OPERATION_DISPLAY ;
	JC3ApiC3Cmde c3Cmde = getC3Cmde(inTpvNumber, inCashNumberOrNull, c3Operation_);
	StringBuilder textBuilder = new StringBuilder();
	if (inLine1 != null)
	    textBuilder.append(inLine1.length() > 16 ? inLine1.substring(0, 16) : inLine1);
	if (inLine2 != null)
	{
	    while (textBuilder.length() != 16)
		textBuilder.append(" ");
	    textBuilder.append(inLine2.length() > 16 ? inLine2.substring(0, 16) : inLine2);
	}
	c3Cmde.setcUserData1(textBuilder.toString());
	// A timeout of -1 omits the field, so the terminal's default applies.
	if (inTimeoutOrNullMs != -1)
	    c3Cmde.setcUserData2(JC3ApiUtils.formatN6(inTimeoutOrNullMs));
	return processC3Cmde(c3Cmde);
    }

    /**
     * C3API : display a message on the CIAD display
     * 
     * This method allows to display a message on the CIAD display (default timeout)
     * 
     * @param inTpvNumber TPV number
     * @param inCashNumberOrNull cash desk number
     * @param inLine1 message first line
     * @param inLine2 message second line
     * @return a C3 response (if failure, the `cC3ErrorInt' response field will contain a non-zero error code)
     * 
     */
    public JC3ApiC3Rspn processC3Display(String inTpvNumber, String inCashNumberOrNull, String inLine1, String inLine2)
    {
	return processC3DisplayWithTimeout(inTpvNumber, inCashNumberOrNull, inLine1, inLine2, -1);
    }

    /**
     * C3API : display a message on the CIAD display
     * 
     * This method allows to display a message on the CIAD display (default timeout, without cash desk number)
     * 
     * @param inTpvNumber TPV number
     * @param inLine1 message first line
     * @param inLine2 message second line
     * @return a C3 response (if failure, the `cC3ErrorInt' response field will contain a non-zero error code)
     * 
     */
    public JC3ApiC3Rspn processC3Display(String inTpvNumber, String inLine1, String inLine2)
    {
	return processC3Display(inTpvNumber, null, inLine1, inLine2);
    }

    /**
     * C3API : get input from the CIAD keyboard
     * 
     * Get an input from CIAD keyboard, with input check between minimum length and maximum length
     * 
     * @param inTpvNumber TPV number
     * @param inCashNumberOrNull cash desk number
     * @param inMinLength minimum data length
     * @param inMaxLength maximum data length
     * @param inDisplayText input display flag
     * @param inType input type flag
     * @param inTitle first line (truncated to 16 characters)
     * @param inMessage second line (truncated to 15 characters)
     * @return a C3 response (if failure, the `cC3ErrorInt' response field will contain a non-zero error code ; in case of success, the `cOptionLibelle' response field will contain the string entered by the user)
     * 
     */
    public JC3ApiC3Rspn processC3Input(String inTpvNumber, String inCashNumberOrNull, int inMinLength, int inMaxLength, boolean inDisplayText, boolean inType, String inTitle, String inMessage)
    {
	c3Operation_ = C3Operations.C3_OPERATION_INPUT ;
	JC3ApiC3Cmde c3Cmde = getC3Cmde(inTpvNumber, inCashNumberOrNull, c3Operation_);
	StringBuilder textBuilder = new StringBuilder();
	textBuilder.append(inDisplayText ? "1" : "0");
	// When both lengths are 0, the type character is "0" whatever inType says. Otherwise it is "2"
	// when inType is true and "1" when it is false. The field starts with the display flag, so
	// inDisplayText=true with lengths 0/0 gives "10".
	if ((inMinLength == 0) && (inMaxLength == 0))
	    textBuilder.append("0");
	else
	    textBuilder.append(inType ? "2" : "1");
	textBuilder.append(JC3ApiUtils.convertInputRequestLength(inMinLength));
	textBuilder.append(JC3ApiUtils.convertInputRequestLength(inMaxLength));
	if (inTitle != null)
	{
	    String displayTextLine1 = (inTitle.length() > 16 ? inTitle.substring(0, 16) : inTitle);
	    textBuilder.append(displayTextLine1);
	}
	if (inMessage != null)
	{
	    // The second line always starts at offset 20, so the flags, both lengths and the title
	    // share the first 20 characters. With no title, the gap is filled with spaces. The second
	    // line is cut to 15 characters, so the whole field is at most 35 characters long.
	    while (textBuilder.length() != 20)
		textBuilder.append(" ");
	    String displayTextLine2 = (inMessage.length() > 15 ? inMessage.substring(0, 15) : inMessage);
	    textBuilder.append(displayTextLine2);
	}
	c3Cmde.setcCmc7(textBuilder.toString());
	JC3ApiC3Rspn c3Rspn = processC3Cmde(c3Cmde);
	if ((c3Rspn != null) && (c3Rspn.getcC3ErrorInt() == 0))
	{
	    // Only the parsed keyboard input is logged. The raw response field is returned unchanged
	    // to the caller.
	    String inputString = JC3ApiUtils.parseInputResponse(c3Rspn.getcOptionLibelle());
	    if (inputString != null)
		logger_.info("Keyboard input : `" + inputString + "'");
	}
	return c3Rspn;
    }

    /**
     * C3API : get input from the CIAD keyboard (without cash desk number)
     * 
     * Get an input from CIAD keyboard, with input check between minimum length and maximum length
     * 
     * @param inTpvNumber TPV number
     * @param inMinLength minimum data length
     * @param inMaxLength maximum data length
     * @param inDisplayText input display flag
     * @param inType input type flag
     * @param inTitle first line (truncated to 16 characters)
     * @param inMessage second line (truncated to 15 characters)
     * @return a C3 response (if failure, the `cC3ErrorInt' response field will contain a non-zero error code ; in case of success, the `cOptionLibelle' response field will contain the string entered by the user)
     * 
     */
    public JC3ApiC3Rspn processC3Input(String inTpvNumber, int inMinLength, int inMaxLength, boolean inDisplayText, boolean inType, String inTitle, String inMessage)
    {
	return processC3Input(inTpvNumber, null, inMinLength, inMaxLength, inDisplayText, inType, inTitle, inMessage);
    }

    /**
     * C3API : display a test message on the CIAD and wait for user input
     * 
     * This method allows to display a test message on the CIAD display and to wait for the user touching on a CIAD key (except for unattended mode).
     * 
     * @param inTpvNumber TPV number
     * @param inCashNumberOrNull cash desk number
     * @param inUnattendedMode unattended mode
     * @return a C3 response (if failure, the `cC3ErrorInt' response field will contain a non-zero error code)
     * 
     */
    public JC3ApiC3Rspn processC3DisplayAndKeyboardTest(String inTpvNumber, String inCashNumberOrNull, boolean inUnattendedMode)
    {
	JC3ApiC3Rspn c3Rspn = null;
	if (! inUnattendedMode)
	{
	    String sourceText = "TEST CLAVIER";
	    // The language is read from the remote configuration. Failing to read it keeps the French
	    // text.
	    String localeCode = processC3RemoteC3ConfigGetParamStr(inTpvNumber, "CODE_LANGUE");
	    if (localeCode != null)
	    {
		// default is : fr
		C3Languages language = C3Languages.findCode(localeCode);
		// Any language found other than French switches the message to English, including a code
		// that findCode does not match.
		if (language != C3Languages.C3_LANGUAGE_FR)
		    sourceText = "KEYBOARD TEST";
	    }
	    else
		logger_.warn("Failed to read info (using default french message)");
	    // Input of 0 to 10 characters, not echoed. Its purpose is only to wait for a key press on
	    // the terminal.
	    c3Rspn = processC3Input(inTpvNumber, inCashNumberOrNull, 0, 10, false, false, sourceText, null);
	}
	else
	{
	    // Unattended mode uses a dedicated operation instead of the input prompt, so no language
	    // lookup happens.
	    c3Operation_ = C3Operations.C3_OPERATION_UNATTENDED_KEYBOARD_TEST ;
	    c3Rspn = processC3Cmde(getC3Cmde(inTpvNumber, inCashNumberOrNull, c3Operation_));
	}
	return c3Rspn;
    }

    /**
     * C3API : display a test message on the CIAD and wait for user input (without cash desk number)
     * 
     * This method allows to display a test message on the CIAD display and to wait for the user touching on a CIAD key (except for unattended mode).
     * 
     * @param inTpvNumber TPV number
     * @param inUnattendedMode unattended mode
     * @return a C3 response (if failure, the `cC3ErrorInt' response field will contain a non-zero error code)
     * 
     */
    public JC3ApiC3Rspn processC3DisplayAndKeyboardTest(String inTpvNumber, boolean inUnattendedMode)
    {
	return processC3DisplayAndKeyboardTest(inTpvNumber, null, inUnattendedMode);
    }

    /**
     * C3API : display a test message on the CIAD and wait for user input (attended mode)
     * 
     * This method allows to display a test message on the CIAD display and to wait for the user touching on a CIAD key.
     * 
     * @param inTpvNumber TPV number
     * @param inCashNumberOrNull cash desk number
     * @return a C3 response (if failure, the `cC3ErrorInt' response field will contain a non-zero error code)
     * 
     */
    public JC3ApiC3Rspn processC3DisplayAndKeyboardTestAttended(String inTpvNumber, String inCashNumberOrNull)
    {
	return processC3DisplayAndKeyboardTest(inTpvNumber, inCashNumberOrNull, false);
    }

    /**
     * C3API : display a test message on the CIAD and wait for user input (attended mode, without cash desk number)
     * 
     * This method allows to display a test message on the CIAD display and to wait for the user touching on a CIAD key.
     * 
     * @param inTpvNumber TPV number
     * @return a C3 response (if failure, the `cC3ErrorInt' response field will contain a non-zero error code)
     * 
     */
    public JC3ApiC3Rspn processC3DisplayAndKeyboardTestAttended(String inTpvNumber)
    {
	return processC3DisplayAndKeyboardTestAttended(inTpvNumber, null);
    }

    /**
     * C3API : keyboard test (unattended mode)
     * 
     * This method allows to run the unattended keyboard test.
     * 
     * @param inTpvNumber TPV number
     * @param inCashNumberOrNull cash desk number
     * @return a C3 response (if failure, the `cC3ErrorInt' response field will contain a non-zero error code)
     * 
     */
    public JC3ApiC3Rspn processC3DisplayAndKeyboardTestUnattended(String inTpvNumber, String inCashNumberOrNull)
    {
	return processC3DisplayAndKeyboardTest(inTpvNumber, inCashNumberOrNull, true);
    }

    /**
     * C3API : keyboard test (unattended mode, without cash desk number)
     * 
     * This method allows to run the unattended keyboard test.
     * 
     * @param inTpvNumber TPV number
     * @return a C3 response (if failure, the `cC3ErrorInt' response field will contain a non-zero error code)
     * 
     */
    public JC3ApiC3Rspn processC3DisplayAndKeyboardTestUnattended(String inTpvNumber)
    {	
	return processC3DisplayAndKeyboardTestUnattended(inTpvNumber, null);
    }

    /**
     * C3API : get the CIAD peripherals status
     * 
     * This method allows to get the CIAD peripherals status.
     * 
     * @param inTpvNumber TPV number
     * @param inCashNumberOrNull cash desk number
     * @param inPeripheralsMap map of the peripherals to get information about
     * @return a C3 response (if failure, the `cC3ErrorInt' response field will contain a non-zero error code ; if success, the `cUserData2' response field will contain the peripherals status)
     * 
     */
    public JC3ApiC3Rspn processC3PeripheralsStatus(String inTpvNumber, String inCashNumberOrNull, boolean[] inPeripheralsMap)
    {
	c3Operation_ = C3Operations.C3_OPERATION_PERIPHERALS_STATUS ;
	JC3ApiC3Cmde c3Cmde = getC3Cmde(inTpvNumber, inCashNumberOrNull, c3Operation_);
	StringBuilder resultBuilder = new StringBuilder();
	// The request holds one character per array entry, in order: "1" asks for that peripheral and
	// "0" skips it. For example, {true, false, true} gives "101". A null array throws
	// NullPointerException here.
	for (boolean checkStatus : inPeripheralsMap)
	    resultBuilder.append(checkStatus ? "1" : "0");
	c3Cmde.setcUserData1(resultBuilder.toString());
	JC3ApiC3Rspn c3Rspn = processC3Cmde(c3Cmde);
	if ((c3Rspn != null) && (c3Rspn.getcC3ErrorInt() == 0))
	{
	    String[] responseLines = JC3ApiUtils.parsePeripheralsStatusResponse(c3Rspn.getcUserData2());
	    // Status lines are logged only when the response succeeded and its cUserData2 could be
	    // parsed.
	    if (responseLines != null)
	    {
		logger_.info("Peripherals status `" + c3Rspn.getcUserData2().trim() + "':");
		for (String responseLine : responseLines)
		    logger_.info(responseLine);
	    }
	}
	return c3Rspn;
    }

    /**
     * C3API : get the CIAD peripherals status
     * 
     * This method allows to get the CIAD peripherals status (without cash desk number).
     * 
     * @param inTpvNumber TPV number
     * @param inPeripheralsMap map of the peripherals to get information about
     * @return a C3 response (if failure, the `cC3ErrorInt' response field will contain a non-zero error code ; if success, the `cUserData2' response field will contain the peripherals status)
     * 
     */
    public JC3ApiC3Rspn processC3PeripheralsStatus(String inTpvNumber, boolean[] inPeripheralsMap)
    {
	return processC3PeripheralsStatus(inTpvNumber, null, inPeripheralsMap);
    }

    /**
     * C3API : get all peripherals status
     * 
     * This method allows to get the status of all 15 peripherals.
     * 
     * @param inTpvNumber TPV number
     * @param inCashNumberOrNull cash desk number
     * @return a C3 response (if failure, the `cC3ErrorInt' response field will contain a non-zero error code ; if success, the `cUserData2' response field will contain the peripherals status)
     * 
     */
    public JC3ApiC3Rspn processC3PeripheralsStatusAll(String inTpvNumber, String inCashNumberOrNull)
    {
	// All 15 entries are true, so every peripheral is requested ("111111111111111").
	return processC3PeripheralsStatus(inTpvNumber, inCashNumberOrNull, new boolean[] { true, true, true, true, true, true, true, true, true, true, true, true, true, true, true	});
    }

    /**
     * C3API : get the card status
     * 
     * This operation allows to get the card status
     * 
     * @param inTpvNumber TPV number
     * @param inCashNumberOrNull cash desk number
     * @return a C3 response (if failure, the `cC3ErrorInt' response field will contain a non-zero error code)
     * 
     */
    public JC3ApiC3Rspn processC3CardPresence(String inTpvNumber, String inCashNumberOrNull)
    {
	c3Operation_ = C3Operations.C3_OPERATION_CARD_PRESENCE ;
	JC3ApiC3Cmde c3Cmde = getC3Cmde(inTpvNumber, inCashNumberOrNull, c3Operation_);
	return processC3Cmde(c3Cmde);
    }

    public JC3ApiC3Rspn processC3CardPresence(String sessionID) {
        return processC3CardPresence(sessionID, null);
    }

    @Deprecated
    public JC3ApiC3Rspn processC3CardReaderTest(String sessionID, String cUserData, C3Operations operation) {
        // A null operation is rejected before c3Operation_ is touched.
        if (operation == null)
            return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);

        switch (operation) {
            case C3_OPERATION_CARDREADER_TEST_ISO2:
            case C3_OPERATION_CARDREADER_TEST_CHIP:
            case C3_OPERATION_CARDREADER_TEST_ALL:
            case C3_OPERATION_CARDREADER_TEST_CONTACTLESS_FELICA:
            case C3_OPERATION_CARDREADER_TEST_CONTACTLESS_CALIPSO:
            case C3_OPERATION_CARDREADER_TEST_CONTACTLESS_MIFARE:
            case C3_OPERATION_CARDREADER_TEST_BADGE_AIR:
                break;
            case C3_OPERATION_CARDREADER_TEST_ISO1_ISO2:
            case C3_OPERATION_CARDREADER_TEST_ISO1:
                // ISO1 tests are only accepted in extended mode. All other listed tests pass
                // straight through.
                if (c3ApiNotExtended(operation, null))
                    return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE);
                break;
            // Any non-reader-test operation is refused here.
            default:
                logger_.warn("Operation `" + operation.getLabel() + "' not supported");
                return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
        }

        // Set only once the operation has passed validation.
        c3Operation_ = operation;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, cUserData, operation);
        return processC3Cmde(c3Cmde);
    }

    @Deprecated
    public JC3ApiC3Rspn processC3CardReaderTest(String sessionID, String cUserData, String cReaderType) {
        // The reader type maps to the first operation in this order whose reader type matches. An
        // unknown type falls through to the error below.
        C3Operations[] listOperations = {
                C3Operations.C3_OPERATION_CARDREADER_TEST_ISO2,
                C3Operations.C3_OPERATION_CARDREADER_TEST_CHIP,
                C3Operations.C3_OPERATION_CARDREADER_TEST_ALL,
                C3Operations.C3_OPERATION_CARDREADER_TEST_CONTACTLESS_FELICA,
                C3Operations.C3_OPERATION_CARDREADER_TEST_CONTACTLESS_CALIPSO,
                C3Operations.C3_OPERATION_CARDREADER_TEST_CONTACTLESS_MIFARE,
                C3Operations.C3_OPERATION_CARDREADER_TEST_BADGE_AIR,
                C3Operations.C3_OPERATION_CARDREADER_TEST_ISO1_ISO2,
                C3Operations.C3_OPERATION_CARDREADER_TEST_ISO1
        };

        for (C3Operations operation : listOperations) {
            if (operation.getReaderType().equals(cReaderType)) {
                return processC3CardReaderTest(sessionID, cUserData, operation);
            }
        }

        logger_.warn("Card Reader Test with cReaderType `" + cReaderType + "' not supported");
        return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
    }

    @Deprecated
    public JC3ApiC3Rspn processC3CardReaderTest(String sessionID, String cReaderType) {
        return processC3CardReaderTest(sessionID, null, cReaderType);
    }

    @Deprecated
    public JC3ApiC3Rspn processC3MagneticCardReaderTest(String sessionID, String cUserData) {
        return processC3CardReaderTest(sessionID, cUserData, C3Operations.C3_OPERATION_CARDREADER_TEST_ISO2.getReaderType());
    }

    @Deprecated
    public JC3ApiC3Rspn processC3MagneticCardReaderTest(String sessionID) {
        return processC3MagneticCardReaderTest(sessionID, null);
    }

    @Deprecated
    public JC3ApiC3RspnExt processC3MagneticCardReaderIso1Iso2Test(String sessionID, String cUserData) {
        JC3ApiC3Rspn c3Rspn = processC3CardReaderTest(sessionID, cUserData, C3Operations.C3_OPERATION_CARDREADER_TEST_ISO1_ISO2.getReaderType());
        // The extended response type is returned for the ISO1/ISO2 variants.
        return JC3ApiC3RspnExt.safecastC3Rspn(c3Rspn);
    }

    @Deprecated
    public JC3ApiC3RspnExt processC3MagneticCardReaderIso1Iso2Test(String sessionID) {
        return JC3ApiC3RspnExt.safecastC3Rspn(processC3MagneticCardReaderIso1Iso2Test(sessionID, null));
    }

    @Deprecated
    public JC3ApiC3RspnExt processC3MagneticCardReaderIso1Test(String sessionID, String cUserData) {
        JC3ApiC3Rspn c3Rspn = processC3CardReaderTest(sessionID, cUserData, C3Operations.C3_OPERATION_CARDREADER_TEST_ISO1.getReaderType());
        return JC3ApiC3RspnExt.safecastC3Rspn(c3Rspn);
    }

    @Deprecated
    public JC3ApiC3RspnExt processC3MagneticCardReaderIso1Test(String sessionID) {
        return JC3ApiC3RspnExt.safecastC3Rspn(processC3MagneticCardReaderIso1Test(sessionID, null));
    }

    @Deprecated
    public JC3ApiC3Rspn processC3ChipCardReaderTest(String sessionID, String cUserData) {
        return processC3CardReaderTest(sessionID, cUserData, C3Operations.C3_OPERATION_CARDREADER_TEST_CHIP.getReaderType());
    }

    @Deprecated
    public JC3ApiC3Rspn processC3ChipCardReaderTest(String sessionID) {
        return processC3ChipCardReaderTest(sessionID, null);
    }

    @Deprecated
    public JC3ApiC3Rspn processC3ContactlessCardReaderTest(String sessionID, String cUserData) {
        return processC3CardReaderTest(sessionID, cUserData, C3Operations.C3_OPERATION_CARDREADER_TEST_ALL.getReaderType());
    }

    @Deprecated
    public JC3ApiC3Rspn processC3ContactlessCardReaderTest(String sessionID) {
        return processC3ContactlessCardReaderTest(sessionID, null);
    }

    public JC3ApiC3Rspn processC3CallTMS(String sessionID, String cUserData) {
        c3Operation_ = C3Operations.C3_OPERATION_TMS_DOWNLOAD;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, cUserData, c3Operation_);
        return processC3Cmde(c3Cmde);
    }

    public JC3ApiC3Rspn processC3CallTMS(String sessionID) {
        return processC3CallTMS(sessionID, null);
    }

    public JC3ApiC3Rspn processC3LocalDownload(String sessionID, String cUserData) {
        return processC3LocalDownloadExt(sessionID, cUserData, null);
    }

    public JC3ApiC3Rspn processC3LocalDownload(String sessionID) {
        return processC3LocalDownload(sessionID, null);
    }

    public JC3ApiC3Rspn processC3LocalDownloadExt(String sessionID, String cUserData, String filePath) {
        c3Operation_ = C3Operations.C3_OPERATION_LOCAL_DOWNLOAD;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, cUserData, c3Operation_);

        if (filePath != null) {

            // When this skips the path, the command still goes out without it, and filePath is
            // still handed to the CAL2 step below.
            if (!(JC3ApiUtils.isC3NetEmbedded(params_) && (!getInterfaceName().equals("C3SIM")))) { // Do not set path if C3NET embedded and not C3SIM (because can't send POS request 2XX)
                String path = filePath;
                // Try shortening file path if too long
                if (path.length() > 64) {
                    String basePath = null;
                    if (getInterfaceName().equals("C3DLL") && params_.hasC3DllStartDir()) {
                        basePath = params_.getC3DllStartDir();
                    } else if (getInterfaceName().equals("C3NET") && params_.isC3NetStartBefore()) {
                        basePath = params_.getC3NetStartDir();
                    } else if (getInterfaceName().equals("C3SIM")) {
                        basePath = CWD;
                    }

                    // The base dir is matched anywhere in the path, not only at its start, and
                    // only its first occurrence is replaced by ".", e.g. base "C:\c3" turns
                    // "C:\c3\dl\pkg.bin" into ".\dl\pkg.bin".
                    if (basePath != null && path.contains(basePath)) {
                        // Pattern.quote makes characters in the base dir, such as backslashes,
                        // match literally instead of as regex syntax.
                        String shortFilePath = path.replaceFirst(Pattern.quote(basePath), ".");
                        logger_.info("Shortened file path to be relative to C3 home dir `" + basePath + "' --> `" + shortFilePath + "'");
                        path = shortFilePath;
                    }
                }

                // The path is split over cUserData1 and cUserData2 (32 chars each)
                if (path.length() > 64) {
                    logger_.warn("File path too long `" + path + "' (max 64 char. to fit into cUserData)");
                    return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
                } else if (path.length() > 32) {
                    // A 50-character path gives characters 0-31 in cUserData1 and the remaining 18
                    // in cUserData2.
                    c3Cmde.setcUserData1(path.substring(0, 32));
                    c3Cmde.setcUserData2(path.substring(32));
                } else {
                    c3Cmde.setcUserData1(path);
                }

                String label = c3Operation_.getLabel();
                // Logs the path as given, not the shortened one actually sent.
                logger_.info(label + " : file to download `" + filePath + "'");
            }
        }

        JC3ApiC3Rspn c3Rspn = processC3Cmde(c3Cmde);
        // A successful download may ask for a package, which the CAL2 step then pushes.
        return handleC3LocalDownloadCAL2(c3Rspn, sessionID, filePath);
    }

    /**
     * Acts only on a successful response whose label starts with "/CAL2/". Any other response is
     * returned unchanged.
     */
    public JC3ApiC3Rspn handleC3LocalDownloadCAL2(JC3ApiC3Rspn c3Rspn, String sessionID, String filePath) {
        if (c3Rspn != null && (c3Rspn.getcC3ErrorInt() == 0) && c3Rspn.getcOptionLibelle().startsWith("/CAL2/")) {
            String label = C3Operations.C3_OPERATION_LOCAL_DOWNLOAD.getLabel();
            logger_.info(label + " response : " + c3Rspn.getcOptionLibelle().trim());
            // The original CAL2 label is kept so the caller still sees it on the write response or
            // on the internal error that replaces it.
            String temp = c3Rspn.getcOptionLibelle();
            if (filePath != null && filePath.length() != 0) {
                // The package code is the three characters after "/CAL2/", trimmed, e.g. "/CAL2/AB
                // " gives "AB".
                String packageCode = c3Rspn.getcOptionLibelle().substring(6, 9).trim();
                c3Rspn = processC3FilePackageWrite(sessionID, packageCode, filePath);
            } else {
                // Without a file the terminal's package request cannot be met, so the result
                // becomes a missing-parameter error.
                logger_.warn(label + " : cannot push package ! (file not available)");
                c3Rspn = buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
            }

            if (c3Rspn != null) {
                c3Rspn.setcOptionLibelle(temp);
            }
        }
        return c3Rspn;
    }

    public JC3ApiC3Rspn processC3LocalDownloadExt(String sessionID, String filePath) {
        return processC3LocalDownloadExt(sessionID, null, filePath);
    }

    public JC3ApiC3Rspn processC3AutoTest(String sessionID, String cUserData) {
        c3Operation_ = C3Operations.C3_OPERATION_AUTO_TEST;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, cUserData, c3Operation_);
        return processC3Cmde(c3Cmde);
    }

    public JC3ApiC3Rspn processC3AutoTest(String sessionID) {
        return processC3AutoTest(sessionID, null);
    }

    public JC3ApiC3Rspn processC3PingAxis(String sessionID, String cUserData) {
        c3Operation_ = C3Operations.C3_OPERATION_PING_AXIS;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, cUserData, c3Operation_);
        return processC3Cmde(c3Cmde);
    }

    public JC3ApiC3Rspn processC3PingAxis(String sessionID) {
        return processC3PingAxis(sessionID, null);
    }

    public JC3ApiC3Rspn processC3ForceOfflineMode(String sessionID, String cUserData) {
        c3Operation_ = C3Operations.C3_OPERATION_FORCE_OFFLINE_MODE;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, cUserData, c3Operation_);

        JC3ApiC3Rspn c3Rspn = processC3Cmde(c3Cmde);
        if (c3Rspn != null) {
            if (c3Rspn.getcC3ErrorInt() == 0) {
                JC3ApiUtils.logOfflineModeResponse(logger_, true, c3Rspn);
            }
        }
        return c3Rspn;
    }

    public JC3ApiC3Rspn processC3ForceOfflineMode(String sessionID) {
        return processC3ForceOfflineMode(sessionID, null);
    }

    public JC3ApiC3Rspn processC3ExitOfflineMode(String sessionID, String cUserData) {
        c3Operation_ = C3Operations.C3_OPERATION_EXIT_OFFLINE_MODE;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, cUserData, c3Operation_);

        JC3ApiC3Rspn c3Rspn = processC3Cmde(c3Cmde);
        if (c3Rspn != null) {
            if (c3Rspn.getcC3ErrorInt() == 0) {
                JC3ApiUtils.logOfflineModeResponse(logger_, false, c3Rspn);
            }
        }
        return c3Rspn;
    }

    public JC3ApiC3Rspn processC3ExitOfflineMode(String sessionID) {
        return processC3ExitOfflineMode(sessionID, null);
    }

    public JC3ApiC3Rspn processC3SendOfflineTransactions(String sessionID, String cUserData, int maxRecords) {
        c3Operation_ = C3Operations.C3_OPERATION_SEND_OFFLINE_TRANSACTIONS;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, cUserData, c3Operation_);
        // -1 sends all transactions (no limit given)
        if (maxRecords != -1) {
            // 0 is sent as "0" and asks only for the count. See
            // processC3GetNumOfOfflineTransactions.
            c3Cmde.setcUserData1(Integer.toString(maxRecords));
        }

        JC3ApiC3Rspn c3Rspn = processC3Cmde(c3Cmde);
        if (c3Rspn != null) {
            if (c3Rspn.getcC3ErrorInt() == 0) {
                // res[0] is the number sent and res[1] the number still stored, parsed from
                // cUserData2. If parsing yields null, nothing is logged.
                int[] res = JC3ApiUtils.parseSendOfflineTransactionsResponse(c3Rspn.getcUserData2());
                if (res != null) {
                    logger_.info("Offline transactions upload -> " + res[0] + " sent / " + res[1] + " remaining");
                }
            }
        }
        return c3Rspn;
    }

    public JC3ApiC3Rspn processC3SendOfflineTransactions(String sessionID, int maxRecords) {
        return processC3SendOfflineTransactions(sessionID, null, maxRecords);
    }

    public JC3ApiC3Rspn processC3SendOfflineTransactions(String sessionID, String cUserData) {
        // Without an explicit limit, the instance-wide maxOfflineTrnsToUpload_ applies.
        return processC3SendOfflineTransactions(sessionID, cUserData, maxOfflineTrnsToUpload_);
    }

    public JC3ApiC3Rspn processC3SendOfflineTransactions(String sessionID) {
        return processC3SendOfflineTransactions(sessionID, null, maxOfflineTrnsToUpload_);
    }

    public JC3ApiC3Rspn processC3SendOfflineTransactionsAll(String sessionID) {
        return processC3SendOfflineTransactions(sessionID, -1);
    }

    public JC3ApiC3Rspn processC3GetNumOfOfflineTransactions(String sessionID) {
        // sending 0 transactions only returns the count
        return processC3SendOfflineTransactions(sessionID, 0);
    }

    public JC3ApiC3Rspn processC3GetUCI(String sessionID, String cUserData, boolean getManagerCards, boolean lockTerminal, boolean getAdditionalInfos) {
        c3Operation_ = C3Operations.C3_OPERATION_GET_UCI;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, cUserData, c3Operation_);
        // The plain UCI request uses no reader. The PAN variant below uses manual entry instead.
        c3Cmde.setcReaderTypeEnum(C3ReaderTypes.C3_READERTYPE_NONE);
        c3Cmde.setcCustomerPresent(customerPresent_ ? "1" : "0");
        // Three flag digits in this order: manager cards, lock terminal, additional infos, e.g.
        // true/false/true gives "101".
        c3Cmde.setcOption(""+(getManagerCards?"1":"0")+(lockTerminal?"1":"0")+(getAdditionalInfos?"1":"0"));
        return processC3Cmde(c3Cmde);
    }

    public JC3ApiC3Rspn processC3GetUCI(String sessionID, boolean getManagerCards, boolean lockTerminal, boolean getAdditionalInfos) {
        return processC3GetUCI(sessionID, null, getManagerCards, lockTerminal, getAdditionalInfos);
    }

    public JC3ApiC3Rspn processC3PanGetUCI(String sessionID, String cUserData, boolean getAdditionalInfos) {
        c3Operation_ = C3Operations.C3_OPERATION_GET_UCI;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, cUserData, c3Operation_);
        c3Cmde.setcReaderTypeEnum(C3ReaderTypes.C3_READERTYPE_MANUAL);
        c3Cmde.setcCustomerPresent(customerPresent_ ? "1" : "0");
        // Manager cards and terminal lock are always "0" here. Only the additional-infos digit
        // varies.
        c3Cmde.setcOption(""+"0"+"0"+(getAdditionalInfos?"1":"0"));
        return processC3Cmde(c3Cmde);
    }

    public JC3ApiC3Rspn processC3GetLogs(String sessionID, String cUserData) {
        c3Operation_ = C3Operations.C3_OPERATION_GET_LOGS;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, cUserData, c3Operation_);
        return processC3Cmde(c3Cmde);
    }

    public JC3ApiC3Rspn processC3GetLogs(String sessionID) {
        return processC3GetLogs(sessionID, null);
    }

    public JC3ApiC3Rspn processC3PanGetUCI(String sessionID, boolean getAdditionalInfos) {
        return processC3PanGetUCI(sessionID, null, getAdditionalInfos);
    }

    public JC3ApiC3Rspn processC3GetLoyaltyID(String sessionID, String cUserData) {
        Object uc = null;
        C3LoyaltyUseCases callerUseCase = loyaltyUseCase_;
        // The loyalty-only use case must be the one in effect for this call, so any use case the
        // caller set is saved and removed first.
        if (additionalTags_ != null && additionalTags_.get(JC3ApiC3Tags.C3TAG_LOYALTY_USE_CASE.getTag()) != null) {
            // temporarily remove any loyalty use case already set
            uc = additionalTags_.get(JC3ApiC3Tags.C3TAG_LOYALTY_USE_CASE.getTag());
            additionalTags_.remove(JC3ApiC3Tags.C3TAG_LOYALTY_USE_CASE.getTag());
        }

        setLoyaltyUseCase(C3LoyaltyUseCases.C3_LOYALTYUSECASE_LOYALTY_ONLY);
        // A zero-amount debit in EUR. The fixed currency only fills the required field.
        JC3ApiC3Rspn c3Rspn = processC3Debit(sessionID, cUserData, 0L, C3Currencies.C3_CURRENCY_EUR.getCurrencyCodeNum());
        // The caller's use case and saved tag are put back, so they are what remains afterwards.
        // If no tag was saved, none is set.
        setLoyaltyUseCase(callerUseCase);

        if (uc != null) {
            // restore
            additionalTags_.put(JC3ApiC3Tags.C3TAG_LOYALTY_USE_CASE.getTag(), uc);
        }

        return c3Rspn;
    }

    public JC3ApiC3Rspn processC3GetLoyaltyID(String sessionID) {
        return processC3GetLoyaltyID(sessionID, null);
    }

    public JC3ApiC3Rspn processC3ResetTerminalParams(String sessionID, String cUserData) {
        c3Operation_ = C3Operations.C3_OPERATION_RESET_TERMINAL_PARAMS;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, cUserData, c3Operation_);
        return processC3Cmde(c3Cmde);
    }

    public JC3ApiC3Rspn processC3ResetTerminalParams(String sessionID) {
        return processC3ResetTerminalParams(sessionID, null);
    }

    public JC3ApiC3Rspn processC3RebootTerminal(String sessionID, String cUserData) {
        c3Operation_ = C3Operations.C3_OPERATION_REBOOT_TERMINAL;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, cUserData, c3Operation_);
        return processC3Cmde(c3Cmde);
    }

    public JC3ApiC3Rspn processC3RebootTerminal(String sessionID) {
        return processC3RebootTerminal(sessionID, null);
    }

    public JC3ApiC3Rspn processC3TransparentModeOpen(String sessionID, String tenderSuffix) {
        c3Operation_ = C3Operations.C3_OPERATION_TRANSPARENT_MODE_OPEN;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, null, c3Operation_);   // cUserData must be null

        // The tender type is the operation's tender type with the caller's suffix appended.
        c3Cmde.setcTenderType(c3Operation_.getTenderType() + tenderSuffix);
        c3Cmde.setcReaderType("0");
        return processC3Cmde(c3Cmde);
    }

    public JC3ApiC3Rspn processC3TransparentModeExec(String sessionID, String tenderSuffix, byte[] apdu) {
        c3Operation_ = C3Operations.C3_OPERATION_TRANSPARENT_MODE_EXEC;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, null, c3Operation_);   // cUserData must be null

        c3Cmde.setcTenderType(c3Operation_.getTenderType() + tenderSuffix);
        // "APDU" in cUserData1 marks the command as carrying the raw APDU bytes set next.
        c3Cmde.setcUserData1("APDU");
        c3Cmde.setApdu(apdu);
        return processC3Cmde(c3Cmde);
    }

    public JC3ApiC3Rspn processC3TransparentModeClose(String sessionID, String tenderSuffix) {
        c3Operation_ = C3Operations.C3_OPERATION_TRANSPARENT_MODE_CLOSE;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, null, c3Operation_);   // cUserData must be null

        c3Cmde.setcTenderType(c3Operation_.getTenderType() + tenderSuffix);
        return processC3Cmde(c3Cmde);
    }

    protected JC3ApiC3Rspn processC3TransparentModePrint(String sessionID, C3Operations operation, byte[] message) {
        // Recorded before validation, unlike processC3CardReaderTest.
        c3Operation_ = operation;
        JC3ApiC3Cmde c3Cmde = getC3Cmde(sessionID, null, operation);   // cUserData must be null

        // cUserData1 names the print format for the ticket bytes: text, document or bitmap.
        switch (operation) {
            case C3_OPERATION_TRANSPARENT_MODE_PRINT_TEXT:
                c3Cmde.setcUserData1("POSTXT");
                c3Cmde.setTicket(message);
                break;
            case C3_OPERATION_TRANSPARENT_MODE_PRINT_DOCUMENT:
                c3Cmde.setcUserData1("POSDOC");
                c3Cmde.setTicket(message);
                break;
            case C3_OPERATION_TRANSPARENT_MODE_PRINT_BITMAP:
                c3Cmde.setcUserData1("POSBMP");
                c3Cmde.setTicket(message);
                break;
            // c3Operation_ already holds the rejected operation when this error is returned.
            default:
                logger_.warn("Operation `" + operation.getLabel() + "' is not supported by `" + params_.getC3Type() + "'");
                return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
        }

        return processC3Cmde(c3Cmde);
    }
	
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

    // Compatibility Vending Start / Vending
    public JC3ApiC3Rspn processC3VendingStart(String tenderId, int numTerminal, boolean beep, JsonVendingStartSettings vendingSettings, JsonOperationResultVending[] vendingResult)
    {
    	// Kept for callers of the older name; it forwards the same arguments to processC3Vending
    	// unchanged, so both entry points behave the same.
    	return processC3Vending(tenderId, numTerminal, beep, vendingSettings, vendingResult);
    }
    
    /**
     * Sends a CII Online command and returns the raw agent response; the parsed operation result
     * is handed back through the one-element ciiOnlineResult array. The array must have exactly
     * one slot, or an internal error response is returned and nothing is sent. Unlike the QR code
     * display and badge commands, this one takes no terminal number.
     */
    public JC3ApiC3Rspn processC3CIIOnline(String tenderId, boolean beep, JsonCIIOnlineSettings ciiOnlineSettings, JsonOperationResultCIIOnline[] ciiOnlineResult)
    {
    	// Check parameters
    	if((ciiOnlineResult == null) || (ciiOnlineResult.length != 1))
    	{
    		// The array is the only way to pass the parsed result back, so a null or wrongly sized
    		// array is refused before any command is built.
    		logger_.error("Invalid CII Online result parameter");
    		return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
    	}
    	
    	// Initialize CII Online result
    	ciiOnlineResult[0] = null;
    	
    	// Build CII Online Command JSON
    	String jsonCmde = new JsonBuilder(logger_).buildJsonCommandCIIOnline(beep, ciiOnlineSettings);
    	
    	// Execute C3 Command
    	JC3ApiC3Rspn jc3ApiRspn = processC3Cmde(buildC3CmdeJson(C3TenderTypes.C3_TENDERTYPE_CII.getTenderType(), tenderId, null, jsonCmde));
    	// Parsing is only tried when the agent reports error code 0 and carried a JSON payload.
    	// Otherwise the agent response is returned as is, and ciiOnlineResult[0] stays null from
    	// the reset above.
    	if((jc3ApiRspn != null) && (jc3ApiRspn.getcC3ErrorInt() == 0) && (jc3ApiRspn.getJson() != null))
    	{
    		// Parse the JSON response
    		JsonResponse jsonResponse = JsonParser.parseJsonResponse(jc3ApiRspn.getJson(), logger_);
    		if((jsonResponse != null) && (jsonResponse.getOperation() != null) && (jsonResponse.getOperation().getName() != null))
    		{
    			// Operations is compared with ==, which is exact for enum constants. The
    			// instanceof check guards the cast below if the operation name and the parsed
    			// class disagree.
    			if((jsonResponse.getOperation().getName() == JsonEnums.Operations.ERROR) && (jsonResponse instanceof JsonResponseError)) // Operation error
    			{
    				// Look for extended error status information
    				JsonOperationResult jsonError = ((JsonResponseError)jsonResponse).getOperationResult();
    				if((jsonError != null) && (jsonError.getStatusInfo() != null))
    				{
    					logger_.error("CII Online operation failed : " + jsonError.getStatusInfo());
    				}
    			}
    			else if((jsonResponse.getOperation().getName() == JsonEnums.Operations.CIIONLINE) && (jsonResponse instanceof JsonResponseCIIOnline)) // CII Online response
    			{
    				// The result is stored even when its status is not SUCCESS, so callers must
    				// check the status and not only whether the slot is non-null.
    				ciiOnlineResult[0] = (JsonOperationResultCIIOnline)((JsonResponseCIIOnline)jsonResponse).getOperationResult();
    				if(ciiOnlineResult[0] != null)
    				{
    					// A non-SUCCESS status is only logged here. The returned agent response
    					// still carries error code 0, so the operation outcome must be read from
    					// the result slot.
    					if(ciiOnlineResult[0].getStatus() != JsonEnums.OperationStatuses.SUCCESS)
    					{
    						logger_.warn("CII Online operation failed");
    					}
    					
    					if(ciiOnlineResult[0].getStatusInfo() != null)
    					{
    						logger_.warn("CII Online Status Info : " + ciiOnlineResult[0].getStatusInfo());
    					}
    				}
    			}
    			else
    			{
    				logger_.error("Unexpected JSON response received");
    			}
    		}
    		else
    		{
    			logger_.error("Failed to parse CII Online JSON response");
    		}
    	}
    	
    	// Return JC3Api result
    	return jc3ApiRspn;
    }
    
    /**
     * Same flow as the CII Online command. The terminal number is passed into the JSON command,
     * and the C3 command is still sent with the CII tender type.
     */
    public JC3ApiC3Rspn processC3QRCodeDisplay(String tenderId, int numTerminal, boolean beep, JsonQRCodeDisplaySettings qrCodeDisplaySettings, JsonOperationResultQRCodeDisplay[] qrCodeDisplayResult)
    {
    	// Check parameters
    	if((qrCodeDisplayResult == null) || (qrCodeDisplayResult.length != 1))
    	{
    		logger_.error("Invalid QRCode Display result parameter");
    		return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
    	}
    	
    	// Initialize QR Code Display result
    	qrCodeDisplayResult[0] = null;
    	
    	// Build QRCode Display Command JSON
    	String jsonCmde = new JsonBuilder(logger_).buildJsonCommandQRCodeDisplay(numTerminal, beep, qrCodeDisplaySettings);
    	
    	// Execute C3 Command
    	JC3ApiC3Rspn jc3ApiRspn = processC3Cmde(buildC3CmdeJson(C3TenderTypes.C3_TENDERTYPE_CII.getTenderType(), tenderId, null, jsonCmde));
    	if((jc3ApiRspn != null) && (jc3ApiRspn.getcC3ErrorInt() == 0) && (jc3ApiRspn.getJson() != null))
    	{
    		// Parse the JSON response
    		JsonResponse jsonResponse = JsonParser.parseJsonResponse(jc3ApiRspn.getJson(), logger_);
    		if((jsonResponse != null) && (jsonResponse.getOperation() != null) && (jsonResponse.getOperation().getName() != null))
    		{
    			if((jsonResponse.getOperation().getName() == JsonEnums.Operations.ERROR) && (jsonResponse instanceof JsonResponseError)) // Operation error
    			{
    				// Look for extended error status information
    				JsonOperationResult jsonError = ((JsonResponseError)jsonResponse).getOperationResult();
    				if((jsonError != null) && (jsonError.getStatusInfo() != null))
    				{
    					logger_.error("QRCode Display operation failed : " + jsonError.getStatusInfo());
    				}
    			}
    			else if((jsonResponse.getOperation().getName() == JsonEnums.Operations.QRCODE_DISPLAY) && (jsonResponse instanceof JsonResponseQRCodeDisplay)) // QRCode Display response
    			{
    				// A null here means the response named QRCODE_DISPLAY but had no operation
    				// result, and the caller sees the same null as after a failure.
    				qrCodeDisplayResult[0] = (JsonOperationResultQRCodeDisplay)((JsonResponseQRCodeDisplay)jsonResponse).getOperationResult();
    				if(qrCodeDisplayResult[0] != null)
    				{
    					if(qrCodeDisplayResult[0].getStatus() != JsonEnums.OperationStatuses.SUCCESS)
    					{
    						logger_.warn("QRCode Display operation failed");
    					}
    					
    					if(qrCodeDisplayResult[0].getStatusInfo() != null)
    					{
    						logger_.warn("QRCode Display Status Info : " + qrCodeDisplayResult[0].getStatusInfo());
    					}
    				}
    			}
    			else
    			{
    				logger_.error("Unexpected JSON response received");
    			}
    		}
    		else
    		{
    			logger_.error("Failed to parse QRCode Display JSON response");
    		}
    	}
    	
    	// Return JC3Api result
    	return jc3ApiRspn;
    }
    
    /**
     * Same flow as the QR code display command, except the C3 command is built without an explicit
     * tender type.
     */
    public JC3ApiC3Rspn processC3ReadBadge(String tenderId, int numTerminal, boolean beep, JsonReadBadgeSettings readBadgeSettings, JsonOperationResultReadBadge[] readBagdeResult)
    {
    	// Check parameters
    	if((readBagdeResult == null) || (readBagdeResult.length != 1))
    	{
    		logger_.error("Invalid Read Badge result parameter");
    		return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
    	}
    	
    	// Initialize Read Badge result
    	readBagdeResult[0] = null;
    	
    	// Build ReadBadge Command JSON
    	String jsonCmde = new JsonBuilder(logger_).buildJsonCommandReadBadge(numTerminal, beep, readBadgeSettings);
    	
    	// Execute C3 Command
    	JC3ApiC3Rspn jc3ApiRspn = processC3Cmde(buildC3CmdeJson(tenderId, null, jsonCmde));
    	// Whatever happens during parsing, the agent response itself is what gets returned. A null
    	// readBagdeResult[0] is the caller's only sign that no badge result was obtained.
    	if((jc3ApiRspn != null) && (jc3ApiRspn.getcC3ErrorInt() == 0) && (jc3ApiRspn.getJson() != null))
    	{
    		// Parse the JSON response
    		JsonResponse jsonResponse = JsonParser.parseJsonResponse(jc3ApiRspn.getJson(), logger_);
    		if((jsonResponse != null) && (jsonResponse.getOperation() != null) && (jsonResponse.getOperation().getName() != null))
    		{
    			if((jsonResponse.getOperation().getName() == JsonEnums.Operations.ERROR) && (jsonResponse instanceof JsonResponseError)) // Operation error
    			{
    				// Look for extended error status information
    				JsonOperationResult jsonError = ((JsonResponseError)jsonResponse).getOperationResult();
    				if((jsonError != null) && (jsonError.getStatusInfo() != null))
    				{
    					logger_.error("Read Badge operation failed : " + jsonError.getStatusInfo());
    				}
    			}
    			else if((jsonResponse.getOperation().getName() == JsonEnums.Operations.READ_BADGE) && (jsonResponse instanceof JsonResponseReadBadge)) // Read Badge response
    			{
    				readBagdeResult[0] = (JsonOperationResultReadBadge)((JsonResponseReadBadge)jsonResponse).getOperationResult();
    				if(readBagdeResult[0] != null)
    				{
    					if(readBagdeResult[0].getStatus() != JsonEnums.OperationStatuses.SUCCESS)
    					{
    						logger_.warn("Read Badge operation failed");
    					}
    					
    					if(readBagdeResult[0].getStatusInfo() != null)
    					{
    						logger_.warn("Read Badge Status Info : " + readBagdeResult[0].getStatusInfo());
    					}
    				}
    			}
    			else
    			{
    				logger_.error("Unexpected JSON response received");
    			}
    		}
    		else
    		{
    			logger_.error("Failed to parse Read Badge JSON response");
    		}
    	}
    	
    	// Return JC3Api result
    	return jc3ApiRspn;
    }

    
    
    /**
     * Shared by the four public file operations. Every settings type they pass is accepted as a
     * JsonFileSettings, so the JSON builder alone decides what the command contains.
     */
    protected JC3ApiC3Rspn processC3File(String tenderId, boolean beep, JsonFileSettings fileSettings, JsonOperationResultFile[] AtiResponse)
    {
    	// Check parameters
    	if((AtiResponse == null) || (AtiResponse.length != 1))
    	{
    		logger_.error("Invalid File result parameter");
    		return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
    	}
    	
    	// Initialize response
    	AtiResponse[0] = null;
    	
    	// Build File Command JSON
    	String jsonCmde = new JsonBuilder(logger_).buildJsonCommandFile(beep, fileSettings);
    	
    	// Execute C3 Command
    	JC3ApiC3Rspn jc3ApiRspn = processC3Cmde(buildC3CmdeJson(tenderId, null, jsonCmde));
    	if((jc3ApiRspn != null) && (jc3ApiRspn.getcC3ErrorInt() == 0) && (jc3ApiRspn.getJson() != null))
    	{
    		// Parse the JSON response
    		JsonResponse jsonResponse = JsonParser.parseJsonResponse(jc3ApiRspn.getJson(), logger_);
    		if((jsonResponse != null) && (jsonResponse.getOperation() != null) && (jsonResponse.getOperation().getName() != null))
    		{
    			// Only a FILE response fills AtiResponse[0]. An ERROR response is not handled
    			// separately here and goes to the generic "unexpected" branch, so no status info
    			// is logged for it.
    			if((jsonResponse.getOperation().getName() == JsonEnums.Operations.FILE) && (jsonResponse instanceof JsonResponseFile)) // File response
    			{
    				AtiResponse[0] = (JsonOperationResultFile)((JsonResponseFile)jsonResponse).getOperationResult();
    				if(AtiResponse[0] != null)
    				{
    					if(AtiResponse[0].getStatus() != JsonEnums.OperationStatuses.SUCCESS)
    					{
    						logger_.warn("File operation failed");
    					}
    					
    					if(AtiResponse[0].getStatusInfo() != null)
    					{
    						logger_.warn("File Status Info : " + AtiResponse[0].getStatusInfo());
    					}
    				}
    			}
    			else
    			{
    				logger_.error("Unexpected JSON response received");
    			}
    		}
    		else
    		{
    			logger_.error("Failed to parse File JSON response");
    		}
    	}
    	
    	// Return JC3Api result
    	return jc3ApiRspn;
    }

    /**
     * Thin wrapper; the host list specifics come only from the settings object passed to the
     * shared file command.
     */
    public JC3ApiC3Rspn processC3FileHostList(String tenderId, boolean beep, JsonFileHostListSettings hostListSettings, JsonOperationResultFile[] AtiResponse)
    {
    	JC3ApiC3Rspn jc3ApiRspn = null;
 
    	jc3ApiRspn = processC3File(tenderId, beep, hostListSettings,AtiResponse);
    	return jc3ApiRspn;
    }
    public JC3ApiC3Rspn processC3FileHostRead(String tenderId, boolean beep, JsonFileHostReadSettings hostReadSettings, JsonOperationResultFile[] AtiResponse)
    {
    	JC3ApiC3Rspn jc3ApiRspn = null;
 
    	jc3ApiRspn = processC3File(tenderId, beep, hostReadSettings,AtiResponse);
    	return jc3ApiRspn;     	
    }
    public JC3ApiC3Rspn processC3FileLogSystemList(String tenderId, boolean beep, JsonFileLogSystemListSettings logSystemListSettings, JsonOperationResultFile[] AtiResponse)
    {
    	JC3ApiC3Rspn jc3ApiRspn = null;
 
    	jc3ApiRspn = processC3File(tenderId, beep, logSystemListSettings,AtiResponse);
    	return jc3ApiRspn;         	
    }
    public JC3ApiC3Rspn processC3FileLogSystemRead(String tenderId, boolean beep, JsonFileLogSystemReadSettings logSystemReadSettings, JsonOperationResultFile[] AtiResponse)
    {
    	JC3ApiC3Rspn jc3ApiRspn = null;
 
    	jc3ApiRspn = processC3File(tenderId, beep, logSystemReadSettings,AtiResponse);
    	return jc3ApiRspn;             	
    }

    /**
     * Process a C3 file package to download on the target outdoor terminal
     *
     * @param iTerminalId the ID of the target outdoor terminal
     * @param terminalType the type of the target outdoor terminal
     * @param filePath the C3 file package to download
     * @return the C3 response / status
     */
    private JC3ApiC3Rspn processC3FilePackageWrite(final String iTerminalId, final String terminalType, final String filePath) {
        JC3ApiC3Rspn rspn = null;
        List<String> filesList;
        JsonFileSystemWriteSettings settings;
        JsonFileHostWriteSettings settingsh;
        JsonOperationResultFile[] resultFile;
        int idx;
        JsonFilePackageActivateSettings settings2;
        JC3ApiC3Rspn rspnActivate;
        JC3ApiC3RspnExt rspnExt;
        boolean doActivate;
        boolean doReboot;
        File fileTmpZipDir;

        // Each of the three arguments must be non-null. If any is null, nothing is done and null
        // is returned instead of an error response.
        if ((iTerminalId != null) && (terminalType != null) && (filePath != null)) {

            logger_.info("Processing C3 package `" + filePath + "' (terminal type : " + terminalType + ") ...");

            File file = new File(filePath);
            if (file.exists() && file.isFile()) {

                String fileDir = JC3ApiUtils.getPathFromFile(filePath);
                fileTmpZipDir = new File(fileDir + FS + "tmpzip");
                if (fileTmpZipDir.exists()) {
                    // File.delete removes a file or an empty directory only, and its result is
                    // ignored here. The finally block below deletes the temporary directory again
                    // after processing.
                    fileTmpZipDir.delete();
                }

                FileInputStream inputStream = null;
                try {

                    // Unzip file to be downloaded on the target terminal
                    JC3ApiUtils.createDir(fileTmpZipDir.getPath());
                    logger_.info("Created directory `" + fileTmpZipDir.getPath() + "'");

                    JC3ApiUtils.unzipFile(file, fileTmpZipDir.getPath());
                    logger_.info("C3 package `" + filePath + "' unzipped to `" + fileTmpZipDir.getPath() + "'");

                    filesList = new ArrayList<String>();

                    // Browse / retrieve unzipped / downloadable files 
                    // & memorize the catalog file if contained within the package
                    File catalogFile = null;
                    // Only regular files at the top level of the unzipped tree are considered;
                    // subdirectories are skipped. listFiles gives no fixed order.
                    File[] list = fileTmpZipDir.listFiles();
                    for (File f : list) {
                        if (f.isFile()) {
                            // The catalog is found by its name suffix, terminal type followed by
                            // ".prp". For a terminal type "X", "pkgX.prp" would match. If several
                            // files match, the last one listed wins. The catalog is kept out of
                            // filesList, so a catalog entry can never refer to itself.
                            if (f.getName().endsWith(terminalType + ".prp")) {
                                catalogFile = f;
                            } else {
                                filesList.add(f.getName());
                            }
                        }
                    }

                    if (catalogFile == null) {
                        logger_.error("Missing catalog for terminal type " + terminalType + " in C3 package !");
                        if (callbacks_ != null) {
                            callbacks_.display(terminalType + " catalog not found", 2);
                        }
                        // A missing catalog is reported with the same error code as a missing
                        // method parameter.
                        rspn = buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
                        return rspn;
                    } else {

                        logger_.info("Validating catalog `" + catalogFile.getName() + "' ...");

                        // Parse catalog file
                        // & make sure that all the files referenced within this file
                        // are present within the package that has been provided
                        Properties properties = new Properties();
                        // inputStream is closed in the finally block, not here, so the early
                        // returns below do not leak it.
                        inputStream = new FileInputStream(catalogFile);
                        properties.load(inputStream);

                        String filename;
                        // Make sure files are present within the C3 file package
                        idx = 1;
                        do {
                            if ((filename = properties.getProperty("FILE.SYSTEM." + idx)) != null) {
                                if (!filesList.contains(filename)) {
                                    logger_.error("Missing SYSTEM file `" + filename + "' in `" + filePath + "' !");
                                    if (callbacks_ != null) {
                                        callbacks_.display(filename + " SYSTEM file not found", 2);
                                    }
                                    rspn = buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
                                    return rspn;
                                } else {
                                    logger_.info("SYSTEM file " + idx + " `" + filename + "' present");
                                }
                            } else {
                                break;
                            }
                            idx++;
                        } while (true);

                        // HOST entries follow the same numbering rule as SYSTEM entries. All
                        // SYSTEM and HOST files are checked before any byte is sent, so an
                        // incomplete package never starts a transfer.
                        idx = 1;
                        do {
                            if ((filename = properties.getProperty("FILE.HOST." + idx)) != null) {
                                if (!filesList.contains(filename)) {
                                    logger_.error("Missing HOST file `" + filename + "' in `" + filePath + "' !");
                                    if (callbacks_ != null) {
                                        callbacks_.display(filename + " HOST file not found", 2);
                                    }
                                    rspn = buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
                                    return rspn;
                                } else {
                                    logger_.info("HOST file " + idx + " `" + filename + "' present");
                                }
                            } else {
                                break;
                            }
                            idx++;
                        } while (true);

                        // rspn is still null at this point, so a failure to disable the logger
                        // makes the method return null. No file has been written yet.
                        if (!processC3FileC3LoggerDisable(iTerminalId)) {
                            logger_.error("Failed to disable C3 Logger, aborting transfer !");
                            return rspn;
                        }

                        // While ignoreJsonFileAction_ is set, processC3FileWrite does not reboot
                        // after a write that asks for it. Reboot requests are collected in
                        // doReboot and acted on only after activation. Both flags are reset in
                        // finally.
                        disableJsonFunction6_ = true;
                        ignoreJsonFileAction_ = true;

                        long fileChrono = JC3ApiUtils.GetTick();
                        long totalBytes = 0;
                        doReboot = false;
                        doActivate = true;
                        // A single-element array is reused for every write and for the activation.
                        // Each call overwrites resultFile[0], so it only ever holds the latest
                        // result.
                        resultFile = new JsonOperationResultFile[1];

                        idx = 1;
                        // The first failed SYSTEM write clears doActivate. That stops this loop,
                        // skips the HOST loop entirely, and prevents activation and reboot.
                        while (doActivate) {

                            if ((filename = properties.getProperty("FILE.SYSTEM." + idx)) != null) {

                                logger_.info("Processing SYSTEM file " + idx + " `" + filename + "' ...");

                                // Download / write SYSTEM file
                                settings = new JsonFileSystemWriteSettings();
                                settings.setFileName(fileTmpZipDir.getPath() + FS + filename);
                                // The sizes are summed only to log the transfer rate once all
                                // writes are done.
                                totalBytes += settings.getFileSize();
                                rspn = processC3FileSystemWrite(iTerminalId, false, settings, resultFile);
                                if ((rspn == null) || (rspn.getcC3ErrorInt() != 0)
                                        || (resultFile[0] == null) || (resultFile[0].getStatus() != JsonEnums.OperationStatuses.SUCCESS)) {
                                    logger_.error("Error while processing SYSTEM file " + filename);
                                    doActivate = false;
                                }
                                // Check if the SYSTEM file requires a terminal reboot
                                if (doActivate && (resultFile[0].getFileAction() == JsonEnums.FileActions.REBOOT)) {
                                    doReboot = true;
                                }
                            } else {
                                break;
                            }
                            idx++;
                        }

                        idx = 1;
                        // This loop does not run at all if a SYSTEM write failed. The same index
                        // rules apply to HOST entries.
                        while (doActivate) {

                            if ((filename = properties.getProperty("FILE.HOST." + idx)) != null) {

                                logger_.info("Processing HOST file " + idx + " `" + filename + "' ...");

                                // Download / write HOST file
                                settingsh = new JsonFileHostWriteSettings();
                                settingsh.setFileName(fileTmpZipDir.getPath() + FS + filename);
                                totalBytes += settingsh.getFileSize();
                                rspn = processC3FileHostWrite(iTerminalId, false, settingsh, resultFile);
                                if ((rspn == null) || (rspn.getcC3ErrorInt() != 0)
                                        || (resultFile[0] == null) || (resultFile[0].getStatus() != JsonEnums.OperationStatuses.SUCCESS)) {
                                    logger_.error("Error while processing HOST file " + filename);
                                    doActivate = false;
                                }

                                // Check if the HOST file requires a terminal reboot
                                if (doActivate && (resultFile[0].getFileAction() == JsonEnums.FileActions.REBOOT)) {
                                    doReboot = true;
                                }
                            } else {
                                break;
                            }
                            idx++;
                        }

                        // The rate covers all bytes queued for writing, including those of a
                        // failed last file.
                        JC3ApiUtils.logFileRate(logger_, "DOWNLOAD PACKAGE", totalBytes, fileChrono);

                        // The logger is re-enabled whether or not the transfer succeeded. Its
                        // result is ignored, so a failure here does not affect the returned
                        // status.
                        processC3FileC3LoggerEnable(iTerminalId);

                        // Activate SYSTEM software package
                        if (doActivate) {

                            settings2 = new JsonFilePackageActivateSettings();
                            // Activation reuses resultFile, so the checks below read the
                            // activation result, not the result of the last write.
                            rspnActivate = processC3FilePackageActivate(iTerminalId, true, settings2, resultFile);

                            if ((rspnActivate == null) || (rspnActivate.getcC3ErrorInt() != 0)
                                    || (resultFile[0] == null) || (resultFile[0].getStatus() != JsonEnums.OperationStatuses.SUCCESS)) {
                                logger_.error("Error while activating the software package");
                                doActivate = false;
                            }
                        }

                        // A reboot happens only when every write and the activation succeeded and
                        // at least one file asked for it.
                        if (doActivate && doReboot) {
                            processC3RebootTerminal(iTerminalId);
                        }

                        // A fresh response replaces the one from the last write. The caller only
                        // sees "0000" for full success, or the fixed string "0311" for any failed
                        // write or activation.
                        if (params_.isC3ApiExtended()) {
                            rspnExt = new JC3ApiC3RspnExt();
                            rspn = rspnExt;
                        } else {
                            rspn = new JC3ApiC3Rspn();
                        }
                        rspn.setcC3ErrorStr(doActivate ? "0000" : "0311");
                        return rspn;
                    }
                } catch (Exception e) {
                    logger_.error("Failed to unzip / process package : " + e);
                    rspn = buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INTERNAL_EXCEPTION);
                } finally {
                    disableJsonFunction6_ = false;
                    ignoreJsonFileAction_ = false;
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ioException) {
                        }
                    }
                    JC3ApiUtils.deleteDirectory(fileTmpZipDir, logger_);
                }
            } else {
                logger_.error("Invalid file / does not exist `" + filePath + "'");
                rspn = buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
            }
        }
        return rspn;
    }

    /**
     * Process / activate the previously downloaded C3 package on the target terminal
     *
     * @param iTerminalId the ID of the target outdoor terminal
     * @param iIsAsync wait - or not - for asynchronous completion
     * @param settings additional activation settings/parameters
     * @param result the JSON result of the operation
     * @return the C3 response / status
     */
    private JC3ApiC3Rspn processC3FilePackageActivate(String iTerminalId, boolean iIsAsync, JsonFilePackageActivateSettings settings, JsonOperationResultFile[] result) {

        // Activation goes through the generic file operation, with no reboot handling of its own.
        // The caller decides about rebooting.
        final JC3ApiC3Rspn rspn;

        rspn = processC3File(iTerminalId, iIsAsync, settings, result);
        return rspn;
    }

    /**
     * Process / download a file to the target outdoor terminal
     *
     * @param iTerminalId the ID of the target outdoor terminal
     * @param iIsAsync if the method has returned before the completion of the file operation with the terminal
     * @param settings the settings for this operations - uses the JSON object classes to define the parameters
     * @param results an array of JSON result file objects
     * @return the C3 response / status
     */
    protected JC3ApiC3Rspn processC3FileWrite(String iTerminalId, boolean iIsAsync, JsonFileWriteSettings settings, JsonOperationResultFile[] results) {

        JC3ApiC3Rspn rspn;

        // The requested path and name are kept in fields before the transfer. They stay set after
        // the call and are overwritten by the next write.
        downloadC3FilePath_ = settings.getFilePath();
        downloadC3FileName_ = settings.getFileName();

        // results must be a non-null array with at least one element, because element 0 is read
        // below.
        rspn = processC3File(iTerminalId, iIsAsync, settings, results);
        if ((rspn != null) && (rspn.getcC3ErrorInt() == 0)) {

            // The terminal is rebooted right away only for a successful standalone write that
            // reports REBOOT. During a package write, ignoreJsonFileAction_ defers the reboot to
            // the caller.
            if ((results[0] != null) && (results[0].getStatus() == JsonEnums.OperationStatuses.SUCCESS)
                    && !ignoreJsonFileAction_ && (results[0].getFileAction() == JsonEnums.FileActions.REBOOT)) {

                processC3RebootTerminal(iTerminalId);
            }
        }

        return rspn;
    }

    /**
     * Process / download a HOST file to the target outdoor terminal
     *
     * @param iTerminalId the ID of the target outdoor terminal
     * @param iIsAsync if the method has returned before the completion of the file operation with the terminal
     * @param settings the settings for this operations - uses the JSON object classes to define the parameters
     * @param results an array of JSON result file objects
     * @return the C3 response / status
     */
    public JC3ApiC3Rspn processC3FileHostWrite(final String iTerminalId, final boolean iIsAsync, final JsonFileHostWriteSettings settings, final JsonOperationResultFile[] results) {
        final JC3ApiC3Rspn rspn;

        rspn = processC3FileWrite(iTerminalId, iIsAsync, settings, results);
        return rspn;
    }

    /**
     * Process / download a SYSTEM file to the target outdoor terminal
     *
     * @param iTerminalId the ID of the target outdoor terminal
     * @param iIsAsync if the method has returned before the completion of the file operation with the terminal
     * @param settings the settings for this operations - uses the JSON object classes to define the parameters
     * @param results an array of JSON result file objects
     * @return the C3 response / status
     */
    private JC3ApiC3Rspn processC3FileSystemWrite(String iTerminalId, boolean iIsAsync, JsonFileSystemWriteSettings settings, JsonOperationResultFile[] results) {
        final JC3ApiC3Rspn rspn;

        rspn = processC3FileWrite(iTerminalId, iIsAsync, settings, results);
        return rspn;
    }

    /**
     * Process / list files from the C3 embedded LOGGER system
     *
     * @param iTerminalId the ID of the target outdoor terminal
     * @param iIsAsync if the method has returned before the completion of the file operation with the terminal
     * @param settings the settings for this operations - uses the JSON object classes to define the parameters
     * @param results an array of JSON result file objects
     * @return the C3 response / status
     */
    public JC3ApiC3Rspn processC3FileC3LoggerList(String iTerminalId, boolean iIsAsync, JsonFileC3LoggerListSettings settings, JsonOperationResultFile[] results) {
        final JC3ApiC3Rspn rspn;

        rspn = processC3File(iTerminalId, iIsAsync, settings, results);
        return rspn;
    }

    /**
     * Process/read a C3 embedded LOGGER file
     *
     * @param iTerminalId the ID of the target outdoor terminal
     * @param iIsAsync if the method has returned before the completion of the file operation with the terminal
     * @param settings the settings for this operations - uses the JSON object classes to define the parameters
     * @param results an array of JSON result file objects
     * @return the C3 response / status
     */
    public JC3ApiC3Rspn processC3FileC3LoggerRead(String iTerminalId, boolean iIsAsync, JsonFileC3LoggerReadSettings settings, JsonOperationResultFile[] results) {
        final JC3ApiC3Rspn rspn;

        rspn = processC3File(iTerminalId, iIsAsync, settings, results);
        return rspn;
    }

    /**
     * Process / setup the C3 embedded LOGGER system
     *
     * @param iTerminalId the ID of the target outdoor terminal
     * @param iIsAsync if the method has returned before the completion of the file operation with the terminal
     * @param settings the settings for this operations - uses the JSON object classes to define the parameters
     * @param results an array of JSON result file objects
     * @return the C3 response / status
     */
    public JC3ApiC3Rspn processC3FileC3LoggerSetup(String iTerminalId, boolean iIsAsync, JsonFileC3LoggerSetupSettings settings, JsonOperationResultFile[] results) {
        final JC3ApiC3Rspn rspn;

        rspn = processC3File(iTerminalId, iIsAsync, settings, results);
        return rspn;
    }

    /**
     * Enable the C3 embedded LOGGER system (after a full file package / system software package download has been performed)
     *
     * @param iTerminalId the ID of the target outdoor terminal
     */
    public boolean processC3FileC3LoggerEnable(String iTerminalId) {

        logger_.info("Enabling C3 embedded LOGGER system ...");
        JsonFileC3LoggerSetupSettings settings = new JsonFileC3LoggerSetupSettings();
        // This is the number of daily LOGGER files the terminal keeps.
        settings.setC3LoggerNbDays(20); // Default number of kept dayly LOGGER files is 20
        JsonOperationResultFile[] results = new JsonOperationResultFile[1];
        // The setup runs with iIsAsync set to true. The method returns true only if the C3
        // response and the file result both report success.
        JC3ApiC3Rspn rspn = processC3FileC3LoggerSetup(iTerminalId, true, settings, results);
        return ((rspn != null) && (rspn.getcC3ErrorInt() == 0) && (results[0] != null) && (results[0].getStatus() == JsonEnums.OperationStatuses.SUCCESS));
    }

    /**
     * Disable the C3 embedded LOGGER system (for a faster download of a full file package / system software package)
     *
     * @param iTerminalId the ID of the target outdoor terminal
     */
    public boolean processC3FileC3LoggerDisable(String iTerminalId) {

        logger_.info("Disabling C3 embedded LOGGER system ...");
        JsonFileC3LoggerSetupSettings settings = new JsonFileC3LoggerSetupSettings();
        // Setting zero kept days is what disables the logger. The package write calls this before
        // transferring files.
        settings.setC3LoggerNbDays(0);
        JsonOperationResultFile[] results = new JsonOperationResultFile[1];
        JC3ApiC3Rspn rspn = processC3FileC3LoggerSetup(iTerminalId, true, settings, results);
        return ((rspn != null) && (rspn.getcC3ErrorInt() == 0) && (results[0] != null) && (results[0].getStatus() == JsonEnums.OperationStatuses.SUCCESS));
    }

    /**
     * Process / retrieve running list od files from the target terminal
     *
     * @param terminalId the ID of the target outdoor terminal
     * @param settings specifics parameters of the running lists operation
     * @param results an array of JSON result file objects
     * @return the C3 response / status
     */
    public JC3ApiC3Rspn processC3RunningList(String terminalId, JsonRunningListSettings settings, JsonOperationResultRunningList[] results) {

        // Exactly one result slot is required; both null and any other length are rejected before
        // a command is sent.
        if ((results == null) || (results.length != 1)) {
            logger_.error("Invalid RunningList result parameter");
            return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
        }
        // The slot is cleared first, so a stale value from an earlier call can never look like a
        // fresh result.
        results[0] = null;

        JsonBuilder jBuilder = new JsonBuilder(logger_);
        String json = jBuilder.buildJsonCommandRunningList(true, settings);

        JC3ApiC3Cmde cmde = buildC3CmdeJson(terminalId, null, json);

        JC3ApiC3Rspn rspn = processC3Cmde(cmde);
        // The C3 response is returned even when parsing fails or the response is of another type.
        // In that case results[0] stays null, so callers must check it separately.
        if ((rspn != null) && (rspn.getcC3ErrorInt() == 0) && (rspn.getJson() != null)) {

            JsonResponse response = JsonParser.parseJsonResponse(rspn.getJson(), logger_);
            if ((response != null) && response.getOperation() != null && response.getOperation().getName() != null) {

                // Both the operation name and the concrete response class must match before the
                // cast below.
                if ((response.getOperation().getName() == JsonEnums.Operations.RUNNING_LIST)
                        && (response instanceof JsonResponseRunningList)) {

                    results[0] = (JsonOperationResultRunningList) ((JsonResponseRunningList) response).getOperationResult();

                    if (results[0] != null) {

                        // A failed status or status info is only logged. The result is still
                        // handed back to the caller.
                        if (results[0].getStatus() != JsonEnums.OperationStatuses.SUCCESS) {
                            logger_.warn("ResultFile operation failed");
                        }

                        if (results[0].getStatusInfo() != null) {
                            logger_.warn("ResultFile Status Info : " + results[0].getStatusInfo());
                        }
                    }

                } else {
                    logger_.error("Unexpected JSON response received");
                }

            } else {
                logger_.error("Failed to parse File JSON response");
            }
        }

        return rspn;
    }

    /**
     * Process / barcode reading operation - by the target outdoor terminal
     *
     * @param terminalId the ID of the target outdoor terminal
     * @param timeout timeout value of the barcode reading operation in seconds
     * @param settings specifics parameters of the barcode reading operation
     * @return the C3 response / status
     */
    public JC3ApiC3Rspn processC3BarcodeRead(String terminalId, int timeout, JsonBarcodeSettings settings) {

        // Without extended callbacks, no command is sent and null is returned rather than an error
        // response.
        if (!JC3ApiUtils.isCallbacksExtended(callbacks_)) {
            logger_.warn("Cannot read barcode - user did not provide a callback supporting barcode events !");
            return null;
        }

        JsonBuilder jBuilder = new JsonBuilder(logger_);
        // timeout is in seconds.
        String json = jBuilder.buildJsonCommandBarcodeRead(timeout, settings);

        JC3ApiC3Cmde cmde = buildC3CmdeJson(terminalId, null, json);

        return processC3Cmde(cmde);
    }

    /**
     * Process / configure the target terminal from a barcode event
     *
     * @param terminalId the ID of the target outdoor terminal
     * @param settings specifics parameters of the barcode configuration operation
     * @return the C3 response / status
     */
    public JC3ApiC3Rspn processC3BarcodeConfigure(String terminalId, JsonBarcodeSettings settings) {

        // isTelium3 reports the terminal type through the one-element array. If the check itself
        // fails, the method returns null.
        boolean[] isT3 = new boolean[1];
        if (!JC3ApiUtils.isTelium3(this, terminalId, isT3, logger_)) {
            return null;
        }

        // T3 terminals are refused with null, and no command is sent.
        if (isT3[0]) {
            logger_.error("Cannot configure barcode - operation is not supported by T3 terminals !");
            return null;
        }

        JsonBuilder jBuilder = new JsonBuilder(logger_);
        String json = jBuilder.buildJsonCommandBarcodeConfigure(settings);

        JC3ApiC3Cmde cmde = buildC3CmdeJson(terminalId, null, json);

        return processC3Cmde(cmde);
    }

    /**
     * Process / listings and totals management operation by target terminal
     *
     * @param listings should this operations manages listings
     * @param totals should this operation manages totals
     * @param terminalId the ID of the target outdoor terminal
     * @param reference an optional reference
     * @return the C3 response / status
     */
    public JC3ApiC3Rspn processC3ListingsTotalsByTerminal(boolean listings, boolean totals, String terminalId, String reference) {

        C3Operations operation;
        // Both flags select the combined operation, and a single flag selects its own operation.
        // Neither flag set gives an invalid-parameter error without contacting the terminal.
        if (listings && totals) {
            operation = C3Operations.C3_OPERATION_LISTINGS_TOTALS_TERMINAL;
        } else {
            if (listings) {
                operation = C3Operations.C3_OPERATION_LISTINGS_TERMINAL;
            } else if (totals) {
                operation = C3Operations.C3_OPERATION_TOTALS_TERMINAL;
            } else {
                return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
            }
        }

        return processC3ListingsTotals(terminalId, null, operation, reference);
    }

    /**
     * Process / listings and totals management operation by merchantId. All the targets outdoor terminals must be associated with the
     * merchantId
     *
     * @param listings should this operations manages listings
     * @param totals should this operations manages totals
     * @param merchantId the targeted merchantId. All the targets outdoor terminals must be associated with the merchantId
     * @param reference an optional reference
     * @return the C3 response / status
     */
    public JC3ApiC3Rspn processC3ListingsTotalsByMerchant(boolean listings, boolean totals, String merchantId, String reference) {

        C3Operations operation;
        // Unlike the by-terminal variant, there is no listings-only operation per merchant.
        // Listings without totals, or neither flag, returns an invalid-parameter error.
        if (listings && totals) {
            operation = C3Operations.C3_OPERATION_LISTINGS_TOTALS_MERCHANT;
        } else if (totals) {
            operation = C3Operations.C3_OPERATION_TOTALS_MERCHANT;
        } else {
            return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
        }

        // The merchant ID is passed in the same position as the terminal ID in the by-terminal
        // variant.
        return processC3ListingsTotals(merchantId, null, operation, reference);
    }
    /**
     * At least one of listings or totals must be requested; if neither is, an invalid-parameter
     * error is returned and c3Operation_ is left unchanged.
     */
    public JC3ApiC3Rspn processC3ListingsTotalsByCashier(final boolean pWithListings, final boolean pWithTotals, final String pCmdeId,
                                                         final String pCmdeSubId, final String pExtraTender) {
        final JC3ApiConstants.C3Operations c3Operation;

        if (pWithListings && pWithTotals) {
            c3Operation = JC3ApiConstants.C3Operations.C3_OPERATION_LISTINGS_TOTALS_CASHIER;
        } else if (pWithListings) {
            c3Operation = JC3ApiConstants.C3Operations.C3_OPERATION_LISTINGS_CASHIER;
        } else if (pWithTotals) {
            c3Operation = JC3ApiConstants.C3Operations.C3_OPERATION_TOTALS_CASHIER;
        } else {
            return this.buildC3RspnInternalError(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
        }

        return this.processC3ListingsTotals(pCmdeId, pCmdeSubId, c3Operation, pExtraTender);
    }

    protected JC3ApiC3Rspn processC3ListingsTotals(final String pCmdeId, final String pCmdeSubId, final JC3ApiConstants.C3Operations pC3Operation, final String pExtraTender) {
        // c3Operation_ is set first so getC3Cmde and later steps see the current operation.
        this.c3Operation_ = pC3Operation;
        final JC3ApiC3Cmde c3Cmde = this.getC3Cmde(pCmdeId, pCmdeSubId, pC3Operation);

        // The extra tender is appended to the operation's tender type only when it is exactly one
        // character; otherwise it is ignored.
        if ((null != pExtraTender) && (1 == pExtraTender.length())) {
            c3Cmde.setcTenderType(pC3Operation.getTenderType() + pExtraTender);
        }

        final JC3ApiC3Rspn c3Rspn = this.processC3Cmde(c3Cmde);
        // The admin customer ticket from the response is also copied to the merchant ticket.
        this.copyAdminCustomerTicketToMerchantTicket(c3Rspn);

        return c3Rspn;
    }

    /**
     * Builds a command from the given fields. A null argument leaves its field unset, except
     * tender type and reader type, which fall back to undefined and none.
     */
    protected JC3ApiC3Cmde buildC3Cmde(final String pOperation, final String pTenderType, final String pReaderType,
                                             final String pCmdeId, final String pCmdeSubId,
                                             final long pAmount, final String pCurrency,
                                             final String pAutoType, final String pNumAuto,
                                             final String pNumTicket, final String pNumDossier, final String pTypeFacture,
                                             final String pPan, final String pCardExpirationDate, final String pCryptoVAD,
                                             final String pIso2, final String pCmc7, final String pOption, final String pUserData1, final String pUserData2) {

        final JC3ApiC3Cmde c3Cmde = this.getC3Cmde(pCmdeId, pCmdeSubId);
        c3Cmde.setcOperation(pOperation);

        if (null != pTenderType) {
            c3Cmde.setcTenderType(pTenderType);
        } else {
            c3Cmde.setcTenderTypeEnum(JC3ApiConstants.C3TenderTypes.C3_TENDERTYPE_UNDEFINED);
        }

        if (null != pReaderType) {
            c3Cmde.setcReaderType(pReaderType);
        } else {
            c3Cmde.setcReaderTypeEnum(JC3ApiConstants.C3ReaderTypes.C3_READERTYPE_NONE);
        }

        // -1 means no amount, so the amount field is left unset.
        if (-1L != pAmount) {
            c3Cmde.setcAmount(JC3ApiUtils.formatN12l(pAmount));
        }

        if (null != pCurrency) {
            c3Cmde.setcCurrency(pCurrency);
        }

        // An explicit auto type takes precedence over forceAuthorization_.
        if (null != pAutoType) {
            c3Cmde.setcAutoType(pAutoType);
        } else if (this.forceAuthorization_) {
            c3Cmde.setcAutoTypeEnum(JC3ApiConstants.C3AutoTypes.C3_AUTOTYPE_FORCE_AUTHORIZATION);
        }

        if (null != this.tutorialMode_) {
            c3Cmde.setcTutorialMode(this.tutorialMode_);
        }

        if (null != pNumAuto) {
            c3Cmde.setcNumAuto(pNumAuto);
        }

        if (null != pNumTicket) {
            c3Cmde.setcNumTicket(pNumTicket);
        }

        if (null != pNumDossier) {
            c3Cmde.setcNumDossier(pNumDossier);
        }

        if (null != pTypeFacture) {
            c3Cmde.setcTypeFacture(pTypeFacture);
        }

        // Customer-present is always written, as "1" or "0".
        c3Cmde.setcCustomerPresent(this.customerPresent_ ? "1" : "0");

        if (null != pPan) {
            c3Cmde.setcPan(pPan);

            // Expiry date and crypto value are written only when a PAN is given; otherwise they
            // are ignored.
            if (null != pCardExpirationDate) {
                c3Cmde.setcDateFinValidite(pCardExpirationDate);
            }
            if (null != pCryptoVAD) {
                c3Cmde.setcCryptoVAD(pCryptoVAD);
            }

            // The reader type depends on the data supplied, and the last match wins. A PAN sets
            // manual entry, ISO2 then overrides it with external, and CMC7 overrides either with
            // manual. Any pReaderType passed in is replaced whenever one of these is given.
            c3Cmde.setcReaderTypeEnum(JC3ApiConstants.C3ReaderTypes.C3_READERTYPE_MANUAL);
        }

        if (null != pIso2) {
            String data = pIso2;

            // ISO2 data is framed with a leading "1" and a trailing "?" unless they are already
            // there. For example, "ABC" becomes "1ABC?" and "1ABC?" is left unchanged.
            if (!data.startsWith("1")) {
                data = "1" + data;
            }
            if (!data.endsWith("?")) {
                data = data + "?";
            }

            c3Cmde.setcIso2(data);

            c3Cmde.setcReaderTypeEnum(JC3ApiConstants.C3ReaderTypes.C3_READERTYPE_EXTERNAL);
        }

        if (null != pCmc7) {
            c3Cmde.setcCmc7(pCmc7);

            c3Cmde.setcReaderTypeEnum(JC3ApiConstants.C3ReaderTypes.C3_READERTYPE_MANUAL);
        }

        if (null != pOption) {
            c3Cmde.setcOption(pOption);
        }

        if (null != pUserData1) {
            c3Cmde.setcUserData1(pUserData1);
        }
        if (null != pUserData2) {
            c3Cmde.setcUserData2(pUserData2);
        }

        return c3Cmde;
    }

    /**
     * Sets c3Operation_ to transparent JSON mode. The tender type sent is that operation's tender
     * prefix followed by pTenderType, or by a single space when pTenderType is null. An unknown
     * tender type is still sent; it only skips the log line.
     */
    protected JC3ApiC3Cmde buildC3CmdeJson(final String pTenderType, final String pCmdeId, final String pCmdeSubId, final String pJson) {
        this.c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_TRANSPARENT_MODE_JSON;
        final JC3ApiC3Cmde c3Cmde = this.getC3Cmde(pCmdeId, pCmdeSubId, this.c3Operation_);

        if (null != pTenderType) {
            final JC3ApiConstants.C3TenderTypes tender = JC3ApiConstants.C3TenderTypes.findType(pTenderType);
            if (null != tender) {
                this.logger_.info("Building JSON C3 command for `" + tender.getTrigram() + "' application");
            }
        }
        final String tenderType = null == pTenderType ? " " : pTenderType;

        c3Cmde.setcTenderType(this.c3Operation_.getTenderType() + tenderType);
        // C3 USERDATA1 Always "JSONCMD"
        c3Cmde.setcUserData1("JSONCMD");
        c3Cmde.setJson(pJson);
        // Option "1" is sent only when disableJsonFunction6_ is set; otherwise the option field
        // stays unset.
        if (this.disableJsonFunction6_) {
            c3Cmde.setcOption("1");
        }

        return c3Cmde;
    }

    protected JC3ApiC3Cmde buildC3CmdeJson(final String pCmdeId, final String pCmdeSubId, final String pJson) {
        return this.buildC3CmdeJson(null, pCmdeId, pCmdeSubId, pJson);
    }

    /**
     * Returns true when there is nothing to add: no refund info, no operation, or an operation
     * outside the refund and card-acquisition set. Returns false only when the info must be added
     * but cannot be.
     */
    protected boolean addRefundInfo(JC3ApiC3Cmde pC3Cmde) {
        if (this.refundInfo_ == null)
            return true;
        if (this.c3Operation_ == null)
            return true;
        if ((this.c3Operation_ != C3Operations.C3_OPERATION_REFUND)
                && (this.c3Operation_ != C3Operations.C3_OPERATION_CARD_ACQUISITION)
                && (this.c3Operation_ != C3Operations.C3_OPERATION_CARD_ACQUISITION_BEFORE_REFUND)
                && (this.c3Operation_ != C3Operations.C3_OPERATION_REFUND_AFTER_CARD_ACQUISITION))
            return true;

        if (this.c3ApiNotExtended(this.c3Operation_, null)) {
            return false;
        }
        if (!(pC3Cmde instanceof JC3ApiC3CmdeExt)) {
            return false;
        }
        this.logger_.info("Setting Refund info : " + this.refundInfo_.toString());
        JC3ApiC3CmdeExt.setUserData3MultipleTags((JC3ApiC3CmdeExt) pC3Cmde, this.refundInfo_.toTlvTags(), this.logger_);
        return true;
    }

    /**
     * Product info is added only for payment operations; the return values follow the same rule as
     * addRefundInfo.
     */
    protected boolean addProductInfo(JC3ApiC3Cmde pC3Cmde) {
        if (this.productInfo_ == null || this.productInfo_.size() == 0)
            return true;

        if (this.c3Operation_ == null)
            return true;
        if (!this.c3Operation_.isPaymentOperation())
            return true;

        if (this.c3ApiNotExtended(this.c3Operation_, null)) {
            return false;
        }
        if (!(pC3Cmde instanceof JC3ApiC3CmdeExt)) {
            return false;
        }
        final JC3ApiC3CmdeExt pC3CmdeExt = (JC3ApiC3CmdeExt) pC3Cmde;
        // The list holds at least one item here, since empty lists returned earlier. A single item
        // that is not a sale item container is written as flat tags. Otherwise every item is
        // wrapped in its own C3TAG_SALE_ITEM container.
        if ((this.productInfo_.size() <= 1) && !this.productInfo_.get(0).getSaleItemContainer()) {
            this.logger_.info("Setting Product info : " + this.productInfo_.get(0).toString());
            JC3ApiC3CmdeExt.setUserData3MultipleTags(pC3CmdeExt, this.productInfo_.get(0).toTlvTags(), this.logger_);
        } else {
            List<List<JC3ApiC3TagValue>> tlvSaleItems = new ArrayList<List<JC3ApiC3TagValue>>();
            for (JC3ApiProductInfo p : this.productInfo_) {
                this.logger_.info("Setting Product info : " + p.toString());
                tlvSaleItems.add(p.toTlvTags());
            }
            JC3ApiC3CmdeExt.setUserData3MultipleTagsContainer(pC3CmdeExt, JC3ApiC3Tags.C3TAG_SALE_ITEM, tlvSaleItems, this.logger_);
        }
        return true;
    }

    /**
     * Cross-channel info is added only for payment operations; the return values follow the same
     * rule as addRefundInfo.
     */
    protected boolean addXChannelInfo(JC3ApiC3Cmde pC3Cmde) {
        if (this.xChannelInfo_ == null)
            return true;

        if (this.c3Operation_ == null)
            return true;
        if (!this.c3Operation_.isPaymentOperation())
            return true;

        if (this.c3ApiNotExtended(this.c3Operation_, null)) {
            return false;
        }
        if (!(pC3Cmde instanceof JC3ApiC3CmdeExt)) {
            return false;
        }
        this.logger_.info("Setting XChannel info : " + this.xChannelInfo_.toString());
        JC3ApiC3CmdeExt.setUserData3MultipleTags((JC3ApiC3CmdeExt) pC3Cmde, this.xChannelInfo_.toTlvTags(), this.logger_);
        return true;
    }

    /**
     * Same as processC3OperationExt with no caller tags, so only the configured options and map
     * entries are sent as tags.
     */
    protected JC3ApiC3Rspn processC3Operation(final String pOperation, final String pTenderType, final String pReaderType,
                                                    final String pCmdeId, final String pCmdeSubId, final long pAmount, final String pCurrency, final String pAutoType, final String pNumAuto,
                                                    final String pNumTicket, final String pNumDossier, final String pTypeFacture,
                                                    final String pPan, final String pCardExpirationDate, final String pCryptoVAD,
                                                    final String pIso2, final String pCmc7, final String pOption, final String pUserData1, final String pUserData2) {

        return this.processC3OperationExt(pOperation, pTenderType, pReaderType, pCmdeId, pCmdeSubId, pAmount, pCurrency,
                pAutoType, pNumAuto, pNumTicket, pNumDossier, pTypeFacture, pPan, pCardExpirationDate, pCryptoVAD, pIso2, pCmc7,
                pOption, pUserData1, pUserData2, null);
    }

    /**
     * Collects the optional tags into one list, checks that extended mode is available when tags
     * are present, and builds the command. It then adds refund, product and cross-channel info and
     * sends it. Every rejection returns an internal-error response and nothing is sent.
     */
    protected JC3ApiC3Rspn processC3OperationExt(final String pOperation, final String pTenderType, final String pReaderType,
                                                    final String pCmdeId, final String pCmdeSubId, final long pAmount, final String pCurrency, final String pAutoType, final String pNumAuto,
                                                    final String pNumTicket, final String pNumDossier, final String pTypeFacture,
                                                    final String pPan, final String pCardExpirationDate, final String pCryptoVAD,
                                                    final String pIso2, final String pCmc7, final String pOption, final String pUserData1, final String pUserData2, final List<JC3ApiC3TagValue> pAdditionalTags) {
        boolean loyalty = true;
        // The list stays null only when no caller tags are passed and every option field is at its
        // unset value (-1 for numbers, null or false otherwise). Any new option appended below
        // must also be added to this test, or its add() will hit a null list. A caller-supplied
        // list is used as is, so the options and map entries are appended to the caller's own
        // list.
        List<JC3ApiC3TagValue> additionalTags = (pAdditionalTags == null)
                ? ((maxOfflineTrnsToUpload_ == -1 && cashbackAmount_ == -1L
                && supplementaryAmount_ == -1L && cardholderLanguage_ == null
                && !enableFuelCard_ && !disableCashback_ && !disableCreditCard_ && !disableContactless_
                && !disableInstallment_ && !disablePIN_ && panKeyEntryOption_ == null &&
                additionalTags_ == null) == true) ? null : new ArrayList<JC3ApiC3TagValue>() : pAdditionalTags;
        if (maxOfflineTrnsToUpload_ != -1)
            additionalTags.add(
                    new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_MAXIMUM_OFFLINE_TRANSACTIONS,
                            JC3ApiUtils.formatN6(maxOfflineTrnsToUpload_)));
        if (cashbackAmount_ != -1L)
            additionalTags.add(
                    new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_CASHBACK_AMOUNT,
                            JC3ApiUtils.formatN12l(cashbackAmount_)));
        if (supplementaryAmount_ != -1L)
            additionalTags.add(
                    new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_SUPPLEMENTARY_AMOUNT,
                            JC3ApiUtils.formatN12l(supplementaryAmount_)));
        if (cardholderLanguage_ != null)
            additionalTags.add(
                    new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_CARDHOLDER_LANGUAGE, cardholderLanguage_));
        if (enableFuelCard_)
            additionalTags.add(
                    new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_FUEL_CARD_ONLY, "1"));
        if (disableCashback_)
            additionalTags.add(
                    new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_DISABLE_CASHBACK, "1"));
        if (disableCreditCard_)
            additionalTags.add(
                    new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_DEBIT_CARD_ONLY, "1"));
        if (disableContactless_)
            additionalTags.add(
                    new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_DISABLE_CONTACTLESS, "1"));
        if (disableInstallment_)
            additionalTags.add(
                    new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_DISABLE_INSTALLMENT, "1"));
        if (disablePIN_)
            additionalTags.add(
                    new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_PIN_REQUIRED_OPTION, "0"));
        if (panKeyEntryOption_ != null)
            additionalTags.add(
                    new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_PKE_OPTION, panKeyEntryOption_.getPKEOption()));
        // Map entries are added after the built-in options, so a map key equal to any option tag
        // or caller tag is rejected as a duplicate. This returns an invalid-parameter error before
        // any command is built.
        if (additionalTags_ != null) {
            Set<String> tags = additionalTags_.keySet();
            for (final String tag : tags) {
                final Object value = additionalTags_.get(tag);
                if (additionalTags.size() > 0) {
                    for (final JC3ApiC3TagValue tagValue : additionalTags) {
                        if (tagValue.getTagStr().equals(tag)) {
                            JC3ApiC3Tags c3Tags = JC3ApiC3Tags.findTag(tag);
                            String tagName = c3Tags != null ? c3Tags.toString() : "tag " + tag;
                            this.logger_.error("Found conflict on " + tagName + " (duplicated)");
                            return buildC3RspnInternalError(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
                        }
                    }
                }
                // A caller-supplied loyalty use case tag replaces the automatic one added further
                // down.
                if (tag.equals(JC3ApiC3Tags.C3TAG_LOYALTY_USE_CASE.getTag())) {
                    loyalty = false;
                }
                // A String[] value yields one tag entry per element, all under the same tag.
                if (value instanceof String[]) {
                    String[] values = (String[]) value;
                    for (final String val : values) {
                        additionalTags.add(new JC3ApiC3TagValue(tag, val));
                    }
                } else if (value instanceof String) {
                    final String strValue = (String) value;
                    additionalTags.add(new JC3ApiC3TagValue(tag, strValue));
                } else {
                    // Only String and String[] values are accepted; any other value type aborts
                    // with an exception rather than an error response.
                    throw new java.lang.IllegalArgumentException("Invalid Map with additional tags");
                }
            }
        }
        // The extended-mode check runs only when at least one tag is present. An empty map leaves
        // a non-null but empty list, which passes this check and still reaches splitMultipleTags.
        if ((additionalTags != null) && (additionalTags.size() > 0)) {
            if (this.c3ApiNotExtended(null, pOperation)) {
                return (buildC3RspnInternalError(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE));
            }
        }
        // This runs after the extended-mode check, so it tests isC3ApiExtended() itself. It reads
        // the c3Operation_ field, which the public entry points set before calling in.
        if (loyalty && params_.isC3ApiExtended() && (loyaltyUseCase_ != null) && (c3Operation_ != null)
                && c3Operation_.isPaymentOperation()) {
            if (additionalTags == null)
                additionalTags = new ArrayList<JC3ApiC3TagValue>();
            additionalTags.add(
                    new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_LOYALTY_USE_CASE, loyaltyUseCase_.getLoyaltyUseCase()));
        }

        JC3ApiC3Cmde c3Cmde = this.buildC3Cmde(pOperation, pTenderType, pReaderType, pCmdeId, pCmdeSubId, pAmount,
                pCurrency, pAutoType, pNumAuto, pNumTicket, pNumDossier, pTypeFacture, pPan, pCardExpirationDate,
                pCryptoVAD, pIso2, pCmc7, pOption, pUserData1, pUserData2);
        // Currency is checked only after the command is built, and only for payment operations. An
        // empty currency passes; a non-empty one must be numeric.
        if ((c3Operation_ != null) && c3Operation_.isPaymentOperation()) {
            if (JC3ApiUtils.c3FieldNotEmpty(c3Cmde.getcCurrency()) && (!JC3ApiUtils.isN(c3Cmde.getcCurrency()))) {
                this.logger_.error(
                        "Invalid currency `" + c3Cmde.getcCurrency() + "' for operation " + c3Operation_.getLabel());
                return (buildC3RspnInternalError(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER));
            }
        }

        // The extra tags reach the command only when it is a JC3ApiC3CmdeExt.
        if ((additionalTags != null) && (c3Cmde instanceof JC3ApiC3CmdeExt)) {
            final JC3ApiC3CmdeExt c3CmdeExt = (JC3ApiC3CmdeExt) c3Cmde;
            JC3ApiC3CmdeExt.splitMultipleTags(c3CmdeExt, additionalTags, this.logger_);
        }

        // Refund, product and cross-channel info are added in this order. Each step returns false
        // only when it has data to add but extended mode or the extended command type is missing.
        if (!this.addRefundInfo(c3Cmde)) {
            return (buildC3RspnInternalError(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE));
        }
        if (!this.addProductInfo(c3Cmde)) {
            return (buildC3RspnInternalError(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE));
        }
        if (!this.addXChannelInfo(c3Cmde)) {
            return (buildC3RspnInternalError(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE));
        }

        return this.processC3Cmde(c3Cmde);
    }

    /**
     * The shorter overloads below pass null for the fields they omit (tender type, sub id, ticket,
     * option, user data), which leaves those fields unset in the command.
     */
    public JC3ApiC3Rspn processC3Debit(final String pTenderType, final String pCmdeId, final String pCmdeSubId,
                                         final long pAmount, final String pCurrency, final String pNumTicket, final String pOption,
                                         final String pUserData1, final String pUserData2) {
        // c3Operation_ must be set before processC3Operation, which reads it for the currency
        // check and the loyalty tag.
        this.c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_DEBIT;
        return this.processC3Operation(this.c3Operation_.getOperation(), pTenderType, null, pCmdeId, pCmdeSubId, pAmount,
                pCurrency, null, null, pNumTicket, null, null, null, null, null, null, null, pOption, pUserData1, pUserData2);
    }

    public JC3ApiC3Rspn processC3Debit(final String pTenderType, final String pCmdeId, final String pCmdeSubId,
                                         final long pAmount, final String pCurrency, final String pNumTicket, final String pUserData1,
                                         final String pUserData2) {
        return this.processC3Debit(pTenderType, pCmdeId, pCmdeSubId, pAmount, pCurrency, pNumTicket, null, pUserData1,
                pUserData2);
    }

    public JC3ApiC3Rspn processC3Debit(final String pCmdeId, final String pCmdeSubId, final long pAmount,
                                         final String pCurrency, final String pNumTicket, final String pUserData1,
                                         final String pUserData2) {
        return this.processC3Debit(null, pCmdeId, pCmdeSubId, pAmount, pCurrency, pNumTicket, pUserData1, pUserData2);
    }

    public JC3ApiC3Rspn processC3Debit(final String pCmdeId, final String pCmdeSubId, final long pAmount,
                                         final String pCurrency, final String pUserData1, final String pUserData2) {
        return this.processC3Debit(pCmdeId, pCmdeSubId, pAmount, pCurrency, null, pUserData1, pUserData2);
    }

    public JC3ApiC3Rspn processC3Debit(final String pCmdeId, final long pAmount, final String pCurrency,
                                         final String pUserData1, final String pUserData2) {
        return this.processC3Debit(pCmdeId, null, pAmount, pCurrency, pUserData1, pUserData2);
    }

    public JC3ApiC3Rspn processC3Debit(final String pCmdeId, final String pCmdeSubId, final long pAmount,
                                         final String pCurrency) {
        return this.processC3Debit(pCmdeId, pCmdeSubId, pAmount, pCurrency, null, null);
    }

    public JC3ApiC3Rspn processC3Debit(final String pCmdeId, final long pAmount, final String pCurrency) {
        return this.processC3Debit(pCmdeId, null, pAmount, pCurrency);
    }

    public JC3ApiC3Rspn processC3PanDebit(final String pTenderType, final String pCmdeId, final String pCmdeSubId,
                                            final long pAmount, final String pCurrency, final String pNumTicket, final String pPan,
                                            final String pCardExpirationDate, final String pCryptoVAD, final String pOption,
                                            final String pUserData1, final String pUserData2) {
        // Manual reader type is passed here; buildC3Cmde would also set it because a PAN is
        // present.
        this.c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_DEBIT;
        return (this.processC3Operation(this.c3Operation_.getOperation(), pTenderType,
                JC3ApiConstants.C3ReaderTypes.C3_READERTYPE_MANUAL.getReaderType(), pCmdeId, pCmdeSubId, pAmount, pCurrency,
                null, null, pNumTicket, null, null, pPan, pCardExpirationDate, pCryptoVAD, null, null, pOption, pUserData1,
                pUserData2));
    }

    public JC3ApiC3Rspn processC3PanDebit(final String pTenderType, final String pCmdeId, final String pCmdeSubId,
                                            final long pAmount, final String pCurrency, final String pNumTicket, final String pPan,
                                            final String pCardExpirationDate, final String pCryptoVAD, final String pUserData1,
                                            final String pUserData2) {
        return this.processC3PanDebit(pTenderType, pCmdeId, pCmdeSubId, pAmount, pCurrency, pNumTicket, pPan,
                pCardExpirationDate, pCryptoVAD, null, pUserData1, pUserData2);
    }

    public JC3ApiC3Rspn processC3PanDebit(final String pCmdeId, final String pCmdeSubId, final long pAmount,
                                            final String pCurrency, final String pNumTicket, final String pPan, final String pCardExpirationDate,
                                            final String pCryptoVAD, final String pUserData1, final String pUserData2) {
        return this.processC3PanDebit(null, pCmdeId, pCmdeSubId, pAmount, pCurrency, pNumTicket, pPan,
                pCardExpirationDate, pCryptoVAD, pUserData1, pUserData2);
    }

    public JC3ApiC3Rspn processC3PanDebit(final String pCmdeId, final String pCmdeSubId, final long pAmount,
                                            final String pCurrency, final String pPan, final String pCardExpirationDate, final String pCryptoVAD,
                                            final String pUserData1, final String pUserData2) {
        return this.processC3PanDebit(pCmdeId, pCmdeSubId, pAmount, pCurrency, null, pPan, pCardExpirationDate,
                pCryptoVAD, pUserData1, pUserData2);
    }

    public JC3ApiC3Rspn processC3PanDebit(final String pCmdeId, final long pAmount, final String pCurrency,
                                            final String pPan, final String pCardExpirationDate, final String pCryptoVAD, final String pUserData1,
                                            final String pUserData2) {
        return this.processC3PanDebit(pCmdeId, null, pAmount, pCurrency, pPan, pCardExpirationDate, pCryptoVAD,
                pUserData1, pUserData2);
    }

    public JC3ApiC3Rspn processC3PanDebit(final String pCmdeId, final String pCmdeSubId, final long pAmount,
                                            final String pCurrency, final String pPan, final String pCardExpirationDate, final String pCryptoVAD) {
        return this.processC3PanDebit(pCmdeId, pCmdeSubId, pAmount, pCurrency, pPan, pCardExpirationDate, pCryptoVAD,
                null, null);
    }

    public JC3ApiC3Rspn processC3PanDebit(final String pCmdeId, final long pAmount, final String pCurrency,
                                            final String pPan, final String pCardExpirationDate, final String pCryptoVAD) {
        return this.processC3PanDebit(pCmdeId, null, pAmount, pCurrency, pPan, pCardExpirationDate, pCryptoVAD, null,
                null);
    }

    public JC3ApiC3Rspn processC3Iso2Debit(final String pTenderType, final String pCmdeId, final String pCmdeSubId,
                                             final long pAmount, final String pCurrency, final String pNumTicket, final String pIso2,
                                             final String pOption, final String pUserData1, final String pUserData2) {
        // External reader type is passed here; buildC3Cmde would also set it because ISO2 data is
        // present.
        this.c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_DEBIT;
        return (this.processC3Operation(this.c3Operation_.getOperation(), pTenderType,
                JC3ApiConstants.C3ReaderTypes.C3_READERTYPE_EXTERNAL.getReaderType(), pCmdeId, pCmdeSubId, pAmount,
                pCurrency, null, null, pNumTicket, null, null, null, null, null, pIso2, null, pOption, pUserData1, pUserData2));
    }

    public JC3ApiC3Rspn processC3Iso2Debit(final String pTenderType, final String pCmdeId, final String pCmdeSubId,
                                             final long pAmount, final String pCurrency, final String pNumTicket, final String pIso2,
                                             final String pUserData1, final String pUserData2) {
        return this.processC3Iso2Debit(pTenderType, pCmdeId, pCmdeSubId, pAmount, pCurrency, pNumTicket, pIso2, null,
                pUserData1, pUserData2);
    }

	/********************************* Specific Track 2 ISO Debit Ope *****************/
	public JC3ApiC3Rspn processC3Iso2Debit(String terminalId, String merchantId, long amount, String invoiceNumber, String iso2Data,
					   String extra1, String extra2, String extra3) {
		// Passes null for the first parameter of the nine-argument form. The other eight values
		// are kept in order.
		return processC3Iso2Debit(null, terminalId, merchantId, amount, invoiceNumber, iso2Data, extra1, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3Iso2Debit(String terminalId, String merchantId, long amount, String invoiceNumber,
					   String extra1, String extra2, String extra3) {
		// Forwards to the eight-argument overload with a null iso2Data. That overload then passes
		// null as the first argument of the nine-argument form.
		return processC3Iso2Debit(terminalId, merchantId, amount, invoiceNumber, null, extra1, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3Iso2Debit(String terminalId, long amount, String invoiceNumber, String extra1, String extra2, String extra3) {
		// merchantId is sent as null. The three extras keep their order.
		return processC3Iso2Debit(terminalId, null, amount, invoiceNumber, extra1, extra2, extra3);
	}

	/**
	 * This five-argument form takes a merchantId, while the six-argument form above does not. A
	 * call with one argument more or less silently changes the meaning of the second position.
	 */
	public JC3ApiC3Rspn processC3Iso2Debit(String terminalId, String merchantId, long amount, String invoiceNumber, String extra1) {
		// extra1 keeps the fifth position. extra2 and extra3 are sent as null.
		return processC3Iso2Debit(terminalId, merchantId, amount, invoiceNumber, extra1, null, null);
	}

	public JC3ApiC3Rspn processC3Iso2Debit(String terminalId, long amount, String invoiceNumber, String extra1) {
		// Both merchantId and the last two extras are sent as null.
		return processC3Iso2Debit(terminalId, null, amount, invoiceNumber, extra1, null, null);
	}

	/********************************* Deposit processC3Debit*********************************/
	/**
	 * Ask a deposit-type payment to a remote Server
	 * @param tenderType     String, Card Type and Aquisition mode
	 * @param terminalId     String, Identifier of Terminal
	 * @param merchantId     String, Merchant Card Number Acceptable (MCA)
	 * @param amount         long, Transaction Amount
	 * @param invoiceNumber  String, Invoice number
	 * @param track2         String, Data Read from Track 2
	 * @return The exchange object <code>JC3ApiC3Rspn</code>
	 */
	public JC3ApiC3Rspn processC3DepositDebit(String tenderType, String terminalId, String merchantId, long amount, String invoiceNumber,
					   String track2, String extra1, String extra2, String extra3) {
		// c3Operation_ is written before the request is built, so it names this request even if
		// processC3Operation throws. Concurrent calls on the same instance overwrite one another's
		// value.
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_DEBIT_DEPOSIT;
		// Read from the constant just assigned. Cashback, verification and the cash operations
		// pass null in this slot instead.
		String typeFacture = c3Operation_.getTypeFacture();
		// Argument slots are positional. Here track2 is the tenth and typeFacture the twelfth, the
		// same slots every other debit family uses, so a slot must not shift when one method
		// changes.
		return processC3Operation(c3Operation_.getOperation(), tenderType, null, terminalId, merchantId,
				amount, invoiceNumber, null, null, track2, null, typeFacture, null, null, null, null, null, extra1, extra2, extra3);
	}

	/**
	 * Same as the full method with extra1 fixed to null. None of the shorter deposit overloads can
	 * carry extra1.
	 */
	public JC3ApiC3Rspn processC3DepositDebit(String tenderType, String terminalId, String merchantId, long amount, String invoiceNumber,
					   String track2, String extra2, String extra3) {
		return processC3DepositDebit(tenderType, terminalId, merchantId, amount, invoiceNumber, track2, null, extra2, extra3);
	}

	/**
	 * Sends a null tenderType. Every shorter deposit overload goes through here, so none of them
	 * carries a tender type.
	 */
	public JC3ApiC3Rspn processC3DepositDebit(String terminalId, String merchantId, long amount, String invoiceNumber, String track2,
					   String extra2, String extra3) {
		return processC3DepositDebit(null, terminalId, merchantId, amount, invoiceNumber, track2, extra2, extra3);
	}

	/**
	 * Overloads differ only by argument count. A six-argument call lands here, so its fifth
	 * argument is taken as extra2, not as track2, and track2 is sent as null.
	 */
	public JC3ApiC3Rspn processC3DepositDebit(String terminalId, String merchantId, long amount, String invoiceNumber, String extra2, String extra3) {
		return processC3DepositDebit(terminalId, merchantId, amount, invoiceNumber, null, extra2, extra3);
	}

	/**
	 * merchantId is sent as null. A five-argument call with a merchantId would have it taken as
	 * invoiceNumber.
	 */
	public JC3ApiC3Rspn processC3DepositDebit(String terminalId, long amount, String invoiceNumber, String extra2, String extra3) {
		return processC3DepositDebit(terminalId, null, amount, invoiceNumber, extra2, extra3);
	}

	/**
	 * extra2 and extra3 are sent as null as well.
	 */
	public JC3ApiC3Rspn processC3DepositDebit(String terminalId, String merchantId, long amount, String invoiceNumber) {
		return processC3DepositDebit(terminalId, merchantId, amount, invoiceNumber, null, null);
	}

	public JC3ApiC3Rspn processC3DepositDebit(String terminalId, long amount, String invoiceNumber) {
		return processC3DepositDebit(terminalId, null, amount, invoiceNumber);
	}

	/********************************* Deferred processC3Debit*********************************/
	/**
	 * Ask a deferred debit to a remote Server
	 * @param tenderType     String, Card Type and Aquisition mode
	 * @param terminalId     String, Identifier of Terminal
	 * @param merchantId     String, Merchant Card Number Acceptable (MCA)
	 * @param amount         long, Transaction Amount
	 * @param invoiceNumber  String, Invoice number
	 * @param track2         String, Data Read from Track 2
	 * @return The exchange object <code>JC3ApiC3Rspn</code>
	 */
	public JC3ApiC3Rspn processC3DeferredDebitGIECB(String tenderType, String terminalId, String merchantId, long amount, String invoiceNumber,
			   String track2, String extra1, String extra2, String extra3) {
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_DEBIT_DEFERRED_GIE_CB;
		// Deferred GIE CB debits send the operation's typeFacture in the twelfth slot, like
		// deposit debits.
		String typeFacture = c3Operation_.getTypeFacture();
	    return processC3Operation(c3Operation_.getOperation(), tenderType, null, terminalId, merchantId,
					   amount, invoiceNumber, null, null, track2, null, typeFacture,
					   null, null, null, null, null, extra1, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3DeferredDebitGIECB(String tenderType, String terminalId, String merchantId, long amount, String invoiceNumber,
			   String track2, String extra2, String extra3) {
		// extra1 is fixed to null, so only the full method can set it.
		return processC3DeferredDebitGIECB(tenderType, terminalId, merchantId, amount, invoiceNumber, track2, null, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3DeferredDebitGIECB(String terminalId, String merchantId, long amount, String invoiceNumber, String track2,
			   String extra2, String extra3) {
		return processC3DeferredDebitGIECB(null, terminalId, merchantId, amount, invoiceNumber, track2, extra2, extra3);
	}

	/**
	 * Six arguments: the fifth is taken as extra2 and track2 is sent as null.
	 */
	public JC3ApiC3Rspn processC3DeferredDebitGIECB(String terminalId, String merchantId, long amount, String invoiceNumber, String extra2, String extra3) {
		return processC3DeferredDebitGIECB(terminalId, merchantId, amount, invoiceNumber, null, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3DeferredDebitGIECB(String terminalId, long amount, String invoiceNumber, String extra2, String extra3) {
		return processC3DeferredDebitGIECB(terminalId, null, amount, invoiceNumber, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3DeferredDebitGIECB(String terminalId, String merchantId, long amount, String invoiceNumber) {
		return processC3DeferredDebitGIECB(terminalId, merchantId, amount, invoiceNumber, null, null);
	}

	public JC3ApiC3Rspn processC3DeferredDebitGIECB(String terminalId, long amount, String invoiceNumber) {
		return processC3DeferredDebitGIECB(terminalId, null, amount, invoiceNumber);
	}

	/********************************* Part Authorisation   *******************************************/
	/**
	 * Process payment Part Authorisation
	 * @param tenderType     String, Card Type and Aquisition mode
	 * @param terminalId     String, Identifier of Terminal
	 * @param merchantId     String, Merchant Card Number Acceptable (MCA)
	 * @param amount         long, Transaction Amount
	 * @param invoiceNumber  String, Invoice number
	 * @param track2         String, Data Read from Track 2
	 * @return The exchange object <code>JC3ApiC3Rspn</code>
	 */
	public JC3ApiC3Rspn processC3DeferredDebitAuthorisation(String tenderType, String terminalId, String merchantId, long amount,
					   String invoiceNumber, String track2, String extra1, String extra2, String extra3) {
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_DEBIT_DEFERRED_AUTHORISATION;
		// Partial authorisation also sends its typeFacture. Cashback does not.
		String typeFacture = c3Operation_.getTypeFacture();
		return processC3Operation(c3Operation_.getOperation(), tenderType, null, terminalId, merchantId,
				amount, invoiceNumber, null, null, track2, null, typeFacture, null, null, null, null, null, extra1, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3DeferredDebitAuthorisation(String tenderType, String terminalId, String merchantId, long amount,
					   String invoiceNumber, String track2, String extra2, String extra3) {
		return processC3DeferredDebitAuthorisation(tenderType, terminalId, merchantId, amount, invoiceNumber, track2, null, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3DeferredDebitAuthorisation(String terminalId, String merchantId, long amount, String invoiceNumber,
					   String track2, String extra2, String extra3) {
		return processC3DeferredDebitAuthorisation(null, terminalId, merchantId, amount, invoiceNumber, track2, extra2, extra3);
	}

	/**
	 * Six arguments: the fifth is taken as extra2 and track2 is sent as null.
	 */
	public JC3ApiC3Rspn processC3DeferredDebitAuthorisation(String terminalId, String merchantId, long amount, String invoiceNumber,
					   String extra2, String extra3) {
		return processC3DeferredDebitAuthorisation(terminalId, merchantId, amount, invoiceNumber, null, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3DeferredDebitAuthorisation(String terminalId, long amount, String invoiceNumber, String extra2, String extra3) {
		return processC3DeferredDebitAuthorisation(terminalId, null, amount, invoiceNumber, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3DeferredDebitAuthorisation(String terminalId, String merchantId, long amount, String invoiceNumber) {
		return processC3DeferredDebitAuthorisation(terminalId, merchantId, amount, invoiceNumber, null, null);
	}

	public JC3ApiC3Rspn processC3DeferredDebitAuthorisation(String terminalId, long amount, String invoiceNumber) {
		return processC3DeferredDebitAuthorisation(terminalId, null, amount, invoiceNumber);
	}

	/********************************* Part Completion   *******************************************/
	/**
	 * Process payment Deferred Completion
	 * @param tenderType     String, Card Type and Aquisition mode
	 * @param terminalId     String, Identifier of Terminal
	 * @param merchantId     String, Merchant Card Number Acceptable (MCA)
	 * @param amount         long, Transaction Amount
	 * @param invoiceNumber  String, Invoice number
	 * @param track2         String, Data Read from Track 2
	 * @return The exchange object <code>JC3ApiC3Rspn</code>
	 */
	public JC3ApiC3Rspn processC3DeferredDebitCompletion(String tenderType, String terminalId, String merchantId, long amount, String invoiceNumber,
					   String track2, String referenceData, String extra1, String extra2, String extra3) {
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_DEBIT_DEFERRED_COMPLETION;
		String typeFacture = c3Operation_.getTypeFacture();
		// referenceData is the eleventh argument. Among the families here, only completion and
		// voice authorisation fill it.
		return processC3Operation(c3Operation_.getOperation(), tenderType, null, terminalId, merchantId,
				amount, invoiceNumber, null, null, track2, referenceData, typeFacture,
				null, null, null, null, null, extra1, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3DeferredDebitCompletion(String tenderType, String terminalId, String merchantId, long amount, String invoiceNumber,
					   String track2, String referenceData, String extra2, String extra3) {
		return processC3DeferredDebitCompletion(tenderType, terminalId, merchantId, amount, invoiceNumber, track2, referenceData, null, extra2, extra3);
	}

	/**
	 * Eight-argument form without track2. referenceData moves to the sixth position, so a caller
	 * holding track2 must use the nine-argument form.
	 */
	public JC3ApiC3Rspn processC3DeferredDebitCompletion(String tenderType, String terminalId, String merchantId, long amount, String invoiceNumber,
					   String referenceData, String extra2, String extra3) {
		return processC3DeferredDebitCompletion(tenderType, terminalId, merchantId, amount, invoiceNumber, null, referenceData, extra2, extra3);
	}

	/**
	 * Unlike the deposit family, the shorter completion forms keep tenderType. Here merchantId is
	 * sent as null.
	 */
	public JC3ApiC3Rspn processC3DeferredDebitCompletion(String tenderType, String terminalId, long amount, String invoiceNumber,
					   String referenceData, String extra2, String extra3) {
		return processC3DeferredDebitCompletion(tenderType, terminalId, null, amount, invoiceNumber, referenceData, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3DeferredDebitCompletion(String tenderType, String terminalId, String merchantId, long amount, String invoiceNumber,
					   String referenceData) {
		// Only tenderType, terminalId, merchantId, amount, invoiceNumber and referenceData are
		// sent. Both extras are null.
		return processC3DeferredDebitCompletion(tenderType, terminalId, merchantId, amount, invoiceNumber, referenceData, null, null);
	}

	public JC3ApiC3Rspn processC3DeferredDebitCompletion(String tenderType, String terminalId, long amount, String invoiceNumber, String referenceData) {
		return processC3DeferredDebitCompletion(tenderType, terminalId, null, amount, invoiceNumber, referenceData);
	}

	/********************************* Debit Cashback *****************************************/
	/**
	 * Ask a debit with cashback to a remote Server
	 * @param tenderType     String, Card Type and Aquisition mode
	 * @param terminalId     String, Identifier of Terminal
	 * @param merchantId     String, Merchant Card Number Acceptable (MCA)
	 * @param amount         long, Transaction Amount
	 * @param invoiceNumber  String, Invoice number
	 * @param track2         String, Data Read from Track 2
	 * @return The exchange object <code>JC3ApiC3Rspn</code>
	 */
	public JC3ApiC3Rspn processC3DebitCashback(String tenderType, String terminalId, String merchantId, long amount, String invoiceNumber,
					   String track2, String extra1, String extra2, String extra3) {
		// Unlike deposit and deferred debits, cashback sends no typeFacture.
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_DEBIT_CASHBACK;
		return processC3Operation(c3Operation_.getOperation(), tenderType, null, terminalId, merchantId,
				amount, invoiceNumber, null, null, track2, null, null, null, null, null, null, null, extra1, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3DebitCashback(String tenderType, String terminalId, String merchantId, long amount, String invoiceNumber,
					   String track2, String extra2, String extra3) {
		return processC3DebitCashback(tenderType, terminalId, merchantId, amount, invoiceNumber, track2, null, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3DebitCashback(String terminalId, String merchantId, long amount, String invoiceNumber, String track2,
					   String extra2, String extra3) {
		return processC3DebitCashback(null, terminalId, merchantId, amount, invoiceNumber, track2, extra2, extra3);
	}

	/**
	 * Six arguments: the fifth is taken as extra2 and track2 is sent as null.
	 */
	public JC3ApiC3Rspn processC3DebitCashback(String terminalId, String merchantId, long amount, String invoiceNumber, String extra2, String extra3) {
		return processC3DebitCashback(terminalId, merchantId, amount, invoiceNumber, null, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3DebitCashback(String terminalId, long amount, String invoiceNumber, String extra2, String extra3) {
		return processC3DebitCashback(terminalId, null, amount, invoiceNumber, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3DebitCashback(String terminalId, String merchantId, long amount, String invoiceNumber) {
		return processC3DebitCashback(terminalId, merchantId, amount, invoiceNumber, null, null);
	}

	public JC3ApiC3Rspn processC3DebitCashback(String terminalId, long amount, String invoiceNumber) {
		return processC3DebitCashback(terminalId, null, amount, invoiceNumber);
	}

	/********************************* Account Verification *****************************************/
	/**
	 * Ask the transaction of consultation to a remote Server
	 * @param tenderType     String, Card Type and Aquisition mode
	 * @param terminalId     String, Identifier of Terminal
	 * @param merchantId     String, Merchant Card Number Acceptable (MCA)
	 * @param invoiceNumber  String, Invoice number
	 * @param track2         String, Data Read from Track 2
	 * @return The exchange object <code>JC3ApiC3Rspn</code>
	 */
	public JC3ApiC3Rspn processC3AccountVerify(String tenderType, String terminalId, String merchantId, String invoiceNumber,
					   String track2, String extra1, String extra2, String extra3) {
		// Account verification has no amount parameter, so 0L is always sent.
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_ACCOUNT_VERIFY;
		return processC3Operation(c3Operation_.getOperation(), tenderType, null, terminalId, merchantId,
				0L, invoiceNumber, null, null, track2, null, null, null, null, null, null, null, extra1, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3AccountVerify(String tenderType, String terminalId, String merchantId, String invoiceNumber,
					   String track2, String extra2, String extra3) {
		return processC3AccountVerify(tenderType, terminalId, merchantId, invoiceNumber, track2, null, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3AccountVerify(String terminalId, String merchantId, String invoiceNumber, String track2,
					   String extra2, String extra3) {
		return processC3AccountVerify(null, terminalId, merchantId, invoiceNumber, track2, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3AccountVerify(String terminalId, String merchantId, String invoiceNumber, String extra2, String extra3) {
		return processC3AccountVerify(terminalId, merchantId, invoiceNumber, null, extra2, extra3);
	}

	/**
	 * Four arguments: merchantId and track2 are sent as null. A four-argument call that includes a
	 * merchantId has it taken as invoiceNumber.
	 */
	public JC3ApiC3Rspn processC3AccountVerify(String terminalId, String invoiceNumber, String extra2, String extra3) {
		return processC3AccountVerify(terminalId, null, invoiceNumber, extra2, extra3);
	}

	/**
	 * Three arguments: track2 and all extras are sent as null.
	 */
	public JC3ApiC3Rspn processC3AccountVerify(String terminalId, String merchantId, String invoiceNumber) {
		return processC3AccountVerify(terminalId, merchantId, invoiceNumber, null, null);
	}

	/**
	 * Two arguments: only terminalId and invoiceNumber are sent. Everything else is null.
	 */
	public JC3ApiC3Rspn processC3AccountVerify(String terminalId, String invoiceNumber) {
		return processC3AccountVerify(terminalId, null, invoiceNumber);
	}

	/********************************* processC3Debit voice authorisation *****************************************/
	/**
	 * Ask a payment transaction with a voice authorization number to a remote Server
	 * @param tenderType         String, Card Type and Aquisition mode
	 * @param terminalId         String, Identifier of Terminal
	 * @param merchantId         String, Merchant Card Number Acceptable (MCA)
	 * @param amount             long, Transaction Amount
	 * @param invoiceNumber      String, Invoice number
	 * @param authorisationCode  String, Code authorisation
	 * @param track2             String, Data Read from Track 2
	 * @return The exchange object <code>JC3ApiC3Rspn</code>
	 */
	public JC3ApiC3Rspn processC3VoiceAuthorisation(String tenderType, String terminalId, String merchantId, long amount, String invoiceNumber,
		String authorisationCode, String track2, String referenceData, String extra1, String extra2, String extra3) {
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_VOICE_AUTHORISATION;
		String typeFacture = c3Operation_.getTypeFacture();
		// authorisationCode is the ninth argument, a slot only this family fills. referenceData
		// follows track2.
		return processC3Operation(c3Operation_.getOperation(), tenderType, null, terminalId, merchantId,
				amount, invoiceNumber, null, authorisationCode, track2, referenceData, typeFacture,
				null, null, null, null, null, extra1, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3VoiceAuthorisation(String tenderType, String terminalId, String merchantId, long amount, String invoiceNumber,
		String authorisationCode, String track2, String referenceData, String extra2, String extra3) {
		return processC3VoiceAuthorisation(tenderType, terminalId, merchantId, amount, invoiceNumber, authorisationCode, track2, referenceData,
				null, extra2, extra3);
	}

	/**
	 * Without track2. The call below inserts null between authorisationCode and referenceData, so
	 * the order of the remaining values is kept.
	 */
	public JC3ApiC3Rspn processC3VoiceAuthorisation(String tenderType, String terminalId, String merchantId, long amount, String invoiceNumber,
		String authorisationCode, String referenceData, String extra2, String extra3) {
		return processC3VoiceAuthorisation(tenderType, terminalId, merchantId, amount, invoiceNumber, authorisationCode, null, referenceData,
				extra2, extra3);
	}

	/**
	 * Keeps tenderType and sends a null merchantId.
	 */
	public JC3ApiC3Rspn processC3VoiceAuthorisation(String tenderType, String terminalId, long amount, String invoiceNumber,
		String authorisationCode, String referenceData, String extra2, String extra3) {
		return processC3VoiceAuthorisation(tenderType, terminalId, null, amount, invoiceNumber, authorisationCode, referenceData, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3VoiceAuthorisation(String tenderType, String terminalId, String merchantId, long amount, String invoiceNumber,
		String authorisationCode, String referenceData) {
		// Both extras are sent as null. extra1 can only be set through the full method.
		return processC3VoiceAuthorisation(tenderType, terminalId, merchantId, amount, invoiceNumber, authorisationCode, referenceData, null, null);
	}

	public JC3ApiC3Rspn processC3VoiceAuthorisation(String tenderType, String terminalId, long amount, String invoiceNumber,
		String authorisationCode, String referenceData) {
		return processC3VoiceAuthorisation(tenderType, terminalId, null, amount, invoiceNumber, authorisationCode, referenceData);
	}

	/********************************* C3 Balance Enquiry *****************************************/
	/**
	 * Ask a balance enquiry to a remote Server
	 * @param tenderType     String, Card Type and Aquisition mode
	 * @param terminalId     String, Identifier of Terminal
	 * @param merchantId     String, Merchant Card Number Acceptable (MCA)
	 * @param invoiceNumber  String, Invoice number
	 * @return The exchange object <code>JC3ApiC3Rspn</code>
	 */
	public JC3ApiC3Rspn processC3BalanceEnquiry(String tenderType, String terminalId, String merchantId, String invoiceNumber,
					   String extra2, String extra3) {
		// A balance enquiry sends 0L as the amount and no track2. The method has no extra1
		// parameter, so that slot is always null.
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_BALANCE_ENQUIRY;
		return processC3Operation(c3Operation_.getOperation(), tenderType, null, terminalId, merchantId, 0L, invoiceNumber,
								null, null, null, null, null, null, null, null, null, null, null, extra2, extra3);
	}

	/********************************* C3 Card Acquisition Before Balance Enquiry *****************************************/
	/**
	 * Ask a card acquisition before a balance enquiry to a remote Server
	 * <BR>The tender type sent is the given one-character tender type, or the undefined one, followed by the balance enquiry operation
	 */
	public JC3ApiC3Rspn processC3CardAcquisitionBeforeBalanceEnquiry(String tenderType, String terminalId, String merchantId, String invoiceNumber,
					   String extra2, String extra3) {
		// This is read from the enum constant, not from c3Operation_, so it does not depend on the
		// assignment two lines below, and the two statements can be reordered.
		String t = JC3ApiConstants.C3Operations.C3_OPERATION_BALANCE_ENQUIRY.getOperation();
		// Only a tender type of exactly one character is kept and prefixed to the balance enquiry
		// operation code. Null, empty or longer values fall back to the undefined tender type. For
		// example "A" gives "A" followed by the operation code, while "AB" is dropped and the
		// undefined tender type is used in its place.
		t = (tenderType != null) && (tenderType.length() == 1) ? tenderType + t : JC3ApiConstants.C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType() + t;
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_CARD_ACQUISITION_BEFORE_BALANCE_ENQUIRY;
		// The operation sent is the card acquisition one. The balance enquiry code travels only
		// inside the composed tender type, so both operation codes reach processC3Operation in one
		// call.
		return processC3Operation(c3Operation_.getOperation(), t, null, terminalId, merchantId,
					   0L, invoiceNumber, null, null, null, null, null, null, null, null, null, null, null, extra2, extra3);
	}

	/********************************* C3 Balance Enquiry  After Card Acquisition *****************************************/
	/**
	 * Ask a balance enquiry to a remote Server after card acquisition
	 * <BR>The tender type sent is the given one-character tender type, or the undefined one, followed by the balance enquiry operation
	 */
	public JC3ApiC3Rspn processC3BalanceEnquiryAfterCardAcquisition(String tenderType, String terminalId, String merchantId, String invoiceNumber,
					   String extra2, String extra3) {
		String t = JC3ApiConstants.C3Operations.C3_OPERATION_BALANCE_ENQUIRY.getOperation();
		// Same composition as the card acquisition step: a one-character tender type is kept,
		// anything else becomes the undefined tender type, followed by the balance enquiry code.
		t = (tenderType != null) && (tenderType.length() == 1) ? tenderType + t : JC3ApiConstants.C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType() + t;
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_BALANCE_ENQUIRY_AFTER_CARD_ACQUISITION;
		return processC3Operation(c3Operation_.getOperation(), t, null, terminalId, merchantId,
				0L, invoiceNumber, null, null, null, null, null, null, null, null, null, null, null, extra2, extra3);
	}

	/********************************* C3 Withdrawal *****************************************/
	/**
	 * Ask a withdrawal to a remote Server for a specific amount
	 * @param tenderType     String, Card Type and Aquisition mode
	 * @param terminalId     String, Identifier of Terminal
	 * @param merchantId     String, Merchant Card Number Acceptable (MCA)
	 * @param amount         long, Transaction Amount
	 * @param invoiceNumber  String, Invoice number
	 * @return The exchange object <code>JC3ApiC3Rspn</code>
	 */
	public JC3ApiC3Rspn processC3Withdrawal(String tenderType, String terminalId, String merchantId, long amount, String invoiceNumber,
					   String extra2, String extra3) {
		// Withdrawal passes the amount but sends no track2, typeFacture or extra1.
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_WITHDRAWAL;
		return processC3Operation(c3Operation_.getOperation(), tenderType, null, terminalId, merchantId,
				amount, invoiceNumber, null, null, null, null, null, null, null, null, null, null, null, extra2, extra3);
	}

	/********************************* C3 Card Acquisition Before Withdrawal *****************************************/
	/**
	 * Ask a card acquisition before a withdrawal to a remote Server
	 * <BR>The tender type sent is the given one-character tender type, or the undefined one, followed by the withdrawal operation
	 */
	public JC3ApiC3Rspn processC3CardAcquisitionBeforeWithdrawal(String tenderType, String terminalId, String merchantId, long amount,
					   String invoiceNumber, String extra2, String extra3) {
		String t = JC3ApiConstants.C3Operations.C3_OPERATION_WITHDRAWAL.getOperation();
		// A one-character tender type is kept and anything else becomes the undefined tender type,
		// followed by the withdrawal operation code. For example "A" yields "A" plus that code.
		t = (tenderType != null) && (tenderType.length() == 1) ? tenderType + t : JC3ApiConstants.C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType() + t;
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_CARD_ACQUISITION_BEFORE_WITHDRAWAL;
		return processC3Operation(c3Operation_.getOperation(), t, null, terminalId, merchantId,
				amount, invoiceNumber, null, null, null, null, null, null, null, null, null, null, null, extra2, extra3);
	}

	/********************************* C3 Withdrawal After Card Acquisition *****************************************/
	/**
	 * Ask a withdrawal to a remote Server after card acquisition
	 * <BR>The tender type sent is the given one-character tender type, or the undefined one, followed by the withdrawal operation
	 */
	public JC3ApiC3Rspn processC3WithdrawalAfterCardAcquisition(String tenderType, String terminalId, String merchantId, long amount,
					   String invoiceNumber, String extra2, String extra3) {
		String t = JC3ApiConstants.C3Operations.C3_OPERATION_WITHDRAWAL.getOperation();
		// Same tender type rule as processC3CardAcquisitionBeforeWithdrawal. Only the operation
		// passed first differs between the two steps.
		t = (tenderType != null) && (tenderType.length() == 1) ? tenderType + t : JC3ApiConstants.C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType() + t;
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_WITHDRAWAL_AFTER_CARD_ACQUISITION;
		return processC3Operation(c3Operation_.getOperation(), t, null, terminalId, merchantId,
				amount, invoiceNumber, null, null, null, null, null, null, null, null, null, null, null, extra2, extra3);
	}

	/********************************* C3 Cash Deposit*****************************************/
	/**
	 * Ask a cash deposit to a remote Server for a specific amount
	 * @param tenderType     String, Card Type and Aquisition mode
	 * @param terminalId     String, Identifier of Terminal
	 * @param merchantId     String, Merchant Card Number Acceptable (MCA)
	 * @param amount         long, Transaction Amount
	 * @param invoiceNumber  String, Invoice number
	 * @return The exchange object <code>JC3ApiC3Rspn</code>
	 */
	public JC3ApiC3Rspn processC3CashDeposit(String tenderType, String terminalId, String merchantId, long amount, String invoiceNumber,
					   String extra2, String extra3) {
		// Cash deposit fills the same slots as withdrawal: amount and invoiceNumber, with extra1
		// always null.
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_CASH_DEPOSIT;
		return processC3Operation(c3Operation_.getOperation(), tenderType, null, terminalId, merchantId,
				amount, invoiceNumber, null, null, null, null, null, null, null, null, null, null, null, extra2, extra3);
	}

	/********************************* C3 Card Acquisition Before Cash Deposit *****************************************/
	/**
	 * Ask a card acquisition before a cash deposit to a remote Server
	 * <BR>The tender type sent is the given one-character tender type, or the undefined one, followed by the cash deposit operation
	 */
	public JC3ApiC3Rspn processC3CardAcquisitionBeforeCashDeposit(String tenderType, String terminalId, String merchantId, long amount,
					   String invoiceNumber, String extra2, String extra3) {
		String t = JC3ApiConstants.C3Operations.C3_OPERATION_CASH_DEPOSIT.getOperation();
		// A one-character tender type is kept, otherwise the undefined tender type is used, and
		// the cash deposit operation code is appended.
		t = (tenderType != null) && (tenderType.length() == 1) ? tenderType + t : JC3ApiConstants.C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType() + t;
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_CARD_ACQUISITION_BEFORE_CASH_DEPOSIT;
		return processC3Operation(c3Operation_.getOperation(), t, null, terminalId, merchantId,
				amount, invoiceNumber, null, null, null, null, null, null, null, null, null, null, null, extra2, extra3);
	}

	/********************************* C3 Cash Deposit After Card Acquisition *****************************************/
	/**
	 * Ask a cash deposit to a remote Server after card acquisition
	 * <BR>The tender type sent is the given one-character tender type, or the undefined one, followed by the cash deposit operation
	 */
	public JC3ApiC3Rspn processC3CashDepositAfterCardAcquisition(String tenderType, String terminalId, String merchantId, long amount,
					   String invoiceNumber, String extra2, String extra3) {
		String t = JC3ApiConstants.C3Operations.C3_OPERATION_CASH_DEPOSIT.getOperation();
		// Same tender type rule as processC3CardAcquisitionBeforeCashDeposit, paired with the
		// after-acquisition operation.
		t = (tenderType != null) && (tenderType.length() == 1) ? tenderType + t : JC3ApiConstants.C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType() + t;
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_CASH_DEPOSIT_AFTER_CARD_ACQUISITION;
		return processC3Operation(c3Operation_.getOperation(), t, null, terminalId, merchantId,
				amount, invoiceNumber, null, null, null, null, null, null, null, null, null, null, null, extra2, extra3);
	}

	/********************************* C3 PIN Change  *****************************************/
	/**
	 * Ask a PIN change to a remote Server for a banking card
	 * @param tenderType     String, Card Type and Aquisition mode
	 * @param terminalId     String, Identifier of Terminal
	 * @param merchantId     String, Merchant Card Number Acceptable (MCA)
	 * @param invoiceNumber  String, Invoice number
	 * @return The exchange object <code>JC3ApiC3Rspn</code>
	 */
	public JC3ApiC3Rspn processC3PinChange(String tenderType, String terminalId, String merchantId, String invoiceNumber,
					   String extra2, String extra3) {
		// A PIN change sends 0L as the amount and no track2.
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_PIN_CHANGE;
		return processC3Operation(c3Operation_.getOperation(), tenderType, null, terminalId, merchantId,
				0L, invoiceNumber, null, null, null, null, null, null, null, null, null, null, null, extra2, extra3);
	}

	/********************************* C3 PIN Change before card acquisition  *****************************************/
	/**
	 * Ask a card acquisition before a PIN change to a remote Server
	 * <BR>The tender type sent is the given one-character tender type, or the undefined one, followed by the PIN change operation
	 */
	public JC3ApiC3Rspn processC3CardAcquisitionBeforePinChange(String tenderType, String terminalId, String merchantId, String invoiceNumber,
					   String extra2, String extra3) {
		String t = JC3ApiConstants.C3Operations.C3_OPERATION_PIN_CHANGE.getOperation();
		// A one-character tender type is kept, otherwise the undefined tender type is used, and
		// the PIN change operation code is appended.
		t = (tenderType != null) && (tenderType.length() == 1) ? tenderType + t : JC3ApiConstants.C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType() + t;
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_CARD_ACQUISITION_BEFORE_PIN_CHANGE;
		return processC3Operation(c3Operation_.getOperation(), t, null, terminalId, merchantId,
				0L, invoiceNumber, null, null, null, null, null, null, null, null, null, null, null, extra2, extra3);
	}

	/********************************* C3 PIN Change After card acquisition  *****************************************/
	/**
	 * Ask a PIN change to a remote Server after card acquisition
	 * <BR>The tender type sent is the given one-character tender type, or the undefined one, followed by the PIN change operation
	 */
	public JC3ApiC3Rspn processC3PinChangeAfterCardAcquisition(String tenderType, String terminalId, String merchantId, String invoiceNumber,
					   String extra2, String extra3) {
		String t = JC3ApiConstants.C3Operations.C3_OPERATION_PIN_CHANGE.getOperation();
		// Same tender type rule as processC3CardAcquisitionBeforePinChange, paired with the
		// after-acquisition operation.
		t = (tenderType != null) && (tenderType.length() == 1) ? tenderType + t : JC3ApiConstants.C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType() + t;
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_PIN_CHANGE_AFTER_CARD_ACQUISITION;
		return processC3Operation(c3Operation_.getOperation(), t, null, terminalId, merchantId,
				0L, invoiceNumber, null, null, null, null, null, null, null, null, null, null, null, extra2, extra3);
	}

	/********************************* Cheque Debit *********************************/
	/**
	 * Ask a cheque debit to a remote Server
	 * <BR>No tender type is sent for this operation
	 * @param terminalId     String, Identifier of Terminal
	 * @param merchantId     String, Merchant Card Number Acceptable (MCA)
	 * @param amount         long, Transaction Amount
	 * @param invoiceNumber  String, Invoice number
	 * @return The exchange object <code>JC3ApiC3Rspn</code>
	 */
	public JC3ApiC3Rspn processC3ChequeDebit(String terminalId, String merchantId, long amount, String invoiceNumber, String readerData,
					  String chequeData, String extra1, String extra2, String extra3) {
		c3Operation_ = JC3ApiConstants.C3Operations.C3_OPERATION_DEBIT_CHEQUE;
		// No tender type is sent for cheques. readerData goes in the tenth argument, the slot the
		// card methods use for track2, and chequeData goes in the seventeenth, a slot no other
		// method here fills.
		return processC3Operation(c3Operation_.getOperation(), null, null, terminalId, merchantId,
				amount, invoiceNumber, null, null, readerData, null, null, null, null, null, null, chequeData, extra1, extra2, extra3);
	}

	public JC3ApiC3Rspn processC3ChequeDebit(String terminalId, String merchantId, long amount, String invoiceNumber, String readerData,
					  String chequeData, String extra2, String extra3) {
		// extra1 is fixed to null. The shorter cheque forms cannot set it.
		return processC3ChequeDebit(terminalId, merchantId, amount, invoiceNumber, readerData, chequeData, null, extra2, extra3);
	}

	/**
	 * readerData is sent as null. chequeData stays in the fifth position, where the eight-argument
	 * form expects readerData.
	 */
	public JC3ApiC3Rspn processC3ChequeDebit(String terminalId, String merchantId, long amount, String invoiceNumber, String chequeData,
					  String extra2, String extra3) {
		return processC3ChequeDebit(terminalId, merchantId, amount, invoiceNumber, null, chequeData, extra2, extra3);
	}

	/**
	 * merchantId and readerData are both sent as null.
	 */
	public JC3ApiC3Rspn processC3ChequeDebit(String terminalId, long amount, String invoiceNumber, String chequeData, String extra2, String extra3) {
		return processC3ChequeDebit(terminalId, null, amount, invoiceNumber, chequeData, extra2, extra3);
	}

	// ================== C3 cheque debit operations ==================

	/**
	 * Cheque debit C3 operation
	 * @param c3AID Explicit application ID.
	 * @param callID Call ID
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3ChequeDebit(String c3AID, String callID, long c3Amnt, String contractNbr, String currency)
	{
		// The last two arguments of the longer overload are always null from this entry point.
		return processC3ChequeDebit(c3AID, callID, c3Amnt, contractNbr, currency, null, null);
	}

	/**
	 * Cheque debit C3 operation without call ID
	 * @param c3AID Explicit application ID.
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3ChequeDebit(String c3AID, long c3Amnt, String contractNbr, String currency)
	{
		// callID is sent as null, with the same trailing nulls as the overload above.
		return processC3ChequeDebit(c3AID, null, c3Amnt, contractNbr, currency, null, null);
	}

	// ================== C3 REFUND operations ==================

	/**
	 * C3 refund operation
	 * This method is used to process explicit card refund operations.
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Refund(String c3AID, String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String option1, String option2, String option3)
	{
		// Every refund variant sets this same operation. Only the reader type and the card data
		// differ between them.
		c3Operation_ = C3Operations.C3_OPERATION_REFUND;
		// The field is assigned before the call so that the operation code sent and c3Operation_
		// always match. After the call the field still holds the last operation requested on this
		// instance.
		return processC3Operation(c3Operation_.getOperation(),
								  c3AID,
								  null,
								  callID,
								  customerNumber,
								  c3Amnt,
								  currency,
								  null,
								  null,
								  contractNumber,
								  null,
								  null,
								  null,
								  null,
								  null,
								  null,
								  null,
								  option1,
								  option2,
								  option3);
	}

	/**
	 * C3 refund operation (no first option)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Refund(String c3AID, String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String option2, String option3)
	{
		// option1 is null, and option2 and option3 move into the second and third option slots.
		return processC3Refund(c3AID, callID, customerNumber, c3Amnt, currency, contractNumber, null, option2, option3);
	}

	/**
	 * C3 refund operation (no explicit application ID)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Refund(String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String option2, String option3)
	{
		// These overloads are told apart by argument count and by where the long amount sits. This
		// 7-argument form has no c3AID and forwards null for it.
		return processC3Refund(null, callID, customerNumber, c3Amnt, currency, contractNumber, option2, option3);
	}

	/**
	 * C3 refund operation (no contract number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Refund(String callID, String customerNumber, long c3Amnt, String currency, String option2, String option3)
	{
		// This resolves to the 7-argument overload above with contractNumber null.
		return processC3Refund(callID, customerNumber, c3Amnt, currency, null, option2, option3);
	}

	/**
	 * C3 refund operation (no customer number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Refund(String callID, long c3Amnt, String currency, String option2, String option3)
	{
		// customerNumber becomes null, and the call lands on the no-contract-number overload.
		return processC3Refund(callID, null, c3Amnt, currency, option2, option3);
	}

	/**
	 * C3 refund operation (no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Refund(String callID, String customerNumber, long c3Amnt, String currency)
	{
		// Both options become null, and customerNumber is kept.
		return processC3Refund(callID, customerNumber, c3Amnt, currency, null, null);
	}

	/**
	 * C3 refund operation (no customer number, no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Refund(String callID, long c3Amnt, String currency)
	{
		// Only callID, amount and currency are supplied, and every other field is null.
		return processC3Refund(callID, null, c3Amnt, currency, null, null);
	}

	/**
	 * C3 PAN refund operation
	 * This method is used to process explicit card refund operations (with manually entered PAN).
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanRefund(String c3AID, String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String c3Pan, String c3PanSeqNbr, String expiration, String option1, String option3, String option4)
	{
		c3Operation_ = C3Operations.C3_OPERATION_REFUND;
		// The reader type is manual. c3Pan, c3PanSeqNbr and expiration fill the three slots left
		// null in the plain refund, and option1, option3, option4 fill the three option slots in
		// that order.
		return processC3Operation(c3Operation_.getOperation(),
								  c3AID,
								  C3ReaderTypes.C3_READERTYPE_MANUAL.getReaderType(),
								  callID,
								  customerNumber,
								  c3Amnt,
								  currency,
								  null,
								  null,
								  contractNumber,
								  null,
								  null,
								  c3Pan,
								  c3PanSeqNbr,
								  expiration,
								  null,
								  null,
								  option1,
								  option3,
								  option4);
	}

	/**
	 * C3 PAN refund operation (no first option)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanRefund(String c3AID, String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String c3Pan, String c3PanSeqNbr, String expiration, String option3, String option4)
	{
		// option1 is null, and option3 and option4 shift into the second and third option slots.
		return processC3PanRefund(c3AID, callID, customerNumber, c3Amnt, currency, contractNumber, c3Pan, c3PanSeqNbr, expiration, null, option3, option4);
	}

	/**
	 * C3 PAN refund operation (no explicit application ID)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanRefund(String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String c3Pan, String c3PanSeqNbr, String expiration, String option3, String option4)
	{
		// c3AID is null, so no explicit application is requested.
		return processC3PanRefund(null, callID, customerNumber, c3Amnt, currency, contractNumber, c3Pan, c3PanSeqNbr, expiration, option3, option4);
	}

	/**
	 * C3 PAN refund operation (no contract number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanRefund(String callID, String customerNumber, long c3Amnt, String currency, String c3Pan, String c3PanSeqNbr, String expiration, String option3, String option4)
	{
		// contractNumber is null. The card data and options keep their order.
		return processC3PanRefund(callID, customerNumber, c3Amnt, currency, null, c3Pan, c3PanSeqNbr, expiration, option3, option4);
	}

	/**
	 * C3 PAN refund operation (no customer number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanRefund(String callID, long c3Amnt, String currency, String c3Pan, String c3PanSeqNbr, String expiration, String option3, String option4)
	{
		return processC3PanRefund(callID, null, c3Amnt, currency, c3Pan, c3PanSeqNbr, expiration, option3, option4);
	}

	/**
	 * C3 PAN refund operation (no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanRefund(String callID, String customerNumber, long c3Amnt, String currency, String c3Pan, String c3PanSeqNbr, String expiration)
	{
		// The options are null, while the manual card data is still required.
		return processC3PanRefund(callID, customerNumber, c3Amnt, currency, c3Pan, c3PanSeqNbr, expiration, null, null);
	}

	/**
	 * C3 PAN refund operation (no customer number, no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanRefund(String callID, long c3Amnt, String currency, String c3Pan, String c3PanSeqNbr, String expiration)
	{
		return processC3PanRefund(callID, null, c3Amnt, currency, c3Pan, c3PanSeqNbr, expiration, null, null);
	}

	/**
	 * C3 ISO2 refund operation
	 * This method is used to process explicit card refund operations (with ISO2 credit card reader).
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Iso2Refund(String c3AID, String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String ISO1Track2Code, String option1, String option3, String option4)
	{
		c3Operation_ = C3Operations.C3_OPERATION_REFUND;
		// The reader type is external. ISO1Track2Code is the only card data sent, placed in the
		// slot after the PAN fields, which stay null.
		return processC3Operation(c3Operation_.getOperation(),
								  c3AID,
								  C3ReaderTypes.C3_READERTYPE_EXTERNAL.getReaderType(),
								  callID,
								  customerNumber,
								  c3Amnt,
								  currency,
								  null,
								  null,
								  contractNumber,
								  null,
								  null,
								  null,
								  null,
								  null,
								  ISO1Track2Code,
								  null,
								  option1,
								  option3,
								  option4);
	}

	/**
	 * C3 ISO2 refund operation (no first option)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Iso2Refund(String c3AID, String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String ISO1Track2Code, String option3, String option4)
	{
		// option1 is null, and option3 and option4 shift into the second and third option slots.
		return processC3Iso2Refund(c3AID, callID, customerNumber, c3Amnt, currency, contractNumber, ISO1Track2Code, null, option3, option4);
	}

	/**
	 * C3 ISO2 refund operation (no explicit application ID)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Iso2Refund(String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String ISO1Track2Code, String option3, String option4)
	{
		// c3AID is null, so no explicit application is requested.
		return processC3Iso2Refund(null, callID, customerNumber, c3Amnt, currency, contractNumber, ISO1Track2Code, option3, option4);
	}

	/**
	 * C3 ISO2 refund operation (no contract number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Iso2Refund(String callID, String customerNumber, long c3Amnt, String currency, String ISO1Track2Code, String option3, String option4)
	{
		// contractNumber is null, and the track data is still forwarded.
		return processC3Iso2Refund(callID, customerNumber, c3Amnt, currency, null, ISO1Track2Code, option3, option4);
	}

	/**
	 * C3 ISO2 refund operation (no customer number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Iso2Refund(String callID, long c3Amnt, String currency, String ISO1Track2Code, String option3, String option4)
	{
		return processC3Iso2Refund(callID, null, c3Amnt, currency, ISO1Track2Code, option3, option4);
	}

	/**
	 * C3 ISO2 refund operation (no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Iso2Refund(String callID, String customerNumber, long c3Amnt, String currency, String ISO1Track2Code)
	{
		return processC3Iso2Refund(callID, customerNumber, c3Amnt, currency, ISO1Track2Code, null, null);
	}

	/**
	 * C3 ISO2 refund operation (no customer number, no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Iso2Refund(String callID, long c3Amnt, String currency, String ISO1Track2Code)
	{
		return processC3Iso2Refund(callID, null, c3Amnt, currency, ISO1Track2Code, null, null);
	}

	// ================== C3 CANCELLATION operations ==================

	/**
	 * Select the cancellation operation according to the "local" cancellation options
	 * @return C3 cancellation operation
	 */
	protected JC3ApiConstants.C3Operations getCancellationOperation()
	{
		// The order of the tests fixes the priority. cancellationRefund_ wins over both "last"
		// flags, and cancellationLast_ wins over cancellationLastAuto_. For example, refund false
		// with last and lastAuto both true gives VOID_LAST, and all three false gives VOID_ANY.
		return cancellationRefund_ ? C3Operations.C3_OPERATION_VOID_REFUND : (cancellationLast_ ? C3Operations.C3_OPERATION_VOID_LAST : (cancellationLastAuto_ ? C3Operations.C3_OPERATION_VOID_LAST_AUTO : C3Operations.C3_OPERATION_VOID_ANY));
	}

	/**
	 * C3 cancellation operation
	 * This method is used to process any card/cheque cancellation operations.
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Cancellation(String c3AID, String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String cOption, String option2, String option3)
	{
		// The caller's value is kept in cOption so the warning below can still report it after
		// option has been replaced.
		String option = cOption;
		// The operation depends on the three "local" cancellation flags at the moment of the call,
		// so changing them between calls changes what the next cancellation sends.
		c3Operation_ = getCancellationOperation();
		// check for automatic reversal operation
		if (c3Operation_ == C3Operations.C3_OPERATION_VOID_LAST_AUTO)
		{
			// The warning is logged only when a non-empty value is replaced. A null or empty
			// cOption is overwritten silently.
			if (cOption != null && cOption.length() > 0) logger_.warn("Overwriting cOption field for automatic reversal operation (was " + cOption + ")");
			// Automatic reversal always sends the option held by the operation constant, so
			// whatever the caller passed as cOption is dropped for this operation.
			option = c3Operation_.getOption();
		}
		return processC3Operation(c3Operation_.getOperation(),
								  c3AID,
								  null,
								  callID,
								  customerNumber,
								  c3Amnt,
								  currency,
								  null,
								  null,
								  contractNumber,
								  null,
								  null,
								  null,
								  null,
								  null,
								  null,
								  null,
								  option,
								  option2,
								  option3);
	}

	/**
	 * C3 cancellation operation (no cOption)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Cancellation(String c3AID, String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String option2, String option3)
	{
		// cOption is null, so only automatic reversal puts a value in the first option slot.
		return processC3Cancellation(c3AID, callID, customerNumber, c3Amnt, currency, contractNumber, null, option2, option3);
	}

	/**
	 * C3 cancellation operation (no explicit application ID)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Cancellation(String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String option2, String option3)
	{
		// c3AID is null, so no explicit application is requested.
		return processC3Cancellation(null, callID, customerNumber, c3Amnt, currency, contractNumber, option2, option3);
	}

	/**
	 * C3 cancellation operation (no contract number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Cancellation(String callID, String customerNumber, long c3Amnt, String currency, String option2, String option3)
	{
		return processC3Cancellation(callID, customerNumber, c3Amnt, currency, null, option2, option3);
	}

	/**
	 * C3 cancellation operation (no customer number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Cancellation(String callID, long c3Amnt, String currency, String option2, String option3)
	{
		return processC3Cancellation(callID, null, c3Amnt, currency, option2, option3);
	}

	/**
	 * C3 cancellation operation (no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Cancellation(String callID, String customerNumber, long c3Amnt, String currency)
	{
		return processC3Cancellation(callID, customerNumber, c3Amnt, currency, null, null);
	}

	/**
	 * C3 cancellation operation (no customer number, no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Cancellation(String callID, long c3Amnt, String currency)
	{
		return processC3Cancellation(callID, null, c3Amnt, currency, null, null);
	}

	// ================== C3 CANCELLATION with reference operations ==================

	/**
	 * C3 cancellation with original reference operation
	 * This method is used to process any card/cheque cancellation operations (referenced reversal).
	 * @param c3AID Original application ID
	 * @param callID call ID
	 * @param refReference Original reference sale
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3CancellationWithRef(String c3AID, String callID, String customerNumber, String contractNumber, String refReference, String option1, String option2, String option3)
	{
		// check application data
		if (c3AID != null && refReference != null)
		{
			// verify data
			if (JC3ApiUtils.c3FieldEmpty(refReference))
			{
				// A reference that is non-null but empty by c3FieldEmpty is rejected before
				// anything else is logged and before c3Operation_ is changed.
				logger_.error("Cannot process cancel operation - original reference data is empty !");
				return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
			}
			// An unrecognised application ID only skips the label log line. The cancellation still
			// goes ahead with c3AID as given.
			C3TenderTypes type = C3TenderTypes.findType(c3AID);
			if (type != null) logger_.info("Original application `" + type.getLabel() + "'");
			logger_.info("Original reference data `" + refReference + "'");
			c3Operation_ = C3Operations.C3_OPERATION_VOID_REF;
			// A referenced reversal sends amount -1 and a null currency. The original sale is
			// identified by c3AID plus refReference, which fills the reference slot right after
			// contractNumber.
			return processC3Operation(c3Operation_.getOperation(),
									  c3AID,
									  null,
									  callID,
									  customerNumber,
									  -1,
									  null,
									  null,
									  null,
									  contractNumber,
									  refReference,
									  null,
									  null,
									  null,
									  null,
									  null,
									  null,
									  option1,
									  option2,
									  option3);
		}
		// This is reached when c3AID or refReference is null. It returns the same
		// missing-parameter error as the empty-reference case, and c3Operation_ keeps its previous
		// value.
		logger_.error("Missing original sale information to process cancel operation !");
		return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
	}

	/**
	 * C3 cancellation with original reference operation (no first option)
	 * @param refReference Original reference sale
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3CancellationWithRef(String c3AID, String callID, String customerNumber, String contractNumber, String refReference, String option2, String option3)
	{
		// Every parameter here is a String, so the meaning of each argument is fixed only by how
		// many are passed: 8 includes option1, 7 omits it, and 6 also omits contractNumber.
		return processC3CancellationWithRef(c3AID, callID, customerNumber, contractNumber, refReference, null, option2, option3);
	}

	/**
	 * C3 cancellation with original reference operation (no contract number)
	 * @param refReference Original reference sale
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3CancellationWithRef(String c3AID, String callID, String customerNumber, String refReference, String option2, String option3)
	{
		return processC3CancellationWithRef(c3AID, callID, customerNumber, null, refReference, option2, option3);
	}

	/**
	 * C3 cancellation with original reference operation (no customer number)
	 * @param refReference Original reference sale
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3CancellationWithRef(String c3AID, String callID, String refReference, String option2, String option3)
	{
		// With 5 Strings the arguments are c3AID, callID, refReference and two options.
		// customerNumber and contractNumber become null.
		return processC3CancellationWithRef(c3AID, callID, null, refReference, option2, option3);
	}

	/**
	 * C3 cancellation with original reference operation (no options)
	 * @param refReference Original reference sale
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3CancellationWithRef(String c3AID, String callID, String customerNumber, String refReference)
	{
		// With 4 Strings the third one is customerNumber and the fourth is refReference. Both
		// options become null.
		return processC3CancellationWithRef(c3AID, callID, customerNumber, refReference, null, null);
	}

	/**
	 * C3 cancellation with original reference operation (no customer number, no options)
	 * @param refReference Original reference sale
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3CancellationWithRef(String c3AID, String callID, String refReference)
	{
		// With 3 Strings the arguments are c3AID, callID and refReference, and the rest is null.
		return processC3CancellationWithRef(c3AID, callID, null, refReference);
	}

	/**
	 * C3 cancellation with original Payment ID operation
	 * This method is used to process any card/cheque cancellation operations (referenced reversal).
	 * @param c3AID Original application ID
	 * @param callID call ID
	 * @param refPaymentID Original Payment ID
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3CancellationWithPaymentID(String c3AID, String callID, String customerNumber, String contractNumber, String refPaymentID, String option1, String option2, String option3)
	{
		// check application data
		if (c3AID != null && refPaymentID != null)
		{
			// verify data
			if (JC3ApiUtils.c3FieldEmpty(refPaymentID))
			{
				// As in the reference variant, an empty payment ID is refused before c3Operation_
				// is touched.
				logger_.error("Cannot process cancel operation - original paymentID is empty !");
				return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
			}
			C3TenderTypes type = C3TenderTypes.findType(c3AID);
			if (type != null) logger_.info("Original application `" + type.getLabel() + "'");
			logger_.info("Original payment ID `" + refPaymentID + "'");
			//C3 request
			c3Operation_ = C3Operations.C3_OPERATION_VOID_PAYMENTID;
			// The payment ID travels as an extra tag in its own list instead of as a positional
			// argument. That is why processC3OperationExt is called and every positional reference
			// slot stays null.
			List<JC3ApiC3TagValue> requestTags = new ArrayList<JC3ApiC3TagValue>();
			requestTags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_XCH_PAYMENT_ID,refPaymentID));
			// Amount is -1 and currency is null here too, because the original transaction is
			// designated by the payment ID tag.
			return processC3OperationExt(c3Operation_.getOperation(),
									  c3AID,
									  null,
									  callID,
									  customerNumber,
									  -1,
									  null,
									  null,
									  null,
									  contractNumber,
									  null,
									  null,
									  null,
									  null,
									  null,
									  null,
									  null,
									  option1,
									  option2,
									  option3,
									  requestTags);
		}
		// This is reached when c3AID or refPaymentID is null. Both checks report the same
		// missing-parameter error.
		logger_.error("Missing original sale information to process cancel operation !");
		return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
	}

	/**
	 * C3 cancellation with original Payment ID operation (no first option)
	 * @param refPaymentID Original Payment ID
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3CancellationWithPaymentID(String c3AID, String callID, String customerNumber, String contractNumber, String refPaymentID, String option2, String option3)
	{
		// As with the reference overloads, only the number of String arguments decides which field
		// each one lands in.
		return processC3CancellationWithPaymentID(c3AID, callID, customerNumber, contractNumber, refPaymentID, null, option2, option3);
	}

	/**
	 * C3 cancellation with original Payment ID operation (no contract number)
	 * @param refPaymentID Original Payment ID
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3CancellationWithPaymentID(String c3AID, String callID, String customerNumber, String refPaymentID, String option2, String option3)
	{
		return processC3CancellationWithPaymentID(c3AID, callID, customerNumber, null, refPaymentID, option2, option3);
	}

	/**
	 * C3 cancellation with original Payment ID operation (no customer number)
	 * @param refPaymentID Original Payment ID
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3CancellationWithPaymentID(String c3AID, String callID, String refPaymentID, String option2, String option3)
	{
		// With 5 Strings the arguments are c3AID, callID, refPaymentID and two options.
		return processC3CancellationWithPaymentID(c3AID, callID, null, refPaymentID, option2, option3);
	}

	/**
	 * C3 cancellation with original Payment ID operation (no options)
	 * @param refPaymentID Original Payment ID
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3CancellationWithPaymentID(String c3AID, String callID, String customerNumber, String refPaymentID)
	{
		return processC3CancellationWithPaymentID(c3AID, callID, customerNumber, refPaymentID, null, null);
	}

	/**
	 * C3 cancellation with original Payment ID operation (no customer number, no options)
	 * @param refPaymentID Original Payment ID
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3CancellationWithPaymentID(String c3AID, String callID, String refPaymentID)
	{
		// With 3 Strings the arguments are c3AID, callID and refPaymentID, and the rest is null.
		return processC3CancellationWithPaymentID(c3AID, callID, null, refPaymentID);
	}

	// ================== C3 PAN CANCELLATION operations ==================

	/**
	 * C3 PAN cancellation operation
	 * This method is used to process any card cancellation operations with manual card entry support.
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanCancellation(String c3AID, String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String c3Pan, String c3PanSeqNbr, String expiration, String option1, String option3, String option4)
	{
		// This uses the same flag-driven selection as processC3Cancellation, but option1 is passed
		// unchanged even when automatic reversal is selected.
		c3Operation_ = getCancellationOperation();
		return processC3Operation(c3Operation_.getOperation(),
								  c3AID,
								  C3ReaderTypes.C3_READERTYPE_MANUAL.getReaderType(),
								  callID,
								  customerNumber,
								  c3Amnt,
								  currency,
								  null,
								  null,
								  contractNumber,
								  null,
								  null,
								  c3Pan,
								  c3PanSeqNbr,
								  expiration,
								  null,
								  null,
								  option1,
								  option3,
								  option4);
	}

	/**
	 * C3 PAN cancellation operation (no first option)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanCancellation(String c3AID, String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String c3Pan, String c3PanSeqNbr, String expiration, String option3, String option4)
	{
		// option1 is null, and option3 and option4 shift into the second and third option slots.
		return processC3PanCancellation(c3AID, callID, customerNumber, c3Amnt, currency, contractNumber, c3Pan, c3PanSeqNbr, expiration, null, option3, option4);
	}

	/**
	 * C3 PAN cancellation operation (no explicit application ID)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanCancellation(String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String c3Pan, String c3PanSeqNbr, String expiration, String option3, String option4)
	{
		// c3AID is null, so no explicit application is requested.
		return processC3PanCancellation(null, callID, customerNumber, c3Amnt, currency, contractNumber, c3Pan, c3PanSeqNbr, expiration, option3, option4);
	}

	/**
	 * C3 PAN cancellation operation (no contract number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanCancellation(String callID, String customerNumber, long c3Amnt, String currency, String c3Pan, String c3PanSeqNbr, String expiration, String option3, String option4)
	{
		return processC3PanCancellation(callID, customerNumber, c3Amnt, currency, null, c3Pan, c3PanSeqNbr, expiration, option3, option4);
	}

	/**
	 * C3 PAN cancellation operation (no customer number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanCancellation(String callID, long c3Amnt, String currency, String c3Pan, String c3PanSeqNbr, String expiration, String option3, String option4)
	{
		return processC3PanCancellation(callID, null, c3Amnt, currency, c3Pan, c3PanSeqNbr, expiration, option3, option4);
	}

	/**
	 * C3 PAN cancellation operation (no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanCancellation(String callID, String customerNumber, long c3Amnt, String currency, String c3Pan, String c3PanSeqNbr, String expiration)
	{
		return processC3PanCancellation(callID, customerNumber, c3Amnt, currency, c3Pan, c3PanSeqNbr, expiration, null, null);
	}

	/**
	 * C3 PAN cancellation operation (no customer number, no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanCancellation(String callID, long c3Amnt, String currency, String c3Pan, String c3PanSeqNbr, String expiration)
	{
		return processC3PanCancellation(callID, null, c3Amnt, currency, c3Pan, c3PanSeqNbr, expiration, null, null);
	}

	// ================== C3 ISO2 CANCELLATION operations ==================

	/**
	 * C3 ISO2 cancellation operation
	 * This method is used to process any card cancellation operations (with ISO2 credit card reader).
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Iso2Cancellation(String c3AID, String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String ISO1Track2Code, String option1, String option3, String option4)
	{
		// Selection works as in the PAN variant, and option1 is not replaced for automatic
		// reversal here either.
		c3Operation_ = getCancellationOperation();
		return processC3Operation(c3Operation_.getOperation(),
								  c3AID,
								  C3ReaderTypes.C3_READERTYPE_EXTERNAL.getReaderType(),
								  callID,
								  customerNumber,
								  c3Amnt,
								  currency,
								  null,
								  null,
								  contractNumber,
								  null,
								  null,
								  null,
								  null,
								  null,
								  ISO1Track2Code,
								  null,
								  option1,
								  option3,
								  option4);
	}

	/**
	 * C3 ISO2 cancellation operation (no first option)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Iso2Cancellation(String c3AID, String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String ISO1Track2Code, String option3, String option4)
	{
		// option1 is null, and option3 and option4 shift into the second and third option slots.
		return processC3Iso2Cancellation(c3AID, callID, customerNumber, c3Amnt, currency, contractNumber, ISO1Track2Code, null, option3, option4);
	}

	/**
	 * C3 ISO2 cancellation operation (no explicit application ID)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Iso2Cancellation(String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String ISO1Track2Code, String option3, String option4)
	{
		// c3AID is null, so no explicit application is requested.
		return processC3Iso2Cancellation(null, callID, customerNumber, c3Amnt, currency, contractNumber, ISO1Track2Code, option3, option4);
	}

	/**
	 * C3 ISO2 cancellation operation (no contract number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Iso2Cancellation(String callID, String customerNumber, long c3Amnt, String currency, String ISO1Track2Code, String option3, String option4)
	{
		return processC3Iso2Cancellation(callID, customerNumber, c3Amnt, currency, null, ISO1Track2Code, option3, option4);
	}

	/**
	 * C3 ISO2 cancellation operation (no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Iso2Cancellation(String callID, String customerNumber, long c3Amnt, String currency, String ISO1Track2Code)
	{
		return processC3Iso2Cancellation(callID, customerNumber, c3Amnt, currency, ISO1Track2Code, null, null);
	}

	/**
	 * C3 ISO2 cancellation operation (no customer number, no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3Iso2Cancellation(String callID, long c3Amnt, String currency, String ISO1Track2Code)
	{
		return processC3Iso2Cancellation(callID, null, c3Amnt, currency, ISO1Track2Code, null, null);
	}

	/**
	 * C3 cheque cancellation operation
	 * This method is used to process cheque cancellation operations.
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3ChequeCancellation(String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String chequeNumber, String option2, String option3)
	{
		// The operation is fixed, so cheque cancellation ignores the cancellation flags read by
		// getCancellationOperation.
		c3Operation_ = C3Operations.C3_OPERATION_VOID_CHEQUE;
		// No application ID and no reader type are sent. chequeNumber goes in the slot just before
		// the options, and the first option slot is always null, so option2 and option3 keep the
		// same positions as in the other operations.
		return processC3Operation(c3Operation_.getOperation(),
								  null,
								  null,
								  callID,
								  customerNumber,
								  c3Amnt,
								  currency,
								  null,
								  null,
								  contractNumber,
								  null,
								  null,
								  null,
								  null,
								  null,
								  null,
								  chequeNumber,
								  null,
								  option2,
								  option3);
	}

	/**
	 * C3 cheque cancellation operation (no contract number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3ChequeCancellation(String callID, String customerNumber, long c3Amnt, String currency, String chequeNumber, String option2, String option3)
	{
		// contractNumber is null, and chequeNumber keeps its position.
		return processC3ChequeCancellation(callID, customerNumber, c3Amnt, currency, null, chequeNumber, option2, option3);
	}

	/**
	 * C3 cheque cancellation operation (no customer number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3ChequeCancellation(String callID, long c3Amnt, String currency, String chequeNumber, String option2, String option3)
	{
		return processC3ChequeCancellation(callID, null, c3Amnt, currency, chequeNumber, option2, option3);
	}

	/**
	 * C3 cheque cancellation operation (no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3ChequeCancellation(String callID, String customerNumber, long c3Amnt, String currency, String chequeNumber)
	{
		// The options are null, while chequeNumber is still forwarded.
		return processC3ChequeCancellation(callID, customerNumber, c3Amnt, currency, chequeNumber, null, null);
	}

	/**
	 * C3 cheque cancellation operation (no customer number, no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3ChequeCancellation(String callID, long c3Amnt, String currency, String chequeNumber)
	{
		return processC3ChequeCancellation(callID, null, c3Amnt, currency, chequeNumber, null, null);
	}

	// ================== C3 PRE-AUTHORISATION operations ==================

	/**
	 * C3 pre-authorisation open operation
	 * This method is used to open a pre-authorisation.
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PreAuthorisationOpen(String c3AID, String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String option1, String option2, String option3)
	{
		c3Operation_ = C3Operations.C3_OPERATION_PRE_AUTHORISATION_OPEN;
		// Only pre-authorisation open fills the typeFacture slot, and the value comes from the
		// operation constant, not from the caller.
		String typeFacture = c3Operation_.getTypeFacture();
		return processC3Operation(c3Operation_.getOperation(),
								  c3AID,
								  null,
								  callID,
								  customerNumber,
								  c3Amnt,
								  currency,
								  null,
								  null,
								  contractNumber,
								  null,
								  typeFacture,
								  null,
								  null,
								  null,
								  null,
								  null,
								  option1,
								  option2,
								  option3);
	}

	/**
	 * C3 pre-authorisation open operation (no first option)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PreAuthorisationOpen(String c3AID, String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String option2, String option3)
	{
		// option1 is null, and option2 and option3 are forwarded unchanged.
		return processC3PreAuthorisationOpen(c3AID, callID, customerNumber, c3Amnt, currency, contractNumber, null, option2, option3);
	}

	/**
	 * C3 pre-authorisation open operation (no explicit application ID)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PreAuthorisationOpen(String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String option2, String option3)
	{
		return processC3PreAuthorisationOpen(null, callID, customerNumber, c3Amnt, currency, contractNumber, option2, option3);
	}

	/**
	 * C3 pre-authorisation open operation (no contract number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PreAuthorisationOpen(String callID, String customerNumber, long c3Amnt, String currency, String option2, String option3)
	{
		return processC3PreAuthorisationOpen(callID, customerNumber, c3Amnt, currency, null, option2, option3);
	}

	/**
	 * C3 pre-authorisation open operation (no customer number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PreAuthorisationOpen(String callID, long c3Amnt, String currency, String option2, String option3)
	{
		return processC3PreAuthorisationOpen(callID, null, c3Amnt, currency, option2, option3);
	}

	/**
	 * C3 pre-authorisation open operation (no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PreAuthorisationOpen(String callID, String customerNumber, long c3Amnt, String currency)
	{
		return processC3PreAuthorisationOpen(callID, customerNumber, c3Amnt, currency, null, null);
	}

	/**
	 * C3 pre-authorisation open operation (no customer number, no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PreAuthorisationOpen(String callID, long c3Amnt, String currency)
	{
		// This goes through the 4-argument no-options overload, which in turn sets both options to
		// null.
		return processC3PreAuthorisationOpen(callID, null, c3Amnt, currency);
	}

	/**
	 * C3 pre-authorisation PAN open operation
	 * This method is used to open a pre-authorisation (manual card entry).
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanPreAuthorisationOpen(String c3AID, String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String c3Pan, String c3PanSeqNbr, String expiration, String option1, String option3, String option4)
	{
		c3Operation_ = C3Operations.C3_OPERATION_PRE_AUTHORISATION_OPEN;
		// The typeFacture value is taken from the operation just as in the card-reader variant, so
		// both open operations send the same one.
		String typeFacture = c3Operation_.getTypeFacture();
		return processC3Operation(c3Operation_.getOperation(),
								  c3AID,
								  C3ReaderTypes.C3_READERTYPE_MANUAL.getReaderType(),
								  callID,
								  customerNumber,
								  c3Amnt,
								  currency,
								  null,
								  null,
								  contractNumber,
								  null,
								  typeFacture,
								  c3Pan,
								  c3PanSeqNbr,
								  expiration,
								  null,
								  null,
								  option1,
								  option3,
								  option4);
	}

	/**
	 * C3 pre-authorisation PAN open operation (no first option)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanPreAuthorisationOpen(String c3AID, String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String c3Pan, String c3PanSeqNbr, String expiration, String option3, String option4)
	{
		// option1 is null, and option3 and option4 shift into the second and third option slots.
		return processC3PanPreAuthorisationOpen(c3AID, callID, customerNumber, c3Amnt, currency, contractNumber, c3Pan, c3PanSeqNbr, expiration, null, option3, option4);
	}

	/**
	 * C3 pre-authorisation PAN open operation (no explicit application ID)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanPreAuthorisationOpen(String callID, String customerNumber, long c3Amnt, String currency, String contractNumber, String c3Pan, String c3PanSeqNbr, String expiration, String option3, String option4)
	{
		return processC3PanPreAuthorisationOpen(null, callID, customerNumber, c3Amnt, currency, contractNumber, c3Pan, c3PanSeqNbr, expiration, option3, option4);
	}

	/**
	 * C3 pre-authorisation PAN open operation (no contract number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanPreAuthorisationOpen(String callID, String customerNumber, long c3Amnt, String currency, String c3Pan, String c3PanSeqNbr, String expiration, String option3, String option4)
	{
		return processC3PanPreAuthorisationOpen(callID, customerNumber, c3Amnt, currency, null, c3Pan, c3PanSeqNbr, expiration, option3, option4);
	}

	/**
	 * C3 pre-authorisation PAN open operation (no customer number)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanPreAuthorisationOpen(String callID, long c3Amnt, String currency, String c3Pan, String c3PanSeqNbr, String expiration, String option3, String option4)
	{
		return processC3PanPreAuthorisationOpen(callID, null, c3Amnt, currency, c3Pan, c3PanSeqNbr, expiration, option3, option4);
	}

	/**
	 * C3 pre-authorisation PAN open operation (no options)
	 * @return C3 response object
	 */
	public JC3ApiC3Rspn processC3PanPreAuthorisationOpen(String callID, String customerNumber, long c3Amnt, String currency, String c3Pan, String c3PanSeqNbr, String expiration)
	{
		// The options are null, while the manual card data is still forwarded.
		return processC3PanPreAuthorisationOpen(callID, customerNumber, c3Amnt, currency, c3Pan, c3PanSeqNbr, expiration, null, null);
	}

    /************************************************************************************
     *                        Acceptor interface for BASIC commands                      *
     ************************************************************************************ */

    public JC3ApiC3Rspn processC3PanPreAuthorisationOpen(String tenderType,
                                                         long   amount,
                                                         String localCurrencyCode,
                                                         String pan,
                                                         String expirationDate,
                                                         String cvv) {

        // Delegates with a null reference and with the last two arguments null. This overload does
        // not set c3Operation_ itself.
        return processC3PanPreAuthorisationOpen(tenderType, null, //reference
                amount, localCurrencyCode, pan, expirationDate, cvv, null, null);
    }

    /************************************************************************************
     *                   Acceptor interface for PRE AUTORISATION commands                *
     * ********************************************************************************** */

    public JC3ApiC3Rspn processC3PreAuthorisationTopUp(String tenderType,
                                                       String reference,
                                                       String terminal,
                                                       long amount,
                                                       String localCurrencyCode,
                                                       String invoice,
                                                       String financialApplicationIdentifier,
                                                       String transactionTypeIndicator,
                                                       String cardPresenceIndicator,
                                                       String posPinIndicator) {
        // Must come before the call, because the operation code and the type facture passed below
        // are both read from this field.
        c3Operation_ = C3Operations.C3_OPERATION_PRE_AUTHORISATION_TOPUP;

        // The non-PAN top-up passes no reader type and leaves the PAN, expiration date and CVV
        // slots (13 to 15) null. The PAN variant further down passes the manual reader type and
        // fills those slots instead.
        return processC3Operation
                (
                        c3Operation_.getOperation(),
                        tenderType,
                        null,
                        reference,
                        terminal,
                        amount,
                        localCurrencyCode,
                        null,
                        null,
                        invoice,
                        financialApplicationIdentifier,
                        c3Operation_.getTypeFacture(),
                        null,
                        null,
                        null,
                        null,
                        null,
                        transactionTypeIndicator,
                        cardPresenceIndicator,
                        posPinIndicator
                );
    }

    /**
     * Same request as the full top-up, with transactionTypeIndicator passed as null.
     */
    public JC3ApiC3Rspn processC3PreAuthorisationTopUp(String tenderType,
                                                       String reference,
                                                       String terminal,
                                                       long amount,
                                                       String localCurrencyCode,
                                                       String invoice,
                                                       String financialApplicationIdentifier,
                                                       String cardPresenceIndicator,
                                                       String posPinIndicator) {
        return processC3PreAuthorisationTopUp(tenderType, reference, terminal, amount, localCurrencyCode, invoice,
                financialApplicationIdentifier, null, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Without invoice. Invoice goes through as null, and the next overload adds the null
     * transactionTypeIndicator.
     */
    public JC3ApiC3Rspn processC3PreAuthorisationTopUp(String tenderType,
                                                       String reference,
                                                       String terminal,
                                                       long amount,
                                                       String localCurrencyCode,
                                                       String financialApplicationIdentifier,
                                                       String cardPresenceIndicator,
                                                       String posPinIndicator) {
        return processC3PreAuthorisationTopUp(tenderType, reference, terminal, amount, localCurrencyCode, null,
                financialApplicationIdentifier, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Without terminal or invoice. Terminal goes through as null.
     */
    public JC3ApiC3Rspn processC3PreAuthorisationTopUp(String tenderType,
                                                       String reference,
                                                       long amount,
                                                       String localCurrencyCode,
                                                       String financialApplicationIdentifier,
                                                       String cardPresenceIndicator,
                                                       String posPinIndicator) {
        // The null is the terminal. It sits before amount, which selects the eight-argument
        // overload that takes a terminal.
        return processC3PreAuthorisationTopUp(tenderType, reference, null, amount, localCurrencyCode,
                financialApplicationIdentifier, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Without the card presence and PIN indicators, which are passed as null. Terminal is kept.
     */
    public JC3ApiC3Rspn processC3PreAuthorisationTopUp(String tenderType,
                                                       String reference,
                                                       String terminal,
                                                       long amount,
                                                       String localCurrencyCode,
                                                       String financialApplicationIdentifier) {
        return processC3PreAuthorisationTopUp(tenderType, reference, terminal, amount, localCurrencyCode,
                financialApplicationIdentifier, null, null);
    }

    /**
     * Smallest top-up form: tender type, reference, amount, currency and financial application
     * identifier. Every other field ends up null.
     */
    public JC3ApiC3Rspn processC3PreAuthorisationTopUp(String tenderType,
                                                       String reference,
                                                       long amount,
                                                       String localCurrencyCode,
                                                       String financialApplicationIdentifier) {
        return processC3PreAuthorisationTopUp(tenderType, reference, null, amount, localCurrencyCode,
                financialApplicationIdentifier);
    }

    /************************************************************************************
     *                Acceptor interface for PRE AUTORISATION EXTENDED commands          *
     * ********************************************************************************** */

    public JC3ApiC3Rspn processC3PanPreAuthorisationTopUp(String tenderType,
                                                          String reference,
                                                          String terminal,
                                                          long amount,
                                                          String localCurrencyCode,
                                                          String invoice,
                                                          String financialApplicationIdentifier,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv,
                                                          String transactionTypeIndicator,
                                                          String cardPresenceIndicator,
                                                          String posPinIndicator) {
        // Same operation as the non-PAN top-up. Only the manual reader type and the card fields
        // below differ.
        c3Operation_ = C3Operations.C3_OPERATION_PRE_AUTHORISATION_TOPUP;

        // The manual reader type goes with PAN, expiration date and CVV in slots 13 to 15. The
        // remaining optional slots stay null, exactly as in the non-PAN top-up.
        return processC3Operation
                (
                        c3Operation_.getOperation(),
                        tenderType,
                        C3ReaderTypes.C3_READERTYPE_MANUAL.getReaderType(), // manual entry
                        reference,
                        terminal,
                        amount,
                        localCurrencyCode,
                        null,
                        null,
                        invoice,
                        financialApplicationIdentifier,
                        c3Operation_.getTypeFacture(),
                        pan,
                        expirationDate,
                        cvv,
                        null,
                        null,
                        transactionTypeIndicator,
                        cardPresenceIndicator,
                        posPinIndicator
                );
    }

    /**
     * PAN top-up with transactionTypeIndicator passed as null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationTopUp(String tenderType,
                                                          String reference,
                                                          String terminal,
                                                          long amount,
                                                          String localCurrencyCode,
                                                          String invoice,
                                                          String financialApplicationIdentifier,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv,
                                                          String cardPresenceIndicator,
                                                          String posPinIndicator) {
        return processC3PanPreAuthorisationTopUp(tenderType, reference, terminal, amount, localCurrencyCode, invoice,
                financialApplicationIdentifier, pan, expirationDate, cvv, null, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * PAN top-up without invoice; invoice goes through as null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationTopUp(String tenderType,
                                                          String reference,
                                                          String terminal,
                                                          long amount,
                                                          String localCurrencyCode,
                                                          String financialApplicationIdentifier,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv,
                                                          String cardPresenceIndicator,
                                                          String posPinIndicator) {
        return processC3PanPreAuthorisationTopUp(tenderType, reference, terminal, amount, localCurrencyCode, null,
                financialApplicationIdentifier, pan, expirationDate, cvv, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * PAN top-up without terminal. Amount comes third here, not fourth as in the overload that
     * takes a terminal.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationTopUp(String tenderType,
                                                          String reference,
                                                          long amount,
                                                          String localCurrencyCode,
                                                          String financialApplicationIdentifier,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv,
                                                          String cardPresenceIndicator,
                                                          String posPinIndicator) {
        return processC3PanPreAuthorisationTopUp(tenderType, reference, null, amount, localCurrencyCode,
                financialApplicationIdentifier, pan, expirationDate, cvv, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * PAN top-up without the card presence and PIN indicators, which are passed as null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationTopUp(String tenderType,
                                                          String reference,
                                                          String terminal,
                                                          long amount,
                                                          String localCurrencyCode,
                                                          String financialApplicationIdentifier,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv) {
        return processC3PanPreAuthorisationTopUp(tenderType, reference, terminal, amount, localCurrencyCode,
                financialApplicationIdentifier, pan, expirationDate, cvv, null, null);
    }

    /**
     * Smallest PAN top-up form. Terminal and both indicators end up null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationTopUp(String tenderType,
                                                          String reference,
                                                          long amount,
                                                          String localCurrencyCode,
                                                          String financialApplicationIdentifier,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv) {
        return processC3PanPreAuthorisationTopUp(tenderType, reference, null, amount, localCurrencyCode,
                financialApplicationIdentifier, pan, expirationDate, cvv, null, null);
    }

    /**
     * Same slot layout as the non-PAN top-up; only the operation differs. There is no reader type
     * or card data, and the request identifies its target through reference and terminal.
     */
    public JC3ApiC3Rspn processC3PreAuthorisationClose(String tenderType,
                                                       String reference,
                                                       String terminal,
                                                       long amount,
                                                       String localCurrencyCode,
                                                       String invoice,
                                                       String financialApplicationIdentifier,
                                                       String transactionTypeIndicator,
                                                       String cardPresenceIndicator,
                                                       String posPinIndicator) {
        // Must precede the call, because operation code and type facture are read from this field.
        c3Operation_ = C3Operations.C3_OPERATION_PRE_AUTHORISATION_CLOSE;

        // Slots 13 to 17 are all null. Card data is only sent by the PAN close variant.
        return processC3Operation(
                c3Operation_.getOperation(),
                tenderType,
                null,
                reference,
                terminal,
                amount,
                localCurrencyCode,
                null,
                null,
                invoice,
                financialApplicationIdentifier,
                c3Operation_.getTypeFacture(),
                null, null, null, null, null,
                transactionTypeIndicator,
                cardPresenceIndicator,
                posPinIndicator
        );
    }

    /**
     * Close with transactionTypeIndicator passed as null.
     */
    public JC3ApiC3Rspn processC3PreAuthorisationClose(String tenderType,
                                                       String reference,
                                                       String terminal,
                                                       long amount,
                                                       String localCurrencyCode,
                                                       String invoice,
                                                       String financialApplicationIdentifier,
                                                       String cardPresenceIndicator,
                                                       String posPinIndicator) {
        return processC3PreAuthorisationClose(tenderType, reference, terminal, amount, localCurrencyCode, invoice,
                financialApplicationIdentifier, null, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Close without invoice; invoice goes through as null.
     */
    public JC3ApiC3Rspn processC3PreAuthorisationClose(String tenderType,
                                                       String reference,
                                                       String terminal,
                                                       long amount,
                                                       String localCurrencyCode,
                                                       String financialApplicationIdentifier,
                                                       String cardPresenceIndicator,
                                                       String posPinIndicator) {
        return processC3PreAuthorisationClose(tenderType, reference, terminal, amount, localCurrencyCode, null,
                financialApplicationIdentifier, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Close without terminal. Amount moves to third position, and that position selects this
     * overload over the one that takes a terminal.
     */
    public JC3ApiC3Rspn processC3PreAuthorisationClose(String tenderType,
                                                       String reference,
                                                       long amount,
                                                       String localCurrencyCode,
                                                       String financialApplicationIdentifier,
                                                       String cardPresenceIndicator,
                                                       String posPinIndicator) {
        return processC3PreAuthorisationClose(tenderType, reference, null, amount, localCurrencyCode,
                financialApplicationIdentifier, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Close without the card presence and PIN indicators, which are passed as null.
     */
    public JC3ApiC3Rspn processC3PreAuthorisationClose(String tenderType,
                                                       String reference,
                                                       String terminal,
                                                       long amount,
                                                       String localCurrencyCode,
                                                       String financialApplicationIdentifier) {
        return processC3PreAuthorisationClose(tenderType, reference, terminal, amount, localCurrencyCode,
                financialApplicationIdentifier, null, null);
    }

    /**
     * Smallest close form. Terminal and both indicators end up null.
     */
    public JC3ApiC3Rspn processC3PreAuthorisationClose(String tenderType,
                                                       String reference,
                                                       long amount,
                                                       String localCurrencyCode,
                                                       String financialApplicationIdentifier) {
        return processC3PreAuthorisationClose(tenderType, reference, null, amount, localCurrencyCode,
                financialApplicationIdentifier);
    }

    /**
     * PAN close. It is the close request with the manual reader type and the card fields filled
     * in.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationClose(String tenderType,
                                                          String reference,
                                                          String terminal,
                                                          long amount,
                                                          String localCurrencyCode,
                                                          String invoice,
                                                          String financialApplicationIdentifier,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv,
                                                          String transactionTypeIndicator,
                                                          String cardPresenceIndicator,
                                                          String posPinIndicator
    ) {

        // Must precede the call, because operation code and type facture are read from this field.
        c3Operation_ = C3Operations.C3_OPERATION_PRE_AUTHORISATION_CLOSE;

        // The manual reader type with PAN, expiration date and CVV in slots 13 to 15. Everything
        // else matches the non-PAN close.
        return processC3Operation(
                c3Operation_.getOperation(),
                tenderType,
                C3ReaderTypes.C3_READERTYPE_MANUAL.getReaderType(), // manual entry
                reference,
                terminal,
                amount,
                localCurrencyCode,
                null,
                null,
                invoice,
                financialApplicationIdentifier,
                c3Operation_.getTypeFacture(),
                pan,
                expirationDate,
                cvv,
                null,
                null,
                transactionTypeIndicator,
                cardPresenceIndicator,
                posPinIndicator
        );
    }

    /**
     * PAN close with transactionTypeIndicator passed as null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationClose(String tenderType,
                                                          String reference,
                                                          String terminal,
                                                          long amount,
                                                          String localCurrencyCode,
                                                          String invoice,
                                                          String financialApplicationIdentifier,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv,
                                                          String cardPresenceIndicator,
                                                          String posPinIndicator) {
        return processC3PanPreAuthorisationClose(tenderType, reference, terminal, amount, localCurrencyCode, invoice,
                financialApplicationIdentifier, pan, expirationDate, cvv, null, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * PAN close without invoice; invoice goes through as null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationClose(String tenderType,
                                                          String reference,
                                                          String terminal,
                                                          long amount,
                                                          String localCurrencyCode,
                                                          String financialApplicationIdentifier,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv,
                                                          String cardPresenceIndicator,
                                                          String posPinIndicator) {
        return processC3PanPreAuthorisationClose(tenderType, reference, terminal, amount, localCurrencyCode, null,
                financialApplicationIdentifier, pan, expirationDate, cvv, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * PAN close without terminal; terminal goes through as null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationClose(String tenderType,
                                                          String reference,
                                                          long amount,
                                                          String localCurrencyCode,
                                                          String financialApplicationIdentifier,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv,
                                                          String cardPresenceIndicator,
                                                          String posPinIndicator) {
        return processC3PanPreAuthorisationClose(tenderType, reference, null, amount, localCurrencyCode,
                financialApplicationIdentifier, pan, expirationDate, cvv, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * PAN close without the card presence and PIN indicators, which are passed as null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationClose(String tenderType,
                                                          String reference,
                                                          String terminal,
                                                          long amount,
                                                          String localCurrencyCode,
                                                          String financialApplicationIdentifier,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv) {
        return processC3PanPreAuthorisationClose(tenderType, reference, terminal, amount, localCurrencyCode,
                financialApplicationIdentifier, pan, expirationDate, cvv, null, null);
    }

    /**
     * Smallest PAN close form. Terminal and both indicators end up null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationClose(String tenderType,
                                                          String reference,
                                                          long amount,
                                                          String localCurrencyCode,
                                                          String financialApplicationIdentifier,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv) {
        return processC3PanPreAuthorisationClose(tenderType, reference, null, amount, localCurrencyCode,
                financialApplicationIdentifier, pan, expirationDate, cvv, null, null);
    }

    /**
     * Pre-authorisation update. It always runs with customerPresent_ forced to false and puts the
     * caller's value back once the request returns.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationUpdate(String tenderType,
                                                           String reference,
                                                           String terminal,
                                                           long amount,
                                                           String localCurrencyCode,
                                                           String invoice,
                                                           String financialApplicationIdentifier,
                                                           String pan,
                                                           String expirationDate,
                                                           String cvv,
                                                           String transactionTypeIndicator,
                                                           String cardPresenceIndicator,
                                                           String posPinIndicator
    ) {

        // Saved before the override so that it can be restored after the request.
        boolean savedCustomerPresent = this.customerPresent_;
        // The override applies whatever the caller set before. The cardPresenceIndicator argument
        // is still passed through unchanged in slot 19; only the instance flag is forced.
        setCustomerPresent(false);  //customer (cardholder is not present)

        // Set after the flag override but before the call. The call reads the operation code and
        // type facture from this field.
        c3Operation_ = C3Operations.C3_OPERATION_PRE_AUTHORISATION_UPDATE;

        // Uses the same slot layout as the PAN top-up and the PAN close.
        JC3ApiC3Rspn response = processC3Operation(
                c3Operation_.getOperation(),
                tenderType,
                C3ReaderTypes.C3_READERTYPE_MANUAL.getReaderType(), // manual entry
                reference,
                terminal,
                amount,
                localCurrencyCode,
                null,
                null,
                invoice,
                financialApplicationIdentifier,
                c3Operation_.getTypeFacture(),
                pan,
                expirationDate,
                cvv,
                null,
                null,
                transactionTypeIndicator,
                cardPresenceIndicator,
                posPinIndicator
        );

        // Without this line, every later command on this instance would keep running with
        // customerPresent_ false.
        setCustomerPresent(savedCustomerPresent);  //customer, back to the value it had before the call

        return response;
    }

    /**
     * Update with transactionTypeIndicator passed as null. It still goes through the save,
     * override and restore in the full method.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationUpdate(String tenderType,
                                                           String reference,
                                                           String terminal,
                                                           long amount,
                                                           String localCurrencyCode,
                                                           String invoice,
                                                           String financialApplicationIdentifier,
                                                           String pan,
                                                           String expirationDate,
                                                           String cvv,
                                                           String cardPresenceIndicator,
                                                           String posPinIndicator
    ) {
        return processC3PanPreAuthorisationUpdate(tenderType, reference, terminal, amount, localCurrencyCode, invoice,
                financialApplicationIdentifier, pan, expirationDate, cvv, null, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Update without invoice; invoice goes through as null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationUpdate(String tenderType,
                                                           String reference,
                                                           String terminal,
                                                           long amount,
                                                           String localCurrencyCode,
                                                           String financialApplicationIdentifier,
                                                           String pan,
                                                           String expirationDate,
                                                           String cvv,
                                                           String cardPresenceIndicator,
                                                           String posPinIndicator) {
        return processC3PanPreAuthorisationUpdate(tenderType, reference, terminal, amount, localCurrencyCode, null,
                financialApplicationIdentifier, pan, expirationDate, cvv, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Update without terminal; terminal goes through as null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationUpdate(String tenderType,
                                                           String reference,
                                                           long amount,
                                                           String localCurrencyCode,
                                                           String financialApplicationIdentifier,
                                                           String pan,
                                                           String expirationDate,
                                                           String cvv,
                                                           String cardPresenceIndicator,
                                                           String posPinIndicator) {
        return processC3PanPreAuthorisationUpdate(tenderType, reference, null, amount, localCurrencyCode,
                financialApplicationIdentifier, pan, expirationDate, cvv, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Update without the card presence and PIN indicators, which are passed as null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationUpdate(String tenderType,
                                                           String reference,
                                                           String terminal,
                                                           long amount,
                                                           String localCurrencyCode,
                                                           String financialApplicationIdentifier,
                                                           String pan,
                                                           String expirationDate,
                                                           String cvv) {
        return processC3PanPreAuthorisationUpdate(tenderType, reference, terminal, amount, localCurrencyCode,
                financialApplicationIdentifier, pan, expirationDate, cvv, null, null);
    }

    /**
     * Smallest update form. Terminal and both indicators end up null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationUpdate(String tenderType,
                                                           String reference,
                                                           long amount,
                                                           String localCurrencyCode,
                                                           String financialApplicationIdentifier,
                                                           String pan,
                                                           String expirationDate,
                                                           String cvv) {
        return processC3PanPreAuthorisationUpdate(tenderType, reference, null, amount, localCurrencyCode,
                financialApplicationIdentifier, pan, expirationDate, cvv, null, null);
    }

    /**
     * Pre-authorisation query. It has no amount, currency or financial application identifier
     * parameters, and like update it forces customerPresent_ to false for the request only.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationQuery(String tenderType,
                                                          String reference,
                                                          String terminal,
                                                          String invoice,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv,
                                                          String transactionTypeIndicator,
                                                          String cardPresenceIndicator,
                                                          String posPinIndicator) {

        // Saved so it can be restored once the query returns.
        boolean savedCustomerPresent = this.customerPresent_;
        // The cardPresenceIndicator argument still reaches slot 19 unchanged. Only the instance
        // flag is forced.
        setCustomerPresent(false);  //customer (cardholder is not present)

        // Set after the flag override and before the call, which reads its code and type facture.
        c3Operation_ = C3Operations.C3_OPERATION_PRE_AUTHORISATION_QUERY;

        // Amount is sent as -1L. Currency (slot 7) and financial application identifier (slot 11)
        // are also null, because the query carries no amount.
        JC3ApiC3Rspn response = processC3Operation(

                c3Operation_.getOperation(),
                tenderType,
                C3ReaderTypes.C3_READERTYPE_MANUAL.getReaderType(), // manual entry
                reference,
                terminal,
                -1L, // no amount for a query
                null,
                null,
                null,
                invoice,
                null,
                c3Operation_.getTypeFacture(),
                pan,
                expirationDate,
                cvv,
                null,
                null,
                transactionTypeIndicator,
                cardPresenceIndicator,
                posPinIndicator
        );

        // Without this restore, later commands on this instance would run with customerPresent_
        // false.
        setCustomerPresent(savedCustomerPresent);  //customer, back to the value it had before the call

        return response;
    }

    /**
     * Query with transactionTypeIndicator passed as null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationQuery(String tenderType,
                                                          String reference,
                                                          String terminal,
                                                          String invoice,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv,
                                                          String cardPresenceIndicator,
                                                          String posPinIndicator) {
        return processC3PanPreAuthorisationQuery(tenderType, reference, terminal, invoice, pan, expirationDate, cvv,
                null, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Query without invoice; invoice goes through as null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationQuery(String tenderType,
                                                          String reference,
                                                          String terminal,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv,
                                                          String cardPresenceIndicator,
                                                          String posPinIndicator) {
        return processC3PanPreAuthorisationQuery(tenderType, reference, terminal, null, pan, expirationDate, cvv,
                cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Query without terminal. The parameter list is all Strings, so the count alone (seven here,
     * eight with terminal) picks the overload. Terminal goes through as null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationQuery(String tenderType,
                                                          String reference,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv,
                                                          String cardPresenceIndicator,
                                                          String posPinIndicator) {

        return processC3PanPreAuthorisationQuery(tenderType, reference, null, pan, expirationDate, cvv,
                cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Query without the card presence and PIN indicators, which are passed as null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationQuery(String tenderType,
                                                          String reference,
                                                          String terminal,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv) {

        return processC3PanPreAuthorisationQuery(tenderType, reference, terminal, pan, expirationDate, cvv,
                null, null);
    }

    /**
     * Smallest query form: tender type, reference and card data. Terminal and both indicators end
     * up null.
     */
    public JC3ApiC3Rspn processC3PanPreAuthorisationQuery(String tenderType,
                                                          String reference,
                                                          String pan,
                                                          String expirationDate,
                                                          String cvv) {

        return processC3PanPreAuthorisationQuery(tenderType, reference, null, pan, expirationDate, cvv,
                null, null);
    }

    /************************************************************************************
     *              Acceptor interface for DEBIT UNATTENDED AUTHORISATION commands       *
     ************************************************************************************ */

    public JC3ApiC3Rspn processC3DebitUnattendedAuthorisation(String tenderType,
                                                              String reference,
                                                              String terminal,
                                                              long amount,
                                                              String localCurrencyCode,
                                                              String invoice,
                                                              String transactionTypeIndicator,
                                                              String cardPresenceIndicator,
                                                              String posPinIndicator) {
        // There is no financial application identifier parameter, so slot 11 is null. Card data
        // slots 13 to 17 stay null as well.
        c3Operation_ = C3Operations.C3_OPERATION_DEBIT_UNATTENDED_AUTHORISATION;

        // Reader type is null here, unlike the PAN commands, which pass the manual reader type.
        return  processC3Operation(
                c3Operation_.getOperation(),
                tenderType,
                null, // No Card Data yet
                reference,
                terminal,
                amount,
                localCurrencyCode,
                null,
                null,
                invoice,
                null,
                c3Operation_.getTypeFacture(),
                null,
                null,
                null,
                null,
                null,
                transactionTypeIndicator,
                cardPresenceIndicator,
                posPinIndicator
        );
    }

    /**
     * Unattended authorisation with transactionTypeIndicator passed as null.
     */
    public JC3ApiC3Rspn processC3DebitUnattendedAuthorisation(String tenderType,
                                                              String reference,
                                                              String terminal,
                                                              long amount,
                                                              String localCurrencyCode,
                                                              String invoice,
                                                              String cardPresenceIndicator,
                                                              String posPinIndicator) {
        return processC3DebitUnattendedAuthorisation(tenderType, reference, terminal, amount, localCurrencyCode, invoice,
                null, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Without tender type, which goes through as null. It has seven parameters against eight in
     * the overload that takes a tender type.
     */
    public JC3ApiC3Rspn processC3DebitUnattendedAuthorisation(String reference,
                                                              String terminal,
                                                              long amount,
                                                              String localCurrencyCode,
                                                              String invoice,
                                                              String cardPresenceIndicator,
                                                              String posPinIndicator) {
        // The leading null is the tender type.
        return processC3DebitUnattendedAuthorisation(null, reference, terminal, amount, localCurrencyCode, invoice,
                cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Without invoice; invoice goes through as null.
     */
    public JC3ApiC3Rspn processC3DebitUnattendedAuthorisation(String reference,
                                                              String terminal,
                                                              long amount,
                                                              String localCurrencyCode,
                                                              String cardPresenceIndicator,
                                                              String posPinIndicator) {
        return processC3DebitUnattendedAuthorisation(reference, terminal, amount, localCurrencyCode, null,
                cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Without terminal. Amount is second here, which keeps this overload apart from the
     * six-argument one that takes a terminal.
     */
    public JC3ApiC3Rspn processC3DebitUnattendedAuthorisation(String reference,
                                                              long amount,
                                                              String localCurrencyCode,
                                                              String cardPresenceIndicator,
                                                              String posPinIndicator) {
        return processC3DebitUnattendedAuthorisation(reference, null, amount, localCurrencyCode, cardPresenceIndicator,
                posPinIndicator);
    }

    /**
     * Without the card presence and PIN indicators, which are passed as null.
     */
    public JC3ApiC3Rspn processC3DebitUnattendedAuthorisation(String reference,
                                                              String terminal,
                                                              long amount,
                                                              String localCurrencyCode) {
        return processC3DebitUnattendedAuthorisation(reference, terminal, amount, localCurrencyCode, null, null);
    }

    /**
     * Smallest form: reference, amount and currency. Tender type, terminal, invoice and both
     * indicators all end up null.
     */
    public JC3ApiC3Rspn processC3DebitUnattendedAuthorisation(String reference,
                                                              long amount,
                                                              String localCurrencyCode) {
        return processC3DebitUnattendedAuthorisation(reference, null, amount, localCurrencyCode);
    }

    /**
     * Unattended completion. Same layout as the unattended authorisation, but it also carries the
     * financial application identifier in slot 11.
     */
    public JC3ApiC3Rspn processC3DebitUnattendedCompletion(String tenderType,
                                                           String reference,
                                                           String terminal,
                                                           long amount,
                                                           String localCurrencyCode,
                                                           String invoice,
                                                           String financialApplicationIdentifier,
                                                           String transactionTypeIndicator,
                                                           String cardPresenceIndicator,
                                                           String posPinIndicator) {
        // Must precede the call, because operation code and type facture are read from this field.
        c3Operation_ = C3Operations.C3_OPERATION_DEBIT_UNATTENDED_COMPLETION;

        // Reader type and card data slots stay null for completion, as they do for the
        // authorisation.
        return  processC3Operation(
                c3Operation_.getOperation(),
                tenderType,
                null, // No Card Data yet
                reference,
                terminal,
                amount,
                localCurrencyCode,
                null,
                null,
                invoice,
                financialApplicationIdentifier,
                c3Operation_.getTypeFacture(),
                null,
                null,
                null,
                null,
                null,
                transactionTypeIndicator,
                cardPresenceIndicator,
                posPinIndicator
        );
    }

    /**
     * Completion with transactionTypeIndicator passed as null.
     */
    public JC3ApiC3Rspn processC3DebitUnattendedCompletion(String tenderType,
                                                           String reference,
                                                           String terminal,
                                                           long amount,
                                                           String localCurrencyCode,
                                                           String invoice,
                                                           String financialApplicationIdentifier,
                                                           String cardPresenceIndicator,
                                                           String posPinIndicator) {
        return processC3DebitUnattendedCompletion(tenderType, reference, terminal, amount, localCurrencyCode, invoice,
                financialApplicationIdentifier, null, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Completion without invoice; invoice goes through as null.
     */
    public JC3ApiC3Rspn processC3DebitUnattendedCompletion(String tenderType,
                                                           String reference,
                                                           String terminal,
                                                           long amount,
                                                           String localCurrencyCode,
                                                           String financialApplicationIdentifier,
                                                           String cardPresenceIndicator,
                                                           String posPinIndicator) {
        return processC3DebitUnattendedCompletion(tenderType, reference, terminal, amount, localCurrencyCode, null,
                financialApplicationIdentifier, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Completion without terminal; terminal goes through as null.
     */
    public JC3ApiC3Rspn processC3DebitUnattendedCompletion(String tenderType,
                                                           String reference,
                                                           long amount,
                                                           String localCurrencyCode,
                                                           String financialApplicationIdentifier,
                                                           String cardPresenceIndicator,
                                                           String posPinIndicator) {
        return processC3DebitUnattendedCompletion(tenderType, reference, null, amount, localCurrencyCode,
                financialApplicationIdentifier, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Completion without the card presence and PIN indicators, which are passed as null.
     */
    public JC3ApiC3Rspn processC3DebitUnattendedCompletion(String tenderType,
                                                           String reference,
                                                           String terminal,
                                                           long amount,
                                                           String localCurrencyCode,
                                                           String financialApplicationIdentifier) {
        return processC3DebitUnattendedCompletion(tenderType, reference, terminal, amount, localCurrencyCode,
                financialApplicationIdentifier, null, null);
    }

    /**
     * Smallest completion form. Terminal, invoice and both indicators end up null.
     */
    public JC3ApiC3Rspn processC3DebitUnattendedCompletion(String tenderType,
                                                           String reference,
                                                           long amount,
                                                           String localCurrencyCode,
                                                           String financialApplicationIdentifier) {
        return processC3DebitUnattendedCompletion(tenderType, reference, null, amount, localCurrencyCode,
                financialApplicationIdentifier);
    }


    /************************************************************************************
     *              Acceptor interface for CARD ACQUISITION  commands                    *
     ************************************************************************************ */

    public JC3ApiC3Rspn processC3CardAcquisition(
            String tenderType,
            String reference,
            String terminal,
            long amount,
            String localCurrencyCode,
            String invoice,
            String transactionTypeIndicator,
            String cardPresenceIndicator,
            String posPinIndicator) {

        // The operation code comes from the plain debit operation, not from c3Operation_. The
        // prefixed value names the payment that follows, while c3Operation_ names the acquisition
        // step. For example, tender type "T" gives "T" followed by the debit code, while null, ""
        // and "TT" all fall back to the undefined tender type.
        String operationCode = C3Operations.C3_OPERATION_DEBIT.getOperation();
        // a one-character tender type prefixes the operation code, otherwise the undefined tender type is used
        String tenderTypeOperation = (tenderType != null && tenderType.length() == 1) ? tenderType + operationCode
                : C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType() + operationCode;

        // This field holds the acquisition step, not the debit whose code was built above.
        c3Operation_ = C3Operations.C3_OPERATION_CARD_ACQUISITION_BEFORE_DEBIT;

        // The combined tender type and operation travel in the tender type slot. No reader type,
        // card data, financial application identifier or type facture is sent.
        return processC3Operation(
                c3Operation_.getOperation(),
                tenderTypeOperation,
                null, // No Card Data yet
                reference,
                terminal,
                amount,
                localCurrencyCode,
                null,
                null,
                invoice,
                null,
                null, // no type facture
                null,
                null,
                null,
                null,
                null,
                transactionTypeIndicator,
                cardPresenceIndicator,
                posPinIndicator
        );
    }

    /**
     * Card acquisition with transactionTypeIndicator passed as null.
     */
    public JC3ApiC3Rspn processC3CardAcquisition(String tenderType,
                                                 String reference,
                                                 String terminal,
                                                 long amount,
                                                 String localCurrencyCode,
                                                 String invoice,
                                                 String cardPresenceIndicator,
                                                 String posPinIndicator) {
        return processC3CardAcquisition(tenderType, reference, terminal, amount, localCurrencyCode, invoice,
                null, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Without tender type. The null passed on always resolves to the undefined tender type prefix.
     */
    public JC3ApiC3Rspn processC3CardAcquisition(String reference,
                                                 String terminal,
                                                 long amount,
                                                 String localCurrencyCode,
                                                 String invoice,
                                                 String cardPresenceIndicator,
                                                 String posPinIndicator) {
        return processC3CardAcquisition(null, reference, terminal, amount, localCurrencyCode, invoice,
                cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Without invoice; invoice goes through as null.
     */
    public JC3ApiC3Rspn processC3CardAcquisition(String reference,
                                                 String terminal,
                                                 long amount,
                                                 String localCurrencyCode,
                                                 String cardPresenceIndicator,
                                                 String posPinIndicator) {
        return processC3CardAcquisition(reference, terminal, amount, localCurrencyCode, null, cardPresenceIndicator,
                posPinIndicator);
    }

    /**
     * Without terminal. Amount is second, which separates this overload from the one with a
     * terminal.
     */
    public JC3ApiC3Rspn processC3CardAcquisition(String reference,
                                                 long amount,
                                                 String localCurrencyCode,
                                                 String cardPresenceIndicator,
                                                 String posPinIndicator) {
        return processC3CardAcquisition(reference, null, amount, localCurrencyCode, cardPresenceIndicator,
                posPinIndicator);
    }

    /**
     * Without the card presence and PIN indicators, which are passed as null.
     */
    public JC3ApiC3Rspn processC3CardAcquisition(String reference,
                                                 String terminal,
                                                 long amount,
                                                 String localCurrencyCode) {
        return processC3CardAcquisition(reference, terminal, amount, localCurrencyCode, null, null);
    }

    /**
     * Smallest card acquisition form. Tender type, terminal, invoice and both indicators all end
     * up null.
     */
    public JC3ApiC3Rspn processC3CardAcquisition(String reference,
                                                 long amount,
                                                 String localCurrencyCode) {
        return processC3CardAcquisition(reference, null, amount, localCurrencyCode);
    }


    /************************************************************************************
     *        Acceptor interface for CARD ACQUISITION BEFORE DEFERRED DEBIT commands     *
     ************************************************************************************ */

    public JC3ApiC3Rspn processC3CardAcquisitionBeforeDeferredDebitAuthorisation(
            String tenderType,
            String reference,
            String terminal,
            long amount,
            String localCurrencyCode,
            String invoice,
            String transactionTypeIndicator,
            String cardPresenceIndicator,
            String posPinIndicator) {

        // The code comes from the deferred debit authorisation operation. The prefix rule is the
        // same as for card acquisition before debit: tender type "T" gives "T" followed by this
        // code, and any tender type that is null or not exactly one character uses the undefined
        // tender type.
        String operationCode = C3Operations.C3_OPERATION_DEBIT_DEFERRED_AUTHORISATION.getOperation();
        String tenderTypeOperation = (tenderType != null && tenderType.length() == 1) ? tenderType + operationCode
                : C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType() + operationCode;

        // Set after the code is built. The code above does not depend on this field.
        c3Operation_ = C3Operations.C3_OPERATION_CARD_ACQUISITION_BEFORE_DEBIT_DEFERRED_AUTHORISATION;

        // Unlike acquisition before debit and before refund, this variant also sends the type
        // facture of c3Operation_.
        return processC3Operation(
                c3Operation_.getOperation(),
                tenderTypeOperation,
                null, // No Card Data yet
                reference,
                terminal,
                amount,
                localCurrencyCode,
                null,
                null,
                invoice,
                null,
                c3Operation_.getTypeFacture(),
                null,
                null,
                null,
                null,
                null,
                transactionTypeIndicator,
                cardPresenceIndicator,
                posPinIndicator
        );
    }

    /**
     * With transactionTypeIndicator passed as null.
     */
    public JC3ApiC3Rspn processC3CardAcquisitionBeforeDeferredDebitAuthorisation(String tenderType,
                                                                                 String reference,
                                                                                 String terminal,
                                                                                 long amount,
                                                                                 String localCurrencyCode,
                                                                                 String invoice,
                                                                                 String cardPresenceIndicator,
                                                                                 String posPinIndicator) {
        return processC3CardAcquisitionBeforeDeferredDebitAuthorisation(tenderType, reference, terminal, amount,
                localCurrencyCode, invoice, null, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Without tender type. The null always resolves to the undefined tender type prefix.
     */
    public JC3ApiC3Rspn processC3CardAcquisitionBeforeDeferredDebitAuthorisation(String reference,
                                                                                 String terminal,
                                                                                 long amount,
                                                                                 String localCurrencyCode,
                                                                                 String invoice,
                                                                                 String cardPresenceIndicator,
                                                                                 String posPinIndicator) {
        return processC3CardAcquisitionBeforeDeferredDebitAuthorisation(null, reference, terminal, amount,
                localCurrencyCode, invoice, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Without invoice; invoice goes through as null.
     */
    public JC3ApiC3Rspn processC3CardAcquisitionBeforeDeferredDebitAuthorisation(String reference,
                                                                                 String terminal,
                                                                                 long amount,
                                                                                 String localCurrencyCode,
                                                                                 String cardPresenceIndicator,
                                                                                 String posPinIndicator) {
        return processC3CardAcquisitionBeforeDeferredDebitAuthorisation(reference, terminal, amount, localCurrencyCode,
                null, cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Without terminal. Amount is second, which separates this overload from the one with a
     * terminal.
     */
    public JC3ApiC3Rspn processC3CardAcquisitionBeforeDeferredDebitAuthorisation(String reference,
                                                                                 long amount,
                                                                                 String localCurrencyCode,
                                                                                 String cardPresenceIndicator,
                                                                                 String posPinIndicator) {
        return processC3CardAcquisitionBeforeDeferredDebitAuthorisation(reference, null, amount, localCurrencyCode,
                cardPresenceIndicator, posPinIndicator);
    }

    /**
     * Without the card presence and PIN indicators, which are passed as null.
     */
    public JC3ApiC3Rspn processC3CardAcquisitionBeforeDeferredDebitAuthorisation(String reference,
                                                                                 String terminal,
                                                                                 long amount,
                                                                                 String localCurrencyCode) {
        return processC3CardAcquisitionBeforeDeferredDebitAuthorisation(reference, terminal, amount, localCurrencyCode,
                null, null);
    }

    /**
     * Smallest form. Tender type, terminal, invoice and both indicators all end up null.
     */
    public JC3ApiC3Rspn processC3CardAcquisitionBeforeDeferredDebitAuthorisation(String reference,
                                                                                 long amount,
                                                                                 String localCurrencyCode) {
        return processC3CardAcquisitionBeforeDeferredDebitAuthorisation(reference, null, amount, localCurrencyCode);
    }


    /************************************************************************************
     *              Acceptor interface for CARD ACQUISITION BEFORE REFUND commands       *
     ************************************************************************************ */

    public JC3ApiC3Rspn processC3CardAcquisitionBeforeRefund(
            String tenderType,
            String reference,
            String terminal,
            long amount,
            String localCurrencyCode,
            String invoice,
            String transactionTypeIndicator,
            String cardPresenceIndicator,
            String posPinIndicator) {

        // The code comes from the refund operation, so the combined value names the refund that
        // follows the acquisition.
        String operationCode = C3Operations.C3_OPERATION_REFUND.getOperation();
        // Only a tender type of exactly one character is used as the prefix. Null, empty or longer
        // values take the undefined tender type. For example, "T" gives "T" followed by the refund
        // code.
        String tenderTypeOperation = (tenderType != null && tenderType.length() == 1) ? tenderType + operationCode
                : C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType() + operationCode;

        // This field holds the acquisition step, not the refund whose code was built above.
        c3Operation_ = C3Operations.C3_OPERATION_CARD_ACQUISITION_BEFORE_REFUND;

        // The same layout as acquisition before debit. There is no reader type, card data,
        // financial application identifier or type facture.
        return processC3Operation(
                c3Operation_.getOperation(),
                tenderTypeOperation,
                null, // No Card Data yet
                reference,
                terminal,
                amount,
                localCurrencyCode,
                null,
                null,
                invoice,
                null,
                null, // no type facture
                null,
                null,
                null,
                null,
                null,
                transactionTypeIndicator,
                cardPresenceIndicator,
                posPinIndicator
        );
    }

	public JC3ApiC3Rspn processC3CardAcquisitionBeforeRefund(String tenderCode,
			String xchPaymentId, String cardId, long amount, String currency, String peek,
			String data2, String data3) {
		// Passes data1 as null.
		return processC3CardAcquisitionBeforeRefund(tenderCode, xchPaymentId, cardId, amount,
				currency, peek, null, data2, data3);
	}

	public JC3ApiC3Rspn processC3CardAcquisitionBeforeRefund(String xchPaymentId, String cardId,
			long amount, String currency, String peek, String data2, String data3) {
		// No tender code, so the undefined tender type is used.
		return processC3CardAcquisitionBeforeRefund(null, xchPaymentId, cardId, amount, currency,
				peek, data2, data3);
	}

	public JC3ApiC3Rspn processC3CardAcquisitionBeforeRefund(String xchPaymentId, String cardId,
			long amount, String currency, String data2, String data3) {
		return processC3CardAcquisitionBeforeRefund(xchPaymentId, cardId, amount, currency, null,
				data2, data3);
	}

	public JC3ApiC3Rspn processC3CardAcquisitionBeforeRefund(String xchPaymentId, long amount,
			String currency, String data2, String data3) {
		return processC3CardAcquisitionBeforeRefund(xchPaymentId, null, amount, currency, data2,
				data3);
	}

	public JC3ApiC3Rspn processC3CardAcquisitionBeforeRefund(String xchPaymentId, String cardId,
			long amount, String currency) {
		return processC3CardAcquisitionBeforeRefund(xchPaymentId, cardId, amount, currency, null,
				null);
	}

	public JC3ApiC3Rspn processC3CardAcquisitionBeforeRefund(String xchPaymentId, long amount,
			String currency) {
		return processC3CardAcquisitionBeforeRefund(xchPaymentId, null, amount, currency);
	}

	/**
	 * Builds two operation codes. The outer one, kept in c3Operation_, is the card-acquisition
	 * step. The inner one is the void that follows, prefixed by a one-character tender type.
	 * Returns null when only the automatic-reversal flag is set.
	 */
	public JC3ApiC3Rspn processC3CardAcquisitionBeforeCancellation(String tenderCode,
			String xchPaymentId, String cardId, long amount, String currency, String peek,
			String data1, String data2, String data3) {
		C3Operations c3VoidOperation;
		// The refund flag wins even if cancellationLast_ or cancellationLastAuto_ is also set.
		if (cancellationRefund_) {
			c3Operation_ = C3Operations.C3_OPERATION_CARD_ACQUISITION_BEFORE_VOID_REFUND;
			c3VoidOperation = C3Operations.C3_OPERATION_VOID_REFUND;
		} else {
			if (cancellationLast_) {
				c3Operation_ = C3Operations.C3_OPERATION_CARD_ACQUISITION_BEFORE_VOID_LAST;
				c3VoidOperation = C3Operations.C3_OPERATION_VOID_LAST;
			} else {
				// There is no card-acquisition variant for an automatic reversal, so this logs and
				// returns null without sending anything. Callers must handle the null.
				if (cancellationLastAuto_) {
					logger_.error("Cannot request card acquisition for automatic reversal transaction");
					return (null);
				} else {
					c3Operation_ = C3Operations.C3_OPERATION_CARD_ACQUISITION_BEFORE_VOID_ANY;
					c3VoidOperation = C3Operations.C3_OPERATION_VOID_ANY;
				}
			}
		}
		String operation = null;
		// Only a tender code of exactly one character is used as the prefix. A null, empty or
		// longer code such as "AB" falls back to the undefined tender type instead.
		if ((tenderCode != null) && (tenderCode.length() == 1)) {
			operation = tenderCode + c3VoidOperation.getOperation();
		} else {
			operation = C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType()
					+ c3VoidOperation.getOperation();
		}
		return (processC3Operation(c3Operation_.getOperation(), operation,
				null, xchPaymentId, cardId, amount, currency, null, null, peek, null, null, null,
				null, null, null, null, data1, data2, data3));
	}

	public JC3ApiC3Rspn processC3CardAcquisitionBeforeCancellation(String tenderCode,
			String xchPaymentId, String cardId, long amount, String currency, String peek,
			String data2, String data3) {
		return processC3CardAcquisitionBeforeCancellation(tenderCode, xchPaymentId, cardId, amount,
				currency, peek, null, data2, data3);
	}

	public JC3ApiC3Rspn processC3CardAcquisitionBeforeCancellation(String xchPaymentId,
			String cardId, long amount, String currency, String peek, String data2, String data3) {
		return processC3CardAcquisitionBeforeCancellation(null, xchPaymentId, cardId, amount,
				currency, peek, data2, data3);
	}

	public JC3ApiC3Rspn processC3CardAcquisitionBeforeCancellation(String xchPaymentId,
			String cardId, long amount, String currency, String peek, String data2) {
		return processC3CardAcquisitionBeforeCancellation(xchPaymentId, cardId, amount, currency,
				null, peek, data2);
	}

	public JC3ApiC3Rspn processC3CardAcquisitionBeforeCancellation(String xchPaymentId, long amount,
			String currency, String peek, String data2) {
		return processC3CardAcquisitionBeforeCancellation(xchPaymentId, null, amount, currency,
				peek, data2);
	}

	/**
	 * Leaves peek and the data fields null and the tender type undefined.
	 */
	public JC3ApiC3Rspn processC3CardAcquisitionBeforeCancellation(String xchPaymentId,
			String cardId, long amount, String currency) {
		return processC3CardAcquisitionBeforeCancellation(xchPaymentId, cardId, amount, currency,
				null, null);
	}

	public JC3ApiC3Rspn processC3CardAcquisitionBeforeCancellation(String xchPaymentId, long amount,
			String currency) {
		return processC3CardAcquisitionBeforeCancellation(xchPaymentId, null, amount, currency);
	}

	/**
	 * Sends no amount or currency; -1 goes in the amount position. The tender type comes from the
	 * operation itself rather than from a caller-supplied code.
	 */
	public JC3ApiC3Rspn processC3AbortAfterCardAcquisition(String xchPaymentId, String cardId) {
		c3Operation_ = C3Operations.C3_OPERATION_ABORT_AFTER_CARD_ACQUISITION;
		return (processC3Operation(c3Operation_.getOperation(), c3Operation_.getTenderType(), null,
				xchPaymentId, cardId, -1, null, null, null, null, null, null, null, null, null,
				null, null, null, null, null));
	}

	/**
	 * Same two-level scheme as the cancellation case. The outer code is the
	 * debit-after-acquisition step and the inner one is the plain debit, prefixed by the tender
	 * type.
	 */
	public JC3ApiC3Rspn processC3DebitAfterCardAcquisition(String tenderCode, String xchPaymentId,
			String cardId, long amount, String currency, String peek, String data1, String data2,
			String data3) {
		// The inner code comes from the plain debit operation, not from c3Operation_.
		C3Operations debitOperation = C3Operations.C3_OPERATION_DEBIT;
		c3Operation_ = C3Operations.C3_OPERATION_DEBIT_AFTER_CARD_ACQUISITION;
		String operation = null;
		// One-character tender codes only; anything else, including null, uses the undefined
		// tender type.
		if ((tenderCode != null) && (tenderCode.length() == 1)) {
			operation = tenderCode + debitOperation.getOperation();
		} else {
			operation = C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType()
					+ debitOperation.getOperation();
		}
		return (processC3Operation(c3Operation_.getOperation(), operation, null, xchPaymentId,
				cardId, amount, currency, null, null, peek, null, null, null, null, null, null,
				null, data1, data2, data3));
	}

	public JC3ApiC3Rspn processC3DebitAfterCardAcquisition(String tenderCode, String xchPaymentId,
			String cardId, long amount, String currency, String peek, String data2, String data3) {
		return processC3DebitAfterCardAcquisition(tenderCode, xchPaymentId, cardId, amount,
				currency, peek, null, data2, data3);
	}

	public JC3ApiC3Rspn processC3DebitAfterCardAcquisition(String xchPaymentId, String cardId,
			long amount, String currency, String peek, String data2, String data3) {
		return processC3DebitAfterCardAcquisition(null, xchPaymentId, cardId, amount, currency,
				peek, data2, data3);
	}

	public JC3ApiC3Rspn processC3DebitAfterCardAcquisition(String xchPaymentId, String cardId,
			long amount, String currency, String peek, String data2) {
		return processC3DebitAfterCardAcquisition(xchPaymentId, cardId, amount, currency, null,
				peek, data2);
	}

	public JC3ApiC3Rspn processC3DebitAfterCardAcquisition(String xchPaymentId, long amount,
			String currency, String peek, String data2) {
		return processC3DebitAfterCardAcquisition(xchPaymentId, null, amount, currency, peek, data2);
	}

	public JC3ApiC3Rspn processC3DebitAfterCardAcquisition(String xchPaymentId, String cardId,
			long amount, String currency) {
		return processC3DebitAfterCardAcquisition(xchPaymentId, cardId, amount, currency, null,
				null);
	}

	public JC3ApiC3Rspn processC3DebitAfterCardAcquisition(String xchPaymentId, long amount,
			String currency) {
		return processC3DebitAfterCardAcquisition(xchPaymentId, null, amount, currency);
	}

	/**
	 * Unlike the plain debit, this also passes the invoice type held by the
	 * deposit-after-acquisition operation.
	 */
	public JC3ApiC3Rspn processC3DepositDebitAfterCardAcquisition(String tenderCode,
			String xchPaymentId, String cardId, long amount, String currency, String peek,
			String data1, String data2, String data3) {
		C3Operations debitDepositOperation = C3Operations.C3_OPERATION_DEBIT_DEPOSIT;
		c3Operation_ = C3Operations.C3_OPERATION_DEBIT_DEPOSIT_AFTER_CARD_ACQUISITION;
		String operation = null;
		if ((tenderCode != null) && (tenderCode.length() == 1)) {
			operation = tenderCode + debitDepositOperation.getOperation();
		} else {
			operation = C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType()
					+ debitDepositOperation.getOperation();
		}
		// The value from getTypeFacture() comes from the outer operation, not from
		// debitDepositOperation.
		return (processC3Operation(c3Operation_.getOperation(), operation, null,
				xchPaymentId, cardId, amount, currency, null, null, peek, null,
				c3Operation_.getTypeFacture(), null, null, null, null, null, data1, data2,
				data3));
	}

	public JC3ApiC3Rspn processC3DepositDebitAfterCardAcquisition(String tenderCode,
			String xchPaymentId, String cardId, long amount, String currency, String peek,
			String data2, String data3) {
		return processC3DepositDebitAfterCardAcquisition(tenderCode, xchPaymentId, cardId, amount,
				currency, peek, null, data2, data3);
	}

	public JC3ApiC3Rspn processC3DepositDebitAfterCardAcquisition(String xchPaymentId,
			String cardId, long amount, String currency, String peek, String data2, String data3) {
		return processC3DepositDebitAfterCardAcquisition(null, xchPaymentId, cardId, amount,
				currency, peek, data2, data3);
	}

	public JC3ApiC3Rspn processC3DepositDebitAfterCardAcquisition(String xchPaymentId,
			String cardId, long amount, String currency, String peek, String data2) {
		return processC3DepositDebitAfterCardAcquisition(xchPaymentId, cardId, amount, currency,
				null, peek, data2);
	}

	public JC3ApiC3Rspn processC3DepositDebitAfterCardAcquisition(String xchPaymentId, long amount,
			String currency, String peek, String data2) {
		return processC3DepositDebitAfterCardAcquisition(xchPaymentId, null, amount, currency, peek,
				data2);
	}

	public JC3ApiC3Rspn processC3DepositDebitAfterCardAcquisition(String xchPaymentId,
			String cardId, long amount, String currency) {
		return processC3DepositDebitAfterCardAcquisition(xchPaymentId, cardId, amount, currency,
				null, null);
	}

	public JC3ApiC3Rspn processC3DepositDebitAfterCardAcquisition(String xchPaymentId, long amount,
			String currency) {
		return processC3DepositDebitAfterCardAcquisition(xchPaymentId, null, amount, currency);
	}

	/**
	 * Passes the invoice type of the outer operation, as the deposit variant does.
	 */
	public JC3ApiC3Rspn processC3DeferredDebitGIECBAfterCardAcquisition(String tenderCode,
			String xchPaymentId, String cardId, long amount, String currency, String peek,
			String data1, String data2, String data3) {
		C3Operations debitDeferredGieCbOperation = C3Operations.C3_OPERATION_DEBIT_DEFERRED_GIE_CB;
		c3Operation_ = C3Operations.C3_OPERATION_DEBIT_DEFERRED_GIE_CB_AFTER_CARD_ACQUISITION;
		String operation = null;
		if ((tenderCode != null) && (tenderCode.length() == 1)) {
			operation = tenderCode + debitDeferredGieCbOperation.getOperation();
		} else {
			operation = C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType()
					+ debitDeferredGieCbOperation.getOperation();
		}
		return (processC3Operation(c3Operation_.getOperation(), operation, null,
				xchPaymentId, cardId, amount, currency, null, null, peek, null,
				c3Operation_.getTypeFacture(), null, null, null, null, null, data1,
				data2, data3));
	}

	public JC3ApiC3Rspn processC3DeferredDebitGIECBAfterCardAcquisition(String tenderCode,
			String xchPaymentId, String cardId, long amount, String currency, String peek,
			String data2, String data3) {
		return processC3DeferredDebitGIECBAfterCardAcquisition(tenderCode, xchPaymentId, cardId,
				amount, currency, peek, null, data2, data3);
	}

	public JC3ApiC3Rspn processC3DeferredDebitGIECBAfterCardAcquisition(String xchPaymentId,
			String cardId, long amount, String currency, String peek, String data2, String data3) {
		return processC3DeferredDebitGIECBAfterCardAcquisition(null, xchPaymentId, cardId, amount,
				currency, peek, data2, data3);
	}

	public JC3ApiC3Rspn processC3DeferredDebitGIECBAfterCardAcquisition(String xchPaymentId,
			String cardId, long amount, String currency, String peek, String data2) {
		return processC3DeferredDebitGIECBAfterCardAcquisition(xchPaymentId, cardId, amount,
				currency, null, peek, data2);
	}

	public JC3ApiC3Rspn processC3DeferredDebitGIECBAfterCardAcquisition(String xchPaymentId,
			long amount, String currency, String peek, String data2) {
		return processC3DeferredDebitGIECBAfterCardAcquisition(xchPaymentId, null, amount, currency,
				peek, data2);
	}

	public JC3ApiC3Rspn processC3DeferredDebitGIECBAfterCardAcquisition(String xchPaymentId,
			String cardId, long amount, String currency) {
		return processC3DeferredDebitGIECBAfterCardAcquisition(xchPaymentId, cardId, amount,
				currency, null, null);
	}

	public JC3ApiC3Rspn processC3DeferredDebitGIECBAfterCardAcquisition(String xchPaymentId,
			long amount, String currency) {
		return processC3DeferredDebitGIECBAfterCardAcquisition(xchPaymentId, null, amount, currency);
	}

	/**
	 * Passes the invoice type of the outer operation, as the deposit variant does.
	 */
	public JC3ApiC3Rspn processC3DeferredDebitAuthorisationAfterCardAcquisition(String tenderCode,
			String xchPaymentId, String cardId, long amount, String currency, String peek,
			String data1, String data2, String data3) {
		C3Operations debitDeferredAuthorisationOperation = C3Operations.C3_OPERATION_DEBIT_DEFERRED_AUTHORISATION;
		c3Operation_ = C3Operations.C3_OPERATION_DEBIT_DEFERRED_AUTHORISATION_AFTER_CARD_ACQUISITION;
		String operation = null;
		if ((tenderCode != null) && (tenderCode.length() == 1)) {
			operation = tenderCode + debitDeferredAuthorisationOperation.getOperation();
		} else {
			operation = C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType()
					+ debitDeferredAuthorisationOperation.getOperation();
		}
		return (processC3Operation(c3Operation_.getOperation(), operation,
				null, xchPaymentId, cardId, amount, currency, null, null, peek, null,
				c3Operation_.getTypeFacture(), null, null, null, null, null,
				data1, data2, data3));
	}

	public JC3ApiC3Rspn processC3DeferredDebitAuthorisationAfterCardAcquisition(String tenderCode,
			String xchPaymentId, String cardId, long amount, String currency, String peek,
			String data2, String data3) {
		return processC3DeferredDebitAuthorisationAfterCardAcquisition(tenderCode, xchPaymentId,
				cardId, amount, currency, peek, null, data2, data3);
	}

	public JC3ApiC3Rspn processC3DeferredDebitAuthorisationAfterCardAcquisition(
			String xchPaymentId, String cardId, long amount, String currency, String peek,
			String data2, String data3) {
		return processC3DeferredDebitAuthorisationAfterCardAcquisition(null, xchPaymentId, cardId,
				amount, currency, peek, data2, data3);
	}

	public JC3ApiC3Rspn processC3DeferredDebitAuthorisationAfterCardAcquisition(
			String xchPaymentId, String cardId, long amount, String currency, String peek,
			String data2) {
		return processC3DeferredDebitAuthorisationAfterCardAcquisition(xchPaymentId, cardId,
				amount, currency, null, peek, data2);
	}

	public JC3ApiC3Rspn processC3DeferredDebitAuthorisationAfterCardAcquisition(
			String xchPaymentId, long amount, String currency, String peek, String data2) {
		return processC3DeferredDebitAuthorisationAfterCardAcquisition(xchPaymentId, null, amount,
				currency, peek, data2);
	}

	public JC3ApiC3Rspn processC3DeferredDebitAuthorisationAfterCardAcquisition(
			String xchPaymentId, String cardId, long amount, String currency) {
		return processC3DeferredDebitAuthorisationAfterCardAcquisition(xchPaymentId, cardId, amount,
				currency, null, null);
	}

	public JC3ApiC3Rspn processC3DeferredDebitAuthorisationAfterCardAcquisition(
			String xchPaymentId, long amount, String currency) {
		return processC3DeferredDebitAuthorisationAfterCardAcquisition(xchPaymentId, null, amount,
				currency);
	}

	/**
	 * No invoice type is passed, as in the plain debit.
	 */
	public JC3ApiC3Rspn processC3RefundAfterCardAcquisition(String tenderCode,
			String xchPaymentId, String cardId, long amount, String currency, String peek,
			String data1, String data2, String data3) {
		C3Operations refundOperation = C3Operations.C3_OPERATION_REFUND;
		c3Operation_ = C3Operations.C3_OPERATION_REFUND_AFTER_CARD_ACQUISITION;
		String operation = null;
		if ((tenderCode != null) && (tenderCode.length() == 1)) {
			operation = tenderCode + refundOperation.getOperation();
		} else {
			operation = C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType()
					+ refundOperation.getOperation();
		}
		return (processC3Operation(c3Operation_.getOperation(), operation, null, xchPaymentId,
				cardId, amount, currency, null, null, peek, null, null, null, null, null, null,
				null, data1, data2, data3));
	}

	public JC3ApiC3Rspn processC3RefundAfterCardAcquisition(String tenderCode, String xchPaymentId,
			String cardId, long amount, String currency, String peek, String data2, String data3) {
		return processC3RefundAfterCardAcquisition(tenderCode, xchPaymentId, cardId, amount,
				currency, peek, null, data2, data3);
	}

	public JC3ApiC3Rspn processC3RefundAfterCardAcquisition(String xchPaymentId, String cardId,
			long amount, String currency, String peek, String data2, String data3) {
		return processC3RefundAfterCardAcquisition(null, xchPaymentId, cardId, amount, currency,
				peek, data2, data3);
	}

	public JC3ApiC3Rspn processC3RefundAfterCardAcquisition(String xchPaymentId, String cardId,
			long amount, String currency, String peek, String data2) {
		return processC3RefundAfterCardAcquisition(xchPaymentId, cardId, amount, currency, null,
				peek, data2);
	}

	public JC3ApiC3Rspn processC3RefundAfterCardAcquisition(String xchPaymentId, long amount,
			String currency, String peek, String data2) {
		return processC3RefundAfterCardAcquisition(xchPaymentId, null, amount, currency, peek, data2);
	}

	public JC3ApiC3Rspn processC3RefundAfterCardAcquisition(String xchPaymentId, String cardId,
			long amount, String currency) {
		return processC3RefundAfterCardAcquisition(xchPaymentId, cardId, amount, currency, null,
				null);
	}

	public JC3ApiC3Rspn processC3RefundAfterCardAcquisition(String xchPaymentId, long amount,
			String currency) {
		return processC3RefundAfterCardAcquisition(xchPaymentId, null, amount, currency);
	}

	/**
	 * Same flag priority as processC3CardAcquisitionBeforeCancellation, but it selects the
	 * after-acquisition outer codes.
	 */
	public JC3ApiC3Rspn processC3CancellationAfterCardAcquisition(String tenderCode,
			String xchPaymentId, String cardId, long amount, String currency, String peek,
			String data1, String data2, String data3) {
		C3Operations c3VoidOperation;
		if (cancellationRefund_) {
			c3Operation_ = C3Operations.C3_OPERATION_VOID_REFUND_AFTER_CARD_ACQUISITION;
			c3VoidOperation = C3Operations.C3_OPERATION_VOID_REFUND;
		} else {
			if (cancellationLast_) {
				c3Operation_ = C3Operations.C3_OPERATION_VOID_LAST_AFTER_CARD_ACQUISITION;
				c3VoidOperation = C3Operations.C3_OPERATION_VOID_LAST;
			} else {
				// Automatic reversal is refused here too. The call logs an error and returns null.
				if (cancellationLastAuto_) {
					logger_.error("Cannot process automatic reversal transaction after card acquisition");
					return (null);
				} else {
					c3Operation_ = C3Operations.C3_OPERATION_VOID_ANY_AFTER_CARD_ACQUISITION;
					c3VoidOperation = C3Operations.C3_OPERATION_VOID_ANY;
				}
			}
		}
		String operation = null;
		// One-character tender codes only, as in the other after-acquisition calls.
		if ((tenderCode != null) && (tenderCode.length() == 1)) {
			operation = tenderCode + c3VoidOperation.getOperation();
		} else {
			operation = C3TenderTypes.C3_TENDERTYPE_UNDEFINED.getTenderType()
					+ c3VoidOperation.getOperation();
		}
		return (processC3Operation(c3Operation_.getOperation(), operation, null, xchPaymentId,
				cardId, amount, currency, null, null, peek, null, null, null, null, null, null,
				null, data1, data2, data3));
	}

	public JC3ApiC3Rspn processC3CancellationAfterCardAcquisition(String tenderCode,
			String xchPaymentId, String cardId, long amount, String currency, String peek,
			String data2, String data3) {
		return processC3CancellationAfterCardAcquisition(tenderCode, xchPaymentId, cardId, amount,
				currency, peek, null, data2, data3);
	}

	public JC3ApiC3Rspn processC3CancellationAfterCardAcquisition(String xchPaymentId,
			String cardId, long amount, String currency, String peek, String data2, String data3) {
		return processC3CancellationAfterCardAcquisition(null, xchPaymentId, cardId, amount,
				currency, peek, data2, data3);
	}

	public JC3ApiC3Rspn processC3CancellationAfterCardAcquisition(String xchPaymentId,
			String cardId, long amount, String currency, String peek, String data2) {
		return processC3CancellationAfterCardAcquisition(xchPaymentId, cardId, amount, currency,
				null, peek, data2);
	}

	public JC3ApiC3Rspn processC3CancellationAfterCardAcquisition(String xchPaymentId, long amount,
			String currency, String peek, String data2) {
		return processC3CancellationAfterCardAcquisition(xchPaymentId, null, amount, currency, peek,
				data2);
	}

	public JC3ApiC3Rspn processC3CancellationAfterCardAcquisition(String xchPaymentId,
			String cardId, long amount, String currency) {
		return processC3CancellationAfterCardAcquisition(xchPaymentId, cardId, amount, currency,
				null, null);
	}

	public JC3ApiC3Rspn processC3CancellationAfterCardAcquisition(String xchPaymentId, long amount,
			String currency) {
		return processC3CancellationAfterCardAcquisition(xchPaymentId, null, amount, currency);
	}

	/**
	 * Runs one step of a multi-step debit. The step goes to processC3OperationExt as extra
	 * tag/value pairs. The tender code is passed through unchanged, with no one-character check
	 * and no undefined-type fallback.
	 */
	public JC3ApiC3Rspn processC3StepDebit(C3MessageSteps steps, String tenderCode,
			String xchPaymentId, String cardId, long amount, String currency, String peek,
			String data1, String data2, String xchidReference, String authNumber,
			boolean enableFallback) {
		// The message step tag is always first; the payment-id reference, when present, follows
		// it.
		List<JC3ApiC3TagValue> listStep = new ArrayList<JC3ApiC3TagValue>();
		String typeLecteur = C3ReaderTypes.C3_READERTYPE_NONE.getReaderType();
		// steps must not be null, because getMessageStep() is called on it.
		listStep.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_MESSAGE_STEP, steps.getMessageStep()));
		// Only the abort and recording steps carry xchidReference. For any other step it is not
		// sent, even when it is non-null.
		if ((steps == C3MessageSteps.C3_MESSAGESTEP_ABORT)
				|| (steps == C3MessageSteps.C3_MESSAGESTEP_RECORDING)) {
			listStep.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_XCH_PAYMENT_ID, xchidReference));
		}
		// With fallback enabled, the reader type becomes manual. Otherwise it stays at the "none"
		// reader type rather than null.
		if (enableFallback) {
			typeLecteur = C3ReaderTypes.C3_READERTYPE_MANUAL.getReaderType();
		}
		// The operation is set to the plain debit whatever the step, so the step tag is what tells
		// the steps apart.
		c3Operation_ = C3Operations.C3_OPERATION_DEBIT;
		return (processC3OperationExt(c3Operation_.getOperation(), tenderCode, typeLecteur,
				xchPaymentId, cardId, amount, currency, null, authNumber, peek, null, null, null,
				null, null, null, null, null, data1, data2, listStep));
	}

	/**
	 * Refund counterpart of processC3StepDebit. It has no fallback option, and it passes null as
	 * the reader type instead of the "none" reader type.
	 */
	public JC3ApiC3Rspn processC3StepRefund(C3MessageSteps steps, String tenderCode,
			String xchPaymentId, String cardId, long amount, String currency, String peek,
			String data1, String data2, String xchidReference, String authNumber) {
		List<JC3ApiC3TagValue> listStep = new ArrayList<JC3ApiC3TagValue>();
		listStep.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_MESSAGE_STEP, steps.getMessageStep()));
		// As with the debit, only the abort and recording steps add the payment-id reference.
		if ((steps == C3MessageSteps.C3_MESSAGESTEP_ABORT)
				|| (steps == C3MessageSteps.C3_MESSAGESTEP_RECORDING)) {
			listStep.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_XCH_PAYMENT_ID, xchidReference));
		}
		// Always the plain refund operation; the step tag carries the step.
		c3Operation_ = C3Operations.C3_OPERATION_REFUND;
		return (processC3OperationExt(c3Operation_.getOperation(), tenderCode, null, xchPaymentId,
				cardId, amount, currency, null, authNumber, peek, null, null, null, null, null,
				null, null, null, data1, data2, listStep));
	}

  
  /**
   * Build and process a C3 STEP for the specific operation: <code>DebitCashback</code>.
   * 
   * @param messageStep <i>Message step.</i> @see {@link JC3ApiConstants.C3MessageSteps}.
   * @param originId <i>Tender type.</i>
   * @param customerId <i>Customer ID.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param amount <i>Amount.</i>
   * @param cardNumber <i>Currency.</i>
   * @param date <i>Date.</i>
   * @param zData <i>Private ZData.</i>
   * @param receipt <i>Information for receipts.</i>
   * @param replyId <i>Payment id, sent with the abort and recording steps.</i>
   * @param operationTag <i>Specific operation tag.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3StepDebitCashback(C3MessageSteps messageStep,
    String originId, String customerId, String originTicket, long amount,
    String cardNumber, String date, String zData, String receipt, String replyId,
    String operationTag)
  {
    // Set first, because processC3OperationExt receives the operation code read back from this
    // field.
    c3Operation_ = C3Operations.C3_OPERATION_DEBIT_CASHBACK;

    List<JC3ApiC3TagValue> txParams = new ArrayList<JC3ApiC3TagValue>();
    // The message step tag is always the first entry in the list.
    txParams.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_MESSAGE_STEP, messageStep.getMessageStep()));
    // Only abort and recording refer to an earlier payment, so only they add the payment id. Other
    // steps ignore replyId.
    if((messageStep == C3MessageSteps.C3_MESSAGESTEP_ABORT)
       || (messageStep == C3MessageSteps.C3_MESSAGESTEP_RECORDING))
    {
      txParams.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_XCH_PAYMENT_ID, replyId));
    }

    return processC3OperationExt(c3Operation_.getOperation(),
                                 originId, null, customerId, originTicket,
                                 amount, cardNumber, null, operationTag,
                                 date, null, null, null, null, null, null, null, null,
                                 zData, receipt, txParams);
  }

  /**
   * Shared by AccountPayment and AccountRefund. It relies on the caller having set c3Operation_.
   * When the step's parameter rules fail it returns an invalid-parameter error and nothing is
   * processed.
   */
  protected JC3ApiC3Rspn processC3StepAccountOperation(C3MessageSteps messageStep,
    String originId, String customerId, String originTicket, long amount,
    long cashback, String cardNumber, String date, String zData, String receipt,
    String replyId, String operationTag, boolean operationMode)
  {
    // Starts false, so a step not listed in the switch is always rejected.
    boolean valid = false;

    List<JC3ApiC3TagValue> txParams = new ArrayList<JC3ApiC3TagValue>();

    // Parameter check for each message step
    switch(messageStep)
    {
      // The session step opens with no money involved. Any non-zero amount or cashback makes the
      // call invalid.
      case C3_MESSAGESTEP_SESSION:
        if((amount == 0) && (cashback == 0)) { valid = true; }
        // The checks in each case run in order, so a later rule can clear a valid flag set by an
        // earlier one. Session, processing and transaction steps all reject a non-null
        // operationTag.
        if(operationTag != null) { valid = false; }
        break;
      case C3_MESSAGESTEP_PROCESSING:
        // The processing step needs zData of exactly 12 characters that pass JC3ApiUtils.isN, e.g.
        // "000000001234". It also needs amount or cashback to be non-zero.
        if((zData != null) && (zData.length() == 12) && JC3ApiUtils.isN(zData)
           && ((amount != 0) || (cashback != 0))) { valid = true; }
        if(operationTag != null) { valid = false; }
        break;
      case C3_MESSAGESTEP_TRANSACTION:
        if((amount != 0) || (cashback != 0)) { valid = true; }
        // The transaction step needs an amount or a cashback, but it must carry neither zData nor
        // a tag.
        if((zData != null) || (operationTag != null)) { valid = false; }
        break;
      case C3_MESSAGESTEP_RECORDING:
      // Recording and abort only need operationTag, which carries the payment id. Amounts and
      // zData are not checked for these steps.
      case C3_MESSAGESTEP_ABORT:
        if(operationTag != null) { valid = true; }
        break;
      default:
        break;
    }
    if(!valid)
    {
      return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
    }

    // The tag list is only built after validation, so a rejected call leaves nothing behind.
    txParams.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_MESSAGE_STEP, messageStep.getMessageStep()));
    if((messageStep == C3MessageSteps.C3_MESSAGESTEP_PROCESSING)
       || (messageStep == C3MessageSteps.C3_MESSAGESTEP_RECORDING))
    {
      // A cashback tag is added only for processing and recording steps, and only when cashback is
      // non-zero. A zero cashback is never sent.
      if(cashback != 0)
      {
        txParams.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_CASHBACK_AMOUNT, JC3ApiUtils.formatN12l(cashback)));
      }
    }
    if((messageStep == C3MessageSteps.C3_MESSAGESTEP_ABORT)
       || (messageStep == C3MessageSteps.C3_MESSAGESTEP_RECORDING))
    {
      // The payment id comes from operationTag here. processC3StepDebitCashback takes it from
      // replyId instead.
      txParams.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_XCH_PAYMENT_ID, operationTag));
    }

    String readerType;
    // The manual reader type is used only when operationMode is true on a session or transaction
    // step. Every other step always sends NONE, whatever operationMode holds.
    if(((messageStep == C3MessageSteps.C3_MESSAGESTEP_SESSION)
        || (messageStep == C3MessageSteps.C3_MESSAGESTEP_TRANSACTION))
       && operationMode)
    {
      readerType = C3ReaderTypes.C3_READERTYPE_MANUAL.getReaderType();
    }
    else
    {
      readerType = C3ReaderTypes.C3_READERTYPE_NONE.getReaderType();
    }

    return processC3OperationExt(c3Operation_.getOperation(),
                                 originId, readerType, customerId, originTicket,
                                 amount, cardNumber, null, null,
                                 date, zData, null, null, null, null, null, null, null,
                                 receipt, replyId, txParams);
  }

  /**
   * Build and process a C3 STEP for the specific operation: <code>AccountPayment</code>.
   * 
   * @param messageStep <i>Message step.</i> @see {@link JC3ApiConstants.C3MessageSteps}.
   * @param originId <i>Tender type.</i>
   * @param customerId <i>Customer ID.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param amount <i>Amount.</i>
   * @param cashback <i>Cashback amount.</i>
   * @param cardNumber <i>Currency.</i>
   * @param date <i>Date.</i>
   * @param zData <i>Private ZData, 12 digits, required by the processing step.</i>
   * @param receipt <i>Information for receipts.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @param operationTag <i>Payment id, required by the abort and recording steps.</i>
   * @param operationMode <i>Manual reader type for the session and transaction steps.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3StepAccountPayment(C3MessageSteps messageStep,
    String originId, String customerId, String originTicket, long amount,
    long cashback, String cardNumber, String date, String zData, String receipt,
    String replyId, String operationTag, boolean operationMode)
  {
    // Must be set before delegating, because the shared method reads the operation from this
    // field.
    c3Operation_ = C3Operations.C3_OPERATION_ACCOUNT_PAYMENT;

    return processC3StepAccountOperation(messageStep, originId, customerId,
                                         originTicket, amount, cashback, cardNumber,
                                         date, zData, receipt, replyId,
                                         operationTag, operationMode);
  }

  /**
   * Build and process a C3 STEP for the specific operation: <code>AccountRefund</code>.
   * 
   * @param messageStep <i>Message step.</i> @see {@link JC3ApiConstants.C3MessageSteps}.
   * @param originId <i>Tender type.</i>
   * @param customerId <i>Customer ID.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param amount <i>Amount.</i>
   * @param cashback <i>Cashback amount.</i>
   * @param cardNumber <i>Currency.</i>
   * @param date <i>Date.</i>
   * @param zData <i>Private ZData, 12 digits, required by the processing step.</i>
   * @param receipt <i>Information for receipts.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @param operationTag <i>Payment id, required by the abort and recording steps.</i>
   * @param operationMode <i>Manual reader type for the session and transaction steps.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3StepAccountRefund(C3MessageSteps messageStep,
    String originId, String customerId, String originTicket, long amount,
    long cashback, String cardNumber, String date, String zData, String receipt,
    String replyId, String operationTag, boolean operationMode)
  {
    // Must be set before delegating, because the shared method reads the operation from this
    // field.
    c3Operation_ = C3Operations.C3_OPERATION_ACCOUNT_REFUND;

    return processC3StepAccountOperation(messageStep, originId, customerId,
                                         originTicket, amount, cashback, cardNumber,
                                         date, zData, receipt, replyId,
                                         operationTag, operationMode);
  }

  /**
   * Build and process a C3 STEP for the specific operation: <code>TicketReprint</code>.
   * 
   * @param tenderType <i>Tender type.</i>
   * @param customerId <i>Customer ID.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3TicketReprint(String tenderType, String customerId,
    String originTicket, String zData, String replyId)
  {
    c3Operation_ = C3Operations.C3_OPERATION_TICKET_REPRINT;

    // A reprint carries no amount. -1 is passed here, the same value processC3IpsOperation treats
    // as "leave the amount unset".
    return processC3Operation(c3Operation_.getOperation(), tenderType, null, customerId, originTicket,
                              -1, null, null, null, null, null, null, null, null, null, null, null, null,
                              zData, replyId);
  }

  /**
   * The shorter overloads pass null for each argument they omit, starting with the tender type.
   */
  public JC3ApiC3Rspn processC3TicketReprint(String customerId, String originTicket,
    String zData, String replyId)
  {
    return processC3TicketReprint(null, customerId, originTicket, zData, replyId);
  }

  /**
   * The argument order here is (customerId, zData, replyId). The two-string overload below takes
   * (customerId, originTicket), so the two are easy to confuse.
   */
  public JC3ApiC3Rspn processC3TicketReprint(String customerId, String zData, String replyId)
  {
    return processC3TicketReprint(customerId, null, zData, replyId);
  }

  public JC3ApiC3Rspn processC3TicketReprint(String customerId, String originTicket)
  {
    return processC3TicketReprint(customerId, originTicket, null, null);
  }

  public JC3ApiC3Rspn processC3TicketReprint(String customerId)
  {
    return processC3TicketReprint(customerId, null, null, null);
  }

  /**
   * Build and process a C3 STEP for the specific operation: <code>TicketReprintByCard</code>.
   * 
   * @param tenderType <i>Tender type.</i>
   * @param customerId <i>Customer ID.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3TicketReprintByCard(String tenderType, String customerId,
    String originTicket, String zData, String replyId)
  {
    c3Operation_ = C3Operations.C3_OPERATION_TICKET_REPRINT_BYCARD;

    // This differs from the plain reprint only by also passing the operation's auto type.
    return processC3Operation(c3Operation_.getOperation(), tenderType, null, customerId, originTicket,
                              -1, null, c3Operation_.getAutoType(), null, null, null, null, null, null, null, null, null, null,
                              zData, replyId);
  }

  public JC3ApiC3Rspn processC3TicketReprintByCard(String customerId, String originTicket,
    String zData, String replyId)
  {
    return processC3TicketReprintByCard(null, customerId, originTicket, zData, replyId);
  }

  public JC3ApiC3Rspn processC3TicketReprintByCard(String customerId, String zData, String replyId)
  {
    return processC3TicketReprintByCard(customerId, null, zData, replyId);
  }

  public JC3ApiC3Rspn processC3TicketReprintByCard(String customerId, String originTicket)
  {
    return processC3TicketReprintByCard(customerId, originTicket, null, null);
  }

  public JC3ApiC3Rspn processC3TicketReprintByCard(String customerId)
  {
    return processC3TicketReprintByCard(customerId, null, null, null);
  }

  /**
   * Build and process a C3 STEP for the specific operation: <code>getLastTransaction</code>.
   * 
   * @param tenderType <i>Tender type.</i>
   * @param customerId <i>Customer ID.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param amount <i>Amount.</i>
   * @param currency <i>Currency.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3GetLastTransaction(String tenderType, String customerId,
    String originTicket, long amount, String currency, String zData, String replyId)
  {
    c3Operation_ = C3Operations.C3_OPERATION_GET_LAST_TRANSACTION;

    // The caller's amount and currency are passed through, along with the operation's auto type.
    return processC3Operation(c3Operation_.getOperation(), tenderType, null, customerId, originTicket,
                              amount, currency, c3Operation_.getAutoType(), null, null, null, null, null, null,
                              null, null, null, null, zData, replyId);
  }

  public JC3ApiC3Rspn processC3GetLastTransaction(String customerId, String originTicket,
    long amount, String currency, String zData, String replyId)
  {
    return processC3GetLastTransaction(null, customerId, originTicket, amount, currency, zData, replyId);
  }

  /**
   * The argument order here is (customerId, amount, currency, zData, replyId). The four-argument
   * overload below takes originTicket second instead.
   */
  public JC3ApiC3Rspn processC3GetLastTransaction(String customerId, long amount,
    String currency, String zData, String replyId)
  {
    return processC3GetLastTransaction(customerId, null, amount, currency, zData, replyId);
  }

  public JC3ApiC3Rspn processC3GetLastTransaction(String customerId, String originTicket,
    long amount, String currency)
  {
    return processC3GetLastTransaction(customerId, originTicket, amount, currency, null, null);
  }

  public JC3ApiC3Rspn processC3GetLastTransaction(String customerId, long amount, String currency)
  {
    return processC3GetLastTransaction(customerId, null, amount, currency);
  }

  ///////////////////
  // ACP
  ///////////////////

  /**
   * Build and process a C3 STEP for the ACP operation: <code>activation</code>.
   * 
   * @param customerId <i>Customer ID.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param amount <i>Amount.</i>
   * @param currency <i>Currency.</i>
   * @param date <i>Date.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3AcpGiftCardActivation(String customerId, String originTicket,
    long amount, String currency, String date, String zData, String replyId)
  {
    // Every ACP request is sent as a plain debit with the ACP tender type. The ACP sub-operation
    // code, passed just before zData, selects activation, deactivation or balance. This plain form
    // leaves every card-data argument null.
    c3Operation_ = C3Operations.C3_OPERATION_DEBIT;
    return processC3Operation(c3Operation_.getOperation(), C3TenderTypes.C3_TENDERTYPE_ACP.getTenderType(), null,
                              customerId, originTicket, amount, currency, null, null,
                              date, null, null, null, null, null, null, null,
                              AcpOperations.ACP_OPERATION_ACTIVATION.getOp(), zData, replyId);
  }

  /**
   * Build and process a C3 STEP for the ACP operation: <code>activation</code>.
   * 
   * @param customerId <i>Customer ID.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param amount <i>Amount.</i>
   * @param currency <i>Currency.</i>
   * @param date <i>Date.</i>
   * @param pan <i>PAN.</i>
   * @param dateExp <i>Expiration date.</i>
   * @param cardSeq <i>PAN sequence number.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3AcpGiftCardActivationPan(String customerId, String originTicket,
    long amount, String currency, String date, String pan, String dateExp,
    String cardSeq, String zData, String replyId)
  {
    // The PAN variant fills the pan, expiry and sequence arguments. The ISO2 variants fill the
    // track argument instead.
    c3Operation_ = C3Operations.C3_OPERATION_DEBIT;
    return processC3Operation(c3Operation_.getOperation(), C3TenderTypes.C3_TENDERTYPE_ACP.getTenderType(), null,
                              customerId, originTicket, amount, currency, null, null,
                              date, null, null, pan, dateExp, cardSeq, null, null,
                              AcpOperations.ACP_OPERATION_ACTIVATION.getOp(), zData, replyId);
  }

  /**
   * Build and process a C3 STEP for the ACP operation: <code>activation</code>.
   * 
   * @param customerId <i>Customer ID.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param amount <i>Amount.</i>
   * @param currency <i>Currency.</i>
   * @param date <i>Date.</i>
   * @param iso2 <i>ISO2 track.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3AcpGiftCardActivationIso2(String customerId, String originTicket,
    long amount, String currency, String date, String iso2, String zData, String replyId)
  {
    c3Operation_ = C3Operations.C3_OPERATION_DEBIT;
    return processC3Operation(c3Operation_.getOperation(), C3TenderTypes.C3_TENDERTYPE_ACP.getTenderType(), null,
                              customerId, originTicket, amount, currency, null, null,
                              date, null, null, null, null, null, iso2, null,
                              AcpOperations.ACP_OPERATION_ACTIVATION.getOp(), zData, replyId);
  }

  /**
   * Build and process a C3 STEP for the ACP operation: <code>deactivation</code>.
   * 
   * @param customerId <i>Customer ID.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param date <i>Date.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3AcpGiftCardDeactivation(String customerId,
    String originTicket, String date, String zData, String replyId)
  {
    c3Operation_ = C3Operations.C3_OPERATION_DEBIT;
    // Deactivation ignores any amount and always sends 0 with ACP_NO_CURRENCY.
    return processC3Operation(c3Operation_.getOperation(), C3TenderTypes.C3_TENDERTYPE_ACP.getTenderType(), null,
                              customerId, originTicket, 0, ACP_NO_CURRENCY, null, null,
                              date, null, null, null, null, null, null, null,
                              AcpOperations.ACP_OPERATION_DEACTIVATION.getOp(), zData, replyId);
  }

  /**
   * Build and process a C3 STEP for the ACP operation: <code>deactivation</code>.
   * 
   * @param customerId <i>Customer ID.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param date <i>Date.</i>
   * @param pan <i>PAN.</i>
   * @param dateExp <i>Expiration date.</i>
   * @param cardSeq <i>PAN sequence number.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3AcpGiftCardDeactivationPan(String customerId,
    String originTicket, String date, String pan, String dateExp, String cardSeq,
    String zData, String replyId)
  {
    c3Operation_ = C3Operations.C3_OPERATION_DEBIT;
    return processC3Operation(c3Operation_.getOperation(), C3TenderTypes.C3_TENDERTYPE_ACP.getTenderType(), null,
                              customerId, originTicket, 0, ACP_NO_CURRENCY, null, null,
                              date, null, null, pan, dateExp, cardSeq, null, null,
                              AcpOperations.ACP_OPERATION_DEACTIVATION.getOp(), zData, replyId);
  }

  /**
   * Build and process a C3 STEP for the ACP operation: <code>deactivation</code>.
   * 
   * @param customerId <i>Customer ID.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param date <i>Date.</i>
   * @param iso2 <i>ISO2 track.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3AcpGiftCardDeactivationIso2(String customerId,
    String originTicket, String date, String iso2, String zData, String replyId)
  {
    c3Operation_ = C3Operations.C3_OPERATION_DEBIT;
    return processC3Operation(c3Operation_.getOperation(), C3TenderTypes.C3_TENDERTYPE_ACP.getTenderType(), null,
                              customerId, originTicket, 0, ACP_NO_CURRENCY, null, null,
                              date, null, null, null, null, null, iso2, null,
                              AcpOperations.ACP_OPERATION_DEACTIVATION.getOp(), zData, replyId);
  }

  /**
   * Build and process a C3 STEP for the ACP operation: <code>balance</code>.
   * 
   * @param customerId <i>Customer ID.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param date <i>Date.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3AcpGiftCardBalance(String customerId,
    String originTicket, String date, String zData, String replyId)
  {
    c3Operation_ = C3Operations.C3_OPERATION_DEBIT;
    // Balance, like deactivation, always sends amount 0 with ACP_NO_CURRENCY.
    return processC3Operation(c3Operation_.getOperation(), C3TenderTypes.C3_TENDERTYPE_ACP.getTenderType(), null,
                              customerId, originTicket, 0, ACP_NO_CURRENCY, null, null,
                              date, null, null, null, null, null, null, null,
                              AcpOperations.ACP_OPERATION_BALANCE.getOp(), zData, replyId);
  }

  /**
   * Build and process a C3 STEP for the ACP operation: <code>balance</code>.
   * 
   * @param customerId <i>Customer ID.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param date <i>Date.</i>
   * @param pan <i>PAN.</i>
   * @param dateExp <i>Expiration date.</i>
   * @param cardSeq <i>PAN sequence number.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3AcpGiftCardBalancePan(String customerId,
    String originTicket, String date, String pan, String dateExp, String cardSeq,
    String zData, String replyId)
  {
    c3Operation_ = C3Operations.C3_OPERATION_DEBIT;
    return processC3Operation(c3Operation_.getOperation(), C3TenderTypes.C3_TENDERTYPE_ACP.getTenderType(), null,
                              customerId, originTicket, 0, ACP_NO_CURRENCY, null, null,
                              date, null, null, pan, dateExp, cardSeq, null, null,
                              AcpOperations.ACP_OPERATION_BALANCE.getOp(), zData, replyId);
  }

  /**
   * Build and process a C3 STEP for the ACP operation: <code>balance</code>.
   * 
   * @param customerId <i>Customer ID.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param date <i>Date.</i>
   * @param iso2 <i>ISO2 track.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3AcpGiftCardBalanceIso2(String customerId,
    String originTicket, String date, String iso2, String zData, String replyId)
  {
    c3Operation_ = C3Operations.C3_OPERATION_DEBIT;
    return processC3Operation(c3Operation_.getOperation(), C3TenderTypes.C3_TENDERTYPE_ACP.getTenderType(), null,
                              customerId, originTicket, 0, ACP_NO_CURRENCY, null, null,
                              date, null, null, null, null, null, iso2, null,
                              AcpOperations.ACP_OPERATION_BALANCE.getOp(), zData, replyId);
  }

  ///////////////////
  // ACE
  ///////////////////

  /**
   * Build and process a C3 STEP for the ACE operation: <code>DebitPnf</code>.
   * 
   * @param customerId <i>Customer ID.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param amount <i>Amount.</i>
   * @param currency <i>Currency.</i>
   * @param date <i>Date.</i>
   * @param operationCode <i>Specific operation code.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3AceDebitPnf(String customerId, String originTicket,
    long amount, String currency, String date, String operationCode, String zData,
    String replyId)
  {
    c3Operation_ = C3Operations.C3_OPERATION_DEBIT_PNF;

    // operationCode is passed in the same argument position that ACP uses for its sub-operation
    // code. The overload below passes null there.
    return processC3Operation(c3Operation_.getOperation(), C3TenderTypes.C3_TENDERTYPE_ACE.getTenderType(), null,
                              customerId, originTicket, amount, currency, null, null,
                              date, null, null, null, null, null, null, null, operationCode,
                              zData, replyId);
  }

  public JC3ApiC3Rspn processC3AceDebitPnf(String customerId, String originTicket,
    long amount, String currency, String date, String zData, String replyId)
  {
    return processC3AceDebitPnf(customerId, originTicket, amount, currency, date, null, zData, replyId);
  }

  ///////////////////
  // IPS
  ///////////////////

  protected JC3ApiC3Rspn processC3IpsOperation(IpsServices service,
    IpsOperations operation, IpsEntryModes entryMode, String gcmNumber, String operationTag,
    long amount, String customerId, String originTicket, String dossier,
    String pan, String dateExp, String cardSeq, String iso2,
    String ean, String productCode, String zData, String replyId, String specificData)
  {
    // Logs before any validation. It dereferences service, operation and entryMode, so none of
    // them may be null.
    logger_.info("IPS " + service.getLabel()
                 + " / " + operation.getLabel()
                 + " / " + entryMode.getLabel());

    JC3ApiC3Cmde c3Cmde;
    // IPS requests always use the generic operation. The IPS operation itself is carried by the
    // tender type a few lines below.
    c3Operation_ = C3Operations.C3_OPERATION_GENERIC_OPERATION;
    c3Cmde = getC3Cmde(gcmNumber, operationTag, c3Operation_);

    // specificData holds the original-sale tags needed by voids. The debit wrappers pass null, so
    // FFU is left unset.
    if(specificData != null) { c3Cmde.setFFU(specificData); }

    c3Cmde.setcOption(service.getId());
    // The tender type is the IPS tender type with the IPS operation code appended to it.
    c3Cmde.setcTenderType(C3TenderTypes.C3_TENDERTYPE_IPS.getTenderType()
                          + operation.getOp());
    // Only -1 leaves the amount unset. A zero amount, as sent by the EAN-13 wrappers, is still
    // formatted and sent.
    if(amount != -1) { c3Cmde.setcAmount(JC3ApiUtils.formatN12l(amount)); }
    // The currency field is filled from the customerId parameter. The public wrappers pass their
    // currency in this position, "000" for EAN-13 requests.
    if(customerId != null) { c3Cmde.setcCurrency(customerId); }
    if(originTicket != null) { c3Cmde.setcNumTicket(originTicket); }
    if(dossier != null) { c3Cmde.setcNumDossier(dossier); }
    c3Cmde.setcCustomerPresent((customerPresent_ ? "1" : "0"));

    // The reader type comes from the entry mode and is set before the checks below. A check that
    // fails returns an error, and the command built so far is not processed.
    c3Cmde.setcReaderType(entryMode.getEntryMode());
    switch(entryMode)
    {
      case IPS_ENTRYMODE_MANUAL:
      case IPS_ENTRYMODE_MAGSTRIPE:
        logger_.error("Entry Mode `" + entryMode.getLabel() + "' not supported !");
        break;
      case IPS_ENTRYMODE_EAN13:
        // An EAN must be present and exactly 13 characters long. Only its length is checked, not
        // its content.
        if(ean == null)
        {
          logger_.error("EAN is missing !");
          return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
        }
        if(ean.length() != 13)
        {
          logger_.error("Bad EAN `" + ean + "'");
          return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
        }
        // The leading "0" marks an EAN in the PAN field, e.g. "4006381333931" becomes
        // "04006381333931".
        c3Cmde.setcPanPadR("0" + ean);
        break;
      case IPS_ENTRYMODE_PRODUCTCODE:
        if(productCode == null)
        {
          logger_.error("Product Code is missing !");
          return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
        }
        // A product code must be 1 to 4 characters long. An empty string is rejected as invalid,
        // while null is reported as missing.
        if((productCode.length() < 1) || (productCode.length() > 4))
        {
          logger_.error("Bad product code `" + productCode + "'");
          return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
        }
        // The leading "1" marks a product code, e.g. "42" becomes "142". This keeps it apart from
        // an EAN in the same field.
        c3Cmde.setcPanPadR("1" + productCode);
        break;
    }

    // zData goes to user data 1 and replyId to user data 2, each only when non-null.
    if(zData != null) { c3Cmde.setcUserData1(zData); }
    if(replyId != null) { c3Cmde.setcUserData2(replyId); }

    return processC3Cmde(c3Cmde);
  }

  /**
   * Build and process a C3 STEP for the IPS operation: <code>topupDebitEan13</code>.
   * 
   * @param gcmNumber <i>Gift card number.</i>
   * @param operationTag <i>Operation Tag.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param ean <i>EAN.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3IpsTopUpDebitEan13(String gcmNumber,
    String operationTag, String originTicket,
    String ean, String zData, String replyId)
  {
    // A debit by EAN sends amount 0 and currency "000". The caller gives no amount.
    return processC3IpsOperation(IpsServices.IPS_SERVICE_TOPUP,
                                 IpsOperations.IPS_OPERATION_DEBIT,
                                 IpsEntryModes.IPS_ENTRYMODE_EAN13,
                                 gcmNumber, operationTag, 0, "000",
                                 originTicket, null,
                                 null, null, null, null, ean,
                                 null, zData, replyId, null);
  }

  /**
   * Build and process a C3 STEP for the IPS operation: <code>topupDebitProductCode</code>.
   * 
   * @param gcmNumber <i>Gift card number.</i>
   * @param operationTag <i>Operation Tag.</i>
   * @param amount <i>Amount.</i>
   * @param currency <i>Currency.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param productCode <i>Product Code.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3IpsTopUpDebitProductCode(String gcmNumber,
    String operationTag, long amount, String currency, String originTicket,
    String productCode, String zData, String replyId)
  {
    return processC3IpsOperation(IpsServices.IPS_SERVICE_TOPUP,
                                 IpsOperations.IPS_OPERATION_DEBIT,
                                 IpsEntryModes.IPS_ENTRYMODE_PRODUCTCODE,
                                 gcmNumber, operationTag, amount, currency,
                                 originTicket, null,
                                 null, null, null, null, null, productCode, zData, replyId, null);
  }

  /**
   * Returns null and logs an error when any of the three values is null. The callers turn null
   * into a missing-parameter error before building a command. When all are present, the three tags
   * are concatenated in a fixed order: serial number, sale time, download time.
   */
  private String encodeC3IpsTopUpOriginalInfo(String originTicket,
                                              String dateTimeSale, String dateTimeDownload)
  {
    String specificData = null;

    if((originTicket != null) && (dateTimeSale != null) && (dateTimeDownload != null))
    {
      // Starts from "" rather than null, so the first += does not prepend the text "null".
      specificData = "";
      specificData += JC3ApiC3Tags.setTag(JC3ApiC3Tags.C3TAG_IPS_SERIAL_NUMBER, originTicket);
      specificData += JC3ApiC3Tags.setTag(JC3ApiC3Tags.C3TAG_IPS_DATE_TIME_SALE, dateTimeSale);
      specificData += JC3ApiC3Tags.setTag(JC3ApiC3Tags.C3TAG_IPS_DATE_TIME_DOWNLOAD, dateTimeDownload);
    }
    else
    {
      logger_.error("Missing original sale information to process operation !");
    }

    return specificData;
  }

  /**
   * Build and process a C3 STEP for the IPS operation: <code>topupRefundEan13</code>.
   * 
   * @param gcmNumber <i>Gift card number.</i>
   * @param operationTag <i>Operation Tag.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param ean <i>EAN.</i>
   * @param ticket <i>Serial number of the original sale.</i>
   * @param dateTimeSale <i>Date and time of the original sale.</i>
   * @param dateTimeDownload <i>Date and time of the original download.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3IpsTopUpRefundEan13(String gcmNumber,
    String operationTag, String originTicket,
    String ean, String ticket, String dateTimeSale, String dateTimeDownload,
    String zData, String replyId)
  {
    // ticket is the serial number of the original sale, not originTicket. The check runs first, so
    // a missing value returns an error before any command is built.
    String specificData = encodeC3IpsTopUpOriginalInfo(ticket, dateTimeSale, dateTimeDownload);
    if(specificData == null)
    {
      return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
    }

    // A void by EAN sends amount 0 and currency "000", like the EAN debit.
    return processC3IpsOperation(IpsServices.IPS_SERVICE_TOPUP,
                                 IpsOperations.IPS_OPERATION_VOID,
                                 IpsEntryModes.IPS_ENTRYMODE_EAN13,
                                 gcmNumber, operationTag, 0, "000",
                                 originTicket, null,
                                 null, null, null, null, ean,
                                 null, zData, replyId, specificData);
  }

  /**
   * Build and process a C3 STEP for the IPS operation: <code>topupRefundProductCode</code>.
   * 
   * @param gcmNumber <i>Gift card number.</i>
   * @param operationTag <i>Operation Tag.</i>
   * @param amount <i>Amount.</i>
   * @param currency <i>Currency.</i>
   * @param originTicket <i>Ticket number.</i>
   * @param productCode <i>Product Code.</i>
   * @param ticket <i>Serial number of the original sale.</i>
   * @param dateTimeSale <i>Date and time of the original sale.</i>
   * @param dateTimeDownload <i>Date and time of the original download.</i>
   * @param zData <i>Private ZData.</i>
   * @param replyId <i>Terminal Reply Id.</i>
   * @return A new C3 response. @see {@link JC3ApiC3Rspn}.
   */
  public JC3ApiC3Rspn processC3IpsTopUpRefundProductCode(String gcmNumber,
    String operationTag, long amount, String currency, String originTicket,
    String productCode, String ticket, String dateTimeSale, String dateTimeDownload,
    String zData, String replyId)
  {
    String specificData = encodeC3IpsTopUpOriginalInfo(ticket, dateTimeSale, dateTimeDownload);
    if(specificData == null)
    {
      return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
    }

    // A void by product code sends the caller's amount and currency, like the product-code debit.
    return processC3IpsOperation(IpsServices.IPS_SERVICE_TOPUP,
                                 IpsOperations.IPS_OPERATION_VOID,
                                 IpsEntryModes.IPS_ENTRYMODE_PRODUCTCODE,
                                 gcmNumber, operationTag, amount, currency,
                                 originTicket, null,
                                 null, null, null, null, null,
                                 productCode, zData, replyId, specificData);
  }

	// //////////////////////////////////////////////////////////
	// IPS topup API operations
	// //////////////////////////////////////////////////////////

	/**
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param ticketNumber
	 * @param eanCode
	 * @param serialNumber
	 * @param saleDateTime
	 * @param downloadDateTime
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3IpsTopUpDuplicataEan13(String terminalId, String operatorId, String ticketNumber, String eanCode, String serialNumber, String saleDateTime, String downloadDateTime, String userData1,
			String userData2)
	{
		// Build original info
		String c3CmdeOriginalInfo = encodeC3IpsTopUpOriginalInfo(serialNumber, saleDateTime, downloadDateTime);
		// A null original info means the sale values were missing. The error is returned and no
		// IPS command is sent.
		if (c3CmdeOriginalInfo == null)
		{
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
		}

		// Send C3 command
		return processC3IpsOperation(IpsServices.IPS_SERVICE_TOPUP, IpsOperations.IPS_OPERATION_DUPLICATA, IpsEntryModes.IPS_ENTRYMODE_EAN13, terminalId, operatorId, 0L, "000", ticketNumber,
				null, null, null, null, null, eanCode, null, userData1, userData2, c3CmdeOriginalInfo);
	}

	/**
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param amount
	 * @param currency
	 *            (ISO 4217 3 digits)
	 * @param ticketNumber
	 * @param productCode
	 * @param serialNumber
	 * @param saleDateTime
	 * @param downloadDateTime
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3IpsTopUpDuplicataProductCode(String terminalId, String operatorId, long amount, String currency, String ticketNumber, String productCode, String serialNumber,
			String saleDateTime, String downloadDateTime, String userData1, String userData2)
	{
		// Build original info
		String c3CmdeOriginalInfo = encodeC3IpsTopUpOriginalInfo(serialNumber, saleDateTime, downloadDateTime);
		// Same rule as the EAN13 duplicata: no IPS command is sent without the original sale
		// values.
		if (c3CmdeOriginalInfo == null)
		{
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
		}

		// Send C3 command
		return processC3IpsOperation(IpsServices.IPS_SERVICE_TOPUP, IpsOperations.IPS_OPERATION_DUPLICATA, IpsEntryModes.IPS_ENTRYMODE_PRODUCTCODE, terminalId, operatorId, amount, currency, ticketNumber, null,
				null, null, null, null, null, productCode, userData1, userData2, c3CmdeOriginalInfo);
	}

	// //////////////////////////////////////////////////////////
	// C3 VAS common API operations
	// C3 generic VAS callback method : processC3VasOperation(...)
	// //////////////////////////////////////////////////////////

	/**
	 * 
	 * @param vasService
	 * @param vasOperation
	 * @param vasEntryMode
	 * @param terminalId
	 * @param operatorId
	 * @param amount
	 * @param currency
	 *            (ISO 4217 3 digits)
	 * @param ticketNumber
	 * @param dossierNumber
	 * @param pan
	 * @param expiryDate
	 * @param cryptoVad
	 * @param iso2
	 * @param eanCode
	 * @param productCode
	 * @param userData1
	 * @param userData2
	 * @param c3CmdeTags
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	protected JC3ApiC3Rspn processC3VasOperation(VasServices vasService, VasOperations vasOperation, VasEntryModes vasEntryMode, String terminalId, String operatorId, long amount, String currency,
			String ticketNumber, String dossierNumber, String pan, String expiryDate, String cryptoVad, String iso2, String eanCode, String productCode, String userData1, String userData2,
			List<JC3ApiC3TagValue> c3CmdeTags)
	{
		JC3ApiC3Cmde c3Cmde;
		JC3ApiC3Rspn c3Rspn;
		C3TenderTypes c3TenderType;
		JC3ApiConstants.VasQRCodeWallets vasQRCodeWallet;

		// vasService, vasOperation and vasEntryMode must be non-null, because their labels are
		// read before any validation.
		logger_.info("VAS " + vasService.getLabel() + " / " + vasOperation.getLabel() + " / " + vasEntryMode.getLabel());

		// Build C3 command
		c3Operation_ = C3Operations.C3_OPERATION_GENERIC_OPERATION;
		// Caller tags can only travel in extended mode, so the request fails here before any
		// command is built. Every refund and duplicata wrapper passes a tag list, so in
		// non-extended mode they all end with the BAD_C3API_EXTENDED_MODE error.
		if (c3CmdeTags != null && c3ApiNotExtended(c3Operation_, null))
		{
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE);
		}
		c3Cmde = getC3Cmde(terminalId, operatorId, c3Operation_);
		// Tags are attached only when getC3Cmde returned the extended command type; on a plain
		// command the list is not added here.
		if (c3CmdeTags != null && c3Cmde instanceof JC3ApiC3CmdeExt)
		{
			JC3ApiC3CmdeExt.splitMultipleTags((JC3ApiC3CmdeExt) c3Cmde, c3CmdeTags, logger_);
		}
		// A false result from the X channel step is reported with the same extended mode error
		// code as the tag check above.
		if (!addXChannelInfo(c3Cmde)) // X channel
		{
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE);
		}
		// C3 Option
		c3Cmde.setcOption(vasService.getId());
		// C3 Tender type
		switch (vasService)
		{
		case VAS_SERVICE_BNPL: // Specific case : BNPL service
			c3TenderType = C3TenderTypes.C3_TENDERTYPE_BPL;
			break;
		default: // Default case
			c3TenderType = C3TenderTypes.C3_TENDERTYPE_VAS;
			break;
		}
		// The tender type sent is the service's tender type followed by the operation code. BNPL
		// is the only service mapped to a tender type other than VAS.
		c3Cmde.setcTenderType(c3TenderType.getTenderType() + vasOperation.getOp());
		// Amount
		if (amount != -1L) // Amount
		{
			// -1 is the sentinel that leaves the amount unset. The wrappers for operations without
			// an amount pass 0 with currency "000", so a zero amount is still sent.
			c3Cmde.setcAmount(JC3ApiUtils.formatN12l(amount));
		}
		// Currency ISO 4217
		if (currency != null)
		{
			c3Cmde.setcCurrency(currency);
		}
		// Ticket number
		if (ticketNumber != null)
		{
			c3Cmde.setcNumTicket(ticketNumber);
		}
		// Dossier number
		if (dossierNumber != null)
		{
			c3Cmde.setcNumDossier(dossierNumber);
		}
		// Customer present
		c3Cmde.setcCustomerPresent(customerPresent_ ? "1" : "0");
		// Entry mode
		c3Cmde.setcReaderType(vasEntryMode.getEntryMode());

		// Specific C3 PAN/ISO2/EAN/ProductCode for MANUAL, MAGSTRIPE, EAN8, EAN13, EAN128, PRODUCT CODE
		switch (vasEntryMode)
		{
		case VAS_ENTRYMODE_MANUAL:
			// Manual entry requires a PAN. The expiry date and crypto value are set only when
			// given.
			if (pan == null)
			{
				logger_.error("PAN is missing !");
				return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
			}
			else
			{
				c3Cmde.setcPan(pan);
			}
			if (expiryDate != null)
			{
				c3Cmde.setcDateFinValidite(expiryDate);
			}
			if (cryptoVad != null)
			{
				c3Cmde.setcCryptoVAD(cryptoVad);
			}
			break;
		case VAS_ENTRYMODE_MAGSTRIPE:
			if (iso2 == null)
			{
				logger_.error("ISO2 is missing !");
				return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
			}
			else
			{
				// The magstripe track is framed to begin with "1" and end with "?", so raw data
				// "ABC" is sent as "1ABC?" and an already framed "1ABC?" goes through unchanged.
				// Only the first and last characters are tested, so data whose first character is
				// already "1" gets no prefix.
				if (!iso2.startsWith("1"))
				{
					iso2 = "1" + iso2;
				}
				if (!iso2.endsWith("?"))
				{
					iso2 = iso2 + "?";
				}
				c3Cmde.setcIso2(iso2);
			}
			break;
		case VAS_ENTRYMODE_EAN8:
		case VAS_ENTRYMODE_EAN13:
			if (eanCode == null)
			{
				logger_.error("EAN is missing !");
				return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
			}
			// Only the length is checked against the entry mode, 8 for EAN8 and 13 for EAN13. The
			// characters themselves are passed through as given.
			if ((vasEntryMode == VasEntryModes.VAS_ENTRYMODE_EAN8 && eanCode.length() != 8) || (vasEntryMode == VasEntryModes.VAS_ENTRYMODE_EAN13 && eanCode.length() != 13))
			{
				logger_.error("Bad EAN `" + eanCode + "'");
				return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
			}
			// A leading "0" marks the value as an EAN. A 13-digit EAN becomes a 14-character
			// value, and an 8-digit EAN becomes 9 characters.
			c3Cmde.setcPanPadR("0" + eanCode);
			break;
		case VAS_ENTRYMODE_EAN128:
			// In EAN128 mode the code can only arrive through c3CmdeTags; the eanCode argument is
			// not read. The check just requires a tag list to be present.
			if (c3CmdeTags == null)
			{
				logger_.error("EAN128 is missing !");
				return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
			}
			break;
		case VAS_ENTRYMODE_PRODUCTCODE:
			if (productCode == null)
			{
				logger_.error("Product Code is missing !");
				return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
			}
			// The product code must be 1 to 4 characters. An empty string is rejected as invalid
			// rather than as missing.
			if (productCode.length() < 1 || productCode.length() > 4)
			{
				logger_.error("Bad product code `" + productCode + "'");
				return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
			}
			// A leading "1" marks the value as a product code, so "12" is sent as "112".
			c3Cmde.setcPanPadR("1" + productCode);
			break;
		// These entry modes exist in the enum but are refused before anything is sent.
		case VAS_ENTRYMODE_NFC:
		case VAS_ENTRYMODE_QRCODE:
		case VAS_ENTRYMODE_PHONENUMBER:
			logger_.error("Entry Mode `" + vasEntryMode.getLabel() + "' not supported !");
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
		// With no entry mode, or any mode not listed, no card or product data is put in the
		// command.
		case VAS_ENTRYMODE_NONE:
		default:
			break;
		}

		// Optional user data
		if (userData1 != null)
		{
			c3Cmde.setcUserData1(userData1);
		}
		if (userData2 != null)
		{
			c3Cmde.setcUserData2(userData2);
		}

		// Send C3 command
		c3Rspn = processC3Cmde(c3Cmde);
		// The wallet lookup is only logged, and the response is returned unchanged. A null
		// response or an empty chosen option skips the lookup.
		if (vasService == VasServices.VAS_SERVICE_QRCODE_WALLET && c3Rspn != null && JC3ApiUtils.c3FieldNotEmpty(c3Rspn.getcOptionChoisie()))
		{
			vasQRCodeWallet = VasQRCodeWallets.findQRCodeWalletFromService(c3Rspn.getcOptionChoisie());
			if (vasQRCodeWallet != null)
			{
				logger_.info("C3 selected VAS QR Code Wallet : " + vasQRCodeWallet.getLabel());
			}
		}

		// This can be null when processC3Cmde returns null, as the check above allows.
		return c3Rspn;
	}

	/**
	 * 
	 * @param vasService
	 * @param terminalId
	 * @param operatorId
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasServiceEnable(VasServices vasService, String terminalId, String operatorId, String userData1, String userData2)
	{
		// Enable and disable send no card data, amount 0 and currency "000".
		return processC3VasOperation(vasService, VasOperations.VAS_OPERATION_ENABLE_SERVICE, VasEntryModes.VAS_ENTRYMODE_NONE, terminalId, operatorId, 0L, "000", null, null, null, null, null,
				null, null, null, userData1, userData2, null);
	}

	/**
	 * 
	 * @param vasService
	 * @param terminalId
	 * @param operatorId
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasServiceDisable(VasServices vasService, String terminalId, String operatorId, String userData1, String userData2)
	{
		return processC3VasOperation(vasService, VasOperations.VAS_OPERATION_DISABLE_SERVICE, VasEntryModes.VAS_ENTRYMODE_NONE, terminalId, operatorId, 0L, "000", null, null, null, null,
				null, null, null, null, userData1, userData2, null);
	}

	// //////////////////////////////////////////////////////////
	// VAS top-up API operations
	// //////////////////////////////////////////////////////////

	/**
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param ticketNumber
	 * @param eanCode
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasTopUpDebitEan13(String terminalId, String operatorId, String ticketNumber, String eanCode, String userData1, String userData2)
	{
		// The EAN13 debit takes no amount from the caller, so it sends 0 with "000". The product
		// code variant below uses the caller's amount.
		return processC3VasOperation(VasServices.VAS_SERVICE_TOPUP, VasOperations.VAS_OPERATION_DEBIT, VasEntryModes.VAS_ENTRYMODE_EAN13, terminalId, operatorId, 0L, "000", ticketNumber,
				null, null, null, null, null, eanCode, null, userData1, userData2, null);
	}

	/**
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param amount
	 * @param currency
	 *            (ISO 4217 3 digits)
	 * @param ticketNumber
	 * @param productCode
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasTopUpDebitProductCode(String terminalId, String operatorId, long amount, String currency, String ticketNumber, String productCode, String userData1, String userData2)
	{
		// The product code must be 1 to 4 characters or the call fails without sending.
		return processC3VasOperation(VasServices.VAS_SERVICE_TOPUP, VasOperations.VAS_OPERATION_DEBIT, VasEntryModes.VAS_ENTRYMODE_PRODUCTCODE, terminalId, operatorId, amount, currency, ticketNumber, null,
				null, null, null, null, null, productCode, userData1, userData2, null);
	}

	/**
	 * Build original sale info for VAS top-up refund and VAS top-up duplicata operations.
	 * 
	 * @param serialNumber
	 * @param saleDateTime
	 * @param downloadDateTime
	 * @return original info for VAS refund and duplicata operations : null in case of error
	 */
	private String encodeC3VasTopUpOriginalInfo(String serialNumber, String saleDateTime, String downloadDateTime)
	{
		String originalInfo, serialNumberTag, saleDateTag, downloadDateTag;

		// All three original sale values are required. A null here makes the caller return
		// MISSING_METHOD_PARAMETER without sending anything.
		if (serialNumber == null || saleDateTime == null || downloadDateTime == null)
		{
			logger_.error("Missing original sale information to process operation !");
			return null;
		}

		// Tags are appended in a fixed order: serial number, then sale date/time, then download
		// date/time.
		originalInfo = "";

		serialNumberTag = JC3ApiC3Tags.setTag(JC3ApiC3Tags.C3TAG_VAS_SERIAL_NUMBER, serialNumber);
		originalInfo += serialNumberTag;

		saleDateTag = JC3ApiC3Tags.setTag(JC3ApiC3Tags.C3TAG_VAS_DATE_TIME_SALE, saleDateTime);
		originalInfo += saleDateTag;

		downloadDateTag = JC3ApiC3Tags.setTag(JC3ApiC3Tags.C3TAG_VAS_DATE_TIME_DOWNLOAD, downloadDateTime);
		originalInfo += downloadDateTag;

		return originalInfo;
	}

	/**
	 * Process VAS top-up refund operation using EAN
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param ticketNumber
	 * @param eanCode
	 * @param serialNumber
	 * @param saleDateTime
	 * @param downloadDateTime
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasTopUpRefundEan13(String terminalId, String operatorId, String ticketNumber, String eanCode, String serialNumber, String saleDateTime, String downloadDateTime,
			String userData1, String userData2)
	{
		// Build original info
		String c3CmdeOriginalInfo = encodeC3VasTopUpOriginalInfo(serialNumber, saleDateTime, downloadDateTime);
		if (c3CmdeOriginalInfo == null)
		{
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
		}

		// C3 Tags
		List<JC3ApiC3TagValue> c3CmdeTags = new ArrayList<JC3ApiC3TagValue>();
		// The three original sale tags are packed into one application specific tag. A non-null
		// tag list makes processC3VasOperation require extended mode.
		c3CmdeTags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_C3CMDE_APPLICATION_SPECIFIC_TAG, c3CmdeOriginalInfo));

		return processC3VasOperation(VasServices.VAS_SERVICE_TOPUP, VasOperations.VAS_OPERATION_REFUND, VasEntryModes.VAS_ENTRYMODE_EAN13, terminalId, operatorId, 0L, "000", ticketNumber,
				null, null, null, null, null, eanCode, null, userData1, userData2, c3CmdeTags);
	}

	/**
	 * Process VAS top-up refund operation using product code
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param amount
	 * @param currency
	 *            (ISO 4217 3 digits)
	 * @param ticketNumber
	 * @param productCode
	 * @param serialNumber
	 * @param saleDateTime
	 * @param downloadDateTime
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasTopUpRefundProductCode(String terminalId, String operatorId, long amount, String currency, String ticketNumber, String productCode, String serialNumber,
			String saleDateTime, String downloadDateTime, String userData1, String userData2)
	{
		// Build original info
		String c3CmdeOriginalInfo = encodeC3VasTopUpOriginalInfo(serialNumber, saleDateTime, downloadDateTime);
		if (c3CmdeOriginalInfo == null)
		{
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
		}

		// C3 Tags
		List<JC3ApiC3TagValue> c3CmdeTags = new ArrayList<JC3ApiC3TagValue>();
		// Same packing as the EAN refund. Here the amount and currency come from the caller
		// instead of the fixed 0 and "000".
		c3CmdeTags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_C3CMDE_APPLICATION_SPECIFIC_TAG, c3CmdeOriginalInfo));

		return processC3VasOperation(VasServices.VAS_SERVICE_TOPUP, VasOperations.VAS_OPERATION_REFUND, VasEntryModes.VAS_ENTRYMODE_PRODUCTCODE, terminalId, operatorId, amount, currency, ticketNumber, null,
				null, null, null, null, null, productCode, userData1, userData2, c3CmdeTags);
	}

	/**
	 * Process VAS top-up duplicata operation using EAN
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param ticketNumber
	 * @param eanCode
	 * @param serialNumber
	 * @param saleDateTime
	 * @param downloadDateTime
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasTopUpDuplicataEan13(String terminalId, String operatorId, String ticketNumber, String eanCode, String serialNumber, String saleDateTime, String downloadDateTime,
			String userData1, String userData2)
	{
		// Build original info
		String c3CmdeOriginalInfo = encodeC3VasTopUpOriginalInfo(serialNumber, saleDateTime, downloadDateTime);
		if (c3CmdeOriginalInfo == null)
		{
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
		}

		// C3 Tags
		List<JC3ApiC3TagValue> c3CmdeTags = new ArrayList<JC3ApiC3TagValue>();
		// Duplicata carries the same original sale tag as the refund; only the operation code
		// differs.
		c3CmdeTags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_C3CMDE_APPLICATION_SPECIFIC_TAG, c3CmdeOriginalInfo));

		return processC3VasOperation(VasServices.VAS_SERVICE_TOPUP, VasOperations.VAS_OPERATION_DUPLICATA, VasEntryModes.VAS_ENTRYMODE_EAN13, terminalId, operatorId, 0L, "000", ticketNumber,
				null, null, null, null, null, eanCode, null, userData1, userData2, c3CmdeTags);
	}

	/**
	 * Process VAS top-up duplicata operation using product code
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param amount
	 * @param currency
	 *            (ISO 4217 3 digits)
	 * @param ticketNumber
	 * @param productCode
	 * @param serialNumber
	 * @param saleDateTime
	 * @param downloadDateTime
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasTopUpDuplicataProductCode(String terminalId, String operatorId, long amount, String currency, String ticketNumber, String productCode, String serialNumber,
			String saleDateTime, String downloadDateTime, String userData1, String userData2)
	{
		// Build original info
		String c3CmdeOriginalInfo = encodeC3VasTopUpOriginalInfo(serialNumber, saleDateTime, downloadDateTime);
		if (c3CmdeOriginalInfo == null)
		{
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
		}

		// C3 Tags
		List<JC3ApiC3TagValue> c3CmdeTags = new ArrayList<JC3ApiC3TagValue>();
		// Same original sale tag as the other top-up refund and duplicata operations.
		c3CmdeTags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_C3CMDE_APPLICATION_SPECIFIC_TAG, c3CmdeOriginalInfo));

		// The product code goes in the product code slot, so the 1 to 4 character rule applies.
		return processC3VasOperation(VasServices.VAS_SERVICE_TOPUP, VasOperations.VAS_OPERATION_DUPLICATA, VasEntryModes.VAS_ENTRYMODE_PRODUCTCODE, terminalId, operatorId, amount, currency, ticketNumber,
				null, null, null, null, null, null, productCode, userData1, userData2, c3CmdeTags);
	}

	// //////////////////////////////////////////////////////////
	// VAS gift-card API operations
	// //////////////////////////////////////////////////////////

	/**
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param amount
	 * @param currency
	 *            (ISO 4217 3 digits)
	 * @param ticketNumber
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasGiftCardActivation(String terminalId, String operatorId, long amount, String currency, String ticketNumber, String userData1, String userData2)
	{
		// Activation without card data: entry mode NONE puts no PAN or track in the command.
		return processC3VasOperation(VasServices.VAS_SERVICE_GIFTCARD, VasOperations.VAS_OPERATION_ACTIVATION, VasEntryModes.VAS_ENTRYMODE_NONE, terminalId, operatorId, amount, currency, ticketNumber, null,
				null, null, null, null, null, null, userData1, userData2, null);
	}

	/**
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param amount
	 * @param currency
	 *            (ISO 4217 3 digits)
	 * @param ticketNumber
	 * @param pan
	 * @param expiryDate
	 * @param cryptoVad
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasGiftCardActivationPan(String terminalId, String operatorId, long amount, String currency, String ticketNumber, String pan, String expiryDate, String cryptoVad,
			String userData1, String userData2)
	{
		// A null PAN fails with MISSING_METHOD_PARAMETER; the expiry date and crypto value may be
		// null.
		return processC3VasOperation(VasServices.VAS_SERVICE_GIFTCARD, VasOperations.VAS_OPERATION_ACTIVATION, VasEntryModes.VAS_ENTRYMODE_MANUAL, terminalId, operatorId, amount, currency, ticketNumber, null,
				pan, expiryDate, cryptoVad, null, null, null, userData1, userData2, null);
	}

	/**
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param amount
	 * @param currency
	 *            (ISO 4217 3 digits)
	 * @param ticketNumber
	 * @param iso2
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasGiftCardActivationIso2(String terminalId, String operatorId, long amount, String currency, String ticketNumber, String iso2, String userData1, String userData2)
	{
		// The track is framed with "1" and "?" if those are absent.
		return processC3VasOperation(VasServices.VAS_SERVICE_GIFTCARD, VasOperations.VAS_OPERATION_ACTIVATION, VasEntryModes.VAS_ENTRYMODE_MAGSTRIPE, terminalId, operatorId, amount, currency,
				ticketNumber, null, null, null, null, iso2, null, null, userData1, userData2, null);
	}

	/**
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param ticketNumber
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasGiftCardDeactivation(String terminalId, String operatorId, String ticketNumber, String userData1, String userData2)
	{
		// Deactivation carries no amount, so it sends 0 with "000".
		return processC3VasOperation(VasServices.VAS_SERVICE_GIFTCARD, VasOperations.VAS_OPERATION_DEACTIVATION, VasEntryModes.VAS_ENTRYMODE_NONE, terminalId, operatorId, 0L, "000",
				ticketNumber, null, null, null, null, null, null, null, userData1, userData2, null);
	}

	/**
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param ticketNumber
	 * @param pan
	 * @param expiryDate
	 * @param cryptoVad
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasGiftCardDeactivationPan(String terminalId, String operatorId, String ticketNumber, String pan, String expiryDate, String cryptoVad, String userData1, String userData2)
	{
		return processC3VasOperation(VasServices.VAS_SERVICE_GIFTCARD, VasOperations.VAS_OPERATION_DEACTIVATION, VasEntryModes.VAS_ENTRYMODE_MANUAL, terminalId, operatorId, 0L, "000",
				ticketNumber, null, pan, expiryDate, cryptoVad, null, null, null, userData1, userData2, null);
	}

	/**
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param ticketNumber
	 * @param iso2
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasGiftCardDeactivationIso2(String terminalId, String operatorId, String ticketNumber, String iso2, String userData1, String userData2)
	{
		return processC3VasOperation(VasServices.VAS_SERVICE_GIFTCARD, VasOperations.VAS_OPERATION_DEACTIVATION, VasEntryModes.VAS_ENTRYMODE_MAGSTRIPE, terminalId, operatorId, 0L, "000",
				ticketNumber, null, null, null, null, iso2, null, null, userData1, userData2, null);
	}

	/**
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param ticketNumber
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasGiftCardBalance(String terminalId, String operatorId, String ticketNumber, String userData1, String userData2)
	{
		// A balance request carries no amount, so it sends 0 with "000".
		return processC3VasOperation(VasServices.VAS_SERVICE_GIFTCARD, VasOperations.VAS_OPERATION_BALANCE, VasEntryModes.VAS_ENTRYMODE_NONE, terminalId, operatorId, 0L, "000", ticketNumber,
				null, null, null, null, null, null, null, userData1, userData2, null);
	}

	/**
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param ticketNumber
	 * @param pan
	 * @param expiryDate
	 * @param cryptoVad
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasGiftCardBalancePan(String terminalId, String operatorId, String ticketNumber, String pan, String expiryDate, String cryptoVad, String userData1, String userData2)
	{
		return processC3VasOperation(VasServices.VAS_SERVICE_GIFTCARD, VasOperations.VAS_OPERATION_BALANCE, VasEntryModes.VAS_ENTRYMODE_MANUAL, terminalId, operatorId, 0L, "000",
				ticketNumber, null, pan, expiryDate, cryptoVad, null, null, null, userData1, userData2, null);
	}

	/**
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param ticketNumber
	 * @param iso2
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasGiftCardBalanceIso2(String terminalId, String operatorId, String ticketNumber, String iso2, String userData1, String userData2)
	{
		return processC3VasOperation(VasServices.VAS_SERVICE_GIFTCARD, VasOperations.VAS_OPERATION_BALANCE, VasEntryModes.VAS_ENTRYMODE_MAGSTRIPE, terminalId, operatorId, 0L, "000",
				ticketNumber, null, null, null, null, iso2, null, null, userData1, userData2, null);
	}

	/**
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param amount
	 * @param currency
	 *            (ISO 4217 3 digits)
	 * @param ticketNumber
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasGiftCardDebit(String terminalId, String operatorId, long amount, String currency, String ticketNumber, String userData1, String userData2)
	{
		// Debit uses the caller's amount; -1 would leave the amount field unset.
		return processC3VasOperation(VasServices.VAS_SERVICE_GIFTCARD, VasOperations.VAS_OPERATION_DEBIT, VasEntryModes.VAS_ENTRYMODE_NONE, terminalId, operatorId, amount, currency, ticketNumber, null,
				null, null, null, null, null, null, userData1, userData2, null);
	}

	/**
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param amount
	 * @param currency
	 *            (ISO 4217 3 digits)
	 * @param ticketNumber
	 * @param pan
	 * @param expiryDate
	 * @param cryptoVad
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasGiftCardDebitPan(String terminalId, String operatorId, long amount, String currency, String ticketNumber, String pan, String expiryDate, String cryptoVad,
			String userData1, String userData2)
	{
		return processC3VasOperation(VasServices.VAS_SERVICE_GIFTCARD, VasOperations.VAS_OPERATION_DEBIT, VasEntryModes.VAS_ENTRYMODE_MANUAL, terminalId, operatorId, amount, currency, ticketNumber, null,
				pan, expiryDate, cryptoVad, null, null, null, userData1, userData2, null);
	}

	/**
	 * 
	 * @param terminalId
	 * @param operatorId
	 * @param amount
	 * @param currency
	 *            (ISO 4217 3 digits)
	 * @param ticketNumber
	 * @param iso2
	 * @param userData1
	 * @param userData2
	 * @return C3 callback response (JC3ApiC3Rspn)
	 */
	public JC3ApiC3Rspn processC3VasGiftCardDebitIso2(String terminalId, String operatorId, long amount, String currency, String ticketNumber, String iso2, String userData1, String userData2)
	{
		return processC3VasOperation(VasServices.VAS_SERVICE_GIFTCARD, VasOperations.VAS_OPERATION_DEBIT, VasEntryModes.VAS_ENTRYMODE_MAGSTRIPE, terminalId, operatorId, amount, currency,
				ticketNumber, null, null, null, null, iso2, null, null, userData1, userData2, null);
	}
    /**
     * PROCESS C3 VAS GIFTCARD REFUND
     *
     * @param cardAuthor  C3 Merchant number
     * @param cardTerId   C3 Terminal number
     * @param cardAmount  Number of cents for the VAS operation
     * @param transId     Agent transaction ID
     * @param hostTransId Host transaction ID
     * @param nFU1Amount  Number of pre-paid cents before the VAS operation
     * @param nFU2Amount  Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasGiftCardRefund(String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String nFU1Amount, String nFU2Amount) {

        // Arguments to processC3VasOperation are positional and mostly String. After the amount
        // they are: agent transaction ID, host transaction ID, original transaction ID, PAN,
        // expiry date, CVV, track 2, two slots that every method here leaves null, the two
        // pre-paid amounts, and the additional data list. Moving a value by one slot still
        // compiles but sends it in the wrong field. This refund has entry mode NONE, so every card
        // data slot stays null.
        return processC3VasOperation(
            VasServices.VAS_SERVICE_GIFTCARD,
            VasOperations.VAS_OPERATION_REFUND,
            VasEntryModes.VAS_ENTRYMODE_NONE,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            null);
    }

    /**
     * PROCESS C3 VAS GIFTCARD REFUND WITH PAN (MANUAL ENTRY MODE)
     *
     * @param cardAuthor  C3 Merchant number
     * @param cardTerId   C3 Terminal number
     * @param cardAmount  Number of cents for the VAS operation
     * @param transId     Agent transaction ID
     * @param hostTransId Host transaction ID
     * @param szPan       PAN
     * @param expDate     Card expiry date
     * @param cvv         Card verification value
     * @param nFU1Amount  Number of pre-paid cents before the VAS operation
     * @param nFU2Amount  Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasGiftCardRefundPan(String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String szPan, String expDate,
            String cvv, String nFU1Amount, String nFU2Amount) {

        // Manual entry fills the PAN, expiry date and CVV slots. Track 2 stays null.
        return processC3VasOperation(
            VasServices.VAS_SERVICE_GIFTCARD,
            VasOperations.VAS_OPERATION_REFUND,
            VasEntryModes.VAS_ENTRYMODE_MANUAL,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            null,
            szPan,
            expDate,
            cvv,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            null);
    }

    /**
     * PROCESS C3 VAS GIFTCARD REFUND WITH TRACK2 (SWIPE ENTRY MODE)
     *
     * @param cardAuthor  C3 Merchant number
     * @param cardTerId   C3 Terminal number
     * @param cardAmount  Number of cents for the VAS operation
     * @param transId     Agent transaction ID
     * @param hostTransId Host transaction ID
     * @param cardTrack2  Track 2 raw data
     * @param nFU1Amount  Number of pre-paid cents before the VAS operation
     * @param nFU2Amount  Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasGiftCardRefundIso2(String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String cardTrack2, String nFU1Amount, String nFU2Amount) {

        // Swipe entry fills only the track 2 slot. The PAN, expiry and CVV slots stay null.
        return processC3VasOperation(
            VasServices.VAS_SERVICE_GIFTCARD,
            VasOperations.VAS_OPERATION_REFUND,
            VasEntryModes.VAS_ENTRYMODE_MAGSTRIPE,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            null,
            null,
            null,
            null,
            cardTrack2,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            null);
    }

    /**
     * PROCESS C3 VAS GIFTCARD CANCELLATION
     *
     * @param cardAuthor  C3 Merchant number
     * @param cardTerId   C3 Terminal number
     * @param cardAmount  Number of cents for the VAS operation
     * @param transId     Agent transaction ID
     * @param hostTransId Host transaction ID
     * @param saleTrsId   Agent transaction ID of the operation to cancel
     * @param nFU1Amount  Number of pre-paid cents before the VAS operation
     * @param nFU2Amount  Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasGiftCardCancellation(String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String saleTrsId, String nFU1Amount, String nFU2Amount) {

        // A cancellation puts saleTrsId in the original transaction ID slot. That slot is the only
        // thing linking it to the operation being voided.
        return processC3VasOperation(
            VasServices.VAS_SERVICE_GIFTCARD,
            VasOperations.VAS_OPERATION_VOID,
            VasEntryModes.VAS_ENTRYMODE_NONE,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            saleTrsId,
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            null);
    }

    /**
     * PROCESS C3 VAS GIFTCARD CANCELLATION WITH PAN (MANUAL ENTRY MODE)
     *
     * @param cardAuthor  C3 Merchant number
     * @param cardTerId   C3 Terminal number
     * @param cardAmount  Number of cents for the VAS operation
     * @param transId     Agent transaction ID
     * @param hostTransId Host transaction ID
     * @param saleTrsId   Agent transaction ID of the operation to cancel
     * @param szPan       PAN
     * @param expDate     Card expiry date
     * @param cvv         Card verification value
     * @param nFU1Amount  Number of pre-paid cents before the VAS operation
     * @param nFU2Amount  Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasGiftCardCancellationPan(String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String saleTrsId, String szPan,
            String expDate, String cvv, String nFU1Amount, String nFU2Amount) {

        // This is a manual-entry cancellation. saleTrsId goes in the original transaction slot,
        // and the PAN, expiry date and CVV go in the card data slots that follow it.
        return processC3VasOperation(
            VasServices.VAS_SERVICE_GIFTCARD,
            VasOperations.VAS_OPERATION_VOID,
            VasEntryModes.VAS_ENTRYMODE_MANUAL,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            saleTrsId,
            szPan,
            expDate,
            cvv,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            null);
    }

    /**
     * PROCESS C3 VAS GIFTCARD CANCELLATION WITH TRACK2 (SWIPE ENTRY MODE)
     *
     * @param cardAuthor  C3 Merchant number
     * @param cardTerId   C3 Terminal number
     * @param cardAmount  Number of cents for the VAS operation
     * @param transId     Agent transaction ID
     * @param hostTransId Host transaction ID
     * @param saleTrsId   Agent transaction ID of the operation to cancel
     * @param cardTrack2  Track 2 raw data
     * @param nFU1Amount  Number of pre-paid cents before the VAS operation
     * @param nFU2Amount  Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasGiftCardCancellationIso2(String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String saleTrsId, String cardTrack2,
            String nFU1Amount, String nFU2Amount) {

        // This is a swipe cancellation. saleTrsId goes in the original transaction slot and track
        // 2 in its own slot. The manual-entry slots stay null.
        return processC3VasOperation(
            VasServices.VAS_SERVICE_GIFTCARD,
            VasOperations.VAS_OPERATION_VOID,
            VasEntryModes.VAS_ENTRYMODE_MAGSTRIPE,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            saleTrsId,
            null,
            null,
            null,
            cardTrack2,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            null);
    }

    /**
     * PROCESS C3 VAS GIFTCARD RELOAD
     *
     * @param cardAuthor  C3 Merchant number
     * @param cardTerId   C3 Terminal number
     * @param cardAmount  Number of cents for the VAS operation
     * @param transId     Agent transaction ID
     * @param hostTransId Host transaction ID
     * @param nFU1Amount  Number of pre-paid cents before the VAS operation
     * @param nFU2Amount  Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasGiftCardReload(String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String nFU1Amount, String nFU2Amount) {

        // A reload has entry mode NONE with no card data. It differs from the plain refund only in
        // the operation constant.
        return processC3VasOperation(
            VasServices.VAS_SERVICE_GIFTCARD,
            VasOperations.VAS_OPERATION_RELOAD,
            VasEntryModes.VAS_ENTRYMODE_NONE,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            null);
    }

    /**
     * PROCESS C3 VAS GIFTCARD RELOAD WITH PAN (MANUAL ENTRY MODE)
     *
     * @param cardAuthor  C3 Merchant number
     * @param cardTerId   C3 Terminal number
     * @param cardAmount  Number of cents for the VAS operation
     * @param transId     Agent transaction ID
     * @param hostTransId Host transaction ID
     * @param szPan       PAN
     * @param expDate     Card expiry date
     * @param cvv         Card verification value
     * @param nFU1Amount  Number of pre-paid cents before the VAS operation
     * @param nFU2Amount  Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasGiftCardReloadPan(String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String szPan, String expDate,
            String cvv, String nFU1Amount, String nFU2Amount) {

        // This is a manual-entry reload. The PAN, expiry date and CVV fill the same slots as in
        // the manual refund.
        return processC3VasOperation(
            VasServices.VAS_SERVICE_GIFTCARD,
            VasOperations.VAS_OPERATION_RELOAD,
            VasEntryModes.VAS_ENTRYMODE_MANUAL,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            null,
            szPan,
            expDate,
            cvv,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            null);
    }

    /**
     * PROCESS C3 VAS GIFTCARD RELOAD WITH TRACK2 (SWIPE ENTRY MODE)
     *
     * @param cardAuthor  C3 Merchant number
     * @param cardTerId   C3 Terminal number
     * @param cardAmount  Number of cents for the VAS operation
     * @param transId     Agent transaction ID
     * @param hostTransId Host transaction ID
     * @param cardTrack2  Track 2 raw data
     * @param nFU1Amount  Number of pre-paid cents before the VAS operation
     * @param nFU2Amount  Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasGiftCardReloadIso2(String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String cardTrack2, String nFU1Amount, String nFU2Amount) {

        // This is a swipe reload. Only the track 2 slot carries card data.
        return processC3VasOperation(
            VasServices.VAS_SERVICE_GIFTCARD,
            VasOperations.VAS_OPERATION_RELOAD,
            VasEntryModes.VAS_ENTRYMODE_MAGSTRIPE,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            null,
            null,
            null,
            null,
            cardTrack2,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            null);
    }

    /**
     * PROCESS C3 VAS COUPONING IMMEDIAT DISCOUNT
     *
     * @param cardAuthor  C3 Merchant number
     * @param cardTerId   C3 Terminal number
     * @param cardAmount  Number of cents for the VAS operation
     * @param transId     Agent transaction ID
     * @param hostTransId Host transaction ID
     * @param barCode     Coupon bar code
     * @param nFU1Amount  Number of pre-paid cents before the VAS operation
     * @param nFU2Amount  Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasCouponingImmediateDiscount(String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String barCode, String nFU1Amount, String nFU2Amount) {

        // The bar code is nested two deep. It is wrapped in the support-identifier tag, and that
        // result becomes the value of the application-specific tag. Keep this order so the host
        // finds the identifier inside the application-specific data.
        String barCodeTagValue = JC3ApiC3Tags.setTag(JC3ApiC3Tags.C3TAG_VAS_SUPPORT_IDENTIFIER, barCode);

        List<JC3ApiC3TagValue> addData = new ArrayList<>();
        addData.add( new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_C3CMDE_APPLICATION_SPECIFIC_TAG, barCodeTagValue));

        return processC3VasOperation(
            VasServices.VAS_SERVICE_COUPONING,
            VasOperations.VAS_OPERATION_IMMEDIATE_DISCOUNT,
            VasEntryModes.VAS_ENTRYMODE_EAN128,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            addData);
    }

    /**
     * PROCESS C3 VAS COUPONING DEFFERED DISCOUNT
     *
     * @param cardAuthor  C3 Merchant number
     * @param cardTerId   C3 Terminal number
     * @param cardAmount  Number of cents for the VAS operation
     * @param transId     Agent transaction ID
     * @param hostTransId Host transaction ID
     * @param barCode     Coupon bar code
     * @param nFU1Amount  Number of pre-paid cents before the VAS operation
     * @param nFU2Amount  Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasCouponingDeferredDiscount(String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String barCode, String nFU1Amount, String nFU2Amount) {

        // The bar code uses the same two-level wrapping as the immediate discount. Only the
        // operation differs between the two coupon methods.
        String barCodeTagValue = JC3ApiC3Tags.setTag(JC3ApiC3Tags.C3TAG_VAS_SUPPORT_IDENTIFIER, barCode);

        List<JC3ApiC3TagValue> addData = new ArrayList<>();
        addData.add( new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_C3CMDE_APPLICATION_SPECIFIC_TAG, barCodeTagValue));

        return processC3VasOperation(
            VasServices.VAS_SERVICE_COUPONING,
            VasOperations.VAS_OPERATION_DEFERRED_DISCOUNT,
            VasEntryModes.VAS_ENTRYMODE_EAN128,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            addData);
    }

    /**
     * PROCESS C3 VAS CHARITY ENABLE
     *
     * @param cardAuthor  C3 Merchant number
     * @param cardTerId   C3 Terminal number
     * @param transId     Agent transaction ID
     * @param hostTransId Host transaction ID
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasCharityEnable(String cardAuthor, String cardTerId, String transId,
            String hostTransId) {

        // Enabling a service takes no amount, pre-paid amounts or card data. Only the service and
        // the merchant, terminal and transaction identifiers are passed on.
        return processC3VasServiceEnable(
             VasServices.VAS_SERVICE_CHARITY,
             cardAuthor,
             cardTerId,
             transId,
             hostTransId);
    }

    /**
     * PROCESS C3 VAS CHARITY DISABLE
     *
     * @param cardAuthor  C3 Merchant number
     * @param cardTerId   C3 Terminal number
     * @param transId     Agent transaction ID
     * @param hostTransId Host transaction ID
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasCharityDisable(String cardAuthor, String cardTerId, String transId,
            String hostTransId) {

        // Disabling a service is the counterpart of enabling it and takes the same identifiers.
        return processC3VasServiceDisable(
             VasServices.VAS_SERVICE_CHARITY,
             cardAuthor,
             cardTerId,
             transId,
             hostTransId);
    }

    /**
     * PROCESS C3 VAS CHARITY DEBIT
     *
     * @param cardAuthor   C3 Merchant number
     * @param cardTerId    C3 Terminal number
     * @param cardAmount   Number of cents for the VAS operation
     * @param donationAmt  Number of cents for the donation
     * @param transId      Agent transaction ID
     * @param hostTransId  Host transaction ID
     * @param nFU1Amount   Number of pre-paid cents before the VAS operation
     * @param nFU2Amount   Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasCharityDebit(String cardAuthor, String cardTerId, long cardAmount,
            long donationAmt, String transId, String hostTransId, String nFU1Amount, String nFU2Amount) {

        List<JC3ApiC3TagValue> addData = new ArrayList<>();
        // The donation amount is sent in its own tag, separate from cardAmount. It is formatted
        // before being added, so the raw long is never placed in the tag.
        addData.add( new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_DONATION_AMOUNT, JC3ApiUtils.formatN12l(donationAmt)));

        return processC3VasOperation(
            VasServices.VAS_SERVICE_CHARITY,
            VasOperations.VAS_OPERATION_DEBIT,
            VasEntryModes.VAS_ENTRYMODE_NONE,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            addData);
    }

    /**
     * PROCESS C3 VAS CHARITY CANCELLATION
     *
     * @param cardAuthor   C3 Merchant number
     * @param cardTerId    C3 Terminal number
     * @param cardAmount   Number of cents for the VAS operation
     * @param donationAmt  Number of cents for the donation
     * @param transId      Agent transaction ID
     * @param hostTransId  Host transaction ID
     * @param saleTrsId    Agent transaction ID of the operation to cancel
     * @param nFU1Amount   Number of pre-paid cents before the VAS operation
     * @param nFU2Amount   Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasCharityCancellation(String cardAuthor, String cardTerId, long cardAmount,
            long donationAmt, String transId, String hostTransId, String saleTrsId, String nFU1Amount,
            String nFU2Amount) {

        List<JC3ApiC3TagValue> addData = new ArrayList<>();
        // The cancellation repeats the donation amount alongside saleTrsId. The voided operation
        // is described by both its reference and its donation.
        addData.add( new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_DONATION_AMOUNT, JC3ApiUtils.formatN12l(donationAmt)));

        return processC3VasOperation(
            VasServices.VAS_SERVICE_CHARITY,
            VasOperations.VAS_OPERATION_VOID,
            VasEntryModes.VAS_ENTRYMODE_NONE,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            saleTrsId,
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            addData);
    }

    /**
     * PROCESS C3 VAS CHARITY DUPLICATA
     *
     * @param cardAuthor   C3 Merchant number
     * @param cardTerId    C3 Terminal number
     * @param hostTransId  Host transaction ID
     * @param nFU1Amount   Number of pre-paid cents before the VAS operation
     * @param nFU2Amount   Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasCharityDuplicata(String cardAuthor, String cardTerId, String hostTransId,
            String nFU1Amount, String nFU2Amount) {

        // A duplicata has a fixed amount of 0 and a fixed agent transaction ID "000". Callers
        // cannot supply either value. The host transaction ID is the only caller-given reference
        // passed along.
        return processC3VasOperation(
            VasServices.VAS_SERVICE_CHARITY,
            VasOperations.VAS_OPERATION_DUPLICATA,
            VasEntryModes.VAS_ENTRYMODE_NONE,
            cardAuthor,
            cardTerId,
            0L, // amount 0 for duplicate
            "000",
            hostTransId,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            null);
    }

    /**
     * PROCESS C3 VAS GIFT CHEQUE DEBIT
     *
     * @param cardAuthor   C3 Merchant number
     * @param cardTerId    C3 Terminal number
     * @param cardAmount   Number of cents for the VAS operation
     * @param transId      Agent transaction ID
     * @param hostTransId  Host transaction ID
     * @param barCode      Cheque bar code
     * @param nFU1Amount   Number of pre-paid cents before the VAS operation
     * @param nFU2Amount   Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasGiftChequeDebit(String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String barCode, String nFU1Amount, String nFU2Amount) {

        // The cheque bar code is wrapped the same way as the coupon bar codes. The inner
        // support-identifier tag goes inside the application-specific tag.
        String barCodeTagValue = JC3ApiC3Tags.setTag(JC3ApiC3Tags.C3TAG_VAS_SUPPORT_IDENTIFIER, barCode);

        List<JC3ApiC3TagValue> addData = new ArrayList<>();
        addData.add( new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_C3CMDE_APPLICATION_SPECIFIC_TAG, barCodeTagValue));

        return processC3VasOperation(
            VasServices.VAS_SERVICE_GIFTCHEQUE,
            VasOperations.VAS_OPERATION_DEBIT,
            VasEntryModes.VAS_ENTRYMODE_EAN128,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            addData);
    }

    /**
     * PROCESS C3 VAS GIFT CHEQUE CANCELLATION
     *
     * @param cardAuthor   C3 Merchant number
     * @param cardTerId    C3 Terminal number
     * @param cardAmount   Number of cents for the VAS operation
     * @param transId      Agent transaction ID
     * @param hostTransId  Host transaction ID
     * @param saleTrsId    Agent transaction ID of the operation to cancel
     * @param barCode      Cheque bar code
     * @param nFU1Amount   Number of pre-paid cents before the VAS operation
     * @param nFU2Amount   Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasGiftChequeCancellation(String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String saleTrsId, String barCode, String nFU1Amount,
            String nFU2Amount) {

        // A cheque cancellation sends the bar code as well as saleTrsId. The host therefore
        // receives both the scanned cheque and the reference of the debit being voided.
        String barCodeTagValue = JC3ApiC3Tags.setTag(JC3ApiC3Tags.C3TAG_VAS_SUPPORT_IDENTIFIER, barCode);

        List<JC3ApiC3TagValue> addData = new ArrayList<>();
        addData.add( new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_C3CMDE_APPLICATION_SPECIFIC_TAG, barCodeTagValue));

        return processC3VasOperation(
            VasServices.VAS_SERVICE_GIFTCHEQUE,
            VasOperations.VAS_OPERATION_VOID,
            VasEntryModes.VAS_ENTRYMODE_EAN128,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            saleTrsId,
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            addData);
    }

    /**
     * Process a VAS QR Code Wallet debit using barcode/QRcode scanned by terminal
     *
     * @param cardAuthor   C3 Merchant number
     * @param cardTerId    C3 Terminal number
     * @param cardAmount   Number of cents for the VAS operation
     * @param transId      Agent transaction ID
     * @param hostTransId  Host transaction ID
     * @param qrCodeData   QR code data
     * @param nFU1Amount   Number of pre-paid cents before the VAS operation
     * @param nFU2Amount   Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    @Deprecated
    public JC3ApiC3Rspn processC3VasAlipayDebit(String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String qrCodeData, String nFU1Amount, String nFU2Amount) {

        // The QR data is wrapped in the support-identifier tag inside the application-specific
        // tag. Unlike the wallet-selecting overload, a null qrCodeData does not switch the entry
        // mode to NONE; EAN128 is always sent.
        String tlvTag = JC3ApiC3Tags.setTag(JC3ApiC3Tags.C3TAG_VAS_SUPPORT_IDENTIFIER, qrCodeData);
        List<JC3ApiC3TagValue> addData = new ArrayList<>();
        addData.add( new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_C3CMDE_APPLICATION_SPECIFIC_TAG, tlvTag));

        // The service is always the generic QR Code Wallet service, so this method never reaches
        // an APM Hub service. Use the overload that takes a VasQRCodeWallets value for those.
        return processC3VasOperation(
            VasServices.VAS_SERVICE_QRCODE_WALLET,
            VasOperations.VAS_OPERATION_DEBIT,
            VasEntryModes.VAS_ENTRYMODE_EAN128,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            addData);
    }

    /**
     * Process a VAS QR Code Wallet debit using barcode/QRcode scanned by terminal
     *
     * @param cardAuthor   C3 Merchant number
     * @param cardTerId    C3 Terminal number
     * @param cardAmount   Number of cents for the VAS operation
     * @param transId      Agent transaction ID
     * @param hostTransId  Host transaction ID
     * @param qrCodeData   QR code data
     * @param nFU1Amount   Number of pre-paid cents before the VAS operation
     * @param nFU2Amount   Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasQRCodeWalletDebit(String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String qrCodeData, String nFU1Amount, String nFU2Amount) {

        // This method delegates to the deprecated Alipay method. Any change to that method, or an
        // override of it in a subclass, also changes this non-deprecated entry point.
        return processC3VasAlipayDebit(cardAuthor, cardTerId, cardAmount, transId, hostTransId, qrCodeData, nFU1Amount, nFU2Amount);
    }

    /**
     * Process a VAS QR Code Wallet debit using barcode/QRcode scanned by terminal
     *
     * @param vasWalletId  VAS QR Code Wallet
     * @param cardAuthor   C3 Merchant number
     * @param cardTerId    C3 Terminal number
     * @param cardAmount   Number of cents for the VAS operation
     * @param transId      Agent transaction ID
     * @param hostTransId  Host transaction ID
     * @param qrCodeData   QR code data
     * @param nFU1Amount   Number of pre-paid cents before the VAS operation
     * @param nFU2Amount   Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasQRCodeWalletDebit(VasQRCodeWallets vasWalletId,
            String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String qrCodeData, String nFU1Amount, String nFU2Amount) {

        // Route to VAS QR Code Wallet service
        JC3ApiConstants.VasServices vasService = null;
        // Only the wallet constants listed here get a service. The first five share the generic QR
        // Code Wallet service; each APM Hub wallet has its own service. Any other constant skips
        // every case and leaves vasService null, which the next check rejects. A null vasWalletId
        // throws NullPointerException at this switch, because Java cannot switch on a null enum.
        switch (vasWalletId) {

          case VAS_QRCODE_WALLET_ALIPAY:
          case VAS_QRCODE_WALLET_WECHAT:
          case VAS_QRCODE_WALLET_LYFPAY:
          case VAS_QRCODE_WALLET_CHEQUE_MODA:
          case VAS_QRCODE_WALLET_ANCV_CVCO:
            vasService = JC3ApiConstants.VasServices.VAS_SERVICE_QRCODE_WALLET;
            break;

          // APM Hub
          case VAS_QRCODE_WALLET_HUB_PAYCONIQ:
            vasService = JC3ApiConstants.VasServices.VAS_SERVICE_QRCODE_WALLET_HUB_PAYCONIQ;
            break;
          case VAS_QRCODE_WALLET_HUB_ALIPAY_PLUS:
            vasService = JC3ApiConstants.VasServices.VAS_SERVICE_QRCODE_WALLET_HUB_ALIPAY_PLUS;
            break;
          case VAS_QRCODE_WALLET_HUB_WECHAT:
            vasService = JC3ApiConstants.VasServices.VAS_SERVICE_QRCODE_WALLET_HUB_WECHAT;
            break;
        }

        // Route found ?
        if (vasService == null) {
            // Reached only for a wallet constant that no case handles. The request is refused with
            // an invalid-parameter error before anything is sent. This line needs logger_ to have
            // been assigned.
            logger_.error("Cannot route VAS QR Code Wallet `"+vasWalletId.getLabel()+"' to VAS service");
            return buildC3RspnInternalError(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
        }

        // Entry mode
        JC3ApiConstants.VasEntryModes entryMode;
        List<JC3ApiC3TagValue> addData;
        // A null qrCodeData means no scan data travels with the debit: entry mode becomes NONE and
        // no additional data list is passed. An empty string is not null, so it still takes the
        // EAN128 branch and sends an empty identifier.
        if (qrCodeData == null) {
            entryMode = JC3ApiConstants.VasEntryModes.VAS_ENTRYMODE_NONE;
            addData = null;
        }
        else {
            entryMode = JC3ApiConstants.VasEntryModes.VAS_ENTRYMODE_EAN128;
            // The scanned data is nested. It is first wrapped in the support-identifier tag, and
            // that whole string becomes the value of the application-specific tag. Building the
            // outer tag around the raw data would drop the support-identifier layer.
            String tlvTag = JC3ApiC3Tags.setTag(JC3ApiC3Tags.C3TAG_VAS_SUPPORT_IDENTIFIER, qrCodeData);
            addData = new ArrayList<>();
            addData.add( new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_C3CMDE_APPLICATION_SPECIFIC_TAG, tlvTag));
        }

        // Execute
        return processC3VasOperation(
            vasService,
            JC3ApiConstants.VasOperations.VAS_OPERATION_DEBIT,
            entryMode,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            null,   // original transaction ID
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            addData);
    }

    /**
     * Process a VAS QR Code Wallet refund with original transaction ID of the initial debit
     *
     * @param cardAuthor                     C3 Merchant number
     * @param cardTerId                      C3 Terminal number
     * @param cardAmount                     Number of cents for the VAS operation
     * @param transId                        Agent transaction ID
     * @param hostTransId                    Host transaction ID
     * @param originalVasQrCodeTransactionId Original VAS QR Code Wallet transaction ID of the payment to refund
     * @param nFU1Amount                     Number of pre-paid cents before the VAS operation
     * @param nFU2Amount                     Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    @Deprecated
    public JC3ApiC3Rspn processC3VasAlipayRefund(String cardAuthor, String cardTerId, long cardAmount,
                                                  String transId, String hostTransId,
                                                  String originalVasQrCodeTransactionId, String nFU1Amount, String nFU2Amount) {

        // The original wallet transaction ID goes in the original transaction ID slot, and no
        // additional data is sent. Passing a null original host number to the other overload sends
        // the same request.
        return processC3VasOperation(
            VasServices.VAS_SERVICE_QRCODE_WALLET,
            VasOperations.VAS_OPERATION_REFUND,
            VasEntryModes.VAS_ENTRYMODE_NONE,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            originalVasQrCodeTransactionId,
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            null);
    }

    /**
     * Process a VAS QR Code Wallet refund with original transaction ID of the initial debit.
     *
     * @param cardAuthor                     C3 Merchant number
     * @param cardTerId                      C3 Terminal number
     * @param cardAmount                     Number of cents for the VAS operation
     * @param transId                        Agent transaction ID
     * @param hostTransId                    Host transaction ID
     * @param originalVasQrCodeTransactionId Original VAS QR Code Wallet transaction ID of the payment to refund
     * @param nFU1Amount                     Number of pre-paid cents before the VAS operation
     * @param nFU2Amount                     Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasQRCodeWalletRefund(String cardAuthor, String cardTerId, long cardAmount,
                                                       String transId, String hostTransId,
                                                       String originalVasQrCodeTransactionId, String nFU1Amount, String nFU2Amount) {

        // This method delegates to the deprecated Alipay refund. Overriding or editing that method
        // changes this one as well.
        return processC3VasAlipayRefund(cardAuthor, cardTerId, cardAmount, transId, hostTransId, originalVasQrCodeTransactionId, nFU1Amount, nFU2Amount);
    }

    /**
     * Process a VAS QR Code Wallet refund with original host number and original transaction ID of the initial debit.
     *
     * @param cardAuthor                     C3 Merchant number
     * @param cardTerId                      C3 Terminal number
     * @param cardAmount                     Number of cents for the VAS operation
     * @param transId                        Agent transaction ID
     * @param hostTransId                    Host transaction ID
     * @param originalVasQrCodeTransactionId Original VAS QR Code Wallet transaction ID of the payment to refund
     * @param originalHostNumber             Original host number of the payment to refund
     * @param nFU1Amount                     Number of pre-paid cents before the VAS operation
     * @param nFU2Amount                     Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    @Deprecated
    public JC3ApiC3Rspn processC3VasAlipayRefund(String cardAuthor, String cardTerId, long cardAmount,
                                                  String transId, String hostTransId,
                                                  String originalVasQrCodeTransactionId, String originalHostNumber,
                                                  String nFU1Amount, String nFU2Amount) {

        // The additional data list is created only when an original host number is given. A null
        // host number passes a null list, the same request as the overload without that parameter.
        // The host number travels in the merchant-number tag, not in cardAuthor.
        List<JC3ApiC3TagValue> addData = null;
        if (originalHostNumber != null) {
            addData = new ArrayList<>();
            addData.add( new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_MERCHANT_NUMBER, originalHostNumber));
        }

        return processC3VasOperation(
            VasServices.VAS_SERVICE_QRCODE_WALLET,
            VasOperations.VAS_OPERATION_REFUND,
            VasEntryModes.VAS_ENTRYMODE_NONE,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            originalVasQrCodeTransactionId,
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            addData);
    }

    /**
     * Process a VAS QR Code Wallet refund with original host number and original transaction ID of the initial debit
     *
     * @param cardAuthor                     C3 Merchant number
     * @param cardTerId                      C3 Terminal number
     * @param cardAmount                     Number of cents for the VAS operation
     * @param transId                        Agent transaction ID
     * @param hostTransId                    Host transaction ID
     * @param originalVasQrCodeTransactionId Original VAS QR Code Wallet transaction ID of the payment to refund
     * @param originalHostNumber             Original host number of the payment to refund
     * @param nFU1Amount                     Number of pre-paid cents before the VAS operation
     * @param nFU2Amount                     Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasQRCodeWalletRefund(String cardAuthor, String cardTerId, long cardAmount,
                                                       String transId, String hostTransId,
                                                       String originalVasQrCodeTransactionId, String originalHostNumber,
                                                       String nFU1Amount, String nFU2Amount) {

        // This method delegates to the deprecated Alipay refund overload that carries the original
        // host number. Its behaviour follows that method.
        return processC3VasAlipayRefund(cardAuthor, cardTerId, cardAmount, transId, hostTransId, originalVasQrCodeTransactionId, originalHostNumber, nFU1Amount, nFU2Amount);
    }

    /**
     * Process a VAS QR Code Wallet refund with original Hub payment ID
     * @param cardAuthor                     C3 Merchant number
     * @param cardTerId                      C3 Terminal number
     * @param cardAmount                     Number of cents for the VAS operation
     * @param transId                        Agent transaction ID
     * @param hostTransId                    Host transaction ID
     * @param originalHubPaymentId           Original Hub payment ID of the payment to refund
     * @param nFU1Amount                     Number of pre-paid cents before the VAS operation
     * @param nFU2Amount                     Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasQRCodeWalletRefundWithPaymentID(String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String originalHubPaymentId, String nFU1Amount, String nFU2Amount) {

        // Without the original payment ID this refund has nothing to identify the debit, because
        // the original transaction ID argument is null. A null ID returns a missing-parameter
        // error and nothing is sent. An empty string passes this check.
        if (originalHubPaymentId == null) {
            logger_.error("Missing original payment ID to refund !");
            return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
        }
        List<JC3ApiC3TagValue> addData = new ArrayList<>();
        // For the generic QR Code Wallet service the Hub payment ID travels as the XCH payment ID
        // tag. The original transaction ID slot below stays null.
        addData.add( new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_XCH_PAYMENT_ID, originalHubPaymentId));

        return processC3VasOperation(
            VasServices.VAS_SERVICE_QRCODE_WALLET,
            VasOperations.VAS_OPERATION_REFUND,
            VasEntryModes.VAS_ENTRYMODE_NONE,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            null,   // original transaction ID
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            addData);
    }

    /**
     * Process a VAS QR Code Wallet refund with original Hub payment ID
     * @param vasWalletId                    VAS QR Code Wallet
     * @param cardAuthor                     C3 Merchant number
     * @param cardTerId                      C3 Terminal number
     * @param cardAmount                     Number of cents for the VAS operation
     * @param transId                        Agent transaction ID
     * @param hostTransId                    Host transaction ID
     * @param originalHubPaymentId           Original Hub payment ID of the payment to refund
     * @param nFU1Amount                     Number of pre-paid cents before the VAS operation
     * @param nFU2Amount                     Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasQRCodeWalletRefundWithHubPaymentID(VasQRCodeWallets vasWalletId,
            String cardAuthor, String cardTerId, long cardAmount,
            String transId, String hostTransId, String originalHubPaymentId, String nFU1Amount, String nFU2Amount) {

        // Route to APM Hub VAS QR Code Wallet service
        JC3ApiConstants.VasServices vasService = null;
        // This overload accepts only APM Hub wallets, because the Hub payment ID has meaning only
        // for them. The non-Hub wallets that the debit routing accepts fall through here with no
        // service and are refused.
        switch (vasWalletId) {

            case VAS_QRCODE_WALLET_HUB_PAYCONIQ:
              vasService = JC3ApiConstants.VasServices.VAS_SERVICE_QRCODE_WALLET_HUB_PAYCONIQ;
              break;
            case VAS_QRCODE_WALLET_HUB_ALIPAY_PLUS:
              vasService = JC3ApiConstants.VasServices.VAS_SERVICE_QRCODE_WALLET_HUB_ALIPAY_PLUS;
              break;
            case VAS_QRCODE_WALLET_HUB_WECHAT:
              vasService = JC3ApiConstants.VasServices.VAS_SERVICE_QRCODE_WALLET_HUB_WECHAT;
              break;
          }

          // Route found ?
          if (vasService == null) {
            // Routing is checked before the payment ID. An unsupported wallet with a null payment
            // ID therefore reports an invalid parameter, not a missing one.
            logger_.error("Cannot refund VAS QR Code Wallet `"+vasWalletId.getLabel()+"' with APM Hub payment ID");
            return buildC3RspnInternalError(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
          }

          // Only null is rejected. An empty payment ID is still sent as the issuer reference.
          if (originalHubPaymentId == null) {
            logger_.error("Missing original APM Hub payment ID to refund !");
            return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
        }
        List<JC3ApiC3TagValue> addData = new ArrayList<>();
        // On the Hub services the original payment ID goes in the issuer-reference tag. This
        // differs from the generic QR Code Wallet refund, which sends it in the XCH payment ID
        // tag. Swapping the two tags would send the ID in a field the target service does not read
        // it from.
        addData.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_ISSUER_REFERENCE, originalHubPaymentId));

        return processC3VasOperation(
            vasService,
            JC3ApiConstants.VasOperations.VAS_OPERATION_REFUND,
            JC3ApiConstants.VasEntryModes.VAS_ENTRYMODE_NONE,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            null,   // original transaction ID
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            addData);
    }

    /**
     * Process a VAS QR Code Wallet cancellation
     *
     * @param cardAuthor                     C3 Merchant number
     * @param cardTerId                      C3 Terminal number
     * @param cardAmount                     Number of cents for the VAS operation
     * @param transId                        Agent transaction ID
     * @param hostTransId                    Host transaction ID
     * @param originalVasQrCodeTransactionId Original VAS QR Code Wallet transaction ID of the payment to cancel
     * @param nFU1Amount                     Number of pre-paid cents before the VAS operation
     * @param nFU2Amount                     Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    @Deprecated
    public JC3ApiC3Rspn processC3VasAlipayCancellation(String cardAuthor, String cardTerId, long cardAmount,
                                                        String transId, String hostTransId,
                                                        String originalVasQrCodeTransactionId, String nFU1Amount, String nFU2Amount) {

        // The original wallet transaction ID goes in the original transaction ID slot of a void.
        // No additional data is sent.
        return processC3VasOperation(
            VasServices.VAS_SERVICE_QRCODE_WALLET,
            VasOperations.VAS_OPERATION_VOID,
            VasEntryModes.VAS_ENTRYMODE_NONE,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            originalVasQrCodeTransactionId,
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            null);
    }

    /**
     * Process a VAS QR Code Wallet cancellation
     *
     * @param cardAuthor                     C3 Merchant number
     * @param cardTerId                      C3 Terminal number
     * @param cardAmount                     Number of cents for the VAS operation
     * @param transId                        Agent transaction ID
     * @param hostTransId                    Host transaction ID
     * @param originalVasQrCodeTransactionId Original VAS QR Code Wallet transaction ID of the payment to cancel
     * @param nFU1Amount                     Number of pre-paid cents before the VAS operation
     * @param nFU2Amount                     Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasQRCodeWalletCancellation(String cardAuthor, String cardTerId, long cardAmount,
                                                             String transId, String hostTransId,
                                                             String originalVasQrCodeTransactionId, String nFU1Amount, String nFU2Amount) {

        // This method delegates to the deprecated Alipay cancellation. Overriding or editing that
        // method changes this one as well.
        return processC3VasAlipayCancellation(cardAuthor, cardTerId, cardAmount, transId, hostTransId, originalVasQrCodeTransactionId, nFU1Amount, nFU2Amount);
    }

    /**
     * Process a VAS QR Code Wallet cancellation with original host number and original transaction ID of the initial debit to cancel
     *
     * @param cardAuthor                     C3 Merchant number
     * @param cardTerId                      C3 Terminal number
     * @param cardAmount                     Number of cents for the VAS operation
     * @param transId                        Agent transaction ID
     * @param hostTransId                    Host transaction ID
     * @param originalVasQrCodeTransactionId Original VAS QR Code Wallet transaction ID of the payment to cancel
     * @param originalHostNumber             Original host number of the payment to cancel
     * @param nFU1Amount                     Number of pre-paid cents before the VAS operation
     * @param nFU2Amount                     Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    @Deprecated
    public JC3ApiC3Rspn processC3VasAlipayCancellation(String cardAuthor, String cardTerId, long cardAmount,
                                                        String transId, String hostTransId,
                                                        String originalVasQrCodeTransactionId, String originalHostNumber,
                                                        String nFU1Amount, String nFU2Amount) {

        // As with the refund, a null original host number leaves the additional data list null.
        // The host number goes in the merchant-number tag, separate from the cardAuthor argument.
        List<JC3ApiC3TagValue> addData = null;
        if (originalHostNumber != null) {
            addData = new ArrayList<>();
            addData.add( new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_MERCHANT_NUMBER, originalHostNumber));
        }

        return processC3VasOperation(
            VasServices.VAS_SERVICE_QRCODE_WALLET,
            VasOperations.VAS_OPERATION_VOID,
            VasEntryModes.VAS_ENTRYMODE_NONE,
            cardAuthor,
            cardTerId,
            cardAmount,
            transId,
            hostTransId,
            originalVasQrCodeTransactionId,
            null,
            null,
            null,
            null,
            null,
            null,
            nFU1Amount,
            nFU2Amount,
            addData);
    }

    /**
     * Process a VAS QR Code Wallet cancellation with original host number and original transaction ID of the initial debit to cancel
     *
     * @param cardAuthor                     C3 Merchant number
     * @param cardTerId                      C3 Terminal number
     * @param cardAmount                     Number of cents for the VAS operation
     * @param transId                        Agent transaction ID
     * @param hostTransId                    Host transaction ID
     * @param originalVasQrCodeTransactionId Original VAS QR Code Wallet transaction ID of the payment to cancel
     * @param originalHostNumber             Original host number of the payment to cancel
     * @param nFU1Amount                     Number of pre-paid cents before the VAS operation
     * @param nFU2Amount                     Number of pre-paid cents after the VAS operation
     * @return The VAS response (via Terminal Host)
     */
    public JC3ApiC3Rspn processC3VasQRCodeWalletCancellation(String cardAuthor, String cardTerId, long cardAmount,
                                                             String transId, String hostTransId,
                                                             String originalVasQrCodeTransactionId, String originalHostNumber,
                                                             String nFU1Amount, String nFU2Amount) {

        // This method delegates to the deprecated Alipay cancellation overload that carries the
        // original host number. Its behaviour follows that method.
        return processC3VasAlipayCancellation(cardAuthor, cardTerId, cardAmount, transId, hostTransId, originalVasQrCodeTransactionId, originalHostNumber, nFU1Amount, nFU2Amount);
    }


    /**
     * Voids a QR code wallet payment. The original payment ID is mandatory and travels as the
     * payment ID tag. The QR code goes in the same argument position that the BNPL calls use for
     * the phone number.
     */
    public JC3ApiC3Rspn processC3VasQRCodeWalletCancellationWithPaymentID(String clientReference, String currencyCode, long amount, String operatorAccess, String prefix, String originalPaymentID, String qrCode, String context) {

        if (originalPaymentID == null) {
            logger_.error("Missing original payment ID to cancel !");
            return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
        }

        List<JC3ApiC3TagValue> applicationSpecificTags = new ArrayList<JC3ApiC3TagValue>();
        applicationSpecificTags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_XCH_PAYMENT_ID, originalPaymentID));

        return processC3VasOperation(VasServices.VAS_SERVICE_QRCODE_WALLET, VasOperations.VAS_OPERATION_VOID, VasEntryModes.VAS_ENTRYMODE_NONE, clientReference, currencyCode, amount, operatorAccess, prefix, null, null, null, null, null, null, null, qrCode, context, applicationSpecificTags);

    }

    /**
     * The support identifier is wrapped with setTag inside an application-specific tag. With no
     * support identifier, the tag list stays null rather than empty.
     */
    public JC3ApiC3Rspn processC3VasBnplDebit(String clientReference, String currencyCode, long amount, String operatorAccess, String prefix, String supportID, String phoneNumber, String context) {
        List<JC3ApiC3TagValue> applicationSpecificTags = null;

        if (supportID != null) {
            String tagValue = JC3ApiC3Tags.setTag(JC3ApiC3Tags.C3TAG_VAS_SUPPORT_IDENTIFIER, supportID);
            applicationSpecificTags = new ArrayList<JC3ApiC3TagValue>();
            applicationSpecificTags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_C3CMDE_APPLICATION_SPECIFIC_TAG, tagValue));
        }

        return processC3VasOperation(VasServices.VAS_SERVICE_BNPL, VasOperations.VAS_OPERATION_DEBIT, VasEntryModes.VAS_ENTRYMODE_NONE, clientReference, currencyCode, amount, operatorAccess, prefix, null, null, null, null, null, null, null, phoneNumber, context, applicationSpecificTags);
    }

    public JC3ApiC3Rspn processC3VasBnplCancellation(String clientReference, String currencyCode, long amount, String operatorAccess, String asciiFiller, String phoneNumber, String context, String bnplFolderID, String originalPaymentID) {

        List<JC3ApiC3TagValue> applicationSpecificTags = new ArrayList<JC3ApiC3TagValue>();

        // Exactly one reference to the original operation is needed. Having neither is a missing
        // parameter; having both is an invalid parameter.
        if (bnplFolderID == null && originalPaymentID == null) {
            logger_.error("Missing original BNPL Folder ID or original payment ID !");
            return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
        }

        if (bnplFolderID != null && originalPaymentID != null) {
            logger_.error("Please provide either original BNPL Folder ID or original Payment ID, not both !");
            return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
        }

        // A folder ID is sent as the issuer reference tag; a payment ID is sent as the payment ID
        // tag.
        if (bnplFolderID != null)
            applicationSpecificTags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_ISSUER_REFERENCE, bnplFolderID));
        else
            applicationSpecificTags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_XCH_PAYMENT_ID, originalPaymentID));

        return processC3VasOperation(VasServices.VAS_SERVICE_BNPL, VasOperations.VAS_OPERATION_VOID, VasEntryModes.VAS_ENTRYMODE_NONE, clientReference, currencyCode, amount, operatorAccess, asciiFiller, null, null, null, null, null, null, null, phoneNumber, context, applicationSpecificTags);
    }

	/**
	 * The operation is recorded in c3Operation_ before the command is built, so it names the
	 * operation in progress.
	 */
	public JC3ApiC3Rspn processC3CpaUnlockMaintenanceMode(String clientReference, String operatorAccess) {
		c3Operation_ = C3Operations.C3_OPERATION_GENERIC_CPA_UNLOCK_MAINTENANCE_MODE;
		return processC3Cmde(getC3Cmde(clientReference, operatorAccess, C3Operations.C3_OPERATION_GENERIC_CPA_UNLOCK_MAINTENANCE_MODE));
	}

	public JC3ApiC3Rspn processC3GaxStaffDiscountCard(String clientReference, String operatorAccess) {
		c3Operation_ = C3Operations.C3_OPERATION_GENERIC_GAX_STAFF_DISCOUNT_CARD;
		return processC3Cmde(getC3Cmde(clientReference, operatorAccess, C3Operations.C3_OPERATION_GENERIC_GAX_STAFF_DISCOUNT_CARD));
	}

	public JC3ApiC3Rspn processC3GaxUnsolicitedCardRead(String clientReference, String operatorAccess) {
		c3Operation_ = C3Operations.C3_OPERATION_GENERIC_GAX_UNSOLICITED_CARD_READ;
		return processC3Cmde(getC3Cmde(clientReference, operatorAccess, C3Operations.C3_OPERATION_GENERIC_GAX_UNSOLICITED_CARD_READ));
	}

	/**
	 * The PAN is required and the expiry date is optional. Both are sent as a manual-entry read.
	 */
	public JC3ApiC3Rspn processC3GaxGetUnsolicitedCardData(String clientReferenceId, String operatorAccess, String pan, String expiryDate) {
		JC3ApiC3Cmde c3Cmde;

		if (pan == null)
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);

		if (!params_.isC3ApiExtended())
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE);

		c3Operation_ = C3Operations.C3_OPERATION_GENERIC_GAX_GET_UNSOLICITED_CARD_DATA;
		c3Cmde = getC3Cmde(clientReferenceId, operatorAccess, C3Operations.C3_OPERATION_GENERIC_GAX_GET_UNSOLICITED_CARD_DATA);
		c3Cmde.setcPan(pan);

		if (expiryDate != null)
			c3Cmde.setcDateFinValidite(expiryDate);

		c3Cmde.setcReaderTypeEnum(C3ReaderTypes.C3_READERTYPE_MANUAL);

		return processC3Cmde(c3Cmde);
	}

	public JC3ApiC3Rspn processC3CsuPinInitialization(String clientReference, String currencyCode, int pinTries) {
		JC3ApiC3Cmde c3Cmde;
		List<JC3ApiC3TagValue> userData3;

		// pinTries is limited to 0 to 99 so it fits the two-digit formatting below. Here it
		// travels in the text-to-display tag, not in the PIN tries tag.
		if (clientReference == null ||
			(pinTries < 0 || pinTries > 99))
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);

		if (!params_.isC3ApiExtended())
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE);

		c3Operation_ = C3Operations.C3_OPERATION_GENERIC_CSU_PIN_INITIALIZATION;
		c3Cmde = getC3Cmde(clientReference, currencyCode, C3Operations.C3_OPERATION_GENERIC_CSU_PIN_INITIALIZATION);
		userData3 = new ArrayList<JC3ApiC3TagValue>();

		userData3.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_TEXT_TO_DISPLAY, JC3ApiUtils.formatN2(pinTries)));

		// The cast requires getC3Cmde to return a JC3ApiC3CmdeExt; the extended-mode check above
		// runs before it.
		JC3ApiC3CmdeExt.setUserData3MultipleTags((JC3ApiC3CmdeExt)c3Cmde, userData3, logger_);

		return processC3Cmde(c3Cmde);
	}

	public JC3ApiC3Rspn processC3CsuCardholderAuthentication(String clientReference, String currencyCode, long amount, String panDigest, int pinTries, String pinBlock, int pinTextIndex) {
		JC3ApiC3Cmde c3Cmde;
		List<JC3ApiC3TagValue> userData3;

		// pinTries must be a single digit (0 to 9) because it is sent with Integer.toString and no
		// padding. The PIN block must be exactly 64 characters. pinTextIndex is limited to 0 to 99
		// for two-digit formatting.
		if (clientReference == null ||
			(pinTries < 0 || pinTries > 9) ||
			pinBlock == null ||
			pinBlock.length() != 64 ||
			(pinTextIndex < 0 || pinTextIndex > 99))
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);

		if (!params_.isC3ApiExtended())
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE);

		c3Operation_ = C3Operations.C3_OPERATION_GENERIC_CSU_CARDHOLDER_AUTHENTICATION;
		c3Cmde = getC3Cmde(clientReference, currencyCode, C3Operations.C3_OPERATION_GENERIC_CSU_CARDHOLDER_AUTHENTICATION);

		// amount is optional: -1 means not provided
		if (amount != -1)
			c3Cmde.setcAmount(JC3ApiUtils.formatN12l(amount));

		// The currency is optional; the field is left as built when it is null.
		if (currencyCode != null)
			c3Cmde.setcCurrency(currencyCode);

		userData3 = new ArrayList<JC3ApiC3TagValue>();

		userData3.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_PIN_TRIES, Integer.toString(pinTries)));
		userData3.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_PIN_BLOCK, pinBlock));

		userData3.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_TEXT_TO_DISPLAY, JC3ApiUtils.formatN2(pinTextIndex)));

		JC3ApiC3CmdeExt.setUserData3MultipleTags((JC3ApiC3CmdeExt)c3Cmde, userData3, logger_);

		return processC3Cmde(c3Cmde);
	}

	/**
	 * Both sale and void use this path; any other operation value is rejected before any tag is
	 * built. A void additionally needs the original payment ID, sent as the payment ID tag. The
	 * operation code and tender type passed on come from c3Operation_, so it is set first.
	 */
	public JC3ApiC3Rspn processC3AgcEPayOperation(AgcEpayOperations agcEpayOp, String clientReferenceId, String currencyCode, long amount, String operatorAccess, String prefix, String ean13, String phoneNumber, String pan, String cardDesignator, String cardDesignatorLength, String tracks, String context, String originalPaymentID) {
		List<JC3ApiC3TagValue> applicationSpecificTags;

		if (!params_.isC3ApiExtended())
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE);

		if (agcEpayOp == AgcEpayOperations.AGC_EPAY_OPERATION_SALE)
			c3Operation_ = C3Operations.C3_OPERATION_GENERIC_AGC_EPAY_SALE;
		else if (agcEpayOp == AgcEpayOperations.AGC_EPAY_OPERATION_VOID)
			c3Operation_ = C3Operations.C3_OPERATION_GENERIC_AGC_EPAY_VOID;
		else
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);

		applicationSpecificTags = new ArrayList<JC3ApiC3TagValue>();

		// The EAN13 is mandatory and may have at most 13 characters; a shorter value is sent as
		// given.
		if (ean13 == null) {
			logger_.error("Missing EAN13 to process AGC ePay operation !");
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
		} else if (ean13.length() > 13) {
			logger_.error("Invalid EAN13 provided `" + ean13 + "'");
			return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
		}

		applicationSpecificTags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_EAN13, ean13));

		if (pan != null) {
			// A PAN of up to 19 characters goes in the command's PAN field. From 20 to 48
			// characters it is sent as an EAN128 tag and the PAN field is left empty; for example,
			// a 30-character barcode becomes an EAN128 tag with a null PAN. Anything over 48
			// characters is rejected.
			if (pan.length() <= 19)
				; // pan to be sent as C3CMDE PAN (and keep original parameter).
			else if (pan.length() <= 48) {
				applicationSpecificTags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_EAN128, pan));

				pan = null; // nullify C3CMDE PAN provided as parameter
			} else {
				logger_.error("Invalid PAN provided (" + pan.length() + " characters)");
				return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_INVALID_METHOD_PARAMETER);
			}
		}

		if (phoneNumber != null)
			applicationSpecificTags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_PHONE_NUMBER, phoneNumber));

		if (agcEpayOp == AgcEpayOperations.AGC_EPAY_OPERATION_VOID) {
			if (originalPaymentID == null) {
				logger_.error("Missing original payment ID to process AGC ePay reversal operation !");
				return buildC3RspnInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);
			}

			applicationSpecificTags.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_XCH_PAYMENT_ID, originalPaymentID));
		}

		// This reads the operation code and tender type from c3Operation_, which the branch above
		// set to the sale or void operation.
		return processC3OperationExt(c3Operation_.getOperation(), c3Operation_.getTenderType(), null, clientReferenceId, currencyCode, amount, operatorAccess, null, null, prefix, null, null, pan, cardDesignator, null, cardDesignatorLength, null, null, tracks, context, applicationSpecificTags);
	}

	/**** Lite Interface methods ****/

	public JC3ApiC3RspnLite initialize(String operatingParameters) {
		if (operatingParameters == null)
			return buildC3RspnLiteInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);

		if (!params_.isC3ApiExtended())
			return buildC3RspnLiteInternalError(C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE);

		// The cast requires processC3Init to return a JC3ApiC3RspnExt; otherwise it throws
		// ClassCastException.
		return (JC3ApiC3RspnExt)processC3Init(operatingParameters);
	}

	public JC3ApiC3RspnLite getVersion(String operatingParameters) {
		if (operatingParameters == null)
			return buildC3RspnLiteInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);

		if (!params_.isC3ApiExtended())
			return buildC3RspnLiteInternalError(C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE);

		// The cast requires processC3Version to return a JC3ApiC3RspnExt; otherwise it throws
		// ClassCastException.
		return (JC3ApiC3RspnExt)processC3Version(operatingParameters);
	}

	public JC3ApiC3RspnLite purchase(String operatingParameters, long amount, Currency currency, String transactionParameters, String saleReferenceID) {
		JC3ApiC3RspnExt c3Rspn;

		// An amount of -1 counts as not provided, the same as a null argument.
		if (operatingParameters == null ||
			amount == -1 ||
			currency == null)
			return buildC3RspnLiteInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);

		if (!params_.isC3ApiExtended())
			return buildC3RspnLiteInternalError(C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE);

		// The sale reference applies to this call only: an empty string counts as absent, and the
		// channel info is reset to null after the debit so the next operation does not carry it.
		if (saleReferenceID != null && saleReferenceID.length() > 0)
			setXChannelInfo(JC3ApiXChannelInfo.getSaleReferenceIDInstance(saleReferenceID));

		// The cast requires processC3Debit to return a JC3ApiC3RspnExt; any other response type
		// throws ClassCastException here.
		c3Rspn = (JC3ApiC3RspnExt)processC3Debit(operatingParameters, amount, JC3ApiUtils.toCurrencyCode(currency), transactionParameters, null);

		// Reset unconditionally, including when no sale reference was set for this call.
		setXChannelInfo(null);

		return c3Rspn;
	}

	public JC3ApiC3RspnLite refund(String operatingParameters, long amount, Currency currency, String transactionParameters, String saleReferenceID) {
		JC3ApiC3RspnExt c3Rspn;

		if (operatingParameters == null ||
			amount == -1 ||
			currency == null)
			return buildC3RspnLiteInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);

		if (!params_.isC3ApiExtended())
			return buildC3RspnLiteInternalError(C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE);

		// As in purchase: the sale reference covers only this refund and is reset to null
		// afterwards.
		if (saleReferenceID != null && saleReferenceID.length() > 0)
			setXChannelInfo(JC3ApiXChannelInfo.getSaleReferenceIDInstance(saleReferenceID));

		c3Rspn = (JC3ApiC3RspnExt)processC3Refund(operatingParameters, amount, JC3ApiUtils.toCurrencyCode(currency), transactionParameters, null);

		setXChannelInfo(null);

		return c3Rspn;
	}

	public JC3ApiC3RspnLite cancel(String operatingParameters, long amount, Currency currency, String transactionParameters, String saleReferenceID) {
		JC3ApiC3RspnExt c3Rspn;

		if (operatingParameters == null ||
			amount == -1 ||
			currency == null)
			return buildC3RspnLiteInternalError(C3AgentErrors.C3_AGENT_ERROR_MISSING_METHOD_PARAMETER);

		if (!params_.isC3ApiExtended())
			return buildC3RspnLiteInternalError(C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE);

		// As in purchase: the sale reference covers only this cancellation and is reset to null
		// afterwards.
		if (saleReferenceID != null && saleReferenceID.length() > 0)
			setXChannelInfo(JC3ApiXChannelInfo.getSaleReferenceIDInstance(saleReferenceID));

		c3Rspn = (JC3ApiC3RspnExt)processC3Cancellation(operatingParameters, amount, JC3ApiUtils.toCurrencyCode(currency), transactionParameters, null);

		setXChannelInfo(null);

		return c3Rspn;
	}

	/**** Lite Interface methods - end ****/

	/*********************************************************************************************
	 * METHODS TO IMPLEMENT
	 *********************************************************************************************
	 */

	public abstract JC3ApiC3Rspn processC3Cmde(JC3ApiC3Cmde c3Cmde);

	public abstract boolean processC3GetTerminalComponents(String clientReference, String currencyCode);

	public abstract boolean processC3Noop();

	public abstract int processC3GetBatteryLevel(String currencyCode);

	public abstract boolean processC3IsPclConnected();

	public abstract boolean processC3BcrOpen(String bcrName, int timeout, PclApiBcrSettings bcrSettings, PclApiBcrListener bcrListener);

	public abstract boolean processC3BcrConfigure(String bcrName, PclApiBcrSettings bcrSettings);

	public abstract boolean processC3BcrStartScan(String bcrName);

	public abstract boolean processC3BcrStopScan(String bcrName);

	public abstract boolean processC3BcrClose(String bcrName);

	public abstract PclUtilsInterface getPclUtilsInterface();

	public abstract PclApiInterface getPclApiInterface();

	public abstract C3NetInterface getC3NetInterface();

	public abstract String getInterfaceName();

	/**
	 * By default the full interface is this object itself.
	 */
	public JC3ApiInterface getFullInterface() {
		return this;
	}

	/**
	 * By default halting needs no work and reports success.
	 */
	public boolean halt() {
		return true;
	}

	/**
	 * Reflective handles on the JC3ApiCallbacks methods. The parameter types must match the
	 * interface signatures exactly; a mismatch yields null, not an exception.
	 */
	public static class JC3ApiCallbacksMethods {

		/**
		 * Any lookup failure is swallowed, so callers must handle a null Method.
		 */
		private static Method getMethod(String methodName, Class<?>... parameterTypes) {
			Method method = null;

			try {
				method = JC3ApiCallbacks.class.getMethod(methodName, parameterTypes);
			} catch (Exception e) {
			}

			return method;
		}

		public static Method display() {
			return getMethod("display", String.class, int.class);
		}

		public static Method getString() {
			return getMethod("getString", StringBuffer.class, int.class, String.class);
		}

		public static Method keyAvailable() {
			return getMethod("keyAvailable");
		}

		public static Method getKey() {
			return getMethod("getKey");
		}

		public static Method getSecurity() {
			return getMethod("getSecurity");
		}

		public static Method getSalesConfirmation() {
			return getMethod("getSalesConfirmation");
		}

		public static Method printTicket() {
			return getMethod("printTicket", String.class);
		}

	}

	/**
	 * JC3ApiCallbacksExt stubs Java C3 API Extended callbacks
	 */

	public static abstract class JC3ApiCallbacksExt implements JC3ApiCallbacks {

		/********************************************************************************************/
		/* C3 API Extended callback : menu request */
		/********************************************************************************************/
		public int getMenu(IntBuffer press_quite, String title, String description, int[] keys, String[] menuentries) {
			// Each extended callback throws until a subclass overrides it, so only the overridden
			// callbacks are usable.
			throw new UnsupportedOperationException();
		}

		/********************************************************************************************/
		/* C3 API Extended callback : cashback request */
		/********************************************************************************************/
		public int getCashback(LongBuffer cashbackamount,
				long overcashback) {
			throw new UnsupportedOperationException();
		}

		/********************************************************************************************/
		/* C3 API Extended callback : discount request */
		/********************************************************************************************/
		public int getDiscount(LongBuffer amount, Map<String, String> discountinfo) {
			throw new UnsupportedOperationException();
		}

		/********************************************************************************************/
		/* C3 API Extended callback : get final amount request */
		/********************************************************************************************/
		public int getFinalAmount(LongBuffer newamount, String printfinal,
				String vtf1) {
			throw new UnsupportedOperationException();
		}

		/********************************************************************************************/
		/* C3 API Extended callback : get product list request */
		/********************************************************************************************/
		public int getProductList(List<JC3ApiProductInfo> productlist, String vtf1, String vtf2) {
			throw new UnsupportedOperationException();
		}

		/********************************************************************************************/
		/* C3 API Extended callback : get mileage request */
		/********************************************************************************************/
		public int getMileage(IntBuffer mileage, String vtf1,
				String vtf2) {
			throw new UnsupportedOperationException();
		}

		/********************************************************************************************/
		/* C3 API Extended callback : get vehicle registration number request */
		/********************************************************************************************/
		public int getVehiculeRegistrationNumber(StringBuffer num, String vtf1,
				String vtf2) {
			throw new UnsupportedOperationException();
		}

		/********************************************************************************************/
		/* C3 API Extended callback : show image request */
		/********************************************************************************************/
		public void displayImage(byte[] imagearray, String vtf) {
			throw new UnsupportedOperationException();
		}

		/********************************************************************************************/
		/* C3 API Extended callback : clear screen request */
		/********************************************************************************************/
		public void clearScreen() {
			throw new UnsupportedOperationException();
		}

		/********************************************************************************************/
		/* C3 API Extended callback : barcode event */
		/********************************************************************************************/
		public void barcodeEvent(String barcode, C3BarcodeSymbologies type) {
			throw new UnsupportedOperationException();
		}

		/********************************************************************************************/
		/* C3 API Extended callback : card event */
		/********************************************************************************************/
		public void cardEvent(String pan, C3CardEventTypes readertype) {
			throw new UnsupportedOperationException();
		}

		/********************************************************************************************/
		/* C3 API Extended callback : file received */
		/********************************************************************************************/
		public void fileReceived(byte[] filedata, String filehandle,
				C3CompressionModes compressionmode) {
			throw new UnsupportedOperationException();
		}

		/********************************************************************************************/
		/* C3 API Extended callback : file read block */
		/********************************************************************************************/
		public int fileReadBlock(byte[] filedata, boolean[] endoffile,
				String filehandle) {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Reflective handles on the JC3ApiCallbacksExt methods. Generic parameters are looked up by
	 * their erased types, for example List.class and Map.class.
	 */
	public static class JC3ApiCallbacksExtMethods {

		/**
		 * Any lookup failure is swallowed, so callers must handle a null Method.
		 */
		private static Method getMethod(String methodName, Class<?>... parameterTypes) {
			Method method = null;

			try {
				method = JC3ApiCallbacksExt.class.getMethod(methodName, parameterTypes);
			} catch (Exception e) {
			}

			return method;
		}

		public static Method getMenu() {
			return getMethod("getMenu", IntBuffer.class, String.class, String.class, int[].class, String[].class);
		}

		public static Method getCashback() {
			return getMethod("getCashback", LongBuffer.class, long.class);
		}

		public static Method getDiscount() {
			return getMethod("getDiscount", LongBuffer.class, Map.class);
		}

		public static Method getFinalAmount() {
			return getMethod("getFinalAmount", LongBuffer.class, String.class, String.class);
		}

		public static Method getProductList() {
			return getMethod("getProductList", List.class, String.class, String.class);
		}

		public static Method getMileage() {
			return getMethod("getMileage", IntBuffer.class, String.class, String.class);
		}

		public static Method getVehiculeRegistrationNumber() {
			return getMethod("getVehiculeRegistrationNumber", StringBuffer.class, String.class, String.class);
		}

		public static Method displayImage() {
			return getMethod("displayImage", byte[].class, String.class);
		}

		public static Method clearScreen() {
			return getMethod("clearScreen");
		}

		public static Method barcodeEvent() {
			return getMethod("barcodeEvent", String.class, C3BarcodeSymbologies.class);
		}

		public static Method cardEvent() {
			return getMethod("cardEvent", String.class, C3CardEventTypes.class);
		}

		public static Method fileReceived() {
			return getMethod("fileReceived", byte[].class, String.class, C3CompressionModes.class);
		}

		public static Method fileReadBlock() {
			return getMethod("fileReadBlock", byte[].class, boolean[].class, String.class);
		}

	}

}
