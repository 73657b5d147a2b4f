package fr.zalritia.core.printer.displayer.sunmi;

import fr.zalritia.core.printer.displayer.DisplayAction;
import fr.zalritia.core.printer.displayer.LineDisplayerCallback;

/**
 * L'action en cours sur l'ecran secondaire Sunmi et le callback a prevenir quand elle est montree.
 */
public class SunmiDisplayAction {

    public final DisplayAction action;
    public final LineDisplayerCallback callback;

    public SunmiDisplayAction(DisplayAction action, LineDisplayerCallback callback) {
        this.action = action;
        this.callback = callback;
    }
}
