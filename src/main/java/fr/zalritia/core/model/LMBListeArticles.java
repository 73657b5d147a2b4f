/*
 * Models a named article list stored in listes_articles, with one line per article in
 * listes_articles_contenu. The label, seller and active-flag setters save at once, while
 * setBrouillon only changes memory. addArticle merges quantities when the article is already
 * listed and otherwise appends a new line, and each line change writes its own row right away.
 * Only draft lists can be deleted. Parceling writes the lines after the parent's data.
 */
package fr.zalritia.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.model.articles.LMBArticle;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class LMBListeArticles extends LMBMetaModelWithContent<LMBListeArticleLine> {

    /**
     * Status value that marks a draft.
     */
    private static class Statut{
        private static final String BROUILLON = "brouillon";
    }

    public static final String SQL_TABLE = "listes_articles";
    public static final String PRIMARY = "id_liste_article";
    public static final String LIB = "lib";
    public static final String DATE_CREATION = "date_creation";
    public static final String ACTIF = "actif";
    public static final String ID_VENDEUR = "id_vendeur";
    public static final String STATUT = "statut";

    /**
     * Takes the seller from the current VendeurHolder seller and the creation date from now; the
     * label stays unset.
     */
    public LMBListeArticles() {
        setData(ID_VENDEUR, VendeurHolder.getInstance().getCurrent().getKeyValue());
        setData(DATE_CREATION, LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime()));
        setData(ACTIF, true);
    }

    public LMBListeArticles(String lib, LMBVendeur vend ) {
        setData(LIB, lib);
        setData(ID_VENDEUR, vend.getKeyValue());
        setData(DATE_CREATION, LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime()));
        setData(ACTIF, true);
    }

    public String toString(){
        return getLib();
    }

    /**
     * An unparsable creation date gives the current time, so callers get a date instead of an
     * exception.
     */
    public Date getCreationDate(){
        try {
            return LMBDateFormatters.getFormatterForRequest().parse(getDataAsString(DATE_CREATION));
        } catch (ParseException e) {
            e.printStackTrace();
            return Calendar.getInstance().getTime();
        }
    }

    /**
     * Each of these setters saves the whole list right away.
     */
    public void setLib(String lib){
        setData(LIB, lib);
        save();
    }

    public void setVendeur(LMBVendeur vend ) {
        setData(ID_VENDEUR, vend.getKeyValue());
        save();
    }

    public boolean isBrouillon(){
        // The literal has no regex characters, so this is an exact match on brouillon.
        return getDataAsString(STATUT).matches(Statut.BROUILLON);
    }

    public void setBrouillon(boolean brouillon) {
        // A non-draft status is stored as an empty string, and nothing is saved here.
        setData(STATUT, brouillon ? Statut.BROUILLON : "");
    }

    public LMBVendeur getVendeur(){
        // Loads the seller from the database on each call.
        return (LMBVendeur) UIFront.getById(new LMBSimpleSelectById(LMBVendeur.class, getDataAsLong(ID_VENDEUR)));
    }

    public boolean isActive() {
        return getDataAsBoolean(ACTIF);
    }

    /**
     * Archiving only clears and saves the active flag; the row is kept.
     */
    public void archivate(){
        setActif(false);
    }

    public String getLib() {
        return getDataAsString(LIB);
    }

    public void setActif(boolean actif){
        setData(ACTIF, actif);
        save();
    }

    /**
     * Lists that are not drafts are left untouched. For drafts, the DELETE event is sent before
     * the row is removed.
     */
    public void delete() {
        if(isBrouillon()) {
            send(LMBEvent.Type.DELETE);
            QueryExecutor.delete(this);
        }
    }

    public void addArticle(LMBArticle art) {
        addArticle(art.getKeyValue(), BigDecimal.ONE);
    }

    public void addArticle(LMBArticle art, BigDecimal qte) {
        addArticle(art.getKeyValue(), qte);
    }

    /**
     * The new line is tied to this list by getKeyValue(). For example, adding 2 of an article
     * already listed with quantity 1 updates that line to 3 instead of adding a second line.
     */
    public void addArticle(long id_article, BigDecimal qte) {
        int index = indexOf(id_article);
        if(index < 0){
            LMBListeArticleLine line = new LMBListeArticleLine(getKeyValue(), id_article, qte);
            addLine(line);
            line.insertRowInDatabase();
        }else{
            LMBListeArticleLine line = getLine(index);
            line.addQte(qte);
            line.updateRowInDatabase();
        }
    }

    /**
     * Removes only the first line for the article, deleting its row as well, and returns false if
     * the article is not in the list.
     */
    public boolean removeArticle(LMBArticle art) {
        for(LMBListeArticleLine content : getContentList()){
            if(content.getIdArticle() == art.getKeyValue()){
                super.removeLine(content);
                content.deleteRowInDatabase();
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean removeLine(LMBListeArticleLine article) {
        return removeArticle(article.getArticle());
    }

    public boolean contains(LMBArticle art) {
        return contains(art.getKeyValue());
    }
    public boolean contains(long id_article) {
        return indexOf(id_article) >= 0;
    }

    /**
     * Linear scan by article id; returns -1 when the article is absent.
     */
    public int indexOf(long id_article) {
        List<LMBListeArticleLine> l = getContentList();
        for(int i = 0; i < l.size(); i++){
            LMBListeArticleLine article = l.get(i);
            if(id_article == article.getIdArticle()){
                return i;
            }
        }
        return -1;
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String[] getDBModel() {
        return new String[]{
                PRIMARY,
                LIB,
                DATE_CREATION,
                ID_VENDEUR,
                ACTIF,
                STATUT
        };
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public String getContentTableName() {
        return "listes_articles_contenu";
    }

    @Override
    public int getIdRefType() {
        return 38;
    }

    @Override
    public LMBListeArticleLine fromJsonObject(JSONObject jsonObject) {
        return new LMBListeArticleLine(jsonObject);
    }

    @Override
    public String getEvtModelName() {
        return "liste_article";
    }

    /* ********************************************** BLOC PARCELABLE ********************************************** */

    public static final Parcelable.Creator<LMBListeArticles> CREATOR = new Parcelable.Creator<LMBListeArticles>() {
        @Override
        public LMBListeArticles createFromParcel(Parcel source) {
            return new LMBListeArticles(source);
        }

        @Override
        public LMBListeArticles[] newArray(int size) {
            return new LMBListeArticles[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Lines are written after the parent's data; the Parcel constructor reads them back in
        // that order.
        dest.writeParcelableArray(getContentList().toArray(new LMBListeArticleLine[getContentList().size()]), flags);
    }

    protected LMBListeArticles(Parcel in) {
        super(in);
        // The line class's loader is passed so that the parcelled lines can be rebuilt.
        Parcelable[] lines = in.readParcelableArray(LMBListeArticleLine.class.getClassLoader());
        for (Parcelable line : lines) {
            addLine((LMBListeArticleLine) line);
        }
    }
}
