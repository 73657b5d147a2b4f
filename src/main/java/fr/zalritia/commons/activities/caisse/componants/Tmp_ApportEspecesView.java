package fr.zalritia.commons.activities.caisse.componants;

import android.content.Context;

import fr.zalritia.core.caisse.OperationsDeCaisse;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseOperation;

/**
 * Cash count of a cash deposit or withdrawal (apport, prélèvement): the count of the cash
 * control, titled after the operation, and the kind of operation with its details that the
 * operation screen records.
 */
public class Tmp_ApportEspecesView extends Tmp_ControleEspecesView {

    private TiroirCaisseOperation.TiroirCaisseOperationType tiroirCaisseOperationType;
    private final TiroirCaisseOperation.TiroirCaisseOperationType.Infos tiroirCaisseOperationInfos = new TiroirCaisseOperation.TiroirCaisseOperationType.Infos();
    private LMBVendeur vendeur;
    private OperationDeCaisseScreen.ViewChoixTypeApportPrelevement choixType;

    public Tmp_ApportEspecesView(Context context, ControleEspecesListener listener) {
        super(context, listener);
    }

    public void setOperationType(TiroirCaisseOperation.TiroirCaisseOperationType tiroirCaisseOperationType, OperationsDeCaisse.OperationType operationType, LMBVendeur vendeur) {
        this.tiroirCaisseOperationType = tiroirCaisseOperationType;
        this.vendeur = vendeur;
        if (operationType == OperationsDeCaisse.OperationType.apport) {
            // The kind of deposit is chosen above the count.
            choixType = new OperationDeCaisseScreen.ViewChoixTypeApportPrelevement();
            setOrientation(VERTICAL);
            addView(choixType.createView(getContext(), operationType, vendeur), 0);
        }
        initToggle(operationType);
    }

    public TiroirCaisseOperation.TiroirCaisseOperationType getTiroirCaisseOperationType() {
        return choixType != null ? choixType.getType() : tiroirCaisseOperationType;
    }

    public TiroirCaisseOperation.TiroirCaisseOperationType.Infos getTiroirCaisseOperationInfos() {
        return choixType != null ? choixType.getInfos() : tiroirCaisseOperationInfos;
    }

    public LMBVendeur getVendeur() {
        return vendeur;
    }

    /** The report of the operation is printed. */
    public boolean getImprimerRapport() {
        return true;
    }
}
