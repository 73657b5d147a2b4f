package fr.zalritia.commons.popup.popupView;

/** The views of a PopupView, one holder for the tablet layout and one for the phone layout. */
public interface PopupViewHolder {
    /** The layout the popup inflates. */
    int getResLayoutId();
}
