package fr.zalritia.commons.popup.terminal;

/** Popups that chain several steps; the caller is told when one closes so it can go on. */
public abstract class MultiProcessPopup {

    public interface OnDismissListener {
        void onDismiss();
    }
}
