/*
 * Loads validated sales in a date window, together with their content lines, and checks whether a
 * start date falls before the sales retention limit. getVentesBetweenTwoDates runs one query for
 * the sales and turns each row into a Vente through loadVentes. It then fetches all their lines in
 * a single IN query through loadLines. addLinesToVente attaches each line to the sale with the
 * same id, and the elapsed time is logged.
 */
package fr.zalritia.core.printer.wrappers.utils

import android.database.DatabaseUtils
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance
import fr.zalritia.core.database.QueryExecutor
import fr.zalritia.core.logger.Log_Dev
import fr.zalritia.core.model.articles.LMBTaxe
import fr.zalritia.core.printer.wrappers.SyntheseVentesWrapper
import fr.zalritia.core.query.DateFilter
import fr.zalritia.core.remises.RemisesInstanceObject
import fr.zalritia.core.remises.RemisesInstanceObject.Doc
import fr.zalritia.core.remises.RemisesInstanceObject.Ligne
import fr.zalritia.core.utils.DateUtils
import fr.zalritia.core.utils.GetterUtil
import fr.zalritia.core.utils.GetterUtil.getBigDecimal
import fr.zalritia.core.utils.GetterUtil.getFloat
import fr.zalritia.core.utils.GetterUtil.getJson
import fr.zalritia.core.utils.GetterUtil.getLong
import fr.zalritia.core.utils.GetterUtil.getString
import fr.zalritia.core.utils.SQLUtils
import java.math.BigDecimal
import java.util.Date

class SyntheseVentesWrapperUtils {

    data class Vente(
        val id: Long,
        val montantTtc: BigDecimal,
        val montantHt: BigDecimal,
        val remisesInstanceObject: RemisesInstanceObject,
        val docLines: MutableList<VenteLine> = mutableListOf()
    ) : Comparable<Vente> {
        /**
         * Orders sales by ascending id, which addLinesToVente needs in order to walk sales and
         * lines in step.
         */
        override fun compareTo(other: Vente): Int = (id - other.id).toInt()
    }

    /**
     * The id of a line holds the id_vente of its sale, not an id of its own, so that it can be
     * matched against Vente.id.
     */
    data class VenteLine(
        val id: Long,
        val montantTtc: BigDecimal,
        val montantHt: BigDecimal,
        val tva: LMBTaxe,
        val remisesInstanceObject: RemisesInstanceObject
    ) : Comparable<VenteLine> {
        override fun compareTo(other: VenteLine): Int = (id - other.id).toInt()
    }

    companion object {

        fun getVentesBetweenTwoDates(dateDebut: Date, dateFin: Date, limit: Int, page: Int): List<Vente> {
            // The page number starts at zero and becomes the row offset, so limit 50 with page 2
            // gives LIMIT 100, 50, which is rows 101 to 150. A limit of zero or less drops the
            // LIMIT clause and returns every matching sale.
            val query =
                "SELECT * FROM ventes WHERE ${DateFilter("ventes", "date_validation", dateDebut, dateFin, true).generateSqlitePart()} AND vente_statut = ${DatabaseUtils.sqlEscapeString("validee")}" +
                        if (limit > 0) " LIMIT ${page * limit}, $limit" else ""

            var time = System.currentTimeMillis()
            val resVentes = QueryExecutor.rawSelect(query)
            val listeVentes = loadVentes(resVentes)
            val listeIdVentes = resVentes.map { getLong(it["id_vente"]) }
            val resVentesLines = loadLines(listeIdVentes)
            val result = addLinesToVente(listeVentes, resVentesLines)

            // The elapsed time is in milliseconds and is divided by 1000 for the log, so 1500 ms
            // prints as 1.5s.
            time = System.currentTimeMillis() - time
            Log_Dev.tuleap.d(
                SyntheseVentesWrapper::class.java,
                "initJsonWrapper KPI",
                "getListOf : ${getFloat(time / 1000f)}s"
            )

            return result
        }

        private fun loadVentes(results: List<HashMap<String, Any>?>): MutableList<Vente> {
            val ventes = mutableListOf<Vente>()
            for (result in results) {
                // Null rows are skipped, so the returned list can be shorter than the query
                // result.
                result?.let {
                    val vente = Vente(
                        getLong(result["id_vente"]),
                        getBigDecimal(result["montant_ttc"]),
                        getBigDecimal(result["montant_ht"]),
                        Doc.fromJSON(getJson(getString(it, "codec_remise_globale")))
                    )

                    ventes.add(vente)
                }
            }

            return ventes
        }

        /**
         * All lines for the given sales come back from one query, in no particular order.
         * addLinesToVente sorts them afterwards.
         */
        private fun loadLines(ids: List<Long>): MutableList<VenteLine> {
            val ventesLines = mutableListOf<VenteLine>()
            val resVentesLines =
                QueryExecutor.rawSelect("SELECT * FROM ventes_contenu WHERE id_vente IN ${SQLUtils.format(ids)}")
            for (resVentesLine in resVentesLines) {

                val taxes = LMBTaxe.fromString(getString(resVentesLine["detail_taxes"]))
                // Only the first parsed tax is kept for each line, and a line with no tax detail
                // gets NO_TVA.
                val taxe = if (taxes.size == 0) LMBTaxe.NO_TVA else taxes[0]

                ventesLines.add(
                    VenteLine(
                    getLong(resVentesLine["id_vente"]),
                    getBigDecimal(resVentesLine["montant_ttc"]),
                    getBigDecimal(resVentesLine["montant_ht"]),
                    taxe,
                    Ligne.fromJSON(getJson(resVentesLine, "detail_remises"))
                )
                )
            }
            return ventesLines
        }

        // Both lists are sorted by sale id, so each sale takes the consecutive lines sharing its id
        private fun addLinesToVente(ventes : MutableList<Vente>, venteLines : MutableList<VenteLine>) : List<Vente>{
            val result = mutableListOf<Vente>()
            // Both lists are sorted in place, so the caller's lists are reordered and then emptied
            // by the removals below.
            ventes.sort()
            venteLines.sort()
            while (ventes.isNotEmpty()){
                val v : Vente = ventes.removeAt(0)
                while (venteLines.isNotEmpty()){
                    val vl : VenteLine = venteLines.removeAt(0)
                    if(vl.id != v.id){
                        venteLines.add(0, vl)
                        break
                    } else {
                        v.docLines.add(vl)
                    }
                }
                result.add(v)
            }
            return result
        }

        fun hasPurgedSales(dateDebut: Date): Boolean {
            // The retention setting is read as a number of months from the "value" field.
            val nbMonthStorageSales: Int =
                GetterUtil.getInt(RoverCashVariableInstance.DUREE_CONSERVER_VENTES.get(), "value")
            // Moves back from the current date by that many months, so with 12 the limit is one
            // year ago today.
            val dateLimitVente = DateUtils.addMonthToDate(Date(), -nbMonthStorageSales)
            // Returns true when the window starts before that limit, meaning part of the range
            // lies in the period older than the retention setting.
            return dateDebut.before(dateLimitVente)
        }
    }
}
