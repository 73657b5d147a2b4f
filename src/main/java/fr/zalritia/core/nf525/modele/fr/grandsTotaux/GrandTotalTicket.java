/*
 * Grand total for a single sale, stored in the spe_nf_grand_total_ticket table. On construction it
 * reads the most recently stored ticket grand total and adds this sale's TTC to it, giving a
 * running real total and a running absolute total. TVA breakdowns are rebuilt from the sale
 * document each time they are requested, and the TTC and HT totals come straight from its amounts.
 * initContenu sets the signature and then adds the ticket-specific fields in a fixed order.
 */
package fr.zalritia.core.nf525.modele.fr.grandsTotaux;

import android.content.Context;

import fr.zalritia.core.MultipleLabelsItem;
import fr.zalritia.core.R;
import fr.zalritia.core.compta.Maths;
import fr.zalritia.core.compta.TVAResume;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.nf525.ConstantNF;
import fr.zalritia.core.nf525.modele.fr.signature.SignatureGrandsTotaux;
import fr.zalritia.core.nf525.modele.fr.signature.SignatureNF;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class GrandTotalTicket extends GrandTotalNF {

    public static final String TABLE_NAME = "spe_nf_grand_total_ticket";

    /**
     * Describes this table to callers: the raw label is the table name and the displayed label
     * comes from a localized string resource.
     */
    public static final MultipleLabelsItem ITEM = new MultipleLabelsItem() {
        @Override
        public String getLabel() {
            return TABLE_NAME;
        }

        @Override
        public String getDisplayableLabel(Context context) {
            return context.getString(R.string.nf_grand_total_ticket);
        }
    };

    public GrandTotalTicket(LMBVente vente) {
        super(vente);
        // Runs after super(vente) because getTotalTTC reads docNF, which the superclass
        // constructor is expected to set.
        calculTotalPerpetuel();
    }

    LinkedHashMap<String, TVAResume> tvAResumeMap;
    /**
     * Rebuilt from docNF on every call, so getFormattedTVA(true), getFormattedTVA(false) and
     * getListTVA each compute it again.
     */
    public LinkedHashMap<String, TVAResume> getTvaResumes() {
        return Maths.getTvAResumeMap(docNF);
    }

    @Override
    public String getFormattedTVA(boolean ttc) {
        return SignatureNF.formatTvasMontant(getTvaResumes(), ttc);
    }

    public String getListTVA() {
        return SignatureNF.formatListeTaxes(getTvaResumes());
    }

    @Override
    public BigDecimal getTotalTTC() {
        return docNF.getMontantTTC();
    }

    public BigDecimal getTotalHT() {
        return docNF.getMontantHT();
    }

    @Override
    public String getPeriodePrefix() {
        return "Ticket";
    }

    @Override
    public String getPeriodeName() {
        // A ticket's period name is its barcode number.
        return getCodeBarreNumber();
    }

    @Override
    public ConstantNF[] getDBModel() {
        return new ConstantNF[]{
                ConstantNF.ENC_GTT_ORI_NUM,
                ConstantNF.ENC_GTT_MTN_TVA_TTC,
                ConstantNF.ENC_GTT_MTN_TVA_HT,
                ConstantNF.ENC_GTT_MTN_TVA_TAUX,
                ConstantNF.ENC_GTT_TTC,
                ConstantNF.ENC_GTT_HT,
                ConstantNF.ENC_GTT_PER_TTC,
                ConstantNF.ENC_GTT_PER_TTC_ABS,
                ConstantNF.ENC_GTT_HOR_GDH,
                ConstantNF.ENC_GTT_TAG_SIG,
        };
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ConstantNF getPrimaryKey() {
        return ConstantNF.ENC_GTT_NID;
    }

    @Override
    public void initContenu() {
        setSignatureNF(new SignatureGrandsTotaux.SignatureGrandTotalTicket(this));
        ajouterContenu(ConstantNF.ENC_GTT_ORI_NUM, getCodeBarreDocNF());
        ajouterContenu(ConstantNF.ENC_GTT_MTN_TVA_TTC, getFormattedTVA(true));
        ajouterContenu(ConstantNF.ENC_GTT_MTN_TVA_HT, getFormattedTVA(false));
        ajouterContenu(ConstantNF.ENC_GTT_MTN_TVA_TAUX, getListTVA());
        ajouterContenu(ConstantNF.ENC_GTT_TTC, String.valueOf(getTotalTTC()));
        ajouterContenu(ConstantNF.ENC_GTT_HT, String.valueOf(getTotalHT()));
        // The perpetual totals were fixed in the constructor and are not read again from the table
        // here.
        ajouterContenu(ConstantNF.ENC_GTT_PER_TTC, String.valueOf(totalPerpetuelReel));
        ajouterContenu(ConstantNF.ENC_GTT_PER_TTC_ABS, String.valueOf(totalPerpetuelAbs));
        ajouterContenu(ConstantNF.ENC_GTT_HOR_GDH, getGDH());
        ajouterContenu(getLabelSignatureElectronique(), getSignatureFormatted());
        ajouterLigne();
    }

    @Override
    public ConstantNF getLabelGDH() {
        return ConstantNF.ENC_GTT_HOR_GDH;
    }

    @Override
    protected ConstantNF getLabelSignatureElectronique() {
        return ConstantNF.ENC_GTT_TAG_SIG;
    }

    /* Ajoute le total du ticket aux derniers totaux perpétuels enregistrés */
    protected void calculTotalPerpetuel() {
        Log_Dev.nf.i(getClass(), "calculGrandTotal");
        try {
            // Fetches only the newest stored row, by descending ID, as the base for the running
            // totals.
            HashMap<String, Object> grandTotalLast = QueryExecutor.rawSelectOne("SELECT * FROM " + getTableName() + " ORDER BY ID DESC LIMIT 1");
            BigDecimal last_absolu = GetterUtil.getBigDecimal(grandTotalLast, ConstantNF.ENC_GTT_PER_TTC_ABS.name());
            BigDecimal last_perpetuel = GetterUtil.getBigDecimal(grandTotalLast, ConstantNF.ENC_GTT_PER_TTC.name());
            // The absolute total adds the magnitude of TTC, so with previous totals of 100 and 100
            // and a refund of -10 the absolute total becomes 110 while the real total becomes 90.
            this.totalPerpetuelAbs = last_absolu.add(getTotalTTC().abs());
            this.totalPerpetuelReel = last_perpetuel.add(getTotalTTC());
        } catch (Exception e) {
            this.totalPerpetuelReel = getTotalTTC();
            this.totalPerpetuelAbs = this.totalPerpetuelReel.abs();
            Log_Dev.nf.w(getClass(), "calculGrandTotal", e.getMessage(), e);
        }
    }

}
