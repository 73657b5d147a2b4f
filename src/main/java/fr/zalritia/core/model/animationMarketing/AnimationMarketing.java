package fr.zalritia.core.model.animationMarketing;

/* SKELETON */
public class AnimationMarketing extends fr.zalritia.core.model.LMBMetaModel {
    public AnimationMarketing() {
        super();
    }

    public AnimationMarketing(java.util.HashMap<String, Object> datas) {
        super(datas);
    }

    public String getSQLTable() { return null; }
    public String getKeyName() { return null; }
    public String[] getDBModel() { return new String[0]; }
    public int describeContents() { return 0; }
    public enum ActivationMode { manu, auto }
    public enum Declencheur { article, contact, paiement, saisie_coupon, prix, encaissement }
}
