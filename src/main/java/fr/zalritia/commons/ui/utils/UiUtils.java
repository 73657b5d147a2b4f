/*
 * Collects view helpers: height animations that open or close a view, sizing a ListView to fit its
 * rows, absolute view coordinates, typeface loading, favourite-device selection with a progress
 * indicator and error popup, and an add-article toast with a sound. expand and collapse share
 * getDropdownAnimationDuration, which sets the animation length from the view's measured height.
 * The favourite helpers wrap the device's callback so the progress indicator is dismissed first,
 * and the caller's listener then runs on the main looper.
 */
package fr.zalritia.commons.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.LMBSVProgressHUD;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.ToastArticle;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.etiquettePrinter.LMBAbstractEtiquettePrinter;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.utils.TouchSoundsUtils;
import fr.zalritia.tpe.PaymentDevice;

import org.apache.commons.lang3.StringUtils;

public class UiUtils {

    /**
     * Permet de faire une animation d'expension d'ouverture de composante sur une view
     */
    public static void expand(final View v, int targetHeight) {
        final int requestedHeight = targetHeight;
        // The view is measured with the requested height as its height spec; the measured value
        // drives the intermediate frames, while the last frame sets the requested value itself.
        v.measure(-1, targetHeight);
        final int targetHeight_ = v.getMeasuredHeight();

        // Starting at height 0 makes the view grow from closed.
        v.getLayoutParams().height = 0;

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = interpolatedTime == 1 ? requestedHeight : (int) (targetHeight_ * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Expansion duration 2ms per dp
        a.setDuration(getDropdownAnimationDuration(v));
        v.startAnimation(a);
        v.requestLayout();
    }

    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        // Without an adapter the list's height is left unchanged.
        if (listAdapter == null)
            return;

        // The list's current width in UNSPECIFIED mode is used as each row's width spec.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View v = null;
        int totalHeight = 0;

        for (int i = 0; i < listAdapter.getCount(); i++) {
            // One row view is passed back as convertView for every position, so all rows may be
            // measured through the same view as the adapter rebinds it.
            v = listAdapter.getView(i, v, listView);

            if (i == 0)
                v.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            v.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += v.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Rows plus one divider between each pair: three rows of 40 px with 2 px dividers give 120
        // + 2 × 2 = 124; an empty adapter gives 0 because the divider count is clamped at 0.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));

        listView.setLayoutParams(params);
    }

    /**
     * Returns the duration of the expand or collapse animation, depending on the measured height. The larger the
     * height, the longer the duration.
     *
     * @param v view expanded or collapsed
     */
    private static long getDropdownAnimationDuration(View v) {
        // The view is measured again here, so the duration reflects its current content.
        v.measure(-1, -2);
        // The measured pixel height is converted to whole dp and doubled: 300 px at density 2 is
        // 150 dp, giving 300 ms.
        return (((int) (v.getMeasuredHeight() / v.getContext().getResources().getDisplayMetrics().density)) * 2);
    }

    /**
     * Permet de faire une animation d'anulation d'ouverture de composante sur une view pour lui redonner une taile de 0
     */
    public static void collapse(final View v) {
        // Read before getDropdownAnimationDuration re-measures the view, so the animation starts
        // from the height the view had when collapse was called.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Height falls linearly to exactly 0 on the last frame; the view keeps its
                // visibility and only gets zero height.
                v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse duration 2ms per dp
        a.setDuration(getDropdownAnimationDuration(v));
        v.startAnimation(a);
    }

    /**
     * Adds each view's left offset up the parent chain until reaching the child of the root view;
     * a null view counts as 0.
     */
    public static int getAbsoluteLeft(View v) {
        if (v == null) {
            return 0;
        }
        if (v.getParent() == v.getRootView())
            return v.getLeft();
        else
            return v.getLeft() + getAbsoluteLeft((View) v.getParent());
    }

    /**
     * Same walk as getAbsoluteLeft, summing top offsets.
     */
    public static int getAbsoluteTop(View v) {
        if (v == null) {
            return 0;
        }
        if (v.getParent() == v.getRootView())
            return v.getTop();
        else
            return v.getTop() + getAbsoluteTop((View) v.getParent());
    }

    /**
     * The view's own right edge plus the parent's absolute left, since getRight is relative to the
     * parent.
     */
    public static int getAbsoluteRight(View v) {
        if (v == null) {
            return 0;
        }
        if (v.getParent() == v.getRootView())
            return v.getRight();
        else
            return v.getRight() + getAbsoluteLeft((View) v.getParent());
    }

    /**
     * The view's own bottom edge plus the parent's absolute top, since getBottom is relative to
     * the parent.
     */
    public static int getAbsoluteBottom(View v) {
        if (v == null) {
            return 0;
        }
        if (v.getParent() == v.getRootView())
            return v.getBottom();
        else
            return v.getBottom() + getAbsoluteTop((View) v.getParent());
    }

    public static class FontsManager {

        /**
         * These fonts load when FontsManager is first used, through CommonsCore.getContext(), so
         * that context must be available by then; a failed load leaves Typeface.DEFAULT.
         */
        public static final Typeface OPENSANS_REGULAR = getFont("OpenSans-Regular.ttf");
        public static final Typeface OPENSANS_SEMIBOLD = getFont("OpenSans-Semibold.ttf");
        public static final Typeface ITALIC = getFont("OpenSans-Italic.ttf");

        public static void setFont(TextView v, Typeface font) {
            // A null font falls back to the regular font.
            if (font != null) v.setTypeface(font);
            else v.setTypeface(OPENSANS_REGULAR);
        }

        protected static Typeface getFont(String fileName) {
            String font = "fonts/" + fileName;
            // A name already under fonts/ is used as given, so fonts/X.ttf and X.ttf resolve to
            // the same asset.
            if (StringUtils.startsWith(fileName, "fonts/")) {
                font = fileName;
            }
            try {
                return Typeface.createFromAsset(CommonsCore.getContext().getAssets(), font);
            }
            catch (Exception e) {
                return Typeface.DEFAULT;
            }
        }
    }

    public static class Printers {
        public static void setFavori(final Context context, LMBAbstractTicketPrinter p, final LMBAbstractTicketPrinter.SetFavoriListener listener) {
            // The progress indicator is shown only when a context is given; both callback paths
            // dismiss it.
            final LMBSVProgressHUD loading = context != null ? new LMBSVProgressHUD(context).showInView(150) : null;
            p.setFavori(new LMBAbstractTicketPrinter.SetFavoriListener() {
                @Override
                public void onSuccess() {
                    if (loading != null) loading.dismiss();
                    // The caller's listener is posted to the main looper, so it runs after the
                    // dismissal and on the UI thread, whatever thread the printer calls back on.
                    if (listener != null)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess();
                            }
                        });
                }

                @Override
                public void onFailure() {
                    // On failure the error popup is shown before the dismissal and before the
                    // listener's onFailure is posted.
                    if (context != null) {
                        MessagePopupNice.show(context, context.getString(R.string.printer_cant_connect), context.getString(R.string.error));
                    }
                    if (loading != null) loading.dismiss();
                    if (listener != null)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure();
                            }
                        });
                }

            });
        }
    }

    public static class PaymentDevices {
        public static void setFavori(final Context context, RCPaymentDevice p, final PaymentDevice.SetFavoriListener listener) {
            // Same flow as Printers.setFavori, with the payment-device error message and a context
            // supplied to the device.
            final LMBSVProgressHUD loading = context != null ? new LMBSVProgressHUD(context).showInView(150) : null;
            p.setFavori(new PaymentDevice.SetFavoriListener() {
                @Override
                public void onSuccess() {
                    if (loading != null) loading.dismiss();
                    if (listener != null)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess();
                            }
                        });
                }

                @Override
                public void onFailure() {
                    if (context != null) {
                        MessagePopupNice.show(context, context.getString(R.string.config_tpe_cant_connect), context.getString(R.string.error));
                    }
                    if (loading != null) loading.dismiss();
                    if (listener != null)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure();
                            }
                        });
                }

                @Override
                public Context getContext() {
                    // The payment device gets its context from the caller's listener, or the given
                    // context without one.
                    return listener != null ? listener.getContext() : context;
                }
            });
        }
    }

    public static void displayToastAddArticle(Activity activity, LMBArticle article) {
        // Defaults to a long toast.
        displayToastAddArticle(activity, article, Toast.LENGTH_LONG);
    }

    public static void displayToastAddArticle(Activity activity, LMBArticle article, int duration) {
        // The touch sound plays before the toast with the article's label is shown.
        TouchSoundsUtils.doSound(activity);
        ToastArticle.makeToast(activity, article.getLibelle(), duration, 0);
    }

    public static void setFont(TextView v, Typeface father) {
        FontsManager.setFont(v, father);
    }

    public static void setDefaultFont(TextView v) {
        // Null selects the regular font in FontsManager.setFont.
        FontsManager.setFont(v, null);
    }

    public static class EtiquettePrinters {
        /**
         * Delegates directly, with no progress indicator, popup or callback, unlike the other
         * setFavori helpers.
         */
        public static void setFavori(LMBAbstractEtiquettePrinter p) {
            p.setFavoris();
        }
    }


}
