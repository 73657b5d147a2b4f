package com.alnolix.fr.jc3api;

import com.alnolix.fr.jc3api.concurrency.JC3ApiLockControl;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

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
	JC3ApiC3Rspn c3Rspn = processC3Cmde(c3Cmde);
	return c3Rspn;
    }

}
