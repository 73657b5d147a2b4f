/*
 * Lets the user pick which payment terminal id to use. updateIdTerminal fetches the device list
 * through the subclass's getDevices. getIdTerminal then offers the ids plus a manual option.
 * handleChooseTerminalEmpty asks for a typed id. The choice lands in the mutable terminalId field
 * shared with subclasses, and the flow ends in onSuccess, handler.error or handler.cancel.
 */
package fr.zalritia.tpe.communication

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.aevi.helpers.StringUtils

import fr.zalritia.tpe.PaymentDevice
import fr.zalritia.tpe.TpeHandler
import fr.zalritia.tpe.utils.logging.Log_Dev
import fr.zalritia.tpe.vivaWallet.VivaWalletDevice

import kotlinx.coroutines.launch

abstract class HandleTerminalIdImp(val handler: TpeHandler, var terminalId : String? = null) : IhandleTerminalId {

    override fun handleChooseTerminalEmpty(answer: Int, onSuccess : () -> Unit) {
        // Index 0 is the manual-entry option in the empty-list menu, so any other answer, such as
        // 1 for "Quitter", cancels.
        if (answer != 0) {
            handler.cancel()
            return
        }
        handler.input(
            "Entrer un numéro de terminal", arrayOf("Id terminal"), arrayOf(""), arrayOf(1),
            object : PaymentDevice.Result<Array<String>> {
                override fun run(answer: Array<String>) {
                    // Only the first input field is read. Blank or whitespace-only text reports an
                    // error and leaves terminalId unchanged.
                    if (StringUtils.isNotBlank(answer[0]) ) {
                        terminalId = answer[0]
                        Log_Dev.i(javaClass, "updateIdTerminal", "Nouvelle id terminal : $terminalId")
                        onSuccess()
                    } else {
                        handler.error("Id terminal invalide")
                    }
                }

                override fun cancel() {
                    handler.cancel()
                }
            })
    }

    /**
     * Récupère la liste des terminaux puis fait choisir l'id du terminal à utiliser
     */
    override fun updateIdTerminal(activity: AppCompatActivity) {
        activity.lifecycleScope.launch {
            getDevices(object : VivaWalletDevice.GetDevicesListener{
                override fun onResponse(devicesId: List<String>) {
                    // A new coroutine is started inside the listener so the suspend getIdTerminal
                    // can be called. A successful choice is reported as a CONFIGURATION success.
                    activity.lifecycleScope.launch {
                        getIdTerminal(devicesId) {
                            handler.success(PaymentDevice.Operation.TypeSuccess.CONFIGURATION )
                        }
                    }
                }
                override fun onError(message: String) {
                    handler.error(message)
                }
            })
        }
    }

    override suspend fun getIdTerminal(devicesId: List<String>, onSuccess : () -> Unit){
        getDevices(object : VivaWalletDevice.GetDevicesListener{
            override fun onResponse(devicesId: List<String>) {
                // With no devices the menu holds two fixed entries. Otherwise it lists the ids
                // followed by "Manuel", so ids [A, B] give [A, B, Manuel].
                val choix =
                    if (devicesId.isEmpty()) mutableListOf("Entrer un id de terminal manuellement", "Quitter")
                    else devicesId.toMutableList()
                if (devicesId.isNotEmpty()) {
                    choix.add("Manuel")
                }
                handler.choice(choix, false, object : PaymentDevice.Result<Int> {
                    override fun run(answer: Int) {
                        if (devicesId.isEmpty()) {
                            handleChooseTerminalEmpty(answer, onSuccess)
                        } else {
                            // An answer equal to the list size is the appended "Manuel" entry, for
                            // example index 2 in [A, B, Manuel]. Passing 0 routes it as a manual
                            // entry.
                            if (devicesId.size == answer) {
                                handleChooseTerminalEmpty(0, onSuccess)
                            } else {
                                terminalId = devicesId[answer]
                                Log_Dev.i(javaClass, "updateIdTerminal", "Novell id terminal : $terminalId")
                                onSuccess()
                            }
                        }
                    }

                    override fun cancel() {
                        handler.cancel()
                    }
                })
            }
            override fun onError(message: String) {
                handler.error(message)
            }
        })
    }
}
