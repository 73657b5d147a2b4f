/*
 * Lets the user set the sales zone of the current document and, when the ZONE_VENTE_LIGNE_ACTIF
 * setting is on, a zone for each sale line. initContent loads every zone, then shows the document
 * zone and builds the line list. Picks from the popups are only held in zoneSelected and
 * mapZonesTemp, which maps a line key to a zone id. Nothing is written to the document or its
 * lines until the validate button is pressed; it then copies these values across and fires a
 * refresh. refresh() re-runs initContent, so it rebuilds the whole screen from the document as it
 * stands.
 */
package fr.zalritia.commons.activities;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.popup.SwitchZonePopup;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.LMBRefreshFragments;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.graphics.spinners.SpinnerReselect;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBZoneVente;
import fr.zalritia.core.model.document.LMBDocLineVente;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AttributionZoneFragment extends LMBRefreshFragments {

    private ViewGroup layout;
    private View layoutEditionZoneLignes;
    private ListView listAttribution;
    private Button btnValider;

    /**
     * Every sale zone from the database, reloaded by each initContent; the per-line rows look up
     * zones by their position in this list.
     */
    private List<LMBZoneVente> zones;
    private Spinner spinnerZones;
    /**
     * Zone chosen for the document but not yet validated; it stays null when the document's zone
     * id matches no loaded zone, and validation then leaves the document zone alone.
     */
    private LMBZoneVente zoneSelected;
    private TextView txtChangerZone;
    /**
     * Sale lines of the current content; null until initZoneLignes runs with the line setting on,
     * which is why the validate loop checks it for null.
     */
    private List<LMBDocLineVente> listDocVente;

    /**
     * Pending zone id for each line key; it is only created when line editing is on, and every row
     * reads its zone from here rather than from the line.
     */
    private HashMap<Long, Long> mapZonesTemp;

    public AttributionZoneFragment(Activity activity, ViewGroup container, OnDataRefresh dataRefresh) {
        super(activity, container, 1, dataRefresh);
    }

    @Override
    public View initView() {
        layout = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_attribution_zone_fragment, container, false);
        initContent();
        return layout;
    }

    @Override
    public Integer getIdFragment() {
        return ATTRIBUTION_VENTE_FRAGMENT_ID;
    }

    private void initContent() {
        spinnerZones = layout.findViewById(R.id.spinner_zones);
        txtChangerZone = layout.findViewById(R.id.txt_changer_zone);
        layoutEditionZoneLignes = layout.findViewById(R.id.layout_edition_zone_lignes);
        listAttribution = layout.findViewById(R.id.liste_lignes_vente);
        btnValider = layout.findViewById(R.id.btn_valider_modification);

        // Loaded before initZoneDocument and initZoneLignes because both search this list.
        zones = UIFront.getListOf(new LMBSimpleSelect(LMBZoneVente.class));
        initZoneDocument();
        initZoneLignes();
        initListeners();
    }

    @Override
    public void refresh(LMBRefreshData data) {
        // Rebuilds from the stored document, so line choices that were never validated are
        // replaced by each line's saved zone.
        initContent();
    }

    private void initZoneDocument(){
        long currentZone = DocHolder.getInstance().getCurrentDoc().getIdZone();
        // The spinner stays hidden; the zone is picked through the text view and its popup
        // instead.
        spinnerZones.setVisibility(View.GONE);

        // The first zone whose key equals the document zone wins; if none matches, the label and
        // zoneSelected keep whatever an earlier build set.
        for(int i = 0; i < zones.size(); i++){
            if(zones.get(i).getKeyValue() == currentZone){
                zoneSelected = zones.get(i);
                txtChangerZone.setText(zones.get(i).toString());
                break;
            }
        }

        // The popup callback only updates the pending choice and the label; the document changes
        // only on validation.
        txtChangerZone.setOnClickListener(v -> {
            SwitchZonePopup.show(activity, zoneSelected, zone -> {
                zoneSelected = zone;
                txtChangerZone.setText(zone.toString());
            });
        });
    }

    private void initZoneLignes(){
        // With the setting off, the line section keeps its layout visibility, and listDocVente and
        // mapZonesTemp are left as they were.
        if(MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ZONE_VENTE_LIGNE_ACTIF)){
            layoutEditionZoneLignes.setVisibility(View.VISIBLE);
            mapZonesTemp = new HashMap<>();
            refreshLines();
        }
    }

    private void refreshLines(){
        // The map is not cleared here; each current line key simply has its entry overwritten with
        // the line's stored zone.
        listDocVente = new ArrayList<>();
        List list = DocHolder.getInstance().getContentList();
        for(int i = 0; i < list.size(); i++){
            // The content list can hold other item types, and only LMBDocLineVente entries take
            // part in zone assignment.
            if(list.get(i) instanceof LMBDocLineVente){
                LMBDocLineVente line = (LMBDocLineVente) list.get(i);
                listDocVente.add(line);
                mapZonesTemp.put(line.getKeyValue(), line.getIdZone());
            }
        }
        listAttribution.setAdapter(new LineAssignationAdapter());
    }

    private void initListeners(){
        btnValider.setOnClickListener(new PerformedClickListener(Log_User.Element.PANIER_FRAGMENT_ATTRIBUTION_VENTE_CLICK_VALIDER) {
            @Override
            public void performClick(View v) {
                // The document zone is written only when a zone was picked and a document is held.
                if(zoneSelected != null && DocHolder.getInstance().isNotNull()){
                    DocHolder.getInstance().getCurrentDoc().setIdZone(zoneSelected.getKeyValue());
                }
                for(int i = 0; listDocVente != null && i < listDocVente.size(); i++){
                    // Each line in listDocVente got a map entry in refreshLines, so this lookup
                    // finds a value for every line.
                    listDocVente.get(i).setIdZone(mapZonesTemp.get(listDocVente.get(i).getKeyValue()));
                }
                Toast.makeText(activity.getBaseContext(), activity.getResources().getString(R.string.modifications_validees), Toast.LENGTH_SHORT).show();

                // Notifies the owner with refresh data built from 213 so that other views can
                // reload.
                onDataRefresh.onDataRefresh(new LMBRefreshData(213));
            }
        });
    }

    private class LineAssignationAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // One extra row for the "assign all" row, which always comes last; with 3 lines,
            // positions 0 to 2 are lines and position 3 is the full-assignment row.
            return listDocVente.size() + 1;
        }

        @Override
        public Object getItem(int i) {
            // Rows are built directly from listDocVente, so the item and id methods carry no data.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            // A fresh row is inflated on every call instead of reusing view, so each row's
            // listeners are bound again for its current line.
            View layoutLigne = LayoutInflater.from(getActivity()).inflate(R.layout.accueil_attribution_liste_zone, null, false);
            if(i < listDocVente.size()) {
                return generateLineAssignationView(layoutLigne, listDocVente.get(i));
            } else {
                return generateFullAssignationLine(layoutLigne);
            }
        }

        private View generateLineAssignationView(View view, LMBDocLineVente line){
            TextView txtNomArticle = view.findViewById(R.id.nom_article);
            TextView txtQuantiteArticle = view.findViewById(R.id.quantite_prix_article);
            SpinnerReselect spinnerZoneLigne = view.findViewById(R.id.spinner_zones);
            TextView txtChangerZone = view.findViewById(R.id.txt_changer_zone);

            txtNomArticle.setText(line.getArticle().getLibelle());
            txtQuantiteArticle.setText(line.getQuantity().intValue()+" x "+LMBPriceDisplay.getDisplayablePriceWithDevise(line.getMontantAvecRemise()));

            // Reads the pending zone from the map, so unvalidated choices survive a
            // notifyDataSetChanged redraw.
            long idZoneLigne = mapZonesTemp.get(line.getKeyValue());
            // -1 marks that the line's zone id matched no loaded zone.
            int curSelect = -1;
            for(int i = 0; i < zones.size(); i++){
                if(idZoneLigne == zones.get(i).getKeyValue()){
                    curSelect = i;
                    break;
                }
            }

            spinnerZoneLigne.setVisibility(View.GONE);
            // When a match is found, the popup opens with that zone preselected; otherwise it
            // opens with no preselection, but picking still records the new zone.
            if(curSelect >= 0){
                txtChangerZone.setText(zones.get(curSelect).toString());
                int curSelectFinal = curSelect;
                txtChangerZone.setOnClickListener(v -> {
                    // The preselected zone is the one captured when this row was built;
                    // selectNewZone does not redraw the list, so it changes only when the list is
                    // next rebuilt.
                    SwitchZonePopup.show(activity, zones.get(curSelectFinal), zone -> {
                        txtChangerZone.setText(zone.toString());
                        selectNewZone(line.getKeyValue(), zone.getKeyValue());
                    });
                });
            } else {
                txtChangerZone.setOnClickListener(v -> {
                    SwitchZonePopup.show(activity, null, zone -> {
                        txtChangerZone.setText(zone.toString());
                        selectNewZone(line.getKeyValue(), zone.getKeyValue());
                    });
                });
            }

            return view;
        }

        /**
         * Logs the pick and then records it in the pending map; the row's label has already been
         * updated by the caller.
         */
        private void selectNewZone(long keyLigne, long keyZone){
            Log_User.logClick(Log_User.Element.PANIER_FRAGMENT_ATTRIBUTION_ZONE_SPINNER_ZONE_SELECTED, keyZone);

            mapZonesTemp.put(keyLigne, keyZone);
        }

        /**
         * Spinner positions are offset by a leading placeholder row: position 0 does nothing, and
         * position p assigns zones[p-1], so position 2 gives every line zones[1].
         */
        private final AdapterView.OnItemSelectedListener onAllLinesAssignated = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log_User.logClick(Log_User.Element.PANIER_FRAGMENT_ATTRIBUTION_ZONE_SPINNER_ALL_LINES_SELECTED, position);
                if(position == 0) return;//C'est la première ligne vide avec le "Toutes les lignes"

                for(int i = 0; i < listDocVente.size(); i++){
                    mapZonesTemp.put(listDocVente.get(i).getKeyValue(), zones.get(position-1).getKeyValue());
                }
                notifyDataSetChanged();

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        };

        /**
         * Builds the last row, which assigns one zone to all lines at once; the quantity text and
         * the spinner are hidden.
         */
        private View generateFullAssignationLine(View view){
            TextView txtNomArticle = view.findViewById(R.id.nom_article);
            TextView txtQuantiteArticle = view.findViewById(R.id.quantite_prix_article);
            SpinnerReselect spinnerZoneLigne = view.findViewById(R.id.spinner_zones);
            TextView txtChangerZone = view.findViewById(R.id.txt_changer_zone);


            txtNomArticle.setText(activity.getResources().getString(R.string.tout_attribuer_a));
            txtQuantiteArticle.setVisibility(View.GONE);
            spinnerZoneLigne.setVisibility(View.GONE);
            // Fetches the document's zone by id, only so that the popup can open with it
            // preselected.
            LMBZoneVente zoneDocument = (LMBZoneVente) UIFront.getById(new LMBSimpleSelectById(LMBZoneVente.class, DocHolder.getInstance().getNonNullCurrentDoc().getIdZone()));
            // Shows a generic "select" label rather than a zone name, since the lines may hold
            // different zones.
            txtChangerZone.setText(CommonsCore.getResourceString(activity, R.string.select));
            txtChangerZone.setOnClickListener(v -> {
                SwitchZonePopup.show(activity, zoneDocument, zone -> {
                    Log_User.logClick(Log_User.Element.PANIER_FRAGMENT_ATTRIBUTION_ZONE_SPINNER_ALL_LINES_SELECTED, zone);
                    // Overwrites every line's pending zone; notifyDataSetChanged then rebuilds
                    // each row from the map so that it shows the new zone.
                    for(int i = 0; i < listDocVente.size(); i++){
                        mapZonesTemp.put(listDocVente.get(i).getKeyValue(), zone.getKeyValue());
                    }
                    notifyDataSetChanged();
                });
            });

            return view;
        }
    }
}
