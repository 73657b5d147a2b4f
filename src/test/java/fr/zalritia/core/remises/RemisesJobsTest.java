/*
 * Builds a sale on the demo shop and checks its totals after each discount layer is added: a line
 * percentage, a line amount, a ticket amount, then a percentage code. Each figure is checked with
 * the scale-blind eq helper. Both lines use the same article and tax list, so one VAT rate serves
 * for the final HT check.
 */
package fr.zalritia.core.remises;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.util.HashMap;

import fr.zalritia.core.DemoShop;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.remise.VenteCodeRemise;

import static org.junit.Assert.*;

/** Discounts on a sale of the demo shop: on a line in % and in amount, on the ticket, by a code. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemisesJobsTest {

    private static BigDecimal bd(String s) { return new BigDecimal(s); }

    private static void eq(String expected, BigDecimal actual) {
        // Compares with compareTo, so scale is ignored: "40.0" and "40.00" are equal. The message
        // shows both values when they differ.
        assertEquals(expected + " <> " + actual, 0, bd(expected).compareTo(actual));
    }

    @Test
    public void discountsOnLinesTicketAndCodeGiveTotalsAndVat() throws Exception {
        // The demo shop must be open before any query or getById below.
        DemoShop.open(RuntimeEnvironment.getApplication());
        LMBVente vente = new LMBVente();
        // Only the first row is used, so both lines sell the same article. get(0) throws if the
        // table is empty.
        HashMap<String, Object> row = QueryExecutor.rawSelect("SELECT id_article FROM articles LIMIT 2").get(0);
        LMBArticle article = UIFront.getById(LMBArticle.class, Long.parseLong(row.get("id_article").toString()));
        java.util.List<fr.zalritia.core.model.articles.LMBTaxe> taxes = fr.zalritia.core.model.articles.LMBTaxe.fromString(article.getDataAsString(LMBArticle.DETAILS_TAXES));
        // Unit price 10.00 times quantity 2 gives 20.00.
        vente.addDocLineStdImpl(article, bd("10.00"), null, bd("2"), "", taxes, new java.util.ArrayList<>(), 1, null);
        vente.addDocLineStdImpl(article, bd("20.00"), null, bd("1"), "", taxes, new java.util.ArrayList<>(), 2, null);
        LMBDocLineStandard l1 = (LMBDocLineStandard) vente.getContentList().get(0);
        LMBDocLineStandard l2 = (LMBDocLineStandard) vente.getContentList().get(1);
        // 20.00 from the first line plus 20.00 from the second.
        eq("40.00", vente.getMontantTTC());

        vente.updatePromOf(l1, new Remise.RemiseManuelle(Remise.Type.TAUX, bd("10"), Remise.RegleApplication.CUMUL, bd("100"), 0, "P"));
        vente.updatePromOf(l2, new Remise.RemiseManuelle(Remise.Type.MONTANT, bd("5"), Remise.RegleApplication.CUMUL, bd("100"), 0, "M"));
        // 10 % off 20.00 leaves 18.00.
        eq("18.00", l1.getMontantAvecRemise(true));
        // 5.00 off 20.00 leaves 15.00.
        eq("15.00", l2.getMontantAvecRemise(true));
        eq("33.00", vente.getMontantTTC());

        vente.addRemise(new Remise.RemiseManuelle(Remise.Type.MONTANT, bd("3.30"), Remise.RegleApplication.CUMUL, bd("100"), 0, "T"));
        eq("29.70", vente.getMontantTTC());
        // The ticket discount spread over the lines must add back up to the ticket total.
        eq("29.70", l1.getMontantTtcWithGlobale().add(l2.getMontantTtcWithGlobale()));

        VenteCodeRemise code = new VenteCodeRemise();
        code.setData(VenteCodeRemise.CODE_REMISE, "PROMO10");
        code.setData(VenteCodeRemise.REGLE, "taux");
        code.setData(VenteCodeRemise.REGLE_APPLICATION, "CUMUL");
        vente.addRemiseGlobale(code, 10f);
        // The expected 26.40 is 33.00 less 3.30 and less 10 % of 33.00.
        eq("26.40", vente.getMontantTTC());
        // l1's rate stands for the whole sale because both lines share one article and one tax
        // list.
        eq(fr.zalritia.core.compta.Maths.getHTOf(bd("26.40"), l1.getTva()).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString(), vente.getMontantHT());
    }
}
