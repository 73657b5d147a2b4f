/*
 * Gathers the source sales referred to by a return sale's lines, fetching them one barcode at a
 * time. run collects the distinct barcodes from the return instances of each return-origin line.
 * getNextVenteSource then chains GetVenteSource lookups, each started from the previous lookup's
 * callback. Every sale found is added, and the listener is called once all barcodes are used up.
 * The static start(LMBVente) wraps this in a LockableObject and returns the list to a synchronous
 * caller.
 */
package fr.zalritia.core.process.retourArticle;

import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.details.DetailsQte;
import fr.zalritia.tpe.utils.LockableObject;

import java.util.ArrayList;
import java.util.List;

public class GetVentesSources extends Thread {

    private LMBVente venteRetour;
    private IGetVentes listener;
    /**
     * Grows across the chained lookups and is handed to the listener as it is, possibly empty.
     */
    private List<LMBVente> ventesSources = new ArrayList<>();

    private GetVentesSources(LMBVente venteRetour, IGetVentes listener) {
        this.venteRetour = venteRetour;
        this.listener = listener;
    }

    @Override
    public void run() {
        List<LMBDocLineVente> docLines = venteRetour.getDocLinesOrigineRetour();
        if(docLines.isEmpty()){
            listener.onResult(this.ventesSources);
            return;
        }

        List<String> codeBarres = new ArrayList<>();
        for (LMBDocLineVente docLine : docLines) {
            DetailsQte detailsQte = docLine.getDetailsQte();
            // Only lines whose quantity details have origin RETOUR contribute, and each sale is
            // looked up once. For example, instances with barcodes A, A and B lead to lookups for
            // A and then B.
            if(detailsQte != null && detailsQte.getOrigine().equals(DetailsQte.Origine.RETOUR)){
                for (DetailsQte.InstanceRetour instanceRetour : detailsQte.getRetourList()) {
                    String codeBarreVente = instanceRetour.getCodeBarreVente();
                    if(!codeBarres.contains(codeBarreVente)){
                        codeBarres.add(codeBarreVente);
                    }
                }
            }
        }

        if(codeBarres.isEmpty()){
            listener.onResult(this.ventesSources);
        }else {
            getNextVenteSource(codeBarres);
        }
    }

    /**
     * Takes barcodes from the front of the list. Each lookup runs on its own thread and the next
     * one starts only from its callback, so lookups never overlap and the final call comes from
     * the last lookup's thread.
     */
    private void getNextVenteSource(List<String> codeBarres){
        if(codeBarres.isEmpty()){
            listener.onResult(this.ventesSources);
        }
        else{
            GetVenteSource.start(codeBarres.remove(0), new GetVenteSource.IGetVente() {
                @Override
                public void onResult(GetVenteSource.ResultGetVente result) {
                    // A barcode whose lookup finds no sale is skipped, so the result can be
                    // shorter than the barcode list.
                    if(result.venteFound != null){
                        ventesSources.add(result.venteFound);
                    }
                    getNextVenteSource(codeBarres);
                }
            });
        }
    }

    public static List<LMBVente> start(LMBVente venteRetour){
        return (List<LMBVente>) LockableObject.start(new LockableObject.ILocked() {
            @Override
            public void run(LockableObject lockTask) {
                GetVentesSources.start(venteRetour, new IGetVentes(){
                    @Override
                    public void onResult(List<LMBVente> ventes) {
                        lockTask.release(ventes);
                    }
                });
            }
        });
    }

    public static void start(LMBVente venteRetour, IGetVentes listener){
        new GetVentesSources(venteRetour, listener).start();
    }

    public interface IGetVentes{

        void onResult(List<LMBVente> ventesSources);

    }

}
