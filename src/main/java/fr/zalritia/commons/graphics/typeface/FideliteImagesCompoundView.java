/*
 * Shows two 20dp icons in a row, each visible only when the given client has the matching loyalty
 * status. Anything but a GLClient, including null, hides both icons.
 */
package fr.zalritia.commons.graphics.typeface;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fr.zalritia.commons.R;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.GLClient;

/** A client's loyalty marks: a heart for an active loyalty account, a star for a status programme. */
public class FideliteImagesCompoundView extends LinearLayout {

    private final ImageView account;
    private final ImageView statutaire;

    public FideliteImagesCompoundView(Context context) {
        this(context, null);
    }

    public FideliteImagesCompoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // 20dp in pixels: at density 3 each icon is 60px square.
        int size = Math.round(20 * context.getResources().getDisplayMetrics().density);
        account = new ImageView(context);
        account.setImageResource(R.drawable.heart_green);
        statutaire = new ImageView(context);
        statutaire.setImageResource(R.drawable.star_full);
        addView(account, new LayoutParams(size, size));
        addView(statutaire, new LayoutParams(size, size));
        // Both icons start hidden until a client is displayed.
        display(null);
    }

    public void display(Client client) {
        // Only a GLClient carries loyalty data here; other clients are treated like null.
        GLClient glClient = client instanceof GLClient ? (GLClient) client : null;
        account.setVisibility(glClient != null && glClient.hasActiveFidelityAccount() ? View.VISIBLE : View.GONE);
        statutaire.setVisibility(glClient != null && glClient.hasFidStatutaire() ? View.VISIBLE : View.GONE);
    }
}
