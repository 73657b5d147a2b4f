package fr.zalritia.commons.graphics.view.fillField;

/** A field that can be marked as wrong (red frame). */
public interface HasWarning {
    void activeWarning(boolean active);
}
