package fr.zalritia.rovercash.tablet.ui.adapter.accueil;

/**
 * The customer tile of the home: the home is told when the tile's customer changes, to refresh
 * the basket.
 */
public class ClientVignettesAdapter {

    public interface OnClientUpdate {
        void updateVignetteClient();
    }
}
