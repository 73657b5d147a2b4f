package fr.zalritia.core.model.articles;

import java.util.HashMap;
import java.util.Map;

import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBEventMaker;

/**
 * Message telling the back office the new quantity of an article in a stock, for articles whose
 * stock is set by hand (no inventory). It mirrors the update_stock message the back office sends
 * (id_stock, id_article, qte).
 */
public class LMBUpdateStock implements LMBEventMaker {
    public static final String EVT_NAME = "update_stock";

    private final long idStock;
    private final long idArticle;
    private final float qte;

    public LMBUpdateStock(long idStock, LMBArticle article, float qte) {
        this.idStock = idStock;
        this.idArticle = article == null ? -1L : article.getKeyValue();
        this.qte = qte;
    }

    /** Queues the message for the back office. */
    public void send(LMBEvent.Type type) {
        new LMBEvent(type, this).save();
    }

    @Override
    public String getRefLmb() {
        return String.valueOf(idArticle);
    }

    @Override
    public String getEvtModelName() {
        return EVT_NAME;
    }

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("id_stock", idStock);
        params.put("id_article", idArticle);
        params.put("qte", qte);
        return params;
    }

    @Override
    public Map<String, Object> getMapForEDI() {
        return getParams();
    }

    @Override
    public int getIdRefType() {
        return 0;
    }
}
