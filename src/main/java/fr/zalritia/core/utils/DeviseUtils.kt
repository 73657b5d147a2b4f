/*
 * Works out which currencies the point of sale accepts for payment. A non-empty
 * DEVISES_ENCAISSEMENT list always takes priority. Otherwise, a cash payment mode limits the list
 * to its allowed currencies. Any other case gets every row of the devises table flagged active.
 */
package fr.zalritia.core.utils

import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance
import fr.zalritia.core.database.UIFront
import fr.zalritia.core.database.query.LMBSimpleSelectByIds
import fr.zalritia.core.holder.DeviseHolder
import fr.zalritia.core.logger.Log_Dev
import fr.zalritia.core.model.LMBDevise
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites
import fr.zalritia.core.model.payment.ReglementMode
import org.json.JSONException

object DeviseUtils {

    @JvmStatic
    fun isMultiDeviseActive() : Boolean{
        // Multi-currency counts as on when the feature flag is set or the variable lists at least
        // one id, so a non-empty list turns it on even without the flag.
        return Fonctionnalites.encaissement.multiDevise.get() || RoverCashVariableInstance.DEVISES_ENCAISSEMENT.get().length() > 0
    }

    @JvmStatic
    fun isSporeoMultiDeviseActive() : Boolean{
        return RoverCashVariableInstance.DEVISES_ENCAISSEMENT.get().length() > 0
    }

    /**
     * Retourne la liste des devises actives.
     * La fonction se base sur la variable POS DEVISES_ENCAISSEMENT pour les licences possédant la multi-devise Sporéo
     */
    @JvmStatic
    @JvmOverloads
    fun getActivesDevises(reglementMode: ReglementMode? = null) : List<LMBDevise>{
        val ids_devise = RoverCashVariableInstance.DEVISES_ENCAISSEMENT.get()
        if(ids_devise.length() > 0){
            var idList = ArrayList<Long>()
            for (i in 0 until ids_devise.length()) {
                try {
                    // An entry that throws JSONException is logged and skipped, so the query
                    // receives only the ids that could be read.
                    idList.add(GetterUtil.getLong( ids_devise.get(i) ))
                } catch (e: JSONException) {
                    Log_Dev.general.e(DeviseHolder::class.java,"getActivesDevises", e)
                }
            }
            return UIFront.getByIds(LMBSimpleSelectByIds<LMBDevise>(LMBDevise::class.java, idList))
        }else{
            // A null mode, a null type or a non-cash type all fall through to the full list of
            // active currencies.
            if(reglementMode?.reglementType?.isEspeces() == true){
                val idList = ArrayList<Long>()
                for (devise in reglementMode.devisesAutorisees) {
                    // Duplicate keys are dropped, so allowed currencies with keys [1, 2, 1] give
                    // ids [1, 2].
                    if (!idList.contains(devise.keyValue)) {
                        idList.add(devise.keyValue)
                    }
                }
                return UIFront.getByIds(LMBSimpleSelectByIds<LMBDevise>(LMBDevise::class.java, idList))
            }else {
                return UIFront.getListOf(LMBDevise::class.java,
                    "SELECT * FROM devises WHERE active = 1")
            }
        }
    }
}
