package fr.zalritia.core.printer;

import fr.zalritia.core.device.DeviceIdentification;

/**
 * Un peripherique qu'on peut identifier par un code (code-barre, QR code, NFC) pour le choisir au
 * moment d'un encaissement.
 */
public interface WithIdentification {

    String getIdentificationValue();

    String getIdentification();

    void setIdentification(DeviceIdentification identification);

    void setIdentificationType(DeviceIdentification.DeviceIdentificationType identificationType);

    DeviceIdentification.DeviceIdentificationType getIdentificationType();

    String getUuid();

    long getIdObject();

    String getLabel();
}
