/*
 * Carries a group of document lines between a caller and a line-edit popup. The static
 * getDataBundle overloads pack line key values into a Bundle as a JSON array string, and getDatas
 * rebuilds the object from the returned Intent by looking each id up in DocHolder's current
 * document. The first resolved line becomes the main line, and the article, menu flag and
 * preparation flag are read from it once at construction. The update and remove methods then apply
 * one edit to every held line, mostly through the current document's methods, so that document
 * must still be current when getDatas runs.
 */
package fr.zalritia.commons.popup.lineEdition;

import android.content.Intent;
import android.os.Bundle;

import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.LMBTaxe;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDocLineCdc;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ModifLineDatas {

    /**
     * Bundle key written by getDataBundle and read back by getDatas; both sides must use this same
     * constant.
     */
    private static final String LINES_IDS = "lines_ids";
    public LMBArticle article;
    public LMBDocLineStandard mainLine;
    private final boolean isMenu;
    private final boolean hasPreparation;
    private final List<LMBDocLineStandard> docLines;


    public static Bundle getDataBundle(LMBDocLineStandard line) {
        return getDataBundle(line.getKeyValue());
    }

    /**
     * A single key becomes a one-element array, e.g. key 42 is stored as the string "[42]".
     */
    public static Bundle getDataBundle(long keyValue) {
        JSONArray array = new JSONArray();
        array.put(keyValue);
        return getDataBundle(array);
    }

    public static Bundle getDataBundle(List<LMBDocLineStandard> docLines) {
        JSONArray array = new JSONArray();
        for (LMBDocLineStandard l : docLines) {
            array.put(l.getKeyValue());
        }
        return getDataBundle(array);
    }

    private static Bundle getDataBundle(JSONArray array){
        Bundle out = new Bundle();
        out.putString(LINES_IDS, array.toString());
        return out;
    }

    public static ModifLineDatas getDatas(Intent data){
        return getDatas(data, true);
    }

    /**
     * Returns null when the Intent has no extras. An id that cannot be read as a long is logged
     * and skipped, so the list can be shorter than the stored array. The checkPresta flag only
     * reaches the preparation check in the constructor.
     */
    public static ModifLineDatas getDatas(Intent data, boolean checkPresta){
        ModifLineDatas out = null;
        Bundle extra = data.getExtras();
        if(extra != null) {
            String stringArray = extra.getString(ModifLineDatas.LINES_IDS);
            JSONArray array = GetterUtil.getJsonArray(stringArray);
            List<LMBDocLineStandard> docLines = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                try {
                   docLines.add(DocHolder.getInstance().getCurrentDoc().getDocLineByID(array.getLong(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            out = new ModifLineDatas(docLines, checkPresta);
        }
        return out;
    }

    /**
     * Precondition: docLines holds at least one line, since get(0) is read first. The article and
     * both flags come from that first line only and stay fixed for the object's life, even when
     * other lines differ.
     */
    private ModifLineDatas(List<LMBDocLineStandard> docLines, boolean checkPresta){
        mainLine = docLines.get(0);
        this.docLines = docLines;

        article = mainLine.loadFullArticle();
        isMenu = mainLine.isMenu();
        hasPreparation = article.hasPreparations(checkPresta);
    }

    public boolean isMenu() {
        return isMenu;
    }

    public boolean isPreparation() {
        return hasPreparation;
    }

    /**
     * Sums the quantity of every held line, e.g. lines with 2 and 3 give 5; with no lines the
     * result is zero.
     */
    public BigDecimal getQuantity() {
        BigDecimal out = BigDecimal.ZERO;
        for (LMBDocLineStandard l : docLines) {
            out = out.add(l.getQuantity());
        }
        return out;
    }

    /**
     * Quantity is editable only for exactly one line, since with several lines getQuantity returns
     * their combined total.
     */
    public boolean canEditQte() {
        return docLines.size() == 1;
    }

    public void updateLib(String lib) {
        for (LMBDocLineStandard l : docLines) {
            l.setLibelle(lib);
        }
    }

    public void updatePuTTC(BigDecimal puTTC) {
        for (LMBDocLineStandard l : docLines) {
            DocHolder.getInstance().getCurrentDoc().updatePuOf(l, puTTC);
        }
    }

    public void updateTVA(LMBTaxe taxe) {
        for (LMBDocLineStandard l : docLines) {
            DocHolder.getInstance().getCurrentDoc().updateTvaOf(l, taxe);
        }
    }

    public void removeTVA(){
        for (LMBDocLineStandard l : docLines) {
            l.removeTva();
        }
    }

    public void removeRemises() {
        for (LMBDocLineStandard l : docLines) {
            DocHolder.getInstance().getCurrentDoc().removeRemisesOf(l);
        }

    }

    /**
     * Lines already on idTarif are left alone, so only lines whose tariff differs are passed to
     * updateTarifOf.
     */
    public void updateTarif(long idTarif) {
        for (LMBDocLineStandard l : docLines) {
            if(l.getIdTarif() != idTarif)
                DocHolder.getInstance().getCurrentDoc().updateTarifOf(l, idTarif);
        }
    }

    /**
     * Both casts assume the current document is an LMBCommande and every held line an
     * LMBDocLineCdc; any other type throws ClassCastException partway through the loop.
     */
    public void updateOrdrePreparation(int ordre) {
        for (LMBDocLineStandard l : docLines) {
            ((LMBCommande)DocHolder.getInstance().getCurrentDoc()).updateOrdrePreparation((LMBDocLineCdc) l, ordre);
        }
    }

    /**
     * Each line gets the same flags and new values, handed unchanged to the current document's
     * onUpdatePuOrTvaOf.
     */
    public void onUpdatePuOrTvaOf(boolean updateTva, boolean updateRemise, BigDecimal newPU, LMBTaxe newTVA) {
        for (LMBDocLineStandard l : docLines) {
            DocHolder.getInstance().getCurrentDoc().onUpdatePuOrTvaOf(l, updateTva, updateRemise, newPU, newTVA);
        }
    }
}
