/*
 * Shows a dialog in which the user picks a seller from the database and passes that choice to a
 * callback. createAlertDialog builds the view and wires the search box and the buttons. After the
 * dialog is shown, doSomethingAfterShowing loads all sellers on a background task and builds the
 * adapter on the UI thread; launchSearch ignores typing until that adapter exists. The rows and
 * the validate button share vendeurSelected: rows mark it and replace it on click, and validate
 * passes it to OnSwitchVendeur.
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
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.ui.utils.KeyboardUtils;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.display.LinearLayoutAdapter;
import fr.zalritia.core.interfaces.SimpleTextWatcher;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.task.RCAsyncTask;
import fr.zalritia.core.utils.DisplayUtils;

import java.util.List;

public class SwitchVendeurPopup extends IPopup {

    /**
     * Null until the background load posts its result to the UI thread; launchSearch uses it to
     * tell whether the list is ready.
     */
    private VendeurAdapter vendeurAdapter;
    protected ViewGroup mainView;
    protected LayoutInflater inflater;
    /**
     * Starts as the seller given to the constructor. Row clicks replace it; the rows read it to
     * place the check mark and the validate button reads it.
     */
    private LMBVendeur vendeurSelected;
    private OnSwitchVendeur onSwitchVendeur;

    public static SwitchVendeurPopup show(final Activity activity, LMBVendeur vendeurActuel, OnSwitchVendeur onSwitchVendeur){
        SwitchVendeurPopup popup = new SwitchVendeurPopup(vendeurActuel, onSwitchVendeur);
        popup.show(activity);
        return popup;
    }

    public SwitchVendeurPopup(LMBVendeur vendeurActuel, OnSwitchVendeur cb) {
        vendeurSelected = vendeurActuel;
        onSwitchVendeur = cb;
    }

    @Override
    public AlertDialog createAlertDialog(final Context context) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Whichever layout is inflated must contain every view id looked up below, since the code
        // does not check which one it got.
        int layout = CommonsCore.isTabMode() ? R.layout.popup_switch_vendeur : R.layout.p_popup_switch_vendeur;
        this.mainView = (ViewGroup) this.inflater.inflate(layout, null, false);
        alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setView(mainView, 0, 0, 0, 0);

        ((TextView)mainView.findViewById(R.id.popup_title)).setText(CommonsCore.getResourceString(context, R.string.changer_de_vendeur));

        final EditText search = mainView.findViewById(R.id.edt_search_vendeur);
        // TextWatcher callbacks run on the UI thread, so each edit queries the database
        // synchronously there.
        search.addTextChangedListener(new SimpleTextWatcher(){
            @Override
            public void afterTextChanged(Editable editable) {
                launchSearch(search.getText().toString());
            }
        });

        // Dismisses first, then passes the current selection, which is still the constructor's
        // seller if no row was clicked.
        mainView.findViewById(R.id.btn_valider).setOnClickListener(view -> {
            dismiss();
            onSwitchVendeur.onSwitchVendeur(vendeurSelected);
        });

        mainView.findViewById(R.id.cross).setOnClickListener(v -> {
            KeyboardUtils.hideKeyboard(context, search);
            dismiss();
        });

        return alertDialog;
    }

    @Override
    protected void doSomethingAfterShowing() {
        // The full list is read off the UI thread and the view work is posted back, because views
        // may only be touched on the UI thread; this also requires context to be an Activity.
        new RCAsyncTask("Chargement des vendeurs") {
            @Override
            protected Object doInBackground(Object... objects) {
                List vendeurs = UIFront.getListOf(new LMBSimpleSelect(LMBVendeur.class));
                ((Activity)context).runOnUiThread(() -> {
                    // Building the adapter here also empties the container, so any earlier rows
                    // are dropped before the loaded list is shown.
                    vendeurAdapter = new VendeurAdapter((LinearLayout) mainView.findViewById(R.id.container_vendeurs));
                    vendeurAdapter.setItems(vendeurs);
                    vendeurAdapter.notifyDataSetChanged();
                    mainView.findViewById(R.id.progress_bar_switch_vendeur).setVisibility(View.GONE);
                });
                return null;
            }
        }.execute();
    }

    /**
     * Filters by prefix on pseudo. Typing O'B gives the condition pseudo LIKE 'O''B%'; an empty
     * box gives LIKE '%', which matches every seller whose pseudo is non-null.
     */
    private void launchSearch(String searchText) {
        if(vendeurAdapter == null){
            return;
        }
        // Single quotes are doubled so the search text stays inside the SQL literal
        List vendeurs = UIFront.getListOf(new LMBSimpleSelect(LMBVendeur.class, "pseudo LIKE '"+searchText.replace("'", "''")+"%'"));
        // An empty result still replaces the rows, so the list goes blank and the toast explains
        // why.
        if(vendeurs.size() == 0){
            RCToast.makeText(context, CommonsCore.getResourceString(context, R.string.vendeur_not_found));
        }
        vendeurAdapter.setItems(vendeurs);
        vendeurAdapter.notifyDataSetChanged();
    }


    private class VendeurAdapter extends LinearLayoutAdapter {

        public VendeurAdapter(LinearLayout layout) {
            super(layout);
            // Clears whatever the container already held so that only rows from this adapter
            // appear.
            layout.removeAllViews();
        }

        @Override
        public View createView(Object items, int position) {
            return getLayoutInflater().inflate(R.layout.switch_item_line, null);
        }

        @Override
        public void populateView(Object item, final View view, int pos) {
            final LMBVendeur vendeur = (LMBVendeur)item;
            TextView libItem = view.findViewById(R.id.txt_label_item);
            libItem.setText(vendeur.toString());

            // The mark follows key equality rather than object identity, so the row whose key
            // matches the selected seller shows the check mark.
            view.findViewById(R.id.img_selected_item).setVisibility(vendeurSelected != null && vendeur.getKeyValue() == vendeurSelected.getKeyValue() ? View.VISIBLE : View.GONE);

            view.setOnClickListener(new PerformedClickListener(Log_User.Element.POPUP_SWITCH_VENDEUR_CLICK_ON_ITEM, vendeur.getKeyValue()) {
                @Override
                public void performClick(View view) {
                    // Reference check: clicking the row object already selected does nothing.
                    // Otherwise the adapter is notified so the rows redraw and the mark moves.
                    if(vendeurSelected != vendeur){
                        vendeurSelected = vendeur;
                        notifyDataSetChanged();
                    }
                }
            });

            // Applied on each populate, so redrawn rows keep the light-grey press feedback.
            DisplayUtils.addRippleEffect(R.color.gris_clair, view);
        }
    }

    /**
     * Called after the dialog is dismissed, with the seller held when validate was pressed.
     */
    public interface OnSwitchVendeur{
        void onSwitchVendeur(LMBVendeur selected);
    }

}
