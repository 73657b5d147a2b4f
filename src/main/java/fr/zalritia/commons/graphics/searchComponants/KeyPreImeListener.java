package fr.zalritia.commons.graphics.searchComponants;

/** A field that lets a listener see keys before the keyboard. */
public interface KeyPreImeListener {
    void setOnKeyPreIme(OnKeyPreIme onKeyPreIme);
}
