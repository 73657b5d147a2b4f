package fr.zalritia.commons.ui;

/** A screen that its parts can ask to redraw its content. */
public interface RefreshContent {
    void refresh();
}
