/*
 * Models a return reason row and drives the choice of a reason, either for a whole sale or for one
 * sale line. Each process class is started through a static start() whose constructor does all the
 * work. When the GESTION_MOTIFS_RETOUR setting is off, the result is -1. With zero or one active
 * reason the choice is automatic (-1 or that reason's key). With several, the listener is asked on
 * the main thread and receives the process object so the UI can call back into it. The sale
 * variant writes the chosen id into the sale's id_vente_motif_retour field. The line variant only
 * hands the id to its listener.
 */
package fr.zalritia.core.model.document;

import android.os.Handler;
import android.os.Looper;

import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.model.LMBMetaModel;

import java.util.List;

import org.json.JSONObject;

public class LMBVentesMotifsRetour extends LMBMetaModel {

    public static final String SQL_TABLE = "ventes_motifs_retour";
    public static final String PRIMARY = "id_vente_motif_retour";
    public static final String UUID_LM = "uuid_lm";
    public static final String LIB = "lib";
    public static final String ACTIF = "actif";
    public static final String SYSTEME = "systeme";

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String[] getDBModel() {
        return new String[]{
                PRIMARY,
                UUID_LM,
                LIB,
                SYSTEME,
                ACTIF
        };
    }

    public LMBVentesMotifsRetour() {
    }

    public LMBVentesMotifsRetour(JSONObject json) {
        super(json);
    }

    @Override
    public String toString() {
        return getDataAsString(LIB);
    }

    /**
     * Returns only rows with actif = 1, in whatever order the database returns them.
     */
    public static List<LMBVentesMotifsRetour> getMotifs() {
        return UIFront.getListOf(LMBVentesMotifsRetour.class, "SELECT * FROM " + SQL_TABLE + " WHERE " + ACTIF + " = 1");
    }

    /**
     * Chooses a return reason for a whole sale and stores it in the sale's id_vente_motif_retour
     * field before notifying the listener.
     */
    public static class ChoixMotifProcessVente {

        public interface IChoixMotif {

            /**
             * Called once the sale's reason is settled, either straight from onMotifSelected(long)
             * or after the UI confirms through onMotifValidated.
             */
            default void onMotifSelected(){}
            /**
             * The UI should show the reasons and then call onMotifSelected(id) on the given
             * process.
             */
            void askChoixMotif(List<LMBVentesMotifsRetour> motifs, ChoixMotifProcessVente choixMotifProcessVente);
            /**
             * Reached when the sale already held a different non-negative reason. The new one has
             * already been written, and the UI finishes by calling onMotifValidated.
             */
            void onAlreadyMotif(ChoixMotifProcessVente choixMotifProcessVente);
        }

        /**
         * The caller keeps no reference to the new process. It stays reachable only through the
         * callbacks it posts or passes to the listener.
         */
        public static void start(LMBVente vente, IChoixMotif listener){
            new ChoixMotifProcessVente(vente, listener);
        }

        private LMBVente vente;
        private IChoixMotif listener;


        private ChoixMotifProcessVente(LMBVente vente, IChoixMotif listener){
            this.vente = vente;
            this.listener = listener;

            if(!RoverCashVariableInstance.GESTION_MOTIFS_RETOUR.get()){
                // -1 stands for "no reason". It still goes through onMotifSelected, so the sale's
                // field is overwritten with -1.
                onMotifSelected(-1L);

                return ;
            }

            List<LMBVentesMotifsRetour> motifs = LMBVentesMotifsRetour.getMotifs();
            // Example: three active reasons means the UI is asked, one means its key is used, and
            // none means -1.
            if(motifs.size() > 1){
                // Posting to the main looper runs the UI callback on the main thread, whatever
                // thread start() was called from. The automatic branch below calls back
                // synchronously on the caller's thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.askChoixMotif(motifs, ChoixMotifProcessVente.this);
                    }
                });
            }else{
                onMotifSelected(!motifs.isEmpty() ? motifs.get(0).getKeyValue() : -1L);
            }




        }

        public void onMotifSelected(long selected){
            long motifInDoc =  vente.getDataAsLong("id_vente_motif_retour");
            // Example: the sale holds 4 and 7 is selected, so 7 is written and onAlreadyMotif is
            // posted. If the sale holds 7 or a negative value, 7 is written and onMotifSelected is
            // called at once. The new value is stored in both branches.
            if(motifInDoc >= 0 && motifInDoc != selected){
                vente.setData("id_vente_motif_retour", selected);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAlreadyMotif(ChoixMotifProcessVente.this);
                    }
                });
            }else{
                vente.setData("id_vente_motif_retour", selected);
                listener.onMotifSelected();
            }

        }

        /**
         * Confirms after onAlreadyMotif. The value was already written, so only the listener is
         * notified.
         */
        public void onMotifValidated(){
            listener.onMotifSelected();
        }

    }


    /**
     * Same selection rules as the sale process, but nothing is written to the sale or the line.
     * The chosen id is only passed to the listener's onMotifSelected(long).
     */
    public static class ChoixMotifProcessDocLine {

        public interface IChoixMotif {
            void onMotifSelected(long motif);

            /**
             * The UI should show the reasons and report the choice through its own listener.
             */
            void askChoixMotif(List<LMBVentesMotifsRetour> motifs, ChoixMotifProcessDocLine choixMotifProcess);
        }

        public static void start(LMBVente vente, LMBDocLineVente docLine, IChoixMotif listener){
            new ChoixMotifProcessDocLine(vente, docLine, listener);
        }

        private LMBVente vente;
        private LMBDocLineVente docLine;
        private IChoixMotif listener;


        private ChoixMotifProcessDocLine(LMBVente vente, LMBDocLineVente docLine, IChoixMotif listener){
            this.vente = vente;
            this.docLine = docLine;
            this.listener = listener;

            if(!RoverCashVariableInstance.GESTION_MOTIFS_RETOUR.get()){
                // Unlike the sale variant, the listener is called directly on the caller's thread.
                listener.onMotifSelected(-1L);

                return ;
            }

            List<LMBVentesMotifsRetour> motifs = LMBVentesMotifsRetour.getMotifs();
            if(motifs.size() > 1){
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.askChoixMotif(motifs, ChoixMotifProcessDocLine.this);
                    }
                });
            }else{
                // Example: one active reason with key 12 gives onMotifSelected(12). An empty list
                // gives -1.
                listener.onMotifSelected(!motifs.isEmpty() ? motifs.get(0).getKeyValue() : -1L);
            }




        }


    }

}
