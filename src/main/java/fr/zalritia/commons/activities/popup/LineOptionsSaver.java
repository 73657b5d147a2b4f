package fr.zalritia.commons.activities.popup;

import fr.zalritia.commons.objects.OptionPreparation;
import fr.zalritia.commons.objects.OptionPreparationArraySet;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.articles.liaisons.ArticleLinkedObject;
import fr.zalritia.core.model.document.DetailPuObject;
import fr.zalritia.core.model.document.DocLineCarac;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDocLineCdc;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBDocLineWithCarac;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.OnResultAddDocLine;

import java.math.BigDecimal;
import java.util.List;

/**
 * Applies the difference between savedState and newCompo to the document. Lines are matched by id
 * for removal and for update, so list order does not matter.
 */
class LineOptionsSaver {

    LMDocument document;
    OptionPreparationArraySet<OptionPreparation> savedState, newCompo;

    public LineOptionsSaver(LMDocument document, OptionPreparationArraySet<OptionPreparation> savedState, OptionPreparationArraySet<OptionPreparation> newCompo) {
        this.document = document;
        this.savedState = savedState;
        this.newCompo = newCompo;
    }

    /**
     * Identifie et sauve les modifications :
     * - Suppression
     * - Modif Prep
     * - Modif Qty
     */
    public void save() {
        //On supprime toutes les options enlevées
        savedState:
        for (OptionPreparation savedLine : savedState) {
            for (OptionPreparation newLine : newCompo) {
                if (savedLine.id == newLine.id) {
                    continue savedState;
                }
            }
            // Removals happen before the positional pass below, so a saved line whose id is
            // nowhere in newCompo is deleted exactly once here.
            document.removeDocLine(savedLine.docLine);
        }
        //Si le nouvel état est plus long que le précédent, c'est que l'on doit ajouter des articles.
        for (int i = 0; i < newCompo.size(); i++) {
            //On check juste si la cellule actuelle à la même index. Dans tous les cas, si elle ne le possède pas, vu qu'elle est ajouté en plus, il faut là ajouter en plus (sic)
            OptionPreparation kept = findSaved(newCompo.get(i));
            if (kept != null) {
                // A line counts as kept when the same id is present in savedState, whatever its
                // index. Anything else in newCompo is added as a new line. For example, with saved
                // [A, B] and new [A, C, B], A and B are updated and only C is added.
                updateLine(kept, newCompo.get(i));
            } else {
                addLine(newCompo.get(i));
            }
        }
    }


    private OptionPreparation findSaved(OptionPreparation current) {
        for (OptionPreparation savedLine : savedState) {
            if (savedLine.id == current.id) {
                return savedLine;
            }
        }
        return null;
    }

    private void updateLine(OptionPreparation saved, OptionPreparation current) {
        // compareTo ignores scale, so 1.0 and 1.00 are not treated as a quantity change.
        boolean qtyObsolete = saved.qty.compareTo(current.qty) != 0;
        // A change of caracs wins: updateOptions also gets the new quantity, so both changes go
        // through in one call. updateQtyOf is used only when the caracs are unchanged.
        if (!sameCaracs(saved.docLineCaracs, current.docLineCaracs)) {
            document.updateOptions(saved.docLine, current.qty, current.docLineCaracs);
        } else if (qtyObsolete) {
            document.updateQtyOf(saved.docLine, current.qty);
        }
    }


    /**
     * Order-insensitive comparison keyed on getIdCarac. Values are compared as sets in both
     * directions, so duplicates and ordering never count as a difference.
     */
    private boolean sameCaracs(List<DocLineCarac> saved, List<DocLineCarac> current) {
        if (saved.size() != current.size()) return false;
        for (DocLineCarac s : saved) {
            boolean found = false;
            for (DocLineCarac currentC : current) {
                if (s.getIdCarac() == currentC.getIdCarac()) {
                    if (!s.getValues().containsAll(currentC.getValues()) || !currentC.getValues().containsAll(s.getValues())) {
                        //La carac est obsolète.
                        return false;
                    }
                    // Stops at the first current carac with the same id.
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return true;
    }

    private void addLine(OptionPreparation preparationsObject) {
        // The new line receives the label, taxes, comment and discounts of the option's existing
        // docLine, so preparationsObject.docLine must be non-null here.
        document.addArticleAndComposants(preparationsObject.article, preparationsObject.qty, preparationsObject.getDocLineCaracs(), preparationsObject.getDocLineOptionCompos(), new OnResultAddDocLine("VenteOptionEditionActivity - addArticleAndComposants") {
            @Override
            public void ADDED(LMBDocLineWithCarac docLine) {
                docLine.setLibelle(preparationsObject.docLine.getLibelle());
                if (docLine instanceof LMBDocLineStandard) {
                    // Only a manually entered price is copied. Otherwise the new line keeps the
                    // price computed when it was added.
                    if (preparationsObject.docLine.getDetailPu().getOrigine().equals(DetailPuObject.Origine.TARIF_MANUEL)) {
                        ((LMBDocLineStandard) docLine).setPuTtc(preparationsObject.docLine.getPuTtc());
                    }
                    ((LMBDocLineStandard) docLine).setTaxes(preparationsObject.docLine.getTaxes());
                    ((LMBDocLineStandard) docLine).setComment(preparationsObject.docLine.getComment());
                    ((LMBDocLineStandard) docLine).setRemises(preparationsObject.docLine.getRemises());
                }
                // Assumes every line of an LMBCommande is an LMBDocLineCdc; any other line type
                // fails the cast.
                if (document instanceof LMBCommande) {
                    ((LMBDocLineCdc) docLine).setOrdrePreparation(preparationsObject.docLine.getOrdrePreparation());
                }
            }

            @Override
            public void DONE_MANAGE_ASSOCIATED_ARTICLES(ArticleLinkedObject articlePaquet, BigDecimal qty, LMBDocLineWithCarac docLine) {
                if (document instanceof LMBCommande) {
                    ((LMBCommande) document).updateOrdrePreparation((LMBDocLineCdc) docLine, preparationsObject.docLine.getOrdrePreparation());
                }
            }

            @Override
            public boolean NOT_ADDED_MUST_BE_EDITED(LMBArticle article) {
                return false;
            }
        });
    }
}
