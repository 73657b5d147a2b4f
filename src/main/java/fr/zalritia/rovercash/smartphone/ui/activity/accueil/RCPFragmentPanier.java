/*
 * Adapts the shared phone basket fragment to this app. Navigation actions open concrete phone
 * activities, or move the home screen's pager through RCPhoneAccueilActivity.goToPage. Scans pass
 * through an optional EPC-to-EAN conversion before the article search. The basket options popup
 * gains extra entries, and each entry's callback closes popupOptionsPanier and then calls
 * onDataRefresh with a code. The refresh code is 213 in most cases, with 214, 741 and 742 used
 * where noted.
 */
package fr.zalritia.rovercash.smartphone.ui.activity.accueil;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import fr.zalritia.commons.activities.encaissement.displayDatas.Encaissement;
import fr.zalritia.commons.activities.panier.OptionLine;
import fr.zalritia.commons.activities.panier.PanierOptionsManager;
import fr.zalritia.commons.activities.phone.PhoneAddRemiseActivity;
import fr.zalritia.commons.activities.phone.PhoneResearchActivity;
import fr.zalritia.commons.activities.phone.fragment.PFragmentPanier;
import fr.zalritia.commons.ui.RefreshContent;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.utils.EpcUtils;
import fr.zalritia.rovercash.FlavorManager;
import fr.zalritia.rovercash.RCDocHolder;
import fr.zalritia.rovercash.panier.RCPanierOptionsManager;
import fr.zalritia.rovercash.smartphone.ui.activity.RCPhoneAnimationMarketingActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.RCPhoneResearchActivity;
import fr.zalritia.rovercash.tablet.ui.activity.accueil.PhoneAttributionVenteActivity;
import fr.zalritia.rovercash.tablet.ui.activity.accueil.PhoneZoneVenteActivity;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RCPFragmentPanier extends PFragmentPanier {

    /**
     * Called by the scan listener from getOnDisplayScan. In EPC search mode the tag string is
     * replaced by its EAN. If that conversion throws, the stack trace is printed and the raw
     * scanned string is searched unchanged. The search is always tagged with the scanned input
     * mode.
     */
    private void scan(String scan, boolean isModeEpcSearch) {
        if (isModeEpcSearch) {
            try {
                scan = EpcUtils.getEAN(scan);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        executeArticleSearch(scan, LMDocument.SourceAddArticle.ModeSaisie.scanned);
    }

    @Override
    protected void goToAttribution(ViewGroup zoneClickable) {
        Intent intent = new Intent(getActivity(), PhoneAttributionVenteActivity.class);
        startActivity(intent);
    }

    @Override
    protected void goToZones(ViewGroup zoneClickable) {
        Intent intent = new Intent(getActivity(), PhoneZoneVenteActivity.class);
        startActivity(intent);
    }

    @Override
    protected void goToCatalogue() {
        // Pager index 1 is the catalogue page. goToPage does nothing unless the hosting activity
        // is an RCPhoneAccueilActivity.
        RCPhoneAccueilActivity.goToPage(getActivity(), 1);
    }

    @Override
    protected void goToAnnuaire() {
        // Pager index 0 is the directory page. It has the same host-type condition as
        // goToCatalogue.
        RCPhoneAccueilActivity.goToPage(getActivity(), 0);
    }

    @Override
    protected void refreshActivityContent(Activity activity) {
        // Only activities implementing RefreshContent are refreshed; any other host is left
        // untouched. RCPhoneAccueilActivity implements it and delegates to its helper's
        // refreshActivityContent.
        if (activity instanceof RefreshContent) {
            ((RefreshContent) activity).refresh();
        }
    }

    @Override
    protected OnDisplayScan getOnDisplayScan() {
        return new OnDisplayScan() {
            @Override
            public void onDisplayScan(String scan) {
                // The EPC mode setting is read on every scan, so a change takes effect at the next
                // scan without recreating this listener.
                scan(scan, RoverCashVariableInstance.EPC_SEARCH_MODE.get());
            }
        };
    }

    @Override
    protected void openRemise(LMBVendeur superviseurProspect, boolean isGlobale){
        Intent intent = new Intent(getActivity(), PhoneAddRemiseActivity.class);
        // The target is sent as the enum constant's name, for example "globale" when isGlobale is
        // true and "lignes" otherwise, so the receiver must look it up by name.
        intent.putExtra("remise_target", (isGlobale ? PhoneAddRemiseActivity.RemiseTarget.globale : PhoneAddRemiseActivity.RemiseTarget.lignes).name());
        // This overload compiles only because LMBVendeur is Serializable or Parcelable, which
        // makes the supervisor travel inside the intent.
        intent.putExtra("superviseur", superviseurProspect);
        startActivity(intent);
    }

    @Override
    protected Class getClassAMActivity() {
        return RCPhoneAnimationMarketingActivity.class;
    }

    @Override
    public void goToResearchActivity(LMDocument.SourceAddArticle sourceAddArticle) {
        // Opens the research screen in initial article mode, prefilled with the typed value.
        // nonNull gives a usable source for the terms and JSON extras even when sourceAddArticle
        // is null, while add receives the argument exactly as passed.
        Intent intent = new Intent(getActivity(), RCPhoneResearchActivity.class);
        intent.putExtra(PhoneResearchActivity.getSelectedSearchMode(), PhoneResearchActivity.RechercheInitiale.INIT_ARTICLE.toString());
        intent.putExtra(PhoneResearchActivity.getSelectedSearchTerms(), LMDocument.SourceAddArticle.nonNull(sourceAddArticle).getValeurSaisie());
        intent.putExtra("source_add_article", LMDocument.SourceAddArticle.nonNull(sourceAddArticle).toJSON().toString());
        LMDocument.SourceAddArticle.add(intent, sourceAddArticle);
        getActivity().startActivity(intent);
    }

    @Override
    public void goToResearchActivity(LMDocument.SourceAddArticle sourceAddArticle, List<String> idArticles) {
        Intent intent = new Intent(getActivity(), RCPhoneResearchActivity.class);
        intent.putExtra(PhoneResearchActivity.getSelectedSearchMode(), PhoneResearchActivity.RechercheInitiale.INIT_ARTICLE.toString());
        // Ids are joined with ", " inside brackets, so ["12","34"] becomes "[12, 34]" and an empty
        // list becomes "[]".
        intent.putExtra(PhoneResearchActivity.getSelectedIdArticles(), "["+ StringUtils.join(idArticles, ", ")+"]");
        LMDocument.SourceAddArticle.add(intent, sourceAddArticle);
        getActivity().startActivity(intent);
    }

    @Override
    protected Encaissement.OnClickEncaisser setClickEncaisserListener() {
        // The click handler class comes from FlavorManager, so each app flavor can supply its own
        // encaissement behaviour.
        return new Encaissement.OnClickEncaisser(getActivity(), FlavorManager.getClassOnClickEncaissement());
    }


    @Override
    protected List<OptionLine> getOptionLines() {
        // The list returned by super is modified in place, so it must be mutable. The entries
        // below are appended after the base lines in this order.
        List<OptionLine> optionLinesTemp = super.getOptionLines();
        /*****  Abandonner vente *****/
        optionLinesTemp.add(new PanierOptionsManager.OptionAbandonVente() {
            @Override
            protected void clearDocAndRefreshPanier() {
                // The current document is cleared before the popup closes and the basket
                // refreshes, so the refresh shows an empty basket.
                DocHolder.getInstance().clearCurrentDoc();
                popupOptionsPanier.close();
                onDataRefresh(213);
            }

            @Override
            protected void onAskRemboursement() {
                // This callback only closes the popup. It tolerates a null popup and ignores any
                // exception thrown by close.
                if (popupOptionsPanier != null) {
                    try {
                        popupOptionsPanier.close();
                    } catch (Exception e) { }
                }
            }
        });
        /*****  Mettre en attente *****/
        optionLinesTemp.add(new PanierOptionsManager.OptionSetWaiting() {
            @Override
            protected void onTarifChanged(boolean hasChanged) {
                // Refresh code 214 is used when the tariff changed during the waiting step, and
                // 213 otherwise.
                onDataRefresh(hasChanged ? 214 : 213);
            }

            @Override
            protected void onEndMettreEnAttente() {
                popupOptionsPanier.close();
                onDataRefresh(213);
            }
        });

        /*****  Transformer en devis *****/
        optionLinesTemp.add(new PanierOptionsManager.OptionTransformDevis() {
            @Override
            protected void setDocTypeDevis() {
                // Switches the holder's current document type to devis. The base option decides
                // when this runs during the transformation.
                DocHolder.getInstance().setCurrentDocType(RCDocHolder.RCDocTypes.devis);
            }

            @Override
            protected void onDocTransform() {
                popupOptionsPanier.close();
                onDataRefresh(213);
            }
        });
        /*****  Transformer en commande *****/
        optionLinesTemp.add(new RCPanierOptionsManager.OptionTranformCmd() {
            @Override
            protected void onDocTransform() {
                popupOptionsPanier.close();
                onDataRefresh(213);
            }
        });
        /*****  Transformer en bon de livraison *****/
        optionLinesTemp.add(new RCPanierOptionsManager.OptionTranformBlc() {
            @Override
            protected void onDocTransform() {
                popupOptionsPanier.close();
                onDataRefresh(213);
            }
        });
        /*****  Transformer en vente *****/
        optionLinesTemp.add(new RCPanierOptionsManager.OptionTranformVente() {
            @Override
            protected void onDocTransform() {
                popupOptionsPanier.close();
                onDataRefresh(213);
            }
        });

        /*****  Assigner à un vendeur *****/
        optionLinesTemp.add(new RCPanierOptionsManager.OptionAssignerVendeur() {
            @Override
            protected void goToAssigner() {
                popupOptionsPanier.close();
                // Assigning a seller refreshes with code 741 instead of the 213 used by the other
                // options.
                onDataRefresh(741);
            }
        });

        /*****  Modifier la zone de vente *****/
        optionLinesTemp.add(new RCPanierOptionsManager.OptionModifierZoneVente() {
            @Override
            protected void goToModifierZoneVente() {
                popupOptionsPanier.close();
                // Changing the sale zone refreshes with code 742.
                onDataRefresh(742);
            }
        });

        /*****  Envoyer le panier *****/
        optionLinesTemp.add(new RCPanierOptionsManager.OptionTransfertPanier() {
            @Override
            protected void accueilPanierRefresh() {
                popupOptionsPanier.close();
                onDataRefresh(213);
            }
        });

        /*****  Recuperer le panier *****/
        optionLinesTemp.add(new RCPanierOptionsManager.OptionRecupererPanier() {
            @Override
            protected void accueilPanierRefresh() {
                popupOptionsPanier.close();
                onDataRefresh(213);
            }
        });

        return optionLinesTemp;
    }

    /**
     * Seller changes trigger nothing in this fragment.
     */
    @Override
    public void onVendeurChange() {
    }
}
