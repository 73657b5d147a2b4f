/*
 * Builds the fixed XML text of a logout request, filling the message header's service, sale and
 * POI identifiers from the settings; the body asks for logout with maintenance allowed.
 */
package com.garnotec.nexo.logout

import com.garnotec.nexo.NexoRequest
import com.garnotec.nexo.api.GarnoTecNexoSettings

internal class LogoutNexoRequest(
    settings: GarnoTecNexoSettings,
) : NexoRequest() {
    /**
     * Built once at construction, so the settings values are read only then.
     */
    override val stringRequest: String = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<SaleToPOIRequest xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
            "xsi:noNamespaceSchemaLocation=\"EpasSaleToPOIMessages.xsd\">" +
            "<MessageHeader MessageClass=\"Service\" MessageCategory=\"Logout\" MessageType=\"Request\" " +
            "ServiceID=\"${settings.serviceId}\" " +
            "SaleID=\"${settings.saleId}\" " +
            "POIID=\"${settings.poiId}\"/>" +
            "<LogoutRequest MaintenanceAllowed=\"true\"/>" +
            "</SaleToPOIRequest>"
}
