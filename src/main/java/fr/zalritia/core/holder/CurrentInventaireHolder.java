package fr.zalritia.core.holder;

import java.util.List;

import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.model.inventaire.LMBInventaire;

/**
 * The inventory being counted on the terminal: the last one still in progress (made by the user,
 * not an automatic stock change), or a new one once the previous was validated or cancelled.
 */
public final class CurrentInventaireHolder {
    private static CurrentInventaireHolder instance;

    private LMBInventaire current;

    private CurrentInventaireHolder() {
    }

    public static synchronized CurrentInventaireHolder getInstance() {
        if (instance == null) {
            instance = new CurrentInventaireHolder();
        }
        return instance;
    }

    public synchronized LMBInventaire getCurrentInventaire() {
        if (current == null) {
            List<LMBInventaire> inProgress = UIFront.getListOf(LMBInventaire.class, "SELECT * FROM " + LMBInventaire.SQL_TABLE
                    + " WHERE " + LMBInventaire.STATUT + " = '" + LMBInventaire.STATUT_EN_COURS + "' AND (" + LMBInventaire.PARAMS
                    + " IS NULL OR " + LMBInventaire.PARAMS + " NOT LIKE '%\"" + LMBInventaire.PARAM_AUTO + "\":true%')"
                    + " ORDER BY " + LMBInventaire.PRIMARY + " DESC LIMIT 1");
            if (inProgress != null && !inProgress.isEmpty()) {
                current = inProgress.get(0);
            } else {
                current = LMBInventaire.create("Inventaire");
                current.save();
            }
        }
        return current;
    }

    /** Makes the given inventory the current one. */
    public synchronized void setCurrentInventaire(LMBInventaire inventaire) {
        current = inventaire;
    }

    /** Forgets the current inventory: the next one asked for is a new one. */
    public synchronized void requestNewInventaire() {
        current = null;
    }

    /** Cancels the current inventory (the stock is unchanged) and forgets it. */
    public synchronized void cancelCurrentInventaire() {
        if (current != null) {
            current.cancel();
        }
        current = null;
    }
}
