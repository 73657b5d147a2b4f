/*
 * Adapts the application to the shared search, notification and payment-device libraries by
 * overriding the core injector's factory methods, each of which returns a new object on every
 * call. The nested TpeInjector is the bridge the payment-device library calls back into. It stores
 * payment devices and their monetique configs in two local tables keyed by uuid_lm, and can send
 * the change as an event. It also maps the current seller and client into the library's types,
 * prints terminal tickets through the single printer manager, and runs GET and POST requests
 * through the app's HTTP request classes. CommonsActivityBridge picks the login screen from the
 * tablet-mode flag.
 */
package fr.zalritia.commons;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.util.Pair;

import fr.zalritia.commons.activities.login.LoginLandscapeActivity;
import fr.zalritia.commons.activities.login.LoginPortraitActivity;
import fr.zalritia.commons.universalSearch.UniversalSearch;
import fr.zalritia.commons.universalSearch.UniversalSearchEncaissement;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.CoreInjector;
import fr.zalritia.core.LMBUUID;
import fr.zalritia.core.RCCore;
import fr.zalritia.core.appBridge.ActivityBridge;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.datas.UniversalSearchEncaissementFunction;
import fr.zalritia.core.config.variable.datas.UniversalSearchFunction;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.device.RCConfigMonetique;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.holder.DebugHolder;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.internet.api.utils.ApiUtil;
import fr.zalritia.core.internet.httpRequest.HttpRequestNew;
import fr.zalritia.core.internet.httpRequest.HttpResponseNew;
import fr.zalritia.core.internet.httpRequest.LMBHttpRequestNew;
import fr.zalritia.core.internet.httpRequest.httpResponseListenerNew;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.caracteristique.MagasinCarac;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.notifications.AppNotificationManager;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.ticket_modele.LMBImpressionTicketModele;
import fr.zalritia.core.printer.ticket_modele.TicketModelManager;
import fr.zalritia.core.printer.wrappers.TicketMonetiqueWrapper;
import fr.zalritia.core.storage.AppFileStorage;
import fr.zalritia.tpe.CardType;
import fr.zalritia.tpe.ConfigMonetique;
import fr.zalritia.tpe.Currency;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.RCTpe;
import fr.zalritia.tpe.operationResult.OperationResult;
import fr.zalritia.tpe.utils.Utils;
import fr.zalritia.tpe.utils.logging.Log_User;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract, so a concrete subclass is what gets instantiated; none of the overrides below caches
 * its result, so two calls yield two distinct instances.
 */
public abstract class CommonsInjector extends CoreInjector {
    @Override
    public UniversalSearchFunction.IUniversalSearchInstanciator getUniversalSearchInstanciator() {
        return new UniversalSearch.UniversalSearchInstanciator();
    }

    @Override
    public UniversalSearchEncaissementFunction.IUniversalSearchEncaissementInstanciator getUniversalSearchEncaissementInstanciator() {
        return new UniversalSearchEncaissement.UniversalSearchEncaissementEncaissementInstanciator();
    }

    @Override
    public AppNotificationManager addAppNotificationManager() {
        return new AppNotificationManager();
    }

    @Override
    public RCTpe.IApplication getTpeInjector(Context applicationContext) {
        return new TpeInjector(applicationContext);
    }

    /**
     * Keeps only the application context; every other answer is read at call time from shared
     * singletons (database, holders, variables), so results follow the app's current state rather
     * than a snapshot.
     */
    protected static class TpeInjector implements RCTpe.IApplication {

        private final Context applicationContext;

        TpeInjector(Context applicationContext) {
            this.applicationContext = applicationContext;
        }

        @Override
        public Context getContext() {
            return applicationContext;
        }

        @Override
        public String getPackageName() {
            return applicationContext.getPackageName();
        }

        @Override
        public String getDevicesFolder() {
            // Device files are placed in the same directory the app uses for its logs.
            return AppFileStorage.getLogDir();
        }

        /**
         * Each row of the config table becomes one JSONObject whose keys are the column names; an
         * empty table yields an empty array, and row order is whatever the unordered SELECT
         * returns.
         */
        @Override
        public JSONArray getConfigMonetiques() {
            JSONArray result = new JSONArray();
            List<HashMap<String, Object>> resultats = QueryExecutor.rawSelect("SELECT * FROM peripheriques_tpes_configs_monetiques");
            for (HashMap<String, Object> res : resultats) {
                Utils.JSONUtils.put(result, Utils.JSONUtils.mapToJSON(res));
            }
            return result;
        }

        /**
         * Wraps the library object in RCConfigMonetique to obtain its column values and key,
         * writes the row locally first, and only then sends an UPDATE event when send is true, so
         * the local row exists even if no event is sent.
         */
        @Override
        public void saveConfigMonetique(ConfigMonetique configMonetique, boolean send) {
            RCConfigMonetique configMonetiqueR = new RCConfigMonetique(configMonetique);
            ContentValues values = configMonetiqueR.getContentValues();
            // sqlEscapeString quotes the key and doubles inner quotes, so a value like O'x becomes
            // the literal 'O''x' and cannot break the WHERE clause; the key here comes from the
            // wrapper's getLmUuid().
            String whereClause = "uuid_lm = " + DatabaseUtils.sqlEscapeString(configMonetiqueR.getLmUuid());
            DatabaseMaster.getInstance().insertOrUpdate("peripheriques_tpes_configs_monetiques", values, whereClause);
            if (send) {
                configMonetiqueR.send(LMBEvent.Type.UPDATE);
            }
        }

        @Override
        public void removeConfigMonetique(ConfigMonetique configMonetique) {
            String whereClause = "uuid_lm = " + DatabaseUtils.sqlEscapeString(configMonetique.getUUID());
            DatabaseMaster.getInstance().delete("peripheriques_tpes_configs_monetiques", whereClause);
        }

        @Override
        public String createPaymentDeviceUUID() {
            return LMBUUID.hardGenerateUUID(LMBUUID.ID_TYPE.ID_TYPE_TPE);
        }

        @Override
        public String createConfigMonetiqueUUID() {
            return LMBUUID.hardGenerateUUID(LMBUUID.ID_TYPE.ID_TYPE_CONFIG_MONETIQUE);
        }

        @Override
        public void removePaymentDevice(PaymentDevice paymentDevice, boolean send) {
            // The guard avoids building the message and the call stack string when info logging
            // for this channel is off.
            if (Log_Dev.tpe.i()) {
                Log_Dev.tpe.i(getClass(), "removePaymentDevice", "Device " + paymentDevice.getName()            + " [" + paymentDevice.getUUID() + "]. Send to LMB : " + send + "\n" + Utils.getLogStack());
            }
            // The model is built from the device's JSON before the row is deleted, so the DELETE
            // event can still be sent after the local data is gone.
            RCPaymentDevice.RCPaymentDeviceModel paymentDeviceModel = new RCPaymentDevice.RCPaymentDeviceModel(paymentDevice.toJSON());
            String whereClause = "uuid_lm = " + DatabaseUtils.sqlEscapeString(paymentDevice.getUUID());
            DatabaseMaster.getInstance().delete("peripheriques_tpe", whereClause);
            if (send) {
                paymentDeviceModel.send(LMBEvent.Type.DELETE);
            }
        }

        @Override
        public JSONArray getPaymentDevices() {
            JSONArray result = new JSONArray();
            List<HashMap<String, Object>> resultats = QueryExecutor.rawSelect("SELECT * FROM peripheriques_tpe");
            for (HashMap<String, Object> res : resultats) {
                Utils.JSONUtils.put(result, Utils.JSONUtils.mapToJSON(res));
            }
            return result;
        }

        @Override
        public void savePaymentDevice(PaymentDevice paymentDevice, boolean send) {
            // Same pattern as saveConfigMonetique: convert to the app model, upsert the local row
            // on uuid_lm, then send an UPDATE event only when asked.
            RCPaymentDevice.RCPaymentDeviceModel paymentDeviceModel = new RCPaymentDevice.RCPaymentDeviceModel(paymentDevice.toJSON());
            ContentValues values = paymentDeviceModel.getContentValues();
            String whereClause = "uuid_lm = " + DatabaseUtils.sqlEscapeString(paymentDevice.getUUID());
            DatabaseMaster.getInstance().insertOrUpdate("peripheriques_tpe", values, whereClause);
            if (send) {
                paymentDeviceModel.send(LMBEvent.Type.UPDATE);
            }
        }

        @Override
        public void savePaymentDeviceFavori(String favoriUuid) {
            if(Log_Dev.tpe.i()){
                Log_Dev.tpe.i(getClass(), "savePaymentDeviceFavori", "UUID : " + favoriUuid + "\n" + Utils.getLogStack() );
            }
            // The favourite device is kept as an app variable rather than in the device table;
            // getUuidFavori reads the same variable back.
            RoverCashVariableInstance.TPV_FAVORI.set(favoriUuid);
        }

        @Override
        public String getUuidFavori() {
            return RoverCashVariableInstance.TPV_FAVORI.get();
        }

        @Override
        public long getUpTime() {
            return CommonsCore.getUpTime();
        }

        /**
         * Builds the library's seller from the current seller; any exception, including the one a
         * null current seller would raise on getKeyValue, is printed and turns into a null result.
         */
        @Override
        public RCTpe.Vendeur getVendeur() {
            try {
                LMBVendeur vendeur = VendeurHolder.getInstance().getCurrent();
                RCTpe.Vendeur tpeVendeur = new RCTpe.Vendeur();
                tpeVendeur.id = String.valueOf(vendeur.getKeyValue());
                tpeVendeur.pseudo = vendeur.getPseudo();
                tpeVendeur.ref = vendeur.getRefInterne();
                // isBlank treats null, empty and whitespace-only refs alike, so a seller with key
                // 42 and ref "  " is reported with ref "42".
                if (StringUtils.isBlank(tpeVendeur.ref)) {
                    tpeVendeur.ref = String.valueOf(vendeur.getKeyValue());
                }
                return tpeVendeur;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Looks the seller up by numeric key; a null or non-numeric id makes Long.parseLong throw,
         * which is caught, so the method returns null. Unlike getVendeur, ref is left as
         * getRefInterne returns it.
         */
        @Override
        public RCTpe.Vendeur getVendeurByID(String id) {
            try {
                LMBSimpleSelectById select = new LMBSimpleSelectById(LMBVendeur.class, Long.parseLong(id));
                LMBVendeur vendeur = (LMBVendeur) UIFront.getById(select);
                RCTpe.Vendeur tpeVendeur = new RCTpe.Vendeur();
                tpeVendeur.id = String.valueOf(vendeur.getKeyValue());
                tpeVendeur.pseudo = vendeur.getPseudo();
                tpeVendeur.ref = vendeur.getRefInterne();
                return tpeVendeur;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public String getCaisseRefInterne() {
            return MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CAISSE_REF_INTERNE);
        }

        @Override
        public String getContreMarque() {
            return MagasinCarac.getRefGL();
        }

        @Override
        public String getAppName() {
            return RCCore.getAppKeyName();
        }

        @Override
        public String getAppVersion() {
            return CommonsCore.getRoverCashVersion();
        }

        @Override
        public RCTpe.Client getCurrentClient() {
            // Returns null when no client is attached to the current document; otherwise copies
            // last name, first name, mail and first phone.
            if (DocHolder.getInstance().getCurrentClient() != null) {
                Client client = DocHolder.getInstance().getCurrentClient();
                return new RCTpe.Client(client.getNom(), client.getPrenom(), client.getMail(), client.getTel1());
            } else return null;
        }

        @Override
        public Currency getCurrencyBySymbol(String s) {
            // An unknown symbol gives null rather than a default currency.
            LMBDevise lmbDevise = LMBDevise.getBySymbol(s);
            if (lmbDevise != null) {
                return lmbDevise.getRCCurrency();
            }
            return null;
        }

        /**
         * The client and merchant entry points differ only in which ticket model they fetch from
         * TicketModelManager; both delegate to printTicket.
         */
        @Override
        public String printTicketClient(String ticketClient,Long montantTransaction,Currency currency,CardType cardType) {
            LMBImpressionTicketModele ticketMonetiqueClientModele = TicketModelManager.getInstance().getTicketMonetiqueClientModele();
            Log_Dev.printers.i(CommonsInjector.class, "printTicketClient", "Found modèle : " + ticketMonetiqueClientModele);
            return printTicket(ticketMonetiqueClientModele, ticketClient, montantTransaction,currency,cardType);
        }

        @Override
        public String printTicketMerchant(String ticketMarchand,Long montantTransaction,Currency currency,CardType cardType) {
            LMBImpressionTicketModele ticketMonetiqueCommercantModele = TicketModelManager.getInstance().getTicketMonetiqueCommercantModele();
            Log_Dev.printers.i(CommonsInjector.class, "printTicketCommercant", "Found modèle : " + ticketMonetiqueCommercantModele);
            return printTicket(ticketMonetiqueCommercantModele, ticketMarchand,montantTransaction,currency,cardType);
        }

        private String printTicket(LMBImpressionTicketModele ticketMonetiqueClientModele, String ticketBody, Long montantTransaction,Currency currency,CardType cardType){
            Log_Dev.printers.i(TpeInjector.class, "printTicket", "toPrint : " + ticketBody);
            // A blank body prints nothing, yet the body is still returned unchanged so the caller
            // gets the same text it passed in.
            if(StringUtils.isNotBlank(ticketBody)) {
                RCSinglePrinterManager.Print(new TicketMonetiqueWrapper(ticketMonetiqueClientModele, ticketBody, montantTransaction, currency, cardType, 220));
            }
            return ticketBody;
        }

        @Override
        public void successTransaction(OperationResult result) {
            // Transaction success handling is left entirely to RCPaymentDevice; nothing is
            // recorded here.
            RCPaymentDevice.successTransaction(result);
        }

        @Override
        public fr.zalritia.tpe.utils.logging.Log_Dev.ILog_Dev getLog_Dev() {
             return Log_Dev.tpe;
        }

        @Override
        public Log_User.ILog_User getLog_User() {
            // A new Log_User instance is created on each call.
            return new fr.zalritia.core.logger.Log_User();
        }

        @Override
        public boolean isDemo() {
            // Demo mode is hard-wired off; staging or debug is read from DebugHolder.
            return false;
        }

        @Override
        public boolean isStagingOrDebug() {
            return DebugHolder.isDebugOrStaging();
        }

        @Override
        public void executeGet(String finalUrl, RCTpe.HttpRequestListener listener) {
            // The anonymous listener forwards only the response body on success, and the code and
            // message on failure, to the library listener.
            HttpRequestNew hrn = new HttpRequestNew(finalUrl, "", "", new httpResponseListenerNew() {
                @Override
                public void onFailed(int code, String message) {
                    listener.onFailed(code, message);
                }

                @Override
                public void onSuccess(HttpResponseNew job) {
                    listener.onSuccess(job.body);
                }
            }) {
                @Override
                protected void buildRequest() {
                    // The override registers every accepted status code and header the library
                    // listener supplies, so the request honours its success codes and headers.
                    for (Integer accepted : listener.getAcceptedCode()) {
                        addAcceptedSuccessCode(accepted);
                    }
                    for (Pair header : listener.getHeaders()) {
                        // Pair is used as a raw type, so each element is cast to String; a header
                        // whose parts are not Strings would throw ClassCastException here.
                        addHeader((String) header.first, (String) header.second);
                    }
                }
            };
            hrn.executeGet();
            // The final URL is logged after the request has been started.
            Log_Dev.tpe.i( TpeInjector.class, "executeGet", hrn.getFinalUrl());
        }


        @Override
        public void executePost(boolean isApi, String url, JSONObject params, RCTpe.HttpRequestListener listener) {

            // One response adapter is shared by whichever request type is chosen below.
            httpResponseListenerNew hrnl = new httpResponseListenerNew() {
                @Override
                public void onFailed(int code, String message) {
                    listener.onFailed(code, message);
                }

                @Override
                public void onSuccess(HttpResponseNew job) {
                    listener.onSuccess(job.body);
                }
            };

            HttpRequestNew hrn;
            // When isApi is true, url is not an address but the name of an ApiUtil.APIs constant;
            // Enum.valueOf throws IllegalArgumentException if no constant has that exact name.
            if (isApi) {
                hrn = new LMBHttpRequestNew(ApiUtil.PrefixApi.WS, ApiUtil.APIs.valueOf(url).toString(), hrnl) {
                    @Override
                    protected void buildRequest() {
                        // super.buildRequest runs first so the base request setup is in place
                        // before the listener's codes and headers are added on top.
                        super.buildRequest();
                        for (Integer accepted : listener.getAcceptedCode()) {
                            addAcceptedSuccessCode(accepted);
                        }
                        for (Pair header : listener.getHeaders()) {
                            addHeader((String) header.first, (String) header.second);
                        }
                    }
                };
            } else {
                hrn = new HttpRequestNew(url, "", "", hrnl) {
                    @Override
                    protected void buildRequest() {
                        super.buildRequest();
                        for (Integer accepted : listener.getAcceptedCode()) {
                            addAcceptedSuccessCode(accepted);
                        }
                        for (Pair header : listener.getHeaders()) {
                            addHeader((String) header.first, (String) header.second);
                        }
                    }
                };
            }


            // Background response handling is switched on before executePost so it is already set
            // when the request runs.
            hrn.responseInBackground();
            // The JSON params are sent as their string form; a null params object would throw
            // NullPointerException here.
            hrn.executePost(params.toString());
            Log_Dev.tpe.i( TpeInjector.class, "executePost", hrn.getFinalUrl());
        }
    }

    /**
     * Abstract with a protected constructor, so it is only used through subclasses that fill in
     * the rest of ActivityBridge.
     */
    public abstract static class CommonsActivityBridge extends ActivityBridge {
        protected CommonsActivityBridge() {
        }

        @Override
        public Class getLoginActivity() {
            // Tab mode selects the landscape login screen; any other device gets the portrait one.
            return CommonsCore.isTabMode() ? LoginLandscapeActivity.class : LoginPortraitActivity.class;
        }
    }
}
