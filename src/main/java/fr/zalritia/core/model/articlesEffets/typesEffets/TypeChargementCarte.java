/*
 * Three routines share the keys declared here. getCarteActivee reads the applied effect rows of a
 * sale line and returns the recorded card number and amount. verifier compares the line's unit
 * price with the bounds in the effect params. declencher finds the card number, either from the
 * effect info or from the serial number recorded for the line, and reads the line amount. It
 * stores the number, the amount and the transaction uuid as extras on the result, then reports
 * through the listener: onStart then onEnd on success, or onEnd alone with an exception when there
 * is no card number.
 */
package fr.zalritia.core.model.articlesEffets.typesEffets;

import android.app.Activity;
import android.content.Context;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.model.document.LMBDocLine;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.process.ArticlesEffetsProcess;
import fr.zalritia.core.utils.GetterUtil;

/**
 * Loading a gift card sold on a line: the card (its number, scanned as the line's serial number)
 * is credited with the amount of the line. The check keeps the unit amount within the bounds of
 * the effect (montant_min, montant_max); the trigger records the card and amount in the effect's
 * details (vente_effets.details_statut), which the receipt and the back office read.
 */
public class TypeChargementCarte extends LMBArticleEffectType {
    /**
     * These key names are used in the effect params, the effect info and the details and extras,
     * so renaming one breaks reading back earlier rows.
     */
    public static final String NUMERO_CARTE = "numero_carte";
    public static final String MONTANT = "montant";
    public static final String MONTANT_MIN = "montant_min";
    public static final String MONTANT_MAX = "montant_max";

    /** A card loaded by a line. */
    public static class ResultCarteActivee {
        public final String numeroCarte;
        public final BigDecimal montant;

        public ResultCarteActivee(String numeroCarte, BigDecimal montant) {
            this.numeroCarte = numeroCarte;
            this.montant = montant;
        }
    }

    /** Cards loaded by a sale line (from its applied effects); empty when none. */
    public static List<ResultCarteActivee> getCarteActivee(long idDocLine) {
        List<ResultCarteActivee> list = new ArrayList<>();
        // Only rows with the applied status are read, one per applied effect of the line.
        List<HashMap<String, Object>> rows = QueryExecutor.rawSelect("SELECT details_statut FROM vente_effets WHERE id_vente_contenu = " + idDocLine
                + " AND statut = '" + ArticlesEffetsProcess.Statut.applied.name() + "'");
        if (rows == null) {
            return list;
        }
        for (HashMap<String, Object> row : rows) {
            JSONObject details = GetterUtil.getJson(row.get("details_statut"));
            // Details without a card number, for example those of other effect types, are skipped.
            if (details.has(NUMERO_CARTE)) {
                list.add(new ResultCarteActivee(GetterUtil.getString(details, NUMERO_CARTE), GetterUtil.getBigDecimal(details, MONTANT)));
            }
        }
        return list;
    }

    @Override
    public ArticlesEffetsProcess.ResultCheck verifier(JSONObject params, LMBDocLine line) {
        ArticlesEffetsProcess.ResultCheck result = new ArticlesEffetsProcess.ResultCheck();
        // A null line gives an empty result, that is, no error.
        if (line == null) {
            return result;
        }
        BigDecimal pu = line.getDataAsBigDecimal("pu_ttc");
        // The minimum applies only when present, and the comparison is strict: with a minimum of
        // 10, 9.99 is an error and 10 passes.
        if (params != null && params.has(MONTANT_MIN) && pu.compareTo(GetterUtil.getBigDecimal(params, MONTANT_MIN)) < 0) {
            result.addError(new ArticleEffetException("Montant inférieur au minimum de chargement (" + GetterUtil.getBigDecimal(params, MONTANT_MIN).toPlainString() + ")"));
        }
        // A maximum of 0 or less means no upper bound. With 150, 200 is an error; with 0, 500
        // passes. Both errors can be added to the same result.
        if (params != null && params.has(MONTANT_MAX) && GetterUtil.getBigDecimal(params, MONTANT_MAX).signum() > 0
                && pu.compareTo(GetterUtil.getBigDecimal(params, MONTANT_MAX)) > 0) {
            result.addError(new ArticleEffetException("Montant supérieur au maximum de chargement (" + GetterUtil.getBigDecimal(params, MONTANT_MAX).toPlainString() + ")"));
        }
        return result;
    }

    @Override
    public void declencher(Activity activity, LMDocument doc, Map<String, Object> effetInfos, JSONObject effetParams,
                           ArticlesEffetsProcess.ResultArticleEffets.ResultArticleEffet result, String uuidTransaction,
                           ArticlesEffetsProcess.ArticleEffetSuccess listener) {
        long idLine = GetterUtil.getLong(effetInfos.get("id_vente_contenu"));
        String numeroCarte = GetterUtil.getString(effetInfos.get(NUMERO_CARTE));
        // The number in the effect info takes priority. The serial number table is queried only
        // when that number is blank and the line id is positive.
        if (StringUtils.isBlank(numeroCarte) && idLine > 0) {
            numeroCarte = QueryExecutor.rawSelectValue("SELECT numero_serie FROM ventes_contenu_sn WHERE id_vente_contenu = " + idLine);
        }
        if (StringUtils.isBlank(numeroCarte)) {
            // With no card number the listener gets onEnd with the exception and no onStart.
            listener.onEnd(new ArticlesEffetsProcess.ResultArticleEffetType(new ArticleEffetException("Aucun numéro de carte pour la ligne " + idLine)));
            return;
        }
        listener.onStart("Chargement de la carte " + numeroCarte);
        // The amount recorded is the line's montant_ttc, not the unit price checked in verifier; a
        // line of 2 at 25 is checked on 25 and recorded as the line's montant_ttc.
        final BigDecimal montant = QueryExecutor.rawSelectBigDecimal("SELECT montant_ttc FROM ventes_contenu WHERE id_vente_contenu = " + idLine);
        // A final copy is needed for the anonymous success class below.
        final String carte = numeroCarte;
        result.setExtra(NUMERO_CARTE, carte);
        // A missing amount is recorded as "0".
        result.setExtra(MONTANT, (montant == null ? BigDecimal.ZERO : montant).toPlainString());
        result.setExtra("uuid_transaction", uuidTransaction);
        listener.onEnd(new ArticlesEffetsProcess.ResultArticleEffetType(new ArticlesEffetsProcess.ResultArticleEffets.ResultArticleEffet.ResultSuccess() {
            @Override
            public String getMessage(Context context) {
                // The message is built when it is asked for and does not use the context.
                return "Carte " + carte + " chargée de " + (montant == null ? BigDecimal.ZERO : montant).toPlainString();
            }
        }));
    }
}
