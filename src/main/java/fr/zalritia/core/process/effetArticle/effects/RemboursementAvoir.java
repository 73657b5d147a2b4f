/*
 * Handles refunding a credit note as an article effect across three triggers, passing the credit's
 * barcode and amount from one trigger to the next through the details_statut of stored
 * vente_effets rows. On cart add the ticket must be empty, then scanning the credit is left to the
 * subclass. At payment the ticket must hold only this line, and the latest values recorded at the
 * ajout_panier trigger are copied into this effect's own detail status. At sale validation the
 * values recorded at the encaissement trigger are read again and the credit note is burned, the
 * response carrying the outcome.
 */
package fr.zalritia.core.process.effetArticle.effects;

import android.widget.Toast;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.GetResponse;
import fr.zalritia.core.R;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articlesEffets.LMBArticleEffetAssocie;
import fr.zalritia.core.model.clients.LMBClientAvoir;
import fr.zalritia.core.model.payment.reglements.ReglementAvoir;
import fr.zalritia.core.process.effetArticle.ArticleEffet;
import fr.zalritia.core.process.effetArticle.RefArticleEffet;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.Utils;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public abstract class RemboursementAvoir extends ArticleEffet implements EffectDatas.OnEncaissement, EffectDatas.OnVenteValidation, EffectDatas.OnAjoutPanier {

    /**
     * Keys used both to read stored details_statut JSON and to write this effect's own detail
     * status, which is what the next trigger reads back.
     */
    protected final String CODE_BARRE = "code_barre";
    protected final String MONTANT = "montant";

    @Override
    public RefArticleEffet getRefEffet() {
        return RefArticleEffet.remboursement_avoir;
    }

    @Override
    public void onAjoutPanier(EffectDatas.AjoutPanierDatas data) {
        // A credit refund must be alone on the ticket, so the add is refused when the document
        // already has lines; the toast goes through postOnMain because it touches the UI.
        if(!data.doc.isEmpty()){
            data.postOnMain(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(CommonsCore.getContext(), R.string.remboursement_avoir_ticket_vide, Toast.LENGTH_SHORT).show();
                }
            });
            data.refuse();
        }else {
            scannerAvoir(data);
        }
    }

    protected abstract void scannerAvoir(EffectDatas.AjoutPanierDatas data);

    @Override
    public void onEncaissement(EffectDatas.EffectLineData data, GetResponse<Boolean> response) {
        // More than one line means the refund is mixed with other items, so payment is refused
        // with the same message.
        if(data.doc.getSize() > 1){
            data.postOnMain(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(CommonsCore.getContext(), R.string.remboursement_avoir_ticket_vide, Toast.LENGTH_SHORT).show();
                }
            });
            response.onResponse(false);
        }else{
            // Rows for this sale and this effect type written at the ajout_panier trigger, newest
            // id first, so index 0 is the latest record.
            String req = "SELECT * FROM vente_effets NATURAL JOIN articles_effets WHERE id_vente = " + data.doc.getKeyValue() +
                    " AND effet_type = '" + RefArticleEffet.remboursement_avoir.name() + "'" +
                    " AND declenchement = '" + LMBArticleEffetAssocie.Declenchement.ajout_panier + "'" +
                    " ORDER BY id_vente_effet DESC;";
            List<HashMap<String, Object>> indexing = QueryExecutor.rawSelect(req);
            if(!indexing.isEmpty()) {
                HashMap<String, Object> map = indexing.get(0);
                JSONObject details_statut = GetterUtil.getJson(map, "details_statut");
                String code_barre = GetterUtil.getString(details_statut, CODE_BARRE);
                // The amount is copied as the stored string; it is only parsed to a number at sale
                // validation.
                String montant = GetterUtil.getString(details_statut, MONTANT);
                addDetailStatut(CODE_BARRE, code_barre);
                addDetailStatut(MONTANT, montant);

                response.onResponse(true);
            }else{
                response.onResponse(false);
                Log_Dev.effetArticle.w(RemboursementAvoir.class, "onEncaissement", "Is empty");
            }
        }
    }



    @Override
    public void onVenteValidation(EffectDatas.EffectLineData data, GetResponse<Boolean> response) {
        // Reads the rows written at the encaissement trigger, which hold the values onEncaissement
        // copied.
        String req = "SELECT * FROM vente_effets NATURAL JOIN articles_effets WHERE id_vente = " + data.doc.getKeyValue() +
                " AND effet_type = '" + RefArticleEffet.remboursement_avoir.name() + "'" +
                " AND declenchement = '" + LMBArticleEffetAssocie.Declenchement.encaissement + "'" +
                " ORDER BY id_vente_effet DESC;";
        List<HashMap<String, Object>> indexing = QueryExecutor.rawSelect(req);
        if(!indexing.isEmpty()) {
            HashMap<String, Object> map = indexing.get(0);
            JSONObject details_statut = GetterUtil.getJson(map, "details_statut");
            String code_barre = GetterUtil.getString(details_statut, CODE_BARRE);
            BigDecimal montant = GetterUtil.getBigDecimal(details_statut, MONTANT);
            addDetailStatut(CODE_BARRE, code_barre);
            addDetailStatut(MONTANT, montant.toPlainString());

            LMBClientAvoir lmbClientAvoir = new LMBClientAvoir();
            lmbClientAvoir.setCodeBarre(code_barre);
            lmbClientAvoir.setMontant(montant);

            // The response is the burn's outcome: false when the back office refuses it. Degraded
            // mode is always accepted.
            LMBClientAvoir.burnAvoirsClient(data.doc, Collections.singletonList(new ReglementAvoir.AvoirUse(lmbClientAvoir)), new LMBClientAvoir.AvoirsUseResult() {
                @Override
                public void onFinished(List<LMBClientAvoir.ResultAvoirUse> resultAvoirUses) {
                    // True only when every result succeeded; an empty result list also gives true.
                    boolean burnt = true;
                    for (LMBClientAvoir.ResultAvoirUse resultAvoirUse : resultAvoirUses) {
                        burnt = burnt && resultAvoirUse.isSuccess();
                    }
                    response.onResponse(burnt);
                }

                @Override
                public void onModeDegrade(LMBClientAvoir lmbClientAvoir, Utils.BooleanListener booleanListener) {
                    booleanListener.run(true);
                }
            });
        }else{
            // No stored record means there is no credit to burn, so validation fails.
            Log_Dev.effetArticle.w(RemboursementAvoir.class, "onVenteValidation", "Is empty");
            response.onResponse(false);
        }
    }

    @Override
    protected void doSerializeParams() {
    }

    @Override
    protected boolean availableSCO() {
        return false;
    }
}
