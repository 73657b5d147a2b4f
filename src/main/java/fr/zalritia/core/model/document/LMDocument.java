package fr.zalritia.core.model.document;

import android.os.Parcel;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class LMDocument<DOC_LINE extends LMBDocLineWithCarac> extends LMBAbstractDocument<DOC_LINE> {

    public LMDocument() {
        super();
    }

    protected LMDocument(Parcel in) {
        super(in);
    }

    public LMDocument(HashMap map) {
        super(map);
    }

    public enum MODE_CALCUL { HT, TTC }

    public enum DocTypes { tic, cdc, blc, fac, dev, bdp }

    public enum ResultSetClient { SUCCESS, CLIENT_NOT_ACTIF }

    public enum DocumentOptions { REMISE_GLOBALE, OPTIONS_GENERALES, MISE_EN_ATTENTE, ANIMATION_MARKETING, LIVRAISON, IMPRESSION, ENVOI }

    public static class SourceAddArticle {
        public enum ModeSaisie { keyed, scanned }
    }

    public static class ActionLMB {
        public enum Type { AVOIR_CLIENT_GET }
        public ActionLMB(Type type) {}
    }

    public interface OnDeleteDocLineListener {}
}
