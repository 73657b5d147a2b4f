/*
 * Reads the elements of each listed type through UIFront.getListOf, timing only that call. For
 * each type it reports the count and the duration as one text line and one CSV line.
 */
package fr.zalritia.commons.activities.configurationsNew.performance.rapport_performance;

import android.app.Activity;

import fr.zalritia.commons.R;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMBVente;

import java.util.List;

/**
 * Time to read the main elements of the shop's database (articles, clients, sales) as the
 * screens do, with how many were read. Nothing is written.
 */
public class RapportSelectDatabase extends RapportPerformance {

    /**
     * The order here is the order of the report lines; progress after each type goes 1/3, 2/3,
     * then 1.
     */
    private static final Class<?>[] CLASSES = {LMBArticle.class, Client.class, LMBVente.class};

    public RapportSelectDatabase(Activity activity) {
        super(activity);
    }

    @Override
    public String getTitle() {
        return activity.getString(R.string.recup_element_bdd);
    }

    @Override
    protected String getCsvHeader() {
        return "element;nb;duree_ms";
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void run() {
        for (int i = 0; i < CLASSES.length; i++) {
            Class<? extends LMBMetaModel> metaClass = (Class<? extends LMBMetaModel>) CLASSES[i];
            long debut = System.nanoTime();
            List<LMBMetaModel> list = UIFront.getListOf(metaClass);
            long duree = System.nanoTime() - debut;
            // A null list counts as 0 elements; with 0 or 1 element formatDuree shows no mean per
            // element.
            int nb = list == null ? 0 : list.size();
            addLine(metaClass.getSimpleName() + " : " + nb + " en " + formatDuree(duree, nb) + "\n");
            addLineCsv(metaClass.getSimpleName() + ";" + nb + ";" + duree / 1_000_000 + "\n");
            progression((i + 1) / (float) CLASSES.length);
        }
    }
}
