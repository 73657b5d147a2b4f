package com.garnotec.nexo.login

import com.garnotec.nexo.NexoRequest
import com.garnotec.nexo.api.GarnoTecNexoSettings
import com.garnotec.nexo.utils.dateNow

/**
 * The request's data will login the POS device to a nexo acceptor.
 *
 * @param settings Settings required to login with the necessary information.
 *
 * @see LoginNexoResponse
 * @see LoginResponseParser
 */
class LoginNexoRequest(settings: GarnoTecNexoSettings) : NexoRequest() {
    /**
     * The initializer runs once at construction, so DateTime records when the object was built.
     * Reusing an instance resends that same timestamp. Settings values are inserted into the XML
     * exactly as given.
     */
    override val stringRequest = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<SaleToPOIRequest xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
            "xsi:noNamespaceSchemaLocation=\"EpasSaleToPOIMessages.xsd\">" +
            "<MessageHeader ProtocolVersion=\"3.0\" MessageClass=\"Service\" MessageCategory=\"Login\" " +
            "MessageType=\"Request\" ServiceID=\"${settings.serviceId}\" " +
            "SaleID=\"${settings.saleId}\" POIID=\"${settings.poiId}\" />" +
            "<LoginRequest OperatorLanguage=\"${settings.lang}\" OperatorID=\"${settings.operatorId}\">" +
            "<DateTime>${dateNow()}</DateTime>" +
            "<SaleSoftware ManufacturerID=\"${settings.manufacturerId}\" " +
            "ApplicationName=\"${settings.applicationName}\" SoftwareVersion=\"${settings.softwareVersion}\" " +
            "CertificationCode=\"${settings.certificationCode}\" /></LoginRequest></SaleToPOIRequest>"
}
