/*
 * Each value is the exact text written into the request's ReversalReason attribute.
 */
package com.garnotec.nexo.reversal

enum class ReversalReason (val value: String){
    CUST_CANCEL("CustCancel"),
    MERCHANT_CANCEL("MerchantCancel"),
    MALFUNCTION("Malfunction"),
    UNABLE_2_COMPL("Unable2Compl")
}
