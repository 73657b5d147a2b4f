/*
 * Runs a chain of server calls, one at a time, for a document. It first creates a coupon for each
 * active, applied COUPON-effect line that has none. It then burns each coupon stored under
 * "coupon_burn" in a line's details while its status is still created. init builds the toCreate
 * and toBurn lists, and each server answer saves the line, removes it from the head of its list
 * and calls next. onNoInternet leaves both lists as they are, so runProcess with the same document
 * resumes there, while forceNoInternet marks what is left as degraded and ends with onDone.
 */
package fr.zalritia.core.process;

import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.internet.httpRequest.LMBHttpRequestNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.animationMarketing.AMDocLine;
import fr.zalritia.core.model.animationMarketing.AMEffetType;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * À la validation d'un document, fait créer par le serveur les coupons que ses animations
 * génèrent (effet COUPON) et brûle les coupons utilisés pour déclencher une animation
 * ("coupon_burn" du détail). Sans réseau, le process s'arrête sur onNoInternet : runProcess le
 * reprend où il en était, forceNoInternet le termine en laissant le reste en mode dégradé.
 */
public class CouponsManagerProcess {

    /**
     * Key in an AM line's details JSON that holds the coupon to burn.
     */
    private static final String COUPON_BURN = "coupon_burn";

    public interface ManageCouponsListener {
        void onNoInternet();

        void onDone();
    }

    private final ManageCouponsListener listener;
    /**
     * Replaced by init; runProcess compares it by identity to decide whether to rebuild the lists.
     */
    private LMDocument document;
    /**
     * Null until init runs, and runProcess and forceNoInternet use that null to detect an
     * uninitialised process.
     */
    private List<AMDocLine> toCreate;
    private List<AMDocLine> toBurn;

    public CouponsManagerProcess(LMDocument document, ManageCouponsListener listener) {
        this.document = document;
        this.listener = listener;
    }

    /**
     * Lignes d'animation du document dont le coupon a été créé par le serveur.
     */
    public static List<AMDocLine> getGeneratedCouponsLines(LMDocument doc) {
        List<AMDocLine> result = new ArrayList<>();
        for (AMDocLine line : getCouponsLines(doc)) {
            AMDocLine.Coupon coupon = line.getCreatedCoupon();
            // Lines whose coupon ended in error or degraded have a null code, so they are left
            // out.
            if (coupon != null && coupon.getCode() != null) {
                result.add(line);
            }
        }
        return result;
    }

    private static List<AMDocLine> getCouponsLines(LMDocument doc) {
        // Returns an empty list when the document has no AM table or no matching lines, never
        // null.
        List<AMDocLine> lines = doc.getAMTableName() == null ? null : doc.getAMLines(AMEffetType.EFFETS.COUPON);
        return lines == null ? new ArrayList<AMDocLine>() : lines;
    }

    private void init(LMDocument doc) {
        document = doc;
        toCreate = new ArrayList<>();
        for (AMDocLine line : getCouponsLines(doc)) {
            // Any line that already holds a coupon (created, error or degraded) is skipped, so a
            // rebuild never asks the server twice for it.
            if (line.isActif() && line.isApplied() && line.getCreatedCoupon() == null) {
                toCreate.add(line);
            }
        }
        toBurn = new ArrayList<>();
        // All AM lines are scanned, not only COUPON ones, because a coupon to burn can sit on any
        // animation.
        List<AMDocLine> lines = doc.getAMTableName() == null ? null : doc.getAMLines();
        if (lines != null) {
            for (AMDocLine line : lines) {
                AMDocLine.Coupon burn = getCouponToBurn(line);
                // Only coupons still in the created status qualify; setCouponToBurn stores burned,
                // error or degraded, so those lines drop out on the next init.
                if (line.isApplied() && burn != null && burn.getStatut() == AMDocLine.Coupon.CouponStatut.created) {
                    toBurn.add(line);
                }
            }
        }
    }

    private static AMDocLine.Coupon getCouponToBurn(AMDocLine line) {
        JSONObject details = line.getDetails();
        return details.has(COUPON_BURN) ? new AMDocLine.Coupon(GetterUtil.getJson(details, COUPON_BURN)) : null;
    }

    private void setCouponToBurn(AMDocLine line, AMDocLine.Coupon coupon) {
        JSONObject details = line.getDetails();
        try {
            // If put fails, the old details are kept but the line is still saved.
            details.put(COUPON_BURN, coupon.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        line.setDetails(details);
        save(line);
    }

    private void save(AMDocLine line) {
        // CONFLICT_REPLACE overwrites the stored row with the same primary keys.
        DatabaseMaster.getInstance().insert(line.getSqlTableName(), null, line.getContentValuesWithPrimaryKeys(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Lance (ou reprend) la création et le brûlage des coupons du document.
     */
    public void runProcess(LMDocument doc) {
        // Lists are rebuilt when never built or when a different document instance is passed; the
        // same instance keeps them, which is how a run resumes after onNoInternet.
        if (toCreate == null || doc != document) {
            init(doc);
        }
        next();
    }

    /**
     * Termine sans réseau : les coupons restants sont marqués en mode dégradé.
     */
    public void forceNoInternet() {
        if (toCreate == null) {
            // Allows forceNoInternet to be called without any earlier runProcess.
            init(document);
        }
        for (AMDocLine line : toCreate) {
            line.setCreatedCoupon(new AMDocLine.Coupon(null, AMDocLine.Coupon.CouponStatut.degraded, null));
            save(line);
        }
        toCreate.clear();
        for (AMDocLine line : toBurn) {
            // getCouponToBurn is non-null here because init only listed lines that had one; the
            // code is kept and the status becomes degraded.
            setCouponToBurn(line, new AMDocLine.Coupon(getCouponToBurn(line).getCode(), AMDocLine.Coupon.CouponStatut.degraded, null));
        }
        toBurn.clear();
        listener.onDone();
    }

    private void next() {
        if (!toCreate.isEmpty()) {
            // Always works on the head; done removes it, so the next call takes the following
            // line.
            final AMDocLine line = toCreate.get(0);
            LMBHttpRequestNew.generateAMCoupon(document, line.getIdAM(), new LMBHttpRequestNew.createCouponListener() {
                @Override
                public void onSuccess(String codePromo) {
                    done(line, new AMDocLine.Coupon(codePromo));
                }

                @Override
                public void onError(String error) {
                    Log_Dev.am.w(CouponsManagerProcess.class, "generateAMCoupon", "Coupon non créé pour l'AM " + line.getIdAM() + " : " + error);
                    // An error still counts as handled: the line gets a coupon with no code and is
                    // not retried by a later init.
                    done(line, new AMDocLine.Coupon(null, AMDocLine.Coupon.CouponStatut.error, error));
                }

                @Override
                public void onNoInternet() {
                    // Nothing is removed, so the same line is sent again when runProcess resumes.
                    listener.onNoInternet();
                }

                private void done(AMDocLine line, AMDocLine.Coupon coupon) {
                    line.setCreatedCoupon(coupon);
                    save(line);
                    toCreate.remove(line);
                    next();
                }
            });
        } else if (!toBurn.isEmpty()) {
            final AMDocLine line = toBurn.get(0);
            // Code captured before the request so both callbacks record the same value.
            final String code = getCouponToBurn(line).getCode();
            LMBHttpRequestNew.burnCoupon(document, code, new LMBHttpRequestNew.burnCouponListener() {
                @Override
                public void onBurned() {
                    done(new AMDocLine.Coupon(code, AMDocLine.Coupon.CouponStatut.burned, null));
                }

                @Override
                public void onError(String error) {
                    Log_Dev.am.w(CouponsManagerProcess.class, "burnCoupon", "Coupon " + code + " non brûlé : " + error);
                    done(new AMDocLine.Coupon(code, AMDocLine.Coupon.CouponStatut.error, error));
                }

                @Override
                public void onNoInternet() {
                    listener.onNoInternet();
                }

                private void done(AMDocLine.Coupon coupon) {
                    setCouponToBurn(line, coupon);
                    toBurn.remove(line);
                    next();
                }
            });
        } else {
            // Reached once both lists are empty, and at once if there was nothing to do.
            listener.onDone();
        }
    }
}
