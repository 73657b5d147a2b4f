/*
 * Static helpers for sales documents: quotes (LMBDevis), orders (LMBCommande), delivery notes
 * (LMBBlc) and sales (LMBVente). After a document row is read, they fill in its linked objects:
 * client, seller, creation date, discounts, info lines and payments. They turn an accepted quote
 * into an order or sale, and an order into a delivery note or sale, recording a liaison between
 * source and target each time. Other helpers check a return against a configured delay, read
 * return links from liaisons_ventes_ventes, pick cash-in labels and start cancellation processes.
 * Documents carry state through their data map and the database, so conversions save a target
 * before linking it.
 */
package fr.zalritia.core.model.utils;

import android.content.Context;
import android.database.sqlite.SQLiteQueryBuilder;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.json.parcelable.JSONObjectParcelable;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.LMBResendMail;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.clients.ClientUtils;
import fr.zalritia.core.model.document.DocLiaisons;
import fr.zalritia.core.model.document.LMBBlc;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.core.model.document.LMBDocLine;
import fr.zalritia.core.model.document.LMBDocLineInfo;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMBDocLineVente;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMBVentesMotifsAbandon;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.VenteLineDetailVendeur;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.payment.Reglements;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.nf525.object.TicketInfosNF;
import fr.zalritia.core.process.document.DocCancellationProcess;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.remises.RemisesInstanceObject;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class DocumentUtils {
    public static final String SELECTED_DOC_IDS = "selected_doc_ids";
    public static final String SELECTED_DOC_ID = "selected_doc_id";
    public static final String SELECTED_DOC_TYPE = "selected_doc_type";


    /**
     * Completes a freshly read document in this order: client (unless the "skip_load_client" data
     * flag is set), seller, creation date, global discount object, then info lines from
     * doc_lines_infos. The seller falls back to VENDEUR_SYSTEM both when id_vendeur is -1 and when
     * UIFront finds no seller with that id, so this method always leaves a seller set.
     */
    public static void onDocumentLoadedFromDatabase(LMDocument document) {
        if(!document.hasData("skip_load_client")){
            document.setClient(ClientUtils.loadFromDoc(document));
        }
        long idVendeur = document.getDataAsLong("id_vendeur");
        if (idVendeur != -1) {
            LMBVendeur vendeur = UIFront.getById(LMBVendeur.class, idVendeur);
            if (vendeur != null) {
                document.setVendeur(vendeur);
            } else {
                document.setVendeur(VendeurHolder.VENDEUR_SYSTEM);
            }
        } else {
            document.setVendeur(VendeurHolder.VENDEUR_SYSTEM);
        }
        document.updateCreationDate();
        try {
            // A failure building the discount object from codec_remise_globale is only logged;
            // loading still goes on to the info lines, and the discount object is whatever the
            // document already held.
            document.setRemisesInstanceObject(RemisesInstanceObject.Doc.fromJSON(document, GetterUtil.getJson(
                    document.getDataAsString("codec_remise_globale"))));
        } catch (Exception e) {
            Log_Dev.general.w(DocumentUtils.class, "onDocumentLoadedFromDatabase", e);
        }
        document.setDocLineInfos(selectDocLinesWithInfo(document));
    }

    /**
     * Shares the client and seller logic of onDocumentLoadedFromDatabase, but looks the seller up
     * through MetaModelCache instead of UIFront. It takes the creation date from date_saisie
     * instead of updateCreationDate and rebuilds payments from the detail_reglements JSON.
     * Discounts and info lines are not reloaded here.
     */
    public static void refreshDocumentWithParams(LMDocument document) {
        if(!document.hasData("skip_load_client")){
            document.setClient(ClientUtils.loadFromDoc(document));
        }
        long idVendeur = document.getDataAsLong("id_vendeur");
        if (idVendeur != -1) {
            LMBVendeur vendeur = LMBMetaModel.MetaModelCache.getByID(LMBVendeur.class, idVendeur);
            if (vendeur != null) {
                document.setVendeur(vendeur);
            } else {
                document.setVendeur(VendeurHolder.VENDEUR_SYSTEM);
            }
        } else {
            document.setVendeur(VendeurHolder.VENDEUR_SYSTEM);
        }

        // When date_saisie does not match the request date format, the ParseException is logged
        // and the creation date set earlier stays in place; payments are still rebuilt afterwards.
        try {
            String dateSaisie = document.getDataAsString("date_saisie");
            Date date = LMBDateFormatters.getFormatterForRequest().parse(dateSaisie);
            document.setCreationDate(date);
        } catch (ParseException e) {
            Log_Dev.general.w(DocumentUtils.class, "refreshDocumentWithParams", e);
        }
        document.setPayments(Reglements.fromJSON(document, document.getDataAsString("detail_reglements")));
    }

    /**
     * Reads the e-ticket addresses stored as a JSON array string in mails_eticket and resends the
     * final printable document to all of them in one call. With a blank field or an empty array
     * the list stays empty and nothing is sent.
     */
    public static void sendTicket(Context context, LMDocument vente, TicketInfosNF.MotifDuplicataGetter motifDulpicata) {
        List<String> emails = new ArrayList<>();
        addMailsToList(emails, vente.getDataAsString("mails_eticket"));

        if (!emails.isEmpty()) {
            LMBResendMail.resendMail(context, vente.getFinalDocumentToPrint(), emails, motifDulpicata);
        }
    }

    /**
     * Appends each element of the JSON array string to the given list and returns that same list,
     * not a copy. Blank input returns it untouched. Each element is read in its own try block, so
     * one element that cannot be read as a string is skipped without losing the ones after it.
     */
    private static List<String> addMailsToList(List<String> emails, String jsonArray) {
        if(StringUtils.isBlank(jsonArray)){
            return emails;
        }
        JSONArray array = GetterUtil.getJsonArray(jsonArray);
        for (int i = 0; i < array.length(); i++) {
            try {
                emails.add(array.getString(i));
            } catch (Exception e) {
            }
        }
        return emails;
    }


    /**
     * Creates a document through its no-argument constructor by reflection; any failure is logged
     * and yields null, so callers must check the result before use.
     */
    protected static <T extends LMDocument> T instantiate(Class<T> clazz) {
        try {
            return clazz.newInstance();
        } catch (Exception e) {
            Log_Dev.general.w(DocumentUtils.class, "instantiate", e);
            return null;
        }
    }

    /**
     * Selects every info row for this document, matching both the document type string (quoted in
     * the SQL) and the document key (inserted as a number), because ids are only unique within one
     * document type.
     */
    private static List<LMBDocLineInfo> selectDocLinesWithInfo(LMDocument document) {
        String query = "select doc_lines_infos.* from doc_lines_infos where type_doc='" + document.getDocTypeString() + "' AND id_doc=" + document.getKeyValue();

        return loadDocLinesWithInfos(document, QueryExecutor.rawSelect(query));
    }

    /**
     * Builds one LMBDocLineInfo per row, keeping row order. info and commentaire go through
     * String.valueOf, so a missing or null column becomes the text "null" rather than a null
     * reference. norme is parsed only when that column is present, and invalid JSON there is
     * printed and leaves norme unset while the line is still added. The key is copied only when
     * id_doc_line_info is present.
     */
    private static List<LMBDocLineInfo> loadDocLinesWithInfos(LMDocument document, List<HashMap<String, Object>> rawSelect) {
        int size = rawSelect.size();
        List<LMBDocLineInfo> result = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            HashMap<String, Object> stringObjectHashMap = rawSelect.get(i);
            String info = String.valueOf(stringObjectHashMap.get("info"));
            String commentaire = String.valueOf(stringObjectHashMap.get("commentaire"));
            LMBDocLineInfo docLineInfo = new LMBDocLineInfo(document, info, commentaire);
            if (stringObjectHashMap.containsKey("norme")) {
                try {
                    JSONObjectParcelable norme = new JSONObjectParcelable(GetterUtil.getJson(stringObjectHashMap.get("norme")).toString());
                    docLineInfo.setNorme(norme);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (stringObjectHashMap.containsKey("id_doc_line_info")) {
                docLineInfo.setKeyValue(GetterUtil.getLong(stringObjectHashMap.get("id_doc_line_info")));
            }
            result.add(docLineInfo);
        }
        return result;
    }

    /**
     * Maps a type name to an empty document: dev gives LMBDevis, cdc gives LMBCommande, blc gives
     * LMBBlc. Every other DocTypes constant, and any name that is not a DocTypes constant (valueOf
     * throws IllegalArgumentException), gives LMBVente.
     */
    public static LMDocument docTypeToBlankDocument(String docType) {
        try {
            switch (LMDocument.DocTypes.valueOf(docType)) {
                case dev:
                    return new LMBDevis();
                case cdc:
                    return new LMBCommande();
                case blc:
                    return new LMBBlc();
                default:
                    return new LMBVente();
            }
        } catch (IllegalArgumentException e) {
            return new LMBVente();
        }

    }

    /**
     * Puts the order in progress and saves it only when it is not already in progress. It then
     * returns the first delivery note getRelatedBlcs reports, and builds a new one from the order
     * only when that list is empty. A repeat call therefore reuses an existing note instead of
     * creating a second one.
     */
    public static LMBBlc deliverCommande(LMBCommande commande) {
        if (!commande.isEnCours()) {
            commande.setEnCours();
            commande.doSaveOrUpdate();
        }

        List<LMBBlc> relatedBlcs = commande.getRelatedBlcs();

        if (!relatedBlcs.isEmpty()) {
            return relatedBlcs.get(0);
        } else {
            return LMBBlc.createBlcFrom(commande);
        }
    }

    /**
     * Same as the four-argument form with makeReglements set to true, so a newly created sale
     * sends its CREATE event.
     */
    public static LMBVente validateCommandeAndCreateVente(LMBCommande commande, boolean miseAJourStock, boolean sendLM) {
        return validateCommandeAndCreateVente(commande, miseAJourStock, sendLM, true);
    }

    /**
     * sendLM only decides whether the order is marked validated. If the order already has a
     * related sale, that sale is returned unchanged, and miseAJourStock and makeReglements have no
     * effect.
     */
    public static LMBVente validateCommandeAndCreateVente(LMBCommande commande, boolean miseAJourStock, boolean sendLM, boolean makeReglements) {
        if (sendLM) {
            commande.setValidated();
        }
        LMBVente relatedVente = commande.getRelatedVente();
        if (relatedVente == null) {
            relatedVente = createVenteFromCommande(commande, miseAJourStock, makeReglements);
        }
        return relatedVente;
    }

    /**
     * The sale is saved before the liaison is created so that it has a key to link. The stock flag
     * is disabled before validate() so that validation sees it. The order is then saved and sent.
     * Its id and uuid are copied onto the sale before saving is re-enabled. The CREATE event is
     * sent only when makeReglements is true.
     */
    public static LMBVente createVenteFromCommande(LMBCommande commande, boolean miseAJourStock, boolean makeReglements) {
        LMBVente venteCible = LMBVente.createVenteFrom(commande, true);
        venteCible.doSaveOrUpdate();
        DocLiaisons.CommandeVente.createCommandeVenteLiaisonBetween(commande, venteCible);

        if (!miseAJourStock) {
            venteCible.disableUpdateStockOnValidation();
        }
        venteCible.validate();
        commande.saveAndSend();
        venteCible.setData("id_commande", commande.getKeyValue());
        venteCible.setData("uuid_commande", commande.getLmUuid());
        venteCible.enableSave(true);

        if (makeReglements) {
            venteCible.send(LMBEvent.Type.CREATE);
        }

        return venteCible;
    }

    /**
     * Only re-attaches order references (id_commande, uuid_commande and the order object) to a
     * sale that already exists; returns null when the order has no related sale.
     */
    public static LMBVente addDataFromCommande(LMBCommande commande) {
        LMBVente relatedVente = commande.getRelatedVente();
        if (relatedVente != null) {
            relatedVente.setData("id_commande", commande.getKeyValue());
            relatedVente.setData("uuid_commande", commande.getLmUuid());
            relatedVente.setCommande(commande);
        }
        return relatedVente;
    }

    public static boolean hasVenteRetourEnAttente(LMBVente vente) {
        return false;
    }

    /**
     * Checks whether a sale is still inside the return window set by VENTE_RETOUR_DELAI_MAX. A
     * value of zero or below means no limit, and the method returns true. Example with 30 days:
     * the bound is today's day start minus 30 days. A sale created one second after that bound
     * passes, while one created exactly at it fails, because Date.after is strict.
     */
    public static boolean checkRetourDate(LMBVente document) {
        MappingManager mm = MappingManager.getInstance();
        org.json.JSONObject delaisRetour = mm.getVariableValue(RoverCashVariableInstance.VENTE_RETOUR_DELAI_MAX);
        int days = GetterUtil.getInt(GetterUtil.getJson(delaisRetour), "value");
        if (days > 0) {
            Date creationDate = document.getCreationDate();
            long millisecondsInDay = 86400000;
            // start of the current day
            long currentDateInMillis = System.currentTimeMillis() - System.currentTimeMillis() % millisecondsInDay;
            // days is an int but millisecondsInDay is a long, so the product is computed in long
            // arithmetic.
            long delaySubtraction = days * millisecondsInDay;
            long currentDateMinusBound = currentDateInMillis - delaySubtraction;
            Date date = new Date(currentDateMinusBound);
             if (creationDate.after(date))
                return true;
            else
                return false;
        } else {
            return true;
        }
    }

    /**
     * The accepted state is always saved locally; the UPDATE event goes out only when the active
     * profile is LMB.
     */
    public static void acceptDevis(LMBDevis devis) {
        devis.setAccepted();
        devis.save();
        if (ProfileHolder.isActiveProfileLMB()) {
            devis.send(LMBEvent.Type.UPDATE);
        }
    }

    /**
     * Accepts the quote as acceptDevis does, then builds an order from it and links the two. The
     * order's CREATE event is sent whatever the active profile.
     */
    public static LMBCommande acceptDevisAndDoCDC(LMBDevis devis) {
        devis.setAccepted();
        devis.save();
        if (ProfileHolder.isActiveProfileLMB()) {
            devis.send(LMBEvent.Type.UPDATE);
        }
        LMBCommande cdc = LMBCommande.createCommandeFrom(devis);
        DocLiaisons.DevisCommande.createDevCDCLiaisonBetween(devis, cdc);
        cdc.send(LMBEvent.Type.CREATE);
        return cdc;
    }

    /**
     * Accepts the quote, then builds and links a sale. The sale is neither saved nor sent here;
     * that is left to the caller.
     */
    public static LMBVente acceptDevisAndDoVente(LMBDevis devis) {
        devis.setAccepted();
        devis.save();
        if (ProfileHolder.isActiveProfileLMB()) {
            devis.send(LMBEvent.Type.UPDATE);
        }
        LMBVente venteCible = LMBVente.createVenteFrom(devis);
        DocLiaisons.DevisVente.createDevVenteLiaisonBetween(devis, venteCible);
        return venteCible;
    }

    /**
     * Mirrors acceptance with the rejected state: saved locally, with an UPDATE event only under
     * the LMB profile.
     */
    private static void refuseDevis(LMBDevis devis) {
        devis.setRejected();
        devis.save();
        if (ProfileHolder.isActiveProfileLMB()) {
            devis.send(LMBEvent.Type.UPDATE);
        }
    }

    /**
     * For an LMBVente, applies the attribution mode to the seller detail of every LMBDocLineVente
     * and skips other line types. Any document, sale or not, is then switched to non-global and
     * saved.
     */
    public static void setDetailsModeAttribution(LMDocument vente, VenteLineDetailVendeur.Mode_attribution mode) {
        if (vente instanceof LMBVente) {
            List<LMBDocLine> contentList = vente.getContentList();
            for (int i = 0, size = contentList.size(); i < size; i++) {
                LMBDocLine line = contentList.get(i);
                if (line instanceof LMBDocLineVente) {
                    VenteLineDetailVendeur.setModeAttribution(((LMBDocLineVente) line).getDetailVendeur(), mode);
                }
            }
        }
        vente.setGlobal(false);
        vente.doSaveOrUpdate();
    }

    /**
     * Matches lines by article key, not by line number. It scans every line and returns the last
     * LMBDocLineStandard whose article key equals the given article's, or null when none matches.
     */
    public static LMBDocLineStandard getDocLineVenteWithNumLine(LMDocument document, LMBArticle article) {
        LMBDocLineStandard res = null;
        List<LMBDocLine> docLines = document.getDocLines();
        for (LMBDocLine line : docLines) {
            if (line instanceof LMBDocLineStandard) {
                LMBDocLineStandard aux = (LMBDocLineStandard) line;
                if (aux.getArticle().getKeyValue() == article.getKeyValue()) {
                    res = aux;
                }
            }
        }
        return res;
    }

    /**
     * Builds a seller detail for the current seller using the article's unit TTC price and the
     * line quantity. A global document uses the constructor without a mode, while a non-global one
     * passes DETAIL explicitly.
     */
    public static VenteLineDetailVendeur getBasicDetailsForDocument(LMDocument document, LMBDocLineVente standard) {
        long userId = VendeurHolder.getCurrentId();
        if (document.isGlobal()) {
            return new VenteLineDetailVendeur(standard.getKeyValue(), userId, standard.getArticle().getPuTTC(), standard.getQuantity());
        } else {
            return new VenteLineDetailVendeur(standard.getKeyValue(), userId, VenteLineDetailVendeur.Mode_attribution.DETAIL, standard.getArticle().getPuTTC(), standard.getQuantity());
        }
    }

    public static String getEncaissementLabel(Context context, boolean distrib_complete, boolean isReglement, boolean isReglementLibre, boolean montantNul) {
        return getEncaissementLabel(context, distrib_complete, isReglement, isReglementLibre, montantNul, false);
    }

    /**
     * Checks run in priority order: isReglement gives "completed", then isReglementLibre gives "to
     * pay", then distrib_complete or montantNul gives the refund string, and anything else gives
     * "to give back". short_ only affects the first two labels. Example: all flags false except
     * montantNul returns string_remboursment.
     */
    public static String getEncaissementLabel(Context context, boolean distrib_complete, boolean isReglement, boolean isReglementLibre, boolean montantNul, boolean short_) {
        if (isReglement) {
            int res = short_ ? R.string.string_completed_short : R.string.string_completed;
            return CommonsCore.getResourceString(context, res);
        }
        if (isReglementLibre) {
            int res = short_ ? R.string.string_to_pay_short : R.string.string_to_pay;
            return CommonsCore.getResourceString(context, res);
        } else if (distrib_complete || montantNul) {
            int res = R.string.string_remboursment;
            return CommonsCore.getResourceString(context, res);
        } else {
            int res = R.string.string_to_give_back;
            return CommonsCore.getResourceString(context, res);
        }
    }

    /**
     * Finds the source sale of a return sale through its row in liaisons_ventes_ventes, where the
     * return is stored as id_vente_cible.
     */
    public static long getIdVenteSourceFromIdVenteRetour(long idVenteRetour) {
        String value = QueryExecutor.rawSelectValue(
                SQLiteQueryBuilder.buildQueryString(
                        false
                        , "liaisons_ventes_ventes"
                        , new String[]{"id_vente_source"}
                        , "id_vente_cible = " + idVenteRetour
                        , ""
                        , ""
                        , ""
                        , ""
                )
        );
        return GetterUtil.getLong(value);
    }

    /**
     * Reads the liaison id from liaisons_ventes_ventes for a given sale content id.
     */
    public static long getIdLiaisonFromVenteContenu(long idVenteRetourContenu) {
        String value = QueryExecutor.rawSelectValue(
                SQLiteQueryBuilder.buildQueryString(
                        false
                        , "liaisons_ventes_ventes"
                        , new String[]{"id_liaison"}
                        , "id_vente_contenu = " + idVenteRetourContenu
                        , ""
                        , ""
                        , ""
                        , ""
                )
        );
        return GetterUtil.getLong(value);
    }

    /**
     * Lists target sale ids linked to a source sale, optionally narrowed to given content ids.
     * Example: source 12 with contents {3, 5} builds "id_vente_source = 12 AND id_vente_contenu IN
     * (3, 5)". An empty array adds no filter. One Long is returned per row.
     */
    public static List<Long> getIdsVenteRetour(long idVenteSource, long[] idVenteSourceContenus) {
        ArrayList<Long> result = new ArrayList<>();
        List<String> idList = QueryExecutor
                .rawSelectValues(
                        SQLiteQueryBuilder.buildQueryString(
                                false
                                , "liaisons_ventes_ventes"
                                , new String[]{"id_vente_cible"}
                                , "id_vente_source = " + idVenteSource
                                        + (idVenteSourceContenus.length == 0 ? "" : Arrays.stream(idVenteSourceContenus)
                                        .boxed()
                                        .map(String::valueOf)
                                        .collect(Collectors.joining(", ", " AND id_vente_contenu IN (", ")")))
                                , ""
                                , ""
                                , ""
                                , ""
                        )
                );
        for (String id : idList) {
            long l = GetterUtil.getLong(id);
            result.add(l);
        }
        return result;
    }


    /**
     * Null documents and quotes are ignored; any other document starts a cancellation process
     * without an explicit motif.
     */
    public static void venteAbandon(Context context, LMDocument doc, DocCancellationProcess.CancellationListener listener) {
        if (doc != null && !(doc instanceof LMBDevis)) {
            DocCancellationProcess p = new DocCancellationProcess(doc, listener);
            p.start(context);
        }
    }

    /**
     * Collects the payment mode of each payment whose type reports isReglementationGL, keeping
     * payment order. The same mode appears once per matching payment, so it can be listed more
     * than once.
     */
    public static List<ReglementMode> getReglementsModeGL(LMDocument document) {
        List<ReglementMode> result = new ArrayList<>();
        List<Reglement> list = document.getReglements().getList();
        for (Reglement reglement : list) {
            ReglementMode reglementMode = reglement.getReglementMode();
            if (reglementMode.getReglementTypes().isReglementationGL()) {
                result.add(reglementMode);
            }
        }
        return result;
    }

    /**
     * Only sales are cancelled here, using the transfer motif id; any other document type returns
     * without doing anything.
     */
    public static void venteAbandonForTransfert(Context context, LMDocument document, DocCancellationProcess.CancellationListener listener) {
        if (!(document instanceof LMBVente))
            return;
        DocCancellationProcess p = new DocCancellationProcess(document, LMBVentesMotifsAbandon.getIdMotifTransfert(), listener);
        p.start(context);
    }

    /**
     * Accumulator for one summary row of payments; the count and amount start at zero so callers
     * can add to them directly.
     */
    public static class ReglementsLine {
        public String libelle;
        public ReglementType reglementType;
        public LMBDevise devise;
        public int nbReglements = 0;
        public BigDecimal montant = BigDecimal.ZERO;
    }


    /**
     * start() calls exactly one listener method, synchronously. It calls onReglementPresent when
     * the document exists and has payments, and onOkToGo otherwise, including when the document is
     * null.
     */
    public static class CheckReglementProcess {
        private final ICheckReglement listener;
        private final LMDocument document;

        public CheckReglementProcess(LMDocument document, ICheckReglement listener) {
            this.listener = listener;
            this.document = document;
        }

        public void start() {
            if (document != null && !document.getReglements().isEmpty()) {
                listener.onReglementPresent();
            } else {
                listener.onOkToGo();
            }
        }


        public interface ICheckReglement {
            void onReglementPresent();

            void onOkToGo();
        }
    }
}
