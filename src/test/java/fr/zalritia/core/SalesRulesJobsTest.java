/*
 * Runs the demo shop's sales rules through the app's own processes under Robolectric, each test
 * starting from DemoShop.open and most then putting a CoreDataJobsTest.SaleHolder in place as the
 * document holder. Asynchronous results arrive in listener callbacks that write into one-element
 * arrays, and await polls such an array while idling the main looper. Helpers build what several
 * tests share: a back-office animation JSON, a closed sale, a signature check rebuilt from a
 * table's column composition, a shop with a linked profile, a one-article return and an order
 * line. DeviceKeyStore is registered under the AndroidKeyStore name by the tests that sign, so
 * NF525 signing can run on the JVM.
 */
package fr.zalritia.core;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipFile;

import fr.zalritia.core.GL.CCM.CCMActionsType;
import fr.zalritia.core.GL.CCM.CCM_CommandeActionInfos;
import fr.zalritia.core.animationMarketing.AMConditionsCheck;
import fr.zalritia.core.animationMarketing.AMConditionsEnum;
import fr.zalritia.core.appHealth.archives.archiveNF.ArchiveNFManager;
import fr.zalritia.core.appHealth.archives.archiveNF.ArchivesNF;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.esb2.factory.animation_marketing.AMConditionsTypesFactory;
import fr.zalritia.core.connecteurs.esb2.factory.animation_marketing.AMEffetTypeFactory;
import fr.zalritia.core.connecteurs.esb2.factory.animation_marketing.AnimationMarketingFactory;
import fr.zalritia.core.database.CoreDataJobsTest;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.model.animationMarketing.AMCondition;
import fr.zalritia.core.model.animationMarketing.AnimationMarketing;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.clients.GLClients.GLClientCommande;
import fr.zalritia.core.model.clients.LMBClientAvoir;
import fr.zalritia.core.model.document.DetailPuObject;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBDocLineWithCarac;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.OnResultAddDocLine;
import fr.zalritia.core.model.payment.reglements.ReglementAvoir;
import fr.zalritia.core.process.retourArticle.DocLinesHolder;
import fr.zalritia.core.process.retourArticle.RetourCreateProcess;
import fr.zalritia.core.process.retourArticle.RetourResult;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.utils.Utils;
import fr.zalritia.core.nf525.Legislation;
import fr.zalritia.core.nf525.modele.fr.archive.ArchiveInfoNF;
import fr.zalritia.core.nf525.modele.fr.grandsTotaux.GrandTotalJournalier;
import fr.zalritia.core.nf525.modele.fr.jet.JetNF;
import fr.zalritia.core.nf525.modele.fr.jet.NFEvenement;
import fr.zalritia.core.nf525.modele.fr.signature.SignatureNF;
import fr.zalritia.core.nf525.modele.fr.signature.SignatureUtils;
import fr.zalritia.core.process.animationMarketing.AMApplicationListener;
import fr.zalritia.core.process.animationMarketing.AMApplicationResult;
import fr.zalritia.core.process.animationMarketing.CheckAnimationMarketingAuto;

import static org.junit.Assert.*;

/** Sales rules of the demo shop run through the app's processes: marketing animations, NF525, returns, customer orders. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SalesRulesJobsTest {

    /**
     * Polls up to 500 times, 10 ms apart (about 5 seconds), idling the main looper so posted
     * callbacks run; it fails through assertNotNull if the slot is still empty, else returns the
     * value for the caller to cast.
     */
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
        // The category is written straight into row 1 before the read, so the returned article
        // carries 7 and getIdCategGeneral can feed the animations.
        QueryExecutor.rawQuery("UPDATE articles SET id_art_categ_general = 7 WHERE id_article = 1");
        return UIFront.getById(LMBArticle.class, 1L);
    }

    /** An animation as the back office sends it: one category condition from qteMin articles, a % discount on the ticket. */
    private static JSONObject animation(long id, long idCateg, int qteMin, int taux) throws Exception {
        // Keys are unquoted and strings single-quoted, which the lenient org.json tokener accepts.
        // The id is reused as priority, condition, group and effect ids, and the effect group
        // points at its condition group through id_condition_group. Example: animation(1, 7, 3,
        // 10) gives condition type 1 on category [7] with qte_min 3 and effect type 1 of 10
        // pourcent, applied as cumul.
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
        // Condition type 1 and effect type 1 are the ids animation() hard-codes, so they are
        // written before the animations refer to them.
        new AMConditionsTypesFactory().write(new JSONObject("{id_am_condition_type:1,ref_am_condition_type:'PRODUIT_CATEGORIE',attribut:'ART_CATEG'}"));
        new AMEffetTypeFactory().write(new JSONObject("{id_am_effet_type:1,ref_am_effet_type:'REMISE_GLOBALE',lib:'Remise',actif:1}"));
        // Two animations on the same category: 10% from 3 articles and 20% from 5.
        new AnimationMarketingFactory().update(animation(1, article.getIdCategGeneral(), 3, 10));
        new AnimationMarketingFactory().update(animation(2, article.getIdCategGeneral(), 5, 20));

        // Three articles meet the first animation's qte_min of 3 but not the second's 5.
        DocHolder.getInstance().addDocLineStdImpl(article, new BigDecimal("3"), null);
        LMBVente vente = (LMBVente) DocHolder.getInstance().getCurrentDoc();
        BigDecimal brut = article.getPuTTC().multiply(new BigDecimal("3"));
        Object[] done = new Object[1];
        CheckAnimationMarketingAuto.getInstance().checkAMs(AnimationMarketing.Declencheur.article, "test", new AMApplicationListener(99L) {
            public void onDone(AMApplicationResult result) { done[0] = result; }
        });
        await(done);
        // Only the 10% discount may apply: with a unit price of 10.00, brut is 30.00 and the total
        // must be 27.00. compareTo is used so a different scale, such as 27.000, still counts as
        // equal.
        assertEquals(0, brut.multiply(new BigDecimal("0.9")).compareTo(vente.getMontantTTC()));
    }

    /** A client counter condition lets a client through until their count reaches the maximum, from the sent starting counter or from none. */
    @Test
    public void clientCounterConditionHoldsUntilItsMaximum() throws Exception {
        DemoShop.open(RuntimeEnvironment.getApplication());
        new AMConditionsTypesFactory().write(new JSONObject("{id_am_condition_type:2,ref_am_condition_type:'CLIENT_COMPTEUR'}"));
        // animation() supplies only the skeleton; the condition is then switched to type 2 and its
        // params replaced by a client list and a maximum.
        JSONObject am = animation(3, 0, 0, 10);
        am.getJSONArray("conditions_groupes").getJSONObject(0).getJSONArray("conditions").getJSONObject(0).put("id_am_condition_type", 2)
                .put("params", new JSONObject("{id_contact:[{id_client:5,compteur:1}],compteur_declenchement_client_max:2}"));
        new AnimationMarketingFactory().update(am);
        LMBVente vente = new LMBVente();
        vente.setData("id_client", 5L);
        AMConditionsCheck check = AMConditionsEnum.CLIENT_COMPTEUR.conditionsCheck;
        // Client 5 starts from the sent counter 1, below the maximum 2, so animation 3 comes back
        // in ok.
        assertEquals(Arrays.asList(3L), check.writeCondition(vente, "CLIENT_COMPTEUR", Arrays.asList(3L)).ok);
        // One validation brings client 5 to the maximum 2, so the next check must list the
        // animation in ko.
        check.onValidate(vente, "CLIENT_COMPTEUR", 3L);
        assertEquals(Arrays.asList(3L), check.writeCondition(vente, "CLIENT_COMPTEUR", Arrays.asList(3L)).ko);
        // Client 6 has no counter in the params; after one validation it must still be let
        // through.
        vente.setData("id_client", 6L);
        check.onValidate(vente, "CLIENT_COMPTEUR", 3L);
        assertEquals(Arrays.asList(3L), check.writeCondition(vente, "CLIENT_COMPTEUR", Arrays.asList(3L)).ok);
    }

    /** A tarif condition updated with other tarifs keeps those tarifs only. */
    @Test
    public void updatedConditionKeepsItsNewValuesOnly() throws Exception {
        DemoShop.open(RuntimeEnvironment.getApplication());
        new AMConditionsTypesFactory().write(new JSONObject("{id_am_condition_type:3,ref_am_condition_type:'TARIF'}"));
        JSONObject am = animation(4, 0, 0, 10);
        am.getJSONArray("conditions_groupes").getJSONObject(0).getJSONArray("conditions").getJSONObject(0).put("id_am_condition_type", 3)
                .put("params", new JSONObject("{id_tarif:[1,2]}"));
        new AnimationMarketingFactory().update(am);
        // The condition's id is 4 because animation(4, ...) uses its id for id_am_condition.
        AMCondition condition = UIFront.getById(AMCondition.class, 4L);
        condition.setData("params", "{\"id_tarif\":[3]}");
        // The new params hold tarif 3 only, so the assertion fails if rows for tarifs 1 or 2 are
        // left in am_conditions_types_tarif.
        QueryExecutor.update(condition, false);
        assertEquals(Arrays.asList(3L), QueryExecutor.rawSelectValues("SELECT id_tarif FROM am_conditions_types_tarif WHERE id_am_condition = 4"));
    }

    /** The device's AndroidKeyStore, which the JVM lacks: the entries are kept in memory for the run. */
    public static class DeviceKeyStore extends java.security.KeyStoreSpi {
        /**
         * Static, so every instance the provider creates shares the same entries for the whole JVM
         * run; each value is {key, chain}, with a null key for a certificate-only entry.
         */
        private static final java.util.Map<String, Object[]> ENTRIES = new java.util.HashMap<>();
        public java.security.Key engineGetKey(String alias, char[] password) { return ENTRIES.containsKey(alias) ? (java.security.Key) ENTRIES.get(alias)[0] : null; }
        public java.security.cert.Certificate[] engineGetCertificateChain(String alias) { return ENTRIES.containsKey(alias) ? (java.security.cert.Certificate[]) ENTRIES.get(alias)[1] : null; }
        public java.security.cert.Certificate engineGetCertificate(String alias) { java.security.cert.Certificate[] c = engineGetCertificateChain(alias); return c == null ? null : c[0]; }
        /**
         * No creation date is stored: every alias reports the current time.
         */
        public Date engineGetCreationDate(String alias) { return new Date(); }
        public void engineSetKeyEntry(String alias, java.security.Key key, char[] password, java.security.cert.Certificate[] chain) { ENTRIES.put(alias, new Object[]{key, chain}); }
        public void engineSetKeyEntry(String alias, byte[] key, java.security.cert.Certificate[] chain) { throw new UnsupportedOperationException(); }
        public void engineSetCertificateEntry(String alias, java.security.cert.Certificate cert) { ENTRIES.put(alias, new Object[]{null, new java.security.cert.Certificate[]{cert}}); }
        public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        public java.util.Enumeration<String> engineAliases() { return java.util.Collections.enumeration(ENTRIES.keySet()); }
        public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        public int engineSize() { return ENTRIES.size(); }
        /**
         * An entry counts as a key entry only when its key is non-null, so an entry set through
         * engineSetCertificateEntry counts as a certificate entry.
         */
        public boolean engineIsKeyEntry(String alias) { return engineGetKey(alias, null) != null; }
        public boolean engineIsCertificateEntry(String alias) { return ENTRIES.containsKey(alias) && !engineIsKeyEntry(alias); }
        /**
         * Looking up an alias by certificate always finds nothing.
         */
        public String engineGetCertificateAlias(java.security.cert.Certificate cert) { return null; }
        /**
         * Store and load do nothing, so entries live only in ENTRIES.
         */
        public void engineStore(java.io.OutputStream stream, char[] password) { }
        public void engineLoad(java.io.InputStream stream, char[] password) { }
    }

    /** A sale of the demo's first article, closed as the till closes it. */
    private static LMBVente closedSale(LMBArticle article, String qte) {
        // Clearing first makes the line start a new sale instead of joining the one under way;
        // validate then closes it.
        DocHolder.getInstance().clearCurrentDoc();
        DocHolder.getInstance().addDocLineStdImpl(article, new BigDecimal(qte), null);
        LMBVente vente = (LMBVente) DocHolder.getInstance().getCurrentDoc();
        vente.validate();
        return vente;
    }

    /** The signed text of a signature row, read back as the NF525 display checks it; a value replaced if given. */
    private static boolean signatureHolds(HashMap<String, Object> row, String table, String column, String value) {
        // Rebuilds the signed text: the row's values in the table's composition order, joined by
        // commas, with spaces turned into underscores, then checked against the SIGNATURE column.
        // A null column replaces nothing; a given column has its value swapped in, so verifying a
        // tampered value should fail. Example: composition [A, B] with A = 1 and B = "x y" gives
        // "1,x_y".
        java.util.StringJoiner contenu = new java.util.StringJoiner(",");
        for (String col : SignatureNF.getCompositionSignature(table)) {
            contenu.add(col.equals(column) ? value : String.valueOf(row.get(col)));
        }
        return SignatureUtils.verifySignature(contenu.toString().replaceAll(" ", "_"), String.valueOf(row.get("SIGNATURE")));
    }

    @Test
    public void closedSalesAreSignedChainedTotalledAndArchived() throws Exception {
        DemoShop.open(RuntimeEnvironment.getApplication());
        DocHolder.setCurrentHolder(new CoreDataJobsTest.SaleHolder());
        // Re-created after DemoShop.open, so Legislation works on the shop just opened.
        Legislation.refreshInstance();
        // Security providers are global to the JVM, so the provider is added only when no earlier
        // test has added it. The double-brace block is an anonymous Provider whose initializer
        // maps the KeyStore type AndroidKeyStore to DeviceKeyStore.
        if (java.security.Security.getProvider("AndroidKeyStore") == null) {
            java.security.Security.addProvider(new java.security.Provider("AndroidKeyStore", 1.0, "the device's key store") {{
                put("KeyStore.AndroidKeyStore", DeviceKeyStore.class.getName());
            }});
        }
        assertTrue(Legislation.isActive());
        LMBArticle article = UIFront.getById(LMBArticle.class, 1L);
        BigDecimal pu = article.getPuTTC();
        // Two closed sales of 2 and 1 articles, 3 in all.
        closedSale(article, "2");
        LMBVente second = closedSale(article, "1");

        List<HashMap<String, Object>> totaux = QueryExecutor.rawSelect("SELECT * FROM spe_nf_grand_total_ticket ORDER BY ID");
        // One grand-total row per closed sale.
        assertEquals(2, totaux.size());
        // The second row's running total covers both sales: 2 × pu + 1 × pu, e.g. 3 × 12.50 =
        // 37.50.
        assertEquals(0, pu.multiply(new BigDecimal("3")).compareTo(new BigDecimal(totaux.get(1).get("ENC_GTT_PER_TTC").toString())));
        String table = "spe_nf_signature_grand_total_ticket";
        List<HashMap<String, Object>> signatures = QueryExecutor.rawSelect("SELECT * FROM " + table + " ORDER BY ID");
        assertEquals(2, signatures.size());
        // The signatures are chained: the second signature row's TAG_GTX_SIG holds the first row's
        // SIGNATURE, and the first grand-total row's ENC_GTT_TAG_SIG holds that same value.
        assertEquals(signatures.get(0).get("SIGNATURE"), signatures.get(1).get("TAG_GTX_SIG"));
        assertEquals(totaux.get(0).get("ENC_GTT_TAG_SIG"), signatures.get(1).get("TAG_GTX_SIG"));
        assertTrue(signatureHolds(signatures.get(1), table, null, null));
        // Putting 999 in TAG_GTX_TTC changes the signed text, so the stored signature must no
        // longer verify.
        assertFalse(signatureHolds(signatures.get(1), table, "TAG_GTX_TTC", "999"));

        // Closing the period totals the day's two sales, again 3 × pu.
        GrandTotalJournalier periode = Legislation.getInstance().cloturePeriode(new Date());
        assertEquals(0, pu.multiply(new BigDecimal("3")).compareTo(periode.getTotalTTC()));
        ArchiveInfoNF archive = Legislation.getInstance().archiveJournalier(periode);
        File zip = archive.getZipFile();
        try (ZipFile read = new ZipFile(zip)) {
            // The archive is a zip holding a CSV per table; get() throws if no entry name contains
            // grand_total_ticket.
            java.util.zip.ZipEntry entry = read.stream().filter(e -> e.getName().contains("grand_total_ticket")).findFirst().get();
            String csv = new String(read.getInputStream(entry).readAllBytes(), "UTF-8");
            assertTrue(csv.contains(second.getCodeBarre()));
        }
        // the day's archiving records the archive, then marks it sent
        ArchivesNF row = ArchiveNFManager.getInstance().insertRow(archive);
        // setOnSuccess takes the zip's size and must leave the row's statut at ok.
        row.setOnSuccess(zip.length());
        assertEquals("ok", QueryExecutor.rawSelectValue("SELECT statut FROM archives_nf WHERE id_archive_nf = " + row.getId()));
    }

    /** The invoice of a closed sale, signed as its printing signs it: its signature row is checked from the table's composition. */
    @Test
    public void invoiceSignatureIsCheckedFromItsComposition() throws Exception {
        DemoShop.open(RuntimeEnvironment.getApplication());
        DocHolder.setCurrentHolder(new CoreDataJobsTest.SaleHolder());
        Legislation.refreshInstance();
        if (java.security.Security.getProvider("AndroidKeyStore") == null) {
            java.security.Security.addProvider(new java.security.Provider("AndroidKeyStore", 1.0, "the device's key store") {{
                put("KeyStore.AndroidKeyStore", DeviceKeyStore.class.getName());
            }});
        }
        LMBVente vente = closedSale(UIFront.getById(LMBArticle.class, 1L), "1");
        // facturer must return OK; facture[0] is used right after getFacture, so its callback has
        // to run before getFacture returns.
        assertEquals(LMBVente.ResultFacturation.OK, vente.facturer(false));
        fr.zalritia.core.model.document.LMBFacture[] facture = new fr.zalritia.core.model.document.LMBFacture[1];
        vente.getFacture(f -> facture[0] = f);
        facture[0].setClient(UIFront.getById(fr.zalritia.core.model.clients.LMBClient.class, 1L));
        facture[0].setValidated();
        facture[0].doSaveOrUpdate(true);
        // Called for its effect of writing the invoice's signature row; the formatted value is
        // discarded.
        facture[0].getEntete(RuntimeEnvironment.getApplication()).getSignatureFormatted();
        String table = "spe_nf_signature_facture";
        // Reads the table's first row; get(0) throws if no signature was written.
        HashMap<String, Object> row = QueryExecutor.rawSelect("SELECT * FROM " + table).get(0);
        assertTrue(signatureHolds(row, table, null, null));
        assertFalse(signatureHolds(row, table, "TAG_FAC_TOT_TTC", "999"));
    }

    /** The clock set back before the audit trail's newest entry: the next entry is reported once as a timestamp defect. */
    @Test
    public void entryOlderThanTheAuditTrailIsReportedAsADefect() throws Exception {
        DemoShop.open(RuntimeEnvironment.getApplication());
        Legislation.refreshInstance();
        if (java.security.Security.getProvider("AndroidKeyStore") == null) {
            java.security.Security.addProvider(new java.security.Provider("AndroidKeyStore", 1.0, "the device's key store") {{
                put("KeyStore.AndroidKeyStore", DeviceKeyStore.class.getName());
            }});
        }
        // The first entry is traced with the real clock, then every non-purgeable row gets a
        // timestamp far ahead of now, so the next entry is older than the newest recorded one and
        // exactly one DEFAUT_INTEGRITE entry must appear.
        JetNF.tracer(NFEvenement.FONCTION_SPECIALE, "avant");
        QueryExecutor.rawQuery("UPDATE " + JetNF.TABLE_NAME_NON_PURGEABLE + " SET JET_GDH = '21000101000000'");
        JetNF.tracer(NFEvenement.FIN_FONCTION_SPECIALE, "apres");
        assertEquals(1, QueryExecutor.rawSelectInt("SELECT COUNT(*) FROM " + JetNF.TABLE_NAME_NON_PURGEABLE + " WHERE JET_EVT_NUM = '" + NFEvenement.DEFAUT_INTEGRITE.getCode() + "'"));
    }

    /** An audit-trail entry signs the operator that its own row records. */
    @Test
    public void auditTrailEntrySignsItsOperator() throws Exception {
        DemoShop.open(RuntimeEnvironment.getApplication());
        Legislation.refreshInstance();
        if (java.security.Security.getProvider("AndroidKeyStore") == null) {
            java.security.Security.addProvider(new java.security.Provider("AndroidKeyStore", 1.0, "the device's key store") {{
                put("KeyStore.AndroidKeyStore", DeviceKeyStore.class.getName());
            }});
        }
        JetNF.tracer(NFEvenement.FONCTION_SPECIALE, "operateur");
        // The highest JET_NID is the entry just traced; its operator must match TAG_JET_OPS_NID in
        // the newest signature row, ordered by the first column.
        Object operateur = QueryExecutor.rawSelectValue("SELECT JET_OPE_NID FROM " + JetNF.TABLE_NAME_NON_PURGEABLE + " ORDER BY JET_NID DESC LIMIT 1");
        assertNotNull(operateur);
        assertEquals(String.valueOf(operateur), String.valueOf(QueryExecutor.rawSelectValue("SELECT TAG_JET_OPS_NID FROM spe_nf_signature_jet_piste_audit ORDER BY 1 DESC LIMIT 1")));
    }

    /** One of two sold articles comes back: the return sale owes its price, which becomes a credit note (the back office offline). */
    @Test
    public void returnOfASoldArticleMakesACreditNote() throws Exception {
        // A linked shop whose back office does not answer, so the credit note below goes through
        // onModeDegrade.
        Application app = linkedShop();
        LMBArticle article = UIFront.getById(LMBArticle.class, 1L);
        LMBVente source = closedSale(article, "2");
        DocHolder.getInstance().clearCurrentDoc();

        // One of the two articles comes back; the return becomes the current document and owes
        // minus one unit price.
        returnOne(app, source);
        LMBVente retour = (LMBVente) DocHolder.getInstance().getCurrentDoc();
        assertEquals(0, article.getPuTTC().negate().compareTo(retour.getMontantTTC()));

        Object[] avoir = new Object[1];
        // The amount is made positive with abs. onModeDegrade answers true to carry on offline;
        // onError stores "error", which then fails the cast after await.
        LMBClientAvoir.createAvoirClient(retour, retour.getToPayValue().abs(), new LMBClientAvoir.AvoirResult() {
            public void onSuccess(ReglementAvoir.AvoirGenerate generate) { avoir[0] = generate.getAvoir(); }
            public void onError(boolean modeOnlineUsed) { avoir[0] = "error"; }
            public void onModeDegrade(Utils.BooleanListener listener) { listener.run(true); }
        });
        LMBClientAvoir note = (LMBClientAvoir) await(avoir);
        assertEquals(0, article.getPuTTC().compareTo(note.getMontant()));
        // The credit note's row is found through source_id, the return's LM UUID.
        assertEquals(note.getCodeAvoir(), QueryExecutor.rawSelect("SELECT code_avoir FROM clients_avoirs WHERE source_id = ?", new String[]{retour.getLmUuid()}).get(0).get("code_avoir"));
    }

    /** The demo shop, linked to its back office, which does not answer. */
    private static Application linkedShop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DemoShop.open(app);
        DocHolder.setCurrentHolder(new CoreDataJobsTest.SaleHolder());
        // Replaces the profile DemoShop set with an LMB_PROFILE one for the same demo, which is
        // what links the shop.
        java.lang.reflect.Field active = ProfileHolder.class.getDeclaredField("activeProfile");
        active.setAccessible(true);
        active.set(ProfileHolder.getInstance(), new RoverCashProfile("pret_a_porter", true, RoverCashProfile.ProfileTypes.LMB_PROFILE));
        return app;
    }

    /** One article of the sale's first line brought back through the return process, as the return screen does it. */
    private static void returnOne(Application app, LMBVente source) throws Exception {
        Object[] done = new Object[1];
        RetourCreateProcess[] process = new RetourCreateProcess[1];
        // The process is kept in an array so executeRetour, inside the listener, can call
        // onRetourExecuted on the instance create returns; onDifferentClient answers false.
        process[0] = RetourCreateProcess.create(source.getCodeBarre(), new RetourCreateProcess.IRetourCreateProcess() {
            public void showProgress(String message) { }
            public void hideProgress() { }
            public void onResult(RetourResult result) { done[0] = result; }
            public void showMessage(String message) { }
            public void onDifferentClient(Utils.BooleanListener callBack) { callBack.run(false); }
            public android.content.Context getContext() { return app; }
            public void executeRetour(List<DocLinesHolder> lines, RetourResult result) {
                // Setting the first line to -1 brings back one article of that line.
                lines.get(0).setQte(new BigDecimal("-1"));
                process[0].onRetourExecuted();
            }
        });
        assertTrue(((RetourResult) await(done)).success);
    }

    /** A return made while a sale is under way joins that sale: the returned price comes off its total. */
    @Test
    public void returnJoinsTheSaleUnderWay() throws Exception {
        Application app = linkedShop();
        LMBArticle article = UIFront.getById(LMBArticle.class, 1L);
        LMBVente source = closedSale(article, "2");
        LMBArticle other = UIFront.getById(LMBArticle.class, 2L);
        DocHolder.getInstance().clearCurrentDoc();
        DocHolder.getInstance().addDocLineStdImpl(other, new BigDecimal("3"), null);
        LMBVente underWay = (LMBVente) DocHolder.getInstance().getCurrentDoc();
        returnOne(app, source);
        // The return lines must be added to the sale already under way, not to a new document.
        // Example: with pu 8 for the other article and 5 for the returned one, 3 × 8 − 5 = 19.
        assertSame(underWay, DocHolder.getInstance().getCurrentDoc());
        assertEquals(0, other.getPuTTC().multiply(new BigDecimal("3")).subtract(article.getPuTTC()).compareTo(underWay.getMontantTTC()));
    }

    /** A sale's only article, already being returned in the sale under way, is not offered for return again. */
    @Test
    public void articleBeingReturnedIsNotOfferedAgain() throws Exception {
        Application app = linkedShop();
        LMBVente source = closedSale(UIFront.getById(LMBArticle.class, 1L), "1");
        DocHolder.getInstance().clearCurrentDoc();
        // The only article is now in the current return, so a second lookup of the same barcode
        // must offer an empty list; await accepts it because an empty list is not null.
        returnOne(app, source);
        Object[] offered = new Object[1];
        RetourCreateProcess.create(source.getCodeBarre(), new RetourCreateProcess.IRetourCreateProcess() {
            public void showProgress(String message) { }
            public void hideProgress() { }
            public void onResult(RetourResult result) { offered[0] = result; }
            public void showMessage(String message) { }
            public void onDifferentClient(Utils.BooleanListener callBack) { callBack.run(false); }
            public android.content.Context getContext() { return app; }
            public void executeRetour(List<DocLinesHolder> lines, RetourResult result) { offered[0] = lines; }
        });
        assertEquals(0, ((List<?>) await(offered)).size());
    }

    /** The order's action put on the sale as the order popup puts it: its service article at the amount, the order on the line. */
    private static LMBDocLineStandard orderLine(CCM_CommandeActionInfos infos, BigDecimal montant) throws Exception {
        // The action must be valid before its generated article is added at a manual tarif equal
        // to montant; the ADDED callback attaches the order infos to the line, which await then
        // returns.
        assertTrue(infos.getValidity().isValid());
        Object[] line = new Object[1];
        DocHolder.getInstance().addDocLineStdImpl(null, infos.generateArticle(), montant, new DetailPuObject.TarifManuel(montant), infos.getQuantityForPanier(), "Commande", new OnResultAddDocLine("test") {
            public void ADDED(LMBDocLineWithCarac docLine) {
                infos.addInfosToDocLine(RuntimeEnvironment.getApplication(), (LMBDocLineStandard) docLine);
                line[0] = docLine;
            }
        });
        return (LMBDocLineStandard) await(line);
    }

    /** A customer order: a deposit is paid on it at the till, the order rides on the sale's line, then the deposit is given back. */
    @Test
    public void customerOrderDepositPaidThenRefunded() throws Exception {
        DemoShop.open(RuntimeEnvironment.getApplication());
        DocHolder.setCurrentHolder(new CoreDataJobsTest.SaleHolder());
        // the shop's service articles for deposits and their refunds
        RoverCashVariableInstance.CONFIG_APK.set(new JSONObject("{CCMPA:2,CCMRA:3}"));
        // Order price 100 with nothing paid; a deposit of 30 makes the sale total 30.
        GLClientCommande commande = new GLClientCommande(new JSONObject("{commercial_code:'CMD-1',price:100,total_paid:0,user:'S1'}"));
        LMBDocLineStandard acompte = orderLine(commande.generateActionInfos(CCMActionsType.CCMPA), new BigDecimal("30"));
        LMBVente vente = (LMBVente) DocHolder.getInstance().getCurrentDoc();
        assertEquals(0, new BigDecimal("30").compareTo(vente.getMontantTTC()));
        assertTrue(acompte.containsOperationCCM("CMD-1"));
        vente.validate();

        // the order now shows its deposit paid
        DocHolder.getInstance().clearCurrentDoc();
        // The order read again after payment: total_paid 30 and balance 70, so the refund action's
        // amount is the 30 paid.
        GLClientCommande payee = new GLClientCommande(new JSONObject("{commercial_code:'CMD-1',price:100,total_paid:30,balance:70,user:'S1'}"));
        CCM_CommandeActionInfos rendre = payee.generateActionInfos(CCMActionsType.CCMRA);
        assertEquals(0, new BigDecimal("30").compareTo(rendre.getAmt()));
        // The refund line brings the new sale to −30.
        LMBDocLineStandard rendu = orderLine(rendre, rendre.getAmt());
        assertEquals(0, new BigDecimal("-30").compareTo(DocHolder.getInstance().getCurrentDoc().getMontantTTC()));
        assertTrue(rendu.containsOperationCCM("CMD-1"));
    }

    /** A sale saved with an action left for the back office, then reopened from the database and given another: both stay recorded. */
    @Test
    public void reopenedSaleKeepsItsBackOfficeActions() throws Exception {
        DemoShop.open(RuntimeEnvironment.getApplication());
        DocHolder.setCurrentHolder(new CoreDataJobsTest.SaleHolder());
        LMBVente vente = closedSale(UIFront.getById(LMBArticle.class, 1L), "1");
        vente.addActionLMB(new LMDocument.ActionLMB(LMDocument.ActionLMB.Type.AVOIR_CLIENT_CREATE));
        vente.doSaveOrUpdate();
        // The sale is read back by key, so its actions must come from details_actions_lmb; adding
        // COUPON_BURN must keep AVOIR_CLIENT_CREATE, and the stored text is the assertion message.
        LMBVente reopened = UIFront.getById(LMBVente.class, vente.getKeyValue());
        reopened.addActionLMB(new LMDocument.ActionLMB(LMDocument.ActionLMB.Type.COUPON_BURN));
        reopened.doSaveOrUpdate();
        String actions = String.valueOf(QueryExecutor.rawSelectValue("SELECT details_actions_lmb FROM ventes WHERE id_vente = " + vente.getKeyValue()));
        assertTrue(actions, actions.contains("AVOIR_CLIENT_CREATE") && actions.contains("COUPON_BURN"));
    }
}
