package fr.zalritia.core.printer.utils;

import java.util.HashMap;
import java.util.concurrent.Semaphore;

/**
 * Semaphores numerotees pour attendre un evenement d'une imprimante : semaphoreStart arme le
 * canal, semaphoreWait bloque jusqu'au semaphoreSignal du meme canal. Un signal sur un canal
 * jamais arme est ignore.
 */
public class ESemaphore {

    private static final HashMap<Integer, Semaphore> semaphores = new HashMap<>();

    public static void semaphoreStart(int channel) {
        synchronized (semaphores) {
            semaphores.put(channel, new Semaphore(0));
        }
    }

    public static void semaphoreWait(int channel) {
        Semaphore semaphore;
        synchronized (semaphores) {
            semaphore = semaphores.get(channel);
        }
        if (semaphore == null) {
            return;
        }
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void semaphoreSignal(int channel) {
        Semaphore semaphore;
        synchronized (semaphores) {
            semaphore = semaphores.get(channel);
        }
        if (semaphore != null) {
            semaphore.release();
        }
    }
}
