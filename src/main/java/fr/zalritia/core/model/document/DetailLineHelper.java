package fr.zalritia.core.model.document;

import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBPromo;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.remises.Remise;

import java.math.BigDecimal;

/**
 * Price of an article added to a document for a quantity and a price list: its unit price, where
 * the price comes from (DetailPuObject) and, during a promotion, the discount that brings the
 * standard price down to the promotional one.
 */
public class DetailLineHelper {

    private final BigDecimal puTtc;
    private final DetailPuObject detailPu;
    private final Remise remise;

    public DetailLineHelper(LMBArticle article, BigDecimal qte, Long idTarif) {
        this(article, qte, idTarif == null ? 1L : idTarif.longValue());
    }

    public DetailLineHelper(LMBArticle article, BigDecimal qte, long idTarif) {
        BigDecimal quantity = qte == null || qte.signum() == 0 ? BigDecimal.ONE : qte.abs();
        BigDecimal standard = article.getCurrentPrice(idTarif, null, quantity);
        LMBPromo promo = Fonctionnalites.tarifs.tarifsPromotions.get() ? article.getPromo(idTarif) : null;
        this.puTtc = standard;
        if (promo != null && standard.compareTo(promo.getAmt()) > 0) {
            this.detailPu = new DetailPuObject.TarifPromo(promo.getDataAsLong(LMBPromo.PRIMARY));
            this.remise = new Remise.RemisePromo(Remise.Type.MONTANT, standard.subtract(promo.getAmt()), Remise.RegleApplication.CASCADE,
                    standard, idTarif, promo.getCodeRemise(), promo.getLibEtiquette());
        } else {
            this.detailPu = new DetailPuObject.TarifStandart(idTarif);
            this.remise = null;
        }
    }

    public BigDecimal getPuTtc() {
        return puTtc;
    }

    public DetailPuObject getDetailPu() {
        return detailPu;
    }

    /** The promotion's discount; null outside a promotion. */
    public Remise getRemise() {
        return remise;
    }

    public boolean isOk() {
        return puTtc != null;
    }
}
