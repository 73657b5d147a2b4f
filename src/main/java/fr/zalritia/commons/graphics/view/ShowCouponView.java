/*
 * Builds the content of a popup that lists the promo codes and coupons attached to a document and
 * lets the user remove them one by one. getView fills the given parent with either the list or a
 * no-result message. Each row's cross asks for confirmation in a YesNoPopupNice, and on yes the
 * coupon is taken out of the adapter's list, reported to OnCouponDeleteListener and the list is
 * redrawn. The noResult and lstView fields are set in getView and reused by showNoResult, so
 * getView must run before any deletion.
 */
package fr.zalritia.commons.graphics.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.process.amProcess.AMInterraction.AMPopupsManager;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.animationMarketing.AnimationMarketing;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.LMDocumentWithCarac;
import fr.zalritia.core.process.animationMarketing.AMApplicationListener;
import fr.zalritia.core.process.animationMarketing.AMApplicationResult;
import fr.zalritia.core.process.animationMarketing.CheckAnimationMarketingAuto;

import java.util.List;

public class ShowCouponView {

    protected Activity activity;
    private Runnable onDone;
    public static int CODE_SCAN_TICKET = 373;
    private boolean couponDeleted = false;
    private View view;
    private EditText editText;

    /**
     * Called once per confirmed deletion with the removed coupon text; the view itself only
     * removes the coupon from its displayed list.
     */
    public interface OnCouponDeleteListener{
        void onCouponDeleted(String coupon);
    }

    private LMDocument document;
    private OnCouponDeleteListener onCouponDeleteListener;

    public ShowCouponView(Activity activity, LMDocument document, OnCouponDeleteListener onCouponDeleteListener, Runnable onDone){
        this.onCouponDeleteListener = onCouponDeleteListener;
        this.onDone = onDone;
        this.activity = activity;
        this.document = document;
    }

    private View noResult;
    private ListView lstView;

    public View getView(LinearLayout parent){
        View content = activity.getLayoutInflater().inflate(R.layout.show_coupond_popup, parent, false);

        noResult = content.findViewById(R.id.show_coupon_no_result);
        lstView = ((ListView) content.findViewById(R.id.show_coupon_list));

        // Only LMDocumentWithCarac documents carry coupons, so any other document type shows the
        // no-result message, just like one with an empty coupon list.
        if(this.document instanceof LMDocumentWithCarac){
            List<String> coupons = ((LMDocumentWithCarac) this.document).getAMCodesPromoAndCoupon();
            if(coupons.size() > 0){
                CouponAdapter adapter = new CouponAdapter(activity, coupons, (LMDocumentWithCarac)this.document);
                lstView.setAdapter(adapter);
                showNoResult(false);
            }
            else{
                showNoResult(true);
            }
        }
        else{
            showNoResult(true);
        }

        // Existing children of parent are removed so that repeated calls replace the content
        // instead of stacking it; the parent, not the inflated content, is returned.
        parent.removeAllViews();
        parent.addView(content);

        return parent;
    }

    /**
     * Toggles the two views so that exactly one is visible: true shows the message and hides the
     * list, and false does the reverse.
     */
    private void showNoResult(boolean value) {
        noResult.setVisibility(value ? View.VISIBLE : View.GONE);
        lstView.setVisibility(value ? View.GONE : View.VISIBLE);
    }

    private void fin() {
        if(couponDeleted){
            CheckAnimationMarketingAuto.getInstance().checkAMs(AnimationMarketing.Declencheur.saisie_coupon, "ScanTicketView onBarcodeScanned", new AMApplicationListener(16L) {
                @Override
                public void onDone(final AMApplicationResult result) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (result.somethingToPop) {
                                new AMPopupsManager(new Runnable() {
                                    @Override
                                    public void run() {
                                        ShowCouponView.this.onDone.run();
                                    }
                                }).start(activity);
                            }
                            else {
                                ShowCouponView.this.onDone.run();
                            }
                        }
                    });
                }
            });
        }
        else {
            ShowCouponView.this.onDone.run();
        }
    }


    /**
     * Adapter over the coupon strings; it keeps a reference to the list it was given and removes
     * entries from that same list on deletion.
     */
    private class CouponAdapter extends BaseAdapter {

        private Context context;
        private List<String> couponList;
        private LMDocumentWithCarac document;

        CouponAdapter(Context context, List<String> couponList, LMDocumentWithCarac document){
            this.context = context;
            this.couponList = couponList;
            this.document = document;
        }

        @Override
        public int getCount() {
            return couponList.size();
        }

        @Override
        public Object getItem(int i) {
            return couponList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids shift when an earlier coupon is removed.
            return i;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View row = convertView;
            final String couponStr = couponList.get(position);

            // Recycled rows are reused as they are; the text and click listener are set on every
            // call so that a recycled row never keeps a previous coupon.
            if (row == null) {
                row = LayoutInflater.from(context).inflate(R.layout.coupon_line, null, false);
            }

            ((TextView)row.findViewById(R.id.coupon)).setText(couponStr);
            // Deletion is not immediate: the cross only opens a yes/no confirmation built from
            // localized strings.
            row.findViewById(R.id.cross).setOnClickListener(new PerformedClickListener(Log_User.Element.POPUP_COUPON_DELETE, couponStr) {
                @Override
                public void performClick(final View v) {
                    String text = context.getString(R.string.delete_coupont, couponStr);
                    String title = context.getString(R.string.delete);
                    YesNoPopupNice popup = new YesNoPopupNice(text, title);
                    popup.setYesButtonText(context.getString(R.string.yes));
                    popup.setNoButtonText(context.getString(R.string.no));
                    popup.setOnValidateListener(new YesNoPopupNice.OnPopupValidatedListener() {
                        @Override
                        public void onPopupValidated(boolean response) {
                            // The answer is logged whether it is yes or no; nothing else changes
                            // on no.
                            Log_User.logClick(Log_User.Element.POPUP_COUPON_VALIDATE_DELETE, response);
                            if(response){
                                // Removes the entry at the position captured when this row was
                                // bound, then notifies the listener and redraws. When the last
                                // coupon goes, for example one of one, the list is swapped for the
                                // no-result message.
                                couponList.remove(position);
                                onCouponDeleteListener.onCouponDeleted(couponStr);
                                notifyDataSetChanged();
                                if(couponList.isEmpty()){
                                    showNoResult(true);
                                }
                            }
                        }
                    });
                    popup.show(context);
                }
            });
            return row;
        }
    }
}
