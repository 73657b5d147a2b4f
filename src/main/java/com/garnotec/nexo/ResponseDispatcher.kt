/*
 * Turns a raw response string into a typed result and reports it to the listener.
 * MessageCategoryParser classifies the string first. For the login, logout, payment and display
 * categories, the matching parser runs inside runOnBackground, and its outcome is handed to the
 * listener through runOnMain. A success passes the parsed response with a null error, and a
 * failure passes a null response with ErrorEvent.PARSE. The caller's paymentType travels with the
 * string so that payment-category responses can be split into reversal, payment and refund
 * results, while Event and NONE responses are only logged.
 */
package com.garnotec.nexo

import com.garnotec.nexo.api.ErrorEvent
import com.garnotec.nexo.display.DisplayNexoResponse
import com.garnotec.nexo.display.DisplayResponseParser
import com.garnotec.nexo.login.LoginNexoResponse
import com.garnotec.nexo.login.LoginResponseParser
import com.garnotec.nexo.logout.LogoutNexoResponse
import com.garnotec.nexo.logout.LogoutResponseParser
import com.garnotec.nexo.payment.PaymentNexoRequest
import com.garnotec.nexo.payment.PaymentNexoResponse
import com.garnotec.nexo.payment.PaymentResponseParser
import com.garnotec.nexo.reversal.ReversalNexoResponse
import com.garnotec.nexo.reversal.ReversalResponseParser
import com.garnotec.nexo.utils.logDebug
import com.garnotec.nexo.utils.logError
import com.garnotec.nexo.utils.runOnBackground
import com.garnotec.nexo.utils.runOnMain

/**
 * Keeps no state besides the listener, so each get call is handled independently. The listener is
 * the only place any parsed result or error is delivered.
 */
internal class ResponseDispatcher(val responseDispatcherListener: ResponseDispatcherListener) {

    // Parses the message category, then hands the response to the matching parser on a background thread.
    fun get(response: String, paymentType: PaymentNexoRequest.PaymentType) {

        // Classification runs on the caller's thread; only the per-category parsing below is moved
        // to the background.
        MessageCategoryParser.parse(response, object : MessageCategoryCallback {
            override fun onComplete(messageCategory: MessageCategory) {
                // There is no else branch, so a category matched by none of these branches is
                // dropped without any listener callback.
                when {
                    messageCategory == MessageCategory.Login -> {
                        runOnBackground {
                            LoginResponseParser.parse(response, object : ParserCompletionHandler<LoginNexoResponse> {

                                override fun onSuccess(response: LoginNexoResponse) {
                                    runOnMain {
                                        logDebug("Response $response")
                                        // The listener tells success from failure by which
                                        // argument is null; here the error is null.
                                        responseDispatcherListener.onLoginCompleted(response, null)
                                    }
                                }

                                override fun onError() {
                                    runOnMain {
                                        logError("Parsing response error occurred")
                                        responseDispatcherListener.onLoginCompleted(null, ErrorEvent.PARSE)
                                    }
                                }
                            })
                        }
                    }
                    messageCategory == MessageCategory.Logout -> {
                        runOnBackground {
                            LogoutResponseParser.parse(response, object : ParserCompletionHandler<LogoutNexoResponse> {

                                override fun onSuccess(response: LogoutNexoResponse) {
                                    runOnMain {
                                        logDebug("Response $response")
                                        responseDispatcherListener.onLogoutCompleted(response, null)
                                    }
                                }

                                override fun onError() {
                                    runOnMain {
                                        logError("Parsing response error occurred")
                                        responseDispatcherListener.onLogoutCompleted(null, ErrorEvent.PARSE)
                                    }
                                }
                            })
                        }
                    }
                    messageCategory == MessageCategory.Payment -> {
                        runOnBackground {
                            // The `===` identity check behaves like `==` for enum constants. For
                            // example, REVERSAL is sent to ReversalResponseParser and reported via
                            // onReversalCompleted, while NORMAL or any other type goes to
                            // parsePaymentResponse.
                            if (paymentType === PaymentNexoRequest.PaymentType.REVERSAL) {
                                parseReversalResponse(response)
                            } else {
                                parsePaymentResponse(response, paymentType)
                            }
                        }
                    }
                    messageCategory == MessageCategory.Display -> {
                        runOnBackground {
                            DisplayResponseParser.parse(response, object : ParserCompletionHandler<DisplayNexoResponse> {
                                override fun onSuccess(response: DisplayNexoResponse) {
                                    // Unlike the login and logout branches, the logging here
                                    // happens on the background thread, before posting. Only the
                                    // thread the log line runs on differs.
                                    logDebug("Response $response")
                                    runOnMain { responseDispatcherListener.onDisplayCompleted(response, null) }
                                }

                                override fun onError() {
                                    logError("Parsing response error occurred")
                                    runOnMain { responseDispatcherListener.onDisplayCompleted(null, ErrorEvent.PARSE) }
                                }
                            })
                        }
                    }
                    // Event signals are logged but produce no listener callback, so nothing
                    // waiting for a result is notified by them.
                    messageCategory == MessageCategory.Event -> {
                        logDebug("receive event signal $response")
                    }
                    messageCategory == MessageCategory.NONE -> {
                        logDebug("receive event $response")
                    }
                }
            }

            // When the category itself cannot be determined, no category-specific callback can be
            // chosen, so the generic onError is used instead.
            override fun onError() {
                logError("Parsing response error occurred")
                runOnMain { responseDispatcherListener.onError(ErrorEvent.PARSE) }
            }

        })
    }

    /**
     * Called only from the background block in get, once the payment type is known to be REVERSAL.
     */
    private fun parseReversalResponse(response: String) {
        ReversalResponseParser.parse(response, object : ParserCompletionHandler<ReversalNexoResponse> {

            override fun onSuccess(response: ReversalNexoResponse) {
                logDebug("Response $response")
                runOnMain {
                    responseDispatcherListener.onReversalCompleted(response, null)
                }
            }

            override fun onError() {
                logError("Parsing response error occurred")
                runOnMain {
                    responseDispatcherListener.onReversalCompleted(null, ErrorEvent.PARSE)
                }
            }
        })
    }

    /**
     * The paymentType here decides which callback receives the result. NORMAL goes to
     * onPaymentCompleted and every other value goes to onRefundCompleted. REVERSAL never arrives
     * here because get filters it out first.
     */
    private fun parsePaymentResponse(response: String, paymentType: PaymentNexoRequest.PaymentType) {
        PaymentResponseParser.parse(response, object : ParserCompletionHandler<PaymentNexoResponse> {

            override fun onSuccess(response: PaymentNexoResponse) {
                runOnMain {
                    logDebug("Response $response")
                    if (paymentType == PaymentNexoRequest.PaymentType.NORMAL) {
                        responseDispatcherListener.onPaymentCompleted(response, null)
                    } else {
                        responseDispatcherListener.onRefundCompleted(response, null)
                    }
                }
            }

            override fun onError() {
                runOnMain {
                    logError("Parsing response error occurred")
                    // The same NORMAL-or-refund split is applied on failure, so a refund that
                    // fails to parse is still reported through onRefundCompleted with
                    // ErrorEvent.PARSE.
                    if (paymentType == PaymentNexoRequest.PaymentType.NORMAL) {
                        responseDispatcherListener.onPaymentCompleted(null, ErrorEvent.PARSE)
                    } else {
                        responseDispatcherListener.onRefundCompleted(null, ErrorEvent.PARSE)
                    }
                }
            }
        })
    }
}
