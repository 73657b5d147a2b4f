package com.e_i.apiretaillibrary.parserUtils

import android.util.Log

import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.AdminRequestType
import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.AmountsReqType
import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.DiagnosisRequestType
import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.EntryModeEnumeration
import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.GetTotalsRequestType
import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.LoginRequestType
import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.LogoutRequestType
import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.MessageHeaderType
import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.OriginalPOITransactionType
import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.PaymentDataType
import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.PaymentRequestType
import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.PaymentTransactionType
import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.PaymentTypeEnumeration
import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.ReconciliationRequestType
import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.ReversalRequestType
import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.SaleDataType
import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.SaleSoftwareType
import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.SaleToPOIRequest
import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.TotalFilterType
import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.TransactionConditionsType
import com.e_i.apiretaillibrary.EpasSaleToPOIMessages.TransactionIdentificationType
import com.e_i.apiretaillibrary.utils.TAG

import java.math.BigDecimal
import java.math.RoundingMode

import kotlin.jvm.JvmStatic

@Suppress("CompanionObjectInExtension", "unused", "MemberVisibilityCanBePrivate")
object SaleToPOIRequestFactory {

    // ---------------------------- Constants ----------------------------

    private const val IMPORTS_PACKAGE = "com.e_i.apiretaillibrary.parserUtils"

    private const val MESSAGE_DEPRECATION_FOR_NORMAL_PAYMENT_REQUEST =
        "The normal type payment request has been replaced and will be deleted in future versions."

    private const val NEW_NORMAL_PAYMENT_REQUISITION_TO_USE_INSTEAD =
        """"SaleToPOIRequestFactory.newNormalPaymentRequest(\n" +
                "        messageHeader: MessageHeaderType,\n" +
                "        transactionId: String,\n" +
                "        requestedAmount: Double,\n" +
                "        cashBackAmount: Double?,\n" +
                "        tipAmount: Double?,\n" +
                "        saleReferenceId: String?,\n" +
                "        saleToAcquirerData: String?,\n" +
                "        operatorId: String?,\n" +
                "        operatorLanguage: String?,\n" +
                "        splitPaymentFlag: Boolean?,\n" +
                "        isManualEntry: Boolean?\n" +
                "    )""""

    private const val MESSAGE_DEPRECATION_FOR_REFUND_PAYMENT_REQUEST =
        "The payment request with a type is no longer supported."

    /**
     * This text and IMPORTS_PACKAGE feed the IDE's ReplaceWith quick-fix on the deprecated
     * overloads below.
     */
    private const val NEW_REFUND_PAYMENT_REQUEST_TO_USE_INSTEAD =
        """SaleToPOIRequestFactory.newRefundPaymentRequest(
        messageHeader: MessageHeaderType,
        requestedAmount: Double,
        transactionId: String,
        saleReferenceId: String?,
        saleToAcquirerData: String?,
        operatorId: String?,
        operatorLanguage: String?,
        splitPaymentFlag: Boolean?,
        isManualEntry: Boolean?
    )"""

    // ---------------------------- PUBLIC METHODS ----------------------------

    /**
     * Function to create [SaleToPOIRequest] of type [adminRequest].
     *
     * @param messageHeaderType
     * @param serviceIdentification
     *
     * @return [adminRequest] with given [messageHeaderType] and [serviceIdentification]
     */
    @JvmStatic
    fun newAdminRequest(
        messageHeaderType: MessageHeaderType?,
        serviceIdentification: String?
    ): SaleToPOIRequest {
        // TODO: add example
        Log.d(TAG, "newAdminRequest() called with: messageHeaderType = $messageHeaderType, serviceIdentification = $serviceIdentification")
        // Both values are copied as given, with no check. A null header or service id produces a
        // request without them.
        val saleToPoiRequest = SaleToPOIRequest().apply {
            messageHeader = messageHeaderType
            adminRequest = AdminRequestType().apply {
                this.serviceIdentification = serviceIdentification
            }
        }

        return saleToPoiRequest
    }

    /**
     * Creates payment requisition of type [CardValidityCheck]
     * Generate a payment request of type [CardValidityCheck]
     * with an amount of zero to check whether the card is still valid
     * @return
     */
    @JvmStatic
    fun newCardValidityCheckRequest(
        messageHeader: MessageHeaderType,
        transactionId: String,
        isManualEntry: Boolean = false
    ): SaleToPOIRequest {
        // TODO: add example
        Log.d(TAG, "newCardValidityCheckRequest() called with: messageHeader = $messageHeader, transactionId = $transactionId, isManualEntry = $isManualEntry")
        // A card validity check is a payment of amount 0.0, which is sent as 0.00. It carries no
        // sale reference, no original transaction and no extras. It is keyed only when
        // isManualEntry is true.
        return newPaymentRequest(
            messageHeader = messageHeader,
            newTransactionId = transactionId,
            paymentType = "CardValidityCheck",
            requestedAmount = 0.0,
            isManualEntry = isManualEntry,
        )
    }

    /**
     * Function to create [SaleToPOIRequest] of type [paymentRequest] with [PaymentStatus]
     * of paymentStatus [PaymentTypeEnumeration.COMPLETION]
     *
     * @param messageHeader
     * @param finalTransactionId
     * @param initialTransactionId
     * @param initialSaleReferenceId
     * @param finalRequestAmount
     * @param finalRequestedValidityDate
     *
     * @return [paymentRequest] with [PaymentStatus] of paymentStatus [PaymentTypeEnumeration.COMPLETION]
     */
    @JvmStatic
    fun newCompletionReservationRequest(
        messageHeader: MessageHeaderType,
        finalTransactionId: String,
        initialTransactionId: String?,
        initialSaleReferenceId: String?,
        finalRequestAmount: Double,
        finalRequestedValidityDate: String?,
    ): SaleToPOIRequest {
        // TODO: add example
        Log.d(TAG, "newCompletionReservationRequest() called with: messageHeader = $messageHeader, finalTransactionId = $finalTransactionId, initialTransactionId = $initialTransactionId, initialSaleReferenceId = $initialSaleReferenceId, finalRequestAmount = $finalRequestAmount, finalRequestedValidityDate = $finalRequestedValidityDate")
        // No initialTimestamp is passed here. When initialTransactionId is non-empty, the original
        // transaction is therefore stamped with the current time. The sale reference reuses the
        // one from the initial reservation.
        return newPaymentRequest(
            messageHeader = messageHeader,
            newTransactionId = finalTransactionId,
            initialTransactionId = initialTransactionId,
            saleReferenceId = initialSaleReferenceId,
            paymentType = PaymentTypeEnumeration.COMPLETION.value(),
            requestedAmount = finalRequestAmount,
            requestedValidityDate = finalRequestedValidityDate

        )
    }

    /**
     * Function to create [SaleToPOIRequest] of type [diagnosisRequest]
     *
     * @param messageHeaderType
     * @param poiId
     * @param hostDiagnosisFlag
     *
     * @return [diagnosisRequest] with given parameters
     */
    @JvmStatic
    fun newDiagnosticRequest(
        messageHeaderType: MessageHeaderType,
        poiId: String?,
        hostDiagnosisFlag: Boolean?
    ): SaleToPOIRequest {
        // TODO: add example
        Log.d(TAG, "newDiagnosticRequest() called with: messageHeaderType = $messageHeaderType, poiId = $poiId, hostDiagnosisFlag = $hostDiagnosisFlag")
        val saleToPoiRequest = SaleToPOIRequest().apply {
            messageHeader = messageHeaderType
            diagnosisRequest = DiagnosisRequestType().apply {
                // A null poiId falls back to the POI id of the header. messageHeaderType is
                // non-null here, so the fallback itself cannot throw.
                this.poiid = poiId ?: messageHeaderType.poiid
                // A null flag is sent as false.
                setHostDiagnosisFlag(hostDiagnosisFlag == true)
            }
        }

        return saleToPoiRequest
    }

    /**
     * Function to create [SaleToPOIRequest] of type [getTotalsRequest]
     *
     * @param messageHeaderType
     *
     * @return [SaleToPOIRequest] of type [getTotalsRequest] with given [messageHeaderType]
     */
    @JvmStatic
    fun newGetTotalsRequest(messageHeaderType: MessageHeaderType?): SaleToPOIRequest {
        // TODO: add example
        Log.d(TAG, "newGetTotalsRequest() called with: messageHeaderType = $messageHeaderType")
        val saleToPoiRequest = SaleToPOIRequest().apply {
            messageHeader = messageHeaderType
            getTotalsRequest = GetTotalsRequestType().apply {
                // Totals requests always carry an empty filter, so no totals are filtered out on
                // the request side.
                totalFilter = TotalFilterType()
            }
        }

        return saleToPoiRequest
    }

    /**
     * Function to create [SaleToPOIRequest] of type [loginRequest]
     *
     * @param messageHeader
     * @param operatorLanguage
     * @param manufacturerId
     * @param applicationName
     * @param softwareVersion
     * @param certificationCode
     *
     * @return [loginRequest] with given parameters
     */
    @JvmStatic
    fun newLoginRequest(
        messageHeader: MessageHeaderType?,
        operatorLanguage: String?,
        manufacturerId: String?,
        applicationName: String?,
        softwareVersion: String?,
        certificationCode: String?
    ): SaleToPOIRequest {
        // TODO: add example
        Log.d(TAG, "newLoginRequest() called with: messageHeader = $messageHeader, operatorLanguage = $operatorLanguage, manufacturerId = $manufacturerId, applicationName = $applicationName, softwareVersion = $softwareVersion, certificationCode = $certificationCode")
        val saleToPoiRequest = SaleToPOIRequest().apply {
            this.messageHeader = messageHeader
            loginRequest = LoginRequestType().apply {
                // The login time is taken when the request is built, not when it is sent.
                dateTime = XmlUtils.currentXMLGregorianCalendar
                this.operatorLanguage = operatorLanguage
                saleSoftware = SaleSoftwareType().apply {
                    this.manufacturerID = manufacturerId
                    this.applicationName = applicationName
                    this.softwareVersion = softwareVersion
                    this.certificationCode = certificationCode
                }
            }
        }

        return saleToPoiRequest
    }

    /**
     * Function to create [SaleToPOIRequest] of type [logoutRequest]
     *
     * @param messageHeader
     * @param maintenanceAllowed
     *
     * @return [logoutRequest] with given parameters
     */
    @JvmStatic
    fun newLogoutRequest(
        messageHeader: MessageHeaderType?,
        maintenanceAllowed: Boolean?
    ): SaleToPOIRequest {
        // TODO: add example
        Log.d(TAG, "newLogoutRequest() called with: messageHeader = $messageHeader, maintenanceAllowed = $maintenanceAllowed")
        val saleToPoiRequest = SaleToPOIRequest().apply {
            this.messageHeader = messageHeader
            logoutRequest = LogoutRequestType().apply {
                // maintenanceAllowed is passed through unchanged, so null stays null.
                setMaintenanceAllowed(maintenanceAllowed)
            }
        }

        return saleToPoiRequest
    }

    /***
     * Function to generate [MessageHeaderType]
     *
     * @param messageCategory
     * @param messageClass
     * @param messageType
     * @param poiID
     * @param saleID
     * @param serviceID
     *
     * @return [MessageHeaderType] with the following parameters:[messageCategory],[messageClass],
     * [messageType],[poiID],[saleID],[serviceID]
     */
    @JvmStatic
    fun newMessageHeader(messageCategory: String?, messageClass: String?, messageType: String?, poiID: String?, saleID: String?, serviceID: String?): MessageHeaderType {
        // All six values are copied as given, nulls included. No defaults are applied here.
        Log.d(TAG, "newMessageHeader() called with: messageCategory = $messageCategory, messageClass = $messageClass, messageType = $messageType, poiID = $poiID, saleID = $saleID, serviceID = $serviceID")
        return MessageHeaderType().apply {
            this.messageCategory = messageCategory
            this.messageClass = messageClass
            this.messageType = messageType
            this.poiid = poiID
            this.saleID = saleID
            this.serviceID = serviceID
        }
    }

    /**
     * Function to create [SaleToPOIRequest] of type [paymentRequest] with PaymentType [PaymentTypeEnumeration.NOSHOW]
     *
     * @param messageHeader
     * @param transactionId
     * @param saleReferenceId
     * @param requestedAmount
     * @param operatorLanguage
     * @param initialTransactionId
     * @param isManualEntry _(optional)_
     *
     * @return [paymentRequest] with given parameters and PaymentType [PaymentTypeEnumeration.NOSHOW]
     *
     * ### DEV NOTE
     * For `"NoShow"`, if [saleReferenceId] and [initialTransactionId] are not set, then
     * [TransactionConditionsType] will be created with [EntryModeEnumeration.KEYED]
     */
    @JvmStatic
    fun newNoShowRequest(
        messageHeader: MessageHeaderType,
        transactionId: String,
        saleReferenceId: String?,
        requestedAmount: Double,
        operatorLanguage: String?,
        initialTransactionId: String?,
        isManualEntry: Boolean = false
    ): SaleToPOIRequest {
        // TODO: add example
        Log.d(TAG, "newNoShowRequest() called with: messageHeader = $messageHeader, transactionId = $transactionId, saleReferenceId = $saleReferenceId, requestedAmount = $requestedAmount, operatorLanguage = $operatorLanguage, initialTransactionId = $initialTransactionId, isManualEntry = $isManualEntry")
        // The request is forced to KEYED either when isManualEntry is true, or when both
        // saleReferenceId and initialTransactionId are null or empty.
        return newPaymentRequest(
            messageHeader = messageHeader,
            newTransactionId = transactionId,
            paymentType = "NoShow",
            requestedAmount = requestedAmount,
            saleReferenceId = saleReferenceId,
            operatorLanguage = operatorLanguage,
            initialTransactionId = initialTransactionId,
            isManualEntry = isManualEntry,
        )
    }

    /**
     * Function to create [SaleToPOIRequest] of type [paymentRequest]
     *
     * @param messageHeader
     * @param transactionId
     * @param requestedAmount
     * @param cashBackAmount
     * @param tipAmount
     * @param saleReferenceId
     * @param saleToAcquirerData
     * @param operatorId
     * @param operatorLanguage
     * @param splitPaymentFlag
     * @param isManualEntry _(optional)_
     *
     * @return [paymentRequest] with given parameters
     *
     * ### DEV NOTE
     * When [isManualEntry] is true, [TransactionConditionsType] will be created with
     * [EntryModeEnumeration.KEYED]
     */
    @JvmStatic
    fun newNormalPaymentRequest(
        messageHeader: MessageHeaderType,
        transactionId: String,
        requestedAmount: Double,
        cashBackAmount: Double? = null,
        tipAmount: Double? = null,
        saleReferenceId: String? = null,
        saleToAcquirerData: String? = null,
        operatorId: String? = null,
        operatorLanguage: String? = null,
        splitPaymentFlag: Boolean = false,
        isManualEntry: Boolean = false,
    ): SaleToPOIRequest {
        // TODO: add example
        Log.d(TAG, "newNormalPaymentRequest() called with: messageHeader = $messageHeader, transactionId = $transactionId, requestedAmount = $requestedAmount, cashBackAmount = $cashBackAmount, tipAmount = $tipAmount, saleReferenceId = $saleReferenceId, saleToAcquirerData = $saleToAcquirerData, operatorId = $operatorId, operatorLanguage = $operatorLanguage, splitPaymentFlag = $splitPaymentFlag, isManualEntry = $isManualEntry")
        // Cash-back and tip pass through the positive-only filter in newPaymentRequest. If they
        // are zero or null, they are simply not sent.
        return newPaymentRequest(
            messageHeader = messageHeader,
            newTransactionId = transactionId,
            requestedAmount = requestedAmount,
            saleReferenceId = saleReferenceId,
            saleToAcquirerData = saleToAcquirerData,
            operatorId = operatorId,
            operatorLanguage = operatorLanguage,
            cashBackAmount = cashBackAmount,
            tipAmount = tipAmount,
            splitPaymentFlag = splitPaymentFlag,
            paymentType = PaymentTypeEnumeration.NORMAL.value(),

            isManualEntry = isManualEntry,
        )
    }

    /**
     * Base function to create [SaleToPOIRequest] of type [paymentRequest]
     * based on all available parameters.
     *
     * @param messageHeader
     * @param requestedAmount
     * @param paymentType
     * @param newTransactionId
     * @param initialTransactionId
     * @param initialTimestamp
     * @param saleReferenceId
     * @param saleToAcquirerData
     * @param operatorId
     * @param operatorLanguage
     * @param cashBackAmount
     * @param tipAmount
     * @param splitPaymentFlag
     * @param requestedValidityDate
     * @param isManualEntry _(optional)_
     *
     * @return [paymentRequest] with given parameters
     *
     * ### DEV NOTE
     * [isManualEntry] forces [EntryModeEnumeration.KEYED]
     *
     * For `"NoShow"` case [isNoShowWithManuelEntry] determines whether [EntryModeEnumeration.KEYED] is used
     */
    @JvmStatic
    private fun newPaymentRequest(
        messageHeader: MessageHeaderType,
        requestedAmount: Double,
        paymentType: String = PaymentTypeEnumeration.NORMAL.value(),

        newTransactionId: String,
        initialTransactionId: String? = null,
        initialTimestamp: String? = null,
        saleReferenceId: String? = null,

        saleToAcquirerData: String? = null,
        operatorId: String? = null,
        operatorLanguage: String? = null,
        cashBackAmount: Double? = null,
        tipAmount: Double? = null,
        splitPaymentFlag: Boolean = false,
        requestedValidityDate: String? = null,
        isManualEntry: Boolean = false
    ): SaleToPOIRequest {
        Log.d(TAG, "newPaymentRequest() called with: messageHeader = $messageHeader, requestedAmount = $requestedAmount, paymentType = $paymentType, newTransactionId = $newTransactionId, initialTransactionId = $initialTransactionId, initialTimestamp = $initialTimestamp, saleReferenceId = $saleReferenceId, saleToAcquirerData = $saleToAcquirerData, operatorId = $operatorId, operatorLanguage = $operatorLanguage, cashBackAmount = $cashBackAmount, tipAmount = $tipAmount, splitPaymentFlag = $splitPaymentFlag, requestedValidityDate = $requestedValidityDate, isManualEntry = $isManualEntry")
        val saleData = SaleDataType().apply {
            // Only null falls back to "fr". An empty string is kept and sent as the operator
            // language.
            this.operatorLanguage = operatorLanguage ?: "fr"
            // An empty or null operatorId leaves the field unset, so an empty value is never sent.
            // The sale reference and acquirer data below follow the same rule.
            if (!operatorId.isNullOrEmpty()) {
                this.operatorID = operatorId
            }
            if (!saleReferenceId.isNullOrEmpty()) {
                this.saleReferenceID = saleReferenceId
            }
            if (!saleToAcquirerData.isNullOrEmpty()) {
                this.saleToAcquirerData = saleToAcquirerData
            }
            // The sale-side transaction always gets the current time when the request is built,
            // paired with newTransactionId. It never uses initialTimestamp.
            saleTransactionID = TransactionIdentificationType().apply {
                this.timeStamp = XmlUtils.currentXMLGregorianCalendar
                transactionID = newTransactionId
            }
        }

        val amountsReq = AmountsReqType().apply {
            // Every payment request built by this factory is in EUR, whatever the amount or
            // payment type.
            currency = "EUR"
            // BigDecimal(Double) takes the exact binary value, and only then rounds to two
            // decimals. For example, 0.1 becomes 0.1000000000000000055511151231257827... and then
            // 0.10, while 19.999 becomes 20.00. A NaN or infinite amount makes the BigDecimal
            // constructor throw NumberFormatException, so no request is built.
            this.requestedAmount = BigDecimal(requestedAmount).setScale(2, RoundingMode.HALF_UP)

            // Cash-back is sent only when it is strictly positive. Null, 0.0, negative values and
            // NaN all leave the field unset rather than sending 0.00.
            if (null != cashBackAmount && 0.0 < cashBackAmount) {
                this.cashBackAmount = BigDecimal(cashBackAmount).setScale(2, RoundingMode.HALF_UP)
            }

            // The tip follows the same rule as cash-back: it is set only when it is greater than
            // zero.
            if (null != tipAmount && 0.0 < tipAmount) {
                this.tipAmount = BigDecimal(tipAmount).setScale(2, RoundingMode.HALF_UP)
            }
        }

        val paymentData = PaymentDataType().apply {
            // The validity date is set only when it is non-empty. Otherwise the field stays unset.
            if (!requestedValidityDate.isNullOrEmpty()) {
                this.requestedValidityDate = requestedValidityDate
            }
            // The type is copied as given, without any check. Callers pass both enumeration values
            // and literals such as "NoShow" and "CardValidityCheck".
            this.paymentType = paymentType
            // The split flag is always written, including when it is false.
            setSplitPaymentFlag(splitPaymentFlag)
        }

        val paymentTransaction = PaymentTransactionType().apply {
            this.amountsReq = amountsReq

            // The original transaction is attached only for a non-empty initialTransactionId.
            // Without one, initialTimestamp is ignored entirely.
            if (!initialTransactionId.isNullOrEmpty()) {
                originalPOITransaction = OriginalPOITransactionType().apply {
                    poiTransactionID = TransactionIdentificationType().apply {
                        transactionID = initialTransactionId
                        // When no initial timestamp is given, the original transaction gets the
                        // build time. It does not get the time of the transaction it refers to.
                        this.timeStamp = initialTimestamp ?: XmlUtils.currentXMLGregorianCalendar
                    }
                }
            }

            // This check has to stay after the originalPOITransaction block above.
            // isNoShowWithManuelEntry reads that field, so moving the check earlier would always
            // see it as null. A "NoShow" that carries an initial transaction id would then be
            // forced to KEYED as well.
            if (isNoShowWithManuelEntry(paymentType, saleReferenceId, originalPOITransaction) || isManualEntry) {
                transactionConditions = TransactionConditionsType().apply {
                    forceEntryMode = EntryModeEnumeration.KEYED.value()
                }
            }
        }

        // Payment requests are assembled in this order: sale data, payment data, then transaction.
        // Each part was fully built above before being attached here.
        val paymentRequestType = PaymentRequestType().apply {
            this.saleData = saleData
            this.paymentData = paymentData
            this.paymentTransaction = paymentTransaction
        }

        val saleToPoiRequest = SaleToPOIRequest().apply {
            this.messageHeader = messageHeader
            paymentRequest = paymentRequestType
        }

        return saleToPoiRequest
    }

    /**
     * True only when the type is exactly "NoShow" (case-sensitive) and there is neither a
     * non-empty sale reference nor a non-empty original transaction id. An empty string counts the
     * same as null for both ids.
     */
    private fun isNoShowWithManuelEntry(
        paymentType: String?,
        saleReferenceId: String?,
        originalPOITransactionType: OriginalPOITransactionType?
    ) =
        "NoShow" == paymentType && saleReferenceId.isNullOrEmpty() && originalPOITransactionType?.poiTransactionID?.transactionID.isNullOrEmpty()

    /**
     * Function to create [SaleToPOIRequest] of type [reconciliationRequest]
     *
     * @param messageHeaderType
     * @param reconciliationType
     *
     * @return [reconciliationRequest] with given parameters
     *
     * [ReconciliationType.PRE_RECONCILIATION] for pre-reconciliation
     * [ReconciliationType.RECONCILIATION] for reconciliation/
     */
    @JvmStatic
    fun newReconciliationRequest(
        messageHeaderType: MessageHeaderType?,
        reconciliationType: String?
    ): SaleToPOIRequest {
        // TODO: add example
        Log.d(TAG, "newReconciliationRequest() called with: messageHeaderType = $messageHeaderType, reconciliationType = $reconciliationType")
        // The reconciliation type is copied as given, with no check against the allowed values.
        val saleToPoiRequest = SaleToPOIRequest().apply {
            messageHeader = messageHeaderType
            reconciliationRequest = ReconciliationRequestType().apply {
                this.reconciliationType = reconciliationType
            }
        }

        return saleToPoiRequest
    }

    /**
     * Function to create [SaleToPOIRequest] of type [paymentRequest] with [PaymentStatus] of
     * paymentStatus [PaymentTypeEnumeration.REFUND], usually called to reverse a normal payment.
     *
     * @param messageHeader
     * @param requestedAmount
     * @param transactionId
     * @param saleReferenceId
     * @param saleToAcquirerData
     * @param operatorId
     * @param operatorLanguage
     * @param splitPaymentFlag
     * @param isManualEntry _(optional)_
     *
     * @return [paymentRequest] with [PaymentStatus] of paymentStatus [PaymentTypeEnumeration.REFUND] with set parameters
     */
    @JvmStatic
    fun newRefundPaymentRequest(
        messageHeader: MessageHeaderType,
        requestedAmount: Double,
        transactionId: String,
        saleReferenceId: String? = null,
        saleToAcquirerData: String? = null,
        operatorId: String? = null,
        operatorLanguage: String? = null,
        splitPaymentFlag: Boolean = false,
        isManualEntry: Boolean = false,
    ): SaleToPOIRequest {
        Log.d(TAG, "newRefundPaymentRequest() called with: messageHeader = $messageHeader, requestedAmount = $requestedAmount, transactionId = $transactionId, saleReferenceId = $saleReferenceId, saleToAcquirerData = $saleToAcquirerData, operatorId = $operatorId, operatorLanguage = $operatorLanguage, splitPaymentFlag = $splitPaymentFlag, isManualEntry = $isManualEntry")
        // A refund never carries cash-back or tip, and never carries an original transaction,
        // because none of them is passed on here.
        return newPaymentRequest(
            messageHeader = messageHeader,
            newTransactionId = transactionId,
            saleReferenceId = saleReferenceId,
            saleToAcquirerData = saleToAcquirerData,
            operatorId = operatorId,
            operatorLanguage = operatorLanguage,
            splitPaymentFlag = splitPaymentFlag,
            paymentType = PaymentTypeEnumeration.REFUND.value(),
            requestedAmount = requestedAmount,

            isManualEntry = isManualEntry
        )
    }

    /**
     * Function to generate a [MessageHeaderType] with predefined message headers
     *
     * @param messageCategory
     * @param poiID
     * @param saleId
     * @param serviceId
     *
     * @return [MessageHeaderType] with given params and predefined [MessageHeaderType.messageClass]="Service"
     * and [MessageHeaderType.messageType]="Request"
     */
    @JvmStatic
    fun newRequestMessageHeader(
        messageCategory: String?,
        poiID: String?,
        saleId: String?,
        serviceId: String?
    ): MessageHeaderType {
        // TODO: add example
        Log.d(TAG, "newRequestMessageHeader() called with: messageCategory = $messageCategory, poiID = $poiID, saleId = $saleId, serviceId = $serviceId")
        // The class is fixed to "Service" and the type to "Request". Only the category and the ids
        // vary.
        return newMessageHeader(
            messageCategory,
            "Service",
            "Request",
            poiID,
            saleId,
            serviceId
        )
    }

    /**
     * Function to create [SaleToPOIRequest] of type [paymentRequest] with PaymentType
     * [PaymentTypeEnumeration.FIRST_RESERVATION], reserving an amount on the account
     * associated with the payment card.
     *
     * @param messageHeader
     * @param transactionId
     * @param saleReferenceId
     * @param requestedAmount
     * @param requestedValidityDate
     * @param isManualEntry _(optional)_
     *
     * @return [SaleToPOIRequest]
     */
    @JvmStatic
    fun newReservationRequest(
        messageHeader: MessageHeaderType,
        transactionId: String,
        saleReferenceId: String,
        requestedAmount: Double,
        requestedValidityDate: String?,
        isManualEntry: Boolean = false
    ): SaleToPOIRequest {
        // TODO: add example
        Log.d(TAG, "newReservationRequest() called with: messageHeader = $messageHeader, transactionId = $transactionId, saleReferenceId = $saleReferenceId, requestedAmount = $requestedAmount, requestedValidityDate = $requestedValidityDate, isManualEntry = $isManualEntry")
        // saleReferenceId cannot be null here, but an empty string is still dropped by
        // newPaymentRequest.
        return newPaymentRequest(
            messageHeader = messageHeader,
            newTransactionId = transactionId,
            requestedAmount = requestedAmount,
            saleReferenceId = saleReferenceId,
            paymentType = PaymentTypeEnumeration.FIRST_RESERVATION.value(),
            requestedValidityDate = requestedValidityDate,

            isManualEntry = isManualEntry
        )
    }

    /**
     * Function to generate [SaleToPOIRequest] of type [reversalRequest]
     *
     * @param messageHeaderType
     * @param transactionId
     * @param transactionTimestamp
     * @param reversalReason
     * @param saleReferenceId
     * @param saleToAcquirerData
     *
     * @return [reversalRequest] with given parameters
     */
    @JvmStatic
    fun newReversalRequest(
        messageHeaderType: MessageHeaderType?,
        transactionId: String?,
        transactionTimestamp: String?,
        reversalReason: String?,
        saleReferenceId: String? = null,
        saleToAcquirerData: String? = null,
    ): SaleToPOIRequest {



        Log.d(TAG, "newReversalRequest() called with: messageHeaderType = $messageHeaderType, transactionId = $transactionId, transactionTimestamp = $transactionTimestamp, reversalReason = $reversalReason, saleReferenceId = $saleReferenceId, saleToAcquirerData = $saleToAcquirerData")
        val saleToPoiRequest = SaleToPOIRequest().apply {
            messageHeader = messageHeaderType
            reversalRequest = ReversalRequestType().apply {
                // The original transaction is always attached, even when transactionId or
                // transactionTimestamp is null. Unlike in the payment path, a null timestamp is
                // not replaced with the current time.
                val originalPOITransactionType = OriginalPOITransactionType().apply {
                    poiTransactionID = TransactionIdentificationType().apply {
                        this.transactionID = transactionId
                        timeStamp = transactionTimestamp
                    }
                }

                this.reversalReason = reversalReason
                // An empty or null sale reference or acquirer data is left unset, just as in
                // newPaymentRequest.
                if (!saleReferenceId.isNullOrEmpty()) {
                    this.saleReferenceID = saleReferenceId
                }
                if (!saleToAcquirerData.isNullOrEmpty()) {
                    this.saleToAcquirerData = saleToAcquirerData
                }

                originalPOITransaction = originalPOITransactionType
            }
        }

        return saleToPoiRequest
    }

    /**
     * Function to create [SaleToPOIRequest] of type [paymentRequest] with [paymentType] [PaymentTypeEnumeration.UPDATE_RESERVATION]
     *
     * @param messageHeader
     * @param newTransactionId
     * @param initialTransactionId
     * @param initialSaleReferenceId
     * @param initialTimestamp
     * @param updateRequestedAmount
     * @param updateRequestedValidityDate
     *
     * @return [paymentRequest] with [paymentType] [PaymentTypeEnumeration.UPDATE_RESERVATION] and given parameters
     */
    @JvmStatic
    fun newUpdateReservationRequest(
        messageHeader: MessageHeaderType,
        newTransactionId: String,
        initialTransactionId: String?,
        initialSaleReferenceId: String?,
        initialTimestamp: String?,
        updateRequestedAmount: Double,
        updateRequestedValidityDate: String?
    ): SaleToPOIRequest {
        Log.d(TAG, "newUpdateReservationRequest() called with: messageHeader = $messageHeader, newTransactionId = $newTransactionId, initialTransactionId = $initialTransactionId, initialSaleReferenceId = $initialSaleReferenceId, initialTimestamp = $initialTimestamp, updateRequestedAmount = $updateRequestedAmount, updateRequestedValidityDate = $updateRequestedValidityDate")
        // There is no way to force KEYED entry for an update; isManualEntry keeps its default of
        // false. initialTimestamp is used only if initialTransactionId is non-empty.
        return newPaymentRequest(
            messageHeader = messageHeader,
            newTransactionId = newTransactionId,
            requestedAmount = updateRequestedAmount,
            saleReferenceId = initialSaleReferenceId,
            initialTransactionId = initialTransactionId,
            initialTimestamp = initialTimestamp,
            paymentType = PaymentTypeEnumeration.UPDATE_RESERVATION.value(),
            requestedValidityDate = updateRequestedValidityDate,

        )
    }

    // --------------------------------------------------------------------------------------------
    // ---------------------------------- DEPRECATED METHODS --------------------------------------
    // --------------------------------------------------------------------------------------------

    /**
     * Generates a normal payment request
     *
     * @param messageHeader
     * @param transactionId
     * @param requestedAmount
     * @return [paymentRequest].
     */
    @Deprecated(
        message = MESSAGE_DEPRECATION_FOR_NORMAL_PAYMENT_REQUEST,
        replaceWith = ReplaceWith(NEW_NORMAL_PAYMENT_REQUISITION_TO_USE_INSTEAD, IMPORTS_PACKAGE),
        level = DeprecationLevel.WARNING
    )
    /**
     * The BigDecimal amount passes through Double before newPaymentRequest rounds it to two
     * decimals. For example, 12.3 ends up as 12.30. All other fields take the defaults of a normal
     * payment.
     */
    @JvmStatic
    fun newPaymentRequest(
        messageHeader: MessageHeaderType,
        transactionId: String,
        requestedAmount: BigDecimal
    ): SaleToPOIRequest =
        newPaymentRequest(
            messageHeader = messageHeader,
            requestedAmount = requestedAmount.toDouble(),
            newTransactionId = transactionId,
        )

    /**
     * Generates a normal payment request with manual data
     *
     * @param messageHeader
     * @param transactionId
     * @param requestedAmount
     * @param cashBackAmount
     * @param tipAmount
     * @return [paymentRequest]. Refer to method [SaleToPOIRequestFactory.newPaymentRequest].
     */
    @Deprecated(
        message = MESSAGE_DEPRECATION_FOR_NORMAL_PAYMENT_REQUEST,
        replaceWith = ReplaceWith(NEW_NORMAL_PAYMENT_REQUISITION_TO_USE_INSTEAD, IMPORTS_PACKAGE),
        level = DeprecationLevel.WARNING
    )
    /**
     * Null cash-back or tip stays null. Zero or negative values are dropped later by the
     * positive-only filter.
     */
    @JvmStatic
    fun newPaymentRequest(
        messageHeader: MessageHeaderType,
        transactionId: String,
        requestedAmount: BigDecimal,
        cashBackAmount: BigDecimal?,
        tipAmount: BigDecimal?
    ): SaleToPOIRequest =
        newPaymentRequest(
            messageHeader = messageHeader,
            requestedAmount = requestedAmount.toDouble(),
            newTransactionId = transactionId,
            cashBackAmount = cashBackAmount?.toDouble(),
            tipAmount = tipAmount?.toDouble()
        )

    /**
     * Function to create [SaleToPOIRequest] of type [paymentRequest]. Can be used to manually create PaymentRequests.
     * So basically can be used to implement Request/Refund and other Request related operation.
     *
     * @param messageHeader
     * @param operatorId
     * @param operatorLanguage
     * @param transactionId
     * @param requestedAmount
     * @param cashBackAmount
     * @param tipAmount
     * @param paymentType
     * @param splitPaymentFlag
     *
     * @return [paymentRequest] with given parameters
     */
    @Deprecated(
        message = MESSAGE_DEPRECATION_FOR_REFUND_PAYMENT_REQUEST,
        replaceWith = ReplaceWith(NEW_REFUND_PAYMENT_REQUEST_TO_USE_INSTEAD, IMPORTS_PACKAGE),
        level = DeprecationLevel.ERROR // Intended to make the compilation fails
    )
    @JvmStatic
    fun newPaymentRequest(
        messageHeader: MessageHeaderType,
        operatorId: String?,
        operatorLanguage: String?,
        transactionId: String,
        requestedAmount: BigDecimal,
        cashBackAmount: BigDecimal?,
        tipAmount: BigDecimal?,
        paymentType: String?,
        splitPaymentFlag: Boolean?
    ): SaleToPOIRequest =
        newPaymentRequest(
            messageHeader = messageHeader,
            operatorId = operatorId,
            operatorLanguage = operatorLanguage,
            newTransactionId = transactionId,
            requestedAmount = requestedAmount.toDouble(),
            cashBackAmount = cashBackAmount?.toDouble(),
            tipAmount = tipAmount?.toDouble(),
            paymentType = paymentType ?: PaymentTypeEnumeration.NORMAL.value(),
            splitPaymentFlag = splitPaymentFlag ?: false
        )

}
