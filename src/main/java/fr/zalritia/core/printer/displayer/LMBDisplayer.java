package fr.zalritia.core.printer.displayer;

/**
 * Un afficheur client : montre une {@link DisplayAction} et rend la main par le callback.
 * lineLenght est le nombre de caracteres d'une ligne.
 */
public abstract class LMBDisplayer {

    protected int lineLenght;

    public LMBDisplayer(int lineLenght) {
        this.lineLenght = lineLenght;
    }

    public int getLineLenght() {
        return lineLenght;
    }

    public abstract void display(LineDisplayerCallback callback, DisplayAction action);

    public abstract void disconnect();
}
