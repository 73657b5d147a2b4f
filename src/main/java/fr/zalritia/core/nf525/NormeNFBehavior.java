package fr.zalritia.core.nf525;

import android.content.Context;

import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.nf525.modele.fr.duplicata.DuplicataNF;
import fr.zalritia.core.nf525.modele.fr.signature.SignatureDoc;
import fr.zalritia.core.nf525.modele.fr.signature.signatureDuplicata.SignatureDuplicataDoc;

import org.json.JSONObject;

public interface NormeNFBehavior {

    /**
     * Indique si un ticket doit être édité ou non pour une impression d'un
     * objet référencé pour la norme NF.
     */
    default boolean ticketForNF() {
        return false;
    }

    /**
     * Per-document NF state: whether the document was traced, and its cached entête.
     */
    class Holder {
        public boolean isTraced = false;
        public ModelNF docEntete;

    }

    default void initNormeNFDatas(Context context) {
    }

    /**
     * @return la version, 1 par défaut
     */
    default Long getVersion(){
        return (long)1;
    }

    default JSONObject getNorme() {
        return new JSONObject();
    }

    /**
     * Generates the entête once and keeps it in the holder, provided getNfHolder returns the same
     * Holder each time.
     */
    default ModelNF getEntete(Context cntext) {
        Holder holder = getNfHolder();
        if (holder.docEntete == null) {
            holder.docEntete = generateEntete(cntext);
        }
        return holder.docEntete;
    }

    ModelNF generateEntete(Context context);

    default void generateNoteNF(Context context) {

    }

    SignatureDoc generateSignature(ModelNF ticketEntete);

    default boolean isTraced() {
        return this.getNfHolder().isTraced;
    }

    default void setTraced(boolean traced) {
        this.getNfHolder().isTraced = traced;
    }

    /**
     * Returns a new Holder on each call, so unless this is overridden, getEntete regenerates the
     * entête every time and setTraced is lost. Implementations keep their own Holder to cache
     * both.
     */
    default Holder getNfHolder() {
        return new Holder();
    }

    default void validateNFDatas() {

    }

    default LMBCommande getCommande() {
        return null;
    }

    default void tracerJetAbandon() {

    }

    /**
     *  Préfixe des tables propres au type d'objet référencé pour la norme NF.
     */
    String getPrefixeTable();

    /**
     * Indique si le document a une partie duplicata.
     *
     * @return true par défaut.
     */
    default boolean hasDuplicataManagement() {return true;}

    default boolean hasNumNote() {return false;}

    <T extends DuplicataNF> SignatureDuplicataDoc getSignatureDuplicata(T dupDAO);

}
