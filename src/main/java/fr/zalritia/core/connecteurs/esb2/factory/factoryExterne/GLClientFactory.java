/*
 * Builds GLClient models from customer JSON in two forms: a light record for each search hit, and
 * a full record from a detail response. getClients parses the hit list on a background pool and
 * passes the list to the listener from onPostExecute. getLight fills a client from the JSON alone.
 * get also looks up the civility locally, then requests the loyalty account, and it returns before
 * the client reaches the listener. setClientFidInfos is shared by both builders and derives the
 * CRM category from two boolean flags.
 */
package fr.zalritia.core.connecteurs.esb2.factory.factoryExterne;

import android.database.DatabaseUtils;

import fr.zalritia.core.ThreadPoolsManager;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.internet.httpRequest.GLHttpRequest;
import fr.zalritia.core.model.clients.GLClient;
import fr.zalritia.core.model.clients.GLClients.GLAddress;
import fr.zalritia.core.model.clients.GLClients.GLPhone;
import fr.zalritia.core.model.clients.GLClientsMapper;
import fr.zalritia.core.task.RCAsyncTask;
import fr.zalritia.core.utils.GetterUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GLClientFactory {

    //region interface

    public interface getClientsListener {
        void result(List<GLClient> results);
    }

    //endregion
    public static void getClients(JSONObject jsonObject, final getClientsListener listener) {
        new RCAsyncTask<Void, Void, List<GLClient>>("Get client GL") {
            @Override
            protected List<GLClient> doInBackground(Void... strings) {
                List<GLClient> glClients = new ArrayList<>();
                // The expected shape is {"hits":[{"source":{...}}]}. An entry that throws
                // JSONException is printed and skipped, so the list can be shorter than hits.
                JSONArray res = GetterUtil.getJsonArray(jsonObject, "hits");
                for (int i = 0; i < res.length(); i++) {
                    JSONObject client = null;
                    try {
                        client = GetterUtil.getJson(res.getJSONObject(i), "source");
                        GLClient glClient = GLClientFactory.getLight(client);
                        glClients.add(glClient);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                return glClients;

            }

            @Override
            protected void onPostExecute(List<GLClient> glClients) {
                listener.result(glClients);
            }
        }.executeOnExecutor(ThreadPoolsManager.SAFE_THREAD_POOL_EXECUTOR);

    }
    /**
     * These are the JSON keys of the two booleans that setClientFidInfos reads.
     */
    public static final String LOYALTY_FLAG = "LoyaltyFlag";
    public static final String PAYMENT_FLAG = "PaymentFlag";

    /**
     * Unlike get, this builder makes no database lookup and no network call, and it sets no mail
     * or civility.
     */
    public static GLClient getLight(JSONObject clientJson) {
        GLClient glClient = new GLClient();
        glClient.setActif(true);
        glClient.setData("actif", true);

        String refInterne = GetterUtil.getString(clientJson, "Id");
        glClient.setData("ref_interne", refInterne);
        glClient.setRef_interne(refInterne);

        String nom_complet = GetterUtil.getString(clientJson, "Name").trim();
        String prenom = GetterUtil.getString(clientJson, "Firstname");
        glClient.setPrenom(prenom);
        glClient.setNom(nom_complet);
        // With Name " Smith " and Firstname "Ann", nom is "Smith" and nom_complet is "Smith Ann".
        // With a blank Name, nom_complet is just the trimmed first name.
        glClient.setNom_complet(StringUtils.isNotBlank(nom_complet) ? nom_complet + " " + prenom.trim() : prenom.trim());


        setClientFidInfos(glClient, clientJson);

        JSONObject customerInfo = GetterUtil.getJson(clientJson, "PersonalInfo");
        JSONArray glPhones = GetterUtil.getJsonArray(customerInfo, "Phone");
        glClient.setPhones(GLPhone.fromSocle(glPhones));

        //Adresses
        JSONArray addresses = GetterUtil.getJsonArray(customerInfo, "Postal");
        if (addresses.length() > 0){
            try {
                // Only the first postal entry is kept, and any further addresses are ignored.
                JSONObject address = addresses.getJSONObject(0); //Que la première
                glClient.setGLAddres(new GLAddress(address));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String employeeType = GetterUtil.getString(clientJson, "EmployeeType");
        // String.matches must match the whole string against the constant's name, so "OUI" gives
        // true while "oui" or "OUI " gives false.
        glClient.setEmployeeType(employeeType.matches(GLClientsMapper.EmployeeType.OUI.name()));
        return glClient;
    }


    public interface ClientLoaderListener {
        void onClientLoaded(GLClient client);
    }

    /**
     * The payload sits under "output". The raw object is kept on the client through setClientJson.
     */
    public static void get(JSONObject webServiceJson, final ClientLoaderListener listener) {
        JSONObject jsonObject = GetterUtil.getJson(webServiceJson, "output");

        final GLClient glClient = new GLClient();
        glClient.setClientJson(jsonObject);

        String refInterne = GetterUtil.getString(jsonObject, "Id");
        glClient.setData("ref_interne", refInterne);
        glClient.setRef_interne(refInterne);

        Long id_civilite = QueryExecutor.rawSelectLong("SELECT id_civilite FROM civilites WHERE ref_civilite = "
                + DatabaseUtils.sqlEscapeString(GetterUtil.getString(jsonObject, "CivilityCode")));
        glClient.setId_civilite(id_civilite);

        setClientFidInfos(glClient, jsonObject);

        JSONObject customerInfo = GetterUtil.getJson(jsonObject, "PersonalInfo");
        JSONArray array = null;
        JSONObject mail = new JSONObject();
        // Only the first Mail entry is used. If getJSONObject throws, the exception is ignored and
        // mail stays an empty object, so the address lookup below reads from that empty object.
        try {
            array = GetterUtil.getJsonArray(customerInfo, "Mail");
            mail = array.getJSONObject(0);
        } catch (JSONException ignored) {
        }

        final String address = GetterUtil.getString(mail, "Address");

        //Adresses
        GLAddress glAddress = GLAddress.fromSocle(GetterUtil.getJsonArray(customerInfo, "Postal"));
        // fromSocle can return null, and in that case the client keeps no address.
        if (glAddress != null){
            glClient.setGLAddres(glAddress);
        }

        //Phones
        JSONArray phones = GetterUtil.getJsonArray(customerInfo, "Phone");
        glClient.setPhones(GLPhone.fromSocle(phones));

        String nom = GetterUtil.getString(jsonObject, "Name");
        String prenom = GetterUtil.getString(jsonObject, "Firstname");

        //Renseignement du client
        glClient.setMail(address);
        glClient.setData("mail", address);
        // Unlike getLight, this joins Name and Firstname untrimmed and without a blank check.
        glClient.setNom_complet(nom + " " + prenom);
        glClient.setData("nom_complet", nom + " " + prenom);
        glClient.setData("prenom", prenom);
        glClient.setPrenom(prenom);
        glClient.setData("nom", nom);
        glClient.setNom(nom);
        glClient.setActif(true);
        glClient.setData("actif", true);

        String birthday = GetterUtil.getString(jsonObject, "BirthDate");
        // The birthday is parsed only when it is not blank. A parse failure is printed and leaves
        // the birthday unset.
        if(StringUtils.isNotBlank(birthday)){
            try {
                Date birthdayDate = LMBDateFormatters.getSimpleDateRequestFormatter().parse(birthday);
                glClient.setBirthday(birthdayDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        //Employee type
        String employeeType = GetterUtil.getString(jsonObject, "EmployeeType");
        glClient.setEmployeeType(employeeType.matches(GLClientsMapper.EmployeeType.OUI.name()));

        // Each of the three callbacks calls the listener once. The caller gets the client whether
        // the account is found, absent or the request fails. The DONE or FAILED state set on the
        // client tells which of the last two cases happened.
        GLHttpRequest.CompteFidelityRequest.getById(glClient.getRef_interne(), new GLHttpRequest.CompteFidelityRequest.GLGetCompteListener() {
            @Override
            public void noCompteFound() {
                glClient.setCompteHasBeenLoaded(GLClient.CompteLoadedResult.DONE);
                listener.onClientLoaded(glClient);
            }

            @Override
            public void onError(int code) {
                glClient.setCompteHasBeenLoaded(GLClient.CompteLoadedResult.FAILED);
                listener.onClientLoaded(glClient);
            }

            @Override
            public void onCompteFound(GLClient.GLFideliteCompteClient fideliteCompte) {
                glClient.setFideliteCompte(fideliteCompte);
                listener.onClientLoaded(glClient);
            }
        });
    }

    /**
     * Without the loyalty flag the category is normal, and PAYMENT_FLAG is not read. With loyalty,
     * the payment flag chooses between the payment-card category and fidelite_gl.
     */
    private static void setClientFidInfos(GLClient glClient, JSONObject clientJSONObject) {
        boolean isLoyalty = GetterUtil.getBoolean(clientJSONObject, LOYALTY_FLAG);
        glClient.setHasLoyalty(isLoyalty);
        if(!isLoyalty){
            glClient.setCategCRMClient(GLClient.GLClientType.normal.name());
        }else{
            boolean isCofinogaCard = GetterUtil.getBoolean(clientJSONObject, PAYMENT_FLAG);
            if(isCofinogaCard){
                glClient.setCategCRMClient(GLClient.GLClientType.fidelite_cofinoga.name());
            }else{
                glClient.setCategCRMClient(GLClient.GLClientType.fidelite_gl.name());
            }
        }
    }
}
