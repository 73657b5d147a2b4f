/*
 * Runs a remote update and reads or writes TMS connection settings by handing CommonActivity calls
 * to executeAsyncTask on the caller's CoroutineScope. Each function stores its callback in a field
 * and makes the CommonActivity call in doInBackground. It then reports in onPostExecute to the
 * callback it was given. Reads come back through arrays that are turned into a TmsParameters, and
 * writes take their four fields from one.
 */
package com.e_i.apiretaillibrary.parserUtils

import com.e_i.apiretaillibrary.pclUtils.CommonActivity
import com.e_i.apiretaillibrary.pclUtils.IOnRemoteDownload
import com.e_i.apiretaillibrary.pclUtils.IOnTmsParameters
import com.e_i.apiretaillibrary.utils.executeAsyncTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.jvm.JvmStatic

object TerminalSettings {
    /**
     * Holds the most recently passed callback; each call still delivers its own results to the
     * callback it was given.
     */
    private lateinit var iOnRemoteDownload: IOnRemoteDownload

    /**
     * An extension on CoroutineScope, so Kotlin callers need a scope in hand. Both progress steps
     * come only after doUpdate has returned, so the callback sees 10 and then 100 about one second
     * later, never a value in between.
     */
    @JvmStatic
    fun CoroutineScope.doRemoteUpdate(callback: IOnRemoteDownload) {
        val resp = ByteArray(4)
        iOnRemoteDownload = callback
        executeAsyncTask(
            onPreExecute = {},
            doInBackground = { publishProgress: suspend (Int) -> Unit ->
                val result = CommonActivity.doUpdate(resp)
                // Progress is only reported in two coarse steps around the update
                publishProgress(10)
                delay(1000)
                publishProgress(100)
                result
            },
            onPostExecute = { callback.onRemoteUpdateFinished(it) },
            onProgressUpdate = { callback.onRemoteUpdateProgress(it) }
        )
    }

    /**
     * Same rule as iOnRemoteDownload: holds the most recently passed callback, while each call
     * reports to the callback it was given.
     */
    private lateinit var iOnTmsParameters: IOnTmsParameters

    @JvmStatic
    fun CoroutineScope.getTmsParameters(callback: IOnTmsParameters) {
        iOnTmsParameters = callback
        val resp = ByteArray(1)
        // One-element arrays serve as out-parameters for onReadTmsParameters. Only slot 0 is read,
        // in onPostExecute after the background call, and a null there becomes an empty string.
        val ipAddress = arrayOfNulls<String>(1)
        val port = arrayOfNulls<String>(1)
        val identifier = arrayOfNulls<String>(1)
        val sslProfile = arrayOfNulls<String>(20)
        val currentSslProfile = arrayOfNulls<String>(1)
        // On a false result the callback gets null instead of a TmsParameters. On success the
        // current SSL profile fills the sslProfile field.
        executeAsyncTask(
            onPreExecute = {},
            doInBackground = {
                CommonActivity.onReadTmsParameters(
                    ipAddress,
                    port,
                    identifier,
                    sslProfile,
                    currentSslProfile,
                    resp
                )
            },
            onPostExecute = {
                if (it) callback.onReadTmsParameters(
                    TmsParameters(
                        ipAddress[0] ?: "",
                        port[0] ?: "",
                        identifier[0] ?: "",
                        currentSslProfile[0] ?: ""
                    )
                )
                else callback.onReadTmsParameters(null)
            }
        )
    }

    @JvmStatic
    fun CoroutineScope.setTmsParameters(
        callback: IOnTmsParameters, tmsParameters: TmsParameters
    ) {
        iOnTmsParameters = callback
        val resp = ByteArray(4)
        // Sends all four fields of tmsParameters in one call and passes its result unchanged to
        // callback.onWriteTmsParameters.
        executeAsyncTask(
            onPreExecute = {},
            doInBackground = {
                CommonActivity.onWriteTmsParameters(
                    tmsParameters.ipAddress,
                    tmsParameters.tcpPort,
                    tmsParameters.identifier,
                    tmsParameters.sslProfile,
                    resp
                )
            },
            onPostExecute = { callback.onWriteTmsParameters(it) }
        )
    }
}
