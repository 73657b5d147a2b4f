package fr.zalritia.core.model.document;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.model.articles.LMBArticle;

/**
 * An order line added by the test tools: an ordinary order line (nothing delivered, no
 * characteristics) flagged as a test line.
 */
public class LMBDocLineCdcTest extends LMBDocLineCdc {

    public LMBDocLineCdcTest(long parentId, LMDocument.MODE_CALCUL modeCalcul, LMBArticle article, DetailLineHelper detailLine, BigDecimal quantity,
                             String comment, List<LMBTaxe> taxes, int numLine, long idTarif) {
        super(parentId, modeCalcul, article, detailLine, quantity, BigDecimal.ZERO, comment, taxes, new ArrayList<DocLineCarac>(), 0, numLine, idTarif);
    }

    @Override
    public boolean isTestDocLine() {
        return true;
    }
}
