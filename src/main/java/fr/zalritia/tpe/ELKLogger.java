package fr.zalritia.tpe;

import fr.zalritia.tpe.utils.logging.Log_Dev;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Traces d'un SDK de terminal. flush les ajoute au fichier du terminal dans RCTpe.folderLogs ;
 * send les remet au journal de l'application (qui les envoie au serveur de logs) et les oublie.
 */
public class ELKLogger {

    private final PaymentDevice device;
    private final List<String> pending = new ArrayList<>();
    private final List<String> toSend = new ArrayList<>();

    public ELKLogger(PaymentDevice device) {
        this.device = device;
    }

    public synchronized void add(String message) {
        pending.add(message);
        toSend.add(message);
    }

    public synchronized void flush() {
        if (pending.isEmpty() || RCTpe.folderLogs == null) return;
        File folder = new File(RCTpe.folderLogs);
        folder.mkdirs();
        try (FileWriter writer = new FileWriter(new File(folder, device.getUUID() + ".log"), true)) {
            for (String line : pending) writer.write(line + "\n");
            pending.clear();
        } catch (IOException e) {
            Log_Dev.w(ELKLogger.class, "flush", e.getMessage());
        }
    }

    public synchronized void send() {
        flush();
        if (toSend.isEmpty()) return;
        Log_Dev.i(device.getClass(), "send", String.join("\n", toSend));
        toSend.clear();
    }
}
