package fr.zalritia.core.model.terminalCaisse;

/**
 * Kinds of drawer moves (id_tiroir_caisse_move_type of tiroir_caisses_moves).
 */
public class TiroirCaisseMoveType {
    public enum MOUVEMENT_TYPE {
        ouverture(1),
        fermeture(2),
        apport(3),
        prelevement(4),
        correction(5),
        erreur(6),
        reglement(7);

        public final long id;

        MOUVEMENT_TYPE(long id) {
            this.id = id;
        }

        public long getId() {
            return id;
        }

        /** The type of an id, null when unknown. */
        public static MOUVEMENT_TYPE fromId(long id) {
            for (MOUVEMENT_TYPE type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return null;
        }
    }
}
