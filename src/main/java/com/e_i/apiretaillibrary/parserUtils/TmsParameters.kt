/*
 * A mutable holder for four TMS connection fields, each of which defaults to empty.
 */
package com.e_i.apiretaillibrary.parserUtils

data class TmsParameters(
    var ipAddress: String = "",
    var tcpPort: String = "",
    var identifier: String = "",
    var sslProfile: String = ""
) {
    /**
     * Quotes every value, so empty fields print as ''.
     */
    override fun toString(): String {
        return "TmsParameters(ipAddress='$ipAddress', tcpPort='$tcpPort', identifier='$identifier', sslProfile='$sslProfile')"
    }
}
