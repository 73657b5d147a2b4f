/*
 * Builds a nexo reversal request as one XML string, asking the POI to reverse an earlier
 * transaction identified by its transaction ID, for the given reason.
 */
package com.garnotec.nexo.reversal

import com.garnotec.nexo.NexoRequest
import com.garnotec.nexo.api.GarnoTecNexoSettings
import com.garnotec.nexo.utils.dateNow

class ReversalNexoRequest
    (settings: GarnoTecNexoSettings,
     transactionId: String,
     reversalReason: ReversalReason) : NexoRequest() {

    // Built once at construction, so TimeStamp records when this object was created, not when it
    // is sent.
    override val stringRequest: String = """<?xml version="1.0" encoding="UTF-8"?><SaleToPOIRequest xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:noNamespaceSchemaLocation="EpasSaleToPOIMessages.xsd"><MessageHeader MessageClass="Service" MessageCategory="Reversal" MessageType="Request" ServiceID="${settings.serviceId}" SaleID="${settings.saleId}" POIID="${settings.poiId}"/><ReversalRequest ReversalReason="${reversalReason.value}"><OriginalPOITransaction><POITransactionID TransactionID="$transactionId" TimeStamp="${dateNow()}"/></OriginalPOITransaction></ReversalRequest></SaleToPOIRequest>"""

}
