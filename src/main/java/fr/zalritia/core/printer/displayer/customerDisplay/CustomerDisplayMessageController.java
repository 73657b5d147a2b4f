/*
 * Builds the JSON messages sent to the customer display, each an object whose "action" key holds
 * one of Actions by name, some with a "content" payload. getJSONDoc assembles the basket view from
 * an LMDocument: client details, one entry per article with its discounts, the small image path
 * and the order totals, with amounts formatted through LMBPriceDisplay. Image paths come from the
 * AFFICHEUR_CLIENT config variable read through MappingManager. The public builders catch
 * JSONException and return the object as filled so far.
 */
package fr.zalritia.core.printer.displayer.customerDisplay;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.remises.Remise;
import fr.zalritia.core.remises.RemiseInstanceType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class holds no state.
 */
public class CustomerDisplayMessageController {

    /**
     * Written into messages as their name() string under KEY_ACTION.
     */
    public enum Actions {
        TEXTE,
        DATAS,
        IMAGE,
        DOWNLOAD,
        VERSION,
        CONNEXION_TEST,
        REMOVE,
        PING,
        PANIER,
        FIN_VENTE
    }

    /**
     * Font size for a basket entry, stored under "police" in each line object.
     */
    public enum Police {
        STANDARD,
        SMALL
    }

    private static final String KEY_ACTION = "action";
    private static final String KEY_CONTENT = "content";

    private static final String CLIENT = "client";
    private static final String NOM_CLIENT = "nom_client";
    private static final String PRENOM_CLIENT = "prenom_client";
    private static final String ADRESSE_CLIENT = "adresse_client";
    private static final String POINTS_FIDELITE_CLIENT = "points_fidelite_client";
    private static final String CIVILITE_CLIENT = "civilite_client";
    private static final String TARIF_CLIENT = "tarif_client";

    private static final String LISTE = "liste";
    private static final String QUANTITE = "quantite";
    private static final String LIBELLE = "libelle";
    private static final String PRIX_TOTAL = "prix_total";
    private static final String POLICE = "police";

    private static final String IMAGE_PANIER = "image_panier";
    private static final String IMAGE_BACKGROUND = "image_background";

    private static final String PATH = "path";

    //INFOS PAIEMENT
    private static final String INFOS_COMMANDE = "infos_commandes";
    private static final String NOMBRE_ARTICLES = "nombre_articles";
    private static final String TOTAL = "total";
    private static final String A_PAYER = "a_payer";

    //TEXTE
    private static final String FIRST_LINE = "first_line";
    private static final String SECOND_LINE = "second_line";
    private static final String SECOND_LINE_BIS = "second_line_bis";

    //CMD
    private static final String PRODUCT_NAME = "product_name";
    private static final String QUANTITY = "quantity";
    private static final String PRICE = "price";
    private static final String PRICE_WITH_DEVISE = "price_with_devise";


    /**
     * Unlike the other builders, the text lines sit at the top level beside the action rather than
     * inside a content object.
     */
    public static JSONObject getJSONSendText(String firstLine, String secondLine, String secondLineBis){
        JSONObject txtObjectToSend = new JSONObject();
        try {
            txtObjectToSend.put(KEY_ACTION, Actions.TEXTE.name());
            txtObjectToSend.put(FIRST_LINE, firstLine);
            txtObjectToSend.put(SECOND_LINE, secondLine);
            txtObjectToSend.put(SECOND_LINE_BIS, secondLineBis);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return txtObjectToSend;
    }



    /**
     * The background message always uses action IMAGE with the large image path. It is also kept
     * as the last message when the background is stopped.
     */
    public static JSONObject getJSONSetImageBG(){
        JSONObject imgObjectToSend = new JSONObject();
        try {
            imgObjectToSend.put(KEY_ACTION, Actions.IMAGE.name());
            JSONObject content = new JSONObject();
            content.put(IMAGE_BACKGROUND, getJSONImage(false));
            imgObjectToSend.put(KEY_CONTENT, content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return imgObjectToSend;
    }


    /**
     * The URL string itself is the content value, not a nested object.
     */
    public static JSONObject getJSONDownloadImgFromUrl(String url){
        JSONObject downloadObjectToSend = new JSONObject();
        try {
            downloadObjectToSend.put(KEY_ACTION, Actions.DOWNLOAD.name());
            downloadObjectToSend.put(KEY_CONTENT, url);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return downloadObjectToSend;
    }

    /**
     * Carries only the REMOVE action, with no content.
     */
    public static JSONObject getJSONRemoveOrder(){
        JSONObject removeObjectToSend = new JSONObject();
        try {
            removeObjectToSend.put(KEY_ACTION, Actions.REMOVE.name());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return removeObjectToSend;
    }



    /**
     * Shape:
     * {"action":"PANIER","content":{"client":…,"liste":[…],"image_panier":{"path":…},"infos_commandes":{…}}}.
     * With org.json, putting null removes the key, so client or liste is absent when the document
     * has no client or no lines. If a helper throws, content is never attached and the message
     * holds only the action.
     */
    public static JSONObject getJSONDoc(LMDocument document){
        JSONObject docObjectToSend = new JSONObject();
        try {
            docObjectToSend.put(KEY_ACTION, Actions.PANIER.name());
            JSONObject content = new JSONObject();
            content.put(CLIENT, getJSONClient(document));
            content.put(LISTE, getJSONLignes(document));
            content.put(IMAGE_PANIER, getJSONImage(true));

            content.put(INFOS_COMMANDE, getJSONCommande(document));

            docObjectToSend.put(KEY_CONTENT, content);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return docObjectToSend;
    }

    /**
     * nombre_articles is sent as a string. a_payer uses the absolute value of the amount left to
     * pay, so a to-pay value of -12.50 and one of 12.50 display alike.
     */
    private static JSONObject getJSONCommande(LMDocument document) throws JSONException{
        JSONObject jsonObject = new JSONObject();

        jsonObject.put(NOMBRE_ARTICLES, document.getNbArticles().toString());
        jsonObject.put(TOTAL, LMBPriceDisplay.getDisplayablePriceWithDevise(document.getMontant()));
        jsonObject.put(A_PAYER, LMBPriceDisplay.getDisplayablePriceWithDevise(document.getReglements().getToPayValue().abs()));

        return jsonObject;
    }



    /**
     * Copies the content list. Each line gives a STANDARD entry such as "2 x ", the article label
     * and the amount before discounts, followed by SMALL entries for its unit and line discounts.
     * Document-level discounts come last in STANDARD font. Returns null for a document with no
     * lines.
     */
    private static JSONArray getJSONLignes(LMDocument document) throws JSONException{
        JSONArray jsonArray = new JSONArray();
        List<LMBDocLineStandard> lignes = new ArrayList<>(document.getContentList());
        if (lignes.size() > 0) {
            for (LMBDocLineStandard ligne : lignes) {
                LMBArticle article = ligne.getArticle();
                jsonArray.put(getJSONLigne(ligne.getQuantity().toString() + " x ", article.getLibelle(), LMBPriceDisplay.getDisplayablePrice(ligne.getMontantSansRemises())));
                // Four discount flags open this block, but only unit and line discounts are listed
                // here; document-level ones come from document.getRemises() after the loop.
                if(ligne.haveRemiseUnitaire() || ligne.haveRemiseLigne() || ligne.haveRemiseGlobale() || ligne.haveRemise()){
                    List<Remise> remises = ligne.getRemises(RemiseInstanceType.unitaire, RemiseInstanceType.ligne);
                    for (Remise remise : remises) {
                        // The discount amount is negated by prefixing "-" to its string, e.g. 1.50
                        // becomes "-1.50", with no currency formatting.
                        jsonArray.put(getJSONLigne("1 x ", remise.getLibelle(), "-" + remise.getMontantTTC().toString(), Police.SMALL));
                    }
                }
            }
            List<Remise> remises = document.getRemises();
            for (Remise remise : remises) {
                jsonArray.put(getJSONLigne("1 x ", remise.getLibelle(), "-" + remise.getMontantTTC().toString()));
            }
            return jsonArray;
        } else {
            return null;
        }
    }

    private static JSONObject getJSONLigne(String qte, String libelle, String prixTotal){
        return getJSONLigne(qte, libelle, prixTotal, Police.STANDARD);
    }
    /**
     * police is stored as the enum object; org.json writes it through toString, giving "STANDARD"
     * or "SMALL".
     */
    private static JSONObject getJSONLigne(String qte, String libelle, String prixTotal, Police police){
        JSONObject ligneObject = new JSONObject();
        try {
            ligneObject.put(QUANTITE, qte);
            ligneObject.put(LIBELLE, libelle);
            ligneObject.put(PRIX_TOTAL, prixTotal);
            ligneObject.put(POLICE, police);

        } catch (JSONException e) {
            Log_Dev.afficheur_client.e(CustomerDisplayMessageController.class, "getJSONLigne", e.getMessage());
            e.printStackTrace();
        }
        return ligneObject;
    }

    /**
     * Reads url_image_small for the basket or url_image_large for the background from the
     * AFFICHEUR_CLIENT config value; any JSONException propagates to the calling builder.
     */
    private static JSONObject getJSONImage(boolean isSmallImage) throws JSONException {
        JSONObject imgObjectToSend = new JSONObject();
        String pathImg = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.AFFICHEUR_CLIENT).getString( isSmallImage? "url_image_small" : "url_image_large");
        imgObjectToSend.put(PATH, pathImg);
        return imgObjectToSend;
    }

    /**
     * Returns null when the document has no client, which drops the client key from content;
     * tarif_client is added only for clients with a special tariff.
     */
    private static JSONObject getJSONClient(LMDocument document) throws JSONException {
        JSONObject clientObjectToSend = new JSONObject();
        Client client = document.getClient();
        if(client != null){
            clientObjectToSend.put(NOM_CLIENT, client.getDisplayableName());
            clientObjectToSend.put(PRENOM_CLIENT, client.getPrenom());
            clientObjectToSend.put(ADRESSE_CLIENT, client.getAdresse());
            clientObjectToSend.put(POINTS_FIDELITE_CLIENT, client.getNbFidelityPoints().toString());

            clientObjectToSend.put(CIVILITE_CLIENT, client.getCivilite().toString());
            if(client.hasSpecialTarif()){
                clientObjectToSend.put(TARIF_CLIENT, client.getClientTarif().toString());
            }

            return clientObjectToSend;
        } else {
            return null;
        }
    }


}
