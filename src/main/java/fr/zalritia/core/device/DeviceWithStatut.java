package fr.zalritia.core.device;

/**
 * Appareil (imprimante, terminal de paiement) choisi dans la liste des appareils de la caisse :
 * son nom, son identifiant, son état de favori.
 */
public interface DeviceWithStatut {
	String getName();

	String getDeviceName();

	String getUUID();

	String getIdentificationValue();

	boolean isFavori();

	/** Rend l'appareil utilisable ; false quand il ne peut pas l'être. */
	boolean setUtilisable();

	void saveDevice();
}
