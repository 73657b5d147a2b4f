package fr.zalritia.tpe.comms;

/**
 * Liaison d'échange avec un terminal : send écrit une trame, read lance la lecture et chaque
 * lecture est rendue au IInterComm.
 */
public interface InterComm {

    interface IInterComm {
        void onRead(byte[] buffer, int bytesRead);
    }

    void setListener(IInterComm listener);

    void read();

    void send(byte[] data);
}
