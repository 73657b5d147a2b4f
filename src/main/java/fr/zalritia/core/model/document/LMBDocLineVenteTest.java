/*
 * Sales line that differs from its parent only in reporting itself as a test line. The constructor
 * forwards every argument unchanged, including the explicit key value.
 */
package fr.zalritia.core.model.document;

import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBTaxe;

import java.math.BigDecimal;
import java.util.List;

public class LMBDocLineVenteTest extends LMBDocLineVente {

    public LMBDocLineVenteTest(long parentId, LMDocument.MODE_CALCUL modeCalcul, LMBArticle fromArticle, DetailLineHelper detailLine, BigDecimal quantity, String libelle, List<LMBTaxe> taxesLine, int index, long parentDoc, long keyValue) {
        super(parentId, modeCalcul, fromArticle, detailLine, quantity, libelle, taxesLine, index, parentDoc, keyValue);
    }

    @Override
    public boolean isTestDocLine() {
        return true;
    }
}
