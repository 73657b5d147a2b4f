/*
 * Converts customer records between a remote service's JSON and the ClientTierce model, in both
 * directions. get reads each JSON field and writes most values twice, into the generic data map
 * through setData and into the typed field through its setter. It resolves civility, legal form
 * and country codes to local ids with SQL lookups. getParams goes the other way and writes
 * reference codes taken from the linked objects rather than the ids. get and getParams share the
 * same JSON keys, so the output of one lines up with the input of the other for the common fields.
 */
package fr.zalritia.core.connecteurs.esb2.factory.factoryExterne;

import android.database.DatabaseUtils;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.model.clients.ClientTierce;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

public class ClientTierceFactory {

    /**
     * Several JSON keys differ from the model keys: "type" becomes type_client, "raison_sociale"
     * becomes nom_organisation, "siren" becomes siret, "email" becomes mail and "code_postal"
     * becomes cp. The "id" value only goes to the key value, not to the data map.
     */
    public static ClientTierce get(JSONObject jsonObject) {
        ClientTierce client = new ClientTierce();

        client.setKeyValue(Utils.JSONUtils.getLong(jsonObject, "id"));
        client.setData("ref_interne", Utils.JSONUtils.getString(jsonObject, "ref_interne"));
        // The data map entry uses the two-argument getter, while the typed field uses the
        // three-argument getter with an empty-string default.
        client.setRef_interne(Utils.JSONUtils.getString(jsonObject, "ref_interne", ""));

        // An absent date skips the block. A date that fails to parse with the request formatter is
        // printed and left unset, and the conversion carries on with the remaining fields.
        String dateCreation = Utils.JSONUtils.getString(jsonObject, "date_creation");
        if (dateCreation != null){
            try {
                Date date = LMBDateFormatters.getSimpleDateRequestFormatter().parse(dateCreation);
                client.setData("date_creation", date);
                client.setDate_creation(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        String dateModif = Utils.JSONUtils.getString(jsonObject, "date_modification");
        if (dateModif != null){
            try {
                Date date = LMBDateFormatters.getSimpleDateRequestFormatter().parse(dateModif);
                client.setData("date_modification", date);
                client.setDate_modification(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        client.setData("type_client", Utils.JSONUtils.getString(jsonObject, "type"));
        client.setType_client(Utils.JSONUtils.getString(jsonObject, "type"));

        String nomComplet = Utils.JSONUtils.getString(jsonObject, "nom_complet", "");
        client.setData("nom_complet", nomComplet);
        client.setNom_complet(nomComplet);

        String prenom = Utils.JSONUtils.getString(jsonObject, "prenom", "");
        client.setData("prenom", prenom);
        client.setPrenom(prenom);

        String nom = Utils.JSONUtils.getString(jsonObject, "nom", "");
        client.setData("nom", nom);
        client.setNom(nom);

        String tel1 = Utils.JSONUtils.getString(jsonObject, "tel1", "");
        client.setData("tel1", tel1);
        client.setTel1(tel1);

        String tel2 = Utils.JSONUtils.getString(jsonObject, "tel2", "");
        client.setData("tel2", tel2);
        client.setTel2(tel2);

        // sqlEscapeString turns the code into a quoted SQL literal, so a code such as M'X becomes
        // 'M''X'. The lookup then maps the remote reference code to the local civility id.
        Long id_civilite = QueryExecutor.rawSelectLong("SELECT id_civilite FROM civilites WHERE ref_civilite = "
                + DatabaseUtils.sqlEscapeString(GetterUtil.getString(jsonObject, "civilite", "")));
        client.setData("id_civilite", id_civilite);
        client.setId_civilite(id_civilite);

        // The legal form lookup works the same way, but it reads its reference with the getter
        // that takes no default.
        Long id_forme_juridique = QueryExecutor.rawSelectLong("SELECT id_forme_juridique FROM annuaire_formes_juridiques WHERE ref_forme_juridique = "
                + DatabaseUtils.sqlEscapeString(GetterUtil.getString(jsonObject, "forme_juridique")));
        client.setData("id_forme_juridique", id_forme_juridique);
        client.setId_forme_juridique(id_forme_juridique);

        String nomOrga = Utils.JSONUtils.getString(jsonObject, "raison_sociale", "");
        client.setData("nom_organisation", nomOrga);
        client.setNom_organisation(nomOrga);

        String siret = Utils.JSONUtils.getString(jsonObject, "siren", "");
        client.setData("siret", siret);
        client.setSiret(siret);

        String mail = Utils.JSONUtils.getString(jsonObject, "email", "");
        client.setData("mail", mail);
        client.setMail(mail);

        String adresse = Utils.JSONUtils.getString(jsonObject, "adresse", "");
        client.setData("adresse", adresse);
        client.setAdresse(adresse);

        String cp = Utils.JSONUtils.getString(jsonObject, "code_postal", "");
        client.setData("cp", cp);
        client.setCp(cp);

        String ville = Utils.JSONUtils.getString(jsonObject, "ville", "");
        client.setData("ville", ville);
        client.setVille(ville);

        // The country is matched on its two-letter ISO code, for example "FR", and resolved to the
        // local id_pays.
        Long id_pays = QueryExecutor.rawSelectLong("SELECT id_pays FROM pays WHERE code_iso2 = "
                + DatabaseUtils.sqlEscapeString(GetterUtil.getString(jsonObject, "pays", "")));
        client.setData("id_pays", id_pays);
        client.setId_pays(id_pays);

        // Every client built here is marked active, whatever the JSON says.
        client.setActif(true);
        client.setData("actif", true);

        return client;
    }

    /**
     * Builds the request body from the model's typed fields, not from its data map. The key id is
     * not written.
     */
    public static JSONObject getParams(ClientTierce clientTierce){
        JSONObject params = new JSONObject();

        Utils.JSONUtils.put(params, "ref_interne", clientTierce.getRef_interne());

        Utils.JSONUtils.put(params, "date_creation", clientTierce.getDate_creation());

        Utils.JSONUtils.put(params, "date_modification", clientTierce.getDate_modification());

        Utils.JSONUtils.put(params, "type", clientTierce.getType_client());

        Utils.JSONUtils.put(params, "nom_complet", clientTierce.getNom_complet());

        Utils.JSONUtils.put(params, "prenom", clientTierce.getPrenom());

        Utils.JSONUtils.put(params, "nom", clientTierce.getNom());

        // When a linked civility, legal form or country object is null, its key is still written,
        // with an empty string as the value.
        Utils.JSONUtils.put(params, "civilite", clientTierce.getCivilite() != null ? clientTierce.getCivilite().getRef() : "");

        Utils.JSONUtils.put(params, "forme_juridique", clientTierce.getFormeJuridique() != null ? clientTierce.getFormeJuridique().getDataAsString("ref_forme_juridique") : "");

        Utils.JSONUtils.put(params, "raison_sociale", clientTierce.getNom_organisation());

        Utils.JSONUtils.put(params, "siren", clientTierce.getSiret());

        Utils.JSONUtils.put(params, "email", clientTierce.getMail());

        Utils.JSONUtils.put(params, "adresse", clientTierce.getAdresse());

        Utils.JSONUtils.put(params, "code_postal", clientTierce.getCp());

        Utils.JSONUtils.put(params, "ville", clientTierce.getVille());

        Utils.JSONUtils.put(params, "tel1", clientTierce.getTel1());

        Utils.JSONUtils.put(params, "tel2", clientTierce.getTel2());

        Utils.JSONUtils.put(params, "pays", clientTierce.getPays() != null ? clientTierce.getPays().getCodeIso2() : "");

        return params;
    }
}
