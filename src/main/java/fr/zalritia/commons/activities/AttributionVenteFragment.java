/*
 * Reuses the zone assignment layout, with its zone spinners hidden, to pick a seller for the
 * current document and for each sale line held by DocHolder. initContent runs on the first build
 * and on every refresh. It reads the document seller, rebuilds the list of sale lines and two maps
 * from line key to seller id, and wires the Valider button. The row adapter and the seller popups
 * only write into the staged map. The Valider handler compares that map with the initial one,
 * applies the document seller and the changed line sellers, then reports code 213 to the
 * OnDataRefresh.
 */
package fr.zalritia.commons.activities;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.popup.SwitchVendeurPopup;
import fr.zalritia.commons.graphics.LMBRefreshData;
import fr.zalritia.commons.graphics.LMBRefreshFragments;
import fr.zalritia.commons.graphics.OnDataRefresh;
import fr.zalritia.commons.utils.PerformedClickListener;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.document.LMBDocLineVente;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Screen assigning the current sale to a seller: the seller of the document and the seller of each
 * sale line, with a last row giving one seller to every line. It mirrors AttributionZoneFragment:
 * every choice is staged and only written to the document and its lines on Valider, which then
 * asks the host to show the basket again (refresh code 213).
 */
public class AttributionVenteFragment extends LMBRefreshFragments {

    /**
     * Refresh code passed to the host's OnDataRefresh after Valider has applied the choices.
     */
    public static final int CODE_ATTRIBUTION_VALIDEE = 213;

    private ViewGroup layout;
    private ListView listAttribution;
    private Button btnValider;
    private TextView txtChangerVendeur;

    /**
     * Seller staged for the document; while it is null, Valider leaves the document seller as it
     * is.
     */
    private LMBVendeur vendeurSelected;
    private List<LMBDocLineVente> listDocVente;
    /** Staged seller per line, keyed by line key; only changed lines are written back. */
    private HashMap<Long, Long> mapVendeursTemp;
    /**
     * Seller of each line as read at the last initContent, keyed by line key, with -1 for a line
     * without seller detail; Valider writes a line only when its staged id differs from this one.
     */
    private HashMap<Long, Long> mapVendeursInitiaux;

    public AttributionVenteFragment(Activity activity, ViewGroup container, OnDataRefresh dataRefresh) {
        super(activity, container, 1, dataRefresh);
    }

    @Override
    public View initView() {
        // The layout is inflated only here; refresh reuses it and only refills its content.
        layout = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_attribution_zone_fragment, container, false);
        initContent();
        return layout;
    }

    @Override
    public Integer getIdFragment() {
        return ATTRIBUTION_VENTE_FRAGMENT_ID;
    }

    @Override
    public void refresh(LMBRefreshData data) {
        // A refresh drops staged choices, since initContent rebuilds both maps from the lines'
        // current sellers.
        initContent();
    }

    private void initContent() {
        // The zone spinner of the shared layout is hidden because sellers are chosen through
        // popups.
        layout.findViewById(R.id.spinner_zones).setVisibility(View.GONE);
        txtChangerVendeur = layout.findViewById(R.id.txt_changer_zone);
        listAttribution = layout.findViewById(R.id.liste_lignes_vente);
        btnValider = layout.findViewById(R.id.btn_valider_modification);
        layout.findViewById(R.id.layout_edition_zone_lignes).setVisibility(View.VISIBLE);

        initVendeurDocument();
        refreshLines();
        initListeners();
    }

    private void initVendeurDocument() {
        // Without a current document no seller is staged and the text shows the "select" string.
        vendeurSelected = DocHolder.getInstance().isNotNull() ? DocHolder.getInstance().getCurrentDoc().getVendeur() : null;
        txtChangerVendeur.setText(vendeurSelected != null ? vendeurSelected.getNomComplet() : CommonsCore.getResourceString(activity, R.string.select));
        // The popup opens on the seller staged at tap time; a choice only updates the staged
        // seller and the text, and the document is untouched until Valider.
        txtChangerVendeur.setOnClickListener(v -> SwitchVendeurPopup.show(activity, vendeurSelected, selected -> {
            Log_User.logClick(Log_User.Element.PANIER_FRAGMENT_ATTRIBUTION_VENTE_CLICK_VALIDER_VENDEUR, selected);
            vendeurSelected = selected;
            txtChangerVendeur.setText(selected.getNomComplet());
        }));
    }

    private void refreshLines() {
        listDocVente = new ArrayList<>();
        mapVendeursTemp = new HashMap<>();
        mapVendeursInitiaux = new HashMap<>();
        // Items that are not sale lines are skipped, so the list and both maps only cover
        // LMBDocLineVente entries.
        List list = DocHolder.getInstance().getContentList();
        for (Object item : list) {
            if (item instanceof LMBDocLineVente) {
                LMBDocLineVente line = (LMBDocLineVente) item;
                listDocVente.add(line);
                // Only the first seller detail of a line counts, and a line with a null or empty
                // detail gets -1; a line whose details hold sellers 7 then 9 is staged as 7.
                long idVendeur = line.getDetailVendeur() == null || line.getDetailVendeur().isEmpty()
                        ? -1L : line.getDetailVendeur().get(0).getIdVendeur();
                mapVendeursTemp.put(line.getKeyValue(), idVendeur);
                // Both maps start equal, so a line whose seller is never changed is not written on
                // Valider.
                mapVendeursInitiaux.put(line.getKeyValue(), idVendeur);
            }
        }
        listAttribution.setAdapter(new LineAssignationAdapter());
    }

    private void initListeners() {
        btnValider.setOnClickListener(new PerformedClickListener(Log_User.Element.PANIER_FRAGMENT_ATTRIBUTION_VENTE_CLICK_VALIDER) {
            @Override
            public void performClick(View v) {
                // The document seller is only set when one is staged and a document is still held.
                if (vendeurSelected != null && DocHolder.getInstance().isNotNull()) {
                    DocHolder.getInstance().getCurrentDoc().setVendeur(vendeurSelected);
                }
                for (LMBDocLineVente line : listDocVente) {
                    Long idVendeur = mapVendeursTemp.get(line.getKeyValue());
                    // A line is written when its staged seller is set (not -1) and differs from
                    // the initial one: initial 4 and staged 4 is skipped, staged 6 calls
                    // setDetailVendeurGlobal(6). A staged -1 never clears a seller.
                    if (idVendeur != null && idVendeur != -1L && !idVendeur.equals(mapVendeursInitiaux.get(line.getKeyValue()))) {
                        line.setDetailVendeurGlobal(idVendeur);
                    }
                }
                Toast.makeText(activity.getBaseContext(), activity.getResources().getString(R.string.modifications_validees), Toast.LENGTH_SHORT).show();
                // The refresh is sent after all writes, so the host gets the already updated
                // document.
                onDataRefresh.onDataRefresh(new LMBRefreshData(CODE_ATTRIBUTION_VALIDEE));
            }
        });
    }

    /**
     * Null and -1 both mean no seller and give null; any other id is loaded from the database on
     * each call, that is on each row bind.
     */
    private static LMBVendeur getVendeur(Long idVendeur) {
        if (idVendeur == null || idVendeur == -1L) {
            return null;
        }
        return (LMBVendeur) UIFront.getById(new LMBSimpleSelectById(LMBVendeur.class, idVendeur));
    }

    /** One row per sale line, plus a last row that gives one seller to every line. */
    private class LineAssignationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One extra position for the "assign all" row at the end: with 3 lines the count is 4
            // and position 3 is that row.
            return listDocVente.size() + 1;
        }

        @Override
        public Object getItem(int i) {
            // The "assign all" row has no item and gives null.
            return i < listDocVente.size() ? listDocVente.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            // A new row is inflated on each call and the recycled view is ignored, so views and
            // listeners are rebuilt on every bind.
            View row = LayoutInflater.from(getActivity()).inflate(R.layout.accueil_attribution_liste_zone, parent, false);
            row.findViewById(R.id.spinner_zones).setVisibility(View.GONE);
            TextView txtNomArticle = row.findViewById(R.id.nom_article);
            TextView txtQuantite = row.findViewById(R.id.quantite_prix_article);
            TextView txtVendeur = row.findViewById(R.id.txt_changer_zone);

            if (i < listDocVente.size()) {
                final LMBDocLineVente line = listDocVente.get(i);
                txtNomArticle.setText(line.getArticle().getLibelle());
                // The quantity is truncated to an int and followed by the discounted amount with
                // its currency.
                txtQuantite.setText(line.getQuantity().intValue() + " x " + LMBPriceDisplay.getDisplayablePriceWithDevise(line.getMontantAvecRemise()));
                // The seller shown comes from the staged map, so a choice not yet validated
                // already appears on the row.
                final LMBVendeur vendeurLigne = getVendeur(mapVendeursTemp.get(line.getKeyValue()));
                txtVendeur.setText(vendeurLigne != null ? vendeurLigne.getNomComplet() : CommonsCore.getResourceString(activity, R.string.select));
                txtVendeur.setOnClickListener(v -> SwitchVendeurPopup.show(activity, vendeurLigne, selected -> {
                    Log_User.logClick(Log_User.Element.PANIER_FRAGMENT_ATTRIBUTION_VENTE_SPINNER_VENDEUR_SELECTED, selected);
                    // Staging stores the chosen seller's key, and notifyDataSetChanged redraws the
                    // rows so the new name shows.
                    mapVendeursTemp.put(line.getKeyValue(), selected.getKeyValue());
                    notifyDataSetChanged();
                }));
            } else {
                txtNomArticle.setText(activity.getResources().getString(R.string.tout_attribuer_a));
                txtQuantite.setVisibility(View.GONE);
                // This row always shows "select", since no single seller is staged for all lines.
                txtVendeur.setText(CommonsCore.getResourceString(activity, R.string.select));
                // The popup opens on the document's staged seller, but a choice overwrites the
                // staged seller of every line, not the document seller.
                txtVendeur.setOnClickListener(v -> SwitchVendeurPopup.show(activity, vendeurSelected, selected -> {
                    Log_User.logClick(Log_User.Element.PANIER_FRAGMENT_ATTRIBUTION_VENTE_SPINNER_ALL_LINES_SELECTED, selected);
                    for (LMBDocLineVente line : listDocVente) {
                        mapVendeursTemp.put(line.getKeyValue(), selected.getKeyValue());
                    }
                    notifyDataSetChanged();
                }));
            }
            return row;
        }
    }
}
