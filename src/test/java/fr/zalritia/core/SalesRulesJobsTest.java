package fr.zalritia.core;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigDecimal;

import fr.zalritia.core.connecteurs.esb2.factory.animation_marketing.AMConditionsTypesFactory;
import fr.zalritia.core.connecteurs.esb2.factory.animation_marketing.AMEffetTypeFactory;
import fr.zalritia.core.connecteurs.esb2.factory.animation_marketing.AnimationMarketingFactory;
import fr.zalritia.core.database.CoreDataJobsTest;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.model.animationMarketing.AnimationMarketing;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.process.animationMarketing.AMApplicationListener;
import fr.zalritia.core.process.animationMarketing.AMApplicationResult;
import fr.zalritia.core.process.animationMarketing.CheckAnimationMarketingAuto;

import static org.junit.Assert.*;

/** Sales rules of the demo shop run through the app's processes: marketing animations, NF525, returns, customer orders. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SalesRulesJobsTest {

    private static Object await(Object[] box) throws InterruptedException {
        for (int i = 0; i < 500 && box[0] == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(box[0]);
        return box[0];
    }

    /** The demo's first article, given the general category 7 as the catalogue sync gives it one. */
    private static LMBArticle firstArticle() {
        QueryExecutor.rawQuery("UPDATE articles SET id_art_categ_general = 7 WHERE id_article = 1");
        return UIFront.getById(LMBArticle.class, 1L);
    }

    /** An animation as the back office sends it: one category condition from qteMin articles, a % discount on the ticket. */
    private static JSONObject animation(long id, long idCateg, int qteMin, int taux) throws Exception {
        return new JSONObject("{id_am:" + id + ",lib:'AM" + id + "',ref_interne:'AM" + id + "',priorite:" + id + ",actif:1,cumulable:1,"
                + "activation_mode:'auto',activation_trigger:'[\"article\"]',date_debut:'2000-01-01 00:00:00',date_fin:'2100-01-01 00:00:00',"
                + "conditions_groupes:[{id_am_condition_groupe:" + id + ",uuid_am_condition_groupe:'cg" + id + "',conditions:[{id_am_condition:" + id
                + ",id_am_condition_groupe:" + id + ",id_am_condition_type:1,uuid_am_condition:'c" + id + "',params:{id_art_categ:[" + idCateg + "],qte_min:" + qteMin + "}}]}],"
                + "effets_groupes:[{id_am_effet_groupe:" + id + ",uuid_am_effet_groupe:'eg" + id + "',id_condition_groupe:" + id + ",ordre:1,effets:[{id_am_effet:" + id
                + ",id_am_effet_groupe:" + id + ",id_am_effet_type:1,uuid_am_effet:'e" + id + "',params:{type:'pourcent',valeur:" + taux + ",regle_application:'cumul'}}]}]}");
    }

    @Test
    public void animationAppliesWhenItsConditionsHoldOnly() throws Exception {
        DemoShop.open(RuntimeEnvironment.getApplication());
        DocHolder.setCurrentHolder(new CoreDataJobsTest.SaleHolder());
        LMBArticle article = firstArticle();
        new AMConditionsTypesFactory().write(new JSONObject("{id_am_condition_type:1,ref_am_condition_type:'PRODUIT_CATEGORIE',attribut:'ART_CATEG'}"));
        new AMEffetTypeFactory().write(new JSONObject("{id_am_effet_type:1,ref_am_effet_type:'REMISE_GLOBALE',lib:'Remise',actif:1}"));
        new AnimationMarketingFactory().update(animation(1, article.getIdCategGeneral(), 3, 10));
        new AnimationMarketingFactory().update(animation(2, article.getIdCategGeneral(), 5, 20));

        DocHolder.getInstance().addDocLineStdImpl(article, new BigDecimal("3"), null);
        LMBVente vente = (LMBVente) DocHolder.getInstance().getCurrentDoc();
        BigDecimal brut = article.getPuTTC().multiply(new BigDecimal("3"));
        Object[] done = new Object[1];
        CheckAnimationMarketingAuto.getInstance().checkAMs(AnimationMarketing.Declencheur.article, "test", new AMApplicationListener(99L) {
            public void onDone(AMApplicationResult result) { done[0] = result; }
        });
        await(done);
        assertEquals(0, brut.multiply(new BigDecimal("0.9")).compareTo(vente.getMontantTTC()));
    }
}
