/*
 * Builds the customer section of an invoice's NF525 data, choosing between two column layouts from
 * the invoice's client: particular clients get the TIE_ columns and others get the CLI_ columns.
 * The client is read from the LMBFacture once in the constructor, so getDBModel, getTableName and
 * initContenu all branch on the same isParticular result. initContenu fills one row in a
 * LinkedHashMap that starts with CLI_TYPE in both layouts, then passes it to ajouterLigne. The two
 * static items label each layout through GetTableName without needing an instance.
 */
package fr.zalritia.core.nf525.modele.fr.facture;

import android.content.Context;

import fr.zalritia.core.MultipleLabelsItem;
import fr.zalritia.core.R;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMBFacture;
import fr.zalritia.core.nf525.ConstantNF;

import java.util.LinkedHashMap;

import static fr.zalritia.core.nf525.ConstantNF.*;

/**
 * Facture client
 * Les clients particuliers utilisent les champs TIE, les professionnels les champs CLI.
 * */
public class FactureClient extends AbstractFacture {
    /**
     * Its label equals the table name that an instance with a particular client returns from
     * getTableName.
     */
    public final static MultipleLabelsItem ITEM_PARTICULIER = new MultipleLabelsItem() {
        @Override
        public String getLabel() {
            return GetTableName(true);
        }

        @Override
        public String getDisplayableLabel(Context context) {
            return context.getString(R.string.nf_facture_client_particulier);
        }
    };
    public final static MultipleLabelsItem ITEM_PROFESSIONEL = new MultipleLabelsItem() {
        @Override
        public String getLabel() {
            return GetTableName(false);
        }

        @Override
        public String getDisplayableLabel(Context context) {
            return context.getString(R.string.nf_facture_client_professionel);
        }
    };
    private static final String FILE_NAME = "_Client";
    private Client client;

    public FactureClient(LMBFacture facture) {
        super(facture);
        // Cached once here; every later branch on isParticular uses this reference.
        client = facture.getClient();
    }

    @Override
    public ConstantNF [] getDBModel() {
        // A new array is built on each call: 14 columns for a particular client, 21 for a
        // professional one.
        if (client.isParticular()) {
            return new ConstantNF[]{
                    ConstantNF.CLI_TYPE,
                    ConstantNF.TIE_NUM,
                    ConstantNF.TIE_RSO,
                    ConstantNF.TIE_ADR,
                    ConstantNF.TIE_CCP,
                    ConstantNF.TIE_VIL,
                    ConstantNF.TIE_PAYS,
                    ConstantNF.TIE_DISP,
                    ConstantNF.TIE_ADR_OPP,
                    ConstantNF.TIE_ADR_LIV_NID,
                    ConstantNF.TIE_ADR_LIV,
                    ConstantNF.TIE_ADR_LIV_CCP,
                    ConstantNF.TIE_ADR_LIV_VIL,
                    ConstantNF.TIE_ADR_LIV_PAYS};
        }else{
            return new ConstantNF[]{
                    ConstantNF.CLI_TYPE,
                    ConstantNF.CLI_NUM,
                    ConstantNF.CLI_RSO,
                    ConstantNF.CLI_ADR,
                    ConstantNF.CLI_CCP,
                    ConstantNF.CLI_VIL,
                    ConstantNF.CLI_PAYS,
                    ConstantNF.CLI_TVA_NUM,
                    ConstantNF.CLI_SIR,
                    ConstantNF.CLI_RCS,
                    ConstantNF.CLI_DISP,
                    ConstantNF.CLI_PBRD,
                    ConstantNF.CLI_PBRD_TYP,
                    ConstantNF.CLI_ADR_LIV_NID,
                    ConstantNF.CLI_ADR_LIV,
                    ConstantNF.CLI_ADR_LIV_CCP,
                    ConstantNF.CLI_ADR_LIV_VIL,
                    ConstantNF.CLI_ADR_LIV_PAYS,
                    ConstantNF.CLI_ADR_LIV_TVA_NUM,
                    ConstantNF.CLI_LIV_SIR,
                    ConstantNF.CLI_LIV_RCS };
        }
    }

    @Override
    public String getTableName() {
        return GetTableName(client.isParticular());
    }

    /**
     * Worked example: GetTableName(false) gives "spe_nf_facture_client_" + "_professionel", which
     * is "spe_nf_facture_client__professionel".
     */
    public static String GetTableName(boolean isParticulier){
        return  "spe_nf_facture_client_" + (isParticulier ? "_particulier" : "_professionel");
    }

    @Override
    public ConstantNF getPrimaryKey() {
        // Both layouts share CLI_NID as their key, whichever table is chosen.
        return ConstantNF.CLI_NID;
    }

    @Override
    public void initContenu() {
        LinkedHashMap<ConstantNF, String> hashMap = new LinkedHashMap<>();
        hashMap.put(CLI_TYPE, client.getDataAsString("type_contact"));
        // The organisation name, fiscal id and legal id come from the invoice, not from the
        // client, and are read before the branch so both layouts can use them.
        String nomOrga = docNF.getDataAsString("organisation");
        String tvaOrga = docNF.getDataAsString("organisation_fiscal_id");
        String sirOrga = docNF.getDataAsString("organisation_legal_id");
        if (client.isParticular()){
            hashMap.put(TIE_NUM, String.valueOf(client.getKeyValue()));
            hashMap.put(TIE_RSO, client.getNom_complet());
            hashMap.put(TIE_ADR, client.getAdresse());
            hashMap.put(TIE_CCP, client.getCp());
            hashMap.put(TIE_VIL, client.getVille());
            hashMap.put(TIE_PAYS, String.valueOf(client.getPays()));
            // Columns with no source get empty strings rather than being left out, so each column
            // of this layout has an entry.
            hashMap.put(TIE_DISP, "");
            hashMap.put(TIE_ADR_OPP, "");
            hashMap.put(TIE_ADR_LIV_NID, "");
            hashMap.put(TIE_ADR_LIV, "");
            hashMap.put(TIE_ADR_LIV_CCP, "");
            hashMap.put(TIE_ADR_LIV_VIL, "");
            hashMap.put(TIE_ADR_LIV_PAYS, "");
            hashMap.put(CLI_RSO, nomOrga);
            hashMap.put(CLI_TVA_NUM, tvaOrga);
            hashMap.put(CLI_SIR, sirOrga);
        }else {
            hashMap.put(CLI_NUM, String.valueOf(client.getKeyValue()));
            hashMap.put(CLI_RSO, nomOrga);
            hashMap.put(CLI_ADR, client.getAdresse());
            hashMap.put(CLI_CCP, client.getCp());
            hashMap.put(CLI_VIL, client.getVille());
            hashMap.put(CLI_PAYS, String.valueOf(client.getPays()));
            hashMap.put(CLI_TVA_NUM, tvaOrga);
            hashMap.put(CLI_SIR, sirOrga);
            hashMap.put(CLI_RCS, "");
            hashMap.put(CLI_DISP, "");
            hashMap.put(CLI_PBRD, "");
            hashMap.put(CLI_PBRD_TYP, "");
            hashMap.put(CLI_ADR_LIV_NID, "");
            hashMap.put(CLI_ADR_LIV, "");
            hashMap.put(CLI_ADR_LIV_CCP, "");
            hashMap.put(CLI_ADR_LIV_VIL, "");
            hashMap.put(CLI_ADR_LIV_PAYS, "");
            hashMap.put(CLI_ADR_LIV_TVA_NUM, "");
            hashMap.put(CLI_LIV_SIR, "");
            hashMap.put(CLI_LIV_RCS, "");
        }

        // The LinkedHashMap keeps insertion order, so the row reaches ajouterLigne in the order
        // the values were put.
        ajouterLigne(hashMap);
    }

    @Override
    public boolean hasSignature() {
        return false;
    }
}
