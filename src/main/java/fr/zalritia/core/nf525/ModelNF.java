/*
 * Abstract base for writing a document's legislation trace into SQLite. The constructor captures
 * the till code, the app version, a timestamp and seller data, either from the document or from
 * the current seller. A subclass's initContenu fills rows through ajouterLigne. tracer() then
 * checks the table name, primary key and column model, creates the table if needed, and inserts
 * each row. After the inserts it compares the timestamp with the newest older row and finally
 * calls onFinishWriting. The static helpers read seller maps, operation types and the list of
 * trace tables, and can drop those tables.
 */
package fr.zalritia.core.nf525;

import android.content.ContentValues;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBImpression;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.WithBarCode;
import fr.zalritia.core.model.WithLmUuid;
import fr.zalritia.core.model.codeBarre.CodeBarreManager;
import fr.zalritia.core.model.codeBarre.LMBCodeBarreIndex;
import fr.zalritia.core.model.document.IDocument;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMBVenteNoteFrais;
import fr.zalritia.core.model.document.VenteLineDetailVendeur;
import fr.zalritia.core.nf525.modele.fr.jet.JetNF;
import fr.zalritia.core.nf525.modele.fr.signature.SignatureNF;
import fr.zalritia.core.nf525.modele.fr.ticket.TicketEntete;
import fr.zalritia.core.storage.AppFileStorage;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.SQLUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class ModelNF<T extends IDocument & NormeNFBehavior & WithLmUuid & WithBarCode> {


        /**
         * Prefix of the till code. templateCodeCaisse appends the zero-padded till ID, so ID 7
         * gives "C007".
         */
        public static final String TEMPLATE_CODE_CAISSE = "C";

        /**
         * These paths are built once at class load from AppFileStorage. Archives and exports go
         * under the external folder, and in-progress files under a hidden internal folder.
         */
        public static final String NF_LEGISLATION_FOLDER = AppFileStorage.getAppExternalFolderPath() + File.separator + "legislation";
        public static final String NF_PATH_ARCHIVE = NF_LEGISLATION_FOLDER + File.separator + "archives";
        public static final String NF_PATH_EXPORTS = NF_LEGISLATION_FOLDER + File.separator + "exports";
        public static final String NF_PATH_ARCHIVE_BACKUP = NF_PATH_ARCHIVE + File.separator + "backup";
        public static final String NF_PATH = AppFileStorage.getAppInternalFolderPath() + File.separator + ".legislation";
        public static final String NF_PATH_ENCOURS = NF_PATH + File.separator + "encours";
        public static final String NF_PATH_ENCOURS_TMP = NF_PATH_ENCOURS + File.separator + "tmp";

        /**
         * Static, so one formatter is shared by every instance and subclass.
         */
        public static SimpleDateFormat dateFormatter = LMBDateFormatters.getFormatterForRequest();

        /**
         * Rows queued by ajouterLigne while initContenu runs; each key must be one of getDBModel's
         * columns. checkTimeConsistency also uses the row count as its OFFSET.
         */
        protected List<LinkedHashMap<ConstantNF, String>> toutesLesLignes = new ArrayList<>();
        private String typeDocument;
        private String nbLignes;
        private String nomVendeur;
        private String rcVersion;
        private String codeCaisse = "";
        private String dateNow;
        protected T docNF;
        private String codeVendeur;
        private SignatureNF signatureNF;
        private boolean isChecked = false;
        protected String TAG = getClass().getSimpleName();
        /**
         * Null until the first checkIfTableExist call. After that it is the cached answer, which
         * createTable sets to true once it succeeds.
         */
        private Boolean tableExists = null;
        private static boolean errorTableExists = false;
        /**
         * Row id returned by the last insert in tracer, or -1 before any insert. getKeyValue
         * prefers it over a row count.
         */
        private long id = -1;

        /**
         * CAISSE_ID falls back to -1 when it cannot be read, and "%03d" then gives "-01", so the
         * code is "C-01". IDs above 999 are not cut, so 1234 gives "C1234".
         */
        public static final String templateCodeCaisse() {
            int caisseID = GetterUtil.getInt(RoverCashVariableInstance.CAISSE_ID.get(), -1);
            return TEMPLATE_CODE_CAISSE + String.format("%03d", caisseID);
        }



        /**
         * Returns an empty string, with a log entry, for a null document or one that does not
         * implement WithBarCode.
         */
        public static String getCodeBarreNumber(IDocument doc) {
            if (doc == null) {
                Log_Dev.nf.i(ModelNF.class, "getCodeBarreNumber", "Document null");
                return "";
            }
            if(doc instanceof WithBarCode){
                return ((WithBarCode) doc).getCodeBarreNumber();
            }
            Log_Dev.nf.i(doc.getClass(), "getCodeBarreNumber", "Document n'est pas WithBarCode");
            return "";
        }


        /**
         * Constructor used without a document. Only the basic fields and the current seller's key
         * are set; nomVendeur, typeDocument and nbLignes stay null.
         */
        public ModelNF() {
            initBasicInfos();
            if (VendeurHolder.getInstance().getCurrent() != null) {
                codeVendeur = String.valueOf(VendeurHolder.getInstance().getCurrent().getKeyValue());
            }
        }

        /**
         * docNF is dereferenced right away, so it must not be null. The seller fields become empty
         * strings when the document has no seller, and the type string is upper-cased.
         */
        public ModelNF(T docNF) {
            this.docNF = docNF;
            initBasicInfos();
            this.codeVendeur = getCodeVendeurs(docNF);
            this.nomVendeur = getNomVendeurs(docNF);
            this.typeDocument = StringUtils.upperCase(docNF.getDocTypeString());
            this.nbLignes = TicketEntete.getNbLignes(docNF);
        }

        public static String getCodeVendeurs(IDocument doc) {
            LMBVendeur vendeur = doc.getVendeur();
            if (vendeur != null) {
                return String.valueOf(vendeur.getKeyValue());
            }
            return "";
        }

        public static String getNomVendeurs(IDocument doc) {
            LMBVendeur vendeur = doc.getVendeur();
            if (vendeur != null) {
                return vendeur.getPseudo();
            }
            return "";
        }

        /**
         * Runs the legislation check before anything else is read. dateNow is formatted once,
         * here, so getGDH reports when the object was built, not when the rows are written.
         */
        protected void initBasicInfos() {
            Legislation.checkActiveAndCrash();
            rcVersion = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ROVERCASH_VERSION);
            codeCaisse = templateCodeCaisse();
            Calendar calendar = Calendar.getInstance();
            Date time = calendar.getTime();
            dateNow = SignatureNF.NF_DATE_FORMATER.format(time);
        }

        /**
         * The print count is looked up by the document's uuid together with its version, so each
         * version has its own count.
         */
        public int getNbImpression(){
            return LMBImpression.getNbImpressionFor( docNF.getLmUuid(), docNF.getVersion());
        }

        /**
         * Default integrity hook, which always passes. tracer calls it when hasSignature is true
         * but ignores the result.
         */
        public boolean checkLastLineIntegrite() {
            return true;
        }

        protected void setTypeDocument(String typeDocument) {
            this.typeDocument = typeDocument;
        }

        /**
         * Any exception while reading the document key, including a null docNF, falls back to
         * getKeyValue. The stack trace is skipped when DebugHolder.AF.isMyTablette() is true.
         */
        public long getDocNfKeyValue() {
            long kv = -1;
            try {
                kv = getDocNF().getKeyValue();
            } catch (Exception e) {
                Log_Dev.nf.w(getClass(), "getDocNfKeyValue", e.getMessage(), e);
                if(!DebugHolder.AF.isMyTablette()) {
                    e.printStackTrace();
                }
                kv = getKeyValue();
            }
            return kv;
        }

        public long getNumeroDocNF() {
            long refDoc = -1;
            refDoc = getNumeroDocNF(docNF);
            return refDoc;
        }

        /**
         * Récupère le numéro unique du document.
         * @param docWBC IDocument implements WithBarCode
         * @return le dernier index de la table code_barre_index pour le type de code barre du document,
         * sinon la clé de la ligne NF
         */
        public long getNumeroDocNF(WithBarCode docWBC) {
            List<LMBCodeBarreIndex> codeBarreIndex;
            try {
                String refType = LMBCodeBarreIndex.REFERENCE_CAB_TYPE;
                // The barcode type is escaped because it is joined straight into the SQL text.
                String typeSql = SQLUtils.sqlEscapeString(docWBC.getBarCodeType());
                String query = "SELECT * FROM code_barre_index WHERE " + refType + " = " + typeSql;
                codeBarreIndex =  UIFront.getListOf(LMBCodeBarreIndex.class, query);

                if (codeBarreIndex.size() > 0) {
                    return codeBarreIndex.get(0).getLastIndex();
                }
            } catch (Exception e) {
                Log_Dev.nf.w(getClass(), "getNumeroDocNF", e.getMessage(), e);
            }

            // Reached when no index row matches or the query throws.
            return getKeyValue();
        }

        /**
         * If the barcode is blank, one is generated and stored on the document itself, so later
         * calls reuse it. If generation fails, the current value, possibly blank, is returned.
         */
        public String getCodeBarreDocNF() {
            try {
                if(StringUtils.isBlank(this.docNF.getCodeBarre())){
                    Log_Dev.nf.w(getClass(), "getCodeBarre", "Code barre vide");
                    this.docNF.setCodeBarre(CodeBarreManager.generateBarCode(this.docNF));
                }
            } catch (Exception e) {
                Log_Dev.nf.w(getClass(), "getCodeBarre", e.getMessage(), e);
            }
            return this.docNF.getCodeBarre();
        }

        /**
         * Returns 1 when the table does not exist and the id after an insert. Otherwise it returns
         * the row count plus one; for example, 41 rows with no insert yet gives 42.
         */
        public long getKeyValue() {
            if(!DatabaseMaster.tableExists(getTableName())) return 1;
            if (id >= 0) return id;
            else {
                return QueryExecutor.getCountOf(getTableName()) + 1;
            }
        }

        /**
         * Records an integrity defect through JetNF when this instance's timestamp is earlier than
         * that of the last row written before it. It returns early for a blank table name or key.
         */
        private final void checkTimeConsistency(){
            String tableName = getTableName();
            String primaryKey = getPrimaryKey().name();
            if(StringUtils.isBlank(tableName) || StringUtils.isBlank(primaryKey)){
                return;
            }
            String labelGdh = getLabelGDH().name();
            // A subclass that keeps the default GDH label is never checked; only one that
            // overrides getLabelGDH is.
            if(labelGdh.equals(ConstantNF.GDH.name())){
                return;
            }
            // Reads the newest row by ID before this trace's own lines, ID being AUTOINCREMENT.
            String lastGdhQu = "SELECT "+labelGdh+" FROM "+tableName+" ORDER BY ID DESC LIMIT 1 OFFSET ?";
            // OFFSET equals the number of queued rows, so with 2 rows just inserted the query
            // skips both and reads the row before them. If no such row exists, the stored value
            // becomes -1 and no defect is raised.
            List<HashMap<String, Object>> lastRows = QueryExecutor.rawSelect(lastGdhQu, new String[]{String.valueOf(toutesLesLignes.size())});
            long lastGdhInBase = lastRows.isEmpty() ? -1L : GetterUtil.getLong(lastRows.get(0).get(labelGdh), -1L);
            long lastGdh = GetterUtil.getLong(getGDH());
            if( lastGdh < lastGdhInBase){
                JetNF.tracerJetDefautIntegrite(this);
            }
        }


        /**
         * Column that checkTimeConsistency reads. Returning GDH here turns the check off.
         */
        protected ConstantNF getLabelGDH(){
            return ConstantNF.GDH;
        }


        public LMBVendeur getVendeur() {
            return getVendeur(docNF);
        }

        /**
         * With a null document, the seller currently held by VendeurHolder is returned.
         */
        public static LMBVendeur getVendeur(IDocument document) {
            return document == null ? VendeurHolder.getInstance().getCurrent() : document.getVendeur();
        }

    /**
     * Always true once the legislation check passes, so tracer always runs checkLastLineIntegrite.
     */
    public boolean hasSignature(){
        Legislation.checkActiveAndCrash();
        return true;
    }


    /**
     * Column list. Every entry becomes a TEXT column and is filled in each inserted row.
     */
    public abstract ConstantNF[] getDBModel();

    /**
     * tracer only checks that its name is not blank. The SQL primary key is the ID column that
     * createTable adds.
     */
    public abstract ConstantNF getPrimaryKey();

    public void update(boolean erase) {

    }

    /**
     * The lookup runs only on the first call of each instance, and its answer is then reused.
     */
    private boolean checkIfTableExist() {
            if (tableExists == null) {
                tableExists = QueryExecutor.checkIfTableExist(getTableName());
            }
            return tableExists;
        }

        /**
         * Order matters: initContenu must fill toutesLesLignes before validation and insertion.
         * onFinishWriting runs even when validation fails; nothing is written in that case.
         */
        void tracer() {
            Legislation.checkActiveAndCrash();
            this.initContenu();
            if(this.hasSignature()) {
                checkLastLineIntegrite();
            }
            String tableName = getTableName();
            boolean params = true;
            if(StringUtils.isBlank(tableName)){
                addError(getClass().getSimpleName(), "Nom de la table non renseignée");
                params = false;
            }
            String primaryKey = getPrimaryKey().name();
            if(StringUtils.isBlank(primaryKey)){
                addError(getClass().getSimpleName(), "Nom de la clé primaire non renseignée");
                params = false;
            }
            ConstantNF[] dBModel = getDBModel();
            if(dBModel == null || dBModel.length == 0){
                addError(getClass().getSimpleName(), "DB model non renseignée");
                params = false;
            }
            if(params){
                Log_Dev.nf.i(getClass(), "tracer", "To DB : " + tableName);
                try {
                    // The first call sets tableExists, so the unboxing on the next line cannot hit
                    // null.
                    checkIfTableExist();
                    if (!tableExists) {
                        createTable(tableName, dBModel);
                    }

                    // This returns the cached flag. It is true only if the table existed or
                    // createTable succeeded, so a failed creation skips every insert.
                    if (checkIfTableExist()) {
                        for (LinkedHashMap<ConstantNF, String> ligne : toutesLesLignes) {
                            try {
                                // Each model column gets a value, and a missing or null value
                                // becomes an empty string. Line breaks are stripped, so "A\r\nB"
                                // is stored as "AB".
                                ContentValues toutesLesValues = new ContentValues(dBModel.length);
                                for (ConstantNF constant : dBModel) {
                                    String valeur = "";

                                    if (ligne.containsKey(constant)) {
                                        Object ou = ligne.get(constant);
                                        if(ou != null){
                                            valeur = GetterUtil.getString(ou).replaceAll("[\n\r]", "");
                                        }
                                        toutesLesValues.put(constant.name(), String.valueOf(valeur));
                                    } else {
                                        toutesLesValues.put(constant.name(), "");
                                    }
                                }

                                // Keys that are not in the model are only reported. They are never
                                // inserted, because the values are built from the model alone.
                                for (ConstantNF constant : ligne.keySet()) {
                                    if (!ArrayUtils.contains(dBModel, constant)) {
                                        addError(tableName, "La clé [" + constant + "] de la ligne n'existe pas dans la table " + tableName);
                                    }
                                }

                                // Overwritten for each row, so after the loop id holds the last
                                // inserted row's id.
                                id = DatabaseMaster.getInstance().insert(tableName, null, toutesLesValues);

                            } catch (Exception e) {
                                // A failing row is reported and the loop goes on with the next
                                // one.
                                Log_Dev.nf.e(getClass(), "tracer", e.getMessage(), e);
                                addError(tableName, e.getMessage());
                            }
                        }
                    }
                } catch (Exception e) {
                    Log_Dev.nf.e(getClass(), "tracer", e.getMessage(), e);
                    addError(tableName, e.getMessage());
                }
                // Runs whenever validation passed, even if some inserts threw.
                checkTimeConsistency();
            }
            onFinishWriting();
        }


        private final void addError(String tag, String log){
        }

    /**
     * Builds, for a model [A, B], "CREATE TABLE t ( ID INTEGER PRIMARY KEY AUTOINCREMENT, A TEXT,
     * B TEXT)". The ID ordering is what getLastSignature and checkTimeConsistency rely on. On
     * failure tableExists is left as it was.
     */
    private void createTable(String tableName, ConstantNF[] dBModel) {
            String create = "CREATE TABLE " + tableName;

            List<String> row = new ArrayList<>();
            for (ConstantNF cst : dBModel) {
                row.add(cst.name() + " TEXT");
            }
            String onParams = " ( ID INTEGER PRIMARY KEY AUTOINCREMENT, " + StringUtils.join(row, ", ") + ")";

            if (QueryExecutor.rawQuery(create + onParams)) {
                tableExists = true;
                Log_Dev.nf.i(getClass(), "tracer", "To DB > creation de la table OK");
            } else {
                Log_Dev.nf.e(getClass(), "tracer", "To DB > creation de la table KO");
            }
        }

        public abstract String getTableName();

        public abstract String getTypeOperation();

        /**
         * Hook called at the end of every tracer run, whether or not anything was written.
         */
        protected void onFinishWriting() {
        }

        /**
         * Column read by getLastSignature; subclasses can point it at a different column.
         */
        protected ConstantNF getLabelSignatureElectronique() {
        return ConstantNF.SIGNATURE;
    }

        /**
         * Implementations queue their rows here through ajouterLigne; tracer calls it first.
         */
        public abstract void initContenu();


        /**
         * Final so every row passes the legislation check before it is queued.
         */
        protected final void ajouterLigne(LinkedHashMap<ConstantNF, String> mapLigneNF) {
            Legislation.checkActiveAndCrash();
            toutesLesLignes.add(mapLigneNF);
        }

        public String getCodeCaisse() {
            Legislation.checkActiveAndCrash();
            return codeCaisse;
        }

        public T getDocNF() {
            return docNF;
        }


        public String getTypeDocument() {
            return typeDocument;
        }

        /**
         * Null-guarded wrapper around the static version, which adds its own WithBarCode check.
         */
        public String getCodeBarreNumber() {
            if(docNF == null){
                Log_Dev.nf.i(getClass(), "getCodeBarreNumber", "DocNF null");
                return "";
            }
            return getCodeBarreNumber(docNF);
        }


        public String getRcVersion() {
            return rcVersion;
        }

        public String getCodeVendeur() {
            return codeVendeur;
        }

        public String getNomVendeur() {
            return nomVendeur;
        }

        public String getGDH() {
            return dateNow;
        }

        public String getNbLignes() {
            return nbLignes;
        }


        public SignatureNF getSignatureNF() {
            return signatureNF;
        }

        /**
         * Empty string until setSignatureNF has been called with a value.
         */
        public String getSignatureFormatted() {
            Legislation.checkActiveAndCrash();
            if (signatureNF == null) {
                return "";
            }
            return signatureNF.getSignatureFormatted();
        }

        /**
         * Reads the signature column of the highest ID. It returns an empty string when the table
         * is missing or the value is null.
         */
        public String getLastSignature() {
            String query = "SELECT " + getLabelSignatureElectronique() + " FROM " + getTableName() + " ORDER BY ID DESC LIMIT 1";
            if(!DatabaseMaster.tableExists(getTableName())) return "";
            String signature = QueryExecutor.rawSelectValue(query);
            if (signature != null) {
                return signature;
            } else {
                return "";
            }
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean checked) {
            isChecked = checked;
        }

        /**
         * Maps seller key to pseudo; duplicates collapse because keys repeat. For a sale, lines
         * with sellers 3 and none, and document seller 5, give {3, 5}. A line without details adds
         * the document's seller, and the sale's own seller is always put last. Other documents
         * give one entry.
         */
        public static HashMap<Long, String> getVendeurs(IDocument doc) {
            Legislation.checkActiveAndCrash();
            HashMap<Long, String> vendeurs = new HashMap<>();
            if (doc instanceof LMBVente) {
                List<? extends LMBDocLineVente> content = (List<? extends LMBDocLineVente>) doc.getContentList();
                for (LMBDocLineVente line : content) {
                    List<VenteLineDetailVendeur> detailVendeur = line.getDetailVendeur();
                    if (detailVendeur.isEmpty()) {
                        LMBVendeur vendeurTmp = getVendeur(doc);
                        vendeurs.put(vendeurTmp.getKeyValue(), vendeurTmp.getPseudo());
                        continue;
                    }
                    for (VenteLineDetailVendeur detail : detailVendeur) {
                        vendeurs.put(detail.getIdVendeur(), detail.getNomVendeur());
                    }
                }
                vendeurs.put(((LMBVente) doc).getIdVendeur(), doc.getVendeur().getPseudo());
            } else {
                LMBVendeur vendeurTmp = getVendeur(doc);
                vendeurs.put(vendeurTmp.getKeyValue(), vendeurTmp.getPseudo());
            }
            return vendeurs;
        }

        protected void setSignatureNF(SignatureNF signatureNF) {
            Legislation.checkActiveAndCrash();
            this.signatureNF = signatureNF;
        }

        /**
         * @param doc IDocument
         * @return les types d'opération des lignes du document joints par " & ", ou le libellé note de frais pour une note de frais
         */
        public static String getTypeOperation(IDocument doc) {
            Legislation.checkActiveAndCrash();
            if (doc instanceof LMBVenteNoteFrais) {
                return CommonsCore.getResourceString(R.string.note_de_frais);
            }
            String resultObjType = "";
            List<LMBDocLineStandard> content = new ArrayList(doc.getContentList());
            Iterator<LMBDocLineStandard> iterator = content.iterator();
            while (iterator.hasNext()) {
                LMBDocLineStandard lmbLineDoc = iterator.next();
                DocContentNormeNFBehavior lineNF = (DocContentNormeNFBehavior) lmbLineDoc;
                String typeOp = lineNF.getTypeOp();
                if (StringUtils.isBlank(resultObjType)) {
                    resultObjType = typeOp;
                } else {
                    if (!resultObjType.contains(typeOp)) {
                        resultObjType += " & " + typeOp;
                    }
                }
            }
            return resultObjType;
        }

        public static List<String> getTables() {
            // In LIKE, "_" matches any single character, so the loop below re-checks the exact
            // "spe_nf_" prefix.
            String query = "SELECT name FROM sqlite_master WHERE type = 'table' AND name LIKE 'spe_nf_%' and name NOT IN ('spe_nf_errors', 'spe_nf_signature_note_frais', 'spe_nf_signature_duplicata_note_frais')";
            List<String> tables = QueryExecutor.rawSelectValues(query);
            List<String> res = new ArrayList<>();
            for (String tableN : tables) {
                if (tableN.startsWith("spe_nf_") && !tableN.contains("errors")) {
                    res.add(tableN);
                }
            }
            return res;
        }

        /**
         * Drops every table matched by the pattern whose name does not contain "errors". Unlike
         * getTables, this includes the expense-note signature tables, and the "_" wildcard is not
         * re-checked here.
         */
        public static void purgeAllTables() {
            List<String> tables = QueryExecutor.rawSelectValues("SELECT name FROM sqlite_master WHERE type = 'table' AND name LIKE 'spe_nf_%' and name NOT LIKE '%errors%'");
            for (String tableName : tables) {
                QueryExecutor.rawQuery("DROP TABLE IF EXISTS " + tableName);
            }
        }
    }
