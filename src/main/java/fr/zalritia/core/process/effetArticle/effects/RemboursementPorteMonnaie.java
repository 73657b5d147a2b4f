/*
 * Refunds the client's wallet once the sale is settled: it reads the client's account balance,
 * then posts a transaction for that balance's absolute value. The response is true only when both
 * the balance read and the transaction succeed; onAjoutPanier is left to subclasses.
 */
package fr.zalritia.core.process.effetArticle.effects;

import fr.zalritia.core.GetResponse;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.reglements.ReglementCompteClient;
import fr.zalritia.core.process.effetArticle.ArticleEffet;
import fr.zalritia.core.process.effetArticle.RefArticleEffet;

import java.math.BigDecimal;

public abstract class RemboursementPorteMonnaie extends ArticleEffet implements EffectDatas.OnVenteSolde, EffectDatas.OnAjoutPanier {

    @Override
    public RefArticleEffet getRefEffet() {
        return RefArticleEffet.remboursement_porte_monnaie;
    }

    @Override
    public void onVenteSolde(LMDocument doc, final GetResponse<Boolean> response) {
        ReglementCompteClient.compte(doc.getClientUuidLm(), new ReglementCompteClient.SoldeListener() {
            @Override
            public void onResult(BigDecimal result) {
                // The transaction reference is the current time in milliseconds, and abs makes a
                // negative or positive balance give the same positive amount.
                ReglementCompteClient.transaction(doc, String.valueOf(System.currentTimeMillis()),
                        doc.getClient(), false, result.abs(), new ReglementCompteClient.TransactionListener() {
                            @Override
                            public void onSuccess() {
                                response.onResponse(true);
                            }

                            @Override
                            public void onError(ReglementCompteClient.Error error) {
                                response.onResponse(false);
                            }
                        });
            }

            @Override
            public void onError(ReglementCompteClient.Error error) {
                response.onResponse(false);
            }
        });
    }

    @Override
    protected boolean availableSCO() {
        return false;
    }
}
