/*
 * Shows a small list dialog next to an anchor view, built from a list of AbovePopupLine rows;
 * tapping a row runs that row's listener and then cancels the dialog. The static CURRENT_POPUP
 * keeps one such popup current at a time: when a new popup is shown, the previous one is
 * cancelled, and a dismissed popup clears the reference only if it is still the current one.
 * Subclasses can swap the layout through getLayoutPopup, which must contain a tracking_list
 * ListView. They can also add content in initInfosSupp, which runs after mainView is inflated and
 * before the dialog is shown.
 */
package fr.zalritia.commons.popup.abovePopup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import fr.zalritia.commons.R;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.utils.DisplayUtils;

import java.util.HashMap;
import java.util.List;

public class AbovePopup {

    /**
     * Inflated again on every show call, so subclasses can read it from initInfosSupp for the
     * popup being built.
     */
    protected ViewGroup mainView;
    protected List<AbovePopupLine> lines;
    /**
     * Shared by every AbovePopup. Showing a new popup cancels the one stored here, and a dismiss
     * of the stored popup resets it to null.
     */
    protected static AlertDialog CURRENT_POPUP;
    /**
     * Width in pixels for the list; 0, the default, keeps the width from the layout, and a change
     * only applies to later show calls.
     */
    protected int width;

    public AbovePopup(List<AbovePopupLine> lines) {
        this.lines = lines;
    }

    public void show(final View anchor) {
        show(anchor, false);
    }

    /**
     * byRightX picks which anchor edge the horizontal position starts from; see the offset
     * arithmetic below.
     */
    public void show(final View anchor, final boolean byRightX) {
        final Context context = anchor.getContext();
        final AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.ButtonDialogTheme).create();

        LayoutInflater inflater = LayoutInflater.from(context);
        mainView = (ViewGroup) inflater.inflate(getLayoutPopup(), null, false);

        ListView listView = mainView.findViewById(R.id.tracking_list);
        if (this.width > 0) {
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.width = this.width;
            listView.setLayoutParams(params);
        }

        alertDialog.setView(mainView, 0, 0, 0, 0);
        listView.setAdapter(new AbovePoupuLineAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The clicked position indexes lines directly, matching the adapter, and the
                // listener runs before the dialog is cancelled.
                lines.get(i).getListener().onClick();
                alertDialog.cancel();
            }
        });

        // Window features have to be requested before the dialog is shown, so this comes ahead of
        // show().
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setCancelable(true);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // This identity check stops a late dismiss of an older popup from clearing the
                // reference to a newer one that replaced it in onShow.
                if (CURRENT_POPUP == alertDialog) {
                    CURRENT_POPUP = null;
                }
            }
        });

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        final int x = byRightX ? location[0] + anchor.getWidth() : location[0];
        final int y = location[1];

        final WindowManager.LayoutParams wmlp = alertDialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.TOP | Gravity.START;
        // With gravity TOP|START, x and y are offsets from the top-left corner. For an anchor at
        // (100, 400) that is 80 by 40: without byRightX, x = 100 - 40 = 60 and y = 400 + 20 = 420.
        // With byRightX, x = 180 - 40 = 140, the anchor's horizontal center.
        wmlp.x = x - anchor.getWidth() / 2;
        wmlp.y = y + anchor.getHeight() / 2;

        initInfosSupp(context);

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Any exception from cancelling the previous popup is ignored, so the new dialog
                // still becomes current.
                if (CURRENT_POPUP != null && CURRENT_POPUP.isShowing()) {
                    try {
                        CURRENT_POPUP.cancel();
                    } catch (Exception e) {
                    }
                }
                CURRENT_POPUP = alertDialog;
            }
        });

        alertDialog.show();
    }

    protected int getLayoutPopup() {
        return R.layout.above_popup;
    }

    public void setWidthList(int widthPx) {
        width = widthPx;
    }

    protected void initInfosSupp(Context context) {
    }

    /**
     * Builds each row view once per position and keeps it in cache; the recycled view passed to
     * getView is not reused, and a new adapter, with an empty cache, is created on every show.
     */
    private class AbovePoupuLineAdapter extends BaseAdapter {

        public HashMap<Integer, View> cache;

        public AbovePoupuLineAdapter() {
            this.cache = new HashMap<>();
        }

        @Override
        public int getCount() {
            return lines.size();
        }

        @Override
        public Object getItem(int i) {
            return lines.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Clicks are resolved by position, not by id, so every row shares the id 0.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Log_Kpi log = new Log_Kpi(Log_Kpi.KpiMetrics.TEST_AK, "getView " + i);
            if (cache.containsKey(i)) {
                return cache.get(i);
            }
            AbovePopupLine line = lines.get(i);
            view = line.getView(viewGroup);

            DisplayUtils.addRippleEffect(view);

            cache.put(i, view);
            log.end();
            return view;
        }
    }

}
