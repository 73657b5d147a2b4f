/*
 * Defines the events exchanged between the register and its peer, one nested class per kind of
 * data. Each class pairs generateBody, which turns the held object into a JSON string on the
 * sending side, with recepteurManageResponse, which rebuilds the object from that string and
 * stores it locally. The no-argument constructors leave the payload null, and
 * recepteurManageResponse fills it. Documents pass through CSE_utils.docReceiveFromPAD so that
 * their ids become local ones.
 */
package fr.zalritia.core.clientServeur;

import android.database.DatabaseUtils;

import fr.zalritia.core.clientServeur.exchange.ClientServerExchange;
import fr.zalritia.core.connecteurs.ConnecteurManager;
import fr.zalritia.core.connecteurs.esb2.bulk.InitialSynchroProcess;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.histo.HistoCommande;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.JsonUtils;
import fr.zalritia.tpe.utils.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CSE_Event {

    /**
     * Carries the document together with its concrete class name, because the receiver needs that
     * class to rebuild the right LMDocument subtype.
     */
    public static class Doc extends ClientServerExchange.Event implements DocCSEEvent{
        private LMDocument doc;
        private Date date;


        public Doc() {}

        public Doc(LMDocument doc) {
            this.doc = doc;
            // Only this constructor sets the date, so getDate returns null on an instance built
            // with the empty constructor.
            date = new Date();
        }

        @Override
        protected String generateBody() {
            JSONObject json = new JSONObject();
            try {
                // The receiver loads this class name back to choose the document type.
                json.put("doc_class", doc.getClass().getCanonicalName());
                json.put("LMDocument", CSE_utils.getDocJson(doc));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }

        @Override
        protected void recepteurManageResponse(String responseData) {
            JSONObject json = GetterUtil.getJson(responseData);
            try {
                String docClassName = GetterUtil.getString(json, "doc_class");
                // The class is loaded without initializing it, so the subtype check below runs
                // before any of its static code.
                Class<?> loadedClass = Class.forName(docClassName, false, CSE_Event.class.getClassLoader());
                // Any class that is not an LMDocument is logged and nothing is stored.
                if (!LMDocument.class.isAssignableFrom(loadedClass)) {
                    Log_Dev.pad.w(CSE_Event.class, "Doc#recepteurManageResponse", docClassName + " n'est pas un document");
                    return;
                }
                Class<LMDocument> c = (Class<LMDocument>) loadedClass;
                JSONObject jsonDoc = GetterUtil.getJson(json, "LMDocument");
                // The document is rebuilt under the local id of the row with the same uuid, then
                // saved again.
                doc = CSE_utils.docReceiveFromPAD(c, jsonDoc);
                doc.doSaveOrUpdate();
            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                e.printStackTrace();
            }
        }

        @Override
        public Date getDate() {
            return date;
        }
    }

    public static class HistoCdc extends ClientServerExchange.Event{
        HistoCommande histoCommande;

        public HistoCdc() {}

        public HistoCdc(HistoCommande histoCommande) {
            this.histoCommande = histoCommande;
        }

        @Override
        protected String generateBody() {
            // Sends the history entry's params map as is. The receiver turns the JSON back into a
            // map and builds a new HistoCommande from it.
            Map<String, Object> params = histoCommande.getParams();
            JSONObject json = new JSONObject(params);
            return json.toString();
        }

        @Override
        protected void recepteurManageResponse(String responseData) {
            JSONObject json = GetterUtil.getJson(responseData);
            HashMap<String, Object> params = JsonUtils.jsonToMap(json);
            histoCommande = new HistoCommande(params);
            histoCommande.save();
        }
    }
    public static class EventSyncUpdate extends ClientServerExchange.Event{
        JSONObject json;

        public EventSyncUpdate() {}

        public EventSyncUpdate(JSONObject jsonEvent) {
            this.json = jsonEvent;
        }

        @Override
        protected String generateBody() {
            return json.toString();
        }

        @Override
        protected void recepteurManageResponse(final String responseData) {
            // The update is not applied here. It is queued to the connector as a CUSTOM event, and
            // the JSON is parsed only when the queued process asks for its params.
            ConnecteurManager.queueIn(new InitialSynchroProcess.EventSyncUpdate() {
                @Override
                public Map<String, Object> getParams() {
                    // At that moment this event's json field is also overwritten with the received
                    // data.
                    json = GetterUtil.getJson(responseData);
                    return Utils.JSONUtils.jsonToMap(json);
                }
            }, LMBEvent.Type.CUSTOM);
        }
    }
    public static class Vendeur extends ClientServerExchange.Event {
        private LMBVendeur vendeur;

        public Vendeur() {}

        public Vendeur(LMBVendeur vendeur) {
            this.vendeur = vendeur;
        }

        @Override
        protected String generateBody() {
            JSONObject json = new JSONObject(vendeur.getParams());
            return json.toString();
        }

        @Override
        protected void recepteurManageResponse(String responseData) {
            vendeur = new LMBVendeur(JsonUtils.jsonToMap(GetterUtil.getJson(responseData)));

            // Vendors are matched by login, escaped with sqlEscapeString, since the received
            // params carry no local id.
            String query = "SELECT id_vendeur FROM vendeurs WHERE login = "+ DatabaseUtils.sqlEscapeString(vendeur.getLogin());
            Long idVendeur = QueryExecutor.rawSelectLong(query);
            // Only a vendor already known locally is updated and sent on. An unknown login is
            // logged and nothing is saved.
            if(idVendeur > 0){
                vendeur.setKeyValue(idVendeur);
                vendeur.saveAndSend();
            } else {
                Log_Dev.pad.w(CSE_Event.class, "Vendeur#recepteurManageResponse", vendeur.getLogin()+ " non trouvé");
            }
        }
    }
    public static class Client extends ClientServerExchange.Event {
        private LMBClient client;

        public Client() {}

        public Client(LMBClient client) {
            this.client = client;
        }

        @Override
        protected String generateBody() {
            JSONObject json = new JSONObject(client.getParams());
            return json.toString();
        }

        @Override
        protected void recepteurManageResponse(String responseData) {
            client = new LMBClient(JsonUtils.jsonToMap(GetterUtil.getJson(responseData)));

            // Clients are matched on their uuid column, and the id found becomes the key used by
            // saveAndSend.
            String query = "SELECT id_client FROM clients WHERE "+ client.getUuidCol() + " = "+ DatabaseUtils.sqlEscapeString(client.getLmUuidFromData());
            Long idClient = QueryExecutor.rawSelectLong(query);
            client.setKeyValue(idClient);
            client.saveAndSend();
        }
    }
}
