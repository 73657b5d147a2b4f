package com.alnolix.fr.jc3api;

import com.alnolix.de.jutils.Timer;
import com.alnolix.fr.jc3api.c3net.C3NetException;
import com.alnolix.fr.jc3api.c3net.C3NetInterface;
import com.alnolix.fr.jc3api.concurrency.JC3ApiNamedMutex;
import com.alnolix.fr.jc3api.json.JsonBarcodeSettings;
import com.alnolix.fr.jc3api.json.JsonBarcodeSettingsT3;
import com.alnolix.fr.jc3api.json.JsonBuilder;
import com.alnolix.fr.jc3api.json.JsonEnums;
import com.alnolix.fr.jc3api.json.JsonFileHostListSettings;
import com.alnolix.fr.jc3api.json.JsonFileHostReadSettings;
import com.alnolix.fr.jc3api.json.JsonFileListSettings;
import com.alnolix.fr.jc3api.json.JsonFileLogSystemListSettings;
import com.alnolix.fr.jc3api.json.JsonFileLogSystemReadSettings;
import com.alnolix.fr.jc3api.json.JsonFileReadSettings;
import com.alnolix.fr.jc3api.json.JsonOperationResult;
import com.alnolix.fr.jc3api.json.JsonOperationResultBatteryLevel;
import com.alnolix.fr.jc3api.json.JsonOperationResultFile;
import com.alnolix.fr.jc3api.json.JsonOperationResultRunningList;
import com.alnolix.fr.jc3api.json.JsonParser;
import com.alnolix.fr.jc3api.json.JsonResponse;
import com.alnolix.fr.jc3api.json.JsonResponseBatteryLevel;
import com.alnolix.fr.jc3api.json.JsonResponseError;
import com.alnolix.fr.jc3api.json.JsonRunningListSettings;
import com.alnolix.fr.jc3api.pclapi.PclApiBcrListener;
import com.alnolix.fr.jc3api.pclapi.PclApiBcrSettings;
import com.alnolix.fr.jc3api.pclapi.PclApiException;
import com.alnolix.fr.jc3api.pclapi.PclApiInterface;
import com.alnolix.fr.jc3api.pclutils.PclUtilsInterface;
import com.alnolix.fr.jc3api.pclutils.PclUtilsIpCompanion;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 *
 * Implémentation commune de l'interface de haut niveau pour la communication
 * C3 basée sur des commandes C3 (via la méthode processC3Cmde).<br>
 * Prend notamment en charge les fonctionnalités suivantes :<br>
 * <ul>
 * <li>Partage des instances des classes
 * {@link com.alnolix.fr.jc3api.c3net.C3NetInterface},
 * {@link com.alnolix.fr.jc3api.pclapi.PclApiInterface} et
 * {@link com.alnolix.fr.jc3api.pclutils.PclUtilsInterface} à l'échelle de
 * la JVM.</li>
 * <li>Effectue la sélection du périphérique companion PCL (USB, RS232,
 * Bluetooth, IP) à utiliser pour lancer le service PCL.</li>
 * <li>Effectue le lancement et l'arrêt du service PCL et de la couche de
 * communication C3NET si demandé.</li>
 * <li>Assure la lecture du code langue renseigné dans le fichier de
 * configuration C3 "c3config", dans le cas où le paramètre
 * "jc3api.encoding=AUTO" est paramétré, afin de déterminer automatiquement le
 * charset à utiliser pour coder/décoder les chaînes de caractères.</li>
 * <li>Vérifie le niveau minimal de batterie requis avant une opération C3.</li>
 * <li>Effectue le chargement des fichiers C3 embarqués (configuration, logs de
 * transactions, logs système) vers le répertoire local de stockage, selon le
 * type de fichiers spécifié dans le paramètre "jc3api.c3emb.files.type", et
 * purge les anciens fichiers téléchargés.</li>
 * <li>Génère une archive ZIP contenant la plupart des logs (JC3Api, C3Net,
 * fichiers C3 embarqués, PCL) en cas d'opération de récupération des logs C3
 * (visible dans le champ optionnel "cExtensionC3LogsZipFile" des réponses C3
 * étendues).</li>
 * <li>Enregistre les temps d'exécution des pré-traitements, des opérations C3,
 * des callbacks et des post-traitements, pour faciliter le débugging.</li>
 * </ul>
 * <br>
 * Implémente notamment le modèle "Decorator" de méthodes de callbacks afin
 * d'intercepter les appels aux méthodes de callbacks et de pouvoir effectuer des
 * actions avant et après chaque appel :<br>
 * <ul>
 * <li>Permet d'annuler une opération C3 en cours.</li>
 * <li>Enregistre les temps d'exécution des callbacks pour faciliter le
 * débugging des callbacks qui prennent trop de temps à s'exécuter.</li>
 * </ul>
 *
 */
abstract public class JC3ApiInterface2 extends JC3ApiInterface {

  protected static C3NetInterface c3NetInterface_ = null;
  protected static PclApiInterface pclApiInterface_ = null;
  protected static PclUtilsInterface pclUtilsInterface_ = null;
  protected static final Vector<JC3ApiInterface2> c3Sessions_ = new Vector<JC3ApiInterface2>();
  protected static final Object pclInterfaceLock_ = new Object();
  protected static final Object c3NetInterfaceLock_ = new Object();
  protected static final Object charsetParamLock_ = new Object();

  protected static long CB_TIMEOUT_NONE = 0;
  protected static long CB_TIMEOUT_POLLING = 500;
  protected static long CB_TIMEOUT_DISPLAY = 1500;
  protected static long CB_TIMEOUT_BARCODE = 1500;
  protected static long CB_TIMEOUT_CARD = 1500;
  protected static long CB_TIMEOUT_FILER = 1500;
  protected static long CB_TIMEOUT_FILEW = 20000;
  protected static long CB_TIMEOUT_PRINT = 20000;
  protected static long CB_TIMEOUT_INPUT = 150000;

  protected long operationDelay_;
  protected Map<String, Long> callbacksDelay_;
  protected long preprocessingDelay_;
  protected long postprocessingDelay_;
  protected long preprocessingTick_;
  protected long postprocessingTick_;
  protected JC3ApiNamedMutex c3LockMutex_;
  protected File c3LogsZipFile_;

  protected PclApiBcrListener barcodeListener_;
  protected boolean barcodeScanned_;
  protected boolean charsetUpdateDisabled_;
  protected boolean batteryCheckDisabled_;
  protected boolean c3LoggerDisabled_;
  protected boolean uploadC3FilesDisabled_;
  protected boolean uploadC3Files_;
  protected String uploadC3FileName_;
  protected int uploadC3FileSize_;
  protected boolean uploadC3RunningList_;
  protected DownloadC3FileStats downloadC3FileStats_;

  private void initializeLocalVariables() {
    c3LockMutex_ = null;
    c3LogsZipFile_ = null;
    barcodeScanned_ = false;
    barcodeListener_ = null;
    charsetUpdateDisabled_ = false;
    batteryCheckDisabled_ = false;
    c3LoggerDisabled_ = false;
    uploadC3FilesDisabled_ = false;
    uploadC3Files_ = false;
    uploadC3RunningList_ = false;
    uploadC3FileName_ = null;
    uploadC3FileSize_ = -1;
    downloadC3FilePath_ = null;
    downloadC3FileName_ = null;
    downloadC3FileInputStream_ = null;
    downloadC3FileStats_ = null;
    preprocessingTick_ = 0;
    postprocessingTick_ = 0;
  }

  /**
   * Constructeur de la classe. Initialise les variables d'instance à des
   * valeurs correctes.
   *
   * @see com.alnolix.fr.jc3api.JC3ApiInterface#JC3ApiInterface(com.alnolix.fr.jc3api.JC3ApiInterface.JC3ApiCallbacks, com.alnolix.fr.jc3api.JC3ApiParams, org.apache.log4j.Logger)
   *
   * @param jc3ApiCallbacks Interface de callbacks POS à utiliser.
   * si cette interface implémente l'interface JC3ApiCallbacksExt,
   * les fonctionnalités étendues de callbacks seront activées
   * @param jc3ApiParams Paramètres de configuration de JC3Api
   * @param jc3ApiLogger Logger instance to use
   */
  public JC3ApiInterface2(JC3ApiCallbacks jc3ApiCallbacks, JC3ApiParams jc3ApiParams, Logger jc3ApiLogger) {
    super(jc3ApiCallbacks, jc3ApiParams, jc3ApiLogger);

    initializeLocalVariables();
  }

  /**
   * Constructeur de la classe.
   *
   * @param jc3ApiCallbacks Interface de callbacks POS à utiliser.
   * si cette interface implémente l'interface JC3ApiCallbacksExt,
   * les fonctionnalités étendues de callbacks seront activées
   * @param jc3ApiParams Paramètres de configuration de JC3Api
   */
  public JC3ApiInterface2(JC3ApiCallbacks jc3ApiCallbacks, JC3ApiParams jc3ApiParams) {
    super(jc3ApiCallbacks, jc3ApiParams);

    initializeLocalVariables();
  }

  /**
   * Permet de récuperer l'instance d'interface de callbacks définie par
   * l'utilisateur.
   *
   * @return Interface de callbacks POS utilisée
   */
  @Override
  public JC3ApiCallbacks getCallbacks() {
    if (callbacks_ instanceof CallbacksDecorator) {
      return ((CallbacksDecorator) callbacks_).callbacks_;
    } else if (callbacks_ instanceof CallbacksExtDecorator) {
      return ((CallbacksExtDecorator) callbacks_).callbacks_;
    }

    return callbacks_;
  }

  protected CallbacksExtDecorator createCallbacksExtDecorator() {
    return new CallbacksExtDecoratorDefault(callbacks_);
  }

  /**
   * Cette méthode soumet une commande C3 au périphérique C3.
   *
   * Elle effectue les pré-traitements (vérification de la batterie, mise à
   * jour du charset, chargement des fichiers C3 embarqués, verrouillage des
   * sessions C3, démarrage de C3NET / PCL) et les post-traitements communs à
   * toutes les commandes C3, de manière transparente pour l'utilisateur.
   *
   * @see com.alnolix.fr.jc3api.JC3ApiInterface#processC3Cmde(com.alnolix.fr.jc3api.JC3ApiC3Cmde)
   *
   * @param jc3ApiC3Cmde Objet {@link com.alnolix.fr.jc3api.JC3ApiC3Cmde} représentant
   * la commande C3 soumise.
   * @return L'objet {@link com.alnolix.fr.jc3api.JC3ApiC3Rspn} représentant la
   * réponse C3 renvoyée par le périphérique C3.
   */
  @Override
  public JC3ApiC3Rspn processC3Cmde(JC3ApiC3Cmde jc3ApiC3Cmde) {
    synchronized (c3Sessions_) {
      if (c3Sessions_.contains(this)) {
        logger_.error("Session already in progress with the same JC3ApiInterface instance !");
        JC3ApiC3Rspn jc3ApiC3Rspn = buildC3RspnInternalError(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_C3_LOCK_FAILED);
        c3rspnError_ = null;
        return jc3ApiC3Rspn;
      }
    }

    JC3ApiC3Rspn jc3ApiC3Rspn = null;

    operationDelay_ = 0;
    callbacksDelay_ = null;
    c3rspnError_ = null;
    c3cmdeLast_ = null;
    c3rspnLast_ = null;
    c3LogsZipFile_ = null;
    tpvNumber_ = jc3ApiC3Cmde.getcTermNum();

    // Decorate user's callbacks to measure their execution time and to allow
    // aborting the current C3 operation
    CallbacksDecorator decorator = null;
    CallbacksExtDecorator extDecorator = null;
    if (barcodeListener_ != null || uploadC3Files_ || uploadC3RunningList_ || JC3ApiUtils.isCallbacksExtended(callbacks_)) {
      extDecorator = createCallbacksExtDecorator();
      callbacks_ = extDecorator; // replace callbacks_ reference
    } else {
      decorator = new CallbacksDecorator(callbacks_);
      callbacks_ = decorator; // replace callbacks_ reference
    }

    try {
      // Check battery
      if (!checkBatteryLevelIfRequested(tpvNumber_)) {
        return c3rspnError_;
      }

      // Update charset if needed (based on C3 language code)
      if (!updateCharsetFromC3ConfigIfNeeded(tpvNumber_)) {
        return c3rspnError_;
      }

      // Upload C3 files matching the required operation
      if (!uploadC3EmbeddedFilesIfNeeded(tpvNumber_, jc3ApiC3Cmde)) {
        return c3rspnError_;
      }

      JC3ApiConstants.C3Operations c3Operation = JC3ApiConstants.C3Operations.findOperation(jc3ApiC3Cmde);
      if (c3Operation == JC3ApiConstants.C3Operations.C3_OPERATION_GET_LOGS) {
        if (params_.isC3ApiExtended()) {
          jc3ApiC3Rspn = new JC3ApiC3RspnExt();
        } else {
          jc3ApiC3Rspn = new JC3ApiC3Rspn();
        }
        // Operation processed locally : report success
        jc3ApiC3Rspn.setcC3ErrorStr("0000");
      } else {

        if (!processC3CmdePreProcessing(jc3ApiC3Cmde)) {
          return c3rspnError_;
        }

        // Only process C3 command when it is provided
        if (jc3ApiC3Cmde != null) {
          long beginTick = JC3ApiUtils.GetTick();
          jc3ApiC3Rspn = doProcessC3Cmde(jc3ApiC3Cmde);
          operationDelay_ = JC3ApiUtils.GetTick() - beginTick;
        }
      }

    } catch (Throwable t) {
      logger_.error("Internal Exception : ", t);
      if (t instanceof IllegalArgumentException) {
        jc3ApiC3Rspn = buildC3RspnInternalError(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_INVALID_CONFIG_PARAMETER);
      } else {
        jc3ApiC3Rspn = buildC3RspnInternalError(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_INTERNAL_EXCEPTION);
      }
    } finally {
      callbacks_ = (decorator != null ? decorator.callbacks_ : extDecorator.callbacks_); // restore original callbacks

      processC3CmdePostProcessing(jc3ApiC3Rspn);

      logC3InitializationStatus(jc3ApiC3Cmde, jc3ApiC3Rspn);

      // Always log pre-processing, operation, callback or post-processing execution time / delays
      logger_.info("C3 durations : preproc [" + preprocessingDelay_ + " ms] - C3 [" + operationDelay_ + " ms] - CB [" + getOverallCallbacksDelay() + " ms] - postproc [" + postprocessingDelay_ + " ms]");
      preprocessingDelay_ = 0;
      operationDelay_ = 0;
      postprocessingDelay_ = 0;
      callbacksDelay_ = null;

      c3cmdeLast_ = jc3ApiC3Cmde;
      c3rspnLast_ = (c3rspnError_ != null ? c3rspnError_ : jc3ApiC3Rspn);
    }

    return jc3ApiC3Rspn;
  }

  /**
   * Cette méthode effectue les pré-traitements et post-traitements d'une
   * opération C3 sans soumettre de commande C3 (par exemple le démarrage puis
   * l'arrêt de C3NET / PCL si demandé).
   *
   * @see com.alnolix.fr.jc3api.JC3ApiInterface#processC3Noop()
   *
   * @return Renvoie true si les pré-traitements et post-traitements ont réussi,
   * ou false s'il y a eu une erreur.
   */
  @Override
  public boolean processC3Noop() {
    boolean preProcessed;
    try {
      preProcessed = processC3CmdePreProcessing(null);
    } catch(Throwable t) {
      // Force releasing C3Net in all cases, even if an unexpected exception
      // has been thrown
      if (!processC3CmdePostProcessing(null)) {
        return false;
      }
      throw t;
    }

    if (!preProcessed) {
      processC3CmdePostProcessing(null);
      return false;
    }

    if (!processC3CmdePostProcessing(null)) {
      return false;
    }

    return true;
  }

  /**
   * Cette méthode permet de vérifier que le service PCL est effectivement connecté.
   *
   * @return Renvoie true si le service PCL est effectivement connecté.
   */
  @Override
  public boolean processC3IsPclConnected() {
    synchronized (pclInterfaceLock_) {
      if (pclApiInterface_ != null) {
        return pclApiInterface_.pclServiceConnected();
      }

      return false;
    }
  }

  protected void updateCallbacksDelay(String callbackName, long beginTick, long maxTicks) {

    // Store timing in a callback-specific HashMap entry ; if multiple calls
    // to the same callback occur, sum up all occurrences
    if (callbacksDelay_ == null) {
      callbacksDelay_ = new HashMap<String, Long>();
    }
    Long callbackDelaySum = callbacksDelay_.get(callbackName);
    if (callbackDelaySum == null) callbackDelaySum = (long)0;

    long callbackDelay;
    callbackDelay = (JC3ApiUtils.GetTick() - beginTick);
    callbacksDelay_.put(callbackName, callbackDelaySum + callbackDelay);

    // Warn if timeout for the callback is exceeded
    if (maxTicks != CB_TIMEOUT_NONE && callbackDelay > maxTicks) {
      logger_.warn("POS CALLBACK `" + callbackName + "' TOOK TOO LONG ! (" + callbackDelay + " ms)");
    }
  }

  protected long getOverallCallbacksDelay() {
    long overallDelay = 0;

    if (callbacksDelay_ == null) return 0;

    StringBuilder logBuffer = new StringBuilder();

    // Sort callbacks by name
    String[] callbackNames = callbacksDelay_.keySet().toArray(new String[0]);
    Arrays.sort(callbackNames);
    for (String callbackName : callbackNames) {
      long callbackDelay = callbacksDelay_.get(callbackName);
      overallDelay += callbackDelay;

      if (logBuffer.length() > 0) logBuffer.append(" - ");
      logBuffer.append(callbackName + " [" + callbackDelay + " ms]");
    }

    if (logBuffer.length() > 0) {
      logger_.info("CB durations : " + logBuffer.toString());
    }

    return overallDelay;
  }

  /**
   * Permet d'ouvrir le lecteur de codes-barres et d'attendre la lecture d'un
   * code-barre. En mode JSON, la lecture est demandée via une commande C3 ;
   * sinon, le lecteur est ouvert via PCL.
   *
   * @see com.alnolix.fr.jc3api.JC3ApiInterface#processC3BcrOpen(String,
   * int, PclApiBcrSettings, PclApiBcrListener)
   *
   * @param tpv TPV number (01 à 99)
   * @param timeout Timeout pour la réception du code-barre en ms
   * @param bcrSettings Paramètres de configuration du lecteur de codes-barres
   * @param barcodeListener Interface de callback utilisée pour remonter
   * l'événement de détection des codes-barres
   * {@link PclApiBcrListener#onBarCodeReceived PclApiBcrListener.onBarCodeReceived}
   * et l'événement de fermeture du lecteur
   * {@link PclApiBcrListener#onBarCodeClosed PclApiBcrListener.onBarCodeClosed},
   * ou null pour ne pas utiliser d'interface de callback
   *
   * @return Renvoie true si l'opération s'est effectuée avec succès.
   */
  @Override
  public boolean processC3BcrOpen(String tpv, int timeout, PclApiBcrSettings bcrSettings, PclApiBcrListener barcodeListener) {
    c3cmdeLast_ = null;

    if (params_.isPclMethodsToC3Api()) {
      return processC3BcrOpenJson(tpv, timeout, bcrSettings, barcodeListener);
    }

    if (!checkBatteryLevelIfRequested(tpv)) {
      return false;
    }

    // Temporary store C3NET and PCL parameters to start them here if needed
    boolean currentC3NetStartBefore = params_.isC3NetStartBefore();
    boolean currentPclStartBefore = params_.isPclStartBefore();
    params_.setC3NetStartBefore(false);
    params_.setPclStartBefore(true);
    boolean ret = startC3NetAndPclIfRequested(this, params_, logger_);

    if (ret) {
      synchronized (pclInterfaceLock_) {
        ret = false;
        if (pclApiInterface_ != null) {
          logger_.info("Opening PCL barcode reader ...");

          ret = pclApiInterface_.pclServiceBcrOpen(timeout, bcrSettings, barcodeListener);

          if (!ret) {
            // Try to stop C3NET and PCL
            stopC3NetAndPclIfRequested(params_, logger_);
          }

        }
      }
    }

    params_.setC3NetStartBefore(currentC3NetStartBefore);
    params_.setPclStartBefore(currentPclStartBefore);

    return ret;
  }

  protected boolean processC3BcrOpenJson(String tpv, int timeout, PclApiBcrSettings bcrSettings, PclApiBcrListener barcodeListener) {
    boolean ret = false;

    if (barcodeListener == null && !JC3ApiUtils.isCallbacksExtended(callbacks_)) {
      logger_.error("Cannot open barcode - user did not provide any means to process barcode events !");
      return false;
    }

    boolean telium3[] = new boolean[1];
    if (!JC3ApiUtils.isTelium3(this, tpv, telium3, logger_)) {
      return false;
    }

    // Register listener in current interface, so we can raise the events
    // in barcodeEvent() callback invoked from processC3Cmde in JSON mode
    barcodeScanned_ = false;
    barcodeListener_ = barcodeListener;

    // Scale timeout down for the JSON command
    if (timeout > 0) {
      timeout /= 100;
    }

    JsonBuilder jsonBuilder = new JsonBuilder(logger_);
    JsonBarcodeSettings jsonSettings;
    if (telium3[0]) {
      try {
        jsonSettings = JsonBarcodeSettingsT3.fromPCLSettings(bcrSettings, logger_);
      } catch (UnsupportedOperationException e) {
        logger_.error("Cannot open barcode ! " + e);
        barcodeListener_ = null;
        return false;
      }
    } else {
      jsonSettings = JsonBarcodeSettings.fromPCLSettings(bcrSettings);
    }

    JC3ApiC3Cmde barcodeReadCmde = buildC3CmdeJson(tpv, null, jsonBuilder.buildJsonCommandBarcodeRead(timeout, jsonSettings));
    JC3ApiC3Rspn barcodeReadRspn = processC3Cmde(barcodeReadCmde);
    barcodeListener_ = null;
    if (barcodeReadRspn != null) {

      if (barcodeReadRspn.getcC3ErrorInt() == 310) {
        // Notify listener about barcode reader being closed
        if (barcodeReadRspn.getcResponseCodeInt() != 17 && barcodeReadRspn.getcResponseCodeInt() == -1 && barcodeListener != null) {
          barcodeListener.onBarCodeClosed();
        }
        ret = barcodeScanned_;
      } else if (barcodeReadRspn.getcC3ErrorInt() == 0) {
        ret = true;
      }

    }

    return ret;
  }

  /**
   * Cette méthode permet de configurer un lecteur de codes-barres. En dehors
   * du mode JSON, elle est implémentée en ouvrant le lecteur avec les
   * paramètres fournis puis en le refermant.
   *
   * @see com.alnolix.fr.jc3api.JC3ApiInterface#processC3BcrConfigure(String, PclApiBcrSettings)
   *
   * @param tpv TPV number (01 à 99)
   * @param bcrSettings Paramètres de configuration du lecteur de codes-barres
   * @return Renvoie true si la configuration a réussi
   */
  @Override
  public boolean processC3BcrConfigure(String tpv, PclApiBcrSettings bcrSettings) {
    c3cmdeLast_ = null;

    if (bcrSettings == null) {
      logger_.error("Cannot configure barcode reader without settings !");
      return false;
    }

    if (params_.isPclMethodsToC3Api()) {
      return processC3BcrConfigureJson(tpv, bcrSettings);
    }

    boolean ret = processC3BcrOpen(tpv, -1, bcrSettings, null);

    if (ret) {
      processC3BcrClose(tpv);
    }

    return ret;
  }

  protected boolean processC3BcrConfigureJson(String tpv, PclApiBcrSettings bcrSettings) {
    boolean ret = true;

    boolean telium3[] = new boolean[1];
    if (!JC3ApiUtils.isTelium3(this, tpv, telium3, logger_)) {
      return false;
    }
    if (telium3[0]) {
      logger_.error("Cannot configure barcode - operation is not supported by T3 terminals !");
      return false;
    }

    JsonBuilder jsonBuilder = new JsonBuilder(logger_);
    JC3ApiC3Cmde barcodeConfigureCmde = buildC3CmdeJson(tpv, null, jsonBuilder.buildJsonCommandBarcodeConfigure(JsonBarcodeSettings.fromPCLSettings(bcrSettings)));
    JC3ApiC3Rspn barcodeConfigureRspn = processC3Cmde(barcodeConfigureCmde);
    if (barcodeConfigureRspn == null || barcodeConfigureRspn.getcC3ErrorInt() != 0) {
      ret = false;
    }

    return ret;
  }

  /**
   * Cette méthode permet de fermer le lecteur de codes-barres ouvert via PCL
   * (n'effectue aucune action en mode JSON), puis d'arrêter C3NET / PCL si
   * demandé.
   *
   * @see com.alnolix.fr.jc3api.JC3ApiInterface#processC3BcrClose(String)
   *
   * @param tpv TPV number (01 à 99)
   * @return Renvoie true si la fermeture du lecteur a réussi
   */
  @Override
  public boolean processC3BcrClose(String tpv) {
    c3cmdeLast_ = null;

    if (params_.isPclMethodsToC3Api()) {
      // Nothing to do for JSON
      return true;
    }


    boolean ret = false;

    // Temporary store C3NET and PCL settings to start them here if needed
    boolean currentC3NetStartBefore = params_.isC3NetStartBefore();
    boolean currentPclStartBefore = params_.isPclStartBefore();
    params_.setC3NetStartBefore(false);
    params_.setPclStartBefore(true);
    ret = startC3NetAndPclIfRequested(this, params_, logger_);

    if (ret) {
      synchronized (pclInterfaceLock_) {
        if (pclApiInterface_ != null) {
          logger_.info("Closing PCL barcode reader ...");

          ret = pclApiInterface_.pclServiceBcrClose();

          // Try to stop C3NET and PCL
          boolean stopped = stopC3NetAndPclIfRequested(params_, logger_);
          ret = ret && stopped;

        } else {
          ret = false;
        }
      }
    }

    params_.setC3NetStartBefore(currentC3NetStartBefore);
    params_.setPclStartBefore(currentPclStartBefore);

    return ret;
  }

  /**
   * Cette méthode permet de démarrer le scan sur le lecteur de codes-barres
   * ouvert via PCL (n'effectue aucune action en mode JSON).
   *
   * @see com.alnolix.fr.jc3api.JC3ApiInterface#processC3BcrStartScan(String)
   *
   * @param tpv TPV number (01 à 99)
   * @return Renvoie true si l'opération a réussi.
   */
  @Override
  public boolean processC3BcrStartScan(String tpv) {
    c3cmdeLast_ = null;

    if (params_.isPclMethodsToC3Api()) {
      // Nothing to do for JSON
      return false;
    }

    boolean ret = false;

    synchronized (pclInterfaceLock_) {
      if (pclApiInterface_ != null) {
        logger_.info("Starting scan on PCL barcode reader ...");

        ret = pclApiInterface_.pclServiceBcrStartScan();
      }
    }

    return ret;
  }

  /**
   * Cette méthode permet d'arrêter le scan sur le lecteur de codes-barres
   * ouvert via PCL (n'effectue aucune action en mode JSON).
   *
   * @see com.alnolix.fr.jc3api.JC3ApiInterface#processC3BcrStopScan(String)
   *
   * @param tpv TPV number (01 à 99)
   * @return Renvoie true si l'opération a réussi.
   */
  @Override
  public boolean processC3BcrStopScan(String tpv) {
    c3cmdeLast_ = null;

    if (params_.isPclMethodsToC3Api()) {
      // Nothing to do for JSON
      return false;
    }

    boolean ret = false;

    synchronized (pclInterfaceLock_) {
      if (pclApiInterface_ != null) {
        logger_.info("Stopping scan on PCL barcode reader ...");

        ret = pclApiInterface_.pclServiceBcrStopScan();
      }
    }

    return ret;
  }

  /**
   * Cette méthode permet d'obtenir le niveau de la batterie principale.
   *
   * @see com.alnolix.fr.jc3api.JC3ApiInterface#processC3GetBatteryLevel(String)
   *
   * @param tpv TPV number (01 à 99)
   * @return Renvoie le pourcentage, -1 s'il y a une erreur.
   */
  @Override
  public int processC3GetBatteryLevel(String tpv) {
    c3cmdeLast_ = null;

    if (params_.isPclMethodsToC3Api()) {
      return processC3GetBatteryLevelJson(tpv);
    }

    int iBatteryLevel = -1;
    boolean ret = false;

    // Temporary store C3NET and PCL settings to start them here if needed
    boolean currentC3NetStartBefore = params_.isC3NetStartBefore();
    boolean currentPclStartBefore = params_.isPclStartBefore();
    params_.setC3NetStartBefore(false);
    params_.setPclStartBefore(true);
    ret = startC3NetAndPclIfRequested(this, params_, logger_);

    if (ret) {
      synchronized (pclInterfaceLock_) {
        if (pclApiInterface_ != null) {
          logger_.info("Getting battery level ...");

          iBatteryLevel = pclApiInterface_.getBatteryLevel();

          // Try to stop C3NET and PCL
          stopC3NetAndPclIfRequested(params_, logger_);
        }
      }
    }

    params_.setC3NetStartBefore(currentC3NetStartBefore);
    params_.setPclStartBefore(currentPclStartBefore);

    return iBatteryLevel;
  }

  protected int processC3GetBatteryLevelJson(String tpv) {
    int iBatteryLevel = -1;

    JsonBuilder jsonBuilder = new JsonBuilder(logger_);
    JC3ApiC3Cmde batteryLevelCmde = buildC3CmdeJson(tpv, null, jsonBuilder.buildJsonCommandBatteryLevel());
    JC3ApiC3Rspn batteryLevelRspn = processC3Cmde(batteryLevelCmde);
    if (batteryLevelRspn != null && batteryLevelRspn.getcC3ErrorInt() == 0 && batteryLevelRspn.getJson() != null) {
      JsonResponse batteryLevelResponse = JsonParser.parseJsonResponse(batteryLevelRspn.getJson(), logger_);
      if (batteryLevelResponse != null && batteryLevelResponse.getOperation() != null && batteryLevelResponse.getOperation().getName() != null) {

        if (batteryLevelResponse.getOperation().getName() != JsonEnums.Operations.ERROR || !(batteryLevelResponse instanceof JsonResponseError)) {
          if (batteryLevelResponse.getOperation().getName() != JsonEnums.Operations.BATTERY_LEVEL || !(batteryLevelResponse instanceof JsonResponseBatteryLevel)) {
            logger_.error("Unexpected JSON response received");
          } else {

            if (batteryLevelResponse.getOperationResult() != null) {
              if (batteryLevelResponse.getOperationResult().getStatus() != JsonEnums.OperationStatuses.SUCCESS) {
                logger_.warn("Battery level operation failed");
              }

              if (batteryLevelResponse.getOperationResult().getStatusInfo() != null) {
                logger_.warn("Status Info : " + batteryLevelResponse.getOperationResult().getStatusInfo());
              }

              if (batteryLevelResponse.getOperationResult().getStatus() == JsonEnums.OperationStatuses.SUCCESS) {
                JsonOperationResultBatteryLevel jsonBatteryLevel = (JsonOperationResultBatteryLevel) ((JsonResponseBatteryLevel) batteryLevelResponse).getOperationResult();

                iBatteryLevel = jsonBatteryLevel.getBatteryLevel();
                boolean bBatteryLevelInCharge = jsonBatteryLevel.getBatteryCharging();
                logger_.info(String.format("Battery level : %d %% (in charge : %s)", iBatteryLevel, Boolean.toString(bBatteryLevelInCharge)));
              }
            }

          }
        } else {
          JsonOperationResult operationResult = ((JsonResponseError) batteryLevelResponse).getOperationResult();
          if (operationResult != null && operationResult.getStatusInfo() != null) {
            logger_.error("Battery level operation failed : " + operationResult.getStatusInfo());
          }
        }

      } else {
        logger_.error("Failed to parse Battery level JSON response");
      }
    }

    return iBatteryLevel;
  }

  /**
   * Cette méthode permet d'obtenir la liste des composants embarqués du
   * terminal.
   *
   * @see com.alnolix.fr.jc3api.JC3ApiInterface#processC3GetTerminalComponents(String, String)
   *
   * @param tpv TPV number (01 à 99)
   * @param filename Chemin d'accès de sauvegarde du fichier contenant la liste
   * des composants
   * @return Renvoie true si la liste des composants a été obtenue
   */
  @Override
  public boolean processC3GetTerminalComponents(String tpv, String filename) {
    c3cmdeLast_ = null;

    if (params_.isPclMethodsToC3Api()) {
      return processC3GetTerminalComponentsJson(tpv, filename);
    }

    if (!checkBatteryLevelIfRequested(tpv)) {
      return false;
    }

    boolean ret = false;

    // Temporary store C3NET and PCL settings to start them here if needed
    boolean currentC3NetStartBefore = params_.isC3NetStartBefore();
    boolean currentPclStartBefore = params_.isPclStartBefore();
    params_.setC3NetStartBefore(false);
    params_.setPclStartBefore(true);
    ret = startC3NetAndPclIfRequested(this, params_, logger_);

    if (ret) {
      synchronized (pclInterfaceLock_) {
        if (pclApiInterface_ != null) {
          logger_.info("Getting terminal components ...");

          ret = pclApiInterface_.getTerminalComponents(filename);

          // Try to stop C3NET and PCL
          boolean stopped = stopC3NetAndPclIfRequested(params_, logger_);
          ret = ret && stopped;
        } else {
          ret = false;
        }
      }
    }

    params_.setC3NetStartBefore(currentC3NetStartBefore);
    params_.setPclStartBefore(currentPclStartBefore);

    return ret;
  }

  protected boolean processC3GetTerminalComponentsJson(String tpv, String filename) {
    boolean bRet = true;

    JsonRunningListSettings fileListSettings = new JsonRunningListSettings();
    fileListSettings.setEncoding(null);
    fileListSettings.setOptions(new JsonEnums.FileOptions[]{JsonEnums.FileOptions.CRC, JsonEnums.FileOptions.VERSION});

    JsonOperationResultRunningList[] runningListResponse = new JsonOperationResultRunningList[1];
    uploadC3RunningList_ = true;
    this.uploadC3FileName_ = filename;
    JC3ApiC3Rspn fileReadRspn = processC3RunningList(tpv, fileListSettings, runningListResponse);
    if (fileReadRspn == null || fileReadRspn.getcC3ErrorInt() != 0 || runningListResponse[0] == null || runningListResponse[0].getStatus() != JsonEnums.OperationStatuses.SUCCESS) {
      bRet = false;
    }
    uploadC3RunningList_ = false;
    this.uploadC3FileName_ = null;

    return bRet;
  }

  protected boolean processC3CmdePreProcessing(JC3ApiC3Cmde jc3ApiC3Cmde) {
    preprocessingTick_ = JC3ApiUtils.GetTick();
    preprocessingDelay_ = 0;
    try {
      synchronized (c3Sessions_) {
        c3Sessions_.add(this);
      }

      // Check if extended / simple command instance is provided according to the C3API extended mode
      if (jc3ApiC3Cmde != null) {
        if (params_.isC3ApiExtended()) {
          if (!(jc3ApiC3Cmde instanceof JC3ApiC3CmdeExt)) {
            logger_.warn("C3API extended protocol is enabled -> please provide a JC3ApiC3CmdeExt object");
            buildC3RspnInternalError(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE);
            return false;
          }
        } else {
          if (jc3ApiC3Cmde instanceof JC3ApiC3CmdeExt) {
            logger_.warn("C3API extended protocol is not enabled but a JC3ApiC3CmdeExt object is provided");
            buildC3RspnInternalError(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_BAD_C3API_EXTENDED_MODE);
            return false;
          }
        }
      }

      if (jc3ApiC3Cmde != null) {

        if (c3Operation_ == null) {
          c3Operation_ = JC3ApiConstants.C3Operations.findOperation(jc3ApiC3Cmde);
        }

        // Build a readable string (label or code)
        String c3OperationDesc = (c3Operation_ != null ? c3Operation_.getLabel() : jc3ApiC3Cmde.getcOperation());

        // Trace the current C3 operation beginning with configuration and TPV
        // number information to bring more readability
        String currentOperation = "Processing " + getInterfaceName() + " `" + c3OperationDesc + "' operation";
        currentOperation += " - TPV " + tpvNumber_;

        // Provide amount and currency on payment operations
        if (c3Operation_ != null && c3Operation_.isPaymentOperation() && JC3ApiUtils.isN(jc3ApiC3Cmde.getcAmount()) && JC3ApiUtils.isN(jc3ApiC3Cmde.getcCurrency())) {
          String c3CmdeAmount = JC3ApiUtils.formatAmountNum(jc3ApiC3Cmde.getcAmount(), jc3ApiC3Cmde.getcCurrency(), true, false);
          if (c3CmdeAmount != null) {
            currentOperation += " - amount " + c3CmdeAmount;
          }
        }

        currentOperation += " - charset " + JC3ApiParams.getCharset();

        // Trace configuration and current operation within the JC3Api log file
        logger_.info(JC3ApiVersion.getVersions()); // display versions
        logger_.info("Current config : " + JC3ApiParamsBuilder.getCurrentConfig(params_)); // display configuration
        logger_.info(currentOperation);

        // Replace terminalNumber to TPV number in c3cmde if needed
        JC3ApiUtils.replaceTpvInC3Cmde(jc3ApiC3Cmde, params_, logger_);

        if (!lockC3()) {
          buildC3RspnInternalError(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_C3_LOCK_FAILED);
          return false;
        }

        // Slow down c3cmde according to the PCL bridge delay, when a PCL
        // bridge TCP port is configured
        if (params_.isPclStartBefore() && params_.hasPclBridgeTcpPort()) {

          long bridgeDelay = Long.parseLong(params_.getPclBridgeDelay());

          // Ensure a minimum delay between latest C3 operation and new C3 operation
          if (bridgeDelay > 0 && postprocessingTick_ != 0 && preprocessingTick_ < postprocessingTick_ + bridgeDelay) {
            long delayLeft = (postprocessingTick_ + bridgeDelay) - preprocessingTick_;

            try {
              logger_.warn("PCL bridge delay set to " + bridgeDelay + " ms ! Slowing down C3 command for " + delayLeft + " ms ...");
              Thread.sleep(delayLeft);
            } catch (InterruptedException e) {
              // Go on, as normal (ignore exception)
            }
          }

          // Add Terminal IP address in c3cmde FFU if needed
          String pclBridgeTcpPorts[] = params_.getPclBridgeTcpPorts();
          if (pclBridgeTcpPorts != null && Arrays.asList(pclBridgeTcpPorts).contains("9599") && terminalIpAddress_ == null && terminalTcpPort_ == null) {
            if (!(jc3ApiC3Cmde instanceof JC3ApiC3CmdeExt) && JC3ApiUtils.c3FieldNotEmpty(jc3ApiC3Cmde.getFFU())) {
              logger_.warn("Cannot add Terminal address `127.0.0.1:9599' to c3cmde tag B (FFU field not empty `" + JC3ApiUtils.trimRight(jc3ApiC3Cmde.getFFU()) + "')");
            } else {
              setTerminalIpAddress("127.0.0.1", "9599");
            }
          }
        }

      }

      // Temporary start C3NET and PCL if needed - they will be stopped when
      // processC3CmdePostProcessing is called
      if (!startC3NetAndPclIfRequested(this, params_, logger_)) {
        return false; // result already stored in c3rspnError_ via buildC3RspnInternalError()
      }

      // Add Terminal IP address in c3cmde FFU if necessary
      if (jc3ApiC3Cmde != null && terminalIpAddress_ != null && terminalTcpPort_ != null && (getInterfaceName().equals("C3NET") || getInterfaceName().equals("C3DLL"))) {
        logger_.info("Adding Terminal address `" + terminalIpAddress_ + ":" + terminalTcpPort_ + "' to c3cmde tag B");
        jc3ApiC3Cmde.setFFUTerminalIpAddress(terminalIpAddress_, terminalTcpPort_);
      }

      // Add default tag zho (C3 Agent Type) and zo3 (C3 Agent Version) in UserData3
      if (jc3ApiC3Cmde != null && jc3ApiC3Cmde instanceof JC3ApiC3CmdeExt && jc3ApiC3Cmde.getcOperation().equals("A") && (getInterfaceName().equals("C3NET") || getInterfaceName().equals("C3DLL"))) {
        JC3ApiC3CmdeExt jc3ApiC3CmdeExt = (JC3ApiC3CmdeExt) jc3ApiC3Cmde;

        List<JC3ApiC3TagValue> tagValues = new ArrayList<JC3ApiC3TagValue>();

        // Add C3Agent type (zho)
        String c3AgentType = null;
        if (JC3ApiUtils.isOsWindows()) {
          // JC3Api on Windows
          c3AgentType = "10";
        } else if (JC3ApiUtils.isOsLinux()) {
          // JC3Api on Linux
          c3AgentType = "11";
        } else if (JC3ApiUtils.isOsAndroid()) {
          // JC3Api on Android
          c3AgentType = "12";
        } else if (JC3ApiUtils.isOsMac()) {
          // JC3Api on Mac
          c3AgentType = "13";
        }

        if (c3AgentType == null) {
          logger_.warn("Unable to determine C3 Agent Type (tag zho) !");
        } else {
          tagValues.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_C3AGENT_TYPE, c3AgentType));
        }

        // Add C3Agent version (zo3), keeping only the first three version elements
        String c3AgentVersion = JC3ApiVersion.getVersion();
        String[] versionElts = c3AgentVersion.split("\\.");
        if (versionElts != null && versionElts.length > 3) {
          c3AgentVersion = versionElts[0] + "." + versionElts[1] + "." + versionElts[2];
        }
        // Limit length to 10 characters
        if (c3AgentVersion.length() > 10) {
          c3AgentVersion = c3AgentVersion.substring(0, 10);
        }
        tagValues.add(new JC3ApiC3TagValue(JC3ApiC3Tags.C3TAG_C3AGENT_VERSION, c3AgentVersion));

        // Define or override tags in UserData3 to add them
        JC3ApiC3CmdeExt.setUserData3MultipleTags(jc3ApiC3CmdeExt, tagValues, logger_);
      }

      if (jc3ApiC3Cmde != null) {
        // Dump c3cmde to the log file before its processing
        jc3ApiC3Cmde.dumpToLog(logger_);
      }

    } finally {
      preprocessingDelay_ = (JC3ApiUtils.GetTick() - preprocessingTick_);
    }

    return true; // Success
  }

  protected boolean processC3CmdePostProcessing(JC3ApiC3Rspn jc3ApiC3Rspn) {
    long overallPostprocTick = JC3ApiUtils.GetTick();
    postprocessingDelay_ = 0;
    boolean ret1, ret2, ret3;
    try {

      // Post processing on c3rspn
      if (jc3ApiC3Rspn != null) {
        // Provide the generated C3 logs ZIP file in extended responses
        if (jc3ApiC3Rspn instanceof JC3ApiC3RspnExt && c3LogsZipFile_ != null) {
          ((JC3ApiC3RspnExt) jc3ApiC3Rspn).setcExtensionC3LogsZipFile(c3LogsZipFile_.getPath());
        }

        jc3ApiC3Rspn.dumpToLog(logger_);
      }

      // Stop C3NET and PCL if requested
      ret1 = stopC3NetAndPclIfRequested(params_, logger_);
      // Unlock C3 for other C3 operations on other instances
      ret2 = unlockC3();
    } finally {
      c3Operation_ = null;
      c3LogsZipFile_ = null;
      postprocessingTick_ = JC3ApiUtils.GetTick();
      postprocessingDelay_ = (JC3ApiUtils.GetTick() - overallPostprocTick);

      downloadC3FilePath_ = null;
      downloadC3FileName_ = null;
      if (downloadC3FileInputStream_ != null) {
        try {
          downloadC3FileInputStream_.close();
        } catch (IOException e) {
          // Ignore exception
        }
        downloadC3FileInputStream_ = null;
        downloadC3FileStats_ = null;
      }

      synchronized (c3Sessions_) {
        // Sign out from the global c3Sessions_ attribute
        c3Sessions_.remove(this);
        c3Sessions_.notify();
      }
    }
    ret3 = (ret1 && ret2);
    return ret3;
  }

  protected void logC3InitializationStatus(JC3ApiC3Cmde jc3ApiC3Cmde, JC3ApiC3Rspn jc3ApiC3Rspn) {
    JC3ApiConstants.C3Operations c3Operation = JC3ApiConstants.C3Operations.findOperation(jc3ApiC3Cmde);

    if (c3Operation != JC3ApiConstants.C3Operations.C3_OPERATION_INITIALISATION && c3Operation != JC3ApiConstants.C3Operations.C3_OPERATION_INITIALISATION_NOTMS) {
      return; // Not an initialisation operation
    }

    if (jc3ApiC3Rspn == null || jc3ApiC3Rspn.getcC3ErrorInt() != 0) {
      return; // Failed initialization
    }

    StringBuilder initAppsToDo = new StringBuilder();
    StringBuilder initAppsDone = new StringBuilder();
    for (int i = 0; i < 32; i++) {
      String tenderTypeStr = jc3ApiC3Rspn.getcUserData1().substring(i, i + 1);
      String hostNbStr = jc3ApiC3Rspn.getcUserData2().substring(i, i + 1);

      if (tenderTypeStr.equals(" ")) {
        break; // No more application to view in the list
      }
      JC3ApiConstants.C3TenderTypes c3TenderType = JC3ApiConstants.C3TenderTypes.findType(tenderTypeStr);

      String separator = " ";
      if (initAppsToDo.length() > 0) initAppsToDo.append(separator);
      if (initAppsDone.length() > 0) initAppsDone.append(separator);
      String tenderTypeTrigram = (c3TenderType != null ? c3TenderType.getTrigram() : "???");
      if (tenderTypeTrigram.equals("ANY")) {
        tenderTypeTrigram = "ADM"; // Applications identified as ANY appear as ADM (Administration)
      }
      initAppsToDo.append(tenderTypeTrigram);
      initAppsDone.append((tenderTypeStr.equals(hostNbStr) ? "[X]" : "[ ]"));
    }

    if (initAppsToDo.length() > 0) {
      logger_.info("C3 init applications to initialize : " + initAppsToDo.toString());
      logger_.info("C3 init applications initialized   : " + initAppsDone.toString());
    }
  }

  protected static boolean waitForC3(Logger logger) {
    long overallTimeoutTick;

    synchronized (c3Sessions_) {

      // Find latest preprocessing tick of active C3 session(s)
      long latestPreprocTick = 0;
      for (int i = 0; i < c3Sessions_.size(); i++) {
        if (c3Sessions_.get(i).preprocessingTick_ > latestPreprocTick) {
          latestPreprocTick = c3Sessions_.get(i).preprocessingTick_;
        }

        // Ask the pending C3 operation to abort through its decorated callbacks
        JC3ApiCallbacks decoratedCallbacks = c3Sessions_.get(i).callbacks_;
        if (decoratedCallbacks instanceof CallbacksDecorator) {
          ((CallbacksDecorator) decoratedCallbacks).abortC3();
        } else if (decoratedCallbacks instanceof CallbacksExtDecorator) {
          ((CallbacksExtDecorator) decoratedCallbacks).abortC3();
        }
      }

      // Compute maximum timeout tick (180s after latest session start)
      if (latestPreprocTick > 0) {
        overallTimeoutTick = latestPreprocTick + (2 * 90 * 1000);
        Timer overallTimeoutTimer = new Timer(overallTimeoutTick - JC3ApiUtils.GetTick());

        // Wait for the C3 sessions to finish gracefully
        while (c3Sessions_.size() > 0 && overallTimeoutTimer.getTimeRemaining() > 0) {
          if (logger != null) logger.info("Waiting for C3 sessions to terminate for max. " + overallTimeoutTimer.getTimeRemaining() + " ms (still " + c3Sessions_.size() + " session(s) active)");
          try {
            c3Sessions_.wait(overallTimeoutTimer.getTimeRemaining());
          } catch (InterruptedException e) {
            // Go on waiting until timeout
          }
        }

        try {
          Thread.sleep(250);// Sleep 250 ms
        } catch (InterruptedException e) {
          // Ignore exception
        }
      }

      if (logger != null) {
        if (c3Sessions_.size() > 0) {
          logger.warn("Still " + c3Sessions_.size() + " session(s) active ! Aborting ...");
        } else {
          logger.info("No more C3 sessions active");
        }
      }

    }

    return true;
  }

  protected static boolean stopC3NetAndPcl(Logger logger) {
    JC3ApiParams params = new JC3ApiParams();

    params.setC3NetStopAfter(true);
    params.setPclStopAfter(true);
    return stopC3NetAndPclIfRequested(params, logger);
  }

  protected static boolean selectPclCompanion(JC3ApiInterface jc3ApiInterface, JC3ApiParams params, Logger logger) {
    boolean ret = false;

    // Get PclUtilsInterface instance (shared at JVM level)
    if (pclUtilsInterface_ == null) {
      pclUtilsInterface_ = jc3ApiInterface.getPclUtilsInterface(); // may be null in some conditions
    }
    if (pclUtilsInterface_ == null) {
      logger.error("Cannot start PCL link ! PCL utilities are not available");
      return false;
    }

    // Check that PCL service is started
    pclUtilsInterface_.pclUtilsCheckPclServiceStarted(false);

    String pclMediaType = params.getPclMediaType();

    // No PCL media configured : check the currently activated companion
    if (pclMediaType == null) {

      StringBuffer companion = new StringBuffer();
      PclUtilsInterface.PclMediaTypes[] companionType = new PclUtilsInterface.PclMediaTypes[1];

      ret = pclUtilsInterface_.pclUtilsGetActivatedCompanion(companion, companionType);

      if (!ret) {
        logger.error("Cannot start PCL link ! No PCL companion is specified / activated");
        return false;
      }

      // Check that the companion is still activated
      boolean isActivated = false;
      switch (companionType[0]) {

        case USB:
          isActivated = pclUtilsInterface_.pclUtilsIsUsbCompanionActivated(companion.toString());
          break;

        case RS232:
          isActivated = pclUtilsInterface_.pclUtilsIsRs232CompanionActivated(companion.toString());
          break;

        case BLUETOOTH:
          isActivated = pclUtilsInterface_.pclUtilsIsBtCompanionActivated(companion.toString());
          break;

        case IP:
          // Parse companion as IP companion
          PclUtilsIpCompanion pclIpCompanion = pclUtilsInterface_.pclUtilsIpCompanionFromPclFormat(companion.toString());
          isActivated = pclUtilsInterface_.pclUtilsIsIpCompanionActivated(pclIpCompanion);
          break;

      }

      pclMediaType = companionType[0].getPclMediaTypeStr();
      // Update parameter
      params.setPclMediaType(pclMediaType);

      if (isActivated) {
        logger.info("PCL MEDIA " + pclMediaType + " : companion `" + companion.toString() + "' well activated (verification OK)");
        return true;
      } else {
        logger.warn("PCL companion `" + companion.toString() + "' does not seem to be activated anymore ! Trying to reselect ...");
      }

    }

    ret = true;

    // Activate (or even reactivate) the selected companion according to the PCL media type
    if (pclMediaType.equals("USB")) {
      String pclMediaUsbComPort = params.getPclMediaUsbComPort();
      String pclMediaUsbName = params.getPclMediaUsbName();

      if (pclMediaUsbComPort == null && pclMediaUsbName == null) {

        logger.info("PCL MEDIA USB : selecting USB companion ...");

        // Bypass select method if one USB companion is already activated
        if (!pclUtilsInterface_.pclUtilsHasOneUsbCompanionActivated()) {
          ret = pclUtilsInterface_.pclUtilsSelectUsbCompanion();
        }
      } else {

        if (pclMediaUsbComPort != null) {

          logger.info("PCL MEDIA USB : selecting USB companion COM port `" + pclMediaUsbComPort + "' ...");

          ret = pclUtilsInterface_.pclUtilsActivateUsbCompanionByPort(pclMediaUsbComPort);
        } else {

          logger.info("PCL MEDIA USB : selecting USB companion `" + pclMediaUsbName + "' ...");

          ret = pclUtilsInterface_.pclUtilsActivateUsbCompanionByName(pclMediaUsbName);
        }

      }
    } else if (pclMediaType.equals("RS")) {
      String pclMediaRs232ComPort = params.getPclMediaRs232ComPort();
      String pclMediaRs232Name = params.getPclMediaRs232Name();

      if (pclMediaRs232ComPort == null && pclMediaRs232Name == null) {

        logger.info("PCL MEDIA RS232 : selecting RS232 companion ...");

        // Bypass select method if one RS232 companion is already activated
        if (!pclUtilsInterface_.pclUtilsHasOneRs232CompanionActivated()) {
          ret = pclUtilsInterface_.pclUtilsSelectRs232Companion();
        }
      } else {

        if (pclMediaRs232ComPort != null) {

          logger.info("PCL MEDIA RS232 : selecting RS232 companion COM port `" + pclMediaRs232ComPort + "' ...");

          ret = pclUtilsInterface_.pclUtilsActivateRs232CompanionByPort(pclMediaRs232ComPort);
        } else {

          logger.info("PCL MEDIA RS232 : selecting RS232 companion `" + pclMediaRs232Name + "' ...");

          ret = pclUtilsInterface_.pclUtilsActivateRs232CompanionByName(pclMediaRs232Name);
        }

      }
    } else if (pclMediaType.equals("BT")) {
      String pclMediaBluetoothAddress = params.getPclMediaBluetoothAddress();
      String pclMediaBluetoothName = params.getPclMediaBluetoothName();

      if (pclMediaBluetoothAddress == null && pclMediaBluetoothName == null) {

        logger.info("PCL MEDIA BLUETOOTH : selecting BT companion ...");

        // Bypass select method if one BT companion is already activated
        if (!pclUtilsInterface_.pclUtilsHasOneBtCompanionActivated()) {
          ret = pclUtilsInterface_.pclUtilsSelectBtCompanion();
        }
      } else {

        if (pclMediaBluetoothAddress != null) {

          logger.info("PCL MEDIA BLUETOOTH : selecting BT companion address `" + pclMediaBluetoothAddress + "' ...");

          ret = pclUtilsInterface_.pclUtilsActivateBtCompanionByAddress(pclMediaBluetoothAddress);
        } else {

          logger.info("PCL MEDIA BLUETOOTH : selecting BT companion `" + pclMediaBluetoothName + "' ...");

          ret = pclUtilsInterface_.pclUtilsActivateBtCompanionByName(pclMediaBluetoothName);
        }

      }
    } else if (pclMediaType.equals("IP")) {
      String pclMediaIpAddressIp = params.getPclMediaIpAddressIp();
      String pclMediaIpAddressMac = params.getPclMediaIpAddressMac();
      String pclMediaIpName = params.getPclMediaIpName();

      if (pclMediaIpAddressIp == null && pclMediaIpAddressMac == null && pclMediaIpName == null) {

        logger.info("PCL MEDIA IP : selecting IP companion ...");

        // Bypass select method if one IP companion is already activated
        if (!pclUtilsInterface_.pclUtilsHasOneIpCompanionActivated()) {
          ret = pclUtilsInterface_.pclUtilsSelectIpCompanion();
        }
      } else {

        if (pclMediaIpAddressIp != null) {

          logger.info("PCL MEDIA IP : selecting IP companion IP address `" + pclMediaIpAddressIp + "' ...");

          ret = pclUtilsInterface_.pclUtilsActivateIpCompanionByIpAddress(pclMediaIpAddressIp);
        } else if (pclMediaIpAddressMac != null) {

          logger.info("PCL MEDIA IP : selecting IP companion MAC address `" + pclMediaIpAddressMac + "' ...");

          ret = pclUtilsInterface_.pclUtilsActivateIpCompanionByMacAddress(pclMediaIpAddressMac);
        } else {

          logger.info("PCL MEDIA IP : selecting IP companion `" + pclMediaIpName + "' ...");

          ret = pclUtilsInterface_.pclUtilsActivateIpCompanionByName(pclMediaIpName);
        }

      }
    } else {
      // Unknown PCL media type
      ret = false;
    }

    return ret;
  }

  protected static void applyPclIpAddressIfNeeded(JC3ApiInterface jc3ApiInterface, JC3ApiParams params, Logger logger) {

    if (pclUtilsInterface_ == null) {
      return;
    }

    // Check that the terminal IP address matches the PCL IP companion address
    if (params.getPclMediaType() != null && params.getPclMediaType().equals("IP")
            && jc3ApiInterface.c3Operation_ != null
            && (!jc3ApiInterface.c3Operation_.isPCLOperation() || params.isPclMethodsToC3Api())) {

      PclUtilsIpCompanion currentCompanion = pclUtilsInterface_.pclUtilsGetCurrentIpCompanionActivated();
      if (currentCompanion == null) {
        logger.error("No IP companion activated ?");
        return;
      }
      if (currentCompanion.getDeviceIpAddress() == null) {
        logger.warn("No IP address available for current PCL IP companion ?");
        return;
      }

      if (params.isC3NetStartBefore()) {
        logger.info("Checking P9 Terminal IP address matches with PCL IP address `" + currentCompanion.getDeviceIpAddress() + "'");
        if (jc3ApiInterface.terminalIpAddress_ != null && !jc3ApiInterface.terminalIpAddress_.equals(currentCompanion.getDeviceIpAddress())) {
          logger.warn("P9 Terminal IP address `" + jc3ApiInterface.terminalIpAddress_ + "' redefined with PCL IP `" + currentCompanion.getDeviceIpAddress() + "' !");
          jc3ApiInterface.terminalIpAddress_ = currentCompanion.getDeviceIpAddress();
        }
      } else {
        logger.info("Checking C3NET IP address matches with PCL IP address `" + currentCompanion.getDeviceIpAddress() + "'");
        String c3NetIpAddress = params.getC3NetIpAddress();
        if (c3NetIpAddress != null && !JC3ApiUtils.isLocalHost(c3NetIpAddress) && !c3NetIpAddress.equals(currentCompanion.getDeviceIpAddress())) {
          String currentC3NetAddress = params.getC3NetAddress();
          params.setC3NetAddress(currentC3NetAddress.replace(c3NetIpAddress, currentCompanion.getDeviceIpAddress()));
          logger.warn("C3NET IP address `" + currentC3NetAddress + "' redefined with PCL IP `" + params.getC3NetAddress() + "' !");
        }
      }

    }

  }

  private static boolean isPlainFileName(String fileName) {
    return fileName != null && !fileName.isEmpty()
            && fileName.indexOf('/') == -1 && fileName.indexOf('\\') == -1
            && !fileName.equals(".") && !fileName.equals("..");
  }

  interface FileController {

    public boolean skipFile(String fileName);

    public boolean checkFile(String fileName);

    public JsonFileListSettings getFileListSettings();

    public JsonFileReadSettings getFileReadSettings(String fileName);

  }

  /**
   * Méthode interne pour le téléchargement et le stockage local des fichiers
   * C3 embarqués. La liste des fichiers disponibles est demandée au terminal,
   * puis chaque fichier retenu par le contrôleur est téléchargé dans le
   * répertoire local de stockage des fichiers C3 embarqués. Les fichiers
   * téléchargés compressés sont décompressés si nécessaire.
   *
   * @param tpv TPV number (01 à 99)
   * @param fileController Contrôleur fournissant les paramètres de recherche
   * et de lecture des fichiers, ainsi que les fichiers à ignorer ou à vérifier
   * localement
   * @return L'objet {@link com.alnolix.fr.jc3api.JC3ApiC3Rspn} représentant la
   * dernière réponse C3 renvoyée par le périphérique C3, ou null si une erreur
   * fatale s'est produite.
   *
   * @throws IOException
   */
  protected JC3ApiC3Rspn uploadC3EmbeddedFiles(String tpv, FileController fileController) throws IOException {
    JsonOperationResultFile[] fileListResponse = new JsonOperationResultFile[1];
    JsonFileListSettings fileListSettings = fileController.getFileListSettings();

    // Request list of available files on terminal
    JC3ApiC3Rspn jc3ApiC3Rspn = processC3File(tpv, true, fileListSettings, fileListResponse);
    if (jc3ApiC3Rspn == null || jc3ApiC3Rspn.getcC3ErrorInt() != 0) {

      // Fatal error occurred or no more data
      return jc3ApiC3Rspn;
    } else {
      boolean bSkipFile;
      String destination;
      JsonOperationResultFile[] fileReadResponse = new JsonOperationResultFile[1];
      JsonFileReadSettings fileReadSettings;
      JsonOperationResultFile.File[] fileTab = null;

      JsonOperationResultFile fileOperationResultFile = fileListResponse[0];
      if (fileOperationResultFile != null) {
        if (fileOperationResultFile.getStatus() == JsonEnums.OperationStatuses.FAILED && fileListResponse[0].getStatusInfo() != null && fileListResponse[0].getStatusInfo().equals("No Data Found")) {
          logger_.info("No files available in terminal");
        } else if (fileListResponse[0].getStatus() == JsonEnums.OperationStatuses.SUCCESS) {
          fileTab = fileListResponse[0].getFiles();
        }
      }

      // Read files one by one
      for (int i = 0; fileTab != null && i < fileTab.length; i++) {
        if (fileTab[i].getFileSize() == 0) {
          logger_.warn("Ignoring file `" + fileTab[i].getFileName() + "' with size 0 !");
          continue; // Ignore file
        }

        if (!isPlainFileName(fileTab[i].getFileName())) {
          logger_.warn("Ignoring file `" + fileTab[i].getFileName() + "' with invalid name !");
          continue; // Ignore file
        }

        bSkipFile = fileController.skipFile(fileTab[i].getFileName());
        logger_.info((bSkipFile ? "Skipping" : "Uploading") + " file `" + fileTab[i].getFileName() + "' ... ");

        if (!bSkipFile) {
          if (fileController.checkFile(fileTab[i].getFileName())) {
            // If a local file with the same name and the same size exists, skip download
            File localAbsoluteFile = new File(params_.getC3EmbFilesDir(tpv) + FS + fileTab[i].getFileName());
            if (localAbsoluteFile.exists() && localAbsoluteFile.length() == fileTab[i].getFileSize()) {
              logger_.info("Skipping file `" + fileTab[i].getFileName() + "' (size : " + fileTab[i].getFileSize() + " bytes), already present locally : " + localAbsoluteFile.getAbsolutePath());
              continue;
            }
          }

          // Ensure that C3 Logger is disabled if needed (first file
          // downloaded for the current operation)
          if (!c3LoggerDisabled_) {
            if (!processC3FileC3LoggerDisable(tpv)) {
              logger_.error("Failed to disable C3 Logger, aborting transfer !");
              return jc3ApiC3Rspn;
            }
            c3LoggerDisabled_ = true;
          }

          // Read file
          fileReadSettings = fileController.getFileReadSettings(fileTab[i].getFileName());
          uploadC3FileName_ = fileTab[i].getFileName();
          uploadC3FileSize_ = fileTab[i].getFileSize();
          jc3ApiC3Rspn = processC3File(tpv, false, fileReadSettings, fileReadResponse);

          if (jc3ApiC3Rspn == null || jc3ApiC3Rspn.getcC3ErrorInt() != 0 || fileReadResponse[0] == null || fileReadResponse[0].getStatus() != JsonEnums.OperationStatuses.SUCCESS) {

            // Interrupt downloading at first failure (fatal error)
            logger_.error("Failed to upload C3 file, aborting transfer !");
            return jc3ApiC3Rspn;
          }

          // Décompression ZIP : le fichier est enregistré en .ZIP, il est
          // décompressé sous le nom du fichier source.
          if (fileReadSettings.getEncoding() == JsonEnums.FileEncodings.GZIP) {
            destination = params_.getC3EmbFilesDir(tpv);
            File srcAbsoluteFile = new File(destination + FS + fileTab[i].getFileName() + ".ZIP");
            if (srcAbsoluteFile.exists()) {
              JC3ApiUtils.decompressFile(srcAbsoluteFile, new File(destination + FS + fileTab[i].getFileName()), true, logger_);
            }

          } else {

            if (fileTab[i].getFileName().endsWith(".ZIP")) {
              // Delete the uncompressed version of the uploaded .ZIP file
              destination = params_.getC3EmbFilesDir(tpv);
              File f = new File(destination + FS + fileTab[i].getFileName().substring(0, fileTab[i].getFileName().length() - (new String(".ZIP")).length()));
              if (f.exists()) {
                f.delete();
                logger_.info("FILE DELETED `" + f.getPath() + "' (as `" + fileTab[i].getFileName() + "' was uploaded)");
              }
            }

          }

        }
      }
    }

    return jc3ApiC3Rspn;
  }

  protected JC3ApiC3Rspn uploadC3EmbeddedFiles(String tpv) throws IOException {
    JC3ApiC3Rspn jc3ApiC3Rspn = null;

    uploadC3Files_ = true;
    c3LoggerDisabled_ = false;

    boolean currentPclStopAfter = params_.isPclStopAfter();
    params_.setPclStopAfter(false); // Prevent PCL disconnection between the file transfers
    try {

    // Download C3 embedded host files (based on jc3api.c3emb.files.type)
    logger_.info("C3 embedded files types to download : jc3api.c3emb.files.type=" + params_.getC3EmbFilesType());
    jc3ApiC3Rspn = uploadC3EmbeddedFiles(tpv, new FileController() {

      @Override
      public boolean skipFile(String fileName) {
        boolean bSkipFile;

        // Skip C3CONFIG_T when C3NET is started before, and files that are
        // not of the required type
        if (fileName.equals("C3CONFIG_T")) {
          bSkipFile = (params_.isC3NetStartBefore());
        } else if (fileName.equals("C3LOGGER.CFG")) {
          bSkipFile = false;
        } else if (fileName.equals("SH1.TXT")) {
          bSkipFile = false;
        } else if (fileName.equals("TMSCALL.LOG") || fileName.equals("TMSCONFIG.TMS")) {
          bSkipFile = true;
        } else if (fileName.startsWith("T") && fileName.indexOf(".LOG") != -1) {
          // Transaction Log file, skipped for type "cfg", and for type "zip"
          // when not compressed
          bSkipFile = ((params_.getC3EmbFilesType().equals("zip") && !fileName.endsWith(".ZIP")) || (params_.getC3EmbFilesType().equals("cfg")));
        } else {
          bSkipFile = true; // Skip all uncovered files
        }

        return bSkipFile;
      }

      @Override
      public boolean checkFile(String fileName) {
        return !fileName.equals("C3CONFIG_T") && !fileName.equals("C3LOGGER.CFG") && !fileName.equals("SH1.TXT");
      }

      @Override
      public JsonFileListSettings getFileListSettings() {
        return new JsonFileHostListSettings();
      }

      @Override
      public JsonFileReadSettings getFileReadSettings(String fileName) {
        JsonFileHostReadSettings usedFileReadSettings = new JsonFileHostReadSettings();
        usedFileReadSettings.setFileName(fileName);

        // Request compression for all files (except those mentioned below)
        if (!fileName.equals("C3CONFIG_T") && !fileName.equals("C3LOGGER.CFG") && !fileName.equals("SH1.TXT") && !fileName.endsWith(".ZIP")) {
          usedFileReadSettings.setEncoding(JsonEnums.FileEncodings.GZIP);
        }

        return usedFileReadSettings;
      }
    });

    // Download STERMINAL.INI and system log files (system logs only for type "dbg")
    if (jc3ApiC3Rspn != null && jc3ApiC3Rspn.getcC3ErrorInt() == 0) {
      jc3ApiC3Rspn = uploadC3EmbeddedFiles(tpv, new FileController() {

        @Override
        public boolean skipFile(String fileName) {
          if (fileName.equals("STERMINAL.INI")) {
            return false;
          }
          return (!fileName.equals("syslog.log") && !fileName.equals("syslog.log.0"))
                  || params_.getC3EmbFilesType().equals("dbg") == false;
        }

        @Override
        public boolean checkFile(String fileName) {
          return !fileName.equals("STERMINAL.INI") && !fileName.equals("syslog.log.0");
        }

        @Override
        public JsonFileListSettings getFileListSettings() {
          return new JsonFileLogSystemListSettings();
        }

        @Override
        public JsonFileReadSettings getFileReadSettings(String fileName) {
          JsonFileLogSystemReadSettings usedFileReadSettings = new JsonFileLogSystemReadSettings();
          usedFileReadSettings.setFileName(fileName);
          if (!fileName.equals("STERMINAL.INI")) {
            usedFileReadSettings.setEncoding(JsonEnums.FileEncodings.GZIP);
          }
          return usedFileReadSettings;
        }
      });
    }

    if (jc3ApiC3Rspn != null && jc3ApiC3Rspn.getcC3ErrorInt() == 0 && params_.isPclMethodsToC3Api()) {
      // Generate the Terminal Components file (RUNNING.LST)
      boolean ret = processC3GetTerminalComponents(tpv, params_.getC3EmbFilesDir(tpv) + FS + "RUNNING.LST");
      jc3ApiC3Rspn.setcC3ErrorInt(ret ? 0 : 311);
    }

    // Enable C3 Logger if it has previously been disabled
    processC3FileC3LoggerEnable(tpv);

    // Purge old downloaded TMS and transaction log files
    JC3ApiUtils.purgeDirectoryContents(
            Integer.parseInt(params_.getC3EmbFilesPurge()),
            new File(params_.getC3EmbFilesDir(tpv)),
            new FileFilter() {
              public boolean accept(File f) {
                boolean bAcceptFile = true;
                if (!f.isFile()) {
                  bAcceptFile = false;
                } else if (!f.getName().equals("TMSCALL.LOG") && !f.getName().equals("TMSCONFIG.TMS") && (!f.getName().startsWith("T") || f.getName().indexOf(".LOG") == -1)) {
                  bAcceptFile = false;
                }
                return bAcceptFile;
              }
            },
            logger_);

    } finally {
      uploadC3Files_ = false;
      uploadC3FileName_ = null;
      uploadC3FileSize_ = -1;
      c3LoggerDisabled_ = false;
      params_.setPclStopAfter(currentPclStopAfter); // Restore PCL disconnection required status
    }

    return jc3ApiC3Rspn;
  }

  protected boolean uploadC3EmbeddedFilesIfNeeded(String tpv, JC3ApiC3Cmde jc3ApiC3Cmde) throws IOException {

    if (uploadC3FilesDisabled_) {
      return true;
    }

    charsetUpdateDisabled_ = true; // Avoid loop on updateCharsetFromC3ConfigIfNeeded()
    batteryCheckDisabled_ = true; // Avoid loop on checkBatteryLevelIfRequested()
    uploadC3FilesDisabled_ = true;
    boolean uploadFiles = false, ret = true;
    boolean compressFiles = false;
    String c3EmbFilesTypeBackup = null;
    try {
      // C3 Embedded Files upload or generation only works with C3Net
      if (jc3ApiC3Cmde != null && getInterfaceName().equals("C3NET")) {

        // Determine whether C3 files must be uploaded and whether they must be
        // compressed according to the operation
        JC3ApiConstants.C3Operations c3Operation = JC3ApiConstants.C3Operations.findOperation(jc3ApiC3Cmde);
        if (c3Operation == JC3ApiConstants.C3Operations.C3_OPERATION_INITIALISATION || c3Operation == JC3ApiConstants.C3Operations.C3_OPERATION_INITIALISATION_NOTMS) {
          compressFiles = params_.isC3EmbFilesZip();
          uploadFiles = params_.isC3EmbFilesUpload();
        } else if (c3Operation == JC3ApiConstants.C3Operations.C3_OPERATION_GET_LOGS) {
          c3EmbFilesTypeBackup = params_.getC3EmbFilesType();
          params_.setC3EmbFilesType("dbg"); // Required value for C3LOGS
          compressFiles = uploadFiles = true; // Always generate C3LOGs as a ZIP file
        }

        if (uploadFiles) {

          JC3ApiC3Rspn jc3ApiC3Rspn = uploadC3EmbeddedFiles(tpv);

          // No response or error 1000 : stop the operation flow
          if (jc3ApiC3Rspn == null || jc3ApiC3Rspn.getcC3ErrorInt() == 1000) {
            this.c3rspnError_ = jc3ApiC3Rspn;
            ret = false;
          } else if (jc3ApiC3Rspn.getcC3ErrorInt() != 0) {

            logger_.warn("Failed to upload C3 embedded files");
            if (c3Operation == JC3ApiConstants.C3Operations.C3_OPERATION_INITIALISATION || c3Operation == JC3ApiConstants.C3Operations.C3_OPERATION_INITIALISATION_NOTMS) {
              compressFiles = false; // Do not zip C3 logs, but go on with the initialisation
            } else if (c3Operation == JC3ApiConstants.C3Operations.C3_OPERATION_GET_LOGS && c3Operation != JC3ApiConstants.C3Operations.C3_OPERATION_INITIALISATION
                    && c3Operation != JC3ApiConstants.C3Operations.C3_OPERATION_INITIALISATION_NOTMS) {

              this.c3rspnError_ = jc3ApiC3Rspn; // Fatal error for C3LOGS
              ret = false;
            }
          }
        }

        if (ret && compressFiles) {
          // Generate the C3 logs ZIP file ; its result only matters for operations other than initialisation
          boolean zipped = zipC3Logs(tpv);
          if (c3Operation != JC3ApiConstants.C3Operations.C3_OPERATION_INITIALISATION && c3Operation != JC3ApiConstants.C3Operations.C3_OPERATION_INITIALISATION_NOTMS) {
            ret = zipped;
          }
        }

      }
    } finally {
      charsetUpdateDisabled_ = false;
      batteryCheckDisabled_ = false;
      uploadC3FilesDisabled_ = false;
      if (c3EmbFilesTypeBackup != null) {
        params_.setC3EmbFilesType(c3EmbFilesTypeBackup); // Restore C3EmbFilesType backup after C3LOGs
      }
    }
    return ret;
  }

  protected void addFilesToZip(JC3ApiUtils.FileZipper zipFile, String componentName, String dirName, FileFilter fileFilter) throws IOException {

    if (dirName == null) {
      logger_.info("Skipping component " + componentName + " (directory not provided)");
      // Go on with execution flow : simply skip component
      return;
    }

    File dirFile = new File(dirName);
    if (dirFile.exists() && dirFile.isDirectory()) {
      File[] fileList = dirFile.listFiles(fileFilter);
      if (fileList == null || fileList.length == 0) {
        logger_.warn("No files found for " + componentName + " in directory `" + dirName + "'");
      } else {
        logger_.info("Adding " + fileList.length + " file(s) for component " + componentName + " to `" + zipFile.getFile().getName() + "'");
        zipFile.addFilesToZip(fileList, componentName, false);
      }
    } else {
      logger_.warn("Cannot zip files for " + componentName + " ! (bad directory `" + dirName + "')");
    }

  }

  protected boolean zipC3Logs(String tpv) {
    boolean ret = false;
    File c3LogsZipFile = null;
    String c3EmbLogsDir;
    JC3ApiUtils.FileZipper c3LogsZip = null;

    try {
      String log4jHomeDir = JC3ApiUtils.getLog4jHomeDir();
      if (log4jHomeDir == null) {
        log4jHomeDir = ".";
      }

      c3LogsZipFile = new File(log4jHomeDir + FS + "logs_C3_" + tpv + ".zip");
      if (c3LogsZipFile.exists()) {
        if (!c3LogsZipFile.delete()) {
          logger_.warn("Failed to delete file `" + c3LogsZipFile.getAbsolutePath() + "'");
          return ret;
        }
      }

      // Launch display of operation status
      if (callbacks_ != null) {
        callbacks_.display(c3LogsZipFile.getName(), 0);
      }

      c3LogsZip = new JC3ApiUtils.FileZipper("C3 logs", c3LogsZipFile, logger_);

      // Add C3 Agent log files
      String c3AgentDir = JC3ApiUtils.getLog4jHomeDir();
      String c3AgentLogFileName = JC3ApiUtils.getLog4jFileName();
      addFilesToZip(c3LogsZip, "C3Agent", c3AgentDir, new FileFilter() {

        @Override
        public boolean accept(File f) {
          if (!f.isFile()) return false;

          return (c3AgentLogFileName != null && f.getName().startsWith(c3AgentLogFileName));
        }

      });

      // Add C3Net log files and c3config
      c3EmbLogsDir = null;
      if (params_.isC3NetStartBefore()) {
        c3EmbLogsDir = params_.getC3NetStartDir();
      }
      addFilesToZip(c3LogsZip, "C3Driver", c3EmbLogsDir, new FileFilter() {

        @Override
        public boolean accept(File f) {
          if (!f.isFile()) return false;

          return (f.getName().equals("c3config") || (f.getName().length() >= 11 && f.getName().startsWith("d") && f.getName().endsWith(".log") && JC3ApiUtils.isYYMMDD(f.getName().substring(1, 7))));
        }

      });

      // Add C3 embedded files (only if C3 embedded files upload is activated)
      c3EmbLogsDir = null;
      if (params_.isC3EmbFilesUpload()) {
        c3EmbLogsDir = params_.getC3EmbFilesDir(tpv);
      }
      addFilesToZip(c3LogsZip, "C3Embedded", c3EmbLogsDir, new FileFilter() {

        @Override
        public boolean accept(File f) {
          if (!f.isFile()) return false;

          // Filter C3 embedded files
          if (f.getName().equals("C3CONFIG_T") && params_.isC3NetStartBefore()) return false; // Do not take C3CONFIG_T when C3NET is started before
          boolean c3EmbFile1 = (f.getName().equals("C3CONFIG_T") || f.getName().equals("C3LOGGER.CFG") || f.getName().equals("RUNNING.LST") ||
                  f.getName().equals("SH1.TXT") || f.getName().equals("STERMINAL.INI"));
          boolean c3EmbFile2 = (f.getName().length() >= 11 && f.getName().startsWith("T") && f.getName().indexOf(".LOG") != -1 && JC3ApiUtils.isYYMMDD(f.getName().substring(1, 7)));
          boolean c3EmbFile3 = (f.getName().equals("syslog.log") || f.getName().startsWith("syslog.log.0"));

          if (c3EmbFile2 && params_.getC3EmbFilesType().equals("cfg")) {
            c3EmbFile2 = false; // Do not take transaction logs for cfg
          }
          if (c3EmbFile2 && params_.getC3EmbFilesType().equals("zip") && !f.getName().endsWith(".ZIP")) {
            c3EmbFile2 = false; // Do not take uncompressed transaction logs for zip
          }
          if (c3EmbFile3 && !params_.getC3EmbFilesType().equals("dbg")) {
            c3EmbFile3 = false; // Do not take system logs if not required
          }

          return (c3EmbFile1 || c3EmbFile2 || c3EmbFile3);
        }

      });

      // Add PCL log files
      c3EmbLogsDir = null;
      if (params_.isPclStartBefore()) {
        if (!JC3ApiUtils.isOsAndroid()) {
          c3EmbLogsDir = JC3ApiUtils.getPclLogDir().getPath();
        } else {
          // Android : use the C3Driver logs directory
          c3EmbLogsDir = (params_.isC3NetStartBefore() ? params_.getC3NetStartDir() : null);
        }
      }
      addFilesToZip(c3LogsZip, "PCL", c3EmbLogsDir, new FileFilter() {

        @Override
        public boolean accept(File f) {
          if (!f.isFile()) return false;

          boolean pclLogFile = false;
          if (JC3ApiUtils.isOsLinux()) {
            pclLogFile = (f.getName().startsWith("PCLLog"));
          } else if (JC3ApiUtils.isOsWindows()) {
            pclLogFile = (f.getName().startsWith("PCLService") || f.getName().startsWith("PCLUtilities"));
          } else if (JC3ApiUtils.isOsAndroid()) {
            pclLogFile = (f.getName().startsWith("PclServiceLog") || f.getName().startsWith("PclUtilitiesLog"));
          }

          return pclLogFile;
        }

      });

      // Store generated zip file as instance attribute
      this.c3LogsZipFile_ = c3LogsZipFile;

      ret = true;

    } catch (IOException e) {
      logger_.error("Failed to ZIP C3 logs : " + e);
    } finally {
      if (c3LogsZip != null) {
        try {
          c3LogsZip.close();
        } catch (IOException e) {
          // Ignore
        }
      }
    }

    return ret;
  }

  protected boolean updateCharsetFromC3ConfigIfNeeded(String tpv) {

    if (charsetUpdateDisabled_) {
      return true;
    }

    charsetUpdateDisabled_ = true; // Avoid loop on updateCharsetFromC3ConfigIfNeeded()
    batteryCheckDisabled_ = true; // Avoid loop on checkBatteryLevelIfRequested()
    uploadC3FilesDisabled_ = true; // Avoid loop on uploadC3EmbeddedFiles()
    try {

      if (!params_.isC3TypeC3Driver()) {
        // Only for C3 driver types
        return true;
      }

      // Do not update charset in the following conditions :
      // 1 - encoding is not set to value AUTO
      String encoding = params_.getEncoding();
      if (encoding == null || !encoding.equals("AUTO")) {
        return true;
      }

      // Read and update the charset atomically to prevent multi-thread problems
      synchronized (charsetParamLock_) {
        // 2 - charset has already been updated by a previous operation
        if (JC3ApiParams.isCharsetUpdated()) {
          return true;
        }

        logger_.info("Trying to read C3 language code to update current charset ...");

        // Retrieve the C3 language code : temporary disable C3NET / PCL stopping
        // to avoid resetting C3NET / PCL connection
        boolean currentC3NetStopAfter = params_.isC3NetStopAfter();
        boolean currentPclStopAfter = params_.isPclStopAfter();
        params_.setC3NetStopAfter(false);
        params_.setPclStopAfter(false);
        String c3ConfigCodeLangue = processC3RemoteC3ConfigGetParamStr(tpv, "CODE_LANGUE");
        params_.setC3NetStopAfter(currentC3NetStopAfter);
        params_.setPclStopAfter(currentPclStopAfter);

        // ENCODING (code-page) to use depends on the language code
        if (c3ConfigCodeLangue != null) {
          JC3ApiConstants.C3Languages c3LanguageCode = JC3ApiConstants.C3Languages.findCode(c3ConfigCodeLangue);
          if (c3LanguageCode != null) {
            params_.setEncoding(c3LanguageCode.getLanguageEncoding());
            logger_.info("Read C3 language : " + c3LanguageCode.getLanguageCode() + " (" + c3LanguageCode.getLanguageName() + ") from c3config");
            logger_.info("Charset automatically updated to match C3 encoding : " + c3LanguageCode.getLanguageEncoding());
          }
        }

        if (!JC3ApiParams.isCharsetUpdated()) {
          // Charset update failed (encoding not properly set or loaded)
          logger_.warn("Failed to update charset from c3config !");
          buildC3RspnInternalError(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_INVALID_CONFIG_PARAMETER);
          return false;
        }
      }

    } finally {
      charsetUpdateDisabled_ = false;
      batteryCheckDisabled_ = false; // Allow checking battery in future calls
      uploadC3FilesDisabled_ = false; // Allow processC3File in future calls
    }
    return true;
  }

  protected boolean checkBatteryLevelIfRequested(String tpv) {

    if (batteryCheckDisabled_) {
      return true;
    }

    batteryCheckDisabled_ = true; // Avoid loop on checkBatteryLevelIfRequested()
    charsetUpdateDisabled_ = true; // Avoid loop on updateCharsetFromC3ConfigIfNeeded()
    uploadC3FilesDisabled_ = true; // Avoid loop on uploadC3EmbeddedFiles()
    try {

      int iRequiredBatteryLevel;

      String configBatteryLevelMin = params_.getBatteryLevelMin();
      if (JC3ApiUtils.isN(configBatteryLevelMin)) {
        iRequiredBatteryLevel = Integer.parseInt(configBatteryLevelMin);
      } else {
        iRequiredBatteryLevel = -1; // -1 => do not check battery
      }

      // Do not check battery level if not needed
      if (iRequiredBatteryLevel <= 0) {
        return true;
      }

      logger_.info("Required level of battery : " + iRequiredBatteryLevel + " %");

      // Retrieve the battery level : temporary disable C3NET / PCL stopping
      // to avoid resetting C3NET / PCL connection
      boolean currentC3NetStopAfter = params_.isC3NetStopAfter();
      boolean currentPclStopAfter = params_.isPclStopAfter();
      params_.setC3NetStopAfter(false);
      params_.setPclStopAfter(false);
      int currentBatteryLevel = processC3GetBatteryLevel(tpv);
      params_.setC3NetStopAfter(currentC3NetStopAfter);
      params_.setPclStopAfter(currentPclStopAfter);

      if (currentBatteryLevel == -1) {
        logger_.error("Failed to get level of battery !");
        stopC3NetAndPcl(logger_);
        buildC3RspnInternalError(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_BATTERY_LEVEL_FAILED);
        return false;
      }

      // Check battery level
      if (currentBatteryLevel < iRequiredBatteryLevel) {
        logger_.error("Unsufficient level of battery ! (" + currentBatteryLevel + " % < " + iRequiredBatteryLevel + " %)");
        stopC3NetAndPcl(logger_);
        buildC3RspnInternalError(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_BATTERY_LEVEL_TOO_LOW);
        return false;
      }

      logger_.info("Battery level OK (" + currentBatteryLevel + " % >= " + iRequiredBatteryLevel + " %)");

    } finally {
      batteryCheckDisabled_ = false; // Allow checking battery in future calls
      charsetUpdateDisabled_ = false; // Allow charset update in future calls
      uploadC3FilesDisabled_ = false; // Allow processC3File in future calls
    }
    return true;
  }

  protected static boolean startC3NetAndPclIfRequested(JC3ApiInterface jc3ApiInterface, JC3ApiParams params, Logger logger) {

    if (params.isC3NetStartBefore()) {
      synchronized (c3NetInterfaceLock_) {
        if (c3NetInterface_ == null) {
          c3NetInterface_ = jc3ApiInterface.getC3NetInterface(); // may be null in some conditions
        }

        if (c3NetInterface_ != null) {
          try {
            long c3NetStartDelay = Long.parseLong(params.getC3NetStartDelay());
            c3NetInterface_.c3NetStart(c3NetStartDelay);
          } catch (C3NetException e) {
            logger.error("C3NET START Exception : " + e);
            stopC3NetAndPcl(logger);
            jc3ApiInterface.buildC3RspnInternalError(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_C3_START_FAILED);
            return false;
          }
        }
      }
    }

    if (params.isPclStartBefore()) {
      synchronized (pclInterfaceLock_) {
        if (pclApiInterface_ == null) {
          pclApiInterface_ = jc3ApiInterface.getPclApiInterface(); // may be null in some conditions
        }

        if (pclApiInterface_ != null) {
          if (!pclApiInterface_.pclServiceConnected()) {

            if (!selectPclCompanion(jc3ApiInterface, params, logger)) {
              logger.error("PCL SELECT companion failed");
              stopC3NetAndPcl(logger);
              jc3ApiInterface.buildC3RspnInternalError(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_PCL_DEVICE_SELECTION_FAILED);
              return false;
            }

            try {
              pclApiInterface_.pclServiceStart();
            } catch (PclApiException e) {
              logger.error("PCL START Exception : " + e);
              stopC3NetAndPcl(logger);
              jc3ApiInterface.buildC3RspnInternalError(JC3ApiConstants.C3AgentErrors.C3_AGENT_ERROR_PCL_START_FAILED);
              return false;
            }

          }

          applyPclIpAddressIfNeeded(jc3ApiInterface, params, logger);
        }
      }
    }
    return true;
  }

  protected static boolean stopC3NetAndPclIfRequested(JC3ApiParams params, Logger logger) {
    boolean ret = true;

    synchronized (c3NetInterfaceLock_) {
      if (params.isC3NetStopAfter()) {
        if (c3NetInterface_ != null) {
          try {
            long c3NetStopDelay = Long.parseLong(params.getC3NetStopDelay());
            c3NetInterface_.c3NetStop(c3NetStopDelay);
          } catch (C3NetException e) {
            if (logger != null) logger.error("C3NET STOP Exception : " + e);
            ret = false;
          }
          c3NetInterface_ = null; // Force re-instantiation
        }
      }
    }

    synchronized (pclInterfaceLock_) {
      if (params.isPclStopAfter()) {
        if (pclApiInterface_ != null) {
          try {
            pclApiInterface_.pclServiceStop();
          } catch (PclApiException e) {
            if (logger != null) logger.error("PCL STOP Exception : " + e);
            ret = false;
          }
          pclApiInterface_ = null; // Force re-instantiation

          pclUtilsInterface_ = null; // Force re-instantiation, too
        }
      }
    }

    return ret;
  }

  protected boolean lockC3() {
    long timeout = Long.parseLong(params_.getConcurrencyWaitingForDeviceTimeout());
    if (timeout == 0) {
      return true;
    }

    String mutexName = "TPV_" + tpvNumber_;

    // Instantiate and store mutex in instance variable
    c3LockMutex_ = new JC3ApiNamedMutex(params_, logger_, mutexName);

    // Try to acquire mutex before the requested timeout
    return c3LockMutex_.acquire(timeout);
  }

  protected boolean unlockC3() {
    boolean ret = true;

    if (c3LockMutex_ != null) {
      ret = c3LockMutex_.release();
      c3LockMutex_.destroy();
      c3LockMutex_ = null;
    }

    return ret;
  }

  /**
   * Méthode réelle de traitement interne des commandes C3 à accomplir par les classes filles.
   *
   * @see #processC3Cmde(JC3ApiC3Cmde)
   * @param jc3ApiC3Cmde Objet {@link com.alnolix.fr.jc3api.JC3ApiC3Cmde} représentant la commande C3 soumise
   * @return L'objet {@link com.alnolix.fr.jc3api.JC3ApiC3Rspn} représentant la réponse C3 renvoyée par le périphérique C3
   */
  public abstract JC3ApiC3Rspn doProcessC3Cmde(JC3ApiC3Cmde jc3ApiC3Cmde);

  /**
   * La classe {@code CallbacksDecorator} décore les callbacks POS afin de
   * mesurer leurs temps d'exécution et de permettre l'annulation de
   * l'opération C3 en cours.
   */
  class CallbacksDecorator implements JC3ApiCallbacks {
    private JC3ApiCallbacks callbacks_;
    private LinkedList<Long> abortQueue_;
    protected int displayMode_;
    private int keyToReturn_;

    /**
     * Constructeur de la classe {@code CallbacksDecorator}.
     *
     * @param callbacks Interface de callbacks POS à décorer
     */
    CallbacksDecorator(JC3ApiCallbacks callbacks) {
      callbacks_ = callbacks;
      callbacksDelay_ = null;
      abortQueue_ = new LinkedList<Long>();
      displayMode_ = 0;
      keyToReturn_ = 67; // No pending key to return
    }

    public void abortC3() {
      synchronized (abortQueue_) {
        long nowTick = JC3ApiUtils.GetTick();

        // Queue several abort requests, 3 seconds apart, to raise the chances
        // of interrupting one of the callbacks occurrences
        final int retries = 3;
        long abortOffsetMs = 3000;
        for (int i = 0; i < retries; i++) {
          abortQueue_.addLast((i * abortOffsetMs + nowTick));
        }

        abortQueue_.notify();
      }
    }

    /**
     * Transmet l'affichage aux callbacks POS en mémorisant le mode
     * d'affichage courant et en mesurant le temps d'exécution.
     *
     * @see com.alnolix.fr.jc3api.JC3ApiInterface.JC3ApiCallbacks#display(java.lang.String, int)
     * @param value Chaîne de caractères à afficher
     * @param mode Mode d'affichage
     */
    @Override
    public void display(final String value, int mode) {
      displayMode_ = mode;

      if (callbacks_ != null) {
        long beginTick = JC3ApiUtils.GetTick();

        callbacks_.display(value, mode);

        // No timeout check for display mode 1
        long maxTicks = CB_TIMEOUT_DISPLAY;
        if (mode == 1) maxTicks = CB_TIMEOUT_NONE;

        updateCallbacksDelay("display", beginTick, maxTicks);
      }
    }

    /**
     * Indique si une touche a été enfoncée. Une demande d'annulation en
     * attente est signalée comme une touche disponible dans certains modes
     * d'affichage.
     *
     * @see com.alnolix.fr.jc3api.JC3ApiInterface.JC3ApiCallbacks#keyAvailable()
     * @return Cette méthode renvoie la valeur true si une touche a été
     * enfoncée, sinon elle renvoie la valeur false.
     */
    @Override
    public boolean keyAvailable() {
      synchronized (abortQueue_) {
        if (!abortQueue_.isEmpty() && abortQueue_.get(0) < JC3ApiUtils.GetTick()) {
          abortQueue_.removeFirst();

          // Abort is only injected as a key in these display modes
          if (displayMode_ == 130 || displayMode_ == 131 || displayMode_ == 135 || displayMode_ == 194) {
            keyToReturn_ = 65;
            return true;
          }
        }
      }

      boolean keyPressed = false;
      if (callbacks_ != null) {
        long beginTick = JC3ApiUtils.GetTick();

        keyPressed = callbacks_.keyAvailable();

        updateCallbacksDelay("keyAvailable", beginTick, CB_TIMEOUT_POLLING);
      }
      return keyPressed;
    }

    /**
     * Cette méthode permet de retourner la touche enfoncée.
     *
     * @return Retourne la valeur de la touche enfoncée
     **/
    @Override
    public int getKey() {
      // Return the key injected by an abort request, if any
      if (keyToReturn_ != 67) {
        int ret = keyToReturn_; // Store current key to return
        keyToReturn_ = 67; // Reset (no more key to return)
        return ret;
      }

      if (callbacks_ != null) {
        long beginTick = JC3ApiUtils.GetTick();

        int keyHit = callbacks_.getKey();

        updateCallbacksDelay("getKey", beginTick, CB_TIMEOUT_POLLING);

        return keyHit;
      }

      return 67;
    }

    /**
     * Transmet la saisie d'une chaîne de caractères aux callbacks POS.
     *
     * @see com.alnolix.fr.jc3api.JC3ApiInterface.JC3ApiCallbacks#getString(java.lang.StringBuffer,
     * int, java.lang.String)
     *
     * @param strResult Valeur de la chaîne saisie
     * @param nWildcard Paramètre transmis tel quel aux callbacks POS
     * @param keyLibelle Libellé transmis tel quel aux callbacks POS
     * @return Code retour des callbacks POS
     **/
    @Override
    public int getString(StringBuffer strResult, int nWildcard, final String keyLibelle) {
      if (callbacks_ != null) {
        long beginTick = JC3ApiUtils.GetTick();

        int retCode = callbacks_.getString(strResult, nWildcard, keyLibelle);

        updateCallbacksDelay("getString", beginTick, CB_TIMEOUT_INPUT);

        return retCode;
      }

      return 65;
    }

    /**
     * Transmet l'appel getSecurity aux callbacks POS.
     *
     * @return Code retour des callbacks POS
     **/
    @Override
    public int getSecurity() {
      if (callbacks_ != null) {
        long beginTick = JC3ApiUtils.GetTick();

        int retCode = callbacks_.getSecurity();

        updateCallbacksDelay("getSecurity", beginTick, CB_TIMEOUT_INPUT);

        return retCode;
      }

      return 65;
    }

    /**
     * Transmet la demande de confirmation de vente aux callbacks POS.
     *
     * @see com.alnolix.fr.jc3api.JC3ApiInterface.JC3ApiCallbacks#getSalesConfirmation()
     *
     * @return Code retour des callbacks POS
     **/
    @Override
    public int getSalesConfirmation() {
      if (callbacks_ != null) {
        long beginTick = JC3ApiUtils.GetTick();

        int retCode = callbacks_.getSalesConfirmation();

        updateCallbacksDelay("getSalesConfirmation", beginTick, CB_TIMEOUT_INPUT);

        return retCode;
      }

      return 65;
    }

    /**
     * Transmet l'impression d'un ticket aux callbacks POS.
     *
     * @see com.alnolix.fr.jc3api.JC3ApiInterface.JC3ApiCallbacks#printTicket(java.lang.String)
     *
     * @param ticket chaine de caractères représentant le ticket à imprimer
     **/
    @Override
    public void printTicket(String ticket) {
      if (callbacks_ != null) {
        long beginTick = JC3ApiUtils.GetTick();

        callbacks_.printTicket(ticket);

        updateCallbacksDelay("printTicket", beginTick, CB_TIMEOUT_PRINT);
      }
    }

  }

  abstract class CallbacksExtDecorator extends JC3ApiCallbacksExt {
    private JC3ApiCallbacks callbacks_;

    private CallbacksDecorator callbacksDecorator_; // Handles the simple callbacks

    CallbacksExtDecorator(JC3ApiCallbacks callbacks) {
      callbacks_ = callbacks;
      callbacksDelay_ = null;
      callbacksDecorator_ = new CallbacksDecorator(callbacks_);
    }

    public void abortC3() {
      // Simply propagate call to simple callbacks interface
      callbacksDecorator_.abortC3();
    }

    @Override
    public void display(String value, int mode) {
      // Simply propagate call to simple callbacks interface
      callbacksDecorator_.display(value, mode);
    }

    @Override
    public boolean keyAvailable() {
      // Simply propagate call to simple callbacks interface
      return callbacksDecorator_.keyAvailable();
    }

    @Override
    public int getKey() {
      // Simply propagate call to simple callbacks interface
      return callbacksDecorator_.getKey();
    }

    @Override
    public int getString(StringBuffer strResult, int nWildcard, String keyLibelle) {
      // Simply propagate call to simple callbacks interface
      return callbacksDecorator_.getString(strResult, nWildcard, keyLibelle);
    }

    @Override
    public int getSecurity() {
      // Simply propagate call to simple callbacks interface
      return callbacksDecorator_.getSecurity();
    }

    @Override
    public int getSalesConfirmation() {
      // Simply propagate call to simple callbacks interface
      return callbacksDecorator_.getSalesConfirmation();
    }

    @Override
    public void printTicket(String ticket) {
      // Simply propagate call to simple callbacks interface
      callbacksDecorator_.printTicket(ticket);
    }

    @Override
    public int getMenu(IntBuffer queueId, String title, String question, int[] choices, String[] choicesLabels) {
      // Simply propagate call to extended callbacks interface, if provided
      if (JC3ApiUtils.isCallbacksExtended(callbacks_)) {
        long beginTick = JC3ApiUtils.GetTick();
        Object retObject = JC3ApiUtils.invokeCallbacksExtended((JC3ApiCallbacksExt) callbacks_, JC3ApiCallbacksExtMethods.getMenu(), new Object[]{queueId, title, question, choices, choicesLabels}, logger_);
        updateCallbacksDelay("getMenu", beginTick, CB_TIMEOUT_INPUT);
        if (retObject != null && retObject.getClass().isAssignableFrom(Integer.class)) {
          return (Integer) retObject;
        }
      }

      // Default result when no extended callback handles the call
      return 65;
    }

    @Override
    public int getCashback(LongBuffer cashBackArg, long maxam) {
      // Simply propagate call to extended callbacks interface, if provided
      if (JC3ApiUtils.isCallbacksExtended(callbacks_)) {
        long beginTick = JC3ApiUtils.GetTick();
        Object retObject = JC3ApiUtils.invokeCallbacksExtended((JC3ApiCallbacksExt) callbacks_, JC3ApiCallbacksExtMethods.getCashback(), new Object[]{cashBackArg, maxam}, logger_);
        updateCallbacksDelay("getCashback", beginTick, CB_TIMEOUT_INPUT);
        if (retObject != null && retObject.getClass().isAssignableFrom(Integer.class)) {
          return (Integer) retObject;
        }
      }

      return 65;
    }

    @Override
    public int getDiscount(LongBuffer discArg, Map<String, String> affInfo) {
      // Simply propagate call to extended callbacks interface, if provided
      if (JC3ApiUtils.isCallbacksExtended(callbacks_)) {
        long beginTick = JC3ApiUtils.GetTick();
        Object retObject = JC3ApiUtils.invokeCallbacksExtended((JC3ApiCallbacksExt) callbacks_, JC3ApiCallbacksExtMethods.getDiscount(), new Object[]{discArg, affInfo}, logger_);
        updateCallbacksDelay("getDiscount", beginTick, CB_TIMEOUT_INPUT);
        if (retObject != null && retObject.getClass().isAssignableFrom(Integer.class)) {
          return (Integer) retObject;
        }
      }

      return 65;
    }

    @Override
    public int getFinalAmount(LongBuffer finalArg, String recap, String recapTitle) {
      // Simply propagate call to extended callbacks interface, if provided
      if (JC3ApiUtils.isCallbacksExtended(callbacks_)) {
        long beginTick = JC3ApiUtils.GetTick();
        Object retObject = JC3ApiUtils.invokeCallbacksExtended((JC3ApiCallbacksExt) callbacks_, JC3ApiCallbacksExtMethods.getFinalAmount(), new Object[]{finalArg, recap, recapTitle}, logger_);
        updateCallbacksDelay("getFinalAmount", beginTick, CB_TIMEOUT_INPUT);
        if (retObject != null && retObject.getClass().isAssignableFrom(Integer.class)) {
          return (Integer) retObject;
        }
      }

      return 65;
    }

    @Override
    public int getProductList(List<JC3ApiProductInfo> products, String totalLine, String pvcodeStr) {
      // Simply propagate call to extended callbacks interface, if provided
      if (JC3ApiUtils.isCallbacksExtended(callbacks_)) {
        long beginTick = JC3ApiUtils.GetTick();
        Object retObject = JC3ApiUtils.invokeCallbacksExtended((JC3ApiCallbacksExt) callbacks_, JC3ApiCallbacksExtMethods.getProductList(), new Object[]{products, totalLine, pvcodeStr}, logger_);
        updateCallbacksDelay("getProductList", beginTick, CB_TIMEOUT_INPUT);
        if (retObject != null && retObject.getClass().isAssignableFrom(Integer.class)) {
          return (Integer) retObject;
        }
      }

      return 65;
    }

    @Override
    public int getMileage(IntBuffer mileageValue, String title, String question) {
      // Simply propagate call to extended callbacks interface, if provided
      if (JC3ApiUtils.isCallbacksExtended(callbacks_)) {
        long beginTick = JC3ApiUtils.GetTick();
        Object retObject = JC3ApiUtils.invokeCallbacksExtended((JC3ApiCallbacksExt) callbacks_, JC3ApiCallbacksExtMethods.getMileage(), new Object[]{mileageValue, title, question}, logger_);
        updateCallbacksDelay("getMileage", beginTick, CB_TIMEOUT_INPUT);
        if (retObject != null && retObject.getClass().isAssignableFrom(Integer.class)) {
          return (Integer) retObject;
        }
      }

      return 65;
    }

    @Override
    public int getVehiculeRegistrationNumber(StringBuffer registrationNumberValue, String formatMnemonic, String title) {
      // Simply propagate call to extended callbacks interface, if provided
      if (JC3ApiUtils.isCallbacksExtended(callbacks_)) {
        long beginTick = JC3ApiUtils.GetTick();
        Object retObject = JC3ApiUtils.invokeCallbacksExtended((JC3ApiCallbacksExt) callbacks_, JC3ApiCallbacksExtMethods.getVehiculeRegistrationNumber(), new Object[]{registrationNumberValue, formatMnemonic, title}, logger_);
        updateCallbacksDelay("getVehiculeRegistrationNumber", beginTick, CB_TIMEOUT_INPUT);
        if (retObject != null && retObject.getClass().isAssignableFrom(Integer.class)) {
          return (Integer) retObject;
        }
      }

      return 65;
    }

    @Override
    public void displayImage(byte[] imageValue, String imageFormat) {
      // Simply propagate call to extended callbacks interface, if provided
      if (JC3ApiUtils.isCallbacksExtended(callbacks_)) {
        long beginTick = JC3ApiUtils.GetTick();
        JC3ApiUtils.invokeCallbacksExtended((JC3ApiCallbacksExt) callbacks_, JC3ApiCallbacksExtMethods.displayImage(), new Object[]{imageValue, imageFormat}, logger_);
        updateCallbacksDelay("displayImage", beginTick, CB_TIMEOUT_DISPLAY);
      }
    }

    @Override
    public void clearScreen() {
      // Simply propagate call to extended callbacks interface, if provided
      if (JC3ApiUtils.isCallbacksExtended(callbacks_)) {
        long beginTick = JC3ApiUtils.GetTick();
        JC3ApiUtils.invokeCallbacksExtended((JC3ApiCallbacksExt) callbacks_, JC3ApiCallbacksExtMethods.clearScreen(), null, logger_);
        updateCallbacksDelay("clearScreen", beginTick, CB_TIMEOUT_DISPLAY);
      }
    }

    @Override
    public void barcodeEvent(String barcodeValue, JC3ApiConstants.C3BarcodeSymbologies barcodeSymb) {
      barcodeScanned_ = true;

      if (barcodeListener_ == null) {
        if (JC3ApiUtils.isCallbacksExtended(callbacks_)) { // Simply propagate call to extended callbacks interface, if provided
          long beginTick = JC3ApiUtils.GetTick();
          JC3ApiUtils.invokeCallbacksExtended((JC3ApiCallbacksExt) callbacks_, JC3ApiCallbacksExtMethods.barcodeEvent(), new Object[]{barcodeValue, barcodeSymb}, logger_);
          updateCallbacksDelay("barcodeEvent", beginTick, CB_TIMEOUT_BARCODE);
        } else {
          logger_.warn("User did not provide any means to process barcode events !");
        }
      } else {
        // Call listener in a compatible fashion (symbology index and label
        // being based on PCL values)
        try {
          byte[] barcodeData = JC3ApiUtils.string2Bytes(barcodeValue);
          PclApiBcrSettings.Symbologies barcodeSymbPcl = JC3ApiConstants.C3BarcodeSymbologies.toPCLSymbology(barcodeSymb);

          long beginTick = JC3ApiUtils.GetTick();
          barcodeListener_.onBarCodeReceived(barcodeData, barcodeSymbPcl.getValue(), barcodeSymbPcl.getLabel());
          updateCallbacksDelay("onBarCodeReceived", beginTick, CB_TIMEOUT_BARCODE);

        } catch (UnsupportedEncodingException e) {
          logger_.warn("Failed to decode barcode data !");
        }
      }
    }

    @Override
    public void cardEvent(String cardPanOrTrackDataValue, JC3ApiConstants.C3CardEventTypes cardEvent) {
      // Simply propagate call to extended callbacks interface, if provided
      if (JC3ApiUtils.isCallbacksExtended(callbacks_)) {
        long beginTick = JC3ApiUtils.GetTick();
        JC3ApiUtils.invokeCallbacksExtended((JC3ApiCallbacksExt) callbacks_, JC3ApiCallbacksExtMethods.cardEvent(), new Object[]{cardPanOrTrackDataValue, cardEvent}, logger_);
        updateCallbacksDelay("cardEvent", beginTick, CB_TIMEOUT_CARD);
      }
    }

    protected boolean saveFile(byte[] buffer, String destFileName, JC3ApiConstants.C3CompressionModes compressionMode) {
      boolean saved = false;
      FileOutputStream out = null;
      String savedFileName;
      try {
        savedFileName = destFileName;
        // Add .ZIP extension to compressed files
        if (compressionMode == JC3ApiConstants.C3CompressionModes.C3_COMPRESSIONMODE_GZIP) {
          if (!savedFileName.endsWith(".ZIP")) {
            savedFileName += ".ZIP";
          }
        }

        out = createFileOutputStream(savedFileName);
        out.write(buffer);
        logger_.info("FILE SAVED `" + savedFileName + "' (" + buffer.length + " bytes, compression : " + (compressionMode != null ? compressionMode.getMode() : "none") + ")");
        saved = true;
      } catch (IOException e) {
        logger_.error("Failed to save file : " + e);
      } finally {
        try {
          if (out != null) {
            out.close();
          }
        } catch (IOException e) {
          // Ignore
        }
      }

      return saved;
    }

    abstract protected FileOutputStream createFileOutputStream(String fileName) throws IOException;

    @Override
    public void fileReceived(byte[] buffer, String fileName, JC3ApiConstants.C3CompressionModes compressionMode) {
      long beginTick = JC3ApiUtils.GetTick();
      if (uploadC3RunningList_) {
        saveFile(buffer, uploadC3FileName_, compressionMode);
        updateCallbacksDelay("fileReceived", beginTick, CB_TIMEOUT_FILEW);
      } else if (uploadC3Files_) {

        if (fileName != null && !fileName.equals(uploadC3FileName_)) {
          logger_.warn("File name `" + fileName + "' differs from the expected name `" + uploadC3FileName_ + "' !");
        }

        // Do not check size of compressed files
        if (compressionMode != JC3ApiConstants.C3CompressionModes.C3_COMPRESSIONMODE_GZIP) {
          if (uploadC3FileSize_ != -1 && buffer.length != uploadC3FileSize_) {
            logger_.warn("File size (" + buffer.length + " bytes) differs from the expected size (" + uploadC3FileSize_ + " bytes) !");
          }
        }

        if (fileName != null && !isPlainFileName(fileName)) {
          logger_.error("Invalid file name `" + fileName + "', file not saved !");
          return;
        }

        try {
          String destDirectory = params_.getC3EmbFilesDir(tpvNumber_);
          saveFile(buffer, destDirectory + JC3ApiConstants.FS + fileName, compressionMode);
          updateCallbacksDelay("fileReceived", beginTick, CB_TIMEOUT_FILEW);
        } catch (IOException e) {
          logger_.error("Exception while saving file : " + e);
        }
      } else {
        if (JC3ApiUtils.isCallbacksExtended(callbacks_)) { // Simply propagate call to extended callbacks interface, if provided
          JC3ApiUtils.invokeCallbacksExtended((JC3ApiCallbacksExt) callbacks_, JC3ApiCallbacksExtMethods.fileReceived(), new Object[]{buffer, fileName, compressionMode}, logger_);
          updateCallbacksDelay("fileReceived", beginTick, CB_TIMEOUT_FILEW);
        }
      }
    }

    /**
     * Callback de lecture d'un bloc d'un fichier.
     *
     * <p>Si les callbacks étendues fournies par l'utilisateur redéfinissent
     * cette méthode, l'appel leur est transmis. Sinon, le fichier est lu
     * localement bloc par bloc.</p>
     *
     * @param buffer buffer recevant les données lues dans le fichier
     * @param eof objet permettant d'indiquer que le dernier bloc de données du
     * fichier a été lu
     * @param fileName nom du fichier à lire
     *
     * @return nombre d'octets lus, ou -1 en cas d'erreur
     *
     */
    @Override
    public int fileReadBlock(byte[] buffer, boolean[] eof, String fileName) {
      String srcFileName = fileName;
      int dataLength = -1;

      // Ensure no anomaly occurs in callback arguments
      if (buffer == null || eof == null || eof.length != 1 || fileName == null) {
        return dataLength;
      }

      long beginTick = JC3ApiUtils.GetTick();

      if (JC3ApiUtils.isCallbacksExtended(callbacks_)) { // Simply propagate call to extended callbacks interface, if provided

        // Is fileReadBlock() callback implemented in callbacks_ (user-defined or
        // by inheritance)
        try {
          Method fileReadBlockExt = callbacks_.getClass().getMethod("fileReadBlock", new Class<?>[]{byte[].class, boolean[].class, String.class});
          if (!fileReadBlockExt.getDeclaringClass().equals(JC3ApiCallbacksExt.class)) {

            Object retObject = JC3ApiUtils.invokeCallbacksExtended((JC3ApiCallbacksExt) callbacks_, JC3ApiCallbacksExtMethods.fileReadBlock(), new Object[]{buffer, eof, fileName}, logger_);
            updateCallbacksDelay("fileReadBlock", beginTick, CB_TIMEOUT_FILER);
            if (retObject != null && retObject.getClass().isAssignableFrom(Integer.class)) {
              return (Integer) retObject;
            } else {
              return -1;
            }
          }
        } catch (Exception e) {
          return -1;
        }
      }

      if (downloadC3FileName_ != null && !fileName.equals(downloadC3FileName_)) {
        logger_.warn("File name `" + fileName + "' differs from the expected name `" + downloadC3FileName_ + "' !");
      }

      eof[0] = false; // Must be set FALSE when reading every data block to allow iterations
      if (downloadC3FilePath_ != null) {
        srcFileName = downloadC3FilePath_ + JC3ApiConstants.FS + fileName;
      }
      try {
        // Open file if necessary
        if (downloadC3FileInputStream_ == null) {
          logger_.info("Opening file `" + srcFileName + "' ...");

          File inputFile = new File(srcFileName);
          downloadC3FileInputStream_ = new FileInputStream(inputFile);

          downloadC3FileStats_ = new DownloadC3FileStats();
          downloadC3FileStats_.setTickInit();

          display(fileName, 0);
        } else {
          downloadC3FileStats_.addBlockDelay(); // No delay to compute on first block
        }

        downloadC3FileStats_.setTickBlock();
        downloadC3FileStats_.addNumBlocks();

        // Read file
        int readLength = downloadC3FileInputStream_.read(buffer);
        if (readLength == -1) {
          dataLength = 0;
          eof[0] = true; // End of file reached
          logger_.info("Reached end of file `" + srcFileName + "'");
        } else {
          dataLength = readLength;
          // Returning number of bytes does not guarantee end of file (depends
          // on buffer size and file size)
          if (downloadC3FileInputStream_.getChannel().position() == downloadC3FileInputStream_.getChannel().size()) {
            eof[0] = true; // End of file reached
          }
        }

        logger_.info("Read " + readLength + "/" + buffer.length + " bytes from file `" + srcFileName + "' (last block : " + (eof[0] ? "yes" : "no") + ", delay " + downloadC3FileStats_.getLastBlockDelay() + " ms)");

        if (eof[0]) {
          long fileSize = downloadC3FileInputStream_.getChannel().size();
          downloadC3FileStats_.toLog(fileName, fileSize);
        }
      } catch (IOException e) {
        logger_.error("File read block exception : " + e);
      }

      updateCallbacksDelay("fileReadBlock", beginTick, CB_TIMEOUT_FILER);

      return dataLength;
    }

  }

  class CallbacksExtDecoratorDefault extends CallbacksExtDecorator {

    CallbacksExtDecoratorDefault(JC3ApiCallbacks callbacks) {
      super(callbacks);
    }

    @Override
    protected FileOutputStream createFileOutputStream(String fileName) throws IOException {
      return new FileOutputStream(fileName);
    }

  }

  class DownloadC3FileStats {

    protected long tickInit_;
    protected long tickBlock_;
    protected long numBlocks_;
    protected List<Long> blockDelays_;

    DownloadC3FileStats() {
      tickInit_ = 0;
      tickBlock_ = 0;
      numBlocks_ = 0;

      blockDelays_ = null;
    }

    /**
     * Returns {@code tickInit_}
     *
     * @return {@code tickInit_}
     */
    public long getTickInit() {
      return tickInit_;
    }

    /**
     * Sets the current tick to {@code tickInit_}
     */
    public void setTickInit() {
      this.tickInit_ = JC3ApiUtils.GetTick();
    }

    /**
     * Returns {@code tickBlock_}
     *
     * @return {@code tickBlock_}
     */
    public long getTickBlock() {
      return tickBlock_;
    }

    /**
     * Sets the current tick to {@code tickBlock_}
     *
     */
    public void setTickBlock() {
      this.tickBlock_ = JC3ApiUtils.GetTick();
    }

    /**
     * Returns {@code numBlocks_}
     */
    public long getNumBlocks() {
      return numBlocks_;
    }

    /**
     * Increments {@code numBlocks_}
     */
    public void addNumBlocks() {
      numBlocks_++;
    }

    public long getLastBlockDelay() {
      if (blockDelays_ == null || blockDelays_.size() == 0) {
        return 0;
      }

      return blockDelays_.get(blockDelays_.size() - 1);
    }

    public long getAverageBlockDelay() {
      if (blockDelays_ == null || blockDelays_.size() == 0) {
        return 0;
      }

      long sum = 0;
      for (long nextVal : blockDelays_) {
        sum += nextVal;
      }

      return (sum / blockDelays_.size());
    }

    public void addBlockDelay() {
      if (getTickBlock() == 0) {
        return; // Init phase
      }

      if (blockDelays_ == null) {
        blockDelays_ = new ArrayList<>();
      }

      long currentBlockDelay = JC3ApiUtils.GetTick() - getTickBlock();
      blockDelays_.add(currentBlockDelay);
    }

    public void toLog(String fileName, long fileSize) {
      if (getTickInit() == 0) return; // Init phase

      String logBlocks = (Long.toString(downloadC3FileStats_.getNumBlocks()) + " BLOCK" + (downloadC3FileStats_.getNumBlocks() > 1 ? "S" : ""));
      String logDelay = (downloadC3FileStats_.getNumBlocks() > 1 ? ", AVG BLOCK DELAY " + JC3ApiInterface2.this.downloadC3FileStats_.getAverageBlockDelay() + " ms" : "");

      logger_.info("FILE `" + fileName + "' TRANSFER COMPLETED ! SIZE " + fileSize + " bytes, READ " + logBlocks + logDelay);

      JC3ApiUtils.logFileRate(logger_, "DOWNLOAD FILE", fileSize, getTickInit());
    }

  }

}
