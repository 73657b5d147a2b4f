/*
 * Catalogues the tags of a tag-length-value text format, each constant holding its tag string, a
 * label, inclusive minimum and maximum value lengths, a value format and flags for masking and
 * nesting. Static helpers build, parse, validate and log such data. A field is the tag (three
 * characters when it starts with z, otherwise one), a two-digit length, then the value. setTag
 * builds one field, getAllTags walks a whole string into a map from tag to every value seen, and
 * the getTag overloads pick one tag from that map. Both paths run tagValidation, whose length and
 * format checks are switched on separately for building and for parsing through two process-wide
 * flags.
 */
package com.alnolix.fr.jc3api;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Constants are grouped by use, and several groups reuse the same one-letter tags, so a tag string
 * alone does not identify one constant; findTag resolves it to the first constant in declaration
 * order, and findAllTags returns every match.
 */
public enum JC3ApiC3Tags {

    // Command tags
    C3TAG_C3_WORKING_DIRECTORY("A",                             "C3 working directory",							 1,  99,  JC3ApiC3TagFormats.FORMAT_c),
    /**
     * Tags starting with a capital letter are one character long; getAllTags switches to
     * three-character tags only when the first character is z.
     */
    C3TAG_TERMINAL_IP_ADDRESS("B",                              "Terminal IP address",  						 1,  99,  JC3ApiC3TagFormats.FORMAT_c),
    C3TAG_PURCHASE_DETAIL_C("C",                                "Purchase detail C",							 1,  99,  JC3ApiC3TagFormats.FORMAT_c),
    C3TAG_PURCHASE_DETAIL_D("D",                                "Purchase detail D",							 1,  99,  JC3ApiC3TagFormats.FORMAT_c),
    C3TAG_EPAY_TICKET_NUMBER("E",                               "ePay ticket number",							 1,  15,  JC3ApiC3TagFormats.FORMAT_n),
    /**
     * Shares tag E with the constant above, which findTag returns first, so parsed E values are
     * validated against the 1..15 rule, never this 1..20 one; this constant's limits apply only
     * when it is passed directly to setTag.
     */
    C3TAG_EPAY_TICKET_BARCODE("E",                              "ePay ticket barcode",							 1,  20,  JC3ApiC3TagFormats.FORMAT_n),
    C3TAG_RETAILER_TRANSACTION_REFERENCE("F",                   "Retailer transaction reference",				 1,  40,  JC3ApiC3TagFormats.FORMAT_c),
    C3TAG_MAXIMUM_OFFLINE_AMOUNT("G",                           "Maximum offline amount",						12,  12,  JC3ApiC3TagFormats.FORMAT_n),
    C3TAG_MAXIMUM_OFFLINE_TRANSACTIONS("H",                     "Maximum offline transactions",					 6,   6,  JC3ApiC3TagFormats.FORMAT_n),
    C3TAG_MAXIMUM_DATABASE_NUMBER_OF_DAYS("I",                  "Maximum database number of days",				 4,   4,  JC3ApiC3TagFormats.FORMAT_n),
    /**
     * A minimum of 0 lets isFormatValid accept an empty value whatever the format; logTags also
     * re-parses this tag's value as nested fields.
     */
    C3TAG_C3CMDE_APPLICATION_SPECIFIC_TAG("J",                  "C3 command - Application specific tag",         0,  99,  JC3ApiC3TagFormats.FORMAT_c),
    C3TAG_CASHBACK_AMOUNT("K",                                  "Cashback amount",								12,  12,  JC3ApiC3TagFormats.FORMAT_n),
    C3TAG_SUPPLEMENTARY_AMOUNT("L",                             "Supplementary amount",							12,  12,  JC3ApiC3TagFormats.FORMAT_n),
    C3TAG_CARDHOLDER_LANGUAGE("M",                              "Cardholder language",							 2,   2,  JC3ApiC3TagFormats.FORMAT_an),        ///< 2 chars
    C3TAG_PRE_SELECTED_ACQUIRER("N",                            "Pre-selected Acquirer",						 3,  99,  JC3ApiC3TagFormats.FORMAT_c),

    // Secondary response tag
    C3TAG_PAN_DIGEST_ALGORITHM("a",                             "Pan digest algorithm",							 1,   1,  JC3ApiC3TagFormats.FORMAT_an),
    C3TAG_PAN_DIGEST("b",                                       "Pan digest",									40,  64,  JC3ApiC3TagFormats.FORMAT_an),
    C3TAG_TOKEN_FLAG_INDICATOR("c",                             "Token flag indicator",							 1,   1,  JC3ApiC3TagFormats.FORMAT_an),
    C3TAG_BIN_INFORMATION_VALUE("d",                            "BIN information value",						14,  14,  JC3ApiC3TagFormats.FORMAT_an),
    C3TAG_BIN_INFORMATION_DESCRIPTION("e",                      "BIN information description",					 1,  64,  JC3ApiC3TagFormats.FORMAT_an),
    /**
     * The trailing true marks the value as sensitive, so logTags and the validation error messages
     * show it through JC3ApiUtils.pciMaskStringWhole instead of in clear.
     */
    C3TAG_ISO2_ALTERNATIVE("f",                                 "ISO2 alternative",								 1,  19,  JC3ApiC3TagFormats.FORMAT_nlp,true),
    C3TAG_CARDHOLDER_NAME("g",                                  "Cardholder name",								 1,  45,  JC3ApiC3TagFormats.FORMAT_c,true),
    /**
     * Same role as the command-side application specific tag: logTags re-parses its value and logs
     * the fields inside one level deeper.
     */
    C3TAG_C3RSPN_APPLICATION_SPECIFIC_TAG("h",                  "C3 response - Application specific tag",        0,  99,  JC3ApiC3TagFormats.FORMAT_c),
    C3TAG_EPAY_ACQUIRER_TRANSACTION_ID("i",                     "ePay acquirer transaction ID",					 1,  20,  JC3ApiC3TagFormats.FORMAT_an),
    C3TAG_P2PE_KSN("j",                                         "P2PE KSN",										 1,  41,  JC3ApiC3TagFormats.FORMAT_an),
    C3TAG_ISO1("k",                                             "ISO1",											 3,  79,  JC3ApiC3TagFormats.FORMAT_z1,true),
    C3TAG_P2PE_BITMAP("l",                                      "P2PE bitmap",									 4,   4,  JC3ApiC3TagFormats.FORMAT_n),
    C3TAG_ENCRYPTED_CVV("m",                                    "Encrypted CVV",                                 3,  4,   JC3ApiC3TagFormats.FORMAT_c),
    C3TAG_TRUNCATED_PAN("n",                                    "Truncated PAN",								 1,  19,  JC3ApiC3TagFormats.FORMAT_ans),
    C3TAG_FULL_VAS_PAN("o",                                     "Full VAS PAN",									 1,  19,  JC3ApiC3TagFormats.FORMAT_n),

    // Specific tags
    C3TAG_ACQUIRER_ID("zaa",                                    "Acquirer ID",									 6,  11,  JC3ApiC3TagFormats.FORMAT_n),
    C3TAG_VU_NUMBER("zab",                                      "VU number",									15,  15,  JC3ApiC3TagFormats.FORMAT_c),
    C3TAG_CUSTOMER_REFERENCE("zac",                             "Customer reference",							 1,   7,  JC3ApiC3TagFormats.FORMAT_c),
    C3TAG_CUSTOMER_TYPE("zad",                                  "Customer type",								 1,   1,  JC3ApiC3TagFormats.FORMAT_n),
    C3TAG_AUTHORIZATION_NUMBER("zae",                           "Authorization number",							 0,  16,  JC3ApiC3TagFormats.FORMAT_an),
    C3TAG_DUE_DATE("zaf",                                       "Due date",										 6,   6,  JC3ApiC3TagFormats.FORMAT_n),
    C3TAG_BALANCE("zag",                                        "Balance",										 1,  99,  JC3ApiC3TagFormats.FORMAT_n),
    C3TAG_APPLICATION_IDENTIFIER("zah",                         "Application identifier",		                10,  32,  JC3ApiC3TagFormats.FORMAT_an),
    C3TAG_APPLICATION_LABEL("zai",                              "Application label",		                    1,  16,  JC3ApiC3TagFormats.FORMAT_ans),
    C3TAG_EFT_SESSION_NUMBER("zaj",                             "EFT session number",		                    1,  99,  JC3ApiC3TagFormats.FORMAT_n),
    C3TAG_ISSUER_NAME("zak",                                    "Issuer name",		                            1,  99,  JC3ApiC3TagFormats.FORMAT_ans),
    C3TAG_ACQUIRER_NAME("zal",                                  "Acquirer name",		                        1,  99,  JC3ApiC3TagFormats.FORMAT_ans),
    C3TAG_TERMINAL_BATCH("zam",                                 "Terminal batch",		                        1,  99,  JC3ApiC3TagFormats.FORMAT_n),
    C3TAG_RECEIPT_NUMBER_START("zan",                           "Receipt number start",		                    4,   4,  JC3ApiC3TagFormats.FORMAT_n),
    C3TAG_RECEIPT_NUMBER_END("zao",                             "Receipt number end",		                    4,   4,  JC3ApiC3TagFormats.FORMAT_n),
    C3TAG_SIBS_A059_ISSUER_NAME("zap",                          "SIBS A059 Issuer name",		                1,  20,  JC3ApiC3TagFormats.FORMAT_ans),
    C3TAG_SIBS_A092_SAN("zaq",                                  "SIBS A092 SAN",		                        1,  20,  JC3ApiC3TagFormats.FORMAT_n),
    C3TAG_SIBS_A095_AMOUNT("zar",                               "SIBS A095 Amount",           	                1,  20,  JC3ApiC3TagFormats.FORMAT_n),
    C3TAG_TERMINAL_ID("zas",                                    "Terminal ID",		                            8,   8,  JC3ApiC3TagFormats.FORMAT_an),
    C3TAG_ACQUIRER_HOST_DOWN("zav",                             "Acquirer host down",		                    1,   1,  JC3ApiC3TagFormats.FORMAT_n),
    C3TAG_PASS_CUSTOMER_ID("zaw",                               "PASS customer ID",		                        14,  14,  JC3ApiC3TagFormats.FORMAT_n),	
    C3TAG_DISABLE_DCC("zba",                                    "Disable DCC",		                            1,   1,  JC3ApiC3TagFormats.FORMAT_n),
    C3TAG_DISABLE_CASHBACK("zbb",                               "Disable cashback",		                        1,   1,  JC3ApiC3TagFormats.FORMAT_n),
    C3TAG_ACCOUNT_VERIFY_OFFLINE("zbc",                         "Account verify offline",		                1,   1,  JC3ApiC3TagFormats.FORMAT_n),
    /**
     * Built through the two-argument constructor, so it is marked constructed, accepts 0..99
     * characters in FORMAT_b and passes any content; logTags expands its value as nested fields.
     */
    C3TAG_SALE_ITEM("zbd",                                      "Sale Item"),
    C3TAG_PRODUCT_TYPE("zbe",                                   "Product type",		                            1,   1,  JC3ApiC3TagFormats.FORMAT_c),
    C3TAG_PRODUCT_ID("zbf",                                     "Product ID",		                            1,   6,  JC3ApiC3TagFormats.FORMAT_n),
    C3TAG_MINOR_UNIT("zbg",                                     "Minor unit",		                            1,   3,  JC3ApiC3TagFormats.FORMAT_n),
    C3TAG_PRODUCT_ALLOWANCE("zbh",                              "Product allowance",		                        1,   1,  JC3ApiC3TagFormats.FORMAT_n),	
    C3TAG_XCH_SALE_REFERENCE_ID("zca",                          "Sale reference ID",		                    1,  35,  JC3ApiC3TagFormats.FORMAT_ans),
    C3TAG_XCH_PAYMENT_ID("zcb",                                 "Payment ID",		                            1,  99,  JC3ApiC3TagFormats.FORMAT_ans),	
    C3TAG_XCH_ORDER_STATE("zcg",                                "Order state",		                            1,   1,  JC3ApiC3TagFormats.FORMAT_n),
    C3TAG_XCH_ORDER_AMOUNT("zch",                               "Order amount",		                            12,  12,  JC3ApiC3TagFormats.FORMAT_n),
    C3TAG_XCH_ORDER_AMOUNT_CURRENCY("zci",                      "Order amount currency",		                    3,   3,  JC3ApiC3TagFormats.FORMAT_n),
    C3TAG_XCH_ORDER_DATA_1("zcr",                               "Order data 1",		                            1,  35,  JC3ApiC3TagFormats.FORMAT_ans),	
    C3TAG_XCH_ORDER_DATA_2("zcs",                               "Order data 2",		                            1,  35,  JC3ApiC3TagFormats.FORMAT_ans),
    C3TAG_XCH_ORDER_DATA_3("zct",                               "Order data 3",		                            1,  35,  JC3ApiC3TagFormats.FORMAT_ans),
    C3TAG_XCH_ORDER_DATA_4("zcu",                               "Order data 4",		                            1,  35,  JC3ApiC3TagFormats.FORMAT_ans),	
    C3TAG_UNIT_PRICE("zda",                                     "Unit price",		                            6,   6,  JC3ApiC3TagFormats.FORMAT_n),	
    C3TAG_QUANTITY("zdb",                                       "Quantity",		                                1,   8,  JC3ApiC3TagFormats.FORMAT_n),
    C3TAG_ITEM_AMOUNT("zdc",                                    "Item amount",		                            12,  12,  JC3ApiC3TagFormats.FORMAT_n),		
    C3TAG_PRODUCT_LABEL("zdd",                                  "Product label",		                            1,  16,  JC3ApiC3TagFormats.FORMAT_c),
    C3TAG_UNIT_OF_MEASURE("zde",                                "Unit of measure",		                        1,   1,  JC3ApiC3TagFormats.FORMAT_c),
    C3TAG_TEXT_TO_DISPLAY("zdf",                                "Text to display",		                        1,  16,  JC3ApiC3TagFormats.FORMAT_b),
    C3TAG_EAN128("zdi",                                         "EAN128",		                                1,  48,  JC3ApiC3TagFormats.FORMAT_ans),
    C3TAG_TEXT_TO_DISPLAY_CHARSET("zdg",                        "Text to display charset",		                1,  20,  JC3ApiC3TagFormats.FORMAT_c),		
    C3TAG_ISSUER_REFERENCE("zdj",                               "Issuer reference",		                        1,  64,  JC3ApiC3TagFormats.FORMAT_ans),		
    C3TAG_LOYALTY_CUSTOMER_IDENTIFIER("zdl",                    "Loyalty customer identifier",		            1,  64,  JC3ApiC3TagFormats.FORMAT_ans),	
    C3TAG_MERCHANT_NUMBER("zdn",                                "Merchant number",		                        7,  9,  JC3ApiC3TagFormats.FORMAT_n),		
    C3TAG_PIN_TRIES("zdo",                                      "PIN tries",		                            1,   1,  JC3ApiC3TagFormats.FORMAT_n),		
    C3TAG_PIN_BLOCK("zdp",                                      "PIN block",		                            1,  64,  JC3ApiC3TagFormats.FORMAT_ans),		
    C3TAG_HOME_DELIVERY_REFERENCE("zdt",                        "Home delivery reference",		                1,  64,  JC3ApiC3TagFormats.FORMAT_ans),	
    C3TAG_MONEXT_TLV_BUFFER("zdu",                              "Monext TLV buffer",		                        1,  99,  JC3ApiC3TagFormats.FORMAT_ans),	
    C3TAG_DONATION_AMOUNT("zdw",                                "Donation amount",		                        12, 12,  JC3ApiC3TagFormats.FORMAT_n),		
    C3TAG_DISABLE_DONATION("zdx",                               "Disable donation",		                        1,   1,  JC3ApiC3TagFormats.FORMAT_n),		
    C3TAG_ELECTRONIC_MEAL_VOUCHER_MAXIMUM_AMOUNT("zdy",         "Electronic meal voucher maximum amount",		12, 12,  JC3ApiC3TagFormats.FORMAT_n),	
    C3TAG_ELECTRONIC_MEAL_VOUCHER_FLAG("zdz",                   "Electronic meal voucher flag",		            1,   1,  JC3ApiC3TagFormats.FORMAT_n),	
    C3TAG_MESSAGE_STEP("zea",                                   "Message step",		                            1,   1,  JC3ApiC3TagFormats.FORMAT_a),		
    C3TAG_DEBIT_CARD_ONLY("zec",                                "Debit card only",		                        1,   1,  JC3ApiC3TagFormats.FORMAT_n),		
    C3TAG_DISABLE_CONTACTLESS("zed",                            "Disable contactless",		                    1,   1,  JC3ApiC3TagFormats.FORMAT_n),		
    C3TAG_HOST_RESPONSE_CODE("zee",                             "Host response code",		                    2,   2,  JC3ApiC3TagFormats.FORMAT_an),
    C3TAG_MILEAGE("zel",                                        "Mileage",		                                1,   10,  JC3ApiC3TagFormats.FORMAT_n),	
    C3TAG_HOST_TRANSACTION_ID("zem",                            "Host transaction ID",		                    1,   64,  JC3ApiC3TagFormats.FORMAT_ans),			
    C3TAG_EAN13("zen",                                          "EAN13",		                                13, 13,  JC3ApiC3TagFormats.FORMAT_n),	
    C3TAG_UNSOLICITED_CARD_READ_DATA("zeo",                     "Unsolicited card read data",		            1,  64,  JC3ApiC3TagFormats.FORMAT_ans),	
    C3TAG_FUEL_CARD_ONLY("zeq",                                 "Fuel card only",		                        1,  1,  JC3ApiC3TagFormats.FORMAT_n),		
    C3TAG_FUEL_CARD_PKE("zer",                                  "PKE allowed for fuel cards",		            1,  1,  JC3ApiC3TagFormats.FORMAT_n),		
    C3TAG_VEHICULE_REGISTRATION_NUMBER("zes",                   "Vehicule Registration Number",		            1,  20,  JC3ApiC3TagFormats.FORMAT_an),		
    C3TAG_ICC_RELATED_DATA("zfe",                               "ICC related data",		                        1,  99,  JC3ApiC3TagFormats.FORMAT_an),		
    C3TAG_ORIGINAL_SYSTEM_TRACE_AUDIT_NUMBER("zfh",             "Original System Trace Audit Number",		    6,  6,  JC3ApiC3TagFormats.FORMAT_n),	
    C3TAG_ORIGINAL_DATE_AND_TIME("zfi",                         "Original date and Time",		                14,  14,  JC3ApiC3TagFormats.FORMAT_n),	
    C3TAG_ORIGINAL_ACQUIRING_INSTITUTION_IDENTIFICATION_CODE("zfj", "Original acquiring institution identification code",	1,  11,  JC3ApiC3TagFormats.FORMAT_n),	
    C3TAG_ORIGINAL_AUTHORIZATION_NUMBER("zfk",                  "Original authorization number",		            6,  6,  JC3ApiC3TagFormats.FORMAT_an),
    C3TAG_ORIGINAL_TRANSACTION_AMOUNT("zfl",                    "Original transaction amount",		            12,  12,  JC3ApiC3TagFormats.FORMAT_n),
    C3TAG_PKE_OPTION("zfm",                                     "PKE option",		                            1,  1,  JC3ApiC3TagFormats.FORMAT_n),		
    C3TAG_DISABLE_INSTALLMENT("zfn",                            "Disable installment",		                    1,  1,  JC3ApiC3TagFormats.FORMAT_n),		
    C3TAG_FINAL_SELECT_RESPONSE_TAGS("zfo",                     "Final select response tags",		            1,  99,  JC3ApiC3TagFormats.FORMAT_c),			
    C3TAG_FINAL_SELECT_RESPONSE_TAG_CONDITION("zfp",            "Final select response tag condition",		    1,  99,  JC3ApiC3TagFormats.FORMAT_c),				
    C3TAG_DISCOUNT_AMOUNT("zfq",                                "Discount amount",		                        12,  12,  JC3ApiC3TagFormats.FORMAT_n),
    C3TAG_FINANCIAL_OPTION("zfr",                               "Financial option",		                        1,  64,  JC3ApiC3TagFormats.FORMAT_ans),
    C3TAG_DCC_CURRENCY_NB_FRACTION_DIGITS("zfs",                "DCC currency number of fraction digits",		1,  1,  JC3ApiC3TagFormats.FORMAT_n),		
    C3TAG_DCC_CURRENCY_ALPHA_CODE("zft",                        "DCC currency alpha code",		                3,  3,  JC3ApiC3TagFormats.FORMAT_a),
    C3TAG_DCC_COMMISSION("zfu",                                 "DCC commission",		                        1,  99,  JC3ApiC3TagFormats.FORMAT_ns),		
    C3TAG_DCC_EXCHANGE_RATE("zfv",                              "DCC exchange rate",		                    1,  99,  JC3ApiC3TagFormats.FORMAT_ns),		
    C3TAG_DCC_EXCHANGE_RATE_INV("zfw",                          "DCC exchange rate (inv)",		                1,  99,  JC3ApiC3TagFormats.FORMAT_ns),		
    C3TAG_DCC_MARKUP("zfx",                                     "DCC markup",		                            1,  99,  JC3ApiC3TagFormats.FORMAT_ns),		
    C3TAG_DCC_ENTITY("zfy",                                     "DCC entity",		                            1,  99,  JC3ApiC3TagFormats.FORMAT_ans),			
    C3TAG_FINANCIAL_CUSTOMER_FEE("zga",                         "Financial customer fee",		                1,  50,  JC3ApiC3TagFormats.FORMAT_c),
    C3TAG_FINANCIAL_CONDITIONS("zgb",                           "Financial conditions",		                    1,  99,  JC3ApiC3TagFormats.FORMAT_c),
    C3TAG_FINANCIAL_TICKET("zgc",                               "Financial ticket",		                        1,  50,  JC3ApiC3TagFormats.FORMAT_c),
    C3TAG_LOYALTY_USE_CASE("zgd",                               "Loyalty use case",		                        2,   2,  JC3ApiC3TagFormats.FORMAT_c),
    C3TAG_LOYALTY_FORM_FACTOR("zge",                            "Loyalty form factor",		                    2,   2,  JC3ApiC3TagFormats.FORMAT_c),
    C3TAG_PRE_SELECTED_ACQUIRER_LABEL("zgl",                    "Pre-selected Acquirer label",                  1,  16,  JC3ApiC3TagFormats.FORMAT_an),
	C3TAG_HOST_TRANSMISSION_DATE_AND_TIME("zgm",                "Host Transmission Date and Time",              14,  14,  JC3ApiC3TagFormats.FORMAT_n),
	C3TAG_SYSTEM_TRACE_AUDIT_NUMBER("zgn",                      "System Trace Audit Number",                    6,   6,  JC3ApiC3TagFormats.FORMAT_n),
	C3TAG_SETTLEMENT_DATE("zgo",                                "Settlement Date",                              8,   8,  JC3ApiC3TagFormats.FORMAT_n),
	C3TAG_TRANSACTION_PROCESSING_FEE_AMOUNT("zgp",              "Transaction Processing Fee Amount",            12,  12,  JC3ApiC3TagFormats.FORMAT_n),
	C3TAG_ADDITIONAL_AMOUNTS("zgq",                             "Additional Amounts",                           1,  99,  JC3ApiC3TagFormats.FORMAT_c),
	C3TAG_AUTHORISING_AGENT_INSTITUTION_ID("zgr",               "Authorising Agent Institution ID",             1,  11,  JC3ApiC3TagFormats.FORMAT_n),
	C3TAG_PIN_REQUIRED_OPTION("zgs",                            "PIN Required option",                          1,   1,  JC3ApiC3TagFormats.FORMAT_n),
	C3TAG_MERCHANT_ID("zhc",                                    "Merchant ID",                                  1,  99,  JC3ApiC3TagFormats.FORMAT_ans),
	C3TAG_PHONE_NUMBER("zhf",                                   "Phone number",                                 1,  15,  JC3ApiC3TagFormats.FORMAT_n),
	C3TAG_BANK_CODE("zhi",                                      "Bank code",                                    4,   4,  JC3ApiC3TagFormats.FORMAT_n),
	C3TAG_CARD_IDENTIFIER("zhj",                                "Card identifier",                              1,  99,  JC3ApiC3TagFormats.FORMAT_ans),
	C3TAG_C3AGENT_VERSION("zhn",                                "C3 Agent version",                             7,  10,  JC3ApiC3TagFormats.FORMAT_ans),
	C3TAG_C3AGENT_TYPE("zho",                                   "C3 Agent type",                                2,   2,  JC3ApiC3TagFormats.FORMAT_n),
	C3TAG_RECEIPT_PRINTING_CONTROL("zhq",                       "Receipt Printing Control",                     1,   1,  JC3ApiC3TagFormats.FORMAT_n),
	C3TAG_SCHEME_REFERENCE_DATA("zhr",                          "Scheme Reference Data",                        1,  99,  JC3ApiC3TagFormats.FORMAT_ans),
	C3TAG_PADSS_C3API_RESPONSE("zhs",                           "PADSS_C3APIRESPONSE (Axis provisioning)",      1,   1,  JC3ApiC3TagFormats.FORMAT_n),
	C3TAG_C3LOGS_ZIPFILE("zhu",                                 "C3 Logs ZIP file",                             1,  99,  JC3ApiC3TagFormats.FORMAT_c),


	// IPS tags
	C3TAG_IPS_SERIAL_NUMBER("A",                                "IPS Serial number",                            1,  32,  JC3ApiC3TagFormats.FORMAT_n),
	C3TAG_IPS_DATE_TIME_SALE("B",                               "IPS Date time sale",                           14,  14,  JC3ApiC3TagFormats.FORMAT_n),
	C3TAG_IPS_DATE_TIME_DOWNLOAD("C",                           "IPS Date time download",                       14,  14,  JC3ApiC3TagFormats.FORMAT_n),
	C3TAG_IPS_OPERATOR_REFERENCE("D",                           "IPS Operator reference",                       1,   8,  JC3ApiC3TagFormats.FORMAT_an),
	C3TAG_IPS_ELNA_REFERENCE("E",                               "IPS ELNA reference",                           1,  18,  JC3ApiC3TagFormats.FORMAT_an),
	C3TAG_IPS_CLIENT_ID_TO_DEBIT("F",                           "IPS Client ID to debit",                       1,  20,  JC3ApiC3TagFormats.FORMAT_n),
	C3TAG_IPS_SUPPORT_IDENTIFIER("G",                           "IPS Support identifier",                       1,  48,  JC3ApiC3TagFormats.FORMAT_n),
	C3TAG_IPS_PHONE_NUMBER("H",                                 "IPS Phone number",                             1,  15,  JC3ApiC3TagFormats.FORMAT_n),
	C3TAG_IPS_PHONE_CARD_NUMBER("I",                            "IPS Phone card number",                       1,    48,  JC3ApiC3TagFormats.FORMAT_n),

	// EPIN/VAS tags
	C3TAG_VAS_SERIAL_NUMBER("A",                                "VAS Serial Number",                            1,  32, JC3ApiC3TagFormats.FORMAT_n, false, true),
	C3TAG_VAS_DATE_TIME_SALE("B",                               "VAS Date time sale",                           14,  14, JC3ApiC3TagFormats.FORMAT_n, false, true),
	C3TAG_VAS_DATE_TIME_DOWNLOAD("C",                           "VAS Date time download",                       14,  14, JC3ApiC3TagFormats.FORMAT_n, false, true),
	C3TAG_VAS_DISCOUNT_CODE("D",                                "VAS Discount code",                           1,  99, JC3ApiC3TagFormats.FORMAT_ans, false, true),
	C3TAG_VAS_SUPPORT_IDENTIFIER("G",                           "VAS Support identifier",                      1,  99, JC3ApiC3TagFormats.FORMAT_ans, false, true);

    /**
     * Process-wide switches shared by every caller, both off by default; while off, tagValidation
     * skips the length and format checks for that direction and keeps only the 99-character limit.
     */
    private static boolean TAG_VALIDATION_ENCODE = false;
    private static boolean TAG_VALIDATION_DECODE = false;

    /**
     * True only for constants built with the two-argument constructor; toString prints these as
     * (C) without format or length.
     */
    private boolean        constructed_;
    private String		   tag_;
    private String 		   label_;
    /**
     * Inclusive bounds on the value length, compared by isLengthValid with the length of the Java
     * string.
     */
    private int            min_, max_;
    private JC3ApiC3TagFormats fmt_;
    /**
     * Masks the value in logs and in validation error messages; it does not change what setTag
     * writes or what getAllTags returns.
     */
    private boolean		   sensitive_;
    /**
     * Consulted only by logTags when a nested tag string matches more than one constant.
     */
    private boolean		   subtag_;

    /**
     * Full constructor that every other constructor delegates to; constructed_ starts false here
     * and only the two-argument form sets it afterwards.
     */
    private JC3ApiC3Tags( String tag, String label, int min, int max, JC3ApiC3TagFormats fmt, boolean sensitive, boolean subtag)
    {
        tag_       = tag;
        label_     = label;
        min_       = min;
        max_       = max;
        fmt_       = fmt;
        sensitive_ = sensitive;
        subtag_    = subtag;
        constructed_ = false;
    }

    /**
     * Used by constants that set the sensitive flag but are not sub-tags.
     */
    private JC3ApiC3Tags( String tag, String label, int min, int max, JC3ApiC3TagFormats fmt, boolean sensitive)
    {
        this( tag, label, min, max, fmt, sensitive, false);
    }

    /**
     * Default form for most constants: neither sensitive nor a sub-tag.
     */
    private JC3ApiC3Tags( String tag, String label, int min, int max, JC3ApiC3TagFormats fmt)
    {
        this( tag, label, min, max, fmt, false, false);
    }

    /**
     * Gives a constructed tag the widest rule, 0..99 in FORMAT_b, so validation never rejects its
     * content; constructed_ is set after the delegate call because the full constructor resets it
     * to false.
     */
    private JC3ApiC3Tags( String tag, String label)
    {
        this( tag, label, 0, 99, JC3ApiC3TagFormats.FORMAT_b, false, false);
        constructed_ = true;
    }

    /**
     * Changes behaviour for every later setTag call in the process, since the flag is static.
     */
    public static void setTagValidationEncode( boolean enable)
    {
        TAG_VALIDATION_ENCODE = enable;
    }

    /**
     * Turning this on makes getAllTags, and therefore every getTag and logTags call, throw
     * IllegalArgumentException on the first known tag whose value breaks its rule, instead of
     * returning a map.
     */
    public static void setTagValidationDecode( boolean enable)
    {
        TAG_VALIDATION_DECODE = enable;
    }

    public String getTag()
    {
        return tag_;
    }

    public String getLabel()
    {
        return label_;
    }

    public int getMinLen()
    {
        return min_;
    }

    public int getMaxLen()
    {
        return max_;
    }

    public JC3ApiC3TagFormats getFormat()
    {
        return fmt_;
    }

    public boolean isSensitive()
    {
        return sensitive_;
    }

    public boolean isConstructed()
    {
        return constructed_;
    }

    public boolean isSubTag()
    {
		return subtag_;
	}

	@Override
	public String toString()
    {
        // For C3TAG_SALE_ITEM this gives "tag (C) zbd (Sale Item)".
        if ( constructed_)
            return String.format( "tag (C) %s (%s)", tag_, label_);
		// Equal bounds print one number and different bounds print a range, so the 2..2 language
		// tag shows 2 and the 1..99 working directory shows 1..99, appended straight after the
		// format label.
		String len = (min_ == max_ ? String.format( "%d", min_) : String.format( "%d..%d", min_, max_));
		return String.format( "tag (P) %s %s%s (%s)", tag_, fmt_.getLabel(), len, label_);
    }

    //
    // Recognition of tags
    //

    public static boolean isLengthValid(JC3ApiC3Tags tags, String value)
    {
        // A null value never passes, even for a tag whose minimum is 0.
        if ( value == null)
            return false;
        // Both limits are inclusive: with bounds 40..64, values of 40 and 64 characters pass while
        // 39 and 65 fail.
        if ( value.length() < tags.getMinLen())
            return false;
        if ( value.length() > tags.getMaxLen())
            return false;
        return true;
    }

    public static boolean isFormatValid(JC3ApiC3Tags tags, String value)
    {
        if (value == null) {
            return false;
        }
        // An empty value passes for any tag whose minimum is 0 before the format is consulted, so
        // character-class checks never see an empty string for those tags.
        if (value.length() == 0 && tags.getMinLen() == 0) {
            return true;
        }
        switch (tags.getFormat()) {
            case FORMAT_a:
				return JC3ApiUtils.isA(value);
            case FORMAT_as:
				return JC3ApiUtils.isAs(value);
            case FORMAT_an:
				return JC3ApiUtils.isAn(value);
            case FORMAT_anp:
				return JC3ApiUtils.isAnp(value);
            case FORMAT_ans:
				return JC3ApiUtils.isAns(value);
            case FORMAT_ansc:
				return JC3ApiUtils.isAnsc(value);
            // Binary-format values are accepted without looking at their characters.
            case FORMAT_b:
				return true;
            case FORMAT_c:
				return JC3ApiUtils.isC(value);
            case FORMAT_n:
				return JC3ApiUtils.isN(value);
            case FORMAT_nlp:
				return JC3ApiUtils.isNlp(value);
            case FORMAT_nrp:
				return JC3ApiUtils.isNrp(value);
            case FORMAT_ns:
				return JC3ApiUtils.isNs(value);
            case FORMAT_p:
				return JC3ApiUtils.isP(value);
            case FORMAT_s:
				return JC3ApiUtils.isS(value);
            case FORMAT_z1:
				return JC3ApiUtils.isZ1(value);
            case FORMAT_z2:
				return JC3ApiUtils.isZ2(value);
            // A format with no case here falls through and is reported invalid.
            default:
				break;
        }
		return false;
    }

    /**
     * Builds the value shown in exception messages, masking sensitive values in full.
     */
    private static String displayValue(JC3ApiC3Tags tags, String value)
    {
        if ( ! tags.isSensitive())
            return value;
        try
        {
            return JC3ApiUtils.pciMaskStringWhole( value);
        }
        catch ( UnsupportedEncodingException ex)
        {
            // Falls back to a fixed string when masking fails, so the caller can still build its
            // error message without a second exception.
            return "***";
        }
    }

    /**
     * Throws IllegalArgumentException on a bad value and returns normally otherwise; encode
     * selects which static switch governs the length and format checks.
     */
    public static void tagValidation(JC3ApiC3Tags tags, String value, boolean encode)
    {
        // filter meaningless cases
        if ( tags == null || value == null)
            return;

        // internal check
        if ( value.length() > 99)
            throw new IllegalArgumentException( "Value `" + displayValue( tags, value) + "' exceeds 99 bytes for " + tags.toString());

        // skip the check when there is no interest
        if ( encode)
            if ( ! TAG_VALIDATION_ENCODE)
                return;
        // Each direction is checked only when its own switch is on, so a caller can validate
        // outgoing data while tolerating incoming data, or the reverse.
        if ( ! encode)
            if ( ! TAG_VALIDATION_DECODE)
                return;

        // Length is checked before format, so a value that is both too long and badly formed is
        // reported for its length.
        if ( ! isLengthValid( tags, value))
            throw new IllegalArgumentException( "Value `" + displayValue( tags, value) + "' has an invalid length for " + tags.toString());
        if ( ! isFormatValid( tags, value))
            throw new IllegalArgumentException( "Value `" + displayValue( tags, value) + "' has an invalid format for " + tags.toString());
    }

    /**
     * Linear search in declaration order returning the first match, so shared letters resolve to
     * the earliest group; for example G gives the maximum offline amount rather than either
     * support identifier. Returns null for an unknown tag or a null argument.
     */
    public static JC3ApiC3Tags findTag( String tag)
    {
        for ( JC3ApiC3Tags tags : values())
            if ( tags.getTag().equals( tag))
                return tags;
        return null;
    }

    /*
     * Recognition of tag values
     */

    public static List<JC3ApiC3Tags> findAllTags( String tag)
    {
        // Stays null until a match is found, so callers get null rather than an empty list when
        // nothing matches.
        List<JC3ApiC3Tags> tagsList = null;

        // Collects every constant with that tag string in declaration order; A, for instance,
        // yields three constants, one each from the command, IPS and VAS groups.
        for ( JC3ApiC3Tags tags : values())
            if ( tags.getTag().equals( tag))
            {
                if ( tagsList == null)
                    tagsList = new ArrayList<JC3ApiC3Tags>();
                tagsList.add( tags);
            }
        return tagsList;
    }

    /**
     * Produces the length field that getAllTags later reads back as two characters.
     */
    public static String setLength( int length)
    {
        return JC3ApiUtils.formatN2( length);
    }

    /**
     * Receives each field as getAllTags parses it: offset is the index of the tag's first
     * character in the parsed string, length is the raw length text, and value is the field
     * content.
     */
    public static interface GetTagCallback
    {
        public void onTagFound( int offset, String tag, String length, String value);
    }

    //
    // Formating of tags
    //

    private static boolean canRead( int offset, int count, int max)
    {
        // True when count characters starting at offset fit in a string of length max; with offset
        // 4, count 2 and max 6 it is true because the last index read is 5.
        return offset + count <= max;
    }

    /**
     * Builds one field from a raw tag string without any length or format rule; tag F with value
     * hello gives F, then the length field for 5, then hello.
     */
    public static String setTag( String tag, String value)
    {
        // filter meaningless cases
        if ( tag == null || value == null)
            return null;

        // Only one- and three-character tags can be parsed back by getAllTags, so other lengths
        // are rejected here.
        if ((tag.length() != 1) && (tag.length() != 3))
            throw new IllegalArgumentException( "Tag `" + tag + "' invalid length");

        // Unlike tagValidation, this message shows the value unmasked because no constant is known
        // to mark it sensitive.
        if ( value.length() > 99) // internal check
            throw new IllegalArgumentException( "Value `" + value + "' exceeds 99 bytes for tag " + tag);

        return tag + setLength( value.length()) + value;
    }

    public static String setTag( JC3ApiC3Tags tags, String value)
    {
        // filter meaningless cases
        if ( tags == null || value == null)
            return null;

        // Throws for values over 99 characters, and for length or format problems only when encode
        // validation is switched on; the tag length needs no check because every constant uses one
        // or three characters.
        tagValidation( tags, value, true);
        return tags.getTag() + setLength( value.length()) + value;
    }

    //
    // Logging the value of tags
    //

    private static void logTags( int level, String title, Map<String, String[]> data, Logger log)
    {
        // filter meaningless cases
        if ( data == null || log == null || !log.isDebugEnabled())
            return;

        // One space per nesting level, so the fields inside an application specific tag at level 1
        // are indented by one space and then marked with "+ ".
        String indent = "";
        for ( int i = 0; i < level; ++i)
            indent += " ";

        // The title is printed before the "+ " marker is added, so nested titles carry only the
        // spaces.
        if ( title != null)
            log.debug( indent + title);

        if ( indent.length() > 0)
            indent += "+ ";

        // Keys are sorted by natural string order, so the log lists tags alphabetically rather
        // than in the parsed order kept by the LinkedHashMap.
        String[] tag_keys = data.keySet().toArray( new String[0]);
        Arrays.sort( tag_keys);

        for ( String tag : tag_keys)
        {
            String[] array = data.get( tag);

            JC3ApiC3Tags tags = null;
            // Top-level tags resolve through findTag to the earliest definition, while nested ones
            // search all definitions so that sub-tags can win.
            if ( level == 0)
                tags = findTag( tag);
            else
            {
                List<JC3ApiC3Tags> tags_list = findAllTags( tag);
                if ( tags_list != null)
                {
                    // prefer the sub-tag definition when the tag is ambiguous
                    if ( tags_list.size() > 1)
                        for ( JC3ApiC3Tags it : tags_list)
                            if ( it.isSubTag())
                            {
                                tags = it;
                                break;
                            }
                    if ( tags == null)
                        tags = tags_list.get( 0);
                }
            }

            // Unknown tags are still logged, with a question mark instead of a definition.
            String tag_desc = (tags != null ? tags.toString() : "tag (?) " + tag);

            for ( String value : array)
            {
                if ( tags != null && tags.isSensitive())
                    try
                    {
                        // The masked text replaces the value for the rest of this iteration, so
                        // the logged length and any nested parsing both use the masked form.
                        value = JC3ApiUtils.pciMaskStringWhole( value);
                    }
                    catch ( UnsupportedEncodingException ex)
                    {
                        log.warn( "Failed to mask " + tags.toString());
                        // A value that cannot be masked is left out of the log entirely rather
                        // than printed in clear.
                        continue;
                    }

                log.debug( indent + tag_desc + " " + JC3ApiUtils.formatN2( value.length()) + " " + value);

                // Only these three constants have values that are re-parsed as fields; the
                // comparison is by identity, which is exact for enum constants.
                if ( tags == C3TAG_C3CMDE_APPLICATION_SPECIFIC_TAG
                  || tags == C3TAG_C3RSPN_APPLICATION_SPECIFIC_TAG
				  || tags == C3TAG_SALE_ITEM)
                {
                    // Passing no callback keeps nested parsing from reporting offsets relative to
                    // the inner value.
                    Map<String, String[]> app_specific_tags = getAllTags( value, null);
                    if ( app_specific_tags != null)
                        logTags( level + 1, tags.getLabel() + " subtags :", app_specific_tags, log);
                }
            }
        }
    }

    /**
     * Public entry point that always starts at level 0, where tags are resolved with findTag and
     * no indent is used.
     */
    public static void logTags( String title, Map<String, String[]> data, Logger log)
    {
        logTags( 0, title, data, log);
    }

    //
    // Parsing the data
    // - parsed tags are returned by `getTag'
    // - markers can be set by the `callback' to cover individual tags
    //

    public static Map<String, String[]> getAllTags( String data, GetTagCallback callback)
    {
        // filter meaningless cases
        if ( data == null)
            return null;

        // Stays null until the first complete field is read, so a string with no complete field
        // returns null instead of an empty map.
        Map<String, String[]> tags = null;

        int totalLen = data.length();
        int offset = 0;
        for ( ;;)
        {
            // read the tag
            int tagLen = 1;
            // At least three characters must remain before any tag is read, which is also the size
            // of the shortest field, a one-letter tag with length 00; fewer remaining characters
            // end the loop.
            if ( canRead( offset, 3, totalLen))
            {
                String firstLetter = data.substring( offset, offset + 1);
                // A z in first position means a three-character tag; any other character is a
                // one-character tag.
                if ( firstLetter.equals( "z"))
                    tagLen = 3;
            }
            else
                break;
            String tag = data.substring( offset, offset + tagLen);
            offset += tagLen;

            // read the length
            if ( ! canRead( offset, 2, totalLen))
                break;
            // Parsing stops, keeping the fields already read, whenever the length field is
            // missing, is not accepted by JC3ApiUtils.isN, or announces more characters than
            // remain.
            String strLen = data.substring( offset, offset + 2);
            offset += 2;

            if ( ! JC3ApiUtils.isN( strLen))
                break;
            int len = Integer.parseInt( strLen);

            // read the value
            if ( ! canRead( offset, len, totalLen))
                break;
            if ( tags == null) // allocate on demand
                tags = new LinkedHashMap<String, String[]>();
            String value = data.substring( offset, offset + len);
            // tagLen now counts the tag plus the two length characters, so offset - tagLen - len
            // below points back to the tag's first character: for A03abc, offset ends at 6, tagLen
            // is 3 and len is 3, giving 0.
            tagLen += 2;
            offset += len;

            // validate the contents
            JC3ApiC3Tags tags_ = findTag( tag);
            if ( tags_ != null)
                tagValidation( tags_, value, false);

            // callback processing if required
            if ( callback != null)
                callback.onTagFound( offset - tagLen - len, tag, strLen, value);

            // set the value
            String[] array;
            // Repeated tags keep every value in arrival order by copying into an array one element
            // longer; the map position stays that of the first occurrence.
            if ( tags.size() > 0 && (array = tags.get( tag)) != null)
            {
                // existing tag
                String[] array2 = new String[array.length + 1];
                System.arraycopy( array, 0, array2, 0, array.length);
                array2[array.length] = value;
                tags.put( tag, array2);
            }
            else
            {
                // first occurrence
                array = new String[1];
                array[0] = value;
                tags.put( tag, array);
            }
        }

        return tags;
    }

    /**
     * Parses the whole string on every call and returns all values of the tag in order, or null
     * when the tag is absent or nothing parsed; the callback still sees every field, not only the
     * requested one.
     */
    public static String[] getTag( String tag, String data, GetTagCallback callback)
    {
        // filter meaningless cases
        String[] res = null;
        if ( tag == null || data == null)
            return res;

        Map<String, String[]> tags = getAllTags( data, callback);
        if ( tags != null)
            res = tags.get( tag);

        return res;
    }

    /**
     * Same lookup without a callback.
     */
    public static String[] getTag( String tag, String data)
    {
        // filter meaningless cases
        if ( tag == null || data == null)
            return null;

        return getTag( tag, data, null);
    }

    /**
     * Looks up by the constant's tag string, so a constant sharing its letter with another returns
     * the same values as that other constant.
     */
    public static String[] getTag( JC3ApiC3Tags tag, String data, GetTagCallback callback)
    {
        // filter meaningless cases
        if ( tag == null || data == null)
            return null;

        return getTag( tag.getTag(), data, callback);
    }

    /**
     * Convenience form of the constant-based lookup without a callback.
     */
    public static String[] getTag( JC3ApiC3Tags tag, String data)
    {
        // filter meaningless cases
        if ( tag == null || data == null)
            return null;

        return getTag( tag, data, null);
    }
}
