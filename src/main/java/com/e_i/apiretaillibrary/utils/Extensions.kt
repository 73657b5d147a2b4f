package com.e_i.apiretaillibrary.utils

import android.content.BroadcastReceiver
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Log tag of any object: its class's simple name. */
val Any.TAG: String
    get() = this::class.java.simpleName

/**
 * AsyncTask in coroutines: onPreExecute and onPostExecute run in the scope's context,
 * doInBackground on Dispatchers.IO.
 */
fun <R> CoroutineScope.executeAsyncTask(
    onPreExecute: () -> Unit,
    doInBackground: suspend () -> R,
    onPostExecute: (R) -> Unit
): Job = launch {
    onPreExecute()
    val result = withContext(Dispatchers.IO) { doInBackground() }
    onPostExecute(result)
}

/** As above; doInBackground's publishProgress hands each value to onProgressUpdate in the scope's context. */
fun <P, R> CoroutineScope.executeAsyncTask(
    onPreExecute: () -> Unit,
    doInBackground: suspend (suspend (P) -> Unit) -> R,
    onPostExecute: (R) -> Unit,
    onProgressUpdate: (P) -> Unit
): Job = launch {
    onPreExecute()
    val context = coroutineContext
    val result = withContext(Dispatchers.IO) {
        doInBackground { progress -> withContext(context) { onProgressUpdate(progress) } }
    }
    onPostExecute(result)
}

/** Runs block in coroutineScope on dispatcher and keeps the broadcast alive until it ends. */
fun BroadcastReceiver.goAsync(
    coroutineScope: CoroutineScope,
    dispatcher: CoroutineDispatcher,
    block: suspend () -> Unit
) {
    val pendingResult = goAsync()
    coroutineScope.launch(dispatcher) {
        try {
            block()
        } finally {
            pendingResult?.finish()
        }
    }
}
