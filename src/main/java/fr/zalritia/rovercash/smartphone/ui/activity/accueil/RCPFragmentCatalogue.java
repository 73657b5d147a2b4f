/*
 * Phone catalogue fragment that ties the category, brand, promo and new-item views and the search
 * bar to RCOnTouchNav, each with its own initial search mode. A card code opens
 * RCPhoneResearchActivity in BARCODE mode with that code as its search terms. goToPanier calls
 * AfficheurManager.AfficherPanier, then switches RCPhoneAccueilActivity to page 2.
 */
package fr.zalritia.rovercash.smartphone.ui.activity.accueil;

import android.content.Intent;
import android.view.View;

import fr.zalritia.commons.activities.phone.PhoneResearchActivity;
import fr.zalritia.commons.activities.phone.fragment.PFragmentCatalogue;
import fr.zalritia.commons.afficheur.AfficheurManager;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.RCPhoneResearchActivity;

public class RCPFragmentCatalogue extends PFragmentCatalogue {

    @Override
    protected void setOnTouchListeners() {
        // Each view is looked up in the inherited layout_2; if an id is missing, findViewById
        // returns null and the setOnTouchListener call fails.
        View p_catalogue_catalogue = layout_2.findViewById(R.id.p_catalogue_catalogue);
        p_catalogue_catalogue.setOnTouchListener(new RCOnTouchNav(PhoneResearchActivity.RechercheInitiale.INIT_CATEGORIE, getActivity(), searchBar));
        View p_catalogue_btn_brands = layout_2.findViewById(R.id.p_catalogue_brands);
        p_catalogue_btn_brands.setOnTouchListener(new RCOnTouchNav(PhoneResearchActivity.RechercheInitiale.INIT_MARQUE, getActivity(), searchBar));
        View p_catalogue_promo = layout_2.findViewById(R.id.p_catalogue_promo);
        p_catalogue_promo.setOnTouchListener(new RCOnTouchNav(PhoneResearchActivity.RechercheInitiale.INIT_PROMO, getActivity(), searchBar));
        View p_catalogue_new = layout_2.findViewById(R.id.p_catalogue_new);
        p_catalogue_new.setOnTouchListener(new RCOnTouchNav(PhoneResearchActivity.RechercheInitiale.INIT_NEW, getActivity(), searchBar));

    }

    @Override
    protected void setOnTouchListener() {
        // Touching the search bar starts the search in article mode.
        searchBar.setOnTouchListener(new RCOnTouchNav(PhoneResearchActivity.RechercheInitiale.INIT_ARTICLE, getActivity(), searchBar));
    }

    @Override
    public void goToResearchActivity(String cardCode){
        Intent intent = new Intent(getActivity(), RCPhoneResearchActivity.class);
        // The mode is passed as the enum's toString value, and the card code as the search terms.
        intent.putExtra(PhoneResearchActivity.getSelectedSearchMode(), PhoneResearchActivity.RechercheInitiale.BARCODE.toString());
        intent.putExtra(PhoneResearchActivity.getSelectedSearchTerms(), cardCode);
        getActivity().startActivity(intent);
    }

    /**
     * Changes of vendeur are ignored by this fragment.
     */
    @Override
    public void onVendeurChange() {

    }

    @Override
    protected void goToPanier() {
        // AfficherPanier is called before the switch to page 2, the same page used by the
        // directory fragment.
        AfficheurManager.getINSTANCE().AfficherPanier(getActivity());
        RCPhoneAccueilActivity.goToPage(getActivity(), 2);
    }
}
