/*
 * Builds the XML text of a payment request from the settings, the payment type, a transaction id
 * and an amount, with an optional sale reference. The text is built once when the object is
 * created, so its TimeStamp is whatever dateNow() returns at that moment.
 */
package com.garnotec.nexo.payment

import com.garnotec.nexo.NexoRequest
import com.garnotec.nexo.api.GarnoTecNexoSettings
import com.garnotec.nexo.utils.dateNow

internal class PaymentNexoRequest(
    settings: GarnoTecNexoSettings,
    paymentType: PaymentType,
    transactionId: String,
    amount: String,
    saleReferenceId: String? = null,
) : NexoRequest() {
    /**
     * Each constant carries the text written into the PaymentType attribute of PaymentData.
     */
    enum class PaymentType(val value: String) {
        NORMAL("Normal"),
        REFUND("Refund"),
        REVERSAL("Reversal")
    }

    override val stringRequest: String = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<SaleToPOIRequest xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
            "xsi:noNamespaceSchemaLocation=\"EpasSaleToPOIMessages.xsd\">" +
            "<MessageHeader MessageClass=\"Service\" MessageCategory=\"Payment\" MessageType=\"Request\" " +
            "ServiceID=\"" + settings.serviceId + "\" SaleID=\"" + settings.saleId + "\" POIID=\"" + settings.poiId + "\"/>" +
            "<PaymentRequest>" +
            "<SaleData" +
            (if (saleReferenceId.isNullOrEmpty()) "" else " SaleReferenceID=\"" + saleReferenceId + "\"") +
            ">" +
            "<SaleTransactionID TransactionID=\"" + transactionId + "\" TimeStamp=\"" + dateNow() + "\"/>" +
            "</SaleData>" +
            "<PaymentTransaction>" +
            "<AmountsReq Currency=\"" + settings.currency + "\" RequestedAmount=\"" + amount + "\"/>" +
            "</PaymentTransaction>" +
            "<PaymentData PaymentType=\"" + paymentType.value + "\"/>" +
            "</PaymentRequest>" +
            "</SaleToPOIRequest>"
}
