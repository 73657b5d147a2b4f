/*
 * Shows the chosen currency symbol in a payment popup zone. When more than one active currency is
 * available, a click on the zone fills a list with them. Choice is offered when the payment type's
 * isEspeces() and DeviseUtils.isMultiDeviseActive() both hold, or when isSporeoMultiDeviseActive()
 * holds; otherwise the chevron stays invisible. A click calls onOpenDeviseMenu and sets a
 * DevisesAdapter on the activity's list_view. Each row shows a flag, symbol, label and rate
 * against the terminal's current currency, and tapping it updates the zone's symbol and calls
 * onDeviseSelected.
 */
package fr.zalritia.commons.activities.encaissement.paymentPopup.components

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import fr.zalritia.commons.R
import fr.zalritia.core.holder.DeviseHolder
import fr.zalritia.core.model.LMBDevise
import fr.zalritia.core.model.payment.ReglementMode
import fr.zalritia.core.utils.DeviseUtils
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

class DeviseContent(
    activity: Activity,
    selectDeviseZone: ViewGroup,
    reglementMode: ReglementMode,
    devise: LMBDevise,
    deviseViewHolder: DeviseViewHolder,
    onDeviseSelectedListener: OnDeviseSelectedListener
) {
    val activity: Activity = activity
    val reglementMode: ReglementMode = reglementMode
    /**
     * Both views are looked up inside selectDeviseZone using the resource ids supplied by the
     * DeviseViewHolder.
     */
    private val selectDeviseChevron: View = selectDeviseZone.findViewById(deviseViewHolder.selectDeviseChevron)
    private val montantCurrency: TextView = selectDeviseZone.findViewById(deviseViewHolder.montantDevise)

    interface DeviseViewHolder {
        val selectDeviseChevron: Int
        val montantDevise: Int
    }

    init {
        montantCurrency.text = devise.symbole

        if ((reglementMode.reglementType.isEspeces() && DeviseUtils.isMultiDeviseActive()) || DeviseUtils.isSporeoMultiDeviseActive()) {
            val devises = getDevises()
            // A single active currency leaves nothing to choose, so no click listener is attached.
            if (devises.size > 1) {
                selectDeviseChevron.visibility = View.VISIBLE
                selectDeviseZone.contentDescription = "devise_zone"
                selectDeviseZone.setOnClickListener(SelectDeviseListener(activity, devises, onDeviseSelectedListener))
            } else selectDeviseChevron.visibility = View.INVISIBLE
        } else {
            selectDeviseChevron.visibility = View.INVISIBLE
        }
    }

    private inner class SelectDeviseListener(val activity: Activity, val devises: List<LMBDevise>, val listener: OnDeviseSelectedListener) : View.OnClickListener {
        override fun onClick(view: View) {
            listener.onOpenDeviseMenu()
            // The list is looked up in the whole activity, not in the zone, so the hosting layout
            // must contain R.id.list_view.
            val listView = activity.findViewById<ListView>(R.id.list_view)
            val adapter = DevisesAdapter(activity, devises, listener)
            listView.setAdapter(adapter)

        }
    }

    private fun getDevises(): List<LMBDevise> {
        return DeviseUtils.getActivesDevises(reglementMode)
    }

    private inner class DevisesAdapter(
        val activity: Activity,
        var devises: List<LMBDevise>,
        var listener: OnDeviseSelectedListener
    ) : BaseAdapter() {

        override fun getCount() = devises.size
        /**
         * Items and ids are not used; rows read devises directly by position.
         */
        override fun getItem(position: Int) = null
        override fun getItemId(position: Int) = 0L
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A new row is inflated on each call; convertView is never reused.
            val view = activity.layoutInflater.inflate(R.layout.popup_pay_especes_devise_line, parent, false)

            val devise = devises[position]

            val flag = view.findViewById<ImageView>(R.id.devise_flag)
            val symbole = view.findViewById<TextView>(R.id.devise_symbole)
            val lib = view.findViewById<TextView>(R.id.devise_lib)
            val conversion = view.findViewById<TextView>(R.id.devise_conversion)

            // A failure while loading the flag is ignored and leaves the image as inflated.
            try {
                flag.setImageDrawable(devise.getFlag(activity))
            } catch (e: Exception) {
            }
            symbole.text = devise.symbole
            lib.text = devise.getLib(activity)

            // The terminal's current currency shows no rate.
            conversion.text = if (devise.keyValue == DeviseHolder.getCurrentId()) {
                ""
            } else {
                val deviseTC = DeviseHolder.getInstance().currentTerminalDevise.tauxChange
                // The rate is scaled to five decimals and divided with ceiling rounding, keeping
                // scale 5: a rate of 1 against a terminal rate of 3 gives 0.33334.
                val deviseNewTC = devise.tauxChange.setScale(5, RoundingMode.CEILING).divide(deviseTC, RoundingMode.CEILING)

                activity.getString(R.string.taux_change_libelle, DeviseHolder.getInstance().currentTerminalDevise.abrev, deviseNewTC.toString(), devise.abrev)
            }

            view.setOnClickListener {
                // Besides notifying the listener, a row click updates the symbol shown in the
                // outer zone.
                montantCurrency.text = devise.symbole
                listener.onDeviseSelected(devise)
            }
            view.contentDescription = "devise_${devise.symbole}".lowercase(Locale.getDefault())
            return view
        }
    }

    interface OnDeviseSelectedListener {
        fun onOpenDeviseMenu()
        fun onDeviseSelected(devise: LMBDevise)
    }
}
