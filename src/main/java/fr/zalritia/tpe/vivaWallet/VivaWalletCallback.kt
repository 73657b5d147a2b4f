/*
 * Activity that receives a result Intent, stores it in VivaWalletDevice.resultIntent for other
 * code to read, and finishes at once without showing anything.
 */
package fr.zalritia.tpe.vivaWallet

import android.app.Activity
import android.os.Bundle

import fr.zalritia.tpe.utils.logging.Log_Dev

class VivaWalletCallback : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        Log_Dev.i(javaClass, "onCreate", "" + savedInstanceState)
        super.onCreate(savedInstanceState)
        VivaWalletDevice.resultIntent = intent
        finish()
    }
}
