package fr.zalritia.commons.activities;

import android.content.Context;
import android.view.View;

/**
 * One entry of the side menu of the tablet and phone screens: its label and what a tap does.
 */
public class MenuComponent {

    private final String libelle;
    private final View.OnClickListener onClickListener;

    public MenuComponent(Context context, int libelleResId, View.OnClickListener onClickListener) {
        this(context.getString(libelleResId), onClickListener);
    }

    protected MenuComponent(String libelle, View.OnClickListener onClickListener) {
        this.libelle = libelle;
        this.onClickListener = onClickListener;
    }

    public String getLibelle() {
        return libelle;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public boolean isDivider() {
        return false;
    }
}
