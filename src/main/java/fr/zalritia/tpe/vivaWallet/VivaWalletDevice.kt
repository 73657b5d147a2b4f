/*
 * Runs card payments through a payment provider in one of three modes. API mode calls the
 * provider's cloud REST service for a chosen terminal. The two tap-on-phone modes open a companion
 * app by deep link and read its result URI when the activity restarts. The chosen mode lives in
 * vivaWalletProtocol, is picked in launchConfiguration and is saved and restored through toJSON
 * and constructJSONObject. Every REST request goes through call(). call() first makes sure a
 * bearer token exists in configAPI, fetching one and replaying the request if needed. A sale or
 * refund then starts startLoop, which polls the session status every two seconds until
 * endTransaction records the outcome in the handler's result extras.
 */
package fr.zalritia.tpe.vivaWallet

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import fr.zalritia.tpe.Currency
import fr.zalritia.tpe.PayCodes.PaymentOperation
import fr.zalritia.tpe.PaymentDevice
import fr.zalritia.tpe.PaymentDevice.Extra
import fr.zalritia.tpe.PaymentDevice.StatutConnexion
import fr.zalritia.tpe.PaymentDeviceOutter
import fr.zalritia.tpe.PaymentDeviceOutter.PaymentDeviceActivity
import fr.zalritia.tpe.PaymentDeviceType
import fr.zalritia.tpe.R
import fr.zalritia.tpe.RCTpe
import fr.zalritia.tpe.communication.HandleTerminalIdImp
import fr.zalritia.tpe.communication.IProtocol
import fr.zalritia.tpe.communication.IhandleTerminalId
import fr.zalritia.tpe.communication.Method
import fr.zalritia.tpe.communication.Route
import fr.zalritia.tpe.utils.Utils
import fr.zalritia.tpe.utils.logging.Log_Dev
import java.io.IOException
import java.util.ArrayList
import java.util.UUID
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import qz.Base64

/**
 * Outcomes are reported through getHandler() success, error or cancel. Result extras are written
 * before success or error is called, so they are in place when the operation completes.
 */
class VivaWalletDevice : PaymentDeviceOutter<VivaWalletConfigMonetique>(PaymentDeviceType.VIVAWALLET),
    IhandleTerminalId {

    /**
     * The label s is shown in the configuration choice list and also saved under "protocole".
     * constructJSONObject reads it back by lowercase substring, so labels must keep containing
     * "demo" or "taponphone".
     */
    enum class VivaWalletProtocol(override val s: String) : IProtocol {
        TAPONPHONE("VivaWallet TapOnPhone"),
        API("VivaWallet API"),
        TAPONPHONE_DEMO("TapOnPhone Demo");

        override fun toString(): String {
            return s
        }
    }

    /**
     * Stays null until configuration or constructJSONObject sets it. While it is null,
     * startCheckAppairage skips the install check, and toJSON writes the text "null", which
     * constructJSONObject reads back as API.
     */
    var vivaWalletProtocol: IProtocol? = null

    /**
     * Handles terminal selection for API mode, and its device lookup calls back into this class's
     * REST getDevices. getHandler()!! is evaluated when the instance is built, so a handler must
     * already exist at construction.
     */
    private val iCommonTerminalIdHandler = object : HandleTerminalIdImp(getHandler()!!) {
        override suspend fun getDevices(listener: GetDevicesListener) {
            this@VivaWalletDevice.getDevices(listener)
        }
    }

    /**
     * Holds the bearer token and its expiry time. It is unset until the first token response, and
     * hasToRefreshToken treats unset the same as expired.
     */
    private lateinit var configAPI: ConfigAPI
    /**
     * Built lazily by beforeCall on the first request, then reused for all later requests.
     */
    private lateinit var httpClient: OkHttpClient

    private val isTapOnPhone: Boolean
        get() = vivaWalletProtocol == VivaWalletProtocol.TAPONPHONE

    private val isAPI: Boolean
        get() = vivaWalletProtocol == VivaWalletProtocol.API

    /**
     * True only in the demo tap-on-phone mode.
     */
    private val isEmpty: Boolean
        get() = vivaWalletProtocol == VivaWalletProtocol.TAPONPHONE_DEMO

    /**
     * A missing "protocole" key makes getString throw; a null json gives "" and so API mode. Order
     * matters: "TapOnPhone Demo" contains both "demo" and "taponphone", so the demo test must come
     * first.
     */
    override fun constructJSONObject(json: JSONObject?) {
        super.constructJSONObject(json)
        val name = json?.getString("protocole") ?: ""
        vivaWalletProtocol = when {
            name.lowercase().contains("demo") -> VivaWalletProtocol.TAPONPHONE_DEMO
            name.lowercase().contains("taponphone") -> VivaWalletProtocol.TAPONPHONE
            else -> VivaWalletProtocol.API
        }
    }

    override fun canCreateNewConfigMonetique(): Boolean {
        return false
    }

    /**
     * Only API mode reports that a running transaction can be stopped.
     */
    override fun canStopTransaction(): Boolean {
        return isAPI
    }

    override fun getClassConfigMonetiqueCompatible(): Class<*> {
        return VivaWalletConfigMonetique::class.java
    }

    override fun needConfigMonetique(): Boolean {
        return true
    }

    /**
     * The success runnable is reached only in the tap-on-phone modes. API mode moves on to
     * terminal selection instead.
     */
    override fun startExecuteConfiguration(activity: Activity, caisse: String) {
        val runnable = Runnable { getHandler().success(PaymentDevice.Operation.TypeSuccess.CONFIGURATION) }
        launchConfiguration(activity as AppCompatActivity, runnable)
    }

    /**
     * Choice indexes map to list positions: 0 is API, 1 is TapOnPhone and 2 is Demo. The Demo
     * entry is offered only in staging or debug builds, so index 2 exists only there, and any
     * other index falls back to API.
     */
    private fun launchConfiguration(activity: AppCompatActivity, runnable: Runnable) {
        val choices: MutableList<String> = ArrayList()
        choices.add(VivaWalletProtocol.API.toString())
        choices.add(VivaWalletProtocol.TAPONPHONE.toString())
        if (RCTpe.isStagingOrDebug()) {
            choices.add(VivaWalletProtocol.TAPONPHONE_DEMO.toString())
        }
        getHandler().choice(choices, false, object : PaymentDevice.Result<Int> {
            override fun run(`object`: Int?) {
                vivaWalletProtocol = when (`object`) {
                    0 -> { VivaWalletProtocol.API }
                    1 -> { VivaWalletProtocol.TAPONPHONE }
                    2 -> { VivaWalletProtocol.TAPONPHONE_DEMO }
                    else -> { VivaWalletProtocol.API }
                }
                // API mode goes on to pick a terminal id. The other modes must find their
                // companion app installed before configuration success is reported.
                checkConfigMonetique {
                    if (isAPI) {
                        updateIdTerminal(activity)
                    } else {
                        runOrThrowErrorIfNotInstall(runnable)
                    }
                }
            }

            override fun cancel() {
                // Cancelling the mode choice ends configuration with an error that has no message.
                getHandler().error(null)
            }
        })
        getHandler().setCancelable(true)
    }

    /**
     * Never returns null. Without a stored config it returns a new default
     * VivaWalletConfigMonetique, so any credentials read from it are that object's defaults.
     */
    fun getConfigMonetiqueNonNull(): VivaWalletConfigMonetique {
        return super.getConfigMonetique() ?: VivaWalletConfigMonetique()
    }

    override fun toJSON(): JSONObject {
        val json = super.toJSON()
        // Kotlin's toString on a null protocol gives "null", which is saved as is.
        json.put("protocole", vivaWalletProtocol.toString())
        return json
    }

    override fun startExecuteTransaction(
        activity: Activity,
        paymentOperation: PaymentOperation,
        montantC3: Long,
        currency: Currency,
        ticketID: String,
        caisse: String,
        extras: Array<Extra>
    ) {
        // API mode handles the transaction over REST here. The other modes are passed to the
        // superclass.
        if (isAPI) {
            if (paymentOperation == PaymentOperation.DEBIT) {
                startTransactionAPI(montantC3, currency, caisse, ticketID)
            } else {
                // Anything other than DEBIT is treated as a refund of an earlier session. It reads
                // the current operation's extras, preferring "parentSessionId" over "sessionId".
                // If neither is present, a validation error is reported and no request is sent.
                val sessionId = Extra.get(getHandler().operation.extras, "parentSessionId") ?: Extra.get(getHandler().operation.extras, "sessionId")
                if (sessionId == null) {
                    getHandler().error(getHandler().context.getString(R.string.validation_error))
                    return
                } else {
                    refundTransactionAPI(montantC3, currency, sessionId as String, caisse, ticketID)
                }
            }
        } else {
            super.startExecuteTransaction(
                activity,
                paymentOperation,
                montantC3,
                currency,
                ticketID,
                caisse,
                *extras
            )
        }
    }

    override suspend fun getIdTerminal(devicesId: List<String>, onSuccess: () -> Unit) {
        iCommonTerminalIdHandler.getIdTerminal(devicesId, onSuccess)
    }

    override fun handleChooseTerminalEmpty(answer: Int, onSuccess: () -> Unit) {
        iCommonTerminalIdHandler.handleChooseTerminalEmpty(answer, onSuccess)
    }

    override fun updateIdTerminal(activity: AppCompatActivity) {
        iCommonTerminalIdHandler.updateIdTerminal(activity)
    }

    /**
     * Asks the service for devices filtered by statusId 1 and hands their terminalId values to the
     * listener. A non-200 code or a missing body reports a generic error instead.
     */
    override suspend fun getDevices(listener: GetDevicesListener) {
        val params = JSONObject().apply {
            put("statusId", 1)
        }

        val body = params.toString().toRequestBody("application/json".toMediaTypeOrNull())
        call(VivaWalletRoute.GET_DEVICES, body, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log_Dev.e(javaClass, "checkTransactionStatus", e.message)
                listener.onError(getHandler().context.getString(R.string.error_occur))
            }
            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // use closes the response once the body has been read, on every branch.
                response.use {
                val responseCode = response.code
                if (responseCode == 200) {
                    val data = response.body?.string()?.let { JSONArray(it) }
                    data?.let {
                        val terminalIds: MutableList<String> = ArrayList()
                        // Each array element must be a JSON object whose terminalId is a string.
                        // Ids keep the server's order.
                        for (i in 0 until data.length()) {
                            val value = data.get(i) as JSONObject
                            terminalIds.add(value["terminalId"] as String)
                        }
                        listener.onResponse(terminalIds)
                    } ?: listener.onError(getHandler().context.getString(R.string.error_occur))
                } else {
                    listener.onError(getHandler().context.getString(R.string.error_occur))
                }
                }
            }
        })
    }

    //region WebService

    private fun beforeCall(route: VivaWalletRoute, body: RequestBody?, listener: Callback): Boolean {
        if (!this::httpClient.isInitialized) {
            httpClient = OkHttpClient.Builder().build()
        }
        // The TOKEN route is exempt, so fetching a token never waits on another token fetch. For
        // other routes with no token or an expired one, a token is requested and the same call is
        // replayed when it arrives. Returning false tells call() not to send the request now.
        return if (route != VivaWalletRoute.TOKEN && hasToRefreshToken()) {
            refreshToken {
                call(route, body, listener)
            }
            false
        } else {
            true
        }
    }

    /**
     * args fill the %s placeholders of the route endpoint in order. Returns false when the request
     * is put off behind a token refresh, and true once it is queued.
     */
    private fun call(route: VivaWalletRoute, body: RequestBody?, listener: Callback, vararg args: String): Boolean {
        if (!beforeCall(route, body, listener)) {
            return false
        }
        val clientId = getConfigMonetiqueNonNull().clientId
        val clientSecret = getConfigMonetiqueNonNull().clientSecret

        val requestBuilder = Request.Builder().apply {
            // The token request uses Basic auth over Base64 of "clientId:clientSecret". Other
            // routes use the stored bearer token, which beforeCall has just made sure is set and
            // not expired.
            addHeader("Authorization", if (route == VivaWalletRoute.TOKEN) {
                val auth = "$clientId:$clientSecret"
                "Basic " + Base64.encodeBytes(auth.toByteArray())
            } else {
                "Bearer " + configAPI.bearerToken

            })
            val urlApi = getConfigMonetiqueNonNull().urlApi
            // A blank urlApi keeps the route's own host. Otherwise the route's domain is stripped
            // and urlApi put in its place. For example, urlApi "H" and the status route with id
            // "s1" give "H/ecr/v1/sessions/s1".
            url(if (Utils.isBlank(urlApi)) route.buildUrl(*args) else urlApi + route.buildUrl(*args).removePrefix(route.domain))

            when (route.method) {
                Method.GET -> get()
                // POST needs a body. Every POST route in this class is called with one.
                Method.POST -> post(body!!)
                Method.DELETE -> delete()
                else -> null
            }
        }
        val request = requestBuilder.build()

        // enqueue runs the request on the OkHttp dispatcher, so every Callback here runs on a
        // background thread, not the main thread.
        httpClient
            .newCall(request)
            .enqueue(listener)
        return true
    }

    private fun hasToRefreshToken(): Boolean {
        // True when no token has been fetched yet, or when the stored one has reached its expiry
        // time.
        return (this::configAPI.isInitialized && configAPI.isExpire()) || !this::configAPI.isInitialized
    }

    /**
     * Uses the client-credentials grant. Only a 200 with a body stores the token and runs
     * onRefreshDone. Every other outcome reports an error to the handler, and the request waiting
     * on the token is never sent.
     */
    private fun refreshToken(onRefreshDone: Runnable) {
        val formBody = FormBody.Builder()
            .add("grant_type", "client_credentials")
            .build()

        call(VivaWalletRoute.TOKEN, formBody, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log_Dev.e(javaClass, "checkTransactionStatus", e.message)
                getHandler().error(getHandler().context.getString(R.string.error_occur))
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val responseCode = response.code
                // A non-200 response is closed at once because only its code is used. The 200
                // branch consumes the body through string().
                if (responseCode != 200) response.close()
                when (responseCode) {
                    200 -> {
                        val data = response.body?.string()?.let { JSONObject(it) }
                        data?.let {
                            val access_token = data["access_token"] as String
                            val expires_in = data["expires_in"] as Int
                            // expires_in is in seconds. For example, 3600 gives validUntil = now +
                            // 3,600,000 ms.
                            val validUntil = System.currentTimeMillis() + expires_in * 1000

                            configAPI = ConfigAPI(access_token, validUntil)

                            onRefreshDone.run()
                        } ?: getHandler().error(getHandler().context.getString(R.string.error_occur))
                    }
                    400 -> getHandler().error(getHandler().context.getString(R.string.validation_error))
                    401 -> getHandler().error(getHandler().context.getString(R.string.operation_not_authorized))
                    else -> getHandler().error(getHandler().context.getString(R.string.error_occur))
                }
            }
        })
    }

    /**
     * Makes a random session id and records it as an extra before sending, so it is stored however
     * the request ends. On 200 it shows a waiting message and polls that session. The codes 400,
     * 401 and 409 each map to their own message.
     */
    private fun startTransactionAPI(amount: Long, currency: Currency, caisse: String?, ref: String) {
        val sessionId = java.util.UUID.randomUUID().toString()
        addExtra("sessionId", sessionId)

        val params = JSONObject().apply {
            put("sessionId", sessionId)
            put("terminalId", iCommonTerminalIdHandler.terminalId)
            put("cashRegisterId", caisse)
            put("amount", amount)
            put("currencyCode", currency.code)
            put("merchantReference", ref)
            // Tips are always sent as zero.
            put("tipAmount", 0)
        }
        val body = params.toString().toRequestBody("application/json".toMediaTypeOrNull())


        call(VivaWalletRoute.TRANSACTION_PAY, body, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log_Dev.e(javaClass, "checkTransactionStatus", e.message)
                getHandler().error(getHandler().context.getString(R.string.error_occur))
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val responseCode = response.code
                // Only the status code is needed, so the body is released before branching.
                response.close()
                when (responseCode) {
                    200 -> {
                        getHandler().displayMessage(getHandler().context.getString(R.string.operation_en_attente))
                        startLoop(sessionId)
                    }
                    400 -> getHandler().error(getHandler().context.getString(R.string.validation_error))
                    401 -> getHandler().error(getHandler().context.getString(R.string.operation_not_authorized))
                    409 -> getHandler().error(getHandler().context.getString(R.string.operation_already_exist))
                    else -> getHandler().error(getHandler().context.getString(R.string.error_occur))
                }
            }
        })
    }

    /**
     *
     * Operation pour verifier l'etat d'une operation via le sessionId
     * Programmé par le {@link #startLoop}
     */
    fun checkTransactionStatus(sessionId: String, listener: CheckTransactionListener) {
        // sessionId goes in as a vararg and fills the %s in the status endpoint. 200 hands the
        // parsed body to onEnd, 202 means still pending, and other codes go to onError. A network
        // failure reports to the handler directly and not to the listener, so polling is not
        // rescheduled.
        call(VivaWalletRoute.TRANSACTION_STATUS, null, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log_Dev.e(javaClass, "checkTransactionStatus", e.message)
                getHandler().error(getHandler().context.getString(R.string.error_occur))
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                response.use {
                when (response.code) {
                    200 -> {
                        val data = response.body?.string()?.let { JSONObject(it) }
                        data?.let {
                            listener.onEnd(data)
                        }
                    }
                    202 -> listener.onContinue()
                    else -> listener.onError(response.code)
                }
                }
            }
        }, sessionId)
    }

    /**
     * Polling runs on the main looper. The runnable holds a reference to itself through lateinit
     * so onContinue can post it again. onContinue runs on an OkHttp thread but only posts to this
     * handler. For example, three 202 replies and then a 200 make four requests, about six seconds
     * plus network time after the start.
     */
    private fun startLoop(sessionId: String) {
        val handler = Handler(Looper.getMainLooper())

        fun stopPaymentHandler() {
            // Clearing all callbacks also drops any repost still pending, so no status check runs
            // after an end or an error.
            handler.removeCallbacksAndMessages(null)
        }

        lateinit var paymentStatusLoop: Runnable
        paymentStatusLoop = Runnable {
            checkTransactionStatus(sessionId, object : CheckTransactionListener {
                override fun onContinue() {
                    handler.postDelayed(paymentStatusLoop, TRANSACTION_CHECK_TIME)
                }

                override fun onEnd(response: JSONObject) {
                    stopPaymentHandler()
                    endTransaction(response)
                }

                override fun onError(code: Int) {
                    stopPaymentHandler()
                    Log_Dev.e(Companion::class.java, "startLoop", "Erreur retour api : $code")
                    getHandler().error(getHandler().context.getString(R.string.error_occur))
                }

            })
        }
        handler.post {
            paymentStatusLoop.run()
        }
    }

    /**
     * Deletes the session, passing sessionId and caisse in the order the abort endpoint expects.
     * 200 cancels the operation, and each known refusal code maps to its own message.
     */
    private fun abortOperation(sessionId: String, caisse: String) {
        call(VivaWalletRoute.TRANSACTION_ABORT, null, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log_Dev.e(javaClass, "checkTransactionStatus", e.message)
                getHandler().error(getHandler().context.getString(R.string.error_occur))
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                when (response.code) {
                    200 -> getHandler().cancel()
                    401 -> getHandler().error(getHandler().context.getString(R.string.operation_not_authorized))
                    409 -> getHandler().error(getHandler().context.getString(R.string.operation_already_canceling))
                    403 -> getHandler().error(getHandler().context.getString(R.string.operation_cannot_be_canceled))
                    404 -> getHandler().error(getHandler().context.getString(R.string.operation_not_found))
                    else -> getHandler().error(getHandler().context.getString(R.string.error_occur))
                }
            }
        }, sessionId, caisse)
    }

    @Throws(JSONException::class)
    internal fun endTransaction(response: JSONObject) {
        Log_Dev.i(javaClass, "endTransaction", response.toString())
        val success = response["success"] as Boolean
        if (success) {
            addExtra("sessionId", response["sessionId"] as String)
            addExtra("terminalId", response["terminalId"] as String)
            addExtra("merchantReference", response["merchantReference"] as String)
            addExtra("success", response["success"].toString())
            addExtra("transactionId", response["transactionId"] as String)
            addExtra("primaryAccountNumberMasked", response["primaryAccountNumberMasked"] as String)
            addExtra("transactionDateTime", response["transactionDateTime"] as String)
            addExtra("orderCode", response["orderCode"] as String)

            getHandler().success(PaymentDevice.Operation.TypeSuccess.TRANSACTION)
        } else {
            addExtra("message", response["message"] as String)
            getHandler().error(getHandler().context.getString(R.string.operation_failed))
        }
    }

    /**
     * Sends a new random session id that points at the original sale through parentSessionId. On
     * 200 it polls the new session like a sale. 403 and 404 report that the operation cannot be
     * cancelled or that the parent was not found.
     */
    private fun refundTransactionAPI(
        amount: Long,
        currency: Currency,
        parentSessionId: String?,
        caisse: String?,
        ref: String
    ) {
        val sessionId = java.util.UUID.randomUUID().toString()
        addExtra("sessionId", sessionId)

        val params = JSONObject().apply {
            put("sessionId", sessionId)
            put("terminalId", iCommonTerminalIdHandler.terminalId)
            put("cashRegisterId", caisse)
            put("parentSessionId", parentSessionId)
            put("amount", amount)
            put("currencyCode", currency.code)
            put("merchantReference", ref)
        }
        val body = params.toString().toRequestBody("application/json".toMediaTypeOrNull())

        call(VivaWalletRoute.TRANSACTION_REFUND, body, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log_Dev.e(javaClass, "checkTransactionStatus", e.message)
                getHandler().error(getHandler().context.getString(R.string.error_occur))
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // Reading the status code still works after close, because only the body is
                // released.
                response.close()
                when (response.code) {
                    200 -> {
                        getHandler().displayMessage(getHandler().context.getString(R.string.operation_en_attente))
                        startLoop(sessionId)
                    }
                    400 -> getHandler().error(getHandler().context.getString(R.string.validation_error))
                    403 -> getHandler().error(getHandler().context.getString(R.string.operation_cannot_be_canceled))
                    409 -> getHandler().error(getHandler().context.getString(R.string.operation_already_exist))
                    404 -> getHandler().error(getHandler().context.getString(R.string.operation_parent_not_found))
                    else -> getHandler().error(getHandler().context.getString(R.string.error_occur))
                }
            }
        })
    }

    /**
     * getDevices calls exactly one of these per request.
     */
    interface GetDevicesListener {
        fun onResponse(devicesId: List<String>)
        fun onError(message: String)
    }

    /**
     * Polling callbacks. onContinue means the session is still pending, onEnd carries the final
     * body, and onError carries the HTTP code.
     */
    interface CheckTransactionListener {
        fun onContinue()
        @Throws(JSONException::class)
        fun onEnd(response: JSONObject)
        fun onError(code: Int)
    }

    /**
     * expireTime is an epoch time in milliseconds. isExpire becomes true at the exact millisecond
     * the token's life ends, not only after it.
     */
    data class ConfigAPI(val bearerToken: String, val expireTime: Long) {
        fun isExpire(): Boolean {
            return expireTime <= System.currentTimeMillis()
        }
    }

    //endregion

    private fun addExtra(key: String, value: String) {
        // Stores a key and value in the current operation result's extras, replacing any earlier
        // value under that key.
        getHandler().getResult().extras.put(key, value)
    }

    protected fun packageName(): String {
        // Picks the companion app package for the tap-on-phone modes. API mode gets an empty name,
        // which appInstalled never checks because isAPI is tested first.
        return if (vivaWalletProtocol === VivaWalletProtocol.TAPONPHONE) {
            "com.vivawallet.spoc.payapp"
        } else if (vivaWalletProtocol === VivaWalletProtocol.TAPONPHONE_DEMO) {
            "com.vivawallet.spoc.payapp.demo"
        } else {
            ""
        }
    }

    override fun startCheckAppairage(onCheckOK: Runnable, caisse: String) {
        // With no protocol chosen yet, the pairing check passes without looking for an app.
        if (vivaWalletProtocol == null) {
            onCheckOK.run()
        } else {
            runOrThrowErrorIfNotInstall(onCheckOK)
        }
    }

    private fun runOrThrowErrorIfNotInstall(onCheckOK: Runnable) {
        if (appInstalled()) {
            onCheckOK.run()
        } else {
            getHandler().error(getString(R.string.application_not_installed))
        }
    }

    private fun appInstalled(): Boolean {
        // API mode needs no local app, so it always counts as installed.
        return isAPI || Utils.isPackageInstalled(RCTpe.getContext().packageManager, packageName())
    }

    override fun onStartActivity(
        activity: Activity,
        paymentOperation: PaymentOperation,
        montantC3: Long,
        currency: Currency,
        ticketID: String
    ) {
        // Without a network the deep link is never built and an error is reported.
        if (!Utils.EthernetUtils.isNetworkAvailable(RCTpe.getContext())) {
            getHandler().error(getString(R.string.no_internet))
            return
        }
        try {
            // DEBIT becomes a "sale" action and every other operation a "cancel". The amount is
            // montantC3 as given. The companion app reports back through the callback scheme, and
            // the result is read later in onRestart.
            val intentUrl = "vivapayclient://pay/v1" +
                    "?appId=" +
                    RCTpe.getPackageName() +
                    "&action=" +
                    (if (paymentOperation == PaymentOperation.DEBIT) "sale" else "cancel") +
                    "&amount=" +
                    montantC3 +
                    "&show_receipt=true&show_transaction_result=true&show_rating=true" +
                    "&callback=" +
                    "lmcallback_v9://result_v9"

            val intentUrlExe = if (paymentOperation != PaymentOperation.DEBIT) {
                // Cancels need both codes from the current operation's extras. If either is
                // missing, the cast throws and the catch below reports a generic error.
                val orderCode = Extra.get(getHandler().operation.extras, "orderCode") as String
                val shortOrderCode = Extra.get(getHandler().operation.extras, "shortOrderCode") as String

                intentUrl + "&orderCode=" + orderCode + "&shortOrderCode=" + shortOrderCode
            } else {
                intentUrl
            }

            val intentUrl2 = if (paymentOperation == PaymentOperation.DEBIT) {
                // Only sales carry the client id and secret from the config.
                intentUrlExe +
                        "&isv_amount=0" +
                        "&isv_clientId=" + getConfigMonetiqueNonNull().clientId +
                        "&isv_clientSecret=" + getConfigMonetiqueNonNull().clientSecret +
                        "&isv_sourceCode=" + "Default"
            } else {
                intentUrlExe
            }

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl2))
            // Limiting the intent to the chosen package keeps another app that handles the scheme
            // from receiving it.
            intent.setPackage(packageName())
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            activity.startActivity(intent)

        } catch (e: Exception) {
            Log_Dev.e(javaClass, "onStartActivity", e.message)
            getHandler().error(getString(R.string.error_occur))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent) {
        println("result")
    }

    /**
     * Works only once resultIntent has been set. Data with no URI counts as abandoned. Otherwise
     * it fills the card number and amount, copies each listed query parameter as an extra, and
     * ends in success only when status is "success".
     */
    override fun onRestart(paymentDeviceActivity: PaymentDeviceActivity) {
        super.onRestart(paymentDeviceActivity)

        if (resultIntent != null) {
            val result = resultIntent!!.data

            if (result == null) {
                getHandler().error(getString(R.string.abandon))
                return
            }

            statutConnexion = StatutConnexion.CONNECTED

            val operationResult = getHandler().getResult()
            operationResult.numeroCarte = get(result, "accountNumber")
            val amount = get(result, "amount")
            // The amount is converted only when both amount and currency are present. The currency
            // is looked up from the returned symbol.
            if (!Utils.isBlank(amount) && !Utils.isBlank(get(result, "currency"))) {
                val montant = montantFromMontantC3(
                    amount!!.toLong(),
                    RCTpe.getCurrencyBySymbol(get(result, "currency"))
                )
                getHandler().getResult().montant = montant
            }
            addExtra(result, "callback")
            addExtra(result, "status")
            addExtra(result, "message")
            addExtra(result, "action")
            addExtra(result, "clientTransactionId")
            addExtra(result, "amount")
            addExtra(result, "tipAmount")
            addExtra(result, "verificationMethod")
            addExtra(result, "rrn")
            addExtra(result, "cardType")
            addExtra(result, "accountNumber")
            addExtra(result, "referenceNumber")
            addExtra(result, "authorisationCode")
            addExtra(result, "tid")
            addExtra(result, "orderCode")
            addExtra(result, "shortOrderCode")
            addExtra(result, "installments")
            addExtra(result, "transactionDate")
            addExtra(result, "transactionId")
            addExtra(result, "aid")
            addExtra(result, "vatNumber")
            addExtra(result, "address")
            addExtra(result, "businessDescription")
            addExtra(result, "printLogoOnMerchantReceipt")
            addExtra(result, "merchantReceiptPAN")
            addExtra(result, "cardholderReceiptPAN")
            addExtra(result, "transactionReceiptAcquirerZone")
            addExtra(result, "cardholderReceiptText")
            addExtra(result, "merchantReceiptText")
            addExtra(result, "cardholderName")
            addExtra(result, "cardExpirationDate")
            addExtra(result, "cardholderNameExpirationDateFlags")
            addExtra(result, "needsSignature")
            addExtra(result, "addQRCode")
            addExtra(result, "terminalSerialNumber")
            addExtra(result, "currency")
            addExtra(result, "errorText")
            addExtra(result, "applicationVersion")
            addExtra(result, "oldBalance")
            addExtra(result, "newBalance")
            addExtra(result, "entryMode")


            val state = get(result, "status") == "success"


            // Cleared before reporting, so a later restart does not process the same result again.
            resultIntent = null

            if (state) getHandler().success(PaymentDevice.Operation.TypeSuccess.TRANSACTION)
            else getHandler().error("Refusé")
        }
    }

    /**
     * A parameter missing from the URI is stored with a null value.
     */
    private fun addExtra(uri: Uri, key: String) {
        getHandler().result.addExtra(key, get(uri, key))
    }

    companion object {
        const val PROTOCOLE = "VIVAWALLET"
        private val TERMINAL_ID = "terminal_id"
        /**
         * Delay in milliseconds between status polls.
         */
        private const val TRANSACTION_CHECK_TIME: Long = 2000

        /**
         * Shared across all instances, and holds at most one pending result from the companion
         * app.
         */
        var resultIntent: Intent? = null

        //region URl API
        private const val URL_ACCOUNT_PROD: String = "https://accounts.vivapayments.com"
        private const val URL_ACCOUNT_DEMO: String = "https://demo-accounts.vivapayments.com"
        /**
         * Token routes use the accounts host and every other route uses the API host. Debug and
         * staging builds switch both to the demo hosts. Routes read this when the enum is first
         * loaded, so each process checks it only once.
         */
        private fun getDomain(isToken: Boolean): String {
            return if (isToken) {
                if (Utils.isDebugOrStagingOrStagingTest()) {
                    URL_ACCOUNT_DEMO
                } else {
                    URL_ACCOUNT_PROD
                }
            } else {
                if (Utils.isDebugOrStagingOrStagingTest()) {
                    URL_API_DEMO
                } else {
                    URL_API_PROD
                }

            }
        }

        private const val URL_API_PROD: String = "https://api.vivapayments.com"
        private const val URL_API_DEMO: String = "https://demo-api.vivapayments.com"
        //endregion

        private operator fun get(uri: Uri, key: String): String? {
            // getQueryParameter gives null for a missing key. If it throws, for example on an
            // opaque URI, the stack trace is printed and "" is returned.
            try {
                return uri.getQueryParameter(key)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            return ""
        }
    }

    /**
     * Each route combines method, host and endpoint. The %s placeholders are filled from call()'s
     * args, and TRANSACTION_ABORT takes the session id first and then the cash register id.
     */
    enum class VivaWalletRoute(override val method: Method, override val domain: String, override val endpoint: String) : Route {

        TOKEN(Method.POST, getDomain(true), "/connect/token"),
        GET_DEVICES(Method.POST, getDomain(false), "/ecr/v1/devices:search"),
        TRANSACTION_PAY(Method.POST, getDomain(false), "/ecr/v1/transactions:sale"),
        TRANSACTION_REFUND(Method.POST, getDomain(false), "/ecr/v1/transactions:refund"),
        TRANSACTION_STATUS(Method.GET, getDomain(false), "/ecr/v1/sessions/%s"),
        TRANSACTION_ABORT(Method.DELETE, getDomain(false), "/ecr/v1/sessions/%s?cashRegisterId=%s");

    }
}
