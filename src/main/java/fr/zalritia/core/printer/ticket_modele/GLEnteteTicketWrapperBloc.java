/*
 * Builds a receipt header in this order: a date, time and article-count line, then a till and
 * ticket-number line, then the seller, the sales zone and a client block. After these come any
 * cancellation reason, the delivery mode and note for orders, and a status for documents that are
 * not sales. The client block prints the name, loyalty tier and internal reference, plus a loyalty
 * card number taken from the first GL loyalty detail or, for sales, from the document itself. That
 * card number is masked to its first six and last four characters. The model param is stored in
 * modelParam on entry, and the client block reports its line to it when it is an InfoNfParam.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;
import android.util.Pair;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.LMBZoneVente;
import fr.zalritia.core.model.WithBarCode;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.GLClient;
import fr.zalritia.core.model.codeBarre.CodeBarreManager;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.LMDocumentWithCarac;
import fr.zalritia.core.model.fidelity.fidelityDetails.DetailFidelite;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.ticket_modele.param.InfoNfParam;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.wrappers.JsonWrapper;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class GLEnteteTicketWrapperBloc extends TicketWrapperBloc {

    /**
     * Has no settings to serialize and returns null rather than an empty object.
     */
    @Override
    public JSONObject toJson() {
        return null;
    }

    /**
     * This bloc reads no params.
     */
    @Override
    public void manageParams() {

    }

    @Override
    public BlocType getType() {
        return BlocType.EnteteTicketGL;
    }

    /**
     * Returns the document's card number, masked when longer than 9 characters, or "" when there
     * is none.
     */
    private String getNumFideliteGLFromDoc(LMDocument doc) {
        // Every caller checks that doc is an LMBVente first, so this cast holds.
        String numCarteFideliteDoc = ((LMBVente) doc).getNumCarteFidelite();
        if (numCarteFideliteDoc != null && !numCarteFideliteDoc.isEmpty()) {
            if (numCarteFideliteDoc.length() > 9) {
                // Keeps the first 6 and last 4 characters, masks the rest with '*'
                String numCarteFidelite = doc.getNumCarteFidelite();
                // For a 16-character number, 16 - 10 = 6 asterisks: 1234567890123456 becomes
                // 123456******3456. For exactly 10 characters no asterisk is added.
                String numBySize = new String(new char[numCarteFidelite.length() - 10]).replace("\0", "*");
                return numCarteFidelite.substring(0, 6) + numBySize + numCarteFidelite.substring(numCarteFidelite.length() - 4);
            } else {
                return numCarteFideliteDoc;
            }
        }
        return "";
    }

    @Override
    public JsonWrapper manageJSONWrapper(Context ctx, JsonWrapper mWrapper, LMDocument doc, LMBModelParam param) {
        modelParam = param;
        // Date and time are both parsed from the same date_validation value.
        String date = LMBDateDisplay.getDisplayableDate(LMBDateDisplay.StringToDate(doc.getDataAsString("date_validation")), true);
        String heure = LMBDateDisplay.getDisplayableTime(LMBDateDisplay.StringToDate(doc.getDataAsString("date_validation")), false);
        // stripTrailingZeros lets toPlainString print 3.00 as 3 and 2.50 as 2.5.
        BigDecimal nbar = getNbArticles(doc).stripTrailingZeros();

        String dateText = CommonsCore.getResourceString(ctx, R.string.document_wrapper_date_GL, new Object[]{date});
        // Cancelled or cancelling documents, and a zero count of any scale (compareTo ignores
        // scale), print 0 articles.
        String dateHeure = dateText + " " + heure + "  " + CommonsCore.getResourceString(ctx, R.string.document_wrapper_galeries_nb_articles, new Object[]{isDocAnnule(doc) || nbar.compareTo(BigDecimal.ZERO) == 0 ? "0" : nbar.toPlainString(), JsonWrapperReader.TextAlign.LEFT});
        mWrapper.addLine(new ColLine(dateHeure));

        StringBuilder ticketcaisse = new StringBuilder();
        String caisse = doc.getCaisseRefInterne();
        // The literal text "null" is rejected as well, so no till part is added for it.
        if (caisse != null && !caisse.isEmpty() && !caisse.equals("null")) {
            String caisseStr = CommonsCore.getResourceString(ctx, R.string.document_wrapper_caisse, caisse);
            ticketcaisse.append(caisseStr);
        }

        // The ticket number comes from CodeBarreManager with the till reference. With both parts
        // present the line reads till, " - ", ticket; with neither part, no line is added.
        if (doc instanceof WithBarCode) {
            String ticket = CommonsCore.getResourceString(ctx, R.string.document_wrapper_galeries_ticket, CodeBarreManager.getCodeBarreNumber(caisse, ((WithBarCode) doc).getCodeBarre()));
            if (ticketcaisse.length() > 0) {
                ticketcaisse.append(" - ");
            }
            ticketcaisse.append(ticket);
        }

        if (!ticketcaisse.toString().isEmpty()) {
            mWrapper.addLine(new ColLine(ticketcaisse.toString(), JsonWrapperReader.TextAlign.LEFT));
        }

        LMBVendeur vendeur = doc.getVendeur();
        // The system seller gets no name. A ref_vendeur value on the document overrides the
        // seller's pseudo in every case.
        String nameVendeur = vendeur != VendeurHolder.VENDEUR_SYSTEM ? vendeur.getDataAsString("pseudo") : null;
        if (doc.hasData("ref_vendeur")) {
            nameVendeur = doc.getDataAsString("ref_vendeur");
        }
        if (StringUtils.isNotBlank(nameVendeur)) {
            String vendeurText = ctx.getString(R.string.document_wrapper_galeries_vendeur, nameVendeur);
            mWrapper.addLine(new ColLine(vendeurText, JsonWrapperReader.TextAlign.LEFT));
        }

        // The zone line appears only when getLibelleZone finds a label, and the label is
        // upper-cased.
        String zone = LMBZoneVente.getLibelleZone(doc.getIdZone());
        if (zone != null) {
            zone = CommonsCore.getResourceString(ctx, R.string.document_wrapper_zone, zone.toUpperCase());
            mWrapper.addLine(new ColLine(zone, JsonWrapperReader.TextAlign.LEFT));
        }

        addClientInfos(ctx, mWrapper, doc);

        // The abandon reason is printed only for cancelled or cancelling sales. A transfer reason
        // is printed as is; any other reason goes through the motif template.
        if (isDocAnnule(doc) && doc instanceof LMBVente) {
            LMBVente lmbVente = (LMBVente) doc;
            String motif = lmbVente.getMotifAbandonLibelle();
            if (!motif.isEmpty()) {
                if (!lmbVente.isMotifAbandonTransfert()) {
                    motif = CommonsCore.getResourceString(ctx, R.string.document_wrapper_motif_abandon, motif);
                }
                mWrapper.addLine(new ColLine(motif, JsonWrapperReader.TextAlign.LEFT, true));
            }
        }

        boolean isCommande = doc instanceof LMBCommande;
        if (isCommande) {
            LMBCommande lmbCommande = (LMBCommande) doc;
            if (lmbCommande.getModeLivraison() != null) {
                String modeLivraison = CommonsCore.getResourceString(ctx, R.string.document_wrapper_mode_livraison, lmbCommande.getModeLivraison().toString());
                mWrapper.addLine(new ColLine(modeLivraison, JsonWrapperReader.TextAlign.LEFT));
            }
        }

        // The delivery note needs an order with a non-empty livraison_note.
        if (isCommande && !doc.getDataAsString("livraison_note").equals("")) {
            String noteLivraison = CommonsCore.getResourceString(ctx, R.string.document_wrapper_info_compl, doc.getDataAsString("livraison_note"));
            mWrapper.addLine(new ColLine(noteLivraison, JsonWrapperReader.TextAlign.LEFT, true));
        }
        // Sales never print a status; other documents print it when it is not blank.
        if (!(doc instanceof LMBVente) && StringUtils.isNotBlank(doc.getDisplayableStatut(ctx))) {
            String statut = CommonsCore.getResourceString(ctx, R.string.document_wrapper_statut, doc.getDisplayableStatut(ctx));
            mWrapper.addLine(new ColLine(statut, JsonWrapperReader.TextAlign.LEFT));
        }
        return mWrapper;
    }

    /**
     * Starts with a blank line and works out the masked card number first, because the name check
     * and the card line both depend on it.
     */
    private void addClientInfos(Context ctx, JsonWrapper mWrapper, LMDocument doc) {
        Client client = doc.getClient();
        mWrapper.jumpLine();
        String numFidelite = "";
        if (client instanceof GLClient) {
            // Any exception while reading the GL details, such as a detail of another type, is
            // swallowed and leaves numFidelite empty.
            try {
                List<DetailFidelite> details = doc.getDetailsFidelite();
                if (details.size() > 0) {
                    // Only the first detail's GL account number is used. An empty one falls back
                    // to the sale's own card number.
                    String numGLCompte = ((DetailFidelite.GLDetailFidelite) details.get(0)).getNumGLCompte();
                    if (numGLCompte.length() > 9) {
                        // Same masking as getNumFideliteGLFromDoc: a 12-character number keeps 6
                        // characters, gets 2 asterisks, then its last 4.
                        String numBySize = new String(new char[numGLCompte.length() - 10]).replace("\0", "*");
                        numFidelite = numGLCompte.substring(0, 6) + numBySize + numGLCompte.substring(numGLCompte.length() - 4);
                    } else if (numGLCompte.length() > 0) {
                        numFidelite = numGLCompte;
                    } else if (doc instanceof LMBVente) {
                        numFidelite = getNumFideliteGLFromDoc(doc);
                    }
                } else {
                    if (doc instanceof LMBVente) {
                        numFidelite = getNumFideliteGLFromDoc(doc);
                    }
                }
            } catch (Exception e) {
                e.getMessage();
            }
        } else {
            if (doc instanceof LMBVente) {
                numFidelite = getNumFideliteGLFromDoc(doc);
            }
        }
        // For GL clients the name is skipped when it equals the card number, so the number is not
        // printed twice. Other clients print their trimmed, accent-stripped name whenever it is
        // not null.
        if (client != null && client.getDisplayableName() != null && (!(client instanceof GLClient) || !client.getDisplayableName().equals(numFidelite))) {
            String name = client.getDisplayableName().trim();
            name = StringUtils.stripAccents(name);
            mWrapper.addLine(new ColLine(name, JsonWrapperReader.TextAlign.LEFT));
        }

        if (client instanceof GLClient) {
            String nameFidelite = ((GLClient) client).getNameFidelite();
            if (StringUtils.isNotBlank(nameFidelite)) {
                // The tier name is capitalised before going through the statut template: GOLD or
                // gold both become Gold.
                String nameFideliteSize = CommonsCore.getResourceString(ctx, R.string.document_wrapper_statut, nameFidelite.substring(0, 1).toUpperCase() + nameFidelite.substring(1).toLowerCase());
                mWrapper.addLine(new ColLine(nameFideliteSize, JsonWrapperReader.TextAlign.LEFT));
            }
        }
        // Hands mWrapper.getLine() to the InfoNfParam as the CLIENT line, at this point after the
        // name and tier lines.
        if (modelParam instanceof InfoNfParam) {
            ((InfoNfParam) modelParam).addinfoArticle(InfoNfParam.TypeLine.CLIENT, mWrapper.getLine());
        }

        // GL clients flagged RH have their internal reference hidden, and their card number too,
        // below.
        if (!(client != null && client instanceof GLClient && client.isClientRH())) {
            if (client != null && client.getRef_interne() != null && !client.getRef_interne().isEmpty()) {
                String refInterneText = CommonsCore.getResourceString(ctx, R.string.document_wrapper_galeries_num_client, client.getRef_interne());
                mWrapper.addLine(new ColLine(refInterneText, JsonWrapperReader.TextAlign.LEFT));
            }
        }

        // The card line also needs a non-empty number.
        if (!(numFidelite.isEmpty() || (client instanceof GLClient && client.isClientRH()))) {
            String fidelite = CommonsCore.getResourceString(ctx, R.string.document_wrapper_galeries_fidelite);
            String numeroFidelite = CommonsCore.getResourceString(ctx, R.string.document_wrapper_galeries_carte_x, fidelite,numFidelite);
            mWrapper.addLine(new ColLine(numeroFidelite, JsonWrapperReader.TextAlign.LEFT));
        }

        // The document is cast to LMDocumentWithCarac whatever the client type. A category card
        // line, label from first and value from second, is added only when a pair is returned.
        Pair<String, String> numeroCategoriel = GLClient.getNumeroCategoriel(ctx, (LMDocumentWithCarac) doc, true);
        if (numeroCategoriel != null) {
            String galerieCarte = CommonsCore.getResourceString(ctx, R.string.document_wrapper_galeries_carte_x, numeroCategoriel.first, numeroCategoriel.second);
            mWrapper.addLine(new ColLine(galerieCarte, JsonWrapperReader.TextAlign.LEFT));
        }

    }

    /**
     * Documents being cancelled and documents already cancelled are treated alike.
     */
    private boolean isDocAnnule(LMDocument doc) {
        return doc.isCancelling() || doc.isCancelled();
    }
}
