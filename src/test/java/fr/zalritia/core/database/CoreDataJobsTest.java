/*
 * Robolectric tests that build a new demo shop database and check the core's data work on it:
 * reading the catalogue, sales, customers, characteristics, parcels, translation files, migrations
 * and menus. setUp fills the static state the core reads: preferences, context, file storage, the
 * injector (set by reflection), the UUID generator, the current document holder and the base
 * database path. Most tests then call newDemoShop, which loads the demo data, creates the company
 * database and makes it the active one. The static calls to UIFront and QueryExecutor only work
 * after that. Waiting loops idle the main looper so that work posted to it gets to run.
 */
package fr.zalritia.core.database;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import fr.zalritia.commons.utils.SearchRequestGenerator;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.CoreInjector;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.appBridge.CoreBridge;
import fr.zalritia.core.appBridge.ModelBridge;
import fr.zalritia.core.connecteurs.esb2.factory.catalogue.LMBCaracteristiqueFactory;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.demoManager.DemoApkLoader;
import fr.zalritia.core.holder.CheckVente;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.query.ColumnFilter;
import fr.zalritia.core.query.SearchEngine;
import fr.zalritia.core.query.UniqueValuable;
import fr.zalritia.core.demoManager.DemoSystem;
import fr.zalritia.core.model.MetaFilter.ArticleFilters;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.caracteristique.LMBCaracteristique;
import fr.zalritia.core.model.clients.ClientSearchUtils;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.storage.AppFileStorage;

import static org.junit.Assert.*;

/** The core's data jobs on a new demo shop: database from the asset, migration, demo data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoreDataJobsTest {

    /**
     * Robolectric's application, set in setUp. It is the context for the demo loader, the database
     * creation and the translation tool.
     */
    private Application app;

    /** The injector that the app gives the core, reduced to what these jobs ask of it. */
    public static class JobsInjector extends CoreInjector {
        /**
         * Only the model bridge, the application type, the variable value manager and the
         * migration manager give real answers here. Every other getter returns null, so any job
         * that asks for one of them gets null. The class is public and static so other test
         * classes can extend it.
         */
        public fr.zalritia.core.connecteurs.esb2.factory.FactoryBuilder getFactoryBuilder() { return null; }
        /**
         * An anonymous subclass that overrides nothing, so its inherited behaviour applies. A new
         * one is made on each call.
         */
        public ModelBridge getModelBridge() { return new ModelBridge() {}; }
        public CoreBridge getCoreBridge() { return null; }
        public ActivityBridge getActivityBridge() { return null; }
        public fr.zalritia.core.ApplicationInitializer getApplicationInitialiser() { return null; }
        public DocHolder getDocHolder() { return null; }
        public fr.zalritia.core.model.payment.ReglementUtils getReglementsUtils() { return null; }
        /**
         * Matches the RoverCashProfile that newDemoShop uses to create the company.
         */
        public CoreInjector.Application getApplication() { return CoreInjector.Application.RoverCash; }
        /**
         * A new manager is built on every call, so this injector keeps no manager between calls.
         */
        public fr.zalritia.core.config.variable.VariableValueManager getVariableValueManager() { return new fr.zalritia.core.config.variable.VariableValueManager(); }
        public fr.zalritia.core.migration.GlobalMigrationManager getGlobalMigrationManager() { return null; }
        public fr.zalritia.core.migration.CommonsMigrationManager getCommonsMigrationManager() { return null; }
        /**
         * An empty anonymous subclass: every migration step comes from DBMigrationManager itself.
         */
        public DBMigrationManager getDBMigrationManager() { return new DBMigrationManager() {}; }
        public fr.zalritia.core.process.effetArticle.ArticleEffetListener getArticleEffetListener() { return null; }
        public fr.zalritia.core.config.variable.datas.UniversalSearchFunction.IUniversalSearchInstanciator getUniversalSearchInstanciator() { return null; }
        public fr.zalritia.core.config.variable.datas.UniversalSearchEncaissementFunction.IUniversalSearchEncaissementInstanciator getUniversalSearchEncaissementInstanciator() { return null; }
        public fr.zalritia.core.notifications.AppNotificationManager addAppNotificationManager() { return null; }
        public fr.zalritia.core.model.payment.PartageNoteController getPartageNoteController() { return null; }
        public fr.zalritia.tpe.RCTpe.IApplication getTpeInjector(Context context) { return null; }
        public fr.zalritia.core.printer.ticket_modele.TicketModelManager getTicketModelManager() { return null; }
    }

    /** The app's holder of the current document, reduced to sales. */
    public static class SaleHolder extends DocHolder<CheckVente> {
        /**
         * The new sale gets its tariff and is saved at once, so it is stored before any line is
         * added through the holder.
         */
        protected void instanciateNewDoc(long idTarif) {
            setCurrent(new LMBVente());
            currentDoc.setIdTarif(idTarif);
            currentDoc.doSaveOrUpdate();
        }
        /**
         * These do nothing, so the holder only ever makes sales; the cast to LMBVente in the sale
         * test relies on that.
         */
        public void setCurrentDocTypeBlc() { }
        public void setCurrentDocTypeVente() { }
        public void setCurrentDocTypeCommande() { }
    }

    /**
     * Sets all the static state before any test runs. Each assignment replaces whatever an earlier
     * test left in these statics.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // There are two preference files: one named after the package and one named "GlobalPref"
        // for the profile.
        CommonsCore.setSharedPreferences(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE));
        CommonsCore.setSharedPreferencesProfile(app.getSharedPreferences("GlobalPref", Context.MODE_PRIVATE));
        CommonsCore.setContext(app);
        // Sets the folder paths that the demo files and the translation folder are built from.
        AppFileStorage.initFolderPath(app);
        // INJECTOR is a static field, so it is set with a null target after being made accessible.
        Field injector = CoreInjector.class.getDeclaredField("INJECTOR");
        injector.setAccessible(true);
        injector.set(null, new JobsInjector());
        // Models take their LmUuid from this generator; the tests compare those ids after a
        // read-back.
        fr.zalritia.core.LMBUUID.lmbUuid = new fr.zalritia.core.LMBUUID.RCUUID();
        // DocHolder.getInstance() returns this holder, so addDocLineStdImpl calls build a sale
        // through instanciateNewDoc.
        DocHolder.setCurrentHolder(new SaleHolder());
        // This has to be set before newDemoShop calls createNewEntreprise.
        LMBDatabase.getInstance().setBaseDbPath("database/base_rcv5.db");
    }

    /** A demo shop database: copied from the asset, migrated to the last version, demo SQL loaded. */
    @Test
    public void newDemoShopIsCreatedMigratedAndLoaded() throws Exception {
        SQLiteDatabase db = newDemoShop();
        // 145 is the schema version the test expects once every migration has run.
        assertEquals(145, db.getVersion());
        assertTrue(QueryExecutor.getCountOf("articles") > 0);
        assertTrue(QueryExecutor.getCountOf("catalogue_categories") > 0);
    }

    /** The catalogue's queries read the demo back; a sale of two articles is totalled, saved and read back. */
    @Test
    public void catalogueReadBackAndSaleSaved() throws Exception {
        newDemoShop();
        SearchEngine engine = new SearchEngine();
        // A depth of 0 keeps only the top-level categories.
        engine.addFilter(new ColumnFilter("catalogue_categories", "profondeur", new UniqueValuable(0L)));
        // The arguments are the class, the where clause, the order and the group-by column. The
        // empty group-by here means no grouping; compare the depth test, which groups on
        // profondeur.
        List<LMBCategArticle> categs = UIFront.getListOf(new LMBSimpleSelect(LMBCategArticle.class, engine.generateWhereClause(), "ordre_general ASC ", ""));
        assertFalse(categs.isEmpty());
        LMBCategArticle categ = categs.get(0);
        // This is a nested-set subtree. A category belongs under the chosen one when its left
        // bound is at least the root's and its right bound at most the root's; for example, root
        // 1..10 takes in a child 2..5. principal != 0 keeps each article's main category only, and
        // DISTINCT removes repeats.
        List<LMBArticle> articles = UIFront.getListOf(LMBArticle.class, "SELECT DISTINCT articles.* FROM articles "
                + " INNER JOIN articles_categories ON articles.id_article = articles_categories.id_article AND articles_categories.principal != 0 "
                + " INNER JOIN catalogue_categories ON articles_categories.id_catalogue_categorie = catalogue_categories.id_catalogue_categorie"
                + " AND arbre_gauche >= " + categ.getArbreGauche() + " AND arbre_droit <= " + categ.getArbreDroit());
        assertFalse(articles.isEmpty());
        LMBArticle article = articles.get(0);
        // A positive price is needed, or the HT-below-TTC check further down could not hold.
        assertTrue(article.getPuTTC().signum() > 0);

        // Adds two units to the holder's current sale; the holder creates that sale on demand.
        DocHolder.getInstance().addDocLineStdImpl(article, new BigDecimal("2"), null);
        LMBVente vente = (LMBVente) DocHolder.getInstance().getCurrentDoc();
        BigDecimal expected = article.getPuTTC().multiply(new BigDecimal("2"));
        // compareTo ignores scale, where equals would not; with equals, 25.00 and 25.0 would
        // differ. For example, a price of 12.50 times 2 must total 25.00.
        assertEquals(0, expected.compareTo(vente.getMontantTTC()));
        // A strictly lower HT total shows that tax was applied to the line.
        assertTrue(vente.getMontantHT().compareTo(expected) < 0);
        vente.doSaveOrUpdate();
        // A key above zero means the sale got a row id when it was saved.
        assertTrue(vente.getKeyValue() > 0);

        // Read back by id and document type. A single line is expected, because the two units sit
        // on one line.
        LMDocument read = LMDocument.getDocumentByIdAndType(vente.getKeyValue(), vente.getDocTypeString());
        assertEquals(vente.getLmUuid(), read.getLmUuid());
        assertEquals(1, read.getContentList().size());
        assertEquals(0, expected.compareTo(read.getMontantTTC()));
    }

    /** The categories asked grouped by their depth come one to a depth. */
    @Test
    public void selectGroupedByAColumnGivesOneRowAGroup() throws Exception {
        newDemoShop();
        // Grouping gives one row per depth, so depths 0, 1 and 2 give 3 rows, matching
        // COUNT(DISTINCT profondeur).
        List<LMBCategArticle> depths = UIFront.getListOf(new LMBSimpleSelect(LMBCategArticle.class, "", "profondeur ASC", "profondeur"));
        assertEquals(QueryExecutor.rawSelectInt("SELECT COUNT(DISTINCT profondeur) FROM catalogue_categories"), depths.size());
    }

    /** A customer saved at the till is found again by the customer search's filter. */
    @Test
    public void customerSavedAndFoundBySearch() throws Exception {
        newDemoShop();
        // The accent in the first name is kept on purpose. The search below is typed without it,
        // in lower case, with the first name first.
        LMBClient client = new LMBClient();
        client.setNom("Durand");
        client.setPrenom("Élise");
        client.save();
        assertTrue(client.getKeyValue() > 0);
        SearchEngine engine = ClientSearchUtils.getClientSearchFilter("elise durand", true);
        List<LMBClient> found = UIFront.getListOf(new LMBSimpleSelect(LMBClient.class, engine.generateWhereClause()));
        assertEquals(1, found.size());
        assertEquals(client.getLmUuid(), found.get(0).getLmUuid());
        // A name that matches no saved customer must give an empty list.
        assertTrue(UIFront.getListOf(new LMBSimpleSelect(LMBClient.class, ClientSearchUtils.getClientSearchFilter("martin", true).generateWhereClause())).isEmpty());
    }

    /** A characteristic synchronised from the back office keeps its mandatory input, which the article screen checks. */
    @Test
    public void mandatoryCharacteristicSynchronised() throws Exception {
        newDemoShop();
        // The JSON uses org.json's lenient syntax, with bare keys and single quotes.
        // saisie_obligatoire:1 is what isObligatoire is checked against, and id 9 is read back
        // next.
        new LMBCaracteristiqueFactory().update(new org.json.JSONObject("{id_carac:9,lib:'Taille',type:'input_simple',usage:'article',actif:1,saisie_obligatoire:1}"));
        LMBCaracteristique carac = UIFront.getById(LMBCaracteristique.class, 9L);
        assertTrue(carac.isObligatoire());
    }

    /** An article with characteristics, the sale's first line, opens the sale as any other article does. */
    @Test
    public void articleWithCharacteristicsOpensTheSale() throws Exception {
        newDemoShop();
        LMBArticle article = (LMBArticle) UIFront.getListOf(LMBArticle.class, "SELECT * FROM articles").get(0);
        // The four-argument overload is used, with an empty characteristics list.
        DocHolder.getInstance().addDocLineStdImpl(article, BigDecimal.ONE, new java.util.ArrayList<>(), null);
        assertEquals(1, DocHolder.getInstance().getCurrentDoc().getContentList().size());
    }

    /** A sale with a characteristic, sent through a Parcel as Android passes it, keeps the characteristic. */
    @Test
    public void saleThroughAParcelKeepsItsCharacteristic() throws Exception {
        newDemoShop();
        LMBVente vente = new LMBVente();
        // The characteristic is given id 9, label "Table" and value "12"; the value is what must
        // survive the parcel.
        vente.setCaracValue(new fr.zalritia.core.model.caracteristique.VenteCarac(9, "Table", "12"));
        android.os.Parcel parcel = android.os.Parcel.obtain();
        // writeParcelable writes the class name and then the content. Rewinding to 0 is required,
        // or the read would start at the end of the data.
        parcel.writeParcelable(vente, 0);
        parcel.setDataPosition(0);
        // The class loader lets the parcel find LMBVente's creator.
        LMBVente read = parcel.readParcelable(LMBVente.class.getClassLoader());
        assertEquals("12", read.getListOfCaracs().get(0).getValue());
    }

    /** A sale line with its NF data and a returned quantity, sent through a Parcel, keeps both. */
    @Test
    public void saleLineThroughAParcelKeepsItsNormeAndReturnedQuantity() throws Exception {
        newDemoShop();
        // Article 1 is taken to exist in the demo data.
        DocHolder.getInstance().addDocLineStdImpl(UIFront.getById(LMBArticle.class, 1L), new BigDecimal("2"), null);
        fr.zalritia.core.model.document.LMBDocLineVente line = (fr.zalritia.core.model.document.LMBDocLineVente) DocHolder.getInstance().getCurrentDoc().getContentList().get(0);
        // The NF data is filled in before parcelling, so getNorme has content to compare after the
        // read.
        line.initNormeNFDatas();
        line.setQteRetour(BigDecimal.ONE);
        android.os.Parcel parcel = android.os.Parcel.obtain();
        parcel.writeParcelable(line, 0);
        parcel.setDataPosition(0);
        fr.zalritia.core.model.document.LMBDocLineVente read = parcel.readParcelable(line.getClass().getClassLoader());
        assertEquals(line.getNorme(), read.getNorme());
        // compareTo again, so a different scale such as 1.00 still passes.
        assertEquals(0, BigDecimal.ONE.compareTo(read.getQteRetour()));
    }

    /** A quote line read back with its NF data keeps them when they are filled in again. */
    @Test
    public void quoteLineKeepsItsNormeWhenFilledAgain() throws Exception {
        newDemoShop();
        // The JSON already carries norme with origine 'devis', and id_tarif is 1.
        fr.zalritia.core.model.document.LMBDocLineDevis line = new fr.zalritia.core.model.document.LMBDocLineDevis(0, LMDocument.MODE_CALCUL.TTC,
                new org.json.JSONObject("{id_article:1,qte:1,pu_ttc:10,id_tarif:1,norme:{origine:'devis'}}"));
        line.initNormeNFDatas();
        org.json.JSONObject norme = new org.json.JSONObject(line.getNorme());
        assertEquals("devis", norme.getString("origine"));
        // After the refill, the existing origine must stay and the tariff code must equal
        // id_tarif, which is 1.
        assertEquals(1L, norme.getLong(fr.zalritia.core.nf525.ConstantNF.CODE_TARIF.toString()));
    }

    /** The base's tables exported for translation, then integrated back: a name with an apostrophe keeps it. */
    @Test
    public void translationFilesKeepApostrophes() throws Exception {
        newDemoShop();
        fr.zalritia.commons.maintenance.TestTraduction traduction = new fr.zalritia.commons.maintenance.TestTraduction(app, "es");
        // The TestTraduction constructor, given the language "es", is what produces baseDb.db in
        // this folder.
        String folder = AppFileStorage.getAppExternalFolderPath() + "/traduction/";
        SQLiteDatabase base = SQLiteDatabase.openDatabase(folder + "baseDb.db", null, SQLiteDatabase.OPEN_READWRITE);
        // In SQL a doubled quote inside a literal stands for one apostrophe, so the stored name
        // has a single one.
        base.execSQL("UPDATE pays SET pays = 'Côte d''Ivoire' WHERE code_iso2 = 'FR'");
        base.close();
        traduction.generateFichiers(app);
        java.nio.file.Path csv = java.nio.file.Paths.get(folder, "csv/traduire/pays.csv");
        // Waits up to 200 × 25 ms, about 5 s, until the pays CSV exists and its text contains FRA.
        // Each pass idles the main looper.
        for (int i = 0; i < 200 && !(java.nio.file.Files.exists(csv) && new String(java.nio.file.Files.readAllBytes(csv), "UTF-8").contains("FRA")); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        traduction.integrerFichiers();
        // The integrated CSV must hold the name in double quotes with its single apostrophe
        // intact.
        assertTrue(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(folder, "csv/integrer/pays.csv")), "UTF-8").contains("\"Côte d'Ivoire\""));
    }

    /** The first company migration splits a condition's list of characteristic values into rows and keeps its other rows. */
    @Test
    public void marketingConditionMigrationKeepsPlainRows() throws Exception {
        newDemoShop();
        // Condition 7 gets two rows: one value holds a JSON list of two sizes, the other a plain
        // value.
        QueryExecutor.rawQuery("INSERT INTO am_conditions_types_article_carac (id_am_condition, id_carac, value) VALUES (7, 1, '[\"S\",\"M\"]'), (7, 2, 'Rouge')");
        // An instance initializer in an anonymous subclass calls migration1 directly.
        new fr.zalritia.core.migration.CommonsMigrationManager() {{ migration1(); }};
        // 3 = the list split into 2 rows + the plain row kept.
        assertEquals(3, QueryExecutor.getCountOf("am_conditions_types_article_carac", "id_am_condition = 7"));
    }

    /** The seller popup search, switched off as deleting sellers does, leaves the scan's EPC search mode as it was. */
    @Test
    public void sellerPopupSearchLeavesTheEpcSearchMode() throws Exception {
        // This test opens the demo through DemoShop.open rather than newDemoShop.
        fr.zalritia.core.DemoShop.open(app);
        fr.zalritia.core.config.MappingManager mm = fr.zalritia.core.config.MappingManager.getInstance();
        mm.setVariableValue(fr.zalritia.core.config.variable.instance.RoverCashVariableInstance.EPC_SEARCH_MODE, true);
        // The EPC mode is set to true first, so that a change made by this call would show in the
        // check.
        mm.setVariableValue(fr.zalritia.core.config.variable.instance.RoverCashVariableInstance.VENDEUR_POPUP_SEARCH_ACTIVATED, false);
        assertTrue(mm.getVariableValue(fr.zalritia.core.config.variable.instance.RoverCashVariableInstance.EPC_SEARCH_MODE));
    }

    /** A customer read from the back office's answer keeps its civility and gets its country. */
    @Test
    public void backOfficeCustomerKeepsCivilityAndCountry() throws Exception {
        newDemoShop();
        // The first civility in the table is used; it is sent by its ref and expected back as its
        // id.
        java.util.HashMap<String, Object> civilite = QueryExecutor.rawSelectOne("SELECT id_civilite, ref_civilite FROM civilites LIMIT 1");
        // Spain's id is looked up by its ISO2 code, the same code the JSON sends.
        long idPays = QueryExecutor.rawSelectLong("SELECT id_pays FROM pays WHERE code_iso2 = 'ES'");
        fr.zalritia.core.model.clients.ClientTierce client = fr.zalritia.core.connecteurs.esb2.factory.factoryExterne.ClientTierceFactory.get(
                new org.json.JSONObject().put("id", 12).put("nom", "Durand").put("civilite", civilite.get("ref_civilite")).put("pays", "ES"));
        assertTrue(idPays > 0);
        assertEquals(idPays, client.getId_pays());
        // The map holds Object values, so the id is turned into a String and parsed, whatever type
        // it came back as.
        assertEquals(Long.parseLong(String.valueOf(civilite.get("id_civilite"))), client.getId_civilite());
    }

    /** The catalogue search with the archive filter finds an article that is no longer available. */
    @Test
    public void archiveSearchFindsUnavailableArticles() throws Exception {
        newDemoShop();
        // Article 1 is made unavailable; systeme is also set to 0.
        QueryExecutor.rawQuery("UPDATE articles SET statut_dispo = 0, systeme = 0 WHERE id_article = 1");
        // The arguments are an empty search text, the archive filter alone, no categories and
        // three false flags. The clause doubles as the assertion message, so a failure shows it.
        String where = SearchRequestGenerator.generateWhereClauseTabModeCatalog("", Collections.singletonList(ArticleFilters.archiveFilter), new ArrayList<Long>(), false, false, false);
        // The clause is appended right after "FROM articles", so it must bring its own leading
        // keyword and spacing.
        assertTrue(where, QueryExecutor.rawSelectValues("SELECT articles.id_article FROM articles" + where).contains(1L));
    }

    /** A menu received from the back office, saved and read back, keeps its section, the articles and categories offered there and the articles' supplement. */
    @Test
    public void menuReadBackKeepsItsSections() throws Exception {
        newDemoShop();
        // Any existing category will do; its id must come back on the menu's rule.
        long idCateg = QueryExecutor.rawSelectLong("SELECT id_catalogue_categorie FROM catalogue_categories LIMIT 1");
        // Article 900 gets section 3, 'Plat', and a rule for that section. The rule offers article
        // 1 as a bare id, article 2 as an object with a plus_value of 1.5, and the category.
        new fr.zalritia.core.connecteurs.esb2.factory.catalogue.LMBArticleFactory().update(new org.json.JSONObject("{id_article:900,lib_article:'Menu',nomenclatures:{"
                + "sections:[{id_section:3,lib:'Plat'}],regles:[{regle:'ComposantVariable',id_section:3,articles:[1,{id_article:2,plus_value:1.5}],categories:[" + idCateg + "]}]}}"));
        fr.zalritia.core.model.articles.compositions.ArticleComposition menu = UIFront.get(fr.zalritia.core.model.articles.compositions.ArticleComposition.class, "id_article_compose = 900", true);
        assertEquals("Plat", menu.getCompositionBlocs().get(0).getLibelle());
        // Both forms of article entry count, which gives 2.
        assertEquals(2, menu.getCompositionRegleComposantsForBloc(3).getArticles().size());
        assertEquals(0, new BigDecimal("1.5").compareTo(menu.getPlusValue(2)));
        assertEquals(idCateg, menu.getCompositionRegleComposantsForBloc(3).getCategories().get(0).getKeyValue());
    }

    /**
     * Loads the demo, waits for it, creates the company database, migrates it, makes it active and
     * returns it. Every test that queries data needs this first.
     */
    private SQLiteDatabase newDemoShop() throws Exception {
        DemoSystem demo = new DemoSystem("pret_a_porter", "Prêt-à-porter", "", null);
        // A one-element array, because a local captured by the anonymous listener must be
        // effectively final.
        boolean[] loaded = new boolean[1];
        new DemoApkLoader(app, demo, DemoApkLoader.LOADING_MODE.PRESENTATION_LOADING, new DemoApkLoader.OnApkDatasLoadedListener() {
            public void onSuccess(DemoSystem demoSystem) { loaded[0] = true; }
            public void onFailed() { }
            public void onProgress(int i, int total) { }
        }).load(true);
        // Waits up to 200 × 25 ms, about 5 s. Each pass idles the main looper so the loader's
        // posted callbacks run.
        for (int i = 0; i < 200 && !loaded[0]; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // Readiness and the success callback are checked separately, each with its own message.
        assertTrue("demo SQL copied from the APK", demo.isReady());
        assertTrue("demo pictures saved", loaded[0]);

        SQLiteDatabase[] created = new SQLiteDatabase[1];
        // The callback hands over the new database through another one-element array.
        LMBDatabase.createNewEntreprise(app, new RoverCashProfile(demo, true), db -> created[0] = db);
        // Lets any work posted to the main looper run before the result is checked.
        ShadowLooper.idleMainLooper();
        assertNotNull(created[0]);
        // UIFront and QueryExecutor work on the active database, so this must come before any
        // query.
        DatabaseMaster.getInstance().setActiveDatabase(created[0]);
        return created[0];
    }
}
