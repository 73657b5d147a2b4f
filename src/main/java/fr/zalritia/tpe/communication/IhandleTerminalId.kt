/*
 * Defines the steps for choosing a payment terminal id. getDevices hands the available ids to a
 * listener, and the other methods drive the user's choice. getIdTerminal and getDevices are
 * suspend functions, so they can only be called from a coroutine.
 */
package fr.zalritia.tpe.communication

import androidx.appcompat.app.AppCompatActivity

import fr.zalritia.tpe.vivaWallet.VivaWalletDevice

interface IhandleTerminalId {

    fun handleChooseTerminalEmpty(answer: Int, onSuccess : () -> Unit)

    fun updateIdTerminal(activity: AppCompatActivity)

    suspend fun getIdTerminal(devicesId: List<String>, onSuccess : () -> Unit)

    suspend fun getDevices(listener: VivaWalletDevice.GetDevicesListener)

}
