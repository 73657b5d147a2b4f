package com.garnotec.nexo.api

object GarnoTecNexoProvider {

    /**
     * Get an instance of the SDK.
     *
     * @param settings the settings of the SDK.
     * @param garnoTecNexoHandler the callback for all events from the SDK.
     */
    fun getGarnoTecNexo(
        settings: GarnoTecNexoSettings,
        garnoTecNexoHandler: GarnoTecNexoHandler
    ): GarnoTecNexo {
        // Each call builds a new instance with its own socket, and nothing is shared between
        // instances.
        return GarnoTecNexoImpl(
            settings = settings,
            garnoTecNexoHandler = garnoTecNexoHandler
        )
    }
}
