/*
 * Processes a batch of queued ESB messages and records each outcome in the esb_reception_queue
 * table. dispachEvents routes each message by its event name. Bulk and initial-synchronisation
 * events end the loop and pass the payload to an asynchronous process whose callback flags the
 * message. Names of the form entity.method are run by reflection on a factory, and a few named
 * events become deferred runnables. Results are buffered in MessageResultListArray as ordered runs
 * of one type, then written or run by commitMessageResults, which afterwards flags the ids of
 * factory-handled messages. A message that cannot be handled is counted in notHandled and still
 * flagged as processed.
 */
package fr.zalritia.core.connecteurs.esb2.event;

import static fr.zalritia.core.utils.GetterUtil.getJson;
import static fr.zalritia.core.utils.GetterUtil.getJsonArray;
import static fr.zalritia.core.utils.GetterUtil.getString;

import android.database.DatabaseUtils;
import android.graphics.Bitmap;

import androidx.collection.LongSparseArray;

import fr.zalritia.core.GetResponse;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.manager.RoverCashProfiles;
import fr.zalritia.core.config.variable.datas.InformationEnseigne;
import fr.zalritia.core.config.variable.datas.UniversalSearchFunction;
import fr.zalritia.core.config.variable.definition.RoverCashVariable;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.ConnecteurManager;
import fr.zalritia.core.connecteurs.esb2.LMBDaemonManager;
import fr.zalritia.core.connecteurs.esb2.LMBMessage;
import fr.zalritia.core.connecteurs.esb2.LMBMessageResult;
import fr.zalritia.core.connecteurs.esb2.bulk.BulkManager;
import fr.zalritia.core.connecteurs.esb2.bulk.BulkParams;
import fr.zalritia.core.connecteurs.esb2.bulk.BulkProcessListener;
import fr.zalritia.core.connecteurs.esb2.bulk.BulkResult;
import fr.zalritia.core.connecteurs.esb2.bulk.InitialSynchroProcess;
import fr.zalritia.core.connecteurs.esb2.factory.FactoryBuilder;
import fr.zalritia.core.connecteurs.esb2.factory.LMBFactory;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.images.LMBImageConfigDownloader;
import fr.zalritia.core.logger.LogSendingProcess;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_Kpi;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.animationMarketing.LMBAMEvent;
import fr.zalritia.core.model.articles.LMBTarifs;
import fr.zalritia.core.model.articles.compositions.ArticleComposition;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.profile.RoverCashProfile;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.Utils.Diagnostic;
import fr.zalritia.tpe.utils.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used through getInstance; the per-call fields below are reset at the start of every
 * dispachEvents call, so one batch's buffers never carry into the next.
 */
public class EventDispacher {

    /**
     * Resolves the first segment of an event name to a factory; while it is null, every event that
     * reaches the default branch is ignored and counted as not handled.
     */
    private FactoryBuilder factoryBuilder;

    /**
     * Buffer of deferred results for the current batch, emptied and replaced on each commit.
     */
    private MessageResultListArray messageResultListArray;
    /**
     * Ids of messages handled by a factory, flagged together only after the buffered results have
     * been committed.
     */
    private List<Long> idMessageToFlag;
    /**
     * Number of messages ignored during the current dispachEvents call, returned at its end.
     */
    private int notHandled;

    public EventDispacher() {
    }

    public void setFactoryBuilder(FactoryBuilder factoryBuilder) {
        this.factoryBuilder = factoryBuilder;
    }

    protected static EventDispacher SINGLETON;

    /**
     * Lazily creates the shared instance on first call and returns the same object afterwards.
     */
    public static EventDispacher getInstance() {
        if (SINGLETON == null) {
            SINGLETON = new EventDispacher();
        }
        return SINGLETON;
    }

    /**
     * Must run before any message is dispatched, since addMessageResult and the default branch
     * write into these two fields.
     */
    private void initProcess() {
        idMessageToFlag = new ArrayList<>();
        messageResultListArray = new MessageResultListArray();
    }

    private void addMessageResult(LMBMessageResult messageResult) {
        messageResultListArray.add(messageResult);
    }

    /**
     * Returns the number of ignored messages, or -404 when a bulk or initial synchro was started,
     * in which case the messages after that one are not looked at in this call.
     */
    public final Integer dispachEvents(List<LMBMessage> messages) {
        notHandled = 0;
        initProcess();
        int totalCount = messages.size();
        for (int i = 0; i < totalCount; i++) {
            final LMBMessage message = messages.get(i);
            Log_Dev.edi.i(EventDispacher.class, "dispachEvents", "Traitement du message : " + message.getEventName() + " (" + (i + 1) + "/" + totalCount + ")");
            // When this reports true, the loop stops: this message and all later ones are left
            // untouched, but results already buffered are still committed below.
            if (PendingESBEventManager.isEventReceived(message)) {
                break;
            }
            switch (message.getEventName()) {
                // Buffered results are committed before the synchro starts, so the earlier
                // messages of the batch are written and flagged before the bulk process takes
                // over.
                case "licences_esclave.init_licences":
                case "licences_esclave.update_licences":
                    commitMessageResults();
                    launchSynchro(message);
                    Fonctionnalites.clearAll();
                    return -404;

                case "annuaire_esclave.init_annuaire":
                case "annuaire_esclave.update_annuaire":
                case "catalogue_esclave.update_catalogue":
                case "catalogue_esclave.init_catalogue":
                case "article.bulk_update_stock":
                case "article.bulk_delete_promotions":
                case "user.bulk_update_csv":
                case "animation_marketing.bulk_update":
                case "animation_marketing.update":
                case "animation_marketing.update_prerequisites":
                case "article.bulk_delete":
                    commitMessageResults();
                    launchSynchro(message);
                    return -404;

                case "sync.init_data":
                    commitMessageResults();
                    launchSynchroInitiale(message);
                    return -404;

                default:
                    // Splits on a literal dot, so a name like article.update gives factory key
                    // article and method name update.
                    String[] eventInfos = message.getEventName().split(Pattern.quote("."));

                    // A null factory has already been counted and flagged by getLmbFactory, so the
                    // loop only moves on.
                    LMBFactory factory = getLmbFactory(eventInfos[0], message);
                    if (factory == null) {
                        continue;
                    }
                    try {
                        // The factory must expose a public method with exactly the event's second
                        // segment as name and a single JSONObject parameter. A missing method, or
                        // a name without a dot, throws here and ends in ignoreMessage.
                        Method factoryMethod = factory.getClass().getMethod(eventInfos[1], JSONObject.class);
                        LMBMessageResult messageResult = (LMBMessageResult) factoryMethod.invoke(factory, message.getMessage());
                        // The id is recorded before the result is buffered; a null result from the
                        // factory still leaves the message flagged at commit time.
                        idMessageToFlag.add(message.getId_message());
                        dispatchMessageResult(messageResult);

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log_Dev.edi.w(EventDispacher.class, "dispachEvents", "Erreur lors du traitement du message : " + message.getEventName() + " => " + message.getMessage().toString());
                        // Prefers the exception's own message and falls back to its cause's
                        // message, or to an empty string when there is no cause.
                        String error = GetterUtil.defaultIfNull(e.getMessage(), e.getCause() == null ? "" : e.getCause().getMessage());
                        Log_Dev.edi.e(EventDispacher.class, "dispachEvents", error, e);
                        ignoreMessage(message);
                    }
                    break;

                case "update_am_compteur_individuel":
                case "update_am_compteur":
                case "am_client_periode.update":
                case "am_coupon.update":
                case "am_compteur.update":
                case "update_am_liste":
                    // The work is deferred: it runs only when commitMessageResults reaches this
                    // OTHER entry, in order with the other buffered results.
                    wrapInMessageResult(() -> {
                        LMBAMEvent.manageAmConditionUpdate(message.getMessage());
                        flagAsTraited(message);
                    });
                    break;

                case "enseigne.update":
                    wrapInMessageResult(() -> {
                        InformationEnseigne.update(message.getMessage());
                        flagAsTraited(message);
                    });
                    break;

                case "configuration.update":
                    // handleConfigEvent flags the message itself, so no flag is added in this
                    // lambda.
                    wrapInMessageResult(() -> handleConfigEvent(message));
                    break;

                case "launch_script":
                    // Same deferral as wrapInMessageResult: the script runs at commit time, not
                    // during the loop.
                    LMBMessageResult wrappingResult = new LMBMessageResult(LMBMessageResult.MessageResultType.OTHER, null);
                    wrappingResult.setMessageTraited(new Runnable() {
                        @Override
                        public void run() {
                            launchScript(message);
                        }
                    });
                    addMessageResult(wrappingResult);
                    break;
            }
        }
        Log_Dev.edi.d(EventDispacher.class, "dispatchEvents", "Fin traitement de tous les messages (" + totalCount + ")");
        // Commits before returning, so ignoreMessage calls made by deferred runnables at this
        // point are already counted in the value returned.
        commitMessageResults();

        return notHandled;
    }

    /**
     * Wraps side-effect work in an OTHER result with no model, so it runs in sequence with inserts
     * and deletes when the buffer is committed.
     */
    private void wrapInMessageResult(Runnable onMessageTraited) {
        LMBMessageResult wrappingResult = new LMBMessageResult(LMBMessageResult.MessageResultType.OTHER, null);
        wrappingResult.setMessageTraited(onMessageTraited);
        addMessageResult(wrappingResult);
    }

    private void launchScript(LMBMessage message) {
        try {
            // An unknown script name makes valueOf throw. That is logged and counted as not
            // handled, and the message is still flagged.
            SciptEventManager.EventScript script = SciptEventManager.EventScript.valueOf(getString(message.getMessage(), "script"));
            Log_Dev.edi.i(EventDispacher.class, "launchScript", "Lancement du script " + script.name());
            // Only elk_logs_clear has an action; any other enum constant falls through and the
            // message is flagged as processed.
            switch (script) {
                case elk_logs_clear:
                    SciptEventManager.elkLogClear();
                    break;
            }
        } catch (Exception e) {
            Log_Dev.edi.e(EventDispacher.class, "launchScript", "Erreur lors du lancement du script : " + message.getMessage().toString(), e);
            ignoreMessage(message);
            return;
        }
        flagAsTraited(message);
    }

    /**
     * The daemon manager is restarted on exactly two paths: by the response callback when success
     * is false, or by the success listener. On failure the message is not flagged.
     */
    private void launchSynchroInitiale(LMBMessage message) {
        LMBDaemonManager.getInstance().stop();
        InitialSynchroProcess.getInstance().execute(message.getMessage(), new GetResponse<Boolean>() {
            @Override
            public void onResponse(Boolean success) {
                if (!success) {
                    Log_Dev.synchro_bulk.w(EventDispacher.class, "launchSynchroInitiale", "Echec total de la synchro: les fichiers n'ont pas pu etre lu");
                    LMBDaemonManager.getInstance().restart();
                }
            }
        });
        // Registered after execute; on success the message is flagged with status 1 before the
        // daemons restart.
        InitialSynchroProcess.getInstance().addSuccessListener(new Runnable() {
            @Override
            public void run() {
                rewordIdsIfArticle(message);
                EventDispacher.flagAsTraited(message);

                Log_Dev.synchro_bulk.i(EventDispacher.class, "launchSynchro", "Fin du traitement du message " + message.getEventName());
                LMBDaemonManager.getInstance().restart();
            }
        });
        Log_Dev.synchro_bulk.i(EventDispacher.class, "launchSynchro", "Debut du traitement du message " + message.getEventName());
    }

    /**
     * Runs the composition repair only for the two catalogue event names; any other name does
     * nothing here.
     */
    private void rewordIdsIfArticle(LMBMessage message) {
        if (message.getEventName().equals("catalogue_esclave.update_catalogue") || message.getEventName().equals("catalogue_esclave.init_catalogue")) {
            ArticleComposition.rewordCompoOnError();
        }
    }

    /**
     * Processing daemons are stopped for the whole bulk run and restarted in the callback whatever
     * the result.
     */
    private void launchSynchro(LMBMessage message) {
        ConnecteurManager.getInstance().stopTraitementsDaemons();
        Log_Dev.synchro_bulk.i(EventDispacher.class, "launchSynchro", "Debut du traitement du message " + message.getEventName() + " " + message.getId_message());

        // The background parameters are built from the message id, tying the bulk job to this
        // queue row.
        BulkManager.getInstance().post(message.getMessage(), BulkParams.getBackground(message.getId_message()), new BulkProcessListener() {
            @Override
            public void onResponse(BulkResult bulkResult) {
                if (bulkResult == BulkResult.SUCCESS) {
                    Log_Dev.synchro_bulk.i(EventDispacher.class, "launchSynchro", "Fin du traitement du message " + message.getEventName() + " " + message.getId_message());
                    flagAsTraited(message);
                } else if (bulkResult == BulkResult.FATAL) {
                    Log_Dev.synchro_bulk.e(EventDispacher.class, "launchSynchro", "Echec fatal " + message.getEventName() + " " + message.getId_message());
                    flagFatalError(message);
                } else {
                    Log_Dev.synchro_bulk.e(EventDispacher.class, "launchSynchro", "Echec du traitement du message " + message.getEventName() + " " + message.getId_message());
                }
                ConnecteurManager.getInstance().restartTraitementsDaemons();
            }
        });

    }

    /**
     * Marks one queue row as processed; package-visible so other classes in this package can flag
     * a message.
     */
    static void flagAsTraited(LMBMessage message) {
        flagAsTraited(Arrays.asList(message.getId_message()));
    }

    private static void flagAsTraited(List<Long> ids) {
        // Sets statut to 1 and date_traitement to the current time for every id in the list,
        // joined as a comma-separated IN list; for example ids 12 and 15 give WHERE id IN (12,15).
        QueryExecutor.rawQuery("UPDATE esb_reception_queue" +
                " SET statut = 1, date_traitement = '" + LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime()) + "'" +
                " WHERE id IN (" + StringUtils.join(ids, ",") + ")");
    }

    private static void flagFatalError(LMBMessage message) {
        // Same update as flagAsTraited but with statut -1, used only for a FATAL bulk result.
        QueryExecutor.rawQuery("UPDATE esb_reception_queue" +
                " SET statut = -1, date_traitement = '" + LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime()) + "'" +
                " WHERE id = " + message.getId_message());
    }

    /**
     * Looks up the factory by the first segment of the event name; when none is found, the message
     * is counted and flagged here so the caller only has to skip it.
     */
    private LMBFactory<? extends LMBMetaModel> getLmbFactory(String eventName, LMBMessage message) {
        LMBFactory<? extends LMBMetaModel> factory = factoryBuilder != null ? factoryBuilder.getFactory(eventName) : null;
        if (factory == null) {
            Log_Dev.edi.w(EventDispacher.class, "dispachEvents", "Erreur lors de l'insertion du message " + message.getEventName() + " => type de message inconnu");
            ignoreMessage(message);
            return null;
        }
        return factory;
    }

    /**
     * Ignored messages are still marked processed (status 1), not left pending; the only trace is
     * the notHandled count and the logs.
     */
    private void ignoreMessage(LMBMessage message) {
        notHandled++;
        flagAsTraited(message);
    }

    //// Manage infos ////

    private void commitMessageResults() {
        // Writes or runs every buffered run in insertion order, then swaps in an empty buffer so a
        // later commit cannot replay the same results.
        messageResultListArray.commitMessages();
        messageResultListArray = new MessageResultListArray();
        // Flagging comes last: if a bulk write throws, the factory-handled messages keep their
        // previous status.
        flagAsTraited(idMessageToFlag);
    }

    /**
     * Accepts only the three known result types; a null result or another type is not buffered and
     * yields false.
     */
    private boolean dispatchMessageResult(LMBMessageResult messageResult) {
        if (messageResult == null) {
            return false;
        }
        switch (messageResult.getMessageResultType()) {
            case OTHER:
            case DELETED:
            case INSERT_OR_UPDATE:
                addMessageResult(messageResult);
                return true;
            default:
                Log_Dev.edi.w(EventDispacher.class, "dispatchMessageResult", "Type de resultat " + messageResult.getMessageResultType() + " inconnu");
                return false;
        }
    }

    /**
     * Applies each configuration entry in turn. A failing entry is counted through ignoreMessage,
     * and the loop goes on with the next one, so one message can add several to notHandled. The
     * message is flagged once all entries are done.
     */
    private void handleConfigEvent(LMBMessage message) {
        MappingManager mm = MappingManager.getInstance();
        JSONObject datas = getJson(message.getMessage(), "datas");
        // The reboot flag is stored before any entry is applied and defaults to false when absent.
        boolean needRestart = datas.optBoolean("reboot", false);
        mm.setVariableValue(RoverCashVariableInstance.APP_NEED_CONFIG_REBOOT, needRestart);
        JSONArray configArray = getJsonArray(datas, "configurations");
        for (int i = 0; i < configArray.length(); i++) {
            try {
                JSONObject jsonConfig = configArray.getJSONObject(i);
                // JSONObject.get throws when cle or valeur is missing; the catch below turns that
                // into an ignored entry.
                Object cle = jsonConfig.get("cle");
                Object value = jsonConfig.get("valeur");

                String cleStr = cle.toString();
                // The key is used as the pattern and the constant as the input, so for a key
                // without regex characters this is an exact equality test.
                if ("imprimante_fav".matches(cleStr)) {
                    LMBPrinterUtils.setFavori(getString(value));
                } else if ("terminal_paiement_fav".matches(cleStr)) {
                    RCPaymentDevice.Utils.setFavori(getString(value));
                } else {
                    if (cle == null || value == null) {
                        continue;
                    }
                    RoverCashVariable rcv = RoverCashVariableInstance.getRoverCashVariableByKey(String.valueOf(cle));
                    if (rcv != null) {
                        boolean success;
                        // Erases only values that are blank and contain no space, such as an empty
                        // string or a tab. A value of three spaces is stored as is.
                        if (StringUtils.isBlank(value.toString()) && !value.toString().contains(" ")) {
                            success = mm.eraseVariableValue(rcv);
                        } else {
                            success = mm.setVariableValue(rcv, value);
                        }
                        if (success) {
                            if ("informations_entreprise_nom".matches(cleStr)) {
                                // Loads every profile and renames only the one matching the active
                                // profile, then saves the whole list.
                                List<RoverCashProfile> profiles = RoverCashProfiles.getAllProfiles(false);
                                for (RoverCashProfile profile : profiles) {
                                    if (profile.isSameAs(ProfileHolder.getActive())) {
                                        profile.setEntrepriseName(value.toString());
                                    }
                                }
                                RoverCashProfiles.saveProfiles(profiles);

                            } else if ("informations_entreprise_logo".matches(cleStr) || "informations_magasin_logo".matches(cleStr)) {
                                RoverCashVariable._String variableImage;
                                if ("informations_entreprise_logo".matches(cleStr)) {
                                    variableImage = RoverCashVariableInstance.COMPANY_LOGO;
                                } else {
                                    variableImage = RoverCashVariableInstance.MAGASIN_LOGO;
                                }
                                if (variableImage != null) {
                                    // Reads back the URL that was just stored; the download starts
                                    // only for a value beginning with http, and a bitmap is
                                    // produced through a listener that does nothing with it.
                                    String url = MappingManager.getInstance().getVariableValue(variableImage);
                                    if (url != null && url.startsWith("http")) {
                                        LMBImageConfigDownloader downloader = new LMBImageConfigDownloader(variableImage, new LMBImageConfigDownloader.ImageLoadedListener() {
                                            @Override
                                            public void onImageLoaded(Bitmap image) {
                                            }
                                        });
                                        downloader.execute();
                                    }
                                }

                            } else if ("afficheur_client".matches(cleStr)) {
                                // Both logo URLs come from the afficheur_client JSON just stored;
                                // each download is attempted on its own, so a missing key skips
                                // only that image.
                                downloadImageAfficheurClient(RoverCashVariableInstance.AFFICHEUR_CLIENT_LOGO_LARGE, "afficheur_client_logo_large", "url_image_large");
                                downloadImageAfficheurClient(RoverCashVariableInstance.AFFICHEUR_CLIENT_LOGO_SMALL, "afficheur_client_logo_small", "url_image_small");

                            } else if ("panier_image_fond".matches(cleStr)) {
                                downloadImageConstante(RoverCashVariableInstance.PANIER_IMAGE_FOND, "panier_image_fond");

                            } else if ("config_apk".matches(cleStr)) {
                                // Starts a diagnostic only when config_apk contains a non-blank
                                // diagnostic value.
                                String diag = getString(Utils.JSONUtils.search(RoverCashVariableInstance.CONFIG_APK.get(), "diagnostic"));
                                if (StringUtils.isNotBlank(diag)) {
                                    Diagnostic.start(diag);
                                }
                            } else if ("panier_scan_rapide".matches(cleStr)) {
                                UniversalSearchFunction.load();
                            } else if ("log_dev_priority_level".matches(cleStr)) {
                                Log_Dev.configuration.i(EventDispacher.class, "handleConfigEvent", "Refresh des logs dev");
                                Log_Dev.resetLogPriorities();
                            } else if ("log_kpi_priority_level".matches(cleStr)) {
                                Log_Dev.configuration.i(EventDispacher.class, "handleConfigEvent", "Refresh des logs dev");
                                Log_Kpi.resetLogState();
                            } else if ("log_user_priority_level".matches(cleStr)) {
                                Log_Dev.configuration.i(EventDispacher.class, "handleConfigEvent", "Refresh des logs dev");
                                Log_User.resetLogState();
                            } else if ("log_sending_params".matches(cleStr)) {
                                Log_Dev.configuration.i(EventDispacher.class, "handleConfigEvent", "Refresh des params ELK");
                                LogSendingProcess.getInstance().refreshSendingParam();
                            }
                        }
                    } else if (String.valueOf(cle).matches("uuid_lm_tarif")) {
                        // sqlEscapeString wraps the value in single quotes and doubles inner
                        // quotes, for example abc becomes 'abc' and O'Brien becomes 'O''Brien', so
                        // the clause reads uuid_lm = 'abc'.
                        String escapedString = DatabaseUtils.sqlEscapeString(value.toString());
                        String uid_lm = escapedString;
                        // When a rate matches, its key becomes both the stored default rate and
                        // the rate of the current document; no match changes nothing.
                        LMBTarifs tarifs = (LMBTarifs) UIFront.get(LMBTarifs.class, "uuid_lm = " + uid_lm, false);
                        if (tarifs != null) {
                            MappingManager.getInstance().setVariableValue(RoverCashVariableInstance.DEFAUT_ID_TARIF, tarifs.getKeyValue());
                            DocHolder.getInstance().setIdTarif(tarifs.getKeyValue());
                        }
                    }
                }
            } catch (Exception e) {
                Log_Dev.configuration.w(EventDispacher.class, "handleConfigEvent", "Impossible de traité l'evenement " + message.getEventName() + " : " + e.getMessage());
                ignoreMessage(message);
            }
        }
        flagAsTraited(message);
    }

    private void downloadImageAfficheurClient(RoverCashVariable<String> roverCashVariable, String filename, String cleUrl) {
        try {
            // The AFFICHEUR_CLIENT value is read as JSON; a missing URL key throws, and the stored
            // image variable is then left as it was.
            downloadImage(roverCashVariable, filename, MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.AFFICHEUR_CLIENT).getString(cleUrl));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the variable's own stored value as the URL and downloads into the same variable.
     */
    private void downloadImageConstante(RoverCashVariable<String> roverCashVariable, String filename) {
        downloadImage(roverCashVariable, filename, MappingManager.getInstance().getVariableValue(roverCashVariable));
    }


    private void downloadImage(final RoverCashVariable<String> roverCashVariable, String filename, String url) {
        if (StringUtils.isBlank(url) || !url.startsWith("http")) {
            MappingManager.getInstance().setVariableValue(roverCashVariable, "");
            return;
        }
        LMBImageConfigDownloader downloader = new LMBImageConfigDownloader(roverCashVariable, url, filename, new LMBImageConfigDownloader.ImageLoadedListener() {
            @Override
            public void onImageLoaded(Bitmap image) {
            }
        });
        downloader.execute();
    }

    /**
     * Keeps results as consecutive runs of one type, keyed 0, 1, 2 and so on in arrival order, so
     * that commit replays inserts, deletes and runnables in the order the messages produced them.
     */
    private static class MessageResultListArray {
        private LongSparseArray<MessageResultList> messageResultListArray;

        public MessageResultListArray() {
            messageResultListArray = new LongSparseArray<>();
        }

        public void add(LMBMessageResult messageResult) {
            // Keys are appended one by one from 0, so size - 1 is always the key of the last run.
            int baseIndex = messageResultListArray.isEmpty() ? 0 : messageResultListArray.size() - 1;
            MessageResultList messageResultList = messageResultListArray.get(baseIndex);

            if (messageResultList == null) {
                messageResultList = new MessageResultList();
            } else if (messageResult.getMessageResultType() != messageResultList.messageResultType) {
                baseIndex++;
                messageResultList = new MessageResultList();
            }

            messageResultList.add(messageResult);
            // For an existing key this stores the same list object again; for a new key it adds
            // the run at the end.
            messageResultListArray.append(baseIndex, messageResultList);
        }

        public void commitMessages() {
            for (int i = 0; i < messageResultListArray.size(); i++) {
                // Because keys run from 0 to size - 1 without gaps, the loop index can be used
                // directly as the key.
                MessageResultList messageResultList = messageResultListArray.get(i);
                if (messageResultList == null) {
                    continue;
                }
                switch (messageResultList.messageResultType) {
                    case INSERT_OR_UPDATE:
                        Log_Dev.edi.d(EventDispacher.class, "commitMessageResults", "updating objects (" + messageResultList.messageResultList.size() + ")");
                        QueryExecutor.bulkInsertOrUpdate(messageResultList.messageResultList);
                        break;
                    case DELETED:
                        Log_Dev.edi.d(EventDispacher.class, "commitMessageResults", "deleting objects (" + messageResultList.messageResultList.size() + ")");
                        QueryExecutor.bulkDelete(messageResultList.messageResultList);
                        break;
                    // Each runnable is run in the order it was buffered within its run.
                    case OTHER:
                        for (int j = 0; j < messageResultList.messageResultList.size(); j++) {
                            messageResultList.messageResultList.get(j).onMessageTraited();
                        }
                        break;
                    default:
                        Log_Dev.edi.w(EventDispacher.class, "commitMessageResults", "type inconnu (" + messageResultList.messageResultType + ")");
                        break;
                }
            }
        }

        /**
         * One run of results that share a type.
         */
        private static class MessageResultList {
            private LMBMessageResult.MessageResultType messageResultType;
            private List<LMBMessageResult> messageResultList;

            public MessageResultList() {
                messageResultList = new ArrayList<>();
            }

            void add(LMBMessageResult messageResult) {
                // The type is taken from each added result; since add only puts matching results
                // in an existing run, it stays the run's single type.
                this.messageResultType = messageResult.getMessageResultType();
                messageResultList.add(messageResult);
            }

        }
    }
}
