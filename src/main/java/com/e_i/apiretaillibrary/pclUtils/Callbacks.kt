package com.e_i.apiretaillibrary.pclUtils

import com.e_i.apiretaillibrary.parserUtils.TmsParameters

/** Told the category of each message written to the terminal, or "Error" when the write failed. */
interface IOnCallbackSendRequest {
    fun onSendRequest(messageCategory: String?)
}

/** Progress and outcome of a remote update of the terminal (TerminalSettings.doRemoteUpdate). */
interface IOnRemoteDownload {
    fun onRemoteUpdateProgress(progress: Int)
    fun onRemoteUpdateFinished(result: Boolean)
}

/** Outcome of reading (null when it failed) or writing the terminal's TMS parameters. */
interface IOnTmsParameters {
    fun onReadTmsParameters(tmsParameters: TmsParameters?)
    fun onWriteTmsParameters(result: Boolean)
}

/** Thrown when a CommonActivity service method is called in the wrong lifecycle state. */
class IncorrectLifecycleException(message: String) : Exception(message)
