/*
 * Shows a dialog in which the user picks a sales zone and passes it to a callback. It reuses the
 * seller-switch layouts and view ids, with its own title and search hint. After showing, all zones
 * load on a background task and the adapter is built on the UI thread. Each edit in the search box
 * then replaces the rows with zones whose lib contains the text. Rows mark and update
 * zoneSelected, and validate passes it on only when it is non-null.
 */
package fr.zalritia.commons.activities.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.communication.IPopup;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.display.LinearLayoutAdapter;
import fr.zalritia.core.interfaces.SimpleTextWatcher;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBZoneVente;
import fr.zalritia.core.task.RCAsyncTask;
import fr.zalritia.core.utils.DisplayUtils;

import java.util.List;

public class SwitchZonePopup extends IPopup {

    private ZoneAdapter zoneAdapter;
    protected ViewGroup mainView;
    protected LayoutInflater inflater;
    private LMBZoneVente zoneSelected;
    /**
     * Final because it is set once in the constructor and only invoked from the validate button.
     */
    private final OnSwitchZone onSwitchZone;

    public static SwitchZonePopup show(Activity activity, LMBZoneVente zoneActuelle, OnSwitchZone onSwitchZone) {
        SwitchZonePopup popup = new SwitchZonePopup(zoneActuelle, onSwitchZone);
        popup.show(activity);
        return popup;
    }

    public SwitchZonePopup(LMBZoneVente zoneActuel, OnSwitchZone cb) {
        zoneSelected = zoneActuel;
        onSwitchZone = cb;
    }

    @Override
    public AlertDialog createAlertDialog(final Context context) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The seller layouts are reused, so the view ids below keep their seller names.
        int layout = CommonsCore.isTabMode() ? R.layout.popup_switch_vendeur : R.layout.p_popup_switch_vendeur;
        this.mainView = (ViewGroup) this.inflater.inflate(layout, null, false);
        alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setView(mainView, 0, 0, 0, 0);

        ((TextView) mainView.findViewById(R.id.popup_title)).setText(CommonsCore.getResourceString(context, R.string.changer_de_zone));

        final EditText search = mainView.findViewById(R.id.edt_search_vendeur);
        // Replaces the layout's seller-oriented hint with a zone one.
        search.setHint(CommonsCore.getResourceString(context, R.string.rechercher_une_zone));
        search.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                launchSearch(search.getText().toString());
            }
        });

        mainView.findViewById(R.id.btn_valider).setOnClickListener(view -> {
            // A selection is required: with none, a warning popup opens and this dialog stays
            // open.
            if(zoneSelected != null){
                dismiss();
                onSwitchZone.onSwitchZone(zoneSelected);
            } else {
                MessagePopupNice.show(context, R.string.error_recherche_zone, R.string.warning);
            }
        });

        mainView.findViewById(R.id.cross).setOnClickListener(v -> {
            // The keyboard is hidden from the search field before dismissing.
            KeyboardUtils.hideKeyboard(context, search);
            dismiss();
        });

        return alertDialog;
    }

    @Override
    protected void doSomethingAfterShowing() {
        // The query runs off the UI thread; building views is posted back, which requires context
        // to be an Activity.
        new RCAsyncTask("Chargement des zones") {
            @Override
            protected Object doInBackground(Object... objects) {
                List zones = UIFront.getListOf(new LMBSimpleSelect(LMBZoneVente.class));
                ((Activity) context).runOnUiThread(() -> {
                    // Creating the adapter empties the shared container, so the loaded zones are
                    // the only rows shown.
                    zoneAdapter = new ZoneAdapter((LinearLayout) mainView.findViewById(R.id.container_vendeurs));
                    zoneAdapter.setItems(zones);
                    zoneAdapter.notifyDataSetChanged();
                    mainView.findViewById(R.id.progress_bar_switch_vendeur).setVisibility(View.GONE);
                });
                return null;
            }
        }.execute();
    }

    /**
     * Matches the text anywhere in lib. Typing d'A gives lib LIKE '%d''A%'; an empty box gives
     * '%%', which matches every zone with a non-null lib.
     */
    private void launchSearch(String searchText) {
        // Typing before the background load finishes is ignored, because there is no adapter to
        // refill yet.
        if (zoneAdapter == null) {
            return;
        }
        // Single quotes are doubled so the search text stays inside the SQL literal
        List zone = UIFront.getListOf(new LMBSimpleSelect(LMBZoneVente.class, "lib LIKE '%" + searchText.replace("'", "''") + "%'"));
        // An empty result still clears the rows; the toast tells the user no zone matched.
        if (zone.size() == 0) {
            RCToast.makeText(context, CommonsCore.getResourceString(context, R.string.zone_not_found));
        }
        zoneAdapter.setItems(zone);
        zoneAdapter.notifyDataSetChanged();
    }


    private class ZoneAdapter extends LinearLayoutAdapter {

        public ZoneAdapter(LinearLayout layout) {
            super(layout);
            // Removes the container's existing children so that only this adapter's rows remain.
            layout.removeAllViews();
        }

        @Override
        public View createView(Object items, int position) {
            return getLayoutInflater().inflate(R.layout.switch_item_line, null);
        }

        @Override
        public void populateView(Object item, final View view, int pos) {
            final LMBZoneVente zone = (LMBZoneVente) item;
            TextView libItem = view.findViewById(R.id.txt_label_item);
            libItem.setText(zone.toString());

            // Marks the row whose key equals the selected zone's key, so the zone given to the
            // constructor is marked once the list loads.
            view.findViewById(R.id.img_selected_item).setVisibility(zoneSelected != null && zone.getKeyValue() == zoneSelected.getKeyValue() ? View.VISIBLE : View.GONE);

            // The click is logged with the zone's text form rather than its key.
            view.setOnClickListener(new PerformedClickListener(Log_User.Element.POPUP_SWITCH_ZONE_CLICK_ON_ITEM, zone.toString()) {
                @Override
                public void performClick(View view) {
                    // Reference check: clicking the row object already selected does nothing.
                    // Otherwise the rows redraw so the mark follows the new zone.
                    if (zoneSelected != zone) {
                        zoneSelected = zone;
                        notifyDataSetChanged();
                    }
                }
            });

            // Reapplied on every populate so that redrawn rows keep the press feedback.
            DisplayUtils.addRippleEffect(R.color.gris_clair, view);
        }
    }

    /**
     * Receives the chosen zone after the dialog is dismissed; it is never called with null.
     */
    public interface OnSwitchZone {
        void onSwitchZone(LMBZoneVente selected);
    }

}
