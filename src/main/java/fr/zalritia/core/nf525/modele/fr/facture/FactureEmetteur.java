/*
 * Builds the issuer section of an invoice's NF525 data from company settings held by
 * MappingManager rather than from the invoice itself. The constructor reads nine company values
 * once. initContenu later writes them, with empty strings for each column that has no source, as a
 * single row whose key order matches the 31 columns of getDBModel, and then passes that row to
 * ajouterLigne. The table name, the primary key SOC_NID and the layout are fixed.
 */
package fr.zalritia.core.nf525.modele.fr.facture;

import android.content.Context;

import fr.zalritia.core.MultipleLabelsItem;
import fr.zalritia.core.R;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.model.document.LMBFacture;
import fr.zalritia.core.nf525.ConstantNF;

import java.util.LinkedHashMap;

import static fr.zalritia.core.nf525.ConstantNF.*;

/**
 *  Facture émetteur
 * */
public class FactureEmetteur extends AbstractFacture {
    /**
     * The label is the table name, so the table can be named without building an instance.
     */
    public final static MultipleLabelsItem ITEM = new MultipleLabelsItem() {
        @Override
        public String getLabel() {
            // TABLE_NAME is declared further down, but as a compile-time constant String it is
            // inlined here, so the forward reference is allowed.
            return TABLE_NAME;
        }

        @Override
        public String getDisplayableLabel(Context context) {
            return context.getString(R.string.nf_facture_emmeteur);
        }
    };
    private static final String TABLE_NAME = "spe_nf_facture_emetteur";

    /**
     * These fields snapshot the company settings at construction; configuration changes made
     * afterwards are not seen by this instance.
     */
    private String formeJuridiqueSociete;
    private String nomSociete;
    private String adresseSociete;
    private String cpSociete;
    private String villeSociete;
    private String paysSociete;
    private String siret;
    private String nafSociete;
    private String tvaSociete;

    public FactureEmetteur(LMBFacture facture) {
        super(facture);
        // The base constructor has already run by this point, so the profit-centre code is read
        // before these nine values.
        MappingManager mappingManager = MappingManager.getInstance();
        formeJuridiqueSociete=mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_FORME_JURIDIQUE);
        nomSociete=mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_NAME);
        adresseSociete=mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_ADDRESS);
        cpSociete=mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_CP);
        villeSociete=mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_CITY);
        paysSociete=mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_COUNTRY);
        siret=mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_SIRET);
        nafSociete=mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_APE);
        tvaSociete=mappingManager.getVariableValue(RoverCashVariableInstance.COMPANY_TVA);
    }

    @Override
    public ConstantNF [] getDBModel() {
        // The order here matches the insertion order in initContenu, so the columns and the row
        // values line up.
        return new ConstantNF[]{
                ConstantNF.SOC_RSO,
                ConstantNF.SOC_ADR,
                ConstantNF.SOC_CCP,
                ConstantNF.SOC_VIL,
                ConstantNF.SOC_PAYS,
                ConstantNF.SOC_TYPE,
                ConstantNF.SOC_CAPITAL,
                ConstantNF.SOC_TVA_NUM,
                ConstantNF.SOC_SIREN,
                ConstantNF.SOC_SIRET,
                ConstantNF.SOC_RCS,
                ConstantNF.SOC_GREFFE,
                ConstantNF.SOC_METIER,
                ConstantNF.SOC_NAF,
                ConstantNF.SOC_ID_MANDAT,
                ConstantNF.SOC_REF_MANDAT,
                ConstantNF.SOC_REF_REGTVA,
                ConstantNF.SOC_SIREN_ETAB,
                ConstantNF.SOC_RSO_ETAB,
                ConstantNF.SOC_ADR_ETAB,
                ConstantNF.SOC_CCP_ETAB,
                ConstantNF.SOC_VIL_ETAB,
                ConstantNF.SOC_PAYS_ETAB,
                ConstantNF.SOC_REF_REP,
                ConstantNF.SOC_NID_REP,
                ConstantNF.SOC_RSO_REP,
                ConstantNF.SOC_ADR_REP,
                ConstantNF.SOC_CCP_REP,
                ConstantNF.SOC_VIL_REP,
                ConstantNF.SOC_PAYS_REP,
                ConstantNF.SOC_TVA_REP};
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ConstantNF getPrimaryKey() {
        // SOC_NID is neither among the getDBModel columns nor filled by initContenu.
        return ConstantNF.SOC_NID;
    }

    @Override
    public void initContenu() {
        LinkedHashMap<ConstantNF, String> hashMap = new LinkedHashMap<>();
        hashMap.put(SOC_RSO, nomSociete);
        hashMap.put(SOC_ADR, adresseSociete);
        hashMap.put(SOC_CCP, cpSociete);
        hashMap.put(SOC_VIL, villeSociete);
        hashMap.put(SOC_PAYS, paysSociete);
        hashMap.put(SOC_TYPE, formeJuridiqueSociete);
        // Columns without a configured source get empty strings, so all 31 columns have an entry.
        hashMap.put(SOC_CAPITAL, "");
        hashMap.put(SOC_TVA_NUM, tvaSociete);
        hashMap.put(SOC_SIREN, siret);
        hashMap.put(SOC_SIRET, "");
        hashMap.put(SOC_RCS, "");
        hashMap.put(SOC_GREFFE, "");
        hashMap.put(SOC_METIER, "");
        hashMap.put(SOC_NAF, nafSociete);
        hashMap.put(SOC_ID_MANDAT, "");
        hashMap.put(SOC_REF_MANDAT, "");
        hashMap.put(SOC_REF_REGTVA, "");
        hashMap.put(SOC_SIREN_ETAB, "");
        hashMap.put(SOC_RSO_ETAB, "");
        hashMap.put(SOC_ADR_ETAB, "");
        hashMap.put(SOC_CCP_ETAB, "");
        hashMap.put(SOC_VIL_ETAB, "");
        hashMap.put(SOC_PAYS_ETAB, "");
        hashMap.put(SOC_REF_REP, "");
        hashMap.put(SOC_NID_REP, "");
        hashMap.put(SOC_RSO_REP, "");
        hashMap.put(SOC_ADR_REP, "");
        hashMap.put(SOC_CCP_REP, "");
        hashMap.put(SOC_VIL_REP, "");
        hashMap.put(SOC_PAYS_REP, "");
        hashMap.put(SOC_TVA_REP, "");

        ajouterLigne(hashMap);

    }

    @Override
    public boolean hasSignature() {
        // Always false for this section.
        return false;
    }
}
