package fr.zalritia.core.process.retourArticle;

import android.util.Pair;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Contrôles d'un retour : délai maximal depuis la vente source (variable VENTE_RETOUR_DELAI_MAX,
 * en jours dans "value" ; 0 ou absent : pas de limite) et contrôles externes des ventes sources.
 */
public class RetourUtils {

    static int getNbJoursDelaiMax() {
        return GetterUtil.getInt(GetterUtil.getJson(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.VENTE_RETOUR_DELAI_MAX)), "value");
    }

    /**
     * Date limite de retour d'une vente, ou null sans délai ou sans date de validation.
     */
    static Date getDateExpiration(LMBVente venteSource) {
        int nbJours = getNbJoursDelaiMax();
        Date dateVente = GetterUtil.getDate(venteSource.getData("date_validation"));
        if (nbJours <= 0 || dateVente == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateVente);
        calendar.add(Calendar.DAY_OF_YEAR, nbJours);
        return calendar.getTime();
    }

    static boolean isHorsDelai(Date dateExpiration) {
        return dateExpiration != null && new Date().after(dateExpiration);
    }

    /**
     * first : une des ventes sources du retour a dépassé le délai ; second : la date limite de la
     * première qui l'a dépassé.
     */
    public static Pair<Boolean, Date> isVenteRetourHorsDelai(LMBVente venteRetour) {
        for (LMBVente source : GetVentesSources.start(venteRetour)) {
            Date expiration = getDateExpiration(source);
            if (isHorsDelai(expiration)) {
                return new Pair<>(true, expiration);
            }
        }
        return new Pair<>(false, null);
    }

    /**
     * Lance le contrôle externe de chaque vente source et attend sa réponse ; renvoie ceux qui ont
     * échoué. À appeler hors du thread principal.
     */
    public static List<ControleExterne.ResultControleExterne> getControlesExternesFailed(LMDocument document, List<LMBVente> ventesSources, ControleExterne.IControlProgress progress) {
        List<ControleExterne.ResultControleExterne> failed = new ArrayList<>();
        for (LMBVente vente : ventesSources) {
            final CountDownLatch latch = new CountDownLatch(1);
            final ControleExterne.ResultControleExterne[] result = new ControleExterne.ResultControleExterne[1];
            ControleExterne.start(document, vente, new ControleExterne.IControleExterne() {
                @Override
                public void onResult(ControleExterne.ResultControleExterne r) {
                    result[0] = r;
                    latch.countDown();
                }

                @Override
                public void progress(String step) {
                    if (step != null && progress != null) {
                        progress.onProgress(step);
                    }
                }
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            if (result[0] != null && !result[0].getSuccess()) {
                failed.add(result[0]);
            }
        }
        return failed;
    }
}
