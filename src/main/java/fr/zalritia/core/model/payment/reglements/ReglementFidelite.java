/*
 * Models a loyalty payment built either from a voucher or from a points advantage. A voucher
 * payment keeps the voucher number in the extras and uses the voucher value as its amount; a
 * points payment keeps the points spent under PTS_USED. Adding the payment to a document with a
 * client lowers that client's loyalty point balance by those points and saves the account;
 * removing it adds them back. The voucher object is also written to the parcel after the
 * superclass data and read back in the same place.
 */
package fr.zalritia.core.model.payment.reglements;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.fidelity.LMBFideliteCompteClient;
import fr.zalritia.core.model.fidelity.fideliteConsoAdvantage.ConsoAdvantage;
import fr.zalritia.core.model.payment.BonAchat;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONObject;

public class ReglementFidelite extends Reglement {
    public static final String NUM_BON_ACHAT = "num_bon_achat";
    private static final String PTS_USED = "pts_used";

    /**
     * Stays null for payments built from a points advantage unless setReglementMode later rebuilds
     * it.
     */
    private BonAchat bonAchat = null;

    public ReglementFidelite(ReglementMode reglementMode, JSONObject jsonObject) {
        super(reglementMode, jsonObject);
        // The voucher number comes from the nested "infos_supp" object and its value from the
        // top-level "montant".
        JSONObject jInfosSupp = GetterUtil.getJson(jsonObject, "infos_supp");
        String numVal = GetterUtil.getString(jInfosSupp, NUM_BON_ACHAT);
        BigDecimal val = GetterUtil.getBigDecimal(jsonObject, "montant");
        this.bonAchat = new BonAchat(numVal, val);
    }

    public ReglementFidelite(ReglementMode reglementMode, BonAchat bonAchat) {
        super(reglementMode, bonAchat.getValue());

        setExtra(NUM_BON_ACHAT, bonAchat.getNum());
        this.bonAchat = bonAchat;
    }

    public ReglementFidelite(ReglementMode reglementMode, ConsoAdvantage consoAdvantage) {
        super(reglementMode, consoAdvantage.getAdvantageValue());

        setExtra(PTS_USED, consoAdvantage.getQteMove());
    }

    @Override
    public void setReglementMode(ReglementMode reglementMode) {
        super.setReglementMode(reglementMode);

        // For the chq_fidelite mode the voucher is rebuilt from the stored number and the current
        // amount, so it follows the payment's present state.
        if (isCheqFidelite()) {
            this.bonAchat = new BonAchat(getNumBonAchat(), getAmount());
        }
    }

    public String getNumBonAchat() {
        HashMap<String, Object> extras = getExtras();
        return GetterUtil.getString(extras, NUM_BON_ACHAT);
    }

    public BonAchat getBonAchat() {
        return bonAchat;
    }

    public boolean isCheqFidelite() {
        return getReglementMode().getRefReglementMode() == ReglementMode.RefModesSystem.chq_fidelite;
    }

    @Override
    public void onAddedTo(LMDocument doc) {
        super.onAddedTo(doc);
        // Only a client with a key value other than -1 has points deducted.
        if (doc.getClient() != null && doc.getClient().getKeyValue() != -1L) {
            removePtsFromClient(doc);
        }
    }

    public BigDecimal getPtsUsed() {
        // Points spent, as stored in the extras by the ConsoAdvantage constructor.
        return GetterUtil.getBigDecimal(GetterUtil.getString(getExtras(), PTS_USED));
    }

    private void removePtsFromClient(LMDocument doc) {
        // Only an LMBClient that has a loyalty account is touched. Example: a balance of 120 with
        // 30 points used gives 90, which is written to "solde_points" and saved.
        if (doc.getClient() instanceof LMBClient && ((LMBClient) doc.getClient()).getCompteFidelite() != null) {
            LMBFideliteCompteClient compteFidelite = ((LMBClient) doc.getClient()).getCompteFidelite();
            BigDecimal ancienSoldePoints = compteFidelite.getNbFidelityPoints();
            BigDecimal ptsUsed = getPtsUsed();
            BigDecimal nouveauSoldePoints = ancienSoldePoints.subtract(ptsUsed);
            compteFidelite.setData("solde_points", nouveauSoldePoints);
            Log_Dev.client.d(ReglementFidelite.class, "removePtsFromClient", "Ajout d'un reglement fidélité pour le client " + doc.getClient().getNom_complet()
                    + " : anciens total = " + ancienSoldePoints.toPlainString()
                    + " / points utilisés = " + ptsUsed.toPlainString()
                    + " / nouveau total = " + nouveauSoldePoints.toPlainString());
            compteFidelite.save();
        }
    }

    @Override
    public void onRemovedFrom(LMDocument doc) {
        super.onRemovedFrom(doc);
        // Uses the same client test as onAddedTo, so points come back only where they were
        // deducted.
        if (doc.getClient() != null && doc.getClient().getKeyValue() != -1L) {
            giveBackPtsToClient(doc);
        }
    }

    private void giveBackPtsToClient(LMDocument doc) {
        // Mirror of removePtsFromClient: a balance of 90 with 30 points used goes back to 120.
        if (doc.getClient() instanceof LMBClient && ((LMBClient) doc.getClient()).getCompteFidelite() != null) {
            LMBFideliteCompteClient compteFidelite = ((LMBClient) doc.getClient()).getCompteFidelite();
            BigDecimal ancienSoldePoints = compteFidelite.getNbFidelityPoints();
            BigDecimal ptsUsed = getPtsUsed();
            BigDecimal nouveauSoldePoints = ancienSoldePoints.add(ptsUsed);
            compteFidelite.setData("solde_points", nouveauSoldePoints);
            Log_Dev.client.d(ReglementFidelite.class, "giveBackPtsToClient", "Suppression d'un reglement fidélité pour le client " + doc.getClient().getNom_complet()
                    + " : anciens total = " + ancienSoldePoints.toPlainString()
                    + " / points rendu =" + ptsUsed.toPlainString()
                    + " / nouveau total = " + nouveauSoldePoints.toPlainString());
            compteFidelite.save();
        }
    }

    @Override
    public String getReglementIdGL() {
        return "7630";
    }

    ////////////////////////////////////////////////////////////////////////
    // Opérations sur les parcels
    ////////////////////////////////////////////////////////////////////////

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the superclass fields, and the Parcel constructor reads it at the same
        // position, so both must keep this order.
        dest.writeParcelable(bonAchat, flags);
    }

    protected ReglementFidelite(Parcel in) {
        super(in);
        bonAchat = in.readParcelable(BonAchat.class.getClassLoader());
    }

    public static final Parcelable.Creator<ReglementFidelite> CREATOR = new Parcelable.Creator<ReglementFidelite>() {
        @Override
        public ReglementFidelite createFromParcel(Parcel in) {
            return new ReglementFidelite(in);
        }

        @Override
        public ReglementFidelite[] newArray(int size) {
            return new ReglementFidelite[size];
        }
    };

}
