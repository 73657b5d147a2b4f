/*
 * Models one attachment row of the pieces table, keeping every column in the LMBMetaModel data
 * store through setData. The constructors fill the file name, size, type, date, url and optionally
 * the id. Parceling is handled entirely by the superclass. getPath and getFile point at the file
 * under the app's external folder, and getLibPiece picks a display label.
 */
package fr.zalritia.core.model.articlePiecesJointes;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.LMBUUID;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.WithLmUuid;
import fr.zalritia.core.storage.AppFileStorage;

import java.io.File;

public class LMBPieces extends LMBMetaModel implements Parcelable, WithLmUuid {

    public static final String TAG = "LMBPiece";

    public static final String SQL_TABLE = "pieces";

    /**
     * Rebuilds instances through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<LMBPieces> CREATOR = new Parcelable.Creator<LMBPieces>() {
        @Override
        public LMBPieces createFromParcel(Parcel source) {    return new LMBPieces(source);    }
        @Override
        public LMBPieces[] newArray(int size) {    return new LMBPieces[size];    }
    };

    public static final String PRIMARY = "id_piece";

    public static final String ID_PIECE_TYPE = "id_piece_type";
    public static final String FICHIER = "fichier";
    public static final String URL ="url";
    public static final String TAILLE = "taille";
    public static final String DATE_AJOUT = "date_ajout";
    public static final String STATUT = "statut";
    public static final String LIB_PIECE = "lib_piece";
    /**
     * Same value as the directory segment that getPath builds, though getPath writes the literal
     * rather than reading this field.
     */
    public static final String folder = "pieces";


     /*
        @param fichier String - Nom du fichier
        @param taille Float - Taille du fichier,
        @param idPiece Long - Identifiant de la pièce jointe,
        @param idPieceType int - Identifiant de type de la pièce jointe,
        @param dateAjout String - Date d'ajout de la pièce jointe,
        @param url String - Adresse de la pièce jointe
    */

    public LMBPieces(){}

    /**
     * Sets no PRIMARY value, so the piece has no id until one is set elsewhere.
     */
    public LMBPieces(String fichier, Float taille, int idPieceType, String dateAjout, String url){
        super();
        setData(ID_PIECE_TYPE, idPieceType);
        setData(FICHIER, fichier);
        setData(TAILLE, taille);
        setData(DATE_AJOUT, dateAjout);
        setData(URL, url);
    }

    public LMBPieces(Long idPiece, String fichier, Float taille, int idPieceType, String dateAjout, String url){
        super();
        setData(PRIMARY, idPiece);
        setData(ID_PIECE_TYPE, idPieceType);
        setData(FICHIER, fichier);
        setData(TAILLE, taille);
        setData(DATE_AJOUT, dateAjout);
        setData(URL, url);
    }

    /**
     * All state lives in the superclass data, so reading a parcel only needs the superclass.
     */
    protected LMBPieces(Parcel in) {        super(in);    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String[] getDBModel() {
        // STATUT, LIB_PIECE and the uuid column are part of the model, but neither constructor
        // sets them.
        return new String[]{PRIMARY, ID_PIECE_TYPE, FICHIER, URL, TAILLE ,DATE_AJOUT, STATUT, LIB_PIECE, getUuidCol()};
    }

    @Override
    public String getEvtModelName() {
        return SQL_TABLE;
    }

     @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public int getIdRefType() {
        return 24;
    }

    public String getPath(){
        // For a fichier of "a.pdf" the path is the external folder followed by "/pieces/a.pdf".
        return AppFileStorage.getAppExternalFolderPath() + "/" + "pieces" + "/" + getDataAsString(FICHIER);
    }

    public File getFile (){
        return new File(getPath());
    }

    public String getLibPiece(){
        String str = getDataAsString(LIB_PIECE);
        // An empty label falls back to the file name.
        return (str.isEmpty()) ? getDataAsString(FICHIER) : str;
    }

    @Override
    public LMBUUID.ID_TYPE getTypeObjectIdForLmUuid() {
        return LMBUUID.ID_TYPE.ID_TYPE_PIECE;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    public static class Statut{
        public static final String SAVED = "saved";
        public static final String ERROR = "error";
    }

}
