/*
 * Same list popup as TrackingPopup with the white layouts, but placed where a touch happened. The
 * constructor keeps the context, the lines and the touch's raw screen coordinates; show() builds
 * an undimmed, title-less dialog with its top-left corner at that point. Tapping a line runs its
 * action, if any, and cancels the dialog. A static CURRENT_POPUP shared by all instances of this
 * class closes the previous popup when a new one appears.
 */
package fr.zalritia.commons.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TrackingPopupWhite {

    private Context context;
    /**
     * Separate from TrackingPopup's field, so a white popup only replaces another white popup.
     */
    private static AlertDialog CURRENT_POPUP;
    private List<TrackingPopupLine> trackingPopupLines;
    private View clickedView;
    private int x;
    private int y;

    /**
     * Reads the touch's raw screen coordinates once, truncated to int, so 152.7 becomes 152. The
     * MotionEvent itself is not kept.
     */
    public TrackingPopupWhite(Context context, MotionEvent touchEvent, List<TrackingPopupLine> trackingPopupLines) {
        this.context = context;
        this.trackingPopupLines = trackingPopupLines;
        x = (int) touchEvent.getRawX();
        y = (int) touchEvent.getRawY();
    }

    public void show(){
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final AlertDialog alertDialog = builder.create();

        RelativeLayout ll_tracking = (RelativeLayout) inflater.inflate(R.layout.popup_tracking_white, null, false);
        ListView mListView = (ListView)ll_tracking.findViewById(R.id.tracking_list);

        alertDialog.setView(ll_tracking, 0,0,0,0);
        TrackingListAdapter trackingListAdapter = new TrackingListAdapter(context, trackingPopupLines);
        mListView.setAdapter(trackingListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The item click indexes trackingPopupLines directly, because the adapter's
                // getItem returns null.
                if(trackingPopupLines.get(i).getAction() != null){
                    trackingPopupLines.get(i).getAction().onClick();
                }
                // Cancelling after the action also triggers the dismiss listener below.
                alertDialog.cancel();
            }
        });
        // Must come before show() so the dialog is built without a title bar.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // No dimming, so the screen stays readable around the popup.
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setCancelable(true);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // A dismissal clears the tracker only for the dialog still registered, so a newer
                // popup that replaced it stays tracked.
                if (CURRENT_POPUP == alertDialog) {
                    CURRENT_POPUP = null;
                }
            }
        });

        WindowManager.LayoutParams wmlp = alertDialog.getWindow().getAttributes();
        // TOP|LEFT makes x and y the top-left offsets. Because they are raw screen coordinates, a
        // touch at (200, 450) opens the dialog's corner there.
        wmlp.gravity = Gravity.TOP | Gravity.LEFT;

        wmlp.x = x;   //x position
        wmlp.y = y;   //y position

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The older popup is cancelled only if it is still showing. An exception from that
                // cancel is swallowed so this dialog still becomes current.
                if(CURRENT_POPUP != null && CURRENT_POPUP.isShowing()){
                    try {
                        CURRENT_POPUP.cancel();
                    } catch (Exception e){}
                }
                CURRENT_POPUP = alertDialog;
            }
        });
        alertDialog.show();
    }

    private class TrackingListAdapter extends BaseAdapter{
        private List<TrackingPopupLine> items;
        private Context context;
        private LayoutInflater inflater;

        public TrackingListAdapter(Context context, List<TrackingPopupLine> items){
            this.items = items;
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Inflates tracking_line_white afresh for each row and ignores the view argument.
            LinearLayout ll_tracking_line = (LinearLayout) inflater.inflate(R.layout.tracking_line_white, null, false);

            ImageView ic_icon = (ImageView) ll_tracking_line.findViewById(R.id.icon);
            // Missing icons and blank labels leave the row's layout defaults in place.
            if(items.get(position).getIcon() != null) {
                ic_icon.setImageDrawable(items.get(position).getIcon());
            }

            TextView txt_libelle = (TextView) ll_tracking_line.findViewById(R.id.libelle);
            if(StringUtils.isNotBlank(items.get(position).getLibelle())){
                txt_libelle.setText(items.get(position).getLibelle());
            }

            return ll_tracking_line;
        }
    }
}
