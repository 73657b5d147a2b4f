package fr.zalritia.core.model.animationMarketing;

/* SKELETON */
public class AMDocLine {
    public static class Vente extends AMDocLine {}
    public static class Commande extends AMDocLine {}
    public static class Coupon extends AMDocLine { public enum CouponStatut { created } }
}
