/*
 * Builds the XML request that asks the terminal to abort a running payment or reversal, using
 * identifiers from the settings.
 */
package com.garnotec.nexo.abort

import com.garnotec.nexo.NexoRequest
import com.garnotec.nexo.api.GarnoTecNexoSettings

internal class AbortNexoRequest(
    settings: GarnoTecNexoSettings,
    abortCategory: AbortCategory,
    abortReason: String
) : NexoRequest() {

    /**
     * value is the exact text written into the MessageReference's MessageCategory attribute.
     */
    enum class AbortCategory(val value: String) {
        PAYMENT("Payment"),
        REVERSAL("Reversal")
    }

    /**
     * The header marks this message as an Abort service request, while MessageReference names the
     * category being aborted. Both carry the same ServiceID, SaleID and POIID. For example,
     * PAYMENT writes MessageCategory="Payment" in the reference. All values are interpolated as
     * given.
     */
    override val stringRequest: String =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<SaleToPOIRequest>" +
                "<MessageHeader " +
                "MessageClass=\"Service\" " +
                "MessageCategory=\"Abort\" " +
                "MessageType=\"Request\" " +
                "ServiceID=\"${settings.serviceId}\" " +
                "SaleID=\"${settings.saleId}\" " +
                "POIID=\"${settings.poiId}\"/>" +
                "<AbortRequest>" +
                "<MessageReference " +
                "MessageCategory=\"${abortCategory.value}\" " +
                "ServiceID=\"${settings.serviceId}\" " +
                "SaleID=\"${settings.saleId}\" " +
                "POIID=\"${settings.poiId}\"/>" +
                "<AbortReason>$abortReason</AbortReason>" +
                "</AbortRequest>" +
                "</SaleToPOIRequest>"

}
