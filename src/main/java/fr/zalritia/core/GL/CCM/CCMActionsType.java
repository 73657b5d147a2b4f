package fr.zalritia.core.GL.CCM;

import fr.zalritia.core.config.variable.datas.ConfigAPK;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * Actions sur une commande client (CCM) : paiement d'acompte (CCMPA), paiement du solde (CCMPB),
 * restitution d'acompte (CCMRA) et remboursement d'un retour (CCMRC). Chacune passe en caisse par
 * un article de service, dont l'id est donné par la configuration de l'APK sous le nom de
 * l'action : un nombre, ou un objet {"id_article": .., "pourcentage": ..} (pourcentage de l'acompte).
 * Lu une fois, puis remis à zéro quand la configuration change.
 */
public enum CCMActionsType {
    CCMPA, CCMPB, CCMRA, CCMRC;

    private static final BigDecimal DEFAULT_PERCENT = new BigDecimal(30);

    private Long idArticle;
    private BigDecimal percent;

    private synchronized void load() {
        if (idArticle != null) {
            return;
        }
        String value = ConfigAPK.get(ConfigAPK.Key.valueOf(name()));
        JSONObject json = value != null && value.trim().startsWith("{") ? GetterUtil.getJson(value) : null;
        if (json != null) {
            idArticle = GetterUtil.getLong(json, "id_article", -1L);
            percent = GetterUtil.getBigDecimal(json, "pourcentage", DEFAULT_PERCENT);
        } else {
            idArticle = GetterUtil.getLong(value, -1L);
            percent = DEFAULT_PERCENT;
        }
    }

    public long getIdArticle() {
        load();
        return idArticle;
    }

    /**
     * Pourcentage du montant de la commande demandé en acompte.
     */
    public BigDecimal getPercent() {
        load();
        return percent;
    }

    public static void clear() {
        for (CCMActionsType type : values()) {
            synchronized (type) {
                type.idArticle = null;
                type.percent = null;
            }
        }
    }
}
