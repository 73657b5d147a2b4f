/*
 * Collects the string constants used to name, fill or label parts of Sale-to-POI XML messages:
 * names looked up in the DOM, fixed values written into or compared with attributes, and spaced
 * upper-case request and response labels. Every entry is a const val, so the Kotlin compiler
 * copies the literal into each caller, and a changed value reaches a caller only when that caller
 * is recompiled. XML names are case-sensitive, so lookup strings must match the message text
 * exactly. The spaced labels cannot be XML element names at all, because XML names may not contain
 * spaces. SaleToPOIResponseFactory uses the header, display, input and Success entries to turn an
 * input request into its response.
 */
package com.e_i.apiretaillibrary.parserUtils

/**
 * Description: POI/EPAS constants
 *
 */
object EpasConstants {

    const val MESSAGE_DEFAULT_POIDID = "POITerm1"
    const val MESSAGE_DEFAULT_SALEID = "SaleTermA"

    /*  *****************************************************************************
          REQUESTS (TERMINAL TO POI) AND RESPONSE (POI TO TERMINAL) LAYOUTS
     *****************************************************************************  */

    /* DIAGNOSIS DATA */

    const val REQUEST_DIAGNOSIS = "DIAGNOSIS REQUEST"

    /**
     * This is the twin of REQUEST_DIAGNOSIS, made by swapping the last word; login, logout, admin,
     * payment, reversal, reconciliation, get totals, call TMS and refund below follow the same
     * pairing.
     */
    const val RESPONSE_DIAGNOSIS = "DIAGNOSIS RESPONSE"

    /* LOGIN DATA */

    const val REQUEST_LOGIN = "LOGIN REQUEST"

    const val RESPONSE_LOGIN = "LOGIN RESPONSE"

    /* LOGOUT DATA */

    const val REQUEST_LOGOUT = "LOGOUT REQUEST"

    const val RESPONSE_LOGOUT = "LOGOUT RESPONSE"

    /* ADMIN DATA */

    const val REQUEST_ADMIN = "ADMIN REQUEST"

    const val RESPONSE_ADMIN = "ADMIN RESPONSE"

    /* PAYMENT DATA */

    const val REQUEST_PAYMENT = "PAYMENT REQUEST"

    const val RESPONSE_PAYMENT = "PAYMENT RESPONSE"

    /* REVERSAL DATA */

    const val REQUEST_REVERSAL = "REVERSAL REQUEST"

    const val RESPONSE_REVERSAL = "REVERSAL RESPONSE"

    /* RECONCILATION DATA */

    const val REQUEST_RECONCILIATION = "RECONCILIATION REQUEST"

    const val RESPONSE_RECONCILIATION = "RECONCILIATION RESPONSE"

    /* GET TOTALS DATA */

    const val REQUEST_GET_TOTALS = "GET TOTALS REQUEST"

    const val RESPONSE_GET_TOTALS = "GET TOTALS RESPONSE"

    /* INPUT DATA */

    const val REQUEST_DISPLAY = "DISPLAY REQUEST"

    /* PRINT DATA */

    const val REQUEST_PRINT = "PRINT REQUEST"

    /**
     * From here to the end of the print group there are only request labels, with no RESPONSE_
     * twin, and their text drops the REQUEST word, e.g. "CONFIGURATION REPORT".
     */
    const val REQUEST_CONFIGURATION_REPORT = "CONFIGURATION REPORT"

    const val REQUEST_DUPLICATE_ALL_TICKET = "DUPLICATE ALL TICKET"

    const val REQUEST_DUPLICATE_MERCHANT_TICKET = "DUPLICATE MERCHANT TICKET"

    const val REQUEST_DUPLICATE_CARDHOLDER_TICKET = "DUPLICATE CARDHOLDER TICKET"

    const val REQUEST_DUPLICATE_RECONCILIATION_TICKET = "DUPLICATE RECONCILIATION TICKET"

    const val REQUEST_DUPLICATE_TMS_TICKET = "DUPLICATE TMS TICKET"

    const val REQUEST_DUPLICATE_EMV_TICKET = "DUPLICATE EMV TICKET"

    const val REQUEST_DUPLICATE_NOT_COMPLETED_TRANSACTION_TICKET = "DUPLICATE NOT COMPLETED TRANSACTION TICKET"

    const val REQUEST_REPORT_LIST_OF_NOT_COMPLETED_TRANSACTIONS = "REPORT LIST OF NOT COMPLETED TRANSACTIONS"

    const val REQUEST_REPORT_LIST_OF_COMPLETED_TRANSACTIONS = "REPORT LIST OF COMPLETED TRANSACTIONS"

    const val REQUEST_REPORT_LIST_OF_ALL_TRANSACTIONS = "REPORT LIST OF ALL TRANSACTIONS"

    /* OTHERS DATA */

    const val REQUEST_CALL_TMS = "CALL TMS REQUEST"

    const val RESPONSE_CALL_TMS = "CALL TMS RESPONSE"

    const val REQUEST_REFUND = "REFUND REQUEST"

    const val RESPONSE_REFUND = "REFUND RESPONSE"

    /**
     * Like the print labels, these three have no RESPONSE_ twin and no REQUEST word in their text;
     * they differ only in the final word DEFAULT, REDUCED or DETAILED.
     */
    const val REQUEST_SET_RECONCILIATION_PRINTING_MODE_TO_DEFAULT = "SET RECONCILIATION PRINTING MODE TO DEFAULT"

    const val REQUEST_SET_RECONCILIATION_PRINTING_MODE_TO_REDUCED = "SET RECONCILIATION PRINTING MODE TO REDUCED"

    const val REQUEST_SET_RECONCILIATION_PRINTING_MODE_TO_DETAILED = "SET RECONCILIATION PRINTING MODE TO DETAILED"

    /*  *****************************************************************************
                                EPAS MESSAGES CONSTANTS AND VARIABLES
        *****************************************************************************  */

    /* MESSAGE HEADER */

    const val MESSAGE_HEADER = "MessageHeader"

    /**
     * These are header attribute names. The factory copies MessageClass, DeviceID, SaleID and
     * POIID from the request's MessageHeader, and ServiceID only when it is present. It writes
     * category and type itself from the constants below.
     */
    const val MESSAGE_HEADER_CATEGORY = "MessageCategory"

    const val MESSAGE_HEADER_CLASS = "MessageClass"

    const val MESSAGE_HEADER_DEVICE_ID = "DeviceID"

    /**
     * Holds the same string as ATTRIBUTE_POIID, so either constant finds the same attribute.
     */
    const val MESSAGE_HEADER_POIID = "POIID"

    const val MESSAGE_HEADER_SALE_ID = "SaleID"

    const val MESSAGE_HEADER_SERVICE_ID = "ServiceID"

    const val MESSAGE_HEADER_TYPE = "MessageType"

    /**
     * These are MessageCategory values. Whenever the request has a MessageHeader, the factory
     * writes MESSAGE_CATEGORY_INPUT into the response, whatever category the request carried.
     */
    const val MESSAGE_CATEGORY_DIAGNOSIS = "Diagnosis"

    const val MESSAGE_CATEGORY_LOGIN = "Login"

    const val MESSAGE_CATEGORY_LOGOUT = "Logout"

    const val MESSAGE_CATEGORY_ADMIN = "Admin"

    const val MESSAGE_CATEGORY_PAYMENT = "Payment"

    const val MESSAGE_CATEGORY_RECONCILIATION = "Reconciliation"

    const val MESSAGE_CATEGORY_REVERSAL = "Reversal"

    const val MESSAGE_CATEGORY_GET_TOTALS = "GetTotals"

    const val MESSAGE_CATEGORY_INPUT = "Input"

    const val MESSAGE_CATEGORY_PRINT = "Print"

    const val MESSAGE_CATEGORY_DISPLAY = "Display"

    const val MESSAGE_CATEGORY_ERROR = "Error"

    /**
     * These are MessageType values; MESSAGE_TYPE_RESPONSE has the same text as NODE_RESPONSE,
     * "Response".
     */
    const val MESSAGE_TYPE_REQUEST = "Request"

    const val MESSAGE_TYPE_RESPONSE = "Response"

    const val MESSAGE_CLASS_SERVICE = "Service"

    /* RESPONSES */

    const val ATTRIBUTE_RESULT = "Result"

    const val ATTRIBUTE_ERROR_CONDITION = "ErrorCondition"

    const val ATTRIBUTE_POIID = "POIID"

    /* DIAGNOSIS DATA */

    const val NODE_RESPONSE = "Response"

    const val ATTRIBUTE_ADDITIONAL_RESPONSE = "AdditionalResponse"

    const val NODE_RESPONSE_DIAGNOSIS = "DiagnosisResponse"

    const val NODE_REQUEST_DIAGNOSIS = "DiagnosisRequest"

    const val NODE_RESPONSE_ADMIN = "AdminResponse"

    const val NODE_REQUEST_ADMIN = "AdminRequest"

    const val NODE_POI_SOFTWARE = "POISoftware"

    const val NAMED_NODE_MAP_POI_SYSTEM_DATA = "POISystemData"

    const val NODE_POI_TERMINAL_DATA = "POITerminalData"

    /* LOGIN / LOGOUT DATA */

    const val NODE_REQUEST_LOGIN = "LoginRequest"

    const val NODE_RESPONSE_LOGIN = "LoginResponse"

    const val NODE_REQUEST_LOGOUT = "LogoutRequest"

    const val NODE_RESPONSE_LOGOUT = "LogoutResponse"

    /* RECONCILIATION / REVERSAL / GET TOTALS DATA */

    const val NODE_REQUEST_RECONCILIATION = "ReconciliationRequest"

    const val NODE_RESPONSE_RECONCILIATION = "ReconciliationResponse"

    const val NODE_REQUEST_REVERSAL = "ReversalRequest"

    const val NODE_RESPONSE_REVERSAL = "ReversalResponse"

    const val NODE_REQUEST_GET_TOTALS = "GetTotalsRequest"

    const val NODE_RESPONSE_GET_TOTALS = "GetTotalsResponse"

    /* TRANSACTION DATA */

    const val NODE_POI_TRANSACTION_ID = "POITransactionID"

    const val ATTRIBUTE_TIMESTAMP = "TimeStamp"

    const val ATTRIBUTE_TRANSACTION_ID = "TransactionID"

    /* SALE DATA */

    const val NODE_SALE_DATA = "SaleData"

    /* INPUT DATA */

    const val NODE_DISPLAY_OUTPUT = "DisplayOutput"

    /**
     * Device and InfoQualify are read from both the DisplayOutput and the InputData element and
     * copied unchanged into the response.
     */
    const val ATTRIBUTE_DEVICE = "Device"

    const val ATTRIBUTE_INFO_QUALIFY = "InfoQualify"

    const val NODE_OUTPUT_CONTENT = "OutputContent"

    const val NODE_OUTPUT_TEXT = "OutputText"

    // INPUT REQUEST
    const val NODE_REQUEST_INPUT = "InputRequest"

    // INPUT RESPONSE
    const val NODE_RESPONSE_INPUT = "InputResponse"

    /**
     * The factory reads Device, InfoQualify and InputCommand from this element, and only from the
     * first one in the request.
     */
    const val NODE_INPUT_DATA = "InputData"

    const val ATTRIBUTE_INPUT_COMMAND = "InputCommand"

    /**
     * These are InputCommand values. Of them, only GetConfirmation and SiteManager make the
     * factory copy the caller's confirmed flag into the response.
     */
    const val INPUT_COMMAND_TEXT_STRING = "TextString"

    const val INPUT_COMMAND_DIGIT_STRING = "DigitString"

    const val INPUT_COMMAND_DECIMAL_STRING = "DecimalString"

    const val INPUT_COMMAND_PASSWORD = "Password"

    const val INPUT_COMMAND_SITE_MANAGER = "SiteManager"

    const val INPUT_COMMAND_GET_MENU_ENTRY = "GetMenuEntry"

    const val INPUT_COMMAND_GET_ANY_KEY = "GetAnyKey"

    const val INPUT_COMMAND_GET_FUNCTION_KEY = "GetFunctionKey"

    const val INPUT_COMMAND_GET_CONFIRMATION = "GetConfirmation"

    const val NODE_REQUEST_DISPLAY = "DisplayRequest"

    /* PRINT DATA */

    const val NODE_REQUEST_PRINT = "PrintRequest"

    const val NODE_PRINT_OUTPUT = "PrintOutput"

    const val NODE_CARD_DATA = "CardData"

    const val ATTR_MASKED_PAN = "MaskedPAN"

    const val ATTR_ENTRY_MODE = "EntryMode"

    const val REQUIRED_SIGNATURE = "RequiredSignatureFlag"

    /* PAYMENTS DATA */

    const val NODE_REQUEST_PAYMENT = "PaymentRequest"

    const val NODE_RESPONSE_PAYMENT = "PaymentResponse"

    const val NODE_PAYMENT_ACQUIRER_DATA = "PaymentAcquirerData"

    const val NODE_PAYMENT_ACQUIRER_DATA_APPROVAL_CODE = "ApprovalCode"

    const val NODE_PAYMENT_INSTRUMENT_DATA = "PaymentInstrumentData"

    const val PAYMENT_INSTRUMENT_TYPE = "PaymentInstrumentType"

    /**
     * Holds the same string as PAYMENT_INSTRUMENT_TYPE, so the two can be used interchangeably in
     * lookups.
     */
    const val ATTRIBUTE_POI_PAYMENT_INSTRUMENT_TYPE = "PaymentInstrumentType"

    const val NODE_PAYMENT_AMOUNT_RESP = "AmountsResp"

    const val NODE_PAYMENT_RESULT = "PaymentResult"

    const val ATTRIBUTE_PAYMENT_TYPE = "PaymentType"

    const val PAYMENT_TYPE_DEFAULT = "Normal"

    const val ATTRIBUTE_DOCUMENT_QUALIFIER = "DocumentQualifier"

    const val CASHIER_RECEIPT = "CashierReceipt"

    const val CUSTOMER_RECEIPT = "CustomerReceipt"

    /**
     * The factory also compares the caller's input result with "Success" to decide whether to add
     * an Input block. The comparison is exact and case-sensitive, so "success" does not match.
     */
    const val PAYMENT_RESULT_SUCCESS = "Success"

    const val PAYMENT_RESULT_FAILURE = "Failure"

    const val PAYMENT_RESULT_ABORTED = "Aborted"

    /* AMOUNT */

    const val ATTRIBUTE_AUTHORIZED_AMOUNT = "AuthorizedAmount"

    const val ATTRIBUTE_SALE_REFERENCE_ID = "SaleReferenceID"

    const val ATTRIBUTE_OUTPUT_FORMAT = "OutputFormat"

    const val PAYMENT_IS_CONTACTLESS = "Contactless"

    /**
     * These are three-letter ISO 4217 currency codes, for the Canadian dollar and the euro.
     */
    const val PAYMENT_CURRENCY_CANADIAN = "CAD"

    const val PAYMENT_CURRENCY_EURO = "EUR"

    /* CARD */

    const val ATTRIBUTE_VALIDITY_DATE = "ValidityDate"

    const val CARD_VALIDITY_CHECK = "CardValidityCheck"

    const val INITIAL_RESERVATION = "FirstReservation"

    const val COMPLETION_RESERVATION = "Completion"

    const val UPDATE_RESERVATION = "UpdateReservation"

    const val NO_SHOW = "NoShow"

}
