/*
 * Opens PopupAvoir on the main thread. A found credit note becomes a refund line; otherwise the
 * addition is refused.
 */
package fr.zalritia.commons.process.articleEffet.avoir;

import fr.zalritia.core.process.effetArticle.effects.EffectDatas;

import java.math.BigDecimal;

public class RemboursementAvoir extends fr.zalritia.core.process.effetArticle.effects.RemboursementAvoir {

    @Override
    protected void scannerAvoir(final EffectDatas.AjoutPanierDatas element) {
        element.postOnMain(() -> {
            ScanAvoirListener listener = (found, avoir) -> {

                if(found){
                    BigDecimal montant = avoir.getMontant();
                    String code = avoir.getCodeAvoir();
                    // The code is stored both as the line's serial and in the status details. With
                    // quantity and price locked, a 15.00 note gives one line of -1 × 15.00.
                    element.article.addStockSerial(code, BigDecimal.ONE);
                    addDetailStatut("code_barre", code);
                    addDetailStatut("montant", montant.toPlainString());

                    element.article.setVeEditQte(0);
                    element.article.setVeEditPrix(0);
                    element.article.setPuTTC(montant);

                    element.validate(element.article, BigDecimal.ONE.negate());
                }else{
                    element.refuse();

                }
            };
            PopupAvoir popupAvoir = new PopupAvoir(element.activity, listener);
            popupAvoir.show();
        });
    }

}
