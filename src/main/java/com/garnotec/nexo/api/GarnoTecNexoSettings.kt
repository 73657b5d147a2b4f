package com.garnotec.nexo.api

/**
 * The three-argument constructor fills every other field with defaults: French, euro, protocol
 * version 3, and the defaults from the companion object.
 */
data class GarnoTecNexoSettings(
    val serviceId: String,
    val saleId: String,
    val operatorId: String,
    val lang: GarnoTecNexoLang,
    val currency: GarnoTecNexoCurrency,
    val protocolVersion: Int,
    val poiId: String,
    val manufacturerId: String,
    val applicationName: String,
    val softwareVersion: String,
    val certificationCode: String
) {

    /**
     * Constructor of the settings for the GarnoTecNexo SDK.
     *
     * @param serviceId is an identifier of the service. String. Required
     * @param saleId is an identifier of the cash register. String. Required
     * @param operatorId is an identifier of the operator. String. Required
     */
    constructor(
        serviceId: String,
        saleId: String,
        operatorId: String
    ) : this(
        serviceId = serviceId,
        saleId = saleId,
        operatorId = operatorId,
        lang = GarnoTecNexoLang.FR,
        currency = GarnoTecNexoCurrency.EUR,
        protocolVersion = DEFAULT_PROTOCOL_VERSION,
        poiId = DEFAULT_POI_PREFIX + saleId,
        manufacturerId = DEFAULT_MANUFACTURED_ID,
        applicationName = DEFAULT_APPLICATION_NAME,
        softwareVersion = DEFAULT_SOFTWARE_VERSION,
        certificationCode = DEFAULT_CERTIFICATION_CODE
    )

    companion object {
        // This is public, while the other defaults stay private to this class.
        const val DEFAULT_APPLICATION_NAME = "GarnoTecNexo"
        private const val DEFAULT_SOFTWARE_VERSION = "1.0.0"
        private const val DEFAULT_CERTIFICATION_CODE = "NotCertified"
        private const val DEFAULT_MANUFACTURED_ID = "GarnoTec"
        private const val DEFAULT_PROTOCOL_VERSION = 3
        // poiId is built from this prefix plus saleId; for example, saleId "42" gives
        // "POITerm_42". Two registers with the same saleId therefore share a poiId.
        private const val DEFAULT_POI_PREFIX = "POITerm_"
    }
}
