package fr.zalritia.tpe.utils;

/**
 * Tâche qui bloque le thread appelant (lockAndWait) jusqu'à ce qu'un autre thread la libère
 * (unlock). Un unlock arrivé avant l'attente n'est pas perdu.
 */
public class LockableTask {

    private boolean unlocked = false;

    protected synchronized void lockAndWait() {
        while (!unlocked) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        unlocked = false;
    }

    protected synchronized void unlock() {
        unlocked = true;
        notifyAll();
    }
}
